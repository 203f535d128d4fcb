/*
 * Opens the app's SQLite file at schema version 14 and builds its tables in two layers. A fixed
 * set of base tables is made directly on first creation, and each later table is added by one
 * numbered upgrade step. A fresh install runs every step from 4 to 14 right after the base tables,
 * while an existing install runs only the steps between its stored version and 14, so both end
 * with the same tables. Every statement uses CREATE TABLE IF NOT EXISTS, so rerunning a step
 * leaves an existing table as it is. No step alters or drops columns; steps here only add tables.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.gameservice.app.GameServiceApplication;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";

    /**
     * Lazily built shared helper; the context given on the first call is the one it keeps.
     */
    private static DBHelper mInstance = null;

    /**
     * Only the first call builds the helper; contexts passed on later calls are ignored.
     */
    public static DBHelper getInstance(Context context) {
        if (mInstance == null)
            mInstance = new DBHelper(context);
        return mInstance;
    }

    private DBHelper(Context context) {
        // Raising 14 makes the framework call onUpgrade with the stored version on the next open;
        // a new table needs a new upgradeToVersionN method, a matching case, and the bump both
        // here and in the onUpgrade call inside onCreate.
        super(context, "gameservice.db", null, 14);
        LogHelper.d(TAG,"数据库14");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // Shared id column prefix, used only by news_list below.
            String title ="`id`\tINTEGER NOT NULL PRIMARY KEY,";
            // 游戏动态
            String news_title =
                    "`tips`\tNTEXT,"+
                    "`title` NTEXT,"+
                    "`time`\tNTEXT,"+
                    "`link`\tNTEXT,"+
                    "`img`\tNTEXT,"+
                    "`is_banner` NTEXT,"+
                    "`game_id`\tNTEXT,"+
                    "`tag_name_set`\tNTEXT,"+
                    "`tag_id_set`\tNTEXT,"+
                    "`sort_set`\tNTEXT"+");";
            // Each column string ends with ");", so the statement is the table name and opening
            // parenthesis followed by that string.
            db.execSQL("CREATE TABLE IF NOT EXISTS  `news_list` ("+title+news_title);
            // 我的收藏
            String news_title3 =
                    "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                    "`game`\tNTEXT,"+   // 新闻所属游戏
                    "`news_id`\tINTEGER,"+   // 新闻id
                    "`img`\tNTEXT,"+
                    "`title`\tNTEXT,"+
                    "`tips`\t\tNTEXT,"+
                    "`url`\t\tNTEXT,"+
                    "`news_time`\tNTEXT,"+
                    "`collect_time`\tINTEGER,"+ // 收藏时间
                    "`type`\tNTEXT"+");"; // 新闻收藏 or 游戏收藏
            // AUTOINCREMENT ids here, unlike news_list, so row ids are never reused after a
            // deletion.
            db.execSQL("CREATE TABLE IF NOT EXISTS  `my_collect` ("+news_title3);
            // 游戏列表
            String news_title2 =
                    "`id`\tINTEGER NOT NULL PRIMARY KEY,"+
                    "`img`\tNTEXT,"+
                    "`link`\tNTEXT,"+
                    "`name`\tNTEXT,"+
                    "`tips`\tNTEXT,"+
                    "`type`\tNTEXT,"+
                    "`char`\tNTEXT"+");";
            db.execSQL("CREATE TABLE IF NOT EXISTS  `game_list` ("+news_title2);
            // 标签列表
            String news_title4 =
                    "`id`\tINTEGER NOT NULL PRIMARY KEY,"+
                    "`tag_name`\tNTEXT,"+
                    "`sort`\tNTEXT,"+
                    "`game_name`\tNTEXT"+");";
            db.execSQL("CREATE TABLE IF NOT EXISTS  `tag_list` ("+news_title4);
            // 配置参数
            String news_title5 =
                    "`id`\tINTEGER NOT NULL PRIMARY KEY,"+
                    "`game_id`\tINTEGER,"+
                    "`parent_id`\tINTEGER,"+
                    "`type`\tNTEXT,"+
                    "`img`\tNTEXT,"+
                    "`link`\tNTEXT,"+
                    "`name`\tNTEXT,"+
                    "`template`\tNTEXT,"+
                    "`tips`\tNTEXT"+");";
            db.execSQL("CREATE TABLE IF NOT EXISTS  `game_config` ("+news_title5);

            String my_message = "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                    "`title`\tNTEXT,"+
                    "`digest`   NTEXT,"+
                    "`ptime`\tTEXT,"+
                    "`img_url`  TEXT,"+
                    "`url`\tTEXT,"+
                    "`read` INTEGER,"+
                    "`type` INTEGER"+");";
            // my_message has no account column; upgradeToVersion14 adds a separate table that has
            // one.
            db.execSQL("CREATE TABLE IF NOT EXISTS  `my_message` ("+my_message);
            // news_state
            String news_state =
                            "`news_id`\tINTEGER NOT NULL PRIMARY KEY,"+
                            "`news_is_read` NTEXT"+");";
            // news_id is the primary key, so each news item has at most one read-state row.
            db.execSQL("CREATE TABLE IF NOT EXISTS  `news_state` ("+news_state);

            String token =
                    "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                    "`game_id`\tINTEGER,"+
                    "`urs`\tNTEXT,"+
                    "`token`\tNTEXT,"+
                    "`type`\t\tINTEGER,"+
                    "`save_time` NTEXT"+");";
            db.execSQL("CREATE TABLE IF NOT EXISTS  `token` ("+token);

            LogHelper.d(TAG,"do onUpgrade while onCreate");
            // Replays steps 4 through 13, creating the tables of versions 5 to 14; the tables
            // above are treated as the version 4 set.
            onUpgrade(db, 4, 14); // 通过升级流程创建后续版本的表
            // Reached only when every statement succeeded; on SQLException the catch skips it, so
            // endTransaction in finally rolls the work back instead of committing it.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHelper.d(TAG,"数据库更新，原版本： "+oldVersion+" 新版本： "+newVersion);

        // Each pass i applies the step from i to i+1; upgrading from 9 to 14 runs cases 9, 10, 11,
        // 12 and 13, creating the tables of versions 10 through 14.
        for (int i = oldVersion; i < newVersion; ++i) {
            // No case exists below 4, so passes for versions 1 to 3 do nothing and the loop moves
            // on.
            switch (i) {
                case 4:
                    upgradeToVersion5(db);
                    LogHelper.d(TAG,"upgradeToVersion5");
                    break;
                case 5:
                    upgradeToVersion6(db);
                    LogHelper.d(TAG,"upgradeToVersion6");
                    break;
                case 6:
                    upgradeToVersion7(db);
                    LogHelper.d(TAG,"upgradeToVersion7");
                    break;
                case 7:
                    upgradeToVersion8(db);
                    LogHelper.d(TAG,"upgradeToVersion8");
                    break;
                case 8:
                    upgradeToVersion9(db);
                    LogHelper.d(TAG,"upgradeToVersion9");
                    break;
                case 9:
                    upgradeToVersion10(db);
                    LogHelper.d(TAG,"upgradeToVersion10");
                    break;
                case 10:
                    upgradeToVersion11(db);
                    LogHelper.d(TAG,"upgradeToVersion11");
                    break;
                case 11:
                    upgradeToVersion12(db);
                    LogHelper.d(TAG,"upgradeToVersion12");
                    break;
                case 12:
                    upgradeToVersion13(db);
                    LogHelper.d(TAG,"upgradeToVersion13");
                    break;
                case 13:
                    upgradeToVersion14(db);
                    LogHelper.d(TAG,"upgradeToVersion14");
                    break;
            }
        }
    }

    /**
     * Returns the database held by the application object, not one opened through this helper; the
     * context's application must be a GameServiceApplication or the cast fails.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        return ((GameServiceApplication) context.getApplicationContext()).getDatabase();
    }

    /**
     * 更新创建数据库 common表
     */
    private void upgradeToVersion5(SQLiteDatabase db) {
        // Generic key/value rows with a stored time and an expiry time.
        db.execSQL("CREATE TABLE IF NOT EXISTS `common`(`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,`key`\t\tNTEXT,`value`\tNTEXT,`time`\t\tNTEXT,`expired_time`\t\tNTEXT);");
    }

    /**
     * 创建论坛使用的表
     */
    private void upgradeToVersion6(SQLiteDatabase db) {
        // Keyed by text, so there is one indexs value per key; inserting an existing key conflicts
        // with the primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_index`(`key`\t\tNTEXT NOT NULL PRIMARY KEY,`indexs`\tNTEXT);");
    }

    /**
     * 用户信息 积分数等储存
     */
    private void upgradeToVersion7(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_credit_title_table`(`key`\t\tNTEXT NOT NULL PRIMARY KEY,`credit_titles`\tNTEXT);");
    }

    /**
     * 帖子列表已读纪录存储
     */
    private void upgradeToVersion8(SQLiteDatabase db){
        // One integer read flag per key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_post_read_flag_table`(`key`\t\tNTEXT NOT NULL PRIMARY KEY,`read`\tINTEGER);");
    }

    /**
     * 创建数据记录本地log
     */
    private void upgradeToVersion9(SQLiteDatabase db){
        // Log rows whose autoincrement ids rise with each insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `statistics_log_table`(`id`\t  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,`log`\t  NTEXT,`time`\t  NTEXT);");
    }

    /**
     * 签到记录本地存储
     */
    private void upgradeToVersion10(SQLiteDatabase db){
        // One row per key holding signin_time and an integer continuous count.
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_signin_table`(`key`\t  NTEXT NOT NULL PRIMARY KEY,`signin_time`\t  NTEXT,`continuous`\t  INTEGER);");
    }

    /**
     * 存储用户基本信息 头像、用户名
     */
    private void upgradeToVersion11(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_user_info_table`(`key`\t  NTEXT NOT NULL PRIMARY KEY,`avatar`\t  NTEXT,`username`\t  NTEXT);");
    }

    /**
     * 发帖分类 存储
     */
    private void upgradeToVersion12(SQLiteDatabase db){
        // Holds one type_id and type_name pair per key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_post_selete_type_table`(`key`\t  NTEXT NOT NULL PRIMARY KEY,`type_id`\t  NTEXT,`type_name`  NTEXT);");
    }

    /**
     * 消息提醒数据库
     */
    private void upgradeToVersion13(SQLiteDatabase db){
        // Keeps note, system and friend values together in one row per key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_message_table`(`key`\t  NTEXT NOT NULL PRIMARY KEY,`note`\t  NTEXT,`system`\t  NTEXT,`friend`\t  NTEXT);");
    }

    /**
     * 我的消息数据库 区分用户存储
     */
    private void upgradeToVersion14(SQLiteDatabase db){
        // Same columns as my_message plus message_id and account, so stored messages can be told
        // apart per account; the older my_message table is left in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS  `my_message_new` ("+
                "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                "`message_id`  INTEGER,"+
                "`account`  NTEXT,"+
                "`title`\tNTEXT,"+
                "`digest`   NTEXT,"+
                "`ptime`\tTEXT,"+
                "`img_url`  TEXT,"+
                "`url`\tTEXT,"+
                "`read` INTEGER,"+
                "`type` INTEGER"+");");
    }
}
