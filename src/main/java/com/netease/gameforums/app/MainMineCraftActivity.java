/*
 * Runs a tab screen with a custom title bar and a left drawer. onCreate fits the title bar to the
 * display and status bar, then builds tabs by index from Constants.tabClassArray, tabStringIdArray
 * and tabDrawableIdArray. Next it wires title bar listeners and the drawer's slide animation,
 * starts tab statistics and may check for an update. init must run before initListener, which uses
 * the views init finds. The title text follows the selected tab's tag. Back key, exit and
 * statistics follow the same two-press pattern, shared through Commons.sLastExitPressed and the
 * AppDataHelper keys "staticstics_tab" and "current_tab".
 */
package com.netease.gameforums.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameforums.R;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.listener.ListenerUtils;
import com.netease.gameforums.ui.widget.FragmentTabHost;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StatisticsUtils;
import com.netease.gameforums.util.UpdateUtils;
import com.nineoldandroids.view.ViewHelper;

/**
 * Title bar clicks are dispatched by view id in onClick.
 */
public class MainMineCraftActivity extends FragmentActivity implements View.OnClickListener{

    private static final String TAG = "MainMineCraftActivity";


    private FragmentTabHost mTabHost;
    private AppDataHelper mAppDataHelper;

    /**
     * Its child at index 0 is the main content, which onDrawerSlide moves and scales.
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Set from the initial tab's title, then from the new tab's tag on every tab change.
     */
    private TextView mTitleTv;
    private ImageView mTitleBarBtnAvatar;
    private ImageView mTitleBarBtnRight1;

    /**
     * These layouts are the touch and click targets; the image views inside them are handed to the
     * touch listeners.
     */
    private RelativeLayout mTitleBarLayoutAvatar;
    private RelativeLayout mTitleBarLayoutRight1;

    /*************生命周期 start*********************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws an AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main_minecraft);

        //顶部TitleBar适配
        Commons.matchDisplay(this);

        // Runs after setContentView because it needs the common_titlebar view, which exists only
        // once the content is set.
        Commons.setStatusBar(getWindow(), this, findViewById(R.id.common_titlebar), true);

        // Must be assigned before initTabStatistics and checkUpdate, which dereference it.
        mAppDataHelper=  AppDataHelper.getInstance(getApplicationContext());

        //初始化Tab + DrawLayout
        init();

        //init Listener
        initListener();

        //Statics
        initTabStatistics();

        //App Update
        checkUpdate();


    }

    /**
     * 初始化TabHost & DrawLayout
     */
    private void init(){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        // A fully transparent scrim, so the content is not darkened as the drawer opens.
        mDrawerLayout.setScrimColor(0x00000000);
        mTitleTv = (TextView) findViewById(R.id.titlebar_title);

        mTitleBarBtnRight1 = (ImageView) findViewById(R.id.titlebar_btn_right1);
        mTitleBarLayoutRight1 = (RelativeLayout) findViewById(R.id.titlebar_rl_right1);
        mTitleBarLayoutRight1.setVisibility(View.VISIBLE);

        mTitleBarBtnAvatar = (ImageView) findViewById(R.id.titlebar_btn_avatar);
        mTitleBarLayoutAvatar = (RelativeLayout) findViewById(R.id.titlebar_rl_avatar);
        mTitleBarLayoutAvatar.setVisibility(View.VISIBLE);

            mTabHost = (FragmentTabHost) findViewById(R.id.main_tabhost);
            mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

            // The count comes from tabClassArray, so tabStringIdArray and tabDrawableIdArray need
            // at least as many entries.
            final int tabWidgetCount = Constants.tabClassArray.length;
            for (int i = 0; i < tabWidgetCount; i++) {
                TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getResources().getString(Constants.tabStringIdArray[i]))
                        .setIndicator(getTabItemView(i));

                mTabHost.addTab(tabSpec, Constants.tabClassArray[i], null);

            }

        // Selects the first tab.
        mTabHost.setCurrentTabByTag(getResources().getString(Constants.tabStringIdArray[0]));
        // setText(int) resolves the resource id, so the title equals the first tab's tag.
        mTitleTv.setText(Constants.tabStringIdArray[0]);

        // Registered after the initial selection, so that selection does not invoke it.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // getCurrentTabTag already returns the newly selected tab at this point, so the
                // title shows that tab's name.
                String lastTabStr = mTabHost.getCurrentTabTag();
                mTitleTv.setText(lastTabStr);

            }
        });

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public View onCreateView(String name,@NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(name,context,attrs);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    /*************生命周期 end*********************************************************************************/

    /*************物理事件 start*********************************************************************************/
    /**
     * Activity销毁之前，保存数据
     * @param outState                                                  存放tab当前状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("tab", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    /**
     * 物理事件：返回键
     */
    @Override
    public void onBackPressed() {

        // Same two-press rule as the other main screen: a second press more than 2000 ms after the
        // last one only shows the toast again.
        if (System.currentTimeMillis() - Commons.sLastExitPressed > 2000) {
            GSToastBottom toast = new GSToastBottom(this, "再按一次退出" + getResources().getString(R.string.app_name), Toast.LENGTH_SHORT);
            toast.show();
            Commons.sLastExitPressed = System.currentTimeMillis();
        } else {
            // Statistics end before exit, because the process may be killed right afterwards.
            finishTabStatistics();
            // While downloads are not done, the activity only finishes; otherwise the whole
            // process is killed.
            if (!DownloadService.isDone()) {
                saveAndExit(false);
            } else {
                saveAndExit(true);
            }
        }
    }
    /*************物理事件 end*******************************************************************************/

    /*************自定义方法 start**************************************************************************/

    /**
     * 保存系统配置，finish()
     */
    private void saveAndExit(boolean isKill) {
        // Written before branching, so it is saved even when the process is then killed.
        AppConfig.setAppStartStatus(this, false);
        if (isKill) {
            // Kills this app's own process; System.exit follows in case execution continues.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else {
            finish();
        }
    }

    /**
     *
     * @param mIndex
     * @return TabItem
     */
    private View getTabItemView(int mIndex) {
        // A null root drops the layout params of the item layout's root.
        View view = LayoutInflater.from(this).inflate(R.layout.widget_tabwidget_item_view, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.tab_widget_imageview);
        imageView.setImageDrawable(getResources().getDrawable(Constants.tabDrawableIdArray[mIndex]));

        TextView textView = (TextView) view.findViewById(R.id.tab_widget_textview);
        textView.setText(getResources().getString(Constants.tabStringIdArray[mIndex]));
        return view;
    }


    // 检查程序升级
    private void checkUpdate() {
        // A missing key reads as false and skips the check.
        if (mAppDataHelper.getBoolean("need_check_version", false)) {
            UpdateUtils.checkVersion(this, false);
        }
    }

    private void initTabStatistics() {
        try {
            // Marks statistics active and records index 1; any failure is logged so onCreate
            // continues.
            mAppDataHelper.putBoolean("staticstics_tab", true);
            mAppDataHelper.putInt("current_tab", 1);

            StatisticsUtils.eventStart(this, StatisticsUtils.getTabEvent(1).id, StatisticsUtils.getTabEvent(1).label);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.i(TAG, "fail to log event");
        }
    }

    private void finishTabStatistics() {
        // -1 means nothing was recorded; the bounds check runs against Constants.mTabIdArray's
        // length before getTabEvent is called.
        int lastIndex = mAppDataHelper.getInt("current_tab", -1);
        if ((lastIndex > -1) && (lastIndex < Constants.mTabIdArray.length)) {
            StatisticsUtils.eventEnd(this, StatisticsUtils.getTabEvent(lastIndex).id, StatisticsUtils.getTabEvent(lastIndex).label);
        }

        // Cleared even when no event was ended.
        mAppDataHelper.putBoolean("staticstics_tab", false);
    }

    private void stopDownloadService() {
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans all running services for DownloadService by its fully qualified name, then stops
        // it only if it is also done.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if ("com.netease.gameforums.app.DownloadService".equals(service.service.getClassName())) {
                isServiceRunning =true;
            }
        }

        if (isServiceRunning&&DownloadService.isDone()) {
            Intent intent = new Intent(MainMineCraftActivity.this, DownloadService.class);
            stopService(intent);
        }

    }
    /*************自定义方法 end**************************************************************************/

    private void initListener(){
        // Each layout gets a touch listener built around its icon view, while clicks go to
        // onClick.
        mTitleBarLayoutAvatar.setOnTouchListener(ListenerUtils.getFilterOnTouchListener(this,mTitleBarBtnAvatar));
        mTitleBarLayoutAvatar.setOnClickListener(this);
        mTitleBarLayoutRight1.setOnTouchListener(ListenerUtils.getFilterOnTouchListener(this,mTitleBarBtnRight1));
        mTitleBarLayoutRight1.setOnClickListener(this);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // DrawerLayout keeps the main content as its first child.
                View mContent = mDrawerLayout.getChildAt(0);
                View mMenu = drawerView;
                // slideOffset runs from 0 (closed) to 1 (open). At 0.5: scale 0.5, rightScale 0.9,
                // leftScale 0.85, alpha 0.8, content shifted half the menu width. Fully open:
                // rightScale 0.8, leftScale 1, alpha 1, shifted the full menu width.
                float scale = 1 - slideOffset;
                float rightScale = 0.8f + scale * 0.2f;

                // left drawer: scale the menu in and shift/shrink the content
                if (drawerView.getTag().equals("LEFT")) {

                    float leftScale = 1 - 0.3f * scale;

                    ViewHelper.setScaleX(mMenu, leftScale);
                    ViewHelper.setScaleY(mMenu, leftScale);
                    ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
                    ViewHelper.setTranslationX(mContent,
                            mMenu.getMeasuredWidth() * (1 - scale));
                    // The pivot sits at the content's left edge and vertical centre, so it shrinks
                    // toward its left middle while moving right.
                    ViewHelper.setPivotX(mContent, 0);
                    ViewHelper.setPivotY(mContent,
                            mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, rightScale);
                    ViewHelper.setScaleY(mContent, rightScale);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });
    }





    @Override
    public void onClick(View v) {
        // Only the avatar layout has a case, and it opens the left drawer; clicks on any other
        // view do nothing.
        switch (v.getId()){
            case R.id.titlebar_rl_avatar:
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
        }
    }
}
