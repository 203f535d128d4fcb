/*
 * Manages the forum login cookie. Its sid, auth and ip parts are saved in their own preferences
 * file, keyed by the current forum host, and read back from there. They can also be refreshed from
 * the server through an RC4 and Base64 encoded request. Before use, formatData turns them into
 * name=value strings with the forum cookie prefix. The volatile sIsGettingNetWorkCookie flag links
 * needRefreshCookies, which sets it under the class lock, to getNetWorkCookieData, which clears it
 * when done.
 */
package com.netease.gameforums.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;

import org.json.JSONObject;

public class CookiesConfig {

	private static final String TAG = CookiesConfig.class.getSimpleName();
	private static final String PREFERENCES_CONFIG = "cookies_config";
	private static SharedPreferences mPreferencesInstance = null;

	public static final String KEY_SID = "saltkey="; // sid key
	public static final String KEY_AUTH = "auth="; // auth key
	public static final String DIVIDER = ";";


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
	 * save cookies
	 */
	public static void saveCookies(Context context, CookieData cookieData) {
		if (context != null && cookieData != null) {
			// Entries are keyed by forum_host, so each forum keeps its own cookie; with no host,
			// nothing is saved.
			String journalServer = AppDataHelper.getInstance(context)
					.getString("forum_host", null);
			if (journalServer == null || journalServer.isEmpty()) {
				return;
			}

			// Stored as sid;auth;ip with raw values, before formatData adds any prefix; getCookies
			// accepts exactly three parts, so a value holding a semicolon makes it skip the entry.
			String cookie = cookieData.sid + DIVIDER + cookieData.auth + DIVIDER
					+ cookieData.ip;
			getSharedPreferences(context).edit()
					.putString(journalServer, cookie).commit();
		}
	}

	/**
	 * remove cookies
	 */
	public static void removeCookies(Context context) {
		if (context != null) {
			// clear() wipes the entries of every forum host, not just the current one.
			getSharedPreferences(context).edit().clear().commit();
		}
	}

	/**
	 * get cookies
	 */
	public static CookieData getCookies(Context context) {

		CookieData cookieData = new CookieData();

		if (context != null) {
			String journalServer = AppDataHelper.getInstance(context)
					.getString("forum_host", null);
			if (journalServer != null && !journalServer.isEmpty()) {
				String cookie = getSharedPreferences(context).getString(
						journalServer, DIVIDER + DIVIDER);
				String[] cookieArray = cookie.split(DIVIDER, -1);
				if (cookieArray.length == 3) {
					cookieData.sid = cookieArray[0];
					cookieData.auth = cookieArray[1];
					cookieData.ip = cookieArray[2];
				}
			}
		}

		formatData(context, cookieData);

		return cookieData;
	}

	/**
	 * 刷新cookie
	 */
	public static CookieData getNetWorkCookieData(Context context) {
		// now is getting net work cookie
		sIsGettingNetWorkCookie = true;

		CookieData cookieData = new CookieData();
		String sid = AppDataHelper.getInstance(context).getString("sid", "");
		String cookieHost = AppDataHelper.getInstance(context).getString(
				"forum_cookie_host", "");
		String forumHost = AppDataHelper.getInstance(context)
				.getString("forum_host", null);
		String forumBinType = AppDataHelper.getInstance(context).getString("forum_bintype", null);
		String urlencoderTemp;
		try {

			JSONObject jsonObj = new JSONObject();

			jsonObj.put("account",
					AppDataHelper.getInstance(context).getAccount(context));
			jsonObj.put("host", forumHost);
			// A null forum_bintype throws here, and the catch below then clears the flag and
			// returns the empty CookieData.
			jsonObj.put("bintype", forumBinType.equals("1"));
			LogHelper.i(TAG, jsonObj.toString());

			// 加密
			byte[] pData = RC4Utils.encryptData(
					jsonObj.toString().getBytes(),
					Commons.getRC4Key(context)); // rc4
			String pDataBase64 = Base64Utils.encode(pData); // base64
			urlencoderTemp = Commons.getURLCode(pDataBase64);
		} catch (Exception e) {
			e.printStackTrace();
			sIsGettingNetWorkCookie = false;
			return cookieData;
		}

		// 联网
		String apiUrl = cookieHost + "&data=" + urlencoderTemp + "&sid=" + sid;
		String response = HttpHelper.doHttpGet(apiUrl);
		LogHelper.i(TAG, response);

		// 解密
		byte[] rData = Base64Utils.decode(response); // base64
		byte[] data = RC4Utils.decryptData(rData,
				Commons.getRC4Key(context)); // rc4
		if (data != null) {
			try {
				String json = new String(data, "UTF-8");

				JSONObject jsonData = new JSONObject(json);
				int code = jsonData.optInt("code");
				// Code 200 saves the raw parts and marks a forum user; 201 clears all stored
				// cookies and marks a visitor; any other code leaves storage alone.
				if (200 == code) {

					cookieData.sid = jsonData.optString("sid");
					cookieData.auth = jsonData.optString("auth_code");
					cookieData.ip = jsonData.optString("ip");

					// save;
					saveCookies(context, cookieData);
					AppDataHelper.getInstance(context).putInt("forum_is_visitor",
							Constants.IS_FORUM_USER);
				} else if (201 == code) {
					// clear cookie
					removeCookies(context);
					AppDataHelper.getInstance(context).putInt("forum_is_visitor",
							Constants.IS_FORUM_VISTOR);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// now is not getting cookie
		sIsGettingNetWorkCookie = false;

		formatData(context, cookieData);

		return cookieData;
	}

	// is getting net work cookie
	public static volatile boolean sIsGettingNetWorkCookie = false;

	/**
	 * removeAllCookie clears every site's WebView cookies before the formatted sid and auth are
	 * set for webUrl. CookieSyncManager must be created before getInstance.
	 */
	public static void setCookiesForWebView(Context context, String webUrl) {
		CookieData cookieData = getCookies(context);
		CookieSyncManager.createInstance(context.getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();
		// cookie
		cookieManager.setCookie(webUrl, cookieData.sid);
		cookieManager.setCookie(webUrl, cookieData.auth);
		CookieSyncManager.getInstance().sync();
	}

	public static void formatData(Context context, CookieData cookieData) {
		if (context == null || cookieData == null) {
			return;
		}

		String cookiepre = AppDataHelper.getInstance(context).getString("forum_cookiepre",
				null);
		
		if (cookiepre == null || cookiepre.isEmpty()) {
			return;
		}

		// The contains check stops a value that already carries its name from being prefixed
		// twice; with cookiepre pre_ and sid abc, sid becomes pre_saltkey= followed by
		// Commons.getURLCode of abc.
		if (cookieData.sid != null && !cookieData.sid.contains(KEY_SID)) {
			String sid = cookiepre + KEY_SID;
			cookieData.sid = sid + Commons.getURLCode(cookieData.sid);
		}
		if (cookieData.auth != null && !cookieData.auth.contains(KEY_AUTH)) {
			String auth = cookiepre + KEY_AUTH;
			cookieData.auth = auth + Commons.getURLCode(cookieData.auth);
		}
		cookieData.cookie = cookieData.sid + DIVIDER + cookieData.auth;
	}

	/**
	 * web cookie entity
	 */
	public static class CookieData {
		public String ip = "";
		public String cookie = "";
		public String auth = "";
		public String sid = "";

	}

	/**
	 * 当 Variables.member_uid 为 0 时，刷新Cookie
	 */
	public static boolean needRefreshCookies(Context context, JSONObject dataJson) {

		if (context == null || dataJson == null) {
			return false;
		}

		try {
			String member_uid;
			JSONObject variables;
			if (AppDataHelper.getInstance(context).isLogin(context, false)) {

				variables = dataJson.optJSONObject("Variables");
				if (variables == null) {
					return false;
				}

				member_uid = variables.optString("member_uid");
				// The class lock makes the check and set one step, so of two threads seeing
				// member_uid 0 only the first gets true; the flag stays set until
				// getNetWorkCookieData clears it.
				if (member_uid == null || member_uid.equals("0")) {
					// 刷新
					synchronized (CookiesConfig.class) {
						if (CookiesConfig.sIsGettingNetWorkCookie) {
							// 已经在刷新了
							return false;
						}
						CookiesConfig.sIsGettingNetWorkCookie = true;
						return true;
					}
				} else {
					// 刷新正常
					AppDataHelper.getInstance(context).putInt("forum_is_visitor",
							Constants.IS_FORUM_USER);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception returns true without checking or setting the flag.
			return true;
		}

		return false;
	}
}
