/*
 * Owns the SQLite schema of gameservice.db at version 17. onCreate builds the base tables of
 * version 4 and then runs onUpgrade from 4 to 17, so a new install and an upgraded one reach the
 * same schema by the same steps. onUpgrade walks each version from oldVersion up to newVersion and
 * applies the matching upgradeToVersionN step, which adds a table, alters one or drops old ones.
 * getDatabase does not use this helper; it returns the database held by the application object.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.gameforums.app.GameServiceApplication;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";
    /**
     * Created on the first getInstance call and reused afterwards, so the Context passed first is
     * the one the helper keeps.
     */
    private static DBHelper mInstance = null;

    public static DBHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBHelper(context);
        }
        return mInstance;
    }

    private DBHelper(Context context) {
        // This version must match the target in onCreate's onUpgrade call and have a case in
        // onUpgrade; raising it makes SQLiteOpenHelper call onUpgrade on existing databases.
        super(context, "gameservice.db", null, 17);
        LogHelper.d(TAG, "数据库" + 17);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Any SQLException skips setTransactionSuccessful, so endTransaction in finally rolls
            // back the tables created so far; the exception is only printed, not rethrown.
            db.beginTransaction();
            db.execSQL("CREATE TABLE IF NOT EXISTS  `news_list` (" +
                    "`id`\tINTEGER NOT NULL PRIMARY KEY," +
                    "`tips`\tNTEXT," +
                    "`title` NTEXT," +
                    "`time`\tNTEXT," +
                    "`link`\tNTEXT," +
                    "`img`\tNTEXT," +
                    "`is_banner` NTEXT," +
                    "`game_id`\tNTEXT," +
                    "`tag_name_set`\tNTEXT," +
                    "`tag_id_set`\tNTEXT," +
                    "`sort_set`\tNTEXT" +
                    ");");

            // my_collect and token use AUTOINCREMENT, so SQLite never hands a deleted row's id to
            // a new row there; the other tables' ids are plain integer primary keys.
            db.execSQL("CREATE TABLE IF NOT EXISTS  `my_collect` (" +
                    "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "`game`\tNTEXT," +
                    "`news_id`\tINTEGER," +
                    "`img`\tNTEXT," +
                    "`title`\tNTEXT," +
                    "`tips`\t\tNTEXT," +
                    "`url`\t\tNTEXT," +
                    "`news_time`\tNTEXT," +
                    "`collect_time`\tINTEGER," +
                    "`type`\tNTEXT" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS  `game_list` (" +
                    "`id`\tINTEGER NOT NULL PRIMARY KEY," +
                    "`img`\tNTEXT," +
                    "`link`\tNTEXT," +
                    "`name`\tNTEXT," +
                    "`tips`\tNTEXT," +
                    "`type`\tNTEXT," +
                    "`char`\tNTEXT" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS  `tag_list` (" +
                    "`id`\tINTEGER NOT NULL PRIMARY KEY," +
                    "`tag_name`\tNTEXT," +
                    "`sort`\tNTEXT," +
                    "`game_name`\tNTEXT" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS  `game_config` (" +
                    "`id`\tINTEGER NOT NULL PRIMARY KEY," +
                    "`game_id`\tINTEGER," +
                    "`parent_id`\tINTEGER," +
                    "`type`\tNTEXT," +
                    "`img`\tNTEXT," +
                    "`link`\tNTEXT," +
                    "`name`\tNTEXT," +
                    "`template`\tNTEXT," +
                    "`tips`\tNTEXT" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS  `news_state` (" +
                    "`news_id`\tINTEGER NOT NULL PRIMARY KEY," +
                    "`news_is_read` NTEXT" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS  `token` (" +
                    "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "`game_id`\tINTEGER," +
                    "`urs`\tNTEXT," +
                    "`token`\tNTEXT," +
                    "`type`\t\tINTEGER," +
                    "`save_time` NTEXT" +
                    ");");

            LogHelper.d(TAG, "do onUpgrade while onCreate");
            // Starting from 4 replays every later step on a fresh database, so a new table or
            // column belongs in an upgrade step rather than here.
            onUpgrade(db,4, 17);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHelper.d(TAG, "数据库更新，原版本： " + oldVersion + " 新版本： " + newVersion);
        // Each step i moves the schema from version i to i + 1. For example, an upgrade from 12 to
        // 17 runs i = 12 to 16, that is upgradeToVersion13 through upgradeToVersion17, in that
        // order. Versions below 4 match no case and get no step.
        for(int i = oldVersion; i < newVersion; i++) {
            switch (i){
                // Each case calls exactly one step and breaks, so within one upgrade the steps run
                // in version order and each runs once.
                case 4:
                    upgradeToVersion5(db);
                    LogHelper.d(TAG, "upgradeToVersion5");
                    break;
                case 5:
                    upgradeToVersion6(db);
                    LogHelper.d(TAG, "upgradeToVersion6");
                    break;
                case 6:
                    upgradeToVersion7(db);
                    LogHelper.d(TAG, "upgradeToVersion7");
                    break;
                case 7:
                    upgradeToVersion8(db);
                    LogHelper.d(TAG, "upgradeToVersion8");
                    break;
                case 8:
                    upgradeToVersion9(db);
                    LogHelper.d(TAG, "upgradeToVersion9");
                    break;
                case 9:
                    upgradeToVersion10(db);
                    LogHelper.d(TAG, "upgradeToVersion10");
                    break;
                case 10:
                    upgradeToVersion11(db);
                    LogHelper.d(TAG, "upgradeToVersion11");
                    break;
                case 11:
                    upgradeToVersion12(db);
                    LogHelper.d(TAG, "upgradeToVersion12");
                    break;
                case 12:
                    upgradeToVersion13(db);
                    LogHelper.d(TAG, "upgradeToVersion13");
                    break;
                case 13:
                    upgradeToVersion14(db);
                    LogHelper.d(TAG, "upgradeToVersion14");
                    break;
                case 14:
                    upgradeToVersion15(db);
                    LogHelper.d(TAG, "upgradeToVersion15");
                    break;
                case 15:
                    upgradeToVersion16(db);
                    LogHelper.d(TAG, "upgradeToVersion16");
                    break;
                case 16:
                    upgradeToVersion17(db);
                    LogHelper.d(TAG, "upgradeToVersion17");
                    break;
            }
        }
    }


    public static SQLiteDatabase getDatabase(Context context){
        // Needs a Context whose application object is GameServiceApplication, since the cast fails
        // otherwise.
        return ((GameServiceApplication)context.getApplicationContext()).getDatabase();
    }


    /**
     * Uses CREATE TABLE IF NOT EXISTS, like most steps, so running it on a database that already
     * has the table changes nothing.
     */
    private void upgradeToVersion5(SQLiteDatabase db) {
        //新增common表
        db.execSQL("CREATE TABLE IF NOT EXISTS `common`(" +
                "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "`key`\t\tNTEXT," +
                "`value`\tNTEXT," +
                "`time`\t\tNTEXT," +
                "`expired_time`\t\tNTEXT" +
                ");");
    }

    /**
     * forum_index, like the later forum_* tables, is keyed by a text key rather than a row id, so
     * each key holds at most one row.
     */
    private void upgradeToVersion6(SQLiteDatabase db) {
        //论坛index
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_index`(" +
                "`key`\t\tNTEXT NOT NULL PRIMARY KEY," +
                "`indexs`\tNTEXT" +
                ");");
    }

    private void upgradeToVersion7(SQLiteDatabase db) {
        //等级头衔
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_credit_title_table`(" +
                "`key`\t\tNTEXT NOT NULL PRIMARY KEY," +
                "`credit_titles`\tNTEXT" +
                ");");
    }

    private void upgradeToVersion8(SQLiteDatabase db) {
        //论坛post文档阅读标签表
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_post_read_flag_table`(" +
                "`key`\t\tNTEXT NOT NULL PRIMARY KEY," +
                "`read`\tINTEGER" +
                ");");
    }

    /**
     * statistics_log_table uses an AUTOINCREMENT id instead, so every log line gets its own row.
     */
    private void upgradeToVersion9(SQLiteDatabase db) {
        //统计日志
        db.execSQL("CREATE TABLE IF NOT EXISTS `statistics_log_table`(" +
                "`id`\t  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "`log`\t  NTEXT," +
                "`time`\t  NTEXT" +
                ");");
    }

    private void upgradeToVersion10(SQLiteDatabase db) {
        //论坛签到
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_signin_table`(" +
                "`key`\t  NTEXT NOT NULL PRIMARY KEY," +
                "`signin_time`\t  NTEXT," +
                "`continuous`\t  INTEGER" +
                ");");
    }

    private void upgradeToVersion11(SQLiteDatabase db) {
        //论坛用户信息
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_user_info_table`(" +
                "`key`\t  NTEXT NOT NULL PRIMARY KEY," +
                "`avatar`\t  NTEXT," +
                "`username`\t  NTEXT" +
                ");");
    }

    private void upgradeToVersion12(SQLiteDatabase db) {
        //论坛帖子类型
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_post_selete_type_table`(" +
                "`key`\t  NTEXT NOT NULL PRIMARY KEY," +
                "`type_id`\t  NTEXT," +
                "`type_name`  NTEXT" +
                ");");
    }

    private void upgradeToVersion13(SQLiteDatabase db) {
        //论坛消息
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_message_table`(" +
                "`key`\t  NTEXT NOT NULL PRIMARY KEY," +
                "`note`\t  NTEXT," +
                "`system`\t  NTEXT," +
                "`friend`\t  NTEXT" +
                ");");
    }

    /**
     * Versions 14 and 15 change no schema; the empty steps keep every version number covered in
     * onUpgrade.
     */
    private void upgradeToVersion14(SQLiteDatabase db) {

    }
    private void upgradeToVersion15(SQLiteDatabase db) {

    }
    /**
     * Existing game_config rows get priority -1. Unlike the CREATE IF NOT EXISTS steps, this one
     * cannot run twice, because SQLite rejects adding a column that already exists.
     */
    private void upgradeToVersion16(SQLiteDatabase db) {
        // 为game_config表添加priority字段
        db.execSQL("ALTER TABLE  `game_config`  ADD priority INTEGER default -1");
    }
    private void upgradeToVersion17(SQLiteDatabase db) {
        // SQLite accepts the single-quoted identifiers as names here; game_id defaults to -1 and
        // status to 0 for rows that omit them.
        db.execSQL("CREATE TABLE IF NOT EXISTS  'system_message' " +
                "('id' INTEGER NOT NULL PRIMARY KEY," +
                "'title' NTEXT,'digest' NTEXT," +
                "'ptime' NTEXT," +
                "'img_url' TEXT," +
                "'url' TEXT," +
                "'type' INTEGER," +
                "'account' TEXT," +
                "'game_id' INTEGER default -1," +
                "'status' INTEGER default 0);");
        // The old message tables are dropped after system_message is created; IF EXISTS keeps this
        // step from failing on databases that never had them.
        db.execSQL("DROP TABLE IF EXISTS 'my_message'");
        db.execSQL("DROP TABLE IF EXISTS 'my_message_new'");
    }
}
