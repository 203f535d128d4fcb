/*
 * Lets the user get a picture from the camera or the gallery, delivered through the host
 * Activity's result callback. pickImage shows a two-button dialog whose left button calls
 * pickByCamera and right button calls pickByAlbum, each dismissing the dialog first. Both start an
 * activity for result with REQUEST_CODE_CAPTURE_CAMERA or REQUEST_CODE_PICK_IMAGE, so the
 * Activity's onActivityResult tells them apart by these codes.
 */
package com.netease.gameforums.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.GSToastBottom;

public class ImagePicker {
    
    public static final int REQUEST_CODE_PICK_IMAGE = 1;
    
    public static final int REQUEST_CODE_CAPTURE_CAMERA = 2;
    
    /**
     * Must be an Activity: both pick methods cast it, and otherwise the ClassCastException is
     * caught and only printed, so nothing opens.
     */
    private Context mContext;
    
    public ImagePicker(Context context) {
        mContext = context;
    }
    
    public void pickImage() {
        
        final DialogNormal dialog = new DialogNormal(mContext,
                R.style.NoTitleDialog);
        dialog.setData("提醒", "请选择获取图片的方式：", "拍照", "相册选取");
        
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickByCamera();
            }
        });
        
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickByAlbum();
            }
        });
        
        dialog.show();
    }
    
    public void pickByAlbum() {
        
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            ((Activity)mContext).startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void pickByCamera() {
        String storageState = Environment.getExternalStorageState();         
        // Camera capture needs mounted external storage; otherwise only a toast is shown and no
        // intent starts.
        if(storageState.equals(Environment.MEDIA_MOUNTED)){            
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                ((Activity)mContext).startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA);
            }catch(Exception e) {
                e.printStackTrace();
            }
        } else{
            new GSToastBottom(mContext, "请确认已经插入SD卡", 0).show();
        }
    }
}
