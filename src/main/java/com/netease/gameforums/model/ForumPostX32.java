/*
 * Holds one thread-list entry read straight from a JSON object. The constructor copies each key
 * into its matching field with optInt or optString, so absent keys give 0 or an empty string
 * instead of an error. Times are kept both as display strings and as the db-prefixed strings, and
 * no field is derived from another or converted here.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumPostX32 {
	public int attachment;
	public String author;
	public int authorid;
	public String dateline;
	public String dbdateline;
	public String dblastpost;
	public int digest;
	public int displayorder;
	public String lastpost;	
	public String lastposter;
	public int price;
	public int readperm;
	public int recommend;
	public int recommend_add;
	public int replies;
	public int replycredit;
	public int rushreply;
	public String special;
	public String subject;
	public int tid;
	public int fid;
	public int typeid;
	public int views;
	public String forumname;
	public String avatar;
	public int status;
	public int heatlevel;
	
	/**
	 * json must be non-null; the reads are independent of each other, so their order doesn't
	 * matter.
	 */
	public ForumPostX32(JSONObject json){
		this.attachment = json.optInt("attachment");
		this.author = json.optString("author");
		this.authorid = json.optInt("authorid");
		this.dateline = json.optString("dateline");
		this.dbdateline = json.optString("dbdateline");
		this.dblastpost = json.optString("dblastpost");
		this.digest = json.optInt("digest");
		this.displayorder = json.optInt("displayorder");
		this.lastpost = json.optString("lastpost");
		this.lastposter = json.optString("lastposter");
		this.price = json.optInt("price");
		this.readperm = json.optInt("readperm");
		this.recommend = json.optInt("recommend");
		this.recommend_add = json.optInt("recommend_add");
		this.replies = json.optInt("replies");
		this.replycredit = json.optInt("replycredit");
		this.rushreply = json.optInt("rushreply");
		this.special = json.optString("special");
		this.subject = json.optString("subject");
		this.tid = json.optInt("tid");
		this.fid = json.optInt("fid");
		this.typeid = json.optInt("typeid");
		this.views = json.optInt("views");
		this.forumname = json.optString("forumname");
		this.status = json.optInt("status");
		this.heatlevel = json.optInt("heatlevel");
	}
	
	
}
