/*
 * Hosts one web page in a GSWebView for registration, password recovery or the forum protocol,
 * chosen by the int TYPE extra. initView picks the URL and title, setListener wires the load
 * callback, and load shows the loading widget and starts the page. mLoadCount counts failed loads.
 * A failure lets a tap on the loading widget retry, and it stops the back button from walking the
 * web history.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key; any value other than the recovery and protocol constants falls back to
     * registration.
     */
    public static final String TYPE = "type";
    public static final int TYPE_REGISTER = 0;
    public static final int TYPE_FORGOTPWD = 1;
    public static final int TYPE_PROTOCOL = 2;
    private LinearLayout mBackBtn;
    private LoadingWidget mLoadingWidget;
    private GSWebView mWebView;
    /**
     * Number of failed page loads; it is only incremented, never reset.
     */
    private int mLoadCount;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        mLoadCount = 0;

        initView();
        setListener();
        load();
    }

    private void initView() {
        TextView titleTextView = (TextView) findViewById(R.id.titlebar_title);
        int type = getIntent().getIntExtra(TYPE, TYPE_REGISTER);
        if (TYPE_FORGOTPWD == type) {
            // The recovery and register URLs come from stored app data and may be null, which load
            // then shows as a failure.
            mUrl = AppDataHelper.getInstance(this).getString("retake_pw", null);
            titleTextView.setText(R.string.getback_pwd);
            ((TextView) findViewById(R.id.titlebar_right_text)).setText("返回登录");
            findViewById(R.id.titlebar_right_text).setVisibility(View.VISIBLE);
            findViewById(R.id.titlebar_right_text).setOnClickListener(this);
        } else if (TYPE_PROTOCOL == type) {
            mUrl = "http://portal.example/law_protocol_forum.html";
            titleTextView.setText(R.string.protocol);
        } else {
            mUrl = AppDataHelper.getInstance(this).getString("register_url", null);
            titleTextView.setText(R.string.register);
        }
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mWebView = (GSWebView) findViewById(R.id.wv_register_registerwebview);
        mLoadingWidget = (LoadingWidget) findViewById(R.id.lw_register_loading);
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mWebView.setLoadingListener(new GSWebView.LoadingListener() {

            @Override
            public void onFinishedLoading(boolean isSuccess) {
                mLoadingWidget.hideLoadingImage();
                if (isSuccess) {
                    mLoadingWidget.setVisibility(View.INVISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingWidget.setText(getString(R.string.loading_fail));
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.hideLoadingImage();
                    mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                    // Counting the failure is what enables tap-to-retry on the loading widget.
                    mLoadCount++;
                }
            }
        });
        mLoadingWidget.setOnClickListener(this);
    }

    private void load() {
        // The web view stays invisible until the load callback reports success.
        mWebView.setVisibility(View.INVISIBLE);
        mLoadingWidget.setVisibility(View.VISIBLE);
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
            mLoadingWidget.showLoadingImage();
            mLoadingWidget.hideStateImage();
            mLoadingWidget.setText(getString(R.string.loading_text));
        } else {
            // With no URL nothing loads and mLoadCount stays 0, so tapping the widget does not
            // retry.
            mLoadingWidget.setText(getString(R.string.loading_fail));
            mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
            mLoadingWidget.showStateImage();
            mLoadingWidget.hideLoadingImage();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.lw_register_loading:
                // Retries only after at least one failed load, so taps during the first load are
                // ignored.
                if (mLoadCount > 0) {
                    load();
                }
                break;
            case R.id.titlebar_right_text:
                // Opens login with go_to_mainForum set and finishes this screen, so back from
                // login does not return here.
                Intent i = new Intent();
                i.setClass(this, LoginActivity.class);
                i.putExtra("go_to_mainForum", true);
                startActivity(i);
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history only while no load has failed; after any failure it
        // leaves the activity.
        if (mWebView.getWebView().canGoBack() && mLoadCount < 1) {
            mWebView.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }
}
