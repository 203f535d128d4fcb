/*
 * Hosts a two-page ViewPager of post lists, both built from the username and avatar_uc extras,
 * plus a search mode over page 0's posts. Tab clicks and swipes both go through selectPost and
 * selectReply, which use mSend so each visual switch happens once. Page 0's list hands each loaded
 * batch to mPostList through its AfterGotDataInterface. Typing in the search box runs filterData
 * over that copy and shows matches in a third list view or a nothing-found hint. mSearching
 * records whether search mode is open, so back closes search first.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.ui.widget.ClearEditText;
import com.netease.gameforums.ui.widget.ForumMyPostListView;
import com.netease.gameforums.util.CharacterParser;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.PinyinComparator;
import com.netease.gameforums.util.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 我的帖子Activity
 */
public class ForumMyPostsActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ForumMyPostsActivity";

	private static final int PAGE_ONE_MY_POST = 0;
	private static final int PAGE_TWO_MY_REPLY = 1;

	private TextView mSendedTv;
	private TextView mRepliesTv;
	private View mLine1;
	private View mLine2;
	private RelativeLayout mSearchBtn;

	/**
	 * True while the first tab is shown; selectPost and selectReply compare against it, so
	 * repeated calls leave the views alone.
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

	private ForumMyPostListView mPostListView1;
	private ForumMyPostListView mPostListView2;
	private ForumMyPostListView mPostListView3;

	private RelativeLayout mSearchLayout;
	private LinearLayout mContentLayout;
	
	private CharacterParser mCharacterParser;
	private PinyinComparator mPinyinComparator;
	/**
	 * Copy of the posts last delivered by mPostListView1; filterData searches only this list, so
	 * page 1's content is never searched.
	 */
	private List<ForumPost> mPostList;
	
	/**
	 * True from the search-button click until hideSearch; onBackPressed reads it to decide what
	 * back does.
	 */
	private boolean mSearching;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_my_posts_layout);
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		setStatusBar(findViewById(R.id.flayout_search_bar));
		// Order matters: initData reads mClearEditText, mViewPager and mPostListView3 found here,
		// and initListener registers callbacks on mPostListView1, which initData creates.
		initView();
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
		mViewPager = (ViewPager) findViewById(R.id.vp_content);
		mSearchLayout = (RelativeLayout) findViewById(R.id.rlayout_my_post_search);
		// The search-result list comes from the layout, while the two pager pages are created in
		// code in initData.
		mPostListView3 = (ForumMyPostListView) findViewById(R.id.my_post_list3);
		mHintTv = (TextView) findViewById(R.id.tv_forum_search_nothing_hint);
	}

	private void initData() {
		mSend = true;
		mSearching = false;

		mInputMethodManager = (InputMethodManager) mClearEditText.getContext().getSystemService(this.INPUT_METHOD_SERVICE);

		Intent intent = getIntent();
		// getStringExtra yields null for an absent extra; the values are passed unchecked to all
		// three list views.
		mAvatarUrl = intent.getStringExtra("avatar_uc");
		mUserName = intent.getStringExtra("username");

		mPostListView1 = new ForumMyPostListView(this);
		mPostListView2 = new ForumMyPostListView(this);
		// The pages differ only in the first argument; their order in viewList gives the indices
		// that PAGE_ONE_MY_POST and PAGE_TWO_MY_REPLY test.
		mPostListView1.initWithType(0, mAvatarUrl, mUserName, true);
		mPostListView2.initWithType(1, mAvatarUrl, mUserName, true);
		List<View> viewList = new ArrayList<View>();
		viewList.add(mPostListView1);
		viewList.add(mPostListView2);
		mViewPagerAdapter = new ViewPagerAdapter(viewList);
		mViewPager.setAdapter(mViewPagerAdapter);

		// The result list reuses type 0 with the last argument false, and it gets data only
		// through setPostList in filterData.
		mPostListView3.initWithType(0, mAvatarUrl, mUserName, false);
		
		mCharacterParser = CharacterParser.getInstance();
		mPinyinComparator = new PinyinComparator();
		
		mPostList = new ArrayList<ForumPost>();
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
					// Swipe-back is on only while page 0 is shown and off on page 1.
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
		
		mPostListView1.setAfterGotDataInterface(new ForumMyPostListView.AfterGotDataInterface(){

			@Override
			public void afterGotData(List<ForumPost> postList) {
				// Replaces rather than appends, so mPostList always mirrors the latest delivered
				// list in order. Shown search results are not recomputed here; they change on the
				// next keystroke.
				mPostList.clear();
				for (ForumPost post : postList) {
					mPostList.add(post);
				}
				
			}
			
		});
		
		mPostListView1.getRefreshableView().setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on page 0's list hides the search bar; returning false leaves the
				// event unconsumed, so the list still scrolls.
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
			// again; the mSend guard makes that second call a no-op.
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
		// Acts only when coming from the second tab, restoring tab highlight, page visibility and
		// the search button that selectReply hid.
		if (!mSend) {
			mSendedTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
			mLine1.setVisibility(View.VISIBLE);
			mRepliesTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
			mLine2.setVisibility(View.INVISIBLE);

			mPostListView1.setVisibility(View.VISIBLE);
			mPostListView2.setVisibility(View.INVISIBLE);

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

			mPostListView1.setVisibility(View.INVISIBLE);
			mPostListView2.setVisibility(View.VISIBLE);

			// Search is offered only on the first tab, matching mPostList, which holds only page
			// 0's posts.
			mSearchBtn.setVisibility(View.GONE);

			mSearchBar.setVisibility(View.GONE);
			
			mSend = false;
		}
	}
	
	/**
	 * A post matches when its subject contains filterStr anywhere (case-sensitive indexOf) or when
	 * mCharacterParser.getSelling(subject) starts with filterStr. Example: subjects "Hello" and
	 * "World" with filter "ll": "Hello" matches by indexOf, and "World" only if its getSelling
	 * result starts with "ll". An empty filter hides both list and hint, no matches shows only the
	 * hint, and otherwise the matches, in mPostList order, replace the result list's contents.
	 */
	private void filterData(String filterStr){
		List<ForumPost> filterDateList = new ArrayList<ForumPost>();

		if(TextUtils.isEmpty(filterStr)){
			mPostListView3.setVisibility(View.INVISIBLE);
			mHintTv.setVisibility(View.INVISIBLE);
		}else{
			filterDateList.clear();
			for (ForumPost post : mPostList) {
				String name = post.subject;
				if (name.indexOf(filterStr.toString()) != -1 || mCharacterParser.getSelling(name).startsWith(filterStr.toString())) {
					filterDateList.add(post);
				}
			}
		
			if(filterDateList.size() == 0){
				mHintTv.setVisibility(View.VISIBLE);
				mPostListView3.setVisibility(View.INVISIBLE);
			} else{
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
		// The typed text and the last results are kept, so reopening search shows them again.
		mInputMethodManager.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
		mSearchBar.setVisibility(View.INVISIBLE);
		mSearchLayout.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.VISIBLE);
		mSearchBtn.setVisibility(View.VISIBLE);
		mSearching = false;
	}
}
