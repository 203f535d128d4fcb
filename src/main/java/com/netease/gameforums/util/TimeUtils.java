package com.netease.gameforums.util;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间相关
 */
public class TimeUtils {

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getStringDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return format.format(new Date());
    }

    /**
     * Polls checkIfDone on the main thread every intervalMs from construction; once it returns
     * true, onDone runs once. After timeoutMs without success, polling stops and onDone never runs.
     */
    public abstract static class WaitTill {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final int mIntervalMs;
        private final long mDeadline;

        public WaitTill(int intervalMs, int timeoutMs) {
            mIntervalMs = intervalMs;
            mDeadline = System.currentTimeMillis() + timeoutMs;
            mHandler.post(mCheck);
        }

        private final Runnable mCheck = new Runnable() {
            @Override
            public void run() {
                if (checkIfDone()) {
                    onDone();
                } else if (System.currentTimeMillis() < mDeadline) {
                    mHandler.postDelayed(this, mIntervalMs);
                }
            }
        };

        public abstract boolean checkIfDone();

        public abstract void onDone();
    }
}
