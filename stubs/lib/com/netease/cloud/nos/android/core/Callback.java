/*
 * Stand-in for the NOS upload SDK's Callback, written from this app's calls: the progress and
 * outcome callbacks of one upload, called on the main thread.
 */
package com.netease.cloud.nos.android.core;

public interface Callback {
    void onUploadContextCreate(Object fileParam, String uploadContext, String filePath);

    void onProcess(Object fileParam, long current, long total);

    void onSuccess(CallRet ret);

    void onFailure(CallRet ret);

    void onCanceled(CallRet ret);
}
