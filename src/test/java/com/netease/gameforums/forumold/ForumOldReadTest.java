/*
 * Covers the reading paths of the old-API forum against the seed data from ForumOldTestBase:
 * section tabs with their thread lists, the section editor, and the thread view with its pages.
 * ForumActivity is built through an ActivityController from sections(), so a test can later pause,
 * stop and destroy it, and open() waits until the first thread list has loaded. currentList()
 * finds the pager page of the selected tab, and waitRows and waitPosts poll a list until a text is
 * present or gone. openThread, postList and waitPosts are package-level statics, so
 * ForumOldPostTest can open and check the same threads.
 */
package com.netease.gameforums.forumold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.ForumActivity;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivity;
import com.netease.gameforums.ui.widget.ForumListViewX32;
import com.netease.gameforums.util.DBHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.RealTabHost;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Reading the old-API forum: section tabs, thread lists, the section editor, the thread view and its pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ForumOldReadTest extends ForumOldTestBase {

    // setup() takes the controller through create, start and resume, and waiting for a seeded
    // thread title means the section's list has loaded.
    private ForumActivity open(ActivityController<ForumActivity> controller) throws Exception {
        ForumActivity activity = controller.setup().get();
        waitShows(activity, "门派大比报名");
        return activity;
    }

    // Intent for the forum named 龙吟古道 asking for section fid, where 0 asks for none. The
    // controller is returned unbuilt, so the caller decides when it runs and can end its life
    // later.
    private ActivityController<ForumActivity> sections(int fid) {
        Intent intent = new Intent(mContext, ForumActivity.class).putExtra("name", "龙吟古道").putExtra("fid", fid);
        return org.robolectric.Robolectric.buildActivity(ForumActivity.class, intent);
    }

    private static TabHost tabs(ForumActivity activity) {
        return (TabHost) activity.findViewById(android.R.id.tabhost);
    }

    /** The list of the current tab (its page in the pager shows the section of the tab's tag). */
    private static PullToRefreshListView currentList(ForumActivity activity) {
        // Pages are matched by comparing each page's fid, as a string, with the current tab's tag
        // rather than by child index; if no page matches, an AssertionError is thrown.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tab_content_pager);
        String fid = tabs(activity).getCurrentTabTag();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ForumListViewX32 page = (ForumListViewX32) pager.getChildAt(i);
            if (String.valueOf(page.getFid()).equals(fid)) {
                return (PullToRefreshListView) page.findViewById(R.id.forum_content_list);
            }
        }
        throw new AssertionError("no page for tab " + fid);
    }

    // Polls until the presence of the text among the list's item strings equals shown, so passing
    // false waits for a row to disappear.
    private static void waitRows(PullToRefreshListView list, String text, boolean shown) throws Exception {
        waitFor(() -> items(list.getRefreshableView()).toString().contains(text) == shown);
    }

    /** The home's "enter forum": the configured default sections as tabs, the asked one's threads, the essence filter. */
    @Test
    public void sectionTabsThreadListAndEssence() throws Exception {
        openForum(null);
        ForumActivity activity = open(sections(11));
        // A tab's tag is its section's fid as a string, so asking for fid 11 selects tag 11.
        assertEquals("11", tabs(activity).getCurrentTabTag());
        shows(activity, "新手交流");
        shows(activity, "江湖杂谈");
        // A section outside the configured defaults gets no tab.
        assertNull(findText(activity.getWindow().getDecorView(), "门派招募"));
        waitRows(currentList(activity), "轻功心法", true);
        // The essence filter drops ordinary threads and keeps essence ones; the current list is
        // looked up again after the click.
        activity.findViewById(R.id.llayout_forum_essence_posts).performClick();
        PullToRefreshListView list = currentList(activity);
        waitRows(list, "门派大比报名", false);
        waitRows(list, "轻功心法", true);
    }

    /** A section with more than a page: pull up loads page 2. */
    @Test
    public void threadListLoadsMore() throws Exception {
        openForum(null);
        ForumActivity activity = open(sections(11));
        // Tab 1's section spans more than one page. Its first page starts at the newest thread,
        // issue 21, and lacks issue 1.
        tabs(activity).setCurrentTab(1);
        PullToRefreshListView list = currentList(activity);
        waitRows(list, "江湖闲话第21期", true);
        assertFalse(items(list.getRefreshableView()).toString().contains("江湖闲话第1期"));
        // The pull loads the second page, which holds the oldest issue.
        pull(list, false);
        waitRows(list, "江湖闲话第1期", true);
    }

    /** The section editor: pinning 门派招募 makes it the first tab, and the order is kept for the next visit. */
    @Test
    public void editTabsIsKept() throws Exception {
        openForum(null);
        ActivityController<ForumActivity> controller = sections(11);
        ForumActivity activity = open(controller);
        activity.findViewById(R.id.btn_forum_edit).performClick();
        ExpandableListView editor = (ExpandableListView) activity.findViewById(R.id.edit_forum_section_listview)
                .findViewById(R.id.forum_content_list);
        // Pressing the pin control of editor group 2 makes tag 13 the current tab.
        editor.getExpandableListAdapter().getGroupView(2, false, null, editor).findViewById(R.id.rl_no_top_item).performClick();
        assertEquals("13", tabs(activity).getCurrentTabTag());
        controller.pause().stop().destroy();
        Cursor c = DBHelper.getDatabase(mContext).query("`forum_index`", new String[]{"indexs"}, "key=?", new String[]{"龙吟古道"}, null, null, null);
        assertTrue(c.moveToNext());
        // The order is stored under the forum's name as fids each followed by a comma: pinned 13
        // first, then 11 and 12.
        assertEquals("13,11,12,", c.getString(0));
        c.close();
        // Reopened with fid 0, no section is asked for, so tab 0 must be the stored first section,
        // 13.
        ForumActivity again = sections(0).setup().get();
        waitFor(() -> tabs(again).getCurrentTabTag() != null);
        tabs(again).setCurrentTab(0);
        assertEquals("13", tabs(again).getCurrentTabTag());
    }

    // Static so the posting tests can use it, which is why it takes the application from
    // RuntimeEnvironment instead of mContext. It waits until the post adapter holds more than 2
    // items.
    static ForumThreadDetailActivity openThread(int tid) throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ForumThreadDetailActivity.class)
                .putExtra("tid", tid).putExtra("fid", 11).putExtra("anoymous", false);
        ForumThreadDetailActivity activity = start(ForumThreadDetailActivity.class, intent);
        waitFor(() -> postList(activity).getAdapter().getCount() > 2);
        return activity;
    }

    // Unwraps the pull-to-refresh container to the ListView that holds the thread's floors.
    static ListView postList(ForumThreadDetailActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.lv_post_content_list)).getRefreshableView();
    }

    static void waitPosts(ForumThreadDetailActivity activity, String text, boolean shown) throws Exception {
        waitFor(() -> items(postList(activity)).toString().contains(text) == shown);
    }

    /** A thread of two pages: page 1 counts a view, scrolling to the end loads page 2, the jump dialog, author only. */
    @Test
    public void threadPagesJumpAndAuthorOnly() throws Exception {
        openForum(null);
        String views = rows("thread", "tid", "2001").get(0).get("views");
        ForumThreadDetailActivity activity = openThread(2001);
        waitPosts(activity, "门派大比下月开赛", true);
        // Opening page 1 counts one view: the views value read before opening, plus 1.
        assertEquals(String.valueOf(Integer.parseInt(views) + 1), rows("thread", "tid", "2001").get(0).get("views"));
        shows(activity, "1/2页");
        // Page 1 ends before floor 21, so the 24-floor thread spans 2 pages, as the 1/2 label
        // says.
        assertFalse(items(postList(activity)).toString().contains("第21楼"));
        ListView list = postList(activity);
        // Scrolls to the last row, lets the main looper run 100 ms, then reports the scroll as
        // idle; that end-of-list idle state is what loads the next page, up to floor 24.
        list.setSelection(list.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.content_edittext)); // as Android's window focus
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitPosts(activity, "第24楼", true);

        // Jumping to page 2 replaces the list: floor 2 disappears and floor 21 is present.
        activity.findViewById(R.id.jump_button).performClick();
        Dialog jump = ShadowDialog.getLatestDialog();
        ((EditText) jump.findViewById(R.id.et_page_number)).setText("2");
        jump.findViewById(R.id.rlayout_confirm).performClick();
        waitPosts(activity, "第2楼", false);
        assertTrue(items(postList(activity)).toString().contains("第21楼"));

        // The author-only button filters out other users' floors, so a reply by another user goes
        // while the opening post stays.
        activity.findViewById(R.id.titlebar_right_layout4).performClick();
        waitPosts(activity, "bob报名", false);
        assertTrue(items(postList(activity)).toString().contains("门派大比下月开赛"));
    }

    /** Share offers the thread's link (copied by the share panel's CopyLink), and a long press copies a floor's text. */
    @Test
    public void shareLinkAndCopyFloor() throws Exception {
        openForum(null);
        ForumThreadDetailActivity activity = openThread(2001);
        activity.findViewById(R.id.titlebar_right_layout1).performClick();
        android.widget.GridView grid = (android.widget.GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_grid);
        // Finds the share item whose map is tagged CopyLink and clicks it; the copied link is
        // built from HOST with the thread's tid 2001 and fid 11.
        for (int i = 0; i < grid.getCount(); i++) {
            if ("CopyLink".equals(((java.util.Map<?, ?>) grid.getItemAtPosition(i)).get("ItemTag"))) {
                grid.performItemClick(null, i, i);
            }
        }
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("http://" + HOST + "/plugins/mobile/framework/stable/index.html#!/detail/?tid=2001&fid=11",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ListView list = postList(activity);
        // The long-click listener is called directly with position 2's row, and the menu's first
        // item copies that floor as its floor label followed by its text.
        android.view.View floor2 = list.getAdapter().getView(2, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, floor2, 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_item1_layout).performClick();
        assertEquals("第2楼：bob报名，门派峨眉。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A thread that is gone (or waits for review): the server's 490 shows "not found" and hides reply and share. */
    @Test
    public void missingThreadShowsNotFound() throws Exception {
        openForum(null);
        // tid 2999 has no thread on the server, and no fid is passed.
        Intent intent = new Intent(mContext, ForumThreadDetailActivity.class).putExtra("tid", 2999);
        ForumThreadDetailActivity activity = start(ForumThreadDetailActivity.class, intent);
        waitShows(activity, mContext.getString(R.string.forum_post_not_exist));
        // The bottom bar with the reply box is GONE while the thread is missing.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.slv_bottom_view).getVisibility());
    }
}
