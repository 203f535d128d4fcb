/*
 * Defines the SQLite database file name, two schema version numbers and, for each table, a CREATE
 * statement paired with a constant holding the table's quoted name. Every statement uses CREATE
 * TABLE IF NOT EXISTS, so running it against a database that already has the table leaves that
 * table and its columns untouched. Nothing here executes SQL; the strings are only assembled from
 * literals.
 */
package com.netease.gameservice.config;

public class DBConstants {
    public static final String DB_NAME = "gameservice.db";
    /**
     * Two schema version numbers, 4 and 14; editing a CREATE string below does not by itself
     * change an existing database, because IF NOT EXISTS skips tables that are already there.
     */
    public static final int FIRST_DB_VERSION = 4;
    public static final int DB_VERSION = 14;
    /**
     * SQLite has no NTEXT type; by its affinity rules a declared type containing TEXT gets TEXT
     * affinity, so these columns store text. The tab characters are ordinary SQL whitespace.
     * INTEGER NOT NULL PRIMARY KEY without AUTOINCREMENT makes id the rowid, so callers can supply
     * their own ids.
     */
    public final static String CREATE_NEWS_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + " `news_list` "
            + "(" + "`id`\tINTEGER NOT NULL PRIMARY KEY"
            + ",`tips`\t" + "NTEXT"
            + ",`title`" + " NTEXT"
            + ",`time`\t" + "NTEXT"
            + ",`link`\t" + "NTEXT"
            + ",`img`\t" + "NTEXT"
            + ",`is_banner`" + " NTEXT"
            + ",`game_id`\t" + "NTEXT"
            + ",`tag_name_set`\t" + "NTEXT"
            + ",`tag_id_set`\t" + "NTEXT"
            + ",`sort_set`\t" + "NTEXT" + ");";
    /**
     * The table-name constants through MY_COLLECT_TABLE carry a space on each side of the
     * backticks, so they can be concatenated straight between SQL keywords; from COMMON_TABLE on
     * the names have no spaces and callers must add them.
     */
    public final static String NEWS_LIST_TABLE = " `news_list` ";
    /**
     * One row per news_id; the read flag is an NTEXT column, unlike the INTEGER read columns of
     * the message tables.
     */
    public final static String CREATE_NEWS_STATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + " `news_state` "
            + "(" + "`news_id`\tINTEGER NOT NULL PRIMARY KEY"
            + ",`news_is_read`" + " NTEXT" + ");";
    public final static String NEWS_STATE_TABLE = " `news_state` ";
    public final static String CREATE_TAG_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + " `tag_list` "
            + "(" + "`id`\tINTEGER NOT NULL PRIMARY KEY"
            + ",`tag_name`\t" + "NTEXT"
            + ",`sort`\t" + "NTEXT"
            + ",`game_name`\t" + "NTEXT" + ");";
    public final static String TAG_LIST_TABLE = " `tag_list` ";
    public final static String CREATE_GAME_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + " `game_list` "
            + "(" + "`id`\tINTEGER NOT NULL PRIMARY KEY"
            + ",`img`\t" + "NTEXT"
            + ",`link`\t" + "NTEXT"
            + ",`name`\t" + "NTEXT"
            + ",`tips`\t" + "NTEXT"
            + ",`type`\t" + "NTEXT"
            + ",`char`\t" + "NTEXT" + ");";
    public final static String GAME_LIST_TABLE = " `game_list` ";
    /**
     * game_id and parent_id are INTEGER while every other column is text; id is again
     * caller-supplied, having no AUTOINCREMENT.
     */
    public final static String CREATE_GAME_CONFIG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + " `game_config` "
            + "(" + "`id`\tINTEGER NOT NULL PRIMARY KEY"
            + ",`game_id`\t" + "INTEGER"
            + ",`parent_id`\t" + "INTEGER"
            + ",`type`\t" + "NTEXT"
            + ",`img`\t" + "NTEXT"
            + ",`link`\t" + "NTEXT"
            + ",`name`\t" + "NTEXT"
            + ",`template`\t" + "NTEXT"
            + ",`tips`\t" + "NTEXT" + ");";
    public final static String GAME_CONFIG_TABLE = " `game_config` ";
    /**
     * AUTOINCREMENT, here and in later tables, makes SQLite never reuse an id, even after the
     * highest row is deleted, by tracking the largest id in sqlite_sequence.
     */
    public final static String CREATE_TOKEN_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + " `token` "
            + "(" + "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
            + ",`game_id`\t" + "INTEGER"
            + ",`urs`\t" + "NTEXT"
            + ",`token`\t" + "NTEXT"
            + ",`type`\t\t" + "INTEGER"
            + ",`save_time` " + "NTEXT" + ");";
    public final static String TOKEN_TABLE = " `token` ";
    public final static String CREATE_MY_MESSAGE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + " `my_message` "
            + "(" + "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
            + ",`title`\t" + "NTEXT"
            + ",`digest`   " + "NTEXT"
            + ",`ptime`\t" + "TEXT"
            + ",`img_url`  " + "TEXT"
            + ",`url`\t" + "TEXT"
            + ",`read` " + "INTEGER"
            + ",`type` " + "INTEGER" + ");";
    public final static String MY_MESSAGE_TABLE = " `my_message` ";
    /**
     * Same columns as my_message plus message_id and account, so rows can be told apart by
     * account.
     */
    public final static String CREATE_MY_MESSAGE_NEW_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + " `my_message_new` "
            + "(" + "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
            + ",`message_id`  " + "INTEGER"
            + ",`account`  " + "NTEXT"
            + ",`title`\t" + "NTEXT"
            + ",`digest`   " + "NTEXT"
            + ",`ptime`\t" + "TEXT"
            + ",`img_url`  " + "TEXT"
            + ",`url`\t" + "TEXT"
            + ",`read` " + "INTEGER"
            + ",`type` " + "INTEGER" + ");";
    public final static String MY_MESSAGE_NEW_TABLE = " `my_message_new` ";
    /**
     * collect_time is INTEGER while news_time is NTEXT, so only collect_time sorts numerically.
     */
    public final static String CREATE_MY_COLLECT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + " `my_collect` "
            + "(" + "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
            + ",`game`\t" + "NTEXT"
            + ",`news_id`\t" + "INTEGER"
            + ",`img`\t" + "NTEXT"
            + ",`title`\t" + "NTEXT"
            + ",`tips`\t\t" + "NTEXT"
            + ",`url`\t\t" + "NTEXT"
            + ",`news_time`\t" + "NTEXT"
            + ",`collect_time`\t" + "INTEGER"
            + ",`type`\t" + "NTEXT" + ");";
    public final static String MY_COLLECT_TABLE = " `my_collect` ";

    /**
     * Nothing makes `key` unique here, so inserting the same key twice yields two rows, and a read
     * by key can match several of them.
     */
    public final static String CREATE_COMMON_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + "`common`" + "("
            + "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
            + ",`key`\t\t" + "NTEXT"
            + ",`value`\t" + "NTEXT"
            + ",`time`\t\t" + "NTEXT"
            + ",`expired_time`\t\t" + "NTEXT" + ");";
    public final static String COMMON_TABLE = "`common`";

    public final static String CREATE_STATISTICS_LOG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `statistics_log_table`(`id`\t  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
            + ",`log`\t  NTEXT"
            + ",`time`\t  NTEXT" + ");";
    public final static String STATISTICS_LOG_TABLE = "`statistics_log_table`";

    //论坛相关表
    public final static String CREATE_FORUM_MESSAGE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `forum_message_table`(`key`\t  NTEXT NOT NULL PRIMARY KEY"
            + ",`note`\t  NTEXT"
            + ",`system`\t  NTEXT"
            + ",`friend`\t  NTEXT"
            + ");";
    public final static String FORUM_MESSAGE_TABLE = "`forum_message_table`";
    /**
     * The forum tables use a NOT NULL text `key` as primary key, so each key has at most one row
     * and a plain INSERT of an existing key fails with a constraint error; the backticks let the
     * keyword-like name key be used as a column.
     */
    public final static String CREATE_FORUM_SIGNIN_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `forum_signin_table`(`key`\t  NTEXT NOT NULL PRIMARY KEY"
            + ",`signin_time`\t  NTEXT"
            + ",`continuous`\t  INTEGER"
            + ");";
    public final static String FORUM_SIGNIN_TABLE = "`forum_signin_table`";
    public final static String CREATE_FORUM_USER_INFO_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `forum_user_info_table`(`key`\t  NTEXT NOT NULL PRIMARY KEY"
            + ",`avatar`\t  NTEXT"
            + ",`username`\t  NTEXT"
            + ");";
    public final static String FORUM_USER_INFO_TABLE = "`forum_user_info_table`";
    public final static String CREATE_FORUM_INDEX_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `forum_index`(`key`\t\tNTEXT NOT NULL PRIMARY KEY"
            + ",`indexs`\tNTEXT"
            + ");";
    public static final String FORUM_INDEX_TABLE = "`forum_index`";
    public final static String CREATE_FORUM_CREDIT_TITLE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `forum_credit_title_table`(`key`\t\tNTEXT NOT NULL PRIMARY KEY"
            + ",`credit_titles`\tNTEXT"
            + ");";
    public static final String FORUM_CREDIT_TITLE_TABLE = "`forum_credit_title_table`";
    public final static String CREATE_FORUM_POST_READ_FLAG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `forum_post_read_flag_table`(`key`\t\tNTEXT NOT NULL PRIMARY KEY"
            + ",`read`\tINTEGER"
            + ");";
    public static final String FORUM_POST_READ_FLAG_TABLE = "`forum_post_read_flag_table`";

    /**
     * type_id is NTEXT, so with TEXT affinity a numeric id saved here is stored and read back as a
     * string.
     */
    public final static String CREATE_FORUM_POST_SELETE_TYPE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `forum_post_selete_type_table`(`key`\t  NTEXT NOT NULL PRIMARY KEY"
            + ",`type_id`\t  NTEXT"
            + ",`type_name`  NTEXT"
            + ");";
    public final static String FORUM_POST_SELETE_TYPE_TABLE = "`forum_post_selete_type_table`";
}
