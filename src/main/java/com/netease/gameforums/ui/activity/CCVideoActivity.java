/*
 * Shows a screen of game video categories as a tag grid above a paged video list, with a banner, a
 * search button and a sort menu. On start it reads the game and client types from the intent,
 * builds the banner from locally stored config entries, then fetches the tag list over HTTP. Each
 * tag response resets the selected tag to the first and requests page 1 of its videos. Choosing a
 * tag or sort order, or pulling down, restarts paging at page 1, while pulling up appends the next
 * page. A request counter lets only the newest video request update the list.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.BannerItem;
import com.netease.gameforums.model.CcVideoItem;
import com.netease.gameforums.model.CcVideoTagItem;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.ui.widget.Banner;
import com.netease.gameforums.ui.widget.GridViewInScrollView;
import com.netease.gameforums.ui.widget.ListViewInScrollView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CcVideoListAdapter;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.volley.CustomJsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks, grid and list item taps, and both pull-to-refresh directions, so onClick
 * and onItemClick tell sources apart by view id or by adapter view.
 */
public class CCVideoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ScrollView> {
    public static final String TAG = "CcVideoActivity";

    /**
     * Intent extra keys read in initData; the same key strings are also passed on to the search
     * and play screens.
     */
    public static final String INTENT_GAME_TYPE = "game_type";
    public static final String INTENT_CLIENT_TYPE = "client_type";
    public static final String INTENT_CONFIG_ITEM_ID = "config_item_id";

    /**
     * Sort values are sent as the request's sort parameter and also index mSortBtns, so they must
     * stay 0 to 3 in button order.
     */
    public static final int SORT_WAY_DEFAULT = 0;
    public static final int SORT_WAY_WATCH_TIMES = 1;
    public static final int SORT_WAY_UPLOAD_TIME = 2;
    public static final int SORT_WAY_PRAISE_TIMES = 3;

    private int mGameType;
    private int mClientType;
    /**
     * Starts at 0, matching the highlight initData gives mSortBtns[0]; setSortWay uses the old
     * value to clear the previous button's highlight.
     */
    private int mSortWay;
    private boolean mSortMenuShown;
    private int mConfigItemId;
    /**
     * Next page to request; set to 1 for a fresh list and advanced after each successful video
     * response.
     */
    private int mPage;
    /**
     * Raised by every video request; a response whose captured number differs from the current
     * value is discarded.
     */
    private int mVideoRequestSeq;

    private GridViewInScrollView mGridView;
    private ListViewInScrollView mListView;
    private LoadingWidget mLoadingWidget;
    private PullToRefreshScrollView mScrollView;
    private TextView mTitleTv;
    private ImageView mDownIv;
    private Banner mBanner;

    private GridAdapter mGridAdapter;
    private CcVideoListAdapter mListAdapter;
    private LinearLayout[] mSortBtns;
    private LinearLayout mSortLayout;

    private List<CcVideoTagItem> mCategoryList;
    private List<CcVideoItem> mVideoList;
    /**
     * Index into mCategoryList of the selected tag; GridAdapter compares grid positions against it
     * to draw the highlight.
     */
    private int mTagIndex;

    private GameServiceApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccvideo_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        mApplication = (GameServiceApplication) getApplicationContext();
        // initView must run before initListener and initData, because both use the views it looks
        // up.
        initView();
        initListener();
        initData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText(getString(R.string.video));
        findViewById(R.id.titlebar_right_2).setVisibility(View.VISIBLE);
        findViewById(R.id.titlebar_right_4).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.titlebar_right_2_image)).setBackgroundResource(R.drawable.btn_search_white);
        mDownIv = (ImageView) findViewById(R.id.titlebar_right_4_image);
        mDownIv.setBackgroundResource(R.drawable.btn_pulldown_white);

        mBanner = (Banner) findViewById(R.id.banner);
        mScrollView = (PullToRefreshScrollView) findViewById(R.id.slv_main);
        mGridView = (GridViewInScrollView) findViewById(R.id.gv_category);
        mListView = (ListViewInScrollView) findViewById(R.id.lv_video_list);
        mSortLayout = (LinearLayout) findViewById(R.id.llayout_sort_layout);
        // Array slots follow the SORT_WAY_* values, so setSortWay can index the array with the
        // sort value.
        mSortBtns = new LinearLayout[4];
        mSortBtns[0] = (LinearLayout) findViewById(R.id.llayout_sort_default);
        mSortBtns[1] = (LinearLayout) findViewById(R.id.llayout_sort_watch_most);
        mSortBtns[2] = (LinearLayout) findViewById(R.id.llayout_sort_latest);
        mSortBtns[3] = (LinearLayout) findViewById(R.id.llayout_sort_hot);
        mSortBtns[0].setBackgroundColor(getResources().getColor(R.color.list_item_selected_color));
        mLoadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
    }

    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.titlebar_right_2).setOnClickListener(this);
        findViewById(R.id.titlebar_right_4).setOnClickListener(this);
        mSortBtns[0].setOnClickListener(this);
        mSortBtns[1].setOnClickListener(this);
        mSortBtns[2].setOnClickListener(this);
        mSortBtns[3].setOnClickListener(this);
        mSortLayout.setOnClickListener(this);
        mBanner.setOnClickListener(this);
        // Header and footer labels are set before the refresh listener is attached.
        initPullToRefresh();
        mScrollView.setOnRefreshListener(this);
        mGridView.setOnItemClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        getTagList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        getVideoList(false);
    }

    private void initData() {
        mCategoryList = new ArrayList<>();
        mVideoList = new ArrayList<>();
        mGridAdapter = new GridAdapter();
        mGridView.setAdapter(mGridAdapter);
        mListAdapter = new CcVideoListAdapter(this);
        mListView.setAdapter(mListAdapter);
        mGameType = getIntent().getIntExtra(INTENT_GAME_TYPE, 0);
        mClientType = getIntent().getIntExtra(INTENT_CLIENT_TYPE, 0);
        // Both a missing extra and an explicit 0 end up as -1; for example, an intent carrying
        // config_item_id 0 gives mConfigItemId -1.
        mConfigItemId = getIntent().getIntExtra(INTENT_CONFIG_ITEM_ID, -1);
        if (mConfigItemId == 0)
            mConfigItemId = -1;

        // The scroll view stays hidden behind the loading widget until the first video response or
        // error arrives.
        showLoadingWidget();
        setBanner();
        getTagList();
    }

    /**
     * Two-step lookup: find the banner entry among the config items under mConfigItemId, then use
     * that entry's id to load its child items as banner slides.
     */
    private void setBanner() {
        int gameId = AppDataHelper.getInstance(this).getInt("forum_game_id", -1);
        List<GameConfigItem> bannerConfigList = Commons.getConfigListFromDataBase(this, gameId, mConfigItemId);
        int bannerConfigId = -1;
        // The first item whose template and name both match wins; if none does, bannerConfigId
        // stays -1 and the second query uses -1.
        for (int i = 0; i < bannerConfigList.size(); ++i) {
            GameConfigItem item = bannerConfigList.get(i);
            if (item.template.equals("banner") && item.name.equals("cc视频banner")) {
                bannerConfigId = item.id;
                break;
            }
        }

        bannerConfigList = Commons.getConfigListFromDataBase(this, gameId, bannerConfigId);
        // An empty result hides the banner entirely instead of showing an empty carousel.
        if (bannerConfigList.size() > 0) {
            List<BannerItem> bannerItemList = new ArrayList<>();
            for (int i = 0; i < bannerConfigList.size(); ++i) {
                GameConfigItem item = bannerConfigList.get(i);
                BannerItem bannerItem = new BannerItem();
                bannerItem.id = item.id;
                bannerItem.title = item.name;
                bannerItem.imgUrl = item.img;
                bannerItem.url = item.link;
                bannerItem.brief = item.tips;
                // The config template is kept in info, and onClickBanner later compares it to
                // decide what a tap does.
                bannerItem.info = item.template;
                bannerItemList.add(bannerItem);
            }
            mBanner.setBannerData(bannerItemList);
        } else {
            mBanner.setVisibility(View.GONE);
        }
    }

    private void initPullToRefresh() {
        // BOTH enables pull-down (reload tags) and pull-up (next page); the two label groups below
        // set the header and the footer texts.
        mScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        // getLoadingLayoutProxy(true, false) addresses the header used by pull-down; (false, true)
        // below addresses the footer used by pull-up.
        mScrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mScrollView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mScrollView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mScrollView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mScrollView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mScrollView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }

    @Override
    public void onClick(View v) {
        // The title bar's pull-down button and a tap on the sort layout both toggle the sort menu
        // through onClickDown.
        switch (v.getId()) {
            case R.id.banner:
                onClickBanner();
                break;
            case R.id.llayout_sort_layout:
                onClickDown();
                break;
            case R.id.llayout_sort_default:
                setSortWay(SORT_WAY_DEFAULT);
                break;
            case R.id.llayout_sort_watch_most:
                setSortWay(SORT_WAY_WATCH_TIMES);
                break;
            case R.id.llayout_sort_latest:
                setSortWay(SORT_WAY_UPLOAD_TIME);
                break;
            case R.id.llayout_sort_hot:
                setSortWay(SORT_WAY_PRAISE_TIMES);
                break;
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.titlebar_right_2:
                onClickSearch();
                break;
            case R.id.titlebar_right_4:
                onClickDown();
                break;
        }
    }

    /**
     * getCurrentItem may return null, for example when the banner has no data, and then a tap does
     * nothing.
     */
    private void onClickBanner() {
        BannerItem item = mBanner.getCurrentItem();
        if (item != null) {
            // For one template the item's url is used as a video record id, for the other as a tag
            // name to select; any other template only shows a toast.
            if (item.info.equals("链接")) {
                goToVideoPlay(item.url);
            } else if(item.info.equals("专题")) {
                goToTag(item.url);
            } else {
                ToastUtils.showShort(this, "此版本暂不支持此功能，建议升级到最新版本");
            }
        }
    }

    private void onClickDown() {
        // Until tags have loaded the sort menu cannot open, so sorting is only possible once there
        // is a tag to request videos for.
        if (mCategoryList == null || mCategoryList.size() == 0)
            return;
        // Toggles the sort menu. setSortWay calls this to close the menu, so it must only be
        // reached while the menu is open.
        if (mSortMenuShown) {
            mDownIv.setBackgroundResource(R.drawable.btn_pulldown_white);
            mSortLayout.setVisibility(View.GONE);
            mSortMenuShown = false;
        } else {
            mDownIv.setBackgroundResource(R.drawable.btn_pullup_white);
            mSortLayout.setVisibility(View.VISIBLE);
            mSortMenuShown = true;
        }
    }

    /**
     * Forwards the same game and client types so the search screen queries the same game.
     */
    private void onClickSearch() {
        Intent intent = new Intent(CCVideoActivity.this, CcVideoSearchActivity.class);
        intent.putExtra("game_type", mGameType);
        intent.putExtra("client_type", mClientType);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mGridView) {
            getVideoListOfTag(position);
        }
        if (parent == mListView) {
            // The position is used directly as an index into mVideoList, which is the list most
            // recently passed to mListAdapter.
            CcVideoItem item = mVideoList.get(position);
            goToVideoPlay(item.recordid);
        }

    }

    /**
     * Builds the tag URL from a stored base address plus game and client type query parameters;
     * the response drives the first video request.
     */
    private void getTagList() {
        StringBuilder addrBuffer = new StringBuilder();
        addrBuffer.append(AppDataHelper.getInstance(this).getString("cc_video_gametags_url", null)).
                append("?gametype=").append(mGameType).append("&client_type=").append(mClientType);

        JsonObjectRequest jsonRequest = new CustomJsonObjectRequest(
                Request.Method.GET,
                addrBuffer.toString(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Clearing first means a failed parse or an empty data array leaves no
                        // tags, which disables sorting and makes getVideoList return early.
                        mCategoryList.clear();
                        try {
                            // A response with no data array throws here and is caught, so it is
                            // handled like an empty tag list.
                            JSONArray array = response.getJSONArray("data");
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject itemObj = array.optJSONObject(i);
                                CcVideoTagItem item = new CcVideoTagItem(itemObj);
                                mCategoryList.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only the widget's text and image change; it stays visible over the
                        // hidden list until a video response arrives, which with zero tags never
                        // happens.
                        if (mCategoryList.size() == 0) {
                            showLoadingNoData();
                        }
                        // The adapter keeps a reference to mCategoryList rather than a copy. The
                        // clear() above therefore empties the grid's data too, and grid positions
                        // equal mCategoryList indices.
                        // Reset once the new tags arrive, because the new tag list may be shorter
                        // and the old index could then be out of range in getVideoList.
                        mTagIndex = 0;
                        mGridAdapter.setData(mCategoryList);
                        // Starts a fresh page 1 for the first tag; with no tags it returns without
                        // a request.
                        getVideoList(true);
                        // Called on both outcomes so a pull-down spinner never stays running.
                        mScrollView.onRefreshComplete();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mScrollView.onRefreshComplete();
                        LogHelper.e(TAG, volleyError.getMessage());
                        // Shows the failure state in the loading widget; mScrollView's visibility
                        // is not changed here.
                        showLoadingError();
                    }
                }, this, 1, 3);
        jsonRequest.setShouldCache(true);
        mApplication.addToVolleyRequestQueue(jsonRequest, TAG);
    }

    /**
     * Builds a records URL for the selected tag, sort and page, and fills mVideoList from the
     * response; clear decides whether paging restarts.
     */
    private void getVideoList(final boolean clear) {
        if (clear) {
            // mPage is reset before the empty-tag check, so a fresh request starts at page 1 even
            // if it returns early.
            mPage = 1;
        }
        if (mCategoryList == null || mCategoryList.size() == 0)
            return;
        // Relies on mTagIndex being within mCategoryList, which the reset in the tag response
        // keeps true.
        CcVideoTagItem tagItem = mCategoryList.get(mTagIndex);

        // The tag name is URL-encoded because it goes into a query parameter; the game type comes
        // from the tag, not from mGameType.
        String tagName = Commons.getURLCode(tagItem.name, "UTF-8");
        StringBuilder addrBuffer = new StringBuilder();
        addrBuffer.append(AppDataHelper.getInstance(this).getString("cc_video_records_url", null));
        addrBuffer.append("?page_size=10&gametype=").append(tagItem.type).
                append("&tag_name=").append(tagName).
                append("&sort=").append(mSortWay).
                append("&page=").append(mPage).
                append("&client_type=").append(mClientType);

        String url = addrBuffer.toString();
        // Captured per request; a later call raises mVideoRequestSeq, so this request's callbacks
        // are ignored from then on.
        final int seq = ++mVideoRequestSeq;
        // A page 1 request replaces the list even from a pull-up, because it may supersede the
        // clearing request of a tag or sort change.
        final boolean clearList = clear || mPage == 1;
        JsonObjectRequest jsonRequest = new CustomJsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Example: a tag change sends request 5 while a pull-up's request 4 is
                        // still pending; when 4 answers it is dropped here and does not append to
                        // the new tag's list.
                        if (seq != mVideoRequestSeq)
                            return;
                        // Clearing happens only when the response arrives, so the old videos stay
                        // visible while the new page loads.
                        if (clearList)
                            mVideoList.clear();
                        try {
                            JSONObject data = response.getJSONObject("data");
                            if (data != null) {
                                // A missing records array throws and is caught; the page counter
                                // below still advances.
                                JSONArray array = data.getJSONArray("records");
                                for (int i = 0; i < array.length(); ++i) {
                                    JSONObject itemObj = array.optJSONObject(i);
                                    CcVideoItem item = new CcVideoItem(itemObj);
                                    mVideoList.add(item);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Example: a fresh load requests page 1 and leaves mPage at 2, so the next
                        // pull-up asks for page 2.
                        ++mPage;
                        // Hands over the same list reference again so the list adapter refreshes
                        // with the appended items.
                        mListAdapter.setData(mVideoList);
                        mScrollView.onRefreshComplete();
                        hideLoadingWidget();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LogHelper.e(TAG, volleyError.getMessage());
                        // The error is logged before the staleness check, but only the newest
                        // request may stop the spinner and reveal the list.
                        if (seq != mVideoRequestSeq)
                            return;
                        mScrollView.onRefreshComplete();
                        hideLoadingWidget();
                    }
                }, this, 1, 3);
        jsonRequest.setShouldCache(true);
        mApplication.addToVolleyRequestQueue(jsonRequest, TAG);
    }

    /**
     * Also serves as the sort menu's close action, since the sort buttons can only be tapped while
     * the menu is open.
     */
    private void setSortWay(int index) {
        // Restores the previous button's selector before highlighting the new one, so exactly one
        // button is highlighted.
        mSortBtns[mSortWay].setBackgroundResource(R.drawable.column_background_selector);
        mSortBtns[index].setBackgroundColor(getResources().getColor(R.color.list_item_selected_color));
        mSortWay = index;
        onClickDown();
        // Scrolls the inner scroll view back to the top so the re-sorted list is seen from its
        // start.
        mScrollView.getRefreshableView().scrollTo(mScrollView.getScrollX(), 0);
        getVideoList(true);
    }

    /**
     * Opens the player with a record id; banner items reuse this with their url as the id.
     */
    private void goToVideoPlay(String recordid) {
        Intent intent = new Intent(CCVideoActivity.this, CcVideoPlayActivity.class);
        intent.putExtra("record_id", recordid);
        intent.putExtra("game_type", mGameType);
        intent.putExtra("client_type", mClientType);
        startActivity(intent);
    }

    /**
     * Selects the first tag whose name matches exactly; an unknown name does nothing.
     */
    private void goToTag(String tagName) {
        for (int i = 0; i < mCategoryList.size(); ++i) {
            CcVideoTagItem item = mCategoryList.get(i);
            if (item.name.equals(tagName)) {
                getVideoListOfTag(i);
                break;
            }
        }
    }

    /**
     * Picking the already selected tag is ignored, so no duplicate request is sent.
     */
    private void getVideoListOfTag(int index) {
        if (index != mTagIndex) {
            mTagIndex = index;
            // Redraws the grid so getView moves the highlight to the new mTagIndex.
            mGridAdapter.notifyDataSetChanged();
            getVideoList(true);
        }
    }

    /**
     * Inner class so getView can read the activity's mTagIndex to mark the selected tag.
     */
    class GridAdapter extends BaseAdapter {
        private List<CcVideoTagItem> mList;

        /**
         * Starts with an empty list so getCount works before any tags arrive.
         */
        public GridAdapter() {
            mList = new ArrayList<>();
        }

        /**
         * Stores the caller's list itself, which is how the grid follows changes to mCategoryList.
         */
        public void setData(List<CcVideoTagItem> items) {
            mList = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Recycled views keep their ViewHolder in the view tag, and both colours are set each time
         * so a reused view never keeps a stale highlight.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;

            if (view == null) {
                view = LayoutInflater.from(CCVideoActivity.this).inflate(R.layout.video_category_item, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (position == mTagIndex) {
                holder.titleText.setBackgroundResource(R.drawable.video_category_item_selected_shape);
                holder.titleText.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.titleText.setBackgroundResource(R.drawable.video_category_item_unselected_shape);
                holder.titleText.setTextColor(getResources().getColor(R.color.forum_main_text_black));
            }
            holder.build((CcVideoTagItem) getItem(position));
            return view;
        }

        private class ViewHolder {
            private TextView titleText;

            private ViewHolder(View view) {
                titleText = (TextView) view.findViewById(R.id.item_title);
            }

            void build(CcVideoTagItem item) {
                titleText.setText(item.name);
            }
        }
    }

    /**
     * Hides the scroll view while loading, so the pull gestures are not available until
     * hideLoadingWidget runs.
     */
    private void showLoadingWidget() {
        mLoadingWidget.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.hideStateImage();
        mLoadingWidget.setText(getResources().getString(R.string.loading_text));
    }

    /**
     * Called only from the video request callbacks, which are also the only place that makes the
     * list visible again.
     */
    private void hideLoadingWidget() {
        mLoadingWidget.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
        mLoadingWidget.hideLoadingImage();
    }

    /**
     * Replaces the spinner with a failure image and text; visibility is left as it was, so the
     * list stays hidden on the first load.
     */
    private void showLoadingError() {
        mLoadingWidget.setText(getResources().getString(R.string.cc_video_loading_err));
        mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
        mLoadingWidget.showStateImage();
        mLoadingWidget.hideLoadingImage();
    }

    /**
     * Same layout as the error state but with the no-data image and text, used when the tag list
     * comes back empty.
     */
    private void showLoadingNoData() {
        mLoadingWidget.setText(getResources().getString(R.string.cc_video_loading_no_data));
        mLoadingWidget.setStateImageResource(R.drawable.loading_no_data);
        mLoadingWidget.showStateImage();
        mLoadingWidget.hideLoadingImage();
    }
}
