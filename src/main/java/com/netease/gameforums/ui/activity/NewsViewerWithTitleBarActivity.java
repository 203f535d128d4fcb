/*
 * Displays one news item's page in a GSWebView under a title bar, with a loading overlay that
 * becomes a fallback to the external browser if loading fails. onCreate binds the views. onStart
 * reads the NewsItem and display mode from the launching Intent, sets up the title bar for that
 * mode and starts a load only when the item changes. In web mode the bar shows a close icon and
 * the page's own title; in native mode it shows a share button. Back presses go through
 * handleBackEvent, which leaves fullscreen video first, then steps back through web history, and
 * only then closes the activity.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.LogHelper;
import com.netease.share.sticker.util.ScreenUtil;

@SuppressLint("ClickableViewAccessibility")
public class NewsViewerWithTitleBarActivity extends BaseActivity
        implements View.OnClickListener, GSWebView.ImageClickListener {
    private static final String TAG = NewsViewerWithTitleBarActivity.class.getSimpleName();
    public static final String KEY_FOR_NEWS_ITEM = "news_item";
    public static final String KEY_FOR_MODE = "key_for_mode";
    private NewsItem mNewsItem;
    private TextView mTitleTextView;
    private TextView mTitleFailTextView;
    private LoadingWidget mLoadingView;
    private GSWebView mWebView;

    public static final int MODE_NATIVE = 1;
    public static final int MODE_WEB = 2;

    /**
     * Defaults to native; onStart overwrites it from the Intent extra, and a missing extra also
     * yields MODE_NATIVE.
     */
    private int mMode = MODE_NATIVE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_viewer_activity_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.titlebar_back_btn).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.titlebar_title)).setText(getString(R.string.detail));
        // Same view that was just given the "detail" text; in web mode onStart clears it and the
        // page title replaces it.
        mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
        mTitleFailTextView = (TextView) findViewById(R.id.titlebar_title_center);
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mWebView = (GSWebView) findViewById(R.id.webview);
        mWebView.setImageClickListener(this);
        mWebView.setBackgroundColor(getResources().getColor(R.color.text_background_color));
    }

    @Override
    protected void onStart() {
        Intent intentFromBulletin = getIntent();
        NewsItem newsItemFromBulletin = null;
        // Exceptions while reading extras are only printed, so the item stays null and the mode
        // keeps its previous value.
        try {
            newsItemFromBulletin = intentFromBulletin.getParcelableExtra(KEY_FOR_NEWS_ITEM);
            mMode = intentFromBulletin.getIntExtra(KEY_FOR_MODE, MODE_NATIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mMode == MODE_WEB) {
            findViewById(R.id.titlebar_back_btn1).setBackgroundResource(R.drawable.btn_close);

            ViewGroup.LayoutParams layoutParams = findViewById(R.id.titlebar_back_btn1).getLayoutParams();
            layoutParams.height = ScreenUtil.dip2px(15);
            layoutParams.width = ScreenUtil.dip2px(15);
            findViewById(R.id.titlebar_back_btn1).setLayoutParams(layoutParams);

            mTitleTextView.setText(null);
            mWebView.setOnReceivedTitleListener(new GSWebView.OnReceivedTitleListener() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    mTitleTextView.setText(title);
                }
            });
        } else {
            findViewById(R.id.titlebar_right_1).setVisibility(View.VISIBLE);
            findViewById(R.id.titlebar_right_1).setOnClickListener(this);
        }
        // onStart runs on every return to the foreground, so a load starts only when there is no
        // item yet or the Intent yields a different object; the check compares references, not
        // contents.
        if (mNewsItem == null || newsItemFromBulletin != mNewsItem) {
            mNewsItem = newsItemFromBulletin;
            loadNewsUrl();
        }
        super.onStart();
    }

    /**
     * Hides the web view behind the loading overlay until the listener reports the outcome, so a
     * partly loaded page is never shown.
     */
    private void loadNewsUrl() {
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
        mWebView.setVisibility(View.GONE);
        mWebView.setLoadingListener(new GSWebView.LoadingListener() {
            @Override
            public void onFinishedLoading(boolean success) {
                mLoadingView.hideLoadingImage();
                if (success) {
                    mLoadingView.setVisibility(View.INVISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.showEmptyLayoutWithButton(
                            getResources().getString(R.string.loading_fail_use_browser),
                            getResources().getString(R.string.open_use_browser),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Reads mNewsItem when the button is clicked, so it uses
                                    // whatever item is current at that moment.
                                    Commons.openBrowser(NewsViewerWithTitleBarActivity.this, mNewsItem.url);
                                }
                            });
                    mTitleTextView.setVisibility(View.GONE);
                    mTitleFailTextView.setVisibility(View.VISIBLE);
                    mTitleFailTextView.setText("打开失败");
                }
            }
        });
        LogHelper.i(TAG, mNewsItem.url);
        mWebView.loadUrl(mNewsItem.url);
    }

    @Override
    public void onBackPressed() {
        handleBackEvent();
    }

    /**
     * The order matters: a fullscreen custom view is closed before history is used, and the
     * activity only finishes when the web view has no page to go back to.
     */
    private void handleBackEvent() {
        if (mWebView.inCustomView()) {
            mWebView.exitFullScreen();
            LogHelper.i(TAG, "exitFullScreen");
        } else if (mWebView.getWebView().canGoBack()) {
            mWebView.getWebView().goBack();
            LogHelper.i(TAG, "goBack");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                // In web mode the title button closes the screen at once and skips web history; in
                // native mode it walks history like the system back key.
                if (mMode == MODE_WEB) {
                    finish();
                } else {onBackPressed();}
                break;
            case R.id.titlebar_right_1:
                onClickShare();
                break;
            default:
                break;
        }
    }

    @Override
    public void onImageClick(String imgUrl) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("url", imgUrl);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Pausing the inner WebView before the activity pauses stops its page work while the
        // screen is hidden; onResume restarts it after super.onResume.
        mWebView.getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.getWebView().onResume();
    }

    private void onClickShare() {
        if (mNewsItem != null) {
            com.netease.gameforums.util.ShareUtils.share(NewsViewerWithTitleBarActivity.this, mNewsItem);
        }
    }

    /**
     * Detects a rightward swipe by comparing the raw screen positions at finger-down and
     * finger-up, together with the horizontal velocity at release.
     */
    private class WebViewOnTouchListener implements View.OnTouchListener {
        private static final int VELOCITYX = 100;
        private VelocityTracker vTracker;
        private float x1 = 0;
        private float x2 = 0;
        private float y1 = 0;
        private float y2 = 0;

        @SuppressLint("Recycle")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isGoBack = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The tracker is obtained once and then reused, so the down event is only
                    // added to it when it is first created.
                    if (vTracker == null) {
                        vTracker = VelocityTracker.obtain();
                        vTracker.addMovement(event);
                    }
                    x1 = event.getRawX();
                    y1 = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (vTracker != null) {
                        vTracker.addMovement(event);
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    x2 = 0;
                    y2 = 0;
                    int velocityX = 0;
                    if (vTracker != null) {
                        vTracker.addMovement(event);
                        // Passing 1000 gives the velocity in pixels per second.
                        vTracker.computeCurrentVelocity(1000);
                        velocityX = (int) vTracker.getXVelocity();
                        x2 = event.getRawX();
                        y2 = event.getRawY();
                    }
                    float distX = x2 - x1;
                    float distY = y2 - y1;
                    float xyDiff = distX - Math.abs(distY);
                    float screenWidth = ScreenUtil.screenWidth;
                    // Example: on a 1080 px wide screen the threshold is 180 px. A swipe from
                    // x=100 to x=400 with a vertical drift of 50 gives distX 300 and xyDiff 250;
                    // at 600 px/s this triggers back. Leftward swipes give a negative distX and
                    // never trigger.
                    if (velocityX > VELOCITYX && xyDiff > 0 && distX > screenWidth / 6) {
                        handleBackEvent();
                        isGoBack = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // Returns true, consuming the up event, only when it triggered back navigation;
            // otherwise the view handles the touch as usual.
            return isGoBack;
        }
    }
}
