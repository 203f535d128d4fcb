/*
 * Stores and reads one token, with its save time, per game id, urs and type in the token table.
 * saveToken chooses between update and insert based on queryToken, and isOutOfDate treats a saved
 * time older than about a day as expired.
 */
package com.netease.gameforums.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TokenHelper {
	public final static int FORUM_TOKEN = 0;
	public final static int SERVICE_DISCOVER_TOKEN = 1;
	/**
	 * Returns a two-element array of token and save_time from the first matching row; both entries
	 * stay null when no row matches.
	 */
	public static String[] queryToken(Context context, int gameId, String urs, int type) {
		SQLiteDatabase db = DBHelper.getDatabase(context);
		Cursor cursor = db.query(" `token` ", new String[] {"token", "save_time"}, "game_id=? and urs=? and type=?", new String[] {Integer.toString(gameId), urs, Integer.toString(type)}, null, null, null);
		String[] token = new String[2];
		if(cursor.moveToNext()) {
			token[0] = cursor.getString(0);
			token[1] = cursor.getString(1);
		}
		cursor.close();
		return token;
	}

	public static boolean insertToken(Context context, int gameId, String urs, String token, int type, String saveTime) {
		SQLiteDatabase db = DBHelper.getDatabase(context);
		ContentValues cv = new ContentValues();
		cv.put("game_id", gameId);
		cv.put("urs", urs);
		cv.put("token", token);
		cv.put("type", type);
		cv.put("save_time", saveTime);
		long result = db.insert(" `token` ", null, cv);
		// SQLiteDatabase.insert returns -1 on failure, so any positive row id counts as success.
		return result > 0;
	}

	public static boolean updateToken(Context context, int gameId, String urs, String token, int type, String saveTime) {
		SQLiteDatabase db = DBHelper.getDatabase(context);
		ContentValues cv = new ContentValues();
		cv.put("token", token);
		cv.put("save_time", saveTime);
		long result = db.update(" `token` ", cv, "game_id=? and urs=? and type=?", new String[]{Integer.toString(gameId), urs, Integer.toString(type)});
		// Here result is the number of rows changed, which is 0 when no row matches the key.
		return result > 0;
	}

	public static void saveToken(Context context, int gameId, String urs, String token, int type, String saveTime) {
		String [] savedToken = TokenHelper.queryToken(context, gameId, urs, type);
		// A row whose token or time is null or empty is updated in place when it exists; a new
		// row is inserted only when no row matches.
		if(savedToken[0] == null || "".equals(savedToken[0]) || savedToken[1] == null || "".equals(savedToken[1])) {
			if(!TokenHelper.updateToken(context, gameId, urs, token, type, saveTime)) {
				TokenHelper.insertToken(context, gameId, urs, token, type, saveTime);
			}
		} else {
			// A complete saved token is always overwritten in place.
			TokenHelper.updateToken(context, gameId, urs, token, type, saveTime);
		}
	}

	/**
	 * Returns true when the saved time is empty, unparsable or more than 23.9 hours ago.
	 */
	public static boolean isOutOfDate(String dateBefore) {
		// Starts as true, so an empty input or a parse failure reports the token as expired.
		boolean outOfDate = true;
		if(dateBefore == null || dateBefore.isEmpty()) {
			return outOfDate;
		}
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// The current time is formatted to a string and then parsed with the same pattern as the
		// saved time, so both sides share format and precision.
		final String dateNow = TimeUtils.getStringDate();
		try {
			Date tmpDate1 = sdf.parse(dateNow);
			Date tmpDate2 = sdf.parse(dateBefore);
			float hours = (tmpDate1.getTime() - tmpDate2.getTime()) / (1000f * 60 * 60);
			// Example: a gap of 23 hours gives false, and one of 24 hours gives true; the cut-off
			// is 23.9 hours, which is 86,040 seconds.
			if (hours > 23.9) {
				outOfDate = true;
			} else {
				outOfDate = false;
			}
		} catch (Exception e) {}
		return outOfDate;
	}
	

}
