/*
 * Drives the news screens against the mock server seeded by initApp(101) and checks what they
 * show, cache and start. Each test starts an activity or fragment and waits with waitShows until
 * network-loaded text appears. It then acts through clicks, pulls, tab switches or editor actions,
 * and inspects the started intents, the local database or the stored preferences. intent()
 * supplies the game item and title the news activities are started with, and count() measures a
 * guide list without its header rows. The mock server's data can change during a test: one test
 * adds a news row before a pull so that only the refresh can bring it in.
 */
package com.netease.gameforums.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TabHost;

import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.app.MainForumActivity;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.ui.activity.ForumNewsSearchActivity;
import com.netease.gameforums.ui.activity.ForumSubjectListActivity;
import com.netease.gameforums.ui.activity.GameGuidanceActivity;
import com.netease.gameforums.ui.activity.GameNewsActivity;
import com.netease.gameforums.ui.activity.NewsDetailActivity;
import com.netease.gameforums.ui.fragment.NewsFragment;
import com.netease.gameforums.ui.fragment.NewsFragment1;
import com.netease.gameforums.ui.widget.NewsListView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.DBHelper;

import host.RealTabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The news lists (game news, guides, the news tab), the subject block and its list, the news search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class}, qualifiers = "w360dp-h1400dp")
public class NewsTest extends AppTestSupport {

    // Polls through waitFor until findText locates the text anywhere under the activity's decor
    // view, so later assertions run only after the asynchronous load has drawn it.
    private void waitShows(final Activity a, final String text) throws Exception {
        waitFor(() -> findText(a.getWindow().getDecorView(), text) != null);
    }

    // Builds the start intent the news activities read: the game item stored under key 101 in the
    // application's game sparse array, plus the screen title.
    private Intent intent(Class<?> cls, String title) {
        return new Intent(mContext, cls).putExtra("game_item", ((GameServiceApplication) mContext).getGameSparseArray().get(101)).putExtra("title", title);
    }

    @Test
    public void gameNewsListsTheGamesNewsCachesThemAndTheSearchFindsAndOpensThem() throws Exception {
        initApp(101);
        GameNewsActivity news = start(GameNewsActivity.class, intent(GameNewsActivity.class, "新闻"));
        waitShows(news, "5月21日停服维护公告");
        shows(news, "舰长搞笑截图大赛"); // 娱乐汇总 is news of the game too
        // Another game's news must not appear, because the list is limited to the game item passed
        // in; the guide below is excluded because it is not news.
        assertNull(findText(news.getWindow().getDecorView(), "龙吟古道新春版本前瞻"));
        assertNull(findText(news.getWindow().getDecorView(), "舰队基础操作指南")); // a guide
        Map<String, String> row = new LinkedHashMap<>(); // news published meanwhile: a pull shows it
        row.put("id", "5106");
        row.put("tag_id", "51");
        row.put("title", "新版本下载地址公布");
        row.put("time", "2024-05-22 09:00:00");
        row.put("link", "http://page.forum.example/news/5106.html");
        // The row is added to the mock server after the first load, so it can only show up through
        // the refresh that the pull starts.
        mServer.data.add("news", row);
        pullDown(news.findViewById(R.id.game_news_view));
        waitShows(news, "新版本下载地址公布");

        // Reads back the locally cached row of news 5102, the article opened later from the
        // search, to check that it was stored with its game and categories.
        Cursor cached = DBHelper.getDatabase(mContext).rawQuery(
                "select game_id, sort_set, is_banner from news_list where id=5102", null);
        assertTrue(cached.moveToNext());
        assertEquals("101", cached.getString(0));
        // sort_set is a list of the categories the item belongs to, each followed by a comma: here
        // two categories. is_banner 0 marks an ordinary row, not a head picture.
        assertEquals("新闻,首页,", cached.getString(1));
        assertEquals("0", cached.getString(2));
        cached.close();

        // The second right-hand title-bar button opens the news search; nextStarted hands over the
        // intent it started, so the search screen can be launched with it.
        news.findViewById(R.id.titlebar_right_2).performClick();
        final ForumNewsSearchActivity search = start(ForumNewsSearchActivity.class, nextStarted());
        final EditText key = search.findViewById(R.id.et_forum_search);
        key.requestFocus(); // the finger in the field; Robolectric's activity reports focus only when told
        shadowOf(search).setCurrentFocus(key);
        key.setText("维护");
        // Sending IME_ACTION_SEARCH to the editor runs the search, as pressing the keyboard's
        // search key would.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitShows(search, "5月21日停服维护公告");
        // History is kept under forum_news_search_history as keys that each end in a semicolon, so
        // one search for a single key stores that key plus one separator.
        assertEquals("维护;", AppDataHelper.getInstance(mContext).getString("forum_news_search_history", null));
        tap(shows(search, "5月21日停服维护公告"));
        Intent detail = nextStarted();
        // Tapping a result opens the news detail, carrying a NewsItem parcel whose url is the
        // article page of news 5102.
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://page.forum.example/news/5102.html", ((NewsItem) detail.getParcelableExtra("news_item")).url);

        key.setText("补给"); // only in a guide and a subject, neither of them news: nothing
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The same search runs twice in a row, and after both the no-result hint must be the thing
        // the screen shows.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitShows(search, search.getString(R.string.forum_search_no_post_hint));
    }

    @Test
    public void guidesHaveATabPerGuideTagAndLoadTheNextPageWhenPulledUp() throws Exception {
        initApp(101);
        // tag_type picks the kind of item the screen lists, here guides, and each guide tag
        // becomes one tab.
        GameGuidanceActivity guides = start(GameGuidanceActivity.class,
                intent(GameGuidanceActivity.class, "攻略").putExtra("tag_type", "攻略"));
        shows(guides, "新手入门");
        shows(guides, "舰队搭配");
        waitShows(guides, "舰队基础操作指南");
        View row = shows(guides, "舰队基础操作指南");
        // Climbs from the matched text view to the NewsListView enclosing it, which is the list of
        // the tab holding that row; the loop relies on such an ancestor existing.
        while (!(row instanceof NewsListView)) {
            row = (View) row.getParent();
        }
        final NewsListView first = (NewsListView) row;
        // The first page holds 10 rows. A pull up fetches the next page, which adds 2 for a total
        // of 12, so this tag has 12 guides in all and a second pull adds none.
        assertEquals(10, count(first));
        first.onPullUpToRefresh(null);
        waitFor(() -> count(first) == 12);
        first.onPullUpToRefresh(null); // no more pages: nothing more
        waitFor(() -> count(first) == 12);

        ((TabHost) guides.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // After switching to tab 1, a guide of the second tag must load there.
        waitShows(guides, "航母编队的三种打法");
    }

    // Counts only data rows. When a ListView has header views, getAdapter() returns a wrapper
    // whose count includes them, so 1 header and 10 rows report 11 and this returns 10.
    private static int count(NewsListView list) {
        android.widget.ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                list.findViewById(R.id.forum_content_list)).getRefreshableView();
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
    }

    @Test
    public void newsTabsShowTheHeadPicturesAndTheNewsOfEachTag() throws Exception {
        initApp(101);
        // A bare FragmentActivity hosts each news fragment, so each fragment is checked on its
        // own.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment tab = new NewsFragment1();
        // commitNow attaches the fragment and builds its view synchronously, so tab.getView()
        // below already returns its layout.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        waitShows(host, "5月21日停服维护公告"); // 精选, of every game
        shows(host, "龙吟古道新春版本前瞻");
        shows(host, "「深空回响」版本今日上线"); // a head picture: the banner's
        ((TabHost) tab.getView().findViewById(R.id.tabhost)).setCurrentTab(1); // 手游
        waitShows(host, "小镇春季集市开幕");

        // Removing the first fragment and adding NewsFragment in one transaction swaps the
        // content, so texts found later come only from the new fragment.
        host.getSupportFragmentManager().beginTransaction().remove(tab).add(android.R.id.content, new NewsFragment()).commitNow();
        waitShows(host, "5月21日停服维护公告"); // 头条: 精选 of the chosen game only
        // Another game's news, which the first fragment showed, must be absent here because this
        // fragment limits its lists to the chosen game.
        assertNull(findText(host.getWindow().getDecorView(), "龙吟古道新春版本前瞻"));
        ((TabHost) host.findViewById(R.id.tabhost)).setCurrentTab(3); // 娱乐
        waitShows(host, "舰长搞笑截图大赛");
    }

    @Test
    public void theHomesSubjectBlockOpensTheSubjectsFullList() throws Exception {
        initApp(101);
        MainForumActivity home = start(MainForumActivity.class, new Intent(mContext, MainForumActivity.class));
        waitShows(home, "新舰船「曙光号」属性一览");
        View title = shows(home, "版本前瞻");
        // The text view itself carries no listener, so the walk goes up to the nearest ancestor
        // that has one, which is the block's clickable title.
        while (!title.hasOnClickListeners()) {
            title = (View) title.getParent();
        }
        title.performClick(); // over 10 rows: the title opens the whole subject
        Intent all = nextStarted();
        // The started intent carries the subject's tag id, 41, under tagid, and the list screen is
        // started with that same intent.
        assertEquals(41, all.getIntExtra("tagid", 0));
        ForumSubjectListActivity list = start(ForumSubjectListActivity.class, all);
        shows(list, "版本前瞻");
        waitShows(list, "版本更新常见问题汇总");
        tap(shows(list, "新版本「深空回响」前瞻")); // the head picture row
        assertEquals("http://page.forum.example/news/4101.html",
                ((NewsItem) nextStarted().getParcelableExtra("news_item")).url);
        // Opening an article from the list starts the detail screen but must leave the list itself
        // open.
        assertFalse(list.isFinishing());
    }
}
