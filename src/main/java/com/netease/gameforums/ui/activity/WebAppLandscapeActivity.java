/*
 * Loads the address from the Intent's "url" extra into a GSWebView with no title bar. Back, from
 * the device key or from the page through GoBackListener, steps through the web history before
 * closing. loadWebUrl keeps the web view GONE behind the loading widget until the loading listener
 * reports the result. On failure a touch on the widget starts loading again.
 */
package com.netease.gameforums.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.LoadingWidget;

public class WebAppLandscapeActivity extends Activity {

    public static final String KEY_FOR_URL   = "url";

    private GSWebView mWebView;
    private LoadingWidget mLoadingView;

    private String mWebUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_app_landscape_layout);

        mWebView = (GSWebView) findViewById(R.id.app_webview);
        mWebView.getWebView().setVerticalScrollBarEnabled(false);
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);

        Intent intent        = getIntent();

        try {
            // An exception here is only printed and leaves mWebUrl null, so onCreate skips
            // loading.
            mWebUrl = intent.getStringExtra(WebAppLandscapeActivity.KEY_FOR_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 网页中的返回键交由原生返回处理
        mWebView.setGoBackListener(new GSWebView.GoBackListener() {
            @Override
            public void onGoBackClick() {
                onBackPressed();
            }
        });

        if (mWebUrl != null)
            loadWebUrl();
    }

    @Override
    public void onBackPressed() {
        // Shared by the device key and the page's back control; with no earlier page the default
        // back handling runs.
        if (mWebView.getWebView().canGoBack()) {
            mWebView.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void loadWebUrl() {

        // The widget is reset by hand: loading text and image shown, any failure image from an
        // earlier attempt hidden; GONE drops the web view from layout while loading.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.hideStateImage();
        mLoadingView.showLoadingImage();
        mWebView.setVisibility(View.GONE);

        mWebView.setLoadingListener(new GSWebView.LoadingListener() {
            @Override
            public void onFinishedLoading(boolean success) {

                mLoadingView.hideLoadingImage();
                if (success) {
                    mLoadingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);//VISIBLE
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();

                    // ACTION_DOWN calls loadWebUrl, which restores the loading state before
                    // reloading; false lets the touch pass on.
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    loadWebUrl();
                                    break;
                            }
                            return false;
                        }
                    });
                }
            }
        });

        mWebView.loadUrl(mWebUrl);
    }

    @Override
    protected void onPause() {

        // Pausing comes before super.onPause, the reverse of onResume, so the web view is paused
        // whenever the activity is.
        if (Build.VERSION.SDK_INT > 11)
            mWebView.getWebView().onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // WebView.onResume is called only when the platform level is above 11.
        if (Build.VERSION.SDK_INT > 11)
            mWebView.getWebView().onResume();
    }
}
