package com.netease.gameforums.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.gameforums.config.AppConfig;

/**
 * 应用数据（SharedPreferences）及登录状态的帮助类
 *
 * Login state: "isLogin" is set by setLogin, "account" and "login_type" by setAccount/setLoginType.
 * A login counts for the current game (isLogin) only when its type is usable there: "urs" always,
 * "bbs" when the game allows forum-account login, "mobile" when AppConfig allows mobile login.
 */
public class AppDataHelper {
    private static final String TAG = "AppDataHelper";
    private static final String PREFERENCES_NAME = "app_data";

    private static final String KEY_IS_LOGIN = "isLogin";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_USERNAME_LOGIN_GAME_IDS = "username_login_game_ids";

    private static final String LOGIN_TYPE_BBS = "bbs";
    private static final String LOGIN_TYPE_MOBILE = "mobile";

    private static AppDataHelper sInstance = null;
    private SharedPreferences mPreferences;

    private AppDataHelper(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppDataHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppDataHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    /**
     * A null value removes the key, so a later read returns the caller's default.
     */
    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * 帐号和登录方式；account 为 null 表示退出登录
     */
    public void setAccount(String account, String loginType) {
        putString(KEY_ACCOUNT, account);
        setLoginType(loginType);
    }

    public void setLoginType(String loginType) {
        putString(KEY_LOGIN_TYPE, loginType == null ? "" : loginType);
    }

    /**
     * Never null: "" when no type is stored.
     */
    public String getLoginType() {
        return getString(KEY_LOGIN_TYPE, "");
    }

    /**
     * A non-null type also replaces the stored login type.
     */
    public void setLogin(String loginType, boolean login) {
        if (loginType != null) {
            setLoginType(loginType);
        }
        putBoolean(KEY_IS_LOGIN, login);
    }

    /**
     * 是否已登录（任何登录方式）
     */
    public boolean isLoginAny(Context context) {
        String account = getString(KEY_ACCOUNT, null);
        return getBoolean(KEY_IS_LOGIN, false) && account != null && account.length() > 0;
    }

    /**
     * 当前游戏下是否已登录
     *
     * @param ursOnly true: only a "urs" login counts
     */
    public boolean isLogin(Context context, boolean ursOnly) {
        if (!isLoginAny(context)) {
            return false;
        }
        String loginType = getLoginType();
        if (LOGIN_TYPE_BBS.equals(loginType)) {
            return !ursOnly && supportUsernameLogin(context);
        } else if (LOGIN_TYPE_MOBILE.equals(loginType)) {
            return !ursOnly && AppConfig.supportMobileLogin(context);
        }
        return true;
    }

    /**
     * The account of a login that counts for the current game, otherwise null.
     */
    public String getAccount(Context context) {
        return isLogin(context, false) ? getString(KEY_ACCOUNT, null) : null;
    }

    /**
     * The stored account whatever the game ("" when none), so that the init call tells the server
     * who was logged in.
     */
    public String getAccountForInit(Context context) {
        return getString(KEY_ACCOUNT, "");
    }

    /**
     * @param ids comma-separated game ids whose forums allow forum-account (bbs) login
     */
    public void setUsernameLoginSupportGameIds(Context context, String ids) {
        putString(KEY_USERNAME_LOGIN_GAME_IDS, ids);
    }

    /**
     * 当前游戏（forum_game_id）是否支持论坛帐号登录
     */
    public boolean supportUsernameLogin(Context context) {
        String ids = getString(KEY_USERNAME_LOGIN_GAME_IDS, null);
        if (ids == null) {
            return false;
        }
        String gameId = String.valueOf(getInt("forum_game_id", -1));
        for (String id : ids.split(",")) {
            if (id.trim().equals(gameId)) {
                return true;
            }
        }
        return false;
    }
}
