/*
 * Shows a game's guide articles as one swipeable page per tag. init reads the tag ids and names
 * for the game name and sort type passed in the Intent from the local tag_list table, ordered by
 * id, then builds one TabHost tab and one NewsListView page per tag. The tabs carry only
 * indicators; the real content lives in the ViewPager, and two listeners keep them in sync. A
 * swipe selects the matching tab, and a tab change moves the pager, scrolls the tab strip to that
 * tab and refreshes its list.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameservice.app.BaseActivity;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.NewsListView;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * 游戏攻略Activity
 */
public class GameGuidanceActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "GameGuidanceActivity";
    private ViewPager mTabContentPager;
    private TabHost mTabHost;
    private TabWidget mTabWidget;
    private HorizontalScrollView mScrollView;
    private GameItem mGameItem;
    /**
     * Matched against the tag_list "sort" column and passed to each NewsListView.
     */
    private String mTagType; // 从上一个Activity传入
    private List<View> mViews;
    /**
     * Tag id to tag name, ids stored as decimal strings.
     */
    private HashMap<String, String> mTagMap; // 数据库中tag的id和name的map
    /**
     * Page index i in the pager matches tab i and mTagList.get(i), since all three are filled in
     * this order.
     */
    private ArrayList<String> mTagList; // 按id排序获得的tag id顺序列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_guidance_layout);
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup must run before tabs are added, as the TabHost here comes from a layout rather
        // than a TabActivity.
        mTabHost.setup();
        mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
        // Keeps up to three pages on each side of the current one attached, so nearby tab lists
        // are not torn down on every swipe.
        mTabContentPager.setOffscreenPageLimit(3);
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        mScrollView = (HorizontalScrollView) findViewById(R.id.tab_widget_scroller);

        Intent intent = getIntent();
        if (intent != null) {
            // A failure is only logged; init still runs and reads mGameItem.name.
            try {
                mGameItem = intent.getParcelableExtra("game_item");
                mTagType = intent.getStringExtra("tag_type");
                ((TextView) findViewById(R.id.titlebar_title)).setText(intent
                        .getStringExtra("title"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    private void init() {

        SQLiteDatabase db = DBHelper.getDatabase(GameGuidanceActivity.this);
        // Distinct id/name pairs for this game name and sort type, in ascending id order; that
        // order fixes the tab order.
        Cursor cursor = db.query(true, " `tag_list` ", new String[] {
                "id", "tag_name" }, "game_name=? and sort=?",
                new String[] { mGameItem.name, mTagType }, null, null, "id ASC", null);
        mTagMap = new HashMap<String, String>();
        mTagList = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Ids are read as ints and turned into strings to serve as tab tags and map keys.
            String tagId = Integer.toString(cursor.getInt(0));
            String tagName = cursor.getString(1);
            mTagMap.put(tagId, tagName);
            mTagList.add(tagId);
        }
        cursor.close();
        if (mTagList.size() != 0) {
            mViews = new ArrayList<View>();
            for (String itemKey : mTagList) {
                TextView indicator = (TextView) LayoutInflater.from(GameGuidanceActivity.this)
                            .inflate(R.layout.game_guidance_tabwidget_item_view, mTabWidget, false);
                indicator.setText(mTagMap.get(itemKey));
                // Every tab points at the same blank view, since the page for a tab comes from the
                // ViewPager.
                mTabHost.addTab(mTabHost.newTabSpec(itemKey)
                            .setIndicator(indicator).setContent(R.id.blank_view));

                NewsListView tabView = new NewsListView(this);
                tabView.setBannerEnabled(false);
                LogHelper.d(TAG, mTagType);
                tabView.hideGameNameTv(true);
                // Each page is bound to its tag id, the game's numeric id and the sort type.
                tabView.initWithTagAndTypeAndGame(itemKey, Integer.toString(mGameItem.id), mTagType);

                mViews.add(tabView);
            }
            mTabContentPager.setAdapter(new TabAdapter(mViews));

            mTabContentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Selecting the tab fires onTabChanged, which moves the pager to the page
                    // already showing and refreshes it.
                    mTabHost.setCurrentTab(position);
                }
            });

            // The tab-change listener is set only later, so the first page is loaded here
            // directly, ignoring its refresh time.
            mTabHost.setCurrentTab(0);
            ((NewsListView) mViews.get(0)).refreshDataIgnoreTime();
        }

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tagId) {
                // Linear search from tab tag to page index; the first match wins.
                for (int i = 0; i < mTagList.size(); i++) {
                    if (tagId.equals(mTagList.get(i))) {
                        mTabContentPager.setCurrentItem(i, false);
                        // Scrolls the strip so the chosen tab's left edge sits at the start of the
                        // visible area.
                        mScrollView.smoothScrollTo(mTabWidget.getChildAt(i).getLeft(), 0);
                        if (mViews.size() > 0 && i < mViews.size()) {
                            ((NewsListView) mViews.get(i)).refreshData();
                            LogHelper.i(TAG, "GameGuidance tab " + i);
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Serves the prebuilt list of views instead of creating pages, so a page removed in
     * destroyItem is added back later with its state intact.
     */
    private class TabAdapter extends PagerAdapter {

        private List<View> mViews;

        private TabAdapter(List<View> views) {
            super();
            mViews = views;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Identity check works because instantiateItem returns the view itself as the page
            // key.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager vp = (ViewPager) container;
            vp.addView(mViews.get(position));
            LogHelper.i(TAG, "add view at position : " + position);
            return mViews.get(position);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        }
    }

    /**
     * Even share of the screen width, with integer division, e.g. 1080px and 4 tabs gives 270px; a
     * tnum of 0 throws ArithmeticException.
     */
    private int getTabWidth(int tnum) {
        @SuppressWarnings("deprecation")
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        LogHelper.i(TAG, "screen width " + screenWidth);
        return screenWidth / tnum;
    }
}
