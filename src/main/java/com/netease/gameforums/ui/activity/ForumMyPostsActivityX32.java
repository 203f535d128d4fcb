/*
 * Shows two ViewPager pages of post lists built from the username and avatar_uc extras, and a
 * search mode that filters page 0's posts into a third list. Page 0's list reports each load to
 * mPostList and mGetDataResult through AfterGotDataInterface; each report re-runs any active
 * search so results follow new data. Pulling up on the result list asks page 0's list to load
 * more, and the refresh indicator is closed at once or after a delay depending on mGetDataResult.
 * mSend tracks the visible tab and mSearching the search mode, which back closes before leaving.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.ForumMyPostX32;
import com.netease.gameforums.ui.widget.ClearEditText;
import com.netease.gameforums.ui.widget.ForumMyPostListViewX32;
import com.netease.gameforums.util.CharacterParser;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.PinyinComparator;
import com.netease.gameforums.util.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ForumMyPostsActivityX32 extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ForumMyPostsActivityX32";

	private static final int PAGE_ONE_MY_POST = 0;
	private static final int PAGE_TWO_MY_REPLY = 1;

	private TextView mSendedTv;
	private TextView mRepliesTv;
	private View mLine1;
	private View mLine2;
	private RelativeLayout mSearchBtn;

	/**
	 * True while the first tab is shown; it guards selectPost and selectReply so a tab click
	 * followed by the page-change callback changes the views once.
	 */
	private boolean mSend = true;
	private String mUserName;
	private String mAvatarUrl;

	private View mfootDiView; 

	private FrameLayout mSearchBar;
	private LinearLayout mSearchBarBackLayout;
	private ClearEditText mClearEditText;

	private InputMethodManager mInputMethodManager;

	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	
	private TextView mHintTv;

	private ForumMyPostListViewX32 mPostListView1;
	private ForumMyPostListViewX32 mPostListView2;
	private ForumMyPostListViewX32 mPostListView3;

	private RelativeLayout mSearchLayout;
	private LinearLayout mContentLayout;
	
	private CharacterParser mCharacterParser;
	private PinyinComparator mPinyinComparator;
	/**
	 * Copy of page 0's latest delivered posts; only this list is searched.
	 */
	private List<ForumMyPostX32> mPostList;
	
	private boolean mSearching;
	
	/**
	 * Result code from the most recent afterGotData; the pull-up handler compares it with 1.
	 */
	private int mGetDataResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_my_posts_layout_x32);
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		setStatusBar(findViewById(R.id.flayout_search_bar));
		initView();
		// initView must run first because initData reads views it finds, and initListener needs
		// mPostListView1 from initData.
		initData();
		initListener();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText(getResources().getString(R.string.forum_user_center_my_posts));
		mSearchBtn = (RelativeLayout) findViewById(R.id.titlebar_right_2);
		ImageView btnSearch = (ImageView) findViewById(R.id.titlebar_right_2_image);
		btnSearch.setBackgroundResource(R.drawable.btn_search_white);
		mSearchBtn.setVisibility(View.VISIBLE);
		mSearchBarBackLayout = (LinearLayout) findViewById(R.id.searchbar_back_btn);
		mClearEditText = (ClearEditText) findViewById(R.id.cet_forum_my_post_search);
		mSearchBar = (FrameLayout) findViewById(R.id.flayout_search_bar);

		mSendedTv = (TextView) findViewById(R.id.tv_forum_my_posts_sended);
		mRepliesTv = (TextView) findViewById(R.id.tv_forum_my_posts_replies);
		mLine1 = findViewById(R.id.v_forum_my_posts_tab_line1);
		mLine2 = findViewById(R.id.v_forum_my_posts_tab_line2);
		mLine2.setVisibility(View.INVISIBLE);

		mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_my_post_content);
		mHintTv = (TextView) findViewById(R.id.tv_forum_search_nothing_hint);
		
		mSearchLayout = (RelativeLayout) findViewById(R.id.rlayout_my_post_search);
		mViewPager = (ViewPager) findViewById(R.id.vp_content);
		mPostListView3 = (ForumMyPostListViewX32) findViewById(R.id.my_post_list3);
	}

	private void initData() {
		mSend = true;
		mSearching = false;

		mInputMethodManager = (InputMethodManager) mClearEditText.getContext().getSystemService(this.INPUT_METHOD_SERVICE);

		Intent intent = getIntent();
		mAvatarUrl = intent.getStringExtra("avatar_uc");
		// getStringExtra yields null for an absent extra; the values go unchecked to all three
		// list views.
		mUserName = intent.getStringExtra("username");

		mPostListView1 = new ForumMyPostListViewX32(this);
		mPostListView2 = new ForumMyPostListViewX32(this);
		mPostListView1.initWithType(0, mAvatarUrl, mUserName, true);
		// Order in viewList gives the page indices tested by PAGE_ONE_MY_POST and
		// PAGE_TWO_MY_REPLY.
		mPostListView2.initWithType(1, mAvatarUrl, mUserName, true);
		List<View> viewList = new ArrayList<View>();
		viewList.add(mPostListView1);
		viewList.add(mPostListView2);
		mViewPagerAdapter = new ViewPagerAdapter(viewList);
		mViewPager.setAdapter(mViewPagerAdapter);

		// Type 2 for the result list, apart from the pages' 0 and 1; its rows arrive only through
		// setPostList in filterData.
		mPostListView3.initWithType(2, mAvatarUrl, mUserName, false);
		
		mCharacterParser = CharacterParser.getInstance();
		mPinyinComparator = new PinyinComparator();
		
		mPostList = new ArrayList<ForumMyPostX32>();
	}

	private void initListener() {
		LinearLayout backButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		backButton.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout_forum_my_posts_sended);
		layout.setOnClickListener(this);
		layout = (RelativeLayout) findViewById(R.id.rlayout_forum_my_posts_replies);
		layout.setOnClickListener(this);

		mSearchBarBackLayout.setOnClickListener(this);

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, deletions included, so emptying the box hides the results.
				filterData(s.toString());
				
				// After refiltering, a visible result list is scrolled to its first row so new
				// matches start at the top; when filterData hid it, no scroll is done.
				if(mPostListView3.getVisibility() == View.VISIBLE){
					mPostListView3.getRefreshableView().setSelection(0);
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				if (index == PAGE_ONE_MY_POST) {
					selectPost();
					// Swipe-back is on only while page 0 is shown.
					setSwipeBackEnable(true);
				} else if (PAGE_TWO_MY_REPLY == index) {
					selectReply();
					setSwipeBackEnable(false);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		
		mPostListView1.setAfterGotDataInterface(new ForumMyPostListViewX32.AfterGotDataInterface(){

			@Override
			public void afterGotData(List<ForumMyPostX32> postList, int getDataResult) {
				// Replaces rather than appends, so mPostList mirrors the latest delivered list in
				// order.
				mPostList.clear();
				for (ForumMyPostX32 post : postList) {
					mPostList.add(post);
				}
				mGetDataResult = getDataResult;
			
				// Re-runs the current search so shown results include newly loaded posts, for
				// example after a pull-up on the result list makes page 0 load more. An empty box
				// skips this and leaves the result list hidden.
				if(mClearEditText.getText().length() > 0){
					filterData(mClearEditText.getText().toString());
				}
			}
		});
		
		
		// Only the pull-up gesture is enabled on the result list, so onPullDownToRefresh stays
		// empty.
		mPostListView3.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPostListView3.getPullToRefreshListView().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// Page 0's list does the loading; new posts return through afterGotData, which
				// refilters into this list. mGetDataResult below holds whatever the most recent
				// afterGotData stored when this runs.
				mPostListView1.onPullUpToRefresh(refreshView);
				
					// When the stored result is 1, the code logs GET_DATA_ALL and shows the
					// already_all label for 1000 ms before onRefreshComplete; any other value ends
					// the refresh at once.
					if(1 == mGetDataResult){
						LogHelper.i(TAG, "GET_DATA_ALL");
						mPostListView3.getPullToRefreshListView().getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								mPostListView3.getPullToRefreshListView().onRefreshComplete();
							}
						}, 1000);
					}else{
						mPostListView3.getPullToRefreshListView().onRefreshComplete();
					}
			}
		});
		
		mPostListView1.getRefreshableView().setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on page 0's list hides the search bar; returning false leaves the
				// event unconsumed, so scrolling still works.
				mSearchBar.setVisibility(View.GONE);
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlayout_forum_my_posts_sended:
			selectPost();
			// setCurrentItem fires onPageSelected when the page changes, which calls selectPost
			// again; the mSend guard turns it into a no-op.
			mViewPager.setCurrentItem(0);
			break;
		case R.id.rlayout_forum_my_posts_replies:
			selectReply();
			mViewPager.setCurrentItem(1);
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;

		case R.id.titlebar_right_2: {
			mSearchBar.setVisibility(View.VISIBLE);
			mSearchLayout.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the content's space in the layout while the search layout covers it.
			mContentLayout.setVisibility(View.INVISIBLE);
			mSearching = true;
			mSearchBtn.setVisibility(View.GONE);
			mInputMethodManager.showSoftInput(mClearEditText, 0);
			break;
		}

		case R.id.searchbar_back_btn: {
			hideSearch();
		}
			break;
		default:
			break;
		}
	}

	// 选择我的发帖tab
	private void selectPost() {
		// Only tab highlight and the search button change here; which page shows is left to the
		// ViewPager.
		if (!mSend) {
			mSendedTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
			mLine1.setVisibility(View.VISIBLE);
			mRepliesTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
			mLine2.setVisibility(View.INVISIBLE);
			mSearchBtn.setVisibility(View.VISIBLE);
			mSend = true;
		}
	}

	// 选择我的回复tab
	private void selectReply() {
		if (mSend) {

			mSendedTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
			mLine1.setVisibility(View.INVISIBLE);
			mRepliesTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
			mLine2.setVisibility(View.VISIBLE);
			// Search is offered only on the first tab, matching mPostList, which holds only page
			// 0's posts.
			mSearchBtn.setVisibility(View.GONE);
			mSearchBar.setVisibility(View.GONE);
			mSend = false;
		}
	}
	
	/**
	 * A post matches when its subject contains filterStr (case-sensitive indexOf) or
	 * mCharacterParser.getSelling(subject) starts with it. Example: subjects "Guild war" and "war
	 * notes" with filter "war" both match by indexOf; with "Gu", "Guild war" matches by indexOf
	 * and "war notes" only if its getSelling result starts with "Gu". Empty filter hides list and
	 * hint, no matches shows only the hint, and otherwise matches in mPostList order replace the
	 * result list's contents.
	 */
	private void filterData(String filterStr){
		List<ForumMyPostX32> filterDateList = new ArrayList<ForumMyPostX32>();

		if(TextUtils.isEmpty(filterStr)){
			mPostListView3.setVisibility(View.INVISIBLE);
			mHintTv.setVisibility(View.INVISIBLE);
		}else{
			filterDateList.clear();
			for (ForumMyPostX32 post : mPostList) {
				String name = post.subject;
				if (name.indexOf(filterStr.toString()) != -1 || mCharacterParser.getSelling(name).startsWith(filterStr.toString())) {
					filterDateList.add(post);
				}
			}
		
			if(0 == filterDateList.size()){
				mPostListView3.setVisibility(View.INVISIBLE);
				mHintTv.setVisibility(View.VISIBLE);
			}else{
				mPostListView3.setPostList(filterDateList);
				mPostListView3.setVisibility(View.VISIBLE);
				mHintTv.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// While searching, back, from the hardware key or the title-bar button, only leaves search
		// mode.
		if(mSearching){
			hideSearch();
		}else{
			super.onBackPressed();
		}
	}

	private void hideSearch() {
		// The typed text is kept, so the next afterGotData still refilters and reopening search
		// shows the same results.
		mInputMethodManager.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
		mSearchBar.setVisibility(View.INVISIBLE);
		mSearchLayout.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.VISIBLE);
		mSearchBtn.setVisibility(View.VISIBLE);
		mSearching = false;
	}
}
