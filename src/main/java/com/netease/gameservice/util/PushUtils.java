/*
 * Turns push-message JSON into MessageItem objects, checks them, and stores them in the local
 * "my_message_new" table. getMessage reads the "type" field to decide which JSON fields to use. It
 * then marks the item as a link or text message depending on whether a URL was found.
 * isMessageValid applies stricter checks to link items. insertMessage saves an item as unread,
 * under either the logged-in account or "-".
 */
package com.netease.gameservice.util;

import android.content.ContentValues;
import android.content.Context;

import com.netease.gameservice.model.MessageItem;

import org.json.JSONObject;

public class PushUtils {
    /**
     * 普通消息
     */
    public static final int MESSAGE_TYPE_TEXT = 0;
    /**
     * 带链接消息
     */
    public static final int MESSAGE_TYPE_LINK = 1;
    /**
     * These are string values of the JSON "type" field, unlike the int constants above, which are
     * the type stored on each MessageItem. getMessage has no branch for STATUS, so such a message
     * yields a text item with null fields, which isMessageValid rejects.
     */
    public static final String MESSAGE_TYPE_SYSTEM = "SYSTEM";
    public static final String MESSAGE_TYPE_PEN = "PEN";
    public static final String MESSAGE_TYPE_STATUS = "STATUS";
    public static final String MESSAGE_TYPE_NOL = "NOL";

    /**
     * 从json字符串获取MessageItem对象（不带推送消息ID）
     */
    public static MessageItem getMessage(String json) {
        // -1 marks an item that has no push message ID.
        return getMessage(json, -1);
    }

    /**
     * 从json字符串获取MessageItem对象
     *
     * @param msgid 推送消息ID
     */
    public static MessageItem getMessage(String json, int msgid) {
        MessageItem msg = null;
        try {
            // Malformed JSON throws here and is caught below, so the method returns null instead
            // of an item.
            JSONObject jsonObj = new JSONObject(json);
            String type = jsonObj.optString("type");
            String digest = null;
            String title = null;
            String img_url = null;
            String url = null;
            String ptime = null;
            // Only SYSTEM messages carry title, image, URL and time. optString returns an empty
            // string for a missing key, so on this path these fields are never null.
            if (MESSAGE_TYPE_SYSTEM.equals(type)) {
                digest = jsonObj.optString("brief");
                title = jsonObj.optString("title");
                img_url = jsonObj.optString("imgUrl");
                url = jsonObj.optString("url");
                ptime = jsonObj.optString("time");
                // A missing time falls back to the current date string from UpdateUtils.
                if (ptime == null || ptime.isEmpty()) {
                    ptime = UpdateUtils.getStringDate();
                }
            } else if (MESSAGE_TYPE_NOL.equals(type) || MESSAGE_TYPE_PEN.equals(type)) {
                // NOL and PEN messages fill only the digest, from "content"; title, image, URL and
                // time stay null.
                digest = jsonObj.optString("content");
            }
            // A non-empty URL, which only a SYSTEM message can supply, makes a link item. Every
            // other message, including unknown types, becomes a text item.
            if (url != null && !url.isEmpty()) {
                msg = new MessageItem(title, digest, img_url, url, ptime, msgid,
                        MESSAGE_TYPE_LINK);
            } else {
                msg = new MessageItem(title, digest, img_url, url, ptime, msgid,
                        MESSAGE_TYPE_TEXT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * 验证消息是否有效
     */
    public static boolean isMessageValid(MessageItem msg) {
        if (msg == null) {
            return false;
        }
        // A text item needs only a non-empty brief. Any other type needs title and brief and must
        // also pass Commons.verifyURL for both imgUrl and url.
        if (msg.type == PushUtils.MESSAGE_TYPE_TEXT) {
            if (msg.brief == null || msg.brief.isEmpty()) {
                return false;
            }
        } else {
            if (msg.title == null || msg.title.isEmpty()) {
                return false;
            }
            if (msg.brief == null || msg.brief.isEmpty()) {
                return false;
            }

            if (!Commons.verifyURL(msg.imgUrl)) {
                return false;
            }

            if (!Commons.verifyURL(msg.url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 保存消息到本地
     *
     * @param isSpecify true:特定消息 false:通用广播消息
     */
    public static boolean insertMessage(Context context, MessageItem msg, boolean isSpecify) {
        boolean result = false;
        try {
            // Keys are the my_message_new column names, and every new row starts unread (read =
            // 0). msg must be non-null: a null msg throws here, which is caught and returns false.
            ContentValues values = new ContentValues();
            values.put("title", msg.title);
            values.put("digest", msg.brief);
            values.put("ptime", msg.ptime);
            values.put("img_url", msg.imgUrl);
            values.put("url", msg.url);
            values.put("read", 0);
            values.put("type", msg.type);
            values.put("message_id", msg.messageId);

            String account = AppDataHelper.getInstance(context).getString(
                    "account", null);
            boolean isLogin = AppDataHelper.getInstance(context).getBoolean(
                    "isLogin", false);
            // The row is tied to the account only for a specific message, while logged in, with a
            // stored account. Broadcasts and logged-out saves get "-".
            if (isLogin && isSpecify && account != null) {
                values.put("account", account);
            } else {
                values.put("account", "-");
            }

            long rowId = DBHelper.getDatabase(context).insert(
                    "my_message_new", null, values);
            // SQLiteDatabase.insert returns -1 on failure, so only a positive row ID counts as
            // success.
            if (rowId > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
