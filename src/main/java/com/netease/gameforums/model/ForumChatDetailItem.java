/*
 * Holds one message in a chat conversation, read from a JSON object whose keys are short lowercase
 * forms of the field names. Every value, including the ids and dateline, is kept as a string.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class ForumChatDetailItem {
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
    public String date;
    public String dateRange;
    public String avatar;

    public ForumChatDetailItem() {

    }

    /**
     * item must be non-null, and a missing key yields an empty string. isNew comes from the key
     * new, and avatar comes from avatar_msgfrom_uc.
     */
    public ForumChatDetailItem(JSONObject item) {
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
        date = item.optString("date");
        dateRange = item.optString("daterange");
        avatar = item.optString("avatar_msgfrom_uc");
    }
}
