/*
 * Shows the news list for one topic tag: after init() is called it displays a spinner, fetches
 * JSON with "head_img_list" and "news_list" through the app's Volley queue, and merges both into
 * one list. In that list, banner items fill every fifth slot, and news whose id matches a banner
 * is dropped. The merged list goes to SubjectAdapter, which caps the rows at mNumPerpage and uses
 * one layout for banners and another for plain news. An empty result hides the whole widget. More
 * than 10 items makes the title row a link to ForumSubjectListActivity with the tag name and id.
 * GetDataTask holds the same parse-and-display logic as an AsyncTask that fetches with HttpHelper.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.ui.activity.ForumSubjectListActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.volley.CustomJsonObjectRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示一个专题标签下的新闻列表，头部图片每隔若干条插入列表中
 */
public class ForumSubjectWidget extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "ForumSubjectWidget";

    /**
     * Header row; it only gets this widget as click listener when the merged list has more than 10
     * items, so otherwise tapping it does nothing.
     */
    private RelativeLayout mTitleLayout;

    private ListViewInScrollView mListView;

    /**
     * Created in initData and shared by every row so all images go through the app's Volley queue
     * and the ImageLruCache.
     */
    private ImageLoader mImageLoader;

    private SubjectAdapter mSubjectAdapter;

    private String mTagName;

    /**
     * Hidden by the layout until a response with more than 10 items makes it visible.
     */
    private View mGoArrow;

    /**
     * Merged news and banner rows in display order; after the first successful response the
     * adapter holds this same list object, so clearing or adding here changes what the adapter
     * reads.
     */
    private List<NewsItem> mDataList;

    /**
     * Banner items from "head_img_list", each flagged isBanner so the adapter picks the banner
     * layout.
     */
    private List<NewsItem> mBannerDataList;

    /**
     * Sent as the tag in the request URL and passed as "tagid" when opening the full list.
     */
    private int mTagId;

    // 最多显示的专题数量
    private int mNumPerpage;

    private ImageView mLoading;

    private Animation mAnimation;

    private RelativeLayout mLoadingLayout;

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public ForumSubjectWidget(Context context, AttributeSet attrs) {
        // Only inflates and finds views; nothing is loaded or listened to until init() is called.
        super(context, attrs);
        initView(context);
    }

    /**
     * Constructor
     * 
     * @param context
     */
    public ForumSubjectWidget(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 初始化;
     * 
     * @param modelName 模块名称
     * @param tagId 专题Id
     * @param numPerpage 最多显示的专题数量
     */
    public void init(String modelName, int tagId, int numPerpage) {
        // Must run once after construction, because the image loader, lists and adapter are
        // created here and the request starts immediately.
        initData(modelName, tagId, numPerpage);
        setListener();
    }

    private void initView(Context context) {
        // Passing this as root attaches the inflated children directly to the widget.
        LayoutInflater.from(context).inflate(R.layout.forum_subject_widget_layout, this);
        mListView = (ListViewInScrollView) findViewById(R.id.lv_forum_subject);
        mTitleLayout = (RelativeLayout) findViewById(R.id.rlayout_to_special);
        mGoArrow = findViewById(R.id.v_go_arrow);
        mLoading = (ImageView) findViewById(R.id.iv_loading);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.rlayout_loading);
        // Loaded here but only started in initData, when the request is sent.
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_animation);
    }

    private void initData(String modelName, int tagId, int numPerpage) {
        mTagName = modelName;
        ((TextView) findViewById(R.id.tv_forum_subject_tagname)).setText(mTagName);
        mImageLoader = new ImageLoader(((GameServiceApplication) getContext().getApplicationContext())
                .getVolleyRequestQueue(), ImageLruCache.getInstance(getContext()));
        mDataList = new ArrayList<NewsItem>();
        mBannerDataList = new ArrayList<NewsItem>();
        // The adapter is attached while still holding its own empty list, so the ListView has zero
        // rows until setData runs.
        mSubjectAdapter = new SubjectAdapter();
        mListView.setAdapter(mSubjectAdapter);
        mTagId = tagId;
        mNumPerpage = numPerpage;
        // The spinner shows and the list stays hidden until either response listener calls
        // clearAnimation and flips the visibility back.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mLoading.startAnimation(mAnimation);
        getSubjectList();
    }

    private void setListener() {
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so a banner row yields its banner NewsItem and a plain
        // row its news item.
        NewsItem newsItem = (NewsItem)parent.getAdapter().getItem(position);
        Commons.onNewsItemClick(getContext(), newsItem);
        // Records a view of the clicked item's id under the topic label.
        LogHelper.saveALog(getContext(), newsItem.id, "专题");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The only handled id; it can only arrive after the response listener registered this
            // widget on the title row.
            case R.id.rlayout_to_special:
                goToSubject();
                break;
            default:
                break;
        }
    }

    private void goToSubject() {
        Intent intent = new Intent();
        // ForumSubjectListActivity reads the tag back under these two keys.
        intent.putExtra("tagname", mTagName);
        intent.putExtra("tagid", mTagId);
        intent.setClass(getContext(), ForumSubjectListActivity.class);
        getContext().startActivity(intent);
    }

    public void setBottomGapGone() {
        // Lets a host hide the divider below the widget, for example when it is the last section.
        findViewById(R.id.v_bottom_gap).setVisibility(View.GONE);
    }

    /**
     * 获取首页热帖的具体专题<br/>
     * {"news_list":[新闻列表], "head_img_list":[新闻列表]}<br/>
     */
    private void getSubjectList() {
        AppDataHelper appDataHelper = AppDataHelper.getInstance(getContext());
        // Falls back to -1 when no forum game id has been stored.
        int gameId = appDataHelper.getInt("forum_game_id", -1);
        String url = CMSHelper.refreshForumSubjectUrl(getContext(), gameId, mTagId, 20);
        // Both listeners run on the main thread, so they can touch the views directly.
        JsonObjectRequest myRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        boolean isSuccess = false;
                        try {
                            // Both arrays are read before any list is cleared, so a response
                            // missing either key throws here and leaves the previous lists
                            // unchanged.
                            JSONArray bannerList = response.getJSONArray("head_img_list");
                            JSONArray newsList = response.getJSONArray("news_list");
                            // get banner list data
                            mBannerDataList.clear();
                            // Ids of banner items, used below to drop news entries that duplicate
                            // a banner.
                            Set<Integer> adIdSet = new HashSet<Integer>();
                            for (int i = 0; i < bannerList.length(); i++) {
                                JSONObject itemJson = bannerList.getJSONObject(i);
                                NewsItem newsItem = new NewsItem(itemJson);
                                newsItem.isBanner = true;// 是专版的头部图片
                                mBannerDataList.add(newsItem);
                                adIdSet.add(newsItem.id);
                            }

                            // get common news list data
                            mDataList.clear();
                            // index counts rows already added, so a banner goes in whenever the
                            // next slot is a multiple of 5, at 0-based positions 4, 9, 14, and so
                            // on.
                            int interval = 5;
                            int index = 0;
                            for (int i = 0; i < newsList.length(); i++) {
                                JSONObject itemJson = newsList.getJSONObject(i);
                                NewsItem needToAdd = new NewsItem(itemJson);
                                // Worked trace with news n0 to n5 and one banner b0: after n0 to
                                // n3 index is 4, (4+1)%5==0 and 4/5=0<1, so b0 is added before n4,
                                // giving n0 n1 n2 n3 b0 n4 n5; the second test stops inserting
                                // once the banners run out.
                                if ((index + 1) % interval == 0 && (index / interval < mBannerDataList.size())) {
                                    mDataList.add(mBannerDataList.get(index / interval));
                                    index++;
                                }
                                // A skipped duplicate does not advance index, so the banner slots
                                // stay counted by rows actually shown.
                                if (!adIdSet.contains(needToAdd.id)) {
                                    mDataList.add(needToAdd);
                                    index++;
                                }
                            }
                            // Catches the slot right after the last news item, e.g. with exactly 4
                            // news items index ends at 4 and b0 is appended as the fifth row.
                            if ((index + 1) % interval == 0 && (index / interval < mBannerDataList.size())) {
                                mDataList.add(mBannerDataList.get(index / interval));
                                index++;
                            }
                            isSuccess = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isSuccess = false;
                        }

                        //任务执行完毕
                        mLoading.clearAnimation();
                        mLoadingLayout.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);

                        if (isSuccess) {
                            // Hides the title, the divider and the widget itself, so nothing is
                            // left on screen for a tag with no items.
                            if (mDataList.size() == 0) {// 没有数据直接隐藏
                                // 标题和分割线隐藏
                                mTitleLayout.setVisibility(View.GONE);
                                findViewById(R.id.v_bottom_gap).setVisibility(View.GONE);
                                setVisibility(View.GONE);
                            } else {
                                // The count includes inserted banners, and the link is offered
                                // only when there is more than the 10 rows shown here.
                                if (mDataList.size() > 10) {
                                    mGoArrow.setVisibility(View.VISIBLE);
                                    mTitleLayout.setOnClickListener(ForumSubjectWidget.this);
                                } else {
                                    // 屏蔽掉跳转效果和右侧箭头
                                    mTitleLayout.setBackgroundColor(Color.WHITE);
                                }
                                // 显示数据
                                mSubjectAdapter.setData(mDataList);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure only removes the spinner; the title stays and the list
                        // shows whatever the adapter already held.
                        hideLoading();
                    }
                }, getContext(), 3, 1440);
        // Lets Volley serve a cached copy of this URL.
        myRequest.setShouldCache(true);
        ((GameServiceApplication)getContext().getApplicationContext()).addToVolleyRequestQueue(myRequest,
                "ForumSubjectWidget");
    }

    /**
     * 隐藏等待提示;
     */
    private void hideLoading() {
        // 隐藏等待
        mLoading.clearAnimation();
        mLoadingLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * 获取专题列表数据<br/>
     * 参数：context:上下文<br/>
     * 处理方式：得到json类型的数据，保存到列表中，完成后刷新页面。
     */
    class GetDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Held weakly so a pending task does not keep the Context alive.
         */
        private WeakReference<Context> mContextWeakRef;

        public GetDataTask(Context context) {
            super();
            mContextWeakRef = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isDisplayEnable = false;
            AppDataHelper appDataHelper = AppDataHelper.getInstance(mContextWeakRef.get());
            int gameId = appDataHelper.getInt("forum_game_id", -1);
            String url = CMSHelper.refreshForumSubjectUrl(mContextWeakRef.get(), gameId, mTagId, 20);
            // A null body skips parsing and returns false, so onPostExecute only hides the
            // spinner.
            String jsonString = HttpHelper.doHttpGet(url); // fetch json from web
            if (jsonString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONArray bannerList = jsonObject.getJSONArray("head_img_list");
                    JSONArray newsList = jsonObject.getJSONArray("news_list");

                    // get banner list data
                    mBannerDataList.clear();
                    Set<Integer> adIdSet = new HashSet<Integer>();
                    for (int i = 0; i < bannerList.length(); i++) {
                        JSONObject itemJson = bannerList.getJSONObject(i);
                        NewsItem newsItem = new NewsItem(itemJson);
                        newsItem.isBanner = true;// 是专版的头部图片
                        mBannerDataList.add(newsItem);
                        adIdSet.add(newsItem.id);
                    }

                    // get common news list data
                    mDataList.clear();
                    int interval = 5;
                    int index = 0;
                    for (int i = 0; i < newsList.length(); i++) {
                        JSONObject itemJson = newsList.getJSONObject(i);
                        NewsItem needToAdd = new NewsItem(itemJson);
                        if ((index + 1) % interval == 0 && (index / interval < mBannerDataList.size())) {
                            mDataList.add(mBannerDataList.get(index / interval));
                            index++;
                        }
                        if (!adIdSet.contains(needToAdd.id)) {
                            mDataList.add(needToAdd);
                            index++;
                        }
                    }
                    if ((index + 1) % interval == 0 && (index / interval < mBannerDataList.size())) {
                        mDataList.add(mBannerDataList.get(index / interval));
                        index++;
                    }
                    isDisplayEnable = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return isDisplayEnable;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // 隐藏等待
            mLoading.clearAnimation();
            mLoadingLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // Only a true result shows data; false or null leaves the title and list as they were.
            if (result != null && result) {
                if (mDataList.size() == 0) {// 没有数据直接隐藏
                    // 标题和分割线隐藏
                    mTitleLayout.setVisibility(View.GONE);
                    findViewById(R.id.v_bottom_gap).setVisibility(View.GONE);
                    setVisibility(View.GONE);
                } else {
                    if (mDataList.size() > 10) {
                        mGoArrow.setVisibility(View.VISIBLE);
                        mTitleLayout.setOnClickListener(ForumSubjectWidget.this);
                    } else {
                        // 屏蔽掉跳转效果和右侧箭头
                        mTitleLayout.setBackgroundColor(Color.WHITE);
                    }
                    // 显示数据
                    mSubjectAdapter.setData(mDataList);
                }
            }
            super.onPostExecute(result);
        }

    }

    class SubjectAdapter extends BaseAdapter {
        /**
         * Two view types let ListView recycle banner rows and plain rows separately; type 0 is
         * plain news, type 1 is a banner.
         */
        private int ITEM_VIEW_TYPE_COUNT = 2;

        private int ITEM_VIEW_TYPE_1 = 0;

        private int ITEM_VIEW_TYPE_2 = 1;

        private List<NewsItem> dataList;

        public SubjectAdapter() {
            dataList = new ArrayList<NewsItem>();
        }

        /**
         * The list is kept, not copied, so later changes to mDataList show up here on the next
         * layout pass.
         */
        public void setData(List<NewsItem> data) {
            this.dataList = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Caps visible rows, e.g. 12 merged items with mNumPerpage 8 shows 8 rows, and the
            // banner at position 9 is not shown.
            return dataList.size() > mNumPerpage ? mNumPerpage : dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions stay below getCount, which never exceeds the list size, so this index is
            // in range.
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The isBanner flag set while parsing decides the layout.
            NewsItem item = dataList.get(position);
            return item.isBanner ? ITEM_VIEW_TYPE_2 : ITEM_VIEW_TYPE_1;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the number of distinct values getItemViewType returns, or ListView may
            // hand back a convertView from the wrong layout.
            return ITEM_VIEW_TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView, when not null, was recycled from a row of the same type, so its tag
            // holds a holder built for that layout.
            NewsItem item = dataList.get(position);
            ViewHolder holder;
            int type = getItemViewType(position);
            // Plain rows inflate the layout with image, title, brief and category views.
            if (ITEM_VIEW_TYPE_1 == type) {// 普通item样式
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_subject_list_item_view,
                            parent,
                            false);
                    holder.imageIv = (NetworkImageView)convertView.findViewById(R.id.iv_item_image);
                    holder.titleTv = (TextView)convertView.findViewById(R.id.tv_item_title);
                    holder.briefTv = (TextView)convertView.findViewById(R.id.tv_item_brief);
                    holder.categoryTv = (TextView)convertView.findViewById(R.id.tv_item_category);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
                // The brief text is set on every bind so a recycled row never keeps the previous
                // item's text.
                holder.briefTv.setText(item.tips);
                // The category string is matched against fixed labels. When nothing matches, the
                // category view is cleared.
                if (item.category.equalsIgnoreCase("专题")) {
                    holder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_zhuanti_shape);
                    holder.categoryTv.setTextColor(getResources().getColor(R.color.forum_subject_item_zhuanti_color));
                    holder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_zhuanti));
                } else if (item.category.equalsIgnoreCase("新闻")) {
                    holder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_xinwen_shape);
                    holder.categoryTv.setTextColor(getResources().getColor(R.color.forum_subject_item_xinwen_color));
                    holder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_xinwen));
                } else if (item.category.equalsIgnoreCase("攻略")) {
                    holder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_gonglue_shape);
                    holder.categoryTv.setTextColor(getResources().getColor(R.color.forum_subject_item_gonglue_color));
                    holder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_gonglue));
                } else if (item.category.equalsIgnoreCase("贴子")) {
                    holder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_tiezi_shape);
                    holder.categoryTv.setTextColor(getResources().getColor(R.color.forum_subject_item_tiezi_color));
                    holder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_tiezi));
                } else if (item.category.equalsIgnoreCase("活动")) {
                    holder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_huodong_shape);
                    holder.categoryTv.setTextColor(getResources().getColor(R.color.forum_subject_item_huodong_color));
                    holder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_huodong));
                } else if (item.category.equals("公告")) {
                    holder.categoryTv.setBackgroundResource(R.drawable.forum_subject_item_gonggao_shape);
                    holder.categoryTv.setTextColor(getResources().getColor(R.color.forum_subject_item_gonggao_color));
                    holder.categoryTv.setText(getResources().getString(R.string.forum_subject_item_gonggao));
                } else {
                    // Resource id 0 removes the background, so a recycled row does not keep the
                    // last item's label styling.
                    holder.categoryTv.setBackgroundResource(0);
                    holder.categoryTv.setText("");
                }
            } else {// 置顶样式
                // Banner rows only look up the image and title, so briefTv and categoryTv stay
                // null in their holders.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.forum_subject_list_banner_item_view, parent, false);
                    holder.imageIv = (NetworkImageView)convertView.findViewById(R.id.iv_item_image);
                    holder.titleTv = (TextView)convertView.findViewById(R.id.tv_item_title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
            }
            // The image URL is set only when verifyURL accepts it; otherwise the image is cleared.
            if (Commons.verifyURL(item.img)) {
                holder.imageIv.setImageUrl(item.img, mImageLoader);
            } else {
                // Setting null also clears any image left on a recycled row from an earlier item.
                holder.imageIv.setImageUrl(null, mImageLoader);
            }
            holder.titleTv.setText(item.title);
            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row's tag; banner rows fill only imageIv
         * and titleTv.
         */
        class ViewHolder {
            NetworkImageView imageIv;

            TextView titleTv;

            TextView briefTv;

            TextView categoryTv;
        }

    }
}
