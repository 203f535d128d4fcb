/*
 * Shows the signed-in user's account, nickname and avatar, and lets the user rename, change the
 * avatar or sign out. An avatar change runs as a chain of activity results: the camera or gallery
 * picks an image, tailorAvatar sends it to a square crop, and the cropped bitmap is encoded and
 * posted by UpdateRunnable on a worker thread. Sign-out runs logoutRunnable on a worker thread.
 * Both workers report back through static Handler subclasses created on the main thread, which
 * close the shared loading dialog and update the screen. The sign-out handler clears the stored
 * login state.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ExternalStorageUtils;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
    
    private static final String TAG = "UserInfoActivity";
    
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; camera and gallery
     * results both lead into the crop request RESULT_TAILOR_IMAGE.
     */
    private static final int RESULT_CAPTURE_IMAGE = 1;
    private static final int RESULT_SELECT_IMAGE = 2;
    private static final int RESULT_CHANGE_NICKNAME = 3;
    private static final int RESULT_TAILOR_IMAGE = 4;
    
    /**
     * Static, so it is shared by every instance and readable from the static LogoutHandler;
     * initData reassigns it on each onCreate.
     */
    private static AppDataHelper mAppDataHelper;
    /**
     * Both handlers are built in initData on the main thread, so messages sent from worker threads
     * are handled on the UI thread.
     */
    private LogoutHandler mLogoutHandler;
    private UpdateHandler mUpdateHandler;
    
    private LinearLayout mBackBtn;
    private TextView mAccountTv,mNicknameTv;
    private RelativeLayout mHeadLayout,mNicknameLayout,mAccountLayout;
    private RoundedImageView mAvatarImage;
    /**
     * File the camera writes the full-size photo to; the crop step reads it on the camera path.
     */
    private Uri mImageUri;
    /**
     * File the crop activity is asked to write to; read only when the crop result carries no
     * extras bundle.
     */
    private Uri mCorpImgUri;
    
    /**
     * Loading dialog shared by sign-out and avatar upload; whichever handler gets the worker's
     * message cancels it.
     */
    private Dialog mProgressDialog;
    /**
     * Set only after a cropped bitmap is read; UpdateHandler reports success only when this is
     * non-null.
     */
    private Bitmap mAvatarBitmap;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_layout);
        Commons.setBottomMargin(this);
        
        
        setStatusBar(findViewById(R.id.common_titlebar));

        // initData must run before initView, which reads the account through mAppDataHelper.
        initData();
        
        initView();
        
        setListener();
        
        LogHelper.i(TAG, "=============>onCreate");
    }
    
    @Override
    protected void onResume() {
        
        // Refreshed on every resume, so a nickname changed in NicknameActivity shows up when this
        // screen returns, without any result being delivered.
        Commons.setAvatar(this, mAvatarImage);
        
        String nickname = Commons.getNickname(this);
        mNicknameTv.setText(nickname);
        
        super.onResume();
    }

    //初始化数据
    private void initData()
    {
        mAppDataHelper = AppDataHelper.getInstance(this);
        mLogoutHandler = new LogoutHandler(this);
        mUpdateHandler = new UpdateHandler(this);
    }
    
    //初始化View
    private void initView()
    {
        ((TextView)findViewById(R.id.titlebar_title)).setText(R.string.personal_info);
        mBackBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);
        mHeadLayout = (RelativeLayout)findViewById(R.id.rlayout_userinfo_avatar);
        mNicknameLayout = (RelativeLayout)findViewById(R.id.rlayout_userinfo_nickname);
        mAccountLayout = (RelativeLayout)findViewById(R.id.rlayout_userinfo_account);
        mAvatarImage = (RoundedImageView)findViewById(R.id.iv_userinfo_avatar);
        mAccountTv = (TextView)findViewById(R.id.tv_userinfo_account);
        mAccountTv.setText(mAppDataHelper.getAccount(this));
        
        mNicknameTv = (TextView)findViewById(R.id.tv_userinfo_nickname);
    }
    
    //设置监听
    private void setListener()
    {
        mBackBtn.setOnClickListener(this);
        mHeadLayout.setOnClickListener(this);
        mNicknameLayout.setOnClickListener(this);
        mAccountLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.rlayout_userinfo_avatar:
                //头像更新点击处理
                avatarChangeOnClick();
                break;
            case R.id.rlayout_userinfo_account:
                //切换帐号点击处理
                accountsOnClick();
                break;
            case R.id.rlayout_userinfo_nickname:
                //昵称修改点击处理
                nicknameOnClick();
        	break;
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
        }
    }

    // Nickname change onclick
    private void nicknameOnClick() {
    	
		// Started with startActivity, not for a result; the new nickname is picked up again in
		// onResume.
		Intent intent = Commons.getIntent(this, NicknameActivity.class);
		
		String nickname = mNicknameTv.getText().toString();
		intent.putExtra("nickname", nickname);
		
		startActivity(intent);
		
	}

	// Logout onclick
    private void accountsOnClick() {
    	
    	// Left button only closes the dialog; the right button confirms sign-out.
    	final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
    	dialog.setData("切换帐号", "是否退出当前帐号？", "取消", "确定");
    	dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
    	
    	dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				//退出登录
				mProgressDialog = new DialogLoading(UserInfoActivity.this, getString(R.string.logout_running));
				mProgressDialog.show();
				new Thread(logoutRunnable).start();
			}
		});
    	
    	dialog.show();

    }
    
    /**
     * Runs off the main thread because logoutServer talks to the server; maps the boolean result
     * to message what 1 (success) or 0 (failure) for LogoutHandler.
     */
    Runnable logoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			
    		Message message = new Message();
            boolean res = Commons.logoutServer(UserInfoActivity.this);
            if(res) {
            	message.what = 1;
            }
            else{
            	message.what = 0;
            }
            mLogoutHandler.sendMessage(message);
		}
	};
	
	// Avatar change onclick
    private void avatarChangeOnClick() {
    	
    	// Left button opens the camera, right button the gallery; both end in tailorAvatar.
    	final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
    	dialog.setData("更换头像", "选择拍照或是从相册中选择", "拍照", "相册选取");
    	dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				//调用摄像头
				callCamera();
			}
		});
    	
    	dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				//相册中选择
				selectPicture();
			}
		});
    	
    	dialog.show();
    }

    //相机拍照
    private void callCamera(){
        // The photo is written to external storage, so without a card the camera is not launched
        // and a toast is shown.
        if (ExternalStorageUtils.IsSDCardExist()){
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);          
            // File name is the current time in the pattern yyyyMMdd_HHmmss plus ".jpg", so each
            // capture gets a new file under /Camera/.
            String state = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
            // 照片命名
            String path = Environment.getExternalStorageDirectory() + "/Camera/";
            // 存放照片的文件夹
            File file = new File(path);
            // 判断文件夹是否存在
            if (!file.exists()){
                // 若不存在,建立文件夹
                file.mkdir();
            }
            // 将得到的照片进行命名
            String pathFile = path + state;
            // Path is persisted so tailorAvatar can rebuild the file uri when it is handed a null
            // uri.
            mAppDataHelper.putString("avatar_path_saved", pathFile);
            File out = new File(path, state);
            mImageUri = Uri.fromFile(out);
            // With EXTRA_OUTPUT the camera saves to this file, so the camera branch of
            // onActivityResult uses mImageUri instead of the returned data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
        }
        else {
            ToastUtils.showShort(UserInfoActivity.this, getString(R.string.userinfo_no_storage_card));
        }
    }
    
    //相册选取照片
    private void selectPicture() {
    	
    	Intent intent = new Intent();
		intent.setType("image/*"); //选择图片
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, RESULT_SELECT_IMAGE);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode){
            case RESULT_CAPTURE_IMAGE:
            	//头像裁剪
                if (resultCode == RESULT_OK){
                    // Checked again because the captured file lives on external storage.
                    if (ExternalStorageUtils.IsSDCardExist()){
                        tailorAvatar(mImageUri);
                    } else {
                        ToastUtils.showShort(UserInfoActivity.this, getString(R.string.userinfo_no_storage_card));
                    }         
                }
                break;
            case RESULT_SELECT_IMAGE:
            	//头像裁剪
            	if (resultCode == RESULT_OK){
            		// A null uri from the gallery is handled in tailorAvatar, which falls back to
            		// the last saved camera path.
            		tailorAvatar(data.getData());
            	}
            	break;
            case RESULT_CHANGE_NICKNAME:
            	
            	//昵称变更
            	if(resultCode == RESULT_OK){
            		if(data != null){
            			
            			try{
            				String newNickname = data.getStringExtra("nickname");
                    		mNicknameTv.setText(newNickname);
            			}catch(Exception e){
            				e.printStackTrace();
            			}
            		}
            		
            	}
            	
            	// falls through to the cropped image handling
            case RESULT_TAILOR_IMAGE:
                if (resultCode == RESULT_OK){
                    if (data != null){
                        // The crop was asked for return-data, so the bitmap normally arrives as
                        // the "data" extra; with no extras bundle the file at mCorpImgUri is read.
                        Bundle bundle = data.getExtras();
                        Bitmap bitMap = null;
                        if (bundle != null){
                            bitMap = (Bitmap)bundle.getParcelable("data");
                        } else {
                            bitMap = getBitmapFromUri(mCorpImgUri);
                        }
                        // Cleared first so a failed read leaves it null and no stale bitmap from
                        // an earlier attempt counts as success.
                        mAvatarBitmap = null;
                        if (bitMap != null){
                        	//显示头像到界面，并上传到服务器
                            mAvatarBitmap = bitMap;
                            UploadAvatar(bitMap);
                        } else {
                            ToastUtils.showShort(UserInfoActivity.this, getString(R.string.userinfo_get_image_failed));
                        }
                    }
                } else {
                    // Reached when the crop is cancelled or fails; a successful result with null
                    // data shows nothing.
                    ToastUtils.showShort(UserInfoActivity.this, getString(R.string.userinfo_get_image_failed));
                }
                break;
        }
    }
    
    /**
     * Returns null on any exception, including a null uri, which the caller treats as a failed
     * image read.
     */
    private Bitmap getBitmapFromUri(Uri uri){
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);//更新图像
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }    
    
    
    //上传头像
    private void UploadAvatar(Bitmap bitmap)
    {
        // The bitmap goes through PNG bytes, then Base64 text, then URL-encoding in UpdateRunnable
        // before it is posted.
        String imgStr = null;
        if (bitmap != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 60 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, baos);
            byte[] b = baos.toByteArray();
            imgStr = Base64Utils.encode(b);

        }

        if (imgStr == null) 
        {
        	ToastUtils.showShort(UserInfoActivity.this, 
                                    getString(R.string.userinfo_get_image_failed));
        }
        else 
        {
        
        	// A failure to show the dialog is only logged; the upload still starts.
        	try{
            	mProgressDialog = new DialogLoading(UserInfoActivity.this, getString(R.string.userinfo_avatar_uploading));
        		mProgressDialog.show();
        	}catch(Exception e){
        		LogHelper.i(TAG, "fail to show dialog");
        	}
        	
            // Posts key "avatar" with the encoded image, plus the stored "sid" and the current
            // account.
            UpdateRunnable updateRunnable = new UpdateRunnable("avatar", imgStr,
                    AppDataHelper.getInstance(UserInfoActivity.this).getString("sid", ""), 
                    AppDataHelper.getInstance(UserInfoActivity.this).getAccount(this));

            Thread thread = new Thread(updateRunnable);
            thread.start();
        }
    }
    
    // Posts a key/value update of the user's info to the server
    class UpdateRunnable implements Runnable{

        /**
         * All four fields hold URL-encoded text, encoded once in the constructor so run can join
         * them straight into a form body.
         */
        private String key;
        private String value;
        private String sid;
        private String account;

        public UpdateRunnable(String key, String value, String sid, String account){

        	this.key = Commons.getURLCode(key, "UTF-8");
        	this.value = Commons.getURLCode(value, "UTF-8");
        	this.sid = Commons.getURLCode(sid, "UTF-8");
        	this.account = Commons.getURLCode(account, "UTF-8");
        }

        @Override
        public void run() {

            // Reports to UpdateHandler with what 0 for a missing or invalid URL, an empty reply or
            // a JSON error, 1 when status is true and 2 when status is false.
            Message msg = null;
            msg = mUpdateHandler.obtainMessage();

            // The endpoint comes from the stored "updateuser" value rather than a constant.
            String url = AppDataHelper.getInstance(getApplicationContext()).getString("updateuser", null);
            if ((url == null) || !Commons.verifyURL(url)){
                msg.what = 0;
                mUpdateHandler.sendMessage(msg);
                return;
            }

            // Builds a form body such as key=avatar&value=<encoded image>&sid=<encoded
            // sid>&account=<encoded account>.
            StringBuilder postData = new StringBuilder();

            postData.append("key=");
            postData.append(key);
            postData.append("&");

            postData.append("value=");
            postData.append(value);
            postData.append("&");

            postData.append("sid=");
            postData.append(sid);
            postData.append("&");
            
            postData.append("account=");
            postData.append(account);

            String result = HttpHelper.doHttpPostWithHttpClient(url, postData.toString());

            if (result == null || result.isEmpty()){
                msg.what = 0;
                mUpdateHandler.sendMessage(msg);
                return;
            }

            try {
                
            	// On status true the "msg" field is the new avatar URL; it is stored under
            	// "avatar_url" before the message is sent, so removeOldAvatar reads this value.
            	JSONObject jsonObject = new JSONObject(result);
                boolean status = jsonObject.getBoolean("status");
                if (status)
                { 
                	msg.what = 1;
                	String avatarUrl = jsonObject.getString("msg");
                	AppDataHelper.getInstance(UserInfoActivity.this.getApplicationContext()).
                												putString("avatar_url", avatarUrl);
                	Log.i(TAG, "new avatar url : "+ avatarUrl);
                }
                else {
                	msg.what = 2;
                }

                mUpdateHandler.sendMessage(msg);

            } catch (JSONException e) {
                // A malformed reply, or a missing status or msg field, is reported as what 0, the
                // same as a network failure.
                msg.what = 0;
                mUpdateHandler.sendMessage(msg);
            }
        }
    }
    
    private void tailorAvatar(Uri uri){
        
    	// Falls back to the path saved by callCamera; with nothing saved, a toast is shown and no
    	// crop starts.
    	if(uri == null){
    		String path = mAppDataHelper.getString("avatar_path_saved", null);
    		if(path != null){
    			uri = Uri.fromFile(new File(path));
    		}
    		
    		if(uri == null){
    			ToastUtils.showShort(UserInfoActivity.this, "获取图片出错");
    			return;
    		}
    	}
    	
    	// Asks for a 1:1 crop scaled to 128 by 128 and returned inline as the "data" extra;
    	// EXTRA_OUTPUT also names a file so onActivityResult has a fallback when no extras come
    	// back.
    	Intent intent = new Intent("com.android.camera.action.CROP");   
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", false);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Uses the same timestamp naming as callCamera, so the crop output is a separate file from
        // the captured photo.
        String state = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        // 照片命名
        String path = Environment.getExternalStorageDirectory() + "/Camera/";
        File out = new File(path, state);
        mCorpImgUri = Uri.fromFile(out);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCorpImgUri);
        startActivityForResult(intent, RESULT_TAILOR_IMAGE);
    }

    // Logout  handler
    static class LogoutHandler extends Handler{
        
        WeakReference<UserInfoActivity> mActivityReference;
        
        public LogoutHandler(UserInfoActivity activity){
            mActivityReference = new WeakReference<UserInfoActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A screen already collected has nothing left to update.
            if (mActivityReference.get() == null) {
                return;
            }

            // The dialog is cancelled before the branch, so both outcomes close the loading
            // indicator.
            mActivityReference.get().mProgressDialog.cancel();

            if(msg.what == 1) {

    		    // Wipes the stored sign-in state; "forum_cookie_ip" is written twice, and the
    		    // final stored value is ";".
    		    mAppDataHelper.putString("loginToken", "");

                // 用户退出后，清空本地帐号
                mAppDataHelper.setAccount(null, "");

                // 重置cookie
                mAppDataHelper.putString("forum_cookie_ip", "");

                // 用户退出后，将登陆状态置为 false
                mAppDataHelper.setLogin(null, false);

                // 退出帐号后，清空uid
                mAppDataHelper.putString("forum_logined_user_uid", "");

                // 初始化标记字符串
                mAppDataHelper.putString("forum_cookie_ip", ";");

                // 是否是游客
                mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
                
                // 清空Cookies
                CookiesConfig.removeCookies(mActivityReference.get());

                // Opens the login screen, then finish removes this screen from the back stack.
                mActivityReference.get().startActivity(Commons.getIntent(mActivityReference.get(), LoginActivity.class));

                //显示Toast
                ToastUtils.showShort(mActivityReference.get(), mActivityReference.get().getString(R.string.logout_succeed));
                
                // 结束当前Activty
                mActivityReference.get().finish();
            }
            else{
                // On failure the stored state is left unchanged and the user stays signed in.
                ToastUtils.showShort(mActivityReference.get(), mActivityReference.get().getString(R.string.network_failed));
            }

        }
    }
    
    // Avatar change doAfter
    static class UpdateHandler extends Handler{
        
        WeakReference<UserInfoActivity> mWeakReference;
        
        public UpdateHandler(UserInfoActivity activity){
            mWeakReference = new WeakReference<UserInfoActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	
        	if (mWeakReference.get() == null) {
        		return;
        	}
        	try{
        		// Guarded because mProgressDialog can be null when no loading dialog was ever
        		// created.
        		mWeakReference.get().mProgressDialog.cancel();
        	}catch(Exception e){}
            
            // Success needs both a what 1 reply and a bitmap from the crop step; what 0 or 2 show
            // the failure toast.
            if (msg.what == 1 && mWeakReference.get().mAvatarBitmap != null) 
            {
                ToastUtils.showShort(mWeakReference.get(), mWeakReference.get().getString(R.string.userinfo_avatar_changed));
                
                //删除旧头像的缓存
                mWeakReference.get().removeOldAvatar();
                
                Commons.setAvatar(mWeakReference.get(), mWeakReference.get().mAvatarImage);
            }
            else 
            {
                ToastUtils.showShort(mWeakReference.get(), mWeakReference.get().getString(R.string.userinfo_avatar_change_failed));
            }
            super.handleMessage(msg);
        }
    }
    
    //删除旧头像缓存
    private void removeOldAvatar(){
    	
    	// The cache key is the fixed "#W0#H0" prefix followed by the stored avatar URL, which at
    	// this point is the URL UpdateRunnable has just saved.
    	String avatarUrl = AppDataHelper.getInstance(UserInfoActivity.this).getString("avatar_url", "");
    	boolean isRemove = ((GameServiceApplication)getApplication()).getImageCache().removeBitmap("#W0#H0" + avatarUrl);
    	
    	LogHelper.i(TAG, "delete avatar cache: " + isRemove);
    }

}
