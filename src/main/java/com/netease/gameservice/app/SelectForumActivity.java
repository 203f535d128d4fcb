/*
 * Start screen for choosing forums, shown as pages of a vertical pager. Pages are built only when
 * first-time setup succeeded and a list of forum ids is stored; otherwise an error message appears
 * in the loading widget. Each page calls back through two listener methods, which open either the
 * main forum or the more-forums screen and then close this one. Two back presses within two
 * seconds kill the process.
 */
package com.netease.gameservice.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.netease.gameforums.R;
import com.netease.gameservice.third.verticalviewpager.PagerAdapter;
import com.netease.gameservice.third.verticalviewpager.VerticalViewPager;
import com.netease.gameservice.ui.activity.ForumMoreStartActivity;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.SelectForumWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectForumActivity extends BaseActivityNoSwipe implements SelectForumWidget.OnLoadConfigListener,
		SelectForumWidget.OnMoreClickListener{
	private final String TAG = SelectForumActivity.class.getSimpleName();
	
	private VerticalViewPager mVerticalViewPager;
	private VerticalPagerAdapter mAdapter;
	private List<View> mViewList;
    private long mExitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_forum);

		String forum_ids = AppDataHelper.getInstance(getApplicationContext()).getString("forum_dingzhi_game_ids", null);
		// Both conditions must hold. A failed first init, or a missing or empty id string, shows
		// the error state and leaves the pager fields unset.
		if (AppDataHelper.getInstance(getApplicationContext()).getBoolean("first_init_success", false) && forum_ids!=null && !forum_ids.isEmpty())
		{
			initView();
			initData();
			initListener();
		}
		else
		{
			findViewById(R.id.vertical_viewpager).setVisibility(View.GONE);
			LoadingWidget loadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
			loadingWidget.setVisibility(View.VISIBLE);
			String text = "初始化失败，请确认网络后重启";
			loadingWidget.showEmptyLayout(text);
			loadingWidget.setStateImageResource(R.drawable.loading_fail);
		}
	}
	
	private void initView()
	{
		mVerticalViewPager = (VerticalViewPager) findViewById(R.id.vertical_viewpager);
	}
	
	private void initData()
	{
		mViewList = new ArrayList<View>();
		String forum_ids = AppDataHelper.getInstance(getApplicationContext()).getString("forum_dingzhi_game_ids", null);
		// The id string is split on commas. "3,5,7" gives three ids and one page of type 1; eleven
		// ids give two pages, of types 0 and then 1. A string of only commas splits to no ids,
		// which leaves the list and the pager empty.
		String[] id_arr = forum_ids.split(",");
		
		if (id_arr.length > 0 && id_arr.length <= 10) {
			SelectForumWidget selectForumWidget = new SelectForumWidget(this, 1);
			selectForumWidget.setOnLoadConfigListener(this);
			selectForumWidget.setOnMoreClickListener(this);
			mViewList.add(selectForumWidget);
		} else if (id_arr.length > 10) {
			SelectForumWidget selectForumWidget0 = new SelectForumWidget(this, 0);
			selectForumWidget0.setOnLoadConfigListener(this);
			selectForumWidget0.setOnMoreClickListener(this);
			mViewList.add(selectForumWidget0);

			SelectForumWidget selectForumWidget1 = new SelectForumWidget(this, 1);
			selectForumWidget1.setOnLoadConfigListener(this);
			selectForumWidget1.setOnMoreClickListener(this);
			mViewList.add(selectForumWidget1);
		}

		mAdapter = new VerticalPagerAdapter(mViewList);
		mVerticalViewPager.setAdapter(mAdapter);
	}
	
	private void initListener() {

	}

	/**
	 * Invoked through OnLoadConfigListener; opens MainForumActivity and finishes this activity.
	 */
	@Override
	public void onFinish() {
		goToMainForum();
	}

	@Override
	public void onClick() {
		onMoreClick();
	}

	private void goToMainForum() {
		Intent intent = new Intent(this,
				MainForumActivity.class);
		this.startActivity(intent);
		this.finish();
	}

	private void onMoreClick() {
		Intent intent = new Intent(this,
				ForumMoreStartActivity.class);
		this.startActivity(intent);
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Uses the same two-press rule as the main screen. The second press clears isStarted and
		// then kills the process instead of only finishing.
		if (System.currentTimeMillis() - mExitTime > 2000L) {
			ToastUtils.showShort(SelectForumActivity.this, "再按一次退出" + this.getResources().getString(R.string.app_name));
			mExitTime = System.currentTimeMillis();
		} else {
			AppDataHelper.getInstance(SelectForumActivity.this).putBoolean("isStarted",
					false);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);

		}
	}
	
	/**
	 * Serves the prebuilt views in mDataList. Each page is the list's own view instance, which
	 * also serves as its key.
	 */
	private class VerticalPagerAdapter extends PagerAdapter{
		private List<View> mDataList;
		
		public VerticalPagerAdapter(List<View> dataList) {
			this.mDataList = dataList;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The container is cast to VerticalViewPager, so this adapter works only with that
			// pager.
			VerticalViewPager pager = (VerticalViewPager)container;
			final View view = mDataList.get(position);  
			pager.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from the container, but the view stays in mDataList, so the same
			// instance is added again if the page is instantiated again.
			container.removeView((View)object);
		}
		
	}
	
}
