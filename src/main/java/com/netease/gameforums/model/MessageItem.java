/*
 * Holds one message's text, links, time and delivery attributes; the no-argument constructor
 * leaves every field at its Java default.
 */
package com.netease.gameforums.model;

public class MessageItem
{
    public int id;
    public String title;
    public String brief;
    public String imgUrl;
    public String url;
    public String ptime;
    public boolean flag;
    public int messageType;
    public int status;
    public int gameId;
    public String pushType;
    public String account;

    public MessageItem()
    {

    }

    /**
     * Copies each argument into its field; flag is not a parameter and always starts false here.
     */
    public MessageItem(int id, String title, String brief, String imgUrl, String url, String ptime,int messageType,int status,int gameId,String pushType,String account)
    {
        this.id = id;
        this.title = title;
        this.brief = brief;
        this.imgUrl = imgUrl;
        this.url = url;
        this.ptime = ptime;
        this.flag = false;
        this.messageType = messageType;
        this.status = status;
        this.gameId = gameId;
        this.pushType = pushType;
        this.account = account;
    }
}
