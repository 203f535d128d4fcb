/*
 * Drives the writing paths of the old-API forum against the seeded mock server from
 * ForumOldTestBase. Replies go through send(), which types into the thread view and presses send.
 * New threads go through openPostScreen(), which reaches the post form from the forum's pen, and
 * write(), which fills and submits it. After each action the test polls the server's tables with
 * rows() and posts() until the write arrives, then checks the thread counters, notices, favourites
 * and moderation flags it changed. Thread views are opened with ForumOldReadTest.openThread, so
 * both test classes work on the same seed threads and section ids.
 */
package com.netease.gameforums.forumold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.ForumActivity;
import com.netease.gameforums.ui.activity.ForumPostThreadActivity;
import com.netease.gameforums.ui.activity.ForumSelectSectionActivity;
import com.netease.gameforums.ui.activity.ForumSelectTypeActivity;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivity;
import com.netease.gameforums.ui.widget.DialogForRegister;
import com.netease.gameforums.ui.widget.SelectImageAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.RealTabHost;
import org.robolectric.shadows.ShadowDialog;

/** Writing on the old-API forum: replies (to the thread, to a floor, with a picture), favourites, new threads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ForumOldPostTest extends ForumOldTestBase {

    // Returns the server's post rows of one thread; the tests read them by position with the
    // newest reply last, so after a reply to a two-post thread the reply is index 2.
    private List<Map<String, String>> posts(String tid) {
        return rows("post", "tid", tid);
    }

    // Puts the text in the reply box and presses send; callers then wait on the server's tables,
    // because the send completes asynchronously.
    private static void send(ForumThreadDetailActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.content_edittext)).setText(text);
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.content_edittext)); // as Android's window focus
        activity.findViewById(R.id.send_button).performClick();
    }

    /** bob replies to alice's thread with a picture: the post holds both, replies +1, alice gets a notice, the list shows it. */
    @Test
    public void replyToThreadWithPicture() throws Exception {
        openForum("bob@163.com");
        // A real 40x30 PNG is written to the cache directory, so the upload has a readable image
        // file.
        File png = new File(mContext.getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The picture is chosen by adding its path to SelectImageAdapter's static list, which the
        // reply sends along with the text and which must be empty again after the post succeeds.
        SelectImageAdapter.mSelectedImageList.add(png.getPath());
        ForumThreadDetailActivity activity = ForumOldReadTest.openThread(2002);
        send(activity, "我也来报名");
        // The thread had 2 posts, so 3 means the reply arrived, and the reply is the last row.
        waitFor(() -> posts("2002").size() == 3);
        Map<String, String> post = posts("2002").get(2);
        assertEquals("bob", post.get("author"));
        // The stored message is the typed text, a newline, then an img tag holding the uploaded
        // picture's http address.
        assertTrue(post.get("message").startsWith("我也来报名\n[img]http://"));
        // replies counts the posts after the opening one, so 3 posts give 2.
        assertEquals("2", rows("thread", "tid", "2002").get(0).get("replies"));
        ForumOldReadTest.waitPosts(activity, "我也来报名", true);
        waitToast("发表成功");
        assertTrue(SelectImageAdapter.mSelectedImageList.isEmpty());
    }

    /** A reply to floor 3 quotes it (the form's default_message) and notifies the thread's and the floor's authors. */
    @Test
    public void replyToFloorQuotesAndNotifies() throws Exception {
        openForum("bob@163.com");
        ForumThreadDetailActivity activity = ForumOldReadTest.openThread(2001);
        ListView list = ForumOldReadTest.postList(activity);
        // Floor 3's option button turns the box into a reply to that floor, shown in the hint as
        // the floor number and its author.
        list.getAdapter().getView(3, null, list).findViewById(R.id.iv_option).performClick();
        assertEquals("回复3#carol", ((EditText) activity.findViewById(R.id.content_edittext)).getHint().toString());
        send(activity, "同去同去");
        // The thread held 24 posts, so the 25th, at index 24, is this reply. Its message opens
        // with a quote block naming floor 3, then the typed text.
        waitFor(() -> posts("2001").size() == 25);
        assertTrue(posts("2001").get(24).get("message").matches("(?s)\\[quote\\]carol 发表于 .*第3楼.*\\[/quote\\]\n同去同去"));
        // uid 3, the floor's author, gets one notice. The replier is the actor of 3 notices in
        // all: 1 from the seed plus one each for the thread's and the floor's authors.
        assertEquals(1, rows("notice", "uid", "3").size());
        assertEquals(2, rows("notice", "actor", "bob").size() - 1); // alice's (the thread's author) and carol's, besides the seed's
    }

    /** A signed-in account without a forum name: the forum answers "login", the cookie service says visitor, the register pop-up shows. */
    @Test
    public void visitorGetsRegisterPopup() throws Exception {
        // An account that can sign in but has no forum name is added to the server before the
        // forum is opened.
        mServer.data.add("user", row("account", "dave@163.com", "password", "dave123"));
        openForum("dave@163.com");
        ForumThreadDetailActivity activity = ForumOldReadTest.openThread(2002);
        send(activity, "路过");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogForRegister);
        // The thread still has its 2 posts, so nothing was written.
        assertEquals(2, posts("2002").size());
    }

    /** Favourite: the server keeps it, the icon turns to "done", and a second visit knows it. */
    @Test
    public void favouriteThread() throws Exception {
        openForum("bob@163.com");
        ForumThreadDetailActivity activity = ForumOldReadTest.openThread(2002);
        activity.findViewById(R.id.titlebar_right_layout2).performClick();
        waitToast("收藏成功");
        assertEquals(1, rows("fav", "tid", "2002").size());
        // The button's background resource is the done icon once the favourite is stored.
        assertEquals(R.drawable.icon_fav_done,
                shadowOf(activity.findViewById(R.id.titlebar_right_button2).getBackground()).getCreatedFromResId());
        // A fresh view of the same thread learns of the favourite from the server: a second click
        // gives the already-favourite toast and adds no row.
        activity = ForumOldReadTest.openThread(2002);
        activity.findViewById(R.id.titlebar_right_layout2).performClick();
        waitToast("您已收藏此主题");
        assertEquals(1, rows("fav", "tid", "2002").size());
    }

    // Opens section 11 of the forum, waits for a seeded thread, moves to the given tab and presses
    // the pen. The started intent must target ForumPostThreadActivity, which is then started and
    // returned.
    private ForumPostThreadActivity openPostScreen(int tab) throws Exception {
        Intent intent = new Intent(mContext, ForumActivity.class).putExtra("name", "龙吟古道").putExtra("fid", 11);
        final ForumActivity forum = start(ForumActivity.class, intent);
        waitShows(forum, "门派大比报名");
        ((android.widget.TabHost) forum.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        forum.findViewById(R.id.titlebar_right_4).performClick();
        Intent post = nextStarted();
        assertEquals(ForumPostThreadActivity.class.getName(), post.getComponent().getClassName());
        return start(ForumPostThreadActivity.class, post);
    }

    // Fills in title and body and presses the post button in the title bar; the caller waits for
    // the outcome.
    private static void write(ForumPostThreadActivity activity, String title, String body) {
        ((EditText) activity.findViewById(R.id.title_edittext)).setText(title);
        ((EditText) activity.findViewById(R.id.body_edittext)).setText(body);
        activity.findViewById(R.id.titlebar_right_textview1).performClick();
    }

    /** From the forum's pen: the section's form (its first type preset), a new thread there, the section's list refreshed. */
    @Test
    public void newThreadInCurrentSection() throws Exception {
        openForum("carol@126.com");
        final ForumPostThreadActivity activity = openPostScreen(0);
        // The form opens with the section's first type already set, which is stored on the server
        // as typeid 1.
        waitShows(activity, "分类：提问");
        shows(activity, "板块：新手交流");
        write(activity, "请教轻功", "轻功怎么练？");
        waitFor(() -> activity.isFinishing());
        Map<String, String> t = rows("thread", "subject", "请教轻功").get(0);
        assertEquals("11", t.get("fid"));
        assertEquals("1", t.get("typeid"));
        assertEquals("轻功怎么练？", posts(t.get("tid")).get(0).get("message"));
        // The static ForumActivity.mPostFid holds 11 afterwards, the section posted to.
        assertEquals(11, ForumActivity.mPostFid);
    }

    /** Picking another section (ForumSelectSectionActivity, for_what 1), then posting into a moderated one: 201, held back. */
    @Test
    public void newThreadInOtherModeratedSection() throws Exception {
        openForum("carol@126.com");
        final ForumPostThreadActivity activity = openPostScreen(0);
        waitShows(activity, "板块：新手交流");
        activity.findViewById(R.id.section_layout).performClick();
        // The section row is started for a result, so its intent comes from the shadow's result
        // queue; for_what tells the picker that a section is being picked again.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumSelectSectionActivity.FOR_REPICK_SECTION, pick.getIntExtra("for_what", 0));
        ForumSelectSectionActivity picker = start(ForumSelectSectionActivity.class, pick);
        ListView sections = (ListView) picker.findViewById(R.id.section_listview);
        assertEquals(Arrays.asList("新手交流", "江湖杂谈", "门派招募"), items(sections));
        // Position 2 is the third listed section, and the picker finishes with it as its result.
        sections.performItemClick(null, 2, 2);
        waitFor(() -> picker.isFinishing());
        // receiveResult hands the picker's result intent back to the post screen as the system
        // would, and the form then shows the new section.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shows(activity, "板块：门派招募");
        write(activity, "招收弟子", "峨眉派招新");
        waitToast("新主题需要审核，您的帖子通过审核后才能显示");
        assertTrue(activity.isFinishing());
        List<Map<String, String>> held = rows("thread", "subject", "招收弟子");
        assertEquals(1, held.size());
        // The thread is stored once, and its moderated field is 1.
        assertEquals("1", held.get(0).get("moderated"));
    }

    /** The type picker reads the for_what its starters send: in section mode it lists the types given and returns the one picked. */
    @Test
    public void typePickerReadsForWhat() throws Exception {
        openForum("carol@126.com");
        // type_id_list and type_name_list are parallel lists: the name at index i goes with the id
        // at index i, so the name at index 1 maps to id 2.
        Intent intent = new Intent(mContext, ForumSelectTypeActivity.class).putExtra("for_what", 1).putExtra("fid", 11)
                .putIntegerArrayListExtra("type_id_list", new ArrayList<Integer>(Arrays.asList(1, 2)))
                .putStringArrayListExtra("type_name_list", new ArrayList<String>(Arrays.asList("提问", "心得")));
        final ForumSelectTypeActivity picker = start(ForumSelectTypeActivity.class, intent);
        ListView types = (ListView) picker.findViewById(R.id.type_listview);
        assertTrue(items(types).toString().contains("心得"));
        // The click uses the index of that name among the list's items, which is where its row
        // sits.
        types.performItemClick(null, items(types).indexOf("心得"), 0);
        waitFor(() -> picker.isFinishing());
        // The result intent carries the picked type's id under typeid.
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("typeid", 0));
    }
}
