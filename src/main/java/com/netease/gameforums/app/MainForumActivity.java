/*
 * Builds and runs the home screen for the currently selected game, using config rows from a local
 * database to fill a banner, an assistant grid, up to six featured tiles, subject and post
 * widgets, and a forum section widget. setData reads the config tree for the game id stored in
 * AppDataHelper, sorts children by their template, and drives every sub-module; cleanLayout undoes
 * that layout so setData can run again on refresh or on a game switch. mNewApi, set from the
 * application's native forum arrays, chooses between two sets of forum, thread and remind screens
 * and between two message lists. Unread message counts are loaded from the database and then
 * refreshed in GetNewMsgTask, which works on copies and writes results back on the UI thread. A
 * left drawer holds MenuLeftFragment and scales the content while it slides, and a once-per-game
 * pop-up image can open after setup or a switch.
 */
package com.netease.gameforums.app;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.netease.gameforums.R;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.BannerItem;
import com.netease.gameforums.model.ForumMessageItem;
import com.netease.gameforums.model.ForumMessageItemX32;
import com.netease.gameforums.model.ForumMsgCount;
import com.netease.gameforums.model.ForumNativeItem;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.model.PopWindowModel;
import com.netease.gameforums.ui.activity.CCVideoActivity;
import com.netease.gameforums.ui.activity.ForumActivity;
import com.netease.gameforums.ui.activity.ForumActivityX32_1;
import com.netease.gameforums.ui.activity.ForumInWebActivity;
import com.netease.gameforums.ui.activity.ForumRemindActivity;
import com.netease.gameforums.ui.activity.ForumRemindActivityX32;
import com.netease.gameforums.ui.activity.ForumSearchPostActivity;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivity;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.ui.activity.GameGiftBagActivity;
import com.netease.gameforums.ui.activity.GameGuidanceActivity;
import com.netease.gameforums.ui.activity.GameNewsActivity;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.MyGmProfileActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.ui.activity.NewsDetailActivity;
import com.netease.gameforums.ui.activity.WebAppActivity;
import com.netease.gameforums.ui.activity.WebAppLandscapeActivity;
import com.netease.gameforums.ui.fragment.MenuLeftFragment;
import com.netease.gameforums.ui.widget.Banner;
import com.netease.gameforums.ui.widget.DialogImage;
import com.netease.gameforums.ui.widget.ForumPostWidget;
import com.netease.gameforums.ui.widget.ForumSectionWidget;
import com.netease.gameforums.ui.widget.ForumSubjectWidget;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.GridViewInScrollView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.UpdateUtils;
import com.netease.share.sticker.util.ScreenUtil;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainForumActivity extends FragmentActivity implements View.OnClickListener {
    private final String TAG = MainForumActivity.class.getSimpleName();

    /**
     * Id of the assistant child whose template is "视频"; if several match, the last one in list
     * order wins. It is passed to the video screen as "config_item_id".
     */
    private int mCCVideoConfigItemId;
    /**
     * Set only by judgeApiVersion: true when the game id is in the application's second native
     * forum array. It picks the X32 thread, remind and search paths and the X32 message list.
     */
    private boolean mNewApi;
    /**
     * The three unread counters come from the database or from GetNewMsgTask; setMsgHint shows the
     * badge when their sum is above zero, and goToRemind passes them on as count1..count3.
     */
    private int mNewMsgCount1;
    private int mNewMsgCount2;
    private int mNewMsgCount3;
    private View mGateToForumView;
    /**
     * Set in onActivityResult when a game switch starts, so the next onResume skips setUserAvatar
     * once; onSwitchGame sets the avatar itself when the new config arrives.
     */
    private boolean mSwitchFromMore;

    private GridViewInScrollView mAssistantGridView;
    private ForumSectionWidget mForumSectionWidget;
    private Banner mBanner;
    private ImageLoader mImageLoader;
    private RoundedImageView mUserImageView;
    private LinearLayout mBodyLayout;

    private PopWindowModel mPopWindowModel;

    private AssistantAdapter mAssistantAdapter;

    private ImageView mLeftTipsImageView;

    private ImageView mRightTipsImageView;

    private List<BannerItem> mBannerItemList;
    private List<GameConfigItem> mMainConfigList;
    private List<GameConfigItem> mBannerConfigList;
    private List<GameConfigItem> mAssistantConfigList;
    private List<GameConfigItem> mEssenceConfigList;
    private List<GameConfigItem> mSubjectConfigList;
    private List<GameConfigItem> mSectionConfigList;
    private List<ForumMessageItem> mMsgList; // 小纸条信息
    private List<ForumMessageItemX32> mMsgListX32; // X3.2小纸条信息
    /**
     * Every subject and post widget added to mBodyLayout is kept here, so cleanLayout can remove
     * exactly those views before setData adds a new set.
     */
    private List<View> mViewList;
    /**
     * Config for the forum section widget, keyed by string, replaced whole when a "论坛" entry is
     * found.
     */
    private HashMap<String, GameConfigItem> mForumDataConfigMap;

    private AppDataHelper mAppDataHelper;

    private DrawerLayout mDrawerLayout;

    private PullToRefreshScrollView mScrollView;

    /**
     * Passed to MenuLeftFragment so it can close the left drawer or ask whether it is open without
     * holding the DrawerLayout itself.
     */
    public interface CloseDrawerInterface {
        void closeDrawer();

        boolean isDrawerOpen();
    }

    private MenuLeftFragment mMenuLeftFragment;

    /**
     * When the "first_init_success" flag is false, only the failure message is shown and no views
     * or data are set up; onResume checks the same flag, so it never touches the fields left null
     * here. Otherwise the order matters: initView finds the views that initData and setData fill,
     * and showPopWindow needs mPopWindowModel from setData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_forum);
        Commons.matchDisplay(this);
        Commons.setStatusBar(this.getWindow(), this, findViewById(R.id.common_titlebar), true);
        Commons.setBottomMargin(this);

        if (!AppDataHelper.getInstance(getApplicationContext()).getBoolean(
                "first_init_success", false)) {
            findViewById(R.id.llayout_main).setVisibility(View.GONE);
            LoadingWidget loadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
            loadingWidget.setVisibility(View.VISIBLE);
            loadingWidget.showEmptyLayout("初始化失败，请确认网络后重启");
            loadingWidget.setStateImageResource(R.drawable.loading_fail);
        } else {
            initView();
            initData();
            initListener();
            setIntent();

            showPopWindow();
            checkUpdate();
        }
    }

    /**
     * Opens the message or profile screen when the launch intent carries a "data" extra equal to
     * that screen's simple class name. The extra is removed first, so the later calls from
     * onSwitchGame and onRefresh find nothing and never launch the screen a second time.
     */
    private void setIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String data = null;
            // getStringExtra is wrapped so a bad extras bundle leaves data null and no screen is
            // opened.
            try {
                data = intent.getStringExtra("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.removeExtra("data");
            if (data != null && data.equals(MyMessageActivity.class.getSimpleName())) {
                Intent intent2 = new Intent(MainForumActivity.this, MyMessageActivity.class);
                startActivity(intent2);
            } else if (data != null && data.equals(MyGmProfileActivity.class.getSimpleName())) {
                Intent intent2 = new Intent(MainForumActivity.this, MyGmProfileActivity.class);
                startActivity(intent2);
            }
        }
    }

    /**
     * Runs on every return to this screen, and only after a successful first init. It refreshes
     * the avatar (unless a game switch is pending), the unread badges and the forum sections.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppDataHelper.getInstance(getApplicationContext()).getBoolean(
                "first_init_success", false)) {
            if (!mSwitchFromMore) {
                setUserAvatar();
            }
            mSwitchFromMore = false;
            // Logged-out users get no message lookup, and the message badge is hidden so an old
            // count does not stay on screen.
            if (mAppDataHelper.isLogin(this, false)) {
                getNewMessage();
            } else {
                mRightTipsImageView.setVisibility(View.GONE);
            }
            setNoticeIcon();
            mForumSectionWidget.refreshSection();
        }
    }

    /**
     * The body is empty and super is not called, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Looks up every view that later steps use and configures pull-to-refresh to pull only from
     * the top, with labels from string resources. The title comes from the stored game name, and
     * MenuLeftFragment gets a bridge to the drawer.
     */
    private void initView() {
        mBanner = (Banner) findViewById(R.id.banner);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        // A transparent scrim keeps the content from being dimmed; onDrawerSlide scales and shifts
        // it instead.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mForumSectionWidget = (ForumSectionWidget) findViewById(R.id.widget_forum_section);
        mLeftTipsImageView = (ImageView) findViewById(R.id.iv_left_tips);
        mRightTipsImageView = (ImageView) findViewById(R.id.iv_right_tips);
        mScrollView = (PullToRefreshScrollView) findViewById(R.id.ptrsv_container);

        mScrollView.setPullToRefreshOverScrollEnabled(false);
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mScrollView.getLoadingLayoutProxy(true, false)
                .setRefreshingLabel(getResources().getString(R.string.loading));
        mScrollView.getLoadingLayoutProxy(true, false)
                .setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mScrollView.getLoadingLayoutProxy(true, false)
                .setReleaseLabel(getResources().getString(R.string.release_to_refresh));

        mAssistantGridView = (GridViewInScrollView) findViewById(R.id.gv_assistant);
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(AppDataHelper.getInstance(this).getString(
                "game_current_game_name", null));
        mBodyLayout = (LinearLayout) findViewById(R.id.llayout_body);
        mMenuLeftFragment = (MenuLeftFragment) getSupportFragmentManager().findFragmentById(
                R.id.id_left_menu);
        mMenuLeftFragment.setCloseDrawerInterface(new CloseDrawerInterface() {

            @Override
            public void closeDrawer() {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }

            @Override
            public boolean isDrawerOpen() {
                return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
            }
        });

        mUserImageView = (RoundedImageView) findViewById(R.id.iv_user);
    }

    /**
     * Creates the image loader and the empty lists that setData and cleanLayout clear and refill,
     * then builds the screen once through setData.
     */
    private void initData() {
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext())
                .getVolleyRequestQueue(), ImageLruCache.getInstance(this));
        mBannerConfigList = new ArrayList<GameConfigItem>();
        mAssistantConfigList = new ArrayList<GameConfigItem>();
        mEssenceConfigList = new ArrayList<GameConfigItem>();
        mSubjectConfigList = new ArrayList<GameConfigItem>();
        mForumDataConfigMap = new HashMap<String, GameConfigItem>();
        mSectionConfigList = new ArrayList<GameConfigItem>();
        mMsgList = new ArrayList<ForumMessageItem>();
        mMsgListX32 = new ArrayList<ForumMessageItemX32>();
        mViewList = new ArrayList<View>();

        setData();
    }

    /**
     * Rebuilds all modules from the database for the stored forum_game_id. Top-level rows (parent
     * 0) are read first, and each row's template decides which child list is loaded with the row's
     * id as parent. It adds views to mBodyLayout, so when it runs a second time cleanLayout must
     * run before it or the widgets appear twice.
     */
    private void setData() {
        mBannerConfigList.clear();
        mAssistantConfigList.clear();
        mEssenceConfigList.clear();
        mSectionConfigList.clear();
        mSubjectConfigList.clear();
        mForumDataConfigMap.clear();
        // Cleared so a game without a "首页弹窗" link row does not keep the previous game's pop-up.
        mPopWindowModel = null;
        int gameId = mAppDataHelper.getInt("forum_game_id", -1);
        mMainConfigList = Commons.getConfigListFromDataBase(this, gameId, 0);

        // An empty read is retried once after a 100 ms sleep on this thread. If it is still empty,
        // every module stays empty.
        if (mMainConfigList.size() == 0) {
            LogHelper.i(TAG, "Fail to Get Config Data");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mMainConfigList = Commons.getConfigListFromDataBase(this, gameId, 0);
        }

        LogHelper.i(TAG, "Main Config Data Count -->" + mMainConfigList.size());
        // These three keys are reset to null first so a game that lacks one of the link rows does
        // not inherit the value from the previously selected game.
        mAppDataHelper.putString("forum_avatar_prefix", null);
        mAppDataHelper.putString("forum_hide_sections", null);
        mAppDataHelper.putString("forum_search_key_code", null);

        for (int i = 0; i < mMainConfigList.size(); i++) {
            GameConfigItem item = mMainConfigList.get(i);
            // The "banner", "辅助", "精选", "专题" and "帖子" cases each replace the whole list with the
            // children of this row. If the same template appears twice, the later row wins.
            switch (item.template) {
                case "banner":
                    mBannerConfigList = Commons.getConfigListFromDataBase(this, gameId, item.id);
                    LogHelper.i(TAG, "Banner Config Data Count -->" + mBannerConfigList.size());
                    break;
                case "辅助":
                    mAssistantConfigList = Commons.getConfigListFromDataBase(this, gameId, item.id);
                    // Only the id of a "视频" child is kept here. The grid is built from the same
                    // list below, trimmed to four entries.
                    for (int j = 0; j < mAssistantConfigList.size(); j++) {
                        GameConfigItem subItem = mAssistantConfigList.get(j);
                        if (subItem.template.equals("视频")) {
                            mCCVideoConfigItemId = subItem.id;
                        }
                    }
                    LogHelper.i(TAG,
                            "Assistant Config Data Count -->" + mAssistantConfigList.size());
                    break;
                case "精选":
                    mEssenceConfigList = Commons.getConfigListFromDataBase(this, gameId, item.id);
                    LogHelper
                            .i(TAG, "Essence Config Data Count -->" + mEssenceConfigList.size());
                    break;
                case "专题":
                    mSubjectConfigList = Commons.getConfigListFromDataBase(this, gameId, item.id);
                    LogHelper.i(TAG, "Subject Config Data Count -->" + mSubjectConfigList.size());
                    break;
                case "论坛":
                    mForumDataConfigMap = Commons.getConfigMapFromDataBase(this, item.id);
                    LogHelper.i(TAG, "ForumData Config Data Count -->" + mForumDataConfigMap.size());
                    break;
                case "帖子":
                    mSectionConfigList = Commons.getConfigListFromDataBase(this, gameId, item.id);
                    break;
                // "链接" rows hold no children. Each name stores its link under a fixed preference
                // key, and the "首页弹窗" row becomes the pop-up model read by showPopWindow.
                case "链接":
                    if ("头像前缀".equals(item.name)) {
                        mAppDataHelper.putString("forum_avatar_prefix", item.link);
                    } else if ("隐藏版块".equals(item.name)) {
                        mAppDataHelper.putString("forum_hide_sections", item.link);
                    } else if ("搜索关键字编码".equals(item.name)) {
                        mAppDataHelper.putString("forum_search_key_code",
                                item.link);
                    } else if ("首页弹窗".equals(item.name)) {
                        mPopWindowModel = new PopWindowModel(item);
                    }
                default:
                    break;
            }
        }

        // Copies each banner config row into a BannerItem. The template goes into info, which
        // onBannerPressed uses to choose how a tap is handled.
        mBannerItemList = new ArrayList<BannerItem>();
        for (int i = 0; i < mBannerConfigList.size(); i++) {
            GameConfigItem item = mBannerConfigList.get(i);
            BannerItem bannerItem = new BannerItem();
            bannerItem.id = item.id;
            bannerItem.title = item.name;
            bannerItem.imgUrl = item.img;
            bannerItem.url = item.link;
            bannerItem.brief = item.tips;
            bannerItem.info = item.template;
            bannerItem.priority = item.priority;
            mBannerItemList.add(bannerItem);
        }
        mBanner.setBannerData(mBannerItemList, false);

        // The grid appears only with at least four entries and shows exactly the first four; with
        // three or fewer it keeps its current visibility and adapter. For example, six entries
        // show items 0 to 3.
        if (mAssistantConfigList.size() >= 4) {
            mAssistantGridView.setVisibility(View.VISIBLE);
            mAssistantConfigList = mAssistantConfigList.subList(0, 4);
            mAssistantAdapter = new AssistantAdapter(mAssistantConfigList);
            mAssistantGridView.setAdapter(mAssistantAdapter);
        }

        // The featured tiles fill in two rows of three. Three to five entries fill only the first
        // row, and six or more fill both, so entries past the sixth are never shown.
        if (mEssenceConfigList.size() >= 3) {
            findViewById(R.id.llayout_group_1).setVisibility(View.VISIBLE);
            GameConfigItem item = mEssenceConfigList.get(0);
            loadImage(item.img, (ImageView) findViewById(R.id.iv_item_image_1),
                    R.drawable.default_img_background_vertical);
            ((TextView) findViewById(R.id.tv_item_title_1)).setText(item.name);
            ((TextView) findViewById(R.id.tv_item_content_1)).setText(item.tips);
            item = mEssenceConfigList.get(1);
            loadImage(item.img, (ImageView) findViewById(R.id.iv_item_image_2),
                    R.drawable.default_img_background_vertical);
            ((TextView) findViewById(R.id.tv_item_title_2)).setText(item.name);
            ((TextView) findViewById(R.id.tv_item_content_2)).setText(item.tips);
            item = mEssenceConfigList.get(2);
            loadImage(item.img, (ImageView) findViewById(R.id.iv_item_image_3),
                    R.drawable.default_img_background);
            ((TextView) findViewById(R.id.tv_item_title_3)).setText(item.name);
            ((TextView) findViewById(R.id.tv_item_content_3)).setText(item.tips);
        }
        if (mEssenceConfigList.size() >= 6) {
            findViewById(R.id.llayout_group_2).setVisibility(View.VISIBLE);
            GameConfigItem item = mEssenceConfigList.get(3);
            loadImage(item.img, (ImageView) findViewById(R.id.iv_item_image_4),
                    R.drawable.default_img_background);
            ((TextView) findViewById(R.id.tv_item_title_4)).setText(item.name);
            ((TextView) findViewById(R.id.tv_item_content_4)).setText(item.tips);
            item = mEssenceConfigList.get(4);
            loadImage(item.img, (ImageView) findViewById(R.id.iv_item_image_5),
                    R.drawable.default_img_background_vertical);
            ((TextView) findViewById(R.id.tv_item_title_5)).setText(item.name);
            ((TextView) findViewById(R.id.tv_item_content_5)).setText(item.tips);
            item = mEssenceConfigList.get(5);
            loadImage(item.img, (ImageView) findViewById(R.id.iv_item_image_6),
                    R.drawable.default_img_background_vertical);
            ((TextView) findViewById(R.id.tv_item_title_6)).setText(item.name);
            ((TextView) findViewById(R.id.tv_item_content_6)).setText(item.tips);
        }

        // The API flag must be set before handleApiVersion reads it and before any forum or
        // message navigation uses it.
        judgeApiVersion(mAppDataHelper.getInt("forum_game_id", -1));
        handleApiVersion();
        mForumSectionWidget.initData(mForumDataConfigMap);
        setSubjectModule();
        setPostWidget();
        setGateToForum();
    }

    /**
     * Wires the title bar, user, notice, search, banner and six featured tiles to this activity's
     * onClick. Section taps, drawer animation, pull-to-refresh and grid taps get their own
     * listeners.
     */
    private void initListener() {
        findViewById(R.id.rlayout_titlebar).setOnClickListener(this);
        findViewById(R.id.rlayout_user).setOnClickListener(this);
        findViewById(R.id.rlayout_notice).setOnClickListener(this);
        findViewById(R.id.rlayout_item_1).setOnClickListener(this);
        findViewById(R.id.rlayout_item_2).setOnClickListener(this);
        findViewById(R.id.rlayout_item_3).setOnClickListener(this);
        findViewById(R.id.rlayout_item_4).setOnClickListener(this);
        findViewById(R.id.rlayout_item_5).setOnClickListener(this);
        findViewById(R.id.rlayout_item_6).setOnClickListener(this);
        mBanner.setOnClickListener(this);
        findViewById(R.id.rlayout_search).setOnClickListener(this);

        mForumSectionWidget.setOnTitleClickListener(new ForumSectionWidget.OnTitleClickListener() {

            @Override
            public void onClick() {
                // Forum id 0 is passed when the section title is tapped rather than a single
                // section; it is logged under id -1.
                gotoForum(0);
                LogHelper.saveALog(MainForumActivity.this, -1, "论坛");
            }
        });
        mForumSectionWidget.setOnItemClickListener(new ForumSectionWidget.OnItemClickListener() {

            @Override
            public void onClick(int fid, String name) {
                gotoForum(fid);
                LogHelper.saveALog(MainForumActivity.this, fid, "论坛");
            }
        });
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            // Shrinks and fades the menu as it closes and pushes the content right while scaling
            // it around its left-middle edge. With slideOffset 0.5: scale 0.5, content scale 0.8 +
            // 0.5 × 0.2 = 0.9, menu scale 1 - 0.3 × 0.5 = 0.85, menu alpha 0.6 + 0.4 × 0.5 = 0.8,
            // and the content moves by half the menu width. The user button's alpha follows scale,
            // so it fades out as the drawer opens.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                View mContent = mDrawerLayout.getChildAt(0);
                View mMenu = drawerView;
                float scale = 1 - slideOffset;
                float rightScale = 0.8f + scale * 0.2f;

                // Only a drawer whose view tag is the string "LEFT" is animated. getTag must be
                // non-null for every drawer child, because equals is called on it.
                if (drawerView.getTag().equals("LEFT")) {
                    float leftScale = 1 - 0.3f * scale;

                    ViewHelper.setScaleX(mMenu, leftScale);
                    ViewHelper.setScaleY(mMenu, leftScale);
                    ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
                    ViewHelper.setTranslationX(mContent, mMenu.getMeasuredWidth() * (1 - scale));
                    ViewHelper.setPivotX(mContent, 0);
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, rightScale);
                    ViewHelper.setScaleY(mContent, rightScale);
                    ViewHelper.setAlpha(findViewById(R.id.rlayout_user), scale);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mMenuLeftFragment.setUserInfo();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });

        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                new GetDataTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

        });

        mAssistantGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAssistantItemClick(position);
            }
        });
    }

    /**
     * The version check runs only when the stored "need_check_version" flag is true.
     */
    private void checkUpdate() {
        if (mAppDataHelper.getBoolean("need_check_version", false)) {
            UpdateUtils.checkVersion(this, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.banner:
                onBannerPressed();
                break;
            case R.id.rlayout_item_1:
                onEssencePressed(0);
                break;
            case R.id.rlayout_item_2:
                onEssencePressed(1);
                break;
            case R.id.rlayout_item_3:
                onEssencePressed(2);
                break;
            case R.id.rlayout_item_4:
                onEssencePressed(3);
                break;
            case R.id.rlayout_item_5:
                onEssencePressed(4);
                break;
            case R.id.rlayout_item_6:
                onEssencePressed(5);
                break;
            case R.id.rlayout_notice:
                onNoticePressed();
                break;
            case R.id.rlayout_titlebar:
                // Tapping the title bar scrolls the inner ScrollView back to the top.
                mScrollView.getRefreshableView().scrollTo(0, 0);
                break;
            case R.id.rlayout_user:
                // On API 21 and later the status bar is made transparent before the drawer opens,
                // so the drawer content shows through it.
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
                }
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.rlayout_search:
                onSearchClick();
                break;
            default:
                break;
        }
    }

    /**
     * Reminders need a login, so a logged-out user is sent to the login screen.
     */
    private void onNoticePressed() {
        if (mAppDataHelper.isLogin(this, false)) {
            goToRemind();
        } else {
            goToLogin();
        }
    }

    /**
     * Opens the target of the banner page showing now, chosen by its template (stored in info).
     * For "帖子" the url holds "fid_tid", e.g. "12_345" opens thread 345 in forum 12; a badly formed
     * value is caught and nothing opens. Unknown templates show a not-supported toast. Every tap
     * on an item is logged with the item id.
     */
    private void onBannerPressed() {
        BannerItem item = mBanner.getCurrentItem();
        if (item != null) {
            if ("链接".equals(item.info)) {
                gotoWebAppActivity(item.url, item.title, item.brief, item.imgUrl);
            } else if ("帖子".equals(item.info)) {
                try {
                    String[] values = item.url.split("_");
                    int fid = Integer.valueOf(values[0]);
                    int tid = Integer.valueOf(values[1]);
                    gotoForumArticleDetail(tid, fid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("页面2".equals(item.info)) {
                if (!mAppDataHelper.isLogin(this, false)) {
                    Commons.gotoLoginActivity(this);
                } else {
                    gotoWebPage2(item.url, item.title, item.brief);
                }
            } else {
                new GSToastBottom(this, getString(R.string.version_not_support_tips),
                        Toast.LENGTH_SHORT).show();
            }
            LogHelper.saveALog(this, item.id, "banner");
        }
    }

    /**
     * Follows the same template rules as onBannerPressed for the featured tile at this index. A
     * tile whose name equals the gift bag string resource opens the gift bag screen, whatever its
     * template. The index comes from onClick (0 to 5), and the tiles are visible only when setData
     * filled their rows.
     */
    private void onEssencePressed(int position) {
        GameConfigItem item = mEssenceConfigList.get(position);
        if (item.name != null && item.name.equals(getString(R.string.gift_bag_center))) {
            Intent intent = new Intent(this, GameGiftBagActivity.class);
            GameItem gameItem = Commons.getSelectedGameItem(this);
            intent.putExtra("game_item", gameItem);
            startActivity(intent);
        } else if ("链接".equals(item.template)) {
            gotoWebAppActivity(item.link, item.name, item.tips, item.img);
        } else if ("帖子".equals(item.template)) {
            try {
                String[] values = item.link.split("_");
                int fid = Integer.valueOf(values[0]);
                int tid = Integer.valueOf(values[1]);
                gotoForumArticleDetail(tid, fid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("页面2".equals(item.template)) {
            if (!mAppDataHelper.isLogin(this, false)) {
                Commons.gotoLoginActivity(this);
            } else {
                gotoWebPage2(item.link, item.name, item.tips);
            }
        } else {
            new GSToastBottom(this, getString(R.string.version_not_support_tips),
                    Toast.LENGTH_SHORT).show();
        }
        LogHelper.saveALog(this, item.id, "精选");
    }

    /**
     * The link is a format string. Its first %s receives the account as JSON, RC4-encrypted with
     * the app key, Base64-encoded and URL-encoded; its second %s receives the stored sid. If
     * encryption or formatting throws, nothing is opened.
     */
    private void gotoWebPage2(String link, String name, String tips) {
        String sid = mAppDataHelper.getString("sid", null);
        String data = "";
        try {
            JSONObject json = new JSONObject();
            json.put("account", mAppDataHelper.getAccount(this));
            byte[] encryptedData = RC4Utils.encryptData(json.toString().getBytes(),
                    Commons.getRC4Key(getApplicationContext()));
            String base64Data = Base64Utils.encode(encryptedData);
            data = Commons.getURLCode(base64Data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String url = "";
        try {
            // String.format throws when the link has a bad format specifier. Extra arguments are
            // ignored, so a link with only one %s gets data alone.
            url = String.format(link, data, sid);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        LogHelper.i(TAG, link);
        Intent intent = new Intent(this, WebAppActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", name);
        // The shared link strips the "&sid=%s" and "&data=%s" parts, so the account data and
        // session id are not passed on as "share_url". It is a plain string replace, so any other
        // order or spelling of those parameters stays in.
        String shareUrl = link.replace("&sid=%s", "").replace("&data=%s", "");
        intent.putExtra("share_url", shareUrl);
        intent.putExtra("share_title", name);
        intent.putExtra("share_brief", tips);
        startActivity(intent);
    }

    private void goToLogin() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Enters the forum of the stored current game; fid 0 is the value passed for the title and the
     * bottom gate button.
     */
    private void gotoForum(int fid) {
        int gameId = mAppDataHelper.getInt("forum_game_id", -1);
        String gameName = mAppDataHelper.getString("game_current_game_name", null);
        enterForum(gameName, gameId, fid);
    }

    /**
     * A null url opens nothing. Otherwise the title, brief and image travel in a NewsItem to
     * NewsDetailActivity.
     */
    private void gotoWebAppActivity(String url, String title, String brief, String imgUrl) {
        if (url != null) {
            Intent intent = new Intent(this, NewsDetailActivity.class);
            NewsItem item = new NewsItem();
            item.url = url;
            item.title = title;
            item.tips = brief;
            item.img = imgUrl;
            intent.putExtra("news_item", item);
            startActivity(intent);
        }
    }

    /**
     * Both branches send the same extras and differ only in the target class, chosen by mNewApi.
     */
    private void gotoForumArticleDetail(int tid, int fid) {
        Intent intent = new Intent();
        if (mNewApi) {
            intent.putExtra("tid", tid);
            intent.putExtra("fid", fid);
            intent.putExtra("anoymous", false);
            intent.setClass(this, ForumThreadDetailActivityX32.class);
        } else {
            intent.putExtra("tid", tid);
            intent.putExtra("fid", fid);
            intent.putExtra("anoymous", false);
            intent.setClass(this, ForumThreadDetailActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Sends the current counts and the message list that matches mNewApi as a Parcelable array. It
     * then hides the badge and calls ForumHelper.deleteForumMsg, so the badge stays off until a
     * later lookup finds new messages.
     */
    private void goToRemind() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtra("count1", mNewMsgCount1);
        intent.putExtra("count2", mNewMsgCount2);
        intent.putExtra("count3", mNewMsgCount3);

        if (mNewApi) {
            intent.setClass(this, ForumRemindActivityX32.class);
            ForumMessageItemX32[] array = new ForumMessageItemX32[mMsgListX32.size()];
            bundle.putParcelableArray("new_msg", mMsgListX32.toArray(array));
        } else {
            intent.setClass(this, ForumRemindActivity.class);
            ForumMessageItem[] array = new ForumMessageItem[mMsgList.size()];
            bundle.putParcelableArray("new_msg", mMsgList.toArray(array));
        }
        intent.putExtras(bundle);
        startActivity(intent);
        mRightTipsImageView.setVisibility(View.GONE);
        ForumHelper.deleteForumMsg(this);
    }

    /**
     * Dispatches a grid tap by the item's template. Every branch except "页面2" and "视频" shares the
     * intent prepared here, which carries the game item and title. Unknown templates show a toast,
     * and each tap is logged with the item id.
     */
    private void onAssistantItemClick(int position) {
        GameConfigItem item = mAssistantConfigList.get(position);
        Intent intent = new Intent();
        GameItem gameItem = Commons.getSelectedGameItem(this);
        intent.putExtra("game_item", gameItem);
        intent.putExtra("title", item.name);
        LogHelper.d(TAG, item.name);
        if (item.template.compareTo("列表") == 0) {
            intent.putExtra("tag_type", item.name);
            ComponentName comp = new ComponentName(this, GameGuidanceActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (item.template.compareTo("礼包") == 0) {
            ComponentName comp = new ComponentName(this, GameGiftBagActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (item.template.compareTo("页面") == 0) {
            ComponentName comp = new ComponentName(this, WebAppActivity.class);
            // A "页面" link that contains "act=do_login_with_token" is not opened from here; the tap
            // is only logged.
            if (!item.link
                    .contains("act=do_login_with_token")) {
                intent.putExtra("url", item.link);
                intent.setComponent(comp);
                startActivity(intent);
            }
        } else if (item.template.compareTo("页面2") == 0) {
            if (!mAppDataHelper.isLogin(this, false)) {
                Commons.gotoLoginActivity(this);
            } else {
                gotoWebPage2(item.link, item.name, item.tips);
            }
        } else if (item.template.compareTo("横屏") == 0) {
            ComponentName comp = new ComponentName(this, WebAppLandscapeActivity.class);
            intent.putExtra("url", item.link);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (item.template.compareTo("新闻") == 0) {
            ComponentName comp = new ComponentName(this, GameNewsActivity.class);
            intent.setComponent(comp);
            startActivity(intent);
        } else if (item.template.compareTo("视频") == 0) {
            goToCCVideo(item.link, mCCVideoConfigItemId);
        } else {
            new GSToastBottom(this, getString(R.string.version_not_support_tips),
                    Toast.LENGTH_SHORT).show();
        }
        LogHelper.i(TAG, item.template);
        LogHelper.saveALog(this, item.id, "辅助");
    }

    private void onSearchClick() {
        if (mAppDataHelper.isLogin(this, false)) {
            gotoSearch();
        } else {
            goToLogin();
        }
    }

    /**
     * The search screen receives the section id string from the section widget as "fids"; the
     * search button is shown only when mNewApi is true.
     */
    private void gotoSearch() {
        String string = mForumSectionWidget.getSectionListStr();
        Intent intent = new Intent();
        intent.putExtra("fids", string);
        intent.setClass(this, ForumSearchPostActivity.class);
        startActivity(intent);
    }

    /**
     * Invalid URLs get the placeholder at once with no request. Valid ones load through the Volley
     * ImageLoader, showing the placeholder while loading and after an error.
     */
    private void loadImage(String url, ImageView imageView) {
        if (Commons.verifyURL(url)) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                    R.drawable.default_icon_background, R.drawable.default_icon_background);
            mImageLoader.get(url, listener);
        } else {
            imageView.setImageResource(R.drawable.default_icon_background);
        }
    }

    private void loadImage(String url, ImageView imageView, int defaultImageResId) {
        if (Commons.verifyURL(url)) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, defaultImageResId,
                    defaultImageResId);
            mImageLoader.get(url, listener);
        } else {
            imageView.setImageResource(defaultImageResId);
        }
    }

    /**
     * Logged in: the forum avatar is drawn as a 30 dp circle with a 1 dp border. Logged out: a
     * member icon is shown at the title bar button size with no border. The layout params are
     * changed in place and set again so the new size takes effect.
     */
    public void setUserAvatar() {
        ViewGroup.LayoutParams layoutParams = mUserImageView.getLayoutParams();
        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            Commons.setForumUserInfo(this, mUserImageView, null, R.drawable.noavatar_middle);
            mUserImageView.setOval(true);
            mUserImageView.setBorderWidth(ScreenUtil.dip2px(1.0f));
            layoutParams.width = layoutParams.height = ScreenUtil.dip2px(30.0f);
        } else {
            mUserImageView.setImageResource(R.drawable.icon_member);
            mUserImageView.setOval(false);
            mUserImageView.setBorderWidth(0.0f);
            layoutParams.width = layoutParams.height = getResources().getDimensionPixelSize(
                    R.dimen.forum_titlebar_btn_image_width);
        }
        mUserImageView.setLayoutParams(layoutParams);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app through Commons.exitApp instead of only finishing this activity.
        Commons.exitApp(this);
    }

    /**
     * The game id is checked against the second native array first (opening ForumActivityX32_1),
     * then the first (ForumActivity); otherwise the web forum opens with the game id.
     * judgeApiVersion uses the same second array, so for the current game this order matches
     * mNewApi.
     */
    private void enterForum(String gameName, int id, int fid) {
        SparseArray<ForumNativeItem> nativeSparseArray = ((GameServiceApplication) getApplication())
                .getNativeForumSparseArray2();
        ForumNativeItem item = nativeSparseArray.get(id);
        if (item != null) {
            Intent intent = new Intent();
            intent.setClass(this, ForumActivityX32_1.class);
            intent.putExtra("name", gameName);
            intent.putExtra("fid", fid);
            startActivity(intent);
        } else {
            ForumNativeItem item1 = (ForumNativeItem) ((GameServiceApplication) getApplication())
                    .getNativeForumSparseArray().get(id);
            if (item1 != null) {
                Intent intent = new Intent();
                intent.setClass(this, ForumActivity.class);
                intent.putExtra("name", gameName);
                intent.putExtra("fid", fid);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ForumInWebActivity.class);
                intent.putExtra("gameid", id);
                startActivity(intent);
            }
        }
    }

    /**
     * Adds one ForumSubjectWidget per subject row; each row's link must parse as an integer tag
     * id, and rows that fail are skipped. A single subject gets 20 items per page, and two or more
     * get 10 each.
     */
    private void setSubjectModule() {
        int numPerPage = 10;
        if (mSubjectConfigList.size() == 1) {
            numPerPage = 20;
        }
        for (int i = 0; i < mSubjectConfigList.size(); i++) {
            try {
                int tagId = Integer.parseInt(mSubjectConfigList.get(i).link);
                String tagName = mSubjectConfigList.get(i).name;
                ForumSubjectWidget forumSubjectWidget = new ForumSubjectWidget(MainForumActivity.this);
                forumSubjectWidget.init(tagName, tagId, numPerPage);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mViewList.add(forumSubjectWidget);
                mBodyLayout.addView(forumSubjectWidget, params);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one ForumPostWidget per "帖子" row, reading the row's link as a forum id; non-numeric
     * links are skipped. Widgets land below the subject widgets because setData calls this after
     * setSubjectModule.
     */
    private void setPostWidget() {
        for (int i = 0; i < mSectionConfigList.size(); i++) {
            try {
                int fid = Integer.parseInt(mSectionConfigList.get(i).link);
                ForumPostWidget forumPostWidget = new ForumPostWidget(MainForumActivity.this);
                forumPostWidget.init(fid);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mViewList.add(forumPostWidget);
                mBodyLayout.addView(forumPostWidget, params);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The gate view is inflated anew each time and appended last in the body, after the subject
     * and post widgets; cleanLayout removes it through mGateToForumView. Its taps are logged under
     * id -2.
     */
    private void setGateToForum() {
        mGateToForumView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.layout_gate_to_forum, null);
        mGateToForumView.findViewById(R.id.btn_gate_to_forum).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        gotoForum(0);
                        LogHelper.saveALog(MainForumActivity.this, -2, "论坛");
                    }
                });
        mBodyLayout.addView(mGateToForumView);
    }

    private void setNoticeIcon() {
        if (AppConfig.getSystemMessageUnread(this, false)) {
            mLeftTipsImageView.setVisibility(View.VISIBLE);
        } else {
            mLeftTipsImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts and lists are first loaded from the database so the badge shows at once. A network
     * fetch follows only when needed. With mNewApi, get1 is set when the notice's newMyPost is
     * above zero, and get2 and get3 are set when the stored "forum_news_message_count" differs
     * from newPrompt. Without mNewApi, ForumHelper.isGetForumMsg decides.
     */
    private void getNewMessage() {
        getMsgFromDb();
        if (mNewApi && ForumUrlHelperX32.sForumNoticeX32 != null) {
            boolean get1, get2, get3;
            get1 = ForumUrlHelperX32.sForumNoticeX32.newMyPost > 0 ? true : false;
            get2 = AppDataHelper.getInstance(this).getInt("forum_news_message_count",
                    0) != ForumUrlHelperX32.sForumNoticeX32.newPrompt ? true : false;
            get3 = AppDataHelper.getInstance(this).getInt("forum_news_message_count",
                    0) != ForumUrlHelperX32.sForumNoticeX32.newPrompt ? true : false;
            if (get1 || get2 || get3) {
                new GetNewMsgTask(get1, get2, get3).execute();
            }
        } else if (!mNewApi && ForumHelper.isGetForumMsg(this)) {
            new GetNewMsgTask().execute();
        }
    }

    /**
     * Used when switching to another game, so counts and messages from the old game do not carry
     * over before the new lookup.
     */
    private void clearMessage() {
        mNewMsgCount1 = 0;
        mNewMsgCount2 = 0;
        mNewMsgCount3 = 0;
        mMsgList.clear();
        mMsgListX32.clear();
        mRightTipsImageView.setVisibility(View.GONE);
    }

    /**
     * The badge is driven by the sum of the three counters; for example 0 + 2 + 0 = 2 shows it,
     * and all zero hides it.
     */
    private void setMsgHint() {
        int count = mNewMsgCount1 + mNewMsgCount2 + mNewMsgCount3;
        if (count > 0) {
            mRightTipsImageView.setVisibility(View.VISIBLE);
        } else {
            mRightTipsImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The result is also stored as "forum_new_api" in AppDataHelper, where it can be read outside
     * this activity.
     */
    private void judgeApiVersion(int id) {
        mNewApi = false;
        SparseArray<ForumNativeItem> nativeSparseArray = ((GameServiceApplication) getApplication())
                .getNativeForumSparseArray2();
        ForumNativeItem item = nativeSparseArray.get(id);
        if (item != null) {
            mNewApi = true;
        }
        AppDataHelper.getInstance(this).putBoolean("forum_new_api", mNewApi);
    }

    /**
     * For request code 1, a positive result code is taken as the chosen game id, and nothing
     * happens when it matches the current game. The layout is cleared right away with the new name
     * from the data extras, and the config is fetched in GetGameConfigTask, which calls
     * onSwitchGame on success. Because the layout is already clear, that call passes clear as
     * false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int gameId = mAppDataHelper.getInt("forum_game_id", 0);
        if (1 == requestCode) {
            if (resultCode > 0 && gameId != resultCode) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                String name = data.getExtras().getString("name");
                cleanLayout(name);
                mSwitchFromMore = true;
                new GetGameConfigTask(resultCode).execute();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Work runs when refresh is true or the game id differs from the stored one; the condition
     * reduces to refresh or a changed id. It stores the new game id and name, rebuilds through
     * setData, and updates the avatar and drawer. Only a real switch (refresh false) adds the game
     * to the recent list and reloads messages. The pop-up check runs in every case, even when
     * nothing else changed.
     */
    public void onSwitchGame(int gameId, boolean clear, boolean refresh) {
        int id = mAppDataHelper.getInt("forum_game_id", 0);
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        // setData appends widgets, so a caller passing clear as false must already have run
        // cleanLayout, as onActivityResult does.
        if (refresh || (gameId != id && !refresh)) {
            if (clear) {
                cleanLayout(null);
            }
            SparseArray<GameItem> mSparseArray = ((GameServiceApplication) getApplicationContext())
                    .getGameSparseArray();
            if (mSparseArray != null) {
                GameItem item = mSparseArray.get(gameId);
                if (item != null) {
                    mAppDataHelper.putString("game_current_game_name", item.name);
                    ((TextView) findViewById(R.id.tv_title)).setText(item.name);
                }
            }
            mAppDataHelper.putInt("forum_game_id", gameId);
            mAppDataHelper.putInt("select_game_id", gameId);
            mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
            setData();
            setIntent();
            setUserAvatar();
            mMenuLeftFragment.setUserInfo();
            if (!refresh) {
                ForumHelper.addItemToLateLy(this, gameId, null, 3, true);
                mMenuLeftFragment.setLatelyGame();
                clearMessage();
                getNewMessage();
            }
        }
        showPopWindow();
    }

    /**
     * Refreshes the screen after the current game's config has been fetched again, keeping the
     * title; cleanLayout must come before setData so the body widgets are not added twice.
     */
    private void onRefresh() {
        String gameName = mAppDataHelper.getString("game_current_game_name", null);
        cleanLayout(gameName);
        setData();
        setIntent();
    }

    /**
     * Returns every module to its empty state: banner and grid data are emptied, the featured rows
     * are hidden with placeholder images and null text, the section grid is hidden, and all body
     * widgets and the gate view are removed. The title is set to the given name, which may be
     * null.
     */
    private void cleanLayout(String name) {
        ((TextView) findViewById(R.id.tv_title)).setText(name);

        mBannerItemList.clear();
        mBanner.setBannerData(mBannerItemList);

        // Clearing the field also clears the list the current adapter holds. A new adapter over
        // the same empty list is set so the grid redraws empty.
        mAssistantConfigList.clear();
        mAssistantAdapter = new AssistantAdapter(mAssistantConfigList);
        mAssistantGridView.setAdapter(mAssistantAdapter);

        findViewById(R.id.llayout_group_1).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.iv_item_image_1))
                .setImageResource(R.drawable.default_img_background_vertical);
        ((TextView) findViewById(R.id.tv_item_title_1)).setText(null);
        ((TextView) findViewById(R.id.tv_item_content_1)).setText(null);
        ((ImageView) findViewById(R.id.iv_item_image_2))
                .setImageResource(R.drawable.default_img_background_vertical);
        ((TextView) findViewById(R.id.tv_item_title_2)).setText(null);
        ((TextView) findViewById(R.id.tv_item_content_2)).setText(null);
        ((ImageView) findViewById(R.id.iv_item_image_3))
                .setImageResource(R.drawable.default_img_background);
        ((TextView) findViewById(R.id.tv_item_title_3)).setText(null);
        ((TextView) findViewById(R.id.tv_item_content_3)).setText(null);

        findViewById(R.id.llayout_group_2).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.iv_item_image_4))
                .setImageResource(R.drawable.default_img_background);
        ((TextView) findViewById(R.id.tv_item_title_4)).setText(null);
        ((TextView) findViewById(R.id.tv_item_content_4)).setText(null);
        ((ImageView) findViewById(R.id.iv_item_image_5))
                .setImageResource(R.drawable.default_img_background_vertical);
        ((TextView) findViewById(R.id.tv_item_title_5)).setText(null);
        ((TextView) findViewById(R.id.tv_item_content_5)).setText(null);
        ((ImageView) findViewById(R.id.iv_item_image_6))
                .setImageResource(R.drawable.default_img_background_vertical);
        ((TextView) findViewById(R.id.tv_item_title_6)).setText(null);
        ((TextView) findViewById(R.id.tv_item_content_6)).setText(null);

        mForumSectionWidget.hideGridView();

        for (int i = 0; i < mViewList.size(); i++) {
            mBodyLayout.removeView(mViewList.get(i));
        }
        mViewList.clear();
        mBodyLayout.removeView(mGateToForumView);
    }

    /**
     * Adapter for the assistant grid. getCount and getItem use the list passed in, but getView
     * reads the activity's mAssistantConfigList, so both must be the same list; setData and
     * cleanLayout always pass that field.
     */
    private class AssistantAdapter extends BaseAdapter {
        private List<GameConfigItem> mDataList;

        public AssistantAdapter(List<GameConfigItem> list) {
            this.mDataList = list;
        }

        @Override
        public int getCount() {
            return this.mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when convertView is null, and its
            // views are cached in a ViewHolder tag for reuse.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(MainForumActivity.this).inflate(
                        R.layout.assistant_gridview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mIconImageView = (ImageView) convertView.findViewById(R.id.iv_icon);
                viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            GameConfigItem item = mAssistantConfigList.get(position);
            viewHolder.mNameTextView.setText(item.name);
            loadImage(item.img, viewHolder.mIconImageView);
            return convertView;
        }

        private class ViewHolder {
            public ImageView mIconImageView;
            public TextView mNameTextView;
        }
    }

    /**
     * Fetches forum messages off the UI thread. The three flags are set only by the first
     * constructor; the empty constructor leaves them false, and they are read only when mNewApi is
     * true.
     */
    private class GetNewMsgTask extends AsyncTask<Void, Void, Void> {
        boolean mGet1;
        boolean mGet2;
        boolean mGet3;
        private List<ForumMessageItem> mTaskMsgList;
        private List<ForumMessageItemX32> mTaskMsgListX32;
        private ForumMsgCount mTaskCount;
        private ForumMsgCount mResultCount;

        public GetNewMsgTask(boolean get1, boolean get2, boolean get3) {
            this.mGet1 = get1;
            this.mGet2 = get2;
            this.mGet3 = get3;
        }

        public GetNewMsgTask() {

        }

        /**
         * Runs on the UI thread. The background work gets copies of the shared lists and counts,
         * so it never touches fields the UI reads while it runs.
         */
        @Override
        protected void onPreExecute() {
            mTaskMsgList = new ArrayList<ForumMessageItem>(mMsgList);
            mTaskMsgListX32 = new ArrayList<ForumMessageItemX32>(mMsgListX32);
            mTaskCount = new ForumMsgCount();
            mTaskCount.count1 = mNewMsgCount1;
            mTaskCount.count2 = mNewMsgCount2;
            mTaskCount.count3 = mNewMsgCount3;
        }

        /**
         * Back on the UI thread, the shared lists are replaced with the task's lists and the
         * counts with the result, then the badge is updated. Two tasks that overlap each write
         * their own result, and the one that finishes last wins.
         */
        @Override
        protected void onPostExecute(Void result) {
            mMsgList.clear();
            mMsgList.addAll(mTaskMsgList);
            mMsgListX32.clear();
            mMsgListX32.addAll(mTaskMsgListX32);
            mNewMsgCount1 = mResultCount.count1;
            mNewMsgCount2 = mResultCount.count2;
            mNewMsgCount3 = mResultCount.count3;
            setMsgHint();
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Which helper runs depends on mNewApi at the time the task runs, and each fills only
            // its own list copy.
            if (mNewApi) {
                mResultCount = ForumUrlHelperX32.getPmlist(MainForumActivity.this, mTaskCount, mGet1,
                        mGet2, mGet3, mTaskMsgListX32);
            } else {
                mResultCount = ForumUrlHelper.getPmlist(MainForumActivity.this, mTaskCount.count1,
                        mTaskCount.count2, mTaskCount.count3, mTaskMsgList);
            }
            return null;
        }
    }

    /**
     * Downloads the config for the newly chosen game, then switches to it on success; on failure a
     * toast is shown and the layout stays as cleared by onActivityResult.
     */
    private class GetGameConfigTask extends AsyncTask<Void, Void, Boolean> {
        private int mGameId;

        public GetGameConfigTask(int gameId) {
            mGameId = gameId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return CMSHelper
                    .doGetGameConfig(mGameId, MainForumActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                onSwitchGame(mGameId, false, false);
            } else {
                ToastUtils.showShort(getApplicationContext(), "获取游戏配置失败！");
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Pull-to-refresh task: config for the stored game is fetched again, and the screen is rebuilt
     * only on success.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            int gameId = mAppDataHelper.getInt("forum_game_id", -1);
            return CMSHelper
                    .doGetGameConfig(gameId, MainForumActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                onRefresh();
            }

            // Called whether the fetch worked or not, so the pull spinner always stops.
            mScrollView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

    /**
     * Reads the stored messages into the list that matches mNewApi and takes the counts from the
     * result. It does nothing for logged-out users, so the old counts stay.
     */
    private void getMsgFromDb() {
        if (AppDataHelper.getInstance(this).isLogin(this, false)) {
            ForumMsgCount msgCount;
            if (mNewApi) {
                msgCount = ForumUrlHelperX32.getPmlistFromDb(this, mMsgListX32);
            } else {
                msgCount = ForumUrlHelper.getPmlistFromDb(this, mMsgList);
            }
            mNewMsgCount1 = msgCount.count1;
            mNewMsgCount2 = msgCount.count2;
            mNewMsgCount3 = msgCount.count3;
            setMsgHint();
        }
    }

    private void handleApiVersion() {
        if (mNewApi) {
            findViewById(R.id.rlayout_search).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rlayout_search).setVisibility(View.GONE);
        }
    }

    /**
     * The link holds "gameType_clientType", e.g. "12_3" gives game_type 12 and client_type 3. If
     * the second part is missing or a part is not a number, the exception is caught, the extras
     * written before it stay, and the screen opens anyway.
     */
    private void goToCCVideo(String types, int configItemId) {
        Intent intent = new Intent(this, CCVideoActivity.class);
        String[] param = types.split("_");
        if (param != null) {
            try {
                intent.putExtra("config_item_id", configItemId);

                int type = Integer.parseInt(param[0]);
                intent.putExtra("game_type", type);

                int client_type = Integer.parseInt(param[1]);
                intent.putExtra("client_type", client_type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startActivity(intent);
    }

    /**
     * Shows the pop-up image only while the current time lies inside the model's start and end
     * timestamps. It is also skipped when this game already showed it in this process, or when
     * less than showInterval minutes have passed since the time stored under "LastPopTimestamp:"
     * plus the game id. With showInterval 30 the gap must exceed 30 × 60 × 1000 = 1,800,000 ms. A
     * missing or unparseable stored time counts as 0, so the pop-up is due.
     */
    private void showPopWindow() {
        long timestamp = System.currentTimeMillis();
        if (mPopWindowModel != null && timestamp >= mPopWindowModel.startTimestamp
                && timestamp <= mPopWindowModel.endTimestamp) {
            int gameId = mAppDataHelper.getInt("forum_game_id", -1);
            // the pop window is shown at most once per game while the process lives
            for (int id : sShowPopGameIds) {
                if (gameId == id) {
                    return;
                }
            }
            String key = "LastPopTimestamp:" + gameId;
            long lastTimestampLong = 0;
            String lastTimestampString = Commons.queryCommon(this, key);
            if (lastTimestampString != null) {
                try {
                    lastTimestampLong = Long.parseLong(lastTimestampString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                lastTimestampLong = 0;
            }
            if (timestamp - lastTimestampLong > mPopWindowModel.showInterval * 60 * 1000) {
                DialogImage dialogImage = new DialogImage(this, mPopWindowModel);
                // The game id and the time are recorded only when the dialog reports it was shown
                // successfully, so a failed image load lets the pop-up try again later.
                dialogImage.setOnShowListener(new DialogImage.OnShowListener() {
                    @Override
                    public void onShow(boolean succeed) {
                        if (succeed) {
                            sShowPopGameIds.add(gameId);
                            Commons.insertOrReplaceCommon(getApplicationContext(), key,
                                    String.valueOf(timestamp));
                        }
                    }
                });
                dialogImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A link pop-up opens the news detail screen with empty title, brief and
                        // image. Otherwise it opens the thread from the model's tid and fid, and
                        // the dialog is then cancelled.
                        if (mPopWindowModel.isLink) {
                            gotoWebAppActivity(mPopWindowModel.link, "", "", "");
                        } else {
                            gotoForumArticleDetail(mPopWindowModel.tid, mPopWindowModel.fid);
                        }
                        try {
                            dialogImage.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // show can throw, for example when the activity window is no longer valid; the
                // exception is caught and only printed.
                try {
                    dialogImage.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static, so it outlives this activity instance and is shared by every instance in the
     * process; it holds the game ids whose pop-up has been shown since the process started.
     */
    private static List<Integer> sShowPopGameIds = new ArrayList<Integer>();

}
