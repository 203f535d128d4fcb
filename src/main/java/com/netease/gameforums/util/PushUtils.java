/*
 * Turns pushed JSON payloads into MessageItem objects and stores, pages, counts and updates them
 * in the local system_message table opened through DBHelper. A payload parsed by getMessage is
 * checked with isMessageValid and then written with insertMessage. The list screen pages through
 * stored rows with queryMessageItem, and the status column moves rows from new to unread, read or
 * deleted. The read queries share one filter: rows for the stored forum game id or the broadcast
 * id, plus rows for the account when AppDataHelper reports a login. The database methods catch
 * their own exceptions and return a fallback value, except updateStatus and deleteMessage, which
 * let them propagate.
 */
package com.netease.gameforums.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.gameforums.model.MessageItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PushUtils {
	
	/**
	 * Also the fallback that getAccountMinId and getGameMinId return when no row matches or the
	 * query fails.
	 */
	public static final int MESSAGE_ID_NONE = -1;//id为-1说明是游戏未登陆消息
	/**
	 * getGameMinId counts only rows whose game_id is greater than this value, so rows stored with
	 * -1 are left out.
	 */
	public static final int GAME_ID_NONE = -1;//无效gameId
	public static final int GAME_ID_BROADCAST = 0;//广播gameId
	public static final int MESSAGE_TYPE_TEXT = 0;//消息类型
	public static final int MESSAGE_TYPE_LINK = 1;
	/**
	 * Payloads of type SYSTEM, GROUP or BROADCAST carry title, brief, image, link and time; NOL
	 * and PEN carry only a content field.
	 */
	public static final String PUSH_TYPE_SYSTEM = "SYSTEM";
	public static final String PUSH_TYPE_GROUP = "GROUP";
	public static final String PUSH_TYPE_BROADCAST = "BROADCAST";
	public static final String PUSH_TYPE_NOL = "NOL";
	public static final String PUSH_TYPE_PEN = "PEN";
	public static final String PUSH_TYPE_STATUS = "STATUS";//服务器推送消息语义
	public static final int COUNT_PER_PAGE = 20;//每页显示的条数
	public static final String ACCOUNT_NONE = "-";//未登录消息的用户名
	/**
	 * The status values are ordered: list queries keep rows with status below
	 * MESSAGE_STATUS_DELETE, so deleted rows (3) are hidden while 0 to 2 stay visible, and
	 * resetNewMessage moves 0 to 1.
	 */
	public static final int MESSAGE_STATUS_NEW = 0;
	public static final int MESSAGE_STATUS_UNREAD = 1;
	public static final int MESSAGE_STATUS_READ = 2;
	public static final int MESSAGE_STATUS_DELETE = 3;

	public static MessageItem getMessage(String strMessage) {
		return getMessage(strMessage, MESSAGE_ID_NONE, GAME_ID_NONE, ACCOUNT_NONE, MESSAGE_STATUS_NEW);
	}

	/**
	 * Returns null when the text is null or not a JSON object, because the JSONObject constructor
	 * throws and the catch swallows it; a payload with any other type still yields an item whose
	 * fields are all null. optString gives an empty string for missing keys, so a SYSTEM payload
	 * without url gets url "" and becomes a text message.
	 */
	public static MessageItem getMessage(String strMessage, int id, int gameId, String account, int status) {
		MessageItem ret = null;
		try {
			JSONObject message = new JSONObject(strMessage);
			String title = null;
			String brief = null;
			String imgUrl = null;
			String url = null;
			String time = null;
			String pushType = null;
			String type = message.optString("type");
			if (PUSH_TYPE_SYSTEM.equals(type) || PUSH_TYPE_GROUP.equals(type) || PUSH_TYPE_BROADCAST.equals(type)){
				brief  = message.optString("brief");
				title  = message.optString("title");
				imgUrl = message.optString("imgUrl");
				url    = message.optString("url");
				time   = message.optString("time");
				// A missing time is replaced by the current time from TimeUtils, so these three
				// types are stored with a time.
				if (time == null || time.isEmpty()) {
					time = TimeUtils.getStringDate();
				}
				pushType = message.optString("type");
			}else if (PUSH_TYPE_NOL.equals(type) || PUSH_TYPE_PEN.equals(type)){
				// NOL and PEN fill only brief, taken from "content"; title, image, url, time and
				// push type stay null.
				brief = message.optString("content");
			}
			// A non-empty url gives MESSAGE_TYPE_LINK (1); an empty or null url gives
			// MESSAGE_TYPE_TEXT (0).
			boolean isValid = url != null && !url.isEmpty();
			int messageType = isValid ? MESSAGE_TYPE_LINK : MESSAGE_TYPE_TEXT;
			ret = new MessageItem(id, title, brief, imgUrl, url, time, messageType, status, gameId, pushType, account);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * A null message is invalid; a text message needs only a non-empty brief, and any other type
	 * needs a non-empty title and brief plus a url that Commons.verifyURL accepts.
	 */
	public static boolean isMessageValid(MessageItem message) {
		boolean result = true;
		if(message == null){
			result = false;
		}else if (message.messageType == MESSAGE_TYPE_TEXT) {
			if(message.brief == null || message.brief.isEmpty()){
				result = false;
			}
		} else {
			result = message.title != null && !message.title.isEmpty()
					&& message.brief != null && !message.brief.isEmpty()
					&& Commons.verifyURL(message.url);
		}
		return result;
	}

	/**
	 * Maps fields onto columns (brief to digest, imgUrl to img_url, messageType to type, gameId to
	 * game_id) and keeps the message's own id. SQLiteDatabase.insert returns -1 when the row
	 * cannot be written, so only a positive row id counts as success; a null message or any
	 * exception also gives false.
	 */
	public static boolean insertMessage(Context context,MessageItem message){
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			values.put("id", message.id);
			values.put("title"  , message.title);
			values.put("digest"  , message.brief);
			values.put("ptime"  , message.ptime);
			values.put("img_url", message.imgUrl);
			values.put("url", message.url);
			values.put("type", message.messageType);
			values.put("game_id"  , message.gameId);
			values.put("account"  , message.account);
			values.put("status"  , message.status);
			long id = DBHelper.getDatabase(context).insert(" 'system_message' ", null, values);
			if (id > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  result;
	}
	
	/**
	 * Sorts the current account's rows by id descending and reads the first, so the result is the
	 * largest id stored for that account, deleted rows included, or MESSAGE_ID_NONE if none.
	 */
	public static int getAccountMinId(Context context){
		int id = MESSAGE_ID_NONE;
		try {
			SQLiteDatabase db = DBHelper.getDatabase(context);
			String account = AppDataHelper.getInstance(context).getAccount(context);
			String whereArgs = "account = ?";
			Cursor cursor = db.query(" 'system_message' ",null, whereArgs, new String[]{account}, null, null, "id desc");
			if (cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex("id"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Like getAccountMinId but over all rows with game_id above -1, which includes broadcast rows
	 * (0) and any game.
	 */
	public static int getGameMinId(Context context) {
		int id = MESSAGE_ID_NONE;
		try {
			SQLiteDatabase db = DBHelper.getDatabase(context);
			String whereArgs = "game_id > ?";
			Cursor cursor = db.query(" 'system_message' ",null, whereArgs,
					new String[] { String.valueOf(GAME_ID_NONE) },
					null, null, "id desc");
			if (cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex("id"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Returns true when at least one row with this id changed and false when none matched;
	 * database exceptions are not caught here.
	 */
	public static boolean updateStatus(Context context, int id, int status) {
		boolean result = false;
		ContentValues contentValues = new ContentValues();
		contentValues.put("status", status);
		SQLiteDatabase db = DBHelper.getDatabase(context);
		int affectedRows = db.update(" 'system_message' ",
				contentValues, "id = ?",
				new String[]{String.valueOf(id)});
		if (affectedRows != 0) {
			result = true;
		}
		return  result;
	}

	/**
	 * The row stays in the table with status MESSAGE_STATUS_DELETE, which queryMessageItem filters
	 * out.
	 */
	public static boolean deleteMessage(Context context, int id) {
		return PushUtils.updateStatus(context, id, PushUtils.MESSAGE_STATUS_DELETE);
	}

	/**
	 * Returns one page of visible messages, newest first: at most limit rows with id below minId
	 * and status below deleted. To page on, pass the smallest id of the previous page; a page of
	 * ids 60 down to 41 is followed by minId 41, which starts at 40. The game id defaults to -2,
	 * matching neither -1 nor 0, so with no stored game only broadcasts and, once logged in,
	 * account rows match. On an exception the rows read so far are returned.
	 */
	public static List<MessageItem> queryMessageItem(Context context, int minId, int limit) {
		List<MessageItem> result = new ArrayList<MessageItem>();
		try {
			SQLiteDatabase db = DBHelper.getDatabase(context);
			String account = AppDataHelper.getInstance(context).getAccount(context);
			int gameID = AppDataHelper.getInstance(context).getInt("forum_game_id", -2);
			String query = "(game_id = ? OR game_id = ?) AND id < ? AND status < ?";
			String[] whereArgs = new String[] { String.valueOf(gameID), String.valueOf(PushUtils.GAME_ID_BROADCAST), String.valueOf(minId), String.valueOf(PushUtils.MESSAGE_STATUS_DELETE) };
			if (AppDataHelper.getInstance(context).isLogin(context, false) && account != null) {
				query = "(account = ? OR game_id = ? OR game_id = ?) AND id < ? AND status < ?";
				whereArgs = new String[] { account, String.valueOf(gameID), String.valueOf(PushUtils.GAME_ID_BROADCAST), String.valueOf(minId),String.valueOf(PushUtils.MESSAGE_STATUS_DELETE) };
			}
			
			Cursor cursor = db.query(" 'system_message' ",null, query, whereArgs, null, null, "id desc",
					String.valueOf(limit));
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MessageItem messageItem = new MessageItem();
					messageItem.id  = cursor.getInt(cursor.getColumnIndex("id"));
					messageItem.title  = cursor.getString(cursor.getColumnIndex("title"));
					messageItem.brief  = cursor.getString(cursor.getColumnIndex("digest"));
					messageItem.ptime  = cursor.getString(cursor.getColumnIndex("ptime"));
					messageItem.imgUrl = cursor.getString(cursor.getColumnIndex("img_url"));
					messageItem.url = cursor.getString(cursor.getColumnIndex("url"));
					messageItem.messageType = cursor.getInt(cursor.getColumnIndex("type"));
					messageItem.account   = cursor.getString(cursor.getColumnIndex("account"));
					messageItem.gameId    = cursor.getInt(cursor.getColumnIndex("game_id"));
					messageItem.status    = cursor.getInt(cursor.getColumnIndex("status"));
					result.add(messageItem);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same game, broadcast and account filter as queryMessageItem but looks only for
	 * status new; false on no match or on error.
	 */
	public static boolean hasNewMessage(Context context) {
		boolean result = false;
		try {
			SQLiteDatabase db = DBHelper.getDatabase(context);
			String account = AppDataHelper.getInstance(context).getAccount(context);
			int gameID = AppDataHelper.getInstance(context).getInt("forum_game_id", -2);
			String query = "(game_id = ? OR game_id = ?) AND status = ?";
			String[] whereArgs = new String[] { String.valueOf(gameID), String.valueOf(GAME_ID_BROADCAST), String.valueOf(MESSAGE_STATUS_NEW) };
			if (AppDataHelper.getInstance(context).isLogin(context, false) && account != null) {
				query = "(account = ? OR game_id = ? OR game_id = ?) AND status = ?";
				whereArgs = new String[] { account, String.valueOf(gameID), String.valueOf(GAME_ID_BROADCAST), String.valueOf(MESSAGE_STATUS_NEW) };
			}
			Cursor cursor = db.query(" 'system_message' ",null, query, whereArgs, null, null, "id desc");
			result = (cursor.getCount() > 0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Applies the same filter as hasNewMessage and returns how many rows changed, or 0 on error.
	 */
	public static int resetNewMessage(Context context) {
		int affectedRows = 0;
		try {
			SQLiteDatabase db = DBHelper.getDatabase(context);
			String account = AppDataHelper.getInstance(context).getAccount(context);
			int gameID = AppDataHelper.getInstance(context).getInt("forum_game_id", -2);
			String query = "(game_id = ? OR game_id = ?) AND status = ?";
			String[] whereArgs = new String[] { String.valueOf(gameID), String.valueOf(GAME_ID_BROADCAST), String.valueOf(MESSAGE_STATUS_NEW) };
			if (AppDataHelper.getInstance(context).isLogin(context, false) && account != null) {
				query = "(account = ? OR game_id = ? OR game_id = ?) AND status = ?";
				whereArgs = new String[] { account, String.valueOf(gameID), String.valueOf(GAME_ID_BROADCAST), String.valueOf(MESSAGE_STATUS_NEW) };
			}
			// update all the new messages to unread
			ContentValues contentValues = new ContentValues();
			contentValues.put("status", String.valueOf(MESSAGE_STATUS_UNREAD));
			affectedRows = db.update(" 'system_message' ",contentValues, query, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return affectedRows;
	}
}
