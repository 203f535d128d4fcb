/*
 * Sends the channel log for one game to the stored statistics URL as a URL-encoded GET, with at
 * most two attempts. Once the server's JSON reply has code 200, it sets the
 * "forum_send_chennel_log" flag in app data. Nothing is sent when the log is null or empty.
 */
package com.netease.gameforums.task;

import android.content.Context;
import android.os.AsyncTask;

import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;

import org.json.JSONObject;

public class UploadChannelLogTask extends AsyncTask<Void, Void, Void> {
	private final String TAG = UploadChannelLogTask.class.getSimpleName();
	private Context mAppContext;
	private int mGameId;

	public UploadChannelLogTask(Context context, int gameId) {
		// Holding the application context lets the background work outlive the calling screen.
		mAppContext = context.getApplicationContext();
		mGameId = gameId;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		String log = LogHelper.getChannelLog(mAppContext, mGameId);
		if (log != null && !log.isEmpty()) {
			String url = AppDataHelper.getInstance(mAppContext).getString("statistics_log_url", null);
			url += Commons.getURLCode(log);
			LogHelper.i(TAG, url);
			String response = "";
			// Try the upload at most twice
			for (int i = 0; i < 2; i++) {
				response = HttpHelper.doHttpGet(url);
				// A reply that is not JSON, or lacks an int "code", is printed and leads to the
				// next attempt.
				try {
					JSONObject json = new JSONObject(response);
					if (json.getInt("code") == 200) {
						AppDataHelper.getInstance(mAppContext).putBoolean("forum_send_chennel_log", true);
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
