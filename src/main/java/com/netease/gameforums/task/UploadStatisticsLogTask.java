/*
 * Posts all stored statistics logs as one URL-encoded "tongjilog" form field to the stored
 * statistics URL. The local logs are deleted only when the JSON reply has code 200, so a failed
 * upload leaves them for a later run. Unlike the channel upload, it makes a single attempt.
 */
package com.netease.gameforums.task;

import android.content.Context;
import android.os.AsyncTask;

import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;

import org.json.JSONObject;

public class UploadStatisticsLogTask extends AsyncTask<Void, Void, Void> {
	private final String TAG = UploadStatisticsLogTask.class.getSimpleName();
	private Context mAppContext;

	public UploadStatisticsLogTask(Context context) {
		mAppContext = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		String logs = LogHelper.getStatisticLogs(mAppContext);
		if (logs != null && !logs.isEmpty()) {
			String url = AppDataHelper.getInstance(mAppContext).getString("statistics_log_url", null);
			String parm = "tongjilog=" + Commons.getURLCode(logs);
			String response = HttpHelper.doHttpPost(url, parm);
			LogHelper.i(TAG, url + " " + parm);
			LogHelper.i(TAG, response);
			// A parse failure or a missing "code" is only printed, and the logs stay in place.
			try {
				JSONObject json = new JSONObject(response);
				if (json.getInt("code") == 200) {
					LogHelper.deleteStatisticLogs(mAppContext);
					LogHelper.i(TAG, "delete logs");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
