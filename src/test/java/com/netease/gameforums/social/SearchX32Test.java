/*
 * Robolectric tests for the thread search screen and for the hot-post list configured for the
 * game. search fires the search action on the key field. Matches come from the test server a page
 * at a time through a pull-up. Each key searched is appended to a history stored in AppDataHelper
 * as the key followed by ";". The history list shows again after the clear icon, and tapping an
 * entry reruns that search. The hot-post test takes its URL from the game config stored in the
 * database.
 */
package com.netease.gameforums.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.ui.activity.ForumHotPostListActivity;
import com.netease.gameforums.ui.activity.ForumSearchPostActivity;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Searching threads (key history, pages) and the hot-post list of the game config. */
@RunWith(RobolectricTestRunner.class)
public class SearchX32Test extends SocialTestSupport {


    /** The search key pressed: the screen takes the first of the two callbacks a press gives. */
    private static void search(EditText key) {
        // Fires the action twice, as a real press of the search key delivers two callbacks.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchingShowsMatchesKeepsTheKeyAndRefusesAnEmptyOne() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // fids is given empty.
        ForumSearchPostActivity activity = open(ForumSearchPostActivity.class, new Intent().putExtra("fids", ""));
        EditText key = (EditText) activity.findViewById(R.id.et_forum_search);
        shadowOf(activity).setCurrentFocus(key); // the field has the focus the screen gave it
        search(key);
        // An empty key is refused with a toast.
        assertEquals("请输入关键字", toast());

        key.setText("舰队");
        search(key);
        ListView results = ((PullToRefreshListView) activity.findViewById(R.id.lv_forum_search_post)).getRefreshableView();
        waitRows(results, 1 + 1 + 1 + 1); // header, the relative row, 舰队编成心得, no more
        View row = row(results, 2);
        assertEquals("舰队编成心得", text(row, R.id.tv_post_subject));
        assertEquals("bob", text(row, R.id.tv_username));
        assertEquals("综合讨论", text(row, R.id.tv_forum));
        assertEquals("没有更多结果了", text(row(results, 3), R.id.tv_post_subject));
        // The history is stored as the key plus ";", so a second key would be appended after the
        // first.
        assertEquals("舰队;", AppDataHelper.getInstance(mContext).getString("forum_post_search_history", null));
        click(results, 2);
        assertEquals(1002, nextStarted().getIntExtra("tid", 0));

        // The clear icon empties the field and brings up the history list, with the last key in
        // row 0.
        activity.findViewById(R.id.iv_forum_search_clear).performClick();
        ListView history = (ListView) activity.findViewById(R.id.lv_forum_search_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("舰队", text(row(history, 0), R.id.tv_search_key));
        click(history, 0);
        // Tapping the history entry runs the same search again, giving the same four rows.
        waitRows(results, 4);
    }

    @Test
    public void moreResultsComeAPageAtATime() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // Seeds 25 threads whose subjects all match the key, tids 3000 to 3024, with datelines one
        // second apart so the highest index is newest.
        for (int i = 0; i < 25; i++) {
            Map<String, String> thread = new HashMap<String, String>();
            thread.put("host", HOST);
            thread.put("tid", String.valueOf(3000 + i));
            thread.put("fid", "3");
            thread.put("subject", "巡洋舰编队第" + i + "期");
            thread.put("authorid", "3");
            thread.put("author", "carol");
            thread.put("dateline", String.valueOf(1716000000 + i));
            thread.put("lastpost", String.valueOf(1716000000 + i));
            mServer.data.add("thread", thread);
        }
        ForumSearchPostActivity activity = open(ForumSearchPostActivity.class, new Intent().putExtra("fids", ""));
        EditText key = (EditText) activity.findViewById(R.id.et_forum_search);
        shadowOf(activity).setCurrentFocus(key); // the field has the focus the screen gave it
        key.setText("巡洋舰");
        search(key);
        ListView results = ((PullToRefreshListView) activity.findViewById(R.id.lv_forum_search_post)).getRefreshableView();
        // The first page holds 20 results after the header and the relative row, newest first: the
        // 24th at row 2.
        waitRows(results, 1 + 1 + 20);
        assertEquals("巡洋舰编队第24期", text(row(results, 2), R.id.tv_post_subject));
        activity.onPullUpToRefresh(null);
        // Pulling up adds the last 5 and a no-more row. The oldest, the 0th, lands in row 26 (2 +
        // 24).
        waitRows(results, 1 + 1 + 25 + 1);
        assertEquals("巡洋舰编队第0期", text(row(results, 26), R.id.tv_post_subject));
    }

    @Test
    public void theHotPostListOfTheConfigShowsRankedThreads() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        String url = null;
        // Takes the link of the last config item of game 101 named "热帖". If none has that name,
        // url stays null.
        for (GameConfigItem item : Commons.getConfigListFromDataBase(mContext, 101, 0)) {
            url = "热帖".equals(item.name) ? item.link : url;
        }
        ForumHotPostListActivity activity = open(ForumHotPostListActivity.class, new Intent().putExtra("url", url));
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_hot_post_list)).getRefreshableView();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the list holds more than three rows, not an exact count.
                return list.getAdapter().getCount() > 3;
            }
        });
        assertEquals("1", text(row(list, 1), R.id.tv_rank));
        assertEquals("舰长招募帖", text(row(list, 1), R.id.tv_subject));
        assertEquals("22", text(row(list, 1), R.id.tv_forum_comment_num));
        // The last row is the no-more row.
        assertTrue(text(row(list, list.getAdapter().getCount() - 1), R.id.tv_post_subject).startsWith("没有更多"));
        click(list, 1);
        Intent thread = nextStarted();
        assertEquals(ForumThreadDetailActivityX32.class.getName(), thread.getComponent().getClassName());
        assertEquals(1001, thread.getIntExtra("tid", 0));
    }
}
