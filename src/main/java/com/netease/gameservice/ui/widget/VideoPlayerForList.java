/*
 * Embeds a video player widget for list rows. It inflates a layout holding a SurfaceView, a
 * loading spinner and a control bar, and drives an IjkMediaPlayer through a small state machine
 * kept in mState. A play press walks that machine: from unready it sets the data source and
 * prepares asynchronously, and an info event with code 2000 marks playback as playing, applies any
 * pending seek and starts a Timer. The Timer posts to a weakly referencing Handler every 500 ms,
 * which refreshes the time labels and seek bar and auto-hides the controls. init must run before
 * the playback and UI methods, since it creates the views, wake lock, handler and timer they use,
 * and full-screen switching is handed to a listener.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameservice.util.LogHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerForList extends RelativeLayout implements View.OnClickListener {

    private final String TAG = VideoPlayerForList.class.getSimpleName();

    public static final int MODE_NORMAL = 0;
    public static final int MODE_FULL_SCREEN = 1;

    /**
     * Width-to-height ratio of the player frame; a width of 1080 gives a frame height of
     * (int)(1080 / 1.777...) = 607.
     */
    private final float RATIO_DEFAULT = 16f / 9;
    /**
     * Playback states held in mState; onPlayPressed sends UNREADY to initAndStart, PLAYING to
     * pauseVideo, and READY, PAUSE and STOP all to startVideo.
     */
    private final int STATE_UNREADY = 0;
    private final int STATE_READY = 1;
    private final int STATE_PLAYING = 2;
    private final int STATE_PAUSE = 3;
    private final int STATE_STOP = 4;
    /**
     * Seek bar resolution: progress runs 0..1000, so each step is one thousandth of the duration.
     */
    private final int SEEKBAR_MAX = 1000;
    /**
     * Controls auto-hide after being visible this many milliseconds, counted in 500 ms timer
     * ticks, so after ten ticks.
     */
    private final int DURATION_CONTROLLER_SHOW = 5000;
    private final int PERIOD_UPDATE_VIEWS = 500;

    /**
     * The only message kind MyHandler reacts to; each Timer tick sends one.
     */
    private final static int MESSAGE_UPDATE_LAYOUT = 0;

    private int mMode = MODE_NORMAL;
    private int mState = STATE_UNREADY;
    private float mVideoRatio = RATIO_DEFAULT;
    /**
     * True while mTimerTask is scheduled on mTimer; it stops the info handler from scheduling the
     * same task twice, which Timer rejects with IllegalStateException.
     */
    private boolean mScheduled = false;
    /**
     * True between touch start and release on the seek bar, so timer updates don't move the thumb
     * under the finger.
     */
    private boolean mSeeking = false;
    /**
     * Milliseconds the controls have been visible; reset only by showControlLayout and advanced by
     * updateControlLayout.
     */
    private int mControllerShowDuration = 0;

    /**
     * Position in ms to seek to once playback starts; -1 means none, and the info handler applies
     * only values above zero.
     */
    private long mPositionToJump = -1;

    /**
     * Frame width in pixels passed to init; the frame height is derived from it.
     */
    private int mWidth;
    private String mVideoUrl;

    private ProgressBar mProgressBar;
    private SurfaceView mSurface;
    private SurfaceHolder.Callback mSurfaceCallback;
    private FrameLayout mVideoFrameLayout;
    private RelativeLayout mControlLayout;
    private ImageView mPlayImageView;
    private ImageView mFullScreenImageView;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;
    private SeekBar mTimeSeekBar;

    private IjkMediaPlayer mPlayer;
    private Timer mTimer;
    private MyTimerTask mTimerTask;
    /**
     * Created in initData on the thread that calls init, so view updates run on that thread's
     * Looper while the Timer ticks on its own thread.
     */
    private MyHandler mHandler;
    private PowerManager.WakeLock mWakeLock;

    private OnFullScreenListener mOnFullScreenListener;

    private IMediaPlayer.OnPreparedListener mPreparedListener;
    private IMediaPlayer.OnInfoListener mInfoListener;
    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;

    public VideoPlayerForList(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_video_player, this);
    }

    public VideoPlayerForList(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_video_player, this);
    }

    /**
     * Convenience constructor that also calls init; the other two constructors only inflate the
     * layout, so their callers must call init before use.
     */
    public VideoPlayerForList(Context context, String videoUrl,
                              int width) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_video_player, this);
        init(videoUrl, width);
    }

    /**
     * 初始化，填写视频文件地址以及视频播放器宽度
     *
     * @param videoUrl 视频文件地址
     * @param width    视频播放器宽度
     */
    public void init(String videoUrl, int width) {
        mVideoUrl = videoUrl;
        mWidth = width;
        // Bright-screen wake lock, acquired while loading or playing so the display stays on.
        mWakeLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Video");
        // Not reference counted: the repeated acquire calls from initAndStart and startVideo are
        // undone by a single release in pauseVideo, stopVideo or release.
        mWakeLock.setReferenceCounted(false);
        // Order matters: initData sizes mVideoFrameLayout and initListener attaches to views, both
        // of which initView must have looked up first.
        initView();
        initData();
        initListener();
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
        mTimeSeekBar.setMax(SEEKBAR_MAX);
    }

    private void initData() {
        // The timer and task are created here but not scheduled; scheduling waits for the playing
        // info event.
        mHandler = new MyHandler(this);
        mTimerTask = new MyTimerTask();
        mTimer = new Timer();
        RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) mVideoFrameLayout.getLayoutParams();
        ll.width = mWidth;
        // The frame height follows the default ratio whatever the video is; the surface inside it
        // is resized later in onVideoSizeChanged.
        ll.height = (int) (mWidth / RATIO_DEFAULT);
        mVideoFrameLayout.setLayoutParams(ll);
    }

    private void initListener() {
        // 点击事件
        mSurface.setOnClickListener(this);
        mPlayImageView.setOnClickListener(this);
        mFullScreenImageView.setOnClickListener(this);
        mSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                LogHelper.i(TAG, "surfaceCreated");
                try {
                    // Paints the new surface black so no stale frame shows; a failure to lock the
                    // canvas is ignored.
                    Canvas canvas = holder.lockCanvas();
                    canvas.drawColor(Color.BLACK);
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                }
                // The player is created here or in initAndStart, whichever runs first; the other
                // then only attaches the display.
                if (mPlayer == null) {
                    // 如果播放器还没有初始化过，则进行初始化
                    mPlayer = new IjkMediaPlayer();
                    setVideoListener();
                    mPlayer.setDisplay(holder);
                } else {
                    // 如果已经初始化过，则恢复视频显示即可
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
                LogHelper.i(TAG, "surfaceCreated");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogHelper.i(TAG, "surfaceDestroyed");
                if (mPlayer != null) {
                    // Detaches the display before the surface goes away; the player itself is kept
                    // so a later surfaceCreated can reattach it, and video display is paused only
                    // when currently playing.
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
        // seekbar
        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress seen, starting at -1 so a release before any change seeks nowhere;
            // since fromUser is not checked, timer-driven updates are recorded too.
            private int mProgress = -1;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mProgress >= 0) {
                    if (mPlayer != null) {
                        // Converts seek bar progress back to milliseconds in long arithmetic. For
                        // example, progress 250 of a 120000 ms video seeks to 30000, and a release
                        // at progress 0 seeks to the start.
                        long seekTime = mPlayer.getDuration() * mProgress / SEEKBAR_MAX;
                        try {
                            mPlayer.seekTo(seekTime);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        LogHelper.i(TAG, "seekTo:" + seekTime);
                    }
                }
                // Cleared even when no seek was made, so timer updates resume moving the thumb.
                mSeeking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mProgress = progress;
            }
        });
        // media player
        mPreparedListener = new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                LogHelper.i(TAG, "onPrepared");
            }
        };
        mInfoListener = new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int i1) {
                LogHelper.i(TAG, "onInfo:" + what);
                // Buffering start and end only toggle the spinner; info code 2000 is the only case
                // that changes state.
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START: {
                        mProgressBar.setVisibility(VISIBLE);
                        break;
                    }
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END: {
                        mProgressBar.setVisibility(GONE);
                        break;
                    }
                    case 2000: {
                        mProgressBar.setVisibility(GONE);
                        mPlayImageView.setBackgroundResource(R.drawable.selector_video_pause_button);
                        mState = STATE_PLAYING;
                        // 重新开始播放，检查是否需要跳转到指定时间点
                        if (mPositionToJump > 0) {
                            // Example: seekToPosition(45000) before playing stores 45000; it is
                            // sought here once and reset to -1 so later events don't jump again.
                            mPlayer.seekTo(mPositionToJump);
                            mPositionToJump = -1;
                        }
                        // timer处理，计时器没有开启的话才初始化
                        if (!mScheduled) {
                            // release nulls both the timer and its task, and a cancelled Timer or
                            // TimerTask cannot be scheduled again, so fresh ones are made after a
                            // release.
                            if (mTimer == null) {
                                mTimer = new Timer();
                            }
                            if (mTimerTask == null) {
                                mTimerTask = new MyTimerTask();
                            }
                            mTimer.schedule(mTimerTask, 100, PERIOD_UPDATE_VIEWS);
                            mScheduled = true;
                        }
                        break;
                    }
                }
                // Returns true for every info code, including ones not handled.
                return true;
            }
        };
        mVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int i2, int i3) {
                // Zero sizes are skipped, which also avoids dividing by a zero height.
                if (width > 0 && height > 0) {
                    LogHelper.i(TAG, "width:" + width + ";height:" + height);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
                    // Example: a 1280x720 video gives 1.777..., equal to the default, so it takes
                    // the width branch and fills the frame width; a 720x1280 video gives 0.5625,
                    // so in a 607 px high frame the surface becomes 607 high and (int)(607 *
                    // 0.5625) = 341 wide.
                    mVideoRatio = (float) width / height;
                    if (mVideoRatio >= RATIO_DEFAULT) {
                        // 更加宽
                        lp.width = mVideoFrameLayout.getMeasuredWidth();
                        lp.height = (int) (mVideoFrameLayout.getMeasuredWidth() / mVideoRatio);
                    } else {
                        // 更加长
                        lp.height = mVideoFrameLayout.getMeasuredHeight();
                        lp.width = (int) (mVideoFrameLayout.getMeasuredHeight() * mVideoRatio);
                    }
                    mSurface.setLayoutParams(lp);
                }
            }
        };
        mOnErrorListener = new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i2) {
                // Releases and clears the player so the null checks elsewhere see no player and
                // the next surfaceCreated or initAndStart builds a new one.
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
                return false;
            }
        };
        mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                LogHelper.i(TAG, "onCompletion");
                // Full reset to UNREADY, so the next play press reloads the source through
                // initAndStart.
                release();
            }
        };
    }

    /**
     * Must run right after each new IjkMediaPlayer is created, since a fresh instance has none of
     * these callbacks set.
     */
    private void setVideoListener() {
        mPlayer.setOnPreparedListener(mPreparedListener);
        mPlayer.setOnInfoListener(mInfoListener);
        mPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mPlayer.setOnErrorListener(mOnErrorListener);
        mPlayer.setOnCompletionListener(mOnCompletionListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.surface:
                onSurfacePressed();
                break;
            case R.id.iv_play:
                onPlayPressed();
                break;
            case R.id.iv_full_screen:
                onFullScreenPressed();
                break;
        }
    }

    private void onSurfacePressed() {
        // Toggles the controls; showing them restarts the auto-hide countdown.
        if (mControlLayout.isShown()) {
            hideControlLayout();
        } else {
            showControlLayout();
        }
    }

    private void onPlayPressed() {
        LogHelper.i(TAG, "STATE --> " + mState);
        switch (mState) {
            case STATE_UNREADY: {
                initAndStart();
                break;
            }
            case STATE_READY: {
                startVideo();
                break;
            }
            case STATE_PLAYING: {
                pauseVideo();
                break;
            }
            case STATE_PAUSE: {
                startVideo();
                break;
            }
            case STATE_STOP: {
                startVideo();
                break;
            }
        }
    }

    private void onFullScreenPressed() {
        // Only notifies the listener; mMode changes solely through setMode, so the host must call
        // setMode after switching or the next press fires the same callback again.
        if (mOnFullScreenListener != null) {
            if (mMode == MODE_NORMAL) {
                mOnFullScreenListener.onEnterFullScreen();
            } else if (mMode == MODE_FULL_SCREEN) {
                mOnFullScreenListener.onExitFullScreen();
            }
        }
    }

    public void initAndStart() {
        // Reuses a player already created by surfaceCreated.
        if (mPlayer == null) {
            mPlayer = new IjkMediaPlayer();
            setVideoListener();
            mPlayer.setDisplay(mSurface.getHolder());
        }
        hideControlLayout();
        mProgressBar.setVisibility(VISIBLE);
        try {
            // Any exception from setDataSource resets the widget through onDataSourceFailed and
            // returns before the wake lock is taken; an IllegalStateException from prepareAsync is
            // only logged and the method goes on.
            mPlayer.setDataSource(mVideoUrl);
            try {
                // 异步准备
                mPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onDataSourceFailed();
            return;
        } catch (SecurityException e) {
            e.printStackTrace();
            onDataSourceFailed();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onDataSourceFailed();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            onDataSourceFailed();
            return;
        }
        mWakeLock.acquire();
    }

    private void onDataSourceFailed() {
        mProgressBar.setVisibility(GONE);
        // release resets the labels, seek bar, timer and state; showing the controls then lets the
        // user press play to retry, which goes through initAndStart again because the state is
        // UNREADY.
        release();
        showControlLayout();
    }

    public void startVideo() {
        if (mPlayer != null) {
            // Reached from READY, PAUSE and STOP; does nothing without a player.
            mPlayImageView.setBackgroundResource(R.drawable.selector_video_pause_button);
            try {
                mPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mWakeLock.acquire();
            mState = STATE_PLAYING;
        }
    }

    public void pauseVideo() {
        if (mPlayer != null) {
            mPlayImageView.setBackgroundResource(R.drawable.selector_video_play_button);
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mWakeLock.release();
            // PAUSE differs from the READY set by stopVideo only in the state value; both resume
            // through startVideo.
            mState = STATE_PAUSE;
        }
    }

    /**
     * Pauses the player and resets the button, the wake lock and the state to READY, so the next
     * play press calls start() and resumes from the current position.
     */
    public void stopVideo() {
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
     * 更新控件进度条等，以及控件显示-隐藏相关功能的处理
     */
    private void updateControlLayout() {
        if (mPlayer != null) {
            long currentTime = mPlayer.getCurrentPosition();
            long totalTime = mPlayer.getDuration();
            // Example: at 30000 of 120000 ms, 30000 / 120000f * 1000 = 250, plus 1 gives 251; the
            // float division keeps fractions that long division would drop.
            int progress = (int) (currentTime / (float) totalTime * SEEKBAR_MAX) + 1;
            mCurrentTimeTextView.setText(formatLongToTimeString(currentTime));
            mTotalTimeTextView.setText(formatLongToTimeString(totalTime));
            if (!mSeeking) {// 手指未触碰进度条时更新进度，避免UI界面闪烁
                mTimeSeekBar.setProgress(progress);
            }
            // 控制器自动隐藏
            if (mControlLayout.isShown()) {
                // Each tick adds 500 ms, so controls shown with the counter at 0 hide on the tenth
                // tick, when it reaches 5000; ticks only count while a player exists.
                mControllerShowDuration += PERIOD_UPDATE_VIEWS;
                if (mControllerShowDuration >= DURATION_CONTROLLER_SHOW) {
                    hideControlLayout();
                }

            }
        }
    }
    private void showControlLayout() {
        mControlLayout.setVisibility(VISIBLE);
        mControllerShowDuration = 0;
    }
    private void hideControlLayout() {
        // INVISIBLE keeps the layout's space, and the counter is not reset here, only in
        // showControlLayout.
        mControlLayout.setVisibility(INVISIBLE);
    }
    public void release() {
        if (mPlayer != null) {
            try {
                // A stop in the wrong state is only logged, so the native release below still
                // runs.
                mPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mPlayer.release();
            mPlayer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        // Cleared so the next playing info event schedules the freshly created timer.
        mScheduled = false;
        mCurrentTimeTextView.setText(formatLongToTimeString(0));
        mTotalTimeTextView.setText(formatLongToTimeString(0));
        mPlayImageView.setBackgroundResource(R.drawable.selector_video_play_button);
        mTimeSeekBar.setProgress(0);
        mWakeLock.release();
        mState = STATE_UNREADY;
    }

    public boolean isPlaying() {
        // Returns false when there is no player.
        return mPlayer == null ? false : mPlayer.isPlaying();
    }

    public long getCurrentPositon() {
        // Returns -1 when there is no player, so callers can tell that apart from position 0.
        return mPlayer == null ? -1 : mPlayer.getCurrentPosition();
    }

    /**
     * 从特定的时间点继续播放视频
     *
     * @param position 积累播放时间
     */
    public void seekToPosition(long position) {
        // Negative positions are ignored. While UNREADY the position is stored and the source
        // loaded; once started it seeks at once. A position of 0 while UNREADY is stored but not
        // applied, since the info handler only jumps above zero, and playback starts from the
        // beginning anyway.
        if (position >= 0) {
            // 当video还没有start过的时候，不能跳转时间
            if (mState == STATE_UNREADY || mPlayer == null) {
                mPositionToJump = position;
                initAndStart();
            } else {
                mPlayer.seekTo(position);
            }
        }
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setMode(int mode) {
        // Read only by onFullScreenPressed to pick which listener callback to fire; expected
        // values are MODE_NORMAL or MODE_FULL_SCREEN.
        mMode = mode;
    }

    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread, so it only posts a message and leaves the view work to
            // MyHandler.
            Message message = mHandler.obtainMessage();
            message.what = MESSAGE_UPDATE_LAYOUT;
            mHandler.sendMessage(message);
        }

    }

    private static class MyHandler extends Handler {

        /**
         * The weak reference keeps queued messages from holding the widget reachable; a cleared
         * reference turns the update into a no-op.
         */
        private WeakReference<VideoPlayerForList> mWidgetReference;

        public MyHandler(VideoPlayerForList widget) {
            mWidgetReference = new WeakReference<VideoPlayerForList>(widget);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_LAYOUT: {
                    VideoPlayerForList widget = mWidgetReference.get();
                    if (widget != null) {
                        widget.updateControlLayout();
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }

    }

    /**
     * 格式化为时间文字，如02:31
     */
    private String formatLongToTimeString(long time) {
        // Example: 3725000 ms is 3725 s, split into 62 minutes and 5 seconds, then into 1 hour and
        // 2 minutes, giving 01:02:05; 151000 ms gives 02:31. Milliseconds below a second are
        // dropped.
        int second = (int) (time / 1000);
        int minute = 0;
        int hour = 0;
        if (second >= 60) {
            minute = second / 60;
            second = second % 60;
        }
        if (minute >= 60) {
            hour = minute / 60;
            minute = minute % 60;
        }
        String timeString;
        if (hour > 0) {
            timeString = getTwoLength(hour) + ":" + getTwoLength(minute) + ":" + getTwoLength(second);
        } else {
            timeString = getTwoLength(minute) + ":" + getTwoLength(second);
        }
        return timeString;
    }

    private String getTwoLength(int data) {
        // Pads single digits with a leading zero; values of 100 or more, such as large hour
        // counts, are shown in full.
        return data < 10 ? "0" + data : "" + data;
    }

    /**
     * Implemented by the host to switch layouts; the widget does not change its own size or mode
     * when these fire.
     */
    public interface OnFullScreenListener {

        public void onEnterFullScreen();

        public void onExitFullScreen();

    }

    public void setOnFullScreenListener(OnFullScreenListener onFullScreenListener) {
        // A null listener makes the full-screen button do nothing.
        mOnFullScreenListener = onFullScreenListener;
    }

}
