/*
 * Shows one game's forum as a row of section tabs above a swipeable pager of ForumListViewX32
 * pages, with a right-hand drawer menu and an expandable section list for editing tabs. onCreate
 * builds the views, then initData reads the saved tab ids from the forum_index table (or default
 * section names from game_config) and starts GetForumData; its result fills mInfoList and calls
 * init, which builds one tab spec and page per section and shows the pinned ones. mSectionList,
 * mSectionNames, mTabSpecs and mViews2 hold every section in the same order, while mTabIds,
 * mTabNames and mViews hold the pinned tabs; the edit callbacks change these lists and then
 * rebuild the TabHost and the TabAdapter. onPause writes mTabIds back, and onResume reloads when
 * the logged-in account changed and refreshes the message hints.
 */
package com.netease.gameforums.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks; onClick dispatches on the view id, so each listener set in initView must
 * have a matching case there.
 */
public class ForumActivityX32 extends BaseActivity implements View.OnClickListener {
private static final String TAG = "ForumActivityX32";
    
	/**
	 * The tabs only act as indicators: every spec's content is R.id.blank_view, and the real pages
	 * are shown by mTabContentPager.
	 */
	private TabHost mTabHost;
	
	/**
	 * Pages come from mTabAdapter; onPageSelected and onTabChanged keep the page index and the
	 * selected tab index in step.
	 */
	private ViewPager mTabContentPager;
	
	private Button mEditBtn;
	
	private RelativeLayout mTopEditBtn, mTopMeBtn;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult looks only at the result
	 * code, and only results 1 and 2 clear mMsgList.
	 */
	public final static int REQUEST_CODE_TO_USER_CENTER 	= 1;
    public final static int REQUEST_CODE_TO_REMIND 			= 2;
    public final static int REQUEST_CODE_TO_POST_ARTICLE 	= 3;
    public final static int REQUEST_CODE_TO_FRIEND			= 4;
    public static final int RESULT_CODE_FORUM_USER_CENTER	= 1;
    public final static int RESULT_CODE_FORUM_REMIND		= 2;
    public final static int RESULT_CODE_POST_ARTICLE		= 3;
    public static final int RESULT_CODE_FRIEND				= 4;
    public static final int RESULT_CODE_LOGOUT				= 5;
    
    /**
     * Essence-only filter flag, toggled from the drawer menu and reset by addSection; filt pushes
     * it to every pinned page.
     */
    public boolean mEnssence;
	
	private ImageView  mTitleDownIv, mNewMsgIv;
	
	private ForumEditSectionListView mSectionListView;
	
	private ForumEditSectionListView.AddTopItemInterface mAddTopItemInterface;
	
	private ForumEditSectionListView.RemoveTopItemInterface mRemoveTopItemInterface;
	
	private ForumEditSectionListView.ItemClickInterface mItemClickInterface;
	
	private ForumEditSectionListView.ItemClickInterface2 mItemClickInterface2;
	
	private HorizontalScrollView mScrollView;
	
	/**
	 * Pages of the pinned tabs in tab order, index-aligned with mTabIds and mTabNames. A section
	 * opened from the edit list without pinning is appended here and to the TabHost only, so it
	 * sits at index mTabIds.size().
	 */
	private LinkedList<View> mViews;
	
	/**
	 * One page per section in mSectionList order, created once per init; pinning moves the same
	 * page object into mViews by reference, so a re-added tab keeps its loaded content.
	 */
	private List<View> mViews2;
	
	private LinkedList<String> mTabNames;
	
	/**
	 * One spec per section, tagged with the section's fid string and index-aligned with
	 * mSectionList; tabs are rebuilt by looking a name up in mSectionNames and adding the spec at
	 * that index.
	 */
	private List<TabHost.TabSpec> mTabSpecs;
	
	/**
	 * True while the section edit list is open; the back key and the arrow button then close the
	 * list instead of their usual action.
	 */
	private boolean mEditting;
	
	private TabWidget mTabWidget;
	
	private TabAdapter mTabAdapter;
	
	/**
	 * Page of the selected tab, set by onTabChanged and setFirstTab; a tap on the title bar
	 * scrolls it to the top.
	 */
	private ForumListViewX32 mCurrentView;
	
	private LoadingWidget mLoadingView;
	
	/**
	 * Forum messages loaded from the database or by GetNewMsgTask; handed to the remind screen as
	 * a parcelable array.
	 */
	private List<ForumMessageItemX32> mMsgList;
	
	private DrawerLayout mDrawerLayout;
	/**
	 * Section names from the game_config link column split on '#'; init pins them in this order
	 * when no saved tab ids survive.
	 */
	private String[] mDefaultSectionNames;
	private MenuRightFragment mMenuRightFragment;
	
    /**
     * Set once querySectionNames has started GetGameConfigTask; initData then skips its own
     * getData, because that task's onPostExecute loads the forum data itself.
     */
    private boolean mGetConfig;
	
	/**
	 * Maps fid string to section name; filled from mInfoList in init.
	 */
	private HashMap<String, String> mSectionMap;
	
	/**
	 * Maps section name to fid string, the reverse of mSectionMap; with duplicate names the later
	 * section wins.
	 */
	private HashMap<String, String> mSectionMap2;
	
	/**
	 * Top-level sections; GetForumData replaces the whole content in its onPostExecute.
	 */
	private ArrayList<ForumInfo> mInfoList;
	
	private ArrayList<String> mSectionNames;
	
	/**
	 * Fid strings of all top-level sections in mInfoList order; sublists get no tab of their own
	 * here.
	 */
	private ArrayList<String> mSectionList;
	
	/**
	 * Fid strings of the pinned tabs in display order. Loaded by queryIndexs, trimmed to existing
	 * sections in init and saved comma-joined by saveIndexs.
	 */
	private LinkedList<String> mTabIds;
	
	/**
	 * Stored indexs string for this game; non-null means a forum_index row exists, so saveIndexs
	 * updates instead of inserting.
	 */
	private String mIndexs;
	
	private String mLastTabName;
	
	/**
	 * True after a section was opened from the edit list as an unpinned tab; reopening the edit
	 * list then removes that last page again.
	 */
	private boolean mLastTabAdd;
	
	private String mForumIndexUrl;
	
	private String mForumMGameIndexUrl;
	
	private ForumProfileX32 mProfileX32;
	
	/**
	 * Account seen at the last onPause, or null when logged out; onResume compares it with the
	 * current account to decide on a reload.
	 */
	private String mAccount;
	
	/**
	 * Three unread message counts; their sum drives the new-message hint and the menu badge.
	 */
	private int mNewMsgCount1, mNewMsgCount2, mNewMsgCount3;
	
	/**
	 * formhash value read from the index response and passed on to the remind screen.
	 */
	private String mFormHash;
	
	/**
	 * Fid of a section to refresh; onResume selects and refreshes a matching page and then sets it
	 * back to -1.
	 */
	public static int mPostFid = -1;
	
	/**
	 * Fid from the launching intent, default 0; setFirstTab selects the pinned tab with this fid
	 * on the first build.
	 */
	private int mFid;
	
	private int mCurTabIndex;
	
	/**
	 * True until the first onResume finishes; onResume skips the account-change check while it is
	 * set.
	 */
	private boolean mIsFirst;
	
	private boolean mReset;
	
	/**
	 * Sent as the fid extra when the current tab tag is not a number.
	 */
	public static final int NOT_A_FID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_layout);
        // Adjusts the bottom margin and status bar through the base class helpers before any
        // content is built.
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // initView must come first: initData calls showLoadingView and querySectionNames, which
        // use mLoadingView and mTabHost.
        initView();
        initData();
    }

	private void initView() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		// The game name from the intent is the title, the key of the forum_index row and the value
		// stored in onStart.
		mGameName = getIntent().getStringExtra("name");
		((TextView) findViewById(R.id.titlebar_title)).setText(mGameName);
		
		((TextView) findViewById(R.id.titlebar_title)).setMaxWidth(getResources().getDimensionPixelSize(R.dimen.forum_titlebar_title_width_new_api));
		
		// titlebar_right_2 opens the drawer and titlebar_right_4 starts a new post; see onClick.
		mTopEditBtn = (RelativeLayout) findViewById(R.id.titlebar_right_2);
		mTopMeBtn = (RelativeLayout) findViewById(R.id.titlebar_right_4);
		mTopEditBtn.setVisibility(View.VISIBLE);
		mTopMeBtn.setVisibility(View.VISIBLE);
		mTopEditBtn.setOnClickListener(this);
		mTopMeBtn.setOnClickListener(this);
		
		findViewById(R.id.common_titlebar).setOnClickListener(this);
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() is required before tabs can be added to a TabHost found by id.
		mTabHost.setup();
		
		mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
		// Keeps up to three pages on each side of the current one attached, so nearby tabs keep
		// their lists when swiped.
		mTabContentPager.setOffscreenPageLimit(3);
		
		mTabWidget = (TabWidget) this.findViewById(android.R.id.tabs);
		mScrollView = (HorizontalScrollView) this.findViewById(R.id.tab_widget_scroller);

        mLoadingView = (LoadingWidget) this.findViewById(R.id.forum_loading_view);
        
        mEditBtn = (Button) findViewById(R.id.btn_forum_edit);
        mEditBtn.setOnClickListener(this);
        findViewById(R.id.rlayout_forum_edit).setOnClickListener(this);
        
        mSectionListView = (ForumEditSectionListView) findViewById(R.id.edit_forum_section_listview);
        
        // Needs mDrawerLayout already found; it also sets mMenuRightFragment, which addSection and
        // setMsgHint use.
        setMenuRightClickInterface();
        
        mNewMsgIv = (ImageView) findViewById(R.id.iv_new_msg_hint);
    }
	
	private String mGameName;
        
	private void initData() {
		mInfoList = new ArrayList<ForumInfo>();
        mTabIds = new LinkedList<String>();
        mMsgList = new ArrayList<ForumMessageItemX32>();
        mGetConfig = false;
        
        mNewMsgCount1 = 0;
        mNewMsgCount2 = 0;
        mNewMsgCount3 = 0;
        // mIsFirst is set true just above, so a logged-in user always takes the first branch below
        // and the else branch cannot run from here.
        mIsFirst = true;
        mForumIndexUrl = ForumUrlHelperX32.forumIndexUrl(this);
        mProfileX32 = new ForumProfileX32();

        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            showLoadingView();
            if (mIsFirst) {
                // queryIndexs may call querySectionNames with first=true, which sets mGetConfig
                // and starts the config task; the check after it avoids a second load.
                queryIndexs(mGameName);
                if (!mGetConfig) {
                    // Logged in: load the index with the login cookie.
                    getData(true, true);
                }
            } else {
                getData(true, false);
            }
        } else {
            // Logged out: the same steps without the cookie; mIsFirst is cleared here already.
            queryIndexs(mGameName);
            showLoadingView();
            if (!mGetConfig) {
                getData(false, true);
            }
            mIsFirst = false;
        }
        // Read after getData starts, but GetForumData.onPostExecute runs later on this main
        // thread, so setFirstTab always sees the intent's fid.
        mFid = getIntent().getIntExtra("fid", 0);
        
    }
	
	@Override
	protected void onStart() {
	    // Saves the name of the game being shown before the base class onStart.
	    AppDataHelper.getInstance(this).putString("game_current_game_name", mGameName);
	    
	    super.onStart();
	}
	
	@Override
	protected void onResume() {
	    System.gc();
	    
	    // A pending fid selects the pinned tab with that fid and refreshes its page; tags that are
	    // not numbers are skipped.
	    if (mPostFid != -1) {
            for (int i = 0; i < mTabIds.size(); i++) {
                try {
                    if (mPostFid == Integer.parseInt(mTabIds.get(i))) {
                        LogHelper.i(TAG, "after post1 "+ mPostFid);
                        mTabHost.setCurrentTab(i);
                        ((ForumListViewX32) mViews.get(i)).refresh();
                        mPostFid = -1;
                        break;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // With no pinned match, the loop below refreshes only the first page of mViews2, since
            // it breaks on its first pass, and clears mPostFid.
            if (mPostFid != -1) {
                for (int i = 0; i < mSectionList.size(); i++) {
                    LogHelper.i(TAG, "after post2 "+ mPostFid);
                    ((ForumListViewX32) mViews2.get(i)).refresh();
                    mPostFid = -1;
                    break;
                }
            }
	    }
	    // After the first resume, reload when the account differs from the one saved in onPause.
	    // Example: paused as account A, resumed as B calls getData(true, false); logged out after
	    // being A calls getData(false, false).
	    if (!mIsFirst) {
	        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
	            String account = AppDataHelper.getInstance(this).getAccount(this);
	            if ((mAccount == null && account != null) 
	                    || (mAccount != null && !mAccount.equals(account))) {
	                showLoadingView();
	                getData(true, false);
	            }
	        } else if (mAccount != null) {
	            showLoadingView();
                getData(false, false);
	        }
	    }
	    // Stored messages are loaded first, then a network check runs if the notice says there is
	    // news, and the system message hint is updated last.
	    getMsgFromDb();
		getNewMsg();
		setSysMsgHint();
	    mIsFirst = false;
	    super.onResume();
	}
	
	private void getNewMsg() {
	    // Without a notice object nothing is requested.
	    if (ForumUrlHelperX32.sForumNoticeX32 != null) {
            boolean get1, get2, get3;
            // get1 asks for own-post messages when the notice reports new ones.
            if (ForumUrlHelperX32.sForumNoticeX32.newMyPost > 0) {
                get1 = true;
            } else {
                get1 = false;
            }
            // get2 and get3 are set when the stored forum_news_message_count differs from the
            // notice's newPrompt.
            if (AppDataHelper.getInstance(this).getInt("forum_news_message_count", 0) != ForumUrlHelperX32.sForumNoticeX32.newPrompt) {
                get2 = true;
            } else {
                get2 = false;
            }
            if (AppDataHelper.getInstance(this).getInt("forum_news_message_count", 0) != ForumUrlHelperX32.sForumNoticeX32.newPrompt) {
                get3 = true;
            } else {
                get3 = false;
            }
            // The task runs only when at least one kind of message is wanted.
            if (get1 || get2 || get3) {
                new GetNewMsgTask(get1, get2, get3).execute();
            }
        }
	}
	
	@Override
	protected void onPause() {
	    // Saves the tab order on every pause, so edits survive the activity being killed.
	    saveIndexs(mGameName);
	    // Remembers the account so onResume can tell whether the user changed.
	    if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            mAccount = AppDataHelper.getInstance(this).getAccount(this);
        } else {
            mAccount = null;
        }
	    super.onPause();
	}
	
	/**
	 * Downloads the game config on a worker thread and then loads the forum on the main thread.
	 */
	private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Fetches the game config for the current game id through CMSHelper.
            CMSHelper.doGetGameConfig(ForumHelper.getGameId(ForumActivityX32.this), ForumActivityX32.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reads the default names again with first=false, so an empty result cannot start this
            // task a second time; then loads the forum with cookie and first=true.
            querySectionNames(ForumHelper.getGameId(ForumActivityX32.this), false);
            getData(true, true);
            super.onPostExecute(result);
        }

    }
	
	/**
	 * Starts a new GetForumData each call; earlier tasks are not cancelled, so several loads can
	 * run at once.
	 */
	private void getData(boolean useCookie, boolean first) {
	    new GetForumData(useCookie, first).execute();
	}
	
	/**
	 * Hides the tabs and shows the spinner with the loading text; GetForumData.onPostExecute
	 * replaces this state.
	 */
	private void showLoadingView() {
		mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mTabHost.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onSearchRequested() {
	    return super.onSearchRequested();
	}
	
	/**
	 * Rebuilds all section and tab state from mInfoList. first=true means the TabHost is still
	 * empty; otherwise its old tabs are cleared before tabs are added again.
	 */
	private void init(boolean first) {
		// All lists are created anew, so callbacks built by an earlier init now read the new lists
		// through the fields.
		mTabSpecs = new ArrayList<TabHost.TabSpec>();
		mSectionMap = new HashMap<String, String>();
		mSectionMap2 = new HashMap<String, String>();
		mSectionList = new ArrayList<String>();
		mSectionNames = new ArrayList<String>();
		mTabNames = new LinkedList<String>();
		mViews = new LinkedList<View>();
		mViews2 = new ArrayList<View>();
		
		// One entry per top-level section, in server order; the four collections stay
		// index-aligned.
		for (ForumInfo v : mInfoList) {
		    String tagId = Integer.toString(v.fid);
		    String tagName = v.name;
		    LogHelper.i(TAG, "tagName:"+tagName);
		    
            mSectionMap.put(tagId, tagName);
            
            mSectionList.add(tagId);
            mSectionNames.add(tagName);
            mSectionMap2.put(tagName, tagId);
		}
		
		
		// Drops saved tab ids whose section no longer exists. Example: saved 2, 7, 9 with sections
		// 2, 5, 9 leaves mTabIds as 2, 9.
		Iterator<String> idsItr = mTabIds.iterator();
		while (idsItr.hasNext()) {
		    String id = idsItr.next();
		    boolean find = false;
		    for (int i = 0; i < mSectionList.size(); i++) {
		        if (id.equals(mSectionList.get(i))) {
		            find = true;
		            break;
		        }
		    }
		    if (find) {
		        continue;
		    } else {
		        idsItr.remove();
		    }
		}
		
		// onPostExecute calls init only with a non-empty mInfoList, so this list is non-empty
		// here.
		if (mSectionList.size() != 0) {
		    for (String itemKey : mSectionList) {
		        // Each section gets an indicator view, a spec tagged with its fid string and a
		        // page bound to that fid; pages load their data when their tab is selected.
		        View v = LayoutInflater.from(this).inflate(R.layout.forum_tab_item_layout, null);
		        TextView tabLabelTV = (TextView) v.findViewById(R.id.tab_label);
		        tabLabelTV.setText(mSectionMap.get(itemKey));
		        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(itemKey).setIndicator(v).setContent(R.id.blank_view);
		        
		        ForumListViewX32 tabView = new ForumListViewX32(this);
		        try {
		            tabView.initWithFid(Integer.parseInt(itemKey));
		        } catch (NumberFormatException e) {}
		        
		        mViews2.add(tabView);
		        
		        mTabSpecs.add(tabSpec);
		    }
		    
		    if (!first) {
		        mTabHost.clearAllTabs();
		        mTabWidget.removeAllViewsInLayout();
		    }
		    
		    // Saved order wins: tabs are added in mTabIds order, each matched to its section
		    // index.
		    if (mTabIds.size() > 0) {
		        for (int i = 0; i < mTabIds.size(); i++) {
		            for (int j = 0; j < mSectionList.size(); j++) {
		                if (mSectionList.get(j).equals(mTabIds.get(i))) {
		                    mTabHost.addTab(mTabSpecs.get(j));
		                    mViews.add(mViews2.get(j));
		                    mTabNames.add(mSectionNames.get(j));
		                    LogHelper.i(TAG, "add1 "+ mSectionNames.get(j));
		                    break;
		                }
		            }
		        }
		    } else {
		        // Default names match section names ignoring case; the first section with a given
		        // name is pinned, in default order, and its id is recorded.
		        for (int i = 0; mDefaultSectionNames != null && i < mDefaultSectionNames.length; i++) {
		            for (int j = 0; j < mSectionNames.size(); j++) {
		                if (mDefaultSectionNames[i].equalsIgnoreCase(mSectionNames.get(j))) {
		                    mTabHost.addTab(mTabSpecs.get(j));
		                    mViews.add(mViews2.get(j));
		                    mTabNames.add(mSectionMap.get(mSectionList.get(j)));
		                    mTabIds.add(mSectionList.get(j));
		                    LogHelper.i(TAG, "add2 "+ mSectionNames.get(j));
		                    break;
		                }
		            }
		        }
		        // With neither saved ids nor matching defaults, the first four sections are pinned
		        // and their pages start loading at once.
		        if (mTabIds.size() == 0) {
		            for (int i = 0; i < 4 && i < mViews2.size(); i++) {
		                mTabHost.addTab(mTabSpecs.get(i));
		                ((ForumListViewX32) mViews2.get(i)).getData();
		                mViews.add(mViews2.get(i));
		                mTabNames.add(mSectionMap.get(mSectionList.get(i)));
		                mTabIds.add(mSectionList.get(i));
		                LogHelper.i(TAG, "add3 "+ mSectionNames.get(i));
		            }
		        }
		    }
		    
		    // The adapter copies mViews, so later changes to mViews need setViews or a new adapter
		    // to show.
		    mTabAdapter = new TabAdapter(mViews);
		    mTabContentPager.setAdapter(mTabAdapter);
		    mLastTabAdd = false;
		    // A swipe selects the tab at the same index; swipe-back is only enabled on the first
		    // page.
		    mTabContentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

	            @Override
	            public void onPageScrollStateChanged(int state) {
	            }

	            @Override
	            public void onPageScrolled(int arg0, float arg1, int arg2) {
	            }

	            @Override
	            public void onPageSelected(int position) {
	                if (position == 0) {
	                    setSwipeBackEnable(true);
	                } else if (position != 0) {
	                    setSwipeBackEnable(false);
	                }
	                
	                mTabHost.setCurrentTab(position);
	                LogHelper.i(TAG, "onPageSelected");
	            }

		    });
		    
		    // Pins a section to the front of the tabs. getLimt tells it to drop the last pinned
		    // tab so the count stays fixed.
		    mAddTopItemInterface = new ForumEditSectionListView.AddTopItemInterface() {
		        
	            @Override
	            public void addItem(String item, boolean getLimt) {
	                String tab_tag = null;
	                String tab_top_tag = null;
	                // Finds the section by name, clears the TabHost and puts its name, fid and
	                // existing page at the front of the three pinned lists.
	                for (int i = 0; i < mSectionNames.size(); i++) {
	                    if (item.equals(mSectionNames.get(i))) {
	                        LogHelper.i(TAG, item + "  add");
	                        // The selected tab's tag is saved before clearAllTabs so it can be
	                        // reselected after the rebuild.
	                        tab_tag = mTabHost.getCurrentTabTag();
	                        String tabHash = mSectionMap2.get(item);
	                        tab_top_tag = tabHash;
	                        
	                        mTabHost.clearAllTabs();
	                        mTabNames.addFirst(item);
	                        mTabIds.addFirst(mSectionMap2.get(item));
	                        
	                        ForumListViewX32 tabView = (ForumListViewX32) mViews2.get(i);
	                        mViews.addFirst(tabView);
	                        break;
	                    }
	                }
	                
	                // Drops the last pinned tab from all three lists and tells the edit list which
	                // names are now pinned.
	                if (getLimt) {
	                    mTabNames.removeLast();
	                    mTabIds.removeLast();
	                    mViews.removeLast();
	                    mSectionListView.setTopViewChanged(mTabNames);
	                }

	                // Tabs are added again in the new mTabNames order by looking each name up in
	                // mSectionNames.
	                for (int i = 0; i < mTabNames.size(); i++) {
	                    for (int j = 0; j < mSectionNames.size(); j++) {
	                        if (mTabNames.get(i).equals(mSectionNames.get(j))) {
	                            mTabHost.addTab(mTabSpecs.get(j));
	                            LogHelper.i(TAG, "add"+ item);
	                            break;
	                        }
	                    }
	                }
	                
	                mTabAdapter = new TabAdapter(mViews);
	                mTabContentPager.setAdapter(mTabAdapter);
	                
	                LogHelper.i(TAG, "tab_tag3:"+mTabHost.getCurrentTabTag());
	                // The previous tab is selected first and then the newly pinned one, so the new
	                // tab ends up selected.
	                if (tab_tag != null) {
	                    mTabHost.setCurrentTabByTag(tab_tag);
	                }
	                if (tab_top_tag != null) {
	                    mTabHost.setCurrentTabByTag(tab_top_tag);
	                }
	                
	                // Clears the essence filter on all pinned pages and in the menu.
	                addSection(false);
	            }
	            
		    };
		    
		    // Unpins the first tab with the given name: removes it from the three lists at the
		    // same index, rebuilds the tabs and updates the existing adapter.
		    mRemoveTopItemInterface = new ForumEditSectionListView.RemoveTopItemInterface() {

	            @Override
	            public void removeItem(String item) {
	                for (int i = 0; i < mTabNames.size(); i++) {
	                    if (item.equals(mTabNames.get(i))) {
	                        String tab_tag = mTabHost.getCurrentTabTag();
	                        mTabHost.clearAllTabs();
	                        mViews.remove(i);
	                        mTabNames.remove(i);
	                        mTabIds.remove(i);
	                        for (int j = 0; j < mTabNames.size(); j++) {
	                            for (int k = 0; k < mSectionNames.size(); k++) {
	                                if (mTabNames.get(j).equals(mSectionNames.get(k))) {
	                                    mTabHost.addTab(mTabSpecs.get(k));
	                                    break;
	                                }
	                            }
	                        }
	                        
	                        // setViews copies the list and notifies; getItemPosition returns
	                        // POSITION_NONE, so the pager rebuilds its pages.
	                        mTabAdapter.setViews(mViews);
	                        
	                        if (tab_tag != null) {
	                            mTabHost.setCurrentTabByTag(tab_tag);
	                        }
	                        LogHelper.i(TAG, "remove"+ item);
	                        break;
	                    }
	                }
	            }

	        };
		}
        
        // Called when a section is tapped in the edit list. A pinned section is just selected;
        // otherwise it is opened as an unpinned tab at the end.
        mItemClickInterface = new ForumEditSectionListView.ItemClickInterface() {
            
            @Override
            public void onItemClick(String name) {
                boolean tabNameExit = false;
                for (int i = 0; i < mTabNames.size(); i++) {
                    if (mTabNames.get(i).equals(name)) {
                        mTabHost.setCurrentTab(i);
                        tabNameExit = true;
                        break;
                    }
                }
                
                // The unpinned tab joins the TabHost and mViews only, not mTabIds or mTabNames, so
                // onTabChanged finds it through its not-found branch and the next opening of the
                // edit list removes it.
                if (!tabNameExit) {
                    for (int i = 0; i < mSectionNames.size(); i++) {
                        if (name.equals(mSectionNames.get(i))) {
                            LogHelper.i(TAG, name + "last  add");
                            mTabHost.addTab(mTabSpecs.get(i));
                            ForumListViewX32 tabView = (ForumListViewX32) mViews2.get(i);
                            mViews.add(tabView);

                            mTabAdapter = new TabAdapter(mViews);
                            mTabContentPager.setAdapter(mTabAdapter);
                            
                            addSection(false);
                            mTabHost.setCurrentTabByTag(mSectionList.get(i));
                            mLastTabAdd = true;
                            break;
                        }
                    }
                }
                
                // Closes the edit list at once, without the exit animation used by hideEditPage.
                mScrollView.setVisibility(View.VISIBLE);
                mSectionListView.setVisibility(View.INVISIBLE);
                mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
                mEditting = false;
            }
        };
        
        // Like the handler above, but for an entry given by name and fid: it builds a new spec
        // tagged with that fid and a fresh page instead of reusing one from mTabSpecs and mViews2.
        mItemClickInterface2 = new ForumEditSectionListView.ItemClickInterface2() {

            @Override
            public void onItemClick(String name, int index) {
                View v = LayoutInflater.from(ForumActivityX32.this).inflate(R.layout.forum_tab_item_layout, null);
                TextView tabLabelTV = (TextView) v.findViewById(R.id.tab_label);
                tabLabelTV.setText(name);
                TabHost.TabSpec tabSpec = mTabHost.newTabSpec(Integer.toString(index)).setIndicator(v).setContent(R.id.blank_view);
                
                mTabHost.addTab(tabSpec);
                            
                ForumListViewX32 tabView = new ForumListViewX32(ForumActivityX32.this);
                tabView.initWithFid(index);
                mViews.add(tabView);

                mTabAdapter = new TabAdapter(mViews);
                mTabContentPager.setAdapter(mTabAdapter);
                
                addSection(false);
                mTabHost.setCurrentTabByTag(Integer.toString(index));
                mLastTabAdd = true;
                
                mScrollView.setVisibility(View.VISIBLE);
                mSectionListView.setVisibility(View.INVISIBLE);
                mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
                mEditting = false;
            }
            
        };
        
        
        // Maps the selected tab tag to a position in mTabIds, moves the pager there without
        // animation, loads the page and scrolls the tab strip so the tab is visible.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                boolean tabExist = false;
                for (int i = 0; i < mTabIds.size(); i++) {
                    if (tabId.equals(mTabIds.get(i))) {
                        mTabContentPager.setCurrentItem(i, false);
                        if (mViews != null && mViews.size() > i) {
                            ((ForumListViewX32) mViews.get(i)).getData();
                            mCurrentView = ((ForumListViewX32) mViews.get(i));
                        }
                        LogHelper.i(TAG, "onTabChanged"+ mTabHost.getCurrentTabTag());
                        
                        // The first tab scrolls the strip fully left after a 300 ms delay; any
                        // other tab scrolls so its left edge sits 50 px from the strip's left.
                        // Example: a tab at left 320 scrolls the strip to 270.
                        if (mTabWidget != null && mTabWidget.getChildAt(i) != null) {
                            int left = mTabWidget.getChildAt(i).getLeft();
                            if (i == 0) {
                                new Handler().postDelayed(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        mScrollView
                                                .fullScroll(View.FOCUS_LEFT);
                                        
                                    }
                                }, 300);
                                
                            } else if (left > 0) {
                                mScrollView
                                        .smoothScrollTo(left - 50, 0);
                            }
                            tabExist = true;
                            break;
                        }
                        tabExist = true;
                        break;
                    }
                }
                
                // A tag not in mTabIds is the unpinned tab, whose page sits at index
                // mTabIds.size(); the strip is then scrolled fully right after 300 ms.
                if (!tabExist) {
                    int endIndex = mTabIds.size();
                    mTabContentPager.setCurrentItem(endIndex, false);
                    if (mViews != null && mViews.size() > endIndex) {
                        ((ForumListViewX32) mViews.get(endIndex)).getData();
                        mCurrentView = ((ForumListViewX32) mViews.get(endIndex));
                    }
                    
                    new Handler().postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            mScrollView
                                    .fullScroll(View.FOCUS_RIGHT);
                        }
                    }, 300);
                }
            }

        });
        
        // Runs after the tab listener is set, so the initial selection goes through the same path.
        setFirstTab(first);
	}
	
	/**
	 * Selects and loads the first visible page. On the first build it picks the pinned tab whose
	 * fid equals mFid and falls back to index 0 when none match; reloads always start at index 0.
	 */
	private void setFirstTab(boolean first) {
	    int first_index = 0;
	    if (first) {
	        for (int i = 0; i < mTabIds.size(); i++) {
	            try {
	                if (mFid == Integer.parseInt(mTabIds.get(i))) {
	                    first_index = i;
	                    break;
	                }
	            } catch (NumberFormatException e) {
	            }
	            
	        }
	    }
        mTabHost.setCurrentTab(first_index);
        ((ForumListViewX32) mViews.get(first_index)).getData();
        mCurrentView = ((ForumListViewX32) mViews.get(first_index));
	}
	
	/**
	 * Loads the forum index and the top-level section list. The constructor runs on the main
	 * thread and copies mInfoList, so the worker fills its own list and onPostExecute swaps it in.
	 */
	class GetForumData extends AsyncTask<Void, Void, Boolean> {
	    
	    private boolean mUseCookie;
	    private boolean mFirst;
	    private ArrayList<ForumInfo> mNewInfoList;

        public GetForumData(boolean useCookie, boolean first) {
            mUseCookie = useCookie;
            mFirst = first;
            mNewInfoList = new ArrayList<ForumInfo>(mInfoList);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String res = null;
            // The login cookie is used only when requested and the user is still logged in;
            // otherwise a plain GET is sent.
            if (mUseCookie && AppDataHelper.getInstance(ForumActivityX32.this).isLogin(ForumActivityX32.this, false)) {
                res = ForumUrlHelperX32.doHttpWithNewCookie(ForumActivityX32.this, mForumIndexUrl, null, 0);
            } else {
                res = HttpHelper.doHttpGet(mForumIndexUrl);
            }
            LogHelper.i(TAG, mForumIndexUrl + "result:"+res);
            boolean loaded = false;
            if (res != null) {
               
                try {
                    
                    // formhash is optional, but the member and access fields must all be present:
                    // a missing one throws JSONException and the task returns false.
                    JSONObject obj = new JSONObject(res);
                    JSONObject variables = obj.getJSONObject("Variables");
                    mFormHash = variables.optString("formhash");
                    mProfileX32.member_uid = variables.getString("member_uid");
                    mProfileX32.member_username = variables.getString("member_username");
                    mProfileX32.member_avatar = variables.getString("member_avatar");
                    // The avatar URL has "small" replaced by "middle", which turns the small size
                    // into the middle size.
                    mProfileX32.member_avatar = mProfileX32.member_avatar.replace("small", "middle");
                    mProfileX32.groupid = variables.getString("groupid");
                    mProfileX32.ismoderator = variables.getString("ismoderator");
                    mProfileX32.readaccess = variables.getString("readaccess");
                    String host = AppDataHelper.getInstance(ForumActivityX32.this).getString("forum_host", null);
                    // The uid is stored as host#uid while logged in and cleared otherwise.
                    // Example: host h and uid 42 give h#42.
                    if (AppDataHelper.getInstance(ForumActivityX32.this).isLogin(ForumActivityX32.this, false)) {
                        String value = host + "#" + mProfileX32.member_uid;
                        AppDataHelper.getInstance(ForumActivityX32.this).putString("forum_logined_user_uid", value);
                    } else {
                        AppDataHelper.getInstance(ForumActivityX32.this).putString("forum_logined_user_uid", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                
                // The section list is parsed from the same response into the task's copy; its
                // return value is the task's result.
                loaded = ForumUrlHelperX32.getMainSectionList(ForumActivityX32.this, res, mNewInfoList);
            }
            return loaded;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // mInfoList is replaced in both outcomes, before checking for success.
            mInfoList.clear();
            mInfoList.addAll(mNewInfoList);
            // Success needs a true result and at least one section; only then are tabs built and
            // the edit list filled.
            if (result != null && result && mInfoList.size() > 0) {
                mLoadingView.setVisibility(View.GONE);
                mTabHost.setVisibility(View.VISIBLE);
                init(mFirst);
                
                mSectionListView.initViewExpandable(mInfoList, mTabNames);
                // The callbacks are handed over after init, because init creates them.
                mSectionListView.setAddTopItemInterface(mAddTopItemInterface);
                mSectionListView.setRemoveTopItemInterface(mRemoveTopItemInterface);
                mSectionListView.setItemClickInterface(mItemClickInterface);
                mSectionListView.setItemClickInterface2(mItemClickInterface2);
            } else {
                mLoadingView.setText(getResources().getString(
                        R.string.loading_fail));
                mLoadingView.setStateImageResource(R.drawable.loading_fail);
                mLoadingView.showStateImage();
                mLoadingView.hideLoadingImage();
                // On failure, touching the loading view retries with the same arguments; each
                // touch-down starts another task.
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
	}
	
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.titlebar_right_3:
                onRingClick();
                break;
            case R.id.titlebar_right_2:
                onTopMeClick();
                break;
            case R.id.titlebar_right_4:
                onPostClick();
                break;
            // A tap on the title bar scrolls the current page to the top, once a page has been
            // selected.
            case R.id.common_titlebar:
            	if (mCurrentView != null) {
            	    mCurrentView.slideToTop();
            	}
            	break;
            case R.id.btn_forum_edit:
            case R.id.rlayout_forum_edit:
                onSectionArrowDownClick();
                break;
        }
    }
	
	/**
	 * Sets the essence flag to the argument and applies it to the pages and the menu; every caller
	 * in this class passes false.
	 */
	private void addSection(boolean isEssence) {
	    if (isEssence) {
            mEnssence = true;
        }else{
            mEnssence = false;
        }
        filt(mEnssence);
        mMenuRightFragment.setEssence(mEnssence);
	}
	
    /**
     * Closes the edit list with its exit animation and shows the tab strip again.
     */
    private void hideEditPage() {
        mScrollView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(ForumActivityX32.this, R.anim.forum_section_listview_exit);
        mSectionListView.startAnimation(animation);
        mSectionListView.setVisibility(View.INVISIBLE);
        mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
        mEditting = false;
    }
    
    @Override
    public void onBackPressed() {
        // While the edit list is open, back closes it instead of leaving the screen.
        if (mSectionListView != null && mEditting) {
            hideEditPage();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Loads this game's saved tab ids from forum_index into mTabIds. Java's split drops trailing
     * empty parts, so a saved "2,9," gives ids 2 and 9.
     */
    private void queryIndexs(String name) {
        SQLiteDatabase db = DBHelper.getDatabase(this);
        String where = "key=?";
        String as[] = new String[1];
        as[0] = name;
        Cursor cursor = db.query("`forum_index`", null, where, as, null, null, null);
        if (cursor.moveToNext()) {
            mIndexs = cursor.getString(cursor.getColumnIndex("indexs"));
            if (mIndexs != null) {
                String[] ids = mIndexs.split(",");
                for (int i = 0; i < ids.length; i++) {
                    mTabIds.add(ids[i]);
                }
            }
        }
        cursor.close();
        // With no saved ids, the default section names are read for the stored game id, which may
        // start the config download.
        if (mTabIds.size() == 0) {
            int gameId = AppDataHelper.getInstance(this).getInt("forum_game_id", 0);
            querySectionNames(gameId, true);
        }
    }
    
    /**
     * Saves mTabIds comma-joined with a trailing comma. Example: ids 2 and 9 are stored as "2,9,".
     */
    private void saveIndexs(String name) {
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < mTabIds.size(); i++) {
            sBuilder.append(mTabIds.get(i)).append(",");
        }
            SQLiteDatabase db = DBHelper.getDatabase(this);
            ContentValues cv = new ContentValues();
            cv.put("indexs", sBuilder.toString());
            
            // mIndexs is non-null once a row for this game name was found or inserted. Otherwise
            // a new row keyed by the name is inserted, and a conflicting row is left as it is.
            if (mIndexs != null) {
                String where = "key=?";
                String as[] = new String[1];
                as[0] = name;
                db.update("`forum_index`", cv, where, as);
            } else {
                cv.put("key", name);
                db.insertWithOnConflict("`forum_index`", null, 
                        cv, SQLiteDatabase.CONFLICT_IGNORE);
                mIndexs = sBuilder.toString();
            }
    }
    
    /**
     * Opens the right drawer, whose menu is wired up in setMenuRightClickInterface.
     */
    private void onTopMeClick() {
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }
    
    /**
     * The remind screen needs a login; otherwise the login screen opens with
     * REQUEST_CODE_TO_REMIND.
     */
    private void onRingClick() {
        if (AppDataHelper.getInstance(ForumActivityX32.this).isLogin(ForumActivityX32.this, false)) {
            goToRemind();
        } else {
            goToLogin(REQUEST_CODE_TO_REMIND);
        }
    }
    
    /**
     * Opens the user's own detail screen for a result.
     */
    private void goToUserCenter(int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, ForumUserDetailActivityX32.class);
        intent.putExtra("type", ForumUserDetailActivityX32.TYPE_SELF);
        startActivityForResult(intent, requestCode);
    }
    
    /**
     * Passes the message list as a parcelable array together with the three counts and formhash;
     * deleteForumMsg runs after the extras are packed.
     */
    private void goToRemind() {
        Intent intent = new Intent();
        intent.setClass(this, ForumRemindActivityX32.class);
        Bundle bundle = new Bundle();
        
        ForumMessageItemX32[] array = new ForumMessageItemX32[mMsgList.size()];
        bundle.putParcelableArray("new_msg", mMsgList.toArray(array));
        
        intent.putExtras(bundle);
        intent.putExtra("count1", mNewMsgCount1);
        intent.putExtra("count2", mNewMsgCount2);
        intent.putExtra("count3", mNewMsgCount3);
        intent.putExtra("formhash", mFormHash);
        startActivity(intent);
        ForumHelper.deleteForumMsg(this);
        
    }
    
    /**
     * The request code is passed both as the "from" extra and as the result request code.
     */
    private void goToLogin(int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        intent.putExtra("from", requestCode);
        startActivityForResult(intent, requestCode);
    }
    
    /**
     * Posting needs a login and a loaded section list; otherwise a short toast is shown or login
     * is opened.
     */
    private void onPostClick() {
        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            if (mInfoList.size() == 0) {
                ToastUtils.showShort(this, "板块君瞬移中，请稍候");
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ForumPostThreadActivityX32.class);
               
                int fid = NOT_A_FID;
                try {
                    // The current tab tag is the section fid; a tag that is not a number leaves
                    // NOT_A_FID.
                    fid = Integer.valueOf(mTabHost.getCurrentTabTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra("fid", fid);
                
                // Every section and subsection is listed as fid|name, for example 12|News;
                // forumname comes from the entry whose fid matches, and the last match wins.
                ArrayList<String> list = new ArrayList<String>();
                for (ForumInfo v : mInfoList) {
                    list.add(v.fid+"|"+v.name);
                    if (v.fid == fid) {
                        intent.putExtra("forumname", v.name);
                    }
                    if (v.sublist != null) {
                        for (ForumInfo subV : v.sublist) {
                            list.add(subV.fid+"|"+subV.name);
                            if (subV.fid == fid) {
                                intent.putExtra("forumname", subV.name);
                            }
                        }
                    }
                }
                intent.putStringArrayListExtra("forum_list", list);
                startActivity(intent);
            }
        } else {
            goToLogin(REQUEST_CODE_TO_POST_ARTICLE);
        }
    }
    
    /**
     * Toggles the edit list; opening it first removes any unpinned tab left by a click in the
     * list.
     */
    private void onSectionArrowDownClick() {
        if (mEditting) {
            hideEditPage();
        } else {
            // The unpinned tab is always the last page in mViews, so removeLast drops it; the tabs
            // are rebuilt from mTabNames, which never held it.
            if (mLastTabAdd) {//去掉最后增添的标签
                String tab_tag = mTabHost.getCurrentTabTag();
                mTabHost.clearAllTabs();
                mViews.removeLast();
                
                for (int j = 0; j < mTabNames.size(); j++) {
                    for (int k = 0; k < mSectionNames.size(); k++) {
                        if (mTabNames.get(j).equals(mSectionNames.get(k))) {
                            mTabHost.addTab(mTabSpecs.get(k));
                            break;
                        }
                    }
                }
                
                mTabAdapter.setViews(mViews);
                // Reselects the previous tab by tag after the rebuild.
                mTabHost.setCurrentTabByTag(tab_tag);
                mLastTabAdd = false;
            }
            
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.forum_section_listview_enter);
            mSectionListView.startAnimation(animation);
            mSectionListView.setVisibility(View.VISIBLE);
            mEditBtn.setBackgroundResource(R.drawable.arrow_up_50);
            mEditting = true;
        }
    }
    
	/**
	 * Pager adapter over a private copy of the page list; positions match the TabHost's tab
	 * indices.
	 */
	private class TabAdapter extends PagerAdapter {

	    private List<View> tabViews;
	    
	    private TabAdapter(List<View> views) {
	        tabViews = new ArrayList<View>();
	        for (int i = 0; i < views.size(); i++) {
                tabViews.add(views.get(i));
            }
	    }
	    
	    public void setViews(List<View> views) {
	        tabViews.clear();
	        for (int i = 0; i < views.size(); i++) {
                tabViews.add(views.get(i));
            }
	        notifyDataSetChanged();
	    }

	    @Override
	    public int getCount() {
	        return tabViews.size();
	    }
	    
	    @Override
	    public int getItemPosition(Object object) {
	        // Returning POSITION_NONE for every page makes the pager drop and re-instantiate all
	        // pages after notifyDataSetChanged, so removals and reorders show correctly.
	        return tabViews.size() > 0 ? POSITION_NONE : super.getItemPosition(object);
	    }
	    
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // The object is the page view itself, even when the list has just shrunk through setViews.
	        container.removeView((View) object);
	    }

	    /**
	     * The page view is added to the pager and also returned as its key, which isViewFromObject
	     * matches by identity.
	     */
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        ViewPager vp = (ViewPager) container;
	        vp.addView(tabViews.get(position));
	        LogHelper.i(TAG, "add view at position : "+ position);
	        return tabViews.get(position);
	    }
	}
	
	/**
	 * Applies the essence filter to the pinned pages only; pages in mViews2 that are not pinned
	 * keep their filter.
	 */
	private void filt(boolean isEssence) {
        if (mViews != null) {
            for(int i = 0; i < mViews.size(); i++) {
                ((ForumListViewX32) mViews.get(i)).filt(isEssence);
            }
        }
    }
	
	/**
	 * Reads the default section list for a game from game_config, matched by game id and fixed
	 * template and name values; the link column holds names joined by '#', e.g. "A#B#C" gives
	 * three names.
	 */
	private void querySectionNames(int gameId, boolean first) {
	    SQLiteDatabase db = DBHelper.getDatabase(this);
	    String table = " `game_config` ";
	    String where = "game_id=? and template=? and name=?";
	    String[] as = new String[3];
	    as[0] = Integer.toString(gameId);
	    as[1] = "接口";
	    as[2] = "论坛默认版块";
	    String cl[] = new String[1];
	    cl[0] = "link";
	    Cursor cursor = db.query(table, cl, where, as, null, null, null);
	    if (cursor.moveToNext()) {
	        String sections = cursor.getString(0);
	        // Defaults are only taken while no tab ids are known, so saved ids always win.
	        if (mTabIds.size() == 0) {
	            mDefaultSectionNames = sections.split("#");
	        }
	        LogHelper.i(TAG, "sections:"+sections);
	    }
	    cursor.close();
	    // With no defaults and first=true, the config is downloaded; GetGameConfigTask calls back
	    // with first=false, so at most one download chain starts.
	    if ((mDefaultSectionNames == null || mDefaultSectionNames.length == 0) && first) {
	        mGetConfig = true;
	        mLoadingView.showLoadingImage();
	        mLoadingView.hideStateImage();
	        mLoadingView.setText(getResources().getString(R.string.loading_text));
	        mTabHost.setVisibility(View.INVISIBLE);
	        mLoadingView.setVisibility(View.VISIBLE);
	        new GetGameConfigTask().execute();
	    }
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only the remind and user-center results clear the message list, so the hints are rebuilt
	    // from the database on the next onResume.
	    switch (resultCode) {
        case RESULT_CODE_FORUM_USER_CENTER:
            mMsgList.clear();
            break;
        case RESULT_CODE_FORUM_REMIND:
            mMsgList.clear();
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Fetches new forum messages on a worker thread. The flags choose which kinds to fetch.
	 */
	private class GetNewMsgTask extends AsyncTask<Void, Void, Void> {
	    boolean mGet1, mGet2, mGet3;
	    List<ForumMessageItemX32> mList;
	    ForumMsgCount mCountParam, mCount;
	    
	    public GetNewMsgTask(boolean get1, boolean get2, boolean get3) {
            super();
            mGet1 = get1;
            mGet2 = get2;
            mGet3 = get3;
            // The list and counts are copied on the main thread so the worker never touches
            // mMsgList or the count fields.
            mList = new ArrayList<ForumMessageItemX32>(mMsgList);
            mCountParam = new ForumMsgCount();
            mCountParam.count1 = mNewMsgCount1;
            mCountParam.count2 = mNewMsgCount2;
            mCountParam.count3 = mNewMsgCount3;
        }

        @Override
        protected void onPostExecute(Void result) {
            mMsgList.clear();
            mMsgList.addAll(mList);
            mNewMsgCount1 = mCount.count1;
            mNewMsgCount2 = mCount.count2;
            mNewMsgCount3 = mCount.count3;
            setMsgHint();
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The counts and list copied in the constructor are passed in. onPostExecute moves the
            // results into mMsgList and the count fields on the main thread.
            mCount = ForumUrlHelperX32.getPmlist(ForumActivityX32.this, mCountParam, mGet1, mGet2, mGet3, mList);
            return null;
        }
	    
	}
	
	/**
	 * Fills mMsgList and the counts from the local store, for logged-in users only.
	 */
	private void getMsgFromDb() {
	    if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            ForumMsgCount msgCount = ForumUrlHelperX32.getPmlistFromDb(this, mMsgList);
            mNewMsgCount1 = msgCount.count1;
            mNewMsgCount2 = msgCount.count2;
            mNewMsgCount3 = msgCount.count3;
            setMsgHint();
	    }
	}
	
	/**
	 * Shows the hint when any forum message is unread; it is hidden only when there is also no
	 * unread system message. The menu always gets the sum.
	 */
	private void setMsgHint() {
	    int msgSum = mNewMsgCount1+mNewMsgCount2+mNewMsgCount3;
	    if (msgSum > 0) {
	        mNewMsgIv.setVisibility(View.VISIBLE);
	    } else if (!AppConfig.getSystemMessageUnread(this, false)) {
	        mNewMsgIv.setVisibility(View.GONE);
	    }
	    mMenuRightFragment.setNewMsg(msgSum);
	}
	
	/**
	 * Shows the hint for an unread system message; it is hidden only when all three forum counts
	 * are zero as well.
	 */
	private void setSysMsgHint() {
	    if (AppConfig.getSystemMessageUnread(this, false)) {
            mNewMsgIv.setVisibility(View.VISIBLE);
        } else {
            int msgSum = mNewMsgCount1+mNewMsgCount2+mNewMsgCount3;
            if (msgSum == 0) {
                mNewMsgIv.setVisibility(View.GONE);
            }
        }
	}
	
	private void setMenuRightClickInterface() {
	    // Swipe-back is turned off while the drawer is open so a swipe does not close the screen.
	    mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            
            @Override
            public void onDrawerStateChanged(int arg0) {
            }
            
            @Override
            public void onDrawerSlide(View arg0, float arg1) {
            }
            
            @Override
            public void onDrawerOpened(View arg0) {
                setSwipeBackEnable(false);
            }
            
            @Override
            public void onDrawerClosed(View arg0) {
                setSwipeBackEnable(true);
            }
        });
	    
	    // The menu fragment is found by id in the layout; later code uses it directly, so it must
	    // exist.
	    mMenuRightFragment = (MenuRightFragment) getSupportFragmentManager().findFragmentById(R.id.id_right_menu);
	    mMenuRightFragment.setOnClickInterface(new MenuRightFragment.OnClickInterface() {
            
            @Override
            public void onClick(int index) {
                // The drawer closes before any menu action runs.
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                switch (index) {
                case MenuRightFragment.CLICK_TYPE_SEARCHBAR:
                    clickMenuSearch();
                    break;
                case MenuRightFragment.CLICK_TYPE_JINGHUATIE:
                    clickMenuEnssence();
                    break;
                case MenuRightFragment.CLICK_TYPE_MY_POST:
                    clickMenuMyPost();
                    break;
                case MenuRightFragment.CLICK_TYPE_MY_COLLECT:
                    clickMenuMyCollect();
                    break;
                case MenuRightFragment.CLICK_TYPE_FORUM_MSG:
                    onRingClick();
                    break;
                case MenuRightFragment.CLICK_TYPE_SYS_NOTICE:
                    goToSysMessage();
                    break;
                case MenuRightFragment.CLICK_TYPE_READ_SETTING:
                    onClickMenuReadSetting();
                    break;
                case MenuRightFragment.CLICK_TYPE_HOT_POST:
                    onClickMenuHotPost();
                    break;
                default:
                    break;
                }
            }
        });
	}
	
	/**
	 * Builds search parameters for all sections and subsections. Example: section 3 with
	 * subsections 5 and 8 gives &srchfid[]=3&srchfid[]=5&srchfid[]=8; an empty list gives "", and
	 * a null list gives null.
	 */
	public String getSectionListStr() {
        String str = null;
        if (mInfoList == null) {
            str = null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mInfoList.size(); i++) {
                sb.append("&srchfid[]=").append(mInfoList.get(i).fid);
                if (mInfoList.get(i).sublist != null) {
                    for (int j = 0; j < mInfoList.get(i).sublist.size(); j++) {
                        sb.append("&srchfid[]=").append(mInfoList.get(i).sublist.get(j).fid);
                    }
                }
            }
            str = sb.toString();
        }
        return str;
    }
	
	private void gotoSearch() {
        Intent intent = new Intent();
        // The fid list is only passed when ForumHelper.isMGame is true.
        if (ForumHelper.isMGame(this)) {
            String string = getSectionListStr();
            intent.putExtra("fids", string);
        }
        
        intent.setClass(this, ForumSearchPostActivity.class);
        startActivity(intent);
    }
	
	/**
	 * Search needs a login; the login screen opens with REQUEST_CODE_TO_USER_CENTER.
	 */
	private void clickMenuSearch() {
	    if (AppDataHelper.getInstance(ForumActivityX32.this).isLogin(ForumActivityX32.this, false)) {
            gotoSearch();
        } else {
            goToLogin(REQUEST_CODE_TO_USER_CENTER);
        }
	}
	
	/**
	 * Flips the essence flag and applies it to the menu and then to the pinned pages.
	 */
	private void clickMenuEnssence() {
	    if (mEnssence) {
            mEnssence = false;
        }else{
            mEnssence = true;
        }
        mMenuRightFragment.setEssence(mEnssence);
        filt(mEnssence);
	}
	
	/**
	 * My posts needs a login, using the same request code as search.
	 */
	private void clickMenuMyPost() {
	    if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            goToMyPost();
        } else {
            goToLogin(REQUEST_CODE_TO_USER_CENTER);
        }
	}
	
	private void goToMyPost() {
        Intent intent = new Intent();
        intent.setClass(this, ForumMyPostsActivityX32.class);
        startActivity(intent);
    }
	
	/**
	 * Favorites needs a login, using the same request code as search.
	 */
	private void clickMenuMyCollect() {
	    if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            goToMyCollect();
        } else {
            goToLogin(REQUEST_CODE_TO_USER_CENTER);
        }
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
	
	@SuppressWarnings("deprecation")
    private void onClickMenuReadSetting() {
	    DialogMenu dialog = new DialogMenu(this);
	    String title = getString(R.string.read_post_setting);
	    String item0 = getString(R.string.forum_read_mode_reply_time);
	    String item1 = getString(R.string.forum_read_mode_post_time);
	    dialog.setData(title, item0, item1, new DialogMenu.OnItemClickListener() {
            
            @Override
            public void OnItemClick(int position) {
                dialog.dismiss();
                setReadMode(position);
            }
        });
	    dialog.show();
	}
	
	/**
	 * Stores and applies the mode only when it differs from the stored one, default
	 * READ_MODE_REPLY; the drawer is closed in both cases.
	 */
	private void setReadMode(int mode) {
	    int readMode = AppDataHelper.getInstance(this).getInt("forum_read_post_mode", MenuRightFragment.READ_MODE_REPLY);
	    if (readMode != mode) {
	        AppDataHelper.getInstance(this).putInt("forum_read_post_mode", mode);
	        mMenuRightFragment.setReadPostMode(mode);
	        onOrderModeChange();
	    } 
	    mDrawerLayout.closeDrawer(Gravity.RIGHT);
	}
	
	/**
	 * Tells each pinned page that the post order changed; pages only in mViews2 are not told.
	 */
	private void onOrderModeChange() {
	    for (int i = 0; i < mViews.size(); i++) {
            ForumListViewX32 listView = ((ForumListViewX32) mViews.get(i));
            listView.onOrderModeChange();
        }
	}
	
	/**
	 * Opens the hot post list with the URL supplied by the menu fragment.
	 */
	private void onClickMenuHotPost() {
	    String url = mMenuRightFragment.getHotPostUrl();
	    Intent intent = new Intent(this, ForumHotPostListActivity.class);
	    intent.putExtra("url", url);
	    startActivity(intent);
	}
}
