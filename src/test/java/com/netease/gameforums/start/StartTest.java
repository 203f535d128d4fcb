/*
 * Walks the launch path one screen at a time: StartActivity is started, the intent it launches is
 * read with nextStarted, and that screen is then started by hand with the same intent. The
 * manifest's game_infos meta-data, rewritten by gameInfos, decides between the forum picker
 * (app_type 2) and the home directly (app_type 1). Further tests check how game ids met across
 * launches are recorded, that pulling the home down reloads the game config the server holds, and
 * which forum screen each game's gate opens.
 */
package com.netease.gameforums.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.R;
import com.netease.gameforums.app.MainForumActivity;
import com.netease.gameforums.app.SelectForumActivity;
import com.netease.gameforums.app.StartActivity;
import com.netease.gameforums.ui.activity.ForumActivity;
import com.netease.gameforums.ui.activity.ForumActivityX32_1;
import com.netease.gameforums.ui.activity.ForumInWebActivity;
import com.netease.gameforums.util.AppDataHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: splash with init and CMS loads, the forum picker, the chosen game's home and its way into the forum. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void severalGamesAppStartsOnThePickerAndAPickedGameOpensItsHome() throws Exception {
        // With the manifest as shipped, several games are known, so the start leads to the picker
        // with app_type 2 and records a successful first init.
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = nextStarted();
        assertEquals(SelectForumActivity.class.getName(), next.getComponent().getClassName());
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        assertEquals(2, helper.getInt("app_type", -1));
        assertTrue(helper.getBoolean("first_init_success", false));

        final Activity picker = start(SelectForumActivity.class, next);
        waitFor(() -> findText(picker.getWindow().getDecorView(), "龙吟古道") != null);
        // The second icon selects game 102.
        tap(picker.findViewById(R.id.riv_icon2));
        next = nextStarted();
        assertEquals(MainForumActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, helper.getInt("forum_game_id", -1));

        // The home of the picked game shows the sections of its forum, as the stand-in serves them.
        final Activity home = start(MainForumActivity.class, next);
        waitFor(() -> findText(home.getWindow().getDecorView(), "新手交流") != null);
        shows(home, "龙吟古道");
    }

    /** The manifest's game information, as an app built for other games carries it. */
    private void gameInfos(String value) throws Exception {
        // The meta-data is copied into a new Bundle before the change and then registered again
        // with addOrUpdateActivity, so StartActivity reads the new value from the package manager.
        PackageManager pm = mContext.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(mContext, StartActivity.class),
                PackageManager.GET_META_DATA);
        info.metaData = new Bundle(info.metaData);
        info.metaData.putString("game_infos", value);
        shadowOf(pm).addOrUpdateActivity(info);
    }

    @Test
    public void singleGameAppGoesStraightToTheHome() throws Exception {
        // A single game entry: the start skips the picker and stores app_type 1.
        gameInfos("101_星河远征_gf");

        start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = nextStarted();
        assertEquals(MainForumActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, AppDataHelper.getInstance(mContext).getInt("app_type", -1));
        final Activity home = start(MainForumActivity.class, next);
        waitFor(() -> findText(home.getWindow().getDecorView(), "综合讨论") != null);
    }

    /** A game whose id is part of a recorded one's is added and selected; a manifest without an id adds none. */
    @Test
    public void theGameIdsMetAcrossLaunchesAreRecordedWhole() throws Exception {
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        // "1101" contains "101", yet 101 is still appended with a "-" separator, giving
        // "1101-101": ids are compared whole, not as substrings; app_type ends at 2 and 101 is
        // selected.
        helper.putString("forum_game_ids_in_apks", "1101");
        gameInfos("101_星河远征_gf");
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        nextStarted();
        assertEquals("1101-101", helper.getString("forum_game_ids_in_apks", null));
        assertEquals(2, helper.getInt("app_type", -1));
        assertEquals(101, helper.getInt("select_game_id", -1));

        // A value with no numeric id leaves the recorded list as it was.
        gameInfos("gf");
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        nextStarted();
        assertEquals("1101-101", helper.getString("forum_game_ids_in_apks", null));
    }

    @Test
    public void pullingTheHomeDownFetchesTheGameConfigAgain() throws Exception {
        initApp(101);
        final Activity home = start(MainForumActivity.class, new Intent());
        // This banner is already in the config, so the home has finished its first load before the
        // new row is added.
        waitFor(() -> findText(home.getWindow().getDecorView(), "深空回响版本上线") != null);

        // Added after the first load, so the new banner can only appear if the pull fetches the
        // config again.
        Map<String, String> banner = new LinkedHashMap<String, String>();
        banner.put("game_id", "101");
        banner.put("id", "1019");
        banner.put("parent_id", "1001");
        banner.put("priority", "0");
        banner.put("template", "链接");
        banner.put("name", "周年庆典开幕");
        banner.put("link", "http://page.forum.example/act/101/anniversary.html");
        banner.put("img", "http://img.forum.example/img/banner1019-720x300.png");
        mServer.data.add("config", banner);

        // Touches down at y 100, moves to 160 and then 700, and lifts there, a drag long enough to
        // trigger a refresh.
        pullDown(home.findViewById(R.id.ptrsv_container));
        waitFor(() -> findText(home.getWindow().getDecorView(), "周年庆典开幕") != null);
    }

    @Test
    public void enterForumOpensTheScreenOfTheGamesForumKind() throws Exception {
        // The three games lead to three different forum screens: the X3.2 one for 101, the plain
        // forum for 102 and the web view for 103.
        assertEquals(ForumActivityX32_1.class.getName(), enterForum(101));
        assertEquals(ForumActivity.class.getName(), enterForum(102));
        assertEquals(ForumInWebActivity.class.getName(), enterForum(103));
    }

    private String enterForum(int gameId) throws Exception {
        // Sets up the app afresh for each game before starting its home.
        initApp(gameId);
        final Activity home = start(MainForumActivity.class, new Intent());
        // The gate button exists only once the home has built its view, so it is waited for before
        // the click.
        waitFor(() -> home.findViewById(R.id.btn_gate_to_forum) != null);
        home.findViewById(R.id.btn_gate_to_forum).performClick();
        return nextStarted().getComponent().getClassName();
    }
}
