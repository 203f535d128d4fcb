/*
 * Collects the user's feedback text and device details, posts them to a configured feedback URL on
 * a background thread, and reports the result on the main thread. The submit button checks for
 * non-empty text, shows a loading dialog and starts FeedbackRunnable. The runnable builds a JSON
 * map, URL-encodes it, adds the account or login token when one exists, and posts it as the detail
 * parameter. Each of its return paths sends one message to FeedbackHandler: what 1 for a server
 * code of 200, 0 for any other outcome. The handler cancels the dialog, then either clears the
 * text and finishes, or shows a network-failure toast.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = FeedbackActivity.class.getSimpleName();
    private LinearLayout mBackBtn;
    private Button mSubmitBtn;
    /**
     * Created in onCreate and used by the worker thread, so it must exist before any submit can
     * happen.
     */
    private FeedbackHandler mFeedbackHandler;
    /**
     * Assigned on each submit and cancelled by the handler; it stays null if the first
     * DialogLoading construction throws, which the handler's catch absorbs.
     */
    private Dialog mFeedbackDialog;
    private EditText mAdviceEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        initView();
        setListener();
        // The no-argument Handler binds to the creating thread's Looper, here the main thread, so
        // messages sent from FeedbackRunnable are handled where views can be touched.
        mFeedbackHandler = new FeedbackHandler(this);
        LogHelper.i(TAG, "=============>onCreate");
    }

    private void initView() {
        // 设置标题
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.feedback);
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mSubmitBtn = (Button) findViewById(R.id.btn_feedback_submit);
        mAdviceEt = (EditText) findViewById(R.id.et_feedback_opinion);
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.btn_feedback_submit:
                submitOnClick();
                break;
            default:
                break;
        }
    }

    /**
     * 提交意见反馈
     */
    private void submitOnClick() {
        // Only an empty string is rejected; text made only of spaces still goes through to the
        // request.
        if (mAdviceEt.getText().toString().isEmpty()) {
            ToastUtils.showShort(this, getResources().getString(R.string.feedback_empty_hint));
        } else {
            // A failure to show the dialog is only logged; the request still starts below.
            try {
                mFeedbackDialog = new DialogLoading(this, getResources().getString(
                        R.string.feedback_submitting));
                mFeedbackDialog.show();
            } catch (Exception e) {
                LogHelper.i(TAG, "fail to show dialog");
            }
            Thread feedbackThread = new Thread(new FeedbackRunnable(this));
            feedbackThread.start();
        }
    }


    /**
     * Inner, non-static class so run() can read mAdviceEt and mFeedbackHandler of the enclosing
     * activity; the passed context is only used for AppDataHelper lookups.
     */
    class FeedbackRunnable implements Runnable {

        private Context context;

        public FeedbackRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // 意见及设备信息
            Map<String, Object> map = new HashMap<>();
            map.put("advice", mAdviceEt.getText().toString());
            map.put("os", "android");
            map.put("uuid", Commons.getUDID(getApplicationContext()));
            // Falls back to -1 when no game id has been stored.
            map.put("gameId", AppDataHelper.getInstance(context).getInt("forum_game_id", -1));
            map.put("other", Commons.getScreenResolution(getApplicationContext()));//分辨率
            map.put("appVersion", Commons.getAppVersionName(getApplicationContext()));//app版本
            map.put("systemVersion", android.os.Build.VERSION.RELEASE);//系统版本
            map.put("mobileModel", android.os.Build.MODEL);//设备型号
            map.put("mobileBrand", android.os.Build.BRAND);//设备厂商

            String feedbackJson = Commons.getJsonStr(map);
            // The stored account is preferred; loginToken is used only when the account is null or
            // empty, and if both are missing no urs field is added.
            String urs = AppDataHelper.getInstance(context).getAccount(context);
            if (urs == null || urs.isEmpty()) {
                urs = AppDataHelper.getInstance(context).getString("loginToken", null);
            }
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(Commons.getURLCode(feedbackJson));
            if (null != urs && urs.length() > 0) {
                // The urs pair is appended after the encoded JSON, so the final body reads
                // detail=<encoded json>&urs=<encoded urs> and urs arrives as its own form field.
                strBuilder.append("&urs=").append(Commons.getURLCode(urs));
            }
            feedbackJson = strBuilder.toString();


            // One message is obtained up front and sent exactly once, with what set by whichever
            // exit path is taken.
            Message msg = mFeedbackHandler.obtainMessage();

            //发送请求
            String feedbackUrl = AppDataHelper.getInstance(context).getString("cms_feedback", null);
            // An invalid or missing cms_feedback URL fails at once with what 0, without any
            // network call.
            if (!Commons.verifyURL(feedbackUrl)) {
                msg.what = 0;
                mFeedbackHandler.sendMessage(msg);
                return;
            }
            String parameter = "detail=" + feedbackJson;
            String result = HttpHelper.doHttpPost(feedbackUrl, parameter);
            LogHelper.i(TAG, feedbackUrl);
            LogHelper.i(TAG, result);
            if (result == null || result.isEmpty()) {
                msg.what = 0;
                mFeedbackHandler.sendMessage(msg);
                return;
            }
            try {
                JSONObject resultJsonObject = new JSONObject(result);
                // getInt throws if code is absent or not a number, which the catch below turns
                // into a failure; for example {"code":200} yields 1 and {"code":500} yields 0.
                int code = resultJsonObject.getInt("code");
                if (code == 200) {
                    // 成功
                    msg.what = 1;
                    mFeedbackHandler.sendMessage(msg);
                } else {
                    // 失败
                    msg.what = 0;
                    mFeedbackHandler.sendMessage(msg);
                }
            } catch (JSONException e) {
                msg.what = 0;
                mFeedbackHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep a closed
     * activity reachable.
     */
    static class FeedbackHandler extends Handler {

        WeakReference<FeedbackActivity> mWeakReference;

        public FeedbackHandler(FeedbackActivity activity) {
            mWeakReference = new WeakReference<FeedbackActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            try {
                // If the activity has been collected, get() returns null and the resulting
                // exception is caught here; the null check below then stops further work.
                mWeakReference.get().mFeedbackDialog.cancel();
            } catch (Exception e) {
                LogHelper.i(TAG, "fail to cancel dialog");
            }
            FeedbackActivity activity = mWeakReference.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 1) {
                // The field is cleared before finish so the submitted text is not left in the
                // view.
                activity.mAdviceEt.setText("");
                ToastUtils.showShort(activity, activity.getResources().
                        getString(R.string.feedback_succeed));
                activity.finish();
            } else {
                ToastUtils.showShort(activity, activity.getResources().
                        getString(R.string.network_failed));
            }
            super.handleMessage(msg);
        }
    }

}
