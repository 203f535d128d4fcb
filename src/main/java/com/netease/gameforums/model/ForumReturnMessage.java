/*
 * Pair of return-message strings read with optString; the no-argument constructor leaves both
 * null.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumReturnMessage {
	public String messageval;
	public String messagestr;

	public ForumReturnMessage() {
	}

	public ForumReturnMessage(JSONObject json) {
		messageval = json.optString("messageval");
		messagestr = json.optString("messagestr");
	}
}
