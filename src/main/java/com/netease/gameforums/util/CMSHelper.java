/*
 * Fetches the CMS game, tag and game-config lists into local SQLite tables, and builds the request
 * URLs for news and gift-bag queries that other code fetches itself. Each base URL is read from
 * AppDataHelper under its key. url() joins a base to a query with the right separator, and
 * getList() does the GET and takes the named JSON array out of the answer. Each of the three loads
 * runs its delete and its writes in one transaction, so a failure part way through leaves the old
 * rows; when no list comes back it returns false before touching the table. The type in
 * getNewsListUrl goes through Commons.getURLCode; every other argument is put into the URL as
 * given.
 */
package com.netease.gameforums.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.netease.gameforums.model.GameItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CMS access. The base URLs come from the init answer (keys "cms_gamelist", "cms_taglist",
 * "cms_gameconfig", "cms_newslist", "cms_libaolist", "cms_mylibaocode", "cms_libaocode").
 * The three loads replace their table with the answer and report success; the others build the
 * request URLs. Answers are plain JSON objects:
 * <pre>
 * cms_gamelist              {"game_list":[{"id","name","tips","img","char","link","type":"手游"|"端游"}]}
 * cms_taglist               {"tag_list":[{"id","tag_name","sort","game_name"}]}
 * cms_gameconfig?game_id=   {"game_config":[{"id","parent_id","type","img","link","name","template","tips","priority"}]}
 * </pre>
 */
public class CMSHelper {
    private static final String TAG = "CMSHelper";

    /**
     * Fetches from the stored base URL as it is, with no query. An empty base makes getList log an
     * error and return null, so this returns false.
     */
    public static boolean doGetGameList(Context context) {
        JSONArray list = getList(AppDataHelper.getInstance(context).getString("cms_gamelist", ""), "game_list");
        if (list == null) {
            return false;
        }
        // The fetch is finished before the transaction opens, so the database is held only while
        // writing.
        SQLiteDatabase db = DBHelper.getDatabase(context);
        db.beginTransaction();
        try {
            // The whole table is cleared, so games the CMS no longer lists disappear. An empty
            // game_list array therefore leaves the table empty and still returns true.
            db.delete("game_list", null, null);
            for (int i = 0; i < list.length(); i++) {
                GameItem item = new GameItem(list.getJSONObject(i));
                ContentValues values = new ContentValues();
                values.put("id", item.id);
                values.put("img", item.img);
                values.put("link", item.link);
                values.put("name", item.name);
                values.put("tips", item.tips);
                // The game's type is stored as text, and the char column takes the item's
                // sortLetter rather than a raw JSON field.
                values.put("type", String.valueOf(item.type));
                values.put("char", item.sortLetter);
                // SQLite REPLACE deletes any row whose unique key clashes instead of failing, so
                // the write goes through even if such a row exists.
                db.replace("game_list", null, values);
            }
            // Marks the work to be kept. Without this, the endTransaction in finally would roll
            // back the delete as well.
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException | JSONException e) {
            LogHelper.e(TAG, "game list: " + e);
            return false;
        } finally {
            // Runs on every path, both after the return true and after the return false.
            db.endTransaction();
        }
    }

    /**
     * Same scheme as doGetGameList, reading the fields straight from the JSON.
     */
    public static boolean doGetTagList(Context context) {
        JSONArray list = getList(AppDataHelper.getInstance(context).getString("cms_taglist", ""), "tag_list");
        if (list == null) {
            return false;
        }
        SQLiteDatabase db = DBHelper.getDatabase(context);
        db.beginTransaction();
        try {
            db.delete("tag_list", null, null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                ContentValues values = new ContentValues();
                // optInt and optString give 0 and "" for a missing field, so a partial entry is
                // still stored rather than failing the load.
                values.put("id", obj.optInt("id"));
                values.put("tag_name", obj.optString("tag_name"));
                values.put("sort", obj.optString("sort"));
                values.put("game_name", obj.optString("game_name"));
                db.replace("tag_list", null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException | JSONException e) {
            LogHelper.e(TAG, "tag list: " + e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the rows of this game in game_config.
     */
    public static boolean doGetGameConfig(int gameId, Context context) {
        // The only load with a query: gameId 12 gives the base plus "?game_id=12". If
        // cms_gameconfig is unset, url() returns just "?game_id=12", which getList rejects.
        JSONArray list = getList(url(context, "cms_gameconfig", "game_id=" + gameId), "game_config");
        if (list == null) {
            return false;
        }
        SQLiteDatabase db = DBHelper.getDatabase(context);
        db.beginTransaction();
        try {
            // Deletes only this game's rows, so the configs of other games stay. The id is bound
            // as an argument rather than put into the SQL text.
            db.delete("game_config", "game_id=?", new String[]{Integer.toString(gameId)});
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", obj.optInt("id"));
                // game_id is not part of the answer. It is taken from the argument so that the
                // delete above finds these rows on the next refresh.
                values.put("game_id", gameId);
                values.put("parent_id", obj.optInt("parent_id"));
                values.put("type", obj.optString("type"));
                values.put("img", obj.optString("img"));
                values.put("link", obj.optString("link"));
                values.put("name", obj.optString("name"));
                values.put("template", obj.optString("template"));
                values.put("tips", obj.optString("tips"));
                // A missing priority is stored as -1, while the other missing ints here become 0.
                values.put("priority", obj.optInt("priority", -1));
                db.replace("game_config", null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException | JSONException e) {
            LogHelper.e(TAG, "game config " + gameId + ": " + e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * News of one subject tag: {"head_img_list":[news], "news_list":[news]}.
     */
    public static String refreshForumSubjectUrl(Context context, int gameId, int tagId, int count) {
        // All three values are ints, so nothing needs encoding.
        return url(context, "cms_newslist", "game_id=" + gameId + "&tag_id=" + tagId + "&count=" + count);
    }

    /**
     * One page (from 1) of the news of a game and/or tag (null leaves it out) of a type such as
     * "首页", "新闻", "攻略": {"head_img_list":[news], "news_list":[news]}.
     */
    public static String getNewsListUrl(Context context, String gameId, String tagId, String type, int page) {
        // Each id that is present adds its pair and an ampersand. gameId "5", tagId null and page
        // 2 give "game_id=5&type=" + encoded type + "&page=2".
        return url(context, "cms_newslist", (gameId == null ? "" : "game_id=" + gameId + "&")
                + (tagId == null ? "" : "tag_id=" + tagId + "&") + "type=" + Commons.getURLCode(type) + "&page=" + page);
    }

    /**
     * {"libao_list":[gift bag]}.
     */
    public static String getGiftsList(Context context, int gameId) {
        return url(context, "cms_libaolist", "game_id=" + gameId);
    }

    /**
     * {"my_code_list":[gift bag]}; data is the URL-encoded request (account), sid the session.
     */
    public static String getMyGiftsUrl(Context context, int gameId, String data, String sid) {
        // data and sid go into the URL as given, so the caller must pass data already encoded.
        return url(context, "cms_mylibaocode", "game_id=" + gameId + "&data=" + data + "&sid=" + sid);
    }

    /**
     * action "linghao" (get a code) or "taohao" (dig one): {"libao_code","fetch_count"} or
     * {"status":error text}.
     */
    public static String getGiftCode(Context context, int giftId, String data, String sid, String action) {
        // Like getMyGiftsUrl, with the gift id and action before the encoded data and the session.
        return url(context, "cms_libaocode",
                "id=" + giftId + "&action=" + action + "&data=" + data + "&sid=" + sid);
    }

    /**
     * A base that already ends in ? or & is used as it is; a base that contains ? gets &, any
     * other gets ?. So "a?x=1" with "q" gives "a?x=1&q", "a" gives "a?q", and an empty base gives
     * "?q".
     */
    private static String url(Context context, String key, String query) {
        String base = AppDataHelper.getInstance(context).getString(key, "");
        if (!base.endsWith("?") && !base.endsWith("&")) {
            base += base.contains("?") ? "&" : "?";
        }
        return base + query;
    }

    /**
     * The named array of the answer, or null when init gave no URL, the request failed or the
     * answer is not of that shape.
     */
    private static JSONArray getList(String url, String name) {
        // A missing base arrives either as "" (the two loads that read the base directly) or as a
        // query starting with "?" (after url()), so both cases mean init gave no URL.
        if (TextUtils.isEmpty(url) || url.startsWith("?")) {
            LogHelper.e(TAG, "no url for " + name);
            return null;
        }
        // A null body is taken as a failed request and is returned without a log of its own.
        String body = HttpHelper.doHttpGet(url);
        if (body == null) {
            return null;
        }
        try {
            // getJSONArray throws when the key is missing or is not an array; the catch turns that
            // into null.
            return new JSONObject(body).getJSONArray(name);
        } catch (JSONException e) {
            LogHelper.e(TAG, name + ": " + e);
            return null;
        }
    }
}
