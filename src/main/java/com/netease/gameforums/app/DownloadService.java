/*
 * Downloads an APK on a background thread per request into the download directory, with progress
 * shown in a notification that turns into an install prompt when done. downloadApk is the entry
 * point: while no service instance exists the request is queued in sPending, and onCreate starts
 * every queued request. Each request packs its arguments into a String[] and runs download() on
 * its own thread, with sRunningCount counting the threads still working. isDone() becomes true
 * only once nothing is queued or running. All of this static state is guarded by the
 * DownloadService.class monitor.
 */
package com.netease.gameforums.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.netease.gameforums.R;
import com.netease.gameforums.util.FileUtils;
import com.netease.gameforums.util.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载安装包到外部存储，通知栏显示进度，下载完成后点击通知安装。
 * 调用方先 startService，再调 downloadApk；所有下载结束后 isDone() 为 true，调用方据此 stopService。
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy; while it is null, downloadApk queues requests
     * instead of starting them.
     */
    private static DownloadService sInstance;
    /**
     * Number of download threads started and not yet finished, read by isDone().
     */
    private static int sRunningCount = 0;
    /** 服务尚未创建时收到的下载请求，onCreate 时开始 */
    private static final List<String[]> sPending = new ArrayList<String[]>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Locks the same class monitor that the static synchronized methods use, so a downloadApk
        // call racing with creation either lands in sPending before the drain or sees sInstance
        // already set.
        synchronized (DownloadService.class) {
            sInstance = this;
            for (String[] args : sPending) {
                startDownload(args);
            }
            sPending.clear();
        }
    }

    @Override
    public void onDestroy() {
        synchronized (DownloadService.class) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Both counters must be zero, so a request still waiting for onCreate also keeps this false.
     */
    public static synchronized boolean isDone() {
        return sRunningCount == 0 && sPending.isEmpty();
    }

    /**
     * @param url      安装包地址
     * @param position 列表位置，用作通知 id
     * @param name     游戏名，显示在通知里
     * @param appPkg   本应用包名，下载中点击通知回到本应用
     * @param gamePkg  游戏包名，用作文件名
     */
    public static synchronized void downloadApk(String url, int position, String name, String appPkg, String gamePkg) {
        // A null or empty URL is dropped without queueing, so it never affects isDone().
        if (url == null || url.isEmpty()) {
            return;
        }
        // The position travels as a string and is parsed back to the notification id in
        // startDownload.
        String[] args = new String[]{url, String.valueOf(position), name, appPkg, gamePkg};
        if (sInstance == null) {
            sPending.add(args);
        } else {
            sInstance.startDownload(args);
        }
    }

    private void startDownload(final String[] args) {
        // Both callers hold the class lock here, so the increment is not raced by the locked
        // decrement in the worker thread.
        sRunningCount++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]);
                } finally {
                    synchronized (DownloadService.class) {
                        sRunningCount--;
                    }
                }
            }
        }).start();
    }

    private void download(String url, int id, String name, String appPkg, String gamePkg) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_push)
                .setContentTitle(name)
                .setContentText("正在下载")
                .setOngoing(true);
        // The launch intent is null when no package is given or the package has no launcher entry,
        // and then the in-progress notification has no tap action.
        Intent appIntent = appPkg == null ? null : getPackageManager().getLaunchIntentForPackage(appPkg);
        if (appIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(id, builder.build());

        // The file is named after the game package, or after the id when the package is missing,
        // so a repeated download of the same game overwrites the earlier file.
        File apkFile = new File(FileUtils.getDownloadDir(), (gamePkg == null || gamePkg.isEmpty() ? String.valueOf(id) : gamePkg) + ".apk");
        boolean success = false;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            apkFile.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // getContentLength is -1 when the server sends no length, which keeps percent at 0
            // below, so no progress update is posted.
            int total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(apkFile);
            byte[] buffer = new byte[8192];
            int count = 0, len, lastPercent = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                count += len;
                // The long multiply avoids int overflow on files above about 21 MB. Example: total
                // 10,000,000 and count 1,250,000 give 12, which passes 0 + 5, so the notification
                // is posted and the next update waits for 17%.
                int percent = total > 0 ? (int) (count * 100L / total) : 0;
                // 每 5% 更新一次通知
                if (percent >= lastPercent + 5) {
                    lastPercent = percent;
                    builder.setProgress(100, percent, false).setContentText("正在下载 " + percent + "%");
                    manager.notify(id, builder.build());
                }
            }
            // The streams are closed before success is set, so an error raised while closing the
            // output counts as a failed download; the finally block then closes them again and
            // ignores errors.
            out.close();
            in.close();
            success = true;
        } catch (Exception e) {
            LogHelper.e(TAG, "download failed: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The finished notification can be swiped away and clears when tapped, and the progress
        // bar is removed.
        builder.setOngoing(false).setAutoCancel(true).setProgress(0, 0, false);
        if (success) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity is started from a service context rather
            // than an activity.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentText("下载完成，点击安装")
                    .setContentIntent(PendingIntent.getActivity(this, id, install, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            builder.setContentText("下载失败");
        }
        manager.notify(id, builder.build());
    }
}
