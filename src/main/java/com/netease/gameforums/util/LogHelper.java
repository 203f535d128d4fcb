/*
 * Collects usage-statistic lines in an SQLite table and packages them for upload. makeALog formats
 * one line as game id, topic id, type and time; saveALog inserts lines into statistics_log_table;
 * getStatisticLogs reads every stored line; and deleteStatisticLogs empties the table. Reading
 * does not delete anything. makeLogsWithArray wraps any set of lines with device, app and account
 * details, and getChannelLog uses the same wrapper for a single install record. The i, d, e and w
 * methods have empty bodies.
 */
package com.netease.gameforums.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.netease.share.sticker.util.ScreenUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogHelper {
    private static final String TAG = "NeteaseForum";
    public static void i(String message) {
    }
    public static void d(String message) {
    }
    public static void i(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }
    public static void e(String tag, String msg) {
    }
    public static void e(String tag, String msg, Throwable tr) {
    }

    public static void w(String tag, String msg) {
    }
    public static void w(String tag, String msg, Throwable tr) {
    }


    public static String getStatisticLogs(Context context) {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        Cursor c = db.query("`statistics_log_table`", null, null, null, null, null, null);
        JSONArray logArray = new JSONArray();
        while (c.moveToNext()) {
            // Reads column index 1 of each row, since all columns are selected; null or empty
            // entries are left out of the array.
            String log = c.getString(1);
            if (log != null && !log.isEmpty()) {
                logArray.put(log);
            }
        }
        c.close();
        return makeLogsWithArray(context, logArray);
    }

    public static String getChannelLog(Context context, int gameId) {
        JSONArray logArray = new JSONArray();
        // Follows the makeALog layout, with the game id repeated in the subject slot; gameId 7
        // gives "7,7,安装APP,<millis>".
        String log = gameId+","+gameId+",安装APP,"+System.currentTimeMillis();
        logArray.put(log);
        return makeLogsWithArray(context,logArray);
    }



    public static String makeLogsWithArray(Context context, JSONArray logArray) {
        // An empty array gives null instead of a JSON envelope, so an empty table yields no
        // payload.
        if (logArray.length() == 0) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("log",logArray);
            json.put("deviceId",Commons.getUDID(context));
            json.put("appVersion",Commons.getAppVersionName(context));
            json.put("androidVersion",android.os.Build.VERSION.RELEASE);
            json.put("brand",Build.BRAND);
            json.put("model",Build.MODEL);
            json.put("screen", ScreenUtil.screenWidth+"x"+ScreenUtil.screenHeight);
            json.put("account", AppDataHelper.getInstance(context).getAccount(context));
        } catch (JSONException e) {
            // If a put fails, the exception is printed and whatever fields were already added are
            // still returned.
            e.printStackTrace();
        }
        return json.toString();

    }
    public static void deleteStatisticLogs(Context context) {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        db.execSQL("DELETE FROM `statistics_log_table`");
    }


    public static void saveALog(Context context, int topicUid, String author) {
        String log = makeALog(context, topicUid, author);
        if (log != null && !log.isEmpty()) {
            saveALog(context, log);
        }
    }

    public static void saveALog(Context context, String log) {
        try {
            SQLiteDatabase db = DBHelper.getDatabase(context);
            ContentValues cv = new ContentValues();
            cv.put("log", log);
            // With CONFLICT_IGNORE, a row that breaks a table constraint is dropped silently; any
            // other failure is caught and printed, so callers never see an error.
            db.insertWithOnConflict("`statistics_log_table`", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
            LogHelper.i("LogHelper","insert-->"+log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 生成一条日志
     */
    public static String makeALog(Context context, int topicUid, String author) {
        // With forum_game_id unset, topic 123 and author "a", this gives "-1,123,a,<millis>".
        StringBuilder sb = new StringBuilder();
        AppDataHelper appDataHelper = AppDataHelper.getInstance(context);
        //gameId,subjectId,类型,时间
        String gameId = appDataHelper.getInt("forum_game_id",-1) + "";//板块id  -1代表未知来源
        String subjectId = topicUid + "";//帖子id

        sb.append(gameId).append(",").append(subjectId).append(",").append(author)
                .append(",").append(System.currentTimeMillis());
        return sb.toString();
    }
}
