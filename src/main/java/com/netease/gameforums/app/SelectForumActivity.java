/*
 * Shows the forum-selection pager only when a prior initialisation succeeded and a comma-separated
 * list of forum ids is stored. Otherwise it shows a network-failure message in the loading widget.
 * Depending on how many ids there are, one or two SelectForumWidget pages are placed in a vertical
 * pager. The widget callbacks open either the main forum or the "more" screen, and both finish
 * this activity. Back exits the app.
 */
package com.netease.gameforums.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.netease.gameforums.R;
import com.netease.gameforums.third.verticalviewpager.PagerAdapter;
import com.netease.gameforums.third.verticalviewpager.VerticalViewPager;
import com.netease.gameforums.ui.activity.ForumMoreStartActivity;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.SelectForumWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据临时数据是否存在判断是否显示的activity
 */
public class SelectForumActivity extends Activity implements
        SelectForumWidget.OnLoadConfigListener, SelectForumWidget.OnMoreClickListener {
    private final String TAG = SelectForumActivity.class.getSimpleName();

    private VerticalViewPager mVerticalViewPager;
    private List<View> mViewList;
    private VerticalPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_forum);

        String forumIds = AppDataHelper.getInstance(this.getApplicationContext()).getString("forum_dingzhi_game_ids", null);
        // 从临时数据中尝试拿去得到配置数据             初始化没成功                          没有数据（没有选择直接重启了）
        if (!AppDataHelper.getInstance(this.getApplicationContext()).getBoolean("first_init_success", false) || forumIds == null || forumIds.isEmpty()) {
            findViewById(R.id.vertical_viewpager).setVisibility(View.GONE);
            LoadingWidget loadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
            loadingWidget.setVisibility(View.VISIBLE);
            loadingWidget.showEmptyLayout("初始化失败，请确认网络后重启");
            loadingWidget.setStateImageResource(R.drawable.loading_fail);
        } else {
            initView();
            initData();
            initListener();
        }
    }

    private void initView() {
        mVerticalViewPager = (VerticalViewPager) findViewById(R.id.vertical_viewpager);
    }

    private void initData() {
        mViewList = new ArrayList<>();
        //读取全部的数据，切割后（逗号为分割子），一次读取的个数是10个，则先用第一页，第一页选择后再进行滑动
        String[] forumList = AppDataHelper.getInstance(this.getApplicationContext()).getString("forum_dingzhi_game_ids", null).split(",");
        if (forumList.length > 0 && forumList.length <= 10) {
            SelectForumWidget widget = new SelectForumWidget(this, 1);
            widget.setOnLoadConfigListener(this);
            widget.setOnMoreClickListener(this);
            mViewList.add(widget);
        } else if (forumList.length > 10) {//大于十个的时候，显示两页,且有滑动屏幕的动画
            SelectForumWidget widget = new SelectForumWidget(this, 0);
            widget.setOnLoadConfigListener(this);
            widget.setOnMoreClickListener(this);
            mViewList.add(widget);
            SelectForumWidget widget2 = new SelectForumWidget(this, 1);
            widget2.setOnLoadConfigListener(this);
            widget2.setOnMoreClickListener(this);
            mViewList.add(widget2);
        }
        //设置Adaper
        mAdapter = new VerticalPagerAdapter(mViewList);
        mVerticalViewPager.setAdapter(mAdapter);

    }

    private void initListener() {
    }

    /**
     * Pages are the prebuilt widgets from mViewList. They are attached when instantiated and
     * detached when destroyed, never recreated.
     */
    private class VerticalPagerAdapter extends PagerAdapter {


        //每一页对应的View
        private List<View> mDataList;

        public VerticalPagerAdapter(List<View> dataList) {
            mDataList = dataList;
        }


        //页面数
        @Override
        public int getCount() {
            return mDataList.size();
        }

        //判断传进来的view与显示view时候一致
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast assumes the adapter is only ever attached to a VerticalViewPager.
            VerticalViewPager viewPager = (VerticalViewPager) container;
            View view = mDataList.get(position);
            viewPager.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }


    //Widget的完成回调，应该是在选择快捷入口后回调
    @Override
    public void onFinish() {
        // Called by a widget once loading or selection completes, and leaves for the main forum.
        goToMainForum();
    }

    //更多的点击事件
    @Override
    public void onClick() {
        onMoreClick();
    }

    //When the user has chosen the forum.the program will jump to the MainForum Activity.
    private void goToMainForum() {
        Intent intent = new Intent(this, MainForumActivity.class);
        startActivity(intent);
        finish();
    }

    private void onMoreClick() {
        Intent intent = new Intent(this, ForumMoreStartActivity.class);
        startActivity(intent);
        // Finishing removes the selection screen from the back stack, so back from the next screen
        // does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the whole app instead of returning to any earlier activity.
        Commons.exitApp(this);
    }

}
