/*
 * Holds constants shared across the app: string keys and labels, status and type codes, time spans
 * in milliseconds, and three parallel arrays for each of two tab layouts. In each layout the
 * arrays are read by the same index, so entry i of the text, fragment class and drawable arrays
 * together describe one tab. The first layout has five tabs and the second has four.
 * REFRESH_TIME_DIFF is the default that AppConfig.getRefreshTime returns, and CookiesConfig writes
 * the forum visitor codes.
 */
package com.netease.gameforums.config;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.fragment.DiscoverFragment;
import com.netease.gameforums.ui.fragment.ForumFragment;
import com.netease.gameforums.ui.fragment.NewsFragment1;
import com.netease.gameforums.ui.fragment.ServiceFragment;
import com.netease.gameforums.ui.fragment.UserFragment;

public class Constants {

	public static final String MKEY = "mkey";
	public static final String JINGLING = "jingling";
	public static final String YIXIN = "yixin";
	public static final String NIE = "nie";
	public static final String GM = "gm";
	public static final String CC = "cc";
	public static final String PHONE = "phone";
	public static final String LUSHI = "lushi";
	public static final String SERVICE_VIP = "service_vip";
	public static final String FORUM = "forum";
	public static final String OFFICIAL = "official";
	
	public static final String CC_VIDEO_BANNER = "cc视频banner";

	public static final String STATUS_ONLINE = "ONLINE";
	public static final String STATUS_LEAVE = "LEAVE";
	public static final String STATUS_BUSY = "BUSY";
	public static final String STATUS_HIDE = "HIDE";
	public static final String STATUS_OFFLINE = "OFFLINE";

	/**
	 * CookiesConfig stores IS_FORUM_USER or IS_FORUM_VISTOR under the forum_is_visitor key, after
	 * a successful or a rejected cookie refresh.
	 */
	public static final int NO_VISTOR_STATUS = 0;
	public static final int IS_FORUM_VISTOR = 1;
	public static final int IS_FORUM_USER = 2;

	public static final int GM_AVATAR_TYPE_ZERO = 0;
	public static final int GM_AVATAR_TYPE_ONE = 1;
	public static final int GM_AVATAR_TYPE_TWO = 2;

	public static final String MANAGER_STATUS_KEY = "gameid_kfid_";
    public static final String FORUM_CHAT_TOP_KEY = "forum_chat_top_";
    public static final String FORUM_SELECT_HISTORY_KEY = "forum_select_history_";
	
	//for  Channel template
	public static final String CHAENNEL_FILE = "channel.xml";
	
	public static final String ENVIRONMENT = "environment";
	
	public static final String MONITOR_USER_LOG = "monitor_user_log";
	
	//Header Line
	public static int[] mTabIdArray = {
		R.string.tab_news,
		R.string.tab_forum,
		R.string.tab_discover,
		R.string.tab_service,
		R.string.tab_me,
	};
	/**
	 * Must stay the same length and order as mTabIdArray and mTabDrawableId; index 0 pairs
	 * tab_news with NewsFragment1 and the jingxuan selector.
	 */
	public static Class<?>[] mTabClassArray = { 
		NewsFragment1.class,
		ForumFragment.class,
		DiscoverFragment.class,
		ServiceFragment.class,
		UserFragment.class,
	};
	public static int[] mTabDrawableId = { 
		R.drawable.main_tab_jingxuan_selector,
		R.drawable.main_tab_forum_selector,
		R.drawable.main_tab_faxian_selector,
		R.drawable.main_tab_kefu_selector,
		R.drawable.main_tab_wo_selector,
	};
	
	// for Minecraft only
	public static int[] tabStringIdArray = { 
		R.string.minecraft_tab_source,
		R.string.minecraft_tab_tool,
		R.string.minecraft_tab_video,
		R.string.minecraft_tab_forum,
	};
	/**
	 * Parallel to tabStringIdArray and tabDrawableIdArray. Any tab added or moved must change all
	 * three arrays at the same index, or a tab would show one entry's text with another entry's
	 * fragment.
	 */
	public static Class<?>[] tabClassArray = { 
		NewsFragment1.class,
		DiscoverFragment.class,
		ServiceFragment.class,
		UserFragment.class,
	};
	public static int[] tabDrawableIdArray = { 
		R.drawable.main_tab_jingxuan_selector,
		R.drawable.main_tab_faxian_selector,
		R.drawable.main_tab_kefu_selector,
		R.drawable.main_tab_forum_selector,
	};
	
	//view event
	public static final String VIEW_ID = "view";
	public static final String ACTIVITY_START = "action_start";
	public static final String ACTIVITY_STOP = "action_stop";
	public static final String VIEW_CLICK = "view_click";
	public static final String PRODUCT_DOMAIN = "assistant.example";


	public static final String GAME_BANNER = "banner";
	public static final String GAME_ESSENCE = "精选";
	public static final String GAME_NEWS = "新闻";
	public static final String GAME_LIST = "列表";
	public static final String GAME_LINK = "链接";
	public static final String GAME_GIFT = "礼包";
	public static final String GAME_FORUM = "论坛";
	public static final String GAME_THREAD = "帖子";
	public static final String GAME_CARD_RECOMMEND = "卡组推荐";
	public static final String GAME_FORUM_DEFAULT_SECTION = "论坛默认版块";
	public static final String GAME_WEBPAGE = "页面";
	public static final String GAME_WEBPAGE_TWO = "页面2";
	public static final String GAME_WEBPAGE_LANDSCAPE = "横屏";
	public static final String GAME_SUBJECT = "专题";
	public static final String GAME_FORUM_HOT_POST = "热帖";
	public static final String GAME_FORUM_HOT_POST_ANOTHER = "热贴";
	public static final String GAME_GUIDANCE = "攻略";
	public static final String GAME_VIDEO = "视频";
	public static final String GAME_SECURITY_QUESTION = "安全问题";
	public static final String GAME_INTERFACE = "接口";
	public static final String GAME_FORUM_POP_WINDOW = "首页弹窗";
	public static final String GAME_FOURM_HIDE_SECTIONS = "隐藏版块";
	
	public static final String GAME_HEARTH_STONE_BOX = "炉石盒子";
	public static final String GAME_ASSIST = "辅助";
	
	public static final String GAME_FOURM_SEARCH_KEY_CODE = "搜索关键字编码";
	public static final String GAME_FOURM_AVATAR_PREFIX = "头像前缀";
	
 
	public final static int NEGATIVE_ONE = -1;
	/**
	 * Used by AppConfig.getRefreshTime as its default when no refresh time was stored.
	 */
	public final static int REFRESH_TIME_DIFF = 600;
	/**
	 * Each span is built from the one before: 60 × 1000 = 60000, 60 × 60000 = 3600000, and 24 ×
	 * 3600000 = 86400000 milliseconds.
	 */
	public static final long A_SECOND = 1000L;
	public static final long A_MUNITE = 60000L;
	public static final long AN_HOUR = 3600000L;
	public static final long A_DAY = 86400000L;
	
	//论坛相关
	public static final String TYPE_DISCOVERRY = "发现";
    public static final String TYPE_FORUM = "论坛";
    public static final String TYPE_SERVICE = "客服";
	
	public static final int FORUM_SMALL_IMAGE = 3;
	public static final int FORUM_BIG_IMAGE = 2;
	public static final int FORUM_BIG_IMAGE_WIFI_ONLY = 1;
	
	public Constants() {

	}

}
