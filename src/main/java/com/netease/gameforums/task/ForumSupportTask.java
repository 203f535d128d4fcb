/*
 * Sends a support (like) request for a forum thread or a single post, skipping it when the same
 * account, thread and post are already recorded in this process. Entries in the shared static list
 * are "account;tid;pid" strings. The entry is added before the request is sent, so a failed
 * request still blocks retries until the process restarts.
 */
package com.netease.gameforums.task;

import android.content.Context;
import android.os.AsyncTask;

import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ForumSupportTask extends AsyncTask<Void, Void, String> {
    /**
     * Held only in memory and emptied when the process restarts; it grows by one entry for each
     * support request sent.
     */
    public static ArrayList<String> sSupportList = new ArrayList<String>();
    private final String TAG = ForumSupportTask.class.getSimpleName();
    /**
     * Passed as pid to support the whole thread rather than one post; it is also the pid stored in
     * the recorded entry.
     */
    public static final int NOT_A_PID = -1;
    private Context mAppContext;
    private String mFormHash;
    private int mTid;
    private int mPid;

    public ForumSupportTask(Context context, String formhash, int tid, int pid) {
        mAppContext = context.getApplicationContext();
        mFormHash = formhash;
        mTid = tid;
        mPid = pid;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String response = null;

        if (!hasSupported(mAppContext, mTid, mPid)) {
            String urs = AppDataHelper.getInstance(mAppContext).getAccount(mAppContext);
            sSupportList.add(urs + ";" + mTid + ";" + mPid);

            String url;
            if (mPid == NOT_A_PID) {
                url = ForumUrlHelperX32.getSupportThreadUrl(mAppContext, mFormHash, mTid);
            } else {
                url = ForumUrlHelperX32.getSupportPostUrl(mAppContext, mFormHash, mTid, mPid);
            }
            LogHelper.i(TAG, url);

            // Returns null without a request when already supported, so onPostExecute does
            // nothing.
            response = ForumUrlHelperX32.doHttpWithCookieAndTry(mAppContext, url, null, 0);
        }

        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        if (response != null) {
            LogHelper.i(TAG, response);
            try {
                JSONObject jsonObj = new JSONObject(response);

                JSONObject messageobj = jsonObj.optJSONObject("Message");

                String messageval = messageobj.optString("messageval");
                if (messageval != null) {
                    if (messageval.contains("succeed")) {
                    } else {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches against the currently signed-in account, so another account may support the same
     * item; e.g. "acc;100;-1" matches only a thread support of tid 100 by "acc".
     */
    public static boolean hasSupported(Context context, int tid, int pid) {
        String urs = AppDataHelper.getInstance(context).getAccount(context);

        for (String data : sSupportList) {
            if (data.equals(urs + ";" + tid + ";" + pid))
                return true;
        }

        return false;
    }
}
