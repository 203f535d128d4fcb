/*
 * Builds request addresses for a forum's mobile API, sends cookie-carrying HTTP requests to them,
 * and turns the JSON replies into board lists, unread-message counts and titles with icons. Most
 * address builders take the base from AppDataHelper under forum_host_url, or from ForumHelper, and
 * append a fixed query string, so that stored base must already end where a parameter can start.
 * doHttpWithCookieAndTry is the main request path: it retries, stores each parsed reply's notice
 * block in the shared static sForumNoticeX32, and renews cookies once when CookiesConfig asks for
 * it. getPmlist fetches three message lists through that path, counts unread items with
 * handleMsgX32, saves the replies through ForumHelper and copies the notice count into app data,
 * while getPmlistFromDb rebuilds the same counts from the saved replies.
 */
package com.netease.gameforums.util;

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

import com.netease.gameforums.R;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.model.ForumInfo;
import com.netease.gameforums.model.ForumMessageItemX32;
import com.netease.gameforums.model.ForumMsgCount;
import com.netease.gameforums.model.ForumNoticeX32;
import com.netease.gameforums.ui.activity.ForumUserDetailActivityX32;
import com.netease.gameforums.ui.fragment.MenuRightFragment;
import com.netease.gameforums.ui.widget.CustomImageSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumUrlHelperX32 {
	
	/**
	 * Sent as ppp by postListUrl, so each page of a thread's replies asks for this many posts.
	 */
	public static final int POSTS_PER_PAGE = 20;
	
	/**
	 * Sent as tpp by threadListUrl and threadDigestListUrl.
	 */
	public static final int THREADS_PER_PAGE = 30;
	
	/**
	 * Sent as tpp by getSearchUrl.
	 */
	public static final int SEARCH_POST_PER_PAGE = 20;
	
	/**
	 * Request kinds for doHttpWithCookieAndTry; any value other than HTTP_GET is sent there as a
	 * POST.
	 */
	public static final int HTTP_GET = 0;
	
	public static final int HTTP_POST = 1;	

	/**
	 * uc_server中avatar的前缀
	 * 为了比较方便，程序中暂时将根地址按重要程度分为了三类，从上到下排列
	 */
	public static final String AVATAR_URL_PREFIX = ".netease.com/data/avatar";
    /**
     * makeAvatarUrl puts this after the current forum host when no avatar prefix is stored and
     * forum_avatar_flag is empty or -1.
     */
    public static final String AVATAR_URL_PREFIX_DEFAULT = "/uc_server/data/avatar";
    /**
     * makeAvatarUrl puts this after the host stored under forum_avatar_prefix.
     */
    public static final String AVATAR_URL_PREFIX_OTHER = "/data/avatar";
    /**
     * Endings appended after the digit path; makeAvatarUrl picks one from isBig, the image-quality
     * setting and the network type.
     */
    public static final String SMALL_AVATAR_URL_TAIL = "_avatar_small.jpg"; 
    public static final String MIDDLE_AVATAR_URL_TAIL = "_avatar_middle.jpg";  
    
    private static String TAG = ForumUrlHelperX32.class.getSimpleName();
	
	/**
	 * Shared, mutable notice data: saveMessageCount replaces it whenever a reply carries
	 * Variables.notice, and getPmlist reads its newPrompt after fetching, so it keeps the last
	 * notice block seen until a later reply brings a new one.
	 */
	public static ForumNoticeX32 sForumNoticeX32 = new ForumNoticeX32();
	
	/**
	 * 得到论坛首页的URL
	 * 论坛首页是接口为module=forumindex
	 */
	public static String forumIndexUrl(Context context) {
		// The stored base is used directly as the prefix of the query, so it must end where a
		// parameter can start; if nothing is stored, StringBuilder writes the text null.
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder idxUrl = new StringBuilder();
		// In single-game mode the index is the forumdisplay list of the stored game fid, 0 when
		// none is stored, not the forumindex module.
		if (ForumHelper.isMGame(context)) {
			int mainFid = AppDataHelper.getInstance(context).getInt("forum_game_fid", 0);
			idxUrl.append(url).append("module=forumdisplay&version=163&charset=utf-8&fid=").append(mainFid);
		} else {
			idxUrl.append(url).append("module=forumindex&version=163&charset=utf-8");
		}
		return idxUrl.toString();
	}
	
	/**
	 * 板块帖子列表的URL
	 * 板块帖子列表接口为module=forumdisplay
	 * @param context
	 * @param fid :板块id
	 * @return
	 */
	public static String threadListUrl(Context context, int fid) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);   //得到当前大区地址
		StringBuilder listUrl = new StringBuilder();
		listUrl.append(url)
			.append("module=forumdisplay&version=163&charset=utf-8") //拼接url
			.append("&fid=").append(fid)
			.append("&tpp=").append(THREADS_PER_PAGE);  //每页展示的贴子数
		int readPostMode = AppDataHelper.getInstance(context).getInt("forum_read_post_mode", MenuRightFragment.READ_MODE_REPLY);  //查看当前贴子模式（纯新，还是全部）
		if (MenuRightFragment.READ_MODE_POST == readPostMode) {  //如果是纯新模式，改变orderby值
			listUrl.append("&orderby=dateline");
		}
		// The address ends with an empty page value, so callers append the number, e.g. the result
		// plus 2 asks for page 2.
		listUrl.append("&page=");
		return listUrl.toString();
	}
	
	/**
	 * 精华帖子列表的URL
	 * 精华帖子列表接口为module=forumdisplay
	 * @param context
	 * @param fid :板块id
	 * @return
	 */
	public static String threadDigestListUrl(Context context, int fid) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder listUrl = new StringBuilder();
		// Same as threadListUrl with the digest filter added, so only digest threads are listed;
		// the order switch and the trailing page= work the same way.
		listUrl.append(url)
			.append("module=forumdisplay&version=163&charset=utf-8&filter=digest&&digest=1")
			.append("&fid=").append(fid)
			.append("&tpp=").append(THREADS_PER_PAGE);
		int readPostMode = AppDataHelper.getInstance(context).getInt("forum_read_post_mode", MenuRightFragment.READ_MODE_REPLY);  //查看当前贴子模式（纯新，还是全部）
		if (MenuRightFragment.READ_MODE_POST == readPostMode) {  //如果是纯新模式，改变orderby值
			listUrl.append("&orderby=dateline");
		}
		listUrl.append("&page=");
		return listUrl.toString();
	}
	
	/**
	 * 帖子详情列表的URL
	 * 帖子详情列表接口为module=viewthread
	 * @param context
	 * @param tid  :帖子id
	 * @param page  :评论的页数
	 * @return
	 */
	public static String postListUrl(Context context, int tid, int page, String authorId) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder listUrl = new StringBuilder();
		listUrl.append(url)
			.append("module=viewthread&version=163&charset=utf-8")
			.append("&tid=").append(tid)
			.append("&page=").append(page)
			.append("&ppp=").append(POSTS_PER_PAGE)
			.append("&fromapp=1");
		// A null authorId leaves out the filter and lists every author's posts; otherwise only
		// that author's posts are asked for.
		if (authorId != null) {
			listUrl.append("&authorid=").append(authorId);
		}
		listUrl.append("&refer_site=app");
		return listUrl.toString();
	}
	
	/**
	 * 评论详情列表的URL
	 * 评论详情列表接口为module=commentmore
	 * @param context
	 * @param tid :帖子的id
	 * @param page :评论的页数
	 * @param pid :帖子回复的id
	 * @return
	 */
	public static String commentListUrl(Context context, int tid, int pid, int page) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder listUrl = new StringBuilder();
		// Note the argument order is tid, pid, page, and the parameters are appended in that
		// order.
		listUrl.append(url)
			.append("module=commentmore&version=163&charset=utf-8")
			.append("&tid=").append(tid)
			.append("&pid=").append(pid)
			.append("&page=").append(page);
		return listUrl.toString();
	}
	
	/**
	 * Address of the new-thread form for board fid; no thread id or page is attached.
	 */
	public static String postThreadFormUrl(Context context, int fid) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder formUrl = new StringBuilder();
		formUrl.append(url).append("version=163&module=newthread&charset=utf-8")
			.append("&fid=").append(fid);
		return formUrl.toString();
	}
	
	/**
	 * The reply form address carries both the board fid and the thread tid.
	 */
	public static String sendReplyFormUrl(Context context, int fid, int tid) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder formUrl = new StringBuilder();
		formUrl.append(url).append("version=163&module=sendreply&charset=utf-8")
			.append("&fid=").append(fid)
			.append("&tid=").append(tid);
		return formUrl.toString();
	}
	
	/**
	 * Asks the secure module for a security-code hash of type post.
	 */
	public static String securityCodeHashUrl(Context context) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder hashUrl = new StringBuilder();
		hashUrl.append(url).append("version=163&charset=utf-8&module=secure&type=post");
		return hashUrl.toString();
	}
	
	/**
	 * 站内信列表接口为module=mypm
	 * @param context
	 * @param page :站内信的主题页数
	 * @return
	 */
	public static String chatListUrl(Context context, int page) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder listUrl = new StringBuilder();
		listUrl.append(url)
		.append("module=mypm&version=163&charset=utf-8")
		.append("&page=").append(page);
		return listUrl.toString();
	}
	
	/**
	 * 站内信详情列表接口为module=mypm
	 * @param context
	 * @param toUid :接收信息的用户id
	 * @param page ： 站内信的页数
	 * @return
	 */
	public static String chatDetailUrl(Context context, String toUid, int page) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder listUrl = new StringBuilder();
		// subop=view selects the conversation with toUid, which is appended as given.
		listUrl.append(url).append("version=163&charset=utf-8&module=mypm&subop=view")
				.append("&touid=").append(toUid)
				.append("&page=").append(page);
		return listUrl.toString();
	}
	
	/**
	 * 收藏帖子接口module=favthread
	 * @param context
	 * @param tid :  被收藏的帖子id 
	 * @param formhash :  hash字段（接口post接口有数据）
	 * @return
	 */
	public static String collectThreadUrl(Context context, int tid, String formhash) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder detailUrl = new StringBuilder();
		// The thread id goes in the id parameter; formhash is appended as given, so a null
		// formhash becomes the text null.
		detailUrl.append(url).append("module=favthread&version=163&charset=utf-8")
				.append("&id=").append(tid)
				.append("&formhash=").append(formhash);		
				return detailUrl.toString();
	}
	
	public static String shareThreadUrl(Context context, int tid) {
		// Uses the bare host stored under forum_host, not forum_host_url, to build a web page
		// address for the thread with mobile=2.
		String host = AppDataHelper.getInstance(context).getString("forum_host", null);
		StringBuilder detailUrl = new StringBuilder();
		detailUrl.append("http://").append(host).append("/forum.php?mod=viewthread&mobile=2&tid=").append(tid);
		return detailUrl.toString();
	}
	
	public static String deleteMessageUrl(Context context, String uid, String formHash) {
		String url = AppDataHelper.getInstance(context).getString("forum_host_url", null);
		StringBuilder listUrl = new StringBuilder();
		// The uid goes in the array-style parameter deletepm_deluid[], written with plain
		// brackets, and the formhash follows it.
		listUrl.append(url).append("version=163&charset=utf-8&module=delpm&deletesubmit=1")
					.append("&deletepm_deluid[]=").append(uid)
					.append("&formhash=").append(formHash);
		return listUrl.toString();
	}
	
	/**
	 * 因为在访问时，会出现COOKIE值存在，但是COOKIE过期的情况，所以在访问某个url时，如果返回的数据
	 * 表明COOKIE需要刷新，采取重新获取COOKIE，然后再重新请求url
	 * @param context
	 * @param url
	 * @param param
	 * @param cookie
	 * @param httpType
	 * @return
	 * @see HttpHelper
	 */
	public static String doHttpWithCookieAndTry(Context context, String url, String param, 
			String cookie, int httpType) {
		
		// Returns null before any network work when Commons.verifyURL rejects the url.
		if (!Commons.verifyURL(url)) return null;
		CookiesConfig.CookieData cookieData = CookiesConfig.getCookies(context);
		// Extra cookie text from the caller is joined after the stored cookie with a semicolon,
		// e.g. stored a=1 plus extra b=2 gives a=1;b=2.
		String tempCookie = cookieData.cookie;
		if (cookie != null) {
			tempCookie = tempCookie+";"+cookie;
		}
		
		// make an http request up to two times in order to avoid error as far as possible
		String jsonStr = null;
		// Each branch tries at most twice with a 100 ms pause between; a null from HttpHelper
		// counts as a failure, and two failures leave jsonStr null, which is returned as is.
		if (httpType == HTTP_GET) {
			for (int i = 0; i < 2; i++) {
				jsonStr = HttpHelper.doHttpGetWithCookie(url, tempCookie, cookieData.ip);
				if (jsonStr != null) {
					break;   //一旦得到数据就停止执行下面的代码
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt during the pause is only printed, and the next attempt still
					// runs.
					e.printStackTrace();
				}
			}
		} else {
			for (int i = 0; i < 2; i++) {
				jsonStr = HttpHelper.doHttpPostWithCookie(url, param, tempCookie, cookieData.ip);  //得到的是一个jsonString
				if (jsonStr != null) {
					break;   //一旦得到数据就停止执行下面的代码
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
			
		if (jsonStr != null) {
			// The loop body runs once: after a cookie renewal the continue just ends the loop, so
			// the second reply is returned without being read for notices or checked for expiry
			// again.
			for (int i = 0; i < 1; i++) {
				try {
					// A reply that is not a JSON object throws here; the catch prints it and the
					// raw text is still returned.
					JSONObject json = new JSONObject(jsonStr);
					// Notice data is taken from every parsed reply before the cookie check, so
					// sForumNoticeX32 follows the latest request.
					saveMessageCount(context,json);
					boolean isNeedRenewCookies = CookiesConfig.needRefreshCookies(context, json);  //判断COOKIE是否过期
					if (isNeedRenewCookies) {
						// Fresh cookies replace the old ones, and the caller's extra cookie is
						// joined on again the same way as above.
						cookieData = CookiesConfig.getNetWorkCookieData(context);  //访问新的COOKIE，刷新
						tempCookie = cookieData.cookie;
						if (cookie != null) {
							tempCookie = tempCookie+";"+cookie;
						}
						//判断获取到新的COOKIE，访问该条URL;如果没有新的COOKIE值就不访问
						if (cookieData.sid.length() > "saltkey=".length() && cookieData.auth.length() > "auth=".length()) {
							if (httpType == HTTP_GET) {
								jsonStr = HttpHelper.doHttpGetWithCookie(url, tempCookie,cookieData.ip);
							} else {
								jsonStr = HttpHelper.doHttpPostWithCookie(url, param, tempCookie,cookieData.ip);
							}
						}
						continue;
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
		return jsonStr;
	}
	
	/**
	 * Replaces sForumNoticeX32 only when the reply has Variables.notice; replies without it leave
	 * the previous notice in place.
	 */
	public static void saveMessageCount(Context context, JSONObject json){
		if(json != null){
			JSONObject variable = json.optJSONObject("Variables");
			if(variable!=null){
				JSONObject newMessageCount = variable.optJSONObject("notice");
				if(newMessageCount!=null){
					LogHelper.i("newMessageCount", newMessageCount.toString()); 
					sForumNoticeX32 = new ForumNoticeX32(newMessageCount);
				}
			}
		}
	}
	
	/**
	 * Shortcut with no extra cookie text.
	 */
	public static String doHttpWithCookieAndTry(Context context, String url, String param, int httpType) {
		
		return doHttpWithCookieAndTry(context, url, param, null, httpType);
	}
	
	public static String doHttpWithNewCookie(Context context, String url, String param, int httpType) {
		//加载新的COOKIE，刷新
		CookiesConfig.getNetWorkCookieData(context);
		// The network cookie fetch just above has its return value ignored; this call reads
		// cookies through CookiesConfig.getCookies as usual.
		return doHttpWithCookieAndTry(context, url, param, httpType);
	}
	
	/**
	 * 论坛上传头像的接口为module=uploadavatar
	 * @param context
	 * @param url : 
	 * @param imgFile :图片路径
	 * @param bitmap ： 图片
	 * @param httpType : post和get方式
	 * @return
	 */
	public static String postAvatar(Context context, String url, File imgFile, Bitmap bitmap, int httpType) {
		
		// One attempt only: unlike doHttpWithCookieAndTry there is no retry, no cookie renewal and
		// no notice update.
		if (!Commons.verifyURL(url)) return null;
		CookiesConfig.CookieData cookieData = CookiesConfig.getCookies(context);  
		
		String jsonStr = HttpHelper.doPostAvatarWithCookie(url, imgFile, bitmap, cookieData.cookie, cookieData.ip);
		
		return jsonStr;
	}
	
	/**
	 * 论坛上传个人简介
	 * @param context
	 * @param url : 
	 * @param selfIntroduction :个人简介
	 * @param privacy : 隐私设置
	 * @param httpType : post和get方式
	 * @return
	 */
	public static String postSelfIntroduction(Context context, String url, String selfIntroduction, String privacy,int httpType) {
		
		// Same one-attempt pattern as postAvatar, sending the introduction text and the privacy
		// value.
		if (!Commons.verifyURL(url)) return null;
		CookiesConfig.CookieData cookieData = CookiesConfig.getCookies(context);  
		
		String jsonStr = HttpHelper.doPostSelfIntroductionWithCookie(url, selfIntroduction, privacy, cookieData.cookie, cookieData.ip);
		
		return jsonStr;
	}
	
	/**
	 * Page of the user's notes; getPmlist asks for page 1 and counts its unread items with
	 * handleMsgX32.
	 */
	public static String noteListUrl(Context context,int page) {
		StringBuilder detailUrl = new StringBuilder();
		detailUrl.append(ForumHelper.getHostUrl(context))
				.append("version=163&charset=utf-8&module=mynotelist")
				.append("&page=").append(page);
		return detailUrl.toString();
	}
	
	/**
	 * Friend-type interactive notes, counted as the third count in getPmlist.
	 */
	public static String newFriendUrl(Context context, int page) {
		StringBuilder detailUrl = new StringBuilder();
		detailUrl.append(ForumHelper.getHostUrl(context))
		.append("version=163&charset=utf-8&module=mynotelist&view=interactive&type=friend")
		.append("&page=").append(page);
		return detailUrl.toString();
	}
	
	/**
	 * System notes, counted as the second count in getPmlist.
	 */
	public static String systemMsgUrl(Context context, int page) {
		StringBuilder detailUrl = new StringBuilder();
		detailUrl.append(ForumHelper.getHostUrl(context))
		.append("version=163&charset=utf-8&module=mynotelist&view=system")
		.append("&page=").append(page);
		return detailUrl.toString();
	}
	
	public static String myCollectUrl(Context context, int page) {
		StringBuilder detailUrl = new StringBuilder();
		detailUrl.append(ForumHelper.getHostUrl(context))
		.append("version=163&charset=utf-8&module=myfavthread&page=")
		.append(page);
		return detailUrl.toString();
	}
	
	public static String myPostUrl(Context context) {
		StringBuilder detailUrl = new StringBuilder();
		// The address ends in a %d placeholder, so callers must fill in the page with
		// String.format rather than appending it.
		detailUrl.append(ForumHelper.getHostUrl(context))
		.append("version=163&module=mythread&charset=utf-8&type=thread&page=%d");
		return detailUrl.toString();
	}
	
	public static String myReplyUrl(Context context) {
		StringBuilder detailUrl = new StringBuilder();
		// Same placeholder as myPostUrl, with type=reply.
		detailUrl.append(ForumHelper.getHostUrl(context))
		.append("version=163&module=mythread&charset=utf-8&type=reply&page=%d");
		return detailUrl.toString();
	}
	
	public static String profileUrl(Context context, int fuid) {
		StringBuilder detailUrl = new StringBuilder();
		detailUrl.append(ForumHelper.getHostUrl(context))
		.append("version=163&charset=utf-8&module=profile");
		// With fuid 0 or below no uid is sent, so the profile request carries no user id.
		if (fuid > 0) {
			detailUrl.append("&uid=").append(fuid);
		}
		return detailUrl.toString();
	}
	
	public static String friendPostUrl(Context context, int fuid, int page) {
		StringBuilder detailUrl = new StringBuilder();
		detailUrl.append(ForumHelper.getHostUrl(context))
		.append("version=163&charset=utf-8&module=space_thread").append("&uid=")
		.append(fuid).append("&page=")
		.append(page);
		return detailUrl.toString();
	}
	
	public static String deleteCollectUrl(Context context, String favid, String formhash){
		StringBuilder detailUrl = new StringBuilder();
		// The favorite is removed by favid, not by thread id, with deletesubmit=yes and the
		// formhash in the same query.
		detailUrl.append(ForumHelper.getHostUrl(context))
			.append("version=163&module=favthread&op=delete")
			.append("&deletesubmit=yes")
			.append("&formhash=").append(formhash)
			.append("&favid=").append(favid);
		return detailUrl.toString();
		
	}
	
	public static String getSearchUrl(Context context, String keyword, String fids, int page){
		StringBuilder searchUrl = new StringBuilder();
     	// The keyword is appended as given, without URL encoding.
     	searchUrl.append(ForumHelper.getHostUrl(context))
				.append("module=search&searchsubmit=yes&version=163&charset=utf-8&orderby=lastpost&ascdesc=desc")
				.append("&tpp=").append(SEARCH_POST_PER_PAGE).append("&page=").append(page)
				.append("&srchtxt=").append(keyword);
     	// Only in single-game mode is fids appended, and it goes in raw, so it must already carry
     	// its own leading & and parameter name.
     	if(ForumHelper.isMGame(context)){
     		searchUrl.append(fids);
     	}
		return searchUrl.toString();
	}
	

    
    /**
     * 获取用户中心签到的url
     * @param context
     * @param formhash
     * @return
     */
    public static String getSigninUrl(Context context, String formhash) {
        StringBuilder bufUrl = new StringBuilder();
        // Sign-in goes to a plugin.php address on the bare host, not through the API base;
        // action=signin performs it, while querySigninUrl sends action=check.
        bufUrl.append("http://").append(ForumHelper.getHost(context)).append("/plugin.php?id=gsignin:mobile")
                .append("&action=signin")
                .append("&formhash=").append(formhash);
        return bufUrl.toString();
    }
    
    public static String querySigninUrl(Context context, String formhash) {
        StringBuilder bufUrl = new StringBuilder();
        bufUrl.append("http://").append(ForumHelper.getHost(context)).append("/plugin.php?id=gsignin:mobile")
                .append("&action=check")
                .append("&formhash=").append(formhash);
        return bufUrl.toString();
    }
	
	public static String getUpLoadAvatarUrl(Context context) {
        StringBuilder bufUrl = new StringBuilder();
        // Target address used with postAvatar.
        bufUrl.append(ForumHelper.getHostUrl(context))
        		.append("module=uploadavatar&version=163&charset=utf-8&mod=spacecp&ac=avatar");
        return bufUrl.toString();
    }
	
	public static String getUpSelfIntroductionUrl(Context context, String formhash) {
        StringBuilder bufUrl = new StringBuilder();
        // Target address used with postSelfIntroduction; the formhash travels in the query.
        bufUrl.append(ForumHelper.getHostUrl(context))
        		.append("module=modify_profile&version=163&charset=utf-8&profilesubmit=true&formhash=")
        		.append(formhash);
        return bufUrl.toString();
    }
	
	
	
	/**
	 * @param context
	 * @param formHash
	 * @param tid 帖子所在的tid
	 * @return
	 */
	public static String getSupportThreadUrl(Context context, String formHash, int tid){
		StringBuilder bufUrl = new StringBuilder();
		// Thread support goes to the recommend module with do=add; the form hash is sent under the
		// name hash.
		bufUrl.append(ForumHelper.getHostUrl(context))
		.append("module=recommend&version=163&charset=utf-8&do=add")
		.append("&tid=").append(tid)
		.append("&hash=").append(formHash);
		return bufUrl.toString();	
	}
	/**
	 * @param context
	 * @param formHash
	 * @param tid 帖子所在的tid
	 * @param pid 点赞的回复的pid
	 * @return
	 */
	public static String getSupportPostUrl(Context context, String formHash, int tid, int pid){
		StringBuilder bufUrl = new StringBuilder();
		// Reply support uses the forummisc postreview action and sends both tid and pid.
		bufUrl.append(ForumHelper.getHostUrl(context))
		.append("module=forummisc&action=postreview&t=output&version=163&charset=utf-8&do=support")
		.append("&tid=").append(tid)
		.append("&pid=").append(pid)
		.append("&hash=").append(formHash);
		return bufUrl.toString();		
	}
	
	public static String makeAvatarUrl(Context context, int uid) {
		// Leaves the size to the image-quality setting and network type.
		return makeAvatarUrl(context,  uid, false) ;
	}
	
	/**
	 * 得到用户的头像url
	 * @param context
	 * @param uid :用户id
	 * @param isBig :是否为大图
	 * @return
	 */
	public static String makeAvatarUrl(Context context, int uid, boolean isBig) {
		
		int ct = 0;
		List<Integer> ri = new ArrayList<Integer>();
		// Collects the decimal digits of uid, least significant first; uid 0 adds none here and
		// ends up as nine zeros after padding.
		while(uid!=0){
			ri.add(uid%10);
			uid/=10;
		}
		// 不足9位时高位补0
		for(int i=ri.size();i<9;i++) ri.add(ct);
		// Worked example: uid 12345 gives 5,4,3,2,1, padded to 5,4,3,2,1,0,0,0,0, then reversed to
		// 0,0,0,0,1,2,3,4,5; a uid with more than nine digits is not cut.
		Collections.reverse(ri);

		StringBuilder bufAvatarUrl = new StringBuilder();
		
		// Base address, in order of choice: the stored forum_avatar_prefix host plus /data/avatar;
		// else the current host plus /uc_server/data/avatar when forum_avatar_flag is empty or -1;
		// else uc. plus that flag plus AVATAR_URL_PREFIX.
		String avatarUrlPrefix = AppDataHelper.getInstance(context).getString("forum_avatar_prefix", null);
		if (avatarUrlPrefix != null) {
			bufAvatarUrl.append("http://").append(avatarUrlPrefix).append(AVATAR_URL_PREFIX_OTHER);
		} else {
			String serverName = AppDataHelper.getInstance(context).getString("forum_avatar_flag", "");
			if (serverName.equals("-1") || serverName.length() <= 0) {  //判断获取角色的大区
				bufAvatarUrl.append("http://").append(ForumHelper.getHost(context)).append(AVATAR_URL_PREFIX_DEFAULT);
			} else {
				bufAvatarUrl.append("http://uc.").append(serverName).append(AVATAR_URL_PREFIX);
			}
		}
		// Slashes before digits 0, 3, 5 and 7 split nine digits 3/2/2/2, so uid 12345 becomes
		// /000/01/23/45.
		for (int i = 0; i < ri.size(); i++) {
			if (i == 0 || i == 3 || i == 5 || i == 7) {
				bufAvatarUrl.append("/");
			}
			bufAvatarUrl.append(ri.get(i));
		}
		// isBig always takes the middle image; otherwise the stored quality setting decides,
		// defaulting to big images on Wi-Fi only.
		if (isBig) {
			bufAvatarUrl.append(MIDDLE_AVATAR_URL_TAIL);
		} else {
		    // 根据图片质量设置，用于在不同网络环境下，可以灵活选择头像的图片大小
	        int imageQuanity = AppDataHelper.getInstance(context).getInt("forum_image_types", Constants.FORUM_BIG_IMAGE_WIFI_ONLY);
	        // A stored value that matches none of the three cases adds no ending at all.
	        switch (imageQuanity) {
	            case Constants.FORUM_BIG_IMAGE_WIFI_ONLY:
	                // Wi-Fi gets the middle image and any other network type the small one, e.g.
	                // /000/01/23/45_avatar_small.jpg off Wi-Fi.
	                if (NetWorkHelper.NETWORK_WIFI == NetWorkHelper.getNetworkType(context)) {   //根据网络环境来判断是否加载大图或者小图
	                    bufAvatarUrl.append(MIDDLE_AVATAR_URL_TAIL);
	                } else {
	                    bufAvatarUrl.append(SMALL_AVATAR_URL_TAIL);
	                }
	    
	                break;
	            case Constants.FORUM_BIG_IMAGE:
	                bufAvatarUrl.append(MIDDLE_AVATAR_URL_TAIL);
	                break;
	            case Constants.FORUM_SMALL_IMAGE:
	                bufAvatarUrl.append(SMALL_AVATAR_URL_TAIL);
	                break;
	        }
		}
		return bufAvatarUrl.toString();
	}

	/**
	 * 修改用户散币的url文件地址，返回修改结果页面
	 */
	public static String extcreditsUrl(Context context, int extcredit_id, int change_value) {
		String data = null;
		// The sid is appended outside the encrypted data; if none is stored it is empty.
		final String sid = AppDataHelper.getInstance(context).getString("sid", "");
		String url = AppDataHelper.getInstance(context).getString("forum_host", null);
		try {
			// The payload is JSON with host, extcredit_id and change_value, RC4-encrypted with the
			// key from Commons.getRC4Key, Base64-encoded and then URL-encoded so it can sit in the
			// query.
			final JSONObject json = new JSONObject();
			json.put("host", url);
			json.put("extcredit_id", extcredit_id);
			json.put("change_value", change_value);
			final byte[] map = RC4Utils.encryptData(json.toString().getBytes(), Commons.getRC4Key(context));
			final String encode = Base64Utils.encode(map);
			data = Commons.getURLCode(encode);
		} catch (Exception e) {
			// On any failure data stays null and StringBuilder appends it as the text null.
			e.printStackTrace();
		}

            final StringBuilder sb = new StringBuilder();
		// The base comes from app data, empty if absent, and must end where data= can follow.
		final String baseUrl = AppDataHelper.getInstance(context).getString("forum_extcredits_url", "");
		sb.append(baseUrl)
			.append("data=").append(data).append("&sid=").append(sid);
		return sb.toString();
	}
	
	/**
     * 根据缓存的自己的用户信息来判断跳转到自己或者其他用户的详情页面
     * @param context - the activity sending this request
     * @param fuid - the corresponding forum uid
     * @param username - the corresponding forum nickname
     * @param origImageUrl - the avatar url
     */
    public static void goToUserCenter(Activity context, int fuid, String username, String origImageUrl) {
        
        // 得到缓存的用户的个人信息
        String userIdStr = AppDataHelper.getInstance(context).getString("forum_logined_user_uid",null);
        // Without a stored login record the method returns and no screen opens.
        if (userIdStr == null) {
            return;
        }
        // The stored value is split on #, and the part at index 1 is the uid compared with fuid;
        // fewer than two parts also ends the call.
        String[] userUid = userIdStr.split("#");
        if (userUid == null || userUid.length <= 1) {
            return;
        }
        
        // 判断用户是否自己：1为自己，2为其他用户
        int type = 2;
        // type 1 means the user's own detail view and 2 someone else's; a non-numeric stored uid
        // falls back to 2.
        try {
            if ((userUid[1] != null && Integer.parseInt(userUid[1]) == fuid)) {
                type = 1;
            }
        } catch (NumberFormatException e) {
            type = 2;
        }
        
        Intent intent = null;
            // The detail activity gets type, uid, username and avatarurl as extras and is started
            // from the given activity.
            intent = new Intent(context, ForumUserDetailActivityX32.class);
            intent.putExtra("type", type);
            intent.putExtra("uid", fuid);
            intent.putExtra("username", username);
            intent.putExtra("avatarurl", origImageUrl);
        context.startActivity(intent);
    }
    
    /**
     * Fills sectionsList from a forum index reply and returns true; a null reply or a JSON error
     * returns false, and by then the list may already be cleared or partly filled.
     */
    public static boolean getSectionList(Context context, String jsonString, List<ForumInfo> sectionsList) {
		if (jsonString != null) {
			try {
				// 从该处取得隐藏的板块列表
				String hiddenSections = AppDataHelper.getInstance(context).getString("forum_hide_sections", null);
				// Hidden boards are tested with String.contains against one stored string, so a
				// board is skipped whenever its name occurs anywhere in it, including inside a
				// longer hidden name.
				boolean isMGame = ForumHelper.isMGame(context);
				ForumInfo forumData = null;
				JSONArray jsForumList = null;
				JSONObject data = new JSONObject(jsonString);
				JSONObject variables = data.getJSONObject("Variables");
				// Single-game replies list boards flat under sublist; they are kept in reply
				// order, skipping hidden ones and any whose name is already in the list.
				if (isMGame) {
					jsForumList = variables.getJSONArray("sublist");
					sectionsList.clear();
					for (int i = 0; i < jsForumList.length(); i++) {
						forumData = infoFromJson(jsForumList.getJSONObject(i));
						boolean needAdd = true;
						if (hiddenSections != null && hiddenSections.contains(forumData.name)) {
							needAdd = false;
						}
						if (needAdd) {
							for (int k = 0; k < sectionsList.size(); k++) {
								if (forumData.name.equals(sectionsList.get(k).name)) {
									needAdd = false;
									break;
								}
							}
							if (needAdd)
								sectionsList.add(forumData);
						}
					}
				} else {
					// Multi-game replies: first gather the board ids from each category's forums
					// array, in category order, which decides the output order.
					List<String> forumids = new ArrayList<String>();					
					JSONArray jsCatList = variables.getJSONArray("catlist");
					String strTempId = null;
					for (int i = 0; i < jsCatList.length(); i++) {
						JSONObject jsCat = jsCatList.getJSONObject(i);						
						JSONArray jsForumids = jsCat.optJSONArray("forums");
						if (jsForumids != null) {
							for (int t = 0; t < jsForumids.length(); t++) {
								strTempId = jsForumids.getString(t);
								forumids.add(strTempId);
							}
						}
					}
					jsForumList = variables.getJSONArray("forumlist");
					SparseArray<ArrayList<ForumInfo>> sectionMainList = new SparseArray<ArrayList<ForumInfo>>();
					// Maps each top-level board fid to a group: the board itself if it has posts,
					// then all its sub-boards, which are added whatever their post count.
					for (int i = 0; i < jsForumList.length(); i++) {
						JSONObject jsTempForum = jsForumList.getJSONObject(i);						
						ForumInfo tempForumInfo = infoFromJson(jsTempForum);						
						JSONArray jsSubForums = jsTempForum.optJSONArray("sublist");
						ArrayList<ForumInfo> sectionList = new ArrayList<ForumInfo>();
						if (tempForumInfo.posts > 0)
							sectionList.add(tempForumInfo);
						if (jsSubForums != null && jsSubForums.length() > 0) {
							for (int j = 0; j < jsSubForums.length(); j++) {
								ForumInfo tempChildInfo = infoFromJson(jsSubForums.getJSONObject(j));								
								sectionList.add(tempChildInfo);								
							}
						}
						sectionMainList.put(tempForumInfo.fid, sectionList);						
					}
					sectionsList.clear();
					// Walks the ids in category order; an id that is not a number is looked up as
					// 0, and ids with no group are skipped.
					for(int i = 0; i < forumids.size(); i++) {
						int key = 0;
						String number = forumids.get(i);
						try {
							key = Integer.parseInt(number);
						} catch (NumberFormatException e) {
							key = 0;
						}
						ArrayList<ForumInfo> values = sectionMainList.get(key);
						if (values == null) {
						    continue;
						}
						for (int j = 0; j < values.size(); j++) {
							Log.i(TAG, "SectionList" + values.get(j).name);
							boolean needAdd = true;
							// A name already in the list is dropped, within and across groups, so
							// the first occurrence wins.
							for (int k = 0; k < sectionsList.size(); k++) {
								if (values.get(j).name.equals(sectionsList.get(k).name)) {									
									needAdd = false;
									break;
								}
							}
							if (hiddenSections != null && hiddenSections.contains(values.get(j).name)) {
								needAdd = false;
							}
							if (needAdd)
								sectionsList.add(values.get(j));
						}						
					}
				}
                return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
    
	/**
	 * Like getSectionList, but in multi-game mode it returns only main boards, each marked
	 * isMainSection and holding its visible sub-boards in sublist; the single-game branch builds
	 * the same flat list as getSectionList.
	 */
	public static boolean getMainSectionList(Context context, String jsonString, List<ForumInfo> sectionsList) {
		if (jsonString != null) {
			try {
				// 从该处取得隐藏的板块列表
				String hiddenSections = AppDataHelper.getInstance(context).getString("forum_hide_sections", null);
				boolean isMGame = ForumHelper.isMGame(context);
				ForumInfo forumData = null;
				JSONArray jsForumList = null;
				JSONObject data = new JSONObject(jsonString);
				JSONObject variables = data.getJSONObject("Variables");
				if (isMGame) {
					jsForumList = variables.getJSONArray("sublist");
					sectionsList.clear();
					for (int i = 0; i < jsForumList.length(); i++) {
						forumData = infoFromJson(jsForumList.getJSONObject(i));
						boolean needAdd = true;
						if (hiddenSections != null && hiddenSections.contains(forumData.name)) {
							needAdd = false;
						}
						if (needAdd) {
							for (int k = 0; k < sectionsList.size(); k++) {
								if (forumData.name.equals(sectionsList.get(k).name)) {
									needAdd = false;
									break;
								}
							}
							if (needAdd)
								sectionsList.add(forumData);
						}
					}
				} else {
					List<String> forumids = new ArrayList<String>();					
					JSONArray jsCatList = variables.getJSONArray("catlist");
					String strTempId = null;
					for (int i = 0; i < jsCatList.length(); i++) {
						JSONObject jsCat = jsCatList.getJSONObject(i);						
						JSONArray jsForumids = jsCat.optJSONArray("forums");
						if (jsForumids != null) {
							for (int t = 0; t < jsForumids.length(); t++) {
								strTempId = jsForumids.getString(t);
								forumids.add(strTempId);
							}
						}
					}
					jsForumList = variables.getJSONArray("forumlist");
					SparseArray<ArrayList<ForumInfo>> sectionMainList = new SparseArray<ArrayList<ForumInfo>>();
					for (int i = 0; i < jsForumList.length(); i++) {
						JSONObject jsTempForum = jsForumList.getJSONObject(i);						
						ForumInfo tempForumInfo = infoFromJson(jsTempForum);						
						JSONArray jsSubForums = jsTempForum.optJSONArray("sublist");
						ArrayList<ForumInfo> sectionList = new ArrayList<ForumInfo>();
						// A board with no posts forms no group here, so its sub-boards are dropped
						// too, unlike in getSectionList.
						if (tempForumInfo.posts > 0) {
						    sectionList.add(tempForumInfo);
						    if (jsSubForums != null && jsSubForums.length() > 0) {
	                            for (int j = 0; j < jsSubForums.length(); j++) {
	                                ForumInfo tempChildInfo = infoFromJson(jsSubForums.getJSONObject(j));                              
	                                sectionList.add(tempChildInfo);                             
	                            }
	                        }
                            sectionMainList.put(tempForumInfo.fid, sectionList);
						}
											
					}
					sectionsList.clear();
					for(int i = 0; i < forumids.size(); i++) {
						int key = 0;
						String number = forumids.get(i);
						try {
							key = Integer.parseInt(number);
						} catch (NumberFormatException e) {
							key = 0;
						}
						ArrayList<ForumInfo> values = sectionMainList.get(key);
						if (values == null || values.isEmpty()) {
						    continue;
						}
						// The first entry of a group is its main board, since it was added before
						// the children above.
						ForumInfo mainForumInfo = values.get(0);
						// 主板块
						mainForumInfo.isMainSection = true;
						// A hidden main board hides its whole group; otherwise each child that is
						// not hidden is attached, and names are not checked for repeats in this
						// branch.
						if (hiddenSections == null || !hiddenSections.contains(mainForumInfo.name)) {
						    LogHelper.i(TAG, "mainSection:" + mainForumInfo.name);
		                    // sublist is replaced on each call, so the ForumInfo objects built by
		                    // infoFromJson are changed in place.
		                    mainForumInfo.sublist = new ArrayList<ForumInfo>();
			                for (int j = 1; j < values.size(); j++) {
			                    // 设置不为主板块
			                    values.get(j).isMainSection = false;
			                    LogHelper.i(TAG, "childSectionList" + values.get(j).name);
			                    boolean needAdd = true;
			                    if (hiddenSections != null && hiddenSections.contains(values.get(j).name)) {
	                                needAdd = false;
	                            }
			                    if (needAdd) {
			                        mainForumInfo.sublist.add(values.get(j));
			                    }
			                }
			                
			                sectionsList.add(mainForumInfo);
			            } else {
	                        LogHelper.i(TAG, "hideSection:" + mainForumInfo.name);
	                        continue;
	                    }
					}
				}
        		return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
    
    /**
     * fid and name are read with getInt and getString, which throw when a key is missing; the
     * catch then returns the object only partly filled.
     */
    private static ForumInfo infoFromJson(JSONObject json) {
		ForumInfo forumInfo = new ForumInfo();
		try {
			forumInfo.fid = json.getInt("fid");
			forumInfo.name = json.getString("name");
			forumInfo.name = ForumHelper.handleSectionName(forumInfo.name);
			forumInfo.threads = json.getString("threads");
			// If posts is not a number, todayposts is not parsed either, and both keep the values
			// ForumInfo already held.
			try {
				forumInfo.posts = Integer.parseInt(json.getString("posts"));
				forumInfo.todayposts = Integer.parseInt(json.getString("todayposts"));
			} catch (NumberFormatException e) {

			}			
			// optString gives an empty string for a missing description or icon.
			forumInfo.description = json.optString("description");
			forumInfo.icon = json.optString("icon");
			// Board nesting is filled in later by getMainSectionList.
			forumInfo.isMainSection = false;
			forumInfo.sublist = null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return forumInfo;
	}	
	
	// 封装论坛中的请求，请求前查看用户是否登录，如果登录了就用带COOKIE的
	public static String getData(Context context, String url, int type) {
		String resultString = null;
		// Logged-in users go through the cookie path with retries and renewal; others get a plain
		// GET, in which case type is not used.
		boolean isLogined = AppDataHelper.getInstance(context).isLogin(context, false);		
		if (isLogined) {
			resultString = ForumUrlHelperX32.doHttpWithCookieAndTry(context, url, null, type);
		} else {
			resultString = HttpHelper.doHttpGet(url);
		}		
		return resultString;
	}
	
	/**
	 * 消息列表标题前添加图片图标
	 * @param context
	 * @param subject
	 * @return
	 */
	public static SpannableStringBuilder setImageFlag(Context context, String subject) {
		// The icon is drawn 2 pixels smaller than its own size in each direction.
		Drawable itemImage = context.getResources().getDrawable(R.drawable.forum_post_pic_inset); 
        itemImage.setBounds(0, 0, itemImage.getIntrinsicWidth() - 2, itemImage.getIntrinsicHeight() - 2); 
        ImageSpan imageSpan = new ImageSpan(itemImage);
        // Eleven spaces, of which the image span covers the first ten and leaves one plain space;
        // the subject then adds another leading space.
        SpannableString spannable = new SpannableString("           ");
        spannable.setSpan(imageSpan, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Html.fromHtml turns the subject's markup into styled text before it is placed after the
        // icon.
        SpannableString ss = new SpannableString(" " + Html.fromHtml(subject));
        
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(); 
		stringBuilder.append(spannable).append(ss);     
		return stringBuilder;
	}
	
	/**
	 * 设置帖子标题前的图标标志
	 * @param context
	 * @param subject :标题
	 * @param attachType  ：是否有图片标志
	 * @param status ： 是否是手机发帖的图标
	 * @param heatlevel ：是否是热帖图标
	 * @return
	 */
	public static SpannableStringBuilder setFlag(Context context, String subject, int attachType, int status, int heatlevel) {
		
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();  //图文混排对象
		
		// 因为CharSequence类型不能转成SpannableString类型，所以通过该方法将字符串
		// 进行转换后再操作
        CharSequence coSubjuect = Html.fromHtml(subject);
        SpannableString ss = new SpannableString(coSubjuect);
        
        SpannableString hotSpannable = null;
        SpannableString attachSpannable = null;
        SpannableString phoneSpannable = null;
		//有贴子附件（附加图片），图标显示图标	 	    
		if (2 == attachType) {
		    //加载图标图片
		    Drawable itemImage = context.getResources().getDrawable(R.drawable.icon_cpic); 
		    // Reached only when attachType is 2; icon sizes come from dimension resources, cut to
		    // whole pixels.
		    itemImage.setBounds(0, 0, 
		            (int) context.getResources().getDimension(R.dimen.post_listview_icon_width), 
		            (int) context.getResources().getDimension(R.dimen.post_listview_icon_height));
		    // As in setImageFlag, the span covers ten of eleven spaces, so one space separates
		    // each icon from what follows.
		    CustomImageSpan imageSpan = new CustomImageSpan(itemImage, 3);
		    attachSpannable = new SpannableString("           ");
		    attachSpannable.setSpan(imageSpan, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		//手机发帖，图标
		if ((status & 0x1c00) != 0) {
            // Built when any bit of status inside the mask 0x1c00 is set.
            Drawable itemImage = context.getResources().getDrawable(R.drawable.icon_phone);
            itemImage.setBounds(0, 0, (int) context.getResources().getDimension(R.dimen.post_listview_phone_icon_width),
                    (int) context.getResources().getDimension(R.dimen.post_listview_icon_height));
            CustomImageSpan imageSpan = new CustomImageSpan(itemImage, 3);
            phoneSpannable = new SpannableString("           ");
            phoneSpannable.setSpan(imageSpan, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        //为热帖要显示的图标
        if (0 != heatlevel) {
            // Any nonzero heatlevel shows the hot icon; the size of the level makes no difference.
            Drawable itemImage = context.getResources().getDrawable(R.drawable.icon_hot_post);
            itemImage.setBounds(0, 0, 
                    (int) context.getResources().getDimension(R.dimen.post_listview_icon_width), 
                    (int) context.getResources().getDimension(R.dimen.post_listview_icon_height));
            CustomImageSpan imageSpan = new CustomImageSpan(itemImage, 3);
            hotSpannable = new SpannableString("           ");
            hotSpannable.setSpan(imageSpan, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        // Icons are appended in a fixed order, hot, then attachment, then phone, before the title,
        // whatever order they were built in.
        if (null != hotSpannable) {
            stringBuilder.append(hotSpannable);
        }
        if (null != attachSpannable) {
            stringBuilder.append(attachSpannable);
        }
        if (null != phoneSpannable) {
            stringBuilder.append(phoneSpannable);
        }
        stringBuilder.append(ss);
		return stringBuilder;
	}
	
	/**
	 * Parses a notes reply into items and returns how many have newnew equal to 1; a newnew that
	 * is not a number counts as not new.
	 */
	public static int handleMsgX32(String result, List<ForumMessageItemX32> list) {
        int count = 0;
        
        List<ForumMessageItemX32> tempList = new ArrayList<ForumMessageItemX32>();
        try {
            JSONObject jsResult = new JSONObject(result);
            // A JSON error stops parsing; the count and items gathered up to that point are still
            // used below.
            JSONArray jsList = jsResult.getJSONObject("Variables").getJSONArray("list");
            for (int i = 0; i < jsList.length(); i++) {
                ForumMessageItemX32 item = new ForumMessageItemX32(jsList.getJSONObject(i));
                try {
                    int isNew = Integer.parseInt(item.newnew);
                    if (1 == isNew) {
                        count++;
                    }
                } catch (NumberFormatException e) {
                }
                tempList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (list != null) {
            // The caller's list is replaced only when something is new or the list is empty, so a
            // reply with no unread items leaves a filled list untouched; a null list only gets
            // counted.
            if (count > 0 || 0 == list.size()) {
                list.clear();
                for (ForumMessageItemX32 item : tempList) {
                    list.add(item);
                }
            }
        }
        return count;
    }
	
	/**
	 * 获取消息数目的新的接口模式
	 * @param context
	 * @param count1
	 * @param count2
	 * @param count3
	 * @param list
	 * @return
	 */
	public static ForumMsgCount getPmlist(Context context, int count1, int count2, int count3, List<ForumMessageItemX32> list) {
		// The int arguments are fallback counts: each is replaced only by a positive fresh count.
		String result=null, result1=null,result2 = null;
		String url = noteListUrl(context, 1);
		result = ForumUrlHelperX32.doHttpWithCookieAndTry(context, url, null, HTTP_GET);
		if (result != null) {
			int countTemp = handleMsgX32(result, list);
			if (countTemp > 0) {
				count1 = countTemp;
			}else{
				// A reply with no unread items is dropped here, so only replies with new items
				// reach saveForumMsg below.
				result = null;
			}
		}
		
		 // The system and friend replies are only counted; the message list is filled from the
		 // notes reply alone.
		 url = systemMsgUrl(context, 1);
		 result1 = ForumUrlHelperX32.doHttpWithCookieAndTry(context, url, null, HTTP_GET);
		if (result1 != null) {
			int countTemp = handleMsgX32(result1, null);
			if (countTemp > 0) {
				count2 = countTemp;
			}else{
				result1 = null;
			}
		}
		
		url = newFriendUrl(context, 1);
		result2 = ForumUrlHelperX32.doHttpWithCookieAndTry(context, url, null, HTTP_GET);
		if (result2 != null) {
			int countTemp = handleMsgX32(result2, null);
			if (countTemp > 0) {
				count3 = countTemp;
			}else{
				result2 = null;
			}
		}
		
		ForumMsgCount fmc = new ForumMsgCount();  //保存网络请求得到值的Bean数据
		fmc.count1 = count1;
		fmc.count2 = count2;
		fmc.count3 = count3;
		
		// Saving and the notice count update happen only when at least one of the three replies
		// had unread items.
		if(result != null || result1 != null || result2 != null){
		    ForumHelper.saveForumMsg(context, result, result1, result2);
		    if(sForumNoticeX32!=null){
		        // newPrompt comes from the notice block of the most recent reply that carried one.
		        AppDataHelper.getInstance(context).putInt("forum_news_message_count", sForumNoticeX32.newPrompt);
		    }
		}
		return fmc;
	}
	
	/**
	 * @param context
	 * @param fmc
	 * @param refresh1
	 * @param refresh2
	 * @param refresh3
	 * @param list
	 * @return
	 */
    public static ForumMsgCount getPmlist(Context context, ForumMsgCount fmc, boolean refresh1, boolean refresh2, boolean refresh3, List<ForumMessageItemX32> list) {
        // Refreshes only the lists whose flag is true; counts of skipped lists come from fmc
        // unchanged, and a fresh count of zero also keeps the old one.
        String result = null, result1 = null, result2 = null;
        int count1 = fmc.count1;
        int count2 = fmc.count2;
        int count3 = fmc.count3;

        if (refresh1) {
            String url = noteListUrl(context, 1);
            result = ForumUrlHelperX32.doHttpWithCookieAndTry(context, url, null, HTTP_GET);
            if (result != null) {
                int countTemp = handleMsgX32(result, list);
                if (countTemp > 0) {
                    count1 = countTemp;
                }else{
                    result = null;
                }
            }
        }

        if (refresh2) {
            String url = systemMsgUrl(context, 1);
            result1 = ForumUrlHelperX32.doHttpWithCookieAndTry(context, url, null, HTTP_GET);
            if (result1 != null) {
                int countTemp = handleMsgX32(result1, null);
                if (countTemp > 0) {
                    count2 = countTemp;
                }else{
                    result1 = null;
                }
            }
        }
        if (refresh3) {
            String url = newFriendUrl(context, 1);
            result2 = ForumUrlHelperX32.doHttpWithCookieAndTry(context, url, null, HTTP_GET);
            if (result2 != null) {
                int countTemp = handleMsgX32(result2, null);
                if (countTemp > 0) {
                    count3 = countTemp;
                }else{
                    result2 = null;
                }
            }
        }

        // A new object is returned, and fmc itself is left as it was.
        ForumMsgCount fmcNew = new ForumMsgCount();
        fmcNew.count1 = count1;
        fmcNew.count2 = count2;
        fmcNew.count3 = count3;
        if(result != null || result1 != null || result2 != null){
            ForumHelper.saveForumMsg(context, result, result1, result2);
            if(sForumNoticeX32!=null){
                AppDataHelper.getInstance(context).putInt("forum_news_message_count", sForumNoticeX32.newPrompt);
            }
        }
        return fmcNew;
    }
	
	
	/**
	 * 当前的消息数是从数据库中取出的
	 * 这是新的接口的从数据库获取到消息列表的方法
	 * @param context
	 * @param list
	 * @return
	 */
	   public static ForumMsgCount getPmlistFromDb(Context context, List<ForumMessageItemX32> list) {
	        // Rebuilds the three counts from the replies stored under note, system and friend;
	        // only the note reply fills list, and a missing entry leaves its count as a new
	        // ForumMsgCount holds it.
	        ForumMsgCount fmc = new ForumMsgCount();
	        Map<String, String> stringMap = ForumHelper.queryForumMsg(context);
	        if(stringMap!=null){
	            String strMsg = stringMap.get("note");
	            if (strMsg != null) {
	                // handleMsgX32 applies the same rule as for fresh replies, so list is replaced
	                // only when there are unread notes or it was empty.
	                fmc.count1 = handleMsgX32(strMsg, list);
	            }
	            
	            String strSysMsg = stringMap.get("system");
	            if (strSysMsg != null) {
	                fmc.count2 = handleMsgX32(strSysMsg, null);
	            }
	            
	            String strFriendMsg = stringMap.get("friend");
	            if (strFriendMsg != null) {
	                fmc.count3 = handleMsgX32(strFriendMsg, null);
	            }
	        }
	        return fmc;
	    }

	public static String makeMedalUrl(Context context, String name) {
		StringBuilder url = new StringBuilder();
		url.append("http://").append(ForumHelper.getHost(context))
			.append(MEDAL_URL_PART).append(name);
		return url.toString();
	}
	
	/**
	 * Path part used by makeMedalUrl between the host and the medal name.
	 */
	public static final String MEDAL_URL_PART = "/static/image/common/";

}
