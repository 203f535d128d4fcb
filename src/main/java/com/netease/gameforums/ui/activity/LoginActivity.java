/*
 * Runs an account-and-password login screen that ends by storing a session and closing itself. A
 * tap on the login button checks connectivity and input, then shows a captcha overlay. When the
 * captcha finishes, a worker thread (LoginRunnable) builds an RSA-encrypted, Base64, URL-encoded
 * request and fetches the reply. It then RC4-decrypts the JSON answer and posts one Message to
 * LoginHandler on the main thread. The handler either saves token, sid, profile and the
 * recent-account list through AppDataHelper and finishes, or shows a toast and removes the
 * overlay. A custom adapter feeds the account field's dropdown with either saved accounts or
 * mail-domain completions, and mShowLoginAccount tells which mode is current.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.MainForumActivity;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.task.BindPomeloTask;
import com.netease.gameforums.ui.widget.AccountAutoCompleteTextView;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.SecurityCodeView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.MD5Utils;
import com.netease.gameforums.util.NetWorkHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.RSAUtils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.VerifyUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements
        View.OnClickListener, View.OnTouchListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private static final String PLATFORM = "android";
    /**
     * Message.what codes read by LoginHandler's switch; LoginRunnable itself sends MSG_LOGIN_SUCC,
     * MSG_LOGIN_ERROR and MSG_LOGIN_FAIL.
     */
    private static final int MSG_LOGIN_SUCC = 0;
    private static final int MSG_LOGIN_FAIL = 2;
    private static final int MSG_USERID_FOUND = 1;
    private static final int MSG_LOGIN = 2;
    private static final int MSG_AUTH_CANCEL = 3;
    private static final int MSG_AUTH_ERROR = 4;
    private static final int MSG_AUTH_COMPLETE = 5;
    private static final int MSG_LOGIN_CODE_ERROR = 3;
    private static final int MSG_LOGIN_TIMEOUT = 4;
    /**
     * Request codes for the alternative login screens; their matching RESULT_ values come back to
     * onActivityResult, and the same numbers are compared against the "from" intent extra on
     * success.
     */
    private static final int REQUEST_LOGIN_MOBILE_CODE = 1;
    public static final int RESULT_LOGIN_MOBILE_CODE = 1;
    private static final int REQUEST_LOGIN_FORUM_CODE = 2;
    public static final int RESULT_LOGIN_FORUM_CODE = 2;
    public static final String GO_TO_MAINFORUM = "go_to_mainForum";
    /**
     * Default endpoint, used only when no "login_url" value has been stored; getLoginUrl rejects
     * it if Commons.verifyURL fails.
     */
    private static final String LOGIN_URL = "http://login.example/negs/i/login";

    private static final int MSG_LOGIN_ERROR = 1;
    /**
     * Static so the static LoginHandler can write session data without going through its weak
     * activity reference; assigned in initData.
     */
    private static AppDataHelper mAppDataHelper;

    private RelativeLayout mMainLayout;
    private SecurityCodeView mSecurityCodeView;
    private Button mLoginBtn;
    private LinearLayout mBackBtn;
    private AutoCompleteTextViewAdatper mAutoAdapter;

    private TextView mRegisterTv;
    private AccountAutoCompleteTextView mAccountsAct;
    private EditText mPwdEt;
    private ImageView mClearBtn;
    private ImageView mDownBtn;
    private RelativeLayout mDownLayout;

    private Button mForgotPwdBtn;
    private String mSecurityCode;
    private String mLoginAccount;
    private String mLoginPwd;
    private LoginHandler mLoginHandler;
    private Dialog mLoginDialog;
    /**
     * True while the captcha overlay is attached to mMainLayout; onBackPressed uses it to hide the
     * overlay instead of leaving the screen.
     */
    private boolean mShowing;
    /**
     * Saved accounts parsed from the semicolon-separated "login_accounts" value, newest first;
     * null when nothing is stored.
     */
    private String[] mAccounts;
    private ImageButton mClearKeyBtn;
    /**
     * True when the dropdown lists saved accounts, which makes adapter rows show their delete
     * buttons; false when it lists mail-domain completions.
     */
    private boolean mShowLoginAccount;
    private TextView mTopHintTv;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private Message mMsg;

    final String[] mails = { "@163.com", "@126.com", "@qq.com" };
    final String[] mails2 = { "163.com", "126.com", "qq.com" };
    private TimeHandler mTimeHandler;
    /**
     * Remaining ticks of the hint countdown; the TimerTask decrements it on a timer thread.
     */
    private int mCount;
    private boolean mIsCounting;
    /**
     * Intent extra that keeps the username-login entry hidden and shows a toast telling the user
     * only this login type is accepted.
     */
    public static final String KEY_OF_URS_ONLY = "urs_only";
    /**
     * Login type strings as stored by AppDataHelper; this screen always sends LOGIN_TYPE_URS, and
     * showHint compares the stored type against the other two.
     */
    public static final String LOGIN_TYPE_BBS = "bbs";
    public static final String LOGIN_TYPE_MOBILE = "mobile";
    public static final String LOGIN_TYPE_URS = "urs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        // initData must run first because initView uses mAppDataHelper and mAutoAdapter, and
        // setListener needs the views that initView binds.
        initData();
        initView();
        setListener();
        LogHelper.i(TAG, "=============>onCreate");
    }

    private void initData() {
        mAppDataHelper = AppDataHelper.getInstance(this);
        mLoginHandler = new LoginHandler(this);
        mAutoAdapter = new AutoCompleteTextViewAdatper(this);
        // Starts in saved-account mode; the first text change in the account field switches it to
        // completion mode.
        mShowLoginAccount = true;
        mTimeHandler = new TimeHandler();
    }

    private void initView() {
        mMainLayout = (RelativeLayout) findViewById(R.id.llayout_login_main);
        ((TextView) findViewById(R.id.titlebar_title))
                .setText(R.string.login);
        // 返回按钮
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        // 登录按钮
        mLoginBtn = (Button) findViewById(R.id.btn_login_login);
        // 忘记密码按钮
        mForgotPwdBtn = (Button) findViewById(R.id.btn_forgot_pwd);
        // 注册按钮
        mRegisterTv = (TextView) findViewById(R.id.titlebar_right_text);
        // The title bar's right text acts as the register entry on this screen.
        mRegisterTv.setVisibility(View.VISIBLE);
        // 账户输入框
        mAccountsAct = (AccountAutoCompleteTextView) findViewById(R.id.et_login_account);
        // The adapter's list is filled by hand from the text watcher and the dropdown button, not
        // by filtering.
        mAccountsAct.setAdapter(mAutoAdapter);
        // 密码输入框
        mPwdEt = (EditText) findViewById(R.id.et_login_pwd);
        // 账户清空按钮
        mClearBtn = (ImageView) findViewById(R.id.btn_login_clear);
        // 密码清空按钮
        mClearKeyBtn = (ImageButton) findViewById(R.id.btn_key_clear);
        // 选择按钮
        mDownBtn = (ImageView) findViewById(R.id.btn_login_down);
        mDownLayout = (RelativeLayout) findViewById(R.id.rlayout_login_down);
        // Reads the saved accounts, so the dropdown arrow area appears only when at least one
        // account is stored.
        setDownBtn();

        mTopHintTv = (TextView) findViewById(R.id.top_hint);

        boolean ursOnly = false;

        // 是否显示其他登录方式
        try {
            // Any exception while reading the extra leaves ursOnly false.
            ursOnly = getIntent().getBooleanExtra(KEY_OF_URS_ONLY, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both entries share the rl_other_login container, so it becomes visible if either
        // applies; ursOnly suppresses only the username entry, while the mobile entry depends on
        // AppConfig alone.
        if (mAppDataHelper.supportUsernameLogin(this) && !ursOnly) {
            findViewById(R.id.rl_other_login).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_login_account).setVisibility(View.VISIBLE);
        }
        if (AppConfig.supportMobileLogin(this)) {
            findViewById(R.id.rl_other_login).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_login_mobile).setVisibility(View.VISIBLE);
        }
        if (ursOnly) {
            ToastUtils.showLong(this, getString(R.string.urs_only_login_tips));
        }

        showHint();
    }

    /**
     * 显示提示
     */
    private void showHint() {
        // Only when already logged in by forum or mobile does the hint explain that this screen
        // does not accept that login; startCount hides it again after about three seconds.
        if (mAppDataHelper.isLoginAny(this)) {
            if (mAppDataHelper.getLoginType().equals(
                    LoginActivity.LOGIN_TYPE_BBS)) {
                mTopHintTv.setVisibility(View.VISIBLE);
                mTopHintTv.setText(getString(R.string.forum_not_support_username_login_hint));
                startCount();
            } else if (mAppDataHelper.getLoginType().equals(
                    LoginActivity.LOGIN_TYPE_MOBILE)) {
                mTopHintTv.setVisibility(View.VISIBLE);
                mTopHintTv.setText(getString(R.string.forum_not_support_mobile_login_hint));
                startCount();
            }
        }
    }

    private void setListener() {
        // 登录按钮监听事件
        mLoginBtn.setOnClickListener(this);
        // 返回按钮监听事件
        mBackBtn.setOnClickListener(this);
        // 清除账号按钮
        mClearBtn.setOnClickListener(this);
        // 清除密码按钮
        mClearKeyBtn.setOnClickListener(this);
        // 忘记密码按钮
        mForgotPwdBtn.setOnClickListener(this);
        // 注册按钮
        mRegisterTv.setOnClickListener(this);
        // 选择按钮
        mDownBtn.setOnClickListener(this);
        mDownLayout.setOnClickListener(this);
        // These rows open the forum and mobile login screens for a result; a result of 1 or 2
        // makes this activity finish too.
        findViewById(R.id.rl_login_account).setOnClickListener(this);
        findViewById(R.id.rl_login_mobile).setOnClickListener(this);

        // 登录账户输入文本框监听事件
        mAccountsAct.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The clear button is shown only while the account field holds text.
                if (mAccountsAct.getText().toString().isEmpty()) {
                    mClearBtn.setVisibility(View.GONE);
                } else {
                    mClearBtn.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 输入账号时提示补全邮箱地址
                String input = s.toString();
                // Any edit, including setText from picking a suggestion, switches to completion
                // mode, so rows rendered afterwards hide their delete buttons.
                mShowLoginAccount = false;

                if (input.contains("@")) {
                    String[] splitStr = input.split("@");
                    if (splitStr.length == 1) {
                        // 刚输入@符号
                        mAutoAdapter.mList.clear();
                        if (input.length() > 0)
                            for (int i = 0; i < mails2.length; i++) {
                                mAutoAdapter.mList
                                        .add(input + mails2[i]);
                            }
                        // 刷新一下
                        mAutoAdapter.notifyDataSetChanged();
                        mAccountsAct.showDropDown();
                    } else {
                        mAccountsAct.dismissDropDown();
                    }

                } else {
                    // 输入@符号前
                    mAutoAdapter.mList.clear();
                    // An empty field leaves the list empty, so nothing is suggested.
                    if (input.length() > 0)
                        for (int i = 0; i < mails.length; i++) {
                            mAutoAdapter.mList.add(input + mails[i]);
                        }
                    // 刷新一下
                    mAutoAdapter.notifyDataSetChanged();
                }
            }
        });

        // 登录密码输入文本框监听事件
        mPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Mirrors the account field: the password clear button shows only when there is
                // text.
                if (mPwdEt.getText().toString().isEmpty()) {
                    mClearKeyBtn.setVisibility(View.GONE);
                } else {
                    mClearKeyBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 选中一个自动补全提示条
        mAccountsAct.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The chosen row's text replaces the field, the arrow is reset to its collapsed
                // icon, and focus moves on to the password.
                String account = (String) mAutoAdapter.getItem(position);
                mAccountsAct.setText(account);
                mAccountsAct.dismissDropDown();
                mDownBtn.setBackgroundResource(R.drawable.arrow_down_50);
                mPwdEt.requestFocus();
            }
        });

        // 自定义获取账号焦点
        mAccountsAct
                .setOnFocusChangedListener(new AccountAutoCompleteTextView.onFocusChangedInterface() {

                    @Override
                    public void onFocusChanged(boolean hasFocus) {
                        // The clear button shows only while the field is focused and not empty,
                        // matching the password field's focus rule below.
                        if (hasFocus
                                && !mAccountsAct.getText().toString().isEmpty()) {

                            mClearBtn.setVisibility(View.VISIBLE);
                        } else {
                            mClearBtn.setVisibility(View.GONE);
                        }
                    }
                });

        ((LinearLayout) findViewById(R.id.llayout_login_userlogin))
                .setOnTouchListener(this);
        ((FrameLayout) findViewById(R.id.common_titlebar))
                .setOnTouchListener(this);

        // 监听账号文本编辑框
        mAccountsAct.setOnTouchListener(this);

        mPwdEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !TextUtils.isEmpty(mPwdEt.getText())) {
                    mClearKeyBtn.setVisibility(View.VISIBLE);
                } else {
                    mClearKeyBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    // 按下返回键
    @Override
    public void onBackPressed() {
        // The first back press dismisses an open captcha overlay; only a press with no overlay
        // leaves the screen.
        if (mShowing) {
            // 隐藏验证码
            hideVerifyView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click except on the arrow collapses the saved-account list first, so the arrow
        // alone can toggle it open.
        if ((v.getId() != R.id.btn_login_down && v.getId() != R.id.rlayout_login_down))
            hideLoginAccount();

        switch (v.getId()) {
            // 返回按钮
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;

            // 登录按钮
            case R.id.btn_login_login:
                loginOnClick();
                break;
            case R.id.btn_login_clear:
                clearOnClick();
                break;
            case R.id.btn_key_clear:
                clearKeyOnClick();
                break;
            // 忘记密码按钮
            case R.id.btn_forgot_pwd:
                forgotPwd();
                break;
            // 注册按钮
            case R.id.titlebar_right_text:
                registerOnClick();
                break;
            case R.id.btn_login_down:
            case R.id.rlayout_login_down:
                onClickDownBtn();
                break;
            case R.id.rl_login_account:
                onLoginByForumPressed();
                break;
            case R.id.rl_login_mobile:
                onLoginByMobileClick();
                break;
            default:
                break;
        }
    }

    /**
     * 通过论坛登录的点击事件
     */
    private void onLoginByForumPressed() {
        Intent intent = Commons.getIntent(this, LoginForumActivity.class);
        startActivityForResult(intent, REQUEST_LOGIN_FORUM_CODE);

    }

    /**
     * 通过手机号登录的点击事件
     */
    private void onLoginByMobileClick() {
        Intent intent = Commons.getIntent(this, LoginMobileActivity.class);
        startActivityForResult(intent, REQUEST_LOGIN_MOBILE_CODE);

    }

    /**
     * 登录
     */
    private void loginOnClick() {

        Commons.hideKeyboard(this);

        // No network opens a settings dialog, empty fields show a toast, and otherwise the captcha
        // appears; the request itself starts only when the captcha reports completion.
        if (NetWorkHelper.getNetworkType(getApplicationContext()) == NetWorkHelper.NETWORK_NONE) {
            // 提示打开网络链接
            showTips();
        } else {
            // 获取输入账号及密码
            String account = mAccountsAct.getText().toString();
            String pwd = mPwdEt.getText().toString();
            // 为空提醒
            if (account.isEmpty() || pwd.isEmpty()) {
                ToastUtils.showShort(this, getResources().getString(
                        R.string.login_empty_hint));
            } else {
                // 显示验证码界面
                showVerifyView();
            }
        }

    }

    /**
     * 显示提示对话框
     */
    private void showTips() {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);

        // Left button: cancel, which also closes the login screen; right button: open system
        // settings and stay here.
        dialog.setData("无网络连接", "当前网络不可用，是否去设置网络？", "取消", "确定");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                LoginActivity.this
                        .startActivity(new Intent(
                                android.provider.Settings.ACTION_SETTINGS));
            }
        });
        dialog.show();
    }

    /**
     * Returns false so the touched view still handles the event normally.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        hideLoginAccount();
        return false;
    }

    private String loginServer(String accounts, String loginType,
                               String platform, String rc4Key) {
        String url = getLoginUrl(accounts, loginType, platform, rc4Key);
        // A null URL (bad base URL, JSON or encryption failure) is passed on as null, which
        // LoginRunnable reports as MSG_LOGIN_FAIL.
        if (url == null)
            return null;

        return HttpHelper.doHttpGet(url);

    }

    private String getLoginUrl(String account, String loginType,
                               String platform, String rc4Key) {
        StringBuilder url = new StringBuilder();

        // A stored "login_url" overrides LOGIN_URL.
        String loginUrl = mAppDataHelper.getString("login_url", LOGIN_URL);
        String eqid = Commons.getUDID(this);
        String public_key = getString(R.string.public_key);
        String requestData = null;
        String encodeData = null;

        if (!Commons.verifyURL(loginUrl))
            return null;

        // 所在版块地址
        String forum_host = mAppDataHelper.getString("forum_host", null);

        // 设置各参数
        Map<String, Object> map = new HashMap<>();
        map.put("account", account);
        // The password comes from the mLoginPwd field, not a parameter, so showVerifyView must set
        // it before the thread starts; only its MD5 hash is sent.
        map.put("pwd", MD5Utils.generateMD5(mLoginPwd));
        map.put("logintype", loginType);
        map.put("platform", platform);
        map.put("eqid", eqid);
        // 设置rc4加密的key
        map.put("rc4key", rc4Key);
        // Captcha text captured from the verify view's onFinish callback.
        map.put("captcha", mSecurityCode);
        // Null when no forum host has been stored.
        map.put("host", forum_host);
        requestData = Commons.getJsonStr(map);

        if (requestData == null)
            return null;

        byte[] jsContent = requestData.getBytes();
        // The JSON is encrypted with the public key from resources, Base64-encoded, and then
        // URL-encoded, because Base64 output can contain '+', '/' and '='.
        jsContent = RSAUtils.encryptByPublicKey(jsContent, public_key);
        encodeData = Base64Utils.encode(jsContent);

        if (encodeData == null || encodeData.isEmpty())
            return null;

        encodeData = Commons.getURLCode(encodeData, "UTF-8");

        // The URL takes the form base?data=<encoded>&sid=<stored sid or empty>; the stored sid is
        // replaced after each successful login.
        url.append(loginUrl).append("?data=").append(encodeData)
                .append("&sid=")
                .append(mAppDataHelper.getString("sid", ""));

        return url.toString();
    }

    /**
     * "注册"控件点击事件
     */
    private void registerOnClick() {
        Intent intent = Commons.getIntent(this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * 点击"清空"按钮时执行该函数，即当登录账户输入框有内容时，该按钮显示；单击时，账户及密码输入框皆为空值；
     */
    private void clearOnClick() {
        // Clears both fields, since the button is meant to reset the whole form.
        mAccountsAct.setText("");
        mPwdEt.setText("");
        mClearBtn.setVisibility(View.GONE);

    }

    private void clearKeyOnClick() {
        mPwdEt.setText("");
        mClearKeyBtn.setVisibility(View.GONE);
    }

    private void showVerifyView() {
        // A new overlay view is built on every attempt and added to mMainLayout; hideVerifyView
        // removes it again.
        mSecurityCodeView = VerifyUtils.getVerifyView(this);
        mSecurityCodeView.setFinish(new SecurityCodeView.IFinish() {
            public void onFinish(String code, boolean justHide) {
                mSecurityCode = code;
                // justHide means the user backed out of the captcha, so nothing is sent.
                if (justHide) {
                    hideVerifyView();
                } else {
                    try {
                        // Failure to show the loading dialog is only logged and the login still
                        // proceeds; LoginHandler's cancel is guarded the same way.
                        mLoginDialog = new DialogLoading(LoginActivity.this,
                                getResources().getString(
                                        R.string.login_logining));
                        mLoginDialog.show();
                    } catch (Exception e) {
                        LogHelper.i(TAG, "fail to show dialog");
                    }
                    // Account and password are snapshotted into fields so the worker thread reads
                    // fixed strings instead of touching views.
                    mLoginAccount = mAccountsAct.getText().toString();
                    mLoginPwd = mPwdEt.getText().toString();
                    Thread loginThread = new Thread(new LoginRunnable());
                    loginThread.start();
                }
            }
        });
        mMainLayout.addView(mSecurityCodeView);
        // Receives the previous mShowing value before it is set to true.
        VerifyUtils.showVerifyView(mSecurityCodeView, mShowing, this);
        mShowing = true;
    }

    private void hideVerifyView() {
        VerifyUtils.hideVerifyView(mSecurityCodeView, this);
        // Called on every failure path in LoginHandler so the user can retry with a fresh captcha.
        mMainLayout.removeView(mSecurityCodeView);

        mShowing = false;
    }

    private void forgotPwd() {
        Intent intent = Commons.getIntent(this, RegisterActivity.class);
        // Reuses the register screen with a type extra of 1 for password recovery.
        intent.putExtra("type", 1);
        startActivity(intent);
    }

    private void getLoginAccounts() {
        String accounts = mAppDataHelper.getString("login_accounts", null);
        if (accounts != null && accounts.length() > 0) {
            // "a;b;c" becomes three entries; a null or empty stored value gives null.
            mAccounts = accounts.split(";");
        } else {
            mAccounts = null;
        }
    }

    /**
     * 显示登录账号
     */
    private void showLoginAccounts() {
        mAutoAdapter.mList.clear();
        if (mAccounts != null) {
            for (String account : mAccounts) {
                mAutoAdapter.mList.add(account);
            }
        }
        // With nothing saved, the arrow area is hidden, for example after the last saved account
        // is deleted.
        if (mAutoAdapter.mList.size() == 0)
            mDownLayout.setVisibility(View.GONE);

        // Saved-account mode makes getView show a delete button on each row.
        mShowLoginAccount = true;
        mAutoAdapter.notifyDataSetChanged();
        mAccountsAct.showDropDown();
    }

    private void setLoginAccounts() {
        String account = mAccountsAct.getText().toString();
        StringBuilder btn = new StringBuilder();
        btn.append(account);
        if (mAccounts != null) {
            // Puts the current account first and keeps at most two older ones, skipping
            // case-insensitive matches: stored "a;b;c" and a login as "B" give "B;a;c". The
            // current text of the account field is used, not the account returned by the server.
            for (int i = 0, n = 0; i < mAccounts.length && n < 2; i++) {
                if (!account.equalsIgnoreCase(mAccounts[i])) {
                    btn.append(";").append(mAccounts[i]);
                    n++;
                }
            }
        }
        mAppDataHelper.putString("login_accounts", btn.toString());
    }

    private void deleteLoginAccounts(int pos) {
        StringBuilder btn = new StringBuilder();
        if (mAccounts != null) {
            // Rebuilds the list without index pos: "a;b;c" with pos 1 gives "a;c", and pos 2 gives
            // "a;b;", whose trailing empty entry split(";") drops on the next read.
            for (int i = 0; i < mAccounts.length; i++) {
                if (i == pos)
                    continue;

                btn.append(mAccounts[i]);
                if (i == mAccounts.length - 1)
                    break;

                btn.append(";");
            }
        }
        mAppDataHelper.putString("login_accounts", btn.toString());
    }

    private void setDownBtn() {
        // 有已保存的账号时才显示下拉三角
        getLoginAccounts();
        // Hidden when nothing is saved, so the user never opens an empty list.
        if (mAccounts == null || mAccounts.length == 0) {
            mDownLayout.setVisibility(View.GONE);
        } else {
            mDownLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onClickDownBtn() {
        // Toggles between collapsed and saved-account mode; accounts are re-read so deletions and
        // earlier logins are reflected.
        if (mShowLoginAccount) {
            hideLoginAccount();
        } else {
            mDownBtn.setBackgroundResource(R.drawable.arrow_up_50);
            mShowLoginAccount = true;

            getLoginAccounts();
            showLoginAccounts();
        }
    }

    /**
     * Resets the arrow icon and the mode flag together with dismissing the list, keeping the three
     * in step.
     */
    private void hideLoginAccount() {
        mDownBtn.setBackgroundResource(R.drawable.arrow_down_50);
        mShowLoginAccount = false;
        mAccountsAct.dismissDropDown();
    }

    /**
     * Adapter whose mList is written directly by the activity; AutoCompleteTextView displays it
     * through the pass-through MailFilter.
     */
    class AutoCompleteTextViewAdatper extends BaseAdapter implements Filterable {
        List<String> mList;
        private Context mContext;
        private MailFilter mFilter;

        public AutoCompleteTextViewAdatper(Context context) {
            mContext = context;
            mList = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Reuses recycled row views through a ViewHolder stored as the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(LoginActivity.this).inflate(
                        R.layout.login_account_item, parent, false);
                viewHolder.accountTv = (TextView) convertView
                        .findViewById(R.id.tv_login_account);
                viewHolder.clearBtn = (ImageButton) convertView
                        .findViewById(R.id.btn_login_clear);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.accountTv.setText(mList.get(position));
            // In saved-account mode each row can delete its entry: the delete listener stores the
            // shortened list, re-reads it and repopulates the dropdown.
            if (mShowLoginAccount) {
                viewHolder.clearBtn.setVisibility(View.VISIBLE);
                viewHolder.clearBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        deleteLoginAccounts(position);
                        getLoginAccounts();
                        showLoginAccounts();
                    }
                });

            } else {
                viewHolder.clearBtn.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Created lazily and kept for the adapter's lifetime.
            if (mFilter == null) {
                mFilter = new MailFilter();
            }
            return mFilter;
        }

        private class ViewHolder {
            TextView accountTv;
            ImageButton clearBtn;
        }

        private class MailFilter extends Filter {

            /**
             * Does no matching: returns the current list as-is, so the dropdown shows whatever the
             * activity last placed in mList, whatever the typed text.
             */
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                if (mList == null) {
                    mList = new ArrayList<String>();

                }

                results.values = mList;
                results.count = mList.size();

                return results;
            }

            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // An empty result invalidates the list so the dropdown shows no rows.
                if (results.count > 0) {

                    notifyDataSetChanged();
                } else {

                    notifyDataSetInvalidated();
                }

            }

        }
    }

    /**
     * 登录线程
     *
     */
    class LoginRunnable implements Runnable {

        @Override
        public void run() {
            // The message is obtained up front; each failure branch below sets MSG_LOGIN_FAIL,
            // sends it and returns.
            Message msg = mLoginHandler.obtainMessage();
            String account = mLoginAccount;
            // A fresh RC4 key per attempt, sent in the request and used to decrypt the reply.
            String rc4Key = Commons
                    .getRC4Key(getApplicationContext());
            String encodeResult = loginServer(account, LOGIN_TYPE_URS,
                    PLATFORM,
                    rc4Key);
            if (encodeResult == null || encodeResult.isEmpty()) {
                msg.what = MSG_LOGIN_FAIL;
                mLoginHandler.sendMessage(msg);
            } else {
                // The reply is Base64 text wrapping RC4 ciphertext, decoded back to UTF-8 JSON.
                byte[] entry = Base64Utils.decode(encodeResult);
                String data = null;
                try {
                    data = new String(RC4Utils.decryptData(entry, rc4Key),
                            "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    msg.what = MSG_LOGIN_FAIL;
                    mLoginHandler.sendMessage(msg);
                    return;
                } catch (Exception e) {
                    msg.what = MSG_LOGIN_FAIL;
                    mLoginHandler.sendMessage(msg);
                    return;
                }

                JSONObject logininfo;
                boolean logined = false;
                String token = "";
                String sid = "";
                String avatar = "";
                String nickname = "";
                String msgstr = "";
                String loginType = "";

                try {
                    logininfo = new JSONObject(data);
                    // "logined" and "msg" must be present; on success "token", "sid" and "avatar"
                    // must also be present, or the JSONException path reports failure. Missing
                    // nickname, account or logintype become "" through optString.
                    logined = logininfo.getBoolean("logined");
                    if (logined) {
                        token = logininfo.getString("token");
                        sid = logininfo.getString("sid");

                        // 记录用户头像及昵称
                        avatar = logininfo.getString("avatar");
                        nickname = logininfo.optString("nickname");
                        // The account sent to the handler is the server's value, replacing the
                        // typed one.
                        account = logininfo.optString("account");
                        loginType = logininfo.optString("logintype");
                    }

                    msgstr = logininfo.getString("msg");

                } catch (JSONException e) {
                    msg.what = MSG_LOGIN_FAIL;
                    mLoginHandler.sendMessage(msg);
                    return;
                }

                Bundle bundle = new Bundle();
                // A server-side rejection sends MSG_LOGIN_ERROR, and its "msg" is shown to the
                // user as a toast.
                if (logined) {
                    msg.what = MSG_LOGIN_SUCC;
                    bundle.putString("token", token);
                    bundle.putString("sid", sid);
                    bundle.putString("account", account);
                    bundle.putString("avatar", avatar);
                    bundle.putString("nickname", nickname);
                    bundle.putString("logintype", loginType);

                } else {
                    msg.what = MSG_LOGIN_ERROR;
                }
                bundle.putString("msg", msgstr);
                msg.setData(bundle);

                mLoginHandler.sendMessage(msg);
            }

        }
    }

    /**
     * Static and weakly referenced so queued messages do not keep a finished activity alive; it is
     * built in initData on the main thread, so handleMessage runs there.
     */
    static class LoginHandler extends Handler {
        WeakReference<LoginActivity> mReference;

        public LoginHandler(LoginActivity activity) {
            mReference = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            try {
                // Dismisses the loading dialog; a null dialog or a released activity is caught and
                // only logged.
                mReference.get().mLoginDialog.cancel();
            } catch (Exception e) {
                LogHelper.i(TAG, "fail to cancel dialog");
            }
            Bundle bundle = msg.getData();

            switch (msg.what) {
                case MSG_LOGIN_SUCC:
                    // 登录成功
                    ToastUtils
                            .showShort(mReference.get(), mReference.get()
                                    .getResources()
                                    .getString(R.string.login_succeed));
                    // 记录登录状态
                    mAppDataHelper.setLogin(bundle.getString("logintype"), true);
                    // 设置账号和登录类型
                    mAppDataHelper.setAccount(bundle.getString("account"),
                            bundle.getString("logintype"));
                    // 记录sid和token在客户端保存
                    mAppDataHelper.putString("sid", bundle.getString("sid"));
                    mAppDataHelper.putString("loginToken",
                            bundle.getString("token"));
                    // 存储头像及昵称
                    mAppDataHelper.putString("avatar_url",
                            bundle.getString("avatar"));
                    mAppDataHelper.putString("nickname",
                            bundle.getString("nickname"));

                    // 清空论坛登录的信息：
                    mAppDataHelper.putString(
                            "forum_cookie_ip", "");
                    mAppDataHelper.putString(
                            "forum_logined_user_uid", "");
                    mAppDataHelper.putString(
                            "forum_cookie_ip", ";");
                    mAppDataHelper.putInt(
                            "forum_is_visitor", Constants.NO_VISTOR_STATUS);

                    // 清除webview中的cookie
                    CookiesConfig.removeCookies(mReference.get());

                    // The caller passes its own request code as "from" and receives the matching
                    // result code; 3 and 4 are echoed back unchanged.
                    int from = mReference.get().getIntent()
                            .getIntExtra("from", 0);
                    if (LoginActivity.REQUEST_LOGIN_MOBILE_CODE == from) {
                        mReference.get().setResult(
                                LoginActivity.RESULT_LOGIN_MOBILE_CODE);
                    } else if (LoginActivity.REQUEST_LOGIN_FORUM_CODE == from) {
                        mReference.get().setResult(
                                LoginActivity.RESULT_LOGIN_FORUM_CODE);
                    } else if (3 == from) {
                        mReference.get().setResult(3);
                    } else if (4 == from) {
                        mReference.get().setResult(4);
                    }

                    // Saves the field's account at the front of the recent list for the dropdown.
                    mReference.get().setLoginAccounts();

                    // 是否从其他页面跳转过来后进入主应用
                    if (mReference.get().getIntent()
                            .getBooleanExtra(GO_TO_MAINFORUM, false)) {

                        Intent intent = new Intent();
                        intent.setClass(mReference.get(), MainForumActivity.class);
                        mReference.get().startActivity(intent);

                    }

                    mReference.get().finish();

                    break;
                case MSG_LOGIN_ERROR:
                case MSG_LOGIN_CODE_ERROR:
                    // Shows the server's message text, then hides the captcha so another attempt
                    // can start.
                    String retMsg = bundle.getString("msg");
                    ToastUtils.showShort(mReference.get(), retMsg);
                    // 影藏验证码界面
                    mReference.get().hideVerifyView();
                    break;
                case MSG_LOGIN_FAIL:
                    ToastUtils.showShort(mReference.get(), mReference.get()
                            .getResources().getString(R.string.login_failed));
                    // 影藏验证码界面
                    mReference.get().hideVerifyView();
                    break;
                case MSG_LOGIN_TIMEOUT:
                    ToastUtils.showShort(mReference.get(), "访问超时");
                    mReference.get().hideVerifyView();
                    break;
                default:
                    ToastUtils.showShort(mReference.get(), mReference.get()
                            .getResources()
                            .getString(R.string.login_network_error));
                    // 影藏验证码界面
                    mReference.get().hideVerifyView();
                    break;
            }
            // Runs after every message, success or not; any exception is only printed.
            try {
                new BindPomeloTask(mReference.get().getApplicationContext(), true).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Any touch hides the top hint early, before its countdown ends.
        mTopHintTv.setVisibility(View.GONE);

        // Touches inside the arrow area are left alone so onClickDownBtn can toggle the list; an
        // ACTION_DOWN anywhere else collapses it.
        if (isDownArea(ev))
            ;
        else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            hideLoginAccount();
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean isDownArea(MotionEvent ev) {
        float eventX = ev.getX();
        float eventY = ev.getY();

        int[] downViewLocation = new int[2];
        // Compares the event coordinates with the arrow area's window position; an area at (600,
        // 300) sized 80x60 counts as hit only when 600 < x < 680 and 300 < y < 360, so edges are
        // excluded.
        mDownLayout.getLocationInWindow(downViewLocation);
        int downViewX = downViewLocation[0];
        int downViewXEnd = downViewLocation[0] + mDownLayout.getWidth();
        int downViewY = downViewLocation[1];
        int downViewYEnd = downViewLocation[1] + mDownLayout.getHeight();

        return eventX > downViewX && eventX < downViewXEnd && eventY > downViewY
                && eventY < downViewYEnd;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results 1 and 2 mean the user logged in on the mobile or forum screen, so this screen
        // closes too.
        switch (resultCode) {
            case RESULT_LOGIN_MOBILE_CODE:
                finish();
                break;
            case RESULT_LOGIN_FORUM_CODE:
                finish();
                break;
        }

        // For callers that asked for it, the main screen is opened after such a login, as the
        // success path in LoginHandler does.
        if ((resultCode == RESULT_LOGIN_MOBILE_CODE || resultCode == RESULT_LOGIN_FORUM_CODE)
                && getIntent().getBooleanExtra(LoginActivity.GO_TO_MAINFORUM, false)) {

            Intent intent = new Intent();
            intent.setClass(this, MainForumActivity.class);
            startActivity(intent);
            finish();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Built on the main thread in initData, so hiding the hint happens on the UI thread even
     * though the timer posts from its own thread.
     */
    class TimeHandler extends Handler {

        public void handleMessage(Message message) {
            // Only the final -1 message hides the hint; positive counts change nothing.
            if (message.what <= 0)
                mTopHintTv.setVisibility(View.GONE);
        }
    }

    private void startCount() {
        mTimer = new Timer();
        // Ticks run at 0, 1 and 2 seconds, sending 3, 2 and 1; at 3 seconds mCount is 0, so -1 is
        // sent and the timer is cancelled.
        mCount = 3;
        mIsCounting = true;
        mTimerTask = new TimerTask() {

            @Override
            public void run() {

                mMsg = mTimeHandler.obtainMessage();

                if (mCount > 0) {
                    mMsg.what = mCount;
                } else {
                    mMsg.what = -1;
                    mTimer.cancel();
                }
                mCount--;
                mTimeHandler.sendMessage(mMsg);

            }
        };

        // First run is immediate, then every 1000 ms until the task cancels mTimer.
        mTimer.schedule(mTimerTask, 0, 1000);
    }
}
