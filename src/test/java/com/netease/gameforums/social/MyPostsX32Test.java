/*
 * Robolectric tests for two screens. The first is the my-posts screen: a pager with a threads page
 * and a replies page, plus a search over the user's threads. The second is the favourites screen.
 * Each test signs in, waits for rows loaded from the test server, and checks that tapping a row
 * starts ForumThreadDetailActivityX32 with the thread's ids as extras. Removing a favourite is
 * checked against the server's fav rows for both users, so a delete that touched another user's
 * rows would fail.
 */
package com.netease.gameforums.social;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.ForumMyCollectActivityX32;
import com.netease.gameforums.ui.activity.ForumMyPostsActivityX32;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My posts (my threads, my replies, local search) and my favourites. */
@RunWith(RobolectricTestRunner.class)
public class MyPostsX32Test extends SocialTestSupport {

    /**
     * Reads the text of the view with the given id in one row of a list.
     */
    private static String subject(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Each pager page and the search result container reuse the forum_content_list id, so the
     * lookup is scoped to the view passed in rather than to the whole activity.
     */
    private static ListView list(View view) {
        return ((PullToRefreshListView) view.findViewById(R.id.forum_content_list)).getRefreshableView();
    }


    @Test
    public void myThreadsMyRepliesAndSearchingThem() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        ForumMyPostsActivityX32 activity = open(ForumMyPostsActivityX32.class, new Intent()
                .putExtra("avatar_uc", "").putExtra("username", "alice"));
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.vp_content);
        // Pager child 0 holds the threads and child 1 the replies; both are built up front, so the
        // replies list exists before its tab is chosen.
        ListView threads = list(pager.getChildAt(0)), replies = list(pager.getChildAt(1));
        // One header row plus alice's three threads, listed with the first subject at row 1 and
        // the recruitment thread at row 3.
        waitRows(threads, 1 + 3);
        assertEquals("内部测试帖", subject(threads, 1, R.id.tv_post_subject));
        assertEquals("舰长招募帖", subject(threads, 3, R.id.tv_post_subject));
        assertEquals("22", subject(threads, 3, R.id.tv_forum_comment_num));
        click(threads, 3);
        Intent thread = nextStarted();
        assertEquals(ForumThreadDetailActivityX32.class.getName(), thread.getComponent().getClassName());
        // The recruitment thread is tid 1001 in fid 2; both go out as int extras.
        assertEquals(1001, thread.getIntExtra("tid", 0));
        assertEquals(2, thread.getIntExtra("fid", 0));

        // Choosing the replies tab loads the replies page, one reply plus its header.
        activity.findViewById(R.id.rlayout_forum_my_posts_replies).performClick();
        waitRows(replies, 1 + 1);
        assertEquals("原帖：舰队编成心得", subject(replies, 1, R.id.tv_post_reply));

        // Goes back to the threads tab before opening search with the title bar's second right
        // button.
        activity.findViewById(R.id.rlayout_forum_my_posts_sended).performClick();
        activity.findViewById(R.id.titlebar_right_2).performClick();
        EditText key = (EditText) activity.findViewById(R.id.cet_forum_my_post_search);
        // The results are read without waiting, because the search filters the threads already
        // loaded as the key changes. One match plus the header.
        key.setText("舰长");
        ListView found = list(activity.findViewById(R.id.my_post_list3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_post_list3).getVisibility());
        assertEquals(1 + 1, found.getAdapter().getCount());
        assertEquals("舰长招募帖", subject(found, 1, R.id.tv_post_subject));
        // A key that matches no thread shows the nothing-found hint.
        key.setText("yuejie");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_forum_search_nothing_hint).getVisibility());
        // Back leaves search mode and shows the normal content again.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llayout_forum_my_post_content).getVisibility());
    }

    @Test
    public void myFavouritesOpenAndAreRemoved() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // Favourites thread 1002 through the server API first, so the screen has one row to load.
        assertEquals("favorite_do_success", call(ALICE, "favthread&id=1002&formhash=" + formhash(ALICE), null)
                .getJSONObject("Message").getString("messageval"));
        ForumMyCollectActivityX32 activity = open(ForumMyCollectActivityX32.class, new Intent());
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_forum_my_collect_list)).getRefreshableView();
        waitRows(list, 1 + 1);
        assertEquals("舰队编成心得", subject(list, 1, R.id.tv_post_subject));
        assertEquals("bob", subject(list, 1, R.id.tv_post_author));
        click(list, 1);
        assertEquals(1002, nextStarted().getIntExtra("tid", 0));

        // Long press and confirm removes the favourite, leaving only the header row. The server
        // then holds no fav rows for uid 1 but keeps the one for uid 2.
        longClick(list, 1);
        clickInDialog("确定");
        waitRows(list, 1);
        assertEquals(0, count("fav", "uid", "1"));
        assertEquals("bob's own favourite stays", 1, count("fav", "uid", "2"));
    }
}
