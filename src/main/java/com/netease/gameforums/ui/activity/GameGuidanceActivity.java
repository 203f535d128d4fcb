/*
 * Shows a game's guide news split into tag tabs, with one NewsListView page per tag. init reads
 * the tags for the game name and tag type from the local tag_list table, then builds a TabHost tab
 * and a ViewPager page for each tag, keyed by tag id. The two widgets are kept in step: swiping a
 * page selects the matching tab, and a tab change moves the pager, scrolls the tab strip to that
 * tab and refreshes its list. init reads mGameItem.name and mTagType, so onCreate sets them from
 * the Intent first.
 */
package com.netease.gameforums.ui.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.widget.NewsListView;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameGuidanceActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "GameGuidanceActivity";
	/**
	 * Tag type from the Intent; it filters the tag_list query, is passed to each NewsListView and
	 * is sent to search as news_type.
	 */
	private String mTagType;
	/**
	 * Maps tag id to tag name and is used only to label the tabs.
	 */
	private HashMap<String, String> mTagMap;
    /**
     * Tag ids in query order (id ascending); index i is the same tag in the TabHost, in the pager
     * and in mViews.
     */
    private ArrayList<String> mTagList;
    /**
     * One NewsListView per tag, in mTagList order; the same list object is handed to TabAdapter.
     */
    private List<View> mViews;
    
    private TabHost mTabHost; 
    private ViewPager mTabContentPager;
    private TabWidget mTabWidget;
    private HorizontalScrollView mScrollView;
    private GameItem mGameItem;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_guidance_layout);
		Commons.setBottomMargin(this); //设置底部margin
		setStatusBar(findViewById(R.id.common_titlebar));
		
		LinearLayout backBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);
		backBtn.setOnClickListener(this);
		
		findViewById(R.id.titlebar_right_2).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.titlebar_right_2_image)).setBackgroundResource(R.drawable.btn_search_white);
		findViewById(R.id.titlebar_right_2).setOnClickListener(this);
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
        // Keeps up to three pages on each side of the current one attached, so with few tags,
        // pages are not destroyed when swiped away.
        mTabContentPager.setOffscreenPageLimit(3);
		
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        mScrollView = (HorizontalScrollView) findViewById(R.id.tab_widget_scroller);
		
		Intent intent = getIntent();
		if(intent != null)
		{
			try {
				mGameItem = intent.getParcelableExtra("game_item");
				mTagType = intent.getStringExtra("tag_type");
				TextView gameNameTextView = (TextView) findViewById(R.id.titlebar_title);
				gameNameTextView.setText(intent.getStringExtra("title"));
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
	
	private void init() {
		//load tag from tag_list table
		SQLiteDatabase db = DBHelper.getDatabase(this);
		// Runs a distinct query on tag_list for rows whose game_name and sort match, sorted by id
		// ascending; ids are read as int and kept as strings to serve as tab tags.
		Cursor query = db.query(true, " `tag_list` ", new String[]{"id", "tag_name"}
				,"game_name=? and sort=?", 
				new String[]{mGameItem.name, mTagType}, null, null, "id ASC", null);
		
		mTagMap = new HashMap<String, String>();
		mTagList = new ArrayList<String>();
        while(query.moveToNext()){  
            String id = Integer.toString(query.getInt(0));
            String tagName = query.getString(1);
            mTagMap.put(id, tagName);
            mTagList.add(id);
        }  
        query.close();
        
        // With no tags, no tab, page or adapter is created, but the tab-change listener below is
        // still set.
        if (mTagList.size() != 0) {
		mViews = new ArrayList<View>();
		for (String key : mTagList) {
			//将tab hook到中间的空布局中
            View blankView = LayoutInflater.from(this).inflate(R.layout.forum_tab_item_layout, null);
            ((TextView)blankView.findViewById(R.id.tab_label)).setText(mTagMap.get(key));
            // The tab content is a shared blank view, and the real content lives in the pager.
            TabHost.TabSpec tab = mTabHost.newTabSpec(key).setIndicator(blankView).setContent(R.id.blank_view);
            mTabHost.addTab(tab);
            NewsListView view = new NewsListView(this);
            view.setBannerEnabled(false);
			LogHelper.d(TAG, mTagType);
			//把标题去掉
			view.hideGameNameTv(true);
            // Each list is bound to its tag id, the game id as a string and the tag type.
            view.initWithTagAndTypeAndGame(key, Integer.toString(mGameItem.id), mTagType);
            mViews.add(view);
		}

		mTabContentPager.setAdapter(new TabAdapter(mViews));
        // A page swipe selects the tab; the tab-change listener then moves the pager to the same
        // index.
        mTabContentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
            	mTabHost.setCurrentTab(arg0);
            }
        });

		// The first page is loaded here with refreshDataIgnoreTime because the tab-change listener
		// is registered only after this call, so selecting tab 0 does not reach it.
		mTabHost.setCurrentTab(0);
		((NewsListView)mViews.get(0)).refreshDataIgnoreTime();
        }

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Finds the selected tag id's index by a linear scan; for example, ids
				// ["5","7","9"] and tab "7" give index 1, which then drives the pager, the scroll
				// position and the refresh.
				for (int i = 0; i < mTagList.size(); i++) {
					if (tabId.equals(mTagList.get(i))) {

						mTabContentPager.setCurrentItem(i, false);

						// Scrolls the strip so the chosen tab's left edge sits at the start of the
						// visible area.
						mScrollView.smoothScrollTo(mTabWidget.getChildAt(i).getLeft(), 0);

						// Later selections use refreshData rather than the refreshDataIgnoreTime
						// used for the first page.
						if(mViews.size() > 0 && i < mViews.size()){
							((NewsListView)mViews.get(i)).refreshData();

							LogHelper.i(TAG, "GameGuidance tab " + i);
						}

						break;
					}
				}
			}
        });

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_back_btn:
				onBackPressed();
				break;
			case R.id.titlebar_right_2:
				onClickSearch();
				break;
			default:
				break;
		}
		
	}
	
private void onClickSearch() {
		
		// Opens search with the tag type passed as news_type.
		Intent intent = new Intent(this, ForumNewsSearchActivity.class);
		intent.putExtra("news_type", mTagType);
		startActivity(intent);
	}

	/**
	 * Pager adapter over prebuilt views; pages are added and removed but never recreated, and each
	 * view serves as its own key object.
	 */
	private class TabAdapter extends PagerAdapter {
        private List<View> mViews;

        private TabAdapter(List<View> list) {
            mViews = list;
        }

		@Override
		public int getCount() {
            return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViews.get(position));
		}

        @Override
		public Object instantiateItem(ViewGroup container, int position) {
            ViewPager pager = (ViewPager) container;
			pager.addView(mViews.get(position));
			LogHelper.i(TAG, "add view at position : " + position);
			return mViews.get(position);
		}
	}
	
	/**
	 * Gives each tab an even share of the screen width; for example, 1080 px over 4 tabs gives 270
	 * px. A tabCount of 0 throws ArithmeticException from the integer division.
	 */
	private int getTabWidth(int tabCount) {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		LogHelper.i(TAG, "screen width " + screenWidth);
		
		return screenWidth / tabCount;
	}
}
