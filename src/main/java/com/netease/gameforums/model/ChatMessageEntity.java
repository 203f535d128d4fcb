package com.netease.gameforums.model;

/**
 * 客服聊天消息
 *
 * type: 1/2/3 my text/emoticon/image, 4/5/6 the GM's text/emoticon/image, 7 a divider.
 */
public class ChatMessageEntity {
    public int id;
    public int type;
    public String date;
    public long time;
    public String msg;
    public String key;
    /** Emoticon drawable for types 2 and 5. */
    public int resourceId;
    /** Image url for types 3 and 6. */
    public String url;

    public ChatMessageEntity(int id, int type, String date, long time, String msg, String key) {
        this.id = id;
        this.type = type;
        this.date = date;
        this.time = time;
        this.msg = msg;
        this.key = key;
    }

    public ChatMessageEntity(int type) {
        this.type = type;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
