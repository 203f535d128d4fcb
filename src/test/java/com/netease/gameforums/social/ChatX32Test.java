/*
 * Robolectric tests drive the private-message screens against the test server that
 * SocialTestSupport provides: the conversation list inside the reminders screen, a single
 * conversation, and the conversation's info screen. Each test signs in, opens a screen with the
 * extras its caller would pass, and acts through taps, long presses and dialog buttons. It then
 * checks the views, and also the server's stored messages through call and conversation. Pins are
 * read back through Commons.queryCommon under keys of the form forum_chat_top_<uid>, so a pin set
 * on one screen can be checked without that screen. The conversation tests build the detail screen
 * through a controller and pause, stop and destroy it in a finally block, so a screen that polls
 * for messages does not outlive its test.
 */
package com.netease.gameforums.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.model.ForumMessageItemX32;
import com.netease.gameforums.ui.activity.ForumChatDetailActivityX32;
import com.netease.gameforums.ui.activity.ForumChatFriendActivityX32;
import com.netease.gameforums.ui.activity.ForumNewFriendsActivityX32;
import com.netease.gameforums.ui.activity.ForumRemindActivityX32;
import com.netease.gameforums.ui.activity.ForumUserDetailActivityX32;
import com.netease.gameforums.ui.activity.NewsDetailActivity;
import com.netease.gameforums.util.Commons;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Private messages: the conversation list, a conversation, and the conversation's info screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatX32Test extends SocialTestSupport {

    /**
     * Casts whatever view carries the id to TextView; findViewById returns null when the row lacks
     * the id, so a wrong id surfaces as a NullPointerException at the caller's getText.
     */
    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /**
     * Reads page 0 of the stored conversation between the signed-in user of auth and touid
     * straight from the server, bypassing the UI, so a test can see whether a deletion reached the
     * server and whose copy it touched.
     */
    private JSONArray conversation(String auth, String touid) throws Exception {
        return call(auth, "mypm&subop=view&touid=" + touid + "&page=0", null).getJSONObject("Variables").getJSONArray("list");
    }

    @Test
    public void theListShowsUnreadChatsPinsDeletesAndLeadsToNewFriends() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // The empty new_msg array hands the screen no new reminds, and count3 is 1.
        Intent intent = new Intent(mContext, ForumRemindActivityX32.class).putExtra("count3", 1);
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("new_msg", new ForumMessageItemX32[0]);
        final ForumRemindActivityX32 activity = open(ForumRemindActivityX32.class, intent.putExtras(bundle));
        // The chat tab switches the screen to the conversation list, which loads from the server.
        activity.findViewById(R.id.rlayout_forum_inform_chat).performClick();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
        // Four rows: a header, then the entry that opens ForumNewFriendsActivityX32 (row 1, with a
        // count of 1), then the two conversations in rows 2 and 3.
        waitRows(list, 4);
        assertEquals("1", text(row(list, 1), R.id.new_msg_count).getText().toString());
        assertEquals("carol", text(row(list, 2), R.id.name_textview).getText().toString());
        assertEquals("没问题，到时候见！", text(row(list, 3), R.id.message_textview).getText().toString());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.notice_imageview).getVisibility());
        // The dot on the tab is a different view from the one in row 3; activity.findViewById
        // returns the first match in the hierarchy.
        assertEquals("the tab's dot", View.VISIBLE, activity.findViewById(R.id.notice_imageview).getVisibility());

        // Pinning bob's chat from row 3 moves it above carol's, so bob is now in row 2 and the pin
        // is stored under uid 2.
        longClick(list, 3);
        clickInDialog("置顶聊天");
        assertEquals("bob", text(row(list, 2), R.id.name_textview).getText().toString());
        assertNotNull(Commons.queryCommon(mContext, "forum_chat_top_2"));

        // Deleting the pinned chat drops the count from 4 to 3 and removes its pin key. The server
        // deletion runs asynchronously, so until polls uid 1's copy of the conversation until it
        // is empty. The other side's copy still holds its 3 messages, because a delete only clears
        // the deleting user's view.
        longClick(list, 2);
        clickInDialog("删除该聊天");
        assertEquals(3, list.getAdapter().getCount());
        assertNull(Commons.queryCommon(mContext, "forum_chat_top_2"));
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return conversation(ALICE, "2").length() == 0;
            }
        });
        assertEquals("bob keeps his copy", 3, conversation(BOB, "1").length());

        // After the deletion, row 2 holds carol's chat (uid 3), and tapping it passes uid and
        // userName as extras.
        click(list, 2);
        Intent chat = nextStarted();
        assertEquals(ForumChatDetailActivityX32.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", chat.getStringExtra("uid"));
        assertEquals("carol", chat.getStringExtra("userName"));
        click(list, 1);
        assertEquals(ForumNewFriendsActivityX32.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The conversation with bob, laid out at a phone's size; the caller closes it. */
    private ActivityController<ForumChatDetailActivityX32> openChatWithBob() {
        // An empty userAvatarUrl is passed, as the avatar is not under test.
        Intent intent = new Intent(mContext, ForumChatDetailActivityX32.class).putExtra("uid", "2")
                .putExtra("userName", "bob").putExtra("userAvatarUrl", "");
        // setup() runs the screen through create, start and resume, so it has already begun
        // loading when this returns.
        ActivityController<ForumChatDetailActivityX32> controller = Robolectric.buildActivity(ForumChatDetailActivityX32.class, intent).setup();
        // Gives the window a height of 1920 so the list has room to build the rows that the tests
        // read.
        layout(controller.get().getWindow().getDecorView(), 1920);
        return controller;
    }

    @Test
    public void aConversationShowsItsHistorySendsAndReceivesByPolling() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // Seeds 12 messages on top of the 3 already on the server, giving 15 in all. Even i are
        // sent by uid 1 to uid 2 and odd i the other way round, with pmid running from 101 to 112.
        for (int i = 1; i <= 12; i++) {
            Map<String, String> pm = new HashMap<String, String>();
            pm.put("host", HOST);
            pm.put("pmid", String.valueOf(100 + i));
            pm.put("from", i % 2 == 0 ? "1" : "2");
            pm.put("to", i % 2 == 0 ? "2" : "1");
            pm.put("message", "第" + i + "条");
            // Each seeded message is one minute after the one before: i = 1 gets base + 60 s and i
            // = 12 gets base + 720 s.
            pm.put("dateline", String.valueOf(1716180000 + i * 60));
            mServer.data.add("pm", pm);
        }
        ActivityController<ForumChatDetailActivityX32> controller = openChatWithBob();
        try {
            ForumChatDetailActivityX32 activity = controller.get();
            PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.chat_listview);
            final ListView list = pull.getRefreshableView();
            waitRows(list, 1 + 5); // the latest page: messages 11 to 15 of 15
            // Pulling down fetches the older history until all 15 messages and the header show.
            pullDown(pull);
            waitRows(list, 1 + 15);
            // a time shows over the first message and over one sent over ten minutes after the one before
            assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.llayout_sendtime).getVisibility());
            assertEquals("10 minutes on", View.GONE, row(list, 2).findViewById(R.id.llayout_sendtime).getVisibility());
            assertEquals("13 minutes on", View.VISIBLE, row(list, 3).findViewById(R.id.llayout_sendtime).getVisibility());
            assertEquals("1 minute on", View.GONE, row(list, 5).findViewById(R.id.llayout_sendtime).getVisibility());
            // Row 15 is the newest message, i = 12, so the list runs oldest at the top to newest
            // at the bottom.
            assertEquals("第12条", text(row(list, 15), R.id.tv_chatcontent).getText().toString());

            // With the field empty, the press only raises a toast and sends nothing.
            activity.findViewById(R.id.send_button).performClick();
            assertEquals("发送内容不能为空", toast());
            // Waits 600 ms so that the next press comes well after the first.
            Thread.sleep(600);
            EditText input = (EditText) activity.findViewById(R.id.content_edittext);
            input.setText("今晚见");
            activity.findViewById(R.id.send_button).performClick();
            // Editing the field right after the press checks that the screen clears only the text
            // it sent, not whatever the field holds once the send returns.
            input.setText("今晚见，八点"); // typed on while the message is on its way
            waitRows(list, 1 + 16);
            assertEquals("the message sent", "今晚见", text(row(list, 16), R.id.tv_chatcontent).getText().toString());
            assertEquals("the new draft stays", "今晚见，八点", input.getText().toString());
            // last("pm") reads the newest stored message, which must be the one just sent from uid
            // 1 to uid 2.
            Map<String, String> sent = last("pm");
            assertEquals("1", sent.get("from"));
            assertEquals("2", sent.get("to"));
            assertEquals("今晚见", sent.get("message"));

            // Posts a message as bob, addressed to alice by username, with bob's own form hash.
            // The screen learns of it only by polling.
            call(BOB, "sendpm&pmsubmit=1", "formhash=" + formhash(BOB) + "&message=%E5%A5%BD%E7%9A%84&username=alice");
            // Waits up to 20 s, running the main looper every 100 ms, until the reply shows as row
            // 17 (18 rows with the header). This gives the 15 s poll time to fire at least once.
            long end = System.currentTimeMillis() + 20000;
            while (list.getAdapter().getCount() != 1 + 17 && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(100);
            }
            assertEquals("bob's answer comes with the 15 s poll", "好的", text(row(list, 17), R.id.tv_chatcontent).getText().toString());

            // The copy entry of the long-press dialog puts the message text on the system
            // clipboard.
            longClick(list, 17);
            clickInDialog("复制");
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("好的", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        } finally {
            // Tears the screen down even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }

    /** A link in a conversation opens in the app when its host is whitelisted; another asks first, whatever its path holds. */
    @Test
    public void aLinkToAnUnknownSiteAsksFirst() throws Exception {
        // The seeded message holds two links: one on a subdomain of the forum's host, and one on
        // an unknown host whose query string names the forum's domain.
        signIn("alice@163.com", ALICE, 1);
        Map<String, String> pm = new HashMap<String, String>();
        pm.put("host", HOST);
        pm.put("pmid", "120");
        pm.put("from", "2");
        pm.put("to", "1");
        pm.put("message", "<a href=\"http://page.forum.example/act.html\">活动页</a> <a href=\"http://unknown.example/go?to=forum.example\">领奖页</a>");
        pm.put("dateline", String.valueOf(1716190000));
        mServer.data.add("pm", pm);
        ActivityController<ForumChatDetailActivityX32> controller = openChatWithBob();
        try {
            ForumChatDetailActivityX32 activity = controller.get();
            ListView list = ((PullToRefreshListView) activity.findViewById(R.id.chat_listview)).getRefreshableView();
            // Three earlier messages plus this one; its dateline is later than theirs, so it comes
            // last, in row 4.
            waitRows(list, 1 + 4);
            TextView message = text(row(list, 4), R.id.tv_chatcontent);
            // span finds the clickable span over the given text and calls it directly, as a tap
            // would. The whitelisted host opens NewsDetailActivity with no dialog.
            span(message, "活动页").onClick(message);
            assertEquals(NewsDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertNull(ShadowDialog.getLatestDialog());
            // The unknown host raises the confirmation dialog even though its query names the
            // forum's domain, so the check goes by host, not by the link's text.
            span(message, "领奖页").onClick(message);
            assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "安全性未知的链接，确定打开？"));
            // Nothing else was started; the earlier start was already taken by nextStarted.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theChatInfoPinsClearsTheHistoryAndOpensTheUser() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // The screen receives uid as a String and the form hash from its caller.
        Intent intent = new Intent(mContext, ForumChatFriendActivityX32.class).putExtra("uid", "2")
                .putExtra("userName", "bob").putExtra("userAvatarUrl", "").putExtra("formHash", formhash(ALICE));
        ForumChatFriendActivityX32 activity = open(ForumChatFriendActivityX32.class, intent);
        assertEquals("UID : 2", text(activity.getWindow().getDecorView(), R.id.uid_textview).getText().toString());
        ((ToggleButton) activity.findViewById(R.id.top_chat_togglebutton)).setChecked(true);
        // Checking the toggle alone writes the pin key.
        assertNotNull(Commons.queryCommon(mContext, "forum_chat_top_2"));

        // Clearing the history needs the dialog's confirm button. It then shows a toast, sets the
        // static mDeleteChat flag, removes the pin and empties uid 1's copy on the server.
        activity.findViewById(R.id.clear_chat_layout).performClick();
        clickInDialog("确定");
        waitToast("清空记录成功");
        assertTrue(ForumChatFriendActivityX32.mDeleteChat);
        assertNull("unpinned", Commons.queryCommon(mContext, "forum_chat_top_2"));
        assertEquals(0, conversation(ALICE, "2").length());
        // mDeleteChat is static, so it is reset here to keep it from carrying over into later
        // tests in the same process.
        ForumChatFriendActivityX32.mDeleteChat = false;

        // The user detail screen gets type 2 and uid 2 as int extras, even though this screen was
        // given the uid as a String.
        activity.findViewById(R.id.user_detial_layout).performClick();
        Intent user = nextStarted();
        assertEquals(ForumUserDetailActivityX32.class.getName(), user.getComponent().getClassName());
        assertEquals(2, user.getIntExtra("type", 0));
        assertEquals(2, user.getIntExtra("uid", 0));
    }
}
