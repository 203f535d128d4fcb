/*
 * Pull-to-refresh list of CMS news for a tag, game and type, with an optional banner header built
 * from page 1's head images. An init method sets the query; refreshData or refreshDataIgnoreTime
 * then starts a GetPageTask for page 1, and pull up loads mPageIndex + 1 until a page brings no
 * news. Each task fetches CMSHelper's URL in the background and parses both arrays through
 * readItems, which looks up read marks and writes each item to news_list. On the UI thread it
 * replaces or extends mNewsList and mHeadList and switches between the list and the loading
 * widget. Opening an item from a row or the banner stores its read mark in news_state.
 */
package com.netease.gameforums.ui.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.model.BannerItem;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CMS news list of one tag and/or game (type "首页", "新闻", "攻略" or a tag type), with an optional
 * banner of the head images. Pull down reloads page 1, pull up loads the next page. The answer of
 * CMSHelper.getNewsListUrl is {"head_img_list":[news], "news_list":[news]}; every item is also
 * stored in table news_list (read by the news search), and read marks live in news_state.
 */
public class NewsListView extends FrameLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {
    private static final String TAG = "NewsListView";

    private Context mContext;
    private String mTagId;
    private String mGameId;
    private String mType;
    private boolean mHideGameName;
    /**
     * True from onPreExecute to onPostExecute of a task; only the fail layout's retry checks it.
     */
    private boolean mLoading;
    /**
     * Set when the last loaded page had no news; it blocks pull up until a page-1 load clears it.
     */
    private boolean mLastPage;
    /**
     * Time of the last successful page-1 load, 0 meaning never; refreshData compares against it.
     */
    private long mLastRefreshTime;
    private int mPageIndex;
    private List<NewsItem> mNewsList = new ArrayList<NewsItem>();
    /**
     * Head images of the last page-1 load; banner clicks match against it by id.
     */
    private List<NewsItem> mHeadList = new ArrayList<NewsItem>();
    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private ListViewAdapter mAdapter;
    private ImageLoader mImageLoader;
    private Banner mBanner;

    public NewsListView(Context context) {
        super(context);
        init(context);
    }

    public NewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The layout and pull setup happen in the constructor, but nothing is fetched until
        // refreshData or refreshDataIgnoreTime is called.
        LayoutInflater.from(context).inflate(R.layout.widget_pull_list_view, this);
        mListView = (PullToRefreshListView) findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mImageLoader = new ImageLoader(((GameServiceApplication) context.getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(context));
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }

    /** Shows the head images of page 1 as a banner above the list. */
    public void setBannerEnabled(boolean enabled) {
        // The banner is added as the list's first header and stays hidden until a page-1 load
        // brings head images; disabling it removes that header.
        if (enabled && mBanner == null) {
            mBanner = new Banner(mContext);
            mBanner.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.banner_image_height)));
            mBanner.setVisibility(View.GONE);
            mBanner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the head item whose id matches the banner's current item, and does
                    // nothing when there is no current item.
                    BannerItem current = mBanner.getCurrentItem();
                    for (NewsItem item : mHeadList) {
                        if (current != null && item.id == current.id) {
                            openNews(item);
                        }
                    }
                }
            });
            mListView.getRefreshableView().addHeaderView(mBanner);
        } else if (!enabled && mBanner != null) {
            mListView.getRefreshableView().removeHeaderView(mBanner);
            mBanner = null;
        }
    }

    /** Hides the game name in front of each row's time. */
    public void hideGameNameTv(boolean hide) {
        mHideGameName = hide;
    }

    /**
     * Queries by tag and type with no game.
     */
    public void initWithTagAndType(String tagId, String type) {
        initWithTagAndTypeAndGame(tagId, null, type);
    }

    public void initWithTagAndTypeAndGame(String tagId, String gameId, String type) {
        mTagId = tagId;
        mGameId = gameId;
        mType = type;
    }

    /** A list of one game only, without tag (the guides of a game). */
    public void initWithGameAndType(String gameId, String type) {
        initWithTagAndTypeAndGame(null, gameId, type);
    }

    /** Reloads page 1 when nothing was loaded yet or the refresh time (AppConfig) has passed. */
    public void refreshData() {
        // The config value is read as seconds: with 300 a reload happens only when more than
        // 300000 ms have passed since the last page-1 success.
        long span = AppConfig.getRefreshTime(mContext) * 1000L;
        if (mLastRefreshTime == 0 || System.currentTimeMillis() - mLastRefreshTime > span) {
            refreshDataIgnoreTime();
        }
    }

    public void refreshDataIgnoreTime() {
        if (mType == null) {
            // Never initialised (no tag found for this tab): nothing to load.
            mLoadingView.showEmptyLayout();
            return;
        }
        // The loading layout covers the list only when no rows are shown; otherwise the old rows
        // stay visible during the reload.
        if (mNewsList.isEmpty()) {
            mListView.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
        }
        new GetPageTask(1).execute();
    }

    /** Switches to another game and tag and reloads at once. */
    public void refreshDataIgnoreTime(String gameId, String tagId) {
        // Rows and heads are cleared first, so the old game's items do not stay on screen and the
        // loading layout appears while the new page loads.
        mGameId = gameId;
        mTagId = tagId;
        mNewsList.clear();
        mHeadList.clear();
        mAdapter.notifyDataSetChanged();
        refreshDataIgnoreTime();
    }

    private void openNews(NewsItem item) {
        // Stored only on the first open; the insert replaces any row it conflicts with, and the
        // adapter refresh greys the title.
        if (!item.news_is_read) {
            item.news_is_read = true;
            ContentValues cv = new ContentValues();
            cv.put("news_id", item.id);
            cv.put("news_is_read", "1");
            DBHelper.getDatabase(mContext).insertWithOnConflict(" `news_state` ", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            mAdapter.notifyDataSetChanged();
        }
        Commons.onNewsItemClick(mContext, item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The banner header takes position 0, so the list's adapter maps positions around it and
        // anything that is not a NewsItem is ignored.
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof NewsItem) {
            openNews((NewsItem) item);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new GetPageTask(1).execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (mLastPage) {
            mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            }, 1000);
        } else {
            // The loading label is not reset here; onPostExecute restores it once a non-empty page
            // arrives.
            new GetPageTask(mPageIndex + 1).execute();
        }
    }

    /**
     * An item counts as read when any news_state row exists for its id; the stored news_is_read
     * value is not checked.
     */
    private boolean isRead(SQLiteDatabase db, int id) {
        Cursor cursor = db.query(" `news_state` ", new String[]{"news_is_read"}, "news_id=?",
                new String[]{Integer.toString(id)}, null, null, null);
        boolean read = cursor.moveToNext();
        cursor.close();
        return read;
    }

    /** Parses the items, takes their read marks and stores them in news_list. */
    private List<NewsItem> readItems(JSONArray array, boolean isBanner) throws Exception {
        List<NewsItem> list = new ArrayList<NewsItem>();
        SQLiteDatabase db = DBHelper.getDatabase(mContext);
        for (int i = 0; array != null && i < array.length(); i++) {
            NewsItem item = new NewsItem(array.getJSONObject(i));
            item.isBanner = isBanner;
            item.news_is_read = isRead(db, item.id);
            ContentValues cv = new ContentValues();
            cv.put("id", item.id);
            cv.put("tips", item.tips);
            cv.put("title", item.title);
            cv.put("time", item.publish_time);
            cv.put("link", item.url);
            cv.put("img", item.img);
            cv.put("is_banner", isBanner ? "1" : "0");
            cv.put("game_id", item.game_id);
            cv.put("tag_name_set", item.tag_name_set);
            cv.put("tag_id_set", item.tag_id_set);
            cv.put("sort_set", item.sort_set);
            db.insertWithOnConflict(" `news_list` ", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            list.add(item);
        }
        return list;
    }

    private class GetPageTask extends AsyncTask<Void, Void, Boolean> {
        private final int mPage;
        private List<NewsItem> mHeads;
        private List<NewsItem> mItems;

        GetPageTask(int page) {
            mPage = page;
        }

        @Override
        protected void onPreExecute() {
            mLoading = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The URL is built from the fields as they are when the task runs, not when it was
            // created.
            String url = CMSHelper.getNewsListUrl(mContext, mGameId, mTagId, mType, mPage);
            LogHelper.i(TAG, url);
            String result = HttpHelper.doHttpGet(url);
            if (result == null) {
                return false;
            }
            try {
                JSONObject json = new JSONObject(result);
                // Head images are parsed and stored for every page, but only page 1 uses them.
                mHeads = readItems(json.optJSONArray("head_img_list"), true);
                mItems = readItems(json.optJSONArray("news_list"), false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLoading = false;
            mListView.onRefreshComplete();
            // On failure, rows already shown are kept; only an empty list gets the fail layout.
            if (!result) {
                if (mNewsList.isEmpty()) {
                    mListView.setVisibility(View.INVISIBLE);
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.showFailLayout(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Retries are ignored while a task is still running, and returning
                            // true consumes the rest of the gesture.
                            if (event.getAction() == MotionEvent.ACTION_DOWN && !mLoading) {
                                refreshDataIgnoreTime();
                            }
                            return true;
                        }
                    });
                }
                return;
            }
            // A page-1 load stamps the refresh time, replaces the rows and head list, and rebuilds
            // the banner.
            if (mPage == 1) {
                mLastRefreshTime = System.currentTimeMillis();
                mNewsList.clear();
                mHeadList = mHeads;
                if (mBanner != null) {
                    // Each head NewsItem becomes a BannerItem carrying its id, title, image, link
                    // and tips as the brief.
                    List<BannerItem> banners = new ArrayList<BannerItem>();
                    for (NewsItem item : mHeads) {
                        BannerItem banner = new BannerItem();
                        banner.id = item.id;
                        banner.title = item.title;
                        banner.imgUrl = item.img;
                        banner.url = item.url;
                        banner.brief = item.tips;
                        banners.add(banner);
                    }
                    mBanner.setBannerData(banners);
                    mBanner.setVisibility(banners.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }
            // Page 3 with 0 items sets mLastPage and still records mPageIndex 3, so the next pull
            // up shows already_all; a later page-1 load recomputes the flag.
            mLastPage = mItems.isEmpty();
            if (!mLastPage) {
                // Puts back the footer label that an already_all pull may have replaced.
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
            }
            mNewsList.addAll(mItems);
            mPageIndex = mPage;
            mAdapter.notifyDataSetChanged();
            // The empty layout appears only when there are no rows and no banner content; with the
            // banner enabled and head images present, the list stays visible showing just the
            // banner.
            if (mNewsList.isEmpty() && (mBanner == null || mHeadList.isEmpty())) {
                mLoadingView.setOnTouchListener(null);
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.showEmptyLayout();
                mListView.setVisibility(View.INVISIBLE);
            } else {
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class ListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mNewsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mNewsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row uses one layout, so any recycled view can be refilled.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.news_list_item_view, parent, false);
            }
            NewsItem item = mNewsList.get(position);
            TextView titleTv = (TextView) convertView.findViewById(R.id.news_item_title);
            titleTv.setText(item.title);
            // Read items get the grey color; rows opened now show it after openNews refreshes the
            // adapter.
            titleTv.setTextColor(getResources().getColor(item.news_is_read ? R.color.news_grey_color : R.color.text_color));
            ((TextView) convertView.findViewById(R.id.news_item_brief)).setText(item.tips);
            String info = Commons.convertTime(item.publish_time);
            // game_id is parsed as an int and looked up in the application's game SparseArray,
            // giving "name  time" with two spaces; a null or non-numeric id throws
            // NumberFormatException, which is swallowed, and an unknown id adds no prefix.
            if (!mHideGameName) {
                try {
                    GameItem game = ((GameServiceApplication) mContext.getApplicationContext()).getGameSparseArray()
                            .get(Integer.parseInt(item.game_id));
                    if (game != null) {
                        info = game.name + "  " + info;
                    }
                } catch (NumberFormatException e) {
                }
            }
            ((TextView) convertView.findViewById(R.id.news_item_info)).setText(info);
            NetworkImageView imageView = (NetworkImageView) convertView.findViewById(R.id.news_item_image);
            // Requests the image scaled to the row image's dimensions.
            String img = ImageUtils.convertToScaledImgUrl(item.img,
                    getResources().getDimensionPixelSize(R.dimen.news_image_width),
                    getResources().getDimensionPixelSize(R.dimen.news_image_height));
            imageView.setDefaultImageResId(R.drawable.default_img_background);
            // An invalid URL is passed as null, so NetworkImageView shows the default background.
            imageView.setImageUrl(Commons.verifyURL(img) ? img : null, mImageLoader);
            return convertView;
        }
    }
}
