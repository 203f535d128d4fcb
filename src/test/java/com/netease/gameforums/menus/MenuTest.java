/*
 * Tests the home's left menu and the full game list, with MenusTestSupport's helpers for dialog
 * clicks, row clicks and toasts. Recent games are seeded as a semicolon list under
 * forum_special_lately_visit_games. The current game 101 is shown first, ahead of the stored ids.
 * Switching moves the picked game to the front, rewrites that list and sets forum_game_id; a long
 * press can delete any slot except the first. The more-forums screen returns the picked id as its
 * result code, which the home then switches to. The game list filters by kind, refuses back until
 * a pick, and stores the pick as select_game_id.
 */
package com.netease.gameforums.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.MainForumActivity;
import com.netease.gameforums.ui.activity.FeedbackActivity;
import com.netease.gameforums.ui.activity.ForumMoreActivity;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.ui.activity.SelectGameActivity;
import com.netease.gameforums.ui.activity.ServiceActivity;
import com.netease.gameforums.ui.activity.SettingActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The home's left menu: recent games and switching, its entries, the more-forums list; the full game list. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends MenusTestSupport {

    private MainForumActivity home(String recent) throws Exception {
        initApp(101);
        // Game 102's config is fetched too, since the switch test moves to that game.
        CMSHelper.doGetGameConfig(102, mContext);
        // The recent list is written before the home starts, so the menu shows these slots from
        // the start.
        AppDataHelper.getInstance(mContext).putString("forum_special_lately_visit_games", recent);
        final MainForumActivity home = start(MainForumActivity.class, new Intent());
        waitFor(() -> findText(home.getWindow().getDecorView(), "综合讨论") != null);
        // The click on the user area happens before every test's use of the menu views.
        home.findViewById(R.id.rlayout_user).performClick();
        return home;
    }

    private static String slot(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void recentGamesSwitchTheHomeAndOneCanBeDeleted() throws Exception {
        final MainForumActivity home = home("102;103;");
        assertEquals("星河远征", slot(home, R.id.tv_late_forum1));
        assertEquals("龙吟古道", slot(home, R.id.tv_late_forum2));
        assertEquals("云端小镇", slot(home, R.id.tv_late_forum3));

        home.findViewById(R.id.rlayout_late_forum2).performClick();
        // Picking the second slot, 102, reloads the home with that game's forums, shown by 新手交流
        // and the title.
        waitFor(() -> findText(home.getWindow().getDecorView(), "新手交流") != null);
        assertEquals("龙吟古道", ((TextView) home.findViewById(R.id.tv_title)).getText().toString());
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        assertEquals(102, helper.getInt("forum_game_id", -1));
        // The picked id moves to the front and the previous game 101 stays second, so "102;103;"
        // becomes "102;101;103;".
        assertEquals("102;101;103;", helper.getString("forum_special_lately_visit_games", null));
        assertEquals("龙吟古道", slot(home, R.id.tv_late_forum1));
        assertEquals("星河远征", slot(home, R.id.tv_late_forum2));

        // A long press on the third slot offers to delete it; it explodes and the slot empties.
        home.findViewById(R.id.rlayout_late_forum3).performLongClick();
        clickInDialog("删除最近访问的游戏");
        assertEquals("102;101;", helper.getString("forum_special_lately_visit_games", null));
        waitFor(() -> findText(home.getWindow().getDecorView(), "云端小镇") == null);
        // The first slot, the current game, cannot be deleted.
        home.findViewById(R.id.rlayout_late_forum1).performLongClick();
        // No dialog showing after this long press means the first slot offered no delete.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        MainForumActivity home = home("101;");
        // Each entry pairs a view id in the left menu with the activity its click must start,
        // checked against the next started intent.
        Object[][] entries = {
                {R.id.iv_avatar, LoginActivity.class},
                {R.id.rlayout_service, ServiceActivity.class},
                {R.id.rlayout_notice, MyMessageActivity.class},
                {R.id.rlayout_setting, SettingActivity.class},
                {R.id.rlayout_feed_back, FeedbackActivity.class}};
        // The entries are looked up in the left menu fragment's view rather than the activity.
        android.view.View menu = home.getSupportFragmentManager().findFragmentById(R.id.id_left_menu).getView();
        for (Object[] entry : entries) {
            menu.findViewById((Integer) entry[0]).performClick();
            assertEquals(((Class<?>) entry[1]).getName(), nextStarted().getComponent().getClassName());
        }
        // With no newer version on the server, the update entry says so.
        menu.findViewById(R.id.rlayout_check_update).performClick();
        assertEquals("当前已是最新版本", toast());
    }

    @Test
    public void theMoreForumsListSwitchesToThePickedGame() throws Exception {
        final MainForumActivity home = home("101;");
        home.findViewById(R.id.rlayout_more_forum).performClick();
        // The more-forums screen is started for a result, so the request is taken from the shadow
        // to be delivered back by hand below.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ForumMoreActivity.class.getName(), request.intent.getComponent().getClassName());

        ForumMoreActivity more = start(ForumMoreActivity.class, request.intent);
        clickRow((ListView) more.findViewById(R.id.slv_forum_search_game).findViewById(R.id.country_lvcountry), "云端小镇");
        assertTrue(more.isFinishing());
        // The picked game's id, 103, comes back as the result code itself.
        assertEquals(103, shadowOf(more).getResultCode());

        // Only this delivery of the result makes the home switch, storing 103 and reloading.
        shadowOf(home).receiveResult(request.intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        waitFor(() -> AppDataHelper.getInstance(mContext).getInt("forum_game_id", -1) == 103);
        // Either the new game's forum text or its title counts as the switch having happened; the
        // title is then checked on its own.
        waitFor(() -> findText(home.getWindow().getDecorView(), "春季集市") != null
                || "云端小镇".equals(((TextView) home.findViewById(R.id.tv_title)).getText().toString()));
        assertEquals("云端小镇", ((TextView) home.findViewById(R.id.tv_title)).getText().toString());
        // The picked game moves to the front ahead of 101, giving "103;101;".
        assertEquals("103;101;", AppDataHelper.getInstance(mContext).getString("forum_special_lately_visit_games", null));
    }

    @Test
    public void theGameListFiltersByKindAndAPickIsKept() throws Exception {
        // With -1 no game is chosen, so the list shows all 3 games and insists on a pick.
        initApp(-1);
        SelectGameActivity list = start(SelectGameActivity.class, new Intent());
        ListView rows = (ListView) list.findViewById(R.id.country_lvcountry);
        assertEquals(3, rows.getCount());
        // Back is refused until a game is picked.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals("请先选择一个游戏", toast());

        list.findViewById(R.id.mobile_game_button).performClick();
        // Two of the 3 games are mobile games, and 龙吟古道 is not the first of them; one game is a
        // terminal game.
        assertEquals(2, rows.getCount());
        assertNull(findText(row(rows, 0), "龙吟古道"));
        list.findViewById(R.id.terminal_game_button).performClick();
        assertEquals(1, rows.getCount());
        list.findViewById(R.id.all_game_button).performClick();
        assertEquals(3, rows.getCount());
        // The A-Z index holds the first letters of the games, in order.
        assertEquals("[L, X, Y]", ((com.netease.gameforums.ui.widget.SideBar) list.findViewById(R.id.sidrbar)).mLetterStrings.toString());

        // Picking a row finishes the list and stores that game's id, 102 for 龙吟古道, under
        // select_game_id.
        clickRow(rows, "龙吟古道");
        waitFor(list::isFinishing);
        assertEquals(102, AppDataHelper.getInstance(mContext).getInt("select_game_id", -1));
    }
}
