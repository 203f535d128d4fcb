/*
 * A compound view that shows up to four forum sections in a grid, loaded over the network for the
 * game currently selected in AppDataHelper. initData stores that game's forum host settings
 * through setForumParam, chooses between the two URL helpers, then calls queryIndexs, which reads
 * saved section ids from the forum_index table and calls getSection to show a spinner and start
 * GetForumData. The task fetches and parses sections into its own copy, and onPostExecute moves
 * that copy into mSectionList on the UI thread. It then picks what to display: saved ids first,
 * else the default names from game_config (whose ids it then saves), else the first four sections.
 * Taps on the title row and on grid cells go to the two listener interfaces, and initData must run
 * before the grid can fill.
 */
package com.netease.gameforums.ui.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumInfo;
import com.netease.gameforums.model.ForumNativeItem;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The widget is its own listener both for the title row and for the grid cells, so onClick and
 * onItemClick receive those events directly.
 */
public class ForumSectionWidget extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the application context set in init, so inflating layouts and opening the database do
     * not keep a reference to the Activity; the animation and the Volley queue still use
     * getContext().
     */
    private Context mContext;

    private GridViewInScrollView mSectionGridView;
    private SectionAdapter mSectionAdapter;

    /**
     * Section fids as strings, in display order, taken from the comma-separated indexs column of
     * forum_index; empty when nothing is saved for the current game name.
     */
    private ArrayList<String> mTabIds;
    private String mForumIndexUrl;
    /**
     * The full parsed section list for the current forum; it is null until initData runs and is
     * replaced as a whole on the UI thread in GetForumData.onPostExecute.
     */
    private List<ForumInfo> mSectionList;

    private OnTitleClickListener mOnTitleClickListener;
    private OnItemClickListener mOnItemClickListener;

    private ImageLoader mImageLoader;
    private Map<String, GameConfigItem> mGameConfigMap;

    private String mIndexs;

    /**
     * Section names from the game_config link column, split on '#'; onPostExecute uses them only
     * when no saved ids exist.
     */
    private String[] mDefaultSectionNames;
    private AppDataHelper mAppDataHelper;
    private ImageView mLoading;
    private Animation mAnimation;
    /**
     * Set by setForumParam, and it picks which helper builds mForumIndexUrl; if the game id is in
     * neither native array, it keeps its previous value.
     */
    private boolean mIsNewApi;
    private RelativeLayout mLoadingLayout;

    public ForumSectionWidget(Context context) {
        super(context);
        init(context);
    }

    public ForumSectionWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * initView must run before initListener, because initListener attaches listeners to views that
     * only exist once the layout is inflated.
     */
    private void init(Context context) {
        mContext = context.getApplicationContext();
        mAppDataHelper = AppDataHelper.getInstance(context);
        initView();
        initListener();
    }

    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.forum_section_widget_layout, this);
        mSectionGridView = (GridViewInScrollView) findViewById(R.id.gv_sections);
        mLoading = (ImageView) findViewById(R.id.iv_loading);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.rlayout_loading);
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_animation);
    }

    /**
     * The ImageLoader used by SectionAdapter.getView is created here, so cells must not be drawn
     * before this call. setForumParam has to run before the URL is chosen because it sets
     * mIsNewApi.
     */
    public void initData(Map<String, GameConfigItem> configMap) {
        RequestQueue requestQueue = ((GameServiceApplication) getContext().getApplicationContext())
                .getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(getContext()));
        // Defaults to -1 when no game is stored, and setForumParam writes this value back under
        // both id keys.
        int select_game_id = mAppDataHelper.getInt("forum_game_id", -1);
        String select_game_name = mAppDataHelper.getString("game_current_game_name", null);
        setForumParam(select_game_name, select_game_id);
        if (mIsNewApi) {
            mForumIndexUrl = ForumUrlHelperX32.forumIndexUrl(mContext);
        } else {
            mForumIndexUrl = ForumUrlHelper.forumIndexUrl(mContext);
        }

        mGameConfigMap = configMap;
        mSectionList = new ArrayList<ForumInfo>();

        // The game name, not the id, is the key into forum_index; passing true makes queryIndexs
        // end by calling getSection, which starts the network load.
        queryIndexs(select_game_name, true);
    }

    private void initListener() {
        findViewById(R.id.rlayout_to_forum).setOnClickListener(this);
        mSectionGridView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlayout_to_forum:
                if (null != mOnTitleClickListener) {
                    mOnTitleClickListener.onClick();
                }
                break;

            default:
                break;
        }
    }

    public void setOnTitleClickListener(OnTitleClickListener onTitleClickListener) {
        this.mOnTitleClickListener = onTitleClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Looks the id up first in the second native forum array, the new API with the
     * /api/mobile/index.php? path, then in the first array with the /mobile.php? path. When
     * neither holds the id, only the two id keys are written and the forum_* host settings keep
     * their earlier values.
     */
    private void setForumParam(String gameName, int id) {
        mAppDataHelper.putInt("forum_game_id", id);
        mAppDataHelper.putInt("select_game_id", id);
        SparseArray<ForumNativeItem> nativeSparseArray = ((GameServiceApplication) mContext
                .getApplicationContext()).getNativeForumSparseArray2();
        ForumNativeItem item = nativeSparseArray.get(id);
        if (null != item) {
            mIsNewApi = true;
            // Only this branch writes forum_avatar_flag; the other branch leaves whatever value
            // was stored before.
            String host_url = "http://" + item.host + "/api/mobile/index.php?";
            mAppDataHelper.putString("forum_host_url", host_url);
            mAppDataHelper.putString("forum_bintype", item.binType);
            mAppDataHelper.putString("forum_host", item.host);
            mAppDataHelper.putString("forum_cookiepre", item.cookiePre);
            mAppDataHelper.putInt("forum_game_fid", item.gameFid);
            mAppDataHelper.putString("forum_avatar_flag", item.avatarFlag);
        } else {
            ForumNativeItem item_ = (ForumNativeItem) ((GameServiceApplication) mContext.getApplicationContext())
                    .getNativeForumSparseArray().get(id);
            if (null != item_) {
                mIsNewApi = false;
                String host_url = "http://" + item_.host + "/mobile.php?";
                mAppDataHelper.putString("forum_host_url", host_url);
                mAppDataHelper.putString("forum_bintype", item_.binType);
                mAppDataHelper.putString("forum_host", item_.host);
                mAppDataHelper.putString("forum_cookiepre", item_.cookiePre);
                mAppDataHelper.putInt("forum_game_fid", item_.gameFid);
            }
        }
    }

    /**
     * The default names are read from the database on the UI thread before the spinner appears.
     * Every call starts a new GetForumData and does not cancel one already running.
     */
    private void getSection() {
        int select_game_id = mAppDataHelper.getInt("forum_game_id", -1);
        querySectionNames(select_game_id);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mSectionGridView.setVisibility(View.GONE);
        mLoading.startAnimation(mAnimation);
        final GetForumData getForumData = new GetForumData(getContext());
        getForumData.execute();
    }

    /**
     * The field is reset to null first, so a game without a matching game_config row falls through
     * to the first-four branch. Only the first row is used, and a link of "A#B#C" gives three
     * names.
     */
    private void querySectionNames(int game_id) {
        mDefaultSectionNames = null;
        SQLiteDatabase db = DBHelper.getDatabase(mContext);
        Cursor c = null;
        c = db.query(" `game_config` ", new String[]{
                "link",
        }, "game_id=? and template=? and name=?", new String[]{
                Integer.toString(game_id),
                "\u63a5\u53e3",
                "\u8bba\u575b\u9ed8\u8ba4\u7248\u5757"
        }, null, null, null);
        if (c.moveToNext()) {
            String indexs = c.getString(0);
            mDefaultSectionNames = indexs.split("#");
        }
        c.close();
    }

    /**
     * The parameter is a key into forum_index, and callers pass the game name. The list is cleared
     * each time so ids from a previously selected game do not remain, and a null key leaves it
     * empty.
     */
    private void queryIndexs(String game_id, boolean isGetSection) {
        if (null == mTabIds) {
            mTabIds = new ArrayList<String>();
        } else {
            mTabIds.clear();
        }
        if (null != game_id) {
            SQLiteDatabase db = DBHelper.getDatabase(mContext);
            Cursor c = null;
            c = db.query("`forum_index`", null, "key=?", new String[]{
                    game_id,
            }, null, null, null);
            if (c.moveToNext()) {
                mIndexs = c.getString(c.getColumnIndex("indexs"));
                if (null != mIndexs && mIndexs.length() > 0) {
                    // String.split drops trailing empty strings, so a saved value like "12,7,"
                    // gives exactly the ids "12" and "7".
                    String[] result = mIndexs.split(",");
                    for (int i = 0; i < result.length; i++) {
                        mTabIds.add(result[i]);
                    }
                }
            }
            c.close();
        }
        if (isGetSection) {
            getSection();
        }
    }

    /**
     * With CONFLICT_IGNORE, an insert that breaks a constraint of the table is dropped and the
     * existing row stays. The value written by onPostExecute ends with a comma, which the split in
     * queryIndexs discards.
     */
    private void saveIndexs(String game_id, String indexs) {
        SQLiteDatabase db = DBHelper.getDatabase(mContext);
        ContentValues cv = new ContentValues();
        cv.put("key", game_id);
        cv.put("indexs", indexs);
        db.insertWithOnConflict("`forum_index`", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The position indexes the adapter's list directly, and the listener receives that section's
     * fid and name.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mOnItemClickListener) {
            ForumInfo item = (ForumInfo) mSectionAdapter.getItem(position);
            mOnItemClickListener.onClick(item.fid, item.name);
        }
    }

    /**
     * A non-static inner task that reads the outer widget's fields. Its constructor runs on the UI
     * thread and copies mSectionList, so the background thread only ever writes to mFetchedList.
     */
    class GetForumData extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<Context> mContextReference;
        private final List<ForumInfo> mFetchedList;

        public GetForumData(Context context) {
            this.mContextReference = new WeakReference<Context>(context);
            this.mFetchedList = new ArrayList<ForumInfo>(mSectionList);
        }

        /**
         * The spinner is hidden and the grid shown whatever the result. A new adapter is set only
         * when the result is true and sections were fetched; otherwise the previous adapter, if
         * any, stays.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            mSectionList.clear();
            mSectionList.addAll(mFetchedList);
            mLoading.clearAnimation();
            mLoadingLayout.setVisibility(View.GONE);
            mSectionGridView.setVisibility(View.VISIBLE);
            if (null != result && result) {
                if (mSectionList.size() > 0) {
                    List<ForumInfo> list = new ArrayList<ForumInfo>();

                    // Each saved id is matched by a linear scan over the sections, ids with no
                    // matching fid are skipped, and the order of mTabIds becomes the display
                    // order.
                    if (null != mTabIds && mTabIds.size() > 0) {
                        for (int i = 0; i < mTabIds.size(); i++) {
                            if (null != mTabIds.get(i) && mTabIds.get(i).length() > 0) {
                                try {
                                    int j = Integer.parseInt(mTabIds.get(i));
                                    for (int x = 0; x < mSectionList.size(); x++) {
                                        ForumInfo info = mSectionList.get(x);
                                        if (info.fid == j) {
                                            list.add(info);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (null != mDefaultSectionNames && mDefaultSectionNames.length > 0) {

                        // Collects the fids of the matched default sections so the next load can
                        // take the saved-id branch.
                        StringBuilder sBuilder = new StringBuilder();
                        for (int i = 0; i < mDefaultSectionNames.length; i++) {
                            for (int j = 0; j < mSectionList.size(); j++) {
                                ForumInfo info = mSectionList.get(j);
                                // Names must match exactly. With names ["A","B"] and sections A
                                // (fid 3) and B (fid 9), the list becomes [A, B] and "3,9," is
                                // saved under the current game name.
                                if (mDefaultSectionNames[i].equals(info.name)) {
                                    list.add(info);
                                    sBuilder.append(info.fid).append(",");
                                    break;
                                }
                            }
                        }
                        String select_game_name = mAppDataHelper.getString(
                                "game_current_game_name", null);
                        saveIndexs(select_game_name, sBuilder.toString());
                    } else {
                        // Takes the first four sections in fetched order, the same limit
                        // SectionAdapter.getCount applies.
                        for (int i = 0; i < mSectionList.size(); i++) {
                            if (i < 4) {
                                ForumInfo info = mSectionList.get(i);
                                list.add(info);
                            } else {
                                break;
                            }
                        }
                    }

                    mSectionAdapter = new SectionAdapter(list);
                    mSectionGridView.setAdapter(mSectionAdapter);
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isLogined = AppDataHelper.getInstance(mContextReference.get()).isLogin(
                    mContextReference.get(), false);
            boolean isNewApi = AppDataHelper.getInstance(mContextReference.get()).getBoolean(
                    "forum_new_api", false);
            String content = null;
            Boolean result = null;
            if (isNewApi) {
                if (isLogined) {
                    content = ForumUrlHelperX32.doHttpWithNewCookie(mContextReference.get(),
                            mForumIndexUrl, null, 0);
                } else {
                    content = HttpHelper.doHttpGet(mForumIndexUrl);
                }
                // getSectionList fills a copy of mSectionList, which onPostExecute moves into
                // mSectionList on the UI thread.
                result = ForumUrlHelperX32.getSectionList(mContext, content, mFetchedList);
            } else {
                if (isLogined) {
                    content = ForumUrlHelper.doHttpWithNewCookie(mContextReference.get(),
                            mForumIndexUrl, null, 0);
                } else {
                    content = HttpHelper.doHttpGet(mForumIndexUrl);
                }
                result = ForumUrlHelper.getSectionList(mContext, content, mFetchedList);
            }
            return result;
        }
    }

    /**
     * Fetches the game configuration through CMSHelper on a worker thread for the stored game id,
     * then reloads the default names and restarts the section load on the UI thread.
     */
    private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int select_game_id = mAppDataHelper.getInt("forum_game_id", -1);
            CMSHelper.doGetGameConfig(select_game_id, mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            int select_game_id = mAppDataHelper.getInt("forum_game_id", -1);
            querySectionNames(select_game_id);
            getSection();
            super.onPostExecute(result);
        }

    }

    /**
     * Rebuilds the displayed list from the sections already fetched, in the order of the saved
     * ids, without touching the network. Nothing visible changes when no ids are saved or no
     * adapter exists yet, and unlike onPostExecute there is no fallback to default names.
     */
    public void refreshSection() {
        String select_game_name = mAppDataHelper.getString("game_current_game_name",
                null);
        queryIndexs(select_game_name, false);
        List<ForumInfo> list = new ArrayList<ForumInfo>();
        if (null != mTabIds && mTabIds.size() > 0) {
            for (int i = 0; i < mTabIds.size(); i++) {
                if (null != mTabIds.get(i) && mTabIds.get(i).length() > 0) {
                    try {
                        int j = Integer.parseInt(mTabIds.get(i));
                        for (int x = 0; x < mSectionList.size(); x++) {
                            ForumInfo info = mSectionList.get(x);
                            if (info.fid == j) {
                                list.add(info);
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        // non-numeric ids are skipped
                    }
                }
            }
            if (null != mSectionAdapter) {
                mSectionAdapter.setDataList(list);
            }

        }

    }

    /**
     * INVISIBLE keeps the grid's space in the layout, whereas GONE in getSection removes it.
     */
    public void hideGridView() {
        mSectionGridView.setVisibility(View.INVISIBLE);
    }

    private class SectionAdapter extends BaseAdapter {

        List<ForumInfo> mDataList;

        public SectionAdapter(List<ForumInfo> dataList) {
            this.mDataList = dataList;
        }

        /**
         * notifyDataSetInvalidated tells the grid the old data is no longer valid, so it rebuilds
         * its cells from the new list.
         */
        public void setDataList(List<ForumInfo> dataList) {
            this.mDataList = dataList;
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // Caps the grid at four cells, so six sections show four and three sections show
            // three.
            return mDataList.size() <= 4 ? mDataList.size() : 4;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.forum_section_gridview_item, parent, false);
                holder = new ViewHolder();
                holder.mNameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.mBottomDivider = convertView.findViewById(R.id.view_divider_bottom);
                holder.iconIv = (RoundedImageView) convertView.findViewById(R.id.iv_section_icon);
                holder.briefTv = (TextView) convertView.findViewById(R.id.tv_brief);
                holder.mTopDivider = convertView.findViewById(R.id.view_divider_top);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ForumInfo item = mDataList.get(position);
            holder.mNameTextView.setText(item.name);

            // Config entries are keyed by section name, so an icon and a brief appear only when a
            // GameConfigItem key equals the name exactly.
            GameConfigItem configItem = mGameConfigMap.get(item.name);
            
            if (configItem != null) {
                // The Volley listener shows the default icon while the image loads and on error.
                // Every branch sets both the icon and the brief, so a recycled cell never keeps
                // the previous section's values.
                if (Commons.verifyURL(configItem.img)) {
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.iconIv,
                            R.drawable.forum_section_default_icon,
                            R.drawable.forum_section_default_icon);
                    mImageLoader.get(configItem.img, listener);
                } else {
                    holder.iconIv.setImageResource(R.drawable.forum_section_default_icon);
                }

                if (null != configItem.tips) {
                    holder.briefTv.setText(configItem.tips);
                } else {
                    holder.briefTv.setText("");
                }
            } else {
                holder.iconIv.setImageResource(R.drawable.forum_section_default_icon);
                holder.briefTv.setText("");
            }

            // The bottom divider appears only at an odd position equal to count minus 2. With
            // three items, position 1 gets it; with four items, position 2 is even, so no cell
            // shows it.
            if (position % 2 == 1 && position == getCount() - 2) {
                holder.mBottomDivider.setVisibility(View.VISIBLE);
            } else {
                holder.mBottomDivider.setVisibility(View.GONE);
            }

            // Positions 0 and 1 never show a top divider, and every later position does.
            if (position == 0 || 1 == position) {
                holder.mTopDivider.setVisibility(View.GONE);
            } else {
                holder.mTopDivider.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            public RoundedImageView iconIv;
            public TextView mNameTextView, briefTv;
            public View mBottomDivider, mTopDivider;
        }

    }

    /**
     * Implemented by the host to react when the title row is tapped.
     */
    public static interface OnTitleClickListener {
        public void onClick();
    }

    /**
     * Receives the fid and name of the tapped grid cell.
     */
    public static interface OnItemClickListener {
        public void onClick(int fid, String name);
    }

    /**
     * Adds one "&srchfid[]=" parameter for each fetched section, not only the ones shown, so fids
     * 3 and 9 give "&srchfid[]=3&srchfid[]=9". It returns an empty string for an empty list and
     * null before initData.
     */
    public String getSectionListStr() {
        if (null == mSectionList) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mSectionList.size(); i++) {
                builder.append("&srchfid[]=").append(mSectionList.get(i).fid);
            }
            return builder.toString();
        }
    }
}
