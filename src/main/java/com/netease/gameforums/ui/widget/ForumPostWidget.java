/*
 * A vertical widget that loads one forum section's first page of threads in the background and
 * lists up to 20 of them, opening a thread detail screen when a row is tapped. The stored
 * "forum_new_api" preference, read once into mNewApi, picks one of two URL helpers, JSON layouts,
 * post models and detail activities, and the parser, the row renderer and the click handler all
 * cast items by that same flag. Constructing the widget only inflates views; init(fid) must then
 * be called to build the image loader and adapter, show the spinner and start GetDataTask. The
 * task fills mPostList off the main thread, and onPostExecute hides the spinner and copies that
 * list into the adapter.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.content.Intent;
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

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.model.ForumPostX32;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivity;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumPostWidget extends LinearLayout implements
        AdapterView.OnItemClickListener {
    /**
     * Cap on rows taken from one response: a thread list of 35 entries yields 20 rows, while one
     * of 7 yields 7.
     */
    private static final int MAX_NUM = 20;
    private ListViewInScrollView mListView;
    private ListViewAdapter mListViewAdapter;
    private ImageLoader mImageLoader;
    /**
     * Written by GetDataTask on its background thread and read in onPostExecute on the UI thread;
     * holds ForumPostX32 items when mNewApi is true and ForumPost items otherwise.
     */
    private List<Object> mPostList;
    private int mFid;
    private RelativeLayout mLoadingLayout;
    private ImageView mLoading;
    private Animation mAnimation;
    /**
     * Read once in initData with a default of true when the preference is absent, so a whole load,
     * its rows and its clicks all use one model type.
     */
    private boolean mNewApi;

    public ForumPostWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ForumPostWidget(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Nothing is fetched until this runs; calling it again builds a new loader, adapter and task
     * and replaces the list.
     */
    public void init(int fid) {
        initData(fid);
        setListener();
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.forum_post_widget_layout,
                this);
        mListView = (ListViewInScrollView) findViewById(R.id.lv_forum_subject);
        mListView.setDividerHeight(0);
        mLoading = (ImageView) findViewById(R.id.iv_loading);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.rlayout_loading);
        mAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.loading_animation);
    }

    private void initData(int fid) {
        mImageLoader = new ImageLoader(
                ((GameServiceApplication) getContext().getApplicationContext())
                        .getVolleyRequestQueue(),
                ImageLruCache.getInstance(getContext()));
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);

        // Spinner shown and list hidden until onPostExecute reverses both, which it does whether
        // or not the fetch succeeded.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mLoading.startAnimation(mAnimation);

        mNewApi = AppDataHelper.getInstance(getContext()).getBoolean(
                "forum_new_api", true);

        mFid = fid;
        // Created before the task starts, so doInBackground and onPostExecute never see a null
        // list.
        mPostList = new ArrayList<>();
        new GetDataTask(getContext()).execute();
    }

    private void setListener() {
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        int fid, tid;
        Intent intent = new Intent();

        // Safe to cast only because the same mNewApi value chose which model GetDataTask put into
        // the list.
        if (mNewApi) {
            ForumPostX32 info = (ForumPostX32) parent.getAdapter()
                    .getItem(position);
            intent.setClass(getContext(), ForumThreadDetailActivityX32.class);
            fid = info.fid;
            tid = info.tid;
        } else {
            ForumPost info = (ForumPost) parent.getAdapter()
                    .getItem(position);
            intent.setClass(getContext(), ForumThreadDetailActivity.class);
            fid = info.fid;
            tid = info.tid;
        }

        intent.putExtra("fid", fid);
        intent.putExtra("tid", tid);
        intent.putExtra("anoymous", false);
        getContext().startActivity(intent);
    }

    /**
     * Hides the spacer view under the list; it has no effect on loading or data.
     */
    public void setBottomGapGone() {
        findViewById(R.id.v_bottom_gap).setVisibility(View.GONE);
    }

    class GetDataTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weakly held so the task does not keep the context alive; if it has been collected, get()
         * returns null and that null is what the URL helpers receive.
         */
        private WeakReference<Context> mCxtWeakRef;

        public GetDataTask(Context context) {
            mCxtWeakRef = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mNewApi) {
                // The + 1 is string concatenation, so the digit "1" is appended to the URL text
                // rather than added to a number.
                String path = ForumUrlHelperX32.threadListUrl(
                        mCxtWeakRef.get(), mFid) + 1;
                LogHelper.i("ForumSection:", path);
                String jsonString = ForumUrlHelperX32.getData(mCxtWeakRef.get(),
                        path, 0);

                if (jsonString != null) {
                    try {
                        // Expects the threads under Variables.forum_threadlist; a missing key
                        // throws JSONException, which falls through to return false.
                        JSONArray forum_threadlist = new JSONObject(jsonString)
                                .getJSONObject("Variables").getJSONArray(
                                        "forum_threadlist");
                        // If an item fails to parse partway through the loop, the list stays
                        // partly filled, but false is returned, so the adapter is not updated.
                        mPostList.clear();

                        for (int i = 0; i < forum_threadlist.length()
                                && i < MAX_NUM; i++) {
                            ForumPostX32 info = new ForumPostX32(
                                    forum_threadlist.getJSONObject(i));
                            // fid comes from the widget rather than the JSON, and the avatar URL
                            // is built from the author id instead of being read from the response.
                            info.fid = mFid;
                            info.avatar = ForumUrlHelperX32.makeAvatarUrl(
                                    mCxtWeakRef.get(), info.authorid);
                            mPostList.add(info);
                        }

                        // An empty thread array still counts as success and leaves an empty list.
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String path = ForumUrlHelper.threadListUrl(mCxtWeakRef.get(),
                        mFid) + 1;
                String jsonString = ForumUrlHelper.getData(mCxtWeakRef.get(),
                        path);

                if (jsonString != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        // optInt yields 0 when "code" is absent, so such a response skips the list
                        // entirely, yet still reaches return true with mPostList unchanged (empty
                        // on a first load).
                        int code = jsonObj.getJSONObject("result").optInt(
                                "code");

                        if (HttpURLConnection.HTTP_OK == code) {
                            JSONArray threadlist = jsonObj
                                    .getJSONArray("threadlist");
                            mPostList.clear();

                            for (int i = 0; i < threadlist.length()
                                    && i < MAX_NUM; i++) {
                                ForumPost info = new ForumPost(
                                        threadlist.getJSONObject(i));
                                mPostList.add(info);
                            }
                        }

                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached when the response is null or its JSON could not be parsed.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the views can be touched here.
            mLoading.clearAnimation();
            mLoadingLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            // Only a true result replaces the rows; on false the list is shown with whatever the
            // adapter already held.
            if ((result != null) && result) {
                mListViewAdapter.setListData(mPostList);
            }

            super.onPostExecute(result);
        }
    }

    class ListViewAdapter extends BaseAdapter {
        private List<Object> mList;

        public ListViewAdapter() {
            mList = new ArrayList<>();
        }

        /**
         * Copies the items into the adapter's own list, so a later clear of mPostList does not
         * change the displayed rows until this is called again.
         */
        public void setListData(List<Object> data) {
            mList.clear();

            for (Object postInfo : data) {
                mList.add(postInfo);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; onItemClick relies on position, not on the ID.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A fresh row is inflated on every call and convertView is ignored, so the holder only
            // groups lookups within this call and is never stored on the view.
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.forum_post_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.avatarIv = (ImageView) convertView
                    .findViewById(R.id.iv_post_avatar);
            viewHolder.authorTv = (TextView) convertView
                    .findViewById(R.id.tv_post_author);
            viewHolder.timeTv = (TextView) convertView
                    .findViewById(R.id.tv_post_time);
            viewHolder.subjectTv = (TextView) convertView
                    .findViewById(R.id.tv_post_subject);
            viewHolder.comNumTv = (TextView) convertView
                    .findViewById(R.id.tv_forum_comment_num);
            viewHolder.readNumTv = (TextView) convertView
                    .findViewById(R.id.tv_forum_read_num);
            viewHolder.waterMarkIv = (ImageView) convertView
                    .findViewById(R.id.iv_post_watermark);

            // Defaults stand in for fields the old model does not fill here; status and heatlevel
            // stay 0 for ForumPost, so setFlag gets zeros for them.
            String avatarUrl = null;
            String author = null;
            String lastpost = null;
            String subject = null;
            int replies = 0;
            int views = 0;
            int digest = 0;
            int attachment = 0;
            int status = 0;
            int heatlevel = 0;

            if (mNewApi) {
                ForumPostX32 postInfo = (ForumPostX32) mList.get(position);
                avatarUrl = postInfo.avatar;
                author = postInfo.author;
                lastpost = postInfo.lastpost;
                subject = postInfo.subject;
                replies = postInfo.replies;
                views = postInfo.views;
                digest = postInfo.digest;
                attachment = postInfo.attachment;
                status = postInfo.status;
                heatlevel = postInfo.heatlevel;
            } else {
                ForumPost postInfo = (ForumPost) mList.get(position);
                avatarUrl = postInfo.avatar_uc;
                author = postInfo.author;
                lastpost = postInfo.lastpost;
                subject = postInfo.subject;
                replies = postInfo.replies;
                views = postInfo.views;

                // The old model keeps digest as text: "2" parses to 2 and shows the watermark,
                // while "" or "yes" throws and leaves 0, hiding it.
                try {
                    digest = Integer.parseInt(postInfo.digest);
                } catch (NumberFormatException e) {
                }

                attachment = postInfo.attachment;
            }

            // Fetches the avatar only for a URL that passes verifyURL and a non-empty author; the
            // listener shows the placeholder while loading and on error, and every other case gets
            // the placeholder at once.
            if (Commons.verifyURL(avatarUrl)
                    && (author != null && author.length() > 0)) {
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                        viewHolder.avatarIv, R.drawable.noavatar_middle,
                        R.drawable.noavatar_middle);
                mImageLoader.get(avatarUrl, listener);
            } else {
                viewHolder.avatarIv
                        .setImageResource(R.drawable.noavatar_middle);
            }

            // An author equal to the forum_anonymous1 string is displayed as the forum_anonymous
            // string instead.
            if (author != null
                    && author.equals(getResources().getString(
                            R.string.forum_anonymous1))) {
                viewHolder.authorTv.setText(getResources().getString(
                        R.string.forum_anonymous));
            } else {
                viewHolder.authorTv.setText(author);
            }

            viewHolder.timeTv.setText(Commons.convertTime(lastpost));
            viewHolder.subjectTv.setText(ForumUrlHelperX32.setFlag(
                    getContext(), subject, attachment, status, heatlevel));
            viewHolder.comNumTv.setText(Commons.convertCount(replies));
            viewHolder.readNumTv.setText(Commons.convertCount(views));
            viewHolder.subjectTv.setTextColor(getResources().getColor(
                    R.color.forum_text_color));

            // INVISIBLE rather than GONE keeps the watermark's space, so row layout does not shift
            // between digest and normal posts.
            if (digest > 0)
                viewHolder.waterMarkIv.setVisibility(View.VISIBLE);
            else
                viewHolder.waterMarkIv.setVisibility(View.INVISIBLE);

            return convertView;
        }

        /**
         * Plain holder for one row's views, filled once per getView call.
         */
        class ViewHolder {
            public ImageView avatarIv;
            public TextView authorTv, timeTv, subjectTv;
            public TextView comNumTv, readNumTv;
            public ImageView waterMarkIv;
        }
    }
}
