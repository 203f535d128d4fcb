/*
 * Wraps a WebView in a frame so that full-screen video from a page can take the page's place. The
 * WebViewClient keeps every followed link inside this view and uses mLoadingFailed to judge each
 * load: the flag is cleared when a page starts, set on an error, and read when the page finishes
 * to tell the LoadingListener whether it succeeded. The WebChromeClient hides the page while a
 * custom view is shown and restores it afterwards, and it passes both changes to
 * OnCustomViewChangeListener. Both listeners may be set at any time, because each event checks for
 * null when it fires.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.util.AppDataHelper;

/**
 * Web page of the forum: a WebView that carries the forum login cookies, reports the end of each
 * load (failed or not) and shows HTML5 full-screen video over itself; the host is told through
 * OnCustomViewChangeListener so it can hide its status bar (unlike GSWebView it does not know
 * its host activity).
 */
public class WebViewForFroumWeb extends FrameLayout {
    private WebView mWebView;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Outcome flag for the current page. It is cleared on start and set by any error, so a start,
     * then an error, then the finish reports onFinishedLoading(false).
     */
    private boolean mLoadingFailed;
    private LoadingListener mLoadingListener;
    private OnCustomViewChangeListener mOnCustomViewChangeListener;

    public interface LoadingListener {
        void onFinishedLoading(boolean isSuccess);
    }

    public interface OnCustomViewChangeListener {
        void onCustomViewShow(View customView, WebChromeClient.CustomViewCallback customViewCallback);

        void onCustomViewHide();
    }

    public WebViewForFroumWeb(Context context) {
        super(context);
        init(context);
    }

    public WebViewForFroumWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called by both constructors, so the child WebView and both clients exist before any setter,
     * getWebView or loadUrl is used.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        mWebView = new WebView(context);
        // Fills the frame, and the custom view is later added with the same parameters, so it
        // covers exactly the area the page used.
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Opens each clicked link in this same WebView rather than handing it to another
                // app. Links followed this way do not pass through this class's loadUrl and its
                // cookie step.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared before the new page loads, so an error from the previous page cannot
                // mark this one as failed.
                mLoadingFailed = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mLoadingFailed = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The listener is told !mLoadingFailed, so true means no error was reported since
                // onPageStarted.
                super.onPageFinished(view, url);
                if (mLoadingListener != null) {
                    mLoadingListener.onFinishedLoading(!mLoadingFailed);
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is shown at a time. A second request is turned down at once
                // by telling its own callback that the view is hidden, and the current view stays.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                mCustomViewCallback = callback;
                // The page is set to GONE rather than removed, so it keeps its state while the
                // full-screen view fills the frame.
                mWebView.setVisibility(View.GONE);
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (mOnCustomViewChangeListener != null) {
                    mOnCustomViewChangeListener.onCustomViewShow(view, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                // With nothing shown there is nothing to undo. Past this check mCustomViewCallback
                // is the callback stored together with mCustomView.
                if (mCustomView == null) {
                    return;
                }
                // Order: take the custom view out, clear the field so a new one can be shown,
                // bring the page back, tell the WebView the view is hidden, then tell the host.
                removeView(mCustomView);
                mCustomView = null;
                mWebView.setVisibility(View.VISIBLE);
                mCustomViewCallback.onCustomViewHidden();
                if (mOnCustomViewChangeListener != null) {
                    mOnCustomViewChangeListener.onCustomViewHide();
                }
            }
        });
    }

    /**
     * Gives the inner WebView itself; a load made directly on it skips the cookie step in loadUrl
     * below.
     */
    public WebView getWebView() {
        return mWebView;
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    public void setOnCustomViewChangeListener(OnCustomViewChangeListener listener) {
        mOnCustomViewChangeListener = listener;
    }

    /** Loads url, with the forum cookies when logged in. */
    public void loadUrl(String url) {
        // Cookies are set only for a login that counts in the current game (false allows bbs and
        // mobile logins too, not just urs). They are set before the load starts so that its first
        // request can carry them.
        if (AppDataHelper.getInstance(getContext()).isLogin(getContext(), false)) {
            CookiesConfig.setCookiesForWebView(getContext(), url);
        }
        mWebView.loadUrl(url);
    }
}
