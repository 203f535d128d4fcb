package com.netease.gameforums.forumx32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.ForumActivityX32_1;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reading the X3.2 forum: section tabs, thread lists, the thread view and its pages. */
@RunWith(RobolectricTestRunner.class)
public class ForumX32ReadTest extends ForumX32TestBase {

    private ForumActivityX32_1 openSections(int fid) throws Exception {
        Intent intent = new Intent(mContext, ForumActivityX32_1.class).putExtra("name", "星河远征").putExtra("fid", fid);
        ForumActivityX32_1 activity = start(ForumActivityX32_1.class, intent);
        waitShows(activity, "综合讨论");
        return activity;
    }

    private static ListView currentList(ForumActivityX32_1 activity) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.tab_content_pager);
        return ((com.netease.gameforums.ui.widget.ForumListViewX32) ((android.support.v4.view.PagerAdapter) pager.getAdapter())
                .instantiateItem(pager, pager.getCurrentItem())).getRefreshableView();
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
                String rows = listText(currentList(activity));
                return rows.contains("舰队编成心得") && !rows.contains("舰长招募帖");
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
                return currentList(activity).getCount() == count + 1;
            }
        });
    }

    /** The subject of a row of the current tab's list (the list's row 0 is its loading frame). */
    private static String subject(ForumActivityX32_1 activity, int row) {
        return ((com.netease.gameforums.model.ForumPostX32) currentList(activity).getAdapter().getItem(row + 1)).subject;
    }

    static ForumThreadDetailActivityX32 openThread(int tid, int fid) throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ForumThreadDetailActivityX32.class)
                .putExtra("tid", tid).putExtra("fid", fid).putExtra("anoymous", false);
        final ForumThreadDetailActivityX32 activity = start(ForumThreadDetailActivityX32.class, intent);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return postList(activity).getAdapter().getCount() > 2;
            }
        });
        return activity;
    }

    static ListView postList(ForumThreadDetailActivityX32 activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.lv_post_content_list)).getRefreshableView();
    }

    static void waitList(final ForumThreadDetailActivityX32 activity, final String text, final boolean shown) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listText(postList(activity)).contains(text) == shown;
            }
        });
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
}
