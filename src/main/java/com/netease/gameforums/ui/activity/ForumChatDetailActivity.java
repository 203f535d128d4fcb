/*
 * Implements the screen for one private-message conversation, showing the thread as a list of chat
 * bubbles with a text box and a toolbox for emotions and voice input. The peer's uid, name and
 * avatar arrive as Intent extras, and a background thread fetches the current user's own name and
 * avatar. GetMessageTask loads the thread when the screen resumes and then every 15 seconds from a
 * Timer, which onPause cancels. SendMessageTask first fetches a formhash, then posts the message,
 * and on success appends a local copy to the same list the adapter renders. ChatDetailAdapter
 * draws peer messages on the left and all others on the right, with a time header where there is a
 * gap in the conversation.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.ForumChatDetailItem;
import com.netease.gameforums.ui.widget.DialogMenu;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.ui.widget.ToolboxForForum;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumChatImageGetter;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.HtmlHelper;
import com.netease.gameforums.util.LinkMovementClickMethod;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * 聊天消息界面
 * 
 */
public class ForumChatDetailActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = ForumChatDetailActivity.class.getSimpleName();

    /**
     * Static, so the 500 ms send debounce is shared by every instance of this screen and survives
     * the activity being recreated.
     */
    private static long mLastClickTime = 0;
    /**
     * The first poll fires 15 s after onResume, and later polls follow every 15 s; the immediate
     * load in onResume covers the gap before the first poll.
     */
    private static final int GET_UNREAD_DELAY = 15 * 1000;
    private static final int GET_UNREAD_PERIOD = 15 * 1000;
    /**
     * Placeholder text for a sent message that contains '#'. GetMessageTask treats any item with
     * exactly this text as a reason to reload the whole thread.
     */
    private static final String SENDING = "发送中...";

    private TextView mTitleTv;
    private ImageView mMoreImageView;
    private Button mSendButton;
    private ToolboxForForum mToolboxWidget;

    private ListView mChatListView;
    private EditText mContentEditText;
    private ImageView mFriendButton;

    private ChatDetailAdapter mChatAdapter;
    /**
     * The same list instance is handed to the adapter, so every change here must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private List<ForumChatDetailItem> mChatDetailList;

    /**
     * The peer's uid from the Intent. The adapter compares each message's sender id against it to
     * choose the left or right layout.
     */
    private String mUid;
    private String mUserName;
    private String mUserAvatarUrl;
    /**
     * Set by getMeMessage on a worker thread. It stays null until that request succeeds, so a
     * message sent before then is echoed without a name.
     */
    private String mMeName;
    private String mMeAvatarUrl;

    /**
     * True while a GetMessageTask is in flight, from doInBackground until onPostExecute. The timer
     * skips a tick while it is set so polls do not overlap.
     */
    private boolean mGettingMessage = false;
    private Timer mGetUnreadTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_chat_detail_activity_layout);
        Commons.setBottomPadding(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        // Keeps the keyboard closed when the screen opens, so the thread is visible first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Commons.fixAndroidBug5497(this, true);

        // initView must run first, because initData sets the title and attaches the adapter to the
        // views it looks up, and initListener attaches handlers to them.
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mToolboxWidget.setSelectedImages();
        // Static flag owned by the friend screen. When it is set, the local thread is emptied so
        // the reload below starts from nothing.
        if (ForumChatFriendActivity.mDeleteChat) {
            mChatDetailList.clear();
            mChatAdapter.notifyDataSetChanged();
        }
        new GetMessageTask().execute();

        // A new Timer is created on each resume because java.util.Timer cannot schedule tasks
        // again after the cancel in onPause.
        mGetUnreadTimer = new Timer();
        mGetUnreadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; the check only stops a new fetch from starting
                // while one is already running.
                if (!mGettingMessage) {
                    new GetMessageTask().execute();
                }
            }
        }, GET_UNREAD_DELAY, // 15s to first execution
                GET_UNREAD_PERIOD); // 15s to period
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not visible; onResume restarts it.
        mGetUnreadTimer.cancel();
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.titlebar_title);
        mMoreImageView = (ImageView) findViewById(R.id.more_imageview);
        mSendButton = (Button) findViewById(R.id.send_button);
        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);

        mChatListView = (ListView) findViewById(R.id.chat_listview);
        mContentEditText = (EditText) findViewById(R.id.content_edittext);
        mContentEditText.setHint(getResources().getString(R.string.content_tips_chat));
        mFriendButton = (ImageView) findViewById(R.id.titlebar_right_button1);
        // Makes the right-hand title bar slot visible; it holds the member icon set in initData
        // and opens the friend screen.
        findViewById(R.id.titlebar_right_layout1).setVisibility(View.VISIBLE);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mUid = intent.getStringExtra("uid");
            mUserName = intent.getStringExtra("userName");
            mUserAvatarUrl = intent.getStringExtra("userAvatarUrl");
            // The title stays empty if the caller passed no userName extra.
            mTitleTv.setText(mUserName);
        }

        mChatDetailList = new ArrayList<ForumChatDetailItem>();
        mChatAdapter = new ChatDetailAdapter(this, mChatDetailList);
        mChatListView.setAdapter(mChatAdapter);

        mFriendButton.setBackgroundResource(R.drawable.icon_member);
        // Fires a one-off background request for the current user's name and avatar, used when
        // echoing sent messages.
        getMeMessage();
    }

    private void initListener() {
        findViewById(R.id.titlebar_back_btn)
                .setOnClickListener(this);
        mMoreImageView.setOnClickListener(this);
        mContentEditText.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        findViewById(R.id.voice_imageview)
                .setOnClickListener(this);
        findViewById(R.id.titlebar_right_layout1)
                .setOnClickListener(this);
        // Tapping a row or starting a scroll closes both the toolbox and the keyboard.
        mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideMoreLayoutAndInputMethod();
            }
        });
        mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideMoreLayoutAndInputMethod();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        mChatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The list has no header views, so the click position indexes mChatDetailList
                // directly.
                final ForumChatDetailItem item = mChatDetailList.get(position);
                final DialogMenu dialog = new DialogMenu(ForumChatDetailActivity.this);
                dialog.setData(item.messageFrom, "复制", new DialogMenu.OnItemClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void OnItemClick(int id) {
                        // The menu offers a single entry, at index 0, which copies the message
                        // text to the clipboard with its HTML markup stripped.
                        if (id == 0) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("copy", StringUtils.filterHtml(item.message));
                            clipboard.setPrimaryClip(clip);
                            new GSToastBottom(ForumChatDetailActivity.this, "已复制到剪切板", 0).show();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            }
        });
        mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {
            @Override
            public void onVoiceInput(String text) {
                // Voice text is inserted at the cursor rather than appended, so the user can
                // dictate into the middle of a draft.
                int index = mContentEditText.getSelectionStart(); // 获取光标的位置
                Editable editable = mContentEditText.getText();
                editable.insert(index, text);
            };
        });
        mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {
            @Override
            public void onEmotionSelected(String key) {
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, key);
            }

            @Override
            public void onEmotionDelete() {
                // Deletion is delegated so an emotion key is removed as a whole rather than one
                // character at a time.
                ForumHelper.deleteEmotionInEditText(mContentEditText);
            }
        });

        // addOnLayoutChangeListener exists only from API 11, so older devices get no
        // scroll-to-bottom when the keyboard opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mChatListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int screenHeight = getWindowManager().getDefaultDisplay().getHeight(); // 屏幕高度
                    // A shrink of the list's bottom edge by more than a quarter of the screen
                    // counts as the keyboard opening. For example, on a 1920 px screen the
                    // threshold is 480, so a bottom moving from 1700 to 1000 (700 px) jumps the
                    // list to its end.
                    int keyHeight = screenHeight / 4;
                    // 判断软键盘的显示或者隐藏
                    if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
                        LogHelper.i(TAG, "onLayoutChange1");
                        mChatListView.setSelection(mChatDetailList.size());  // 使得listview始终保持底部
                    } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
                        LogHelper.i(TAG, "onLayoutChange2");
                    }
                }
            });
        }

        mContentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the text box hides the toolbox so it and the keyboard never show
                // together.
                if (mToolboxWidget.isShown()) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.more_imageview:
                onMoreButtonPressed();
                break;
            case R.id.voice_imageview:
                mToolboxWidget.startRecognize();
                break;
            case R.id.titlebar_right_layout1:
                onFriendButtonPressed();
                break;
            case R.id.send_button:
                onSendButtonPressed();
                break;
            case R.id.content_edittext:
                mToolboxWidget.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void onSendButtonPressed() {
        long currentTime = System.currentTimeMillis();
        long time = currentTime - mLastClickTime;
        // Presses less than 500 ms after the last accepted one are dropped without updating
        // mLastClickTime. For example, with presses at 1000 and 1300 ms, the second gives time =
        // 300 and is ignored.
        if (0 < time && time < 500) { // 解决控件连续点击重影
            return;
        }
        mLastClickTime = currentTime;
        String message = mContentEditText.getText().toString();
        // Only a truly empty box is rejected; text made only of whitespace is still sent.
        if (message.length() == 0) {
            ToastUtils.showShort(this, "发送内容不能为空");
        } else {
            // Only the copy sent to the server gets URL tags; SendMessageTask captures the raw box
            // text separately for the local echo.
            message = HtmlHelper.addUrlTag(message);
            new SendMessageTask(message).execute();
        }
    }

    private void onMoreButtonPressed() {
        // The keyboard is hidden first on every press, whatever the toolbox state.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (!mToolboxWidget.isShown()) { // 如果工具栏没有显示
            // When the toolbox is closed, it opens after 100 ms, posted after the hide request
            // above, in its chat menu mode.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mToolboxWidget.setVisibility(View.VISIBLE);
                    mToolboxWidget.showMenuInChat();
                }
            }, 100);
        } else { // 如果工具栏已显示
            // When the toolbox is already open, a press closes it if the menu is showing, and
            // otherwise switches it from another panel back to the menu.
            if (mToolboxWidget.isMenuLauoutShown()) {
                mToolboxWidget.setVisibility(View.GONE);
            } else {
                mToolboxWidget.showMenuLayout();
            }
        }
    }

    private void onFriendButtonPressed() {
        Intent intent = new Intent(this, ForumChatFriendActivity.class);
        intent.putExtra("uid", mUid);
        intent.putExtra("userName", mUserName);
        intent.putExtra("userAvatarUrl", mUserAvatarUrl);
        startActivity(intent);
    }

    /**
     * Opens the current user's own profile; the adapter wires it to avatars of messages not sent
     * by the peer.
     */
    private void onUserHeadPressed(){
        Intent intent = new Intent(this, ForumUserDetailActivity.class);
        intent.putExtra("type", ForumUserDetailActivity.TYPE_SELF);
        startActivity(intent);
    }

    private void hideMoreLayoutAndInputMethod() {
        if (mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        }
        // The focus check avoids asking for a window token when no view has focus.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void getMeMessage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread because the HTTP call blocks. Errors only print a stack
                // trace, leaving the name and avatar null.
                String url = ForumHelper.getHostUrl(ForumChatDetailActivity.this) + "request_name=user_center";
                String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this, url, null, 0);
                if (jsonString != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        JSONObject resultObj = jsonObj.getJSONObject("result");
                        int mCode = resultObj.getInt("code");
                        // The name and avatar are read only when result.code is 200; any other
                        // code leaves both fields unchanged.
                        if (200 == mCode) {
                            mMeAvatarUrl = jsonObj.getString("avatar_uc");
                            JSONObject member = jsonObj.getJSONObject("member");
                            mMeName = member.getString("username");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open toolbox first; only a second press leaves the screen.
        if (mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Adapter over the activity's shared message list. Because it is an inner class, it reads mUid
     * and calls the activity's navigation methods directly.
     */
    public class ChatDetailAdapter extends BaseAdapter {
        private List<ForumChatDetailItem> mDataList;
        private Context mContext;

        private int ITEM_VIEW_TYPE_COUNT = 2;
        private int ITEM_VIEW_TYPE_LEFT = 0;
        private int ITEM_VIEW_TYPE_RIGHT = 1;

        public ChatDetailAdapter(Context context, List<ForumChatDetailItem> dataList) {
            this.mDataList = dataList;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        /**
         * Only messages whose sender id equals the peer's uid go on the left. Everything else,
         * including local echoes whose sender id is "", goes on the right.
         */
        @Override
        public int getItemViewType(int position) {
            ForumChatDetailItem item = mDataList.get(position);
            return (item.messageFromId.equals(mUid)) ? ITEM_VIEW_TYPE_LEFT : ITEM_VIEW_TYPE_RIGHT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Because there are two view types, ListView only offers a recycled view of the same
            // type, so a cached left layout is never reused for a right row.
            if (convertView == null) {
                if (getItemViewType(position) == ITEM_VIEW_TYPE_LEFT) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.forum_chat_item_left, parent, false);
                } else {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.forum_chat_item_right, parent, false);
                }
                viewHolder = new ViewHolder();
                viewHolder.ivUserHead = (RoundedImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                viewHolder.gvContent = (GifImageView) convertView.findViewById(R.id.emotion_gif);
                viewHolder.llayoutSendTime = (LinearLayout) convertView.findViewById(R.id.llayout_sendtime);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ForumChatDetailItem item = mDataList.get(position);

            String chatTime = "";
            // A time header is shown on the first row always, and on later rows only when the gap
            // since the previous message is more than 10 minutes. For example, 12:00 then 12:11 is
            // an 11-minute gap, so the header is shown; 12:00 then 12:09 hides it.
            if (position > 0) {
                ForumChatDetailItem lastItem = mDataList.get(position - 1);
                long timeStamp = 0, lastTimeStamp = 0;
                // Both dates are parsed at minute precision. If the current row's date fails to
                // parse, both stamps stay 0 and the header is hidden; chatTime is set only when
                // both parse.
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    timeStamp = format.parse(item.dateLine).getTime();
                    lastTimeStamp = format.parse(lastItem.dateLine).getTime();
                    chatTime = Long.toString(timeStamp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Visibility is set in both branches because a recycled view may still carry the
                // previous row's state.
                if ((timeStamp - lastTimeStamp) > 10 * 60 * 1000) {
                    String time = ForumHelper.convertChatTimeStamp(chatTime);
                    viewHolder.tvSendTime.setText(time);

                    viewHolder.llayoutSendTime.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.llayoutSendTime.setVisibility(View.GONE);
                }
            } else {
                // On the first row, a date that fails to parse leaves chatTime empty, and that
                // empty value is still passed to the converter.
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    chatTime = Long.toString(format.parse(item.dateLine).getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String time = ForumHelper.convertChatTimeStamp(chatTime);
                viewHolder.tvSendTime.setText(time);

                viewHolder.llayoutSendTime.setVisibility(View.VISIBLE);
            }

            // Message bodies are HTML. The image getter is bound to this row's TextView so inline
            // images load into it, and URL spans are then replaced so links respond through the
            // custom movement method.
            ForumChatImageGetter imageGetter = new ForumChatImageGetter(mContext, viewHolder.tvContent);
            Spanned text = Html.fromHtml(item.message, imageGetter, null);
            Spannable spannable = new SpannableString(text);
            spannable = HtmlHelper.replaceURLSpan(ForumChatDetailActivity.this, spannable);
            viewHolder.tvContent.setText(spannable, TextView.BufferType.SPANNABLE);
            viewHolder.tvContent.setMovementMethod(LinkMovementClickMethod.getInstance());

            // The placeholder avatar is used whenever the URL does not pass verification, which
            // also resets recycled rows.
            if (Commons.verifyURL(item.avatar)) {
                ForumHelper.setImageWithUrl(ForumChatDetailActivity.this, viewHolder.ivUserHead, item.avatar, R.drawable.noavatar_middle);
            } else {
                viewHolder.ivUserHead.setImageResource(R.drawable.noavatar_middle);
            }
            // The avatar listener is set again on every bind because recycled views keep the
            // previous row's listener. A peer avatar opens the friend screen, and any other avatar
            // opens the user's own profile.
            if (item.messageFromId.equals(mUid)) {
                viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFriendButtonPressed();
                    }
                });
            } else {
                viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUserHeadPressed();
                    }
                });
            }

            return convertView;
        }
        class ViewHolder {
            public RoundedImageView ivUserHead;
            public TextView tvSendTime;
            public TextView tvContent;
            public GifImageView gvContent;
            public LinearLayout llayoutSendTime;
        }
    }

    /**
     * Sending takes two requests, both in doInBackground. The first fetches a formhash, and the
     * second posts the URL-encoded message and recipient name with that hash. A null result means
     * either step failed.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, String> {
        private String mMessage;
        // The input as it was when sending began; the box may change before the reply.
        private final String mText = mContentEditText.getText().toString();

        public SendMessageTask(String message) {
            mMessage = message;
        }

        @Override
        protected String doInBackground(Void... params) {
            String s = null;

            String url = ForumUrlHelper.sendMessageFormUrl(ForumChatDetailActivity.this);
            String formReslut = ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this, url, null, 0);
            if (formReslut != null) {
                try {
                    JSONObject resultObject = new JSONObject(formReslut);
                    // The post is attempted only when the form request answers with result.code
                    // 200.
                    int code = resultObject.optJSONObject("result").optInt("code");
                    if (code == 200) {
                        String formHash = resultObject.optString("formhash");
                        if (formHash != null) {
                            // The message and the recipient name are both UTF-8 URL-encoded before
                            // they are placed in the form body.
                            String message = Commons.getURLCode(mMessage, "UTF-8");
                            StringBuilder sendParams = new StringBuilder();
                            sendParams
                                    .append("request_name=pm&action=send&pmsubmit=yes&sendnew=yes&infloat=yes")
                                    .append("&formhash=").append(formHash)
                                    .append("&msgto=").append(Commons.getURLCode(mUserName, "UTF-8"))
                                    .append("&message=").append(message);
                            // Unlike the other requests in this class, this call passes a form
                            // body and 1 as its last argument.
                            s = ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this, ForumHelper.getHostUrl(ForumChatDetailActivity.this),
                                    sendParams.toString(), 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            LogHelper.i(TAG, "Result:" + result);
            // Any failure in either request, including a JSON error in doInBackground, ends here
            // and shows the no-permission toast.
            if (result == null) {

                new GSToastBottom(ForumChatDetailActivity.this, "对不起，你没有发短消息的权限", 0)
                        .show();
            } else {
                try {
                    JSONObject resultObject = new JSONObject(result);
                    JSONObject innerResultObject = resultObject.optJSONObject("result");
                    int code = innerResultObject.optInt("code");
                    String message = innerResultObject.optString("message");
                    // Success is either code 200, or code 490 with a message containing "succe";
                    // anything else shows the server's desc text.
                    if (code == 200 || (code == 490 && message.contains("succe"))) { // 发送成功
                        String text = mText;
                        // A '#' in the sent text is taken as an emotion. The echo shows the
                        // placeholder, and a reload 500 ms later replaces it with the server's
                        // rendering. The reload is posted before the credits check below, so it
                        // runs even when that check returns.
                        if (text.contains("#")){    // 发送表情时，显示"发送中..."
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new GetMessageTask().execute();
                                }
                            }, 500);
                            text = SENDING;
                        }
                        // The server may answer this within a success code: the message was not
                        // sent, so nothing is appended and the input stays.
                        if (message.equals("credits_policy_lowerlimit")){
                            new GSToastBottom(ForumChatDetailActivity.this, "发送消息失败：私信需扣除人气，您的人气已不足", 0)
                                    .show();
                            return;
                        }
                        LogHelper.i(TAG, "text:" + text);
                        // The local echo is appended without waiting for the server. It raises the
                        // list count by one, so a later poll returning the same number of messages
                        // as before does not overwrite it.
                        ForumChatDetailItem item = new ForumChatDetailItem();
                        item.dateLine = Commons.timeStampToDate(System.currentTimeMillis());
                        item.message = text;
                        // An empty sender id never matches mUid, so the echo renders on the right
                        // side.
                        item.messageFromId = "";
                        // These fields are null if getMeMessage has not succeeded yet, and the
                        // adapter then shows the placeholder avatar.
                        item.avatar = mMeAvatarUrl;
                        item.messageFrom = mMeName;

                        mChatDetailList.add(item);
                        mChatAdapter.notifyDataSetChanged();
                        mChatListView.setSelection(mChatDetailList.size());
                        // A draft typed since sending began is kept.
                        if (mContentEditText.getText().toString().equals(mText)) {
                            mContentEditText.setText("");
                        }
                    } else {
                        ToastUtils.showShort(ForumChatDetailActivity.this, innerResultObject.optString("desc"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the conversation for mUid, passing 5 to chatDetailUrl, and rebuilds the shared list
     * from the server's pmlist when there is something new.
     */
    class GetMessageTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Set on the worker thread and cleared in onPostExecute on the UI thread. Between
            // those points the timer does not start another fetch.
            mGettingMessage = true;
            String url = ForumUrlHelper.chatDetailUrl(ForumChatDetailActivity.this, mUid, 5);
            return ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this, url, null, 0);
        }

        @Override
        protected void onPostExecute(String result) {
            mGettingMessage = false;
            if (result != null) {
                LogHelper.i(TAG, "mess:" + result);
                JSONArray pmList;
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if(resultObject.optJSONObject("result")
                            .optInt("code") == 200){
                        // The count is taken before any change so the server's list length can be
                        // compared with what is shown.
                        int preCount = mChatDetailList.size();
                        boolean needRefresh = false;
                        for(ForumChatDetailItem item : mChatDetailList ){
                            if (item.message!=null && item.message.equals(SENDING)){
                                needRefresh = true;
                                break;
                            }
                        }
                        pmList = resultObject.optJSONArray("pmlist");
                        // The list is rebuilt only if the server has more messages than are held
                        // locally, or a placeholder is waiting to be replaced. For example,
                        // holding 8 with the server returning 8 keeps the list; returning 9
                        // rebuilds it.
                        if (pmList.length() > preCount || needRefresh) {
                            mChatDetailList.clear();
                            if (pmList != null){
                                for (int i = 0; i < pmList.length(); i++) {
                                    JSONObject item = pmList.getJSONObject(i);
                                    ForumChatDetailItem forumChatDetailItem = new ForumChatDetailItem(item);
                                    mChatDetailList.add(forumChatDetailItem);

                                    // The first message not from the peer that carries an avatar
                                    // fills in the user's own avatar, but only if getMeMessage has
                                    // not set it yet.
                                    if (mMeAvatarUrl == null && !forumChatDetailItem.messageFromId.equals(mUid)) {
                                        if (forumChatDetailItem.avatar != null){
                                            mMeAvatarUrl = forumChatDetailItem.avatar;
                                        }
                                    }
                                }
                            }
                            mChatAdapter.notifyDataSetChanged();
                            // Jumps to the end of the list after a rebuild so the newest message
                            // is in view.
                            mChatListView.setSelection(mChatDetailList.size());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
