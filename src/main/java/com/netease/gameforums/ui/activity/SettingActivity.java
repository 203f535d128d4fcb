/*
 * A settings screen that shows, stores and edits notification switches, the forum image-loading
 * mode, cache size and clearing, a version check, links to the about and QR code screens, and
 * login or logout. onCreate binds views and listeners, and onResume reloads the stored switch
 * states and the login label, then builds a fresh LogoutHandler. Logout calls the server on a
 * worker thread and posts the result to that handler. On success the handler clears the stored
 * account data through the static mAppDataHelper, which it shares with the activity, and relabels
 * the button.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.DownloadService;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogMenu;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.FileUtils;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.UpdateUtils;

import java.lang.ref.WeakReference;

/**
 * One listener handles every click and every switch change, choosing the action by the id of the
 * view that fired.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final static String TAG = "SettingActivity";
    private LinearLayout mBackBtn;
    private ToggleButton mSendSwitchBtn;
    private ToggleButton mSoundSwitchBtn;
    private ToggleButton mShakeSwitchBtn;
    private RelativeLayout mSendRemindLayout;
    private RelativeLayout mAboutLayout;
    private LinearLayout mSendSettingLayout;
    private RelativeLayout mLineLayout;
    private RelativeLayout mClearCacheLayout;
    private RelativeLayout mVersionCheckLayout;
    private RelativeLayout mImageTypeRelativeLayout;
    private ImageButton mAboutBtn;
    /**
     * The logout or login button.
     */
    private RelativeLayout mLogoutBtn;
    /**
     * LogoutHandler relabels this text through its activity reference after a successful logout.
     */
    private TextView mLogTv;
    private TextView mVersionTv;
    private TextView mCacheTv;
    private TextView mImageTypeTextView;
    /**
     * Static so the static LogoutHandler can write preferences without going through its activity
     * reference; every onCreate assigns it again.
     */
    private static AppDataHelper mAppDataHelper;
    /**
     * Loading dialog for the logout call. It is created before the worker thread starts, so the
     * handler can always cancel it.
     */
    private Dialog mLogoutDialog;
    /**
     * Rebuilt on every onResume and bound to the current instance; logoutRunnable reads this field
     * when it sends its message.
     */
    private LogoutHandler mLogoutHandler;
    /**
     * Non-null only after a version check, which tells onStop whether it started the download
     * service.
     */
    private Intent mServiceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_layout);

        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        mAppDataHelper = AppDataHelper.getInstance(this);
        // initView must run before initData and the listener setup, because both use the view
        // fields it assigns.
        initView();
        initData();
        setOnClickListener();
        setOnCheckListener();
        LogHelper.i(TAG, "=============>onCreate");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // toggleButton初始化
        boolean isChecked = mAppDataHelper.getBoolean("notify", true);
        mSendSwitchBtn.setChecked(isChecked);

        isChecked = mAppDataHelper.getBoolean("sound", true);
        mSoundSwitchBtn.setChecked(isChecked);

        isChecked = mAppDataHelper.getBoolean("vibrate", true);
        mShakeSwitchBtn.setChecked(isChecked);

        // Read on every resume, so the label is current after the user comes back from the login
        // screen.
        if (!mAppDataHelper.isLogin(this, false)) {
            mLogTv.setText("账号登录");
        }else {
            mLogTv.setText("退出登录");
        }

        // Created on the main thread, so messages sent from the logout worker are handled on the
        // main thread.
        mLogoutHandler = new LogoutHandler(this);
    }


    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.setting);
        mVersionTv = (TextView) findViewById(R.id.tv_setting_version);
        // Shows the version name with a "v" prefix.
        mVersionTv.setText("v" + Commons.getAppVersionName(this));
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);

        mAboutBtn = (ImageButton) findViewById(R.id.btn_setting_about);
        mSendSwitchBtn = (ToggleButton) findViewById(R.id.btn_setting_sendswitch);
        mSoundSwitchBtn = (ToggleButton) findViewById(R.id.btn_setting_soundswitch);
        mShakeSwitchBtn = (ToggleButton) findViewById(R.id.btn_setting_shakeswitch);
        mSendRemindLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_sendremind);
        mAboutLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_aboutlayout);
        mClearCacheLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_clearcachelayout);
        mVersionCheckLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_versionchecklayout);

        mSendSettingLayout = (LinearLayout) findViewById(R.id.llayout_setting_sendsetting);
        mLineLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_line_eight);
        mImageTypeRelativeLayout = (RelativeLayout) findViewById(R.id.rlayout_forum_image_type);

        mCacheTv = (TextView) findViewById(R.id.tv_setting_cache);
        // Needs mCacheTv assigned on the line above it.
        setCacheTextView();
        mImageTypeTextView = (TextView)findViewById(R.id.tv_forum_image_type);
        mLogoutBtn = (RelativeLayout) findViewById(R.id.btn_setting_logout);
        mLogTv = (TextView)findViewById(R.id.tv_log);
    }

    private void initData() {
        // With no stored choice, the wifi-only mode is used. Any value other than the two named
        // constants falls through to the third tip.
        int type = mAppDataHelper.getInt("forum_image_types", Constants.FORUM_BIG_IMAGE_WIFI_ONLY);
        if (type == Constants.FORUM_BIG_IMAGE_WIFI_ONLY) {
            mImageTypeTextView.setText(getString(R.string.image_type1_tips));
        }else if (type == Constants.FORUM_BIG_IMAGE) {
            mImageTypeTextView.setText(getString(R.string.image_type2_tips));
        }else {
            mImageTypeTextView.setText(getString(R.string.image_type3_tips));
        }
    }

    private void setOnClickListener() {
        mBackBtn.setOnClickListener(this);
        mAboutBtn.setOnClickListener(this);
        mSendRemindLayout.setOnClickListener(this);
        mAboutLayout.setOnClickListener(this);
        mClearCacheLayout.setOnClickListener(this);
        mVersionCheckLayout.setOnClickListener(this);
        mImageTypeRelativeLayout.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.rlayout_setting_ewm)).setOnClickListener(this);
    }

    private void setOnCheckListener() {
        mSendSwitchBtn.setOnCheckedChangeListener(this);
        mSoundSwitchBtn.setOnCheckedChangeListener(this);
        mShakeSwitchBtn.setOnCheckedChangeListener(this);
    }


    @Override
    public void onClick(View v) {
        // Ids without a case here do nothing.
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.rlayout_forum_image_type:
            imageTypeClick();
            break;
        case R.id.rlayout_setting_clearcachelayout:
            clearCacheOnClick();
            break;
        case R.id.rlayout_setting_versionchecklayout:
            versionCheckOnClick();
            break;
        case R.id.rlayout_setting_ewm:
            ewmOnClick();
            break;
        case R.id.rlayout_setting_aboutlayout:
        case R.id.btn_setting_about:
            aboutOnClick();
            break;
        case R.id.btn_setting_logout:
            // One button serves both login and logout. The path is chosen from the login state at
            // the time of the click, not from the label text.
            if (mAppDataHelper.isLogin(this, false)) {
                logoutOnClick();
            }else {
                LogInOnClick();
            }
            break;
        }
    }

    private void clearCacheOnClick() {
        // Confirmation dialog: the left button only closes it, and the right button closes it and
        // then clears the cache.
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("清除缓存", "清除后，图片、视频等多媒体消息需要重新下载查看。确定清除？", "取消", "确定");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Deletes the app cache directory, then resets the stored ad image address and the
                // icon-cache flag.
                FileUtils.delete(getCacheDir());
                mAppDataHelper.putString("ad_image_url", "");
                mAppDataHelper.putBoolean("icon_cache_exist", false);

                deleteNewsCache();

                // Measures the folder again so the label shows its size after clearing.
                setCacheTextView();
            }
        });
        
        dialog.show();
    }

    private void deleteNewsCache () {
        // A null where clause removes every row of the table. The returned row count is only
        // logged.
        long ret = DBHelper.getDatabase(this).delete(" `news_list` ", null, null);
        LogHelper.d(TAG, "delete news: "+ ret);
    }

    private void versionCheckOnClick() {
        // The service is started before the check, and its intent is kept so onStop can stop it
        // later.
        mServiceIntent = new Intent(this, DownloadService.class);
        startService(mServiceIntent);
        UpdateUtils.checkVersion(this, true);
    }

    private void aboutOnClick() {
        startActivity(Commons.getIntent(SettingActivity.this, AboutActivity.class));
    }

    private void ewmOnClick() {
        startActivity(Commons.getIntent(SettingActivity.this, QRCodeActivity.class));
    }

    private void setCacheTextView() {
        // Wraps the value from FileUtils.getFolderSizeMB in parentheses with an "MB" suffix.
        mCacheTv.setText("(" + String.valueOf(FileUtils.getFolderSizeMB(getCacheDir())) + "MB)");
    }

    private void logoutOnClick() {
        // Checks the login state again, so a call while logged out does nothing.
        if (mAppDataHelper.isLogin(this, false)) {
            mLogoutDialog = new DialogLoading(this, getString(R.string.logout_running));
            mLogoutDialog.show();
            // The network call runs off the main thread, and its result comes back through
            // mLogoutHandler.
            new Thread(logoutRunnable).start();
        }
    }

    private void LogInOnClick() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        // Passes a flag to LoginActivity. finish() closes this screen, so pressing back from login
        // does not return here.
        intent.putExtra("go_to_mainForum", true);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on the worker thread and turns the boolean result of Commons.logoutServer into message
     * code 1 for success or 0 for failure.
     */
    Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            Message message = new Message();
            boolean res = Commons.logoutServer(SettingActivity.this);
            if (res) {
                message.what = 1;
            }else {
                message.what = 0;
            }
            // Uses the handler that the latest onResume created.
            mLogoutHandler.sendMessage(message);
        }
    };

    /**
     * Static, holding only a weak reference, so a pending message does not keep a finished
     * activity in memory.
     */
    static class LogoutHandler extends Handler {
        WeakReference<SettingActivity> mActivityReference;

        public LogoutHandler(SettingActivity mActivity ) {
            mActivityReference = new WeakReference<SettingActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A screen already collected has nothing left to update.
            if (mActivityReference.get() == null) {
                return;
            }
            // The loading dialog is closed for both outcomes.
            mActivityReference.get().mLogoutDialog.cancel();
            if (msg.what == 1) {
                // On success, clears the stored token, account, login flag and forum user entries,
                // and resets the visitor status.
                mAppDataHelper.putString("loginToken", "");
                mAppDataHelper.setAccount(null,"urs");
                mAppDataHelper.setLogin(null, false);
                mAppDataHelper.putString("forum_cookie_ip", "");
                mAppDataHelper.putString("forum_logined_user_uid", "");

                mAppDataHelper.putString("forum_cookie_ip", ";");
                mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);

                //清除logout之前的cookie
                CookiesConfig.removeCookies(mActivityReference.get());

                // Resets the stored message counter.
                mAppDataHelper.putInt("forum_news_message_count", 0);

                // The static notice object may be null, so its counters are reset only when it
                // exists.
                if (ForumUrlHelperX32.sForumNoticeX32 != null) {
                    ForumUrlHelperX32.sForumNoticeX32.newMyPost = 0;
                    ForumUrlHelperX32.sForumNoticeX32.newPrompt = 0;
                }

                ToastUtils.showShort(mActivityReference.get(), mActivityReference.get().getString(R.string.logout_succeed));
                // Changes only the label; the next click still decides its path through isLogin.
                mActivityReference.get().mLogTv.setText("账户登录");

            }else {
                // On failure the stored login data stays as it was, and only a toast is shown.
                ToastUtils.showShort(mActivityReference.get(), mActivityReference.get().getString(R.string.network_failed));
            }
        }
    }


    private void imageTypeClick () {
        final DialogMenu dialog = new DialogMenu(this);
        // A three-item menu whose title and item texts are spannable strings, so parts of each can
        // be coloured.
        SpannableString title = new SpannableString(SettingActivity.this.getString(R.string.image_type_title));
        SpannableString text1 = new SpannableString(getString(R.string.image_type1));
        if (text1.length() > 5) {
            // Greys every character from index 5 to the end. For example, a 12-character string
            // has characters 5 through 11 greyed. The length check keeps the span range valid for
            // short strings.
            text1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.forum_main_text_gray_2)), 5, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        SpannableString text2 = new SpannableString(getString(R.string.image_type2));
        if (text2.length() > 1) {
            // Items two and three are greyed from index 1 onward.
            text2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.forum_main_text_gray_2)), 1, text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        SpannableString text3 = new SpannableString(getString(R.string.image_type3));
        if (text3.length() > 1) {
            text3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.forum_main_text_gray_2)), 1, text3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        dialog.setData(title, text1, text2, text3, new DialogMenu.OnItemClickListener() {
            @Override
            public void OnItemClick(int index) {
                // The menu index starts at 0 but the stored type starts at 1, so index 0 saves 1
                // and index 2 saves 3. The label is then chosen against the same constants that
                // initData uses.
                int type = index+1;
                mAppDataHelper.putInt("forum_image_types", type);
                if (type == Constants.FORUM_BIG_IMAGE_WIFI_ONLY) {
                    mImageTypeTextView.setText(getString(R.string.image_type1_tips));
                }else if (type == Constants.FORUM_BIG_IMAGE) {
                    mImageTypeTextView.setText(getString(R.string.image_type2_tips));
                }else {
                    mImageTypeTextView.setText(getString(R.string.image_type3_tips));
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Routes each switch to its handler by view id, which covers both user taps and setChecked
        // calls made in code.
        switch (buttonView.getId()) {
        case R.id.btn_setting_sendswitch:
            onSendSwitchCheck(isChecked);
            break;
        case R.id.btn_setting_soundswitch:
            onSoundSwitchCheck(isChecked);
            break;
        case R.id.btn_setting_shakeswitch:
            onShakeSwitchCheck(isChecked);
            break;
        }
    }

    /**
     * The master switch sets both sub-switches and all three stored flags, and shows or hides the
     * sub-settings block and its divider. A sub-switch whose state changes runs its own handler
     * again, and that handler writes the same value.
     */
    private void onSendSwitchCheck(boolean isChecked) {
        if (isChecked) {
            mSoundSwitchBtn.setChecked(true);
            mShakeSwitchBtn.setChecked(true);
            mAppDataHelper.putBoolean("notify", true);
            mAppDataHelper.putBoolean("sound", true);
            mAppDataHelper.putBoolean("vibrate", true);
            mSendSettingLayout.setVisibility(View.VISIBLE);
            mLineLayout.setVisibility(View.VISIBLE);
        }else {
            mShakeSwitchBtn.setChecked(false);
            mSoundSwitchBtn.setChecked(false);
            mAppDataHelper.putBoolean("notify", false);
            mAppDataHelper.putBoolean("sound", false);
            mAppDataHelper.putBoolean("vibrate", false);
            mSendSettingLayout.setVisibility(View.GONE);
            mLineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the sound switch state into the "sound" preference.
     */
    private void onSoundSwitchCheck(boolean isChecked) {
        if (isChecked) {
            mAppDataHelper.putBoolean("sound", true);
        }else {
            mAppDataHelper.putBoolean("sound", false);
        }
    }

    /**
     * Copies the vibrate switch state into the "vibrate" preference.
     */
    private void onShakeSwitchCheck(boolean isChecked) {
        if (isChecked) {
            mAppDataHelper.putBoolean("vibrate", true);
        }else {
            mAppDataHelper.putBoolean("vibrate", false);
        }
    }


    @Override
    protected void onStop() {
        // Stops the service only if this screen started it and DownloadService reports it is done;
        // otherwise the service keeps running after the screen stops.
        if (mServiceIntent != null && DownloadService.isDone()) {
            stopService(mServiceIntent);
        }
        super.onStop();
    }


    /**
     * Only passes the call on to the base class.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
