/*
 * Binds this device to a push service account in the background, but only when forced, when the
 * stored forum game id differs from the last bound one, or when more than a day has passed since
 * the last bind. It first asks a signature host for a signature, keyed by device id and optional
 * game id. It then passes signature, nonce and expiry to the push ServiceManager. Bind time and
 * game id are recorded only from the bind callback on success, so a failed bind leaves the next
 * run still eligible.
 */
package com.netease.gameforums.task;

import android.content.Context;
import android.os.AsyncTask;

import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindPomeloTask extends AsyncTask<Void, Void, Void> {

    private final String TAG = BindPomeloTask.class.getSimpleName();
    private Context mAppContext;
    private boolean mForce;

    /**
     * A null context leaves mAppContext null, which makes doInBackground do nothing.
     */
    public BindPomeloTask(Context context, boolean force) {
        if (context != null) {
            mAppContext = context.getApplicationContext();
            mForce = force;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        if (mAppContext != null) {

            final int gameId = AppDataHelper.getInstance(mAppContext).getInt("forum_game_id", -1);
            // Counts as changed unless the last bound id equals the current one and the current
            // one is set; a current id of -1 is always treated as changed.
            boolean gameIdChanged = !(AppConfig.getPushBindGameId(mAppContext, -1) == gameId && gameId != -1);
            // True when more than 86,400,000 ms (24 hours) have passed since the last recorded
            // bind; with no record the default 0 makes the first run qualify.
            boolean timeOver = (System.currentTimeMillis() - AppConfig.getPushBindAccountTime(mAppContext, 0)) > 24 * 60 * 60 * 1000;

            if (mForce || gameIdChanged || timeOver) {

                final String udid = Commons.getUDID(mAppContext);
                final String domain = AppDataHelper.getInstance(mAppContext).getString("pomelo_product_doamin", "");
                final String productKey = AppDataHelper.getInstance(mAppContext).getString("pomelo_product_key", "");
                String url = AppDataHelper.getInstance(mAppContext).getString("pomelo_signature_host", "");
                url += "?uuid=" + udid;
                final String productVersion = Commons.getAppVersionName(mAppContext);
                if (gameId != -1) {
                    url += "&groupId=" + gameId;
                }
                LogHelper.i(TAG, url);
                String result = HttpHelper.doHttpGet(url);
                LogHelper.i(TAG, result);
                try {
                    // Element 0 is expected to hold the status and element 1 the signature fields;
                    // any parse or missing-key failure is caught below and skips the bind.
                    JSONArray resultJsonArray = new JSONArray(result);
                    JSONObject statusJsonObject = resultJsonArray.getJSONObject(0);
                    String status = statusJsonObject.getString("status");
                    if ("succeed".equals(status)) {
                        JSONObject messageJsonObject = resultJsonArray.getJSONObject(1);
                        String signature = messageJsonObject.getString("signature");
                        String nonce = messageJsonObject.getString("nonce");
                        String expireTime = messageJsonObject.getString("expire_time");

                        ServiceManager serviceManager = ServiceManager.getInstance();
                        // The result arrives later in processEvent; only code 200 stores the bind
                        // time, and the game id is stored only when one is set.
                        serviceManager.bindAccount(mAppContext, udid, domain, productKey, productVersion, signature, nonce, expireTime, true, null, new EventHandler() {

                            @Override
                            public void processEvent(Event event) {
                                LogHelper.i(TAG, "" + event.getMsg());
                                try {
                                    if (event.getMsg().optInt("code") == 200) {
                                        AppConfig.setPushBindAccountTime(mAppContext, System.currentTimeMillis());
                                        if (gameId != -1) {
                                            AppConfig.setPushBindGameId(mAppContext, gameId);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

}
