/*
 * Shows one game's forum as a strip of section tabs over a ViewPager of ForumListView pages, with
 * title-bar buttons for the user center, reminders and posting. At startup, queryIndexs restores
 * the saved open-tab ids or default section names, possibly after GetGameConfigTask fetches the
 * game config. GetForumData then loads the section list, and init builds one tab and page per
 * section and chooses which ones are open. mTabIds, mTabNames and mViews describe the open tabs
 * and must stay index-aligned with the TabHost tabs and pager pages. onPause saves the open ids,
 * and onResume refreshes message counts, posted sections and account-dependent data.
 */
package com.netease.gameforums.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.ForumExtCredits;
import com.netease.gameforums.model.ForumInfo;
import com.netease.gameforums.model.ForumMessageItem;
import com.netease.gameforums.model.ForumMsgCount;
import com.netease.gameforums.ui.widget.ForumEditSectionListView;
import com.netease.gameforums.ui.widget.ForumListView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick, switched on view id, handles the title bar, the edit arrow, the filter
 * dropdown and its two options.
 */
public class ForumActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = ForumActivity.class.getName();

    /**
     * Index address from ForumUrlHelper.forumIndexUrl; GetForumData downloads it to get the
     * section list.
     */
    private String mForumIndexUrl;
    /**
     * Section id from the "fid" intent extra, 0 when absent; on the first build setFirstTab opens
     * the tab whose id equals it.
     */
    private int mFid;
    /**
     * Comma-joined id string read from the forum_index row; non-null means a row exists, so
     * saveIndexs updates instead of inserting.
     */
    private String mIndexs;
    /**
     * One TabSpec per section, at the same index as mSectionList; each tag is the section id as a
     * string.
     */
    private List<TabSpec> mTabSpecs;
    /**
     * Section id string to section name, used to label tabs and to map a name back to its id.
     */
    private ArrayMap<String, String> mSectionArrayMap;
    /**
     * Ids of every top-level section in server order; mSectionNames, mTabSpecs and mViews2 share
     * its indexes.
     */
    private ArrayList<String> mSectionList;
    private ArrayList<String> mSectionNames;
    /**
     * Names of the open tabs in display order, parallel to mTabIds and mViews.
     */
    private LinkedList<String> mTabNames;
    /**
     * Ids of the open tabs in display order; index i is tab i and pager page i, and onPause
     * persists this list.
     */
    private LinkedList<String> mTabIds;

    /**
     * Messages handed to the reminders screen; refilled from the database or the network task.
     */
    private List<ForumMessageItem> mMsgList;

    /**
     * Page of the selected tab; tapping the title bar scrolls it to the top.
     */
    private ForumListView mCurrentView;

    private HorizontalScrollView mScrollView;
    private LoadingWidget mLoadingView;
    private Button mEditBtn;
    private DrawerLayout mDrawerLayout;
    /**
     * Dropdown holding the all-posts and essence-posts options, opened from the title-bar arrow.
     */
    private FrameLayout mFiltlLayout;
    private TextView mSelectedTv1, mSelectedTv2;
    private ImageView mSelectedIv1, mSelectedIv2;

    /**
     * Default open section names split on '#', only read from game config when no ids were saved.
     */
    private String[] mDefaultSectionNames;
    /**
     * Top-level sections with their sublists; GetForumData.onPostExecute replaces its contents.
     */
    private ArrayList<ForumInfo> mInfoList;
    private ForumEditSectionListView mSectionListView;
    private ForumEditSectionListView.AddTopItemInterface mAddTopItemInterface;
    private ForumEditSectionListView.RemoveTopItemInterface mRemoveTopItemInterface;
    private ForumEditSectionListView.ItemClickInterface mItemClickInterface;
    private ForumEditSectionListView.ItemClickInterface2 mItemClickInterface2;

    /**
     * True until the first onResume finishes, so the initial resume skips the account-change
     * reload.
     */
    private boolean mIsFirst;
    private boolean mFiltShow;
    /**
     * True while the essence filter is selected, set together with each filt call.
     */
    public boolean mEnssence;

    /**
     * Account seen at the last onPause, or null when logged out; onResume compares against it.
     */
    private String mAccount;

    private TabHost mTabHost;
    private ViewPager mTabContentPager;
    private TabWidget mTabWidget;
    private TabAdapter mTabAdapter;
    /**
     * Pages of the open tabs in display order; the adapter copies this list.
     */
    private LinkedList<View> mViews;
    /**
     * Pages for every section, one per mSectionList entry at the same index, whether or not the
     * tab is open.
     */
    private List<View> mViews2;

    /**
     * True while the section edit list is shown; back and the arrow close it instead of leaving.
     */
    private boolean mEditting;
    /**
     * True after a section outside the open set was appended by clicking it; that tab sits only in
     * TabHost and mViews, not in mTabNames or mTabIds, and is removed when the edit list next
     * opens.
     */
    private boolean mLastTabAdd;
    /**
     * Set once the dropdown's left margin has been computed, so the layout is positioned only on
     * first opening.
     */
    private boolean mReset;

    private LinearLayout mDownBtnLayout;
    private TextView mNewMsgCountTv;
    private ImageView mTitleDownIv;

    private FrameLayout mNewMsgLayout;
    private RelativeLayout mTopEditBtn, mTopRingBtn, mTopMeBtn;

    /**
     * Three message counts that are summed for the title-bar badge and passed to the reminders
     * screen.
     */
    private int mNewMsgCount1;
    private int mNewMsgCount2;
    private int mNewMsgCount3;

    /**
     * Set when the game config must be fetched first; initData then skips its own getData because
     * GetGameConfigTask calls it afterwards.
     */
    private boolean mGetConfig;
    private String mGameName;

    public static final int NOT_A_FID = -1;
    /**
     * Static and public, so it can be set from outside this instance; onResume refreshes the
     * matching section page and resets it to NOT_A_FID.
     */
    public static int mPostFid = NOT_A_FID;
    /**
     * Credit types parsed from the profile response and sorted; used to build the string saved
     * with ForumHelper.saveCredits.
     */
    private List<ForumExtCredits> mExtCredits;
    private ArrayList<String> mExtCreditTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData because initData's loading calls use mLoadingView and
        // mTabHost.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        initView();
        initData();
    }

    /**
     * Binds views and click listeners. mGameName is read here because initData uses it as the
     * forum_index key.
     */
    private void initView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        // The drawer is locked closed so it cannot be swiped open.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backBtn.setOnClickListener(this);

        mGameName = getIntent().getStringExtra("name");
        TextView titleConent = (TextView) findViewById(R.id.titlebar_title);
        titleConent.setText(mGameName);

        mTitleDownIv = (ImageView) findViewById(R.id.titlebar_down_triangle);
        mTitleDownIv.setVisibility(View.VISIBLE);
        mDownBtnLayout = (LinearLayout) findViewById(R.id.titlebar_down_btn_layout);
        mDownBtnLayout.setOnClickListener(this);
        mDownBtnLayout.setVisibility(View.VISIBLE);
        mNewMsgCountTv = (TextView) findViewById(R.id.titlebar_new_msg_count);
        mNewMsgLayout = (FrameLayout) findViewById(R.id.titlebar_new_msg_layout);
        mTopEditBtn = (RelativeLayout) findViewById(R.id.titlebar_right_2);
        mTopRingBtn = (RelativeLayout) findViewById(R.id.titlebar_right_3);
        mTopMeBtn = (RelativeLayout) findViewById(R.id.titlebar_right_4);
        mTopEditBtn.setVisibility(View.VISIBLE);
        mTopRingBtn.setVisibility(View.VISIBLE);
        mTopMeBtn.setVisibility(View.VISIBLE);
        mTopEditBtn.setOnClickListener(this);
        mTopRingBtn.setOnClickListener(this);
        mTopMeBtn.setOnClickListener(this);
        // Tapping anywhere on the title bar scrolls the current list to the top.
        findViewById(R.id.common_titlebar).setOnClickListener(this);

        ((ImageView) findViewById(R.id.titlebar_right_2_image)).setBackgroundResource(R.drawable.icon_member);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabContentPager = (ViewPager) findViewById(R.id.tab_content_pager);
        // Keeps three pages on each side of the current page alive, so nearby tabs keep their
        // loaded lists.
        mTabContentPager.setOffscreenPageLimit(3);
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        mScrollView = (HorizontalScrollView) findViewById(R.id.tab_widget_scroller);
        mLoadingView = (LoadingWidget) findViewById(R.id.forum_loading_view);
        mEditBtn = (Button) findViewById(R.id.btn_forum_edit);
        mEditBtn.setOnClickListener(this);
        RelativeLayout editLayout = (RelativeLayout) findViewById(R.id.rlayout_forum_edit);
        editLayout.setOnClickListener(this);
        mSectionListView = (ForumEditSectionListView) findViewById(R.id.edit_forum_section_listview);
        mFiltlLayout = (FrameLayout) findViewById(R.id.llayout_forum_filt);

        LinearLayout selatedLayout1 = (LinearLayout) findViewById(R.id.llayout_forum_all_posts);
        selatedLayout1.setOnClickListener(this);
        LinearLayout selatedLayout2 = (LinearLayout) findViewById(R.id.llayout_forum_essence_posts);
        selatedLayout2.setOnClickListener(this);
        mSelectedIv1 = (ImageView) findViewById(R.id.iv_forum_selected1);
        mSelectedIv2 = (ImageView) findViewById(R.id.iv_forum_selected2);
        mSelectedTv1 = (TextView) findViewById(R.id.tv_forum_selected1);
        mSelectedTv2 = (TextView) findViewById(R.id.tv_forum_selected2);
    }

    /**
     * Resets state, restores or requests the tab configuration, starts loading the section list
     * and, when logged in, decides whether to refetch the profile.
     */
    private void initData() {

        mInfoList = new ArrayList<ForumInfo>();
        mTabIds = new LinkedList<String>();
        mMsgList = new ArrayList<ForumMessageItem>();
        mExtCredits = new ArrayList<ForumExtCredits>();
        mExtCreditTitles = new ArrayList<String>();

        mFiltShow = false;
        mGetConfig = false;

        mNewMsgCount1 = 0;
        mNewMsgCount2 = 0;
        mNewMsgCount3 = 0;

        mIsFirst = true;

        mFid = getIntent().getIntExtra("fid", 0);
        mForumIndexUrl = ForumUrlHelper.forumIndexUrl(this);

        // May set mGetConfig when nothing was saved and no defaults exist; in that case the config
        // task starts the section load later.
        queryIndexs(mGameName);
        if (!mGetConfig) {
            getData(false, true);
        }

        // The stored uid string has the form host#uid. A profile fetch runs when the stored host
        // differs from the current forum host, for example "hostA#123" while on hostB, or when
        // nothing is stored. A value with no '#' triggers nothing.
        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            String uid_str = AppDataHelper.getInstance(this).getString("forum_logined_user_uid", null);
            if (uid_str != null) {
                String[] arr = uid_str.split("#");
                if (arr != null && arr.length > 1) {
                    String hostUrl = AppDataHelper.getInstance(this).getString("forum_host", null);
                    if (hostUrl != null && !hostUrl.equals(arr[0])) {
                        new GetSelfProfileTask().execute();
                    }
                }
            } else {// 由于有时候无法第一时候获取，所以需要检查一次
                new GetSelfProfileTask().execute();
            }
        }

    }

    @Override
    protected void onStart() {
        // Records the game being viewed under game_current_game_name each time the screen starts.
        AppDataHelper.getInstance(this).putString("game_current_game_name", mGameName);
        super.onStart();
    }

    @Override
    protected void onResume() {
        System.gc();
        // Fills the badge from stored messages first, then refreshes from the network only when
        // ForumHelper allows it.
        getMsgFromDb();

        if (ForumHelper.isGetForumMsg(this)) {
            new GetNewMsgTask().execute();
        }

        // After a post, selects and refreshes the open tab whose id equals mPostFid; ids that do
        // not parse as numbers are skipped by the catch.
        if (mPostFid != NOT_A_FID) {
            int i = 0;
            for (i = 0; i < mTabIds.size(); i++) {
                try {
                    if (mPostFid == Integer.parseInt(mTabIds.get(i))) {
                        LogHelper.i(TAG, "after post1 " + mPostFid);
                        mTabHost.setCurrentTab(i);
                        ((ForumListView) mViews.get(i)).refresh();
                        mPostFid = NOT_A_FID;
                        break;// 跳出循环
                    }
                } catch (NumberFormatException e) {
                }
            }
            // No open tab matched, so the posted section's list view in mViews2 is refreshed
            // instead.
            if (mPostFid != NOT_A_FID) {
                // The index in mSectionList is also the page index in mViews2. When no section
                // matches, mPostFid stays set for a later resume.
                i = mSectionList.indexOf(Integer.toString(mPostFid));
                if (i >= 0) {
                    LogHelper.i(TAG, "after post2 " + mPostFid);
                    ((ForumListView) mViews2.get(i)).refresh();
                    mPostFid = NOT_A_FID;
                }
            }
        }

        // On later resumes, a new or different login reloads with forceUse true and fetches the
        // profile, while a logout after a login reloads as a guest.
        if (!mIsFirst) {
            if (AppDataHelper.getInstance(this).isLogin(this, false)) {
                String account = AppDataHelper.getInstance(this).getAccount(this);
                if (mAccount == null || !mAccount.equals(account)) {
                    getData(true, false);
                    new GetSelfProfileTask().execute();
                }
            } else {
                if (mAccount != null) {
                    getData(false, false);
                }
            }
        }

        mIsFirst = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Persists the open tab order and records the current account for the onResume comparison.
        saveIndexs(mGameName);

        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            mAccount = AppDataHelper.getInstance(this).getAccount(this);
        } else {
            mAccount = null;
        }
        super.onPause();
    }

    /**
     * Switches to the loading view and starts GetForumData; the task keeps forceUse and first only
     * to pass them back on a retry.
     */
    private void getData(boolean forceUse, boolean first) {
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mTabHost.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        new GetForumData(forceUse, first).execute();
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    /**
     * Builds every section's tab and page, then chooses the open tabs: saved ids first, otherwise
     * default names, otherwise the first four sections. It wires the pager, the edit-list
     * callbacks and the tab listener, and ends by selecting a tab. first false means tabs from a
     * previous build exist and are cleared.
     */
    private void init(boolean first) {
        mTabSpecs = new ArrayList<TabSpec>();
        mSectionArrayMap = new ArrayMap<String, String>();
        mSectionList = new ArrayList<String>();
        mSectionNames = new ArrayList<String>();
        mTabNames = new LinkedList<String>();
        mViews = new LinkedList<View>();
        mViews2 = new ArrayList<View>();

        for (ForumInfo forumInfo : mInfoList) {
            // Ids are stored as strings because TabSpec tags and the saved index string are
            // strings.
            String tagId = Integer.toString(forumInfo.fid);
            String tagName = forumInfo.name;
            mSectionArrayMap.put(tagId, tagName);
            mSectionList.add(tagId);
            mSectionNames.add(tagName);
        }

        // Drops saved ids that no longer name a section; for example, saved 3 and 9 with sections
        // 3 and 5 leaves only 3.
        Iterator<String> iterator = mTabIds.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            boolean exit = false;
            for (int i = 0; i < mSectionList.size(); i++) {
                if (id.equals(mSectionList.get(i))) {
                    exit = true;
                    break;
                }
            }
            if (!exit) {
                iterator.remove();
            }
        }

        // GetForumData calls init only with a non-empty mInfoList, so this list has entries and
        // setFirstTab finds at least one page.
        if (mSectionList.size() != 0) {
            for (String itemKey : mSectionList) {
                View v = LayoutInflater.from(this).inflate(R.layout.forum_tab_item_layout, null);
                TextView tabLabel = (TextView) v.findViewById(R.id.tab_label);
                tabLabel.setText(mSectionArrayMap.get(itemKey));

                // Tab content is a blank placeholder; the real page is shown by the ViewPager at
                // the same index.
                TabSpec tabSpec = mTabHost.newTabSpec(itemKey).setIndicator(v).setContent(R.id.blank_view);
                ForumListView tabView = new ForumListView(this);
                try {
                    tabView.initWithFid(Integer.parseInt(itemKey));
                } catch (NumberFormatException e) {
                }
                // Touching any list closes the filter dropdown; the listener returns false so
                // scrolling still works.
                tabView.getRefreshableView().setOnTouchListener(new ListViewTouchListener());
                mViews2.add(tabView);
                mTabSpecs.add(tabSpec);
            }// to add tabSpec and view

            if (!first) {
                // Both the tabs and the widget's child views are removed so the rebuilt strip has
                // no leftover indicators.
                mTabHost.clearAllTabs();
                mTabWidget.removeAllViewsInLayout();
            }

            // Saved ids are visited in their saved order, and each one is matched to its section
            // index k to add the tab, page and name.
            if (mTabIds.size() > 0) {// 有保存信息
                for (int j = 0; j < mTabIds.size(); j++) {
                    for (int k = 0; k < mSectionList.size(); k++) {
                        if (mSectionList.get(k).equals(mTabIds.get(j))) {
                            mTabHost.addTab(mTabSpecs.get(k));
                            mViews.add(mViews2.get(k));
                            mTabNames.add(mSectionNames.get(k));
                            LogHelper.i(TAG, "add1 " + mSectionNames.get(k));
                            break;
                        }
                    }
                }
            } else {
                // Default names are matched against section names in the defaults' order, and
                // mTabIds is filled so the choice is saved on pause.
                if (mDefaultSectionNames != null) {// 拿到默认板块名字
                    for (int j = 0; j < mDefaultSectionNames.length; j++) {
                        for (int k = 0; k < mSectionNames.size(); k++) {
                            if (mDefaultSectionNames[j].equals(mSectionNames.get(k))) {
                                mTabHost.addTab(mTabSpecs.get(k));
                                mViews.add(mViews2.get(k));
                                mTabNames.add(mSectionArrayMap.get(mSectionList.get(k)));
                                mTabIds.add(mSectionList.get(k));
                                LogHelper.i(TAG, "add2 " + mSectionNames.get(k));
                                break;
                            }
                        }
                    }
                }
                // When nothing matched, up to four sections open; with two sections, only two tabs
                // are added.
                if (mTabIds.size() == 0) {// 没有匹配的默认板块时取前四个
                    for (int k = 0; k < 4 && k < mViews2.size(); k++) {
                        mTabHost.addTab(mTabSpecs.get(k));
                        ((ForumListView) mViews2.get(k)).getData();
                        mViews.add(mViews2.get(k));
                        mTabNames.add(mSectionArrayMap.get(mSectionList.get(k)));
                        mTabIds.add(mSectionList.get(k));
                        LogHelper.i(TAG, "add3 " + mSectionNames.get(k));
                    }
                }
            }

            mTabAdapter = new TabAdapter(mViews);
            mTabContentPager.setAdapter(mTabAdapter);

            mLastTabAdd = false;

            // Keeps the tab strip in step with swipes; swipe-back is allowed only on the first
            // page.
            mTabContentPager.addOnPageChangeListener(new OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        ForumActivity.this.setSwipeBackEnable(true);
                    } else {
                        ForumActivity.this.setSwipeBackEnable(false);
                    }
                    mTabHost.setCurrentTab(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Called by the edit list with a section name to place it first among the open tabs.
            // When getLimit is true, the last open tab is dropped to stay within the limit and the
            // edit list is told. The previously current tab is reselected, and then the added one,
            // so the added tab ends selected when its id was found.
            mAddTopItemInterface = new ForumEditSectionListView.AddTopItemInterface() {

                @Override
                public void addItem(String id, boolean getLimit) {
                    String tabTag = null;
                    String tabTag1 = null;
                    for (int j = 0; j < mSectionNames.size(); j++) {
                        if (id.equals(mSectionNames.get(j))) {
                            LogHelper.i(TAG, id + "  add");
                            tabTag = mTabHost.getCurrentTabTag();
                            for (int i = 0; i < mSectionArrayMap.size(); i++) {
                                if (mSectionArrayMap.valueAt(i).equals(id)) {
                                    tabTag1 = mSectionArrayMap.keyAt(i);
                                    break;
                                }
                            }
                            // TabHost cannot insert at the front, so all tabs are cleared and
                            // re-added below in mTabNames order.
                            mTabHost.clearAllTabs();
                            mTabNames.addFirst(id);
                            mTabIds.addFirst(tabTag1);
                            ForumListView tabView = (ForumListView) mViews2.get(j);
                            mViews.addFirst(tabView);
                            break;
                        }
                    }
                    if (getLimit) {
                        mTabNames.removeLast();
                        mTabIds.removeLast();
                        mViews.removeLast();
                        mSectionListView.setTopViewChanged(mTabNames);
                    }
                    // Each open name is mapped back to its section index to find its TabSpec.
                    for (int k = 0; k < mTabNames.size(); k++) {
                        for (int l = 0; l < mSectionNames.size(); l++) {
                            if (mTabNames.get(k).equals(mSectionNames.get(l))) {
                                mTabHost.addTab(mTabSpecs.get(l));
                                break;
                            }
                        }
                    }
                    // A new adapter is set because the page order changed.
                    mTabAdapter = new TabAdapter(mViews);
                    mTabContentPager.setAdapter(mTabAdapter);
                    LogHelper.i(TAG, "tab_tag3:" + mTabHost.getCurrentTabTag());
                    if (tabTag != null) {
                        mTabHost.setCurrentTabByTag(tabTag);
                    }
                    if (tabTag1 != null) {
                        mTabHost.setCurrentTabByTag(tabTag1);
                    }
                    // Adding a section resets the filter to all posts on every open page.
                    addSection(false);
                }
            };

            // Removes the open tab with the given name from all three parallel lists at the same
            // index, re-adds the remaining tabs and refreshes the adapter in place.
            mRemoveTopItemInterface = new ForumEditSectionListView.RemoveTopItemInterface() {

                @Override
                public void removeItem(String id) {
                    for (int j = 0; j < mTabNames.size(); j++) {
                        if (id.equals(mTabNames.get(j))) {
                            String tabTag = mTabHost.getCurrentTabTag();
                            mTabHost.clearAllTabs();
                            mViews.remove(j);
                            mTabNames.remove(j);
                            mTabIds.remove(j);
                            for (int k = 0; k < mTabNames.size(); k++) {
                                for (int l = 0; l < mSectionNames.size(); l++) {
                                    if (mTabNames.get(k).equals(mSectionNames.get(l))) {
                                        mTabHost.addTab(mTabSpecs.get(l));
                                        break;
                                    }
                                }
                            }
                            mTabAdapter.setViews(mViews);
                            if (tabTag != null) {
                                // Restores the tab that was selected before the rebuild.
                                mTabHost.setCurrentTabByTag(tabTag);
                            }
                            break;
                        }
                    }
                }
            };
        }

        // Clicking a section in the edit list selects it when open. Otherwise it is appended to
        // TabHost and mViews only, and mLastTabAdd marks it as temporary. The edit list then
        // closes.
        mItemClickInterface = new ForumEditSectionListView.ItemClickInterface() {

            @Override
            public void onItemClick(String name) {
                boolean exit = false;
                for (int i = 0; i < mTabNames.size(); i++) {
                    if (mTabNames.get(i).equals(name)) {
                        mTabHost.setCurrentTab(i);
                        exit = true;
                        break;
                    }
                }
                if (!exit) {// 新添加的版块
                    for (int j = 0; j < mSectionNames.size(); j++) {
                        if (name.equals(mSectionNames.get(j))) {
                            LogHelper.i(TAG, name + "last  add");
                            mTabHost.addTab(mTabSpecs.get(j));
                            ForumListView tabView = (ForumListView) mViews2.get(j);
                            mViews.add(tabView);
                            mTabAdapter = new TabAdapter(mViews);
                            mTabContentPager.setAdapter(mTabAdapter);
                            addSection(false);
                            mTabHost.setCurrentTabByTag(mSectionList.get(j));
                            mLastTabAdd = true;
                            break;
                        }
                    }
                }
                mScrollView.setVisibility(View.VISIBLE);
                mSectionListView.setVisibility(View.INVISIBLE);
                mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
                mEditting = false;
            }
        };

        // Opens a section given by name and fid with a newly built tab and page that is not in
        // mViews2. Like the click above, it appends only to mViews and marks the tab temporary.
        mItemClickInterface2 = new ForumEditSectionListView.ItemClickInterface2() {

            @Override
            public void onItemClick(String name, int fid) {
                View v = LayoutInflater.from(ForumActivity.this).inflate(R.layout.forum_tab_item_layout, null);
                TextView tabLabel = (TextView) v.findViewById(R.id.tab_label);
                tabLabel.setText(name);

                TabSpec tabSpec = mTabHost.newTabSpec(Integer.toString(fid)).setIndicator(v).setContent(R.id.blank_view);
                mTabHost.addTab(tabSpec);
                ForumListView tabView = new ForumListView(ForumActivity.this);
                tabView.initWithFid(fid);
                tabView.getRefreshableView().setOnTouchListener(new ListViewTouchListener());
                mViews.add(tabView);
                mTabAdapter = new TabAdapter(mViews);
                mTabContentPager.setAdapter(mTabAdapter);
                addSection(false);
                mTabHost.setCurrentTabByTag(Integer.toString(fid));
                mLastTabAdd = true;
                mScrollView.setVisibility(View.VISIBLE);
                mSectionListView.setVisibility(View.INVISIBLE);
                mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
                mEditting = false;
            }
        };

        // Maps the selected tag to its index in mTabIds, moves the pager without animation, starts
        // that page's load and scrolls the tab strip.
        mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                boolean exit = false;
                for (int i = 0; i < mTabIds.size(); i++) {
                    if (tabId.equals(mTabIds.get(i))) {
                        mTabContentPager.setCurrentItem(i, false);
                        if (mViews != null && mViews.size() > i) {
                            ((ForumListView) mViews.get(i)).getData();
                            mCurrentView = (ForumListView) mViews.get(i);
                        }
                        if (mTabWidget != null && mTabWidget.getChildAt(i) != null) {
                            int pos_x = mTabWidget.getChildAt(i).getLeft();
                            // The first tab scrolls the strip fully left after a 300 ms delay;
                            // other tabs put the tab's left edge 50 px from the strip edge, so a
                            // tab at 420 scrolls to 370.
                            if (i == 0) {
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mScrollView.fullScroll(View.FOCUS_LEFT);
                                    }
                                }, 300);
                            } else if (pos_x > 0) {
                                pos_x -= 50;// 加一点空余，不是贴边的
                                mScrollView.smoothScrollTo(pos_x, 0);
                            }
                        }
                        exit = true;
                        break;
                    }
                }
                // A tag not in mTabIds is the temporary appended tab, whose page sits right after
                // the tracked ones at index mTabIds.size(); the strip scrolls fully right.
                if (!exit) {// 新添加的版块
                    int last = mTabIds.size();
                    mTabContentPager.setCurrentItem(last, false);
                    if (mViews != null && mViews.size() > last) {
                        ((ForumListView) mViews.get(last)).getData();
                        mCurrentView = (ForumListView) mViews.get(last);
                    }
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mScrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    }, 300);
                }
            }
        });

        setFirstTab(first);
    }

    /**
     * On the first build, selects the tab whose id equals mFid, otherwise index 0. getData is
     * called directly because selecting the tab that is already current does not fire
     * onTabChanged.
     */
    private void setFirstTab(boolean first) {
        int i = 0;
        if (first) {
            for (int j = 0; j < mTabIds.size(); j++) {
                try {
                    if (mFid == Integer.parseInt(mTabIds.get(j))) {
                        i = j;
                        break;// 跳出循环
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        mTabHost.setCurrentTab(i);
        ((ForumListView) mViews.get(i)).getData();
        mCurrentView = (ForumListView) mViews.get(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.common_titlebar:
            if (mCurrentView != null) {
                mCurrentView.slideToTop();
            }
            break;
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.rlayout_forum_edit:
        case R.id.btn_forum_edit:
            onSectionArrowDownClick();
            break;
        // The member-icon button opens the user center, or the login screen first when logged out.
        case R.id.titlebar_right_2:
            onTopMeClick();
            hideFiltView();
            break;
        case R.id.titlebar_right_3:
            hideFiltView();
            onRingClick();
            break;
        case R.id.titlebar_right_4:
            hideFiltView();
            onPostClick();
            break;
        // Marks all posts as selected and filters every open page, which also closes the dropdown.
        case R.id.llayout_forum_all_posts:
            mSelectedIv1.setVisibility(View.VISIBLE);
            mSelectedIv2.setVisibility(View.INVISIBLE);
            mSelectedTv1.setTextColor(getResources().getColor(R.color.select_game_tab_select_color));
            mSelectedTv2.setTextColor(getResources().getColor(R.color.white));
            mEnssence = false;
            filt(false);
            break;
        case R.id.llayout_forum_essence_posts:
            mSelectedIv1.setVisibility(View.INVISIBLE);
            mSelectedIv2.setVisibility(View.VISIBLE);
            mSelectedTv1.setTextColor(getResources().getColor(R.color.white));
            mSelectedTv2.setTextColor(getResources().getColor(R.color.select_game_tab_select_color));
            mEnssence = true;
            filt(true);
            break;
        // Toggles the dropdown with a 200 ms vertical scale pivoted at its top-left: 1 to 0 when
        // hiding, 0 to 1 when showing after positioning it.
        case R.id.titlebar_down_btn_layout:
            if (mFiltShow) {
                ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0);
                scaleAnim.setDuration(200);
                mFiltlLayout.startAnimation(scaleAnim);
                hideFiltView();
            } else {
                resetFiltLayout();
                mTitleDownIv.setBackgroundResource(R.drawable.titlebar_btn_up);
                mFiltlLayout.setVisibility(View.VISIBLE);
                ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0);
                scaleAnim.setDuration(200);
                mFiltlLayout.startAnimation(scaleAnim);
                mFiltShow = true;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sets the filter option display and applies it; the callers in this class pass false, so
     * adding a section returns every open page to all posts.
     */
    private void addSection(boolean isEssence) {
        if (isEssence) {
            mSelectedIv1.setVisibility(View.INVISIBLE);
            mSelectedIv2.setVisibility(View.VISIBLE);
            mSelectedTv1.setTextColor(getResources().getColor(R.color.white));
            mSelectedTv2.setTextColor(getResources().getColor(R.color.select_game_tab_select_color));
            mEnssence = true;
            filt(true);
        } else {
            mSelectedIv1.setVisibility(View.VISIBLE);
            mSelectedIv2.setVisibility(View.INVISIBLE);
            mSelectedTv1.setTextColor(getResources().getColor(R.color.select_game_tab_select_color));
            mSelectedTv2.setTextColor(getResources().getColor(R.color.white));
            mEnssence = false;
            filt(false);
        }
    }

    /**
     * Places the dropdown's left edge at x1 - (width2 - 2*(width1+3)). For example, an arrow at x
     * 300 and 20 wide with a 200-wide dropdown gives 300 - (200 - 46) = 146. This is computed
     * once, on the first open, when the views have measured widths.
     */
    private void resetFiltLayout() {
        if (!mReset) {
            int[] location = new int[2];
            mTitleDownIv.getLocationInWindow(location);
            int x1 = location[0];
            int width1 = mTitleDownIv.getWidth();
            int width2 = mFiltlLayout.getWidth();
            int x2 = x1 - (width2 - (width1 + 3) * 2);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mFiltlLayout.getLayoutParams();
            param.setMargins(x2, 0, 0, 0);
            mFiltlLayout.setLayoutParams(param);
            mReset = true;
        }
    }

    private void hideFiltView() {
        mFiltlLayout.setVisibility(View.GONE);
        mTitleDownIv.setBackgroundResource(R.drawable.titlebar_btn_down);
        mFiltShow = false;
    }

    /**
     * Closes the edit list with its exit animation and shows the tab strip again.
     */
    private void hideEditPage() {
        mScrollView.setVisibility(View.VISIBLE);
        Animation exitAnim = AnimationUtils.loadAnimation(ForumActivity.this, R.anim.forum_section_listview_exit);
        mSectionListView.startAnimation(exitAnim);
        mSectionListView.setVisibility(View.INVISIBLE);
        mEditBtn.setBackgroundResource(R.drawable.arrow_down_50);
        mEditting = false;
    }

    @Override
    public void onBackPressed() {
        if (mSectionListView != null && mEditting) {
            hideEditPage();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        case RESULT_CODE_FORUM_USER_CENTER:
        case RESULT_CODE_FORUM_REMIND:
            mMsgList.clear();
            break;
        case RESULT_CODE_POST_ARTICLE:
        case RESULT_CODE_FRIEND:
        case RESULT_CODE_LOGOUT:
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the first forum_index row for the game name and splits its ids on commas; the trailing
     * comma written by saveIndexs adds no element, since split drops trailing empty strings, so
     * "12,34," gives 12 and 34.
     */
    private void queryIndexs(String name) {
        SQLiteDatabase db = DBHelper.getDatabase(this);
        Cursor cursor = db.query("`forum_index`", null, "key=?", new String[] { name }, null, null, null);
        while (cursor.moveToNext()) {
            mIndexs = cursor.getString(cursor.getColumnIndex("indexs"));
            if (mIndexs != null) {
                String[] ids = mIndexs.split(",");
                for (int i = 0; i < ids.length; i++) {
                    mTabIds.add(ids[i]);
                }
            }
            break;// 只有一条
        }
        cursor.close();
        // With no saved ids, default section names are looked up with getAgain true, so the config
        // can be fetched once.
        if (mTabIds.size() == 0) {
            int gameId = AppDataHelper.getInstance(this).getInt("forum_game_id", 0);
            querySectionNames(gameId, true);
        }
    }

    /**
     * Writes the ids with a trailing comma, for example 12 and 34 become "12,34,". It updates when
     * a row was read at startup or already saved, and inserts otherwise, ignoring conflicts.
     */
    private void saveIndexs(String name) {
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < mTabIds.size(); i++) {
            sBuilder.append(mTabIds.get(i)).append(",");
        }
        SQLiteDatabase db = DBHelper.getDatabase(this);
        ContentValues cv = new ContentValues();
        cv.put("indexs", sBuilder.toString());
        if (mIndexs != null) {// 有记录
            db.update("`forum_index`", cv, "key=?", new String[] { name });
        } else {// 没有记录
            cv.put("key", name);
            db.insertWithOnConflict("`forum_index`", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            mIndexs = sBuilder.toString();
        }
    }

    /**
     * Logged-in users go to the user center; others go to login with the same request code.
     */
    private void onTopMeClick() {
        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            goToUserCenter(REQUEST_CODE_TO_USER_CENTER);
        } else {
            goToLogin(REQUEST_CODE_TO_USER_CENTER);
        }
    }

    private void onRingClick() {
        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            goToRemind();
        } else {
            goToLogin(REQUEST_CODE_TO_REMIND);
        }
    }

    private void goToUserCenter(int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, ForumUserDetailActivity.class);
        intent.putExtra("type", ForumUserDetailActivity.TYPE_SELF);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Hides the badge, passes the messages and the three counts to the reminders screen, then
     * calls ForumHelper.deleteForumMsg after starting it.
     */
    private void goToRemind() {
        Intent intent = new Intent();

        mNewMsgLayout.setVisibility(View.GONE);
        intent.setClass(this, ForumRemindActivity.class);
        Bundle myBundle = new Bundle();
        // toArray with an array of exactly the list's size fills and returns that array.
        ForumMessageItem[] msgs = new ForumMessageItem[mMsgList.size()];
        myBundle.putParcelableArray("new_msg", mMsgList.toArray(msgs));
        intent.putExtras(myBundle);
        intent.putExtra("count1", mNewMsgCount1);
        intent.putExtra("count2", mNewMsgCount2);
        intent.putExtra("count3", mNewMsgCount3);
        startActivity(intent);
        ForumHelper.deleteForumMsg(this);
    }

    /**
     * The request code is also sent as the "from" extra to the login screen.
     */
    private void goToLogin(int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        intent.putExtra("from", requestCode);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Posting needs a loaded section list. The current tab tag becomes the target fid, or -1 when
     * it cannot be parsed. Every section and subsection is sent as "fid|name", for example
     * "12|News", and forumname is set for the one whose fid matches.
     */
    private void onPostClick() {
        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            if (mInfoList.size() == 0) {
                ToastUtils.showShort(ForumActivity.this, "板块君瞬移中，请稍候");
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ForumPostThreadActivity.class);
                int fid = -1;
                try {
                    fid = Integer.valueOf(mTabHost.getCurrentTabTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra("fid", fid);
                ArrayList<String> forumList = new ArrayList<String>();
                for (ForumInfo info : mInfoList) {
                    forumList.add(info.fid + "|" + info.name);
                    if (info.fid == fid) {
                        intent.putExtra("forumname", info.name);
                    }
                    if (info.sublist != null) {
                        for (ForumInfo subInfo : info.sublist) {
                            forumList.add(subInfo.fid + "|" + subInfo.name);
                            if (subInfo.fid == fid) {
                                intent.putExtra("forumname", subInfo.name);
                            }
                        }
                    }
                }
                intent.putStringArrayListExtra("forum_list", forumList);
                startActivity(intent);
            }
        } else {
            goToLogin(REQUEST_CODE_TO_POST_ARTICLE);
        }
    }

    /**
     * Toggles the edit list. Before opening it, a temporary appended tab is removed: its page is
     * the last in mViews, and re-adding tabs from mTabNames leaves it out because mTabNames never
     * held it.
     */
    private void onSectionArrowDownClick() {
        hideFiltView();
        if (mEditting) {
            hideEditPage();
        } else {
            if (mLastTabAdd) {
                String tabTag = mTabHost.getCurrentTabTag();
                mTabHost.clearAllTabs();
                mViews.removeLast();
                for (int k = 0; k < mTabNames.size(); k++) {
                    for (int l = 0; l < mSectionNames.size(); l++) {
                        if (mTabNames.get(k).equals(mSectionNames.get(l))) {
                            mTabHost.addTab(mTabSpecs.get(l));
                            break;
                        }
                    }
                }
                mTabAdapter.setViews(mViews);
                mTabHost.setCurrentTabByTag(tabTag);
                mLastTabAdd = false;
            }
            Animation enterAnim = AnimationUtils.loadAnimation(ForumActivity.this, R.anim.forum_section_listview_enter);
            mSectionListView.startAnimation(enterAnim);
            mSectionListView.setVisibility(View.VISIBLE);
            mEditBtn.setBackgroundResource(R.drawable.arrow_up_50);
            mEditting = true;
        }
    }

    /**
     * Applies the essence or all-posts filter to the open pages only, then closes the dropdown.
     */
    private void filt(boolean isEssence) {
        if (mViews != null) {
            for (int i = 0; i < mViews.size(); i++) {
                ((ForumListView) mViews.get(i)).filt(isEssence);// 区分精华和非精华
            }
            hideFiltView();
        }
    }

    /**
     * Closes the dropdown on any list touch and returns false so the list still receives the
     * event.
     */
    class ListViewTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideFiltView();
            return false;
        }
    }

    /**
     * Sums the three counts and caps the text, so 50+40+20=110 shows as "99+"; a zero total hides
     * the badge.
     */
    private void setMsgHint() {
        int count = mNewMsgCount1 + mNewMsgCount2 + mNewMsgCount3;
        if (count > 0) {
            String countStr = Integer.toString(count);
            if (count > 99) {
                countStr = "99+";
            }
            mNewMsgCountTv.setText(countStr);
            mNewMsgLayout.setVisibility(View.VISIBLE);
        } else {
            mNewMsgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the game_config link for this game's default-section entry, whose names are separated
     * by '#'. They are kept only while no ids were saved. If nothing is found and getAgain is
     * true, the config is fetched; the task calls back with getAgain false so this cannot loop.
     */
    private void querySectionNames(int gameId, boolean getAgain) {
        SQLiteDatabase db = DBHelper.getDatabase(this);
        Cursor cursor = db.query(" `game_config` ", new String[] { "link" }, "game_id=? and template=? and name=?",
                new String[] { Integer.toString(gameId), "接口", "论坛默认版块" }, null, null, null);
        while (cursor.moveToNext()) {
            String sections = cursor.getString(0);
            if (mTabIds.size() == 0) {
                mDefaultSectionNames = sections.split("#");
            }
            LogHelper.i(TAG, sections);
            break;
        }
        cursor.close();
        if ((mDefaultSectionNames == null || mDefaultSectionNames.length == 0) && getAgain) {
            mGetConfig = true;
            // 重置
            mLoadingView.showLoadingImage();
            mLoadingView.hideStateImage();
            mLoadingView.setText(getResources().getString(R.string.loading_text));
            mTabHost.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            new GetGameConfigTask().execute();
        }
    }

    /**
     * Downloads the game config off the main thread, then re-reads the defaults and starts the
     * section load whether or not the download succeeded.
     */
    private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            CMSHelper.doGetGameConfig(ForumHelper.getGameId(ForumActivity.this), ForumActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            querySectionNames(ForumHelper.getGameId(ForumActivity.this), false);
            getData(false, true);
            super.onPostExecute(result);
        }
    }

    /**
     * getPmlist receives copies of the current counts and list, taken when the task is created.
     * onPostExecute moves the results into mMsgList and the count fields and shows them.
     */
    private class GetNewMsgTask extends AsyncTask<Void, Void, Void> {
        private List<ForumMessageItem> mList = new ArrayList<ForumMessageItem>(mMsgList);
        private int mCount1 = mNewMsgCount1, mCount2 = mNewMsgCount2, mCount3 = mNewMsgCount3;
        private ForumMsgCount mCount;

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
            // Runs on the background thread with the copies taken when the task was built, so the
            // live list is not touched here.
            mCount = ForumUrlHelper.getPmlist(ForumActivity.this, mCount1, mCount2, mCount3, mList);
            return null;
        }
    }

    /**
     * Only when logged in: loads stored messages into mMsgList, takes the counts and updates the
     * badge.
     */
    private void getMsgFromDb() {
        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            ForumMsgCount msgCount = ForumUrlHelper.getPmlistFromDb(this, mMsgList);
            mNewMsgCount1 = msgCount.count1;
            mNewMsgCount2 = msgCount.count2;
            mNewMsgCount3 = msgCount.count3;
            setMsgHint();
        }
    }

    /**
     * Runs on a background thread through GetSelfProfileTask. On code 200, it saves host#uid and
     * the sorted credit types as "title:typeId" pairs joined by commas, for example
     * "Gold:1,Honor:2". It returns true whenever the response parses, even if the code is not 200,
     * and also on a parse failure after code 200. It returns false on a null response.
     */
    private boolean getSelfProfile() {
        String url = ForumHelper.getHostUrl(this) + "request_name=user_center";
        String str = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
        int code = 0;
        if (str != null) {
            LogHelper.i(TAG, str);
            try {
                JSONObject jsonObj = new JSONObject(str);
                JSONObject res = jsonObj.getJSONObject("result");
                code = res.getInt("code");
                if (200 == code) {
                    // 保存uid
                    JSONObject member = jsonObj.getJSONObject("member");
                    String uid = member.getString("uid");
                    String gameHost = AppDataHelper.getInstance(this).getString("forum_host", null);
                    // The uid is saved only when a forum host is known, because the stored value
                    // begins with that host.
                    if (gameHost != null) {
                        String hostAndUid = gameHost + "#" + uid;
                        AppDataHelper.getInstance(this).putString("forum_logined_user_uid", hostAndUid);
                    }
                    // 保存积分类型
                    JSONObject extcredits = jsonObj.getJSONObject("extcredits");
                    Iterator<String> iterator = extcredits.keys();
                    mExtCredits.clear();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject item = extcredits.getJSONObject(key);
                        ForumExtCredits extCredit = new ForumExtCredits();
                        try {
                            // A key that is not a number leaves typeId at its default.
                            extCredit.typeId = Integer.parseInt(key);
                        } catch (NumberFormatException e) {
                        }
                        extCredit.img = item.getString("img");
                        extCredit.title = item.getString("title");
                        LogHelper.i(TAG, extCredit.title);
                        extCredit.unit = item.getString("unit");
                        mExtCredits.add(extCredit);
                    }
                    // Sorting with the user center's comparator gives the same credit order as
                    // that screen.
                    Collections.sort(mExtCredits, new ForumUserCenterActivity.ExtCreditComparator());
                    for (int i = 0; i < mExtCredits.size(); i++) {
                        mExtCreditTitles.add(mExtCredits.get(i).title);
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mExtCredits.size(); i++) {
                        sb.append(mExtCredits.get(i).title).append(":").append(mExtCredits.get(i).typeId);
                        if (i < mExtCredits.size() - 1) {
                            sb.append(",");
                        }
                    }
                    ForumHelper.saveCredits(this, mGameName, sb.toString());
                }
                return true;
            } catch (JSONException e) {
                if (code == 200) {
                    return true;
                }
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs getSelfProfile off the main thread; nothing here reads the returned Boolean.
     */
    private class GetSelfProfileTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getSelfProfile();
        }
    }

    /**
     * Loads the section list into a copy of mInfoList made on the main thread, then swaps it in on
     * completion. On success it builds the tabs; on failure it shows an error that retries on
     * touch.
     */
    class GetForumData extends AsyncTask<Void, Void, Boolean> {

        private boolean mForceUse;
        private boolean mFirst;
        private ArrayList<ForumInfo> mNewInfoList;

        public GetForumData(boolean forceUse, boolean first) {
            this.mForceUse = forceUse;
            this.mFirst = first;
            // The copy is taken at construction so the background thread never writes the list the
            // UI reads.
            mNewInfoList = new ArrayList<ForumInfo>(mInfoList);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mInfoList.clear();
            mInfoList.addAll(mNewInfoList);
            // The null check guards unboxing; an empty list counts as a failure even when parsing
            // succeeded.
            if (result != null && result && mInfoList.size() > 0) {
                mLoadingView.setVisibility(View.GONE);
                mTabHost.setVisibility(View.VISIBLE);
                // init must run before the edit list is set up, since it fills mTabNames and
                // creates the callback objects passed to it.
                init(mFirst);
                mSectionListView.initViewExpandable(mInfoList, mTabNames);
                mSectionListView.setAddTopItemInterface(mAddTopItemInterface);
                mSectionListView.setRemoveTopItemInterface(mRemoveTopItemInterface);
                mSectionListView.setItemClickInterface(mItemClickInterface);
                mSectionListView.setItemClickInterface2(mItemClickInterface2);
            } else {
                mLoadingView.setText(getResources().getString(R.string.loading_fail));
                mLoadingView.setStateImageResource(R.drawable.loading_fail);
                mLoadingView.showStateImage();
                mLoadingView.hideLoadingImage();
                // Any touch-down retries with the same flags; returning true consumes the touch.
                mLoadingView.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            getData(mForceUse, mFirst);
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
            String res;
            if (AppDataHelper.getInstance(ForumActivity.this).isLogin(ForumActivity.this, false)) {
                // Logged-in users request the index with a fresh cookie; guests use a plain GET.
                res = ForumUrlHelper.doHttpWithNewCookie(ForumActivity.this, mForumIndexUrl, null, 0);
            } else {
                res = HttpHelper.doHttpGet(mForumIndexUrl);
            }
            LogHelper.i(TAG, "mForumIndexUrl:" + mForumIndexUrl);
            return ForumUrlHelper.getMainSectionList(ForumActivity.this, res, mNewInfoList);
        }
    }

    /**
     * Pager adapter over its own copy of the open pages; changes in order replace the adapter,
     * while removals call setViews.
     */
    private class TabAdapter extends PagerAdapter {

        /**
         * 存放Tab的list
         */
        private List<View> tabViews = new ArrayList<View>();

        /**
         * 构建TabAdapter，将传入的Tab复制到列表中
         * 
         * @param views
         *            需要显示的Tab列表
         */
        private TabAdapter(List<View> views) {
            for (int i = 0; i < views.size(); i++) {
                tabViews.add(views.get(i));
            }
        }

        /**
         * Replaces the copied pages and notifies the pager so it re-queries the count and pages.
         */
        public void setViews(List<View> views) {
            tabViews.clear();
            for (int i = 0; i < views.size(); i++) {
                tabViews.add(views.get(i));
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tabViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is the view itself, so identity comparison matches them.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view itself, even when setViews has just shrunk the list.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager pager = (ViewPager) container;
            // A view can have only one parent, so destroyItem must remove the page before the
            // pager asks for it again.
            pager.addView(tabViews.get(position));
            LogHelper.i(TAG, "add view at position : " + position);
            return tabViews.get(position);
        }
    };

    /**
     * Request codes share values with the result codes below; onActivityResult switches on the
     * result codes only.
     */
    public static final int REQUEST_CODE_TO_USER_CENTER = 1;
    public static final int REQUEST_CODE_TO_REMIND = 2;
    public static final int REQUEST_CODE_TO_POST_ARTICLE = 3;
    public static final int REQUEST_CODE_TO_FRIEND = 4;
    public static final int RESULT_CODE_FORUM_USER_CENTER = 1;
    public static final int RESULT_CODE_FORUM_REMIND = 2;
    public static final int RESULT_CODE_POST_ARTICLE = 3;
    public static final int RESULT_CODE_FRIEND = 4;
    public static final int RESULT_CODE_LOGOUT = 5;
}
