/*
 * Shows the news tab page as a TabHost strip kept in step with a swipeable pager of four
 * NewsListView pages, each bound to a tag id read from the local tag_list table and to the
 * selected game. When first initialisation has not succeeded it returns an error page instead and
 * builds nothing. Tab changes from the strip or from a swipe both end in the tab-change listener,
 * which moves the pager and refreshes that page. When the fragment is shown again with a different
 * selected game, every page is flagged so its next visit reloads for the new game ignoring cached
 * timing, and the visible page reloads at once.
 */
package com.netease.gameforums.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.model.TabItem;
import com.netease.gameforums.ui.activity.SelectGameActivity;
import com.netease.gameforums.ui.widget.CompatibleViewPager;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.NewsListView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/*
* 主页新闻标签页
* */
public class NewsFragment extends Fragment {
    protected static final String TAG = "NewsFragment";
    private TabHost mTabhost;
    private ArrayList<TabItem> mTabList;
    private CompatibleViewPager mTabContentPager;
    private GameItem mGameItem;
    /**
     * Set true by initTabs and cleared by the next hide, so the first show after creation skips
     * the game-change check.
     */
    private boolean mIsFirst;
    private View mFragmentView;
    private String[] mTabNames;
    /**
     * One flag per tab, index-aligned with mTabNames; set when the game changes and cleared once
     * that tab has reloaded for the new game.
     */
    private boolean[] mIsSwitched;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 首次初始化失败时显示错误页

        if (!AppDataHelper.getInstance(getActivity()).getBoolean("first_init_success", false)) {
            // Error branch: none of the fields are set on this path.
            View view = inflater.inflate(R.layout.main_init_fail_view, container, false);
            LoadingWidget linearLayout = (LoadingWidget) view.findViewById(R.id.main_init_fail_view);
            linearLayout.setStateImageResource(R.drawable.loading_fail);
            linearLayout.hideLoadingImage();
            linearLayout.showStateImage();
            linearLayout.setText("网络出错啦，请确认网络正常后重启应用~");
            view.findViewById(R.id.titlebar_back_btn).setVisibility(View.INVISIBLE);
            TextView tview = (TextView)view.findViewById (R.id.titlebar_title);
            tview.setText("推荐");
            return view;
        }

        mFragmentView = inflater.inflate(R.layout.news_fragment_layout, container, false);
        mTabhost = (TabHost) mFragmentView.findViewById(R.id.tabhost);
        mTabContentPager = (CompatibleViewPager) mFragmentView.findViewById(R.id.tab_content_pager);
        mTabhost.setup();

        // Keeps up to two pages on each side of the current one attached, so at tab 0 three of the
        // four pages stay attached and at tabs 1 and 2 all four do.
        mTabContentPager.setOffscreenPageLimit(2);

        mIsFirst = false;
        // Four flags to match the four tab names below; the two arrays must keep the same length.
        mIsSwitched = new boolean[]{false, false, false, false};
        // These names serve both as the tab tags and as the tag_name keys looked up in tag_list.
        mTabNames = new String[]{
                "精选",
                "新闻公告",
                "攻略",
                "娱乐汇总"};
        initTabs();
        return mFragmentView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // If the first call is a show, this returns before mIsFirst is reset, so it stays true
            // until the next hide.
            if (mIsFirst) {
                //如果是第一次，不需要切换
                return;
            }
            GameItem gameItem = Commons.getSelectedGameItem(getActivity());
            // Nothing happens if either game is unknown or the id is unchanged.
            if (gameItem != null && mGameItem != null && mGameItem.id != gameItem.id) {
                //游戏Id发生变化了,刷新所有不用缓存
                for (int i = 0; i < mIsSwitched.length; i++) {
                    mIsSwitched[i] = true;
                }
                mGameItem = gameItem;
                // Tab tags equal mTabNames, so this finds the visible tab's index. Example: the
                // game id goes from 3 to 7 while "攻略" is showing; all four flags become true,
                // index 2 reloads now for game 7 and its flag is cleared, and the other three
                // reload when next selected.
                for (int i = 0; i < mTabNames.length; i++) {
                    if (mTabNames[i].equals(mTabhost.getCurrentTabTag())) {
                        ((NewsListView) mTabList.get(i).tabView)
                                .refreshDataIgnoreTime(Integer.toString(mGameItem.id),
                                        getTagId(i));
                        mIsSwitched[i] = false;
                    }
                }
            }
        }
        // Also reached for hides, so any hide clears the first-time flag.
        mIsFirst = false;
        super.onHiddenChanged(hidden);
    }

    private void initTabs() {
        //mTabNames定义了初始化的tab名
        //mGameItem是当前选择的游戏
        mGameItem = Commons.getSelectedGameItem(getActivity());
        // Opens game selection and returns without building the tabs.
        if (mGameItem == null) {
            Intent intent = new Intent(getActivity(), SelectGameActivity.class);
            getActivity().startActivity(intent);
            return;
        }
        // cursor is reset to null after each use, so tab 2, which runs no query, takes the else
        // branch below.
        SQLiteDatabase database = DBHelper.getDatabase(getActivity());
        Cursor cursor = null;
        int[] tabSelectors = new int[]{
                R.drawable.news_tab_jingxuan_selector,
                R.drawable.news_tab_shouyou_selector,
                R.drawable.news_tab_duanyou_selector,
                R.drawable.news_tab_quanbu_selector
        };
        // Short labels shown on the indicators; the tab tags remain the longer mTabNames.
        String[] tabStrs = new String[]{"头条", "新闻", "攻略", "娱乐"};
        mTabList = new ArrayList<>();
        for (int i = 0; i < mTabNames.length; ++i) {
            //添加内容视图
            NewsListView tabView = new NewsListView(getActivity());
            if (i == 0) {
                tabView.setBannerEnabled(true);
            }
            switch (i) {
                case 0:
                    // Tab 0 is matched by tag name only, while tabs 1 and 3 also need the selected
                    // game's name.
                    cursor = database.query(" `tag_list` ", new String[]{"id"}, "tag_name=?", new String[]{mTabNames[i]}, null, null, null);
                    break;
                case 1:
                case 3:
                    cursor = database.query(" `tag_list` ", new String[]{"id"}, "tag_name=? and game_name=?", new String[]{mTabNames[i], mGameItem.name}, null, null, null);
                    break;
            }
            // Only the first matching row is used.
            if (cursor != null && cursor.moveToNext()) {
                LogHelper.i(TAG, Integer.toString(cursor.getInt(0)));
                switch (i) {
                    case 0:
                        tabView.initWithTagAndTypeAndGame(Integer.toString(cursor.getInt(0)), Integer.toString(mGameItem.id), "首页");
                        break;
                    case 1:
                        tabView.initWithTagAndTypeAndGame(Integer.toString(cursor.getInt(0)), Integer.toString(mGameItem.id),
                                "新闻");
                        break;
                    case 3:
                        tabView.initWithTagAndTypeAndGame(Integer.toString(cursor.getInt(0)), Integer.toString(mGameItem.id),
                                "新闻");
                        break;
                }
                cursor.close();
                cursor = null;
            } else {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                // With no matching row the page falls back to tag id -1 for the selected game.
                tabView.initWithTagAndTypeAndGame(Integer.toString(-1), Integer.toString(mGameItem.id), "新闻");
            }

            // Tab 2 is then initialised again by game id alone, on top of the -1 fallback above.
            if (i == 2) {
                //游戏攻略比较特殊 传游戏id就可以了
                tabView.initWithGameAndType(Integer.toString(mGameItem.id), "攻略");
            }
            //添加tabspec
            mTabList.add(new TabItem(mTabNames[i], tabView, tabSelectors[i]));
            //添加指示器
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.news_tab_item_view, null);
            ((TextView) v.findViewById(R.id.tab_label)).setText(tabStrs[i]);
            // The TabHost content is a blank placeholder; the pager shows the actual page.
            mTabhost.addTab(mTabhost.newTabSpec(mTabNames[i]).setIndicator(v).setContent(R.id.blank_view));

            // Set inside the loop, so it is true once any tab has been built.
            mIsFirst = true;
        }

        mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                for (int i = 0; i < mTabList.size(); ++i) {
                    // mTabList entries carry the same tags as the TabHost, which maps the tag back
                    // to a pager index.
                    if (!tabId.equals(mTabList.get(i).tabTag)) {
                        continue;
                    }
                    // Passing false skips the page animation when a tab is tapped.
                    mTabContentPager.setCurrentItem(i, false);
                    // A flagged tab reloads with the current game and a freshly looked-up tag id;
                    // otherwise it gets a plain refresh.
                    if (mIsSwitched[i]) {
                        ((NewsListView) mTabList.get(i).tabView)
                                .refreshDataIgnoreTime(Integer.toString(mGameItem.id), getTagId(i));
                        mIsSwitched[i] = false;
                    } else {
                        ((NewsListView) mTabList.get(i).tabView).refreshData();
                    }
                    break;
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
                // A swipe selects the matching tab, whose listener then refreshes the page, so
                // both paths load data in one place.
                mTabhost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    mTabContentPager.getCurrentItem();
                }
            }
        });

        // The first page's data is loaded directly below rather than relying on the tab-change
        // listener.
        mTabhost.setCurrentTab(0);
        ((NewsListView) mTabList.get(0).tabView).refreshData();
    }

    //选择tagid，用于切换游戏
    private String getTagId(int index) {
        // Runs the same tag_list lookups as initTabs for one index, using the current mGameItem.
        SQLiteDatabase database = DBHelper.getDatabase(getActivity());
        Cursor cursor = null;
        // Stays null for index 2, which has no query, and when no row matches.
        String tagIdStr = null;
        switch (index) {
            case 0:
                cursor = database.query(" `tag_list` ", new String[]{"id"}, "tag_name=?", new String[]{
                        mTabNames[index]}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    tagIdStr = Integer.toString(cursor.getInt(0));
                }
                break;
            case 1:
            case 3:
                cursor = database.query(" `tag_list` ", new String[]{"id"}, "tag_name=? and game_name=?", new String[]{mTabNames[index], mGameItem.name}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    tagIdStr = Integer.toString(cursor.getInt(0));
                }
                break;
        }

        if (cursor != null) {
            cursor.close();
        }
        return tagIdStr;
    }

    //标签内容页适配器，每页直接使用对应的视图
    private class TabAdapter extends PagerAdapter {
        private List<TabItem> mList;

        /**
         * Holds the same list as mTabList, so pager positions equal tab indices.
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
            // Each page uses its view itself as the key, so identity is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the NewsListView stays in the list and is re-added with its
            // state when the page comes back.
            container.removeView(mList.get(position).tabView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(mList.get(position).tabView);
            return mList.get(position).tabView;
        }
    }
}
