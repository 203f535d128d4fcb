/*
 * Result wrapper: code comes via optInt and defaults to 0, while message and desc default to empty
 * strings.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumResult {

	public int code;

	public String message;
	
	public String desc;

	public ForumResult() {
	}
	
	public ForumResult(JSONObject json) {
		code = json.optInt("code");
		message = json.optString("message");
		desc = json.optString("desc");
	}
}
