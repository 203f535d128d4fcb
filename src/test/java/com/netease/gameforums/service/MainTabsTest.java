/*
 * Tests the tabbed home screens. The first test removes the "game_infos" meta-data from the
 * package manager's record of StartActivity, follows start, guide and home in turn, and checks
 * that the guide shows only once per version. The other tests start MainActivity with prepared
 * preferences and switch tabs by tag on its FragmentTabHost. They check what each tab shows, where
 * the DATA extra leads, the double Back exit while a download runs, and that
 * MainMineCraftActivity's title follows its tab.
 */
package com.netease.gameforums.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.DownloadService;
import com.netease.gameforums.app.GuideActivity;
import com.netease.gameforums.app.MainActivity;
import com.netease.gameforums.app.MainMineCraftActivity;
import com.netease.gameforums.app.StartActivity;
import com.netease.gameforums.menus.MenusTestSupport;
import com.netease.gameforums.ui.activity.MyGmProfileActivity;
import com.netease.gameforums.ui.activity.ForumActivityX32;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.ui.activity.SelectGameActivity;
import com.netease.gameforums.ui.widget.FragmentTabHost;
import com.netease.gameforums.util.AppDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tabbed home: reached when the manifest names no game, its tabs, the service tab's unread dot, the data extra, Back. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends MenusTestSupport {

    @Test
    public void aStartWithNoGameNamedShowsTheGuideOnceThenTheTabbedHome() throws Exception {
        PackageManager pm = mContext.getPackageManager();
        // The meta-data is copied into a new Bundle before the key is removed, and the changed
        // ActivityInfo is registered with the shadow package manager so that StartActivity reads
        // it.
        ActivityInfo info = pm.getActivityInfo(new ComponentName(mContext, StartActivity.class), PackageManager.GET_META_DATA);
        info.metaData = new Bundle(info.metaData);
        info.metaData.remove("game_infos");
        shadowOf(pm).addOrUpdateActivity(info);

        // With no game_infos meta-data, this first start leads to GuideActivity.
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent guide = nextStarted();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        start(GuideActivity.class, guide).findViewById(R.id.btn_guide_enter).performClick();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Entering from the guide stores "1.0.0" as the shown version; the next start then skips
        // the guide.
        assertEquals("1.0.0", AppDataHelper.getInstance(mContext).getString("guidance_shown_version", null));
        MainActivity home = start(MainActivity.class, main);
        for (int tab : new int[]{R.string.tab_news, R.string.tab_forum, R.string.tab_discover, R.string.tab_service, R.string.tab_me}) {
            shows(home, mContext.getString(tab));
        }
        // The forum tab is the one selected at first.
        assertEquals(mContext.getString(R.string.tab_forum), ((FragmentTabHost) home.findViewById(R.id.main_tabhost)).getCurrentTabTag());

        // The guide is shown once per version: the next start goes to the home.
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theForumTabShowsTheGameChosenUnderDiscover() throws Exception {
        initApp(-1);
        final MainActivity home = start(MainActivity.class, new Intent());
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(R.id.main_tabhost);
        tabs.setCurrentTabByTag(mContext.getString(R.string.tab_discover));
        SelectGameActivity list = start(SelectGameActivity.class, new Intent());
        // Choosing a game finishes the list, and the forum tab then loads that game's sections.
        clickRow((ListView) list.findViewById(R.id.country_lvcountry), "星河远征");
        waitFor(list::isFinishing);
        tabs.setCurrentTabByTag(mContext.getString(R.string.tab_forum));
        waitFor(() -> findText(home.getWindow().getDecorView(), "综合讨论") != null);
        android.view.View cell = findText(home.getWindow().getDecorView(), "综合讨论");
        GridView grid = (GridView) home.findViewById(R.id.gv_sections);
        // Clicking the section cell opens ForumActivityX32 with fid 2.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        Intent forum = nextStarted();
        assertEquals(ForumActivityX32.class.getName(), forum.getComponent().getClassName());
        assertEquals(2, forum.getIntExtra("fid", 0));
        // a new start keeps the choice
        final MainActivity again = start(MainActivity.class, new Intent());
        waitFor(() -> findText(again.getWindow().getDecorView(), "综合讨论") != null);
        // A new MainActivity shows the same sections, and the stored select_game_id is 101.
        assertEquals(101, AppDataHelper.getInstance(mContext).getInt("select_game_id", -1));
    }

    @Test
    public void theServiceTabShowsTheGmUnreadDotWhenShownAgain() throws Exception {
        initApp(101);
        signIn("alice@163.com");
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        // The VIP value is written directly, so no VIP check runs, and the service tab shows the
        // GM row without the dot.
        helper.putString("account_gameid_isvip", "alice@163.com,101,true,kf1001");
        final MainActivity home = start(MainActivity.class, new Intent());
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(R.id.main_tabhost);
        tabs.setCurrentTabByTag(mContext.getString(R.string.tab_service));
        waitFor(() -> findText(home.getWindow().getDecorView(), "我的专属客服") != null);
        assertEquals(null, findText(home.getWindow().getDecorView(), "●"));

        // Setting the unread flag alone does not update the shown tab; switching away and back
        // makes the dot appear.
        helper.putString("have_message_from_manager2", "101,kf1001,true");
        tabs.setCurrentTabByTag(mContext.getString(R.string.tab_me));
        tabs.setCurrentTabByTag(mContext.getString(R.string.tab_service));
        waitFor(() -> findText(home.getWindow().getDecorView(), "●") != null);
    }

    @Test
    public void theDataExtraOpensTheMessagesOrTheGm() throws Exception {
        initApp(101);
        // The DATA extra names a screen, and each start forwards to the named activity.
        start(MainActivity.class, new Intent().putExtra(MainActivity.DATA, "MyMessageActivity"));
        assertEquals(MyMessageActivity.class.getName(), nextStarted().getComponent().getClassName());
        start(MainActivity.class, new Intent().putExtra(MainActivity.DATA, "MyGmProfileActivity"));
        assertEquals(MyGmProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backTwiceLeavesAndADownloadKeepsTheProcess() throws Exception {
        initApp(101);
        MainActivity home = start(MainActivity.class, new Intent());
        // A download is started before Back. The first Back only shows a toast and keeps the home
        // open; the second finishes it.
        DownloadService.downloadApk("http://api.forum.example/negs/update/apk", 7, "游戏论坛", mContext.getPackageName(), "back-test");
        home.onBackPressed();
        assertEquals("再按一次退出游戏论坛", toast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // The service built after the home has finished must still see the download through to
        // isDone.
        Robolectric.buildService(DownloadService.class).create();
        waitFor(DownloadService::isDone);
    }

    @Test
    public void theOtherTabbedHomeSwitchesTabsUnderItsTitle() throws Exception {
        initApp(101);
        MainMineCraftActivity home = start(MainMineCraftActivity.class, new Intent());
        TextView title = (TextView) home.findViewById(R.id.titlebar_title);
        assertEquals(mContext.getString(R.string.minecraft_tab_source), title.getText().toString());
        ((FragmentTabHost) home.findViewById(R.id.main_tabhost)).setCurrentTabByTag(mContext.getString(R.string.minecraft_tab_video));
        // Runs the main looper's queued work before the title is read.
        idle();
        assertEquals(mContext.getString(R.string.minecraft_tab_video), title.getText().toString());
    }
}
