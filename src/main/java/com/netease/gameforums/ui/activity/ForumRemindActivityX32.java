/*
 * Runs a screen with two swipeable pages: a list of forum reminders, whose items can be answered,
 * and a chat list that opens a chat screen for each user. Picking a reminder to answer stores the
 * forum, thread and post ids. The send button then starts a chain of background tasks: fetch the
 * form hash and, if needed, a security code; upload any selected images; then submit the reply
 * along with quote fields fetched from the server. The selected images live in a static list on
 * SelectImageAdapter, which the toolbox widget also reads. mForbidPost stops a second send from
 * starting while the first is still running.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.netease.cloud.nos.android.core.CallRet;
import com.netease.cloud.nos.android.core.Callback;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.task.ExtcreditsTask;
import com.netease.gameforums.ui.widget.DialogForSecurityCode;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.ForumChatListViewX32;
import com.netease.gameforums.ui.widget.ForumRemindListViewX32;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.ScrollViewNoIntercept;
import com.netease.gameforums.ui.widget.SelectImageAdapter;
import com.netease.gameforums.ui.widget.ToolboxForForum;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 论坛@界面
 */
public class ForumRemindActivityX32 extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag, used by the image-upload callbacks.
     */
    private static final String TAG = "ForumRemindActivityX32";

    private TextView mRemindTv;
    private TextView mChatTv;
    /**
     * mLine1 underlines the reminder tab and mLine2 underlines the chat tab; only one of them is
     * visible at a time.
     */
    private View mLine1;
    private View mLine2;

    private ViewPager mViewPager;
		private ViewPagerAdapter mViewPagerAdapter;

    private ForumRemindListViewX32 mRemindListView;
    private ForumChatListViewX32 mChatListView;

    /**
     * Shown when the chat list reports a new message; hidden again on each onResume.
     */
    private ImageView mNoticeImageView;
    /**
     * Visible exactly when the shared selected-image list is non-empty; it is refreshed after
     * resume, after an image is deleted and after a successful reply.
     */
    private ImageView mMoreNoticeImageView;

    /**
     * Reply bar: shown by the reply callback, hidden when the reminder list is touched, when the
     * chat tab is selected or after a successful reply.
     */
    private ScrollViewNoIntercept mBottomLayout;
    private ToolboxForForum mToolboxWidget;
    private EditText mContentEditText;
    private InputMethodManager mInputMethodManager;

    /**
     * Loading dialog created by each SendImageAndPostTask; it is cancelled either by postThread on
     * failure or by PostReplyTask when the post finishes.
     */
    private Dialog mDialog;
    private AppDataHelper mAppDataHelper;
    /**
     * Public image URLs (host plus object name), added as each upload token is received;
     * PostReplyTask appends them to the message, and the list is cleared at the start of each
     * upload task and after each post.
     */
    private List<String> mImageUrlList;

    /**
     * Page indices; they match the order in which initData adds the two views to the adapter.
     */
    private static final int PAGE_ONE_REMIND = 0;
    private static final int PAGE_TWO_CHAT = 1;
    /**
     * Starts as the intent extra, is overwritten by GetFormHashTask before each send, and must not
     * be null for PostReplyTask to submit.
     */
    private String mFormhash;
    /**
     * Server hash, the code the user typed and the cookies from the code dialog; these three are
     * sent only when mNeedSecurityCode is set.
     */
    private String mSecurityHash;
    private String mSecurityCode;
    private String mCookies;

    /**
     * Target of the reply, copied from the reminder list's reply callback; each is 0 until an item
     * has been answered.
     */
    private int mFid;
    private int mTid;
    private int mPid;

    /**
     * Guards against a second send while one is in flight: set when a send starts, cleared when a
     * post finishes, an upload fails, the security code cannot be fetched or the security-code
     * dialog is dismissed.
     */
    private boolean mForbidPost = false;
    /**
     * True while the reminder tab is highlighted; selectRemind and selectChat restyle the tabs
     * only when this flag actually changes.
     */
    private boolean mRemind;
    /**
     * Set by GetFormHashTask when the form reports seccodecheck "1"; decides whether the final
     * post carries security-code fields and cookies.
     */
    private boolean mNeedSecurityCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_remind_layout_x32);
        setStatusBar(findViewById(R.id.common_titlebar));
        Commons.fixAndroidBug5497(this, false);
        // The keyboard stays hidden on entry; it is shown only when the user picks a reminder to
        // answer.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // initView must run first, because initData and initListener use the views it looks up.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        TextView titlebarTitle = (TextView) findViewById(R.id.titlebar_title);
        titlebarTitle.setText(getResources().getString(R.string.forum_inform));

        mNoticeImageView = (ImageView) findViewById(R.id.notice_imageview);
        mMoreNoticeImageView = (ImageView) findViewById(R.id.more_notice_imageview);

        mRemindTv = (TextView) findViewById(R.id.tv_forum_inform_remind);
        mChatTv = (TextView) findViewById(R.id.tv_forum_inform_chat);
        mLine1 = findViewById(R.id.v_forum_my_inform_line1);
        mLine2 = findViewById(R.id.v_forum_my_inform_line2);
        // The reminder tab starts selected, which matches mRemind being set to true in initData.
        mLine2.setVisibility(View.INVISIBLE);

        mBottomLayout = (ScrollViewNoIntercept) findViewById(R.id.forum_bottom_edit);

        mContentEditText = (EditText) findViewById(R.id.content_edittext);
        // Clicking the input box hides the toolbox panel (see onClick).
        mContentEditText.setOnClickListener(this);

        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);

        mViewPager = (ViewPager) findViewById(R.id.vp_content);
    }

    private void initData() {
        mContentEditText.setFocusableInTouchMode(true);
        mInputMethodManager = (InputMethodManager) mContentEditText.getContext()
                .getSystemService(INPUT_METHOD_SERVICE);
        mAppDataHelper = AppDataHelper.getInstance(this);
        mImageUrlList = new ArrayList<String>();
        mRemind = true;

        // Each count defaults to 0 when absent; all three go to the reminder list, and count3 is
        // also given to the chat list as its new-friend count.
        int count1 = getIntent().getIntExtra("count1", 0);
        int count2 = getIntent().getIntExtra("count2", 0);
        int count3 = getIntent().getIntExtra("count3", 0);

        mFormhash = getIntent().getStringExtra("formhash");
        // Expects the launching intent to carry extras; the new_msg parcelable array is passed
        // as-is to the reminder list.
        Bundle bundle = getIntent().getExtras();
        Parcelable[] msgArr = bundle.getParcelableArray("new_msg");

        mRemindListView = new ForumRemindListViewX32(this);
        mRemindListView.init(count1, count2, count3, msgArr);

        mChatListView = new ForumChatListViewX32(this);
        mChatListView.initNewFriend(count3);

        // List order fixes the page indices: the reminder list is page 0 and the chat list is page
        // 1.
        List<View> views = new ArrayList<View>();
        views.add(mRemindListView);
        views.add(mChatListView);
        mViewPagerAdapter = new ViewPagerAdapter(views);
        mViewPager.setAdapter(mViewPagerAdapter);
    }

    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.rlayout_forum_inform_remind).setOnClickListener(this);
        findViewById(R.id.rlayout_forum_inform_chat).setOnClickListener(this);
        findViewById(R.id.more_imageview).setOnClickListener(this);
        findViewById(R.id.send_button).setOnClickListener(this);
        findViewById(R.id.voice_imageview).setOnClickListener(this);

        // Keeps the tab styling in step when the user swipes between pages, and turns
        // BaseActivity's swipe-back on for the reminder page and off for the chat page.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == PAGE_ONE_REMIND) {
                    selectRemind();
                    setSwipeBackEnable(true);
                } else if (PAGE_TWO_CHAT == position) {
                    selectChat();
                    setSwipeBackEnable(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Opens the reply bar for the chosen reminder: the toolbox is hidden, the input gets
        // focus, a hint naming the user, the cursor at the end of any text already typed, and the
        // keyboard. The ids are stored for the send tasks.
        mRemindListView.setOnReplyInterface(new ForumRemindListViewX32.OnReplyInterface() {
            @Override
            public void onReply(int fid, int tid, int pid, String username) {
                mBottomLayout.setVisibility(View.VISIBLE);
                if (mToolboxWidget.isShown()) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
                mContentEditText.requestFocus();
                mContentEditText.setHint("回复" + username);
                mContentEditText.setSelection(mContentEditText.getText().toString().length());
                mInputMethodManager.showSoftInput(mContentEditText, 0);

                mFid = fid;
                mTid = tid;
                mPid = pid;
            }
        });

        // Touching the reminder list closes the reply bar and keyboard; returning false lets the
        // list still scroll and handle taps.
        mRemindListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mBottomLayout.setVisibility(View.GONE);
                mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
                return false;
            }
        });

        // Opens the chat detail screen for the tapped user, passing uid, name and avatar URL as
        // extras.
        mChatListView.setOnItemClickListener(new ForumChatListViewX32.OnItemClickListener() {
            @Override
            public void onItemClick(String uid, String userName, String userAvatarUrl) {
                Intent intent = new Intent(ForumRemindActivityX32.this, ForumChatDetailActivityX32.class);
                intent.putExtra("uid", uid);
                intent.putExtra("userName", userName);
                intent.putExtra("userAvatarUrl", userAvatarUrl);
                startActivity(intent);
            }
        });

        mChatListView.setOnReceiveNewMessageListener(new ForumChatListViewX32.OnReceiveNewMessageListener() {
            @Override
            public void onReceiveNewMessage() {
                mNoticeImageView.setVisibility(View.VISIBLE);
            }
        });

        // Inserts recognised speech at the cursor; for example, text "abc" with the cursor at 1
        // and result "X" becomes "aXbc".
        mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {
            @Override
            public void onVoiceInput(String voiceResult) {
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, voiceResult);
            }
        });

        // Inserts emotion codes at the cursor in the same way as voice input; deletion goes
        // through ForumHelper, which edits the text box directly.
        mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {
            @Override
            public void onEmotionSelected(String emotionName) {
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, emotionName);
            }

            @Override
            public void onEmotionDelete() {
                ForumHelper.deleteEmotionInEditText(mContentEditText);
            }
        });

        // Quick phrases replace the whole input rather than inserting at the cursor.
        mToolboxWidget.setOnFastInputListener(new ToolboxForForum.OnFastInputListener() {
            @Override
            public void onFastInput(String fastInputMsg) {
                mContentEditText.setText(fastInputMsg);
            }
        });

        // After the toolbox removes an image, the dot follows the size of the remaining shared
        // selection.
        mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener() {
            @Override
            public void onImageDelete(String uri) {
                if (SelectImageAdapter.mSelectedImageList.size() > 0) {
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

        // When ForumChatFriendActivityX32 has flagged a deleted chat, the flag is reset first so
        // that the reload happens once; otherwise the chat list is only re-sorted.
        mNoticeImageView.setVisibility(View.GONE);

        if (ForumChatFriendActivityX32.mDeleteChat) {
            ForumChatFriendActivityX32.mDeleteChat = false;
            mChatListView.getData(true);
        } else {
            mChatListView.sortData();
        }

        // The shared image selection may have changed on another screen, so the toolbox thumbnails
        // and the dot are rebuilt from it.
        mToolboxWidget.setSelectedImages();
        if (SelectImageAdapter.mSelectedImageList.size() > 0) {
            mMoreNoticeImageView.setVisibility(View.VISIBLE);
        } else {
            mMoreNoticeImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Tab clicks restyle first and then move the pager; the page listener then calls the same
        // select method again, which does nothing because of the mRemind guard.
        switch (v.getId()) {
            case R.id.titlebar_back_btn://返回键
                onBackPressed();
                break;
            case R.id.rlayout_forum_inform_remind:
                selectRemind();
                mViewPager.setCurrentItem(PAGE_ONE_REMIND);
                break;
            case R.id.rlayout_forum_inform_chat:
                selectChat();
                mViewPager.setCurrentItem(PAGE_TWO_CHAT);
                break;
            case R.id.more_imageview:
                onMoreClick();
                break;
            case R.id.send_button:
                onSendClick();
                break;
            case R.id.voice_imageview:
                mToolboxWidget.startRecognize();
                break;
            case R.id.content_edittext:
                mToolboxWidget.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void selectRemind() {
        if (!mRemind) {
            mRemindTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
            mLine1.setVisibility(View.VISIBLE);
            mChatTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
            mLine2.setVisibility(View.INVISIBLE);
            mRemind = true;
        }
    }

    /**
     * Besides restyling the tabs, leaving the reminder page also closes the reply bar and
     * keyboard, since the bar belongs to that page.
     */
    private void selectChat() {
        if (mRemind) {
            mBottomLayout.setVisibility(View.GONE);
            mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);

            mRemindTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
            mLine1.setVisibility(View.INVISIBLE);
            mChatTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
            mLine2.setVisibility(View.VISIBLE);
            mRemind = false;
        }
    }

    /**
     * Three cases: if the toolbox is hidden, show it on its menu; if it is showing its menu, hide
     * it; if it is showing something other than its menu, switch back to the menu. The keyboard is
     * hidden in every case.
     */
    private void onMoreClick() {
        if (!mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.VISIBLE);
            mToolboxWidget.showMenuLayout();
        } else if (mToolboxWidget.isMenuLauoutShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        } else {
            mToolboxWidget.showMenuLayout();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void onSendClick() {
        postReplyToThread();
    }

    //发送主题
    private void postReplyToThread() {
        // Starts the send chain only when no send is running; the flag is set before the task
        // starts, so repeated taps are ignored.
        if (!mForbidPost) {
            mForbidPost = true;
            GetFormHashTask getFormHashTask = new GetFormHashTask();
            getFormHashTask.execute();
        }
    }

    //发送至服务器
    private void postThread(boolean uploadSucceed, GSToastBottom toast) {
        // Ends the upload stage. On success it submits the current input text; on failure it
        // unlocks sending, closes the loading dialog and shows the given toast.
        if (uploadSucceed) {
            String content = mContentEditText.getText().toString();
            PostReplyTask postReplyTask = new PostReplyTask(content);
            postReplyTask.execute();
        } else {
            mForbidPost = false;
            // An exception from cancelling the dialog is logged, so the toast is still shown.
            try {
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            toast.show();
        }
    }

    //隐藏更多布局和软键盘
    private void hideMoreLayoutAndInputMethod() {
        if (mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the toolbox; the next one clears the shared image
        // selection and leaves the screen.
        if (mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        } else {
            SelectImageAdapter.mSelectedImageList.clear();
            super.onBackPressed();
        }
    }

    //获取发帖需要的formhash和secCode
    private class GetFormHashTask extends AsyncTask<Void, Void, String> {
        /**
         * Gets the form hash for the stored forum and thread. If the form asks for a security
         * code, it also gets a fresh code hash and returns the code image data for the dialog. It
         * returns null when no code is needed or when any request or parse fails; in that case
         * mNeedSecurityCode tells the two cases apart.
         */
        @Override
        protected String doInBackground(Void... params) {
            // The send button is re-enabled only by one of the paths that end a send.
            mNeedSecurityCode = false;

            //获取formhash
            String formUrl = ForumUrlHelperX32.sendReplyFormUrl(ForumRemindActivityX32.this, mFid, mTid);
            String formResult = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumRemindActivityX32.this, formUrl, null, 0);

            try {
                JSONObject formJSONObject = new JSONObject(formResult);
                JSONObject formVariablesObject = formJSONObject.optJSONObject("Variables");
                // optString gives an empty string when the key is missing; a missing Variables
                // object throws, and the exception is caught below.
                mFormhash = formVariablesObject.optString("formhash");

                //获取验证码
                String secCodeCheck = formVariablesObject.optString("seccodecheck");
                // Only the exact string "1" turns on the security-code path.
                if (secCodeCheck != null && secCodeCheck.equals("1")) {
                    mNeedSecurityCode = true;
                    String url = ForumUrlHelperX32.securityCodeHashUrl(ForumRemindActivityX32.this);
                    String codeResult = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumRemindActivityX32.this, url, null, 0);
                    JSONObject jsonObject = new JSONObject(codeResult);
                    JSONObject varialesObject = jsonObject.optJSONObject("Variables");
                    mSecurityHash = varialesObject.optString("sechash");
                    String secCode = varialesObject.optString("seccode");
                    return secCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                if (!mNeedSecurityCode) {
                    SendImageAndPostTask sendImageAndPostTask = new SendImageAndPostTask();
                    sendImageAndPostTask.execute();
                } else {
                    mForbidPost = false;
                }
            } else {
                final DialogForSecurityCode dialog = new DialogForSecurityCode(ForumRemindActivityX32.this, result);
                dialog.setOnConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cookies and input are read before dismiss; the later post sends them
                        // with the security-code fields.
                        mCookies = dialog.getCookies();
                        mSecurityCode = dialog.getUserInput();
                        dialog.dismiss();

                        SendImageAndPostTask sendImageAndPostTask = new SendImageAndPostTask();
                        sendImageAndPostTask.execute();
                    }
                });
                // Closing the dialog by any route unlocks the send button.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mForbidPost = false;
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Shows the loading dialog from its constructor, on the thread that creates the task. With no
     * images selected it posts at once. Otherwise, for each image it requests an upload token and
     * starts an upload, and the last successful callback posts the reply.
     */
    private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {
        /**
         * Counts finished uploads; with three images, the third onSuccess sees 3 == 3 and submits
         * the reply.
         */
        private int mSucceedCount = 0;
        /**
         * Failure toast, handed to postThread so that it is shown when any upload step fails.
         */
        private GSToastBottom mToast = new GSToastBottom(ForumRemindActivityX32.this, "上传图片失败", Toast.LENGTH_SHORT);

        public SendImageAndPostTask() {
            mDialog = new DialogLoading(ForumRemindActivityX32.this, "正在发送...");
            try {
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // URLs left from an earlier attempt are dropped, so the message gets only this send's
            // images.
            mImageUrlList.clear();
            if (SelectImageAdapter.mSelectedImageList.size() == 0) {
                postThread(true, mToast);
            } else {
                for (String imagePath : SelectImageAdapter.mSelectedImageList) {
                    // The token endpoint is read from app data under "nos_token_url", with an
                    // empty default.
                    String url = mAppDataHelper.getString("nos_token_url", "");
                    String tokenResult = HttpHelper.doHttpGet(url);
                    try {
                        JSONObject tokenObject = new JSONObject(tokenResult);
                        int code = tokenObject.optInt("code");
                        // Only code 200 yields a usable token, bucket and object name; any other
                        // code goes to the failure path.
                        if (code == 200) {
                            String token = tokenObject.optString("token");
                            String bucketName = tokenObject.optString("bucketName");
                            String objectName = tokenObject.optString("objectName");
                            // The URL is recorded before its upload finishes, in the same order as
                            // the selected images.
                            mImageUrlList.add(tokenObject.optString("host") + tokenObject.optString("objectName"));

                            Callback callback = new Callback() {
                                @Override
                                public void onUploadContextCreate(Object o, String s, String s1) {
                                }

                                @Override
                                public void onProcess(Object o, long l, long l1) {
                                }

                                @Override
                                public void onSuccess(CallRet callRet) {
                                    ++mSucceedCount;

                                    if (mSucceedCount == SelectImageAdapter.mSelectedImageList.size()) {
                                        postThread(true, mToast);
                                    }
                                    LogHelper.i(TAG, "succeed count:" + mSucceedCount);
                                }

                                @Override
                                public void onFailure(CallRet callRet) {
                                    postThread(false, mToast);
                                    LogHelper.i(TAG, "onFailure");
                                }

                                @Override
                                public void onCanceled(CallRet callRet) {
                                    postThread(false, mToast);
                                    LogHelper.i(TAG, "onCanceled");
                                }
                            };
                            ForumHelper.doUpload(ForumRemindActivityX32.this, imagePath, token, bucketName, objectName, callback);
                        } else {
                            // A bad token code or a parse error both end the send through
                            // postThread(false).
                            postThread(false, mToast);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        postThread(false, mToast);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sends the reply in two requests. The first calls the sendreply module without replysubmit,
     * quoting the stored post, to get the quote fields. The second submits the message with those
     * fields and the form hash, plus the security fields when needed.
     */
    private class PostReplyTask extends AsyncTask<Integer, Void, String> {
        private final String SUCCEED = "发表成功";
        private final String FAILED = "发表失败";
        private final String Interval = "需要间隔15秒才能继续发表哦";

        private String mDescription;
        private String mMessage;

        public PostReplyTask(String message) {
            // Falls back to the generic failure text whenever doInBackground returns null because
            // of an exception.
            mDescription = FAILED;
            mMessage = message;
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Without a form hash nothing is sent, and the user sees a credential-failure message.
            if (mFormhash == null) {
                mDescription = "回复失败，获取凭证失败";
            } else {
                try {
                    // The image URLs are appended first, then the whole message is URL-encoded in
                    // UTF-8, because it goes into a form-encoded parameter string.
                    mMessage = ForumHelper.appendImageUrl(mMessage, mImageUrlList);
                    mMessage = Commons.getURLCode(mMessage, "UTF-8");

                    String url = ForumHelper.getHostUrl(ForumRemindActivityX32.this)
                            + "version=163&charset=utf-8&module=sendreply&replysubmit=yes";
                    StringBuilder params1 = new StringBuilder();//回复帖子的参数
                    params1.append("&tid=").append(mTid)
                            .append("&fid=").append(mFid)
                            .append("&message=").append(mMessage)
                            .append("&formhash=").append(mFormhash);

                    String url2 = ForumHelper.getHostUrl(ForumRemindActivityX32.this)
                            + "version=163&charset=utf-8&module=sendreply";
                    StringBuilder params2 = new StringBuilder();//引用回帖的带的参数
                    params2.append("&tid=").append(mTid)
                            .append("&fid=").append(mFid)
                            .append("&repquote=").append(mPid);
                    // Fetches the quote data; getJSONObject throws if Variables is missing, which
                    // leads to a null result and the generic failure toast.
                    String result = ForumUrlHelperX32.doHttpWithCookieAndTry
                            (ForumRemindActivityX32.this, url2, params2.toString(), 1);
                    JSONObject variablesObject = new JSONObject(result).getJSONObject("Variables");
                    // Each quote field is URL-encoded before it is appended to the submit
                    // parameters.
                    String noticeauthor = Commons.getURLCode(variablesObject.optString("noticeauthor"));
                    String noticetrimstr = Commons.getURLCode(variablesObject.optString("noticetrimstr"));
                    String noticeauthormsg = Commons.getURLCode(variablesObject.optString("noticeauthormsg"));

                    params1.append("&noticeauthor=").append(noticeauthor);//引用帖子的参数
                    params1.append("&noticetrimstr=").append(noticetrimstr);//引用帖子的参数
                    params1.append("&noticeauthormsg=").append(noticeauthormsg);//引用帖子的参数
                    // The stored post id is sent as pid, reppid and reppost, and the thread id as
                    // ptid.
                    params1.append("&pid=").append(mPid);
                    params1.append("&ptid=").append(mTid);
                    params1.append("&reppid=").append(mPid);
                    params1.append("&reppost=").append(mPid);

                    // With a security code, the hash, the typed code and the dialog's cookies all
                    // go with the submit request.
                    if (mNeedSecurityCode) {
                        params1.append("&seccodehash=").append(mSecurityHash)
                                .append("&seccodeverify=").append(mSecurityCode);
                        return ForumUrlHelperX32.doHttpWithCookieAndTry
                                (ForumRemindActivityX32.this, url, params1.toString(), mCookies, 1);
                    } else {
                        return ForumUrlHelperX32.doHttpWithCookieAndTry
                                (ForumRemindActivityX32.this, url, params1.toString(), 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleanup runs whatever the outcome: unlock sending, close the loading dialog and drop
            // the image URLs.
            mForbidPost = false;
            try {
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mImageUrlList.clear();

            // A null result shows mDescription, which is either the generic failure or the
            // credential message.
            if (result == null) {
                ToastUtils.showShort(ForumRemindActivityX32.this, mDescription);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject messageObject = jsonObject.optJSONObject("Message");
                    String message = messageObject.optString("messageval");
                    // On success, clear the shared images and the text, refresh the toolbox (the
                    // dot then hides because the list is empty), close the panels and keyboard,
                    // and restore the default hint.
                    if (message != null && message.contains("succeed")) {
                        SelectImageAdapter.mSelectedImageList.clear();
                        mContentEditText.setText("");
                        mToolboxWidget.setSelectedImages();

                        if (SelectImageAdapter.mSelectedImageList.size() > 0) {
                            mMoreNoticeImageView.setVisibility(View.VISIBLE);
                        } else {
                            mMoreNoticeImageView.setVisibility(View.GONE);
                        }

                        hideMoreLayoutAndInputMethod();
                        mContentEditText.setHint(getResources().getString(R.string.content_tips));
                        mDescription = SUCCEED;
                    } else if (message.contains("flood")) {
                        mDescription = Interval;//需要间隔15秒才能继续发表
                    } else {
                        // Any other reply shows the server's own messagestr text.
                        mDescription = messageObject.optString("messagestr");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only a successful post hides the reply bar, shows the success tip and starts
                // ExtcreditsTask with argument 2.
                if (SUCCEED.equals(mDescription)) {
                    mBottomLayout.setVisibility(View.GONE);
                    ToastUtils.showSuccessTips(ForumRemindActivityX32.this, mDescription);
                    new ExtcreditsTask(getApplicationContext(), 2).execute();
                } else {
                    ToastUtils.showShort(ForumRemindActivityX32.this, mDescription);
                }
            }
        }
    }
}
