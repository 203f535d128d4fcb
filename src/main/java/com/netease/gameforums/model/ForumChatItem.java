/*
 * Holds one chat list entry parsed from JSON. Every field is a string except dateRange, which is
 * read as an int.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumChatItem {
    public String pmId;
    public String messageFrom;
    public String messageFromId;
    public String messageToId;
    public String isNew;
    public String subject;
    public String dateLine;
    public String message;
    public String delStatus;
    public String related;
    public String fromAppId;
    public int dateRange;
    public String toUid;
    public String messageFromUrl;
    public String date;
    public String time;
    public String avatar;

    public ForumChatItem() {

    }

    /**
     * item must be non-null, and missing string keys become empty strings. dateRange becomes 0
     * when daterange is absent or not numeric. The entry keeps both messageToId, from msgtoid, and
     * toUid, from touid.
     */
    public ForumChatItem(JSONObject item) {
        pmId = item.optString("pmid");
        messageFrom = item.optString("msgfrom");
        messageFromId = item.optString("msgfromid");
        messageToId = item.optString("msgtoid");
        isNew = item.optString("new");
        subject = item.optString("subject");
        dateLine = item.optString("dateline");
        message = item.optString("message");
        delStatus = item.optString("delstatus");
        related = item.optString("related");
        fromAppId = item.optString("fromappid");
        dateRange = item.optInt("daterange");
        toUid = item.optString("touid");
        messageFromUrl = item.optString("msgfromurl");
        date = item.optString("date");
        time = item.optString("time");
        avatar = item.optString("avatar_msgfrom_uc");
    }
}
