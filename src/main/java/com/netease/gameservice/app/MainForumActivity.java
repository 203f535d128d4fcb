package com.netease.gameservice.app;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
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
import com.netease.gameservice.config.Constants;
import com.netease.gameservice.model.BannerItem;
import com.netease.gameservice.model.ForumMessageItem;
import com.netease.gameservice.model.ForumMessageItemX32;
import com.netease.gameservice.model.ForumMsgCount;
import com.netease.gameservice.model.ForumNativeItem;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.ForumActivity;
import com.netease.gameservice.ui.activity.ForumActivityX32;
import com.netease.gameservice.ui.activity.ForumInWebActivity;
import com.netease.gameservice.ui.activity.ForumRemindActivity;
import com.netease.gameservice.ui.activity.ForumRemindActivityX32;
import com.netease.gameservice.ui.activity.ForumSearchPostActivity;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivity;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.ui.activity.GameGiftBagActivity;
import com.netease.gameservice.ui.activity.GameGuidanceActivity;
import com.netease.gameservice.ui.activity.GameNewsActivity;
import com.netease.gameservice.ui.activity.LoginActivity;
import com.netease.gameservice.ui.activity.MyGmProfileActivity;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.ui.activity.NewsViewerWithTitleBarActivity;
import com.netease.gameservice.ui.activity.WebAppActivity;
import com.netease.gameservice.ui.activity.WebAppLandscapeActivity;
import com.netease.gameservice.ui.fragment.MenuLeftFragment;
import com.netease.gameservice.ui.widget.Banner;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.ForumPostWidget;
import com.netease.gameservice.ui.widget.ForumSectionWidget;
import com.netease.gameservice.ui.widget.ForumSubjectWidget;
import com.netease.gameservice.ui.widget.GSToastBottom;
import com.netease.gameservice.ui.widget.GridViewInScrollView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.StringUtils;
import com.netease.gameservice.util.ToastUtils;
import com.netease.gameservice.util.UpdateUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainForumActivity extends FragmentActivity implements View.OnClickListener {
	private final String TAG = MainForumActivity.class.getSimpleName();
	private Banner mBanner;
	private ForumSectionWidget mForumSectionWidget;//论坛分区模块
	private GridViewInScrollView mAssistantGridView;
	private PullToRefreshScrollView mScrollView;
	private LinearLayout mBodyLayout;
	private ImageLoader mImageLoader;
	private List<GameConfigItem>mBannerConfigList;
	private List<BannerItem> mBannerItemList;
	private List<GameConfigItem>mAssistantConfigList;
	private List<GameConfigItem>mEssenceConfigList;
	private List<GameConfigItem>mSubjectConfigList;
	private HashMap<String, GameConfigItem>mForumDataConfigMap;
	private List<GameConfigItem>mMainConfigList;
	private List<GameConfigItem>mSectionConfigList;
	private AppDataHelper mAppDataHelper;
	private long mExitTime = 0;
	private DrawerLayout mDrawerLayout;
	private MenuLeftFragment mMenuLeftFragment;
	private ImageView mLeftTipsImageView;
	private ImageView mRightTipsImageView;
	private long mLastGetMsgTime;
	private List<ForumMessageItem> mMsgList;
	private List<ForumMessageItemX32> mMsgListX32;
	private int mNewMsgCount1;
	private int mNewMsgCount2;
	private int mNewMsgCount3;
	
	private AssistantAdapter mAssistantAdapter;
    private List<View> mViewList;
    private boolean mNewApi;
	
	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
        	int gameId = mAppDataHelper.getInt("forum_game_id", -1);
            return CMSHelper.doGetGameConfig(gameId, MainForumActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	// Success reloads the current game with clear and refresh set. That path skips the
        	// recent-games update and the message reset.
        	if(result != null && result == true) {
        		int gameId = mAppDataHelper.getInt("forum_game_id", -1);
        		onSwitchGame(gameId, true, true);
        	}
        	// This runs whether or not the fetch succeeded, so the pull spinner always stops.
        	mScrollView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_forum);
		Commons.setStatusBar(getWindow(), this, findViewById(R.id.common_titlebar), true);
		// Without a successful first init, only the failure message is shown and no field is set
		// up. onResume checks the same flag before touching them.
		if(!AppDataHelper.getInstance(getApplicationContext()).getBoolean("first_init_success", false)) {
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
			checkUpdate();
		}
		
	}

	/**
	 * This forwards to MyMessageActivity or MyGmProfileActivity when the "data" extra equals that
	 * class's simple name. The extra is removed once read, so a later call from onSwitchGame does
	 * not forward again.
	 */
	private void setIntent() {
		Intent intent = getIntent();
		if(intent != null) {
			String classStr = null;
			try {
				classStr = intent.getStringExtra("data");
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.removeExtra("data");
			if(classStr != null && classStr.equals(MyMessageActivity.class.getSimpleName())) {
				Intent newIntent = new Intent(this, MyMessageActivity.class);
				startActivity(newIntent);
			}else if(classStr != null && classStr.equals(MyGmProfileActivity.class.getSimpleName())) {
				Intent newIntent = new Intent(this, MyGmProfileActivity.class);
				startActivity(newIntent);
			}
		}		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(!AppDataHelper.getInstance(getApplicationContext()).getBoolean("first_init_success", false)) {
			
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
   		Commons.hideNavigationBar(getWindow());
   		 if(AppDataHelper.getInstance(getApplicationContext()).getBoolean("first_init_success", false)) {
   			getNewMessage();
   			setNoticeIcon();
			mForumSectionWidget.refreshSection();  
		}
	}

	/**
	 * super is not called, so no view or fragment state is saved for recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle arg0) {
	}
	
	private void initView() {
		mBanner = (Banner)findViewById(R.id.banner);
		mDrawerLayout = (DrawerLayout)findViewById(R.id.id_drawerLayout);
		// A scrim colour of 0 means the content is not dimmed while the drawer is open.
		mDrawerLayout.setScrimColor(0);
		mForumSectionWidget = (ForumSectionWidget) findViewById(R.id.widget_forum_section);
		mLeftTipsImageView = (ImageView)findViewById(R.id.iv_left_tips);
		mRightTipsImageView = (ImageView)findViewById(R.id.iv_right_tips);
		mScrollView = (PullToRefreshScrollView)findViewById(R.id.ptrsv_container);
		mScrollView.setPullToRefreshOverScrollEnabled(false);
		mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mScrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.loading));
		mScrollView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mScrollView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		mAssistantGridView = (GridViewInScrollView)findViewById(R.id.gv_assistant);
		((TextView)findViewById(R.id.tv_title)).setText(AppDataHelper.getInstance(this).getString("game_current_game_name", null));
		mBodyLayout = (LinearLayout)findViewById(R.id.llayout_body);
		mMenuLeftFragment = (MenuLeftFragment)getSupportFragmentManager().findFragmentById(R.id.id_left_menu);
		
	}
	

	
	private void initData() {
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		mImageLoader = new ImageLoader(((GameServiceApplication)getApplicationContext()).getVolleyRequestQueue(), ImageLruCache.getInstance(this));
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

	private void setData() {
		mBannerConfigList.clear();
		mAssistantConfigList.clear();
		mEssenceConfigList.clear();
		mSectionConfigList.clear();
		mSubjectConfigList.clear();
		mForumDataConfigMap.clear();
		// 获取主配置
		mMainConfigList = getConfigListFromDataBase(0);
		// If the first read is empty, it waits 100 ms on the calling thread and retries once. If
		// it is still empty, every section below stays empty.
		if(mMainConfigList.size() == 0) {
			LogHelper.i(TAG, "Fail to Get Config Data");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mMainConfigList = getConfigListFromDataBase(0);
		}
		LogHelper.i(TAG, "Main Config Data Cout -->" + mMainConfigList.size());
		
		//清除上一次头像前缀
		mAppDataHelper.putString("forum_avatar_prefix", null);
		mAppDataHelper.putString("forum_hide_sections", null);
		mAppDataHelper.putString("forum_search_key_code", null);
		// 主配置内容写入本地内存
		for(int i=0; i<mMainConfigList.size(); ++i) {
			GameConfigItem item = mMainConfigList.get(i);
			if(item.template.equals("banner")) {
				// 获取主配置banner
				mBannerConfigList = getConfigListFromDataBase(item.id);
				LogHelper.i(TAG, "Banner Config Data Cout -->" + mBannerConfigList.size());
			} else if (item.template.equals("辅助")) {
				// 获取主配置辅助
				mAssistantConfigList = getConfigListFromDataBase(item.id);
				LogHelper.i(TAG, "Assistant Config Data Cout -->" + mAssistantConfigList.size());
			} else if (item.template.equals("精选")) {
				// 获取主配置精选
				mEssenceConfigList = getConfigListFromDataBase(item.id);
				LogHelper.i(TAG, "Essence Config Data Cout -->" + mEssenceConfigList.size());
			} else if (item.template.equals("专题")) {
				// 获取主配置专题
				mSubjectConfigList = getConfigListFromDataBase(item.id);
				LogHelper.i(TAG, "Subject Config Data Cout -->" + mSubjectConfigList.size());
			} else if (item.template.equals("论坛")) {
				// 获取主配置板块共享主论坛
				mForumDataConfigMap = getConfigMapFromDataBase(item.id);
				LogHelper.i(TAG, "ForumData Config Data Cout -->" + mForumDataConfigMap.size());
			} else if(item.template.equals("帖子")) {
				// 获取主配置板块
				mSectionConfigList = getConfigListFromDataBase(item.id);
			} else if(item.template.equalsIgnoreCase("链接")) {
				if(item.name.equalsIgnoreCase("头像前缀")) {
					mAppDataHelper.putString("forum_avatar_prefix", item.link);
				} else if(item.name.equalsIgnoreCase("隐藏版块")) {
					mAppDataHelper.putString("forum_hide_sections", item.link);
				} else if(item.name.equalsIgnoreCase("搜索关键字编码")) {
					mAppDataHelper.putString("forum_search_key_code", item.link);
				}
			}
		}
		
		mBannerItemList = new ArrayList<BannerItem>();
		for(int i=0; i<mBannerConfigList.size(); ++i) {
			GameConfigItem item = mBannerConfigList.get(i);
			BannerItem bannerItem = new BannerItem();
			bannerItem.id = item.id;
			bannerItem.imgUrl = item.img;
			bannerItem.url = item.link;
			// The template is copied into info. onBannerPressed branches on it ("链接" opens the web
			// view, "帖子" opens a thread).
			bannerItem.info = item.template;
			mBannerItemList.add(bannerItem);
		}
		mBanner.setBannerData(mBannerItemList);
		
		// The assistant grid is shown only with at least 4 items, and only the first 4 are used.
		// With fewer, visibility is left as it was.
		if(mAssistantConfigList.size() >= 4) {
			mAssistantGridView.setVisibility(View.VISIBLE);
			mAssistantConfigList = mAssistantConfigList.subList(0, 4);
			mAssistantAdapter = new AssistantAdapter(mAssistantConfigList);
			mAssistantGridView.setAdapter(mAssistantAdapter);
		}
		// Slots 1–3 need at least 3 items and slots 4–6 need at least 6. With 4 or 5 items, only
		// the first group appears.
		if(mEssenceConfigList.size() >= 3) {
			findViewById(R.id.llayout_group_1).setVisibility(View.VISIBLE);
			GameConfigItem item = mEssenceConfigList.get(0);
			loadImage(item.img, (ImageView)findViewById(R.id.iv_item_image_1), R.drawable.default_img_background_vertical);
			((TextView)findViewById(R.id.tv_item_title_1)).setText(item.name);
			((TextView)findViewById(R.id.tv_item_content_1)).setText(item.tips);
			item = mEssenceConfigList.get(1);
			loadImage(item.img, (ImageView)findViewById(R.id.iv_item_image_2), R.drawable.default_img_background_vertical);
			((TextView)findViewById(R.id.tv_item_title_2)).setText(item.name);
			((TextView)findViewById(R.id.tv_item_content_2)).setText(item.tips);
			item = mEssenceConfigList.get(2);
			loadImage(item.img, (ImageView)findViewById(R.id.iv_item_image_3), R.drawable.default_img_background);
			((TextView)findViewById(R.id.tv_item_title_3)).setText(item.name);
			((TextView)findViewById(R.id.tv_item_content_3)).setText(item.tips);
		}
		if(mEssenceConfigList.size() >= 6) {
			findViewById(R.id.llayout_group_2).setVisibility(View.VISIBLE);
			GameConfigItem item = mEssenceConfigList.get(3);
			loadImage(item.img, (ImageView)findViewById(R.id.iv_item_image_4), R.drawable.default_img_background);
			((TextView)findViewById(R.id.tv_item_title_4)).setText(item.name);
			((TextView)findViewById(R.id.tv_item_content_4)).setText(item.tips);
			
			item = mEssenceConfigList.get(4);
			loadImage(item.img, (ImageView)findViewById(R.id.iv_item_image_5), R.drawable.default_img_background_vertical);
			((TextView)findViewById(R.id.tv_item_title_5)).setText(item.name);
			((TextView)findViewById(R.id.tv_item_content_5)).setText(item.tips);
			
			item = mEssenceConfigList.get(5);
			loadImage(item.img, (ImageView)findViewById(R.id.iv_item_image_6), R.drawable.default_img_background_vertical);
			((TextView)findViewById(R.id.tv_item_title_6)).setText(item.name);
			((TextView)findViewById(R.id.tv_item_content_6)).setText(item.tips);
		}
		// mNewApi must be decided before handleApiVersion and before any click handler picks the
		// X32 or the legacy screens.
		int gameId = mAppDataHelper.getInt("forum_game_id", -1);
		judgeApiVersion(gameId);
		handleApiVersion();
		mForumSectionWidget.initData(mForumDataConfigMap);
		setSubjectModule();
		setPostWidget();
	}
	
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
				// A title click opens position 0 and logs -1, whereas an item click logs its own
				// position.
				gotoFroum(0);
				LogHelper.saveALog(MainForumActivity.this, -1 ,"论坛");
			}
		});
		mForumSectionWidget.setOnItemClickListener(new ForumSectionWidget.OnItemClickListener() {
			@Override
			public void onClick(int position, String name) {
				gotoFroum(position);
				LogHelper.saveALog(MainForumActivity.this, position ,"论坛");
			}
		});
		
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			private boolean isDrawerClosed;
			@Override  
		    public void onDrawerSlide(View drawerView, float slideOffset) {  
		          
		        // Worked values: at slideOffset 0.5, scale is 0.5, content scales to 0.9, the menu
		        // to 0.85 with alpha 0.8. Fully open (offset 1), the content is at 0.8 and shifted
		        // by the full menu width, and the user button fades to 0.
		        View mContent = mDrawerLayout.getChildAt(0);  
		        View mMenu = drawerView;  
		        float scale = 1 - slideOffset;  
		        float fScale =(float)( 0.8f + scale*0.2f); 
		        
		        // Only the drawer view tagged "LEFT" is animated.
		        if(drawerView.getTag().equals("LEFT")) {
		        	float rightScale =(float)( 1f - scale*0.3f); 
		            ViewHelper.setScaleX(mMenu, rightScale);
		            ViewHelper.setScaleY(mMenu, rightScale);
		            ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
		            ViewHelper.setTranslationX(mContent, mMenu.getMeasuredWidth() * (1 - scale));
					// The pivot sits at the content's left edge, mid-height, so the content
					// shrinks toward the menu side.
					ViewHelper.setPivotX(mContent, 0);
					ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2); 
					
					mContent.invalidate();
					ViewHelper.setScaleX(mContent, fScale);
					ViewHelper.setScaleY(mContent, fScale);
					
					ViewHelper.setAlpha(findViewById(R.id.rlayout_user), scale);
		        }
		    }  
		        
			@Override
		    public void onDrawerOpened(View drawerView) {   
		    	
		    }
			@Override
		    public void onDrawerClosed(View drawerView) {
		        
		    }  
		        
		    @Override
		    public void onDrawerStateChanged(int newState) {   
		         
		    }   
		});  	
		
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
            	
            	new GetDataTask().execute();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
            }
        });
		
		mAssistantGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onAssistantItemClick(position);
			}
		});
	}
	

	/**
	 * The columns are read by index in the order of the projection array. Only rows of type "论坛"
	 * for the stored game id and the given parent are returned.
	 */
	private List<GameConfigItem> getConfigListFromDataBase(int parentId) {
		int gameId = mAppDataHelper.getInt("forum_game_id", -1);
		SQLiteDatabase db = DBHelper.getDatabase(this);
		Cursor cursor = db.query(" `game_config` ", new String[] {"id", "img", "link", "name", "template", "tips"}, 
				"game_id=? and parent_id=? and type=?", new String[] {Integer.toString(gameId), Integer.toString(parentId), "论坛"}, null, null, null);
		List<GameConfigItem> configList = new ArrayList<GameConfigItem>();
		while(cursor.moveToNext()) {
			GameConfigItem item = new GameConfigItem();
			item.id = cursor.getInt(0);
			item.img = cursor.getString(1);
			item.link = cursor.getString(2);
			item.name = cursor.getString(3);
			item.template = cursor.getString(4);
			item.tips = cursor.getString(5);
			configList.add(item);
		}
		cursor.close();
		return configList;
	}
	
	/**
	 * Names are trimmed and used as keys, so a later row with the same name replaces an earlier
	 * one.
	 */
	private HashMap<String, GameConfigItem> getConfigMapFromDataBase(int parentId) {
		int gameId = mAppDataHelper.getInt("forum_game_id", -1);
		SQLiteDatabase db = DBHelper.getDatabase(this);
		Cursor cursor = db.query(" `game_config` ", new String[] {"id", "img", "link", "name", "template", "tips"}, 
				"game_id=? and parent_id=? and type=?", new String[] {Integer.toString(gameId), Integer.toString(parentId), "论坛"}, null, null, null);
		HashMap<String, GameConfigItem> configMap = new HashMap<String, GameConfigItem>();
		while(cursor.moveToNext()) {
			GameConfigItem item = new GameConfigItem();
			item.id = cursor.getInt(0);
			item.img = cursor.getString(1);
			item.link = cursor.getString(2);
			item.name = cursor.getString(3);
			item.template = cursor.getString(4);
			item.tips = cursor.getString(5);
			item.name = StringUtils.doTrim(item.name);
			configMap.put(item.name, item);
		}
		cursor.close();
		return configMap;
	}
	
	private void checkUpdate() {
		if(mAppDataHelper.getBoolean("need_check_version", false)) {
			UpdateUtils.checkVersion(this, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlayout_titlebar:
			mScrollView.getRefreshableView().scrollTo(0, 0);
			break;
		case R.id.rlayout_user:
			// On API 21 and later, the status bar is made transparent before the drawer opens.
			if(Build.VERSION.SDK_INT >= 21) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));  
			}
			mDrawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.rlayout_notice:
			onNoticePressed();
			break;
		case R.id.rlayout_search:
			onSearchClick();
			break;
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
		default:
			break;
		}
	}
	
	private void onNoticePressed() {
		if(mAppDataHelper.getBoolean("isLogin", false)) {
			goToRemind();
		} else {
			goToLogin();
		}
	}
	
	private void onBannerPressed() {
		BannerItem item = mBanner.getCurrentItem();
		if(item !=null) {
			if(item.info!=null && item.info.equals("链接")){
				gotoWebAppActivity(item.url);
			} else if(item.info!=null && item.info.equals(("帖子"))) {
				try {
					// The link has the form "fid_tid": "12_345" gives fid 12 and tid 345. A
					// malformed link is caught and ignored, but the click is still logged.
					String[] values = item.url.split("_");
					int fid = Integer.valueOf(values[0]);
					int tid = Integer.valueOf(values[1]);
					gotoForumArticleDetail(tid, fid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			LogHelper.saveALog(this, item.id ,"banner");
		}
	}
	
	private void onEssencePressed(int which) {
		GameConfigItem item = mEssenceConfigList.get(which);
		if(item.name != null && item.name.equals(getString(R.string.gift_bag_center))){
			Intent intent = new Intent(MainForumActivity.this, GameGiftBagActivity.class);
			GameItem gameItem = Commons.getSelectedGameItem(this);
			intent.putExtra("game_item", gameItem);
			startActivity(intent);
		} else if(item.template != null && item.template.equals("链接")) {
			gotoWebAppActivity(item.link);
		} else if(item.template != null && item.template.equals("帖子")) {
			try {
				// Uses the same "fid_tid" link format as the banner. For example, "7_88" opens
				// thread 88 in forum 7.
				String[] values = item.link.split("_");
				int fid = Integer.valueOf(values[0]);
				int tid = Integer.valueOf(values[1]);
				gotoForumArticleDetail(tid, fid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		LogHelper.saveALog(this, item.id ,"精选");
	}

	private void goToLogin() {
		Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
	}

	private void gotoFroum(int position) {
		int gameId = mAppDataHelper.getInt("forum_game_id", -1);
		String name = mAppDataHelper.getString("game_current_game_name", null);
		// The stored game id goes in the second slot and the section position in the third. These
		// match enterForum's lookup key and its "fid" extra.
		enterForum(name, gameId, position);
	}
	
	private void gotoWebAppActivity(String url) {
		if(url != null) {
			Intent intent = new Intent(this, NewsViewerWithTitleBarActivity.class);
			NewsItem item = new NewsItem();
			item.url = url;
			intent.putExtra("news_item", item);
			startActivity(intent); 		
		}			
	}
	
	
	/**
	 * The argument order is tid then fid, which is the reverse of the "fid_tid" link text.
	 */
	private void gotoForumArticleDetail(int tid, int fid) {
		Intent intent = new Intent();
		if(mNewApi) {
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
	
	private class GetNewMsgTask extends AsyncTask<Void, Void, Void> {
		private boolean mTaskNewApi;
		private int mCount1;
		private int mCount2;
		private int mCount3;
		private List<ForumMessageItem> mTaskMsgList;
		private List<ForumMessageItemX32> mTaskMsgListX32;

		@Override
		protected void onPreExecute() {
			mTaskNewApi = mNewApi;
			mCount1 = mNewMsgCount1;
			mCount2 = mNewMsgCount2;
			mCount3 = mNewMsgCount3;
			mTaskMsgList = new ArrayList<ForumMessageItem>(mMsgList);
			mTaskMsgListX32 = new ArrayList<ForumMessageItemX32>(mMsgListX32);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mNewMsgCount1 = mCount1;
			mNewMsgCount2 = mCount2;
			mNewMsgCount3 = mCount3;
			if(mTaskNewApi) {
				mMsgListX32.clear();
				mMsgListX32.addAll(mTaskMsgListX32);
			} else {
				mMsgList.clear();
				mMsgList.addAll(mTaskMsgList);
			}
			setMsgHint();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ForumMsgCount msgCount = null;
			if(mTaskNewApi) {
				// Copies of the counts and list taken on the UI thread are passed in. onPostExecute
				// writes the results back to the fields and then refreshes the hint.
				msgCount = ForumUrlHelperX32.getPmlist(MainForumActivity.this, mCount1, mCount2, mCount3, mTaskMsgListX32);
			} else {
				msgCount = ForumUrlHelper.getPmlist(MainForumActivity.this, mCount1, mCount2, mCount3, mTaskMsgList);
			}
			mCount1 = msgCount.count1;
			mCount2 = msgCount.count2;
			mCount3 = msgCount.count3;
			return null;
		}
	}
	
	private void goToRemind() {
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		intent.putExtra("count1", mNewMsgCount1);
		intent.putExtra("count2", mNewMsgCount2);
		intent.putExtra("count3", mNewMsgCount3);
		if(mNewApi) {
			intent.setClass(this, ForumRemindActivityX32.class);
			ForumMessageItemX32[] array = new ForumMessageItemX32[mMsgListX32.size()];
	        mBundle.putParcelableArray("new_msg", mMsgListX32.toArray(array));
		} else {
			intent.setClass(this, ForumRemindActivity.class);
			ForumMessageItem[] array = new ForumMessageItem[mMsgList.size()];
	        mBundle.putParcelableArray("new_msg", mMsgList.toArray(array));
		}
		intent.putExtras(mBundle);
        startActivity(intent);
        
        // After the remind screen is launched, the dot is hidden and the stored messages are
        // deleted.
        mRightTipsImageView.setVisibility(View.GONE);
        ForumHelper.deleteForumMsg(this);
	}
	
	
	
	private void onAssistantItemClick(int position) {
		GameConfigItem assistantItem = mAssistantConfigList.get(position);
		Intent intent = new Intent(); 
		GameItem gameItem = Commons.getSelectedGameItem(this);
		intent.putExtra("game_item", gameItem);
		intent.putExtra("title", assistantItem.name);
		LogHelper.d(TAG, assistantItem.name);
		if ((assistantItem.template).compareTo("列表") == 0) {
			intent.putExtra("tag_type", assistantItem.name);
			ComponentName comp = new ComponentName(this, GameGuidanceActivity.class);
			intent.setComponent(comp);
			startActivity(intent);
		} else if ((assistantItem.template).compareTo("礼包") == 0) {
			ComponentName comp = new ComponentName(this,GameGiftBagActivity.class);
			intent.setComponent(comp);
			startActivity(intent);
		} else if ((assistantItem.template).compareTo("页面") == 0) {
			ComponentName comp = new ComponentName(this,WebAppActivity.class);
			// Links containing act=do_login_with_token are not opened, and the click is still
			// logged.
			if (assistantItem.link.indexOf("act=do_login_with_token") < 0) {
				intent.putExtra("url", assistantItem.link);
				intent.setComponent(comp);
				startActivity(intent);
			}				
		} else if ((assistantItem.template).compareTo("页面2") == 0) {
			ComponentName comp = new ComponentName(this,WebAppActivity.class);
			
			if (!mAppDataHelper.getBoolean("isLogin", false)) {
				final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
				dialog.setData("提醒","未登录不能使用该功能，请先登录再进入使用。", "取消", "登录");
				dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				
				dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						Intent intent = new Intent(MainForumActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				});
				dialog.show();
			} else {
				String sid = mAppDataHelper.getString("sid", null);
				Log.i(TAG, "link=" + assistantItem.link + "  tips=" + assistantItem.tips);
				// link is a format string filled with tips and then sid. For example,
				// "…?k=%s&sid=%s" with tips "abc" yields "…?k=abc&sid=" followed by the session
				// id.
				String url = String.format(assistantItem.link, assistantItem.tips, sid);
				intent.putExtra("url", url);
				intent.setComponent(comp);
				startActivity(intent);
			}
			
		} else if ((assistantItem.template).compareTo("横屏") == 0) {
			ComponentName comp = new ComponentName(this, WebAppLandscapeActivity.class);
			intent.putExtra("url", assistantItem.link);
			intent.setComponent(comp);
			startActivity(intent);
		} else if ((assistantItem.template).compareTo("新闻") == 0) {
			ComponentName comp = new ComponentName(this, GameNewsActivity.class);
			intent.setComponent(comp);
			startActivity(intent);
		}  else if ((assistantItem.template).compareTo("视频") == 0) {
			new GSToastBottom(this, "此版本暂不支持此功能，建议升级到最新版本",Toast.LENGTH_SHORT).show();
		} else {
			new GSToastBottom(this, "此版本暂不支持此功能，建议升级到最新版本",Toast.LENGTH_SHORT).show();
		}
		LogHelper.d(TAG, assistantItem.template);
		LogHelper.saveALog(this, assistantItem.id ,"辅助");
	}
	
	private void onSearchClick() {
		if(mAppDataHelper.getBoolean("isLogin", false)) {
			gotoSearch();
		} else {
			goToLogin();
		}
		
	}
		
	private void gotoSearch() {
		String string = mForumSectionWidget.getSectionListStr();
		Intent intent = new Intent();
		intent.putExtra("fids", string);
		intent.setClass(this, ForumSearchPostActivity.class);
		startActivity(intent);
	}
	
	private class AssistantAdapter extends BaseAdapter {
		private List<GameConfigItem>mDataList;
		
		public AssistantAdapter(List<GameConfigItem> list) {
			mDataList = list;
		}
		
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(MainForumActivity.this).inflate(R.layout.assistant_gridview_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.mIconImageView = (ImageView) convertView.findViewById(R.id.iv_icon);
				viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// This reads the activity's list rather than mDataList. The two are the same list in
			// both places where the adapter is created.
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
	
	private void loadImage(String img, ImageView icon) {
		if(Commons.verifyURL(img)) {
			// The same drawable is used while loading and on error. An invalid URL sets it
			// directly without any request.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(icon, R.drawable.default_icon_background, R.drawable.default_icon_background);
			mImageLoader.get(img, listener);
		} else {
			icon.setImageResource(R.drawable.default_icon_background);
		}
	}
	
	private void loadImage(String img, ImageView icon, int resId) {
		if(Commons.verifyURL(img)) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(icon, resId, resId);
			mImageLoader.get(img, listener);
		} else {
			icon.setImageResource(resId);
		}
	}
		
	@Override
    public void onBackPressed() { 
        // A second press within 2000 ms marks the app as not started and kills the process.
        // mExitTime starts at 0, so the first press always only shows the toast.
        if ((System.currentTimeMillis() - mExitTime) > 2000) { 
      		String title = "再按一次退出"+getResources().getString(R.string.app_name);
      		ToastUtils.showShort(this, title); 
      		mExitTime = System.currentTimeMillis(); 
        } else { 
              AppDataHelper.getInstance(this).putBoolean("isStarted", false);
              android.os.Process.killProcess(android.os.Process.myPid()); 
              System.exit(0); 
        } 
    }
	
	/**
	 * The second argument is the key into both native forum arrays and is sent as the web forum's
	 * "gameid". The third is sent as "fid". The lookup order is: the new-API array, then the old
	 * one, then the web page.
	 */
	private void enterForum(String name, int position, int fid){

		SparseArray<ForumNativeItem> nativeSparseArray = ((GameServiceApplication)getApplication()).getNativeForumSparseArray2();
		ForumNativeItem item = nativeSparseArray.get(position);
		 if (item != null) {
             Intent intent = new Intent();
 	        intent.setClass(this, ForumActivityX32.class);
     	 	intent.putExtra("name", name);
     		intent.putExtra("fid", fid);
             startActivity(intent);
         } else {
        	    ForumNativeItem item1 = (ForumNativeItem) ((GameServiceApplication)getApplication()).getNativeForumSparseArray().get(position);
	        	 if (item1 != null) {
	                    Intent intent = new Intent();
		     	        intent.setClass(this, ForumActivity.class);
		         	 	intent.putExtra("name", name);
		         		intent.putExtra("fid", fid);
		        	 	startActivity(intent);
	   		     } else {
	   		    	 Intent intent = new Intent();
	 	        	 intent.setClass(this, ForumInWebActivity.class);
	         	 	 intent.putExtra("gameid", position);
	        	 	 startActivity(intent);
	   		     }
         }
	}

//动态生成专题模块
	private void setSubjectModule() {
        //如果只有一个专题，显示20条帖子，2个则各显示10个
		int numPerpage = 10;
        if(mSubjectConfigList.size() == 1) {
            numPerpage = 20;
        }
		
		for (int i=0; i<mSubjectConfigList.size(); i++) {
            try {
                int tagId = Integer.parseInt(mSubjectConfigList.get(i).link);
                String tagName = mSubjectConfigList.get(i).name;
                ForumSubjectWidget forumSubjectWidget = new ForumSubjectWidget(this);
                forumSubjectWidget.init(tagName, tagId, numPerpage);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Added widgets are tracked so that cleanLayout can remove exactly these views
                // from the body.
                mViewList.add(forumSubjectWidget);
                mBodyLayout.addView(forumSubjectWidget, params);
            } catch(NumberFormatException e) {

            }
		}
	}

	//动态生成帖子模块
	private void setPostWidget() {


			for (int i=0; i<mSectionConfigList.size(); i++) {
                try {
                    // Each link must parse as a forum id. Rows that don't parse are silently
                    // skipped.
                    int fid = Integer.parseInt(mSectionConfigList.get(i).link);
                    ForumPostWidget forumPostWidget = new ForumPostWidget(this);
                    forumPostWidget.init(fid);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mViewList.add(forumPostWidget);
                    mBodyLayout.addView(forumPostWidget, params);
                } catch(NumberFormatException e) {

                }
			}
		}
		
	private void setNoticeIcon() {
        
		// The default true hides the dot when "readMessage" was never written.
		if(mAppDataHelper.getBoolean("readMessage", true)) {
			mLeftTipsImageView.setVisibility(View.GONE);
		} else {
			mLeftTipsImageView.setVisibility(View.VISIBLE);
		}
	}
	
	private void getNewMessage() {
		getMsgFromDb();
		long curTime = System.currentTimeMillis();
		// DB counts are read on every resume. The network is polled at most once per 120,000 ms
		// and only when logged in. mLastGetMsgTime starts at 0, so the first resume polls.
		if((curTime-mLastGetMsgTime)>120*1000 
				&& AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			new GetNewMsgTask().execute();
			mLastGetMsgTime = curTime;
		}
	}
	
	private void clearMessage() {
		mNewMsgCount1 = 0;
		mNewMsgCount2 = 0;
		mNewMsgCount3 = 0;
		mMsgList.clear();
		mMsgListX32.clear();
		mRightTipsImageView.setVisibility(View.GONE);
	}
	
	private void setMsgHint() {
		int count1 = mNewMsgCount1;
		int count2 = mNewMsgCount2;
		int count3 = mNewMsgCount3;
		// The dot shows when the three counts sum to more than 0. For example, 0+2+1 = 3 shows it.
		int count = count1+count2+count3;
		
		if(count > 0) {
			mRightTipsImageView.setVisibility(View.VISIBLE);
		} else {
			mRightTipsImageView.setVisibility(View.GONE);
		}
	}
	
	private void judgeApiVersion(int gameId) {
		mNewApi = false;
		SparseArray<ForumNativeItem> nativeSparseArray = ((GameServiceApplication)getApplication()).getNativeForumSparseArray2();
		ForumNativeItem item = nativeSparseArray.get(gameId);
		if (item != null) {
			mNewApi = true;
        }
		// The flag is persisted under "forum_new_api" as well as being kept in mNewApi.
		AppDataHelper.getInstance(this).putBoolean("forum_new_api", mNewApi);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// This default is 0, whereas the other reads default to -1. With requestCode 1, a positive
    	// resultCode is taken as the chosen game id. The layout is cleared at once and the config
    	// is fetched only when the id differs.
    	int gameId = mAppDataHelper.getInt("forum_game_id", 0);
		if( 1== requestCode) {
	    	if(resultCode>0&&gameId!=resultCode) {
	    		mDrawerLayout.closeDrawer(Gravity.LEFT);
	    		String newGame = data.getExtras().getString("name");
	    		cleanLayout(newGame);
	    		new GetGameConfigTask(resultCode).execute();
	    	}
    	} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class GetGameConfigTask extends AsyncTask<Void, Void, Boolean> {
		private int mGameId;
		
		public GetGameConfigTask(int gameId) {
			mGameId = gameId;
		}
        @Override
        protected Boolean doInBackground(Void... params) {
            return CMSHelper.doGetGameConfig(mGameId, MainForumActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	if(result != null && result == true) {
        		// clear is false because onActivityResult has already run cleanLayout with the new
        		// game's name.
        		onSwitchGame(mGameId, false, false);
        	}
            super.onPostExecute(result);
        }
    }
	
	
	public void onSwitchGame(int gameId, boolean clear, boolean refresh) {    		
		int id =  mAppDataHelper.getInt("forum_game_id", 0);
		// The drawer is closed even when nothing is reloaded.
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		// This reduces to refresh || gameId != id. Pull-to-refresh (refresh true) always reloads,
		// even for the same game. A switch (refresh false) reloads only when the id differs from
		// the stored one.
		if(refresh||gameId!=id && refresh==false) {
			if (clear) {
				cleanLayout(null);
			}
	    	SparseArray<GameItem> mSparseArray = ((GameServiceApplication)getApplicationContext()).getGameSparseArray();
	    	GameItem item = mSparseArray.get(gameId);
	    	if(item != null) {
	    		mAppDataHelper.putString("game_current_game_name", item.name);
	    		((TextView)findViewById(R.id.tv_title)).setText(item.name);
	    	}      			
    		// The game id must be stored before setData runs, because every config query and
    		// judgeApiVersion's caller read "forum_game_id" from preferences, not from the
    		// argument.
    		mAppDataHelper.putInt("forum_game_id", gameId);
    		mAppDataHelper.putInt("select_game_id", gameId);
    		mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
    		setData();
    		setIntent();
    		mMenuLeftFragment.setUserInfo();
    		// Only a real switch records the game as recent and drops the previous game's message
    		// counts. A refresh keeps both.
    		if(!refresh) {
    			ForumHelper.addItemToLateLy(this, gameId, null, 3, true);
    			mMenuLeftFragment.setLatelyGame();
    			clearMessage();
    		}    			
    	}
	}
	
	/**
	 * A null name leaves the title empty. The essence slots get the same placeholders that setData
	 * uses, and the dynamically added widgets are removed.
	 */
	private void cleanLayout(String gameName) {
		((TextView)findViewById(R.id.tv_title)).setText(gameName);
		mBannerItemList.clear();
		mBanner.setBannerData(mBannerItemList);
        
		mAssistantConfigList.clear();
        // A fresh adapter over the emptied list clears the grid's cells.
        mAssistantAdapter = new AssistantAdapter(mAssistantConfigList);
	    mAssistantGridView.setAdapter(mAssistantAdapter);
        
        findViewById(R.id.llayout_group_1).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.iv_item_image_1)).setImageResource(R.drawable.default_img_background_vertical);
        ((TextView)findViewById(R.id.tv_item_title_1)).setText(null);
        ((TextView)findViewById(R.id.tv_item_content_1)).setText(null);
        ((ImageView)findViewById(R.id.iv_item_image_2)).setImageResource(R.drawable.default_img_background_vertical);
        ((TextView)findViewById(R.id.tv_item_title_2)).setText(null);
        ((TextView)findViewById(R.id.tv_item_content_2)).setText(null);
        ((ImageView)findViewById(R.id.iv_item_image_3)).setImageResource(R.drawable.default_img_background);
        ((TextView)findViewById(R.id.tv_item_title_3)).setText(null);
        ((TextView)findViewById(R.id.tv_item_content_3)).setText(null);
        findViewById(R.id.llayout_group_2).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.iv_item_image_4)).setImageResource(R.drawable.default_img_background);
        ((TextView)findViewById(R.id.tv_item_title_4)).setText(null);
        ((TextView)findViewById(R.id.tv_item_content_4)).setText(null);
        ((ImageView)findViewById(R.id.iv_item_image_5)).setImageResource(R.drawable.default_img_background_vertical);
        ((TextView)findViewById(R.id.tv_item_title_5)).setText(null);
        ((TextView)findViewById(R.id.tv_item_content_5)).setText(null);
        ((ImageView)findViewById(R.id.iv_item_image_6)).setImageResource(R.drawable.default_img_background_vertical);
        ((TextView)findViewById(R.id.tv_item_title_6)).setText(null);
        ((TextView)findViewById(R.id.tv_item_content_6)).setText(null);
		mForumSectionWidget.hideGridView();
		for(int i=0; i<mViewList.size(); ++i) {
			mBodyLayout.removeView(mViewList.get(i));
		}
		mViewList.clear();
	}

	private void handleApiVersion() {
		// Search is available only for the new API.
		if (mNewApi) {	//新的API				
			findViewById(R.id.rlayout_search).setVisibility(View.VISIBLE);
		} else {		//旧的API			
			findViewById(R.id.rlayout_search).setVisibility(View.GONE);
		}
	}
	
	private void getMsgFromDb() {
		if(AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
			ForumMsgCount msgCount = null;
			if(mNewApi) {
				msgCount = ForumUrlHelperX32.getPmlistFromDb(this, mMsgListX32);
			} else {
				msgCount = ForumUrlHelper.getPmlistFromDb(this, mMsgList);
			}
			mNewMsgCount1 = msgCount.count1;
			mNewMsgCount2 = msgCount.count2;
			mNewMsgCount3 = msgCount.count3;
			// The hint is updated from stored counts only when logged in. Otherwise the counts and
			// the dot keep their previous values.
			setMsgHint();
		} 
	}
	

}
