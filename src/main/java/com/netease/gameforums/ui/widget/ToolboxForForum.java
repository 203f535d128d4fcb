/*
 * A bottom panel that shows one page at a time: the menu grid, the emotion grid, the quick-reply
 * list or the image picker, switched by showOnly. Input goes back to callers through four listener
 * interfaces. The menu's click handler maps the clicked position to a label in mMenuItems, so that
 * array must be the one the menu adapter was built from; showMenu sets both together. The image
 * adapter with its gallery query and the voice dialog are each created on first use and then
 * reused.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.netease.gameforums.R;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.JsonParser;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 论坛回复/发帖/聊天底部的工具箱。菜单页：表情、图片、快捷回复、语音（聊天里只有表情和语音）；
 * 表情页插入单个表情字符，最后一格删除；图片页上方是已选图片（点一下取消），下方是相册图片
 * （SelectImageAdapter，所选存于它的静态 mSelectedImageList）；快捷回复页点一条即整条替换输入；
 * 语音用讯飞听写对话框，识别出的文字交给 OnVoiceInputListener。
 */
public class ToolboxForForum extends LinearLayout {
    private static final String TAG = "ToolboxForForum";
    /**
     * Gallery limit: the list starts at size 1 with the camera cell, and the loop adds while size
     * <= 60, so it ends at 61 entries, which is 60 photos.
     */
    private static final int MAX_GALLERY_IMAGES = 60;
    private static final String[] MENU_ALL = {"表情", "图片", "快捷回复", "语音"};
    private static final String[] MENU_CHAT = {"表情", "语音"};
    /**
     * The delete cell is found by comparing text, not by position, so it can move within EMOTIONS.
     */
    private static final String EMOTION_DELETE = "删除";
    private static final String[] EMOTIONS = {"☺", "☹", "♥", "★", "☀", "☁", "☂", "☃", "♪", "✌", "✔", "✘", "☎",
            "✈", "☕", "⚽", "♨", "☝", "✍", "❄", EMOTION_DELETE};
    private static final String[] FAST_INPUTS = {"顶！", "支持楼主！", "谢谢分享！", "好帖，收藏了", "路过~", "坐等更新"};

    private GridView mMenuGrid;
    private GridView mEmotionGrid;
    private ListView mFastInputList;
    private LinearLayout mImageLayout;
    private LinearLayout mSelectedImagesLayout;
    private GridView mImageGrid;
    private SelectImageAdapter mImageAdapter;
    /**
     * Must always match the adapter currently set on mMenuGrid; see showMenu.
     */
    private String[] mMenuItems = MENU_ALL;
    private RecognizerDialog mRecognizerDialog;

    private OnVoiceInputListener mOnVoiceInputListener;
    private OnEmotionSelectedListener mOnEmotionSelectedListener;
    private OnFastInputListener mOnFastInputListener;
    private OnImageDeleteListener mOnImageDeleteListener;

    public interface OnVoiceInputListener {
        void onVoiceInput(String text);
    }

    public interface OnEmotionSelectedListener {
        void onEmotionSelected(String key);

        void onEmotionDelete();
    }

    public interface OnFastInputListener {
        void onFastInput(String message);
    }

    public interface OnImageDeleteListener {
        void onImageDelete(String uri);
    }

    public ToolboxForForum(Context context) {
        super(context);
        init(context);
    }

    public ToolboxForForum(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_toolbox, this);
        mMenuGrid = (GridView) findViewById(R.id.toolbox_menu_grid);
        mEmotionGrid = (GridView) findViewById(R.id.toolbox_emotion_grid);
        mFastInputList = (ListView) findViewById(R.id.toolbox_fast_input_list);
        mImageLayout = (LinearLayout) findViewById(R.id.toolbox_image_layout);
        mSelectedImagesLayout = (LinearLayout) findViewById(R.id.toolbox_selected_images);
        mImageGrid = (GridView) findViewById(R.id.toolbox_image_grid);

        mMenuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = mMenuItems[position];
                if ("表情".equals(item)) {
                    showEmotionPickerLayout();
                } else if ("图片".equals(item)) {
                    showSelectedImagesScrollView();
                } else if ("快捷回复".equals(item)) {
                    showOnly(mFastInputList);
                } else {
                    startRecognize();
                }
            }
        });
        mEmotionGrid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, EMOTIONS));
        mEmotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnEmotionSelectedListener == null) {
                    return;
                }
                // Compares text because the delete label sits in the same array as the emotion
                // characters.
                if (EMOTION_DELETE.equals(EMOTIONS[position])) {
                    mOnEmotionSelectedListener.onEmotionDelete();
                } else {
                    mOnEmotionSelectedListener.onEmotionSelected(EMOTIONS[position]);
                }
            }
        });
        mFastInputList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, FAST_INPUTS));
        mFastInputList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnFastInputListener != null) {
                    mOnFastInputListener.onFastInput(FAST_INPUTS[position]);
                }
            }
        });
        // Starts on the full menu; chat screens switch to the short one with showMenuInChat.
        showMenuLayout();
    }

    public void setOnVoiceInputListener(OnVoiceInputListener listener) {
        mOnVoiceInputListener = listener;
    }

    public void setOnEmotionSelectedListener(OnEmotionSelectedListener listener) {
        mOnEmotionSelectedListener = listener;
    }

    public void setOnFastInputListener(OnFastInputListener listener) {
        mOnFastInputListener = listener;
    }

    public void setOnImageDeleteListener(OnImageDeleteListener listener) {
        mOnImageDeleteListener = listener;
    }

    private void showOnly(View page) {
        // Exactly one page is made visible. Passing any other view hides all four.
        mMenuGrid.setVisibility(page == mMenuGrid ? VISIBLE : GONE);
        mEmotionGrid.setVisibility(page == mEmotionGrid ? VISIBLE : GONE);
        mFastInputList.setVisibility(page == mFastInputList ? VISIBLE : GONE);
        mImageLayout.setVisibility(page == mImageLayout ? VISIBLE : GONE);
    }

    private void showMenu(String[] items) {
        mMenuItems = items;
        // Builds a new adapter on every call, so the grid always shows the array that mMenuItems
        // now holds.
        mMenuGrid.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items));
        showOnly(mMenuGrid);
    }

    public void showMenuLayout() {
        showMenu(MENU_ALL);
    }

    public void showMenuInChat() {
        showMenu(MENU_CHAT);
    }

    public boolean isMenuLauoutShown() {
        return mMenuGrid.getVisibility() == VISIBLE;
    }

    public void showEmotionPickerLayout() {
        showOnly(mEmotionGrid);
    }

    public boolean isEmotionLayoutShown() {
        return mEmotionGrid.getVisibility() == VISIBLE;
    }

    public void showSelectedImagesScrollView() {
        // The gallery is queried only the first time this page opens, so photos added later do not
        // appear until a new toolbox instance is built.
        if (mImageAdapter == null) {
            mImageAdapter = new SelectImageAdapter(getContext(), loadGalleryImages(), R.layout.toolbox_image_item);
            mImageAdapter.setOnImageClickListener(new SelectImageAdapter.OnImageClickListener() {
                @Override
                public void onImageClick(List<String> selectedImages, String imagePath, int position) {
                    // Position 0 is the blank camera cell, which leaves the strip untouched. A tap
                    // at any other position rebuilds the strip, since the adapter may have changed
                    // the shared selection.
                    if (position > 0) {
                        setSelectedImages();
                    }
                }
            });
            mImageGrid.setAdapter(mImageAdapter);
        }
        // The strip is rebuilt on every open because the static selection list is shared and may
        // have changed while this page was hidden.
        setSelectedImages();
        showOnly(mImageLayout);
    }

    public boolean isSelectImageLayoutShown() {
        return mImageLayout.getVisibility() == VISIBLE;
    }

    /** Rebuilds the strip of selected images from SelectImageAdapter.mSelectedImageList. */
    public void setSelectedImages() {
        mSelectedImagesLayout.removeAllViews();
        // Thumbnails are 60dp squares, e.g. 180px at density 3, with a right margin of a tenth of
        // that (18px).
        int size = (int) (60 * getResources().getDisplayMetrics().density);
        // Loops over a snapshot, so building thumbnails is unaffected if the shared list changes
        // during the loop.
        for (final String path : new ArrayList<String>(SelectImageAdapter.mSelectedImageList)) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A thumbnail that cannot be decoded shows a placeholder instead of being dropped, so
            // the strip still lists every selected path.
            Bitmap bitmap = CommonViewHolder.decodeThumbnail(path, size);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.pictures_no);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the path from the shared list and rebuilds the strip. The grid is
                    // then refreshed so its selection marks match, and the caller is told which
                    // path was removed.
                    SelectImageAdapter.mSelectedImageList.remove(path);
                    setSelectedImages();
                    if (mImageAdapter != null) {
                        mImageAdapter.notifyDataSetChanged();
                    }
                    if (mOnImageDeleteListener != null) {
                        mOnImageDeleteListener.onImageDelete(path);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = size / 10;
            mSelectedImagesLayout.addView(imageView, lp);
        }
    }

    /** The latest pictures of the gallery, after the camera cell at position 0. */
    private List<String> loadGalleryImages() {
        List<String> list = new ArrayList<String>();
        // The blank entry at index 0 is the camera cell, so gallery photos start at position 1.
        list.add("");
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            // Stops at the end of the cursor, on a null cursor, or once the limit is reached.
            while (cursor != null && cursor.moveToNext() && list.size() <= MAX_GALLERY_IMAGES) {
                list.add(cursor.getString(0));
            }
        } catch (Exception e) {
            // On any failure the method still returns what it collected so far, which is at least
            // the blank cell.
            LogHelper.e(TAG, "gallery: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /** Voice dictation (iFlytek dialog); the text goes to OnVoiceInputListener. */
    public void startRecognize() {
        // Set up only once. The app id comes from the stored preferences and is an empty string
        // when none is stored.
        if (mRecognizerDialog == null) {
            SpeechUtility.createUtility(getContext(),
                    "appid=" + AppDataHelper.getInstance(getContext()).getString("xunfei_app_id", ""));
            // The init callback ignores its result code.
            mRecognizerDialog = new RecognizerDialog(getContext(), new InitListener() {
                @Override
                public void onInit(int code) {
                }
            });
            mRecognizerDialog.setListener(new RecognizerDialogListener() {
                @Override
                public void onResult(RecognizerResult results, boolean isLast) {
                    // isLast is ignored, so every non-empty partial result is passed on separately
                    // and a listener may get several pieces from one session.
                    String text = JsonParser.parseIatResult(results.getResultString());
                    if (mOnVoiceInputListener != null && text != null && text.length() > 0) {
                        mOnVoiceInputListener.onVoiceInput(text);
                    }
                }

                @Override
                public void onError(SpeechError error) {
                    // Recognition errors are only logged; the caller gets no callback.
                    LogHelper.i(TAG, error.getPlainDescription(true));
                }
            });
        }
        // The same dialog is reused on every call after the first.
        mRecognizerDialog.show();
    }
}
