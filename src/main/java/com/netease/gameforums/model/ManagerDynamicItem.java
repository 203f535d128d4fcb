/*
 * Holds one admin post with its vote state and picture links, built empty or from a JSON object.
 * Both constructors create pictureList, so callers can loop over it or add to it without a null
 * check.
 */
package com.netease.gameforums.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerDynamicItem
{
    public int id;
    public String content;
    public String time;
    public String admin;
    public int voteCount;
    public boolean hasVote;
    public List<String> pictureList;

    public ManagerDynamicItem()
    {
        pictureList = new ArrayList<String>();
    }

    public ManagerDynamicItem(JSONObject jsonObject)
    {
        id = jsonObject.optInt("id");
        content = jsonObject.optString("content");
        time = jsonObject.optString("time");
        admin = jsonObject.optString("admin");
        voteCount = jsonObject.optInt("votecount");
        hasVote = jsonObject.optBoolean("hasvote");
        // optJSONArray returns null when pics is absent or not an array, which leaves the list
        // empty; each element is read with optString.
        JSONArray jsonArray = jsonObject.optJSONArray("pics");
        pictureList = new ArrayList<String>();
        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); ++i)
            {
                pictureList.add(jsonArray.optString(i));
            }
        }
    }
}
