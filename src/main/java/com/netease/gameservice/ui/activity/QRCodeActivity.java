/*
 * Shows a fixed screen from the qrcode_layout resource whose title bar reads the ewm string and
 * whose back button closes the screen; no other input is handled.
 */
package com.netease.gameservice.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameservice.app.BaseActivity;
import com.netease.gameservice.util.LogHelper;

public class QRCodeActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = QRCodeActivity.class.getSimpleName();

    private LinearLayout mBackBtn;
    private TextView mSloganTv;
    private TextView mProtocolTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        initView();
        // setListener must follow initView, which assigns mBackBtn; in reverse order the call
        // would hit a null field.
        setListener();
        LogHelper.i(TAG, "=============>onCreate");
    }

    private void initView() {
        TextView mTitleBarTv = (TextView)findViewById(R.id.titlebar_title);
        mTitleBarTv.setText(R.string.ewm);
        mBackBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the title bar back button is registered, so any other id falls through to default
        // and does nothing.
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
