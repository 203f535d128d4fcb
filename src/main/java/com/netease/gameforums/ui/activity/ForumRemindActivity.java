/*
 * Shows a two-page screen of forum reminders and chats, and lets the user reply to a reminder from
 * a bottom editor. A ViewPager holds the remind list (page 0) and the chat list (page 1); tab taps
 * and page swipes both go through selectRemind/selectChat, and the mRemind flag keeps the tab
 * styling in step with the page. A reply starts in the remind list's onReply callback, which opens
 * the editor and stores the target fid/tid/pid. Send then runs two tasks in a chain:
 * SendImageAndPostTask uploads every image in the static SelectImageAdapter.mSelectedImageList and
 * collects their URLs, then PostReplyTask fetches the reply form data and posts the message. The
 * static image list and ForumChatFriendActivity.mDeleteChat are shared with other screens and are
 * read and reset here in onResume, after a successful post and on leaving.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.ForumChatListView;
import com.netease.gameforums.ui.widget.ForumRemindListView;
import com.netease.gameforums.ui.widget.ScrollViewNoIntercept;
import com.netease.gameforums.ui.widget.SelectImageAdapter;
import com.netease.gameforums.ui.widget.ToolboxForForum;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛界面中的提醒和聊天界面
 * 
 */
public class ForumRemindActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Log tag for the raw server responses written by PostReplyTask.
     */
    private static final String TAG = ForumRemindActivity.class.getSimpleName();
    private ViewPagerAdapter mViewPagerAdapter;
    private ForumRemindListView mRemindListView;
    private ForumChatListView mChatListView;
    /**
     * True while the remind tab is styled as selected. It starts true, matching the hidden second
     * underline set in initView. It makes selectRemind and selectChat restyle only on a real
     * switch, so repeated calls do nothing.
     */
    private boolean mRemind;
    private View mLine1, mLine2;
    private TextView mRemindTv, mChatTv;
    /**
     * Page indices follow the order in which initData adds the two list views to the pager
     * adapter.
     */
    private static final int PAGE_ONE_REMIND = 0;
    private static final int PAGE_TWO_CHAT = 1;
    private ImageView mNoticeImageView,mMoreNoticeImageView;
    private ViewPager mViewPager;

    private EditText mContentEditText;
    private ToolboxForForum mToolboxWidget;
    private Dialog mDialog;
    /**
     * Reply target set by the remind list's onReply and read by PostReplyTask when building both
     * requests. All three stay 0 until the first onReply call.
     */
    private int mFid, mTid, mPid;
    private AppDataHelper mAppDataHelper;
    /**
     * Image URLs from the current send. SendImageAndPostTask fills it on a background thread,
     * PostReplyTask appends it to the message, and PostReplyTask.onPostExecute clears it whatever
     * the result, so each send starts empty.
     */
    private List<String> mImageUrlList;
    private ScrollViewNoIntercept mBottomLayout;
    private InputMethodManager mInputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_remind_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        Commons.fixAndroidBug5497(this, false);

        // The keyboard stays hidden on entry; only onReply opens it explicitly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Order matters: initData needs the pager found in initView, and initListener attaches
        // callbacks to the list views created in initData.
        initView();
        initData();
        initListener();
    }

    private void initView()
    {
        TextView titlebarTitle=(TextView)findViewById(R.id.titlebar_title);
        titlebarTitle.setText(getResources().getString(R.string.forum_inform));
        mNoticeImageView = (ImageView) findViewById(R.id.notice_imageview);
        mMoreNoticeImageView=(ImageView) findViewById(R.id.more_notice_imageview);
        mRemindTv = (TextView) findViewById(R.id.tv_forum_inform_remind);
        mChatTv = (TextView) findViewById(R.id.tv_forum_inform_chat);
        mLine1 = findViewById(R.id.v_forum_my_inform_line1);
        mLine2 = findViewById(R.id.v_forum_my_inform_line2);
        mLine2.setVisibility(View.INVISIBLE);

        mBottomLayout = (ScrollViewNoIntercept) findViewById(R.id.forum_bottom_edit);
        mContentEditText = (EditText) findViewById(R.id.content_edittext);
        // A tap on the editor is routed through onClick, which hides the toolbox so it does not
        // sit under the keyboard.
        mContentEditText.setOnClickListener(this);
        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
        mViewPager = (ViewPager) findViewById(R.id.vp_content);
    }

    private void initData()
    {
        // 论坛评论
        mContentEditText.setFocusableInTouchMode(true);
        mInputMethodManager = (InputMethodManager)mContentEditText.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        mAppDataHelper = AppDataHelper.getInstance(this);
        mImageUrlList = new ArrayList<String>();
        // 论坛提醒
        mRemind = true;
        // Missing counts default to 0. The counts and the message array go straight to the remind
        // list's init.
        int count1 = getIntent().getIntExtra("count1", 0);
        int count2 = getIntent().getIntExtra("count2", 0);
        int count3 = getIntent().getIntExtra("count3", 0);
        Parcelable[] msgArr = getIntent().getExtras().getParcelableArray("new_msg");
        mRemindListView = new ForumRemindListView(this);
        mRemindListView.init(count1, count2, count3, msgArr);
        mChatListView = new ForumChatListView(this);

        // Adding the remind view first and the chat view second is what makes PAGE_ONE_REMIND 0
        // and PAGE_TWO_CHAT 1.
        List<View> views = new ArrayList<View>();
        views.add(mRemindListView);
        views.add(mChatListView);
        mViewPagerAdapter = new ViewPagerAdapter(views);
        mViewPager.setAdapter(mViewPagerAdapter);
    }

    private void initListener()
    {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.rlayout_forum_inform_remind).setOnClickListener(this);
        findViewById(R.id.rlayout_forum_inform_chat).setOnClickListener(this);
        findViewById(R.id.more_imageview).setOnClickListener(this);
        findViewById(R.id.send_button).setOnClickListener(this);
        findViewById(R.id.voice_imageview).setOnClickListener(this);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Swipe-back is turned on only while the remind page shows and off on the chat
                // page. The listener fires only when the page actually changes.
                if (position == PAGE_ONE_REMIND)
                {
                    selectRemind();
                    setSwipeBackEnable(true);
                }
                else if (PAGE_TWO_CHAT == position)
                {

                    selectChat();
                    setSwipeBackEnable(false);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {
            }
        });

        // 回复提醒
        mRemindListView.setOnReplyInterface(new ForumRemindListView.OnReplyInterface()
        {
            @Override
            public void onReply(int fid, int tid, int pid, String username)
            {
                // Opens the editor, hides the toolbox, puts the cursor at the end of any existing
                // text and raises the keyboard. For example, a username "abc" gives the hint
                // "回复abc". The stored ids decide which thread and post the next send answers.
                mBottomLayout.setVisibility(View.VISIBLE);
                if (mToolboxWidget.isShown()) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
                mContentEditText.requestFocus();
                mContentEditText.setHint("回复" + username);
                mContentEditText.setSelection(mContentEditText.getText().toString().length());
                mInputMethodManager.showSoftInput(mContentEditText,0);
                mFid = fid;
                mTid = tid;
                mPid = pid;
            }
        });

        mRemindListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the remind list closes the editor and keyboard. Returning false lets
                // the list still handle the touch and scroll.
                mBottomLayout.setVisibility(View.GONE);
                mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(),0);
                return false;
            }


        });

        // 聊天
        mChatListView.setOnItemClickListener(new ForumChatListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(String uid, String userName, String userAvatarUrl)
            {
                // Opens the chat detail screen, passing the clicked user's id, name and avatar URL
                // as extras.
                Intent intent = new Intent(ForumRemindActivity.this, ForumChatDetailActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("userName", userName);
                intent.putExtra("userAvatarUrl", userAvatarUrl);
                startActivity(intent);
            }
        });
        mChatListView.setOnReceiveNewMessageListener(new ForumChatListView.OnReceiveNewMessageListener()
        {
            @Override
            public void onReceiveNewMessage()
            {
                // Marks that a new chat message arrived; onResume hides the mark again.
                mNoticeImageView.setVisibility(View.VISIBLE);
            }
        });

        mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener()
        {

            @Override
            public void onVoiceInput(String text)
            {
                // Voice text is inserted at the cursor rather than appended. Emotion keys below
                // are inserted the same way.
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, text);
            }
        });

        mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener()
        {
            @Override
            public void onEmotionSelected(String key)
            {
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, key);
            }

            @Override
            public void onEmotionDelete()
            {
                ForumHelper.deleteEmotionInEditText(mContentEditText);
            }
        });

        /**
         * 快速输入监听
         */
        mToolboxWidget.setOnFastInputListener(new ToolboxForForum.OnFastInputListener()
        {

            @Override
            public void onFastInput(String text) {

                // Fast input replaces the whole editor content, unlike voice and emotion input,
                // which insert.
                mContentEditText.setText(text);

            }

        });

        /**图片删除监听*/
        mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener() {
            @Override
            public void onImageDelete(String uri) {
                // The more-button dot shows only while at least one image is still selected.
                // onResume and a successful post use the same check.
                if(SelectImageAdapter.mSelectedImageList.size()>0){
                    mMoreNoticeImageView.setVisibility(View.VISIBLE);
                } else {
                    mMoreNoticeImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNoticeImageView.setVisibility(View.GONE);
        // The flag is reset before reloading, so a deletion on the chat-friend screen causes
        // exactly one full reload with getData(true). Otherwise the chat list is only re-sorted.
        if (ForumChatFriendActivity.mDeleteChat) {
            ForumChatFriendActivity.mDeleteChat = false;
            mChatListView.getData(true);
        }
        else {
            mChatListView.sortData();
        }

        // Refreshes the toolbox's image strip from the shared static list, then syncs the dot with
        // it.
        mToolboxWidget.setSelectedImages();
        if(SelectImageAdapter.mSelectedImageList.size()>0){
            mMoreNoticeImageView.setVisibility(View.VISIBLE);
        } else {
            mMoreNoticeImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;

        case R.id.rlayout_forum_inform_remind:
            selectRemind();
            // Calling selectRemind here and again from the page listener is harmless, because the
            // mRemind guard makes the second call do nothing.
            mViewPager.setCurrentItem(PAGE_ONE_REMIND);
            break;

        case R.id.rlayout_forum_inform_chat:
            selectChat();
            // selectChat also closes the reply editor and keyboard before the pager moves.
            mViewPager.setCurrentItem(PAGE_TWO_CHAT);
            break;

        case R.id.more_imageview:
            onMoreClick();
            break;

        case R.id.content_edittext:
            mToolboxWidget.setVisibility(View.GONE);
            break;

        case R.id.send_button:
            onSendClick();
            break;
            
        case R.id.voice_imageview:
            mToolboxWidget.startRecognize();
            break;
        }
    }

    private void selectRemind()
    {
        // Runs only when switching from chat back to remind. It does not reopen the editor that
        // selectChat closed.
        if (!mRemind)
        {
            mRemindTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
            mLine1.setVisibility(View.VISIBLE);
            mChatTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
            mLine2.setVisibility(View.INVISIBLE);
            mRemind = true;
        }
    }

    private void selectChat()
    {
        if (mRemind)
        {
            // Leaving the remind page closes any open reply editor and its keyboard.
            mBottomLayout.setVisibility(View.GONE);
            mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
            mRemindTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
            mLine1.setVisibility(View.INVISIBLE);
            mChatTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
            mLine2.setVisibility(View.VISIBLE);
            mRemind = false;
        }
    }

    private void onMoreClick()
    {
        // Cycles through three states. If the toolbox is hidden, it is shown on the menu. If it is
        // showing the menu, it is hidden. If it is showing another panel, it switches to the menu.
        // In every case the keyboard is then hidden.
        if (mToolboxWidget.getVisibility() == View.GONE)
        {
            mToolboxWidget.setVisibility(View.VISIBLE);
            mToolboxWidget.showMenuLayout();
        }
        else if (mToolboxWidget.isMenuLauoutShown())
        {
            mToolboxWidget.setVisibility(View.GONE);
        }
        else
        {
            mToolboxWidget.showMenuLayout();
        }
        
        InputMethodManager inputManger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManger.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void onSendClick()
    {
        postReplyToThread();
    }

    private void postReplyToThread()
    {
        // A new loading dialog is created on each send; PostReplyTask.onPostExecute cancels it.
        mDialog = new DialogLoading(this, "正在发送...");
        mDialog.show();
        // Image uploads run first; their onPostExecute starts PostReplyTask, so the reply always
        // sees the finished URL list.
        new SendImageAndPostTask().execute();
    }

    private class PostReplyTask extends AsyncTask<Integer, Void, String>
    {
        private String mMessage;
        private final String SUCCEED = "发表成功";
        private final String FAILED = "发表失败";
        /**
         * The toast text. It starts as FAILED and each failure path overwrites it with a more
         * specific reason. Only onPostExecute sets it to SUCCEED, after a confirmed post.
         */
        private String mDescription = FAILED;

        public PostReplyTask(String message)
        {
            mMessage = message;
        }

        @Override
        protected String doInBackground(Integer... params)
        {
            String replyResult;
            JSONObject outerJsonObject,innerJsonObject;
            // First request, without replysubmit, which fetches the form data. For example, tid 5,
            // fid 2 and pid 9 give "request_name=post&action=reply&tid=5&fid=2&reppost=9".
            StringBuilder formParams = new StringBuilder();
            formParams.append("request_name=post&action=reply").
                append("&tid=").append(mTid).
                append("&fid=").append(mFid).
                append("&reppost=").append(mPid);
            String formReslut = ForumUrlHelper.doHttpWithCookieAndTry(ForumRemindActivity.this,
                    ForumHelper.getHostUrl(ForumRemindActivity.this), formParams.toString(), 1);
            // A null response means the first request got nothing back, so the form credentials
            // are reported as unavailable.
            if (formReslut == null)
            {
                mDescription = "回复失败，获取凭证失败";
            }
            else
            {
                LogHelper.i(TAG, formReslut);
                try
                {
                    String formhash, noticeAuthor, noticeTrimStr, noticeAuthormsg, defaultMessage;
                    outerJsonObject = new JSONObject(formReslut);
                    innerJsonObject = outerJsonObject.optJSONObject("result");
                    // Only code 200 goes on to post. The formhash and notice fields from this
                    // response are echoed into the submit request.
                    int code = innerJsonObject.optInt("code");
                    if (code == 200)
                    {
                        formhash = outerJsonObject.optString("formhash");
                        defaultMessage = outerJsonObject.optString("default_message");
                        noticeAuthor = Commons.getURLCode(outerJsonObject.optString("noticeauthor"), "UTF-8");
                        noticeTrimStr = Commons.getURLCode(outerJsonObject.optString("noticetrimstr"), "UTF-8");
                        noticeAuthormsg = Commons.getURLCode(outerJsonObject.optString("noticeauthormsg"), "UTF-8");
                        // The message is built in this order: the server's default_message prefix,
                        // then the typed text, then the image URLs appended by
                        // ForumHelper.appendImageUrl, and the whole result is finally passed
                        // through getURLCode.
                        mMessage = defaultMessage + mMessage;
                        mMessage = ForumHelper.appendImageUrl(mMessage, mImageUrlList);
                        mMessage = Commons.getURLCode(mMessage, "UTF-8");

                        StringBuilder replyParams = new StringBuilder();
                        replyParams.append("request_name=post&action=reply&replysubmit=1").
                                append("&tid=").append(mTid).
                                append("&fid=").append(mFid).
                                append("&message=").append(mMessage).
                                append("&formhash=").append(formhash).
                                append("&noticeauthor=").append(noticeAuthor).
                                append("&noticetrimstr=").append(noticeTrimStr).
                                append("&noticeauthormsg=").append(noticeAuthormsg);
                        // Second request, with replysubmit=1. Its raw response is returned
                        // unparsed, and onPostExecute reads its code.
                        replyResult = ForumUrlHelper.doHttpWithCookieAndTry(ForumRemindActivity.this,
                                    ForumHelper.getHostUrl(ForumRemindActivity.this), replyParams.toString(), 1);

                        LogHelper.i(TAG, replyResult);
                        return replyResult;
                    }
                    else if(code == 301 || code == 490)
                    {
                        // Codes 301 and 490 set a permission message and fall through to the final
                        // return null.
                        mDescription = "管理员设置了回帖权限，您没有权限在该板块回复";
                    }
                    else{
                        // Any other code shows the server's own desc text.
                        mDescription = innerJsonObject.optString("desc");
                        return null;
                    }
                }
                catch (Exception e)
                {
                    // Any parse failure, including a missing "result" object, returns null with
                    // mDescription still FAILED.
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            try {
                // Cancelling the dialog is wrapped in a try, so an exception there is only printed
                // and the rest still runs.
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared on every outcome, so a retry uploads the images again and rebuilds the URLs.
            mImageUrlList.clear();
            if (result == null)
            {
                ToastUtils.showShort(ForumRemindActivity.this, mDescription);
                return;
            }
            try
            {
                JSONObject outerJsonObject = new JSONObject(result);
                JSONObject innerJsonObject=outerJsonObject.optJSONObject("result");
                // The submit response has its own code. 201 means the reply was accepted but
                // awaits moderation; it is still treated as not SUCCEED, so the editor stays open
                // and a short toast is shown.
                int code=innerJsonObject.optInt("code");
                if(code != 200){
                    if(code == 201)
                    {
                        mDescription = "管理员设置了对新回复进行审核，您的回复通过审核后才会显示";
                    } else {
                        mDescription = innerJsonObject.optString("desc");
                    }
                } else {
                    // On success the shared image selection and the text are cleared and the
                    // toolbox is refreshed. Because the list was just emptied, the dot check below
                    // hides the dot.
                    SelectImageAdapter.mSelectedImageList.clear();
                    mContentEditText.setText("");
                    mToolboxWidget.setSelectedImages();
                    if(SelectImageAdapter.mSelectedImageList.size()>0){
                        mMoreNoticeImageView.setVisibility(View.VISIBLE);
                    } else {
                        mMoreNoticeImageView.setVisibility(View.GONE);
                    }
                    hideMoreLayoutAndInputMethod();
                    mDescription = SUCCEED;
                }
            }
            catch (JSONException e)
            {
                // A JSON error here leaves mDescription as FAILED.
                e.printStackTrace();
            }
            // Only a confirmed 200 closes the editor and shows the success tip; everything else
            // shows mDescription as a short toast.
            if (SUCCEED.equals(mDescription)) {
                mBottomLayout.setVisibility(View.GONE);
                ToastUtils.showSuccessTips(ForumRemindActivity.this, mDescription);
            }
            else {
                ToastUtils.showShort(ForumRemindActivity.this, mDescription);
            }
        }
    }

    private class SendImageAndPostTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            String getTokenUrl;
            String tokenString;
            // Each selected image gets its own token: the token URL is read from AppDataHelper and
            // fetched by GET. For example, host "h/" and objectName "o.jpg" add "h/o.jpg" to the
            // list. An exception for one image is printed and the loop continues with the next.
            for (String path : SelectImageAdapter.mSelectedImageList) {
                getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
                tokenString = HttpHelper.doHttpGet(getTokenUrl);
                try {
                    JSONObject resultObject = new JSONObject(tokenString);
                    if (resultObject.optInt("code") == 200) {
                        String token = resultObject.optString("token");
                        String bucketName = resultObject.optString("bucketName");
                        String objectName = resultObject.optString("objectName");
                        mImageUrlList.add(resultObject.optString("host") + resultObject.optString("objectName"));
                        ForumHelper.doUpload(ForumRemindActivity.this, path, token, bucketName, objectName, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The text is read on the UI thread after all uploads finish, so anything typed during
            // the upload is included in the reply.
            String message = mContentEditText.getText().toString();
            new PostReplyTask(message).execute();
        }
    }

    private void hideMoreLayoutAndInputMethod()
    {
        // Called after a successful post to close both the toolbox and the keyboard.
        if(mToolboxWidget.getVisibility()==View.VISIBLE){
            mToolboxWidget.setVisibility(View.GONE);
        }
        InputMethodManager inputManger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManger.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

    }

    @Override
    public void onBackPressed() {

        // Back first closes the toolbox and stays on the screen. Only when the toolbox is already
        // hidden does it clear the shared image selection and leave, so the selection does not
        // carry over to other screens.
        if(mToolboxWidget.isShown())
        {
            mToolboxWidget.setVisibility(View.GONE);

        }
        else {
            SelectImageAdapter.mSelectedImageList.clear();
            super.onBackPressed();
        }

    }
}
