/*
 * Stand-in for ShareSDK's ShareSDK class, written from this app's calls. There is no share
 * service here, so there is nothing to set up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
