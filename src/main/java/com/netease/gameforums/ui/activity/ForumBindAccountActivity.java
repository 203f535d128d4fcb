/*
 * Binds a forum account to the app's current account through an encrypted request. onCreate loads
 * the data helper and bind URL, finds the views, and wires clear buttons and a security-question
 * spinner filled from the game's stored config. A login click checks the network and non-empty
 * fields, copies the inputs into the mBind fields and runs Forum2ursBindTask. Its background step,
 * forum2UrsBind, builds a JSON request, encrypts it with RC4Utils, Base64- and URL-encodes it,
 * sends it by GET with the sid, then decodes and decrypts the reply. onPostExecute shows the
 * reply's msg and finishes the activity only when status is true.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.ui.widget.AccountAutoCompleteTextView;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.MD5Utils;
import com.netease.gameforums.util.NetWorkHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumBindAccountActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ForumBindAccountActivity";
    private LinearLayout mBackBtn;
    private Button mLoginBtn;
    private AccountAutoCompleteTextView mAccountsAct;
    private EditText mPwdEt;
    private EditText mAnswerEditText;
    private Spinner mQuestionSpinner;
    private ImageView mClearBtn;
    private ImageButton mClearKeyBtn;
    /**
     * Static and set in initData; getQuestionList reads it, so it must be assigned before
     * setListener runs.
     */
    private static AppDataHelper mAppDataHelper;

    /**
     * Stays null until the spinner reports a selection; while null, forum2UrsBind sends no
     * questionid or answer.
     */
    private Question mQuestion;

    private RelativeLayout mMainLayout;
    private Dialog mLoginDialog;
    private TextView mAnswerTextView;
    private RelativeLayout mAnswerLayout;
    private String mForum2UrsBindUrl;// 论坛账号绑定URL地址
    /**
     * These three fields snapshot the inputs on the UI thread so the background task reads plain
     * strings instead of views.
     */
    private String mBindUserName;
    private String mBindPwd;
    private String mBindAnswer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_bind_account_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        // Order matters: initData supplies mAppDataHelper for the question list, and initView
        // finds the views that setListener attaches listeners to.
        initData();
        initView();            //加载布局及相关控件
        setListener();        //设置监听事件
    }


    private void initData() {
        mAppDataHelper = AppDataHelper.getInstance(this);
        mForum2UrsBindUrl = AppConfig.getForum2UrsBind(this);

    }

    /**
     * 初始化视图
     */
    private void initView() {

        mMainLayout = (RelativeLayout) findViewById(R.id.llayout_login_main);
        // 设置标题
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.forum_bind_original_account);
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);

        mLoginBtn = (Button) findViewById(R.id.btn_login_login);
        mQuestionSpinner = (Spinner) findViewById(R.id.spinner_question);

        mAnswerEditText = (EditText) findViewById(R.id.et_answer);
        mAnswerTextView = (TextView) findViewById(R.id.tv_answer_tips);
        mAnswerLayout = (RelativeLayout) findViewById(R.id.rlayout_answer);


        mAccountsAct = (AccountAutoCompleteTextView) findViewById(R.id.et_login_account);
        mPwdEt = (EditText) findViewById(R.id.et_login_pwd);
        mClearBtn = (ImageView) findViewById(R.id.btn_login_clear);
        mClearKeyBtn = (ImageButton) findViewById(R.id.btn_key_clear);


    }

    /**
     * 监听事件
     */
    private void setListener() {
        mLoginBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mClearKeyBtn.setOnClickListener(this);
        mAccountsAct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button whenever the account text is non-empty, whatever the
                // focus; the focus listener below hides it again when focus leaves.
                if (mAccountsAct.getText().toString().isEmpty()) {
                    mClearBtn.setVisibility(View.GONE);
                } else {
                    mClearBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        mPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (mPwdEt.getText().toString().isEmpty()) {
                    mClearKeyBtn.setVisibility(View.GONE);
                } else {
                    mClearKeyBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mAccountsAct.setOnFocusChangedListener(new AccountAutoCompleteTextView.onFocusChangedInterface() {
            @Override
            public void onFocusChanged(boolean isFocus) {
                if (isFocus && !mAccountsAct.getText().toString().isEmpty()) {
                    mClearBtn.setVisibility(View.VISIBLE);
                } else {
                    mClearBtn.setVisibility(View.GONE);
                }
            }
        });

        mPwdEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b && !TextUtils.isEmpty(mPwdEt.getText()))
                    mClearKeyBtn.setVisibility(View.VISIBLE);
                else
                    mClearKeyBtn.setVisibility(View.GONE);
            }
        });

        // 初始化问题下拉列表
        final List<Question> questionList = getQuestionList();
        // The labels array keeps the same order as questionList, so a spinner position maps
        // straight back to its Question; an empty list gives an empty spinner and leaves mQuestion
        // null.
        String[] strings = new String[questionList.size()];
        for (int i = 0; i < questionList.size(); i++) {
            strings[i] = questionList.get(i).content;
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_textview, strings);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item_textview);
        mQuestionSpinner.setAdapter(arrayAdapter);
        mQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 hides the answer rows, but its Question is still stored below, so its
                // id is sent with whatever answer text is present.
                if (position == 0) {
                    mAnswerTextView.setVisibility(View.GONE);
                    mAnswerLayout.setVisibility(View.GONE);
                } else {
                    mAnswerTextView.setVisibility(View.VISIBLE);
                    mAnswerLayout.setVisibility(View.VISIBLE);
                }
                mQuestion = questionList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.btn_login_clear:
                clearOnClick();
                break;
            case R.id.btn_key_clear:
                clearKeyOnClick();
                break;
            case R.id.btn_login_login:
                loginOnClick();
                break;
        }
    }

    /**
     * 登陆的Click事件
     */
    private void loginOnClick() {
        // 隐藏键盘

        Commons.hideKeyboard(this);

        // 如果没有连接网络，弹出设置网络对话框
        if (NetWorkHelper.getNetworkType(getApplicationContext()) == NetWorkHelper.NETWORK_NONE) {
            // 如果没有网络
            showTips();
        } else {// 如果有网络的情况

            String name = mAccountsAct.getText().toString();
            String pwd = mPwdEt.getText().toString();

            // Only the account and password are required; the answer field is never checked.
            if (name.isEmpty() || pwd.isEmpty()) {// 账号密码不能为空
                ToastUtils.showShort(this, getResources().getString(
                        R.string.login_empty_hint));
            } else {
                mBindUserName = name;
                mBindPwd = pwd;
                mBindAnswer = mAnswerEditText.getText().toString();
                // A new task runs on each accepted click, reading the snapshot fields just set.
                Forum2ursBindTask mForum2ursBindTask = new Forum2ursBindTask();
                mForum2ursBindTask.execute();
            }
        }
    }

    /**
     * 提示无网络dialog
     */
    private void showTips() {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("无网络连接", "当前网络不可用，是否去设置网络？", "取消", "确定");
        // Cancel also closes this activity, while the right button opens system settings and
        // leaves the activity open.
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                ForumBindAccountActivity.this.finish();
            }
        });

        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));// 设置
            }
        });

        dialog.show();

    }

    /**
     * 清空用户名输入框和密码输入框
     */
    private void clearOnClick() {
        // Clearing the password text also fires its watcher, which hides the password clear
        // button.
        mAccountsAct.setText("");
        mPwdEt.setText("");
        mClearBtn.setVisibility(View.GONE);
    }

    /**
     * 清空密码输入框
     */
    private void clearKeyOnClick() {
        mPwdEt.setText("");
        mClearKeyBtn.setVisibility(View.GONE);
    }

    private class Question {
        public String id;
        public String content;

        public Question(String id, String content) {
            this.id = id;
            this.content = content;
        }
    }

    /**
     * 从数据库中解析安全问题,格式为问题1id,问题1标题；问题2id,问题2标题
     */
    private List<Question> getQuestionList() {
        // Uses the first config item whose template is "接口" and whose name is "安全问题" with a
        // non-null link, then stops. For a link "1,A;2,B" this returns two Questions; an entry
        // with no comma or more than one comma is skipped. With no matching item the list is
        // empty.
        List<Question> questionList = new ArrayList<>();
        int gameId = mAppDataHelper.getInt("forum_game_id", -1);
        List<GameConfigItem> forumConfigList = Commons.getConfigListFromDataBase(this, gameId, 0);
        for (GameConfigItem item : forumConfigList) {
            if ("接口".equals(item.template)) {
                if ("安全问题".equals(item.name) && item.link != null) {
                    String[] questions = item.link.split(";");
                    for (String question : questions) {
                        String[] s = null;
                        if (question != null) {
                            s = question.split(",");
                        }
                        if (s != null && s.length == 2) {
                            questionList.add(new Question(s[0], s[1]));
                        }
                    }
                    break;
                }
            }
        }
        return questionList;
    }

    /**
     * 执行绑定任务网络操作
     */
    public String forum2UrsBind() {

        String userName = mBindUserName;
        String pwd = mBindPwd;
        String sid = AppDataHelper.getInstance(this).getString("sid", "");
        AppDataHelper.getInstance(this).getString("forum_register_host", "");
        String mForumHostUrl = AppDataHelper.getInstance(this).getString("forum_host", null);
        String mBintype = AppDataHelper.getInstance(this).getString("forum_bintype", null);

        byte[] bytes;
        String urlCode;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("account", AppDataHelper.getInstance(this).getAccount(this));
            jsonObject.put("host", mForumHostUrl);
            // bintype is true only when the stored value is exactly "1"; a missing value gives
            // false.
            jsonObject.put("bintype", "1".equals(mBintype) ? true : false);
            jsonObject.put("username", userName);
            // The password is sent as the MD5Utils digest of the typed text, never as plain text.
            jsonObject.put("password", MD5Utils.generateMD5(pwd));
            if (null != mQuestion) {
                String answer = mBindAnswer;
                jsonObject.put("questionid", mQuestion.id);
                jsonObject.put("answer", answer);
            }
            // JSON text becomes bytes, is encrypted with the key from Commons.getRC4Key, then
            // Base64- and URL-encoded; any exception in these steps returns null and the task then
            // shows nothing.
            bytes = RC4Utils.encryptData(jsonObject.toString().getBytes(), Commons.getRC4Key(ForumBindAccountActivity.this));
            String data = Base64Utils.encode(bytes);
            urlCode = Commons.getURLCode(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The bind URL is used as a prefix with "data=" appended directly, so it must already end
        // in "?" or "&"; for a prefix "base?" the request becomes "base?data=X&sid=Y". The sid
        // goes in as stored, empty when missing.
        stringBuilder.append(mForum2UrsBindUrl).append("data=").append(urlCode).append("&sid=").append(sid);
        LogHelper.i(TAG, mForum2UrsBindUrl);
        String jsonStr = HttpHelper.doHttpGet(stringBuilder.toString());
        // The reply is undone in the reverse order: Base64 decode, then decryption with the same
        // key; a null result from decryption makes the method return null.
        byte[] bs = Base64Utils.decode(jsonStr);
        byte[] jsonBytes = RC4Utils.decryptData(bs, Commons.getRC4Key(ForumBindAccountActivity.this));
        if (null != jsonBytes) {
            try {
                return new String(jsonBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * doInBackground runs off the main thread, and onPostExecute runs on the main thread, where
     * toasts and finish are allowed.
     */
    private class Forum2ursBindTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return forum2UrsBind();
        }

        @Override
        protected void onPostExecute(String s) {
            // A null reply shows no message at all, and the activity stays open.
            if (null != s) {
                LogHelper.i(TAG, s);
                try {
                    JSONObject resultJsonObject = new JSONObject(s);
                    // optBoolean gives false and optString gives an empty string when the key is
                    // absent, so a reply without status keeps the activity open for another try.
                    boolean result = resultJsonObject.optBoolean("status");
                    String msg = resultJsonObject.optString("msg");
                    ToastUtils.showShort(ForumBindAccountActivity.this, msg);
                    if (result) {
                        ForumBindAccountActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(s);
            }
        }
    }


}
