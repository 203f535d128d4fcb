/*
 * Stand-in for ShareSDK's OnekeyShare, written from this app's calls. Nothing can be shared here:
 * the share content the app sets is ignored, and show() says with a toast that sharing is not
 * available.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

public class OnekeyShare {

    public void setPlatform(String platform) {
    }

    public void setDialogMode() {
    }

    public void setTitle(String title) {
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
    }

    public void setUrl(String url) {
    }

    public void show(Context context) {
        Toast.makeText(context, "分享不可用", Toast.LENGTH_SHORT).show();
    }
}
