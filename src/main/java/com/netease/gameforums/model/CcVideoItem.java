/*
 * Carries one video record, filled field by field from a JSON object whose keys match the field
 * names exactly.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class CcVideoItem 
{
	public String    uploadtime;
    public int       uid;
    public String    recordid;
    public String    cover;
    public int       ptype;
    public int       gametype;
    public String    tag;
    public float     duration;
    public int       pv;
    public String    title;
    public int       boutique;
    public String    gamename;
    public int       state;
    public String    purl;
    public long      display;
    public int       horizontal;
    public String    nickname;
    public String    desc;
    public int       daren;
    public String    bigcover;//大图
    public int       favorite;//收藏
    public String    flv;//视频源
    public int       praise;//点赞
    public String    gameicon;
	public CcVideoItem()
	{}
	/**
	 * obj must be non-null. Through org.json's opt methods, missing keys leave strings as "" and
	 * ints as 0, while a missing duration becomes NaN because optDouble defaults to NaN. display
	 * is read through optInt, so its value stays within int range even though the field is a long.
	 */
	public CcVideoItem(JSONObject obj)
	{
		uploadtime = obj.optString("uploadtime");
		uid = obj.optInt("uid");
		recordid = obj.optString("recordid");
		cover = obj.optString("cover");
		ptype = obj.optInt("ptype");
		gametype = obj.optInt("gametype");
		tag = obj.optString("tag");
		duration = (float) obj.optDouble("duration");
		pv = obj.optInt("pv");
		title = obj.optString("title");
		boutique = obj.optInt("boutique");
		gamename = obj.optString("gamename");
		state = obj.optInt("state");
		purl = obj.optString("purl");
		display = obj.optInt("display");
		horizontal = obj.optInt("horizontal");
		nickname = obj.optString("nickname");
		desc = obj.optString("desc");
		daren = obj.optInt("daren");
		bigcover = obj.optString("bigcover");
		favorite = obj.optInt("favorite");
		flv = obj.optString("flv");
		praise = obj.optInt("praise");
		gameicon = obj.optString("gameicon");
	}
}
