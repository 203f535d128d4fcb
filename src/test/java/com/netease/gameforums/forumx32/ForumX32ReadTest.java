package com.netease.gameforums.forumx32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.ForumActivityX32_1;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Reading the X3.2 forum: section tabs, thread lists, the thread view and its pages. */
@RunWith(RobolectricTestRunner.class)
public class ForumX32ReadTest extends ForumX32TestBase {

    private ForumActivityX32_1 openSections(int fid) throws Exception {
        return openSections(fid, "综合讨论");
    }

    private ForumActivityX32_1 openSections(int fid, String tab) throws Exception {
        Intent intent = new Intent(mContext, ForumActivityX32_1.class).putExtra("name", "星河远征").putExtra("fid", fid);
        ForumActivityX32_1 activity = start(ForumActivityX32_1.class, intent);
        waitShows(activity, tab);
        return activity;
    }

    /** The home's "enter forum": a tab per configured section (the hidden one left out), the list of the asked one. */
    @Test
    public void sectionTabsAndThreadList() throws Exception {
        openForum(null);
        final ForumActivityX32_1 activity = openSections(2);
        shows(activity, "攻略心得");
        shows(activity, "官方公告");
        assertNull(findText(activity.getWindow().getDecorView(), "内部测试区"));
        waitShows(activity, "舰长招募帖");
        shows(activity, "舰队编成心得");
        // the essence filter of the right-hand menu keeps digest threads only
        activity.findViewById(R.id.rlayout_jinghuatie).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String rows = currentList(activity) == null ? "" : listText(currentList(activity));
                return rows.contains("舰队编成心得") && !rows.contains("舰长招募帖");
            }
        });
    }

    /** The older copy of the section screen (started by no caller here) shows the same tabs and list. */
    @Test
    public void olderSectionScreen() throws Exception {
        openForum(null);
        com.netease.gameforums.ui.activity.ForumActivityX32 activity = start(com.netease.gameforums.ui.activity.ForumActivityX32.class,
                new Intent(mContext, com.netease.gameforums.ui.activity.ForumActivityX32.class).putExtra("name", "星河远征").putExtra("fid", 2));
        waitShows(activity, "舰长招募帖");
        shows(activity, "攻略心得");
    }

    /** Editing the tabs: a section unpinned leaves the tabs, the order is kept (table forum_index) for the next visit. */
    @Test
    public void editTabs() throws Exception {
        openForum(null);
        ActivityController<ForumActivityX32_1> controller = Robolectric.buildActivity(ForumActivityX32_1.class,
                new Intent(mContext, ForumActivityX32_1.class).putExtra("name", "星河远征").putExtra("fid", 2)).setup();
        ForumActivityX32_1 activity = controller.get();
        waitShows(activity, "舰长招募帖");
        activity.findViewById(R.id.btn_forum_edit).performClick();
        ExpandableListView sections = (ExpandableListView) activity.findViewById(R.id.edit_forum_section_listview)
                .findViewById(R.id.forum_content_list);
        sections.getExpandableListAdapter().getGroupView(0, false, null, sections).findViewById(R.id.rl_top_item).performClick();
        activity.findViewById(R.id.btn_forum_edit).performClick();
        waitShows(activity, "官方公告");
        assertNull(findText(activity.getWindow().getDecorView(), "综合讨论"));
        controller.pause().stop().destroy();

        activity = openSections(3, "攻略心得");
        waitRows(activity, 1);
        assertNull(findText(activity.getWindow().getDecorView(), "综合讨论"));
        assertEquals("攻略心得", ((ViewPager) activity.findViewById(R.id.tab_content_pager)).getAdapter().getPageTitle(0));
    }

    /** The red dot of the title bar follows the member's unread notices that the forum's answers count. */
    @Test
    public void unreadNoticeDot() throws Exception {
        openForum("carol@126.com");
        ActivityController<ForumActivityX32_1> controller = Robolectric.buildActivity(ForumActivityX32_1.class,
                new Intent(mContext, ForumActivityX32_1.class).putExtra("name", "星河远征").putExtra("fid", 3)).setup();
        ForumActivityX32_1 activity = controller.get();
        waitRows(activity, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.iv_new_msg_hint).getVisibility());
        // bob replies to carol's thread meanwhile, which notifies her
        mServer.data.add("notice", row("host", HOST, "id", "9901", "uid", "3", "type", "post", "new", "1", "authorid", "2",
                "author", "bob", "dateline", String.valueOf(System.currentTimeMillis() / 1000), "from_idtype", "post",
                "tid", "1003", "pid", "10202", "subject", "同人画作", "note", "bob 回复了您的帖子 同人画作"));
        pull((PullToRefreshListView) currentList(activity).getParent(), true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return com.netease.gameforums.util.ForumUrlHelperX32.sForumNoticeX32.newMyPost == 1;
            }
        });
        controller.pause().resume();
        final View dot = activity.findViewById(R.id.iv_new_msg_hint);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dot.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** A section list: 30 threads a page by last post, the next page on pulling up, new threads on pulling down. */
    @Test
    public void threadListPages() throws Exception {
        openForum(null);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 31; i++) {
            mServer.data.add("thread", row("host", HOST, "tid", String.valueOf(5000 + i), "fid", "2", "subject", "闲聊" + i,
                    "authorid", "3", "author", "carol", "dateline", String.valueOf(now - 100 * i), "lastpost", String.valueOf(now - 100 * i),
                    "replies", "0", "views", "1"));
        }
        final ForumActivityX32_1 activity = openSections(2);
        waitRows(activity, 30);
        assertEquals("闲聊1", subject(activity, 0));
        assertFalse(listText(currentList(activity)).contains("舰长招募帖"));
        PullToRefreshListView view = (PullToRefreshListView) currentList(activity).getParent();
        pull(view, false);
        waitRows(activity, 33);
        assertEquals("舰长招募帖", subject(activity, 32));
        mServer.data.add("thread", row("host", HOST, "tid", "5999", "fid", "2", "subject", "刚发的新帖", "authorid", "1",
                "author", "alice", "dateline", String.valueOf(now), "lastpost", String.valueOf(now + 1), "replies", "0", "views", "0"));
        currentList(activity).setSelection(0);
        pull(view, true);
        waitRows(activity, 30);
        assertEquals("刚发的新帖", subject(activity, 0));
    }

    private static void waitRows(final ForumActivityX32_1 activity, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentList(activity) != null && currentList(activity).getCount() == count + 1;
            }
        });
    }

    /** The subject of a row of the current tab's list (the list's row 0 is its loading frame). */
    private static String subject(ForumActivityX32_1 activity, int row) {
        return ((com.netease.gameforums.model.ForumPostX32) currentList(activity).getAdapter().getItem(row + 1)).subject;
    }

    /**
     * A thread across pages: page 1 with the head post, the next page on scrolling to the end, a
     * reply that lands on the last page after that, a jump to a page, and the author's posts only.
     */
    @Test
    public void threadAcrossPages() throws Exception {
        openForum(null);
        ForumThreadDetailActivityX32 activity = openThread(1001, 2);
        waitList(activity, "星河舰队招募新舰长！", true);
        assertTrue(listText(postList(activity)).contains("第20楼报名"));
        assertFalse(listText(postList(activity)).contains("第21楼报名"));
        shows(activity, "1/2页");

        scrollToEnd(postList(activity));
        waitList(activity, "第23楼报名", true);
        // a reply written meanwhile lands on the last page, which a tap on the end footer reads again
        mServer.data.add("post", row("host", HOST, "pid", "19999", "tid", "1001", "first", "0", "position", "24",
                "authorid", "2", "author", "bob", "dateline", "1715345400", "message", "第24楼：迟到的报名"));
        mServer.data.update("thread", "tid", "1001", "replies", "23");
        ((android.view.View) shows(activity, "没有更多了，点击重试").getParent()).performClick();
        waitList(activity, "第24楼：迟到的报名", true);
        assertEquals(1, listText(postList(activity)).split("第23楼报名", -1).length - 1);

        activity.findViewById(R.id.jump_button).performClick();
        android.app.Dialog jump = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) jump.findViewById(R.id.et_page_number)).setText("2");
        jump.findViewById(R.id.rlayout_confirm).performClick();
        waitList(activity, "第20楼报名", false);
        assertTrue(listText(postList(activity)).contains("第24楼：迟到的报名"));

        activity.findViewById(R.id.titlebar_right_layout4).performClick();
        waitList(activity, "第24楼：迟到的报名", false);
        assertTrue(listText(postList(activity)).contains("星河舰队招募新舰长！"));
        shows(activity, "1/1页");
    }

    /** Share (its copy-link item) gives the thread's web address; a long press on a floor copies its text. */
    @Test
    public void shareAndCopy() throws Exception {
        openForum(null);
        ForumThreadDetailActivityX32 activity = openThread(1002, 2);
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        activity.findViewById(R.id.titlebar_right_layout1).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_grid);
        grid.performItemClick(null, grid.getCount() - 1, grid.getCount() - 1);
        assertEquals("http://" + HOST + "/forum.php?mod=viewthread&mobile=2&tid=1002",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ListView list = postList(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_item1_layout).performClick();
        assertEquals("补给舰放中间确实稳。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A finger held on the end footer (no floor there) opens no copy menu and leaves the thread as it was. */
    @Test
    public void longPressOnFooter() throws Exception {
        openForum(null);
        ForumThreadDetailActivityX32 activity = openThread(1002, 2);
        scrollToEnd(postList(activity));
        View footer = (View) shows(activity, "没有更多了，点击重试").getParent();
        // a held finger: the footer has no long-click of its own, so the list takes it as its row's
        assertTrue(footer.performLongClick());
        assertNull(ShadowDialog.getLatestDialog());
        shows(activity, "没有更多了，点击重试");
    }
}
