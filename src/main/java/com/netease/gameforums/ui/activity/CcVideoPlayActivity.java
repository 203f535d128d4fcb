/*
 * Plays one CC video and shows its details and a list of recommended videos. onCreate looks up the
 * views and reads the record id, game type and client type from the launching intent. It then
 * starts a LoadDataTask, which fetches the video's JSON off the main thread from a base URL kept
 * in AppDataHelper. On success, refreshData starts playback, fills in the title, author, play
 * count, upload time and avatar, and builds the recommended list on the first load only. Clicking
 * a recommended item runs another task for that record. The player's mode, 1 for fullscreen and 0
 * otherwise, decides how resume and back behave and is switched only by the two fullscreen
 * handlers.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivityNoSwipe;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.CcVideoItem;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.ui.widget.VideoPlayerForList;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CcVideoListAdapter;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ShareUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网易CC视频详情
 */
public class CcVideoPlayActivity extends BaseActivityNoSwipe {

    /** log tag */
    private static final String TAG = CcVideoPlayActivity.class.getSimpleName();

    /** Intent param 视频对应的record id */
    public static final String INTENT_RECORD_ID = "record_id";

    /** Intent param 视频对应的游戏类型 */
    public static final String INTENT_GAME_TYPE = "game_type";

    /** Intent param 视频对应的客户端类型 */
    public static final String INTENT_CLIENT_TYPE = "client_type";

    /** 视频主体布局 */
    private LinearLayout mBodyLayout;

    /** 视频底部布局 */
    private LinearLayout mBottomLayout;

    /** 视频文件URL */
    private String mVideoUrl;

    /** 视频对应的record id */
    private String mRecordId;

    /** 视频对应的游戏类型 */
    private int mGameType;

    /** 视频客户端类型 */
    private int mClientType;

    /** 视频标题 */
    private String mTitle;

    /** 网易CC头像URL */
    private String mAvatarUrl;

    /** 视频封面图片URL */
    private String mCoverUrl;

    /** loading界面 */
    private LoadingWidget mLoadingWidget;

    /** 视频播放控件 */
    private VideoPlayerForList mVideoPlayer;

    /** 推荐视频列表控件 */
    private PullToRefreshListView mRecommendListView;

    /** 推荐视频适配器 */
    private CcVideoListAdapter mRecommendAdapter;

    /** 等待对话框 */
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_video_play);
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.i(TAG, "onResume");
        // 模式1为全屏
        if (mVideoPlayer.getMode() == 1) {
            LogHelper.i(TAG, "setWidth");
            // Fullscreen forces landscape, so the player's width is the portrait screen height.
            // Applying it again on resume keeps a fullscreen player spanning the landscape screen.
            mVideoPlayer.setWidth(ScreenUtil.screenHeight);
        }
    }

    /**
     * 初始化各控件
     */
    private void initView() {
        mBodyLayout = (LinearLayout) findViewById(R.id.llayout_body);
        mBottomLayout = (LinearLayout) findViewById(R.id.llayout_bottom);

        mLoadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
        // The loading layout stays up until the first LoadDataTask finishes. onPostExecute hides
        // it on success and replaces it with the failure text otherwise.
        mLoadingWidget.showLoadingLayout(getString(R.string.loading_text));

        mVideoPlayer = (VideoPlayerForList) findViewById(R.id.widget_video_player);
        mRecommendListView = (PullToRefreshListView) findViewById(R.id.recommend_listview);
        // Pull-to-refresh is turned off, so the list only shows recommendations and never triggers
        // a reload itself.
        mRecommendListView.setMode(PullToRefreshBase.Mode.DISABLED);

        // This dialog is shown only for loads started from a recommended item. The first load
        // relies on the loading widget instead.
        mLoadingDialog = new DialogLoading(this, getString(R.string.loading_text));
    }

    /**
     * 初始化数据
     */
    private void initData() {
        try {
            // If an extra is missing, the record id is null, the game type -1 and the client type
            // 0. If reading the intent throws, the failure layout is shown and no load is started.
            mRecordId = getIntent().getStringExtra(INTENT_RECORD_ID);
            mGameType = getIntent().getIntExtra(INTENT_GAME_TYPE, -1);
            mClientType = getIntent().getIntExtra(INTENT_CLIENT_TYPE, 0);
        } catch (Exception e) {
            // 数据加载失败
            mLoadingWidget.setVisibility(View.VISIBLE);
            mBodyLayout.setVisibility(View.GONE);
            mLoadingWidget.showEmptyLayout("加载视频信息失败");
            return;
        }

        // 初始化视频播放控件
        mVideoPlayer.init(mVideoUrl);

        // 开始加载数据
        new LoadDataTask(mRecordId, mGameType, mClientType, true).execute();
    }

    /**
     * 初始化各控件监听器
     */
    private void initListener() {
        // 推荐视频点击事件
        mRecommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The current playback is stopped and released before the next record is fetched.
                // refreshData later starts the new URL with initAndStart.
                mVideoPlayer.stopVideo();
                mVideoPlayer.release();
                // The clicked position counts one row ahead of the adapter's items, so position 1
                // reads adapter item 0. Passing false keeps the existing recommended list and
                // shows the loading dialog.
                position -= 1;
                CcVideoItem item = (CcVideoItem) mRecommendAdapter.getItem(position);
                new LoadDataTask(item.recordid, item.gametype, 0, false).execute();
            }
        });

        // 返回按钮事件监听器
        mVideoPlayer.setOnBackPressedListener(new VideoPlayerForList.OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                CcVideoPlayActivity.this.onBackPressed();
            }
        });

        // 分享按钮事件监听器
        mVideoPlayer.setOnSharePressedListener(new VideoPlayerForList.OnSharePressedListener() {
            @Override
            public void onSharePressed() {
                // The stored share prefix gets the current record id and game type appended. For
                // example, record "123" with game type 5 gives prefix + "123?game_type=5".
                String shareUrl = AppDataHelper.getInstance(getApplicationContext()).getString("cc_video_share_url", "");
                shareUrl = shareUrl + mRecordId + "?game_type=" + mGameType;
                ShareUtils.share(CcVideoPlayActivity.this, mTitle, mTitle, mCoverUrl, shareUrl);
                // Playback is paused while the share flow is shown, so the video does not keep
                // running behind it.
                mVideoPlayer.pauseVideo();
            }
        });

        // 全屏按钮事件监听器
        mVideoPlayer.setOnFullScreenListener(new VideoPlayerForList.OnFullScreenListener() {
            @Override
            public void onEnterFullScreen() {
                onVideoPlayerEnterFullScreen();
            }

            @Override
            public void onExitFullScreen() {
                onVideoPlayerExitFullScreen();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoPlayer != null) {
            // The null check lets pause run safely even if the view was never found.
            mVideoPlayer.pauseVideo();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before the activity is torn down, so no playback outlives it.
        mVideoPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back only leaves fullscreen and the activity stays open. Otherwise the
        // player is released before the default back handling and finish.
        if (mVideoPlayer.getMode() == 1) {
            onVideoPlayerExitFullScreen();
        } else {
            mVideoPlayer.release();
            super.onBackPressed();
            finish();
        }
    }

    /**
     * 视频播放器进入全屏事件
     */
    private void onVideoPlayerEnterFullScreen() {
        // Mode 1 marks fullscreen for onResume and onBackPressed. The width becomes the screen
        // height because the orientation is switched to landscape below, and the details area is
        // hidden. FLAG_FULLSCREEN hides the status bar, and FLAG_LAYOUT_NO_LIMITS lets the window
        // extend past the screen decorations.
        mVideoPlayer.setMode(1);
        mVideoPlayer.setWidth(ScreenUtil.screenHeight);
        mBottomLayout.setVisibility(View.GONE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * 视频播放器退出全屏事件
     */
    private void onVideoPlayerExitFullScreen() {
        // Undoes each step of entering fullscreen. Mode goes back to 0, the width returns to the
        // portrait screen width, the details area reappears, the orientation is locked to
        // portrait, and both window flags are cleared.
        mVideoPlayer.setMode(0);
        mVideoPlayer.setWidth(ScreenUtil.screenWidth);
        mBottomLayout.setVisibility(View.VISIBLE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * 刷新数据
     */
    private void refreshData(JSONObject dataObject, boolean refreshRecommend) {
        try {
            // 视频地址
            mVideoUrl = dataObject.optString("flv");
            mVideoUrl = mVideoUrl + "?source=8";

            // 启动播放
            mVideoPlayer.initAndStart(mVideoUrl);

            // 视频标题
            mTitle = dataObject.optString("title");
            mVideoPlayer.setTitle(mTitle);

            // 作者昵称
            ((TextView) findViewById(R.id.tv_author_nickname)).setText(dataObject
                    .optString("nickname"));

            // 播放次数
            String playCount = Commons.convertCCVideoCount(dataObject.optInt("pv"));
            ((TextView) findViewById(R.id.tv_play_count)).setText("播放：" + playCount);

            // 视频上传时间
            String uploadTime = dataObject.getString("uploadtime");
            // onPostExecute passes only data that holds "uploadtime", so getString finds it.
            LogHelper.i(TAG, "time:" + uploadTime);
            // The raw upload time is converted by Commons before display with the CC source
            // suffix.
            uploadTime = Commons.convertTimeWithInterval(uploadTime);
            ((TextView) findViewById(R.id.tv_upload_time)).setText(uploadTime + "来自于网易CC");

            // 作者头像
            mAvatarUrl = Commons
                    .makeCcVideoUserAvatarUrl(this, dataObject.optString("purl"),
                            dataObject.optInt("ptype"));

            // 视频封面图片地址
            mCoverUrl = dataObject.optString("cover");

            // 作者头像
            if (Commons.verifyURL(mAvatarUrl)) {
                // Volley loads the avatar through the application's shared request queue and LRU
                // cache. noavatar_middle is used both while loading and on error.
                ImageLoader imageLoader = new ImageLoader((((GameServiceApplication) getApplicationContext())
                        .getVolleyRequestQueue()), ImageLruCache.getInstance(getApplicationContext()));
                ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(
                        (RoundedImageView) findViewById(R.id.riv_avatar),
                        R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                imageLoader.get(mAvatarUrl, imageListener);
            } else {
                ((RoundedImageView) findViewById(R.id.riv_avatar))
                        .setImageResource(R.drawable.noavatar_middle);
            }

            // 推荐视频
            if (refreshRecommend) {
                // Recommendations are parsed only when refreshRecommend is true, which happens on
                // the first load. Later loads from a clicked item leave the list as it is.
                List<CcVideoItem> videoItemList = new ArrayList<CcVideoItem>();
                JSONArray recommendArray = dataObject.optJSONArray("recommend");
                for (int i = 0; i < recommendArray.length(); i++) {
                    CcVideoItem item = new CcVideoItem(recommendArray.getJSONObject(i));
                    videoItemList.add(item);
                }
                // A new adapter is built and attached each time, replacing any previous one.
                mRecommendAdapter = new CcVideoListAdapter(getApplicationContext());
                mRecommendAdapter.setData(videoItemList);
                mRecommendListView.setAdapter(mRecommendAdapter);
            }
        } catch (Exception e) {
            // Any exception stops the remaining steps. Fields and views already updated above keep
            // their new values.
            e.printStackTrace();
        }
    }

    /**
     * 加载视频信息Task
     */
    private class LoadDataTask extends AsyncTask<Void, Void, String> {

        /**
         * These fields hold the request's values so onPostExecute can commit the same record and
         * game type once the response arrives.
         */
        private String recordId;
        private int gameType;
        private int clientType;
        private boolean refreshRecommend;

        public LoadDataTask(String recordId, int gameType, int clientType,
                            boolean refreshRecommend) {
            this.recordId = recordId;
            this.gameType = gameType;
            this.clientType = clientType;
            this.refreshRecommend = refreshRecommend;

            // Only loads from a recommended item show the dialog. Any exception from show is
            // logged and the task is still created.
            if (!refreshRecommend) {
                try {
                    mLoadingDialog.show();
                } catch (Exception e) {
                    LogHelper.i(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Builds the request from the stored base URL. For example, record "123", game type 5
            // and client type 0 give base + "?recordid=123&gametype=5&client_type=0".
            String url = AppDataHelper.getInstance(CcVideoPlayActivity.this)
                    .getString("cc_video_single_url", "");
            url = url + "?recordid=" + recordId + "&gametype=" + gameType + "&client_type="
                    + clientType;
            LogHelper.i(TAG, url);
            // The response body, or null, is passed to onPostExecute. A null result is treated as
            // a failed load.
            return HttpHelper.doHttpGet(url);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is cancelled whether or not it was shown, and any error doing so is
                // ignored.
                mLoadingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null response shows the same failure layout as a bad result code or a JSON error.
            if (result == null) {
                mLoadingWidget.setVisibility(View.VISIBLE);
                mBodyLayout.setVisibility(View.GONE);
                mLoadingWidget.showEmptyLayout("加载视频信息失败");
            } else {
                LogHelper.i(TAG, result);
                try {
                    JSONObject resultObject = new JSONObject(result);
                    int resultCode = resultObject.optInt("result");
                    JSONObject dataObject = resultObject.optJSONObject("data");
                    // Only result code 0 with a data object that holds an upload time counts as
                    // success. Anything else, or a parse error, falls through to the failure
                    // layout.
                    if (resultCode == 0 && dataObject != null && dataObject.has("uploadtime")) {
                        refreshData(dataObject, refreshRecommend);
                        // The record id and game type change only after a successful refresh.
                        // Sharing therefore always uses the last video that actually loaded, not
                        // one that failed.
                        mRecordId = recordId;
                        mGameType = gameType;

                        // The loading widget is swapped for the body, which matters on the first
                        // load, while that widget still covers the screen.
                        mLoadingWidget.setVisibility(View.GONE);
                        mBodyLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mLoadingWidget.setVisibility(View.VISIBLE);
                mBodyLayout.setVisibility(View.GONE);
                mLoadingWidget.showEmptyLayout("加载视频信息失败");
            }
        }
    }

}
