package com.netease.gameforums.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.netease.gameforums.R;
import com.netease.gameforums.app.DownloadService;
import com.netease.gameforums.ui.widget.DialogNormal;

/**
 * 版本升级
 *
 * The init call stores the latest "version", its "update_tips" and "update_apk_url". The start
 * screen sets "need_check_version"; the main screen then calls checkVersion once.
 */
public class UpdateUtils {
    private static final String TAG = "UpdateUtils";

    /**
     * Run at app start: asks the main screen to check the version once init has answered.
     */
    public static void checkUpdate(Context context) {
        AppDataHelper.getInstance(context).putBoolean("need_check_version", true);
    }

    /**
     * Whether the version from init is newer than this app's.
     */
    public static boolean isNeedUpdate(Context context) {
        String latest = AppDataHelper.getInstance(context).getString("version", null);
        return versionIsNew(latest, Commons.getAppVersionName(context));
    }

    /**
     * Offers the download of a newer version. With none, tells so when showResult is true.
     */
    public static void checkVersion(final Activity activity, boolean showResult) {
        final AppDataHelper appDataHelper = AppDataHelper.getInstance(activity);
        appDataHelper.putBoolean("need_check_version", false);
        if (!isNeedUpdate(activity)) {
            if (showResult) {
                ToastUtils.showShort(activity, "当前已是最新版本");
            }
            return;
        }
        final DialogNormal dialog = new DialogNormal(activity, R.style.NoTitleDialog);
        dialog.setData("发现新版本 " + appDataHelper.getString("version", ""),
                appDataHelper.getString("update_tips", ""), "立即更新", "以后再说");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String url = appDataHelper.getString("update_apk_url", "");
                if (!Commons.verifyURL(url)) {
                    ToastUtils.showShort(activity, "下载地址无效");
                    return;
                }
                ToastUtils.showShort(activity, "开始下载新版本");
                // The service runs queued downloads once started.
                activity.startService(new Intent(activity, DownloadService.class));
                DownloadService.downloadApk(url, -1, activity.getString(R.string.app_name),
                        activity.getPackageName(), activity.getPackageName());
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Compares dotted versions part by part as numbers (leading digits of each part; a missing
     * part counts 0): "1.10" is newer than "1.9", "1.2" is not newer than "1.2.0".
     *
     * @return whether version is newer than base; false if either is null
     */
    public static boolean versionIsNew(String version, String base) {
        if (version == null || base == null) {
            return false;
        }
        String[] a = version.trim().split("\\.");
        String[] b = base.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Commons.parseInt(StringUtils.getBeginNumString(a[i]), 0) : 0;
            int y = i < b.length ? Commons.parseInt(StringUtils.getBeginNumString(b[i]), 0) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
