/*
 * Puts the app into a signed-in or guest state for the forum of game 101, and gives helpers that
 * read the in-memory server's rows and wait on screens, toasts and lists. A test calls openForum
 * first: after initApp it copies the forum item's fields into AppDataHelper keys. For a non-null
 * account, it also stores the login state, a token and a cookie, and adds the matching login row
 * on the server. The wait helpers hand conditions to waitFor, which polls them. The list helpers
 * rebuild each row from its adapter, so what they read follows the adapter's data rather than the
 * rows on screen.
 */
package com.netease.gameforums.forumx32;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.model.ForumNativeItem;
import com.netease.gameforums.ui.activity.ForumActivityX32_1;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.ui.widget.ForumListViewX32;
import com.netease.gameforums.util.AppDataHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

/**
 * The X3.2 forum of game 101 as the game home leaves it: init and CMS loads done, the forum keys set
 * as ForumSectionWidget.setForumParam sets them, and, for a signed-in user, the state LoginActivity
 * stores plus the forum cookie and the server's login row that the cookie service checks.
 */
public abstract class ForumX32TestBase extends AppTestSupport {
    /**
     * rows() keeps only rows whose "host" field equals this value, so any row a test adds must
     * carry it as its host or rows() will not see it.
     */
    protected static final String HOST = "bbs.xinghe.example";

    /** Game 101's forum; account null = a guest. */
    protected void openForum(String account) {
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        initApp(101);
        helper.putString("game_current_game_name", "星河远征");
        helper.putBoolean("forum_new_api", true);
        SparseArray<ForumNativeItem> forums = ((GameServiceApplication) mContext).getNativeForumSparseArray2();
        // SparseArray.get returns null for a missing key, so if initApp did not register an item
        // under 101, the next line throws a NullPointerException.
        ForumNativeItem item = forums.get(101);
        helper.putString("forum_host_url", "http://" + item.host + "/api/mobile/index.php?");
        helper.putString("forum_bintype", item.binType);
        helper.putString("forum_host", item.host);
        helper.putString("forum_cookiepre", item.cookiePre);
        helper.putInt("forum_game_fid", item.gameFid);
        helper.putString("forum_avatar_flag", item.avatarFlag);
        // A null account leaves the login keys as they are, so the forum is read as a guest only
        // if nothing signed in earlier.
        if (account != null) {
            helper.setLogin("urs", true);
            helper.setAccount(account, "urs");
            // The same "t-" + account token goes into the server's login row below; an account "x"
            // gives "t-x" on both sides, so client and server agree.
            helper.putString("loginToken", "t-" + account);
            // The user's auth value is used for both the cookie's sid and its auth field below; if
            // the server has no user row for the account, user() throws.
            String auth = user("account", account).get("auth");
            // The sid is whatever AppDataHelper already holds, or "" when none is stored.
            mServer.data.add("login", row("token", "t-" + account, "sid", helper.getString("sid", ""),
                    "account", account, "logintype", "urs", "user", account));
            CookiesConfig.CookieData cookie = new CookiesConfig.CookieData();
            cookie.sid = auth;
            cookie.auth = auth;
            cookie.ip = "127.0.0.1";
            CookiesConfig.saveCookies(mContext, cookie);
        }
    }

    /**
     * Returns the first "user" row that matches, with no host filter, unlike rows(); get(0) throws
     * IndexOutOfBoundsException when nothing matches.
     */
    protected Map<String, String> user(String field, String value) {
        return mServer.data.rows("user", field, value).get(0);
    }

    /**
     * Arguments are read as field/value pairs; a trailing odd argument is dropped because the loop
     * needs i + 1 < length, so ("a","1","b") gives {a=1}. A repeated field keeps its last value,
     * and the LinkedHashMap keeps insertion order.
     */
    protected static Map<String, String> row(String... fieldValues) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            row.put(fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /** The server rows of a kind whose field has the value, on the forum's host. */
    protected List<Map<String, String>> rows(String kind, String field, String value) {
        // Order follows the server's own order, which callers rely on when they take get(0),
        // get(3) or the last element.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : mServer.data.rows(kind, field, value)) {
            if (HOST.equals(row.get("host"))) {
                list.add(row);
            }
        }
        return list;
    }

    /**
     * Each poll searches the whole decor view tree, so text anywhere in the window, including
     * inside list rows, satisfies the wait.
     */
    protected static void waitShows(final Activity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(activity.getWindow().getDecorView(), text) != null;
            }
        });
    }

    /** Waits for the latest toast to carry this text (toasts here have a custom view). */
    protected static void waitToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With no toast yet the condition stays false and waiting goes on; otherwise it
                // matches either the toast's plain text or a TextView found inside its custom
                // view.
                Toast toast = ShadowToast.getLatestToast();
                return toast != null && (text.equals(ShadowToast.getTextOfLatestToast())
                        || (toast.getView() != null && findText(toast.getView(), text) != null));
            }
        });
    }

    /** Texts of the list rows built so far. */
    protected static List<String> texts(View v) {
        // Walks depth first. Only a visible TextView (which includes an EditText) contributes its
        // text; a hidden ViewGroup is still descended, because the visibility check applies to
        // TextViews only.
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

    /** The texts of every row of a list, each row built by its adapter. */
    protected static String listText(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Each row is built with a null convertView and is never attached. A row that comes back
        // null is skipped, and each row adds its list's toString, such as "[a, b]", followed by a
        // newline.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null) {
                sb.append(texts(row)).append('\n');
            }
        }
        return sb.toString();
    }

    /** The list scrolled to its end, where the scroll comes to rest. */
    protected static void scrollToEnd(ListView list) throws Exception {
        // On an empty list this selects -1.
        list.setSelection(list.getCount() - 1);
        // Idling the main looper for 100 ms lets the selection settle before the idle scroll state
        // is delivered.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Calls the list's own scroll listener directly with SCROLL_STATE_IDLE; if no listener was
        // set, this throws a NullPointerException.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }


    /** The thread list of the section screen's current tab (null before the tabs are made). */
    protected static ListView currentList(ForumActivityX32_1 activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tab_content_pager);
        PagerAdapter tabs = pager.getAdapter();
        // instantiateItem on the current page returns that page's ForumListViewX32, whose inner
        // ListView is returned; the cast fails if the pager's adapter returns anything else.
        return tabs == null ? null : ((ForumListViewX32) tabs.instantiateItem(pager, pager.getCurrentItem())).getRefreshableView();
    }

    /** The intent the thread lists and the home send to open a thread. */
    protected Intent threadIntent(int tid, int fid) {
        // The extras hold tid, fid, and false under the key spelled "anoymous".
        return new Intent(mContext, ForumThreadDetailActivityX32.class).putExtra("tid", tid).putExtra("fid", fid)
                .putExtra("anoymous", false);
    }

    protected ForumThreadDetailActivityX32 openThread(int tid, int fid) throws Exception {
        final ForumThreadDetailActivityX32 activity = start(ForumThreadDetailActivityX32.class, threadIntent(tid, fid));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the post list's adapter holds more than two entries, which postRow's
                // offset of one and the floors read by the write tests need.
                return postList(activity).getAdapter().getCount() > 2;
            }
        });
        return activity;
    }

    protected static ListView postList(ForumThreadDetailActivityX32 activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.lv_post_content_list)).getRefreshableView();
    }

    protected static void waitList(final ForumThreadDetailActivityX32 activity, final String text, final boolean shown) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With shown false, the wait lasts until the text is gone from every row.
                return listText(postList(activity)).contains(text) == shown;
            }
        });
    }
}
