/*
 * Hosts the app's main screen: a tab host built from the parallel arrays in Constants, opening on
 * the tab at index 1. On a fresh launch it may forward to the message screen or the
 * manager-profile screen, as named by the "data" extra, and then runs an optional version check.
 * Tab statistics start in onCreate and end on exit, both keyed by the "current_tab" value in
 * AppDataHelper. Exiting takes two back presses within two seconds, and each onStart stops
 * DownloadService once that service reports it is done.
 */
package com.netease.gameservice.app;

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

import com.baidu.frontia.api.FrontiaStatistics;
import com.netease.gameforums.R;
import com.netease.gameservice.config.Constants;
import com.netease.gameservice.ui.activity.MyGmProfileActivity;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.ui.fragment.ServiceFragment;
import com.netease.gameservice.ui.widget.FragmentTabHost;
import com.netease.gameservice.ui.widget.GSToastBottom;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.StatisticsUtils;
import com.netease.gameservice.util.UpdateUtils;

public class MainActivity extends FragmentActivity {
	private static final String TAG = MainActivity.class.getSimpleName();

	public static final int REQUEST_CODE_SERVICE = 1;
	public static final int REQUEST_CODE_DISCOVER = 2;

	/**
	 * Intent extra key. When its value equals the simple name of MyMessageActivity or
	 * MyGmProfileActivity, that screen is opened on top of this one.
	 */
	public static final String DATA = "data";

	private FragmentTabHost mTabHost;
	/**
	 * Time of the last back press that showed the exit toast. Because it starts at 0, the first
	 * press is always more than 2000 ms later and only shows the toast.
	 */
	private long mExitTime = 0;

	private AppDataHelper mAppDataHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		init();
		initTabStatistics();
		
		Intent intent = getIntent();
		// The redirect is skipped when savedInstanceState is set, so a recreated activity (for
		// example after rotation) does not open the target screen a second time.
		if (intent != null && savedInstanceState == null) {
			String data = null;
			try {
				data = intent.getStringExtra(DATA);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// PomeloMessageReceiver sends MyGmProfileActivity's simple name here when the user is
			// not logged in. Any other value, or no value, leaves the tabs showing.
			if (data != null && data.equals(MyMessageActivity.class.getSimpleName())) {
				Intent newIntent = new Intent(this, MyMessageActivity.class);
				startActivity(newIntent);
			} else if (data != null && data.equals(MyGmProfileActivity.class.getSimpleName())) {
				Intent newIntent = new Intent(this, MyGmProfileActivity.class);
				startActivity(newIntent);
			}
		}

		// 检查新版本
		checkUpdate();
	}

	private void init() {
		mTabHost = (FragmentTabHost) findViewById(R.id.main_tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// The tab count comes from mTabClassArray, and the same index is used on mTabIdArray and
		// mTabDrawableId, so those two arrays must be at least as long.
		int count = Constants.mTabClassArray.length;

		for (int i = 0; i < count; i++) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getResources().getString(Constants.mTabIdArray[i]))
					.setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, Constants.mTabClassArray[i], null);
		}
		// Index 1 is the starting tab. initTabStatistics starts statistics event 1 and records
		// current_tab as 1 to match.
		mTabHost.setCurrentTabByTag(getResources().getString(Constants.mTabIdArray[1]));
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Compares the host's current tag with the service tab's string. When they match
				// and that fragment is resumed, the fragment refreshes its unread state.
				String lastTabId = mTabHost.getCurrentTabTag();
				if (lastTabId.equals(getString(R.string.tab_service))) {
					final ServiceFragment serviceFragment = (ServiceFragment) mTabHost.getFragment(getString(R.string.tab_service));
					if (serviceFragment != null && serviceFragment.isResumed()) {
						serviceFragment.checkUnread();
					}
				}
			}
		});
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	public View onCreateView(String name, @NonNull Context context, @NonNull AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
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
		
		// 结束后台下载的服务
		stopDownloadService();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written before calling super, so the tag is part of the bundle the framework stores.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit. A press at 10000 ms shows the toast and stores 10000; a
		// press at 11500 ms gives a gap of 1500 and exits, while a press at 12500 ms would show
		// the toast again.
		if (System.currentTimeMillis() - mExitTime > 2000L) {
			new GSToastBottom(this, "再按一次退出" + getResources().getString(R.string.app_name),
					Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			// 统计标签使用时长
			finishTabStatistics();
			// While DownloadService is still working, the activity only finishes and the process
			// stays alive. Once the service reports done, the whole process is killed.
			boolean isDone = DownloadService.isDone();

			if (!isDone) {
				saveAndExit(false);
			} else {
				saveAndExit(true);
			}

		}
	}

	private void saveAndExit(boolean isKill) {
		// Clearing isStarted makes PomeloMessageReceiver route later notification taps through
		// StartActivity.
		AppDataHelper.getInstance(this).putBoolean("isStarted", false);
		if (isKill) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		} else {
			finish();
		}
	}

	private View getTabItemView(int index) {
		// Each tab gets its own inflated view, filled with the drawable and label found at the
		// same index.
		View view = LayoutInflater.from(this).inflate(R.layout.widget_tabwidget_item_view, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tab_widget_imageview);
		iv.setImageDrawable(getResources().getDrawable(Constants.mTabDrawableId[index]));
		TextView tv = (TextView) view.findViewById(R.id.tab_widget_textview);
		tv.setText(getResources().getString(Constants.mTabIdArray[index]));
		return view;
	}

	private void checkUpdate() {
		// The flag defaults to false, so no check runs until true has been stored under
		// need_check_version.
		boolean needCheck = mAppDataHelper.getBoolean("need_check_version", false);
		if (needCheck) {
			UpdateUtils.checkVersion(MainActivity.this, false);
		}
	}

	private void initTabStatistics() {

		try {
			mAppDataHelper.putBoolean("staticstics_tab", true);
			mAppDataHelper.putInt("current_tab", 1);

			// The event is read from GameServiceApplication's list by index. A missing entry or a
			// failed cast lands in the catch and is only logged; the flags already written stay
			// set.
			StatisticsUtils.eventStart((FrontiaStatistics.Event) ((GameServiceApplication) getApplicationContext())
					.getEventList().get(1));
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.i(TAG, "fail to log event");
		}

	}

	private void finishTabStatistics() {

		// A value of -1 means no tab was recorded. The bounds check keeps the index within the
		// number of tab ids before get(lastIndex) ends the event.
		int lastIndex = mAppDataHelper.getInt("current_tab", -1);
		if (lastIndex > -1 && lastIndex < Constants.mTabIdArray.length) {
			StatisticsUtils.eventEnd((FrontiaStatistics.Event) ((GameServiceApplication) getApplicationContext())
					.getEventList().get(lastIndex));
		}
		mAppDataHelper.putBoolean("staticstics_tab", false);
	}
	
	// 停止后台下载的DownloadService
	private void stopDownloadService(){
		ActivityManager manager = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		boolean ifRunning = false;
	    // Integer.MAX_VALUE asks for every running service. The match uses the full class name
	    // taken from DownloadService itself.
	    for (ActivityManager.RunningServiceInfo serviceInfo: manager.getRunningServices(Integer.MAX_VALUE)) {
	      if (DownloadService.class.getName().equals(serviceInfo.service.getClassName())) {
	    	  ifRunning = true;
	      }
	    }
	    // A running service is stopped only after it reports done, so an unfinished download keeps
	    // going when this screen comes back to the foreground.
	    if(ifRunning && DownloadService.isDone()){
			Intent intent = new Intent(MainActivity.this, DownloadService.class);
			stopService(intent);
	    }
	}
	
}
