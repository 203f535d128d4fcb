/*
 * Copies a JSON object into 56 public fields, each filled from the key of the same name by a
 * single constructor. Counters and flags are read as ints, and text or time values as strings. The
 * class has no other logic and is not Parcelable.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumMyPostX32 {
    public int attachment;
    public String author;
	public int authorid;
	public String bgcolor;
	public int closed;
	public int comments;
	public int cover;
	public String dateline;
	public String dbdateline;
	public String dblastpost;
	public int digest;
	public int displayorder;
	public int favtimes;
	public int fid;
	public String folder;
	public int heatlevel;
	public int heats;
	public int hidden;
	public String highlight;
	public int icon;
	public int icontid;
	public String id;
	public int isgroup;
	public int istoday;
	public String lastpost;
	public String lastposter;
	public String lastposterenc;
	public int maxposition;
	public int moderated;
	public int moved;
	public int multipage;
	public int newnew;
	public int posttableid;
	public int price;
	public int pushedaid;
	public int rate;
    public int readperm;
    public int recommend_add;
    public int recommend_sub;
    public int recommendicon;
    public int recommends;
    public int relatebytag;
    public int replies;
    public int replycredit;
    public int rushreply;
    public int sharetimes;
    public int sortid;
    public int special;
    public int stamp;
    public int status;
    public int stickreply;
    public String subject;
    public int tid;
    public int typeid;
    public int views;
    public int weeknew;

    /**
     * jsonObject must not be null. A missing key gives 0 for int fields and an empty string for
     * String fields, so a 0 cannot tell an absent key from a real 0.
     */
    public ForumMyPostX32(JSONObject jsonObject) {
        // optInt also accepts numeric strings and truncates doubles: "7" becomes 7, 3.9 becomes 3,
        // and "abc" becomes 0.
        attachment = jsonObject.optInt("attachment");
        // optString turns non-string values into text, so a numeric author value 42 is stored as
        // "42".
        author = jsonObject.optString("author");
        authorid = jsonObject.optInt("authorid");
        bgcolor = jsonObject.optString("bgcolor");
        closed = jsonObject.optInt("closed");
        comments = jsonObject.optInt("comments");
        cover = jsonObject.optInt("cover");
        // dateline and dbdateline, like lastpost and dblastpost, are separate keys kept as
        // unconverted strings.
        dateline = jsonObject.optString("dateline");
        dbdateline = jsonObject.optString("dbdateline");
        dblastpost = jsonObject.optString("dblastpost");
        digest = jsonObject.optInt("digest");
        displayorder = jsonObject.optInt("displayorder");
        favtimes = jsonObject.optInt("favtimes");
        fid = jsonObject.optInt("fid");
        folder = jsonObject.optString("folder");
        heatlevel = jsonObject.optInt("heatlevel");
        heats = jsonObject.optInt("heats");
        hidden = jsonObject.optInt("hidden");
        // highlight is read as text here, while the other counters in the object are ints.
        highlight = jsonObject.optString("highlight");
        icon = jsonObject.optInt("icon");
        icontid = jsonObject.optInt("icontid");
        // id is kept as a string while tid below is an int, so the two are not interchangeable.
        id = jsonObject.optString("id");
        isgroup = jsonObject.optInt("isgroup");
        istoday = jsonObject.optInt("istoday");
        lastpost = jsonObject.optString("lastpost");
        lastposter = jsonObject.optString("lastposter");
        lastposterenc = jsonObject.optString("lastposterenc");
        maxposition = jsonObject.optInt("maxposition");
        moderated = jsonObject.optInt("moderated");
        moved = jsonObject.optInt("moved");
        multipage = jsonObject.optInt("multipage");
        // Here the JSON key is literally newnew, not new.
        newnew = jsonObject.optInt("newnew");
        posttableid = jsonObject.optInt("posttableid");
        price = jsonObject.optInt("price");
        pushedaid = jsonObject.optInt("pushedaid");
        rate = jsonObject.optInt("rate");
        readperm = jsonObject.optInt("readperm");
        recommend_add = jsonObject.optInt("recommend_add");
        recommend_sub = jsonObject.optInt("recommend_sub");
        recommendicon = jsonObject.optInt("recommendicon");
        recommends = jsonObject.optInt("recommends");
        relatebytag = jsonObject.optInt("relatebytag");
        replies = jsonObject.optInt("replies");
        replycredit = jsonObject.optInt("replycredit");
        rushreply = jsonObject.optInt("rushreply");
        sharetimes = jsonObject.optInt("sharetimes");
        sortid = jsonObject.optInt("sortid");
        special = jsonObject.optInt("special");
        stamp = jsonObject.optInt("stamp");
        status = jsonObject.optInt("status");
        stickreply = jsonObject.optInt("stickreply");
        subject = jsonObject.optString("subject");
        // tid uses optInt, so a tid sent as the string "123" still parses to 123.
        tid = jsonObject.optInt("tid");
        typeid = jsonObject.optInt("typeid");
        views = jsonObject.optInt("views");
        weeknew = jsonObject.optInt("weeknew");
    }

}
