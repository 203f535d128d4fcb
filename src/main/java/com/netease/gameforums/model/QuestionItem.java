/*
 * Holds one question entry read from a JSON object; is_new and ispublish are kept as raw ints
 * rather than booleans.
 */
package com.netease.gameforums.model;

import org.json.JSONObject;

public class QuestionItem
{
    public String title;
    public int id;
    public String time;
    public int isNew;
    public int replyNumber;
    public int isPublish;
    public String lastHandleTime;

    public QuestionItem()
    {

    }

    /**
     * Missing keys become 0 or an empty string through the opt getters rather than throwing.
     */
    public QuestionItem(JSONObject jsonObject)
    {
        title = jsonObject.optString("qtitle");
        id = jsonObject.optInt("qid");
        time = jsonObject.optString("qtitle");
        isNew = jsonObject.optInt("is_new");
        replyNumber = jsonObject.optInt("replynum");
        isPublish = jsonObject.optInt("ispublish");
        lastHandleTime = jsonObject.optString("lasthandletime");
    }
}
