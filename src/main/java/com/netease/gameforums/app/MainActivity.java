/*
 * Runs the main screen as a tab bar built from parallel arrays in Constants, where each index
 * gives one tab's fragment class, title string and icon. onCreate builds the tabs and selects
 * index 1. It then records a tab statistics start, opens a message or profile screen if the
 * launching intent names one, and may run a version check. onStart stops the download service once
 * DownloadService.isDone() is true. The back key needs two presses within 2000 ms; the second ends
 * the statistics event and either finishes the activity or kills the process. Tab statistics state
 * lives in AppDataHelper under "staticstics_tab" and "current_tab".
 */
package com.netease.gameforums.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameforums.R;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.ui.activity.MyGmProfileActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.ui.fragment.ServiceFragment;
import com.netease.gameforums.ui.widget.FragmentTabHost;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StatisticsUtils;
import com.netease.gameforums.util.UpdateUtils;

public class MainActivity extends FragmentActivity{
    /*************public static constants start************************************************************************/
    public static final String DATA = "data";
    public static final int REQUEST_CODE_SERVICE = 1;
    public static final int REQUEST_CODE_DISCOVER = 2;
    /*************public static constants end**************************************************************************/

    /*************private constants start**********************************************************************/
    private static final String TAG = MainActivity.class.getSimpleName();

    /*************private constants end************************************************************************/

    /*************instance members start********************************************************************/

    /*
     *TabHost
     */
    private FragmentTabHost mTabHost;
    /**
     * Shared key/value store set in onCreate; it must be assigned before initTabStatistics and
     * checkUpdate, which both dereference it.
     */
    private AppDataHelper mAppDataHelper;


    /*************instance members end**********************************************************************/

    /*************生命周期 start*********************************************************************************/

    /*
     *生命周期：onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());

            //init tabwidget
            init();

        initTabStatistics();

        Intent i = getIntent();
        // Forwarding only happens on first creation; without the savedInstanceState check, every
        // recreation (such as after rotation) would open the target screen again.
        if (i != null && savedInstanceState == null) {
            String data = null;
            // Any exception while reading the extra is printed and leaves data null, so nothing is
            // forwarded.
            try {
                data = i.getStringExtra(DATA);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: DATA = "MyMessageActivity" starts MyMessageActivity on top of this screen;
            // any other value or a missing extra starts nothing.
            if (data != null && data.equals(MyMessageActivity.class.getSimpleName())) {
                Intent intent = new Intent(this, MyMessageActivity.class);
                startActivity(intent);
            }else if (data != null && data.equals(MyGmProfileActivity.class.getSimpleName())){
                Intent intent = new Intent(this, MyGmProfileActivity.class);
                startActivity(intent);
            }
        }



        // Runs on every creation, recreations included.
        checkUpdate();


    }



    /**
     * 初始化TabHost
     */
    private void init(){
            mTabHost = (FragmentTabHost) findViewById(R.id.main_tabhost);
            // setup has to precede every addTab call; realtabcontent is the container the tab
            // fragments are placed in.
            mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

            // The count comes from mTabClassArray, so mTabIdArray and mTabDrawableId need at least
            // as many entries at matching indices, or newTabSpec/getTabItemView throw
            // ArrayIndexOutOfBoundsException.
            final int tabWidgetCount = Constants.mTabClassArray.length;
            for (int i = 0; i < tabWidgetCount; i++) {
                // The tag is the resolved title string, and that same string later identifies the
                // tab in setCurrentTabByTag, getFragment and onSaveInstanceState.
                TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getResources().getString(Constants.mTabIdArray[i]))
                        .setIndicator(getTabItemView(i));

                mTabHost.addTab(tabSpec, Constants.mTabClassArray[i], null);

            }

        // Selects index 1, the same index initTabStatistics records; this needs at least two
        // entries in mTabIdArray.
        mTabHost.setCurrentTabByTag(getResources().getString(Constants.mTabIdArray[1]));

        // The listener is registered after the initial selection, so that selection does not
        // invoke it.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // When the callback runs, getCurrentTabTag already returns the newly selected tab,
                // which is the same as tabId.
                String lastTabId = mTabHost.getCurrentTabTag();

                if (lastTabId.equals(getString(R.string.tab_service))) {

                    ServiceFragment discoverFragment = (ServiceFragment) mTabHost.getFragment(getString(R.string.tab_service));
                    // getFragment can return null before the tab's fragment exists; checkUnread
                    // runs only on a fragment that is present and resumed.
                    if (discoverFragment != null && discoverFragment.isResumed()) {
                        discoverFragment.checkUnread();
                    }
                }
            }
        });

    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @SuppressLint("NewApi")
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
        // Runs each time the activity becomes visible, so a finished download service is stopped
        // on return to this screen.
        stopDownloadService();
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

        // Commons.sLastExitPressed is static, so presses in either main activity count. Example:
        // stored 0, press at 10000 → 10000 > 2000, so the toast shows and 10000 is stored. A press
        // at 11500 (gap 1500) exits, while a press at 12500 would show the toast again.
        if (System.currentTimeMillis() - Commons.sLastExitPressed > 2000) {
            // Toast reads "press again to exit" followed by the app name.
            GSToastBottom toast = new GSToastBottom(this, "再按一次退出" + getResources().getString(R.string.app_name), Toast.LENGTH_SHORT);
            toast.show();
            Commons.sLastExitPressed = System.currentTimeMillis();
        } else {
            // Statistics end before either exit path, because the process may be killed
            // immediately afterwards.
            finishTabStatistics();
            // While the download service is not done, the activity only finishes and the process
            // stays alive; once it is done, the process is killed.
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
        // The start status is cleared before branching, so it is written even when the process is
        // then killed.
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
        // With a null root, the layout params declared on the item layout's root are ignored.
        View view = LayoutInflater.from(this).inflate(R.layout.widget_tabwidget_item_view, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.tab_widget_imageview);
        imageView.setImageDrawable(getResources().getDrawable(Constants.mTabDrawableId[mIndex]));

        TextView textView = (TextView) view.findViewById(R.id.tab_widget_textview);
        textView.setText(getResources().getString(Constants.mTabIdArray[mIndex]));

        return view;
    }


    // 检查程序升级
    private void checkUpdate() {
        // A missing "need_check_version" key reads as false, so no check runs.
        if (mAppDataHelper.getBoolean("need_check_version", false)) {

            UpdateUtils.checkVersion(this, false);
        }
    }



    private void initTabStatistics() {
        try {
            // Marks statistics active and records index 1, matching the initially selected tab. A
            // failure here is only logged, so onCreate continues.
            mAppDataHelper.putBoolean("staticstics_tab", true);
            mAppDataHelper.putInt("current_tab", 1);

            StatisticsUtils.eventStart(this, StatisticsUtils.getTabEvent(1).id, StatisticsUtils.getTabEvent(1).label);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.i(TAG, "fail to log event");
        }
    }

    private void finishTabStatistics() {
        // -1 means nothing was recorded. The bounds check keeps getTabEvent within the tab array:
        // a stored 1 with four tabs ends tab 1's event, while a missing key gives -1 and is
        // skipped.
        int lastIndex = mAppDataHelper.getInt("current_tab", -1);
        if ((lastIndex > -1) && (lastIndex < Constants.mTabIdArray.length)) {
            StatisticsUtils.eventEnd(this, StatisticsUtils.getTabEvent(lastIndex).id, StatisticsUtils.getTabEvent(lastIndex).label);
        }

        // The flag is cleared even when no event was ended.
        mAppDataHelper.putBoolean("staticstics_tab", false);
    }

    private void stopDownloadService() {
        boolean isServiceRunning = false;
        // Integer.MAX_VALUE asks for every running service; the download service is matched by its
        // fully qualified class name.
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if ("com.netease.gameforums.app.DownloadService".equals(service.service.getClassName())) {
                isServiceRunning =true;
            }
        }

        // Stops the service only if it is running and reports it is done.
        if (isServiceRunning&&DownloadService.isDone()) {
            Intent intent = new Intent(MainActivity.this, DownloadService.class);
            stopService(intent);
        }

    }


    /*************自定义方法 end**************************************************************************/



}
