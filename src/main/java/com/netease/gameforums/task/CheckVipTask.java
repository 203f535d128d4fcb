/*
 * Asks the server whether the current account is a VIP for the selected game and records the
 * answer in app data. doInBackground RC4-encrypts, Base64-encodes and URL-encodes an account
 * payload, then sends it with the stored sid and game id. onPostExecute parses the JSON reply on
 * the main thread. On code 200 it tells the listener the VIP state and writes comma-joined records
 * of account, game id, VIP flag, optional admin id and the phone callback flag.
 */
package com.netease.gameforums.task;

import android.content.Context;
import android.os.AsyncTask;

import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.VIPChatUtils;
import com.netease.gameforums.util.VIPUrlHelper;

import org.json.JSONObject;

public class CheckVipTask extends AsyncTask<String, Void, String> {

    private final String TAG = CheckVipTask.class.getSimpleName();
    private Context mAppContext;
    private OnCheckVipListener mOnCheckVipListener;

    /**
     * Without a listener the task only updates stored data.
     */
    public CheckVipTask(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public CheckVipTask(Context context, OnCheckVipListener onCheckVipListener) {
        mAppContext = context.getApplicationContext();
        mOnCheckVipListener = onCheckVipListener;
    }

    @Override
    protected String doInBackground(String... params) {
        // Game id 0 is sent when no game has been selected.
        int game = AppDataHelper.getInstance(mAppContext).getInt("select_game_id", 0);
        String sid = AppDataHelper.getInstance(mAppContext).getString("sid", "");
        JSONObject jsonObj = null;
        String data = "";
        try {
            jsonObj = new JSONObject();
            jsonObj.put("account", AppDataHelper.getInstance(mAppContext)
                    .getAccount(mAppContext));

            byte[] result = RC4Utils.encryptData(jsonObj.toString().getBytes(),
                    Commons.getRC4Key(mAppContext));
            String dataResult = Base64Utils.encode(result);
            String encodeStr = Commons.getURLCode(dataResult,
                    "UTF-8");
            data = encodeStr;
        } catch (Exception e) {
            e.printStackTrace();
            // Returning null makes onPostExecute skip all parsing, so stored data stays unchanged.
            return null;
        }
        String checkUrl = VIPUrlHelper.getCheckVipUrl(mAppContext, sid, data, String.valueOf(game));
        LogHelper.i(TAG, "CheckVipUrl:" + checkUrl);
        String result = HttpHelper.doHttpGet(checkUrl);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        LogHelper.i(TAG, "check vip result : " + result);
        if (result != null) {
            try {
                JSONObject resultJsonObject = new JSONObject(result);
                int code = resultJsonObject.optInt("code");
                if (code == 200) {
                    //是否是vip
                    String account = resultJsonObject.optString("urs");
                    // Read again on the main thread, so a selection changed during the request is
                    // what gets recorded.
                    String gameId = String.valueOf(AppDataHelper.getInstance(mAppContext)
                            .getInt("select_game_id", 0));
                    boolean vip = resultJsonObject.optBoolean("state");
                    if (mOnCheckVipListener != null) {
                        // Called before the stored values are written, so reading them inside
                        // onDone still sees the previous state.
                        mOnCheckVipListener.onDone(vip);
                    }
                    if (vip) {
                        String gm = resultJsonObject.optString("admin");
                        if (gm != null && !gm.isEmpty()) {
                            // Stored as "account,gameId,true,adminId" when an admin id is present,
                            // e.g. "acc,12,true,gm01"; otherwise the fourth field is left off.
                            AppDataHelper.getInstance(mAppContext).putString("account_gameid_isvip",
                                    account + "," + gameId + "," + "true" + "," + gm);
                        } else {
                            AppDataHelper.getInstance(mAppContext).putString("account_gameid_isvip",
                                    account + "," + gameId + "," + "true");
                        }
                        //是否回过电话
                        boolean hasCallPhone = resultJsonObject.optBoolean("hasCallPhone");
                        if (hasCallPhone) {
                            AppDataHelper.getInstance(mAppContext).putString("account_hasphone",
                                    account + "," + "true");
                        } else {
                            AppDataHelper.getInstance(mAppContext).putString("account_hasphone",
                                    account + "," + "false");
                        }
                        // Written even when the admin id is empty; if "gm_info" is absent,
                        // getJSONObject throws and the manager status is not saved.
                        AppDataHelper.getInstance(mAppContext).putString("bind_gm_id", gm);
                        JSONObject adminObject = resultJsonObject.getJSONObject("gm_info");
                        String onlineStatus = adminObject.optString("onlineStatus");
                        VIPChatUtils.saveManagerStatus(mAppContext, onlineStatus);
                    } else {
                        // A non-VIP result writes only this record; any phone flag and admin id
                        // from earlier runs stay as they were.
                        AppDataHelper.getInstance(mAppContext).putString("account_gameid_isvip",
                                account + "," + gameId + "," + "false");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the main thread, only when the reply parses and has code 200.
     */
    public interface OnCheckVipListener {

        void onDone(boolean isVip);
    }
}
