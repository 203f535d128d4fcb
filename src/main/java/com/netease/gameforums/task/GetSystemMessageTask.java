/*
 * Fetches new system push messages for the account, stores them and flags them as unread. A static
 * flag lets only one fetch run at a time across instances, and the instance that set it clears it
 * once its result arrives. The request sends the sid, an encrypted account payload and minimum ids
 * from PushUtils. Each returned item is converted and inserted with new-message status.
 */
package com.netease.gameforums.task;

import android.content.Context;
import android.os.AsyncTask;

import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.model.MessageItem;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.PushUtils;
import com.netease.gameforums.util.RC4Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSystemMessageTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = GetSystemMessageTask.class.getSimpleName();
    /**
     * Shared by all instances; mOwnsLoading records whether this instance set it, so a task that
     * returned early does not clear another task's flag.
     */
    private static boolean sIsLoading = false;
    private Context mAppContext;
    private OnLoadListener mOnLoadListener;
    private boolean mOwnsLoading = false;

    public GetSystemMessageTask(Context context) {
        init(context, null);
    }

    public GetSystemMessageTask(Context context, OnLoadListener onLoadListener) {
        init(context, onLoadListener);
    }

    private void init(Context context, OnLoadListener onLoadListener) {
        mAppContext = context.getApplicationContext();
        mOnLoadListener = onLoadListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        // onStart runs on the background thread and is called even when the fetch is skipped
        // below.
        if (mOnLoadListener != null) {
            mOnLoadListener.onStart();
            LogHelper.i(TAG, "onStart");
        }

        String result = null;
        if (sIsLoading) {
            // Another fetch is in progress; the null result still reaches onPostExecute, where the
            // listener gets onFinish but nothing is parsed.
            return result;
        } else {
            sIsLoading = true;
            mOwnsLoading = true;
        }
        String url = AppConfig.getPushMessageUrl(mAppContext, "");
        String sid = AppDataHelper.getInstance(mAppContext).getString("sid", "");
        String encodeStr = "";
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("account", AppDataHelper.getInstance(mAppContext).getAccount(mAppContext));

            byte[] res = RC4Utils.encryptData(jsonObj.toString().getBytes(), Commons.getRC4Key(mAppContext));
            String dataResult = Base64Utils.encode(res);
            encodeStr = Commons.getURLCode(dataResult);

        } catch (Exception e) {
            // On failure the data parameter stays empty and the request is still sent.
            e.printStackTrace();
        }
        int minid = PushUtils.getAccountMinId(mAppContext);
        url = url + "?sid=" + sid + "&data=" + encodeStr;
        // minid is sent only when positive, while gameMinid is always sent, even when zero or
        // negative.
        if (minid > 0) {
            url += "&minid=" + minid;
        }
        int gameMinid = PushUtils.getGameMinId(mAppContext);
        url += "&gameMinid=" + gameMinid;
        LogHelper.i(TAG, url);
        result = HttpHelper.doHttpGet(url);

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Fires before the result is parsed, including for skipped or failed fetches, so it does
        // not mean messages arrived.
        if (mOnLoadListener != null) {
            mOnLoadListener.onFinish();
            LogHelper.i(TAG, "onFinish");
        }

        if (mOwnsLoading) {
            sIsLoading = false;
        }

        if (result != null) {
            LogHelper.i(TAG, result);
            try {
                JSONObject resultJsonObject = new JSONObject(result);
                int code = resultJsonObject.optInt("code");
                if (code == 200) {
                    JSONArray jsonArray = resultJsonObject.optJSONArray("data");
                    int i = 0;
                    // An exception partway through keeps the items already inserted but skips the
                    // unread flag and onReceive.
                    for (; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int id = jsonObject.optInt("id");
                        int game = jsonObject.optInt("game", -1);
                        // Missing fields default to game -1 and urs "-".
                        String urs = jsonObject.optString("urs", "-");
                        JSONObject message = jsonObject.optJSONObject("message");
                        MessageItem messageItem = PushUtils.getMessage(message.toString(), id, game, urs, PushUtils.MESSAGE_STATUS_NEW);
                        PushUtils.insertMessage(mAppContext, messageItem);
                    }
                    // i equals the number of items inserted, so an empty data array sets no unread
                    // flag and sends no onReceive.
                    if (i > 0) {
                        AppConfig.setSystemMessageUnread(mAppContext, true);
                    }
                    if (mOnLoadListener != null && i > 0) {
                        mOnLoadListener.onReceive();
                        LogHelper.i(TAG, "onReceive");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static interface OnLoadListener {
        public void onStart();

        public void onReceive();

        public void onFinish();
    }
}
