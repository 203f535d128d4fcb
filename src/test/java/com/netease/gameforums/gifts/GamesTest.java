/*
 * Checks the game screens against the app's data for game 101. The first test covers the game
 * menu, whose entries each start a named activity; its forum entry loads the game's forum page
 * into a web view. The second covers the recommended games list: a game that the package manager
 * reports installed shows a start button and launches its package. The other games offer a free
 * download that writes a 64 KiB APK, named by package, into the download directory. The test also
 * follows the list's banner and a row into the game detail screen and checks its size, description
 * and screenshot URL.
 */
package com.netease.gameforums.gifts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.R;
import com.netease.gameforums.app.DownloadService;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.ui.activity.GameDetailActivity;
import com.netease.gameforums.ui.activity.GameForumActivity;
import com.netease.gameforums.ui.activity.GameGiftBagActivity;
import com.netease.gameforums.ui.activity.GameGuidanceActivity;
import com.netease.gameforums.ui.activity.GameMenuActivity;
import com.netease.gameforums.ui.activity.GameNewsActivity;
import com.netease.gameforums.ui.activity.GameRecommendActivity;
import com.netease.gameforums.ui.activity.WebAppActivity;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.util.FileUtils;

import host.Services;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The game menu, the recommended games, a game's detail, downloading its APK or starting it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class GamesTest extends AppTestSupport {

    /**
     * Waits until some view in the window shows the text, the sign that the list or menu has
     * loaded.
     */
    private void waitShows(final Activity a, final String text) throws Exception {
        waitFor(() -> findText(a.getWindow().getDecorView(), text) != null);
    }

    /**
     * Taps the visible entry and returns the class name of the activity that tap asked to start,
     * so an entry is checked without running its screen.
     */
    private String opens(Activity a, String entry) throws Exception {
        tap(shows(a, entry));
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void theGameMenuOpensEachOfItsEntries() throws Exception {
        initApp(101);
        // The menu gets its game object from the application's game array, looked up by the same
        // id, 101, given to initApp.
        GameMenuActivity menu = start(GameMenuActivity.class, new Intent(mContext, GameMenuActivity.class)
                .putExtra("game_item", ((GameServiceApplication) mContext).getGameSparseArray().get(101)));
        waitShows(menu, "官网");
        shows(menu, "星河远征");
        assertEquals(GameNewsActivity.class.getName(), opens(menu, "新闻"));
        assertEquals(GameGiftBagActivity.class.getName(), opens(menu, "礼包"));
        assertEquals(GameGuidanceActivity.class.getName(), opens(menu, "攻略"));
        assertEquals(WebAppActivity.class.getName(), opens(menu, "官网"));
        tap(shows(menu, "论坛"));
        // Only the forum entry is started, because its check needs the web view's last loaded URL.
        GameForumActivity forum = start(GameForumActivity.class, nextStarted());
        shows(forum, "论坛");
        assertEquals("http://page.forum.example/forum/101/index.html",
                shadowOf(((GSWebView) forum.findViewById(R.id.forum_webview)).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void recommendedGamesOpenTheirDetailDownloadTheApkAndStartAnInstalledGame() throws Exception {
        initApp(101);
        // External storage is marked mounted so that the download directory can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo installed = new ResolveInfo(); // 云端小镇 is on the phone
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "com.example.yunduan";
        installed.activityInfo.name = "com.example.yunduan.Main";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(launcher, installed);
        // The package is registered both for the generic launcher intent and for the launcher
        // intent limited to its package, so the list can find it installed and resolve its main
        // activity.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(launcher).setPackage("com.example.yunduan"), installed);

        GameRecommendActivity list = start(GameRecommendActivity.class, new Intent(mContext, GameRecommendActivity.class));
        Services.startRequested(list.getApplication());
        waitShows(list, "方块奇旅");
        // A button is reached by going up two parents from the game's title to its row, then down
        // to the row's start button.
        View xinghe = ((View) shows(list, "星河远征").getParent().getParent()).findViewById(R.id.start_game_btn);
        View yunduan = ((View) shows(list, "云端小镇").getParent().getParent()).findViewById(R.id.start_game_btn);
        assertEquals("免费下载", ((android.widget.Button) xinghe).getText().toString());
        assertEquals("启动", ((android.widget.Button) yunduan).getText().toString());
        yunduan.performClick();
        // The installed game is launched by its package instead of being downloaded.
        assertEquals("com.example.yunduan", nextStarted().getComponent().getPackageName());
        xinghe.performClick();
        // The download is done when the APK file reaches 64 * 1024 bytes and the service reports
        // it has finished.
        waitFor(() -> new File(FileUtils.getDownloadDir(), "com.example.xinghe.apk").length() == 64 * 1024
                && DownloadService.isDone());

        tap(list.findViewById(R.id.banner_gamerecommend_ad)); // the first banner: 星河远征
        GameDetailActivity detail = start(GameDetailActivity.class, nextStarted());
        shows(detail, "星河远征");
        shows(detail, "大小：86.5M");
        shows(detail, "指挥你的舰队穿越星海，建立星际联盟，体验实时舰队对决。");
        // The trailing "=WxH" size of the screenshot URL is cut off, leaving the URL ending in
        // "thumbnail=", so the comparison does not depend on the size requested.
        assertEquals("http://img.forum.example/img/shot101-5-400x240.png?imageView&thumbnail=",
                ((NetworkImageView) detail.findViewById(R.id.iv_gamedetial_scroll5)).getImageURL().replaceAll("=\\d+x\\d+$", "="));

        tap(shows(list, "方块奇旅"));
        detail = start(GameDetailActivity.class, nextStarted());
        // On the detail screen of a game that is not installed, the same button downloads its APK.
        detail.findViewById(R.id.btn_gamedetail_download_or_start).performClick();
        waitFor(() -> new File(FileUtils.getDownloadDir(), "com.example.fangkuai.apk").length() == 64 * 1024);
    }
}
