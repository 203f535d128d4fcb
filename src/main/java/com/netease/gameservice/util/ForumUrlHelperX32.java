/*
 * Builds the forum's request URLs from values kept in AppDataHelper and makes cookie-carrying HTTP
 * calls to them. Most builders take the stored forum_host_url or the ForumHelper prefix and append
 * a fixed query. doHttpWithCookieAndTry rebuilds two login cookies from a stored "sid;auth;ip"
 * triple and retries null responses. When a logged-in response reports member_uid 0, it calls
 * getCookieAndIp to fetch and store a fresh triple, guarded by the shared sIsGettingCookie flag.
 * The other helpers parse section and message JSON into caller lists, build avatar paths, open the
 * user page and load WebView cookies from the same stored triple.
 */
package com.netease.gameservice.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.netease.gameforums.R;
import com.netease.gameservice.config.Constants;
import com.netease.gameservice.model.ForumInfo;
import com.netease.gameservice.model.ForumMessageItemX32;
import com.netease.gameservice.model.ForumMsgCount;
import com.netease.gameservice.ui.activity.ForumUserDetailActivityX32;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建论坛URL的帮助类
 */
public class ForumUrlHelperX32 {
    private static String TAG = ForumUrlHelperX32.class.getSimpleName();
    /**
     * Request type codes passed as the type argument; doHttpWithCookieAndTry sends any value other
     * than HTTP_GET as a POST.
     */
    public static final int HTTP_GET = 0;
    public static final int HTTP_POST = 1;
    
    /** 圈子每页帖子数 */
    public static final int POSTS_PER_PAGE = 10;
    /**
     * Sent as tpp by threadListUrl and threadDigestListUrl.
     */
    public static final int THREADS_PER_PAGE = 30;
    /**
     * Sent as tpp by getSearchUrl.
     */
    public static final int SEARCH_POST_PER_PAGE = 20;
    
    /**
     * Avatar file suffixes that makeAvatarUrl appends after the digit path, chosen by the middle
     * flag or the stored image preference.
     */
    public static final String SMALL_AVATAR_URL_TAIL = "_avatar_small.jpg";
    public static final String MIDDLE_AVATAR_URL_TAIL = "_avatar_middle.jpg";
    public static final String AVATAR_URL_PREFIX_OTHER = "/data/avatar";
    /**
     * AVATAR_URL_PREFIX follows "uc.<flag>" when a flag is configured; AVATAR_URL_PREFIX_DEFAULT
     * follows the forum host when it is not.
     */
    public static final String AVATAR_URL_PREFIX = ".netease.com/data/avatar";
    public static final String AVATAR_URL_PREFIX_DEFAULT = "/uc_server/data/avatar";
    /**
     * Shared between threads: getCookieAndIp sets it while it runs and clears it on return, so
     * doHttpWithCookieAndTry can use beginGettingCookie to skip a refresh while another one is
     * marked as running.
     */
    public static volatile boolean sIsGettingCookie = false;

    /**
     * Test-and-set under the class lock. It returns false if a refresh is already marked;
     * otherwise it marks one and returns true. Only getCookieAndIp clears the flag, so a true
     * result must be followed by that call.
     */
    private static synchronized boolean beginGettingCookie() {
        if (sIsGettingCookie) {
            return false;
        }
        sIsGettingCookie = true;
        return true;
    }
    /**
     * 获取论坛首页
     */
    public static String forumIndexUrl(Context context) {
        String url = null;
        // The stored forum_host_url is used as a prefix and the query is appended directly, with
        // no separator added.
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        //手游专区显示单个版块
        if(ForumHelper.isMGame(context)) {
            // In mobile-game mode the stored forum_game_fid picks one section to display (0 if
            // unset); otherwise the full forum index is requested.
            int fid = AppDataHelper.getInstance(context).getInt("forum_game_fid", 0);
            urlBuilder.append(hostUrl).append("module=forumdisplay&version=163&charset=utf-8&fid=")
            .append(fid);
        } else {
            urlBuilder.append(hostUrl).append("module=forumindex&version=163&charset=utf-8");
        }
        
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * @param context
     * @param fid 版块的ID
     * @return 返回帖子列表
     */
    public static String threadListUrl(Context context, int fid) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        // Ends with an empty page= so the caller can append the page number; tpp asks for 30
        // threads per page.
        urlBuilder.append(hostUrl).append("module=forumdisplay&version=163&charset=utf-8")
        .append("&fid=").append(fid).append("&tpp=").append(THREADS_PER_PAGE)
        .append("&page=");
        url = urlBuilder.toString();
        return url;
    }
    
    public static String threadDigestListUrl(Context context, int fid) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        // Same as threadListUrl with the digest filter added; it also leaves page= open for the
        // caller.
        urlBuilder.append(hostUrl).append("module=forumdisplay&version=163&charset=utf-8&filter=digest&&digest=1")
        .append("&fid=").append(fid).append("&tpp=").append(THREADS_PER_PAGE)
        .append("&page=");
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * @param context
     * @param tid 帖子id
     * @return 帖子内容(楼层)的列表，即回复列表
     */
    public static String postListUrl(Context context, int tid, int page, String authorId) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(hostUrl).append("module=viewthread&version=163&charset=utf-8")
        .append("&tid=").append(tid).append("&page=").append(page)
        .append("&ppp=").append(POSTS_PER_PAGE).append("&fromapp=1");
        // A non-null authorId limits the floors to one author; with null, all floors are listed.
        // Example: tid 5, page 2 and no author gives ...&tid=5&page=2&ppp=10&fromapp=1.
        if (authorId != null)
            urlBuilder.append("&authorid=").append(authorId);
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * 发新帖页面
     */
    public static String postThreadFormUrl(Context context, int fid) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(hostUrl).append("version=163&module=newthread&charset=utf-8")
            .append("&fid=").append(fid);
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * 回复（发静态新帖）页面
     */
    public static String sendReplyFormUrl(Context context, int fid, int tid) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(hostUrl).append("version=163&module=sendreply&charset=utf-8")
            .append("&fid=").append(fid).append("&tid=").append(tid);
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * 验证码
     */
    public static String securityCodeHashUrl(Context context) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(hostUrl).append("version=163&charset=utf-8&module=secure&type=post");
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * 获取聊天列表
     */
    public static String chatListUrl(Context context, int page) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(hostUrl).append("module=mypm&version=163&charset=utf-8")
            .append("&page=").append(page);
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * 获取聊天详细列表
     */
    public static String chatDetailUrl(Context context, String uid, int page) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        // touid selects the conversation with one user, and page moves through its messages.
        urlBuilder.append(hostUrl).append("version=163&charset=utf-8&module=mypm&subop=view")
            .append("&touid=").append(uid)
            .append("&page=").append(page);
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * 上次收藏（关注）
     */
    public static String collectThreadUrl(Context context, int tid, String formhash) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        // formhash is placed in the URL as given, next to the thread id sent as id.
        urlBuilder.append(hostUrl).append("module=favthread&version=163&charset=utf-8")
            .append("&id=").append(tid)
            .append("&formhash=").append(formhash);
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * 分享帖子
     */
    public static String shareThreadUrl(Context context, int tid) {
        String url = null;
        String host = AppDataHelper.getInstance(context).getString("forum_host", null);
        StringBuilder urlBuilder = new StringBuilder();
        // Unlike the API builders, this builds a page link from the bare forum_host with an http
        // scheme instead of using the forum_host_url prefix.
        urlBuilder.append("http://").append(host)
                .append("/forum.php?mod=viewthread&mobile=2&tid=").append(tid);
        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * 删除短消息
     * uid 单个删除uid
     * formHash 防伪码
     */
    public static String deleteMessageUrl(Context context, String uid, String formHash) {
        String url = null;
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder urlBuilder = new StringBuilder();
        // uid goes into the deletepm_deluid[] array parameter, so one call names a single user's
        // messages; formHash is the anti-forgery value.
        urlBuilder.append(hostUrl)
        .append("version=163&charset=utf-8&module=delpm&deletesubmit=1")
        .append("&deletepm_deluid[]=").append(uid)
        .append("&formhash=").append(formHash);
        url = urlBuilder.toString();
        return url;
    }
	
    /**
     * 网络请求入口
     * @param context
     * @param urlString
     * @param type 请求类型(POST, GET)，可以把type放到XXXHelper
     */
    public static String doHttpWithCookieAndTry(Context context, String urlString, 
    		String params, String extHeader, int type) {
    	
    	String returnStr = null;
    	// An invalid URL returns null without any network call.
    	if (!Commons.verifyURL(urlString)){
    		returnStr = null;
    	}else{
	        String cookiePre = AppDataHelper.getInstance(context).getString("forum_cookiepre", null);
	        String spareCookieName = cookiePre + "saltkey=";
	        String authCookieName = cookiePre + "auth=";
	        
	        String cookie = AppDataHelper.getInstance(context).getString(
	                                    "forum_cookie_auth_ip", "");
	        // The triple written by getCookieAndIp is split, and only exactly three parts produce
	        // cookies. String.split drops trailing empty strings, so the cleared value ";;" gives
	        // zero parts and the cookie sent is just ";".
	        String[] split = cookie.split(";");
	        String spareCookie = "";
	        String authCookie = "";
	        String ip = "";
	        if(split.length == 3) {
	        	spareCookie = spareCookieName + Commons.getURLCode(split[0]);
	        	authCookie = authCookieName + Commons.getURLCode(split[1]);
	            ip = split[2];
	        }
	        cookie = spareCookie + ";" + authCookie;
	        if (extHeader != null) {
	        	cookie += ";"+extHeader;
	        }
	        //超时错误返回null, 尝试一次
	        //有登录则首先带cookie 因为登录成功 要避免get cookie 时封ip 
	        if(type == HTTP_GET) {
	        	// At most two attempts: a null result is retried once after a 100 ms pause, and a
	        	// non-null one ends the loop. POST below follows the same pattern.
	        	for(int i=0; i<2; ++i){
	        		returnStr = HttpHelper.doHttpGetWithCookie(urlString, cookie, ip);
	        		if(returnStr != null){
	        			break;
	        		}else{
	        			//web wait 100ms
	        			try {
	        				Thread.sleep(100);
	        			} catch (InterruptedException e) {
	        				e.printStackTrace();
	        			}
	        		}
	        	}
	        }else {
	        	for(int i=0; i<2; ++i){
	        		returnStr = HttpHelper.doHttpPostWithCookie(urlString, params, cookie, ip);
	        		if(returnStr != null){
	        			break;
	        		}else{
	        			//web wait 100ms
	        			try {
	        				Thread.sleep(100);
	        			} catch (InterruptedException e) {
	        				e.printStackTrace();
	        			}
	        		}
	        	}
	        }
	        // Both attempts failed, so null is returned before any cookie refresh.
	        if(returnStr == null){
	            return null;
	        } 
        	
	        //cookie过期时取新cookie，尝试一次
            try {
                //最多执行两次  一次时超时返回null的情况
                for (int k = 0; k < 2 && AppDataHelper.getInstance(context).getBoolean("isLogin", false); k++) {
                    // Runs only for a logged-in user and at most twice. Each pass parses the
                    // latest response. A response without Variables, or one with a real
                    // member_uid, ends the call with that response.
                    JSONObject object = new JSONObject(returnStr);
                    JSONObject variables = object.optJSONObject("Variables");
                    if (null == variables) {
                        return returnStr;
                    }
                    String uidString = variables.optString("member_uid");
                    // member_uid "0" means the server handled the request as a guest, so the
                    // stored cookie is treated as expired.
                    if (uidString == null || uidString.equals("0")) {//失败,无时为临时账号
                    	// If another refresh is already marked as running, the guest response is
                    	// returned instead of starting a second one.
                    	if (!beginGettingCookie()){
                    		return returnStr;
                    	}
                        // getCookieAndIp stores the new triple and clears the flag. Its return is
                        // split and rebuilt exactly as above; on failure it returns ";;", which
                        // leaves both cookie parts empty.
                        cookie = getCookieAndIp(context);
                        split = cookie.split(";");
                        spareCookie = "";
                        authCookie = "";
                        ip = "";
                        if(split.length == 3) {
                            spareCookie = spareCookieName + Commons.getURLCode(split[0]);
                            authCookie = authCookieName + Commons.getURLCode(split[1]);
                            ip = split[2];
                        }
                        cookie = spareCookie + ";" + authCookie;
                        if (extHeader != null) {
                            cookie += ";"+extHeader;
                        }
                        //cookie 有效时才重新请求
                        if (spareCookie.length() > spareCookieName.length()) {
                           if(type == HTTP_GET) {
                               returnStr = HttpHelper.doHttpGetWithCookie(urlString, cookie, ip);
                           }else {
                               returnStr = HttpHelper.doHttpPostWithCookie(urlString, params, cookie, ip);
                           }
                        }
                    } 
                    else {
                        // A real uid records the account as a forum user in storage before
                        // returning.
                        AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
                        return returnStr;
                    }
                }
            } 
            catch (Exception e) {
                // Any exception in the refresh loop, such as a response that is not JSON, leaves
                // returnStr as last assigned, and that value is returned.
                e.printStackTrace();
            }
    	}
        
        return returnStr;
    }
    
    /**
     * The same request without an extra cookie header.
     */
    public static String doHttpWithCookieAndTry(Context context, String urlString, String params,  int type) {
    	return doHttpWithCookieAndTry(context, urlString, params, null,type);
    }
    
    /**
     * 登录之后或用户验证个人信息后调用此方法
     */
    public static String doHttpWithNewCookie(Context context, String urlString, String params, int type) {
        // The fresh triple is stored first, and the request then reads it back from AppDataHelper.
        getCookieAndIp(context);
        return doHttpWithCookieAndTry(context, urlString, params, type);
    }
    
    /**
     * 获取cookie NETease登陆或Forum昵称时 或过期时 或游客时（为游客分配ip）
     */
    public static String getCookieAndIp(Context context) {
    	// Marks a refresh as running even when called directly rather than through
    	// beginGettingCookie; both return paths below clear it again.
    	sIsGettingCookie = true;
        String sid = AppDataHelper.getInstance(context).getString("sid", "");
        String cookieHost = AppDataHelper.getInstance(context).getString(
                "forum_cookie_host", "");
        String host = AppDataHelper.getInstance(context).getString(
                "forum_host", null);
        String bintype =  AppDataHelper.getInstance(context).getString(
                "forum_bintype", null);
        
        JSONObject json = null;
        String data = null;
        try {
            // The payload is JSON with account, host and a boolean bintype (true only for the
            // string "1"). It is encrypted with RC4Utils under Commons.getRC4Key, then
            // Base64-encoded and URL-encoded as UTF-8. A failure here returns the empty triple
            // ";;".
            json = new JSONObject();
            json.put("account", AppDataHelper.getInstance(context).getString("account", ""));
            json.put("host", host);
            json.put("bintype", bintype.equals("1")? true : false);
            byte[] bytes = RC4Utils.encryptData(json.toString().getBytes(),
            		Commons.getRC4Key(context));
            String result = Base64Utils.encode(bytes);
            data = Commons.getURLCode(result, "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
            sIsGettingCookie = false;
            return ";;";
        }
        
        StringBuilder urlBuilder = new StringBuilder();
        // forum_cookie_host is used as a prefix that already carries a query, because data is
        // joined to it with &; sid is appended as stored.
        urlBuilder.append(cookieHost).append("&data=").append(data)
                .append("&sid=").append(sid);
        String str = HttpHelper.doHttpGet(urlBuilder.toString());
        String cookie = null;
        String auth = null;
        String ip = null;
        // 解密
        byte[] temp = Base64Utils.decode(str);
        temp = RC4Utils.decryptData(temp, Commons.getRC4Key(context));
        if (temp != null) {
            try {
                String jsonString = new String(temp, "UTF-8");
                JSONObject resultJsonObject = new JSONObject(jsonString);
                int code = resultJsonObject.optInt("code");
                // Code 200 stores sid, auth_code and ip as "sid;auth;ip" and marks a forum user.
                // Code 201 clears the triple to ";;" and marks a visitor. Any other code leaves
                // storage unchanged.
                if (200 == code) {
                    cookie = resultJsonObject.optString("sid");
                    auth = resultJsonObject.optString("auth_code");
                    ip = resultJsonObject.optString("ip");
                    AppDataHelper
                            .getInstance(context)
                            .putString(
                                    "forum_cookie_auth_ip",
                                    cookie + ";" + auth + ";"
                                            + ip);
                    AppDataHelper.getInstance(context).putInt(
                            "forum_is_visitor", Constants.IS_FORUM_USER);
                } else if (201 == code) {
                    AppDataHelper.getInstance(context).putString("forum_cookie_auth_ip", ";;");
                    AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_VISTOR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sIsGettingCookie = false;
        // On 200 the return value matches what was stored. On 201 or any failure cookie stays null
        // and ";;" is returned.
        return cookie == null ? ";;" : cookie + ";" + auth + ";" + ip;
    }
    
    /**
     * 向论坛服务器上传头像
     * @param context
     * @param urlString
     * @param type
     */
    public static String postAvatar(Context context, String urlString, File file, Bitmap bitmap, int type) {
        String result = null;
        // Builds the same two cookies as doHttpWithCookieAndTry but makes a single upload attempt,
        // with no extra header and no cookie refresh, then pauses 100 ms before returning the
        // result.
        if (!Commons.verifyURL(urlString)) {
            result = null;
        } else {
            String cookiePre = AppDataHelper.getInstance(context).getString(
                    "forum_cookiepre", null);
            String spareCookieName = cookiePre + "saltkey=";
            String authCookieName = cookiePre + "auth=";

            String cookie = AppDataHelper.getInstance(context).getString(
                    "forum_cookie_auth_ip", "");
            String[] split = cookie.split(";");
            String spareCookie = "";
            String authCookie = "";
            String ip = "";
            if (split.length == 3) {
                spareCookie = spareCookieName
                        + Commons.getURLCode(split[0]);
                authCookie = authCookieName
                        + Commons.getURLCode(split[1]);
                ip = split[2];
            }
            cookie = spareCookie + ";" + authCookie;
            result = HttpHelper.doPostAvatarWithCookie(urlString, file, bitmap, cookie, ip);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * 获取消息列表
     */
    public static String noteListUrl(Context context, int page) {
        StringBuilder urlBuilder = new StringBuilder();
        // These builders get their prefix from ForumHelper.getHostUrl instead of reading
        // forum_host_url directly.
        urlBuilder.append(ForumHelper.getHostUrl(context)).append("version=163&charset=utf-8&module=mynotelist&page=")
        .append(page);
        return urlBuilder.toString();
    }
    
    /**
     * 获取新的圈友列表
     */
    public static String newFriendUrl(Context context, int page) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ForumHelper.getHostUrl(context)).
        append("version=163&charset=utf-8&module=mynotelist&view=interactive&type=friend&page=")
        .append(page);
        return urlBuilder.toString();
    }
    
    /**
     * 获取系统消息列表
     */
    public static String systemMsgUrl(Context context, int page) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ForumHelper.getHostUrl(context))
        .append("version=163&charset=utf-8&module=mynotelist&view=system&page=")
        .append(page);
        return urlBuilder.toString();
    }
    
    /**
     * 我的收藏
     */
    public static String myCollectUrl(Context context, int page) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ForumHelper.getHostUrl(context))
        .append("version=163&charset=utf-8&module=myfavthread&page=")
        .append(page);
        return urlBuilder.toString();
    }
    
    /**
     * 我的贴子
     */
    public static String myPostUrl(Context context) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ForumHelper.getHostUrl(context))
        .append("version=163&module=mythread&charset=utf-8&type=thread&page=%d");
        return urlBuilder.toString();
    }
    
    /**
     * 我的回复
     */
    public static String myReplyUrl(Context context) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ForumHelper.getHostUrl(context))
        .append("version=163&module=mythread&charset=utf-8&type=reply&page=%d");
        return urlBuilder.toString();
    }
    
    /**
     * 用户资料
     * @param friendUid 不大于0时为自己的资料
     */
    public static String profileUrl(Context context, int friendUid) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ForumHelper.getHostUrl(context)).append("version=163&charset=utf-8&module=profile");
        // A friendUid of 0 or below leaves out uid, which asks for the user's own profile.
        if (friendUid > 0)
            urlBuilder.append("&uid=").append(friendUid);
        return urlBuilder.toString();
    }
    
    /**
     * 用户帖子信息
     * @param friendUid
     * @param page
     */
    public static String friendPostUrl(Context context, int friendUid, int page) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ForumHelper.getHostUrl(context)).append("version=163&charset=utf-8&module=space_thread")
            .append("&uid=").append(friendUid)
            .append("&page=").append(page);
        return urlBuilder.toString();
    }
    
    /**
     * 删除收藏
     */
    public static String deleteCollectUrl(Context context, String favid, String formhash) {
        StringBuilder sb = new StringBuilder();
        // formhash and favid are appended as given; favid names the stored favourite to remove,
        // not the thread id.
        sb.append(ForumHelper.getHostUrl(context))
        .append("version=163&module=favthread&op=delete&deletesubmit=yes")
        .append("&formhash=").append(formhash)
        .append("&favid=").append(favid);
        return sb.toString();
    }
    
    /**
     * 搜索
     */
    public static String getSearchUrl(Context context, String srchtxt, String fidStr, int page) {
        StringBuilder urlBuilder = new StringBuilder();
        // Results are ordered by last post, newest first, 20 per page. srchtxt is appended as
        // given, and fidStr is appended verbatim at the end with no separator added.
        urlBuilder.append(ForumHelper.getHostUrl(context))
        .append("module=search&searchsubmit=yes&version=163&charset=utf-8&orderby=lastpost&ascdesc=desc")
        .append("&tpp=").append(SEARCH_POST_PER_PAGE)
        .append("&page=").append(page)
        .append("&srchtxt=").append(srchtxt)
        .append(fidStr);
        return urlBuilder.toString();
    }
    
    //-----------------------------------------------插件-------------------------------------------------
    /**
     * 签到
     */
    public static String getSigninUrl(Context context, String formHash) {
        StringBuilder sb = new StringBuilder();
        // Plugin calls use the bare host with an http scheme and plugin.php rather than the API
        // prefix; action=signin signs in, and querySigninUrl uses action=check to query the
        // sign-in status.
        sb.append("http://").append(ForumHelper.getHost(context))
        .append("/plugin.php?id=gsignin:mobile&action=signin&formhash=")
        .append(formHash);
        return sb.toString();
    }
    
    /**
     * 查询签到
     */
    public static String querySigninUrl(Context context, String formHash) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(ForumHelper.getHost(context))
        .append("/plugin.php?id=gsignin:mobile&action=check&formhash=")
        .append(formHash);
        return sb.toString();
    }
    
    public static String getUpLoadAvatarUrl(Context context){
    	StringBuilder sb = new StringBuilder();
    	sb.append(ForumHelper.getHostUrl(context)).
    	append("module=uploadavatar&version=163&charset=utf-8&mod=spacecp&ac=avatar");
    	
    	return sb.toString();
    }
    
    /**
     * 构造对应头像的url
     * @param uid
     */
    public static String makeAvatarUrl(Context context, int uid) {
        // Without middle, the size comes from the stored image preference.
        return makeAvatarUrl(context, uid, false);
    }
    
    /**
     * 构造对应头像的url
     * @param uid
     * @param middle
     */
    public static String makeAvatarUrl(Context context, int uid, boolean middle) {
        // Splits uid into decimal digits, least significant first; the do-while still yields one
        // digit, 0, for uid 0.
        List<Integer> array = new ArrayList<Integer>();
        int temp = uid;
        do{
            int num = temp%10;
            temp /= 10;
            array.add(num);
        } while (temp != 0);
        
        int size = array.size();
        // Pads to nine digits and reverses. Example: uid 12345 becomes 0,0,0,0,1,2,3,4,5, and the
        // loop below writes /000/01/23/45.
        for (int j = size; j < 9; ++j) {
            array.add(0);    
        }
        Collections.reverse(array);
        StringBuilder urlString = new StringBuilder();
        String avatarPrefix = AppDataHelper.getInstance(context).getString("forum_avatar_prefix", null);
        // A stored forum_avatar_prefix takes priority. Otherwise forum_avatar_flag gives uc.<flag>
        // with AVATAR_URL_PREFIX, or, when the flag is empty or -1, the forum host with
        // AVATAR_URL_PREFIX_DEFAULT.
        if(avatarPrefix != null) {
            urlString.append("http://").append(avatarPrefix).append("/data/avatar");
        } else {
            String flag = AppDataHelper.getInstance(context).getString("forum_avatar_flag", "");
            if ( flag.equals("-1") || flag.length() <= 0) {
                //获取失败 或论坛地址是所有游戏共用的地址
                urlString.append("http://").append(ForumHelper.getHost(context)).append(AVATAR_URL_PREFIX_DEFAULT);
            } else {
                //动态配置域名
                urlString.append("http://uc.").append(flag).append(AVATAR_URL_PREFIX);
            }
        }
        for (int i = 0; i < array.size(); ++i) {
            // Slashes before indexes 0, 3, 5 and 7 group the nine digits as 3-2-2-2.
            if (i == 0 || i == 3 || i == 5 || i == 7) {
                urlString.append("/");
            }
            urlString.append(array.get(i)); 
        }
        if (middle) {
            urlString.append(MIDDLE_AVATAR_URL_TAIL);
        } else {
            // The stored preference picks the size: WIFI_ONLY, also the default when unset, uses
            // the middle image on Wi-Fi and the small one on other networks; BIG and SMALL force
            // their size.
            int imageType = AppDataHelper.getInstance(context).getInt("forum_image_types", Constants.FORUM_BIG_IMAGE_WIFI_ONLY);
            switch(imageType) {
            case Constants.FORUM_BIG_IMAGE_WIFI_ONLY:
            {
        		if(NetWorkHelper.NETWORK_WIFI == NetWorkHelper.getNetworkType(context)){
        			urlString.append(MIDDLE_AVATAR_URL_TAIL);
        		}else{
        			urlString.append(SMALL_AVATAR_URL_TAIL);
        		}
            }
            	break;
            case Constants.FORUM_BIG_IMAGE:
                urlString.append(MIDDLE_AVATAR_URL_TAIL);
                break;
            case Constants.FORUM_SMALL_IMAGE:
                urlString.append(SMALL_AVATAR_URL_TAIL);
                break;
            default:
                break;
            }
        }
        return urlString.toString();
    }
    
    /**
     * 生成请求积分的url
     */
    public static String extcreditsUrl(Context context, int extcreditId, int changeValue) {
        String sid = AppDataHelper.getInstance(context).getString("sid", "");
        String host = AppDataHelper.getInstance(context).getString("forum_host", null);
        
        String data = null;
        try {
            // The host, extcredit_id and change_value payload is encrypted and encoded as in
            // getCookieAndIp. forum_extcredits_url is used as a prefix, with data= appended
            // directly and sid after it.
            JSONObject json = new JSONObject();
            json.put("host", host);
            json.put("extcredit_id", extcreditId);
            json.put("change_value", changeValue);
            byte[] bytes = RC4Utils.encryptData(json.toString().getBytes(),
            		Commons.getRC4Key(context));
            String resultStr = Base64Utils.encode(bytes);
            data = Commons.getURLCode(resultStr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_extcredits_url", "");
        sb.append(hostUrl).append("data=").append(data).append("&sid=").append(sid);
        
        return sb.toString();
    }

    /**
     * 进入个人中心界面
     * @param context
     * @param uid
     * @param name
     * @param icon
     */
    public static void goToUserCenter(Activity context,int uid,String name,String icon){
    	// The stored value is split on #, and its second part is taken as the logged-in uid; if
    	// nothing is stored or there is no #, nothing is opened.
    	String uid_spare = AppDataHelper.getInstance(context).getString("forum_logined_user_uid", null);
    	if(uid_spare!=null){
        	String[] split_uid = uid_spare.split("#");
        	if(split_uid!=null && split_uid.length>1){
        		String mine_uid = split_uid[1];
        		// type 1 opens the page as the user's own and 2 as another user's; a stored uid
        		// that is not numeric keeps 2.
        		int type = 2;
        		try {
					if(mine_uid!=null && Integer.parseInt(mine_uid)==uid){
						type = 1;
					}		
				} catch (NumberFormatException e) {
				}
				Intent intent = new Intent(context,ForumUserDetailActivityX32.class);
				intent.putExtra("type", type);
				intent.putExtra("uid", uid);
				intent.putExtra("username",name);
				intent.putExtra("avatarurl", icon);
				context.startActivity(intent);
        	}
    	}
    }
    
    /**
     * 解析版块列表
     * @param httpResult
     * @param section_list
     */
    public static boolean getSectionList(Context context,String httpResult, List<ForumInfo> section_list) {
        // Fills section_list from a forum response and returns true; it returns false for null
        // input or a JSON error. Entries are deduplicated by name. A name found anywhere inside
        // forum_hide_sections is hidden, because the stored value is matched with contains.
        if(httpResult != null) {
            try {
                String hideSection = AppDataHelper.getInstance(context).getString("forum_hide_sections", null); 
                boolean isMGame = ForumHelper.isMGame(context);//手游有单个圈子
                JSONObject jObject = new JSONObject(httpResult);
                JSONObject variablesObj = jObject.getJSONObject("Variables");
                if(isMGame) {
                    // Mobile-game mode reads one flat sublist; the list is cleared only after
                    // sublist has been found, so a missing sublist leaves it unchanged.
                    JSONArray allforumArray = variablesObj.getJSONArray("sublist");
                    section_list.clear();

                    for (int i = 0; i < allforumArray.length(); i++) {
                        ForumInfo info = infoFromJson(allforumArray.getJSONObject(i));
                        boolean result = (hideSection == null || !hideSection.contains(info.name));//隐藏的板块不添加
                        if (result) {
                            for (int j = 0; j < section_list.size(); j++) {
                                if (info.name.equals(section_list.get(j).name)) {
                                    result = false;
                                    break;
                                }
                            }
                        }
                        if (result) {
                            section_list.add(info);
                        }       
                    }
                } else {
                    //分类
                    List<String> fidList = new ArrayList<String>();
                    // The first pass collects section ids in catlist order, and this order decides
                    // the output order.
                    JSONArray array = variablesObj.getJSONArray("catlist");
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject v = array.getJSONObject(j);
                        JSONArray v1 = v.optJSONArray("forums");
                        if(v1 != null) {
                            for (int i = 0; i < v1.length(); i++) {
                                fidList.add(v1.getString(i));
                            }
                        }   
                    }
                    //圈子列表 
                    JSONArray allforumArray = variablesObj.getJSONArray("forumlist");
                    // The second pass maps each forum's fid to that forum, included only when it
                    // has posts, followed by all of its sub-forums.
                    SparseArray<ArrayList<ForumInfo>> infoList = new SparseArray<ArrayList<ForumInfo>>();
                    for (int i = 0; i < allforumArray.length(); i++) {
                        JSONObject obj  = allforumArray.getJSONObject(i);
                        ForumInfo info = infoFromJson(obj);
                        JSONArray sublistArray = obj.optJSONArray("sublist");
                        //根据fid存储 包含自己&本地没有，版块(热块)
                        ArrayList<ForumInfo> subInfoList = new ArrayList<ForumInfo>();
                        if (info.posts > 0) {
                            subInfoList.add(info);
                        }
                        if(sublistArray != null && sublistArray.length() > 0) {
                            for (int i2 = 0; i2 < sublistArray.length(); i2++) {
                                ForumInfo subInfo = infoFromJson(sublistArray.getJSONObject(i2));
                                subInfoList.add(subInfo);
                            }
                        }
                        infoList.put(info.fid, subInfoList); 
                    }
                    
                    //结构分类
                    section_list.clear();
                    // The third pass walks the catlist ids; a non-numeric id is looked up as fid
                    // 0, and ids with no forumlist entry are skipped. Example: catlist forums
                    // [2,7], where forum 7 has posts and a sub-forum 9, gives forum 2's entries,
                    // then 7, then 9.
                    for (int i = 0; i < fidList.size(); i++) {
                        int fid;
                        String fidV = fidList.get(i);
                        try {
                           fid = Integer.parseInt(fidV);
                        } catch (NumberFormatException e) {
                           fid = 0;
                        } 
                         ArrayList<ForumInfo>  infoArray = infoList.get(fid);
                         if (infoArray == null) {
                             continue;
                         }
                         for (int j = 0; j < infoArray.size(); j++) {
                            Log.i(TAG, infoArray.get(j).name);
                            int k = 0;
                            for (; k < section_list.size(); k++) {
                                if (infoArray.get(j).name.equals(section_list.get(k).name)){                                 
                                    break;
                                }
                            }
                            //查找是否隐藏的板块 0.不存在则增加
                            boolean result = (hideSection == null || !hideSection.contains(infoArray.get(j).name));
                            // An entry is added only if it is not hidden and no earlier entry has
                            // the same name.
                            if (result && k == section_list.size()) {
                                section_list.add(infoArray.get(j));
                            }
                           
                        }     
                    }
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * 数据转化
     * @param item
     */
    private static ForumInfo infoFromJson(JSONObject item) {
        // A missing fid, name or threads stops filling at that point and the partly filled info is
        // returned. posts and todayposts are parsed from strings; a bad posts value leaves both
        // counts unset, and a bad todayposts leaves only that count unset.
        ForumInfo info = new ForumInfo();
        try {
            info.fid = item.getInt("fid");
            info.name = item.getString("name");
            //处理
            info.name = ForumHelper.handleSectionName(info.name);
            info.threads = item.getString("threads");
            try {
                info.posts = Integer.parseInt(item.getString("posts"));
                info.todayposts = Integer.parseInt(item.getString("todayposts"));
            } catch (NumberFormatException e) {
               //无法解析时不处理
            }
            info.description = item.optString("description");
            info.icon = item.optString("icon");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

	public static String getData(Context context,String uri,int type){
    	String data = null;
    	// Logged-in users go through the cookie and retry path with the given type; everyone else
    	// gets a plain GET, whatever type is.
    	if(AppDataHelper.getInstance(context).getBoolean("isLogin", false)){
			data = ForumUrlHelperX32.doHttpWithCookieAndTry(context, uri, null, type);
    	}else{
    		data = HttpHelper.doHttpGet(uri);
    	}
    	return data;
    }
    /**
     * webview加载url时给其设置cookies
     * @param context
     * @param uri
     */
    public static void setCookies(Context context, String uri){
        String cookiePre = AppDataHelper.getInstance(context).getString("forum_cookiepre", null);
        String spareCookieName = cookiePre + "saltkey=";
        String authCookieName = cookiePre + "auth=";

        String cookie = AppDataHelper.getInstance(context).getString("forum_cookie_auth_ip", "");
        // Without exactly three stored parts, both cookie strings stay empty and are set that way.
        String[] split = cookie.split(";");
        String spareCookie = "";
        String authCookie = "";
        if(split.length == 3) {
            spareCookie = spareCookieName + Commons.getURLCode(split[0]);
            authCookie = authCookieName + Commons.getURLCode(split[1]);
        }
        
        // createInstance has to run before CookieSyncManager.getInstance. All WebView cookies are
        // removed before the two forum cookies are set for uri, and sync writes them out.
        CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        cookieManager.setCookie(uri,spareCookie);
        cookieManager.setCookie(uri,authCookie);
        CookieSyncManager.getInstance().sync();
    }
    
    /**
     * 有图片时 标志
     * @param context
     * @param str
     */
    public static SpannableStringBuilder setImageFlag(Context context, String str) {
        // The picture marker is shrunk by 2 px in each direction and spans the first 10 of the 11
        // spaces; the HTML-parsed subject follows after one more space.
        Drawable drawable = context.getResources().getDrawable(R.drawable.forum_post_pic_inset);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() - 2, drawable.getIntrinsicHeight() - 2);
        ImageSpan span = new ImageSpan(drawable);
        String end = "           ";
        SpannableString endSpan = new SpannableString(end);
        endSpan.setSpan(span, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString subjectSpan = new SpannableString(" " + Html.fromHtml(str));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(endSpan).append(subjectSpan);
        return builder;
    }

    /**
     * 处理接口返回msg重新赋值
     * @param httpResult
     * @param list
     */
    public static int handleMsgX32(String httpResult,List<ForumMessageItemX32> list) {
        // Returns the number of items whose newnew parses to 1. Items go into a scratch list
        // first. list is replaced only when something is unread or list is empty, so an all-read
        // response does not overwrite a list already shown, and a null list is only counted. After
        // a JSON error, the items parsed so far are still counted and may be copied.
        int countNumber = 0;
        List<ForumMessageItemX32> spareList = new ArrayList<ForumMessageItemX32>();
        try {
            JSONObject jObject = new JSONObject(httpResult);
            JSONObject variables = jObject.getJSONObject("Variables");
            JSONArray list1 = variables.getJSONArray("list");
            ForumMessageItemX32 itemSpare;
            for (int i = 0; i < list1.length(); i++) {
                itemSpare = new ForumMessageItemX32(list1.getJSONObject(i));
                try {
                    if (1 == Integer.parseInt(itemSpare.newnew)) {//未读状态
                        countNumber += 1; 
                    }   
                } catch (NumberFormatException e) {
                   
                }        
                spareList.add(itemSpare);
            } 
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(list != null && (countNumber > 0 || list.size() == 0)) {
            list.clear();
            for (ForumMessageItemX32 msgItem : spareList) {
                list.add(msgItem);
            }
        }
        return countNumber;
    }
    
    /**
     * 获取消息列表
     * @param context
     * @param countNumber1 数量
     * @param countNumber2
     */
    public static ForumMsgCount getPmlist(Context context,int countNumber1,int countNumber2,int countNumber3,
    		List<ForumMessageItemX32> list) {
            // Fetches page 1 of notes, system messages and new friends, in that order. Each fresh
            // count replaces the passed-in one only when it is positive, so a failed or all-read
            // fetch keeps the caller's value. Only the note list fills list.
            String noteListUrl = noteListUrl(context, 1);
            String httpResult1 = doHttpWithCookieAndTry(context, noteListUrl, null, HTTP_GET);
            String httpResult2 = null;
            String httpResult3 = null;
            int num;
            if(httpResult1 != null) {
                num = handleMsgX32(httpResult1, list);
                if(num > 0) {
                    countNumber1 = num;
                } else {
                    // A response with nothing unread is dropped, so it is not cached below.
                    httpResult1 = null;
                }
            }
            noteListUrl = systemMsgUrl(context, 1);
            httpResult2 = doHttpWithCookieAndTry(context, noteListUrl, null, HTTP_GET);
            if(httpResult2 != null) {
                num = handleMsgX32(httpResult2, null);
                if(num > 0) {
                    countNumber2 = num;
                } else {
                    httpResult2 = null;
                }
            }
            noteListUrl = newFriendUrl(context, 1);
            httpResult3 = doHttpWithCookieAndTry(context, noteListUrl, null, HTTP_GET);
            if(httpResult3 != null) {
                num = handleMsgX32(httpResult3, null);
                if(num > 0) {
                    countNumber3 = num;
                } else {
                    httpResult3 = null;
                }
            }
            
            ForumMsgCount msgCount = new ForumMsgCount();
            msgCount.count1 = countNumber1;
            msgCount.count2 = countNumber2;
            msgCount.count3 = countNumber3;
            // The kept responses are cached only if at least one remains.
            if(httpResult1 != null || httpResult2 != null || httpResult3 != null) {
                ForumHelper.saveForumMsg(context, httpResult1, httpResult2, httpResult3);
            }
            return msgCount;
    }
    
    /**
     * Rebuilds the counts from the responses getPmlist cached under note, system and friend. Only
     * the note entry fills list, and a missing entry leaves its count as newly constructed.
     */
    public static ForumMsgCount getPmlistFromDb(Context context,List<ForumMessageItemX32> list) {
            ForumMsgCount msgCount = new ForumMsgCount();
            Map<String, String> httpResults = ForumHelper.queryForumMsg(context);
            if(null != httpResults) {
                String httpResult1 = httpResults.get("note");
                if(httpResult1 != null) {
                    msgCount.count1 = handleMsgX32(httpResult1, list);  
                }
                String httpResult2 = httpResults.get("system");
                if(httpResult2 != null) {
                    msgCount.count2 = handleMsgX32(httpResult2, null);  
                }
                String httpResult3 = httpResults.get("friend");
                if(httpResult3 != null) {
                    msgCount.count3 = handleMsgX32(httpResult3, null);  
                }
            }
            return msgCount;
    }
}
