/*
 * Copies a flat JSON object into public post fields through one constructor, with no other
 * behaviour and no Parcelable support.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumPost {
	public int tid;
	public int fid;
	public int iconid;
	public String author;
	public int authorid;
	public String subject;
	public String lastpost;
	public String lastposter;
	public int views;
	public int replies;
	public int displayorder;
	public int highlight;
	public int attachment;
	public int pages;
	public int heatlevel;
    public int newnew;
	public String digest;
	public String typeid;
	public String avatar;
	public String forumname;
    public String avatar_uc;


	/**
	 * jsonObject must not be null; missing int keys read as 0 and missing string keys as empty
	 * strings.
	 */
	public ForumPost(JSONObject jsonObject) {
		tid = jsonObject.optInt("tid");
		fid = jsonObject.optInt("fid");
		iconid = jsonObject.optInt("iconid");
		author = jsonObject.optString("author");
		authorid = jsonObject.optInt("authorid");
		subject = jsonObject.optString("subject");
		lastpost = jsonObject.optString("lastpost");
		lastposter = jsonObject.optString("lastposter");
		views = jsonObject.optInt("views");
		replies = jsonObject.optInt("replies");
		displayorder = jsonObject.optInt("displayorder");
		// highlight is an int here, whereas digest and typeid below are kept as strings, so their
		// text form is not checked or converted.
		highlight = jsonObject.optInt("highlight");
		attachment = jsonObject.optInt("attachment");
		pages = jsonObject.optInt("pages");
		heatlevel = jsonObject.optInt("heatlevel");
		// The JSON key read is newnew, not new.
		newnew = jsonObject.optInt("newnew");
		digest = jsonObject.optString("digest");
		typeid = jsonObject.optString("typeid");
		avatar = jsonObject.optString("avatar");
		forumname = jsonObject.optString("forumname");
        avatar_uc = jsonObject.optString("avatar_uc");
	}
}
