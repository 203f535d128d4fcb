/*
 * Builds forum request URLs from values saved in AppDataHelper, sends requests that carry the
 * saved forum session cookie, and parses section and notice JSON into model lists. The
 * cookie-aware senders read a "sid;ip" pair stored under forum_cookie_ip. When a response's result
 * code is not one they accept, they call getCookieAndIp, which fetches a new encrypted pair from
 * forum_cookie_host, stores it and returns it, and then they resend once with that pair. An
 * accepted reply marks the user as a forum user in forum_is_visitor, and the static
 * sIsGettingCookie flag lets doHttpWithNewCookie skip a refresh while another fetch is running.
 * getPmlist fetches three notice feeds, counts unread items with handleMsg and saves the raw JSON,
 * which getPmlistFromDb later counts again offline.
 */
package com.netease.gameforums.util;

import android.content.Context;

import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.ForumInfo;
import com.netease.gameforums.model.ForumMessageItem;
import com.netease.gameforums.model.ForumMsgCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumUrlHelper {
	
	/**
	 * The senders compare method only against HTTP_GET, so HTTP_POST or any other value sends a
	 * POST.
	 */
	public static final int HTTP_GET = 0;
	public static final int HTTP_POST = 1;
	
	/**
	 * Sent as the ppp parameter by postListUrl.
	 */
	public static final int POSTS_PER_PAGE = 20;
	
	private static final String TAG = ForumUrlHelper.class.getSimpleName();
	
	/**
	 * Set by beginGettingCookie under the class lock and by getCookieAndIp without it;
	 * getCookieAndIp clears it on both of its return paths, so a completed fetch lets the next
	 * refresh begin.
	 */
	public static volatile boolean sIsGettingCookie = false; // 防止多线程同时加载Cookie
	
	/**
	 * Test-and-set under the class lock: only a caller that finds the flag clear gets true, and
	 * that caller leaves it set until getCookieAndIp clears it.
	 */
	private static synchronized boolean beginGettingCookie() {
		if (sIsGettingCookie) {
			return false;
		}
		sIsGettingCookie = true;
		return true;
	}
	
	// mobile?request_name=index
	public static String forumIndexUrl(Context context) {
		// The stored forum_host_url gets parameters appended with no separator, so it must already
		// end where a query parameter can follow. For a single-game forum (isMGame) the index is
		// that game's board list, e.g. fid 14 gives "request_name=forumdisplay&fid=14"; otherwise
		// the full section index is requested.
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		if (ForumHelper.isMGame(context)) {
			int fid = AppDataHelper.getInstance(context).getInt("forum_game_fid", 0);
			sb.append(url).append("request_name=forumdisplay").append("&fid=").append(fid);
		} else {
			sb.append(url).append("request_name=index");
		}
		
		return sb.toString();
	}
	
	// mobile?request_name=forumdisplay&fid=14&displayall=1&page=1
	public static String threadListUrl(Context context, int fid) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		// Ends with "&page=" and no number, so callers append the page number to the returned
		// string.
		sb.append(url).append("request_name=forumdisplay&displayall=1")
			.append("&fid=").append(fid)
			.append("&page=");
		
		return sb.toString();
	}
	/**
	 * 查询精华帖列表
	 */
	public static String threadDigestListUrl(Context context, int fid){
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		// Uses the same open "&page=" ending as threadListUrl, with filter=digest in place of
		// displayall=1.
		sb.append(url).append("request_name=forumdisplay&filter=digest")
			.append("&fid=").append(fid)
			.append("&page=");
		
		return sb.toString();
	}
	
	// mobile?request_name=viewthread&fromapp=1&tid=2&page=2&ppp=20
	public static String postListUrl(Context context, int tid, int page, String author) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		sb.append(url).append("request_name=viewthread&fromapp=1")
			.append("&tid=").append(tid)
			.append("&page=").append(page)
			.append("&ppp=").append(POSTS_PER_PAGE);
		if (author != null) { // 如果按楼主查看，加上authorid
			// author is appended verbatim, with no URL encoding.
			sb.append("&authorid=").append(author);
		}
		
		return sb.toString();
	}
	
	// mobile?request_name=post&action=newthread&fid=2
	public static String postThreadFormUrl(Context context, int fid) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		sb.append(url).append("request_name=post&action=newthread")
			.append("&fid=").append(fid);
		
		return sb.toString();
	}
	
	// mobile?request_name=pm&filter=privatepm
	public static String chatListUrl(Context context) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		sb.append(url).append("request_name=pm&filter=privatepm");
		
		return sb.toString();
	}
	
	// mobile?request_name=pm&uid=1&daterange=4
	public static String chatDetailUrl(Context context, String uid, int msgLimit) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		// msgLimit is sent as the daterange value, e.g. 4 gives "&daterange=4".
		sb.append(url).append("request_name=pm")
			.append("&uid=").append(uid)
			.append("&daterange=").append(msgLimit);
		
		return sb.toString();
	}
	
	// mobile?request_name=pm&action=new&handlekey=sendpm
	public static String sendMessageFormUrl(Context context) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		sb.append(url).append("request_name=pm&action=new&handlekey=sendpm");
		
		return sb.toString();
	}
	
	// mobile?request_name=my&item=favorites&tid=1
	public static String collectThreadUrl(Context context, int tid) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		sb.append(url).append("request_name=my&item=favorites")
			.append("&tid=").append(tid);
		
		return sb.toString();
	}
	
	public static String shareThreadUrl(Context context, int fid, int tid) {
		// Unlike the other builders this uses the bare forum_host, not forum_host_url, and links
		// to a web page whose thread is chosen after the "#!" fragment, e.g. tid 2 and fid 14 end
		// in "detail/?tid=2&fid=14".
		String host = AppDataHelper.getInstance(context).getString("forum_host", null);
		StringBuilder sb = new StringBuilder();
		sb.append("http://").append(host).append("/plugins/mobile/framework/stable/index.html#!/detail/?tid=")
			.append(tid).append("&fid=").append(fid);
		
		return sb.toString();
	}
	
	// mobile?request_name=pm&action=del&uid=1
	public static String deleteMessageUrl(Context context, String uid) {
		// uid is appended verbatim, with no URL encoding.
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder sb = new StringBuilder();
		sb.append(url).append("request_name=pm&action=del")
			.append("&uid=").append(uid);
		
		return sb.toString();
	}

	// mobile?request_name=user_center
	public static String profileUrl(Context context) {
		StringBuilder sb = new StringBuilder();
		// Takes its base from ForumHelper.getHostUrl rather than reading forum_host_url here.
		sb.append(ForumHelper.getHostUrl(context)).append("request_name=user_center");
		return sb.toString();
	}
	
	// 返回null表示地址无效或网络连接失败
	public static String doHttpWithCookieAndTry(Context context, String url, 
			String params, int method) {
		// Returns null when verifyURL rejects url or both send attempts return null; otherwise it
		// returns the last response body, whether or not its result code was accepted.
		String retJson = null;
		
		// 判断地址
		if (!Commons.verifyURL(url)) {
			return retJson;
		}
		
		// 读取保存的Cookie
		String cookiePre = AppDataHelper.getInstance(context).getString(
				"forum_cookiepre", null);
		// The Cookie value is cookiepre followed by "sid=" and the stored sid; the length of
		// cookieStr is used later to tell whether any sid was appended.
		String cookieStr = cookiePre + "sid=";
		String cookieAndIp = AppDataHelper.getInstance(context)
				.getString("forum_cookie_ip", "");
		String[] cookie = cookieAndIp.split(";");
		String useCookie = "";
		String ip = "";
		if (cookie.length == 2) {
			useCookie = cookieStr + cookie[0];
			ip = cookie[1];
		}
		
		if (method == HTTP_GET) {
			// Makes up to two attempts and stops at the first non-null body; a null from
			// HttpHelper is treated as a failed connection.
			for (int i = 0; i < 2; i++) {
				retJson = HttpHelper.doHttpGetWithCookie(url, useCookie, ip);
				if (retJson != null) {
					break;
				}
			}
		} else {
			for (int i = 0; i < 2; i++) {
				retJson = HttpHelper.doHttpPostWithCookie(url, params, useCookie, ip);
				if (retJson != null) {
					break;
				}
			}
		}
		if (retJson != null) { // 如果服务器错了，本地不容错
			// With tryCount 1 the loop runs once, so an unaccepted code triggers at most one
			// cookie refresh and resend, and the body of that resend is returned without being
			// parsed.
			final int tryCount = 1;
			for (int i = 0; i < tryCount; i++) {
				try {
					JSONObject jObject = new JSONObject(retJson);
					JSONObject rJson = jObject.optJSONObject("result");
					LogHelper.i("ForumArticleDetailActivity", retJson);
					// A body with no "result" object leaves rJson null; the exception that follows
					// is caught below, which ends the loop and returns the body unchanged.
					int code = rJson.optInt("code");
					if (code == 200) { // 登录正常
						AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
						break;
					} else if (code == 201 
							&& params != null
							&& params.contains("request_name=post")
							&& params.contains("action=newthread")) { // 发帖成功
						AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
						break;
					} else if (code == 201 
							&& params != null
							&& params.contains("request_name=post")
							&& params.contains("action=reply")) { // 回帖成功
						AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
						break;
					} else if (code == 490
							&& params != null
							&& params.contains("request_name=pm")
							&& params.contains("action=send")) { // 发私信成功
						AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
						break;
					} else {
						// 尝试重新获取Cookie
						cookieAndIp = getCookieAndIp(context);
						cookie = cookieAndIp.split(";");
						useCookie = "";
						ip = "";
						if (cookie.length == 2) {
							useCookie = cookieStr + cookie[0];
							ip = cookie[1];
						}
		
						// Resends only if a non-empty sid came back, that is, if the cookie is
						// longer than the bare prefix; otherwise the first body is returned.
						if (useCookie.length() > cookieStr.length()) {
							if (method == HTTP_GET) {
								retJson = HttpHelper.doHttpGetWithCookie(url, useCookie, ip);
							} else {
								retJson = HttpHelper.doHttpPostWithCookie(url, params, useCookie, ip);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
		
		return retJson;
	}
	
	// 返回null表示地址无效或网络连接失败
	public static String doHttpWithNewCookie(Context context, String url, 
			String params, int method) {
		// Keeps the same contract as doHttpWithCookieAndTry, but it always fetches a fresh cookie
		// first instead of reading the stored one.
		String retJson = null;
		
		// 判断地址
		if (!Commons.verifyURL(url)) {
			return retJson;
		}
		
		// 重新获取Cookie
		String cookiePre = AppDataHelper.getInstance(context).getString(
				"forum_cookiepre", null);
		String cookieStr = cookiePre + "sid=";
		// Calls getCookieAndIp directly without beginGettingCookie, so this first fetch runs even
		// while another thread holds the flag.
		String cookieAndIp = getCookieAndIp(context);
		String[] cookie = cookieAndIp.split(";");
		String useCookie = "";
		String ip = "";
		if (cookie.length == 2) {
			useCookie = cookieStr + cookie[0];
			ip = cookie[1];
		}
		
		if (method == HTTP_GET) {
			for (int i = 0; i < 2; i++) {
				retJson = HttpHelper.doHttpGetWithCookie(url, useCookie, ip);
				if (retJson != null) {
					break;
				}
			}
		} else {
			for (int i = 0; i < 2; i++) {
				retJson = HttpHelper.doHttpPostWithCookie(url, params, useCookie, ip);
				if (retJson != null) {
					break;
				}
			}
		}
		if (retJson != null) { // 如果服务器错了，本地不容错
			// Runs two passes: the body of a resend is parsed again on the next pass, so a second
			// refresh may follow. That makes at most three getCookieAndIp calls counting the
			// initial one, and the final resend is returned unparsed.
			final int tryCount = 2;
			for (int i = 0; i < tryCount; i++) {
				try {
					JSONObject jObject = new JSONObject(retJson);
					JSONObject rJson = jObject.optJSONObject("result");
					LogHelper.i(TAG, retJson);
					int code = rJson.optInt("code");
					if (code == 200) { // 登录正常
						AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
						break;
					} else if (code == 201 
							&& params != null
							&& params.contains("request_name=post")
							&& params.contains("action=newthread")) { // 发帖成功
						AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
						break;
					} else if (code == 201 
							&& params != null
							&& params.contains("request_name=post")
							&& params.contains("action=reply")) { // 回帖成功
						AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
						break;
					} else if (code == 490
							&& params != null
							&& params.contains("request_name=pm")
							&& params.contains("action=send")) { // 发私信成功
						AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
						break;
					} else {
						// If another thread has set sIsGettingCookie, the loop stops and the
						// current body is returned; otherwise getCookieAndIp clears the flag when
						// it is done, so the second pass can claim it again.
						if (beginGettingCookie()) { // 防止被使用
							// 尝试重新获取Cookie
							cookieAndIp = getCookieAndIp(context);
							cookie = cookieAndIp.split(";");
							useCookie = "";
							ip = "";
							if (cookie.length == 2) {
								useCookie = cookieStr + cookie[0];
								ip = cookie[1];
							}
			
							// With no non-empty sid nothing is resent, so the next pass parses the
							// same body and may try another refresh.
							if (useCookie.length() > cookieStr.length()) {
								if (method == HTTP_GET) {
									retJson = HttpHelper.doHttpGetWithCookie(url, useCookie, ip);
								} else {
									retJson = HttpHelper.doHttpPostWithCookie(url, params, useCookie, ip);
								}
							}
						} else {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
		
		return retJson;
	}
	
	
	/**
	 * 获取当前设备的Cookie和ip。
	 * 1.向服务器请求见到的是加密的，这里需要解密、解析
	 * 
	 * @param context
	 * @return "cookie;ip"，请求参数生成失败时返回";"
	 */
	public static String getCookieAndIp(Context context) {
		// Set without the lock; every return below clears it again.
		sIsGettingCookie = true;
		
		// Read from the "sid" key, a different key from forum_cookie_ip, where the sid returned by
		// the server is saved.
		String sid = AppDataHelper.getInstance(context).getString("sid", "");
		String request = AppDataHelper.getInstance(context).getString("forum_cookie_host", "");
		String forumHost = AppDataHelper.getInstance(context).getString("forum_host", null);
		String bintype = AppDataHelper.getInstance(context).getString("forum_bintype", null);
		byte[] oridata = null;
		String data = null;
		try {
			// The payload is JSON holding account, host and a boolean bintype that is true only
			// when forum_bintype is "1". It is RC4-encrypted with the key from Commons.getRC4Key,
			// Base64-encoded and then URL-encoded as UTF-8 so it can travel as the data parameter.
			JSONObject jObject = new JSONObject();
			jObject.put("account", AppDataHelper.getInstance(context).getAccount(context));
			jObject.put("host", forumHost);
			if (bintype.equals("1")) {
				jObject.put("bintype", true);
			} else {
				jObject.put("bintype", false);
			}
			
			LogHelper.i(TAG, jObject.toString());
			oridata = RC4Utils.encryptData(jObject.toString().getBytes(), Commons.getRC4Key(context));
			String endata = Base64Utils.encode(oridata);
			data = Commons.getURLCode(endata, "UTF-8");
		} catch (Exception e) {
			// Any failure while building the payload clears the flag and returns ";", which the
			// callers' split turns into no cookie.
			e.printStackTrace();
			sIsGettingCookie = false;
			return ";";
		}

		StringBuilder sb = new StringBuilder();
		// forum_cookie_host is used as the whole request URL and is followed by "&", so it must
		// already contain a query.
		sb.append(request).append("&")
			.append("data=").append(data).append("&")
			.append("sid=").append(sid);
		String retJson = HttpHelper.doHttpGet(sb.toString());
		String cookie = "";
		String ip = "";
		// Decodes the reply in reverse order of the request: Base64-decoded, then RC4-decrypted
		// with the same key, then read as UTF-8 JSON.
		oridata = Base64Utils.decode(retJson);
		byte[] decryData = RC4Utils.decryptData(oridata, Commons.getRC4Key(context));
		if (decryData != null) {
			try {
				retJson = new String(decryData, "UTF-8");
				
				JSONObject jObject = new JSONObject(retJson);
				int code = jObject.optInt("code");
				// Code 200 stores the returned "sid;ip" and marks a forum user, and 201 stores ";"
				// and marks a visitor. Any other code, or a failed decrypt or parse, leaves both
				// preferences unchanged and returns ";".
				if (200 == code) {
					cookie = jObject.optString("sid");
					ip = jObject.optString("ip");
					AppDataHelper.getInstance(context)
							.putString("forum_cookie_ip", cookie + ";" + ip);
					AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
				} else if (201 == code) {
					AppDataHelper.getInstance(context)
							.putString("forum_cookie_ip", ";");
					AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_VISTOR);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		sIsGettingCookie = false;
		
		return cookie + ";" + ip;
	}
	
	/**
	 * Fills list with the sections to show and returns true; it returns false for null json or a
	 * JSONException. An error before list.clear leaves list untouched, and one after it leaves the
	 * list emptied or partly filled.
	 */
	public static boolean getSectionList(Context context, String json, List<ForumInfo> list) {
		boolean isSuccess = false;
		
		if (json == null) {
		} else {
			try {
				JSONObject jObject = new JSONObject(json);
				
				// For a single-game forum the reply is a flat "sublist" of boards; otherwise
				// boards are grouped by category and looked up by key in "forumlist".
				boolean isMGame = ForumHelper.isMGame(context);
				if (isMGame) {
					JSONArray sublist = jObject.getJSONArray("sublist");

					list.clear();
					// forum_redirect_fids is a comma-separated list of fids to leave out, and
					// non-numeric entries are skipped, e.g. "12,x,30" leaves out fids 12 and 30
					// and keeps 14.
					String fidFilter = AppDataHelper.getInstance(context).
							getString("forum_redirect_fids", null);
					for (int i = 0; i < sublist.length(); i++) {
						JSONObject ja = sublist.getJSONObject(i);
						ForumInfo forumInfo = infoFromJson(ja);

						// 过滤掉不需要显示的板块
						if (fidFilter != null) {
							String[] fids = fidFilter.split(",");
							boolean isNeed = true;
							if (fids != null) {
								for (int j = 0; j < fids.length; j++) {
									// isNeed is reset for each entry, but the loop breaks on the
									// first match, so it ends false only when some entry equals
									// the fid.
									isNeed = true;
									try {
										if (forumInfo.fid == Integer.parseInt(fids[j])) {
											isNeed = false;
											break;
										}
									} catch (NumberFormatException e) {
									}
								}
								if (isNeed) {
									list.add(forumInfo);
								}
							}
						} else {
							list.add(forumInfo);
						}
					}
				} else {
					// Collects forum keys in category order: each name in catlist_arr selects a
					// category in catlist, whose "forums" array lists keys into forumlist, and
					// missing categories or forums arrays are skipped.
					List<String> fidKey = new ArrayList<String>();
					JSONArray catlist_arr = jObject.getJSONArray("catlist_arr");
					JSONObject catlist = jObject.getJSONObject("catlist");
					if (catlist_arr != null) {
						for (int i = 0; i < catlist_arr.length(); i++) {
							String key = catlist_arr.getString(i);
							JSONObject cat = catlist.optJSONObject(key);
							if (cat != null) {
								JSONArray forums = cat.optJSONArray("forums");
								if (forums != null) {
									for (int j = 0; j < forums.length(); j++) {
										fidKey.add(forums.getString(j));
									}
								}
							}
						}
					}
					
					list.clear();
					JSONObject postlist = jObject.getJSONObject("forumlist");
					for (int i = 0; i < fidKey.size(); i++) {
						String key = fidKey.get(i);
						
						// getJSONObject throws if a listed key has no entry in forumlist, which
						// aborts the whole parse and returns false.
						JSONObject ja = postlist.getJSONObject(key);
						ForumInfo forumInfo = infoFromJson(ja);
						// redirect有值时不显示该社区
						if (forumInfo.redirect != null && forumInfo.redirect.isEmpty()) {
							list.add(forumInfo);
						}
					}
				}
				
				LogHelper.i(TAG, list.size() + "");
				isSuccess = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Keeps the same parsing and return contract as getSectionList; only the multi-category branch
	 * differs, because it attaches each board's subforums.
	 */
	public static boolean getMainSectionList(Context context, String json, List<ForumInfo> list) {
		boolean isSuccess = false;
		
		if (json == null) {
		} else {
			try {
				JSONObject jObject = new JSONObject(json);
				
				boolean isMGame = ForumHelper.isMGame(context);
				if (isMGame) {
					JSONArray sublist = jObject.getJSONArray("sublist");

					list.clear();
					String fidFilter = AppDataHelper.getInstance(context).
							getString("forum_redirect_fids", null);
					for (int i = 0; i < sublist.length(); i++) {
						JSONObject ja = sublist.getJSONObject(i);
						ForumInfo forumInfo = infoFromJson(ja);

						// 过滤掉不需要显示的板块
						if (fidFilter != null) {
							String[] fids = fidFilter.split(",");
							boolean isNeed = true;
							if (fids != null) {
								for (int j = 0; j < fids.length; j++) {
									isNeed = true;
									try {
										if (forumInfo.fid == Integer.parseInt(fids[j])) {
											isNeed = false;
											break;
										}
									} catch (NumberFormatException e) {
									}
								}
								if (isNeed) {
									list.add(forumInfo);
								}
							}
						} else {
							list.add(forumInfo);
						}
					}
				} else {

					List<String> fidKey = new ArrayList<String>();
					JSONArray catlist_arr = jObject.getJSONArray("catlist_arr");
					JSONObject catlist = jObject.getJSONObject("catlist");
					if (catlist_arr != null) {
						for (int i = 0; i < catlist_arr.length(); i++) {
							String key = catlist_arr.getString(i);
							JSONObject cat = catlist.optJSONObject(key);
							if (cat != null) {
								JSONArray forums = cat.optJSONArray("forums");
								if (forums != null) {
									for (int j = 0; j < forums.length(); j++) {
										fidKey.add(forums.getString(j));
									}
								}
							}
						}
					}
					
					list.clear();
					JSONObject postlist = jObject.getJSONObject("forumlist");
					for (int i = 0; i < fidKey.size(); i++) {
						String key = fidKey.get(i);
						JSONObject ja = postlist.getJSONObject(key);
						ForumInfo forumInfo = infoFromJson(ja);
						
						// Every board in this branch gets a non-null, possibly empty sublist.
						// Boards with at least one subforum are flagged isMainSection, each
						// subforum is parsed with infoFromJson and flagged false, and subforums
						// are not filtered by redirect.
						JSONArray sublist = ja.optJSONArray("subforumlist");
						forumInfo.sublist = new ArrayList<ForumInfo>();
						if (sublist != null && sublist.length() > 0) {
							forumInfo.isMainSection = true;
							for (int j = 0; j < sublist.length(); j++) {
								JSONObject subP = sublist.getJSONObject(j);
								ForumInfo subInfo = infoFromJson(subP);
								subInfo.isMainSection = false;
								forumInfo.sublist.add(subInfo);
							}
						}
						// redirect有值时不显示该社区
						if (forumInfo.redirect != null && forumInfo.redirect.isEmpty()) {
							list.add(forumInfo);
						}
					}
				}
				
				LogHelper.i(TAG, list.size() + "");
				isSuccess = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Parses one board object. A JSONException, such as a missing key, stops at that field and
	 * returns the info with the fields read so far, so callers never see the exception.
	 */
	private static ForumInfo infoFromJson(JSONObject ja) {
		ForumInfo info = new ForumInfo();
		try {
			info.fid = ja.getInt("fid");
			info.type = ja.getString("type");
			info.name = ja.getString("name");
			// All spaces are removed before the split, so "&nbsp; Lv.1|Name" becomes
			// "&nbsp;Lv.1|Name" and the part after the first "|" gives "Name"; for "a|b|c" only
			// "b" is kept, and any HTML left is then stripped by StringUtils.filterHtml.
			info.name = info.name.replace(" ", "");
			// 版块名要去掉空格和html内容
			if (info.name != null && info.name.contains("|")) { // 有的是格式：&nbsp; &nbsp; &nbsp; &nbsp; Lv.1|吹水臭鸭子
				info.name = info.name.split("\\|")[1];
			}
			if (info.name != null) {
				info.name = StringUtils.filterHtml(info.name);
			}
			info.posts = ja.getInt("posts");
			info.todayposts = ja.getInt("todayposts");
			info.redirect = ja.getString("redirect");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	// 已登录时带Cookie请求，否则直接请求
	public static String getData(Context context, String url) {
		// isLogin(context, false) chooses the path: logged-in users go through
		// doHttpWithCookieAndTry as a GET, and everyone else gets a plain GET without a cookie.
		String jsonString = null;
		if (AppDataHelper.getInstance(context).isLogin(context, false)) {
			jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
					context, url, null, ForumUrlHelper.HTTP_GET);
		} else {
			jsonString = HttpHelper.doHttpGet(url);
		}
		return jsonString;
	}
	
	// mobile?request_name=notice&filter=threads&page=1
	public static ForumMsgCount getPmlist(Context context, int note, int system, int chat, List<ForumMessageItem> msg) {
		// note, system and chat are fallbacks: each is replaced only when its feed returns a body
		// with at least one new item, so a failed or all-read feed keeps the caller's value.
		String host = ForumHelper.getHostUrl(context);
		
		String url = host + "request_name=notice&filter=threads&page=1";
		String note2 = null;
		String system2 = null;
		String chat2 = null;

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
				context, url, null, ForumUrlHelper.HTTP_GET);
		if (jsonString != null) {
			// Only the thread-notice feed fills msg; the system and friend feeds are only counted.
			int temp = handleMsg(jsonString, msg);
			if (temp > 0) {
				note = temp;
				note2 = jsonString;
			}
		}
		
		// mobile?request_name=notice&filter=systempm&page=1
		url = host + "request_name=notice&filter=systempm&page=1";
		jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
				context, url, null, ForumUrlHelper.HTTP_GET);
		if (jsonString != null) {
			int temp = handleMsg(jsonString, null);
			if (temp > 0) {
				system = temp;
				system2 = jsonString;
			}
		}
		
		// mobile?request_name=notice&filter=friend&page=1
		url = host + "request_name=notice&filter=friend&page=1";
		jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
				context, url, null, ForumUrlHelper.HTTP_GET);
		if (jsonString != null) {
			int temp = handleMsg(jsonString, null);
			if (temp > 0) {
				chat = temp;
				chat2 = jsonString;
			}
		}
		
		// count1, count2 and count3 hold the thread, system and friend counts, in that order.
		ForumMsgCount count = new ForumMsgCount();
		count.count1 = note;
		count.count2 = system;
		count.count3 = chat;
		// 存新的数据
		if (note2 != null || system2 != null || chat2 != null) {
			ForumHelper.saveForumMsg(context, note2, system2, chat2);
		}
		
		return count;
	}
	
	/**
	 * Counts items in the top-level "pmlist" whose newnew parses to 1, only when result.code is
	 * 200. Non-numeric newnew values are not counted, and a parse error returns the count reached
	 * so far.
	 */
	private static int handleMsg(String json, List<ForumMessageItem> msg) {
		int ret = 0;
		List<ForumMessageItem> msgTemp = new ArrayList<ForumMessageItem>();
		try {
			JSONObject jObject = new JSONObject(json);
			JSONObject rJson = jObject.getJSONObject("result");
			int code = rJson.getInt("code");
			if (200 == code) {
				JSONArray threadlist = jObject.getJSONArray("pmlist");
				for (int i = 0; i < threadlist.length(); i++) {
					ForumMessageItem post = new ForumMessageItem(threadlist.getJSONObject(i));
					try {
						if (1 == Integer.parseInt(post.newnew)) {
							ret++;
						}
					} catch (NumberFormatException e) {
					}
					msgTemp.add(post);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Example: msg holds 5 items and the reply has 3, none of them new, so ret is 0 and msg is
		// not empty and the 5 stay; with one new item msg becomes the 3 from the reply.
		if (msg != null && (ret > 0 || msg.size() == 0)) { // 有新消息或列表为空时才替换列表
			msg.clear();
			for (ForumMessageItem mi : msgTemp) {
				msg.add(mi);
			}
		}
		
		return ret;
	}
	
	// 从本地保存的消息数据中统计未读数
	public static ForumMsgCount getPmlistFromDb(Context context, List<ForumMessageItem> msg) {
		// Runs handleMsg again on each saved feed, so counts reflect the newnew flags as saved.
		// The keys note, system and friend map to count1, count2 and count3, and a missing map or
		// key leaves that count at its ForumMsgCount default.
		ForumMsgCount count = new ForumMsgCount();
		Map<String, String> map = ForumHelper.queryForumMsg(context);
		if (map != null) {
			String note = map.get("note");
			if (note != null) {
				count.count1 = handleMsg(note, msg);
			}
			String system = map.get("system");
			if (system != null) {
				count.count2 = handleMsg(system, null);
			}
			String chat = map.get("friend");
			if (chat != null) {
				count.count3 = handleMsg(chat, null);
			}
		}
		return count;
	}
	
}
