/*
 * Holds one reply entry read from a JSON object with optString for every key, ids and status
 * included, so numbers stay as text and a missing key becomes an empty string.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumReplyItem {
	public String authorid;
	public String dateline;
	public String fid;
	public String message;
	public String forumname;
	public String pid;
	public String tid;
	public String status;
	public String invisible;
	
	public ForumReplyItem(JSONObject json){
		authorid = json.optString("authorid");
		dateline = json.optString("dateline");
		fid = json.optString("fid");
		message = json.optString("message");
		forumname = json.optString("forumname");
		pid = json.optString("pid");
		tid = json.optString("tid");
		status = json.optString("status");
		invisible = json.optString("invisible");
	}
}
