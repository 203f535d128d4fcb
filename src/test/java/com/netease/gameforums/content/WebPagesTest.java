/*
 * Exercises the screens that show web content: the news detail and its viewers, the home's web-app
 * entries, and the HEAD check that runs before a page is shown. Each test seeds game data with
 * initApp and starts an activity, using an intent built by news() or one taken from nextStarted().
 * It lets WebPages drive the WebView's page load, then checks visibility, dialogs, started
 * intents, orientation and database rows. Web views are reached through web(), which unwraps the
 * GSWebView container, while Robolectric's WebView shadow supplies the last loaded URL, the
 * clients and the hit-test results. One step's intent often feeds the next, for example a tapped
 * picture's intent is used to start the image pager.
 */
package com.netease.gameforums.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.app.MainForumActivity;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.third.imageviewer.ImagePagerActivity;
import com.netease.gameforums.ui.activity.ImageViewerActivity;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.NewsDetailActivity;
import com.netease.gameforums.ui.activity.NewsViewerActivity;
import com.netease.gameforums.ui.activity.NewsViewerWithTitleBarActivity;
import com.netease.gameforums.ui.activity.WebAppActivity;
import com.netease.gameforums.ui.activity.WebAppLandscapeActivity;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.ShareDialog;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.DBHelper;

import host.WebPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** News detail and viewers, the web apps of the home's assistant icons, and the HEAD check of every page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class WebPagesTest extends AppTestSupport {
    /**
     * The article page the viewer tests open; its id is the 5103 that news() puts into the
     * NewsItem and that collected() counts.
     */
    private static final String ARTICLE = "http://page.forum.example/news/5103.html";

    /**
     * Wraps one NewsItem for article 5103 of game 101 into the intent under news_item. The url
     * comes from the caller, so an article that does not exist can be tried. key_for_mode picks
     * the screen's style: these tests use 1 for the detail with its fixed title and 2 for showing
     * the page title.
     */
    private static Intent news(Intent intent, String url, int mode) {
        NewsItem item = new NewsItem();
        item.id = 5103;
        item.url = url;
        item.title = "舰长见面会报名开始";
        item.game_id = "101";
        return intent.putExtra("news_item", item).putExtra("key_for_mode", mode);
    }

    /**
     * Unwraps the app's GSWebView container, found by id, to the platform WebView inside, which is
     * what Robolectric's shadow and WebPages act on.
     */
    private static WebView web(Activity a, int id) {
        return ((GSWebView) a.findViewById(id)).getWebView();
    }

    /**
     * Polls through waitFor until the text appears anywhere under the activity's decor view.
     */
    private void waitShows(final Activity a, final String text) throws Exception {
        waitFor(() -> findText(a.getWindow().getDecorView(), text) != null);
    }

    @Test
    public void newsDetailShowsTheArticleSharesOpensSavesItsPicturesAndGoesBackOnARightSwipe() throws Exception {
        initApp(101);
        NewsDetailActivity a = start(NewsDetailActivity.class, news(new Intent(mContext, NewsDetailActivity.class), ARTICLE, 1));
        final GSWebView view = a.findViewById(R.id.webview);
        WebView web = view.getWebView();
        // The URL is requested at once, but the view stays INVISIBLE until the page has loaded.
        // WebPages.load completes that load, after which the view must turn VISIBLE.
        assertEquals(ARTICLE, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view.getVisibility());
        WebPages.load(web);
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        // In mode 1 the title bar shows the fixed detail title, and its first right button opens
        // the share dialog.
        shows(a, "详情");
        a.findViewById(R.id.titlebar_right_1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);

        // Tapping the page's second picture, index 1, starts the image pager with all three
        // picture URLs and index 1. The pager counts from one, so it shows 2/3.
        WebPages.tapImage(web, 1);
        Intent pager = nextStarted();
        assertEquals(3, pager.getStringArrayListExtra("image_urls").size());
        assertEquals(1, pager.getIntExtra("image_index", -1));
        shows(start(ImagePagerActivity.class, pager), "2/3");

        // External storage is reported as mounted, so the save is tried with storage present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final String picture = "http://img.forum.example/img/news5103-1-400x300.png?imageView";
        // The long press reads the WebView's hit test, so a faked IMAGE_TYPE result with this URL
        // decides which picture the menu acts on.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, picture));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        Dialog menu = ShadowDialog.getLatestDialog();
        View save = findText(menu.getWindow().getDecorView(), "下载原图");
        // Walks up from the menu text to the nearest ancestor with a click listener, the menu row
        // itself.
        while (!save.hasOnClickListeners()) {
            save = (View) save.getParent();
        }
        save.performClick(); // saves the picture pressed, not the page
        // Success is seen in the application's image cache, keyed by the picture's full URL
        // including its query part.
        waitFor(() -> ((GameServiceApplication) mContext).getImageCache().getBitmap(picture) != null);

        // Sends a right swipe along y 200: DOWN at x 20, MOVEs at 110 and 200, UP at 290, 20 ms
        // apart. That is 270 px to the right in 60 ms, and this gesture must finish the activity.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 3; i++) {
            web.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 20 + i * 90, 200, 0));
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void webModeShowsThePageTitleAndAfterAFailedHeadCheckOffersTheBrowser() throws Exception {
        initApp(101);
        // Mode 2 shows the article's title in the bar instead of the fixed detail title; the
        // viewer with a title bar, started below, must do the same.
        NewsDetailActivity a = start(NewsDetailActivity.class, news(new Intent(mContext, NewsDetailActivity.class), ARTICLE, 2));
        WebPages.load(web(a, R.id.webview));
        waitShows(a, "舰长见面会报名开始");
        NewsViewerWithTitleBarActivity b = start(NewsViewerWithTitleBarActivity.class,
                news(new Intent(mContext, NewsViewerWithTitleBarActivity.class), ARTICLE, 2));
        WebPages.load(web(b, R.id.webview));
        waitShows(b, "舰长见面会报名开始");

        String gone = "http://page.forum.example/news/9999.html"; // no such article: HEAD answers 404
        // Without any WebPages.load, the 404 answer to the HEAD check alone must bring up the
        // failure text and the browser offer.
        a = start(NewsDetailActivity.class, news(new Intent(mContext, NewsDetailActivity.class), gone, 2));
        waitShows(a, "打开失败");
        shows(a, "用浏览器打开").performClick();
        Intent browser = nextStarted();
        // The fallback starts an ACTION_VIEW intent whose data is the unreachable URL itself,
        // leaving the page to an outside browser.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(gone, browser.getDataString());

        // WebAppActivity takes its page from the url extra and, for the same missing page, shows
        // its loading_fail string.
        WebAppActivity app = start(WebAppActivity.class, new Intent(mContext, WebAppActivity.class).putExtra("url", gone));
        waitShows(app, app.getString(R.string.loading_fail));
    }

    @Test
    public void newsViewerCollectsAndUncollectsTheNews() throws Exception {
        initApp(101);
        NewsViewerActivity a = start(NewsViewerActivity.class, news(new Intent(mContext, NewsViewerActivity.class), ARTICLE, 1));
        shows(a, "星河远征");
        WebPages.load(web(a, R.id.webview));
        // The second title-bar button toggles collection: the first click stores one my_collect
        // row for 5103 and the second removes it, so the count goes 1 then 0.
        a.findViewById(R.id.titlebar_btn_2).performClick();
        assertEquals(1, collected());
        a.findViewById(R.id.titlebar_btn_2).performClick();
        assertEquals(0, collected());
    }

    /**
     * Counts the my_collect rows for news 5103 straight from the local database; moveToNext is
     * needed before reading because a fresh cursor sits before its first row.
     */
    private int collected() {
        Cursor c = DBHelper.getDatabase(mContext).rawQuery("select count(*) from my_collect where news_id=5103", null);
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void theHomesWebEntriesOpenTheirPagesWithPicturesShareAndFullScreen() throws Exception {
        initApp(101);
        MainForumActivity home = start(MainForumActivity.class, new Intent(mContext, MainForumActivity.class));
        waitShows(home, "官网");
        // The home's official-site icon starts WebAppActivity on game 101's home page, which is
        // the first URL its web view loads.
        tap(shows(home, "官网"));
        WebAppActivity app = start(WebAppActivity.class, nextStarted());
        assertEquals("http://page.forum.example/game/101/home.html", shadowOf(web(app, R.id.app_webview)).getLastLoadedUrl());
        WebPages.load(web(app, R.id.app_webview));
        // As in the detail, the web view turns VISIBLE only once the load has completed.
        waitFor(() -> app.findViewById(R.id.app_webview).getVisibility() == View.VISIBLE);
        app.findViewById(R.id.titlebar_right_1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);

        WebChromeClient chrome = shadowOf(web(app, R.id.app_webview)).getWebChromeClient();
        // Showing a custom view, as a page's video does in full screen, turns the activity to
        // landscape; hiding it must turn it back to portrait.
        chrome.onShowCustomView(new View(app), () -> { }); // a page's video in full screen
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        chrome.onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());

        // A WebAppActivity opened on the article: tapping its third picture, index 2, starts
        // ImageViewerActivity, which shows 3/3.
        WebAppActivity article = start(WebAppActivity.class, new Intent(mContext, WebAppActivity.class).putExtra("url", ARTICLE));
        WebPages.tapImage(web(article, R.id.app_webview), 2);
        shows(start(ImageViewerActivity.class, nextStarted()), "3/3");
    }

    @Test
    public void theOtherGamesLandscapeAndSignedInPagesOpenTheirPages() throws Exception {
        // Game 102 has other home entries: a map that opens in the landscape web app, and a role
        // page that needs sign-in.
        initApp(102);
        MainForumActivity home = start(MainForumActivity.class, new Intent(mContext, MainForumActivity.class));
        waitShows(home, "江湖地图");
        tap(shows(home, "江湖地图"));
        WebAppLandscapeActivity map = start(WebAppLandscapeActivity.class, nextStarted());
        WebView web = web(map, R.id.app_webview);
        assertEquals("http://page.forum.example/game/102/map.html", shadowOf(web).getLastLoadedUrl());
        // Passing the page's GoBack link through the WebViewClient must close the screen, so the
        // map activity is finishing afterwards.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "url://GoBack"); // the page's back link
        assertTrue(map.isFinishing());

        tap(shows(home, "角色查询")); // a guest is sent to sign in first
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Signing in writes the login state and the account through AppDataHelper, so the next tap
        // starts the page directly instead of the login screen.
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        helper.setLogin("urs", true);
        helper.setAccount("alice@163.com", "urs");
        tap(shows(home, "角色查询"));
        String url = nextStarted().getStringExtra("url");
        // The role URL is the page address with v=1 and a data parameter, and it ends with the
        // session id stored under sid, which hands the signed-in session to the page.
        assertTrue(url, url.startsWith("http://page.forum.example/act/102/role.html?v=1&data="));
        assertTrue(url, url.endsWith("&sid=" + helper.getString("sid", null)));
        // Opening the web pages starts new screens but must leave the home screen open.
        assertFalse(home.isFinishing());
    }
}
