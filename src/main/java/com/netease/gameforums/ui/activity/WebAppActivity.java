/*
 * Shows a web page in a GSWebView under a title bar whose back and share buttons are routed
 * through onClick. The page address and title come from the launching Intent, and the share extras
 * are read only when share is tapped. loadWebUrl hides the page behind the loading widget until
 * GSWebView's loading listener reports the result. A touch on the failure screen calls loadWebUrl
 * again.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ShareUtils;

public class WebAppActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys the launcher fills: the title shown in the title bar and the page address to
     * load.
     */
    public static final String KEY_FOR_TITLE = "title";
    public static final String KEY_FOR_URL = "url";

    private GSWebView mWebView;
    private LoadingWidget mLoadingView;

    private String mWebUrl;

    /**
     * Extra keys for the share button; they are read on each tap, so a missing one reaches
     * ShareUtils.share as null.
     */
    public static final String KEY_FOR_SHARE_TITLE = "share_title";
    public static final String KEY_FOR_SHARE_BRIEF = "share_brief";
    public static final String KEY_FOR_SHARE_IMAGEURL = "share_image_url";
    public static final String KEY_FOR_SHARE_URL = "share_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_app_activity_layout);
        Commons.setBottomPadding(this);

        setStatusBar(findViewById(R.id.common_titlebar));

        Commons.fixAndroidBug5497(this, true);

        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.titlebar_back_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.titlebar_right_1).setVisibility(View.VISIBLE);
        findViewById(R.id.titlebar_right_1).setOnClickListener(this);

        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mWebView = (GSWebView) findViewById(R.id.app_webview);
        mWebView.getWebView().setVerticalScrollBarEnabled(false);
        // Tapping an image in the page opens ImageViewerActivity with the image address under the
        // key "url".
        mWebView.setImageClickListener(new GSWebView.ImageClickListener() {
            @Override
            public void onImageClick(String imgUrl) {
                Intent intent = new Intent(WebAppActivity.this, ImageViewerActivity.class);
                intent.putExtra("url", imgUrl);
                startActivity(intent);
            }
        });

        Intent intent        = getIntent();

        // An exception while reading the extras or setting the title is only printed; if it comes
        // before the assignment, mWebUrl stays null and no page is loaded.
        try {
            mWebUrl = intent.getStringExtra(WebAppActivity.KEY_FOR_URL);
            ((TextView) findViewById(R.id.titlebar_title)).setText(intent.getStringExtra(KEY_FOR_TITLE));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mWebUrl != null)
            loadWebUrl();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.titlebar_right_1:
                onClickShare();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the web view's history before leaving the activity; after following two
        // links, for example, the third press closes it.
        if (mWebView.getWebView().canGoBack()) {
            mWebView.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void loadWebUrl() {

        // The widget covers the page until the listener below fires, and INVISIBLE keeps the web
        // view's layout space while it loads.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
        mWebView.setVisibility(View.INVISIBLE);

        // The listener is set anew on each call, so a retry replaces the previous one before
        // loadUrl starts.
        mWebView.setLoadingListener(new GSWebView.LoadingListener() {
            @Override
            public void onFinishedLoading(boolean success) {

                mLoadingView.hideLoadingImage();
                if (success) {
                    mLoadingView.setVisibility(View.INVISIBLE);
                    mWebView.setVisibility(View.VISIBLE);//VISIBLE
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.INVISIBLE);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();

                    // On failure a touch retries: ACTION_DOWN calls loadWebUrl, which shows the
                    // loading state and reloads mWebUrl; returning false leaves the event
                    // unconsumed.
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

        // The web view is paused before super.onPause and resumed after super.onResume, so it
        // stays paused as long as the activity is; the check admits API level 12 and up.
        if (Build.VERSION.SDK_INT > 11)
            mWebView.getWebView().onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (Build.VERSION.SDK_INT > 11)
            mWebView.getWebView().onResume();
    }

    private void onClickShare() {

        String shareUrl   = getIntent().getStringExtra(KEY_FOR_SHARE_URL);
        String shareTitle = getIntent().getStringExtra(KEY_FOR_SHARE_TITLE);
        String shareImage = getIntent().getStringExtra(KEY_FOR_SHARE_IMAGEURL);
        String shareBrief = getIntent().getStringExtra(KEY_FOR_SHARE_BRIEF);

        ShareUtils.share(this, shareTitle, shareBrief, shareImage, shareUrl);
    }
}
