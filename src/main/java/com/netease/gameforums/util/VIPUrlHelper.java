/*
 * Builds GET URLs for chat and VIP actions by appending query parameters to a base string read
 * from AppDataHelper. The chat methods use the "chat_url" setting and start directly with
 * "action=", so that stored base must already end in "?" or "&"; getDynamicUrl and getVoteUrl use
 * "vip_dynamic_url" and add the "?" themselves. Only the message and evaluation content are
 * URL-encoded, other values are appended as given, and StringBuilder turns a null argument into
 * the text "null".
 */
package com.netease.gameforums.util;

import android.content.Context;

public class VIPUrlHelper {
	
	public static String getCheckVipUrl(Context context,String sid, String data, String gameId) {
		// With no stored setting the base is "", and the result starts at "action=".
		String host = AppDataHelper.getInstance(
				context).getString(
				"chat_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		// The getKhInfo query carries sid, data and game in that order, the same trio
		// getCheckUnreadUrl and getCallPhoneUrl send.
		sb.append("action=").append("getKhInfo");
		sb.append("&sid=").append(sid);
		sb.append("&data=").append(data);
		sb.append("&game=").append(gameId);
		return sb.toString();
	}
	
	public static String getCheckUnreadUrl(Context context,String sid, String data, String gameId) {
		String host = AppDataHelper.getInstance(
				context).getString(
				"chat_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		// Differs from getCheckVipUrl only in the action name, so the server tells the two
		// requests apart by action alone.
		sb.append("action=").append("hasUnreadMsg");
		sb.append("&sid=").append(sid);
		sb.append("&data=").append(data);
		sb.append("&game=").append(gameId);
		return sb.toString();
	}
	
	public static String getManagerListUrl(Context context, String gameId, int page, int limit, String kf){
		
		String host = AppDataHelper.getInstance(
				context).getString(
				"chat_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append("action=").append("getKfList");
		sb.append("&game=").append(gameId);
		// page and limit are ints, so they are appended as decimal text with no range check.
		sb.append("&page=").append(page);
		sb.append("&limit=").append(limit);
		sb.append("&kf=").append(kf);
		return sb.toString();
	}
	
	public static String getBindManagerUrl(Context context, String gameId, String kfId, String puidOrToken, String phone, String kf){
		String host = AppDataHelper.getInstance(
				context).getString(
				"chat_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append("action=").append("bindKf");
		sb.append("&game=").append(gameId);
		// The kfId argument is sent under "sid" and puidOrToken under "data", the same slots the
		// other chat actions use.
		sb.append("&sid=").append(kfId);
		sb.append("&data=").append(puidOrToken);
		sb.append("&phone=").append(phone);
		sb.append("&kf=").append(kf);
		return sb.toString();
	}
	
	public static String getSendMessageUrl(Context context, String gameId, String kfId, String puidOrToken, String message, String messageType, String key, String kf){
		// The message is URL-encoded here, while messageType, key and kf are appended raw, so they
		// must not contain "&", "=" or spaces.
		String encodedMessage = Commons.getURLCode(message, "UTF-8");
		String host = AppDataHelper.getInstance(
				context).getString(
				"chat_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append("action=").append("sendMsg");
		sb.append("&game=").append(gameId);
		sb.append("&sid=").append(kfId);
		sb.append("&data=").append(puidOrToken);
		sb.append("&msg=").append(encodedMessage);
		sb.append("&type=").append(messageType);
		sb.append("&key=").append(key);
		sb.append("&kf=").append(kf);
		return sb.toString();
	}
	
	public static String getMessageListUrl(Context context, String gameId, String kfId, String puidOrToken, String kf, String minid, String limit, String unread){
		String host = AppDataHelper.getInstance(
				context).getString(
				"chat_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append("action=").append("getMsg");
		sb.append("&game=").append(gameId);
		sb.append("&sid=").append(kfId);
		sb.append("&data=").append(puidOrToken);
		sb.append("&kf=").append(kf);
		// minid, limit and unread are strings and are appended unchanged, including a null which
		// becomes "null".
		sb.append("&minid=").append(minid);
		sb.append("&limit=").append(limit);
		sb.append("&unread=").append(unread);
		return sb.toString();
	}
	
	public static String getEvaluateUrl(Context context, String gameId, String kfId, String puidOrToken, String kf, String content, String s1, String s2, String s3){
		// Only the free-text content is encoded; the three score values s1, s2 and s3 go in as
		// given.
		String encodedContent = Commons.getURLCode(content, "UTF-8");
		String host = AppDataHelper.getInstance(
				context).getString(
				"chat_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append("action=").append("survey");
		sb.append("&game=").append(gameId);
		sb.append("&sid=").append(kfId);
		sb.append("&data=").append(puidOrToken);
		sb.append("&kf=").append(kf);
		sb.append("&content=").append(encodedContent);
		sb.append("&s1=").append(s1);
		sb.append("&s2=").append(s2);
		sb.append("&s3=").append(s3);
		return sb.toString();
	}
	
	public static String getCallPhoneUrl(Context context,String sid, String data, String game) {
		String host = AppDataHelper.getInstance(
				context).getString(
				"chat_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append("action=").append("getCallPhone");
		sb.append("&sid=").append(sid);
		sb.append("&data=").append(data);
		sb.append("&game=").append(game);
		return sb.toString();
	}
	
	public static String getDynamicUrl(Context context,String sid, String data, String game, String kf,int minid,int limit) {
		String host = AppDataHelper.getInstance(
				context).getString(
				"vip_dynamic_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		// The "?" is added here, so the stored vip_dynamic_url must not already contain a query.
		sb.append("?action=").append("getFee");
		sb.append("&sid=").append(sid);
		sb.append("&data=").append(data);
		sb.append("&game=").append(game);
		sb.append("&kf=").append(kf);
		sb.append("&minid=").append(minid);
		sb.append("&limit=").append(limit);
		return sb.toString();
	}
	
	public static String getVoteUrl(Context context,String sid, String data, String game, int fid, String act) {
		String host = AppDataHelper.getInstance(
				context).getString(
				"vip_dynamic_url", "");
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append("?action=").append("vote");
		sb.append("&sid=").append(sid);
		sb.append("&data=").append(data);
		sb.append("&game=").append(game);
		// fid is an int; act is appended raw and needs no encoding only if it holds plain
		// characters.
		sb.append("&fid=").append(fid);
		sb.append("&act=").append(act);
		return sb.toString();
	}

}
