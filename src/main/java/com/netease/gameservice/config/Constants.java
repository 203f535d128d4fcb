/*
 * Holds app-wide constants: three parallel arrays describing the five main tabs, durations in
 * milliseconds, underscore-ended key prefixes, Chinese label strings for forum and interface
 * fields, and small integer or string codes for service status, visitor status and forum image
 * mode. Only the arrays are objects; they are built once when the class loads.
 */
package com.netease.gameservice.config;

import com.netease.gameforums.R;
import com.netease.gameservice.ui.fragment.DiscoverFragment;
import com.netease.gameservice.ui.fragment.ForumFragment;
import com.netease.gameservice.ui.fragment.NewsFragment1;
import com.netease.gameservice.ui.fragment.ServiceFragment;
import com.netease.gameservice.ui.fragment.UserFragment;

public class Constants {

    public static final String PRODUCT_DOMAIN = "gamehelper.example";

    /**
     * Tab i is described by index i of this array, mTabClassArray and mTabDrawableId, so all three
     * must keep the same length (five) and order; e.g. index 0 pairs R.string.tab_news with
     * NewsFragment1 and main_tab_jingxuan_selector.
     */
    public static int[] mTabIdArray = new int[]{
            R.string.tab_news,
            R.string.tab_forum,
            R.string.tab_discover,
            R.string.tab_service,
            R.string.tab_me};

    /**
     * Fragment classes by tab position; index 3 is ServiceFragment, lining up with
     * R.string.tab_service and main_tab_kefu_selector.
     */
    public static Class<?>[] mTabClassArray = new Class<?>[]{
            NewsFragment1.class,
            ForumFragment.class,
            DiscoverFragment.class,
            ServiceFragment.class,
            UserFragment.class};

    public static int[] mTabDrawableId = new int[]{
            R.drawable.main_tab_jingxuan_selector,
            R.drawable.main_tab_forum_selector,
            R.drawable.main_tab_faxian_selector,
            R.drawable.main_tab_kefu_selector,
            R.drawable.main_tab_wo_selector};


    //获取论坛新消息的时间差
    public final static int GET_FORUM_NEW_MSG_TIME_DIFF = 2 * 60 * 1000; // 2分钟时间


    /**
     * All three end in an underscore, leaving room for a suffix to be appended to form a full key.
     */
    public final static String MANAGER_STATUS_KEY = "gameid_kfid_";
    public final static String FORUM_CHAT_TOP_KEY = "forum_chat_top_";
    public final static String FORUM_SELECT_HISTORY_KEY = "forum_select_history_";

    //论坛接口相关字段
    public static final String GAME_FORUM = "论坛";//论坛
    /**
     * These values are literal Chinese field labels, not codes, so text compared against them must
     * match character for character.
     */
    public static final String GAME_FORUM_DEFAULT_SECTION = "论坛默认版块";//默认版块
    public static final String GAME_FOURM_SEARCH_KEY_CODE = "搜索关键字编码";//搜索关键字编码
    public static final String GAME_FOURM_HIDE_SECTIONS = "隐藏版块";//隐藏版块
    public static final String GAME_FOURM_AVATAR_PREFIX = "头像前缀";//头像前缀

    //接口相关字段
    public static final String GAME_BANNER = "banner";//banner
    public static final String GAME_INTERFACE = "接口";//接口
    public static final String GAME_GIFT = "礼包";//礼包
    public static final String GAME_WEBPAGE = "页面";//页面
    public static final String GAME_WEBPAGE_LANDSCAPE = "横屏";//横屏页面
    public static final String GAME_WEBPAGE_TWO = "页面2";//页面2
    public static final String GAME_GUIDANCE = "攻略";//攻略
    public static final String GAME_ASSIST = "辅助";//辅助
    public static final String GAME_VIDEO = "视频";//视频
    public static final String GAME_THREAD = "帖子";//帖子
    public static final String GAME_LIST = "列表";//列表
    public static final String GAME_SUBJECT = "专题";//专题
    public static final String GAME_NEWS = "新闻";//新闻
    public static final String GAME_HEARTH_STONE_BOX = "炉石盒子";//炉石盒子
    public static final String GAME_LINK = "链接";//链接
    public static final String GAME_CARD_RECOMMEND = "卡组推荐";//卡组推荐
    public static final String GAME_ESSENCE = "精选";//精选

    public static final String CHAENNEL_FILE = "channel.xml";


    /**
     * Durations in milliseconds built up stepwise: A_MUNITE = 60 × 1000 = 60,000, AN_HOUR =
     * 3,600,000 and A_DAY = 86,400,000; from A_MUNITE on the products use long arithmetic because
     * A_SECOND is a long.
     */
    public static final long A_SECOND = 1 * 1000;
    public static final long A_MUNITE = 60 * A_SECOND;
    public static final long AN_HOUR = 60 * A_MUNITE;
    public static final long A_DAY = 24 * AN_HOUR;
    public static final String ENVIRONMENT = "environment";



    public static final String LUSHI = "lushi";
    public static final String OFFICIAL = "official";
    public static final String GM = "gm";
    public static final String CC = "cc";
    public static final String NIE = "nie";
    public static final String YIXIN = "yixin";
    public static final String PHONE = "phone";
    public static final String MKEY = "mkey";
    public static final String SERVICE_VIP = "service_vip";
    public static final String JINGLING = "jingling";

    /**
     * Three avatar type codes with values 1, 2 and 0, declared out of numeric order.
     */
    public static final int GM_AVATAR_TYPE_ONE = 1;

    public static final int GM_AVATAR_TYPE_TWO = 2;

    public static final int GM_AVATAR_TYPE_ZERO = 0;

    public static final String FORUM = "forum";

    //咨询状态
    public static final String STATUS_ONLINE = "ONLINE";
    /**
     * Status values are upper-case English words, so a lower-case "online" would not equal
     * STATUS_ONLINE.
     */
    public static final String STATUS_OFFLINE = "OFFLINE";
    public static final String STATUS_LEAVE = "LEAVE";
    public static final String STATUS_BUSY = "BUSY";
    public static final String STATUS_HIDE = "HIDE";

    //游客状态
    public static final int IS_FORUM_VISTOR = 1;
    /**
     * Visitor state codes: 0 means no visitor status, 1 a forum visitor, 2 a forum user.
     */
    public static final int IS_FORUM_USER = 2;
    public static final int NO_VISTOR_STATUS = 0;

    //论坛图片显示方式
    public static final int FORUM_SMALL_IMAGE = 3;
    /**
     * Image display modes count down: 3 small images, 2 big images, 1 big images only on Wi-Fi.
     */
    public static final int FORUM_BIG_IMAGE = 2;
    public static final int FORUM_BIG_IMAGE_WIFI_ONLY = 1;

    //发现页相关字段值
    public static final String TYPE_DISCOVERRY = "发现";
    /**
     * Holds the same text as GAME_FORUM, so the two constants are equal as strings.
     */
    public static final String TYPE_FORUM = "论坛";
    public static final String TYPE_SERVICE = "客服";

    public static final int NEGATIVE_ONE = -1;
}
