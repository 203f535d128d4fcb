/*
 * Tests the customer-service centre. centre() brings up a signed-in VIP session by running
 * CheckVipTask and waiting for its stored result, then starts ServiceActivity. open() clicks a
 * menu row and returns the started intent, and gm() follows the GM row into MyGmProfileActivity.
 * Each test then drives one screen: pushes are sent as broadcasts with the action the message
 * service uses, server effects are read back as data rows, and web forms are driven through
 * WebPages on the first WebView found. Loads, uploads and sends finish asynchronously, so most
 * steps go through waitFor.
 */
package com.netease.gameforums.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.menus.MenusTestSupport;
import com.netease.gameforums.task.CheckVipTask;
import com.netease.gameforums.ui.activity.FeedbackActivity;
import com.netease.gameforums.ui.activity.ImageViewerActivity;
import com.netease.gameforums.ui.activity.ManagerDynamicActivity;
import com.netease.gameforums.ui.activity.ManagerOnlineActivity;
import com.netease.gameforums.ui.activity.MyGmProfileActivity;
import com.netease.gameforums.ui.activity.QuestionDetailActivity;
import com.netease.gameforums.ui.activity.QuestionListActivity;
import com.netease.gameforums.ui.activity.ServiceActivity;
import com.netease.gameforums.ui.activity.SubmitEditActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.HttpHelper;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import host.WebPages;

/** The customer-service centre: the VIP's GM (profile, status, photos, chat, call, posts), questions and their form, feedback. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest extends MenusTestSupport {

    /** Alice, a VIP of game 101, signed in, after the launch's VIP check; the centre as the left menu opens it. */
    private ServiceActivity centre() throws Exception {
        initApp(101);
        signIn("alice@163.com");
        // CheckVipTask writes account_gameid_isvip. The wait checks that value's ending for the
        // VIP flag and GM id, so the centre is built with the GM row.
        new CheckVipTask(mContext).execute();
        waitFor(() -> AppDataHelper.getInstance(mContext).getString("account_gameid_isvip", "").endsWith("true,kf1001"));
        final ServiceActivity a = start(ServiceActivity.class, new Intent());
        // The GM row appears only after the centre has loaded; returning earlier would race it.
        waitFor(() -> findText(a.getWindow().getDecorView(), "我的专属客服") != null);
        return a;
    }

    /**
     * Clicking a row of the centre's menu list starts another activity, and that intent is
     * returned for start().
     */
    private Intent open(ServiceActivity centre, String row) throws Exception {
        clickRow((ListView) centre.findViewById(R.id.lv_fragment_menu), row);
        return nextStarted();
    }

    private MyGmProfileActivity gm() throws Exception {
        final MyGmProfileActivity gm = start(MyGmProfileActivity.class, open(centre(), "我的专属客服"));
        // The profile counts as ready once the GM's name has loaded.
        waitFor(() -> findText(gm.getWindow().getDecorView(), "小星") != null);
        return gm;
    }

    @Test
    public void theCentreOffersTheGmMessagesQuestionsAndFeedback() throws Exception {
        ServiceActivity a = centre();
        // Each fixed row must be shown alongside the GM row.
        for (String row : new String[]{"系统消息", "我的提问", "账号问题", "充值问题", "意见反馈"}) {
            shows(a, row);
        }
        // Without a VIP service for the game there is no GM row.
        AppDataHelper.getInstance(mContext).putInt("select_game_id", 102);
        // Rerunning the check for game 102 rewrites the stored value to end in "102,false"; a
        // centre started after that has no GM row.
        new CheckVipTask(mContext).execute();
        waitFor(() -> AppDataHelper.getInstance(mContext).getString("account_gameid_isvip", "").endsWith("102,false"));
        ServiceActivity other = start(ServiceActivity.class, new Intent());
        assertEquals(null, findText(other.getWindow().getDecorView(), "我的专属客服"));
    }

    @Test
    public void theGmProfileShowsStatusFromPushPhotosAndCalls() throws Exception {
        final MyGmProfileActivity gm = gm();
        shows(gm, "(在线)");
        assertEquals(View.VISIBLE, gm.findViewById(R.id.iv_gmprofile_image3).getVisibility());
        // A status push (as the message service hands it on) changes the status shown.
        mContext.sendBroadcast(new Intent("yxzs.163.com_G7").putExtra("topic", "yxzs.163.com/specify").putExtra("message",
                "[{\"message\":{\"content\":\"{\\\"type\\\":\\\"STATUS\\\",\\\"content\\\":\\\"BUSY\\\"}\"}}]"));
        // The message is nested JSON: an outer array whose item's content is itself a JSON string
        // with type STATUS and content BUSY. The shown status must change to busy.
        waitFor(() -> findText(gm.getWindow().getDecorView(), "(忙碌)") != null);

        gm.findViewById(R.id.iv_gmprofile_avatar).performClick();
        Intent photo = nextStarted();
        assertEquals(ImageViewerActivity.class.getName(), photo.getComponent().getClassName());
        // The viewer gets the avatar address followed by ";ImageList="; only this prefix is
        // checked.
        assertTrue(photo.getStringExtra("url").startsWith("http://img.forum.example/img/gm1001-120x120.png;ImageList="));

        gm.findViewById(R.id.rlayout_gmprofile_call).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Calling uses ACTION_CALL with a tel: URI.
        assertEquals("tel:4001234567", call.getDataString());
    }

    @Test
    public void aMessageToTheGmIsSentAndItsAnswerArrives() throws Exception {
        MyGmProfileActivity gm = gm();
        gm.findViewById(R.id.rlayout_gmprofile_send).performClick();
        final ManagerOnlineActivity chat = start(ManagerOnlineActivity.class, nextStarted());
        ((EditText) chat.findViewById(R.id.et_manager_chat_input)).setText("充值没到账");
        chat.findViewById(R.id.btn_manager_chat_send).performClick();
        // The sent text shows in the chat, and a server chat row for the account must exist with
        // direction "1".
        waitFor(() -> findText(chat.getWindow().getDecorView(), "充值没到账") != null);
        waitFor(() -> row("chat", "account", "alice@163.com") != null);
        assertEquals("1", row("chat", "account", "alice@163.com").get("direction"));

        // The GET sets a GM answer for the account. The empty push broadcast that follows must
        // lead the chat to show that answer.
        HttpHelper.doHttpGet("http://standin.example/gm?account=alice%40163.com&text=" + URLEncoder.encode("已为您补发", "UTF-8"));
        mContext.sendBroadcast(new Intent("yxzs.163.com_G7").putExtra("topic", "yxzs.163.com/specify").putExtra("message", "[]"));
        waitFor(() -> findText(chat.getWindow().getDecorView(), "已为您补发") != null);
    }

    @Test
    public void theGmsPostsShowAndCanBeLikedOnce() throws Exception {
        MyGmProfileActivity gm = gm();
        gm.findViewById(R.id.rlayout_gmprofile_dynamic).performClick();
        final ManagerDynamicActivity posts = start(ManagerDynamicActivity.class, nextStarted());
        waitFor(() -> findText(posts.getWindow().getDecorView(), "周末值班中，欢迎来聊") != null);
        ListView list = ((PullToRefreshListView) posts.findViewById(R.id.lv_manager_dynamic)).getRefreshableView();
        // row() lays the list out and returns the row at position 1. Clicking its like label must
        // raise votecount of post 2 on the server to 6 and relabel the row.
        findText(row(list, 1), "赞 5").performClick();
        waitFor(() -> "6".equals(row("gmdyn", "id", "2").get("votecount")));
        waitFor(() -> findText(posts.getWindow().getDecorView(), "已赞 6") != null);
    }

    @Test
    public void myQuestionsListAndOpenWithTheirToken() throws Exception {
        final QuestionListActivity list = start(QuestionListActivity.class, open(centre(), "我的提问"));
        waitFor(() -> findText(list.getWindow().getDecorView(), "充值未到账") != null);
        shows(list, "未回复");
        shows(list, "已回复");
        clickRow(((PullToRefreshListView) list.findViewById(R.id.question_listview)).getRefreshableView(), "绑定手机收不到验证码");
        final QuestionDetailActivity detail = start(QuestionDetailActivity.class, nextStarted());
        // The detail page's URL is set only after loading, so the wait avoids reading null.
        waitFor(() -> shadowOf(firstWebView(detail.getWindow().getDecorView())).getLastLoadedUrl() != null);
        String url = shadowOf(firstWebView(detail.getWindow().getDecorView())).getLastLoadedUrl();
        // The loaded URL carries a token and ends with id 9001, the id of the question that was
        // clicked.
        assertTrue(url, url.startsWith("http://page.forum.example/question.html?token=") && url.endsWith("&id=9001"));
        // WebPages.load serves the page so that its content can be checked.
        assertTrue(WebPages.load(firstWebView(detail.getWindow().getDecorView())).contains("已为您重置绑定"));
    }

    @Test
    public void aFailedQuestionPageRetriesItsOwnAddress() throws Exception {
        initApp(101);
        signIn("alice@163.com");
        // Opened directly with qid "404" and a token URL template holding two %s placeholders; the
        // load must end in the failure state.
        final QuestionDetailActivity detail = start(QuestionDetailActivity.class, new Intent().putExtra("qid", "404")
                .putExtra("token_url", "http://api.forum.example/negs/csa/token?data=%s&sid=%s").putExtra("token_pid", "101"));
        final View loading = detail.findViewById(R.id.loading_view);
        waitFor(() -> findText(loading, mContext.getString(R.string.loading_fail)) != null);
        String failed = shadowOf(firstWebView(detail.getWindow().getDecorView())).getLastLoadedUrl();
        long t = SystemClock.uptimeMillis();
        // A touch on the failure view retries. The last loaded URL must stay the same failed
        // address, with both placeholders filled and the id at the end.
        loading.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(failed, shadowOf(firstWebView(detail.getWindow().getDecorView())).getLastLoadedUrl());
        assertTrue(failed.endsWith("&id=404") && !failed.contains("%s"));
    }

    @Test
    public void aQuestionWithAPhotoReachesTheServer() throws Exception {
        final SubmitEditActivity form = start(SubmitEditActivity.class, open(centre(), "账号问题"));
        shows(form, "账号问题");
        final WebView web = firstWebView(form.getWindow().getDecorView());
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        WebPages.load(web);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        WebPages.tapLink(web, "添加图片");
        clickInDialog("拍照");
        ShadowActivity.IntentForResult camera = forResult(form, android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // After the photo returns, the page's onPicture is called with the image id, and the
        // server holds a qimage row for it.
        waitFor(() -> "javascript:onPicture(\"img1\")".equals(shadowOf(web).getLastLoadedUrl()));
        assertNotNull(row("qimage", "id", "img1"));

        WebPages.submit(web, "title=换绑手机&content=旧手机号已停用&images=img1");
        // deliver is called on every poll, not once, so the wait keeps calling it until the
        // question row exists.
        waitFor(() -> {
            WebPages.deliver(web);
            return row("question", "qtitle", "换绑手机") != null;
        });
        // The question row carries the signed-in account and the attached image id.
        assertEquals("alice@163.com", row("question", "qtitle", "换绑手机").get("account"));
        assertEquals("img1", row("question", "qtitle", "换绑手机").get("images"));
    }

    @Test
    public void feedbackReachesTheServerWithTheAccount() throws Exception {
        final FeedbackActivity feedback = start(FeedbackActivity.class, open(centre(), "意见反馈"));
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        // Empty feedback is refused at once with a toast.
        assertEquals(mContext.getString(R.string.feedback_empty_hint), toast());
        ((EditText) feedback.findViewById(R.id.et_feedback_opinion)).setText("希望增加夜间模式");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        waitFor(() -> row("feedback", "advice", "希望增加夜间模式") != null);
        // The server keeps the account under "urs" and the game id as the text "101".
        assertEquals("alice@163.com", row("feedback", "advice", "希望增加夜间模式").get("urs"));
        assertEquals("101", row("feedback", "advice", "希望增加夜间模式").get("gameId"));
        waitFor(feedback::isFinishing);
    }

    /**
     * Depth-first search that returns the first WebView in the view tree, the root included, or
     * null when there is none.
     */
    private static WebView firstWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            WebView found = firstWebView(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
