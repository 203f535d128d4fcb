/*
 * Edits the user's self-introduction, capped at 60 as counted by
 * StringUtils.getChineseCharacterLength, and submits it to the forum. The starting text and form
 * hash come from intent extras. A TextWatcher keeps the remaining-count label current and rolls
 * back multi-character insertions that contain emoji. Submitting shows a loading dialog and runs
 * SelfIntroductionRunnable on a new thread, which posts the text and sends a result code to
 * SelfIntroductionHandler. On the main thread the handler closes the dialog; on success it
 * finishes with RESULT_OK and the saved text under INTENT_SELFINTRODUCTION_FLAG, and otherwise it
 * shows a failure toast.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.ToastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumSelfIntroductionActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = ForumSelfIntroductionActivity.class.getSimpleName();

    public static final String INTENT_SELFINTRODUCTION_FLAG = "self_introduction";
    public static final String INTENT_FORMHASH_FLAG = "form_hash";
    private EditText mContentTv;
    private TextView mWordCountTv;
    private Button mCommitBt;

    private SelfIntroductionHandler mSelfIntroductionHandler;
    /**
     * Result codes the worker thread sends to the handler.
     */
    private final static int UPDATE_SUCCESS = 1;
    private final static int REQUEST_ERROR = 3;
    private final static int CLEAR_SUCCESS = 2;
    private final static int UPDATE_FAILED = 4;

    private String mFormHash;
    private String mIntroduction;
    /**
     * Remaining allowance, 60 minus the counted length; it goes negative when the text is over the
     * limit, which submitOnClick then refuses.
     */
    private int mRemainWordCount;
    private Dialog mSelfIntroductionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_introduction_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        // initData must run first because initView puts mIntroduction into the editor.
        initData();
        initView();
        initListener();
    }

    private void initData(){
        mIntroduction = getIntent().getStringExtra(INTENT_SELFINTRODUCTION_FLAG);
        mFormHash = getIntent().getStringExtra(INTENT_FORMHASH_FLAG);
        // Created on the main thread, so it is bound to the main looper and its messages are
        // handled there.
        mSelfIntroductionHandler =  new SelfIntroductionHandler(ForumSelfIntroductionActivity.this);
    }

    private void initView(){
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.forum_user_center_self_introduce);
        mContentTv = (EditText) findViewById(R.id.self_introduction_content);
        mCommitBt = (Button) findViewById(R.id.btn_self_introduction_submit);
        mContentTv.setText(mIntroduction);
        // Places the cursor after the existing text.
        mContentTv.setSelection(mContentTv.getText().length());
        mWordCountTv = (TextView)findViewById(R.id.content_word_count);
        // If the starting text counts as 10, the label shows 50 remaining.
        mRemainWordCount = 60 - StringUtils.getChineseCharacterLength(mContentTv.getText().toString());
        mWordCountTv.setText("您还可以输入" + mRemainWordCount + "个字符");
    }

    private void initListener(){
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.btn_self_introduction_submit).setOnClickListener(this);
        mContentTv.addTextChangedListener(new TextWatcher() {
            // True while the watcher restores the old text, so the nested callbacks caused by that
            // setText do not overwrite textBeforeInput.
            private boolean resetText;
            private String textBeforeInput;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!resetText){
                    // Kept to undo an insertion that contains emoji.
                    textBeforeInput = s.toString();
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                LogHelper.i(TAG, "text:" + s + ";" + start + ";" + before + ";" + count);
                // Only insertions of two or more characters are checked, since characters outside
                // the Basic Multilingual Plane, as most emoji are, take two UTF-16 units.
                if (count >= 2){
                    CharSequence input = s.subSequence(start, start + count);
                    if(StringUtils.containsEmoji(input.toString())){
                        // The flag must be set before setText, because setText calls
                        // beforeTextChanged again synchronously, this time with the emoji text.
                        resetText = true;
                        ToastUtils.showShort(ForumSelfIntroductionActivity.this, getResources().getString(R.string.not_support_input_emoticons));
                        mContentTv.setText(textBeforeInput);
                        // Moves the cursor to the end of the restored text.
                        mContentTv.setSelection(textBeforeInput.length());
                    } else {
                        resetText = false;
                    }
                }else {
                    resetText = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every change, including the restore, so the label matches the editor.
                mRemainWordCount = 60 - StringUtils.getChineseCharacterLength(s.toString());
                mWordCountTv.setText("您还可以输入" + mRemainWordCount + "个字符");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
        case R.id.titlebar_back_btn:
            this.onBackPressed();
            break;
        case R.id.btn_self_introduction_submit:
            submitOnClick();
            break;
        default:
            break;
        }

    }

    private void submitOnClick(){
        // The limit is checked again here because the watcher only updates the label and does not
        // stop typing past 60.
        if (StringUtils.getChineseCharacterLength(mContentTv.getText().toString()) > 60) {
            ToastUtils.showShort(this, getResources().getString(R.string.submit_words_over_limit));
        } else {
            // A failure to show the dialog is logged, and the submit still goes ahead.
            try {
                mSelfIntroductionDialog = new DialogLoading(this, getResources().getString(R.string.self_introduce_submitting));
                mSelfIntroductionDialog.show();
            } catch (Exception e) {
                LogHelper.i(TAG,"fail to show dialog");
            }
            // The network call runs on its own thread, and its outcome comes back through
            // mSelfIntroductionHandler.
            Thread selfIntroductionThread = new Thread(new SelfIntroductionRunnable(this));
            selfIntroductionThread.start();
        }
    }

    class SelfIntroductionRunnable implements Runnable {

        private Context context;

        public SelfIntroductionRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Each branch below sets what and sends this one message.
            Message msg = mSelfIntroductionHandler.obtainMessage();
            String selfIntroductionUrl = ForumUrlHelperX32.getUpSelfIntroductionUrl(ForumSelfIntroductionActivity.this, mFormHash);
            // A missing URL or one that fails Commons.verifyURL is reported as REQUEST_ERROR
            // without sending anything.
            if (selfIntroductionUrl != null && Commons.verifyURL(selfIntroductionUrl)) {
                String result = ForumUrlHelperX32.postSelfIntroduction(context, selfIntroductionUrl, mContentTv.getText().toString(), "0", 1);
                LogHelper.i(TAG, result);
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        String status = jObject.getJSONObject("Variables")
                                .getJSONObject("ModifyResult").getString("status");
                        // A successful save of empty text counts as clearing the introduction; the
                        // editor is read again here, after the request returns.
                        if ("success".equals(status) && 0 == mContentTv.getText().length()) {
                            msg.what = CLEAR_SUCCESS;
                        } else if ("success".equals(status)) {
                            msg.what = UPDATE_SUCCESS;
                        } else {
                            // Any status other than success gives UPDATE_FAILED, while malformed
                            // JSON or missing keys end in REQUEST_ERROR.
                            msg.what = UPDATE_FAILED;
                        }
                        mSelfIntroductionHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        msg.what = REQUEST_ERROR;
                        mSelfIntroductionHandler.sendMessage(msg);
                    }
                } else {
                    msg.what = REQUEST_ERROR;
                    mSelfIntroductionHandler.sendMessage(msg);
                }
            } else {
                msg.what = REQUEST_ERROR;
                mSelfIntroductionHandler.sendMessage(msg);
            }
        }

    }


    /**
     * The handler is static and holds only a weak reference, so pending messages do not keep the
     * activity alive.
     */
    static class SelfIntroductionHandler extends Handler {

        WeakReference<ForumSelfIntroductionActivity> mWeakReference;

        public SelfIntroductionHandler(ForumSelfIntroductionActivity activity) {
            mWeakReference =  new WeakReference<ForumSelfIntroductionActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // The loading dialog is closed first for every result; errors here are logged and
                // ignored.
                mWeakReference.get().mSelfIntroductionDialog.cancel();
            } catch (Exception e) {
                LogHelper.i(TAG, "fail to cancel dialog");
            }
            if (UPDATE_SUCCESS == msg.what) {
                ToastUtils.showShort(mWeakReference.get(), mWeakReference.get().getResources().getString(R.string.self_introduce_update_succeed));
                Intent it = new Intent();
                // The caller receives the text now in the editor, which is empty after a clear.
                it.putExtra(INTENT_SELFINTRODUCTION_FLAG, mWeakReference.get().mContentTv.getText().toString());
                mWeakReference.get().setResult(RESULT_OK, it);
                mWeakReference.get().finish();
            } else if (CLEAR_SUCCESS == msg.what) {
                ToastUtils.showShort(mWeakReference.get(), mWeakReference.get().getResources().getString(R.string.self_introduce_clear_succeed));
                Intent it = new Intent();
                it.putExtra(INTENT_SELFINTRODUCTION_FLAG, mWeakReference.get().mContentTv.getText().toString());
                mWeakReference.get().setResult(RESULT_OK, it);
                mWeakReference.get().finish();
            } else {
                // REQUEST_ERROR and UPDATE_FAILED share this toast and leave the page open for
                // another try.
                ToastUtils.showShort(mWeakReference.get(), mWeakReference.get().getResources().getString(R.string.self_introduce_update_failed));
            }
            super.handleMessage(msg);
        }

    }
}
