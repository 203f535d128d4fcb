/*
 * Shows the personal QR code screen. onCreate inflates the layout, adjusts the bottom margin and
 * status bar around the title bar, sets the title text and attaches the back-button listener. Its
 * only interaction is that back button, which calls onBackPressed.
 */
package com.netease.gameforums.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.LogHelper;

/**
 * 个人二维码页面
 *
 */
public class QRCodeActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Derived from the class name, so it stays correct if the class is renamed.
     */
    private static final String TAG = QRCodeActivity.class.getSimpleName();
    
    /* Layout vars
     */
    private LinearLayout mBackBtn; // 返回按钮
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_layout);
        
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        
        // init views
        initView();
        setListener();
        
        LogHelper.i(TAG, "=============>onCreate");
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // 设置Titlebar文字
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.ewm);
        
        // 初始化组件
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
    }
    
    /**
     * 为视图添加监听器
     */
    private void setListener() {
        // 返回按钮监听
        mBackBtn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The activity listens only to the back button, so every other id falls through to the
            // empty default.
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            default: break;
        }
    }
}
