/*
 * Gathers the SQLite database file name, schema version numbers, quoted table names and the SQL
 * text that builds and migrates that schema. Each CREATE statement is paired with one table-name
 * constant and uses IF NOT EXISTS, so running it on a database that already has the table does
 * nothing. UPDATE_GAME_CONFIG_TABLE_SQL adds a priority column whose default of -1 equals
 * BannerItem.PRIORITY_DEFAULT. The two DROP statements remove tables that none of these CREATE
 * statements builds.
 */
package com.netease.gameforums.config;

/**
 * Every member is a static final field set from literals or other such fields, so each is a
 * compile-time constant that javac copies into the classes that use it; after changing one,
 * recompile those classes or they keep the old text.
 */
public class DBConstants
{
	/**
	 * database constants
	 */
	// database name
	public static final String DB_NAME = "gameservice.db";

	// first database version
	public static final int FIRST_DB_VERSION = 4;

	// database version control
	public static final int DB_VERSION = 17;
	
	// table constants
	public static final String GAME_CONFIG_TABLE = " `game_config` ";
	/**
	 * These names carry a space on each side, so they can be joined between SQL keywords without
	 * extra separators. The token table's id is AUTOINCREMENT, so SQLite assigns it when an insert
	 * leaves it out.
	 */
	public static final String TOKEN_TABLE = " `token` ";
	/**
	 * Unlike token, the news_list, game_list and tag_list tables key on a plain INTEGER PRIMARY
	 * KEY without AUTOINCREMENT, so inserting a row whose id already exists fails unless the
	 * insert uses a conflict clause such as INSERT OR REPLACE.
	 */
	public static final String NEWS_LIST_TABLE = " `news_list` ";
	public static final String GAME_LIST_TABLE = " `game_list` ";
	/**
	 * tag_list keeps sort as NTEXT, which SQLite treats as TEXT, so ordering by it compares text
	 * and puts "10" before "9".
	 */
	public static final String TAG_LIST_TABLE = " `tag_list` ";
	/**
	 * my_collect has its own AUTOINCREMENT id and no unique constraint on news_id, so the same
	 * news item can be saved more than once.
	 */
	public static final String MY_COLLECT_TABLE = " `my_collect` ";
	/**
	 * Unlike the other names, this one is wrapped in single quotes, as are the column names in
	 * CREATE_SYSTEM_MESSAGE_TABLE_SQL. In that table game_id defaults to -1 and status to 0 when
	 * an insert omits them.
	 */
	public static final String SYSTEM_MASSAGE_TABLE = " 'system_message' ";
	/**
	 * This name and the forum names below have no surrounding spaces, so code joining them into
	 * SQL must add its own.
	 */
	public static final String COMMON_TABLE = "`common`";	
	/**
	 * news_state has one row per news_id and stores news_is_read as NTEXT, so a read flag is kept
	 * as text.
	 */
	public static final String NEWS_STATE_TABLE = " `news_state` ";
	
	// forum table constants
	public static final String FORUM_USER_INFO_TABLE = "`forum_user_info_table`";
	/**
	 * Every forum table apart from statistics_log keys on an NTEXT key column, so a second insert
	 * under the same key fails unless it replaces the existing row.
	 */
	public static final String FORUM_MESSAGE_TABLE = "`forum_message_table`";
	public static final String FORUM_SIGNIN_TABLE = "`forum_signin_table`";
	public static final String FORUM_INDEX_TABLE = "`forum_index`";
	public static final String FORUM_CREDIT_TITLE_TABLE = "`forum_credit_title_table`";
	public static final String FORUM_POST_SELETE_TYPE_TABLE = "`forum_post_selete_type_table`";
	public static final String FORUM_POST_READ_FLAG_TABLE = "`forum_post_read_flag_table`";
	/**
	 * statistics_log keys on an AUTOINCREMENT id instead, so each insert adds a new row even when
	 * log and time repeat.
	 */
	public static final String STATISTICS_LOG_TABLE = "`statistics_log_table`";
	
	// create game_config table sql
	public static final String CREATE_GAME_CONFIG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + GAME_CONFIG_TABLE + "("
			+ "`id`\tINTEGER NOT NULL PRIMARY KEY,"
			+ "`game_id`\tINTEGER,"
			+ "`parent_id`\tINTEGER,"
			+ "`type`\tNTEXT,"
			+ "`img`\tNTEXT," + "`link`\tNTEXT,"
 + "`name`\tNTEXT,"
			+ "`template`\tNTEXT," + "`tips`\tNTEXT" +  ");";
	
	// add priority field to game_config table
	public static final String UPDATE_GAME_CONFIG_TABLE_SQL = "ALTER TABLE "
			+ GAME_CONFIG_TABLE + " ADD " + "priority" + " INTEGER default -1";
	
	// create token table sql
	public static final String CREATE_TOKEN_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TOKEN_TABLE + "("
			+ "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "`game_id`\tINTEGER," + "`urs`\tNTEXT," + "`token`\tNTEXT,"
			+ "`type`\t\tINTEGER," + "`save_time` NTEXT" + ");";

	// create news_list table sql
	public static final String CREATE_NEWS_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + NEWS_LIST_TABLE + "("
			+ "`id`\tINTEGER NOT NULL PRIMARY KEY,"
			+ "`tips`\tNTEXT," + "`title` NTEXT," + "`time`\tNTEXT,"
			+ "`link`\tNTEXT," + "`img`\tNTEXT," + "`is_banner` NTEXT,"
			+ "`game_id`\tNTEXT," + "`tag_name_set`\tNTEXT,"
			+ "`tag_id_set`\tNTEXT," + "`sort_set`\tNTEXT"
			+ ");";

	// create game_list table sql
	public static final String CREATE_GAME_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + GAME_LIST_TABLE + "("
			+ "`id`\tINTEGER NOT NULL PRIMARY KEY,"
			+ "`img`\tNTEXT," + "`link`\tNTEXT,"
 + "`name`\tNTEXT,"
			+ "`tips`\tNTEXT," + "`type`\tNTEXT," + "`char`\tNTEXT"
			+ ");";

	// create tag_list table sql
	public static final String CREATE_TAG_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TAG_LIST_TABLE + "("
			+ "`id`\tINTEGER NOT NULL PRIMARY KEY,"
			+ "`tag_name`\tNTEXT,"
			+ "`sort`\tNTEXT," + "`game_name`\tNTEXT"
			+ ");";

	// create my_collect table sql
	public static final String CREATE_MY_COLLECT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + MY_COLLECT_TABLE + "("
			+ "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "`game`\tNTEXT," + "`news_id`\tINTEGER," + "`img`\tNTEXT,"
			+ "`title`\tNTEXT," + "`tips`\t\tNTEXT," + "`url`\t\tNTEXT,"
			+ "`news_time`\tNTEXT," + "`collect_time`\tINTEGER,"
			+ "`type`\tNTEXT" + ");";

	// create system_massage table sql
	public static final String CREATE_SYSTEM_MESSAGE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ SYSTEM_MASSAGE_TABLE
			+ "('id' INTEGER NOT NULL PRIMARY KEY,"
			+ "'title' NTEXT,"
			+ "'digest' NTEXT," + "'ptime' NTEXT,"
			+ "'img_url' TEXT," + "'url' TEXT," + "'type' INTEGER,"
			+ "'account' TEXT," + "'game_id' INTEGER default -1,"
			+ "'status' INTEGER default 0);";

	// create common table sql
	public static final String CREATE_COMMON_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ COMMON_TABLE
			+ "("
			+ "`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "`key`\t\tNTEXT," + "`value`\tNTEXT," + "`time`\t\tNTEXT,"
			+ "`expired_time`\t\tNTEXT);";

	// create forum user information table
	public static final String CREATE_FORUM_USER_INFO_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ FORUM_USER_INFO_TABLE
			+ "("
			+ "`key`\t"
			+ "  NTEXT NOT NULL PRIMARY KEY,"
			+ "`avatar`\t"
			+ "  NTEXT," + "`username`\t" + "  NTEXT" + ");";

	// create forum message table
	public static final String CREATE_FORUM_MESSAGE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ FORUM_MESSAGE_TABLE + "("
			+ "`key`\t" + "  NTEXT NOT NULL PRIMARY KEY,"
			+ "`note`\t" + "  NTEXT,"
			+ "`system`\t" + "  NTEXT,"
			+ "`friend`\t" + "  NTEXT" + ");";

	// create forum signin table
	public static final String CREATE_FORUM_SIGNIN_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ FORUM_SIGNIN_TABLE
			+ "("
			+ "`key`\t"
			+ "  NTEXT NOT NULL PRIMARY KEY,"
			+ "`signin_time`\t"
			+ "  NTEXT,"
			+ "`continuous`\t" + "  INTEGER" + ");";
	
	// create forum index table
	public static final String CREATE_FORUM_INDEX_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ FORUM_INDEX_TABLE
			+ "("
			+ "`key`\t"
			+ "\tNTEXT NOT NULL PRIMARY KEY,"
			+ "`indexs`\t" + "NTEXT" + ");";
	
	// create forum credit title table
	public static final String CREATE_FORUM_CREDIT_TITLE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ FORUM_CREDIT_TITLE_TABLE
			+ "(" 
			+ "`key`\t" 
			+ "\tNTEXT NOT NULL PRIMARY KEY,"
			+ "`credit_titles`\t" 
			+ "NTEXT"
			+ ");";
	
	// create forum post select type table
	public static final String CREATE_FORUM_POST_SELETE_TYPE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ FORUM_POST_SELETE_TYPE_TABLE
			+ "(" 
			+ "`key`\t" 
			+ "  NTEXT NOT NULL PRIMARY KEY,"
			+ "`type_id`\t" 
			+ "  NTEXT,"
			+ "`type_name`" 
			+ "  NTEXT"
			+ ");";
	
	// create forum post read flag table
	public static final String CREATE_FORUM_POST_READ_FLAG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ FORUM_POST_READ_FLAG_TABLE
			+ "(" 
			+ "`key`\t" 
			+ "\tNTEXT NOT NULL PRIMARY KEY,"
			+ "`read`\t" 
			+ "INTEGER"
			+ ");";
	
	// create game news state table
	public static final String CREATE_NEWS_STATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + NEWS_STATE_TABLE + "("
			+ "`news_id`\tINTEGER NOT NULL PRIMARY KEY,"
			+ "`news_is_read` NTEXT" 
			+ ");";
	
	// create forum statistics log table
	public static final String CREATE_STATISTICS_LOG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ STATISTICS_LOG_TABLE
			+ "(" 
			+ "`id`\t" 
			+ "  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "`log`\t" 
			+ "  NTEXT,"
			+ "`time`\t" 
			+ "  NTEXT"
			+ ");";
	
	// drop legacy message tables
	public static final String DROP_MY_MESSAGE_TABLE_SQL = "DROP TABLE IF EXISTS '" + "my_message" + "'";
	/**
	 * Both DROP statements use IF EXISTS, so they succeed whether or not the table is present and
	 * can be run repeatedly without error.
	 */
	public static final String DROP_MY_MESSAGE_NEW_TABLE_SQL = "DROP TABLE IF EXISTS '" + "my_message_new" + "'";
}
