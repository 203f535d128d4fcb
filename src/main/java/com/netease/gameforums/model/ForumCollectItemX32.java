/*
 * Holds one favourite entry in another JSON layout. The constructor reads thirteen fields from
 * keys of the same name and keeps every value as a string.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumCollectItemX32 {
    public String favid;
    public String uid;
    public String id;
    public String idtype;
    public String spaceuid;
    public String title;
    public String description;
    public String dateline;
    public String icon;
    // 帖子链接
    public String url;
    public String replies;
    public String author;
    public String authorid;
    public String avatarurl;

    /**
     * object must be non-null. Absent keys give empty strings, so a check for a missing url should
     * test for an empty string rather than null.
     */
    public ForumCollectItemX32(JSONObject object) {
        favid = object.optString("favid");
        uid = object.optString("uid");
        id = object.optString("id");
        idtype = object.optString("idtype");
        spaceuid = object.optString("spaceuid");
        title = object.optString("title");
        description = object.optString("description");
        dateline = object.optString("dateline");
        icon = object.optString("icon");
        url = object.optString("url");
        replies = object.optString("replies");
        author = object.optString("author");
        authorid = object.optString("authorid");
    }
}
