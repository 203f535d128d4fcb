/*
 * Signs one account in through openForum and drives the thread, comment, new-thread and
 * section-picker screens. Each test then checks what the screens and toasts show, and which rows
 * were written to the server's data through rows(). send types into the content box and taps send.
 * postRow rebuilds a floor from the thread adapter, shifted by one position. waitRows polls until
 * a row count is reached exactly. pickItem taps the first adapter row whose text holds a string,
 * so picker screens can be driven by their labels.
 */
package com.netease.gameforums.forumx32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.ForumActivityX32_1;
import com.netease.gameforums.ui.activity.ForumMoreCommentActivityX32;
import com.netease.gameforums.ui.activity.ForumPostThreadActivityX32;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.ui.activity.ForumSelectSectionActivityX32;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.widget.SelectImageAdapter;
import com.netease.gameforums.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Writing in the X3.2 forum signed in: replies, the captcha, comments, likes, favourites, new threads. */
@RunWith(RobolectricTestRunner.class)
public class ForumX32WriteTest extends ForumX32TestBase {
    /**
     * Every test signs in with this account; openForum needs a server user row whose account
     * equals it.
     */
    private static final String ALICE = "alice@163.com";

    /** Row i of a thread (0 = the head post), as the screen's adapter builds it. */
    private static View postRow(ForumThreadDetailActivityX32 activity, int i) {
        ListView list = postList(activity);
        // Adapter position 0 is passed over, so i = 0 maps to position 1. The row is built fresh
        // each call, so a click on it goes through the listeners the adapter attaches at build
        // time.
        return list.getAdapter().getView(i + 1, null, list);
    }

    private static void send(ForumThreadDetailActivityX32 activity, String text) {
        ((EditText) activity.findViewById(R.id.content_edittext)).setText(text);
        // The click runs synchronously, but its network work does not; callers see the result only
        // through the waits that follow.
        activity.findViewById(R.id.send_button).performClick();
    }

    private void waitRows(final String kind, final String field, final String value, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Equality is exact, so a count that overshoots never ends the wait.
                return rows(kind, field, value).size() == count;
            }
        });
    }

    /**
     * A reply to the thread: its draft kept while away, the post shown on reading again, the reply
     * count raised, the author notified, credits awarded; a second reply at once is held off.
     */
    @Test
    public void replyToThread() throws Exception {
        openForum(ALICE);
        // The first screen gets text typed in and is destroyed without sending; the new instance
        // below must show the same text, which proves the draft outlives the screen.
        ActivityController<ForumThreadDetailActivityX32> away = Robolectric.buildActivity(ForumThreadDetailActivityX32.class,
                threadIntent(1002, 2)).setup();
        ((EditText) away.get().findViewById(R.id.content_edittext)).setText("护卫舰");
        away.pause().stop().destroy();
        ForumThreadDetailActivityX32 activity = openThread(1002, 2);
        assertEquals("护卫舰", ((EditText) activity.findViewById(R.id.content_edittext)).getText().toString());

        // with a picture from the picker, uploaded to the NOS stand-in first
        File picture = new File(mContext.getCacheDir(), "fleet.png");
        // A 64x48 bitmap is written as PNG into the cache dir, and its path is added to the static
        // selection list that the next send reads.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        SelectImageAdapter.mSelectedImageList.add(picture.getPath());
        send(activity, "护卫舰放前排，驱逐舰放后排。");
        waitList(activity, "护卫舰放前排，驱逐舰放后排。", true);
        // get(3) is the fourth post row of thread 1002 on the host; the count of 4 asserted at the
        // end shows this is the new reply.
        String message = rows("post", "tid", "1002").get(3).get("message");
        // The message must embed [img]url?imageView&thumbnail=720x960[/img]; group 1 captures the
        // bare URL, which is then fetched to confirm the uploaded file is there.
        Matcher image = Pattern.compile("\\[img\\](http://nos\\.example/forumimg/\\w+\\.jpg)\\?imageView&thumbnail=720x960\\[/img\\]").matcher(message);
        assertTrue(message, image.find());
        assertTrue(HttpHelper.doHttpGet(image.group(1)) != null);
        waitToast("回帖成功 经验 +1");
        Map<String, String> thread = rows("thread", "tid", "1002").get(0);
        // Replies reach 3 and the last poster changes, the member with uid 1 (the signed-in
        // account) has extcredits1 of 13, and a notice row from author 1 is addressed to uid 2.
        assertEquals("3", thread.get("replies"));
        assertEquals("alice", thread.get("lastposter"));
        assertEquals("13", rows("member", "uid", "1").get(0).get("extcredits1"));
        assertEquals("2", rows("notice", "authorid", "1").get(0).get("uid"));
        // A successful send empties the input box.
        assertEquals("", ((EditText) activity.findViewById(R.id.content_edittext)).getText().toString());

        // Sent straight after the first reply, so the interval check refuses it; the post count
        // staying at 4 proves nothing was stored.
        send(activity, "再补充一句");
        waitToast("需要间隔15秒才能继续发表哦");
        assertEquals(4, rows("post", "tid", "1002").size());
    }

    /** A reply to a floor in a section that asks for the captcha: a wrong code is refused, the right one posts the quote. */
    @Test
    public void replyToFloorWithCaptcha() throws Exception {
        openForum(ALICE);
        ForumThreadDetailActivityX32 activity = openThread(1003, 3);
        // Tapping reply on floor 1 targets that floor, which the input box's hint then names.
        postRow(activity, 1).findViewById(R.id.tv_reply).performClick();
        assertEquals("回复2#bob", ((EditText) activity.findViewById(R.id.content_edittext)).getHint().toString());
        // Two passes: first a wrong code "XXXX", then null, which means using the latest code the
        // server issued for the host.
        for (String code : new String[]{"XXXX", null}) {
            send(activity, "谢谢夸奖！");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
                }
            });
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The last seccode row is the most recently issued captcha.
            List<Map<String, String>> codes = rows("seccode", "host", HOST);
            ((EditText) dialog.findViewById(R.id.content_edittext))
                    .setText(code != null ? code : codes.get(codes.size() - 1).get("code"));
            dialog.findViewById(R.id.rlayout_confirm).performClick();
            if (code != null) {
                waitToast("抱歉，验证码填写错误");
                // After the wrong code, the reply target is set again before the second pass
                // sends.
                postRow(activity, 1).findViewById(R.id.tv_reply).performClick();
            }
        }
        waitList(activity, "谢谢夸奖！", true);
        // The posted reply quotes the floor, so the quoted author's header appears in the list.
        assertTrue(listText(postList(activity)).contains("bob 发表于"));
        assertEquals(2, rows("notice", "authorid", "1").size());
    }

    /** A comment on a floor (60 characters at most), then all its comments page by page. */
    @Test
    public void commentOnPost() throws Exception {
        openForum(ALICE);
        // Six comments are seeded on pid 10002 with ids 101 to 106 and datelines one second apart,
        // so the comment sent here gets id 107, as the lookup below expects.
        for (int i = 1; i <= 6; i++) {
            mServer.data.add("comment", row("host", HOST, "id", String.valueOf(100 + i), "tid", "1001", "pid", "10002",
                    "authorid", "3", "author", "carol", "dateline", String.valueOf(1715340000 + i), "comment", "点评" + i));
        }
        ForumThreadDetailActivityX32 activity = openThread(1001, 2);
        postRow(activity, 1).findViewById(R.id.tv_comment).performClick();
        StringBuilder text = new StringBuilder();
        // Each piece, such as "第0条点评内容写得很长", is 11 characters, so seven of them make 77. The
        // stored comment must equal the first 60, which shows the text is cut at 60.
        for (int i = 0; i < 7; i++) {
            text.append("第").append(i).append("条点评内容写得很长");
        }
        send(activity, text.toString());
        waitToast("发表成功");
        String comment = rows("comment", "id", "107").get(0).get("comment");
        assertEquals(text.substring(0, 60), comment);
        assertTrue(texts(postRow(activity, 1)).toString().contains(text.substring(0, 60)));

        postRow(activity, 1).findViewById(R.id.tv_more_comment).performClick();
        // The tap only records the started intent; the comment screen is then built by hand from
        // it.
        Intent intent = nextStarted();
        ActivityController<ForumMoreCommentActivityX32> controller = Robolectric.buildActivity(ForumMoreCommentActivityX32.class, intent).setup();
        final ForumMoreCommentActivityX32 more = controller.get();
        final ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) more.findViewById(R.id.lv_post_content_list)).getRefreshableView();
        // The first page is already in the list right after setup.
        assertTrue(listText(list).contains("点评5"));
        waitShows(more, "沙发");
        // Selecting the last row brings the load-more footer into view; the click below goes to
        // the view that holds its text.
        list.setSelection(list.getCount() - 1);
        waitShows(more, "加载更多");
        ((View) shows(more, "加载更多").getParent()).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs both the oldest seeded comment and the other text before it
                // counts the next page as merged in.
                return listText(list).contains("点评1") && listText(list).contains("欢迎加入！");
            }
        });
        list.setSelection(list.getCount() - 1);
        waitShows(more, "暂无更多");
        // coming back from the sign-in screen shows the post once, not twice
        shadowOf(more).callOnActivityResult(1, android.app.Activity.RESULT_OK, null);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    /** Likes of the thread and of a floor, and the favourite, each once; the counts show on reading again. */
    @Test
    public void likeAndFavourite() throws Exception {
        openForum(ALICE);
        ForumThreadDetailActivityX32 activity = openThread(1002, 2);
        // Likes on the head post and on floor 1; the support rows record pid 0 for the thread and
        // 10102 for the floor, in click order.
        postRow(activity, 0).findViewById(R.id.iv_support).performClick();
        postRow(activity, 1).findViewById(R.id.iv_support).performClick();
        waitRows("support", "tid", "1002", 2);
        assertEquals("0", rows("support", "tid", "1002").get(0).get("pid"));
        assertEquals("10102", rows("support", "tid", "1002").get(1).get("pid"));
        activity.findViewById(R.id.titlebar_right_layout2).performClick();
        waitToast("收藏成功");
        // The second tap must be refused, leaving one fav row for uid 1.
        activity.findViewById(R.id.titlebar_right_layout2).performClick();
        waitToast("抱歉，您已收藏，请勿重复收藏");
        assertEquals(1, rows("fav", "uid", "1").size());

        // A second screen reads the counts back from the server, so each like shows a count of 1.
        activity = openThread(1002, 2);
        assertEquals("1", ((TextView) postRow(activity, 0).findViewById(R.id.tv_support_count)).getText().toString());
        assertEquals("1", ((TextView) postRow(activity, 1).findViewById(R.id.tv_support_count)).getText().toString());
    }

    /**
     * A new thread from the section screen's post button: refused without a title or a body, its
     * draft kept, then posted; it shows at the top of its section on coming back. A guest is sent to sign in.
     */
    @Test
    public void newThread() throws Exception {
        openForum(ALICE);
        ActivityController<ForumActivityX32_1> sections = Robolectric.buildActivity(ForumActivityX32_1.class,
                new Intent(mContext, ForumActivityX32_1.class).putExtra("name", "星河远征").putExtra("fid", 2)).setup();
        waitShows(sections.get(), "舰长招募帖");
        sections.get().findViewById(R.id.titlebar_right_4).performClick();
        // The post button only starts an intent; the test checks that it targets the new-thread
        // screen and builds that screen from it.
        Intent intent = nextStarted();
        assertEquals(ForumPostThreadActivityX32.class.getName(), intent.getComponent().getClassName());
        // The section screen is paused and stopped as if covered, so it can be resumed later to
        // check that it reloads.
        sections.pause().stop();
        ActivityController<ForumPostThreadActivityX32> away = Robolectric.buildActivity(ForumPostThreadActivityX32.class, intent).setup();
        waitShows(away.get(), "板块：综合讨论");
        // Without a title the send is refused; with a title but no body or picture it is refused
        // again.
        away.get().findViewById(R.id.titlebar_right_textview1).performClick();
        waitToast("标题不能为空");
        ((EditText) away.get().findViewById(R.id.title_edittext)).setText("今晚联赛组队");
        away.get().findViewById(R.id.titlebar_right_textview1).performClick();
        waitToast("请输入正文或者选择图片");
        // the draft is kept on leaving and given back on coming again
        away.pause().stop().destroy();
        // The draft comes back asynchronously, so the test waits for the title to reappear before
        // typing the body.
        final ForumPostThreadActivityX32 post = start(ForumPostThreadActivityX32.class, intent);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "今晚联赛组队".equals(((EditText) post.findViewById(R.id.title_edittext)).getText().toString());
            }
        });
        ((EditText) post.findViewById(R.id.body_edittext)).setText("八点集合，缺两名驱逐舰舰长。");
        post.findViewById(R.id.titlebar_right_textview1).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A finishing screen is the sign that the thread was accepted.
                return post.isFinishing();
            }
        });
        Map<String, String> thread = rows("thread", "subject", "今晚联赛组队").get(0);
        assertEquals("2", thread.get("fid"));
        assertEquals("八点集合，缺两名驱逐舰舰长。", rows("post", "tid", thread.get("tid")).get(0).get("message"));

        // Resuming the section screen must refresh its current tab.
        sections.start().resume();
        final ListView list = currentList(sections.get());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The new thread must be the adapter item at position 1.
                return list != null && list.getCount() > 1 && "今晚联赛组队".equals(((com.netease.gameforums.model.ForumPostX32) list.getAdapter().getItem(1)).subject);
            }
        });

        // After signing out, the same post button must open the sign-in screen instead.
        com.netease.gameforums.util.AppDataHelper.getInstance(mContext).setLogin(null, false);
        sections.get().findViewById(R.id.titlebar_right_4).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * A new thread in a section picked on the picker: a section that takes no new threads is
     * refused, the picked one's thread type is chosen, and its captcha is asked for.
     */
    @Test
    public void newThreadWithSectionTypeAndCaptcha() throws Exception {
        openForum(ALICE);
        // Each forum_list entry is "fid|name"; the picker offers these three sections.
        Intent intent = new Intent(mContext, ForumPostThreadActivityX32.class).putExtra("fid", 2).putExtra("forumname", "综合讨论")
                .putStringArrayListExtra("forum_list", new ArrayList<String>(Arrays.asList("2|综合讨论", "3|攻略心得", "4|官方公告")));
        final ForumPostThreadActivityX32 post = start(ForumPostThreadActivityX32.class, intent);
        waitShows(post, "板块：综合讨论");
        post.findViewById(R.id.section_layout).performClick();
        Intent pick = nextStarted();
        ForumSelectSectionActivityX32 select = start(ForumSelectSectionActivityX32.class, pick);
        // The section that takes no new threads gives a toast and leaves the picker open, so
        // another section can be picked straight after.
        pickItem((ListView) select.findViewById(R.id.section_listview), "官方公告");
        waitToast("抱歉，您没有权限在该版块发帖");
        pickItem((ListView) select.findViewById(R.id.section_listview), "攻略心得");
        // Picking a section fills the type list; picking a type then finishes the picker.
        waitShows(select, "心得");
        pickItem((ListView) select.findViewById(R.id.type_listview), "心得");
        assertTrue(select.isFinishing());
        // The picker's result intent is handed back to the post screen by hand.
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        waitShows(post, "分类：心得");

        ((EditText) post.findViewById(R.id.title_edittext)).setText("三驱两护阵容心得");
        ((EditText) post.findViewById(R.id.body_edittext)).setText("驱逐舰集火，护卫舰抗线。");
        post.findViewById(R.id.titlebar_right_textview1).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a dialog that has the confirm button counts, which marks it as the captcha
                // dialog.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.rlayout_confirm) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<Map<String, String>> codes = rows("seccode", "host", HOST);
        ((EditText) dialog.findViewById(R.id.content_edittext)).setText(codes.get(codes.size() - 1).get("code"));
        dialog.findViewById(R.id.rlayout_confirm).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return post.isFinishing();
            }
        });
        Map<String, String> thread = rows("thread", "subject", "三驱两护阵容心得").get(0);
        // The thread lands in the picked section (fid 3) with type id 12.
        assertEquals("3", thread.get("fid"));
        assertEquals("12", thread.get("typeid"));
    }

    /** Two quick taps on 发表 (the second before the first one's task ran) send the new thread once. */
    @Test
    public void newThreadTappedTwice() throws Exception {
        openForum(ALICE);
        ForumPostThreadActivityX32 post = start(ForumPostThreadActivityX32.class,
                new Intent(mContext, ForumPostThreadActivityX32.class).putExtra("fid", 2).putExtra("forumname", "综合讨论"));
        waitShows(post, "板块：综合讨论");
        ((EditText) post.findViewById(R.id.title_edittext)).setText("今晚联赛组队");
        ((EditText) post.findViewById(R.id.body_edittext)).setText("八点集合。");
        // Both clicks run before the looper processes anything, so the second one lands while the
        // first send is still pending.
        post.findViewById(R.id.titlebar_right_textview1).performClick();
        post.findViewById(R.id.titlebar_right_textview1).performClick();
        waitToast("发帖成功 经验 +2");
        assertEquals(1, rows("thread", "subject", "今晚联赛组队").size());
        // the forum refuses a second thread so soon: its refusal shows only if the second tap sent one
        assertFalse("a second thread was sent", ShadowToast.showedCustomToast("抱歉，您两次发表间隔少于 15 秒，请稍候再发表", R.id.content_textview));
    }

    /**
     * Rows are rebuilt from the adapter and the first match is clicked, with its position also
     * used as the id; if no row contains the text, an AssertionError names it.
     */
    private static void pickItem(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
