/*
 * Requests forum experience credits after posting a thread or a reply and reports the outcome. The
 * mode picks how many credits to request and which tip to show. The reply is Base64-decoded and
 * RC4-decrypted before being read as JSON. A granted award shows a toast and marks the account as
 * earning credits in a common store keyed by forum host and account. A 599 refusal marks it as not
 * earning, with a toast only when it was earning before.
 */
package com.netease.gameforums.task;

import android.content.Context;
import android.os.AsyncTask;

import com.netease.gameforums.R;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.ToastUtils;

import org.json.JSONObject;

public class ExtcreditsTask extends AsyncTask<Void, Void, String> {
    public static final int MODE_POST_THREAD = 1;
    public static final int MODE_REPLY = 2;
    private final String TAG = ExtcreditsTask.class.getSimpleName();
    private final String TRUE = "true";
    private final String FALSE = "false";
    private Context mAppContext;
    private int mCreditId;
    private int mCreditNum;
    private String mTips;

    /**
     * Credit id is 1 in every mode; a thread asks for 2, a reply for 1, and any other mode for 0
     * with an empty tip.
     */
    public ExtcreditsTask(Context context, int mode) {
        mAppContext = context.getApplicationContext();
        switch (mode) {
            case MODE_POST_THREAD:
                mCreditId = 1;
                mCreditNum = 2;
                mTips = mAppContext.getString(R.string.forum_post_thread_credit_tips);
                break;
            case MODE_REPLY:
                mCreditId = 1;
                mCreditNum = 1;
                mTips = mAppContext.getString(R.string.forum_reply_credit_tips);
                break;
            default:
                mCreditId = 1;
                mCreditNum = 0;
                mTips = "";
                break;
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        String url = ForumUrlHelperX32.extcreditsUrl(mAppContext, mCreditId, mCreditNum);
        // A null result is passed through and ignored by onPostExecute.
        result = HttpHelper.doHttpGet(url);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            byte[] encodeByte = Base64Utils.decode(result);
            byte[] jsonByteArray = RC4Utils.decryptData(encodeByte, Commons.getRC4Key(mAppContext));
            // A null decryption result skips all handling, so there is no toast and no stored
            // change.
            if (jsonByteArray != null) {
                try {
                    String jsonStr = new String(jsonByteArray, "UTF-8");
                    LogHelper.i(TAG, jsonStr);
                    JSONObject resultJsonObject = new JSONObject(jsonStr);
                    boolean status = resultJsonObject.optBoolean("status");
                    int code = resultJsonObject.optInt("code");
                    // Only status true with code 0 counts as an award, and only status false with
                    // code 599 counts as an ordinary user; every other combination changes
                    // nothing.
                    if (status && code == 0) {
                        // 获得经验值
                        String desc = resultJsonObject.optString("desc");
                        ToastUtils.showShort(mAppContext, mTips + " " + desc);
                        updateData(true);
                    } else if (!status && code == 599) {
                        // 普通用户没有经验
                        updateData(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Key is "host,account" with the account lower-cased, so accounts differing only in case share
     * one entry, e.g. host "bbs" and account "Acc" give "bbs,acc".
     */
    private void updateData(boolean isGetCredits) {
        String host = ForumHelper.getHost(mAppContext);
        String account = AppDataHelper.getInstance(mAppContext).getAccount(mAppContext);
        String key = host + "," + account.toLowerCase();
        String value = Commons.queryCommon(mAppContext, key);
        // Writes true only when the stored value is absent or "false", so repeated awards do not
        // rewrite it.
        if (isGetCredits) {
            if (value != null && value.equals(FALSE)) {
                Commons.insertOrReplaceCommon(mAppContext, key, TRUE);
            } else if (value == null) {
                Commons.insertOrReplaceCommon(mAppContext, key, TRUE);
            } else {// do nothing
            }
        } else {
            // The refusal toast shows only on a change from true to false; an absent value stays
            // absent.
            if (value != null && value.equals(TRUE)) {
                Commons.insertOrReplaceCommon(mAppContext, key, FALSE);
                ToastUtils.showShort(mAppContext, mAppContext.getString(R.string.forum_normal_credit_tips));
            } else {// do nothing
            }
        }
    }

}
