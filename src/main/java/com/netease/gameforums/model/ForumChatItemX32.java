/*
 * Form of ForumChatItem parsed from a JSON layout with different keys: isnew rather than new, and
 * vdateline rather than dateline.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumChatItemX32 {
    public String pmId;
    public String messageFrom;
    public String messageFromId;
    public String isNew;
    public String subject;
    public String dateLine;
    public String message;
    public String toUid;
    public String toUserName;
    public String avatar;

    public ForumChatItemX32() {

    }

    /**
     * item must be non-null; the keys touid and tousername fill toUid and toUserName.
     */
    public ForumChatItemX32(JSONObject item) {
        pmId = item.optString("pmid");
        messageFrom = item.optString("msgfrom");
        messageFromId = item.optString("msgfromid");
        isNew = item.optString("isnew");
        subject = item.optString("subject");
        dateLine = item.optString("vdateline");
        message = item.optString("message");
        toUid = item.optString("touid");
        toUserName = item.optString("tousername");
        avatar = item.optString("avatar_msgfrom_uc");
    }
}
