/*
 * Drives the CC video screens against the data in mServer: the video home with its banner, tag
 * filter, paged list and three sort orders; the search screen, whose key history is stored as a
 * semicolon-joined string of at most five keys, newest first; the play screen with its
 * mobile-network prompt, share dialog, full screen and in-place recommendations; and the
 * full-screen player handing its position back. Each test starts the activity with the extras it
 * reads. It then waits on visible text or adapter counts before asserting, because the views fill
 * in only after their loads complete.
 */
package com.netease.gameforums.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.R;
import com.netease.gameforums.app.MainForumActivity;
import com.netease.gameforums.model.CcVideoItem;
import com.netease.gameforums.ui.activity.CCVideoActivity;
import com.netease.gameforums.ui.activity.CcVideoPlayActivity;
import com.netease.gameforums.ui.activity.CcVideoSearchActivity;
import com.netease.gameforums.ui.activity.VideoFullScreenActivity;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.ListViewInScrollView;
import com.netease.gameforums.ui.widget.ShareDialog;
import com.netease.gameforums.ui.widget.VideoPlayerForList;
import com.netease.gameforums.util.AppDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** CC videos: the video home (banner, tags, list, sort, more), the search with its history, playing, full screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CcVideoTest extends AppTestSupport {

    /**
     * Waits until some view in the activity's window shows the given text; tests use this as the
     * sign that a load has finished before they read adapters or click.
     */
    private void waitShows(final Activity a, final String text) throws Exception {
        waitFor(() -> findText(a.getWindow().getDecorView(), text) != null);
    }

    /** Types the key, presses search (the key press gives two editor events) and waits for the answer. */
    private void search(final Activity a, EditText key, String k) throws Exception {
        key.setText(k);
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The second call must not start a second search or store the key twice, or the history
        // strings asserted in the search test would hold a duplicate.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Returns once the loading text has left the window, so results or history are settled
        // before the caller asserts.
        waitFor(() -> findText(a.getWindow().getDecorView(), a.getString(R.string.loading)) == null);
    }

    /**
     * Only valid for rows that hold a CcVideoItem; in the search list these start at index 2,
     * after the list's header and the "相关视频" row.
     */
    private static String title(ListAdapter list, int i) {
        return ((CcVideoItem) list.getItem(i)).title;
    }

    @Test
    public void theVideoHomeShowsBannerTagsAndListsSortsLoadsMoreAndOpensAVideo() throws Exception {
        // Game 101 is the game whose video titles and record ids the assertions below expect.
        initApp(101);
        MainForumActivity home = start(MainForumActivity.class, new Intent(mContext, MainForumActivity.class));
        waitShows(home, "视频");
        tap(shows(home, "视频"));
        // Tapping the entry only records a started intent; the video home is then started from
        // that intent, so it gets the extras the home screen put in.
        final CCVideoActivity a = start(CCVideoActivity.class, nextStarted());
        waitShows(a, "星海激战：十连胜集锦");
        shows(a, "本周最佳集锦"); // the banner
        shows(a, "舰队对决");
        final ListAdapter list = ((ListViewInScrollView) a.findViewById(R.id.lv_video_list)).getAdapter();
        // The first page holds 10 videos; after a pull-up the count reaches 12, so the second page
        // was appended to the first rather than replacing it.
        assertEquals(10, list.getCount());
        a.onPullUpToRefresh(null);
        waitFor(() -> list.getCount() == 12);

        a.findViewById(R.id.titlebar_right_4).performClick(); // the sort menu
        a.findViewById(R.id.llayout_sort_watch_most).performClick();
        // Each sort reloads from the first page, so the count drops from 12 back to 10; checking
        // the first title as well keeps a stale list from passing.
        waitFor(() -> list.getCount() == 10 && "本周最佳操作TOP5".equals(title(list, 0)));
        assertEquals("星海激战：十连胜集锦", title(list, 1));
        a.findViewById(R.id.titlebar_right_4).performClick();
        a.findViewById(R.id.llayout_sort_latest).performClick();
        waitFor(() -> "舰队对决：驱逐舰对航母".equals(title(list, 0)));
        assertEquals("星海激战：十连胜集锦", title(list, 1));
        a.findViewById(R.id.titlebar_right_4).performClick();
        a.findViewById(R.id.llayout_sort_hot).performClick();
        waitFor(() -> "联盟赛决赛全程回放".equals(title(list, 1)));

        tap(shows(a, "新手教学"));
        // Tapping the 新手教学 tag narrows the list to that tag's 4 videos.
        waitFor(() -> list.getCount() == 4);
        android.widget.ListView videos = a.findViewById(R.id.lv_video_list);
        // The row is found by title, not by a fixed position, so the click does not depend on the
        // order the tag's videos come in.
        for (int i = 0; i < list.getCount(); i++) {
            if ("资源采集的正确姿势".equals(title(list, i))) {
                videos.performItemClick(null, i, 0);
            }
        }
        // The clicked row starts the play screen with that video's record id.
        assertEquals("70005", nextStarted().getStringExtra("record_id"));
        tap(a.findViewById(R.id.banner));
        Intent banner = nextStarted();
        // The banner opens its own record and passes client_type 2 along with it.
        assertEquals("70003", banner.getStringExtra("record_id"));
        assertEquals(2, banner.getIntExtra("client_type", 0));
    }

    /** The search screen with the finger in its key field. */
    private CcVideoSearchActivity openSearch() {
        initApp(101);
        // Starts the search screen directly with game_type 1 and client_type 2 instead of going
        // through the video home.
        CcVideoSearchActivity a = start(CcVideoSearchActivity.class,
                new Intent(mContext, CcVideoSearchActivity.class).putExtra("game_type", 1).putExtra("client_type", 2));
        EditText key = a.findViewById(R.id.et_forum_search);
        key.requestFocus(); // Robolectric's activity reports focus only when told
        shadowOf(a).setCurrentFocus(key);
        return a;
    }

    @Test
    public void theSearchPagesItsResultsAndKeepsTheLastFiveKeys() throws Exception {
        final CcVideoSearchActivity a = openSearch();
        final EditText key = a.findViewById(R.id.et_forum_search);
        // Six searches into a five-key history: the oldest key, 集锦, falls off and the newest, 星,
        // comes first.
        for (String k : new String[]{"集锦", "舰长", "对决", "补给", "舰队", "星"}) {
            search(a, key, k);
        }
        assertEquals("星;舰队;补给;对决;舰长;",
                AppDataHelper.getInstance(mContext).getString("forum_ccvideo_search_history", null));
        search(a, key, "补给"); // again: moves to the front
        assertEquals("补给;星;舰队;对决;舰长;",
                AppDataHelper.getInstance(mContext).getString("forum_ccvideo_search_history", null));
        waitShows(a, "补给线布置详解");

        search(a, key, "星"); // all 12 have 星 in their title or uploader
        final ListAdapter results = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                a.findViewById(R.id.lv_forum_search_post)).getRefreshableView().getAdapter();
        assertEquals(1 + 1 + 10, results.getCount()); // the list's header, "相关视频", a page of 10
        a.onPullUpToRefresh(null);
        waitFor(() -> results.getCount() == 1 + 1 + 12 + 1); // and the "全部视频" end row

        key.setText(""); // the history again: a key searches again, the last row clears it
        android.widget.ListView history = a.findViewById(R.id.lv_forum_search_history);
        waitShows(a, "舰长");
        // After searching 星 the stored order is 星;补给;舰队;对决;舰长;, so position 2 is 舰队; searching it
        // again moves it to the front, giving the string asserted below.
        history.performItemClick(null, 2, 0);
        waitFor(() -> findText(a.getWindow().getDecorView(), a.getString(R.string.loading)) == null);
        assertEquals("舰队;星;补给;对决;舰长;",
                AppDataHelper.getInstance(mContext).getString("forum_ccvideo_search_history", null));
        key.setText("");
        // With five keys at positions 0 to 4, position 5 is the clear row; it asks in a
        // DialogNormal, and after the right button confirms, reading the key gives null.
        history.performItemClick(null, 5, 0);
        ((DialogNormal) ShadowDialog.getLatestDialog()).mRightButton.performClick();
        assertEquals(null, AppDataHelper.getInstance(mContext).getString("forum_ccvideo_search_history", null));
    }

    @Test
    public void eachPressOfTheKeyboardsSearchKeySearches() throws Exception {
        final CcVideoSearchActivity a = openSearch();
        final EditText key = a.findViewById(R.id.et_forum_search);
        key.setText("补给");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // a soft keyboard's press: one call, no key event
        waitShows(a, "补给线布置详解");
        key.setText("翻盘");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> findText(a.getWindow().getDecorView(), a.getString(R.string.loading)) == null);
        ListAdapter results = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                a.findViewById(R.id.lv_forum_search_post)).getRefreshableView().getAdapter();
        assertEquals("极限残血翻盘", title(results, 2)); // after the list's header and "相关视频"
    }

    @Test
    public void aVideoPlaysWithItsRecommendationsSharesAndGoesFullScreen() throws Exception {
        initApp(101);
        // The play screen reads record_id, game_type and client_type from its extras; record 70003
        // is the one the banner opened above.
        final CcVideoPlayActivity a = start(CcVideoPlayActivity.class, new Intent(mContext, CcVideoPlayActivity.class)
                .putExtra("record_id", "70003").putExtra("game_type", 1).putExtra("client_type", 2));
        waitShows(a, "星河小助手");
        shows(a, "播放：3.0万");
        final VideoPlayerForList player = a.findViewById(R.id.widget_video_player);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogNormal); // on a mobile network: paused, asked
        assertFalse(player.isPlaying());
        ((DialogNormal) ShadowDialog.getLatestDialog()).mLeftButton.performClick(); // 继续观看
        assertTrue(player.isPlaying());
        // The player has the record's flv URL once the prompt is accepted.
        assertEquals("http://video.example/file/70003.flv?source=8", player.getVideoUrl());
        // A single ccplay row for record 70003 shows the play was counted once, despite the pause
        // and resume around the prompt.
        assertEquals(1, mServer.data.rows("ccplay", "recordid", "70003").size());

        player.findViewById(R.id.titlebar_right_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        // Opening the share dialog pauses playback.
        assertFalse(player.isPlaying());

        player.findViewById(R.id.iv_full_screen).performClick();
        // Full screen is a change of this activity's requested orientation, to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        a.onBackPressed(); // leaves full screen only
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.isFinishing());

        tap(shows(a, "极限残血翻盘")); // a recommended video plays in place
        waitShows(a, "星舰老K");
        waitFor(player::isPlaying);
        // The recommended video replaces the URL in the same player.
        assertEquals("http://video.example/file/70007.flv?source=8", player.getVideoUrl());
        a.onBackPressed();
        // Out of full screen, back finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void theFullScreenPlayerGoesOnFromThePositionGivenAndReturnsWhereItIs() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is set before the activity starts so the player has no mobile-data prompt to
        // stop at.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)); // on WiFi: no question
        // The player takes its URL and a long start position, here 5000, from the extras under
        // key_of_url and key_of_position.
        final VideoFullScreenActivity a = start(VideoFullScreenActivity.class, new Intent(mContext, VideoFullScreenActivity.class)
                .putExtra("key_of_url", "http://video.example/file/70001.flv?source=8").putExtra("key_of_position", 5000L));
        final VideoPlayerForList player = a.findViewById(R.id.video_player);
        // A position of at least 5000 while playing shows playback resumed from the given
        // position, not from zero.
        waitFor(() -> player.isPlaying() && player.getCurrentPositon() >= 5000);
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Back finishes with RESULT_OK and returns the current position under the same key it came
        // in on, so it is at least the 5000 it started from.
        assertTrue(shadowOf(a).getResultIntent().getLongExtra("key_of_position", 0) >= 5000);
    }
}
