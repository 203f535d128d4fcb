/*
 * Handles connectivity broadcasts. A toast shows when the active network switches to cellular or
 * Wi-Fi or is lost, and every registered listener receives each available network type. The last
 * seen type is held in a static field, so repeated broadcasts for the same type do not toast
 * again.
 */
package com.netease.gameforums.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * -2 matches no ConnectivityManager network type, so the first available network after start
     * or after a loss always counts as a change.
     */
    private static final int TYPE_NONE = -2;

    private static int lastType = TYPE_NONE;

    /**
     * Static and shared; listeners are called on every broadcast with an available network, even
     * when the type is unchanged.
     */
    public static ArrayList<NetChangeListener> mNetChangeListeners = new ArrayList<NetChangeListener>();

    @Override
    public void onReceive(Context context, Intent intent) {


        LogHelper.i(getClass().getName(), "onReceive" + lastType );

        ConnectivityManager mConnectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable()) {

            int type = netInfo.getType();

            // Example: with lastType Wi-Fi, a cellular network toasts; a second cellular broadcast
            // does not toast but still reaches the listeners.
            if (type == ConnectivityManager.TYPE_MOBILE && type != lastType) {
                ToastUtils.showShort(context, "当前网络为蜂窝数据");
            } else if (type == ConnectivityManager.TYPE_WIFI && type!=lastType) {
                ToastUtils.showShort(context, "当前网络为WIFI");
            }

            lastType = type;
            if (mNetChangeListeners.size() > 0) {
                for (NetChangeListener handler : mNetChangeListeners) {
                    handler.onNetChange(type);
                }
            }
        } else {
            ToastUtils.showShort(context, "当前网络不可用");
            // Resetting to -2 makes the next available network toast again, whatever its type.
            lastType = TYPE_NONE;
        }
    }

    public interface NetChangeListener {
        public void onNetChange(int netType);
    }
}
