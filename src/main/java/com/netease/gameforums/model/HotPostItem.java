/*
 * Holds one hot-post entry read from a JSON object; the server's title key fills subject, and opt
 * getters turn missing keys into 0 or an empty string.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class HotPostItem
{
    public String url;
    public String posttime;
    public String subject;
    public int readCount;
    public int replyCount;
    public int fid;
    public int tid;
    public int rank;

    public HotPostItem()
    {

    }

    public HotPostItem(JSONObject jsonObject)
    {
        // The opt getters do not throw on missing keys, but a null jsonObject lands in this catch
        // with every field left at its default.
        try
        {
            url = jsonObject.optString("url");
            posttime = jsonObject.optString("posttime");
            subject = jsonObject.optString("title");
            readCount = jsonObject.optInt("readcount");
            replyCount = jsonObject.optInt("replycount");
            fid = jsonObject.optInt("fid");
            tid = jsonObject.optInt("tid");
            rank = jsonObject.optInt("rank");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
