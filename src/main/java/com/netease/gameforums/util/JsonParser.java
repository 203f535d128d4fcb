package com.netease.gameforums.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 语音听写（IAT）结果解析
 */
public class JsonParser {

    /**
     * The text of one result: {"ws":[{"cw":[{"w":"..."}]}, ...]} gives the first candidate word
     * of each segment, joined. Text that is not such JSON gives "".
     */
    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                if (items.length() > 0) {
                    ret.append(items.getJSONObject(0).optString("w"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
}
