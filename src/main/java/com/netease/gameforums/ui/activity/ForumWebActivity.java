/*
 * Shows a web page, whose address comes from the "url" intent extra, inside a WebViewForFroumWeb
 * widget, with a LoadingWidget covering the page until loading ends. onCreate must call initView,
 * initData and initListener in that order before loadWebUrl, because loadWebUrl uses the views and
 * the URL those steps set. When a load fails, the loading widget shows a failure state, and a
 * touch-down on it starts the load again. Custom-view callbacks from the widget switch the window
 * into and out of fullscreen. onResume and onPause pass the activity lifecycle on to the inner
 * WebView.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.WebViewForFroumWeb;
import com.netease.gameforums.util.Commons;

public class ForumWebActivity extends BaseActivity implements View.OnClickListener {
    private WebViewForFroumWeb mWebView;
    private LoadingWidget mLoadingView;
    private String mWebUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_web_actitivity_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        initView();
        initData();
        initListener();
        // If there is no "url" extra, nothing is loaded, and the web view and loading widget stay
        // as the layout defines them.
        if (mWebUrl != null) {
            loadWebUrl();
        }
    }
    
    private void initView() {
        mWebView = (WebViewForFroumWeb)findViewById(R.id.app_webview);
        mWebView.getWebView().setVerticalScrollBarEnabled(false);
        ((LinearLayout)findViewById(R.id.titlebar_back_btn)).setVisibility(View.VISIBLE);
        mLoadingView = (LoadingWidget)findViewById(R.id.loading_view);
    }
    
    private void initData() {
        Intent intent = getIntent();
        try {
            // getStringExtra gives null when the extra is absent; any exception is printed and
            // also leaves mWebUrl null, which skips loading in onCreate.
            mWebUrl = intent.getStringExtra("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initListener() {
        ((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        mWebView.setOnCustomViewChangeListener(new WebViewForFroumWeb.OnCustomViewChangeListener() {

            @Override
            public void onCustomViewShow(View customView, WebChromeClient.CustomViewCallback customViewCallback) {
                // Fullscreen is set through the attributes object, and FLAG_LAYOUT_NO_LIMITS
                // through addFlags; the view and callback arguments are not used here.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }

            @Override
            public void onCustomViewHide() {
                // Clears both flags that onCustomViewShow set, so the window returns to normal
                // layout.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(lp);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
            
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    /**
     * Puts the widget into its loading state and hides the page before registering a fresh
     * listener and starting the load; each call, including a retry, replaces the previous
     * listener.
     */
    private void loadWebUrl() {
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.hideStateImage();
        mLoadingView.showLoadingImage();
        mWebView.setVisibility(View.GONE);
        mWebView.setLoadingListener(new WebViewForFroumWeb.LoadingListener() {
            @Override
            public void onFinishedLoading(boolean isSuccess) {
                // The spinner is hidden whatever the outcome; only the success branch reveals the
                // web view.
                mLoadingView.hideLoadingImage();
                if (isSuccess) {
                    mLoadingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
                else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    mLoadingView.setText(ForumWebActivity.this.getResources().getString(R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The touch listener is removed before reloading, so further
                                // touches during the new load cannot start a second one; it is
                                // installed again only if that load also fails.
                                mLoadingView.setOnTouchListener(null);
                                loadWebUrl();
                                break;
                            default:
                                break;
                            }
                            // Returning false leaves the event unconsumed for any other handling.
                            return false;
                        }
                    });
                }
            }
        });
        mWebView.loadUrl(mWebUrl);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause are public only from API level 11, so older devices skip
        // them.
        if(Build.VERSION.SDK_INT >= 11) {
            mWebView.getWebView().onResume();
        }
    }

    @Override
    protected void onPause() {
        // The WebView is paused before super.onPause, which is the reverse of the order used in
        // onResume.
        if(Build.VERSION.SDK_INT >= 11) {
            mWebView.getWebView().onPause();
        }
        super.onPause();
        
    }
}
