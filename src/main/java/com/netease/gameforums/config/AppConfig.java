/*
 * Keeps app-wide settings in one SharedPreferences file, opened lazily once and reused by every
 * read and write. Generic typed put and get helpers do the storage and treat a null context as a
 * no-op or as the caller's default. Most named setters and getters bind one key constant to one of
 * those helpers. The unread system message flag is the exception: it goes to PushUtils instead of
 * the file. Two stored values are read as comma separated lists, one to test mobile login support
 * for the current game id and one to pick a random start ad image.
 */
package com.netease.gameforums.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.PushUtils;

import java.util.Random;

public class AppConfig {

	private static final String PREFERENCES_CONFIG = "app_config";

	private static final String CONFIG_APP_STARTED = "app_started";
	private static final String FORUM_TO_URS_BIND_URL = "forum_to_urs_bind_url";
	private static final String UDID = "udid";
	private static final String SYSTEM_MESSAGE_UNREAD = "system_message_unread";
	private static final String FORUM_MESSAGE_LAST_GET_TIME = "forum_message_last_get_time";
	private static final String REFRESH_TIME = "refresh_time";
	private static final String CACHE_TIME = "cache_time";
	private static final String YDACCOUNT = "ydaccount";
	private static final String MOBILE_LOGIN_IDS = "mobile_login_ids";
	private static final String MOBILE_GET_SMS_CODE_URL = "mobile_get_sms_code_url";
	private static final String MOBILE_LOGIN_URL = "mobile_login_url";
	private static final String PUSH_BIND_ACCOUNT_TIME = "push_bind_account_time";
	private static final String PUSH_BIND_GAME_ID = "push_bind_game_id";
	private static final String START_AD_IMAGE_URL = "start_ad_image_url";
	private static final String GET_PUSH_MESSAGE_URL = "get_push_message";

	/**
	 * Shared by every method here; it is filled on the first call that has a context and never
	 * replaced, so later contexts are not used to open the file.
	 */
	private static SharedPreferences mPreferencesInstance = null;

	/**
	 * Uses the application context, so the cached instance does not keep the first caller's
	 * activity or service alive.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		if (mPreferencesInstance == null)
			mPreferencesInstance = context
					.getApplicationContext()
					.getSharedPreferences(
							PREFERENCES_CONFIG,
							Context.MODE_APPEND);
		return mPreferencesInstance;
	}

	/**
	 * All five put helpers follow this pattern: a null context drops the write silently, and
	 * commit() writes synchronously before returning, so a value read right after is already
	 * stored; the commit result is ignored.
	 */
	public static void putString(Context context, String key, String value) {
		if (context != null) {
			final SharedPreferences.Editor edit = getSharedPreferences(context).edit();
			if (edit != null) {
				edit.putString(key, value);
				edit.commit();
			}
		}
	}

	public static void putBoolean(Context context, String key, boolean value) {
		if (context != null) {
			final SharedPreferences.Editor edit = getSharedPreferences(context).edit();
			if (edit != null) {
				edit.putBoolean(key, value);
				edit.commit();
			}
		}
	}

	public static void putFloat(Context context, String key, float value) {
		if (context != null) {
			final SharedPreferences.Editor edit = getSharedPreferences(context).edit();
			if (edit != null) {
				edit.putFloat(key, value);
				edit.commit();
			}
		}
	}

	public static void putInt(Context context, String key, int value) {
		if (context != null) {
			final SharedPreferences.Editor edit = getSharedPreferences(context).edit();
			if (edit != null) {
				edit.putInt(key, value);
				edit.commit();
			}
		}
	}

	public static void putLong(Context context, String key, long value) {
		if (context != null) {
			final SharedPreferences.Editor edit = getSharedPreferences(context).edit();
			if (edit != null) {
				edit.putLong(key, value);
				edit.commit();
			}
		}
	}

	/**
	 * All five get helpers return the caller's default both for a null context and for a key that
	 * was never written.
	 */
	public static String getString(Context context, String key,
			String defaultValue) {
		if (context != null)
			return getSharedPreferences(context).getString(key, defaultValue);
		else
			return defaultValue;
	}

	public static boolean getBoolean(Context context, String key,
			boolean defaultValue) {
		if (context != null)
			return getSharedPreferences(context).getBoolean(key, defaultValue);
		else
			return defaultValue;
	}

	public static float getFloat(Context context, String key,
			float defaultValue) {
		if (context != null)
			return getSharedPreferences(context).getFloat(key, defaultValue);
		else
			return defaultValue;
	}

	public static int getInt(Context context, String key, int defaultValue) {
		if (context != null)
			return getSharedPreferences(context).getInt(key, defaultValue);
		else
			return defaultValue;
	}
	
	public static long getLong(Context context, String key, long defaultValue) {
		if (context != null)
			return getSharedPreferences(context).getLong(key, defaultValue);
		else
			return defaultValue;
	}

	public static void setAppStartStatus(Context context, boolean on_off) {
		putBoolean(context, CONFIG_APP_STARTED, on_off);
	}

	public static boolean getAppStartStatus(Context context, boolean defautl) {
		return getBoolean(context, CONFIG_APP_STARTED, defautl);
	}
	
	public static void setForum2UrsBind(Context context, String fid) {
		putString(context, FORUM_TO_URS_BIND_URL, fid);
	}
	
	public static String getForum2UrsBind(Context context) {
		// Null means no value has been stored yet.
		return getString(context, FORUM_TO_URS_BIND_URL, null);
	}

	public static void setUDID(Context context, String udid) {
		putString(context, UDID, udid);
	}

	public static String getUDID(Context context, String defaultValue) {
		return getString(context, UDID, defaultValue);
	}

	/**
	 * 设置系统消息是否未读
	 */
	public static void setSystemMessageUnread(Context context, boolean yes) {
		// Only a false argument has an effect, clearing the new-message state in PushUtils;
		// passing true changes nothing, and neither case writes to this preferences file.
		if (!yes) {
			PushUtils.resetNewMessage(context);
		}
	}
	
	/**
	 * 系统消息是否未读
	 */
	public static boolean getSystemMessageUnread(Context context, boolean defaultValue) {
		// The answer comes from PushUtils alone; defaultValue is not consulted.
		return PushUtils.hasNewMessage(context);
	}
	
	public static void setLastGetForumMsg(Context context, long time) {
		putLong(context, FORUM_MESSAGE_LAST_GET_TIME, time);
	}
	
	public static long getLastGetForumMsg(Context context, long defaultValue) {
		return getLong(context, FORUM_MESSAGE_LAST_GET_TIME, defaultValue);
	}
	
	public static void setRefreshTime(Context context, int minute) {
		putInt(context, REFRESH_TIME, minute);
	}
	
	public static int getRefreshTime(Context context) {
		// Falls back to Constants.REFRESH_TIME_DIFF, which is 600, when no value was stored or the
		// context is null.
		return getInt(context, REFRESH_TIME, Constants.REFRESH_TIME_DIFF);
	}

	public static void setCacheTime(Context context, int cache) {
		putInt(context, CACHE_TIME, cache);
	}

	public static int getCacheTime(Context context) {
		// Zero when nothing was stored.
		return getInt(context, CACHE_TIME, 0);
	}

	public static void setYdaccount(Context context, String ydaccount){
		putString(context,YDACCOUNT, ydaccount);
	}

	public static String getYdaccount(Context context){
		return getString(context, YDACCOUNT, null);
	}

	public static void setMobileLoginIds(Context context, String mobileLoginIds) {
		putString(context, MOBILE_LOGIN_IDS, mobileLoginIds);
	}

	public static String getMobileLoginIds(Context context) {
		return getString(context, MOBILE_LOGIN_IDS, null);
	}

	public static boolean supportMobileLogin(Context context) {
		// The game id comes from AppDataHelper with -1 given as the default, and it is compared as
		// text against each listed id.
		int gameId = AppDataHelper.getInstance(context).getInt("forum_game_id", -1);

		String gameIds = getMobileLoginIds(context);
		if (gameIds != null) {
			// Entries are matched whole and exactly: with a stored list of 12,34 and game id 34,
			// the second entry matches and the method returns true, while game id 3 matches
			// nothing.
			String[] ids = gameIds.split(",");
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					if (ids[i].equals(String.valueOf(gameId))) {
						return true;
					}
				}
			}
		}

		// Also reached when no list was stored.
		return false;
	}

	public static void setMobileGetSmsCodeUrl(Context context, String getsmscodeUrl) {
		putString(context, MOBILE_GET_SMS_CODE_URL, getsmscodeUrl);
	}

	public static String getMobileGetSmsCodeUrl(Context context) {
		return getString(context, MOBILE_GET_SMS_CODE_URL, null);
	}

	public static void setMobileLoginUrl(Context context, String mobileLoginUrl) {
		putString(context, MOBILE_LOGIN_URL, mobileLoginUrl);
	}

	public static String getMobileLoginUrl(Context context) {
		return getString(context, MOBILE_LOGIN_URL, null);
	}

	public static void setPushBindAccountTime(Context context, long time) {
		putLong(context, PUSH_BIND_ACCOUNT_TIME, time);
	}

	public static long getPushBindAccountTime(Context context, long defaultValue) {
		return getLong(context, PUSH_BIND_ACCOUNT_TIME, defaultValue);
	}

	public static void setPushBindGameId(Context context, int gameId) {
		putInt(context, PUSH_BIND_GAME_ID, gameId);
	}

	public static int getPushBindGameId(Context context, int defaultValue) {
		return getInt(context, PUSH_BIND_GAME_ID, defaultValue);
	}

	public static void setAdImageUrl(Context context, String imageUrl) {
		putString(context, START_AD_IMAGE_URL, imageUrl);
	}

	/**
	 * 随机获取启动页广告图片
	 */
	public static String getRandomAdImageUrl(Context context) {
		if (context != null) {
			String imageUrl = null;
			// The stored value is one comma separated list set through setAdImageUrl, and each
			// call splits it again.
			String adImageList = getSharedPreferences(context)
					.getString(START_AD_IMAGE_URL, null);
			if (adImageList != null) {
				String[] adImage = adImageList.split(",");
				if (adImage != null && adImage.length > 0) {
					// nextInt(length) gives an index from 0 to length minus 1, so with a list of
					// a.png,b.png each call picks index 0 or 1 and returns that entry; a new
					// Random is built on every call.
					Random imgRandomIndex = new Random();
					int index = imgRandomIndex.nextInt(adImage.length);
					imageUrl = adImage[index];
				}
			}

			// Null when no list was stored.
			return imageUrl;
		} else {
			return null;
		}
	}

	public static void setPushMessageUrl(Context context, String url) {
		putString(context, GET_PUSH_MESSAGE_URL, url);
	}

	public static String getPushMessageUrl(Context context, String defaultValue) {
		// Unlike most getters here, the fallback comes from the caller.
		return getString(context, GET_PUSH_MESSAGE_URL, defaultValue);
	}
}
