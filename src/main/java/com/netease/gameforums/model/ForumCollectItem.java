/*
 * Holds one favourited thread parsed from JSON, with each field read from the key of the same
 * name.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumCollectItem {
    public String tid;
    public String fid;
    // 标题
    public String subject;
    public String author;
    public String authorid;
    // 回复数
    public String replies;
    // 阅读数
    public String views;
    public String lastpost;
    public String lastposter;
    public String forumname;
    public String lastposterenc;
    public String avatar_uc;

    /**
     * object must be non-null. replies and views stay strings, so a missing count is an empty
     * string rather than 0, and callers must parse them before doing arithmetic.
     */
    public ForumCollectItem(JSONObject object) {
        tid = object.optString("tid");
        fid = object.optString("fid");
        subject = object.optString("subject");
        author = object.optString("author");
        authorid = object.optString("authorid");
        replies = object.optString("replies");
        views = object.optString("views");
        lastpost = object.optString("lastpost");
        lastposter = object.optString("lastposter");
        forumname = object.optString("forumname");
        lastposterenc = object.optString("lastposterenc");
        avatar_uc = object.optString("avatar_uc");
    }
}
