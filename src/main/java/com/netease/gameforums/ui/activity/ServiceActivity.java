/*
 * Hosts ServiceFragment as the whole content view.
 */
package com.netease.gameforums.ui.activity;

import android.os.Bundle;

import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.fragment.ServiceFragment;

/**
 * 客服中心：论坛首页左侧菜单打开，内容与主页“客服”标签（ServiceFragment）相同。
 */
public class ServiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ServiceFragment()).commit();
        }
    }
}
