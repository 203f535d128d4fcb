/*
 * Shows the game list as an alphabetically grouped, searchable list with a letter side bar for
 * jumping to a group. Data enters through setDataList, or through loadData, which takes the
 * application's game list. There, items without a sort letter are given '#', the list is sorted
 * with the pinyin comparator and handed to the inner SortAdapter, and its distinct letters fill
 * the side bar. The adapter builds rows through ListViewItemHolder, draws a letter header on the
 * first row of each group, and loads logos through a Volley ImageLoader backed by the shared LRU
 * cache. Side bar touches, text typed in the filter field and row clicks all act on that same
 * adapter and source list, while the show-all-letters and check-mark flags only affect data set or
 * rows drawn after they change.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CharacterParser;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForumSortListView extends LinearLayout {
    /**
     * Search mode: rows are drawn without letter headers or dividers, and setItemClickType hides
     * the side bar.
     */
    public static final int ITEM_CLICK_TYPE_SEARCH = 1; // 按搜索查找的社区
    public static final int ITEM_CLICK_TYPE_FORUM = 2; // 按分类查找的社区

    public final boolean SHOW_CLEAR_EDIT_TEXT = true; // ClearEditText 为可见
    public final boolean HIDE_CLEAR_EDIT_TEXT = false; // ClearEditText 为隐藏

    /**
     * The 26 capitals plus '#'; used as the side bar entries only when setShowAllLetters(true) was
     * called before the data was set.
     */
    public static String[] mLetters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"}; // 字母字符串

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private ImageLruCache mImageLruCache;

    private ClearEditText mClearEditText;
    public ListView mListView;
    public SortAdapter mSortAdapter;
    private SideBar mSideBar;
    private TextView mDialog;

    private CharacterParser mCharacterParser; // 汉字转换成拼音的类
    private List<GameItem> mSourceDataList;
    private PinyinComparator mPinyinComparator;
    private int mItemClickType;
    /**
     * Read only by initViews during construction, while it is still false, so the filter field
     * starts hidden.
     */
    public boolean mIsShowClearEditText = false;

    private ListViewItemHolder mClickedItemHolder;
    private GameItem mClickedGameItem;
    private OnItemClickInterface mOnItemClickInterface;
    private boolean mShowAllLetters = false;
    private boolean mShowChoose = false; // 是否在当前选中游戏的Item上显示√
    /**
     * Id of the game that gets the check mark; read once at construction from the stored
     * "forum_game_id" value, 0 when none is stored.
     */
    private int mGameId;
    private AppDataHelper mAppDataHelper;
    private Dialog mDialogWithProgressbar;

    /**
     * The layout is inflated first because initViews looks up its child views, and initListener
     * then attaches listeners to those views.
     */
    public ForumSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.forum_sort_listview, this);
        mAppDataHelper = AppDataHelper.getInstance(getContext());
        initViews();
        initData();
        initListener();

    }

    /**
     * 初始化View
     */
    private void initViews() {
        // 实例化汉字转拼音类
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();

        mSideBar = (SideBar) findViewById(R.id.sidrbar);
        mDialog = (TextView) findViewById(R.id.dialog);
        mListView = (ListView) findViewById(R.id.country_lvcountry);
        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

        // The side bar shows the letter being touched in this overlay text view.
        mSideBar.setTextView(mDialog);

        if (!mIsShowClearEditText) {
            mClearEditText.setVisibility(GONE);
        }
    }

    /**
     * Requires the context's application to be GameServiceApplication; the game list it holds is
     * passed through setDataList, so it must not be null.
     */
    public void loadData() {
        GameServiceApplication app = (GameServiceApplication) getContext().getApplicationContext();
        List<GameItem> gameList = app.getGameList();
        setDataList(gameList);
    }

    private void initData() {
        mRequestQueue =
                ((GameServiceApplication) getContext().getApplicationContext()).getVolleyRequestQueue();
        mImageLruCache = ImageLruCache.getInstance(getContext());
        // Logo requests go through the app-wide Volley queue and reuse bitmaps held in the shared
        // LRU cache.
        mImageLoader = new ImageLoader(mRequestQueue, mImageLruCache);
        mItemClickType = ITEM_CLICK_TYPE_FORUM;
        mGameId = AppDataHelper.getInstance(getContext()).getInt("forum_game_id", 0);
    }

    private void initListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position is looked up in the full sorted source list, and the
                // callback is called without a null check, so setOnItemClickInterface must run
                // before any row is clicked.
                if (view != null) {
                    mClickedItemHolder = (ListViewItemHolder) view.getTag();
                    mClickedGameItem = mSourceDataList.get(i);
                    mOnItemClickInterface
                            .onItemClick(mClickedGameItem.id, mClickedGameItem.name);
                }
            }
        });

        // 触摸右侧字母栏时跳转到对应位置
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = mSortAdapter.getPositionForSection(s.toUpperCase().charAt(0));
                if (position != -1) {
                    mListView.setSelection(position);
                }

            }
        });

        // 根据输入框输入值的改变来过滤搜索
        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Rebuilds everything from the given list, which must not be null; items with a null or empty
     * sort letter are changed in place to "#".
     */
    public void setDataList(List<GameItem> dataList) {
        mSourceDataList = new ArrayList<GameItem>();
        for (GameItem gameItem : dataList) {
            if (gameItem.sortLetter == null || gameItem.sortLetter.isEmpty()) {
                gameItem.sortLetter = "#";
            }
            mSourceDataList.add(gameItem);
        }

        // 根据a-z进行排序源数据
        Collections.sort(mSourceDataList, mPinyinComparator);
        // A new adapter is created on each call, replacing the previous one together with any
        // filtered view it showed.
        mSortAdapter = new SortAdapter(getContext(), mSourceDataList);
        mSortAdapter.updateListView(mSourceDataList);
        mListView.setAdapter(mSortAdapter);

        // Side bar letters follow their first appearance in the sorted list; for example, items
        // with letters A, A, C give A, C, and then '#' is appended. With show-all on, all 27
        // labels appear instead.
        mSideBar.mLetterStrings.clear();
        if (mShowAllLetters) {
            for (int i = 0; i < mLetters.length; i++) {
                mSideBar.mLetterStrings.add(mLetters[i]);
            }
        } else {
            for (GameItem gameItem : mSourceDataList) {
                if (mSideBar.mLetterStrings.indexOf(gameItem.sortLetter) < 0) {
                    mSideBar.mLetterStrings.add(gameItem.sortLetter);
                }
            }
            if (mSideBar.mLetterStrings.indexOf("#") < 0) {
                mSideBar.mLetterStrings.add("#");
            }
        }

        // Forces the side bar to redraw with the new letters.
        mSideBar.invalidate();
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     *
     * @param filterStr
     */
    private void filterData(String filterStr) {
        // Before any data is set there is nothing to filter, so typing has no effect.
        if (mSourceDataList != null) {
            List<GameItem> filterDateList = new ArrayList<GameItem>();

            if (TextUtils.isEmpty(filterStr)) {
                // An empty filter shows the source list object itself, which the sort below then
                // re-sorts in place.
                filterDateList = mSourceDataList;
            } else {
                filterDateList.clear();
                for (GameItem gameItem : mSourceDataList) {
                    String name = gameItem.name;
                    // A game matches when its name contains the typed text or the parser's
                    // spelling of the name starts with it; both checks are case-sensitive.
                    if (name.indexOf(filterStr.toString()) != -1 || mCharacterParser.getSelling(name)
                            .startsWith(filterStr.toString())) {
                        filterDateList.add(gameItem);
                    }
                }
            }

            if (filterDateList != null) {
                // 根据a-z进行排序
                Collections.sort(filterDateList, mPinyinComparator);
                mSortAdapter.updateListView(filterDateList);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public String getAlpha(String str) {
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }

    /**
     * Section numbers here are upper-cased sort-letter char codes rather than indexes into
     * getSections, which returns null.
     */
    public class SortAdapter extends BaseAdapter implements SectionIndexer {
        private List<GameItem> mDataList = null;

        private Context mContext;

        public SortAdapter(Context mContext, List<GameItem> list) {
            this.mContext = mContext;
            this.mDataList = list;
        }

        /**
         * 当ListView数据发生变化时,调用此方法来更新ListView
         *
         * @param list
         */
        public void updateListView(List<GameItem> list) {
            // Keeps a reference to the given list, not a copy, so later changes to that list
            // appear on the next redraw.
            this.mDataList = list;
            notifyDataSetChanged();
        }

        public int getCount() {
            return this.mDataList.size();
        }

        public Object getItem(int position) {
            return mDataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, ViewGroup arg2) {
            GameItem mContent = mDataList.get(position);
            ListViewItemHolder listViewItemHolder = null;
            // Holder pattern: a new row looks up its child views once and stores the holder as the
            // view's tag, and a recycled row reads it back.
            if (view == null) {
                listViewItemHolder = new ListViewItemHolder();
                view =
                        LayoutInflater.from(mContext).inflate(R.layout.forum_sort_listview_item, arg2,
                                false);
                if (view != null) {
                    listViewItemHolder.titleTextView = (TextView) view.findViewById(R.id.title);
                    listViewItemHolder.letterTextView = (TextView) view.findViewById(R.id.catalog);
                    listViewItemHolder.gameLogoImageView =
                            (RoundedImageView) view.findViewById(R.id.game_logo_image);
                    listViewItemHolder.diviverView = view.findViewById(R.id.divider);
                    listViewItemHolder.dividerView2 = view.findViewById(R.id.divider2);
                    listViewItemHolder.checkImageView = (ImageView) view.findViewById(R.id.iv_choose_now);
                    view.setTag(listViewItemHolder);
                }
            } else {
                listViewItemHolder = (ListViewItemHolder) view.getTag();
            }

            // In forum mode a row shows its letter header only when it is the first row of its
            // section; for example, letters A, A, B give headers at positions 0 and 2, and the
            // other rows show the divider instead.
            if (ITEM_CLICK_TYPE_FORUM == mItemClickType) {
                int section = getSectionForPosition(position);

                if (position == getPositionForSection(section)) {
                    listViewItemHolder.letterTextView.setVisibility(View.VISIBLE);
                    listViewItemHolder.letterTextView.setText(mContent.sortLetter);
                    listViewItemHolder.diviverView.setVisibility(View.GONE);
                } else {
                    listViewItemHolder.letterTextView.setVisibility(View.GONE);
                    listViewItemHolder.diviverView.setVisibility(View.VISIBLE);
                }
                listViewItemHolder.dividerView2.setVisibility(View.GONE);
            } else {
                listViewItemHolder.letterTextView.setVisibility(View.GONE);
                listViewItemHolder.diviverView.setVisibility(View.GONE);
            }

            listViewItemHolder.titleTextView.setText(this.mDataList.get(position).name);
            // The listener shows the default background image while the logo loads and when
            // loading fails.
            ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(
                    listViewItemHolder.gameLogoImageView,
                    R.drawable.default_icon_background, R.drawable.default_icon_background);
            int imgSize =
                    ForumSortListView.this.getResources().getDimensionPixelSize(
                            R.dimen.game_icon_image_size);
            // Asks for a logo scaled to the icon size in pixels; if the resulting URL fails
            // verification, the image is cleared and the default background is shown.
            String imgUrl =
                    ImageUtils.convertToScaledImgUrl(this.mDataList.get(position).img, imgSize, imgSize);
            if (Commons.verifyURL(imgUrl)) {
                ForumSortListView.this.mImageLoader.get(imgUrl, imageListener);
            } else {
                listViewItemHolder.gameLogoImageView.setImageDrawable(null);
                listViewItemHolder.gameLogoImageView
                        .setBackgroundResource(R.drawable.default_icon_background);
            }

            // In check mark mode, only the row whose game id equals the stored id shows the check
            // image.
            if (mShowChoose) {
                if (mDataList.get(position).id == mGameId) {
                    listViewItemHolder.checkImageView.setVisibility(View.VISIBLE);
                } else {
                    listViewItemHolder.checkImageView.setVisibility(View.GONE);
                }
            }

            return view;

        }

        /**
         * 根据ListView的当前位置获取分类的首字母的Char ascii值
         */
        public int getSectionForPosition(int position) {
            // Items lacking a sort letter map to '#', the same value setDataList assigns to them.
            GameItem gameItem = mDataList.get(position);
            if (gameItem.sortLetter != null && !gameItem.sortLetter.isEmpty()) {
                return gameItem.sortLetter.toUpperCase().charAt(0);
            } else {
                return '#';
            }
        }

        /**
         * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
         */
        public int getPositionForSection(int section) {
            // A linear scan over the sorted rows, so the first match is the group's first row. It
            // relies on every sort letter being non-empty, which setDataList ensures for the
            // source list and so for any filtered subset.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = mDataList.get(i).sortLetter;
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }

            return -1;
        }

        public Object[] getSections() {
            return null;
        }
    }

    /**
     * Caches one row's child views; it is stored as that row view's tag.
     */
    public class ListViewItemHolder {
        public TextView titleTextView;
        public TextView letterTextView;
        public RoundedImageView gameLogoImageView;
        public View diviverView;
        public View dividerView2;
        public ImageView checkImageView;
    }

    /**
     * Hides the side bar whatever type is passed; headers and dividers change on the next redraw.
     */
    public void setItemClickType(int clickType) {
        this.mItemClickType = clickType;
        mSideBar.setVisibility(GONE);
    }

    public void setOnItemClickInterface(OnItemClickInterface onItemClickInterface) {
        mOnItemClickInterface = onItemClickInterface;
    }

    public interface OnItemClickInterface {

        /**
         * Receives the clicked game's id and name.
         */
        void onItemClick(int gameID, String gameName);
    }

    /**
     * Read only by setDataList, so call it before loading data.
     */
    public void setShowAllLetters(boolean showAllLetters) {
        mShowAllLetters = showAllLetters;
    }

    /**
     * Read in getView, so it applies to rows drawn after the call.
     */
    public void setShowChoose(boolean showChoose) {
        mShowChoose = showChoose;
    }

}
