/*
 * Fetches one captcha image from the "codeImageUrl" setting plus the session id and slices it into
 * ten bitmaps, a full-width top strip followed by a 3 by 3 grid of tiles; any failure gives null.
 * It also builds a full-screen SecurityCodeView and shows or hides it.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.widget.SecurityCodeView;

import java.util.ArrayList;
import java.util.List;

public class VerifyUtils {

	/**
	 * Slice sizes in pixels; the source must be at least 90 wide and 120 tall, or createBitmap
	 * throws and the method returns null.
	 */
	private static final int ROW_HEIGHT = 30; 
	private static final int COLUMN_WIDTH = 30;
	/**
	 * 获得10张验证码图片的集合
	 */
	public static List<Bitmap> getCodeBitmapList(Context context,String sid){
		try {
			if(sid == null){
				return null;
			}
			String codeUrl = AppDataHelper.getInstance(context).getString("codeImageUrl", "");
			// The stored base must end in "?" or "&" for the sid parameter to parse.
			codeUrl += "sid=" + sid;
			LogHelper.i("secure code", codeUrl);
			if (Commons.verifyURL(codeUrl) == false) {
				return null;
			}
			Bitmap bitmap = ImageUtils.downloadImage(codeUrl);
			if (bitmap == null) {
				return null;
			}
			
			List<Bitmap> verifyBitmapList = new ArrayList<Bitmap>();
			// Element 0 is the top 30-pixel strip across the full width.
			Bitmap first = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),ROW_HEIGHT);
			verifyBitmapList.add(first);
			for(int i = 1;i < 4;i++){
				for(int j = 0;j < 3;j++){
					// Tiles are added row by row: i = 2, j = 1 cuts x = 30, y = 60, which lands at
					// list index 5.
					Bitmap minBitmap = Bitmap.createBitmap(bitmap,j * COLUMN_WIDTH,i * ROW_HEIGHT, COLUMN_WIDTH, ROW_HEIGHT);  
					verifyBitmapList.add(minBitmap);
				}
			}
			return verifyBitmapList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 获得全屏验证视图
	 */
	public static SecurityCodeView getVerifyView(Context context){
		SecurityCodeView securityCodeView = new SecurityCodeView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        securityCodeView.setLayoutParams(layoutParams);
		return securityCodeView;
	}
	
	/**
	 * 显示验证视图
	 */
	public static void showVerifyView(SecurityCodeView view,boolean showing,Context context){
		view.setVisibility(View.VISIBLE);
		// The background colour is applied on each show.
		view.setBackgroundColor(context.getResources().getColor(R.color.share_background));
	}
	
	/**
	 * 隐藏验证视图
	 */
	public static void hideVerifyView(SecurityCodeView view,Context context){
		// INVISIBLE keeps the view in the layout, still taking its full-screen space.
		view.setVisibility(View.INVISIBLE);
	}

}
