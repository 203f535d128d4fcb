/*
 * Robolectric tests of the message centre screen, MyMessageActivity, for game 101. Messages are
 * seeded with message() or sent with HttpHelper to the push endpoint, then read back in two ways:
 * through the screen's list and through the local store, via PushUtils.queryMessageItem or a raw
 * query on system_message. Each test starts the app, opens the screen and waits until a known
 * title is rendered before it acts. The counts below assume two messages already exist for game
 * 101: 25 added make 27.
 */
package com.netease.gameforums.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.menus.MenusTestSupport;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.ui.activity.MessageDetailActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.PushUtils;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The system message centre: messages from the server, pull for new and older ones, edit and delete, opening one. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends MenusTestSupport {

    /**
     * Unwraps the pull-to-refresh wrapper to its inner ListView, whose adapter holds the rows the
     * tests count and click.
     */
    private ListView list(MyMessageActivity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.lv_mymessage_msglist)).getRefreshableView();
    }

    /** A system message of game 101 on the server. */
    private void message(int id, String title, String url) {
        // A LinkedHashMap keeps the fields in the order they are put, so the server row lists them
        // as written here.
        java.util.Map<String, String> m = new java.util.LinkedHashMap<String, String>();
        // Flat key/value pairs: nine fields in 18 entries, so the array length must stay even.
        String[] kv = {"id", String.valueOf(id), "game", "101", "urs", "-", "type", "SYSTEM", "title", title, "brief", "内容",
                "imgUrl", "", "url", url, "time", "2024-05-21 10:00:00"};
        // Steps by two so kv[i] is always a key and kv[i + 1] its value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        // Only reaches the screen through a fetch, so it must run before the activity starts or
        // before a pull.
        mServer.data.add("message", m);
    }

    private MyMessageActivity messages() throws Exception {
        initApp(101);
        final MyMessageActivity a = start(MyMessageActivity.class, new Intent());
        // Waiting for a title that is already on the server tells the caller the first fetch has
        // been rendered.
        waitFor(() -> findText(a.getWindow().getDecorView(), "星河远征停服维护公告") != null);
        return a;
    }

    @Test
    public void theServersMessagesShowAndAPullFetchesNewOnes() throws Exception {
        final MyMessageActivity a = messages();
        shows(a, "欢迎使用游戏论坛");
        // The fetch that brought in the messages also set the unread flag.
        assertTrue(AppConfig.getSystemMessageUnread(mContext, false));

        // The pushed message only reaches the open list through the pull down that follows.
        HttpHelper.doHttpGet("http://standin.example/push?to=nobody&type=SYSTEM&game=101&title="
                + URLEncoder.encode("新活动上线", "UTF-8") + "&brief=b");
        pullDown(a.findViewById(R.id.lv_mymessage_msglist));
        waitFor(() -> findText(a.getWindow().getDecorView(), "新活动上线") != null);
        // The adapter has one row beyond the messages: 4 rows minus 1 gives 3, the two messages
        // already there plus the pushed one.
        assertEquals(3, list(a).getAdapter().getCount() - 1);
    }

    @Test
    public void leavingTheScreenClearsTheNewFlag() throws Exception {
        initApp(101);
        // A controller is kept so pause can be driven directly; setup runs the create, start and
        // resume steps.
        ActivityController<MyMessageActivity> c = Robolectric.buildActivity(MyMessageActivity.class, new Intent()).setup();
        waitFor(() -> AppConfig.getSystemMessageUnread(mContext, false));
        // Pausing clears only the screen-level flag, and the newest stored message stays unread.
        c.pause();
        assertFalse(AppConfig.getSystemMessageUnread(mContext, false));
        // The third argument caps how many messages come back; 20 covers the few stored here.
        assertEquals(PushUtils.MESSAGE_STATUS_UNREAD, PushUtils.queryMessageItem(mContext, Integer.MAX_VALUE, 20).get(0).status);
    }

    @Test
    public void olderMessagesLoadOnAPullUp() throws Exception {
        initApp(101);
        // Ids 3 to 27 add 25 messages; with the two already there, 27 are stored.
        for (int id = 3; id < 28; id++) {
            message(id, "消息" + id, "");
        }
        final MyMessageActivity a = start(MyMessageActivity.class, new Intent());
        // A cap of 100 is needed here, because the usual 20 could never reach 27.
        waitFor(() -> PushUtils.queryMessageItem(mContext, Integer.MAX_VALUE, 100).size() == 27);
        idle();
        // The first page shows 20 of the 27.
        assertEquals(20, list(a).getAdapter().getCount() - 1);
        a.onPullUpToRefresh(null);
        // The second page brings the remaining 7, for 27 in the list.
        waitFor(() -> list(a).getAdapter().getCount() - 1 == 27);
        idle();
        a.onPullUpToRefresh(null);
        // A third pull up finds nothing left and answers with a toast.
        waitFor(() -> "已无更多".equals(toast()));
    }

    @Test
    public void editModeSelectsAllAndDeletes() throws Exception {
        final MyMessageActivity a = messages();
        // The title bar's right text switches the screen into edit mode, and its label becomes the
        // finish string.
        a.findViewById(R.id.titlebar_right_text).performClick();
        shows(a, mContext.getString(R.string.message_finish));
        // With nothing selected, delete is refused with a toast and no dialog appears.
        a.findViewById(R.id.delete_button).performClick();
        assertEquals("请至少选择一条消息", toast());
        a.findViewById(R.id.select_all_layout).performClick();
        a.findViewById(R.id.delete_button).performClick();
        // Confirms the deletion in the dialog the delete button opened.
        clickInDialog("删除消息");
        shows(a, mContext.getString(R.string.message_empty_hint));
        assertTrue(PushUtils.queryMessageItem(mContext, Integer.MAX_VALUE, 20).isEmpty());
        // Deleted messages are kept as deleted, so a new fetch does not bring them back.
        a.onPullDownToRefresh(null);
        // Nothing visible changes, so a fixed wait gives the fetch time to finish before the store
        // is checked again.
        Thread.sleep(1500);
        idle();
        assertTrue(PushUtils.queryMessageItem(mContext, Integer.MAX_VALUE, 20).isEmpty());
    }

    @Test
    public void aMessageOpensAsTextAPageOrAThread() throws Exception {
        // With forum_host set, a message link on that host opens as a forum thread rather than as
        // a page.
        AppDataHelper.getInstance(mContext).putString("forum_host", "bbs.xinghe.example");
        message(3, "热帖推荐", "http://bbs.xinghe.example/thread-1001-1-1.html");
        MyMessageActivity a = messages();
        clickRow(list(a), "欢迎使用游戏论坛");
        // A message without a link opens MessageDetailActivity, which shows its text.
        Intent text = nextStarted();
        assertEquals(MessageDetailActivity.class.getName(), text.getComponent().getClassName());
        MessageDetailActivity detail = start(MessageDetailActivity.class, text);
        shows(detail, "在这里查看论坛公告、活动和客服消息");

        clickRow(list(a), "星河远征停服维护公告");
        Intent page = nextStarted();
        // A page link is handed over in the "url" extra, and the detail screen shows its web view.
        assertEquals("http://page.forum.example/news/4102.html", page.getStringExtra("url"));
        assertEquals(View.VISIBLE, start(MessageDetailActivity.class, page).findViewById(R.id.wv_message_detail).getVisibility());

        clickRow(list(a), "热帖推荐");
        Intent thread = nextStarted();
        assertEquals(ForumThreadDetailActivityX32.class.getName(), thread.getComponent().getClassName());
        // The thread id comes from the link's path: thread-1001-1-1.html gives tid 1001.
        assertEquals(1001, thread.getIntExtra("tid", -1));
        // An opened message is read.
        android.database.Cursor c = DBHelper.getDatabase(mContext).rawQuery("select status from system_message where id = ?", new String[]{"1"});
        c.moveToFirst();
        assertEquals(PushUtils.MESSAGE_STATUS_READ, c.getInt(0));
        c.close();
        // Opening messages leaves them in the list, so the empty hint stays hidden.
        assertNull(findText(a.getWindow().getDecorView(), mContext.getString(R.string.message_empty_hint)));
    }
}
