/*
 * Shows the guide screen, and its enter button opens MainActivity. On leaving it saves the current
 * version name under guidance_shown_version and forwards the DATA extra it was started with, then
 * finishes so Back does not return to the guide.
 */
package com.netease.gameforums.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.netease.gameforums.R;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;

/**
 * 指南页：StartActivity 在首次启动或升级后打开它。进入主页时记下当前版本名
 * （guidance_shown_version），并把 data 附加数据交给 MainActivity。
 */
public class GuideActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, because the framework rejects window
        // features once content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_guide_enter).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        goToMain();
    }

    private void goToMain() {
        String versionName = Commons.getAppVersionName(this);
        // With no version name nothing is saved, so the stored value keeps whatever it held
        // before.
        if (versionName != null) {
            AppDataHelper.getInstance(getApplicationContext()).putString("guidance_shown_version", versionName);
        }
        Intent intent = new Intent(this, MainActivity.class);
        String data = getIntent().getStringExtra(MainActivity.DATA);
        if (data != null) {
            intent.putExtra(MainActivity.DATA, data);
        }
        startActivity(intent);
        // Finishing removes the guide from the back stack.
        finish();
    }
}
