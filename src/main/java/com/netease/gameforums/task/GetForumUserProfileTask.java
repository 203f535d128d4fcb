/*
 * Loads the signed-in user's forum avatar URL and username and hands them to a listener, starting
 * from a visitor name with no avatar. A stored flag picks between two forum APIs whose JSON
 * layouts differ. Only the newer API path also caches the result in a local table keyed by host
 * and account. queryForumUserInfo reads that cache back, so callers can show a profile without
 * waiting for a network request.
 */
package com.netease.gameforums.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.netease.gameforums.R;
import com.netease.gameforums.model.ForumProfileX32;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GetForumUserProfileTask extends AsyncTask<Void, Void, Void> {
    /**
     * Held weakly so a pending task does not keep the caller's context alive; once it is
     * collected, the task returns before any request and the listener gets null for both values.
     */
    WeakReference<Context> mWeakReference;
    private String mAvatar;
    private String mUsername;
    private OnFinishListener mOnFinishListener;

    public GetForumUserProfileTask(Context context, OnFinishListener onFinishListener) {
        mWeakReference = new WeakReference<Context>(context);
        mOnFinishListener = onFinishListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        mAvatar = null;
        Context context = mWeakReference.get();
        if (context == null)
            return null;
        mUsername = context.getString(R.string.forum_visitor);
        boolean isNewApi = AppDataHelper.getInstance(context).getBoolean("forum_new_api", false);
        if (isNewApi) {
            String url = ForumUrlHelperX32.profileUrl(context, 0);

            String json = ForumUrlHelperX32.doHttpWithCookieAndTry(context, url, null, 0);
            if (json != null) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject variables = jsonObject.getJSONObject("Variables");
                    String username = variables.getString("member_username");
                    // getString throws for a missing key, which ends in the JSONException handler;
                    // an empty username keeps the visitor name and saves nothing.
                    if (username != null && username.length() > 0) {
                        JSONObject space = variables.getJSONObject("space");
                        String uid = space.getString("uid");
                        try {
                            // A non-numeric uid leaves the avatar null, while the username is
                            // still read and saved.
                            mAvatar = ForumUrlHelperX32.makeAvatarUrl(context, Integer.parseInt(uid));
                        } catch (NumberFormatException e) {
                        }
                        mUsername = space.getString("username");
                        // Only this path writes the cache; the older API path below does not.
                        saveForumUserInfo(context, mAvatar, mUsername);
                    }
                } catch (JSONException e) {

                }
            }
        } else {
            String url = ForumUrlHelper.profileUrl(context);
            String json = ForumUrlHelper.doHttpWithCookieAndTry(context, url, null, 0);
            if (json != null) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // In the older format the code sits under "result", while "avatar_uc" and
                    // "member" sit at the top level of the reply.
                    JSONObject result = jsonObject.getJSONObject("result");
                    int code = result.getInt("code");
                    if (200 == code) {
                        mAvatar = jsonObject.getString("avatar_uc");
                        JSONObject member = jsonObject.getJSONObject("member");
                        mUsername = member.getString("username");
                    }
                } catch (JSONException e) {

                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread; after a parse failure the listener receives whatever was set
        // before it, usually the visitor name and a null avatar.
        if (mOnFinishListener != null)
            mOnFinishListener.onFinish(mAvatar, mUsername);

        super.onPostExecute(aVoid);
    }

    /**
     * CONFLICT_REPLACE keeps one row per "host_account" key, replacing any earlier avatar and
     * name.
     */
    private void saveForumUserInfo(Context context, String avatar, String username) {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        ContentValues cv = new ContentValues();
        String host = ForumHelper.getHost(context);
        String urs = AppDataHelper.getInstance(context).getAccount(context);
        String key = host + "_" + urs;
        cv.put("key", key);
        cv.put("avatar", avatar);
        cv.put("username", username);
        db.insertWithOnConflict("`forum_user_info_table`", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no row exists for the current host and account; otherwise only the first
     * matching row is read.
     */
    public static ForumProfileX32 queryForumUserInfo(Context context) {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        String host = ForumHelper.getHost(context);
        String urs = AppDataHelper.getInstance(context).getAccount(context);
        String key = host + "_" + urs;
        Cursor cursor = db.query("`forum_user_info_table`", null, "key=?", new String[]{key}, null, null, null);
        ForumProfileX32 fp = null;
        if (cursor.moveToNext()) {
            fp = new ForumProfileX32();
            fp.member_avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            fp.member_username = cursor.getString(cursor.getColumnIndex("username"));
        }
        cursor.close();
        return fp;
    }

    public static interface OnFinishListener {
        void onFinish(String avatar, String username);
    }
}
