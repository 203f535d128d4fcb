/*
 * Shows and edits the signed-in forum user's profile: account name, avatar, nickname and
 * self-introduction, filled from launch extras and AppDataHelper. Changing the avatar runs as a
 * chain of activity results: a camera shot or gallery pick, then a system crop that writes a PNG
 * to mCorpImgUri, then a background upload whose JSON reply becomes a code for UpdateHandler.
 * Logging out runs Commons.logoutServer on a worker thread, and LogoutHandler clears the stored
 * login state on the main thread. Both handlers hold the screen weakly and cancel mProgressDialog,
 * which each flow creates before starting its thread.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ExternalStorageUtils;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛用户信息页面
 */
public class ForumUserInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ForumUserInfoActivity.class.getSimpleName();

    /**
     * Extra keys the launching screen uses for avatar URL, username, self-introduction and form
     * hash; initData reads all four, and the form hash is only passed on to the introduction
     * editor.
     */
    public static final String INTENT_AVATAR_FLAG = "avatar";
    public static final String INTENT_USERNAME_FLAG = "username";
    public static final String INTENT_SELE_INSTRODUCTION_FLAG = "self_instroduction";
    public static final String INTENT_FORMHASH_FLAG = "form_hash";

    private LinearLayout mBackBtn;
    private RelativeLayout mHeadLayout, mNicknameLayout, mAccountLayout;
    private RoundedImageView mAvatarImage;
    private TextView mAccountTv, mNicknameTv, mBioTv;

    /**
     * Shared loading dialog: the logout and upload flows create it and their handlers cancel it,
     * so only the most recently created one is tracked.
     */
    private Dialog mProgressDialog;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must
     * stay distinct.
     */
    private static final int RESULT_CAPTURE_IMAGE = 0x01;// 拍照的requestCode
    private static final int RESULT_SELECT_IMAGE = 0x02;// 选择照片的requestCode
    private static final int RESULT_CHANGE_NICKNAME = 0x03;// 修改昵称的requestCode
    private static final int RESULT_TAILOR_IMAGE = 0x04;// 剪辑照片的requestCode
    private static final int RESULT_SELF_INSTRODCTION = 0x05;// 修改个人介绍的requestCode

    /**
     * mImageUri is the target file for a camera shot; mCorpImgUri is where the crop activity
     * writes its PNG, and it is read back both for the preview bitmap and for the upload file.
     */
    private Uri mImageUri, mCorpImgUri;// 图片路径

    /**
     * Static so the static LogoutHandler can reach it; initData assigns it before it creates
     * either handler.
     */
    private static AppDataHelper mAppDataHelper;

    private String mAvatarUrl, mUsername, mSelfIntroduction, mFormhash;

    /**
     * Last cropped bitmap; UpdateHandler caches it only when the upload succeeded and this is
     * non-null.
     */
    private Bitmap mAvatarBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_user_info_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        // initData must run before initView, which reads mAppDataHelper and mSelfIntroduction.
        initData();
        initView();
        setListener();
        LogHelper.i(TAG, "=============>onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both handlers are built in initData on the main thread, so their handleMessage runs there
     * even though the messages come from worker threads.
     */
    private LogoutHandler mLogoutHandler;
    private UpdateHandler mUpdateHandler;

    private void initData() {
        mAvatarUrl = this.getIntent().getStringExtra(INTENT_AVATAR_FLAG);
        mUsername = this.getIntent().getStringExtra(INTENT_USERNAME_FLAG);
        mSelfIntroduction = this.getIntent().getStringExtra(INTENT_SELE_INSTRODUCTION_FLAG);
        mFormhash = this.getIntent().getStringExtra(INTENT_FORMHASH_FLAG);
        mAppDataHelper = AppDataHelper.getInstance(this);
        mLogoutHandler = new LogoutHandler(this);
        mUpdateHandler = new UpdateHandler(this);
    }

    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.personal_info);
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mHeadLayout = (RelativeLayout) findViewById(R.id.rlayout_userinfo_avatar);
        mNicknameLayout = (RelativeLayout) findViewById(R.id.rlayout_userinfo_nickname);
        mAccountLayout = (RelativeLayout) findViewById(R.id.rlayout_userinfo_account);
        mAvatarImage = (RoundedImageView) findViewById(R.id.iv_userinfo_avatar);
        mAccountTv = (TextView) findViewById(R.id.tv_userinfo_account);
        // For bbs logins the stored account is cut to the part before the first '@'; split returns
        // the whole string when there is no '@'. A null account with bbs type matches neither
        // branch and reaches setText as null.
        String account = mAppDataHelper.getAccount(this);
        if (account != null && mAppDataHelper.getLoginType().equals("bbs")) {
            String[] accs = account.split("@");
            if (null != accs && accs.length > 0) {
                account = accs[0];
            }
        } else if (mAppDataHelper.getLoginType().equals("mobile")) {
            account = AppConfig.getYdaccount(this);
            if (null != account) {
                String[] accs = account.split("@");
                if (null != accs && accs.length > 0) {
                    account = accs[0];
                }
            }
        }

        mAccountTv.setText(account);

        mNicknameTv = (TextView) findViewById(R.id.tv_userinfo_nickname);

        mBioTv = (TextView) findViewById(R.id.tv_forum_user_detail_introduce);
        // Empty text falls back to a grey hint, and onActivityResult reapplies the same rule after
        // editing. A missing extra leaves mSelfIntroduction null and length() would throw, so
        // callers must pass it.
        if (mSelfIntroduction.length() > 0) {
            mBioTv.setText(mSelfIntroduction);
            mBioTv.setTextColor(getResources().getColor(R.color.forum_text_color));
        } else {
            mBioTv.setText(getResources().getString(R.string.forum_mine_no_introduce_hint));
            mBioTv.setTextColor(getResources().getColor(R.color.forum_gray_text_color));
        }
        // Avatar and nickname are filled from the launch extras, with noavatar_middle as the
        // placeholder drawable.
        Commons.setForumUserProfile(this, mAvatarUrl, mUsername, mAvatarImage, mNicknameTv,
                R.drawable.noavatar_middle);
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mHeadLayout.setOnClickListener(this);
        RelativeLayout selfIntroductionLayout = (RelativeLayout) findViewById(R.id.rlayout_forum_user_center_self_introduce);
        selfIntroductionLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlayout_forum_user_center_self_introduce:
                selfIntroductionClick();
                break;
            case R.id.rlayout_userinfo_avatar:
                avatarChangeOnClick();
                break;
            case R.id.rlayout_userinfo_account:
                accountsOnClick();
                break;
            case R.id.rlayout_userinfo_nickname:
                nicknameOnClick();
                break;
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
        }
    }

    private void nicknameOnClick() {
        // Opens the nickname editor with the text currently shown.
        Intent intent = Commons.getIntent(this, NicknameActivity.class);
        intent.putExtra("nickname", mNicknameTv.getText().toString());
        startActivity(intent);
    }

    private void accountsOnClick() {

        // Confirmation dialog: the left button only closes it; the right one closes it, shows a
        // loading dialog and runs logoutRunnable on a new thread, off the main thread.
        final DialogNormal dialog = new DialogNormal(this,
                R.style.NoTitleDialog);

        dialog.setData("\u5207\u6362\u5e10\u53f7",
                "\u662f\u5426\u9000\u51fa\u5f53\u524d\u5e10\u53f7\uff1f", "\u53d6\u6d88",
                "\u786e\u5b9a");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
                mProgressDialog = new DialogLoading(
                        ForumUserInfoActivity.this,
                        getString(R.string.logout_running));
                mProgressDialog.show();
                // 退出
                new Thread(logoutRunnable).start();
            }
        });
        dialog.show();

    }

    /**
     * Runs on a worker thread and reports only success or failure: what is 1 when logoutServer
     * returned true, else 0. LogoutHandler reads that code on the main thread.
     */
    Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            Message message = new Message();
            // 响应退出账号
            boolean res = Commons.logoutServer(ForumUserInfoActivity.this);
            if (res) {
                message.what = 1;
            } else {
                message.what = 0;
            }
            mLogoutHandler.sendMessage(message);
        }
    };

    /**
     * Static with a weak reference so a pending message does not keep a finished screen alive.
     */
    static class LogoutHandler extends Handler {
        WeakReference<ForumUserInfoActivity> mActivityReference;

        public LogoutHandler(ForumUserInfoActivity mActivity) {
            mActivityReference = new WeakReference<ForumUserInfoActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // A screen already collected has nothing left to update.
            if (mActivityReference.get() == null) {
                return;
            }
            // The dialog cancelled here is the one accountsOnClick created before starting the
            // thread.
            mActivityReference.get().mProgressDialog.cancel();
            if (msg.what == 1) {
                // On success the stored token, account, login flag, forum uid and visitor status
                // are reset and cookies removed; then LoginActivity is opened and this screen
                // finished so Back does not return to the logged-out profile.
                mAppDataHelper.putString("loginToken", "");
                mAppDataHelper.setAccount(null, "");
                mAppDataHelper.putString("forum_cookie_ip", "");
                mAppDataHelper.setLogin(null, false);
                // 退出论坛用户登录信息
                mAppDataHelper.putString("forum_logined_user_uid", "");
                mAppDataHelper.putString("forum_cookie_ip", ";");
                mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
                CookiesConfig.removeCookies(mActivityReference.get());
                mActivityReference.get().startActivity(
                        Commons.getIntent(mActivityReference.get(),
                                LoginActivity.class));
                ToastUtils.showShort(mActivityReference.get(),
                        mActivityReference.get().getString(R.string.logout_succeed));
                mActivityReference.get().finish();
            } else {
                // On failure the user stays logged in and only a network error toast is shown.
                ToastUtils.showShort(mActivityReference.get(),
                        mActivityReference.get().getString(R.string.network_failed));
            }
        }
    }

    private void avatarChangeOnClick() {

        // The left button starts the camera and the right button the gallery picker; both paths
        // end in tailorAvatar.
        final DialogNormal dialog = new DialogNormal(this,
                R.style.NoTitleDialog);

        dialog.setData("\u66f4\u6362\u5934\u50cf",
                "\u9009\u62e9\u62cd\u7167\u6216\u662f\u4ece\u76f8\u518c\u4e2d\u9009\u62e9", "\u62cd\u7167",
                "\u76f8\u518c\u9009\u53d6");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
                callCamera();
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
                selectPicture();
            }
        });
        dialog.show();

    }

    private void selfIntroductionClick() {
        // Opens the introduction editor with the current text and form hash; its reply arrives as
        // RESULT_SELF_INSTRODCTION.
        Intent intent = new Intent(ForumUserInfoActivity.this, ForumSelfIntroductionActivity.class);
        intent.putExtra("self_introduction", mSelfIntroduction);
        intent.putExtra("form_hash", mFormhash);
        startActivityForResult(intent, RESULT_SELF_INSTRODCTION);
    }

    /**
     * 调用相机
     */
    private void callCamera() {
        // Without external storage there is nowhere for the camera to write, so only a toast is
        // shown.
        if (ExternalStorageUtils.IsSDCardExist()) {// 若SD卡存在
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 拍照
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The file name is a timestamp in yyyyMMdd_HHmmss form plus .jpg, placed under Camera/
            // in external storage; mkdir creates only that last folder.
            String NAME = DateFormat.format("yyyyMMdd_HHmmss",
                    Calendar.getInstance(Locale.CHINA)) + ".jpg";
            String path = Environment.getExternalStorageDirectory()
                    + "/Camera/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
            String avatarPath = path + NAME;
            // The path is also stored in AppDataHelper so tailorAvatar can rebuild the URI when it
            // is given none.
            mAppDataHelper.putString("avatar_path_saved", avatarPath);
            File image = new File(path, NAME);
            // EXTRA_OUTPUT makes the camera write the full image to this file, and
            // onActivityResult then crops mImageUri.
            mImageUri = Uri.fromFile(image);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
        } else {
            ToastUtils.showShort(this, getString(R.string.userinfo_no_storage_card));
        }
    }

    /**
     * 选择图片
     */
    private void selectPicture() {
        // Same file setup as callCamera, but the picked image is read from the result's data URI,
        // not from mImageUri. Any failure while building or starting the picker is only logged.
        try {
            Intent intent = new Intent();
            intent.setType("image/*");// 选择图片
            intent.setAction(Intent.ACTION_PICK);// 操作
            intent.addCategory(Intent.CATEGORY_DEFAULT);// 装载

            String NAME = DateFormat.format("yyyyMMdd_HHmmss",
                    Calendar.getInstance(Locale.CHINA)) + ".jpg";
            String path = Environment.getExternalStorageDirectory()
                    + "/Camera/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
            String avatarPath = path + NAME;
            mAppDataHelper.putString("avatar_path_saved", avatarPath);
            File image = new File(path, NAME);
            mImageUri = Uri.fromFile(image);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

            startActivityForResult(intent, RESULT_SELECT_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case RESULT_CAPTURE_IMAGE:
                // Camera result: the picture is cropped from mImageUri after checking that storage
                // is still present.
                if (resultCode == RESULT_OK) {
                    if (ExternalStorageUtils.IsSDCardExist()) {
                        tailorAvatar(mImageUri);
                    } else {
                        ToastUtils.showShort(this, getString(R.string.userinfo_no_storage_card));
                    }
                }
                break;
            case RESULT_SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    // Gallery result: the picked content URI goes to the crop step; a null URI
                    // makes tailorAvatar use the saved path.
                    tailorAvatar(intent.getData());
                }
                break;
            case RESULT_CHANGE_NICKNAME:
                if (resultCode == RESULT_OK && intent != null) {
                    try {
                        String newNickname = intent.getStringExtra("nickname");
                        mNicknameTv.setText(newNickname);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // falls through
            case RESULT_TAILOR_IMAGE:
                // Crop result: since the crop intent asks for no returned data, the image is
                // decoded from mCorpImgUri, the file it was told to write.
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        intent.getExtras();
                        Bitmap bitmap = getBitmapFromUri(mCorpImgUri);
                        // Cleared first so a failed decode never leaves an earlier bitmap for
                        // UpdateHandler to cache.
                        mAvatarBitmap = null;
                        if (bitmap != null) {
                            mAvatarBitmap = bitmap;
                            // Starts the upload; its outcome arrives in UpdateHandler.
                            UploadAvatar(bitmap);
                        } else {
                            ToastUtils.showShort(this, getString(R.string.userinfo_get_image_failed));
                        }
                    }
                } else {
                    // A cancelled or failed crop reports that the image could not be obtained.
                    ToastUtils.showShort(this, getString(R.string.userinfo_get_image_failed));
                }
                break;

            case RESULT_SELF_INSTRODCTION:
                if (resultCode == RESULT_OK && intent != null) {
                    try {
                        mSelfIntroduction = intent.getStringExtra("self_introduction");
                        // The new introduction is also set as this screen's own result so the
                        // screen that opened it sees the change.
                        Intent it = new Intent();
                        it.putExtra("self_introduction", mSelfIntroduction);
                        setResult(RESULT_OK, it);
                        if (mSelfIntroduction.length() > 0) {
                            mBioTv.setText(mSelfIntroduction);
                            mBioTv.setTextColor(getResources().getColor(R.color.forum_text_color));
                        } else {
                            mBioTv.setText(getResources().getString(R.string.forum_mine_no_introduce_hint));
                            mBioTv.setTextColor(getResources().getColor(R.color.forum_gray_text_color));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

    }

    /**
     * 可以根据Uri获取图片Bitmap
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        // Returns null on any decode or access failure; every caller treats null as an image
        // error.
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(
                    getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void UploadAvatar(Bitmap bitmap) {

        // A null bitmap only toasts; otherwise a loading dialog is shown, the image is enlarged if
        // needed, and the upload runs on its own thread.
        if (bitmap == null) {
            ToastUtils.showShort(this, getString(R.string.userinfo_get_image_failed));
        } else {
            try {
                mProgressDialog = new DialogLoading(ForumUserInfoActivity.this, getString(R.string.userinfo_avatar_uploading));
                mProgressDialog.show();
            } catch (Exception e) {
                LogHelper.i(TAG, "fail to show dialog");
            }

            // 宽度不足250时放大到250
            if (bitmap.getWidth() < 250) {
                Matrix m = new Matrix();
                // Uniform scale keeps the aspect ratio: a 200x300 bitmap gives scale 1.25 and
                // becomes 250x375. Images 250 wide or wider are sent as they are.
                float scale = 250f / bitmap.getWidth();
                m.postScale(scale, scale);
                Bitmap bMap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                bitmap = bMap;
            }
            bitmap.getWidth();

            // The possibly scaled bitmap goes to the worker; mCorpImgUri is read there when it
            // runs.
            UpdateRunnable updateRunnable = new UpdateRunnable(bitmap);
            Thread thread = new Thread(updateRunnable);
            thread.start();

        }
    }

    /**
     * Builds the upload URL, posts the cropped file and bitmap, and maps the reply's
     * Variables.uploadavatar string to an UPLOADAVATAR code for UpdateHandler.
     */
    class UpdateRunnable implements Runnable {
        private Bitmap bitmap;

        public UpdateRunnable(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {

            Message msg = mUpdateHandler.obtainMessage();
            String url = ForumUrlHelperX32.getUpLoadAvatarUrl(ForumUserInfoActivity.this);
            // A missing or invalid URL, or no crop file, fails before any request is made.
            if (url == null || !Commons.verifyURL(url) || mCorpImgUri == null) {
                msg.what = UPLOADAVATAR_OTHERERR;
                mUpdateHandler.sendMessage(msg);
            } else {
                String path = mCorpImgUri.getPath();
                File file = new File(path);
                String result = ForumUrlHelperX32.postAvatar(ForumUserInfoActivity.this, url, file, bitmap, 1);
                // A null or empty reply counts as a generic error.
                if (result == null || result.isEmpty()) {
                    msg.what = UPLOADAVATAR_OTHERERR;
                    mUpdateHandler.sendMessage(msg);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject variables = jsonObject.optJSONObject("Variables");
                        // A reply without Variables yields an empty string, which matches no case
                        // and leaves what at the value 0 that obtainMessage starts with.
                        String res = variables == null ? "" : variables.optString("uploadavatar");
                        if (res.equalsIgnoreCase("api_uploadavatar_success")) {
                            msg.what = UPLOADAVATAR_SUCCESS;
                        } else if (res.equalsIgnoreCase("api_uploadavatar_unavailable_user")) {
                            msg.what = UPLOADAVATAR_NOLOGIN;
                        } else if (res.equalsIgnoreCase("api_uploadavatar_unavailable_pic")) {
                            msg.what = UPLOADAVATAR_NOIMAGE;
                        } else if (res.equalsIgnoreCase("api_uploadavatar_unusable_image")) {
                            msg.what = UPLOADAVATAR_ERRIMAGE;
                        } else if (res.equalsIgnoreCase("api_uploadavatar_service_unwritable")) {
                            msg.what = UPLOADAVATAR_UNWRITABLE;
                        } else if (res.equalsIgnoreCase("api_uploadavatar_uc_error")) {
                            msg.what = UPLOADAVATAR_UCERROR;
                        }
                        mUpdateHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        // Unparsable JSON is also sent as 0; UpdateHandler treats every code other
                        // than UPLOADAVATAR_SUCCESS as failure, so all other codes lead to the
                        // same failure toast.
                        msg.what = 0;
                        mUpdateHandler.sendMessage(msg);
                    }

                }
            }
        }
    }

    /**
     * Codes carried in Message.what from UpdateRunnable; UpdateHandler checks only
     * UPLOADAVATAR_SUCCESS.
     */
    private static final int UPLOADAVATAR_SUCCESS = 1;
    private static final int UPLOADAVATAR_NOLOGIN = 2;
    private static final int UPLOADAVATAR_NOIMAGE = 3;
    private static final int UPLOADAVATAR_ERRIMAGE = 4;
    private static final int UPLOADAVATAR_UNWRITABLE = 5;
    private static final int UPLOADAVATAR_UCERROR = 6;
    private static final int UPLOADAVATAR_OTHERERR = 7;

    /**
     * Main-thread receiver for upload results; like LogoutHandler it holds the screen weakly.
     */
    static class UpdateHandler extends Handler {

        WeakReference<ForumUserInfoActivity> mWeakReference;

        public UpdateHandler(ForumUserInfoActivity activity) {
            mWeakReference = new WeakReference<ForumUserInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            if (mWeakReference.get() == null) {
                return;
            }
            // cancel is wrapped because the dialog may be null if creating it failed in
            // UploadAvatar.
            try {
                mWeakReference.get().mProgressDialog.cancel();
            } catch (Exception e) {
            }

            // On success the new bitmap replaces the cached avatar for mAvatarUrl before the
            // profile views are refilled from that URL.
            if (msg.what == UPLOADAVATAR_SUCCESS && mWeakReference.get().mAvatarBitmap != null) {
                ToastUtils.showShort(mWeakReference.get(), mWeakReference.get().getString(R.string.userinfo_avatar_changed));
                mWeakReference.get().replaceAvatar(mWeakReference.get().mAvatarBitmap);
                Commons.setForumUserProfile(mWeakReference.get(), mWeakReference.get().mAvatarUrl, mWeakReference.get().mUsername, mWeakReference.get().mAvatarImage, mWeakReference.get().mNicknameTv,
                        R.drawable.noavatar_middle);
            } else {
                ToastUtils.showShort(mWeakReference.get(), mWeakReference.get().getString(R.string.userinfo_avatar_change_failed));
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 裁剪图片
     */
    private void tailorAvatar(Uri uri) {
        // A null URI falls back to the path saved by callCamera or selectPicture; without either,
        // a toast is shown and nothing is cropped.
        if (uri == null) {
            String path = mAppDataHelper.getString("avatar_path_saved", null);
            if (path != null) {
                uri = Uri.fromFile(new File(path));
            }
            if (uri == null) {
                ToastUtils.showShort(this, "获取图片出错");
                return;
            }
        }
        // The source is decoded only to read its size.
        Bitmap bitmap = getBitmapFromUri(uri);
        if (bitmap == null) {
            ToastUtils.showShort(this, "获取图片出错");
            return;
        }
        // The square crop side is the shorter edge, capped at 250: 800x600 gives 250 and 180x300
        // gives 180.
        int m = bitmap.getWidth();
        int n = bitmap.getHeight();
        int len = 0;
        if (m <= n) {
            len = m;
        } else {
            len = n;
        }
        if (len > 250) {
            len = 250;
        }
        // Uses the camera app's crop action with a 1:1 aspect; the result is written as PNG to
        // mCorpImgUri instead of being returned in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX,aspectY是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY是裁剪图片宽高
        intent.putExtra("outputX", len);
        intent.putExtra("outputY", len);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);//设置为不返回数据
        // 保留人脸检测
        intent.putExtra("noFaceDetection", false);
        // Read permission is granted so the cropper can open content URIs from the gallery.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The output folder is not created here; callCamera or selectPicture made it earlier in
        // the same flow.
        String NAME = DateFormat.format("yyyyMMdd_HHmmss",
                Calendar.getInstance(Locale.CHINA)) + ".png";
        String path = Environment.getExternalStorageDirectory()
                + "/Camera/";
        File image = new File(path, NAME);
        // mCorpImgUri is read later both in onActivityResult and by UpdateRunnable.
        mCorpImgUri = Uri.fromFile(image);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCorpImgUri);
        startActivityForResult(intent, RESULT_TAILOR_IMAGE);
    }

    /**
     * Swaps the application image cache entry keyed by "#W0#H0" plus mAvatarUrl: the old bitmap is
     * removed, then the new one is stored under the same key.
     */
    private void replaceAvatar(Bitmap bitmap) {
        boolean isRemove = ((GameServiceApplication) this.getApplication()).getImageCache().
                removeBitmap("#W0#H0" + mAvatarUrl);
        LogHelper.i(TAG, "delete avatar cache: " + isRemove);
        ((GameServiceApplication) this.getApplication()).getImageCache().putBitmap("#W0#H0" + mAvatarUrl, bitmap);
    }

    private void updateAvatar() {
        new DownloadAvatarTask().execute();
    }

    class DownloadAvatarTask extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap = null;

        @Override
        protected Void doInBackground(Void... voids) {
            final String url = mAvatarUrl;
            bitmap = ImageUtils.downloadImage(url);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                mProgressDialog.cancel();
            } catch (Exception e) {
            }
            if (bitmap != null) {
                mAvatarImage.setImageBitmap(bitmap);
                replaceAvatar(bitmap);
                ToastUtils.showShort(ForumUserInfoActivity.this, ForumUserInfoActivity.this.
                        getString(R.string.userinfo_avatar_changed));
            } else {
                ToastUtils.showShort(ForumUserInfoActivity.this, ForumUserInfoActivity.this.
                        getString(R.string.userinfo_avatar_change_failed));
            }
            super.onPostExecute(aVoid);
        }
    }
}
