/*
 * Shows one system message. The title extra goes to the title bar, and depending on type the
 * message appears as plain text or as a web page; the back button closes the page.
 */
package com.netease.gameforums.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.util.Commons;

/**
 * 系统消息详情。附加数据：title、type（0 为文字消息，带 text；其他类型带 url，以网页显示）。
 */
public class MessageDetailActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.titlebar_title)).setText(getIntent().getStringExtra("title"));
        // A missing type extra reads as 0, so the text form is the default.
        if (getIntent().getIntExtra("type", 0) == 0) {
            ((TextView) findViewById(R.id.tv_message_detail_text)).setText(getIntent().getStringExtra("text"));
        } else {
            // The text scroll view is hidden and the web view is shown in its place; a null url
            // leaves the web view blank.
            findViewById(R.id.sv_message_detail).setVisibility(View.GONE);
            GSWebView webView = (GSWebView) findViewById(R.id.wv_message_detail);
            webView.setVisibility(View.VISIBLE);
            String url = getIntent().getStringExtra("url");
            if (url != null) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_back_btn) {
            onBackPressed();
        }
    }
}
