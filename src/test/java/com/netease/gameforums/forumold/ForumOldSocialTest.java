/*
 * Robolectric tests for the old-API forum's social screens: notices, private messages, user pages,
 * favourites and the web forum. Each test first calls openForum from the base class to set up game
 * 102 as a guest or a signed-in account. It then starts an activity and drives its views.
 * Robolectric does not launch started activities, so each test takes the intent with nextStarted
 * and starts it itself. Results are checked in the visible texts or in the fake server's rows,
 * after polling with waitFor.
 */
package com.netease.gameforums.forumold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.ForumActivity;
import com.netease.gameforums.ui.activity.ForumChatDetailActivity;
import com.netease.gameforums.ui.activity.ForumChatFriendActivity;
import com.netease.gameforums.ui.activity.ForumInWebActivity;
import com.netease.gameforums.ui.activity.ForumMyCollectActivity;
import com.netease.gameforums.ui.activity.ForumMyPostsActivity;
import com.netease.gameforums.ui.activity.ForumNewFriendsActivity;
import com.netease.gameforums.ui.activity.ForumRemindActivity;
import com.netease.gameforums.ui.activity.ForumSystemMsgActivity;
import com.netease.gameforums.ui.activity.ForumTaPostActivity;
import com.netease.gameforums.ui.activity.ForumUserCenterActivity;
import com.netease.gameforums.ui.activity.ForumUserDetailActivity;
import com.netease.gameforums.ui.activity.ForumWebActivity;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.ForumChatListView;
import com.netease.gameforums.ui.widget.ForumRemindListView;
import com.netease.gameforums.util.AppDataHelper;

import host.RealTabHost;
import host.WebPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Notices, messages and user pages of the old-API forum, and the web forum of a game without a native one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ForumOldSocialTest extends ForumOldTestBase {

    // Takes the first view of findAll's pre-order walk, so the root wins over its children and
    // earlier children win over later ones; it returns null when nothing matches.
    private static <T extends View> T find(View root, Class<T> type) {
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    // Recursive depth-first search. The root is added before its children are searched, so the
    // result keeps the on-screen tree order; callers such as myPostsAndFavourites rely on that
    // order to tell tabs apart.
    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop before the
        // cast is reached.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Waits for a list (its rows built by its adapter) to hold this text. */
    private static void waitItems(final ListView list, final String text) throws Exception {
        // items builds every row again on each poll, and the check runs on the list's toString
        // form, so the text may sit anywhere in any row.
        waitFor(() -> items(list).toString().contains(text));
    }

    // Returns null when the pager holds no view of the type. Callers dereference the result at
    // once, so the 100 ms idle must be long enough for the page to attach.
    private static <T extends View> T page(android.app.Activity activity, Class<T> type) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the pager's pages attach on layout
        return find(activity.findViewById(R.id.vp_content), type);
    }

    // Needs openForum with a signed-in account first; both callers use alice, whose server data
    // gives one unread entry in each of the two counts asserted below.
    private ForumRemindActivity openRemind() throws Exception {
        ForumActivity forum = start(ForumActivity.class, new Intent(mContext, ForumActivity.class).putExtra("name", "龙吟古道"));
        // waitShows matches any visible text equal to "2", so this waits for the forum screen to
        // finish loading its counts before the bell is tapped.
        waitShows(forum, "2");
        forum.findViewById(R.id.titlebar_right_3).performClick();
        // The bell's click only records the intent; its extras are checked, then the intent is
        // used to start the remind screen directly.
        Intent remind = nextStarted();
        assertEquals(1, remind.getIntExtra("count1", 0));
        assertEquals(1, remind.getIntExtra("count2", 0));
        return start(ForumRemindActivity.class, remind);
    }

    /** The bell's badge counts the unread notices; the remind page lists a reply to you, and answering it replies to that floor. */
    @Test
    public void remindListAndReply() throws Exception {
        openForum("alice@163.com");
        ForumRemindActivity activity = openRemind();
        ListView list = page(activity, ForumRemindListView.class).getRefreshableView();
        waitFor(() -> items(list).toString().contains("第24楼：bob报名，门派峨眉。"));
        assertTrue(items(list).toString().contains("bob第24楼：bob报名，门派峨眉。门派大比报名"));
        // getView builds a fresh row for position 3 with no parent reuse, so the click reaches the
        // listener the adapter attaches to that row's reply area.
        list.getAdapter().getView(3, null, list).findViewById(R.id.rl_post_reply).performClick();
        assertEquals("回复bob", ((EditText) activity.findViewById(R.id.content_edittext)).getHint().toString());
        ((EditText) activity.findViewById(R.id.content_edittext)).setText("欢迎");
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.content_edittext)); // as Android's window focus
        activity.findViewById(R.id.send_button).performClick();
        // Thread 2001 holds 24 posts on this host before the reply, so the reply is the 25th row
        // and sits at index 24 below.
        waitFor(() -> rows("post", "tid", "2001").size() == 25);
        // (?s) lets the dot cross line breaks, so the quoted floor may span lines; the reply text
        // must follow the closing quote tag on its own line.
        assertTrue(rows("post", "tid", "2001").get(24).get("message").matches("(?s)\\[quote\\]bob .*\\[/quote\\]\n欢迎"));
        waitFor(() -> rows("notice", "uid", "2").size() == 1); // the server notifies bob after storing the post
    }

    /** The remind page's entries: system notices and new friends, each a list of its own. */
    @Test
    public void systemNoticesAndNewFriends() throws Exception {
        openForum("alice@163.com");
        ForumRemindActivity activity = openRemind();
        ListView list = page(activity, ForumRemindListView.class).getRefreshableView();
        // A null view is allowed here: only the position reaches the list's click listener, and
        // positions 1 and 2 are the system-notice and new-friends entries.
        list.performItemClick(null, 1, 0);
        Intent system = nextStarted();
        assertEquals(ForumSystemMsgActivity.class.getName(), system.getComponent().getClassName());
        waitShows(start(ForumSystemMsgActivity.class, system), "欢迎来到龙吟古道论坛，请遵守版规。");
        list.performItemClick(null, 2, 0);
        Intent friends = nextStarted();
        assertEquals(ForumNewFriendsActivity.class.getName(), friends.getComponent().getClassName());
        waitShows(start(ForumNewFriendsActivity.class, friends), "carol 加您为好友");
    }

    /** Messages: the chat list, a conversation, sending (to a name that needs URL encoding), and clearing a chat. */
    @Test
    public void chatListConversationSendAndClear() throws Exception {
        // The plus sign in the name would read as a space in form encoding, so the send only
        // reaches uid 4's row if the app encodes the name.
        mServer.data.add("user", row("uid", "4", "username", "Ann+Lee", "account", "ann@163.com", "auth", "auth-ann"));
        openForum("alice@163.com");
        ForumRemindActivity remind = openRemind();
        ListView chats = ((PullToRefreshListView) page(remind, ForumChatListView.class)
                .findViewById(R.id.listview)).getRefreshableView();
        waitFor(() -> items(chats).toString().contains("bob好的，多谢！"));
        // Row 1 is bob's chat; the intent must carry his uid "2".
        chats.performItemClick(null, 1, 0);
        Intent chat = nextStarted();
        assertEquals("2", chat.getStringExtra("uid"));
        ForumChatDetailActivity activity = start(ForumChatDetailActivity.class, chat);
        ListView messages = (ListView) activity.findViewById(R.id.chat_listview);
        waitFor(() -> items(messages).toString().contains("下周五。"));
        // Opening the conversation marks bob's message 203 as read on the server, turning its
        // "new" field from unread to "0".
        assertEquals("0", rows("pm", "pmid", "203").get(0).get("new"));

        // Opens the chat with Ann directly by uid and userName, the two extras the screen reads.
        activity = start(ForumChatDetailActivity.class, new Intent(mContext, ForumChatDetailActivity.class)
                .putExtra("uid", "4").putExtra("userName", "Ann+Lee"));
        EditText input = (EditText) activity.findViewById(R.id.content_edittext);
        input.setText("你好");
        activity.findViewById(R.id.send_button).performClick();
        input.setText("你好，在吗"); // typed on while the message is on its way
        waitFor(() -> rows("pm", "to", "4").size() == 1);
        // The server row holds the text as it was at the tap, not the later draft.
        assertEquals("你好", rows("pm", "to", "4").get(0).get("message"));
        ListView sent = (ListView) activity.findViewById(R.id.chat_listview);
        waitFor(() -> !items(sent).isEmpty());
        // Row texts are joined, so the message text comes last in the row's string; endsWith
        // checks it without the row's other labels.
        assertTrue(items(sent).toString(), items(sent).get(0).endsWith("你好"));
        assertEquals("the new draft stays", "你好，在吗", input.getText().toString());

        // The title-bar button opens the friend screen of this chat, whose intent is taken and
        // started below.
        activity.findViewById(R.id.titlebar_right_layout1).performClick();
        ForumChatFriendActivity friend = start(ForumChatFriendActivity.class, nextStarted());
        shows(friend, "UID : 4");
        friend.findViewById(R.id.clear_chat_layout).performClick();
        ((DialogNormal) ShadowDialog.getLatestDialog()).mRightButton.performClick();
        // mDeleteChat is static, so it is reset at the end of the test to keep later tests from
        // seeing it already set.
        waitFor(() -> ForumChatFriendActivity.mDeleteChat);
        // Clearing marks the message deleted on the sender's side (del1 "1") instead of removing
        // the row.
        assertEquals("1", rows("pm", "to", "4").get(0).get("del1"));
        ForumChatFriendActivity.mDeleteChat = false;
    }

    /**
     * Own page (the cookie is stale: the forum answers 301, the app fetches a new cookie and asks
     * again): profile, credits, latest threads, and logout, which is wired now.
     */
    @Test
    public void ownPageRetriesAndLogsOut() throws Exception {
        openForum("alice@163.com");
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        // A cookie the server does not know makes the forum answer 301; the screen then fetches a
        // new cookie and repeats the request.
        helper.putString("forum_cookie_ip", "stale;127.0.0.1");
        ForumUserDetailActivity activity = start(ForumUserDetailActivity.class,
                new Intent(mContext, ForumUserDetailActivity.class).putExtra("type", 1));
        waitShows(activity, "UID: 1");
        // The fresh cookie is stored in the same "sid;ip" form signIn writes.
        assertEquals("auth-alice-7f3a;127.0.0.1", helper.getString("forum_cookie_ip", ""));
        // The signed-in uid is stored keyed by host, as "host#uid".
        assertEquals(HOST + "#1", helper.getString("forum_logined_user_uid", ""));
        shows(activity, "用户组:少侠");
        shows(activity, "行走江湖的爱丽丝");
        shows(activity, "威望");
        shows(activity, "340");
        waitShows(activity, "门派大比报名");
        activity.findViewById(R.id.rlayout_forum_user_center_my_posts).performClick();
        assertEquals(ForumMyPostsActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.rlayout_forum_user_center_my_collect).performClick();
        assertEquals(ForumMyCollectActivity.class.getName(), nextStarted().getComponent().getClassName());

        waitShows(activity, "退出登录");
        // On the own page (type 1) this title-bar button logs out; on another user's page the same
        // id opens a chat.
        activity.findViewById(R.id.titlebar_right_1).performClick();
        waitFor(() -> activity.isFinishing());
        assertFalse(helper.isLogin(mContext, false));
        // Logout also removes alice's login row from the server, which signIn added.
        assertTrue(mServer.data.rows("login", "account", "alice@163.com").isEmpty());
    }

    /** Another user's page: profile, his threads (search), sending him a message, and his thread list. */
    @Test
    public void otherUserPage() throws Exception {
        openForum("alice@163.com");
        // Marks uid 1 as the signed-in user, so the page of uid 2 counts as someone else's.
        AppDataHelper.getInstance(mContext).putString("forum_logined_user_uid", HOST + "#1");
        ForumUserDetailActivity activity = start(ForumUserDetailActivity.class, new Intent(mContext, ForumUserDetailActivity.class)
                .putExtra("type", 2).putExtra("uid", 2).putExtra("username", "bob"));
        waitShows(activity, "UID: 2");
        shows(activity, "用户组:大侠");
        waitShows(activity, "江湖闲话第20期");
        activity.findViewById(R.id.titlebar_right_1).performClick();
        Intent chat = nextStarted();
        assertEquals(ForumChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("userName"));
        activity.findViewById(R.id.rlayout_forum_user_detail_posts).performClick();
        Intent posts = nextStarted();
        assertEquals(ForumTaPostActivity.class.getName(), posts.getComponent().getClassName());
        ForumTaPostActivity ta = start(ForumTaPostActivity.class, posts);
        // The other user's thread list reuses the favourites list's view id.
        waitItems(((PullToRefreshListView) ta.findViewById(R.id.lv_forum_my_collect_list)).getRefreshableView(), "轻功心法");
    }

    /** The user centre: the profile, or for an account without a forum name the server's 301 and the bind hint. */
    @Test
    public void userCenterAndBindHint() throws Exception {
        openForum("carol@126.com");
        ForumUserCenterActivity activity = start(ForumUserCenterActivity.class, new Intent(mContext, ForumUserCenterActivity.class));
        waitShows(activity, "carol");
        shows(activity, "UID: 3");
        activity.findViewById(R.id.rlayout_forum_user_center_user).performClick();
        // The profile entry opens the user detail page as type 1, the own-page mode.
        assertEquals(1, nextStarted().getIntExtra("type", 0));

        // Dave's user row has no username, so the forum answers 301 for him and the screen shows
        // the bind hint.
        mServer.data.add("user", row("account", "dave@163.com", "password", "dave123"));
        signIn("dave@163.com");
        activity = start(ForumUserCenterActivity.class, new Intent(mContext, ForumUserCenterActivity.class));
        waitShows(activity, mContext.getString(R.string.forum_bind_hint));
    }

    /** My threads and my replies (the threads replied to), then favourites: the list and removing one. */
    @Test
    public void myPostsAndFavourites() throws Exception {
        openForum("bob@163.com");
        ForumMyPostsActivity posts = start(ForumMyPostsActivity.class, new Intent(mContext, ForumMyPostsActivity.class)
                .putExtra("username", "bob"));
        // All tabs of the pager are needed here, not just the first, so this waits once and then
        // collects every list.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the pager's pages attach on layout
        // findAll keeps tree order: index 0 is the threads tab, index 1 the replies tab.
        List<PullToRefreshListView> tabs = findAll(posts.findViewById(R.id.vp_content), PullToRefreshListView.class);
        waitItems(tabs.get(0).getRefreshableView(), "轻功心法");
        waitItems(tabs.get(1).getRefreshableView(), "门派大比报名");
        // Bob replied in the sign-up thread but not in his own thread "轻功心法", so the replies tab
        // lists only the former.
        assertFalse(items(tabs.get(1).getRefreshableView()).toString().contains("轻功心法"));

        ForumMyCollectActivity favs = start(ForumMyCollectActivity.class, new Intent(mContext, ForumMyCollectActivity.class));
        waitShows(favs, "门派大比报名");
        ListView list = ((PullToRefreshListView) favs.findViewById(R.id.lv_forum_my_collect_list)).getRefreshableView();
        // Position 0 is the list's header: the listener returns false and opens no dialog.
        assertFalse("the header holds no favourite", list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ((DialogNormal) ShadowDialog.getLatestDialog()).mRightButton.performClick();
        // Removing bob's only favourite on this host leaves no fav row for uid 2.
        waitFor(() -> rows("fav", "uid", "2").isEmpty());
        waitFor(() -> !items(list).toString().contains("门派大比报名"));
    }

    /** A game without a native forum: signed in, the forum token makes the web forum open signed in; a guest gets the plain page. */
    @Test
    public void webForumWithToken() throws Exception {
        // Game 103 has no native forum entry, so openForum's forum keys are not used here.
        initApp(103);
        signIn("alice@163.com");
        ForumInWebActivity activity = start(ForumInWebActivity.class, new Intent(mContext, ForumInWebActivity.class).putExtra("gameid", 103));
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Signed in, the page opens through the forum's auto-login plugin with the game's session
        // id.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("plugin.php?id=auto_login&act_name=login&game_sid="));
        assertTrue(WebPages.load(web).contains("已登录：爱丽丝"));

        // Signing out before the second visit makes the screen load the plain index page.
        AppDataHelper.getInstance(mContext).setLogin(null, false);
        activity = start(ForumInWebActivity.class, new Intent(mContext, ForumInWebActivity.class).putExtra("gameid", 103));
        WebView guest = find(activity.getWindow().getDecorView(), WebView.class);
        waitFor(() -> shadowOf(guest).getLastLoadedUrl() != null);
        assertEquals("http://page.forum.example/forum/103/index.html", shadowOf(guest).getLastLoadedUrl());
    }

    /** The generic web page screen shows the page of its url extra once loaded. */
    @Test
    public void webPageScreen() throws Exception {
        openForum(null);
        ForumWebActivity activity = start(ForumWebActivity.class, new Intent(mContext, ForumWebActivity.class)
                .putExtra("url", "http://page.forum.example/game/102/map.html"));
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        // The url is loaded while the activity starts, so no waiting is needed before this check.
        assertEquals("http://page.forum.example/game/102/map.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(WebPages.load(web).isEmpty());
        // The loading view hides only after the page finishes, and then the web view must be the
        // one showing.
        waitFor(() -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_webview).getVisibility());
    }
}
