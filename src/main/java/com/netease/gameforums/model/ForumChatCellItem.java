/*
 * Plain holder for a chat message's fields, all strings, with no constructor logic, so every field
 * stays null until a caller sets it.
 */
package com.netease.gameforums.model;

public class ForumChatCellItem {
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
}
