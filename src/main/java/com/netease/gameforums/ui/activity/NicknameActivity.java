/*
 * Lets the user edit a nickname, received in the intent extra "nickname", and submit it to a
 * server. A save click rejects an empty field, shows a loading dialog and starts a worker thread
 * running UpdateRunnable. That runnable posts the form-encoded key, value, sid and account to the
 * URL stored under "updateuser", then sends a result code to UpdateHandler on the main thread.
 * Code 1 means success: the handler shows a toast, stores the nickname locally and closes the
 * screen. Codes 0 (no URL, empty reply or unparsable JSON) and 2 (server status false) show the
 * same failure toast. mProgressDialog and mNicknameEt are shared between the click path and the
 * handler.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏问答编辑昵称页面
 *
 */
public class NicknameActivity extends BaseActivity implements View.OnClickListener {
    
    private static final String TAG = "NicknameActivity";
    
    /**
     * Created anew on each save and cancelled by UpdateHandler when a result message arrives,
     * whichever code it carries.
     */
    private Dialog mProgressDialog; // 等待对话框
    
    /**
     * UpdateRunnable sends its result code through this handler, so the UI changes happen on the
     * main thread instead of the worker thread.
     */
    private UpdateHandler mUpdateHandler; // 更新请求响应 Handler
    
    /* Layout vars
     */
    private LinearLayout mBackBtn; // 返回
    private ImageButton mClearBtn; // 清空按钮
    private Button mSaveBtn; // 保存按钮
    private EditText mNicknameEt; // 昵称文本输入框
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nickname_layout);

        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        
        // init views
        initView();
        setListener();
        
        // Built on the main thread, so handleMessage also runs there; it holds this activity only
        // through a weak reference.
        mUpdateHandler = new UpdateHandler(this);
        
        LogHelper.i(TAG, "=============>onCreate");
    }
    
    /**
     * 初始化视图
     */
    private void initView() {
        // 标题
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.nickname);
        
        // 初始化组件
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mClearBtn = (ImageButton) findViewById(R.id.btn_nickname_clear);
        mSaveBtn = (Button) findViewById(R.id.btn_nickname_save);
        mNicknameEt = (EditText) findViewById(R.id.et_nickname_nickname);
        
        // 昵称
        try {
            // If the extra is absent, getStringExtra returns null and the field starts empty.
            mNicknameEt.setText(getIntent().getStringExtra("nickname"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 为视图添加监听器
     */
    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // The back, clear and save buttons all share this listener through setListener, so each is
        // told apart here by view id.
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.btn_nickname_clear:
                clearOnClick();
                break;
            case R.id.btn_nickname_save:
                saveOnClick();
                break;
            default: break;
        }
    }
    
    /**
     * 清空按钮点击事件
     */
    private void clearOnClick() {
        // Only clears the text locally; nothing is sent until save is pressed.
        mNicknameEt.setText("");
    }
    
    /**
     * 保存按钮点击事件
     */
    private void saveOnClick() {
        // Only an exactly empty string is rejected; a nickname made only of spaces passes this
        // check and is sent.
        if (mNicknameEt.getText().toString().isEmpty()) {
            // 昵称为空
            ToastUtils.showShort(this, getString(R.string.nickname_empty_hint));
        } else {
            // 显示等待Dialog
            mProgressDialog = new DialogLoading(this, getString(
                    R.string.nickname_saving));
            mProgressDialog.show();
            
            // The sid falls back to "" when none is stored; the runnable encodes all four values
            // before building the request body.
            Thread updateThread = new Thread(new UpdateRunnable(
                    "nickname",
                    mNicknameEt.getText().toString(),
                    AppDataHelper.getInstance(this).getString("sid", ""),
                    AppDataHelper.getInstance(this).getAccount(this)));
            // The network call runs off the main thread, and the result comes back only through
            // mUpdateHandler.
            updateThread.start();
        }
    }
    
    /**
     * An inner (non-static) class, so it can reach mUpdateHandler and getApplicationContext of the
     * enclosing activity.
     */
    class UpdateRunnable implements Runnable {
        private String key;
        private String value;
        private String sid;
        private String account;
        
        public UpdateRunnable(String key, String value, String sid, String account) {
            // Each value passes through Commons.getURLCode with UTF-8 here in the constructor, on
            // the UI thread, so run only has to join them into the body.
            this.key = Commons.getURLCode(key, "UTF-8");
            this.value = Commons.getURLCode(value, "UTF-8");
            this.sid = Commons.getURLCode(sid, "UTF-8");
            this.account = Commons.getURLCode(account, "UTF-8");
        }
        
        @Override
        public void run() {
            // A single Message is obtained up front, and each branch below sends it exactly once
            // with its own code.
            Message msg = mUpdateHandler.obtainMessage();
            String url = AppDataHelper.getInstance(getApplicationContext()).
                    getString("updateuser", null);
            // With no update URL stored, the request is never made and the failure code 0 is sent
            // at once.
            if (url == null) {
                msg.what = 0;
                mUpdateHandler.sendMessage(msg);
            } else {
                // key=xxx&value=xxx&sid=xxx&account=xxx
                StringBuilder postData = new StringBuilder();
                // Builds a body such as
                // key=nickname&value=<encoded>&sid=<encoded>&account=<encoded>, in that fixed
                // field order.
                postData.append("key=")
                    .append(key)
                    .append("&value=")
                    .append(value)
                    .append("&sid=")
                    .append(sid)
                    .append("&account=")
                    .append(account);
                String result = HttpHelper.doHttpPostWithHttpClient(url,
                        postData.toString());
                // A null or empty reply is treated like a missing URL, so it sends code 0.
                if (result == null || result.isEmpty()) {
                    msg.what = 0;
                    mUpdateHandler.sendMessage(msg);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getBoolean throws a JSONException when "status" is missing or cannot be
                        // read as a boolean; the catch below turns that into code 0.
                        boolean status = jsonObject.getBoolean("status");
                        if (status) {
                            msg.what = 1;
                        } else {
                            // The server replied but refused the change; the handler shows the
                            // same failure toast for this code as for 0.
                            msg.what = 2;
                        }
                        mUpdateHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        msg.what = 0;
                        mUpdateHandler.sendMessage(msg);
                    }
                }
            }
        }
    }
    
    /**
     * Static, with a weak reference, so a message still queued does not keep the activity alive
     * through an implicit outer reference.
     */
    static class UpdateHandler extends Handler {
        
        WeakReference<NicknameActivity> mWeakReference;
        
        public UpdateHandler(NicknameActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // The dialog is cancelled before branching, so the user can act again whatever the
            // outcome.
            mWeakReference.get().mProgressDialog.cancel();
            if (msg.what == 1) {
                ToastUtils.showShort(mWeakReference.get(), mWeakReference.get()
                        .getString(R.string.nickname_saved));
                // Saves the field's current text, read on the main thread when the reply arrives,
                // under the same "nickname" key the screen opened with.
                AppDataHelper.getInstance(mWeakReference.get()).putString(
                        "nickname", mWeakReference.get().mNicknameEt
                                .getText().toString());
                // The screen closes only on success; after a failure the user stays here with the
                // text intact and can retry.
                mWeakReference.get().finish();
            } else {
                ToastUtils.showShort(mWeakReference.get(), mWeakReference.get()
                        .getString(R.string.nickname_failed));
            }
            super.handleMessage(msg);
        }
    }
}
