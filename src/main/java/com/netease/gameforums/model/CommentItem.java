/*
 * Holds one comment parsed from JSON, mapping head_img to avatarUrl and msg to content. The JSON
 * constructor needs a non-null object.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class CommentItem 
{
	public int id;
	public String avatarUrl;
	public String nickname;
	public String time;
	public String content;
	public CommentItem()
	{}
	public CommentItem(JSONObject object)
	{
		id = object.optInt("id");
		avatarUrl = object.optString("head_img");
		nickname = object.optString("nickname");
		time = object.optString("time");
		content = object.optString("msg");
	}
}
