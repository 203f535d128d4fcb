package com.netease.gameforums.forumold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumNativeItem;
import com.netease.gameforums.util.AppDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowToast;

/**
 * The old-API forum of game 102 as the game home leaves it: init and CMS loads done and the forum
 * keys set as ForumSectionWidget.setForumParam sets them; for a signed-in user, the state
 * LoginActivity stores plus the forum cookie ("sid;ip") the cookie service hands out, and the
 * server's login row that the cookie service checks.
 */
public abstract class ForumOldTestBase extends AppTestSupport {
    protected static final String HOST = "bbs.longyin.example";

    /** Game 102's forum; account null = a guest. */
    protected void openForum(String account) {
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        com.netease.gameforums.ui.activity.ForumActivity.mPostFid = com.netease.gameforums.ui.activity.ForumActivity.NOT_A_FID;
        initApp(102);
        helper.putString("game_current_game_name", "龙吟古道");
        helper.putBoolean("forum_new_api", false);
        SparseArray<ForumNativeItem> forums = ((GameServiceApplication) mContext).getNativeForumSparseArray();
        ForumNativeItem item = forums.get(102);
        helper.putString("forum_host_url", "http://" + item.host + "/mobile.php?");
        helper.putString("forum_bintype", item.binType);
        helper.putString("forum_host", item.host);
        helper.putString("forum_cookiepre", item.cookiePre);
        helper.putInt("forum_game_fid", item.gameFid);
        if (account != null) {
            signIn(account);
        }
    }

    /** What the login screens store for this account, the forum cookie of its user, and the server's login row. */
    protected void signIn(String account) {
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        helper.setLogin("urs", true);
        helper.setAccount(account, "urs");
        helper.putString("loginToken", "t-" + account);
        helper.putString("forum_cookie_ip", user(account).get("auth") + ";127.0.0.1");
        mServer.data.add("login", row("token", "t-" + account, "sid", helper.getString("sid", ""),
                "account", account, "logintype", "urs", "user", account));
    }

    protected static Map<String, String> row(String... fieldValues) {
        Map<String, String> row = new java.util.LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            row.put(fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    protected Map<String, String> user(String account) {
        return mServer.data.rows("user", "account", account).get(0);
    }

    /** The server rows of a kind whose field has the value, on this forum's host. */
    protected List<Map<String, String>> rows(String kind, String field, String value) {
        List<Map<String, String>> list = mServer.data.rows(kind, field, value);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!HOST.equals(list.get(i).get("host"))) {
                list.remove(i);
            }
        }
        return list;
    }

    protected static void waitShows(Activity activity, String text) throws Exception {
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // lets frames (layout) run
            return findText(activity.getWindow().getDecorView(), text) != null;
        });
    }

    /** Waits for the latest toast to carry this text (some toasts have a custom view). */
    protected static void waitToast(String text) throws Exception {
        waitFor(() -> {
            Toast toast = ShadowToast.getLatestToast();
            return toast != null && (text.equals(ShadowToast.getTextOfLatestToast())
                    || (toast.getView() != null && findText(toast.getView(), text) != null));
        });
    }

    protected static List<String> texts(View v) {
        List<String> list = new ArrayList<String>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            list.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                list.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return list;
    }

    /** The text of each row of a list (its row views' texts joined). */
    protected static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (String text : texts(list.getAdapter().getView(i, null, list))) {
                sb.append(text);
            }
            items.add(sb.toString());
        }
        return items;
    }

}
