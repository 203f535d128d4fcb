/*
 * Wraps an IjkMediaPlayer in an inflated layout with a surface, a loading spinner and a controller
 * overlay, and drives it through the mState field from play-button taps and public calls. One of
 * the init overloads must run before the widget is used: it finds the views, creates the handler
 * and timer, wires the listeners and registers with NetworkChangeReceiver, and only the
 * three-argument constructor calls it itself. The player is created by surfaceCreated or
 * initAndStart, whichever comes first, and info code 2000 starts a Timer that refreshes the
 * controller every 500 ms through a Handler. A screen wake lock is held during playback, and on a
 * mobile network a dialog pauses playback until the user agrees to continue.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.NetworkChangeReceiver;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 自定义视频播放器控件
 */
public class VideoPlayerForList extends RelativeLayout implements View.OnClickListener,
        NetworkChangeReceiver.NetChangeListener {

    private final String TAG = VideoPlayerForList.class.getSimpleName();

    /**
     * The only message what-code MyHandler acts on; MyTimerTask posts it every tick.
     */
    private static final int MESSAGE_UPDATE_LAYOUT = 0;

    private final float RATIO_DEFAULT = 16.0f / 9.0f;

    /**
     * Playback state, read by onPlayPressed to pick the action for a tap. Only release() and the
     * initial value give UNREADY, only the info branch for code 2000 and startVideo give PLAYING,
     * pauseVideo gives PAUSE and stopVideo gives READY.
     */
    private final int STATE_UNREADY = 0;
    private final int STATE_READY = 1;
    private final int STATE_PLAYING = 2;
    private final int STATE_PAUSE = 3;
    private final int STATE_STOP = 4;

    /**
     * The seek bar runs 0 to 1000, so progress is a per-mille of duration: 500 means halfway.
     */
    private final int SEEKBAR_MAX = 1000;
    /**
     * With a 500 ms period the controller hides after 5000 / 500 = 10 ticks of playback without
     * being reshown.
     */
    private final int DURATION_CONTROLLER_SHOW = 5000;
    private final int PERIOD_UPDATE_VIEWS = 500;

    /**
     * Read by setWidth and onFullScreenPressed; the widget never changes it, so the host must call
     * setMode when it switches screens.
     */
    public final static int MODE_NORMAL = 0;
    public final static int MODE_FULL_SCREEN = 1;

    /**
     * Chosen by the init overload and read once in initView, so it must be set before initView
     * runs.
     */
    public final static int TYPE_FOR_LIST = 0;
    public final static int TYPE_FOR_DETAIL = 1;

    private int mMode = MODE_NORMAL;
    private int mState = STATE_UNREADY;
    private int mType = TYPE_FOR_LIST;

    private ProgressBar mProgressBar;
    private FrameLayout mVideoFrameLayout;
    private SurfaceView mSurface;
    private RelativeLayout mControlLayout;
    private ImageView mPlayImageView;
    private ImageView mFullScreenImageView;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;
    private SeekBar mTimeSeekBar;
    private LinearLayout mTopToolbarLayout;
    private LinearLayout mBottomToolbarLayout;

    /**
     * Static, so once the user agrees to watch on mobile data every instance in the process only
     * shows a toast instead of the dialog.
     */
    private static boolean mIsNeedCheckMobileNet = false;
    private static boolean mIsContinueOnMobileNet = false;

    // 视频播放相关
    private boolean mScheduled = false, mSeeking = false;
    /**
     * mControllerShowDuration counts milliseconds of playback the controller has been visible;
     * showControlLayout resets it to 0.
     */
    private int mWidth, mControllerShowDuration = 0;
    /**
     * mVideoRatio is the video's width/height from the size callback, and mAspectRatio is the
     * container's; adjustVideoSize compares the two to fit the surface.
     */
    private float mVideoRatio = RATIO_DEFAULT;
    private float mAspectRatio = RATIO_DEFAULT;
    /**
     * A seek requested before the player is ready; -1 means none pending, and the info branch for
     * code 2000 consumes a positive value once.
     */
    private long mPositionToJump = -1;
    private String mVideoUrl;
    private PowerManager.WakeLock mWakeLock;
    private Timer mTimer;
    private MyTimerTask mTimerTask;
    private MyHandler mHandler;
    private IjkMediaPlayer mPlayer;

    private OnFullScreenListener mOnFullScreenListener;
    private OnBackPressedListener mOnBackPressedListener;
    private OnSharePressedListener mOnSharePressedListener;

    private boolean mFirst = true;

    /**
     * Only inflates the layout; init must be called before any other method, since the view fields
     * are still null.
     */
    public VideoPlayerForList(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_video_player, this);
    }

    public VideoPlayerForList(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_video_player, this);
    }

    /**
     * Inflates and initializes in one step for list use, with deviceWidth as the width of the
     * video container.
     */
    public VideoPlayerForList(Context context, String videoUrl, int deviceWidth) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_video_player, this);
        init(videoUrl, deviceWidth, TYPE_FOR_LIST);
    }

    /***************************
     * 初始化
     ********************************/

    /**
     * 进行初始化操作
     *
     * @param videoUrl    -- 视频地址
     * @param deviceWidth -- 控件宽度
     * @param type        -- 视频播放界面类型，如在列表页还是详情页
     */
    private void init(String videoUrl, int deviceWidth, int type) {
        mVideoUrl = videoUrl;
        mWidth = deviceWidth;
        mType = type;
        // 屏幕常亮控制初始化
        mWakeLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Video");
        // Not reference counted, so one release() undoes any number of acquire() calls; startVideo
        // and initAndStart can acquire repeatedly without stacking.
        mWakeLock.setReferenceCounted(false);

        // Views first, because initListener attaches listeners to them and initView's setWidth
        // sizes the frame before playback.
        initView();
        initData();
        initListener();

        // The contains check keeps init from registering the same widget twice when called again.
        if (!NetworkChangeReceiver.mNetChangeListeners.contains(this)) {
            NetworkChangeReceiver.mNetChangeListeners.add(this);
        }
    }

    /**
     * 在详情页面中初始化，使用全局的屏幕宽度
     *
     * @param videoUrl -- 视频地址
     */
    public void init(String videoUrl) {
        // Detail pages use the global screen width and get the top toolbar and the taller bottom
        // bar.
        init(videoUrl, ScreenUtil.screenWidth, TYPE_FOR_DETAIL);
    }

    /**
     * 在列表页面中初始化
     *
     * @param videoUrl    -- 视频地址
     * @param deviceWidth -- 控件宽度
     */
    public void init(String videoUrl, int deviceWidth) {
        init(videoUrl, deviceWidth, TYPE_FOR_LIST);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mWakeLock is non-null only after init, so a view that is attached before init is not
        // registered here; this re-registers a widget that was detached and attached again.
        if (mWakeLock != null && !NetworkChangeReceiver.mNetChangeListeners.contains(this)) {
            NetworkChangeReceiver.mNetChangeListeners.add(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered on detach so the static listener list stops holding and notifying a widget
        // that is off screen.
        NetworkChangeReceiver.mNetChangeListeners.remove(this);
        super.onDetachedFromWindow();
    }

    private void initView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_loading);
        mSurface = (SurfaceView) findViewById(R.id.surface);
        mVideoFrameLayout = (FrameLayout) findViewById(R.id.flayout_video);
        mControlLayout = (RelativeLayout) findViewById(R.id.rlayout_controll);
        mPlayImageView = (ImageView) findViewById(R.id.iv_play);
        mFullScreenImageView = (ImageView) findViewById(R.id.iv_full_screen);
        mCurrentTimeTextView = (TextView) findViewById(R.id.tv_current_time);
        mTotalTimeTextView = (TextView) findViewById(R.id.tv_total_time);
        mTimeSeekBar = (SeekBar) findViewById(R.id.sb_time);
        // Fixed range that the seek math in onStopTrackingTouch and updateControlLayout both
        // divide by.
        mTimeSeekBar.setMax(SEEKBAR_MAX);
        mTopToolbarLayout = (LinearLayout) findViewById(R.id.llayout_top_toolbar);
        mBottomToolbarLayout = (LinearLayout) findViewById(R.id.llayout_bottom_toolbar);

        // Detail mode shows the top toolbar (back, title, share) and enlarges the bottom bar to
        // 40dp with matching padding on the full-screen button.
        if (mType == TYPE_FOR_DETAIL) {
            mTopToolbarLayout.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomToolbarLayout.getLayoutParams();
            lp.height = ScreenUtil.dip2px(40);
            mBottomToolbarLayout.setLayoutParams(lp);
            mFullScreenImageView.setPadding(ScreenUtil.dip2px(9), ScreenUtil.dip2px(11.5f), ScreenUtil.dip2px(9), ScreenUtil.dip2px(11.5f));
        }

        // Sizes the frame and surface from the initial width; see setWidth for the numbers.
        setWidth(mWidth);
    }

    private void initData() {
        // Built on the thread running init, so updateControlLayout later runs there even though
        // the Timer fires on its own thread.
        mHandler = new MyHandler(this);
        mTimerTask = new MyTimerTask();
        mTimer = new Timer();
    }

    private SurfaceHolder.Callback mSurfaceCallback;

    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.titlebar_right_btn).setOnClickListener(this);
        mSurface.setOnClickListener(this);
        mPlayImageView.setOnClickListener(this);
        mFullScreenImageView.setOnClickListener(this);

        mSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                LogHelper.i(TAG, "surfaceCreated");

                // 创建时先将画面涂成黑色
                try {
                    // lockCanvas may return null or throw, for example once the player already
                    // draws to the surface, so the catch keeps the callback going.
                    Canvas canvas = holder.lockCanvas();
                    canvas.drawColor(Color.BLACK);
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If initAndStart has not created the player yet, it is created here and bound to
                // the new surface; otherwise the existing player is reattached and its video
                // display resumed after surfaceDestroyed paused it.
                if (mPlayer == null) {
                    mPlayer = new IjkMediaPlayer();
                    setVideoListener();
                    mPlayer.setDisplay(holder);
                } else {
                    mPlayer.setDisplay(holder);
                    try {
                        mPlayer.resumeVideoDisplay();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                LogHelper.i(TAG, "surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder arg0) {
                LogHelper.i(TAG, "surfaceDestroyed");
                // Detaches the display before the surface goes away; audio keeps going, since only
                // the video display is paused.
                if (mPlayer != null) {
                    mPlayer.setDisplay(null);
                    if (mPlayer.isPlaying()) {
                        try {
                            mPlayer.pauseVideoDisplay();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        mSurface.getHolder().addCallback(mSurfaceCallback);

        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Starts at -1 so that a touch with no progress change seeks nothing; see
            // onStopTrackingTouch.
            private int mProgress = -1;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mProgress >= 0) {
                    if (mPlayer != null) {
                        // mProgress starts at -1 and is 0 at the far left, so a tap before any
                        // progress change seeks nothing. The long
                        // duration keeps the product from overflowing int: 60000 ms at progress
                        // 250 gives 60000 * 250 / 1000 = 15000 ms.
                        long position = mPlayer.getDuration() * mProgress / SEEKBAR_MAX;
                        try {
                            mPlayer.seekTo(position);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        LogHelper.i(TAG, "seekTo:" + position);
                    }
                }

                // Clearing the flag lets the timer tick move the thumb again; while it is set,
                // updateControlLayout leaves the thumb where the user drags it.
                mSeeking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Set on touch so that updateControlLayout does not move the thumb away from the
                // user's finger.
                mSeeking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean formUser) {
                mProgress = progress;
            }
        });

        mPreparedListener = new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer arg0) {
                LogHelper.i(TAG, "onPrepared");
            }
        };

        mInfoListener = new IMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                LogHelper.i(TAG, "onInfo:" + what);
                // Buffering events toggle the spinner, and code 2000 drives the switch to the
                // playing state; any other code is only logged.
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        mProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        mProgressBar.setVisibility(View.GONE);
                        break;
                    // Playback started: hides the spinner, shows the pause icon, marks PLAYING,
                    // applies any pending seek and starts the refresh timer.
                    case 2000:
                        mProgressBar.setVisibility(View.GONE);
                        mPlayImageView.setBackgroundResource(R.drawable.selector_video_pause_button);
                        mState = STATE_PLAYING;
                        // Applied once and reset to -1, so later events with this code do not jump
                        // back. A call of seekToPosition(30000) before loading ends up seeking to
                        // 30000 ms here.
                        if (mPositionToJump > 0) {
                            mPlayer.seekTo(mPositionToJump);
                            mPositionToJump = -1;
                        }

                        // A TimerTask can be scheduled only once, so mScheduled guards against a
                        // second schedule, and release() nulls both timer and task so that a new
                        // pair is built here.
                        if (!mScheduled) {
                            if (mTimer == null) {
                                mTimer = new Timer();
                            }
                            if (mTimerTask == null) {
                                mTimerTask = new MyTimerTask();
                            }
                            mTimer.schedule(mTimerTask, 100, PERIOD_UPDATE_VIEWS);
                            mScheduled = true;
                        }

                        // Checks the network at the start of playback; without earlier consent the
                        // dialog pauses playback.
                        if (checkIsMobileNet()) {
                            if (mIsContinueOnMobileNet) {
                                showMobileNetToast();
                            } else {
                                showMobileNetDialog();
                            }
                        }

                        break;
                }

                return true;
            }
        };

        mVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
                                           int sarNum, int sarDen) {
                // Zero sizes are skipped, which also keeps the division from running with a zero
                // height. A 1920x1080 video gives 1.777 and refits the surface.
                if (width > 0 && height > 0) {
                    LogHelper.i(TAG, "width:" + width + ";height:" + height);
                    mVideoRatio = (float) width / height;
                    adjustVideoSize();
                }
            }
        };

        mOnErrorListener = new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // The player is released and nulled but the state and timer stay as they are; the
                // next play tap takes the path for the current mState.
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }

                return false;
            }
        };

        mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {
                LogHelper.i(TAG, "onCompletion");
                // Full reset at the end, so the widget returns to UNREADY and the next tap reloads
                // the URL from the start.
                release();
            }
        };
    }

    /**
     * Used by both player creation paths; the listener fields must already be set by initListener.
     */
    private void setVideoListener() {
        mPlayer.setOnPreparedListener(mPreparedListener);
        mPlayer.setOnInfoListener(mInfoListener);
        mPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mPlayer.setOnErrorListener(mOnErrorListener);
        mPlayer.setOnCompletionListener(mOnCompletionListener);
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener;

    private IMediaPlayer.OnInfoListener mInfoListener;

    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;

    private IMediaPlayer.OnErrorListener mOnErrorListener;

    private IMediaPlayer.OnCompletionListener mOnCompletionListener;

    /**
     * 检查当前是否为移动网络
     */
    private boolean checkIsMobileNet() {
        // True only for an available active network of type TYPE_MOBILE; no network or Wi-Fi gives
        // false.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isAvailable()) {
            int type = netInfo.getType();
            if (type == ConnectivityManager.TYPE_MOBILE)
                return true;
        }

        return false;
    }

    private void showMobileNetToast() {
        ToastUtils.showShort(getContext(), "当前使用运营商网络观看");
    }

    private void showMobileNetDialog() {
        // Left button continues watching and right button cancels; cancelling leaves the video
        // paused.
        final DialogNormal dialog = new DialogNormal(getContext(), R.style.NoTitleDialog);
        dialog.setData("", "您正在使用2G/3G/4G网络，继续观看可能产生额外流量费用",
                "继续观看", "取消观看");
        dialog.mLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Resumes only if the video is still paused, sets the static consent flag and then
                // confirms with the toast.
                if (mState == STATE_PAUSE) {
                    startVideo();
                    mIsContinueOnMobileNet = true;
                    showMobileNetToast();
                }
            }
        });
        dialog.mRightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        // Pauses first so that nothing plays while the dialog is open; an exception from pausing
        // or showing is only logged.
        try {
            if (mState == STATE_PLAYING)
                pauseVideo();

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                if (mOnBackPressedListener != null) {
                    mOnBackPressedListener.onBackPressed();
                }
                break;

            case R.id.surface:
                onSurfacePressed();
                break;

            case R.id.titlebar_right_btn:
                if (mOnSharePressedListener != null) {
                    mOnSharePressedListener.onSharePressed();
                }
                break;

            case R.id.iv_play:
                onPlayPressed();
                break;
            case R.id.iv_full_screen:
                onFullScreenPressed();
                break;
            default:
                break;
        }
    }

    /**
     * 点击视频画面，切换播放控制器层的显示
     */
    private void onSurfacePressed() {
        // Hidden uses INVISIBLE, so isShown is false and the next tap shows the controller again.
        if (mControlLayout.isShown()) {
            hideControlLayout();
        } else {
            showControlLayout();
        }
    }

    /**
     * 点击播放按钮
     */
    private void onPlayPressed() {
        LogHelper.i(TAG, "STATE --> " + mState);

        // UNREADY loads the URL, READY and STOP call start(), PLAYING pauses, and PAUSE resumes
        // subject to the mobile-network check.
        switch (mState) {
            case STATE_UNREADY:
                initAndStart();
                break;

            case STATE_READY:
                startVideo();
                break;

            case STATE_PLAYING:
                pauseVideo();
                break;

            case STATE_PAUSE:
                // Without earlier consent the dialog is shown and the break skips startVideo; the
                // dialog's continue button resumes playback instead.
                if (checkIsMobileNet()) {
                    if (mIsContinueOnMobileNet) {
                        showMobileNetToast();
                    } else {
                        showMobileNetDialog();
                        break;
                    }
                }
                startVideo();
                break;

            case STATE_STOP:
                startVideo();
                break;

            default:
                break;
        }
    }

    /**
     * 点击全屏播放
     */
    private void onFullScreenPressed() {
        // Only notifies the host; the host must switch screens and then call setMode and setWidth
        // so that the layout matches.
        if (mOnFullScreenListener != null) {
            if (mMode == MODE_NORMAL) {
                mOnFullScreenListener.onEnterFullScreen();
            } else if (mMode == MODE_FULL_SCREEN) {
                mOnFullScreenListener.onExitFullScreen();
            }
        }
    }

    /**
     * 初始化并开始播放
     */
    public void initAndStart() {
        // Covers the case where the surface has not been created yet; surfaceCreated then
        // reattaches this player instead of making a new one.
        if (mPlayer == null) {
            mPlayer = new IjkMediaPlayer();
            setVideoListener();
            mPlayer.setDisplay(mSurface.getHolder());
        }

        hideControlLayout();
        mProgressBar.setVisibility(VISIBLE);

        // Nothing here calls start(); the state becomes PLAYING only in the info branch for code
        // 2000. Bad URL, permission or I/O failures end in onLoadFailed and return before the wake
        // lock is taken.
        try {
            mPlayer.setDataSource(mVideoUrl);
            try {
                mPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            onLoadFailed(e);
            return;
        } catch (SecurityException e) {
            onLoadFailed(e);
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            onLoadFailed(e);
            return;
        }
        // Reached on success and also after an IllegalStateException, which is only logged.
        mWakeLock.acquire();
        LogHelper.i(TAG, "initAndStart");
    }

    /**
     * Tears everything down through release(), then restores the controller so that the user can
     * tap play to try again.
     */
    private void onLoadFailed(Exception e) {
        e.printStackTrace();
        release();
        mProgressBar.setVisibility(View.GONE);
        showControlLayout();
        ToastUtils.showShort(getContext(), "视频加载失败");
    }

    /**
     * Replaces the stored URL before loading; use this to point the widget at another video.
     */
    public void initAndStart(String videoUrl) {
        mVideoUrl = videoUrl;
        initAndStart();
    }

    /**
     * 直接开始播放
     */
    public void startVideo() {
        // Does nothing while the player is null, for example after release() or an error, and
        // leaves the state unchanged then.
        if (mPlayer != null) {
            mPlayImageView.setBackgroundResource(R.drawable.selector_video_pause_button);

            try {
                mPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // The state becomes PLAYING even if start() threw, since that exception is only caught
            // and logged.
            mWakeLock.acquire();
            mState = STATE_PLAYING;
        }
    }

    /**
     * 暂停播放
     */
    public void pauseVideo() {
        if (mPlayer != null) {
            mPlayImageView.setBackgroundResource(R.drawable.selector_video_play_button);

            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mWakeLock.release();
            mState = STATE_PAUSE;
        }
    }

    /**
     * 停止播放
     */
    public void stopVideo() {
        // Pauses rather than stops the player. It marks the state READY, so the next play tap calls
        // start() and resumes from the current position.
        if (mPlayer != null) {
            mPlayImageView.setBackgroundResource(R.drawable.selector_video_play_button);
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mWakeLock.release();
            mState = STATE_READY;
        }
    }

    /**
     * Runs on the Timer thread and only posts a message, so that views are touched on the
     * Handler's thread.
     */
    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            Message message = mHandler.obtainMessage();
            message.what = MESSAGE_UPDATE_LAYOUT;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a discarded widget alive;
     * messages that arrive after collection are dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<VideoPlayerForList> mWidgetReference;

        public MyHandler(VideoPlayerForList widget) {
            mWidgetReference = new WeakReference<VideoPlayerForList>(widget);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerForList widget = mWidgetReference.get();
            switch (msg.what) {
                case MESSAGE_UPDATE_LAYOUT:
                    if (widget != null)
                        widget.updateControlLayout();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Timer定时任务，更新控制器UI
     */
    private void updateControlLayout() {
        // Runs every 500 ms while the timer is scheduled and does nothing without a player.
        if (mPlayer != null) {
            long currentTime = mPlayer.getCurrentPosition();
            long totalTime = mPlayer.getDuration();
            // Position as per-mille plus one: at 15000 of 60000 ms, 15000 / 60000 * 1000 = 250,
            // giving 251.
            int progress = (int) (currentTime / (float) totalTime * SEEKBAR_MAX) + 1;
            mCurrentTimeTextView.setText(formatLongToTimeString(currentTime));
            mTotalTimeTextView.setText(formatLongToTimeString(totalTime));
            if (!mSeeking) {
                mTimeSeekBar.setProgress(progress);
            }

            // While not playing the controller stays visible; while playing it hides after
            // DURATION_CONTROLLER_SHOW of being shown.
            if (mState != STATE_PLAYING) {
                showControlLayout();
            } else if (mControlLayout.isShown()) {
                mControllerShowDuration += PERIOD_UPDATE_VIEWS;
                if (mControllerShowDuration >= DURATION_CONTROLLER_SHOW) {
                    hideControlLayout();
                }
            }
        }
    }

    /**
     * 显示控制器层
     */
    public void showControlLayout() {
        mControlLayout.setVisibility(VISIBLE);
        // Resetting the counter gives the controller a full 5 seconds each time it is shown.
        mControllerShowDuration = 0;
    }

    /**
     * 隐藏控制器层
     */
    public void hideControlLayout() {
        // INVISIBLE keeps its space in the layout, so the surface size does not change when the
        // controller hides.
        mControlLayout.setVisibility(INVISIBLE);
    }

    /**
     * 释放播放器资源
     */
    public void release() {
        // Stop may throw in some player states, but release and nulling still run so a new player
        // is built next time.
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mPlayer.release();
            mPlayer = null;
        }
        // Both are nulled because a cancelled Timer or TimerTask cannot be scheduled again; the
        // info branch for code 2000 makes new ones.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        // Resets the UI to 00:00 with the play icon and drops the wake lock; any exception here is
        // only logged.
        try {
            mScheduled = false;
            mCurrentTimeTextView.setText(formatLongToTimeString(0));
            mTotalTimeTextView.setText(formatLongToTimeString(0));
            mPlayImageView.setBackgroundResource(R.drawable.selector_video_play_button);
            mTimeSeekBar.setProgress(0);
            mWakeLock.release();
            mState = STATE_UNREADY;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断视频是否正在播放
     *
     * @return boolean
     */
    public boolean isPlaying() {
        return (mPlayer != null && mPlayer.isPlaying());
    }

    /**
     * 获取当前播放时间（毫秒）
     *
     * @return 时间（毫秒）若返回-1，则可能是播放器没有初始化
     */
    public long getCurrentPositon() {
        // -1 means there is no player, before loading or after release() or an error.
        return mPlayer == null ? -1 : mPlayer.getCurrentPosition();
    }

    /**
     * 跳转到某一时间点开始播放
     */
    public void seekToPosition(long position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // Seeks directly only when loading has begun and a player exists.
        if (mState != STATE_UNREADY && mPlayer != null) {
            mPlayer.seekTo(position);
        } else {
            // 播放器尚未创建或者尚未开始播放时不能seek，需要保存起来稍后处理
            mPositionToJump = position;
            // Stores the target and starts loading; the info branch for code 2000 seeks there once
            // playback begins, but only for a value above 0.
            initAndStart();
        }
    }

    /**
     * 视频播放地址
     *
     * @return url
     */
    public String getVideoUrl() {
        return mVideoUrl;
    }

    /***************************
     * Public(供Activity调用)
     ********************************/

    public void setMode(int mode) {
        // Only stores the mode; call setWidth afterwards to resize for it.
        this.mMode = mode;
    }

    public int getMode() {
        return this.mMode;
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.titlebar_title)).setText(title);
    }

    public void setWidth(int width) {
        this.mWidth = width;

        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) mVideoFrameLayout
                .getLayoutParams();

        // Normal mode forces 16:9: a width of 1080 gives a height of (int)(1080 / 1.777) = 607.
        // Full screen swaps the screen dimensions into a landscape container.
        if (mMode == MODE_NORMAL) {
            mAspectRatio = RATIO_DEFAULT;
            containerLayoutParams.width = mWidth;
            containerLayoutParams.height = (int) (mWidth / mAspectRatio);
        } else {// mMode == MODE_FULL_SCREEN
            // Screen height over screen width, for example 1920 / 1080 = 1.777, matching the
            // landscape container set below.
            mAspectRatio = (float) ScreenUtil.screenHeight / (ScreenUtil.screenWidth * 1.0f);// 这个比率一般是大于1的
            containerLayoutParams.width = ScreenUtil.screenHeight;
            containerLayoutParams.height = ScreenUtil.screenWidth;
        }
        mVideoFrameLayout.setLayoutParams(containerLayoutParams);

        adjustVideoSize();
    }

    /**
     * 根据当前容器大小和视频宽高比调整视频显示的宽高
     */
    private void adjustVideoSize() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
        // Wider videos fill the width and shrink the height; narrower ones fill the container
        // height and shrink the width. With a width of 1080 and a 16:9 container, a 4:3 video gets
        // 607 x 810 and a 2.35 video gets 1080 x 459.
        if (mVideoRatio >= mAspectRatio) {
            lp.width = mWidth;
            lp.height = (int) (mWidth / mVideoRatio);
        } else {
            lp.height = (int) (mWidth / mAspectRatio);
            lp.width = (int) (mWidth / mAspectRatio * mVideoRatio);
        }
        mSurface.setLayoutParams(lp);
    }

    private String formatLongToTimeString(long time) {
        // Milliseconds to whole seconds, then minutes and hours: 3725000 ms gives 3725 s, then 62
        // min 5 s, then "01:02:05"; 65000 ms gives "01:05".
        int time_second = (int) (time / 1000);
        int hour = 0;
        int minute = 0;
        int second = time_second;

        if (second >= 60) {
            minute = second / 60;
            second = second % 60;
        }

        if (minute >= 60) {
            hour = minute / 60;
            minute = minute % 60;
        }

        // 还原成字符串显示
        String timeString = "";
        if (hour > 0) {
            timeString = getTwoLength(hour) + ":" + getTwoLength(minute) + ":" + getTwoLength(second);
        } else {
            // 不满一小时则以00:00格式显示
            timeString = getTwoLength(minute) + ":" + getTwoLength(second);
        }

        return timeString;
    }

    private String getTwoLength(int data) {
        // Pads only single digits: 5 gives "05", while 123 stays "123".
        return data < 10 ? "0" + data : "" + data;
    }

    /**
     * Implemented by the host to perform the switch into or out of full screen, which the widget
     * only requests.
     */
    public interface OnFullScreenListener {

        void onEnterFullScreen();

        void onExitFullScreen();
    }

    public void setOnFullScreenListener(OnFullScreenListener onFullScreenListener) {
        this.mOnFullScreenListener = onFullScreenListener;
    }

    public interface OnBackPressedListener {

        void onBackPressed();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.mOnBackPressedListener = onBackPressedListener;
    }

    public interface OnSharePressedListener {

        void onSharePressed();
    }

    public void setOnSharePressedListener(OnSharePressedListener onSharePressedListener) {
        this.mOnSharePressedListener = onSharePressedListener;
    }

    @Override
    public void onNetChange(int type) {
        // Reacts only to a switch to mobile data during playback; paused or stopped players wait
        // for the check in onPlayPressed or the info branch.
        if (type == ConnectivityManager.TYPE_MOBILE && mState == STATE_PLAYING) {
            if (mIsContinueOnMobileNet) {
                showMobileNetToast();
            } else {
                showMobileNetDialog();
            }
        }
    }
}
