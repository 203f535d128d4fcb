/*
 * Smaller form of ForumChatDetailItem, parsed from a JSON layout that uses different keys for two
 * of its fields.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumChatDetailItemX32 {
    public String pmId;
    public String messageFrom;
    public String messageFromId;
    public String messageToId;
    public String subject;
    public String dateLine;
    public String message;
    public String avatar;

    public ForumChatDetailItemX32() {

    }

    /**
     * messageToId is read from touid and dateLine from vdateline; item must be non-null.
     */
    public ForumChatDetailItemX32(JSONObject item) {
        pmId = item.optString("pmid");
        messageFrom = item.optString("msgfrom");
        messageFromId = item.optString("msgfromid");
        messageToId = item.optString("touid");
        subject = item.optString("subject");
        dateLine = item.optString("vdateline");
        message = item.optString("message");
        avatar = item.optString("avatar_msgfrom_uc");
    }
}
