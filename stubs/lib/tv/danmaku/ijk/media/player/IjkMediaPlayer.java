/*
 * Stand-in for ijkplayer's IjkMediaPlayer, written from this app's calls. It decodes and draws
 * nothing: prepareAsync reports onPrepared on the main thread, starts playing by itself as the
 * player does and reports info 2000 (the code this app's player sends when playback starts). A
 * clock then gives getCurrentPosition over a nominal DURATION_MS; pause, seekTo and stop act on
 * that clock, and a Handler reports onCompletion when it reaches the end. No video size is ever
 * reported and no error ever occurs.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {

    /** Length every data source is given, since nothing is decoded. */
    private static final long DURATION_MS = 30000;
    private static final int MEDIA_INFO_PLAYBACK_STARTED = 2000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mDataSource;
    private boolean mPrepared;
    private boolean mReleased;
    /** Position when the clock last stopped or was set. */
    private long mPositionMs;
    /** Uptime at which the clock last started, or -1 while not playing. */
    private long mStartedAt = -1;

    private OnPreparedListener mOnPreparedListener;
    private OnInfoListener mOnInfoListener;
    private OnCompletionListener mOnCompletionListener;

    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            synchronized (IjkMediaPlayer.this) {
                mPositionMs = DURATION_MS;
                mStartedAt = -1;
            }
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
        }
    };

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setDataSource(String path) throws IOException {
        if (path == null) throw new IllegalArgumentException("no data source");
        if (mReleased) throw new IllegalStateException("released");
        mDataSource = path;
    }

    public void prepareAsync() {
        if (mDataSource == null || mReleased) throw new IllegalStateException("no data source");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReleased) return;
                mPrepared = true;
                if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                start();
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_PLAYBACK_STARTED, 0);
                }
            }
        });
    }

    public synchronized void start() {
        if (!mPrepared) throw new IllegalStateException("not prepared");
        if (mStartedAt >= 0) return;
        if (mPositionMs >= DURATION_MS) mPositionMs = 0;
        mStartedAt = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mCompletion);
        mHandler.postDelayed(mCompletion, DURATION_MS - mPositionMs);
    }

    public synchronized void pause() {
        if (!mPrepared) throw new IllegalStateException("not prepared");
        mPositionMs = getCurrentPosition();
        mStartedAt = -1;
        mHandler.removeCallbacks(mCompletion);
    }

    public synchronized void stop() {
        mHandler.removeCallbacks(mCompletion);
        mStartedAt = -1;
        mPositionMs = 0;
        mPrepared = false;
    }

    public synchronized void release() {
        stop();
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
        mOnPreparedListener = null;
        mOnInfoListener = null;
        mOnCompletionListener = null;
    }

    public synchronized void seekTo(long msec) {
        if (!mPrepared) throw new IllegalStateException("not prepared");
        boolean playing = mStartedAt >= 0;
        mStartedAt = -1;
        mPositionMs = Math.max(0, Math.min(msec, DURATION_MS));
        mHandler.removeCallbacks(mCompletion);
        if (playing) start();
    }

    public synchronized long getDuration() {
        return mPrepared ? DURATION_MS : 0;
    }

    public synchronized long getCurrentPosition() {
        if (mStartedAt < 0) return mPositionMs;
        return Math.min(DURATION_MS, mPositionMs + SystemClock.uptimeMillis() - mStartedAt);
    }

    public synchronized boolean isPlaying() {
        return mStartedAt >= 0;
    }

    /** Nothing is drawn, so there is no display to pause or resume. */
    public void pauseVideoDisplay() {
    }

    public void resumeVideoDisplay() {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }
}
