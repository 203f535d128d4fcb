/*
 * Shows a question's detail page in a GSWebView. The page URL is built from the format stored
 * under "question_detail_host", filled with a question token and the intent's "qid". initData
 * first asks TokenHelper for a cached token and loads the page directly unless that token is out
 * of date. Otherwise GetTokenTask requests a new token: it sends an RC4-encrypted, Base64- and
 * URL-encoded JSON payload through the intent's "token_url" format. On a "true" status it reverses
 * that encoding on the reply, caches the token and loads the page. Failures of the token fetch and
 * of the page load each turn the LoadingWidget into a retry surface.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.TimeUtils;
import com.netease.gameforums.util.TokenHelper;

import org.json.JSONObject;

/**
 * 问题详情页
 *
 */
public class QuestionDetailActivity extends BaseActivity {
    public final static String TAG = QuestionDetailActivity.class
            .getSimpleName();

    /**
     * A format string filled with the token and then the question id at both load sites.
     */
    String mUrlToFormat;
    /**
     * The last URL handed to the web view, kept so the page-load retry can reload it without
     * fetching a new token.
     */
    String mUrl;
    
    String mQuestionIDString;
    /**
     * A format string from the intent, filled with the encoded payload and then the stored sid.
     */
    String mTokenUrl;
    String mTokenPid;
    
    AppDataHelper mAppDataHelper;
    LinearLayout mBackImageButton;
    GSWebView mWebView;
    LoadingWidget mLoadingWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_detail_layout);

        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        // The application context is used so the helper does not keep a reference to this
        // activity.
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());

        // initData uses mLoadingWidget and mWebView, so initView has to run first.
        initView();
        initData();
        initListener();
    }
    
    private void initView() {
        mBackImageButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mWebView = (GSWebView) findViewById(R.id.quesiton_detail_webview);
        mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
        
        // 设置Titlebar文字
        ((TextView) findViewById(R.id.titlebar_title)).setText("问题详情");
    }
    
    private void initData() {
        
        // 获取Intent传递的数据
        Intent intent = getIntent();
        // If the intent or an extra is missing, the field stays null, and String.format writes it
        // into the URL as "null".
        if (intent != null) {
            try {
                mQuestionIDString = intent.getStringExtra("qid");
                mTokenUrl = intent.getStringExtra("token_url");
                mTokenPid = intent.getStringExtra("token_pid");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        mUrlToFormat = mAppDataHelper.
                getString("question_detail_host", "");
        
        mLoadingWidget.setVisibility(View.VISIBLE);
        mLoadingWidget.hideStateImage();
        mLoadingWidget.setText(getResources().getString(R.string.loading_text));

        // With no selected game, -1 is used as the game id for the cache lookup.
        GameItem gameItem = Commons.getSelectedGameItem(this);
        int gameId;
        if (gameItem != null) {
            gameId = gameItem.id;
        } else {
            gameId = -1;
        }
        String urs = mAppDataHelper.getAccount(this);
        // result[0] is the cached token and result[1] its stored time; the trailing 1 matches the
        // type passed to saveToken later, so both refer to the same cache slot.
        String[] result = TokenHelper.queryToken(this, gameId, urs, 1);

        // 缓存的 token 过期时重新获取，否则直接加载
        if (TokenHelper.isOutOfDate(result[1])) {
            GetTokenTask getTokenTask = new GetTokenTask();
            getTokenTask.execute();
        } else {
            // A fresh cached token skips the network; mUrl is assigned inside the call so the
            // reload path can reuse it.
            mWebView.loadUrl(mUrl = String.format(mUrlToFormat, result[0],
                    mQuestionIDString));
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread; no execute
     * arguments are used.
     */
    public class GetTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            JSONObject jsonObject = new JSONObject();
            String requestString = null;

            try {
                // The same account string fills both "account" and "game_uid".
                jsonObject.put("account",
                        mAppDataHelper.getAccount(QuestionDetailActivity.this));
                jsonObject.put(
                        "game_uid",
                        mAppDataHelper
                                .getAccount(QuestionDetailActivity.this));
                jsonObject.put("pid", mTokenPid);
                jsonObject.put("logintype", 2);

                // JSON text, then platform-default-charset bytes, then RC4 with the key from
                // Commons, then Base64, then URL encoding; onPostExecute undoes the Base64 and RC4
                // steps on the reply.
                byte[] encryptedData = RC4Utils.encryptData(jsonObject
                        .toString().getBytes(), Commons
                        .getRC4Key(QuestionDetailActivity.this));
                String data = Commons.getURLCode(Base64Utils
                        .encode(encryptedData),
                        "UTF-8");

                // Without a token URL, or if encoding yields null, requestString stays null; any
                // exception above leaves it null as well.
                if (mTokenUrl != null && data != null) {
                    requestString = String.format(mTokenUrl, data,
                            mAppDataHelper.getString("sid", ""));
                    LogHelper.i(TAG, "Token Url : " + mTokenUrl);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return HttpHelper.doHttpGet(requestString);
        }

        @Override
        protected void onPostExecute(String result) {
            // Stays false on every path except full success, so exactly one failure view is shown
            // for any error.
            boolean loaded = false;
            if (result != null) {
                try {
                    byte[] encryptedData = Base64Utils.decode(result);
                    byte[] jsonByteArray = RC4Utils.decryptData(encryptedData,
                            Commons.getRC4Key(QuestionDetailActivity.this));
                    if (jsonByteArray != null) {
                        String jsonString = new String(jsonByteArray,
                                "UTF-8");
                        JSONObject resultJsonObject = new JSONObject(jsonString);
                        LogHelper.i(TAG,
                                "Token Result status: " + resultJsonObject.optString("status"));

                        // optString returns "" for a missing key and "true" for a boolean true, so
                        // either a boolean or a string status matches, and a missing one counts as
                        // failure.
                        if ("true".equals(resultJsonObject.optString("status"))) {
                            // The token is always stored under "questionToken", but it goes into
                            // the TokenHelper cache only when a game is selected; with none
                            // selected, the next visit fetches a token again.
                            mAppDataHelper.putString("questionToken", resultJsonObject
                                    .getString("que_token"));
                            GameItem gameItem = Commons.getSelectedGameItem(QuestionDetailActivity.this);
                            String token = resultJsonObject.getString("que_token");
                            if (gameItem != null) {
                                int gameId = gameItem.id;
                                String urs = mAppDataHelper.getAccount(QuestionDetailActivity.this);
                                TokenHelper.saveToken(QuestionDetailActivity.this,
                                        gameId, urs, token, 1, TimeUtils.getStringDate());
                            }
                            mWebView.loadUrl(mUrl = String.format(mUrlToFormat, token,
                                    mQuestionIDString));
                            loaded = true;
                            LogHelper.i(TAG,
                                    "que_token received");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Reached for a null reply, a null decrypt result, bad JSON, a non-"true" status or
            // any exception.
            if (!loaded) {
                showTokenFailed();
            }
        }

    }

    private void showTokenFailed() {
        mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
        mLoadingWidget.showStateImage();
        mLoadingWidget.hideLoadingImage();
        mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
        // Touching the failure view retries only the token fetch, not the page load.
        mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The listener removes itself on the first touch-down, so further touches
                    // cannot start extra tasks; a later failure attaches it again.
                    mLoadingWidget.setOnTouchListener(null);
                    mLoadingWidget.showLoadingImage();
                    mLoadingWidget.hideStateImage();
                    mLoadingWidget.setText(getResources().getString(
                            R.string.loading_text));
                    new GetTokenTask().execute();
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
    }

    private void initListener() {
        mBackImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        // Handles only the web page's own load result; token failures go through showTokenFailed
        // instead.
        mWebView.setLoadingListener(new GSWebView.LoadingListener() {

            @Override
            public void onFinishedLoading(boolean success) {
                if (success) {
                    mLoadingWidget.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mWebView.setVisibility(View.GONE);
                    mLoadingWidget.setVisibility(View.VISIBLE);
                    mLoadingWidget
                            .setStateImageResource(R.drawable.loading_fail);
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.hideLoadingImage();
                    mLoadingWidget.setText(getResources().getString(
                            R.string.loading_fail));

                    // 点击加载失败视图时重新加载
                    mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                // The web view is shown again while the widget stays visible with
                                // the loading image; a later successful load hides the widget.
                                mWebView.setVisibility(View.VISIBLE);
                                mLoadingWidget.showLoadingImage();
                                mLoadingWidget.hideStateImage();
                                mLoadingWidget
                                        .setText(getResources().getString(
                                                R.string.loading_text));
                                // This listener is not removed, so it stays attached until the
                                // next failed load replaces it.
                                mWebView.loadUrl(mUrl);
                                // Falls through from ACTION_DOWN into default, which only breaks.
                                default:
                                break;
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }
}
