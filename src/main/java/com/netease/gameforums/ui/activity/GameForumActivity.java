/*
 * Shows a game forum page in a GSWebView, loading the URL from the "forum_url" extra in onStart,
 * so the page is requested again each time the activity restarts. The title is first set from the
 * "name" extra, and then the fixed text set at the end of onCreate replaces it. The title bar's
 * back button calls onBackPressed.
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

public class GameForumActivity extends BaseActivity implements View.OnClickListener {
    private GSWebView mWebView;
    private String mGameName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_forum_activity_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        Intent intent = getIntent();
        try {
            // getExtras can return null when there are no extras; the exception is swallowed and
            // mGameName stays null.
            mGameName = (String) intent.getExtras().get("name");
        } catch (Exception e) {
        }
        ((TextView)findViewById(R.id.titlebar_title)).setText(mGameName);
        ((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        mWebView = (GSWebView) findViewById(R.id.forum_webview);
        ((TextView)findViewById(R.id.titlebar_title)).setText("论坛");
    }

    @Override
    protected void onStart() {
        Intent intent = getIntent();
        // A missing extra passes null to loadUrl; any exception it raises is printed, and
        // super.onStart still runs.
        try {
            String url = intent.getStringExtra("forum_url");
            mWebView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStart();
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
}
