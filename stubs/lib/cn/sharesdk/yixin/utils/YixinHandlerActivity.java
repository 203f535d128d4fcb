/*
 * Stand-in for ShareSDK's YixinHandlerActivity, written from this app's calls: the activity the
 * Yixin app would call back. No Yixin app exists here, so no message arrives; the screen closes
 * at once, as the handler does after handling a call.
 */
package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.os.Bundle;

public class YixinHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public void onReceiveMessageFromYX(YXMessage message) {
    }
}
