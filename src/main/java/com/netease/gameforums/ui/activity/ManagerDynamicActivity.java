package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GmProfile;
import com.netease.gameforums.model.ManagerDynamicItem;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.VIPUrlHelper;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专属客服的动态（写真集）。附加数据：value（GmProfile.getJsonString()）。
 * action=getFee 按 minid 往前分页取动态，上拉加载更早的；点图片看大图，点“赞”投票（action=vote）。
 */
public class ManagerDynamicActivity extends BaseActivity implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
    private static final String TAG = ManagerDynamicActivity.class.getSimpleName();
    private static final int LIMIT = 10;

    private AppDataHelper mAppDataHelper;
    private GmProfile mGmProfile;
    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private ImageLoader mImageLoader;
    private List<ManagerDynamicItem> mItems = new ArrayList<ManagerDynamicItem>();
    private DynamicAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_dynamic_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
        try {
            mGmProfile = new GmProfile(new JSONObject(getIntent().getStringExtra("value")));
        } catch (Exception e) {
            mGmProfile = new GmProfile();
        }
        ((TextView) findViewById(R.id.titlebar_title)).setText(TextUtils.isEmpty(mGmProfile.nickname)
                ? "动态" : mGmProfile.nickname + "的动态");
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(this));
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mLoadingView.showLoadingLayout(getString(R.string.loading_text));
        mListView = (PullToRefreshListView) findViewById(R.id.lv_manager_dynamic);
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.loading));
        mListView.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_to_load));
        mAdapter = new DynamicAdapter();
        mListView.setAdapter(mAdapter);
        new LoadTask(0).execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_back_btn) {
            onBackPressed();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        int minId = mItems.isEmpty() ? 0 : mItems.get(mItems.size() - 1).id;
        new LoadTask(minId).execute();
    }

    /** URL 编码的 Base64(RC4({"account"})) */
    private String getData() {
        try {
            JSONObject json = new JSONObject();
            json.put("account", mAppDataHelper.getAccount(this));
            byte[] data = RC4Utils.encryptData(json.toString().getBytes(), Commons.getRC4Key(getApplicationContext()));
            return Commons.getURLCode(Base64Utils.encode(data), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private String getGameId() {
        return String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
    }

    /** minid 为 0 取最新一页，否则取 id 小于 minid 的：{code:200, data:[ManagerDynamicItem]} */
    private class LoadTask extends AsyncTask<Void, Void, List<ManagerDynamicItem>> {
        private int mMinId;

        LoadTask(int minId) {
            mMinId = minId;
        }

        @Override
        protected List<ManagerDynamicItem> doInBackground(Void... params) {
            String url = VIPUrlHelper.getDynamicUrl(ManagerDynamicActivity.this, mAppDataHelper.getString("sid", ""),
                    getData(), getGameId(), mGmProfile.gmid, mMinId, LIMIT);
            String result = HttpHelper.doHttpGet(url);
            if (result == null) {
                return null;
            }
            LogHelper.i(TAG, result);
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("code") != 200) {
                    return null;
                }
                List<ManagerDynamicItem> list = new ArrayList<ManagerDynamicItem>();
                JSONArray array = json.optJSONArray("data");
                for (int i = 0; array != null && i < array.length(); i++) {
                    list.add(new ManagerDynamicItem(array.getJSONObject(i)));
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ManagerDynamicItem> result) {
            mListView.onRefreshComplete();
            if (result != null) {
                mItems.addAll(result);
                mAdapter.notifyDataSetChanged();
                if (mMinId != 0 && result.isEmpty()) {
                    ToastUtils.showShort(ManagerDynamicActivity.this, getString(R.string.already_all));
                }
            }
            if (mMinId == 0) {
                if (result == null) {
                    mLoadingView.showFailLayout(null);
                } else if (result.isEmpty()) {
                    mLoadingView.showEmptyLayout(getString(R.string.loading_nodata));
                } else {
                    mLoadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    private class VoteTask extends AsyncTask<Void, Void, Boolean> {
        private ManagerDynamicItem mItem;

        VoteTask(ManagerDynamicItem item) {
            mItem = item;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = VIPUrlHelper.getVoteUrl(ManagerDynamicActivity.this, mAppDataHelper.getString("sid", ""),
                    getData(), getGameId(), mItem.id, "add");
            String result = HttpHelper.doHttpGet(url);
            try {
                return result != null && new JSONObject(result).optInt("code") == 200;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mItem.hasVote = true;
                mItem.voteCount++;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private class DynamicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ManagerDynamicActivity.this).inflate(R.layout.manager_dynamic_item, parent, false);
            }
            final ManagerDynamicItem item = mItems.get(position);
            ((TextView) convertView.findViewById(R.id.tv_dynamic_content)).setText(item.content);
            ((TextView) convertView.findViewById(R.id.tv_dynamic_time)).setText(item.time);
            TextView voteTv = (TextView) convertView.findViewById(R.id.tv_dynamic_vote);
            voteTv.setText((item.hasVote ? "已赞 " : "赞 ") + item.voteCount);
            voteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.hasVote) {
                        new VoteTask(item).execute();
                    }
                }
            });
            LinearLayout picturesLayout = (LinearLayout) convertView.findViewById(R.id.llayout_dynamic_pictures);
            picturesLayout.removeAllViews();
            int size = ScreenUtil.dip2px(80);
            for (final String picture : item.pictureList) {
                ImageView imageView = new ImageView(ManagerDynamicActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(0, ScreenUtil.dip2px(6), ScreenUtil.dip2px(6), 0);
                picturesLayout.addView(imageView, params);
                mImageLoader.get(picture, ImageLoader.getImageListener(imageView,
                        R.drawable.default_img_background, R.drawable.default_img_background));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ManagerDynamicActivity.this, ImageViewerActivity.class);
                        intent.putExtra("url", picture + ";ImageList=" + TextUtils.join(",", item.pictureList));
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }
    }
}
