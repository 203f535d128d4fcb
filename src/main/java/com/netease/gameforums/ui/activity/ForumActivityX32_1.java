/*
 * Shows one game's forum as swipeable tabs, each tab a ForumListViewX32 for one section id, with a
 * section editor, a right-hand drawer menu and a new-message dot. Setup runs in order: initView
 * wires the widgets and drawer, then initData restores the saved tab ids for the game name from
 * the forum_index table (falling back to default names from game_config) and starts GetForumData.
 * That task fetches the forum index JSON off the main thread and, on success, fills mInfoList and
 * calls init. init builds one list view per section in mViews2, picks the shown tabs into the
 * index-aligned mViews, mTabNames and mTabIds, and creates the callbacks that the section editor
 * uses to change them. onPause saves mTabIds, and onResume reloads when the login account changed
 * and refreshes message counts from the database and GetNewMsgTask.
 */
package com.netease.gameforums.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.model.ForumInfo;
import com.netease.gameforums.model.ForumMessageItemX32;
import com.netease.gameforums.model.ForumMsgCount;
import com.netease.gameforums.model.ForumProfileX32;
import com.netease.gameforums.ui.fragment.MenuRightFragment;
import com.netease.gameforums.ui.widget.DialogMenu;
import com.netease.gameforums.ui.widget.ForumEditSectionListView;
import com.netease.gameforums.ui.widget.ForumListViewX32;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumActivityX32_1 extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ForumActivityX32_1";

	/* 论坛编辑页 相关 */
	private ImageView mNewMsgIv;
	private Button mEditBtn;
	/**
	 * True while the section editor list is shown; onEditBtnClick, hideEditPage and both
	 * item-click callbacks flip it, and onBackPressed reads it to close the editor before leaving.
	 */
	private boolean mEditting;
	private ForumEditSectionListView mSectionListView;
	private ViewPager mTabContentPager;
	private List<TabHost.TabSpec> mTabSpecs;
	/**
	 * Maps each top-level section's fid, as a string, to its name; rebuilt by init from mInfoList.
	 */
	private ArrayMap<String, String> mSectionArrayMap;
	/**
	 * Fid strings of the top-level sections in mInfoList order; index j here matches index j in
	 * mSectionNames and mViews2.
	 */
	private ArrayList<String> mSectionList;
	private ArrayList<String> mSectionNames;
	/**
	 * Titles of the shown tabs, kept at the same indexes as mViews and handed together to
	 * TabAdapter.setViews.
	 */
	private LinkedList<String> mTabNames;
	private PagerSlidingTabStrip mPagerTabs;
	private LinearLayout mContentLayout;
	private LoadingWidget mLoadingView;
	private RelativeLayout mTopEditBtn;
	private RelativeLayout mTopMeBtn;
	private TabAdapter mTabAdapter;
	/**
	 * Set when an editor click appended a tab at the end; the next opening of the editor removes
	 * that last tab again.
	 */
	private boolean mLastTabAdd;
	/**
	 * Essence filter flag pushed to every shown list by filt; clickMenuEnssence toggles it and
	 * addSection sets it.
	 */
	public boolean mEnssence;

	/**
	 * Pages currently shown in the pager, taken from mViews2 or created for a clicked sub-entry; a
	 * LinkedList so tabs can be added at the front.
	 */
	private LinkedList<View> mViews;
	/**
	 * One list view per top-level section, created by init in the same order as mSectionList,
	 * whether or not it is shown as a tab.
	 */
	private List<View> mViews2;
	private ForumListViewX32 mCurrentView;
	private ViewPager.OnPageChangeListener mPageChangeListener;

	/**
	 * Set by querySectionNames when it starts GetGameConfigTask; initData then skips its own
	 * getData because that task's onPostExecute starts the fetch.
	 */
	private boolean mGetConfig;

	/* 处理下拉回调接口 */
	private ForumEditSectionListView.AddTopItemInterface mAddTopItemInterface;
	private ForumEditSectionListView.RemoveTopItemInterface mRemoveTopItemInterface;
	private ForumEditSectionListView.ItemClickInterface mItemClickInterface;
	private ForumEditSectionListView.ItemClickInterface2 mItemClickInterface2;

	private ArrayList<ForumInfo> mInfoList;
	// 消息提醒回复数
	private int mNewMsgCount1;

	// 消息提醒通知数
	private int mNewMsgCount2;

	// 消息提醒群消息
	private int mNewMsgCount3;

	private ForumProfileX32 mProfileX32;

	/**
	 * Account captured in onPause, null when logged out; onResume compares it with the current
	 * account to decide whether to reload.
	 */
	private String mAccount;

	public static final int NOT_A_FID = -1;

	/**
	 * Static, so a value set before this activity resumes survives; onResume finds the tab or
	 * section with this fid, refreshes it and resets the field to NOT_A_FID.
	 */
	public static int mPostFid = NOT_A_FID;

	public static final int REQUEST_CODE_TO_USER_CENTER = 1;
	public static final int REQUEST_CODE_TO_REMIND = 2;
	public static final int REQUEST_CODE_TO_POST_ARTICLE = 3;
	public static final int REQUEST_CODE_TO_FRIEND = 4;

	/** 从用户中心返回 resultcode */
	public static final int RESULT_CODE_FORUM_USER_CENTER = 1;
	/** 从提醒返回 resultcode */
	public static final int RESULT_CODE_FORUM_REMIND = 2;
	/** 从发主题返回 resultcode */
	public static final int RESULT_CODE_POST_ARTICLE = 3;
	/** 好友 resultcode */
	public static final int RESULT_CODE_FRIEND = 4;
	/** 登出 resultcode */
	public static final int RESULT_CODE_LOGOUT = 5;

	/** 判断是否第一次进入跳转论坛页 */
	private boolean mIsFirst;

	private List<ForumMessageItemX32> mMsgList;
	private int mFid;
	/**
	 * Raw comma list read from forum_index for this game; non-null tells saveIndexs that a row
	 * exists and can be updated.
	 */
	private String mIndexs;
	/**
	 * Fid strings of the shown tabs, saved on pause; init drops ids the server no longer lists.
	 */
	private LinkedList<String> mTabIds;
	private String mGameName;
	/**
	 * Section names from the game config split on '#', used by init only when no tab ids were
	 * saved.
	 */
	private String[] mDefaultSectionNames;
	private MenuRightFragment mMenuRightFragment;
	private DrawerLayout mDrawerLayout;

	private String mForumIndexUrl;
	/**
	 * Read with optString from the index JSON, so missing gives an empty string; passed to the
	 * remind screen.
	 */
	private String mFormHash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initView, whose findViewById calls would otherwise return
		// null.
		setContentView(R.layout.forum_activity_layout_1);
		Commons.setBottomMargin(this);
		
		setStatusBar(findViewById(R.id.common_titlebar));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// initView runs first because initData may show the loading view and init later uses the
		// pager, editor list and drawer fragment found there.
		initView();

		initData();
	}

	private void initView() {
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);

		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);

		// The game name is the title text, the key of the forum_index row in
		// queryIndexs/saveIndexs, and the value onStart stores as the current game.
		mGameName = getIntent().getStringExtra("name");

		((TextView) findViewById(R.id.titlebar_title)).setText(mGameName);
		((TextView) findViewById(R.id.titlebar_title))
				.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.forum_titlebar_title_width_new_api));

		mTopEditBtn = (RelativeLayout) findViewById(R.id.titlebar_right_2);
		mTopMeBtn = (RelativeLayout) findViewById(R.id.titlebar_right_4);
		mTopEditBtn.setVisibility(View.VISIBLE);
		mTopMeBtn.setVisibility(View.VISIBLE);
		mTopEditBtn.setOnClickListener(this);
		mTopMeBtn.setOnClickListener(this);
		
		findViewById(R.id.common_titlebar).setOnClickListener(this);

		mContentLayout = (LinearLayout) findViewById(R.id.ll_content);

		mPagerTabs = (PagerSlidingTabStrip) findViewById(R.id.pager_tabs);

		mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
		// Keeps up to three pages on each side of the current one attached, so nearby tabs keep
		// their loaded lists.
		mTabContentPager.setOffscreenPageLimit(3);

		/* 读数据加载动画 */
		mLoadingView = (LoadingWidget) findViewById(R.id.forum_loading_view);

		mEditBtn = (Button) findViewById(R.id.btn_forum_edit);
		mEditBtn.setOnClickListener(this);
		findViewById(R.id.rlayout_forum_edit).setOnClickListener(this);

		mSectionListView = (ForumEditSectionListView) findViewById(R.id.edit_forum_section_listview);

        // Must run here because setMsgHint and addSection call mMenuRightFragment, which this
        // method looks up.
        setMenuRightClickInterface();

		/* 提醒小红点 */
		mNewMsgIv = (ImageView) findViewById(R.id.iv_new_msg_hint);
	}

	private void initData() {

		mInfoList = new ArrayList<ForumInfo>();

		mTabIds = new LinkedList<String>();
		mMsgList = new ArrayList<ForumMessageItemX32>();
		mGetConfig = false;
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		mIsFirst = true;

		mForumIndexUrl = ForumUrlHelperX32.forumIndexUrl(this);

		mProfileX32 = new ForumProfileX32();

		if (AppDataHelper.getInstance(this).isLogin(this, false)) {
			showLoadingView();
			if (mIsFirst) {

				// Reads the saved tab ids synchronously so init has them when the fetch finishes;
				// if it started GetGameConfigTask, mGetConfig is now true and that task starts the
				// fetch instead.
				queryIndexs(mGameName);
				if (!mGetConfig) {
					getData(true, true);
				}

			} else {
				getData(true, false);
			}
		} else {
			queryIndexs(mGameName);
			showLoadingView();
			if (!mGetConfig) {
				getData(false, true);
			}

			mIsFirst = false;
		}

		// Read after the fetch starts, but GetForumData.onPostExecute runs on the main thread
		// after this method returns, so setFirstTab sees the value.
		mFid = getIntent().getIntExtra("fid", 0);
	}

	@Override
	protected void onStart() {
		AppDataHelper.getInstance(this).putString("game_current_game_name",
				mGameName);

		super.onStart();
	}

	@Override
	protected void onResume() {
		System.gc();
		
		// A pending post fid is looked up first among the shown tabs, selecting and refreshing
		// that page; if none matches, the matching entry in mViews2 is refreshed without changing
		// tabs. Example: mTabIds ["12","34"] and mPostFid 34 selects page 1.
		if (mPostFid != NOT_A_FID) {
			for (int i = 0; i < mTabIds.size(); i++) {
				try {
					if (mPostFid == Integer.parseInt(mTabIds.get(i))) {
						LogHelper.i(TAG, "after post1 " + mPostFid);
						mTabContentPager.setCurrentItem(i);
						((ForumListViewX32) mViews.get(i)).removeCacheAndRefresh();
						mPostFid = NOT_A_FID;
						break;
					}
				} catch (NumberFormatException e) {
				}
			}
			if (mPostFid != NOT_A_FID)
				for (int i = 0; i < mSectionList.size(); i++) {
					if (!mSectionList.get(i).equals(Integer.toString(mPostFid)))
						continue;
					LogHelper.i(TAG, "after post2 " + mPostFid);
					((ForumListViewX32) mViews2.get(i)).removeCacheAndRefresh();
					mPostFid = NOT_A_FID;
					break;
				}
		}

		// Skipped on the first resume since initData already loaded. Later, a reload starts when
		// the login state or account differs from the one saved in onPause, e.g. mAccount null at
		// pause and now logged in as "a" gives getData(true, false).
		if (!mIsFirst) {

			if (AppDataHelper.getInstance(this).isLogin(this, false)) {
				String account = AppDataHelper.getInstance(this).getAccount(this);
				if ((mAccount == null && account != null)
						|| (mAccount != null && !mAccount.equals(account))) {
					showLoadingView();
					getData(true, false);
				}
			} else {
				if (mAccount != null) {
					showLoadingView();
					getData(false, false);
				}
			}
		}

		// Database counts are applied first; a network refresh follows only when the notice flags
		// ask for it.
		getNewMsg();
		
		setSysMsgHint();

		// Cleared after the first resume so later resumes run the account check above.
		mIsFirst = false;

		super.onResume();

	}

	private void getNewMsg() {
		getMsgFromDb();

		// The static notice is only present once filled elsewhere; without it no network refresh
		// is attempted. The first flag asks for new post replies when newMyPost is positive; the
		// other two compare the stored forum_news_message_count with newPrompt.
		if (ForumUrlHelperX32.sForumNoticeX32 != null) {
			boolean get1 = (ForumUrlHelperX32.sForumNoticeX32.newMyPost > 0)
					? true
					: false;

			boolean get2 = (AppDataHelper.getInstance(this).getInt("forum_news_message_count",
					0) != ForumUrlHelperX32.sForumNoticeX32.newPrompt)
							? true
							: false;

			boolean get3 = (AppDataHelper.getInstance(this).getInt("forum_news_message_count",
					0) != ForumUrlHelperX32.sForumNoticeX32.newPrompt)
							? true
							: false;

			if (get1 || get2 || get3) {
				// A task starts only when at least one flag is set.
				new GetNewMsgTask(get1, get2, get3).execute();
			}
		}
	}

	@Override
	protected void onPause() {
		
		// Saves the current tab order under the game name so the next queryIndexs restores it.
		saveIndexs(mGameName);

		if (AppDataHelper.getInstance(this).isLogin(this, false)) {
			// Snapshot compared in onResume to detect a login or account change while this
			// activity was paused.
			mAccount = AppDataHelper.getInstance(this).getAccount(this);
		} else {
			mAccount = null;
		}

		super.onPause();
	}

	private void getData(boolean isLogin, boolean first) {
		// Each call starts a new GetForumData; its onPostExecute replaces mInfoList and, on
		// success, rebuilds all tabs through init.
		new GetForumData(isLogin, first).execute();
	}

	private void showLoadingView() {
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		// INVISIBLE hides the content while keeping its layout space; GetForumData.onPostExecute
		// makes it visible again on success.
		mContentLayout.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	private void init(boolean first) {
		// Every section collection is recreated, so a repeat load rebuilds tabs from scratch;
		// mTabIds is not recreated and carries the user's choice across loads.
		mSectionArrayMap = new ArrayMap<String, String>();

		mSectionList = new ArrayList<String>();
		mSectionNames = new ArrayList<String>();

		mTabNames = new LinkedList<String>();
		mViews = new LinkedList<View>();
		mViews2 = new ArrayList<View>();

		// Only top-level entries of mInfoList become sections here; their sublists are used by
		// onPostClick and getSectionListStr.
		for (ForumInfo info : mInfoList) {
			String tagId = Integer.toString(info.fid);
			String tagName = info.name;

			LogHelper.i(TAG, "tagName:" + tagName);
			mSectionArrayMap.put(tagId, tagName);
			mSectionList.add(tagId);
			mSectionNames.add(tagName);
		}

		/* 判断本地标签是否在网络标签中出现 */
		Iterator<String> iterator = mTabIds.iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			boolean exit = false;
			for (int j = 0; j < mSectionList.size(); j++) {
				if (id.equals(mSectionList.get(j))) {
					exit = true;
					break;
				}
			}

			if (!exit) {
				iterator.remove();
			}
		}

		// Called from GetForumData only when mInfoList has entries, so this list is non-empty on
		// that path.
		if (mSectionList.size() != 0) {
			for (String fid : mSectionList) {
				ForumListViewX32 view = new ForumListViewX32(
						ForumActivityX32_1.this);
				try {
					// A view whose fid fails to parse is still added so mViews2 indexes stay
					// aligned with mSectionList.
					view.initWithFid(Integer.parseInt(fid));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				mViews2.add(view);
			}

			/* 添加默认值 */
			if (mTabIds.size() > 0) {
				for (int i = 0; i < mTabIds.size(); i++) {
					for (int j = 0; j < mSectionList.size(); j++) {
						if (mSectionList.get(j).equals(mTabIds.get(i))) {
							mViews.add(mViews2.get(j));
							mTabNames.add(mSectionNames.get(j));
							LogHelper.i(TAG, "add1 " + mSectionNames.get(j));
							break;
						}
					}
				}

			} else {
				for (int i = 0; mDefaultSectionNames != null
						&& i < mDefaultSectionNames.length; i++) {
					for (int j = 0; j < mSectionNames.size(); j++) {
						if (mDefaultSectionNames[i]
								.equalsIgnoreCase(mSectionNames.get(j))) {
							mViews.add(mViews2.get(j));
							mTabNames.add(mSectionArrayMap.get(
									mSectionList.get(j)));
							mTabIds.add(mSectionList.get(j));
							LogHelper.i(TAG, "add2 " + mSectionNames.get(j));
							break;
						}
					}
				}

				if (mTabIds.size() == 0) {
					// Fallback: up to four sections, e.g. six sections give tabs 0 to 3; with
					// fewer, all are used. Only this branch loads data while building; other tabs
					// load when setFirstTab or onPageSelected reaches them.
					for (int i = 0; i < 4 && i < mViews2.size(); i++) {
						((ForumListViewX32) mViews2.get(i)).getData();
						mViews.add(mViews2.get(i));
						mTabNames.add(mSectionArrayMap.get(mSectionList.get(i)));
						mTabIds.add(mSectionList.get(i));
						LogHelper.i(TAG, "add3 " + mSectionNames.get(i));
					}
				}
			}

			// The adapter copies both lists, so later changes to mViews or mTabNames reach the
			// pager only through setViews.
			mTabAdapter = new TabAdapter(mViews, mTabNames);

			mTabContentPager.setAdapter(mTabAdapter);

			mLastTabAdd = false;

			// Removing the previous listener keeps a repeated init from stacking a second listener
			// on the same pager.
			if (mPageChangeListener != null) {
				mTabContentPager.removeOnPageChangeListener(mPageChangeListener);
			}
			mTabContentPager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					/* 设置右滑关闭 */
					if (position == 0) {
						setSwipeBackEnable(true);
					} else {
						setSwipeBackEnable(false);
					}

					if (mViews != null && mViews.size() > position) {
						((ForumListViewX32) mViews.get(position)).getData();
						mCurrentView = (ForumListViewX32) mViews.get(position);
					}

					LogHelper.i(TAG, "onPageSelected");
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			mAddTopItemInterface = new ForumEditSectionListView.AddTopItemInterface() {

				@Override
				public void addItem(String topName, boolean getLimt) {
					for (int j = 0; j < mSectionNames.size(); j++) {
						if (topName.equals(mSectionNames.get(j))) {
							LogHelper.i(TAG, topName + "  add");
							mTabNames.addFirst(topName);
							for (int i = 0; i < mSectionArrayMap
									.size(); i++) {
								if (mSectionArrayMap.valueAt(i).equals(topName)) {
									mTabIds.addFirst(mSectionArrayMap.keyAt(i));
									break;
								}
							}
							
							ForumListViewX32 view = (ForumListViewX32) mViews2.get(j);
							view.getData();
							mViews.addFirst(view);
							break;
						}
					}
					if (getLimt) {
						mTabNames.removeLast();
						mTabIds.removeLast();
						mViews.removeLast();
						// Tells the editor list which names remain after the last tab was dropped.
						mSectionListView.setTopViewChanged(mTabNames);
					}

					mTabAdapter.setViews(mViews, mTabNames);

					mTabContentPager.setCurrentItem(0);
					addSection(false);
				}

			};

			mRemoveTopItemInterface = new ForumEditSectionListView.RemoveTopItemInterface() {

				@Override
				public void removeItem(String name) {
					int pos = 0;

					// The current index is taken before removal so the selection can be kept on
					// the same tab.
					int curPos = mTabContentPager.getCurrentItem();

					for (int j = 0; j < mTabNames.size(); j++) {
						if (name.equals(mTabNames.get(j))) {
							pos = j;
							break;
						}
					}

					// The same position is removed from all three tab lists to keep them aligned.
					mViews.remove(pos);
					mTabNames.remove(pos);
					mTabIds.remove(pos);

					mTabAdapter.setViews(mViews, mTabNames);

					// Removing a tab before the current one shifts it down, e.g. current 3 and
					// removed 1 selects 2; removing the current tab selects the first.
					if (pos < curPos) {
						mTabContentPager.setCurrentItem(curPos - 1);
					} else if (pos == curPos) {
						mTabContentPager.setCurrentItem(0);
					}
				}

			};
		}

		/* 处理定制tab点击 */
		mItemClickInterface = new ForumEditSectionListView.ItemClickInterface() {

			@Override
			public void onItemClick(String name) {
				boolean exit = false;

				for (int i = 0; i < mTabNames.size(); i++) {
					if (mTabNames.get(i).equals(name)) {
						mTabContentPager.setCurrentItem(i);
						exit = true;
						break;
					}
				}

				if (!exit) {
					for (int j = 0; j < mSectionNames.size(); j++) {
						if (name.equals(mSectionNames.get(j))) {
							LogHelper.i(TAG, name + "last  add");
							ForumListViewX32 view = (ForumListViewX32) mViews2.get(j);

							mViews.add(view);
							mTabNames.add(name);

							mTabAdapter.setViews(mViews, mTabNames);
							addSection(false);

							// The index passed is one past the last page; ViewPager clamps it to
							// the last page, the tab just appended.
							mTabContentPager.setCurrentItem(mTabNames.size());
							mLastTabAdd = true;
							break;
						}
					}
				}

				mSectionListView.setVisibility(View.INVISIBLE);
				mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
				mEditting = false;
			}

		};

		mItemClickInterface2 = new ForumEditSectionListView.ItemClickInterface2() {

			@Override
			public void onItemClick(String name, int fid) {
				ForumListViewX32 view = new ForumListViewX32(ForumActivityX32_1.this);
				view.initWithFid(fid);

				mTabNames.add(name);
				mViews.add(view);

				mTabAdapter.setViews(mViews, mTabNames);
				addSection(false);

				mTabContentPager.setCurrentItem(mTabNames.size());
				mLastTabAdd = true;

				mSectionListView.setVisibility(View.INVISIBLE);
				mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
				mEditting = false;
			}

		};

		// The tab strip is bound after the adapter is set, so it reads titles through
		// getPageTitle.
		mPagerTabs.setViewPager(mTabContentPager);
		setFirstTab(first);

	}

	private void setFirstTab(boolean first) {
		// On the first load the tab whose id equals the fid from the intent is chosen, e.g. mFid
		// 34 and mTabIds ["12","34"] gives 1; otherwise, or with no match, page 0. Ids that fail
		// to parse are skipped.
		int curPos = 0;
		if (first) {
			for (int i = 0; i < mTabIds.size(); i++) {
				try {
					if (mFid == Integer.parseInt(mTabIds.get(i))) {
						curPos = i;
						break;
					}
				} catch (NumberFormatException e) {
				}
			}
		}

		((ForumListViewX32) mViews.get(curPos)).getData();
		mCurrentView = (ForumListViewX32) mViews.get(curPos);
		mTabContentPager.setCurrentItem(curPos);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebar:{
			// Tapping the title bar scrolls the current tab's list back to the top.
			if (mCurrentView != null) {
				mCurrentView.slideToTop();
			}
		}
			break;
		case R.id.rlayout_forum_edit:
		case R.id.btn_forum_edit: {
			onEditBtnClick();
		}
			break;
		case R.id.titlebar_back_btn: {
			onBackPressed();
		}
			break;
		// The right_2 button opens the drawer and the right_4 button starts a new post.
		case R.id.titlebar_right_2: {
			onTopMeClick();
		}
			break;
		case R.id.titlebar_right_3: {
			onRingClick();
		}
			break;
		case R.id.titlebar_right_4: {
			onPostClick();
		}
			break;
		default:
			break;
		}
	}

	private void onEditBtnClick() {
		if (mEditting) {
			hideEditPage();
		} else {
			int curPos = mTabContentPager.getCurrentItem();

			// A temporary tab from an item click is removed before the editor opens; if it was
			// selected, the first page is selected, e.g. tabs [A,B,X] with X current at 2 selects
			// 0.
			if (mLastTabAdd) {

				if (curPos == mTabNames.size() - 1) {
					curPos = 0;
				}
				mTabNames.removeLast();
				mViews.removeLast();

				mTabAdapter.setViews(mViews, mTabNames);
				mLastTabAdd = false;
			}

			mTabContentPager.setCurrentItem(curPos);
			Animation animation = AnimationUtils.loadAnimation(
					ForumActivityX32_1.this,
					R.anim.forum_section_listview_enter);
			mSectionListView.startAnimation(animation);
			mSectionListView.setVisibility(View.VISIBLE);
			mEditBtn.setBackgroundResource(R.drawable.arrow_up_50);
			mEditting = true;
		}
	}

	private void addSection(boolean isEssence) {
		// Sets the essence flag, applies it to every shown list through filt and mirrors it in the
		// drawer; callers pass false after tab changes so the filter is cleared.
		if (isEssence) {
			mEnssence = true;
		} else {
			mEnssence = false;
		}
		filt(mEnssence);
		mMenuRightFragment.setEssence(mEnssence);
	}

	private void hideEditPage() {
		Animation animation = AnimationUtils.loadAnimation(
				ForumActivityX32_1.this, R.anim.forum_section_listview_exit);
		mSectionListView.startAnimation(animation);
		mSectionListView.setVisibility(View.INVISIBLE);
		mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
		mEditting = false;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open section editor and only otherwise leaves the activity.
		if (mSectionListView != null && mEditting) {
			hideEditPage();
		} else {
			super.onBackPressed();
		}
	}

	private void queryIndexs(String key) {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		Cursor cursor = db.query("`forum_index`", null, "key=?",
				new String[] { key }, null, null, null);
		if (cursor.moveToNext()) {
			mIndexs = cursor.getString(cursor.getColumnIndex("indexs"));
			if (mIndexs != null) {
				// Saved values end with a comma, and Java's split drops trailing empty strings, so
				// "12,34," yields ["12","34"].
				String[] temps = mIndexs.split(",");
				for (int i = 0; i < temps.length; i++) {
					mTabIds.add(temps[i]);
				}
			}
		}
		cursor.close();

		// With no saved tabs, default section names are read from the game config using the stored
		// game id, allowing one config fetch.
		if (mTabIds.size() == 0) {
			int type = AppDataHelper.getInstance(this).getInt("forum_game_id", 0);
			querySectionNames(type, true);
		}
	}

	/**
	 * Every id is written with a trailing comma, e.g. "12,34,". An update is used once a row is
	 * known, from queryIndexs or an earlier insert; otherwise a row is inserted, and an existing
	 * key is ignored.
	 */
	private void saveIndexs(String key) {
		StringBuilder sBuilder = new StringBuilder();

		for (int i = 0; i < mTabIds.size(); i++) {
			sBuilder.append(mTabIds.get(i)).append(",");
		}

		SQLiteDatabase db = DBHelper.getDatabase(this);
		ContentValues cv = new ContentValues();
		cv.put("indexs", sBuilder.toString());
		if (mIndexs != null) {
			db.update("`forum_index`", cv, "key=?", new String[] { key });
		} else {
			cv.put("key", key);
			db.insertWithOnConflict("`forum_index`", null, cv,
					SQLiteDatabase.CONFLICT_IGNORE);
			mIndexs = sBuilder.toString();
		}
	}

	/* 我 */
	private void onTopMeClick() {
		// The drawer hosts the search, essence, my-post, collect, message and read-mode entries
		// handled in setMenuRightClickInterface.
		mDrawerLayout.openDrawer(Gravity.RIGHT);
	}

	private void onRingClick() {
		// Logged-out users go to login with the remind request code instead.
		if (AppDataHelper.getInstance(this).isLogin(this, false))
			goToRemind();
		else
			goToLogin(REQUEST_CODE_TO_REMIND);
	}

	private void goToUserCenter(int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, ForumUserDetailActivityX32.class);
		intent.putExtra("type", ForumUserDetailActivityX32.TYPE_SELF);
		startActivityForResult(intent, requestCode);
	}

	private void goToRemind() {
		Intent intent = new Intent();
		intent.setClass(this, ForumRemindActivityX32.class);
		Bundle bundle = new Bundle();

		ForumMessageItemX32[] temp = new ForumMessageItemX32[mMsgList.size()];
		// The cached messages are copied into the bundle as a parcelable array before
		// ForumHelper.deleteForumMsg runs below.
		bundle.putParcelableArray("new_msg", mMsgList.toArray(temp));
		intent.putExtras(bundle);

		intent.putExtra("count1", mNewMsgCount1);
		intent.putExtra("count2", mNewMsgCount2);
		intent.putExtra("count3", mNewMsgCount3);

		intent.putExtra("formhash", mFormHash);

		startActivity(intent);

		ForumHelper.deleteForumMsg(this);
	}

	private void goToLogin(int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		// The request code is sent both as the "from" extra and as the result request code.
		intent.putExtra("from", requestCode);
		startActivityForResult(intent, requestCode);
	}

	private void onPostClick() {
		if (AppDataHelper.getInstance(this).isLogin(this, false)) {

			// With no section list loaded yet, a toast is shown instead of opening the post
			// screen.
			if (mInfoList.size() == 0) {
				ToastUtils.showShort(ForumActivityX32_1.this, "板块君瞬移中，请稍候");
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ForumPostThreadActivityX32.class);

				// Stays -1 unless the current pager index points into mViews; the try block also
				// catches a failed cast.
				int fid = -1;
				try {
					if (mTabContentPager.getCurrentItem() >= 0
							&& mTabContentPager.getCurrentItem() < mViews.size()) {
						fid = ((ForumListViewX32) mViews.get(mTabContentPager.getCurrentItem()))
								.getFid();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				intent.putExtra("fid", fid);

				ArrayList<String> allData = new ArrayList<String>();

				// Each section and sub-section is sent as "fid|name", e.g. 12 "A" with sub 30 "B"
				// gives ["12|A","30|B"]; forumname is the name whose fid matches the current tab,
				// a later match replacing an earlier one.
				for (ForumInfo info : mInfoList) {
					allData.add(info.fid + "|" + info.name);

					if (info.fid == fid) {
						intent.putExtra("forumname", info.name);
					}

					if (info.sublist != null) {
						for (ForumInfo info2 : info.sublist) {
							allData.add(info2.fid + "|" + info2.name);

							if (info2.fid == fid) {
								intent.putExtra("forumname", info2.name);
							}
						}
					}
				}

				intent.putStringArrayListExtra("forum_list", allData);

				startActivity(intent);
			}

		} else
			goToLogin(REQUEST_CODE_TO_POST_ARTICLE);
	}

	/**
	 * Holds its own copies of the page views and titles; getCount follows the views, and setViews
	 * replaces both lists and notifies the pager.
	 */
	private class TabAdapter extends PagerAdapter {
		private List<View> tabViews = new ArrayList<View>();
		private List<String> tabTitles = new ArrayList<String>();

		private TabAdapter(List<View> views, List<String> titles) {
			for (int i = 0; i < views.size() && i < titles.size(); i++) {
				tabViews.add(views.get(i));
				tabTitles.add(titles.get(i));
			}
		}

		public void setViews(List<View> views, List<String> titles) {
			tabViews.clear();
			tabTitles.clear();

			for (int i = 0; i < views.size() && i < titles.size(); i++) {
				tabTitles.add(titles.get(i));
				tabViews.add(views.get(i));
			}

			notifyDataSetChanged();
		}

		public void setTitles(List<String> titles) {
			tabTitles.clear();
			for (int i = 0; i < titles.size(); i++) {
				tabTitles.add(titles.get(i));
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles.get(position);
		}

		@Override
		public int getCount() {
			return tabViews.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every page whenever there are pages makes
			// notifyDataSetChanged re-instantiate them all, since the same view may have moved to
			// another index.
			return tabViews.size() > 0 ? POSITION_NONE
					: super.getItemPosition(object);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// After setViews the list may hold a different view at this position, so the page
			// object itself is removed.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewPager pager = (ViewPager) container;
			View v = tabViews.get(position);
			// A view that still has a parent is not added again, as adding a view that already has
			// a parent throws.
			if (v.getParent() == null) {
				pager.addView(v);
				LogHelper.i(TAG, "add view at position : " + position);
			}
			return v;
		}
	}

	private void filt(boolean enssence) {
		// mViews is null until the first successful init, so this does nothing before tabs exist.
		if (mViews != null)
			for (int i = 0; i < mViews.size(); i++) {
				((ForumListViewX32) mViews.get(i)).filt(enssence);
			}
	}

	private void querySectionNames(int id, boolean getAgain) {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		// Reads the link column of the game_config row for this game id with a fixed template and
		// name; its value is a '#'-separated list of default section names, e.g. "A#B" gives
		// ["A","B"].
		Cursor cursor = db.query(" `game_config` ", new String[] { "link" },
				"game_id=? and template=? and name=?", new String[] {
						Integer.toString(id), "接口", "论坛默认版块" }, null, null,
				null);
		if (cursor.moveToNext()) {
			String sectionNames = cursor.getString(0);
			// Default names are kept only while no tab ids exist, since saved tabs take priority
			// in init.
			if (mTabIds.size() == 0) {
				mDefaultSectionNames = sectionNames.split("#");
			}
			LogHelper.i(TAG, "sections:" + sectionNames);
		}
		cursor.close();

		/* 第一次配置没有获取默认论坛 */
		if ((mDefaultSectionNames == null || mDefaultSectionNames.length == 0)
				&& getAgain) {
			mGetConfig = true;
			mLoadingView.showLoadingImage();
			mLoadingView.hideStateImage();
			mLoadingView.setText(getResources().getString(R.string.loading_text));
			mContentLayout.setVisibility(View.INVISIBLE);
			mLoadingView.setVisibility(View.VISIBLE);
			new GetGameConfigTask().execute();

		}
	}

	private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			// Re-reads the defaults with retry disabled, then starts the forum fetch;
			// doInBackground still checks isLogin, so a logged-out user gets the plain request.
			querySectionNames(ForumHelper.getGameId(ForumActivityX32_1.this), false);

			getData(true, true);

			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs the config request off the main thread; querySectionNames reads the game_config
			// table afterwards in onPostExecute.
			CMSHelper.doGetGameConfig(ForumHelper.getGameId(ForumActivityX32_1.this), ForumActivityX32_1.this);
			return null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code; returning from the user center or
		// remind screen clears the cached messages so goToRemind sends only messages loaded
		// afterwards.
		switch (resultCode) {
		case RESULT_CODE_FORUM_USER_CENTER: {
			mMsgList.clear();
		}
			break;
		case RESULT_CODE_FORUM_REMIND: {
			mMsgList.clear();
		}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 从数据库读取消息提醒
	private void getMsgFromDb() {
		// Only for logged-in users: getPmlistFromDb fills mMsgList and returns the three counts
		// shown by setMsgHint.
		if (AppDataHelper.getInstance(this).isLogin(this, false)) {
			ForumMsgCount msgCount = ForumUrlHelperX32.getPmlistFromDb(this, mMsgList);
			mNewMsgCount1 = msgCount.count1;
			mNewMsgCount2 = msgCount.count2;
			mNewMsgCount3 = msgCount.count3;

			setMsgHint();
		}
	}

	private class GetNewMsgTask extends AsyncTask<Void, Void, Void> {
		boolean mGet1;
		boolean mGet2;
		boolean mGet3;
		List<ForumMessageItemX32> mList;

		public GetNewMsgTask(boolean get1, boolean get2, boolean get3) {
			mGet1 = get1;
			mGet2 = get2;
			mGet3 = get3;
			// The task works on its own copy of the message list; onPostExecute copies it back on
			// the main thread.
			mList = new ArrayList<ForumMessageItemX32>(mMsgList);
		}

		@Override
		protected void onPostExecute(Void result) {
			mMsgList.clear();
			mMsgList.addAll(mList);
			setMsgHint();

			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The current counts are passed in as starting values; the returned counts replace the
			// three fields, which setMsgHint then sums.
			ForumMsgCount msgCountParam = new ForumMsgCount();
			msgCountParam.count1 = mNewMsgCount1;
			msgCountParam.count2 = mNewMsgCount2;
			msgCountParam.count3 = mNewMsgCount3;
			ForumMsgCount msgCount = ForumUrlHelperX32.getPmlist(
					ForumActivityX32_1.this, msgCountParam, mGet1, mGet2, mGet3, mList);
			mNewMsgCount1 = msgCount.count1;
			mNewMsgCount2 = msgCount.count2;
			mNewMsgCount3 = msgCount.count3;
			return null;
		}
	}

	private void setMsgHint() {
		// Any positive sum shows the dot, e.g. counts 1, 0 and 2 give 3; at zero the dot is hidden
		// only when there is no unread system message. The drawer receives the sum either way.
		int count = mNewMsgCount1 + mNewMsgCount2 + mNewMsgCount3;
		if (count > 0) {
			mNewMsgIv.setVisibility(View.VISIBLE);
		} else 
		/* 系统有消息不显示 */
		if(!AppConfig.getSystemMessageUnread(this, false)){
			mNewMsgIv.setVisibility(View.GONE);
		}
		
		mMenuRightFragment.setNewMsg(count);
	}
	
	private void setSysMsgHint(){
		// Unread system messages show the dot; otherwise it is hidden only when all forum counts
		// are zero, so a pending forum dot is not cleared here.
		if(AppConfig.getSystemMessageUnread(this, false)){
			mNewMsgIv.setVisibility(View.VISIBLE);
		}else{
			int count = mNewMsgCount1 + mNewMsgCount2 + mNewMsgCount3;
			if (count == 0) {
				mNewMsgIv.setVisibility(View.GONE);
			}
		}
	}

	class GetForumData extends AsyncTask<Void, Void, Boolean> {
		private boolean mUseCookie;
        private boolean mFirst;
		private ArrayList<ForumInfo> mNewInfoList;

		public GetForumData(boolean isLogin, boolean first) {
			mUseCookie = isLogin;
            mFirst = first;
			// The background fill goes into this copy; onPostExecute moves it into mInfoList on
			// the main thread, on failure as well.
			mNewInfoList = new ArrayList<ForumInfo>(mInfoList);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mInfoList.clear();
			mInfoList.addAll(mNewInfoList);
			// Success needs a true result and at least one section; this guarantees init has
			// sections to build tabs from.
			if (result != null && result
					&& mInfoList.size() > 0) {
				mLoadingView.setVisibility(View.GONE);
				mContentLayout.setVisibility(View.VISIBLE);

				init(mFirst);

				getNewMsg();

				/* 初始化编辑板块页面 */
				mSectionListView.initViewExpandable(mInfoList,
						mTabNames);
				mSectionListView
						.setAddTopItemInterface(mAddTopItemInterface);
				mSectionListView
						.setRemoveTopItemInterface(mRemoveTopItemInterface);
				mSectionListView.setItemClickInterface(mItemClickInterface);
				mSectionListView.setItemClickInterface2(mItemClickInterface2);
			} else {
				mLoadingView.setText(getResources()
						.getString(R.string.loading_fail));
				mLoadingView
						.setStateImageResource(R.drawable.loading_fail);
				mLoadingView.showStateImage();
				mLoadingView.hideLoadingImage();
				// On failure, each touch down on the loading view starts another fetch with the
				// same arguments; returning true consumes the touch.
				mLoadingView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							getData(mUseCookie, mFirst);
							break;
						default:
							break;
						}
						return true;
					}
				});
			}

			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String forumIndex = null;
			Boolean bool = false;
			// The cookie request is used only when asked for and the user is still logged in.
			if (mUseCookie
					&& AppDataHelper.getInstance(ForumActivityX32_1.this).isLogin(
							ForumActivityX32_1.this, false)) {
				forumIndex = ForumUrlHelperX32.doHttpWithNewCookie(
						ForumActivityX32_1.this, mForumIndexUrl, null, 0);
			} else {
				forumIndex = HttpHelper.doHttpGet(mForumIndexUrl);
			}

			LogHelper.i(TAG,
					mForumIndexUrl + "result:" + forumIndex);
			if (forumIndex != null) {
				try {
					JSONObject jObj = new JSONObject(forumIndex);

					// Any missing required key throws, returning false before the section list is
					// parsed; mFormHash and the profile fields are written from this background
					// thread.
					JSONObject jObjTemp = jObj.getJSONObject("Variables");
					mFormHash = jObjTemp.optString("formhash");

					mProfileX32.member_uid = jObjTemp.getString("member_uid");
					mProfileX32.member_username = jObjTemp
							.getString("member_username");

					mProfileX32.member_avatar = jObjTemp.getString(
							"member_avatar");
					// Swaps "small" for "middle" in the avatar address, e.g. ".../small.jpg"
					// becomes ".../middle.jpg".
					mProfileX32.member_avatar = mProfileX32.member_avatar
							.replace("small", "middle");

					mProfileX32.groupid = jObjTemp.getString(
							"groupid");

					mProfileX32.ismoderator = jObjTemp
							.getString("ismoderator");
					mProfileX32.readaccess = jObjTemp
							.getString("readaccess");

					String host = AppDataHelper.getInstance(ForumActivityX32_1.this).getString(
							"forum_host", null);

					if (AppDataHelper.getInstance(ForumActivityX32_1.this).isLogin(ForumActivityX32_1.this,
							false)) {
						// Stores the host and uid joined by '#', e.g. host "h" and uid "7" give
						// "h#7"; a logged-out fetch clears the stored value.
						host += "#" + mProfileX32.member_uid;

						AppDataHelper.getInstance(ForumActivityX32_1.this).putString(
								"forum_logined_user_uid", host);
					} else {
						AppDataHelper.getInstance(ForumActivityX32_1.this).putString(
								"forum_logined_user_uid", null);
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
					return false;
				}

				// Sections are parsed from the same response only after the profile fields were
				// read; its result is the task's success flag.
				bool = ForumUrlHelperX32.getMainSectionList(ForumActivityX32_1.this,
						forumIndex, mNewInfoList);
			}

			return bool;
		}

	}

    private void setMenuRightClickInterface() {

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Swipe-back is turned off while the drawer is open so a swipe closes the drawer
                // instead of the activity.
                setSwipeBackEnable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                setSwipeBackEnable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The drawer fragment is declared in the layout; later message-hint, essence and read-mode
        // updates all go through this reference.
        mMenuRightFragment =
                (MenuRightFragment)getSupportFragmentManager().findFragmentById(R.id.id_right_menu);

        mMenuRightFragment.setOnClickInterface(new MenuRightFragment.OnClickInterface() {
			@Override
            public void onClick(int type) {
                // The drawer closes before any menu action runs.
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                switch (type) {
                    case MenuRightFragment.CLICK_TYPE_SEARCHBAR: {
                        clickMenuSearch();
                    }
                    break;
                    case MenuRightFragment.CLICK_TYPE_JINGHUATIE: {
                        clickMenuEnssence();
                    }
                    break;
                    case MenuRightFragment.CLICK_TYPE_MY_POST: {
                        clickMenuMyPost();
                    }
                    break;
                    case MenuRightFragment.CLICK_TYPE_MY_COLLECT: {
                        clickMenuMyCollect();
                    }
                    break;
                    case MenuRightFragment.CLICK_TYPE_FORUM_MSG: {
                        onRingClick();
                    }
                    break;
                    case MenuRightFragment.CLICK_TYPE_SYS_NOTICE: {
                        goToSysMessage();
                    }
                    break;
					case MenuRightFragment.CLICK_TYPE_READ_SETTING: {
						onClickMenuReadSetting();
					}
					break;
					case MenuRightFragment.CLICK_TYPE_HOT_POST: {
						onClickMenuHotPost();
					}
					break;
                    default:
                        break;
                }
            }
        });
    }

	/**
	 * Builds one srchfid[] query parameter per section and sub-section, e.g. section 12 with sub
	 * 30 gives "&srchfid[]=12&srchfid[]=30"; an empty list gives an empty string.
	 */
	public String getSectionListStr() {
		if(mInfoList == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<mInfoList.size(); i++) {
			sb.append("&srchfid[]=").append(mInfoList.get(i).fid);
			if(mInfoList.get(i).sublist != null) {
				for(int j=0; j<mInfoList.get(i).sublist.size(); j++) {
					sb.append("&srchfid[]=").append(mInfoList.get(i).sublist.get(j).fid);
				}
			}
		}
		return sb.toString();
	}

	private void gotoSearch() {

		Intent intent = new Intent();
		// Section ids are attached only when ForumHelper.isMGame holds for this context.
		if(ForumHelper.isMGame(this)) {
			String fids = getSectionListStr();
			intent.putExtra("fids", fids);
		}
		intent.setClass(this, ForumSearchPostActivity.class);
		startActivity(intent);
	}

	private void clickMenuSearch() {
		// Search, my posts and collections require login and otherwise open login with the
		// user-center request code.
		if (AppDataHelper.getInstance(this).isLogin(this, false)) {
			gotoSearch();
		}else {
			goToLogin(REQUEST_CODE_TO_USER_CENTER);
		}
	}

	private void clickMenuEnssence() {
		// Toggles the essence filter, updates the drawer and applies the new value to each shown
		// tab.
		if (mEnssence) {
			mEnssence = false;
		} else {
			mEnssence = true;
		}

		mMenuRightFragment.setEssence(mEnssence);
		filt(mEnssence);
	}

	private void clickMenuMyPost() {
		if (AppDataHelper.getInstance(this).isLogin(this, false))
			goToMyPost();
		else
			goToLogin(REQUEST_CODE_TO_USER_CENTER);
	}

	private void goToMyPost() {
		Intent intent = new Intent();
		intent.setClass(this, ForumMyPostsActivityX32.class);
		startActivity(intent);
	}

	private void clickMenuMyCollect() {
		if (AppDataHelper.getInstance(this).isLogin(this, false))
			goToMyCollect();
		else
			goToLogin(REQUEST_CODE_TO_USER_CENTER);
	}

	private void goToMyCollect() {
		Intent intent = new Intent();
		intent.setClass(this, ForumMyCollectActivityX32.class);
		startActivity(intent);
	}

	private void goToSysMessage() {
		Intent intent = new Intent(this, MyMessageActivity.class);
		startActivity(intent);
	}

	private void onClickMenuReadSetting() {
		final DialogMenu dialog = new DialogMenu(this);

		String title = getString(R.string.read_post_setting);
		String item1 = getString(R.string.forum_read_mode_reply_time);
		String item2 = getString(R.string.forum_read_mode_post_time);

		dialog.setData(title, item1, item2, new DialogMenu.OnItemClickListener() {
			@Override
			public void OnItemClick(int position) {
				// The dialog's item position is used directly as the read mode value.
				dialog.dismiss();
				setReadMode(position);
			}
		});

		dialog.show();
	}

	private void setReadMode(int mode){

		// An unset preference counts as READ_MODE_REPLY; nothing is saved or reloaded when the
		// chosen mode equals the stored one.
		int old = AppDataHelper.getInstance(this).getInt("forum_read_post_mode", MenuRightFragment.READ_MODE_REPLY);

		if(old != mode){
			AppDataHelper.getInstance(this).putInt("forum_read_post_mode", mode);

			mMenuRightFragment.setReadPostMode(mode);

			onOrderModeChange();
		}

		mDrawerLayout.closeDrawer(Gravity.RIGHT);
	}

	private void onOrderModeChange(){

		// Only the shown tabs are told to reorder; sections in mViews2 that are not tabs are left
		// unchanged.
		for(int i=0; i<mViews.size(); i++){
			ForumListViewX32 listView = (ForumListViewX32) mViews.get(i);
			listView.onOrderModeChange();
		}
	}

	private void onClickMenuHotPost() {
		// The hot-post address comes from the drawer fragment and is passed to the list screen as
		// the "url" extra.
		String url = mMenuRightFragment.getHotPostUrl();
		Intent intent = new Intent(this, ForumHotPostListActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

}
