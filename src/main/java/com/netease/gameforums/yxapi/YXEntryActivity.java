/*
 * Activity that receives messages from the Yixin share SDK and answers each one with a short
 * toast.
 */
package com.netease.gameforums.yxapi;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

import com.netease.gameforums.util.ToastUtils;

public class YXEntryActivity extends YixinHandlerActivity {

    @Override
    public void onReceiveMessageFromYX(YXMessage message) {
        ToastUtils.showShort(this, "yixin");
    }
}
