/*
 * Stand-in for the share kit's CheckImageTask, written from this app's calls: it would check the
 * share image before sharing. Sharing is not available here, so execute() checks nothing and
 * hands over to OnekeyShare.show, which says so.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class CheckImageTask {

    private final OnekeyShare mShare;
    private final Context mContext;

    public CheckImageTask(String imageUrl, OnekeyShare share, Context context) {
        mShare = share;
        mContext = context;
    }

    public void execute() {
        mShare.show(mContext);
    }
}
