/*
 * Builds a three-tab news page whose NewsListView pages, all with banners, are each bound to a tag
 * id looked up in the local tag_list table by the tab's name alone, with no selected game
 * involved. A TabHost strip and a swipeable pager are kept in step, and every tab change from
 * either side moves the pager and refreshes that page. When first initialisation has not succeeded
 * it returns an error page and builds no tabs.
 */
package com.netease.gameforums.ui.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.model.TabItem;
import com.netease.gameforums.ui.widget.CompatibleViewPager;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.NewsListView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.DBHelper;

import java.util.ArrayList;
import java.util.List;

/*
* 主页新闻标签页
* */
public class NewsFragment1 extends Fragment{
    protected static final String TAG = "NewsFragment";
    private TabHost mTabhost;
    private ArrayList<TabItem> mTabList;
    private CompatibleViewPager mTabContentPager;
    private View mFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 首次初始化失败时显示错误页

        if (!AppDataHelper.getInstance (getActivity()).getBoolean ("first_init_success", false)) {
            View view = inflater.inflate(R.layout.main_init_fail_view, container, false);
            LoadingWidget linearLayout = (LoadingWidget) view.findViewById(R.id.main_init_fail_view);
            linearLayout.setStateImageResource(R.drawable.loading_fail);
            linearLayout.hideLoadingImage();
            linearLayout.showStateImage();
            linearLayout.setText("网络出错啦，请确认网络正常后重启应用~");
            view.findViewById(R.id.titlebar_back_btn1).setVisibility(View.INVISIBLE);
            TextView tview = (TextView)view.findViewById(R.id.titlebar_title);
            tview.setText("资讯");
            return view;
        }

        mFragmentView = inflater.inflate(R.layout.news_fragment_layout, container, false);
        mTabhost = (TabHost) mFragmentView.findViewById(R.id.tabhost);
        mTabContentPager = (CompatibleViewPager) mFragmentView.findViewById(R.id.tab_content_pager);
        mTabhost.setup();
        // Two pages on each side stay attached, so with three tabs every page stays attached at
        // once.
        mTabContentPager.setOffscreenPageLimit(2);
        initTabs();
        return mFragmentView;
    }

    private void initTabs() {
        SQLiteDatabase database = DBHelper.getDatabase(getActivity());
        // Each name serves as the tab tag, the indicator label and the tag_list key at once.
        String[] tabNames = new String[]{"精选","手游","端游"};
        int[] tabSelectors = new int[]{
                R.drawable.news_tab_jingxuan_selector,
                R.drawable.news_tab_shouyou_selector,
                R.drawable.news_tab_duanyou_selector
        };
        mTabList = new ArrayList<>();
        for (int i = 0; i < tabNames.length; ++i) {
            //添加内容视图
            NewsListView tabView = new NewsListView(getActivity());
            // Every tab here shows a banner, not only the first.
            tabView.setBannerEnabled(true);

            Cursor cursor = database.query(" `tag_list` ", new String[]{"id"}, "tag_name=?", new String[]{tabNames[i]}, null, null, null);
            // Only the first row is used; without one the error is logged and the page is left
            // uninitialised.
            if (cursor.moveToNext()) {
                tabView.initWithTagAndType(Integer.toString(cursor.getInt(0)), "首页");
            } else {
                Log.e(TAG, "fail to load tabView");
            }
            // Closed on both branches, within each iteration.
            cursor.close();
            //添加tabspec
            mTabList.add(new TabItem(tabNames[i], tabView, tabSelectors[i]));
            //添加指示器
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.news_tab_item_view, null);
            ((TextView) v.findViewById(R.id.tab_label)).setText(tabNames[i]);
            // The TabHost content is a blank placeholder; the pages live in the pager.
            mTabhost.addTab(mTabhost.newTabSpec(tabNames[i]).setIndicator(v).setContent(R.id.blank_view));
        }

        mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                for (int i = 0; i < mTabList.size(); ++i) {
                    // Tags in mTabList match the TabHost tags, giving the pager index; the loop
                    // returns at the first match.
                    if (tabId.equals(mTabList.get(i).tabTag)) {
                        mTabContentPager.setCurrentItem(i, false);
                        ((NewsListView) mTabList.get(i).tabView).refreshData();
                        return;
                    }
                }
            }
        });
        mTabContentPager.setAdapter(new TabAdapter(mTabList));
        mTabContentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe selects the matching tab, and its listener then refreshes the page.
                mTabhost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The first page is refreshed directly rather than through the tab-change listener.
        mTabhost.setCurrentTab(0);
        ((NewsListView) mTabList.get(0).tabView).refreshData();
    }

    //标签内容页适配器，每页直接使用对应的视图
    private class TabAdapter extends PagerAdapter {
        private List<TabItem> mList;
        /**
         * Shares mTabList, so pager positions equal tab indices.
         */
        private TabAdapter(List<TabItem> list) {
            mList = list;
        }
        @Override
        public int getCount() {
            return mList.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the view only; the same NewsListView is re-added later with its state.
            container.removeView(mList.get(position).tabView);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(mList.get(position).tabView);
            return mList.get(position).tabView;
        }
    }
}
