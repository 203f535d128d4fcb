/*
 * Shows up to nine game icons with their names as one page of a forum picker, taking either the
 * first or the second block of nine from a comma-separated id list stored under
 * "forum_dingzhi_game_ids" and matched against the application's game list. The constructor
 * inflates the layout, then initView collects the icon and name views, initData resolves and binds
 * the games, and initListener wires the clicks; this order matters because binding and listeners
 * index into the view lists. Tapping an icon runs GetGameConfigTask, which shows a loading dialog,
 * fetches that game's config off the UI thread and, on success, stores the chosen game before
 * notifying OnLoadConfigListener. Icons come from an asset image when one exists, otherwise from
 * DownloadImageTask.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.ResourceUtils;
import com.netease.gameforums.util.ToastUtils;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectForumWidget extends RelativeLayout implements
        View.OnClickListener {

    private final String TAG = SelectForumWidget.class.getSimpleName();
    private Context mContext;

    private List<RoundedImageView> mIconList;
    private List<TextView> mNameTextViewList;
    private List<GameItem> mGameList;
    private AppDataHelper mAppDataHelper;
    /**
     * Page selector: TYPE_FIRST shows games 0–8 with the pull-up hint, TYPE_LAST shows games 9–17
     * with the more-forums button; any other value is treated like TYPE_LAST.
     */
    private int mType = TYPE_FIRST;
    public static final int TYPE_FIRST = 0;
    public static final int TYPE_LAST = 1;
    private ImageLoader mImageLoader;
    /**
     * Dialog of the most recently created GetGameConfigTask, shown in its constructor and
     * cancelled in its onPostExecute.
     */
    private Dialog mDialog;
    private OnLoadConfigListener mOnLoadConfigListener;
    private OnMoreClickListener mOnMoreClickListener;

    /**
     * type is stored before inflation and initView because initView reads it to choose which of
     * the two controls is visible.
     */
    public SelectForumWidget(Context context, int type) {
        super(context);
        mContext = context;
        mType = type;
        LayoutInflater.from(context).inflate(R.layout.widget_select_forum,
                this);
        initView();
        initData();
        initListener();

    }

    /**
     * List positions 0–8 follow the layout's numbered slots, matching the indices used by
     * setGameData and onClick.
     */
    private void initView() {
        mIconList = new ArrayList<RoundedImageView>();
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon1));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon2));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon3));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon4));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon5));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon6));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon7));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon8));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon9));
        mNameTextViewList = new ArrayList<TextView>();
        mNameTextViewList.add((TextView) findViewById(R.id.tv_name1));
        mNameTextViewList.add((TextView) findViewById(R.id.tv_name2));
        mNameTextViewList.add((TextView) findViewById(R.id.tv_name3));
        mNameTextViewList.add((TextView) findViewById(R.id.tv_name4));
        mNameTextViewList.add((TextView) findViewById(R.id.tv_name5));
        mNameTextViewList.add((TextView) findViewById(R.id.tv_name6));
        mNameTextViewList.add((TextView) findViewById(R.id.tv_name7));
        mNameTextViewList.add((TextView) findViewById(R.id.tv_name8));
        mNameTextViewList.add((TextView) findViewById(R.id.tv_name9));
        if (mType == TYPE_FIRST) {
            findViewById(R.id.btn_more_forum).setVisibility(View.GONE);
            findViewById(R.id.gif_pull_up).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_more_forum).setVisibility(View.VISIBLE);
            findViewById(R.id.gif_pull_up).setVisibility(View.GONE);
        }
    }

    /**
     * Must run after initView, since setGameData writes into the icon and name lists that initView
     * fills.
     */
    private void initData() {
        mAppDataHelper = AppDataHelper.getInstance(getContext());
        mImageLoader = new ImageLoader(((GameServiceApplication) getContext()
                .getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(getContext()));
        mGameList = getGameList();
        setGameData();
    }

    private void initListener() {
        findViewById(R.id.btn_more_forum).setOnClickListener(this);
        for (final RoundedImageView avatarImageView : mIconList) {
            // Above API level 11 each icon gets a touch listener that scales it to 1.2 while
            // pressed; because onTouch returns true it consumes every event, so onClick is reached
            // only through ACTION_UP. Older levels use a plain click listener instead.
            if (Build.VERSION.SDK_INT > 11) {
                avatarImageView.setOnTouchListener(new OnTouchListener() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            view.animate().scaleX(1.2f).scaleY(1.2f);
                            break;
                        }

                        // Release restores the size and dispatches onClick with the touched view,
                        // whose id selects the game slot.
                        case MotionEvent.ACTION_UP:
                            view.animate().scaleX(1.0f).scaleY(1.0f);
                            onClick(view);
                            break;

                        // Cancel and outside events reset the scale at once, without animation,
                        // and trigger no click.
                        case MotionEvent.ACTION_CANCEL:
                            ViewHelper.setScaleX(view, 1.0f);
                            ViewHelper.setScaleY(view, 1.0f);
                            break;

                        case MotionEvent.ACTION_OUTSIDE:
                            ViewHelper.setScaleX(view, 1.0f);
                            ViewHelper.setScaleY(view, 1.0f);
                            break;
                        }
                        return true;
                    }
                });
            } else {
                avatarImageView.setOnClickListener(this);
            }
        }
    }

    /**
     * Keeps, for each stored id in order, the first game in the application list with that id.
     * Example: "5,x,3" with games 3 and 5 present yields [game 5, game 3]; "x" throws
     * NumberFormatException, which is printed and skipped. Ids are not trimmed, so "5, 3" drops
     * the second entry; unmatched ids are dropped, a repeated id adds the game twice, and a
     * missing or empty preference gives an empty list.
     */
    private List<GameItem> getGameList() {
        List<GameItem> gameItemList = new ArrayList<>();
        String mGameIds = mAppDataHelper.getString(
                "forum_dingzhi_game_ids", null);
        if (mGameIds != null && !mGameIds.isEmpty()) {
            String[] ids = mGameIds.split(",");
            List<GameItem> tempList = ((GameServiceApplication) getContext()
                    .getApplicationContext()).getGameList();
            loop: for (int i = 0; i < ids.length; i++) {
                try {
                    int id = Integer.valueOf(ids[i]);
                    for (GameItem item : tempList) {
                        if (item.id == id) {
                            gameItemList.add(item);
                            // Jumps to the next stored id once a match is found, so only the first
                            // matching game is taken.
                            continue loop;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return gameItemList;
    }

    /**
     * Narrows mGameList to this page's slice so slot i maps to mGameList.get(i). Example: with 14
     * games TYPE_FIRST keeps indices 0–8 and TYPE_LAST keeps 9–13, filling five slots; with 25,
     * TYPE_LAST keeps 9–17. With nine or fewer games TYPE_LAST keeps the whole list, showing the
     * same games as the first page.
     */
    private void setGameData() {
        int size = mGameList.size();
        if (mType == TYPE_FIRST) {
            if (size > 9) {
                mGameList = mGameList.subList(0, 9);
            }
        } else {
            if (size > 18) {
                mGameList = mGameList.subList(9, 18);
            } else if (size > 9) {
                mGameList = mGameList.subList(9, size);
            }
        }
        // Only slots that receive a game are made visible here; the rest keep the layout's own
        // visibility.
        for (int i = 0; i < mGameList.size(); i++) {
            mIconList.get(i).setVisibility(View.VISIBLE);
            setImage(mGameList.get(i).img, mGameList.get(i).id,
                    mIconList.get(i));
            mNameTextViewList.get(i).setText(mGameList.get(i).name);
        }
    }

    /**
     * Maps icon ids to slot indices 0–8 for onIconPressed; the more button is forwarded to
     * OnMoreClickListener only if one is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.riv_icon1:
            onIconPressed(0);
            break;
        case R.id.riv_icon2:
            onIconPressed(1);
            break;
        case R.id.riv_icon3:
            onIconPressed(2);
            break;
        case R.id.riv_icon4:
            onIconPressed(3);
            break;
        case R.id.riv_icon5:
            onIconPressed(4);
            break;
        case R.id.riv_icon6:
            onIconPressed(5);
            break;
        case R.id.riv_icon7:
            onIconPressed(6);
            break;
        case R.id.riv_icon8:
            onIconPressed(7);
            break;
        case R.id.riv_icon9:
            onIconPressed(8);
            break;
        case R.id.btn_more_forum:
            if (mOnMoreClickListener != null) {
                mOnMoreClickListener.onClick();
            }
            break;
        default:
            break;
        }
    }

    /**
     * index is a position in this page's slice of mGameList, not in the stored id list.
     */
    private void onIconPressed(int index) {
        new GetGameConfigTask(mGameList.get(index)).execute();
    }

    /**
     * A URL failing Commons.verifyURL gets only the placeholder. Otherwise the asset
     * gameicon/<gameid>.png is preferred (game 42 looks for gameicon/42.png); when it is absent
     * the placeholder shows at once and is replaced when DownloadImageTask finishes.
     */
    private void setImage(String url, int gameid, ImageView view) {
        if (Commons.verifyURL(url)) {
            Bitmap bitmap = ResourceUtils.getAssetsImageWithCache(getContext(),
                    "gameicon/" + gameid + ".png");
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                view.setImageResource(R.drawable.default_icon_background);
                // The task keeps this context and the view only through weak references.
                new DownloadImageTask(mContext.getApplicationContext(), url,
                        view).execute();
            }
        } else {
            view.setImageResource(R.drawable.default_icon_background);
        }
    }

    /**
     * Must be constructed on the UI thread, because the constructor creates and shows the dialog
     * before execute is called.
     */
    private class GetGameConfigTask extends AsyncTask<Void, Void, Boolean> {

        private GameItem mGameItem;

        public GetGameConfigTask(GameItem item) {
            mGameItem = item;
            mDialog = new DialogLoading(getContext(), "加载中...");
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread; the Boolean returned by CMSHelper decides success in
            // onPostExecute.
            return CMSHelper.doGetGameConfig(mGameItem.id, mContext);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Any exception from cancelling is printed and ignored so the result is still handled.
            try {
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result counts as failure. On success the id is saved under both forum_game_id
            // and select_game_id and the name under game_current_game_name before the listener
            // runs, so onFinish can read them.
            if (result != null && result) {
                mAppDataHelper.putInt("forum_game_id",
                        mGameItem.id);
                mAppDataHelper.putInt("select_game_id",
                        mGameItem.id);
                mAppDataHelper.putString("game_current_game_name",
                        mGameItem.name);
                if (mOnLoadConfigListener != null) {
                    mOnLoadConfigListener.onFinish();
                }
            } else {
                // Failure shows a short toast and leaves the stored selection unchanged.
                ToastUtils.showShort(getContext(), "加载内容失败，请重试");
            }
        }
    }

    /**
     * Holds the view and context weakly, so a pending download does not keep them alive; if the
     * context is gone the download is skipped, and if the view is gone the bitmap is dropped.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {

        private String mUrl;
        private WeakReference<ImageView> mImageViewReference;
        private WeakReference<Context> mContextReference;

        public DownloadImageTask(Context context, String url,
                ImageView imageView) {
            super();
            mUrl = url;
            mImageViewReference = new WeakReference<>(imageView);
            mContextReference = new WeakReference<>(context);
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            if (mContextReference.get() != null) {
                return ImageUtils.getNetworkImageWithCache(
                        mContextReference.get(), mUrl);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap leaves the placeholder set by setImage in place.
            if (result != null) {
                if (mImageViewReference.get() != null) {
                    mImageViewReference.get().setImageBitmap(result);
                }
            }
        }
    }

    /**
     * Called after a config loads successfully and the selected game has been saved.
     */
    public interface OnLoadConfigListener {
        public void onFinish();

    }

    public void setOnLoadConfigListener(OnLoadConfigListener listener) {
        mOnLoadConfigListener = listener;
    }

    /**
     * Called when the more-forums button, visible only on the TYPE_LAST page, is clicked.
     */
    public interface OnMoreClickListener {
        public void onClick();
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        mOnMoreClickListener = listener;
    }
}
