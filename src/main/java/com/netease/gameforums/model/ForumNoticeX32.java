/*
 * Reads four notification counters from JSON; a null object or a missing or non-numeric key leaves
 * that counter at 0.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

/**
 * 关于论坛消息通知的model
 */
public class ForumNoticeX32 {
	public int newPush;
	public int newPm;
	public int newPrompt;
	public int newMyPost;

	public ForumNoticeX32() {
	}

	public ForumNoticeX32(JSONObject json) {
		if (json != null) {
			this.newPush = json.optInt("newpush");
			this.newPm = json.optInt("newpm");
			this.newPrompt = json.optInt("newprompt");
			this.newMyPost = json.optInt("newmypost");
		}

	}
}
