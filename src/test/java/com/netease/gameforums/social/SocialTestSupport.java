package com.netease.gameforums.social;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.HttpHelper;

import java.util.Map;

import org.json.JSONObject;

/**
 * The X3.2 forum of game 101 chosen and a stand-in user signed in, stored as the game home and the
 * login screens store them; and calls made as another user would make them.
 */
abstract class SocialTestSupport extends AppTestSupport {
    static final String HOST = "bbs.xinghe.example";
    static final String API = "http://" + HOST + "/api/mobile/index.php?version=163&charset=utf-8&module=";
    static final String ALICE = "auth-alice-7f3a", BOB = "auth-bob-91c2";

    protected void signIn(String account, String auth, int uid) {
        initApp(101);
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        // what ForumSectionWidget.setForumParam and MainForumActivity.judgeApiVersion store for an X3.2 forum
        helper.putString("forum_host_url", "http://" + HOST + "/api/mobile/index.php?");
        helper.putString("forum_host", HOST);
        helper.putString("forum_cookiepre", "xh_");
        helper.putString("forum_bintype", "1");
        helper.putInt("forum_game_fid", 0);
        helper.putString("forum_avatar_flag", "-1");
        helper.putBoolean("forum_new_api", true);
        // and what MainForumActivity takes from the game config: the charset of search keys
        for (com.netease.gameforums.model.GameConfigItem item : com.netease.gameforums.util.Commons.getConfigListFromDataBase(mContext, 101, 0)) {
            if ("搜索关键字编码".equals(item.name)) {
                helper.putString("forum_search_key_code", item.link);
            }
        }
        // what a login and the cookie service leave
        helper.setLogin("urs", true);
        helper.setAccount(account, "urs");
        CookiesConfig.CookieData cookie = new CookiesConfig.CookieData();
        cookie.sid = "sid" + uid;
        cookie.auth = auth;
        cookie.ip = "127.0.0.1";
        CookiesConfig.saveCookies(mContext, cookie);
        helper.putInt("forum_is_visitor", Constants.IS_FORUM_USER);
        helper.putString("forum_logined_user_uid", HOST + "#" + uid);
    }

    /** A forum call (GET, or POST of body) with the cookie of the user whose auth is given. */
    protected static JSONObject call(String auth, String query, String body) throws Exception {
        String cookie = "xh_saltkey=s;xh_auth=" + auth;
        return new JSONObject(body == null ? HttpHelper.doHttpGetWithCookie(API + query, cookie, null)
                : HttpHelper.doHttpPostWithCookie(API + query, body, cookie, null));
    }

    protected static String formhash(String auth) throws Exception {
        return call(auth, "mypm&page=1", null).getJSONObject("Variables").getString("formhash");
    }

    /** Rows of this kind on the X3.2 forum's host whose field has this value. */
    protected int count(String kind, String field, String value) {
        int n = 0;
        for (Map<String, String> row : mServer.data.rows(kind, field, value)) {
            n += HOST.equals(row.get("host")) ? 1 : 0;
        }
        return n;
    }

    protected Map<String, String> last(String kind) {
        java.util.List<Map<String, String>> rows = mServer.data.rows(kind);
        return rows.get(rows.size() - 1);
    }

    /** Starts a screen as the app would and lays its window out at a phone's size. */
    protected static <T extends android.app.Activity> T open(Class<T> cls, android.content.Intent intent) {
        T activity = start(cls, intent);
        idle();
        layout(activity.getWindow().getDecorView(), 1920);
        return activity;
    }

    protected static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** Lays out a list so that its rows exist as views, and returns the row at list position p. */
    protected static View row(ListView list, int position) {
        layout(list, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    protected static void longClick(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** The link over this text of the view. */
    protected static com.netease.gameforums.util.ClickableURLSpan span(android.widget.TextView view, String text) {
        android.text.Spanned spanned = (android.text.Spanned) view.getText();
        int at = spanned.toString().indexOf(text);
        return spanned.getSpans(at, at + 1, com.netease.gameforums.util.ClickableURLSpan.class)[0];
    }

    /** Taps the item showing this text in the dialog on top. */
    protected static void clickInDialog(String text) {
        View v = findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** A finger pulling the list down from its top, far enough to refresh. */
    protected static void pullDown(com.handmark.pulltorefresh.library.PullToRefreshBase<?> view) {
        long t = android.os.SystemClock.uptimeMillis();
        float[] ys = {100, 160, 700, 700};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            view.onTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, actions[i], 500, ys[i], 0));
        }
    }

    /** Runs the main looper 20 ms on (frames, layout and delayed posts included). */
    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** Waits until the list (its pull header included) has this many rows. */
    protected static void waitRows(final ListView list, final int rows) throws Exception {
        until(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
    }

    protected static void waitToast(final String text) throws Exception {
        until(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return text.equals(toast());
            }
        });
    }

    /** As waitFor, with the looper's clock moving on meanwhile. */
    protected static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
