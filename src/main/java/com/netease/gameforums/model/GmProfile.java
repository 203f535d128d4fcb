/*
 * Holds a game-master profile and converts it between a nested JSON shape and a JSON string. The
 * JSON constructor reads the top-level keys and the photo array, then an info object for personal
 * fields. getJsonString writes the same keys back, so its output can be fed to the JSON
 * constructor again. convertStatus maps an online-status code to a bracketed Chinese label for
 * display.
 */
package com.netease.gameforums.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GmProfile
{
    public String gmid;
    public double satisfication;
    public String state;
    public String[] imageUrls;
    public String avatarUrl;
    public String nickname; //nick
    public String sex;
    public String birthdate;
    public String xingzuo;
    public String brief; //intro
    public String phone;
    public String title;
    public int level;

    public GmProfile()
    {
    }

    public GmProfile(JSONObject jsonObject)
    {
        try
        {
            gmid = jsonObject.optString("workid");
            // optDouble gives NaN when star is absent or not numeric; getJsonString replaces that
            // NaN later.
            satisfication = jsonObject.optDouble("star");
            state = jsonObject.optString("onlineStatus");
            // getJSONArray and getJSONObject throw when mypic or info is missing or has the wrong
            // type; the catch then leaves every later field at its default, e.g. with no mypic,
            // imageUrls and all info fields stay null.
            JSONArray jsonArray_photo = jsonObject.getJSONArray("mypic");
            imageUrls = new String[jsonArray_photo.length()];
            for (int i = 0; i < jsonArray_photo.length(); i++)
            {
                JSONObject imageObject = jsonArray_photo.getJSONObject(i);
                // Each photo entry is an object; only its pic value is kept, in array order.
                imageUrls[i] = imageObject.optString("pic");
            }
            JSONObject infoObject = jsonObject.getJSONObject("info");
            avatarUrl = infoObject.optString("pic");
            nickname = infoObject.optString("nick");
            sex = infoObject.optString("gender");
            birthdate = infoObject.optString("birthday");
            xingzuo = infoObject.optString("xingzuo");
            brief = infoObject.optString("intro");
            phone = infoObject.optString("phone");
            title = infoObject.optString("tags");
            level = infoObject.optInt("level");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the reverse of the JSON constructor; on a JSONException the stack trace is printed
     * and the partly filled object is still returned as a string.
     */
    public String getJsonString()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("workid", gmid);
            // NaN is replaced in the field itself, so calling this method also changes the
            // profile; the replacement is needed because JSONObject.put rejects NaN.
            if (Double.isNaN(satisfication)) {
                satisfication = 4.0;
            }
            jsonObject.put("star", satisfication);
            jsonObject.put("onlineStatus", state);
            JSONArray jsonArray_photo = new JSONArray();
            // A null or empty imageUrls still writes an empty mypic array, so the JSON constructor
            // can read the result without failing.
            if (imageUrls != null && imageUrls.length > 0)
            {
                for (int i = 0; i < imageUrls.length; i++)
                {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("pic", imageUrls[i]);
                    jsonArray_photo.put(imageObject);
                }
            }
            jsonObject.put("mypic", jsonArray_photo);
            JSONObject infoObject = new JSONObject();
            infoObject.put("pic", avatarUrl);
            infoObject.put("nick", nickname);
            infoObject.put("gender", sex);
            // state goes out twice: as top-level onlineStatus and as info.online.
            infoObject.put("online", state);
            infoObject.put("birthday", birthdate);
            infoObject.put("xingzuo", xingzuo);
            infoObject.put("intro", brief);
            infoObject.put("phone", phone);
            infoObject.put("tags", title);
            infoObject.put("level", level);
            jsonObject.put("info", infoObject);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Unknown codes fall back to the offline label, the same as OFFLINE, e.g. "BUSY" gives (忙碌)
     * and "AWAY" gives (离线); s must not be null, since equals is called on it.
     */
    public static String convertStatus(String s)
    {
        String stateName = "(离线)";
        if (s.equals("ONLINE"))
        {
            stateName = "(在线)";
        } else if (s.equals("BUSY"))
        {
            stateName = "(忙碌)";
        } else if (s.equals("LEAVE"))
        {
            stateName = "(离开)";
        } else if (s.equals("HIDE"))
        {
            stateName = "(隐身)";
        } else if (s.equals("OFFLINE"))
        {
            stateName = "(离线)";
        }
        return stateName;
    }
}
