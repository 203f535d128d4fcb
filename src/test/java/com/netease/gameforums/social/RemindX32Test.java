/*
 * Robolectric tests for the reminders list, for replying to a remind from that list, and for the
 * system notices screen. openRemind opens the reminders screen with count extras and a parcelable
 * array of new reminds. The tests read the resulting rows, and replies posted through the server
 * API as bob create new reminds for uid 1. unread counts a user's unread notices straight from the
 * server's notice rows. That lets a test check that reading the list marks the notices read, and
 * that answering a remind notifies its author.
 */
package com.netease.gameforums.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.model.ForumMessageItemX32;
import com.netease.gameforums.ui.activity.ForumRemindActivityX32;
import com.netease.gameforums.ui.activity.ForumSystemMsgActivityX32;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.ui.activity.ForumUserDetailActivityX32;
import com.netease.gameforums.ui.widget.ForumRemindListViewX32;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Notices: the reminders list (ForumRemindActivityX32), answering one, and the system notices. */
@RunWith(RobolectricTestRunner.class)
public class RemindX32Test extends SocialTestSupport {

    /** As MainForumActivity.goToRemind opens it. */
    private ForumRemindActivityX32 openRemind(int count1, ForumMessageItemX32... newMessages) {
        // count1 varies per test, while count2 and count3 are always 1.
        Intent intent = new Intent(mContext, ForumRemindActivityX32.class);
        intent.putExtra("count1", count1);
        intent.putExtra("count2", 1);
        intent.putExtra("count3", 1);
        Bundle bundle = new Bundle();
        // The varargs array goes in as new_msg; with no reminds passed it is empty, not null.
        bundle.putParcelableArray("new_msg", newMessages);
        intent.putExtras(bundle);
        return open(ForumRemindActivityX32.class, intent);
    }

    private static ListView remindList(ForumRemindActivityX32 activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.forum_content_list)).getRefreshableView();
    }

    @Test
    public void aReplyToMyThreadIsARemindAnsweredWithAQuote() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // The body starts with "&" and carries the thread, the forum, the URL-encoded text and
        // bob's form hash, as the app's own reply form would send them.
        JSONObject reply = call(BOB, "sendreply&replysubmit=yes", "&tid=1001&fid=2&message="
                + URLEncoder.encode("我也报名！", "UTF-8") + "&formhash=" + formhash(BOB));
        assertEquals("post_reply_succeed", reply.getJSONObject("Message").getString("messageval"));
        final ForumRemindActivityX32 activity = openRemind(0);
        // The list loads asynchronously, so the test waits until bob's name appears anywhere in
        // the window.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return findText(activity.getWindow().getDecorView(), "bob") != null;
            }
        });
        // newest first: bob's reply, then carol's @ of the seed
        View row = row(remindList(activity), 2);
        // Row 1 is the notice row, so bob's reply is row 2 and carol's mention of uid 1 is row 3.
        assertEquals("回复了你的帖子", ((TextView) row.findViewById(R.id.tv_post_subject)).getText().toString());
        assertEquals("原帖：舰长招募帖", ((TextView) row.findViewById(R.id.tv_post_reply)).getText().toString());
        assertEquals("提到了你", ((TextView) row(remindList(activity), 3).findViewById(R.id.tv_post_subject)).getText().toString());
        // Loading the list marks uid 1's notices read on the server.
        assertEquals("the list read is marked read", 0, unread("1"));

        // The reply area of the row opens the bottom editor, whose hint names the remind's author.
        row.findViewById(R.id.rl_post_reply).performClick();
        EditText content = (EditText) activity.findViewById(R.id.content_edittext);
        assertEquals("回复bob", content.getHint().toString());
        shadowOf(activity).setCurrentFocus(content); // the field keeps the focus onReply gave it
        // An empty reply is refused with a toast, and nothing is posted.
        activity.findViewById(R.id.send_button).performClick();
        waitToast("抱歉，您尚未输入标题或内容");
        content.setText("欢迎欢迎");
        activity.findViewById(R.id.send_button).performClick();
        waitToast("发表成功");
        Map<String, String> post = last("post");
        assertEquals("1", post.get("authorid"));
        assertEquals("1001", post.get("tid"));
        // The stored post quotes bob's reply at its start and ends with the typed text, and it
        // belongs to thread 1001.
        assertTrue(post.get("message"), post.get("message").startsWith("[quote]bob") && post.get("message").endsWith("欢迎欢迎"));
        // After a successful post the bottom editor hides, and bob gets one unread notice.
        assertEquals(View.GONE, activity.findViewById(R.id.forum_bottom_edit).getVisibility());
        assertEquals("bob is told of the answer", 1, unread("2"));
    }

    /**
     * Counts uid's notices on HOST that are still marked new ("1") and have no view value. A row
     * with new "1" and any view value is not counted, nor is a row on another host.
     */
    private int unread(String uid) {
        int n = 0;
        for (Map<String, String> notice : mServer.data.rows("notice", "uid", uid)) {
            n += HOST.equals(notice.get("host")) && "1".equals(notice.get("new")) && notice.get("view") == null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void whileOnlyNewRemindsShowATapOpensTheThreadOfThatRow() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // count1 is 1 and two reminds are passed: 9301 marked read and 9302 marked new.
        ForumRemindActivityX32 activity = openRemind(1, remind("9301", "0", 1002), remind("9302", "1", 1003));
        ListView list = remindList(activity);
        // Minus the header, three rows: the notice row, the one new remind and the refresh row.
        // The read remind is left out.
        assertEquals("notice row, the new remind, refresh row", 3, list.getAdapter().getCount() - 1);
        click(list, 2);
        Intent thread = nextStarted();
        assertEquals(ForumThreadDetailActivityX32.class.getName(), thread.getComponent().getClassName());
        // Tapping row 2 opens the thread of that new remind, 1003, not the read one's 1002.
        assertEquals(1003, thread.getIntExtra("tid", 0));

        click(list, 1);
        assertEquals(ForumSystemMsgActivityX32.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Builds a remind from the same JSON shape the server returns, with the tid in notevar and the
     * subject "s" followed by the tid.
     */
    private static ForumMessageItemX32 remind(String id, String isNew, int tid) throws Exception {
        return new ForumMessageItemX32(new JSONObject("{\"id\":\"" + id + "\",\"uid\":1,\"new\":\"" + isNew
                + "\",\"authorid\":2,\"author\":\"bob\",\"dateline\":\"1716170000\",\"from_idtype\":\"post\","
                + "\"notevar\":{\"tid\":" + tid + ",\"pid\":1,\"subject\":\"s" + tid + "\",\"actorusername\":\"bob\"}}"));
    }

    @Test
    public void pullingUpLoadsTheNextPageAndPullingDownShowsNewOnes() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // Seeds 12 new mention notices for uid 1, with ids 9400 to 9411 and datelines one second
        // apart. With the seed's own remind, 13 in all.
        for (int i = 0; i < 12; i++) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("host", HOST);
            row.put("id", String.valueOf(9400 + i));
            row.put("uid", "1");
            row.put("new", "1");
            row.put("from_idtype", "at");
            row.put("author", "carol");
            row.put("authorid", "3");
            row.put("tid", "1003");
            row.put("dateline", String.valueOf(1716000000 + i));
            row.put("note", "carol @");
            mServer.data.add("notice", row);
        }
        final ForumRemindActivityX32 activity = openRemind(0);
        final ListView list = remindList(activity);
        // Three levels up from the inner list is the ForumRemindListViewX32 whose pull callbacks
        // the test calls directly, each with a null argument.
        final ForumRemindListViewX32 view = (ForumRemindListViewX32) list.getParent().getParent().getParent();
        // The first page holds 10 reminds, plus the 2 extra rows.
        waitRows(list, 2 + 10);
        view.onPullUpToRefresh(null);
        // Pulling up loads the last 3 of the 13 reminds.
        waitRows(list, 2 + 13);
        call(BOB, "sendreply&replysubmit=yes", "&tid=1001&fid=2&message=hi&formhash=" + formhash(BOB));
        // After bob's new reply, pulling down reloads only the first page of 10, with bob's remind
        // newest at row 2.
        view.onPullDownToRefresh(null);
        waitRows(list, 2 + 10);
        assertEquals("bob", ((TextView) row(list, 2).findViewById(R.id.tv_post_author)).getText().toString());
    }

    @Test
    public void systemNoticesShowAndTheirLinksOpenAsTheAppRoutesThem() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        final ForumSystemMsgActivityX32 activity = open(ForumSystemMsgActivityX32.class, new Intent());
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_forum_system_msg_list)).getRefreshableView();
        // Waits for the header and the two system notices to load.
        waitRows(list, 2 + 1);
        TextView recommended = (TextView) row(list, 1).findViewById(R.id.tv_msg_content);
        assertTrue(recommended.getText().toString().startsWith("您的主题被 carol 推荐到首页"));
        // The name in the recommended notice opens the user detail screen for uid 3, with type 2.
        span(recommended, "carol").onClick(recommended);
        Intent user = nextStarted();
        assertEquals(ForumUserDetailActivityX32.class.getName(), user.getComponent().getClassName());
        assertEquals(2, user.getIntExtra("type", 0));
        assertEquals(3, user.getIntExtra("uid", 0));

        TextView welcome = (TextView) row(list, 2).findViewById(R.id.tv_msg_content);
        // The thread title in the welcome notice opens thread 1001.
        span(welcome, "舰长招募帖").onClick(welcome);
        Intent thread = nextStarted();
        assertEquals(ForumThreadDetailActivityX32.class.getName(), thread.getComponent().getClassName());
        assertEquals(1001, thread.getIntExtra("tid", 0));
    }
}
