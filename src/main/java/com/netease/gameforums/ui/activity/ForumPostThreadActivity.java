/*
 * Builds the screen for writing and posting a new forum thread. On creation the target forum comes
 * from the launching intent, and GetDataTask fetches the post form (formhash and thread types); it
 * may send the user to the section picker through onRepick. It then restores a saved draft, and
 * only after that are the two edit fields made focusable. Posting runs SendImageAndPostTask, which
 * uploads each image in the shared static SelectImageAdapter.mSelectedImageList and fills
 * mImageUrlList, and then starts PostArticleTask to submit the title, body and image URLs. onPause
 * stores the text as a JSON draft under "forum_post_draft", and the chosen type for each game and
 * forum is kept in a SQLite table.
 */
package com.netease.gameforums.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.SelectImageAdapter;
import com.netease.gameforums.ui.widget.ToolboxForForum;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumPostThreadActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code used by onRepick when it starts the section picker, and checked again in
     * onActivityResult.
     */
    public static final int CODE_REPICK = 0;
    /**
     * Stored under "focus" in the draft JSON to record that the cursor was in the title.
     */
    public static final int DRAFT_FOCUS_TITLE = 1;
    /**
     * Stored under "focus" in the draft JSON to record that the cursor was in the body; when
     * restored, it sets mDraftBodyFocus.
     */
    public static final int DRAFT_FOCUS_BODY = 2;
    private static final String TAG = ForumPostThreadActivity.class.getSimpleName();

    private TextView mPostButton;
    private EditText mTitleEditText, mBodyEditText;
    private TextView mForumNameTextView, mTypeNameTextView;
    private ImageView mVoiceImageView, mEmotionImageView, mPhotoImageView;
    private TextView mImageCountTextView;
    private ToolboxForForum mToolboxWidget;
    private Dialog mDialog;

    /**
     * The list is passed through unchanged to the section picker on every repick.
     */
    private ArrayList<String> mInfoStringList;
    /**
     * A value of -1 means no section is chosen. onPostPressed refuses to post in that case, and
     * cancelling the first picker then leaves the screen.
     */
    private int mFid;
    /**
     * A value of -1 means no thread type. The type row is then hidden and no typeid parameter is
     * sent with the post.
     */
    private int mTypeId = -1;
    private String mForumName;
    private String mTypeName;
    /**
     * Filled from the form response or from the picker result, and sent with the post request.
     */
    private String mFormHash;
    private AppDataHelper mAppDataHelper;
    /**
     * Rebuilt by SendImageAndPostTask on each post attempt and read by PostArticleTask when the
     * body is built.
     */
    private List<String> mImageUrlList;
    /**
     * Holds "visitor" when no account is stored. The draft matching checks for that same marker.
     */
    private String mAccount;
    private String mGameName;
    /**
     * Set by the two text watchers, so it records which field was edited last rather than which
     * one has focus. onPause uses it to choose the field whose cursor is saved.
     */
    private boolean mCurrentBodyFocus;
    /**
     * True once a draft has been restored. onPause then saves even when both fields are empty, so
     * clearing restored text also overwrites the old draft.
     */
    private boolean mDraft = false;
    /**
     * Makes enableFocus give focus to the body instead of the title.
     */
    private boolean mDraftBodyFocus;
    private ForumRegisterUtils.OnCheckListener mOnCheckListener;
    /**
     * Combined with mFid to form the type-table key, for example game 5 and forum 12 give "5_12".
     */
    private int mGameId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_post_artical_layout);
        Commons.setBottomPadding(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        Commons.fixAndroidBug5497(this, true);
        // initView must run first because initData starts GetDataTask, whose dialog and result
        // handling use the views. Listeners are attached last.
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The image list is static and shared, so it is read again every time the screen comes
        // back.
        mToolboxWidget.setSelectedImages();
        setSelectedImageCount();
    }

    @Override
    protected void onPause() {
        // Saves when a draft was restored, or otherwise only when either field has text. A fresh,
        // empty compose screen therefore leaves any earlier draft untouched.
        if((!mDraft && (mTitleEditText.length() > 0 || mBodyEditText.length() > 0)) || mDraft) {
            // The saved cursor is the selection end of the field edited last, tagged with
            // DRAFT_FOCUS_BODY or DRAFT_FOCUS_TITLE. Restoring it depends on this pairing.
            if (mCurrentBodyFocus) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("fid", mFid);
                    object.put("titleContent", mTitleEditText.getText());
                    object.put("bodyContent", mBodyEditText.getText());
                    object.put("focus", DRAFT_FOCUS_BODY);
                    object.put("contentFocus", mBodyEditText.getSelectionEnd());
                    object.put("gameName", mGameName);
                    object.put("account", mAccount);
                    mAppDataHelper.putString("forum_post_draft", object.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject object = new JSONObject();
                    object.put("fid", mFid);
                    object.put("titleContent", mTitleEditText.getText());
                    object.put("bodyContent", mBodyEditText.getText());
                    object.put("focus", DRAFT_FOCUS_TITLE);
                    object.put("contentFocus", mTitleEditText.getSelectionEnd());
                    object.put("gameName", mGameName);
                    object.put("account", mAccount);
                    mAppDataHelper.putString("forum_post_draft", object.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returned a section. All fields are read again from its result, including type
        // id, type name and formhash.
        if (requestCode == CODE_REPICK && resultCode == Activity.RESULT_OK && data != null) {
            getDataFromIntent(data);
            setSectionData();
            // load draft
            String dataDraft = mAppDataHelper.getString("forum_post_draft", null);
            LogHelper.i(TAG + "Draft", dataDraft);
            if (dataDraft != null && !dataDraft.isEmpty()) {
                try {
                    JSONObject object = new JSONObject(dataDraft);
                    int draftFid = object.getInt("fid");
                    String draftTitle = object.getString("titleContent");
                    String draftBody = object.getString("bodyContent");
                    int focusTitleOrContent = object.getInt("focus");
                    int focusIndex = object.getInt("contentFocus");
                    String draftGameName = object.getString("gameName");
                    String draftAccunt = object.getString("account");

                    if (draftFid == mFid && draftGameName.equals(mGameName) &&
                            (draftAccunt.equals(mAccount) || draftAccunt.equals("visitor") || mAccount.equals("visitor"))) {
                        mDraft = true;
                        mTitleEditText.setText(draftTitle);
                        mBodyEditText.setText(draftBody);
                        // The cursor index was saved from the same text that was just restored, so
                        // it falls within that text. Any exception here is caught below and only
                        // logged.
                        if (focusTitleOrContent == DRAFT_FOCUS_TITLE) {
                            mTitleEditText.setSelection(focusIndex);
                        }
                        if (focusTitleOrContent == DRAFT_FOCUS_BODY) {
                            mDraftBodyFocus = true;
                            mBodyEditText.setSelection(focusIndex);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Focus is enabled only after the draft text is set, so the cursor lands where
            // enableFocus chooses.
            enableFocus();
            // The keyboard is requested for the title both immediately and again after 300 ms.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mTitleEditText, 0);
                }
            }, 300);
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mTitleEditText, 0);
        } else if (requestCode == CODE_REPICK && resultCode == Activity.RESULT_CANCELED && mFid == -1) {
            // 选择分区取消，并且之前未选择分区
            onBackPressed();
        }
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.titlebar_title);
        title.setText("发表帖子");
        mPostButton = (TextView) findViewById(R.id.titlebar_right_textview1);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPostButton.getLayoutParams();
        // The post button is sized to 60 by 30 dp with a 10 dp right margin, converted to pixels.
        layoutParams.height = ScreenUtil.dip2px(30);
        layoutParams.width = ScreenUtil.dip2px(60);
        layoutParams.rightMargin = ScreenUtil.dip2px(10);
        mPostButton.setLayoutParams(layoutParams);
        mPostButton.setBackgroundResource(R.drawable.forum_publish_button_selector);
        mPostButton.setText("发表");
        mPostButton.setTextColor(getResources().getColor(R.color.forum_main_text_black));
        mPostButton.setVisibility(View.VISIBLE);

        mTitleEditText = (EditText) findViewById(R.id.title_edittext);
        mBodyEditText = (EditText) findViewById(R.id.body_edittext);

        // The fields stay unfocusable until GetDataTask or a picker result calls enableFocus, so
        // nothing can be typed before the form data is in.
        disableFocus();

        mForumNameTextView = (TextView) findViewById(R.id.forum_name_textview);
        mTypeNameTextView = (TextView) findViewById(R.id.type_name_textview);
        mVoiceImageView = (ImageView) findViewById(R.id.voice_imageview);
        mEmotionImageView = (ImageView) findViewById(R.id.emotion_imageview);
        mPhotoImageView = (ImageView) findViewById(R.id.photo_imageview);
        mImageCountTextView = (TextView) findViewById(R.id.image_count_textview);
        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box);
    }

    private void initData() {
        mAppDataHelper = AppDataHelper.getInstance(this);
        // The game name is used for draft matching and for the visitor registration popup.
        mGameName = AppDataHelper.getInstance(this).getString("game_current_game_name", null);
        mAccount = AppDataHelper.getInstance(this).getAccount(this);
        // A null or empty account maps to "visitor", the same marker that onPause writes and the
        // draft restore compares.
        if (mAccount == null || mAccount.isEmpty()) {
            mAccount = "visitor";
        }
        mGameId = AppDataHelper.getInstance(this).getInt("forum_game_id", 0);
        mImageUrlList = new ArrayList<>();
        // getData runs last because its task later reads mGameId, mAccount and mAppDataHelper.
        getData();
    }

    /**
     * Only fid, name and forum list come from the launch intent. Type and formhash come from
     * GetDataTask.
     */
    private void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            mFid = intent.getIntExtra("fid", -1);
            mForumName = intent.getStringExtra("forumname");
            mInfoStringList = intent.getStringArrayListExtra("forum_list");
        }
        // The task runs even without an intent, in which case it uses fid -1.
        new GetDataTask(mFid).execute();
    }

    /**
     * Unlike getData, the picker result also carries typeid, typename and formhash. A missing
     * typeid yields -1 and hides the type row.
     */
    private void getDataFromIntent(Intent intent) {
        if (intent != null) {
            mFid = intent.getIntExtra("fid", -1);
            mForumName = intent.getStringExtra("forumname");
            mTypeId = intent.getIntExtra("typeid", -1);
            mTypeName = intent.getStringExtra("typename");
            mFormHash = intent.getStringExtra("formhash");
            mInfoStringList = intent.getStringArrayListExtra("forum_list");
        }
    }

    /**
     * When a type is set, it is also saved under "gameId_fid", so a later visit to the same forum
     * preselects it through querySelectType.
     */
    private void setSectionData() {
        mForumNameTextView.setText("板块：" + mForumName);
        if (-1 != mTypeId) {
            findViewById(R.id.type_layout).setVisibility(View.VISIBLE);
            mTypeNameTextView.setText("分类：" + mTypeName);
            String key = mGameId + "_" + mFid;
            saveSelectType(key, mTypeId, mTypeName);
        } else {
            findViewById(R.id.type_layout).setVisibility(View.GONE);
        }
    }

    String TABLE_SELECT_TYPE = "`forum_post_selete_type_table`";
    /**
     * Acts as an upsert keyed by "key": it updates an existing row, or otherwise inserts a new row
     * that includes the key column. A conflict on insert is ignored rather than thrown.
     */
    public void saveSelectType(String key, int typeId, String typeName) {
        SQLiteDatabase db = DBHelper.getDatabase(this);
        ContentValues cv = new ContentValues();
        cv.put("type_id",typeId);
        cv.put("type_name",typeName);
        Cursor cursor = db.query(TABLE_SELECT_TYPE, null, "key=?", new String[]{key}, null, null, null);
        if (cursor.moveToNext()) {
            db.update(TABLE_SELECT_TYPE, cv,"key=?",new String[]{key});
        } else {
            cv.put("key", key);
            db.insertWithOnConflict(TABLE_SELECT_TYPE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
        cursor.close();
    }

    /**
     * On a hit, it overwrites mTypeId and mTypeName with the stored values and returns true.
     * GetDataTask then skips the server's default type. The cursor is closed on both paths.
     */
    public boolean querySelectType(Context context, String key) {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        Cursor cursor = db.query(TABLE_SELECT_TYPE,null,"key=?",new String[]{key},null,null,null);
        boolean result;
        if (cursor.moveToNext()) {
            mTypeId = cursor.getInt(cursor.getColumnIndex("type_id"));
            mTypeName = cursor.getString(cursor.getColumnIndex("type_name"));
            cursor.close();
            result = true;
        } else {
            cursor.close();
            result = false;
        }
        return result;
    }

    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.type_layout).setOnClickListener(this);
        findViewById(R.id.section_layout).setOnClickListener(this);
        mPostButton.setOnClickListener(this);
        mVoiceImageView.setOnClickListener(this);
        mEmotionImageView.setOnClickListener(this);
        mPhotoImageView.setOnClickListener(this);
        mTitleEditText.setOnClickListener(this);
        mBodyEditText.setOnClickListener(this);
        // While the title has focus, the emoji and photo buttons are disabled, so emojis and
        // images can only be added while the body is being edited. Any focus change also hides the
        // toolbox.
        mTitleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mToolboxWidget.getVisibility() == View.VISIBLE) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
                if (hasFocus) {
                    mEmotionImageView.setEnabled(false);
                    mEmotionImageView.setBackgroundResource(R.drawable.icon_face_disabled);
                    mPhotoImageView.setEnabled(false);
                    mPhotoImageView.setBackgroundResource(R.drawable.icon_photo_disabled);
                } else {
                    mEmotionImageView.setEnabled(true);
                    mEmotionImageView.setBackgroundResource(R.drawable.icon_face_normal);
                    mPhotoImageView.setEnabled(true);
                    mPhotoImageView.setBackgroundResource(R.drawable.icon_photo_normal);
                }
            }
        });
        mTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // fixTitleTextCount may call setText, which runs this watcher again. On that
                // second pass the text is short enough, so the loop ends.
                mCurrentBodyFocus = false;
                fixTitleTextCount();
            }
        });
        mBodyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mToolboxWidget.getVisibility() == View.VISIBLE) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
            }
        });
        mBodyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restoring a draft sets the title and then the body, so this flag is true after a
                // restore until the title is edited again.
                mCurrentBodyFocus = true;
            }
        });
        // Recognized speech is appended at the end of the title if it has focus, and otherwise at
        // the end of the body.
        mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {
            @Override
            public void onVoiceInput(String text) {
                if (mTitleEditText.hasFocus()) {
                    mTitleEditText.append(text);
                } else {
                    mBodyEditText.append(text);
                }
            }
        });
        // Unlike voice input, an emoji key is inserted at the cursor's selection start.
        mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {
            @Override
            public void onEmotionSelected(String key) {
                if (mTitleEditText.hasFocus()) {
                    int index = mTitleEditText.getSelectionStart();
                    Editable editable = mTitleEditText.getText();
                    editable.insert(index, key);
                } else {
                    int index = mBodyEditText.getSelectionStart();
                    Editable editable = mBodyEditText.getText();
                    editable.insert(index, key);
                }
            }

            @Override
            public void onEmotionDelete() {
                if (mTitleEditText.hasFocus()) {
                    ForumHelper.deleteEmotionInEditText(mTitleEditText);
                }else {
                    ForumHelper.deleteEmotionInEditText(mBodyEditText);
                }
            }
        });
        // Keeps the count badge in step when an image is removed inside the toolbox.
        mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener() {
            @Override
            public void onImageDelete(String uri) {
                setSelectedImageCount();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.titlebar_right_textview1:
                onPostPressed();
                break;
            case R.id.section_layout:
                // Opens the picker to choose a new section. The type button below opens it limited
                // to the current section.
                onRepick(ForumSelectSectionActivity.FOR_REPICK_SECTION);
                break;
            case R.id.type_layout:
                onRepick(ForumSelectSectionActivity.FOR_REPICK_TYPE);
                break;
            case R.id.voice_imageview:
                // Recognition starts first, then the keyboard is requested for whichever field has
                // focus.
                mToolboxWidget.startRecognize();
                if (mTitleEditText.hasFocus()) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mTitleEditText, 0);
                } else {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mBodyEditText, 0);
                }
                break;
            case R.id.emotion_imageview:
                onEmotionPressed();
                break;
            case R.id.photo_imageview:
                onPhotoPressed();
                break;
            // Tapping either field closes the toolbox so it does not sit under the keyboard.
            case R.id.title_edittext:
                if(mToolboxWidget.isShown()) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
                break;
            case R.id.body_edittext:
                if(mToolboxWidget.isShown()) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 发表
     */
    private void onPostPressed() {
        // The checks run in order: a title is required, then either body text or at least one
        // image, then a chosen section. For example, a title with an empty body and one image
        // passes.
        int titleLength = mTitleEditText.getText().length();
        if (titleLength == 0) {
            new GSToastBottom(this, "标题不能为空", Toast.LENGTH_SHORT).show();
        } else {
            int bodyLength = mBodyEditText.getText().length();
            int imageCount = SelectImageAdapter.mSelectedImageList.size();
            if (bodyLength == 0 && imageCount == 0) {
                new GSToastBottom(this, "请输入正文或者选择图片", Toast.LENGTH_SHORT).show();
            } else{
                if (mFid == -1) {
                    new GSToastBottom(this, "请选择板块", Toast.LENGTH_SHORT).show();
                } else {
                    mDialog = new DialogLoading(this, "正在发表...");
                    mDialog.show();
                    // The saved draft is cleared before the upload starts. onPause can still write
                    // a new one while the post is in progress.
                    mAppDataHelper.putString("forum_post_draft", "");
                    new SendImageAndPostTask().execute();

                }
            }
        }
    }
    /**
     * 表情按钮事件
     */
    private void onEmotionPressed() {
        // There are three cases: toolbox hidden, so show the emoji panel and hide the keyboard;
        // emoji panel showing, so close the toolbox; image panel showing, so switch to emojis.
        if (!mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.VISIBLE);
            mToolboxWidget.showEmotionPickerLayout();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            if (mToolboxWidget.isEmotionLayoutShown()) {
                mToolboxWidget.setVisibility(View.GONE);
            } else {
                mToolboxWidget.showEmotionPickerLayout();
            }
        }
    }

    /**
     * 照相按钮事件
     */
    private void onPhotoPressed() {
        // Same three-way toggle as onEmotionPressed, for the selected-images panel.
        if (!mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.VISIBLE);
            mToolboxWidget.showSelectedImagesScrollView();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            if (mToolboxWidget.isSelectImageLayoutShown()) {
                mToolboxWidget.setVisibility(View.GONE);
            } else {
                mToolboxWidget.showSelectedImagesScrollView();
            }
        }
    }

    /**
     * A type is picked within the current section, so the current fid and name are passed only
     * for FOR_REPICK_TYPE. The keyboard is hidden first so it does not stay over the picker.
     */
    private void onRepick(int forWhat) {
        InputMethodManager imm = (InputMethodManager) mTitleEditText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
        Intent intent = new Intent(this, ForumSelectSectionActivity.class);
        intent.putExtra("for_what", forWhat);
        intent.putStringArrayListExtra("forum_list", mInfoStringList);
        if (forWhat == ForumSelectSectionActivity.FOR_REPICK_TYPE) {
            intent.putExtra("fid", mFid);
            intent.putExtra("forumname", mForumName);
        }
        startActivityForResult(intent, CODE_REPICK);
    }

    private void setSelectedImageCount() {
        // The count badge is hidden when there are no images.
        int count = SelectImageAdapter.mSelectedImageList.size();
        if (count > 0) {
            mImageCountTextView.setVisibility(View.VISIBLE);
            mImageCountTextView.setText(String.valueOf(count));
        } else {
            mImageCountTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the last character until StringUtils.getChineseCharacterLength reports 80 or less. The
     * text is only reset when something was removed, and the cursor then moves to the end.
     */
    private void fixTitleTextCount() {
        String text = mTitleEditText.getText().toString();
        boolean tooLong = false;
        while (StringUtils.getChineseCharacterLength(text) > 80 && text.length() > 0) {
            text = text.substring(0, text.length() - 1);
            tooLong = true;
        }
        if (tooLong) {
            mTitleEditText.setText(text);
            mTitleEditText.setSelection(text.length());
        }
    }

    /**
     * The body gets focus only when a restored draft recorded body focus. Otherwise the title
     * does.
     */
    private void enableFocus() {
        mTitleEditText.setFocusable(true);
        mTitleEditText.setFocusableInTouchMode(true);
        mBodyEditText.setFocusable(true);
        mBodyEditText.setFocusableInTouchMode(true);
        if (mDraftBodyFocus) {
            mBodyEditText.requestFocus();
        } else {
            mTitleEditText.requestFocus();
        }
    }

    /**
     * Focus is also cleared, so neither field keeps a cursor while the form loads.
     */
    private void disableFocus() {
        mTitleEditText.setFocusable(false);
        mTitleEditText.setFocusableInTouchMode(false);
        mBodyEditText.setFocusable(false);
        mBodyEditText.setFocusableInTouchMode(false);
        mTitleEditText.clearFocus();
        mBodyEditText.clearFocus();
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open toolbox. Leaving also clears the shared image
        // list so the next compose screen starts empty.
        if (mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        } else {
            InputMethodManager imm = (InputMethodManager) mTitleEditText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
            SelectImageAdapter.mSelectedImageList.clear(); // 返回时，清空已经选中的照片集合
            super.onBackPressed();
        }
    }

    /**
     * Submits the thread. It is started only by SendImageAndPostTask once every image has
     * uploaded.
     */
    class PostArticleTask extends AsyncTask<Void, Void, String> {
        private String mTitle, mBody;

        public PostArticleTask(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Image URLs are appended to the body before encoding, so they are sent inside the
            // message field.
            mBody = ForumHelper.appendImageUrl(mBody, mImageUrlList); // 添加图片集合
            // Title and body are URL-encoded as UTF-8 because they are joined into a form-encoded
            // parameter string.
            mTitle = Commons.getURLCode(mTitle, "UTF-8") ;
            mBody = Commons.getURLCode(mBody, "UTF-8") ;
            StringBuilder postParams = new StringBuilder();
            postParams.append("request_name=post&action=newthread&topicsubmit=1&attention_add=1")
                    .append("&fid=").append(mFid)
                    .append("&subject=").append(mTitle)
                    .append("&message=").append(mBody)
                    .append("&formhash=").append(mFormHash);
            // typeid is sent only when a type is chosen.
            if(-1 != mTypeId){
                postParams.append("&typeid=").append(mTypeId);
            }
            // The response body is returned. onPostExecute treats null as a failed post.
            String postUrl = ForumUrlHelper.doHttpWithCookieAndTry(ForumPostThreadActivity.this,
                    ForumHelper.getHostUrl(ForumPostThreadActivity.this),
                    postParams.toString(), 1);
            return postUrl;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Exceptions from dismissing the dialog are only logged, so result handling still
                // runs.
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(result == null) {
                ToastUtils.showShort(ForumPostThreadActivity.this, "发帖失败");
            }else{
                LogHelper.i(TAG, result);
                try {
                    JSONObject resultObject = new JSONObject(result);
                    JSONObject innerResultObject = resultObject.optJSONObject("result");
                    int code = innerResultObject.optInt("code");
                    // Code 200 means success. It clears both image lists and the fields, records
                    // the forum in ForumActivity.mPostFid, and finishes.
                    if(code == 200) {
                        mImageUrlList.clear();
                        SelectImageAdapter.mSelectedImageList.clear();
                        ToastUtils.showSuccessTips(ForumPostThreadActivity.this, "发帖成功");
                        mTitleEditText.setText("");
                        mBodyEditText.setText("");
                        ForumActivity.mPostFid = mFid;
                        ForumPostThreadActivity.this.finish();
                    }else if (code == 201){
                        mImageUrlList.clear();
                        SelectImageAdapter.mSelectedImageList.clear();
                        new GSToastBottom(ForumPostThreadActivity.this, innerResultObject.optString("desc"), Toast.LENGTH_SHORT).show();
                        mTitleEditText.setText("");
                        mBodyEditText.setText("");
                        ForumActivity.mPostFid = mFid;
                        ForumPostThreadActivity.this.onBackPressed();
                    }else {
                        // Any other code shows desc and keeps the text and images, so the user can
                        // post again. mImageUrlList is rebuilt on the next attempt.
                        new GSToastBottom(ForumPostThreadActivity.this, innerResultObject.optString("desc"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the first failed token request and read in onPostExecute to stop the post.
         */
        private boolean mUploadFailed = false;

        @Override
        protected Void doInBackground(Void... params) {
            // Each selected image needs its own upload token. An image whose token request fails
            // or returns a code other than 200 stops the post, and the failure is shown.
            mImageUrlList.clear();
            for (String path : SelectImageAdapter.mSelectedImageList) {
                String getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
                String tokenString = HttpHelper.doHttpGet(getTokenUrl);
                try {
                    JSONObject resultObject = new JSONObject(tokenString);
                    if (resultObject.optInt("code") == 200) {
                        String token = resultObject.optString("token");
                        String bucketName = resultObject.optString("bucketName");
                        String objectName = resultObject.optString("objectName");
                        // The public URL is the token's host joined directly with objectName. It
                        // is recorded before the upload call.
                        mImageUrlList.add(resultObject.optString("host") + resultObject.optString("objectName"));
                        ForumHelper.doUpload(ForumPostThreadActivity.this, path, token,
                                bucketName, objectName, true);
                    } else {
                        mUploadFailed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mUploadFailed = true;
                }
                // After the first failure the loop stops, and the remaining images are not tried.
                if (mUploadFailed) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On failure the dialog is dismissed and the post is not sent. On success the dialog
            // stays up until PostArticleTask finishes.
            if (mUploadFailed) {
                try {
                    mDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ToastUtils.showShort(ForumPostThreadActivity.this, "图片上传失败");
                return;
            }
            // The field text is read here on the UI thread, after the uploads, so it reflects the
            // fields at that moment.
            String title = mTitleEditText.getText().toString();
            String body = mBodyEditText.getText().toString();
            new PostArticleTask(title, body).execute(); // 发布文章
        }
    }

    /**
     *  获取发帖表单：formhash 和帖子类型
     */

    private class GetDataTask extends AsyncTask<Integer, Void, String> {

        /**
         * The fid is captured when the task is built, so later changes to mFid do not affect this
         * request.
         */
        private int mFidInTask;

        public GetDataTask(int fid){
            mFidInTask = fid;
            // The loading dialog is shown as soon as the task is constructed, before execute runs.
            mDialog = new DialogLoading(ForumPostThreadActivity.this, "正在加载...");
            mDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The task waits 300 ms before making the request.
            try{Thread.sleep(300);}catch(InterruptedException e){e.printStackTrace();}
            String url = ForumUrlHelper.postThreadFormUrl(ForumPostThreadActivity.this, mFidInTask);
            // A GET with no body, returning the response text or null.
            return ForumUrlHelper.doHttpWithCookieAndTry(ForumPostThreadActivity.this,
                    url, null, 0);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                new GSToastBottom(ForumPostThreadActivity.this, "加载数据出错", Toast.LENGTH_SHORT).show();
            } else {
                LogHelper.i(TAG, result);
                // When registration completes, the form is fetched again for mFid. Otherwise the
                // screen closes.
                mOnCheckListener = new ForumRegisterUtils.OnCheckListener()  {
                    @Override
                    public void onCheckDone(boolean isVisitorFinishRegister) {
                        if(isVisitorFinishRegister){
                            new GetDataTask(mFid).execute();
                        } else {
                            ForumPostThreadActivity.this.finish();
                        }
                    }
                };
                // When stored as a visitor, the registration popup is shown instead of parsing the
                // form. The form is only parsed for registered users.
                if(Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(ForumPostThreadActivity.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {
                    mGameName = AppDataHelper.getInstance(ForumPostThreadActivity.this)
                            .getString("game_current_game_name", null);
                    new ForumRegisterUtils(ForumPostThreadActivity.this, mGameName,
                            mOnCheckListener).registerPopup();
                }else {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        JSONObject innerResultObject = resultObject.optJSONObject("result");
                        int code = innerResultObject.optInt("code");
                        // A code other than 200 resets the section and opens the picker.
                        // Cancelling that picker then leaves the screen, because mFid is -1.
                        if (code != 200) {
                            mFid = -1;
                            mForumName = "";
                            onRepick(ForumSelectSectionActivity.FOR_REPICK_SECTION);   // 转换板块
                            String desc = innerResultObject.optString("desc");
                            ToastUtils.showShort(ForumPostThreadActivity.this, desc);
                        } else {
                            // formhash is read from the top level of the response, not from the
                            // result object.
                            mFormHash = resultObject.optString("formhash");


                            // A stored type for this game and forum wins. Otherwise the first key
                            // of "types" is used, where keys are type ids as strings and values
                            // are names; for example {"7":"Chat"} gives type 7, "Chat". An empty
                            // types object leaves mTypeId unchanged.
                            if (!querySelectType(ForumPostThreadActivity.this, mGameId + "_" + mFid)) {
                                JSONObject typesObject = resultObject.optJSONObject("types");
                                if (typesObject == null) {
                                    mTypeId = -1;
                                } else {
                                    Iterator iterator = typesObject.keys();
                                    if (iterator.hasNext()) {
                                        String key = iterator.next().toString();
                                        mTypeId = Integer.valueOf(key);
                                        mTypeName = typesObject.getString(key);
                                    }
                                }
                            }


                            // Because mTypeId is now set, setSectionData also stores the server's
                            // default type in the type table.
                            setSectionData();
                            // load draft
                            String dataDraft = mAppDataHelper.getString("forum_post_draft", null);
                            LogHelper.i(TAG + "Draft", dataDraft);
                            // Uses the same draft match rules and cursor restore as
                            // onActivityResult.
                            if (dataDraft != null && !dataDraft.isEmpty()) {
                                try {
                                    JSONObject object = new JSONObject(dataDraft);
                                    int draftFid = object.getInt("fid");
                                    String draftTitle = object.getString("titleContent");
                                    String draftBody = object.getString("bodyContent");
                                    int focusTitleOrContent = object.getInt("focus");
                                    int focusIndex = object.getInt("contentFocus");
                                    String draftGameName = object.getString("gameName");
                                    String draftAccunt = object.getString("account");

                                    if (draftFid == mFid && draftGameName.equals(mGameName) &&
                                            (draftAccunt.equals(mAccount) || draftAccunt.equals("visitor") || mAccount.equals("visitor"))) {
                                        mDraft = true;
                                        mTitleEditText.setText(draftTitle);
                                        mBodyEditText.setText(draftBody);
                                        if (focusTitleOrContent == DRAFT_FOCUS_TITLE) {
                                            mTitleEditText.setSelection(focusIndex);
                                        }
                                        if (focusTitleOrContent == DRAFT_FOCUS_BODY) {
                                            mDraftBodyFocus = true;
                                            mBodyEditText.setSelection(focusIndex);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reached only on the success path. On error codes or parse failures
                            // the fields stay unfocusable until a section is picked.
                            enableFocus();
                        }
                    } catch (JSONException e) {
                        // A response that cannot be parsed as JSON shows a load error, and the
                        // fields stay locked.
                        new GSToastBottom(ForumPostThreadActivity.this, "加载分类失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
