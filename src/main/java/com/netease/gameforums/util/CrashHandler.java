/*
 * Installs itself as the process-wide handler for uncaught exceptions. For each crash it writes
 * the time, the thread name and the stack trace to a new file in the crash folder, then passes the
 * exception to whichever handler was installed before it. init must run before any crash, because
 * it sets mContext.
 */
package com.netease.gameforums.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 程序异常记录：未捕获的异常写入 FileUtils.getCrashLogDir，然后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler sInstance = null;
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // Guards against a repeated init. Without it the handler would store itself as the
        // previous one and call itself endlessly.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // The file name holds the time in milliseconds, so each crash gets its own log.
            File file = new File(FileUtils.getCrashLogDir(mContext), "crash_" + System.currentTimeMillis() + ".log");
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            writer.println(TimeUtils.getStringDate() + " " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            LogHelper.e(TAG, e.toString());
        }
        // Null when no handler was installed before init; then the crash is only recorded.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
