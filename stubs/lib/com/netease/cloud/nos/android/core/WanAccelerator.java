/*
 * Stand-in for the NOS upload SDK's WanAccelerator, written from this app's calls. putFileByHttp
 * sends the whole file in one HTTP POST to http://nos.example/<bucket>/<object>, with the upload
 * token in header x-nos-token, on a thread of its own (HttpURLConnection, so the JVM proxy
 * setting routes it to the stand-in server). On the main thread it then reports progress per
 * chunk sent and onSuccess (HTTP 200) or onFailure, each with a CallRet. Uploads are never
 * resumed or cancelled, so onUploadContextCreate and onCanceled are not called.
 */
package com.netease.cloud.nos.android.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.cloud.nos.android.exception.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WanAccelerator {

    private static final String UPLOAD_HOST = "http://nos.example/";

    public static void putFileByHttp(Context context, final File file, final Object fileParam, String uploadContext,
            final WanNOSObject object, final Callback callback) throws InvalidParameterException {
        if (file == null || !file.isFile() || object == null || callback == null
                || TextUtils.isEmpty(object.mUploadToken) || TextUtils.isEmpty(object.mBucketName)
                || TextUtils.isEmpty(object.mObjectName)) {
            throw new InvalidParameterException("file, token, bucket, object and callback are required");
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallRet ret;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(UPLOAD_HOST + Uri.encode(object.mBucketName) + "/"
                            + Uri.encode(object.mObjectName, "/"));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("x-nos-token", object.mUploadToken);
                    conn.setRequestProperty("Content-Type", object.mContentType != null
                            ? object.mContentType : "application/octet-stream");
                    final long total = file.length();
                    conn.setFixedLengthStreamingMode(total);
                    OutputStream out = conn.getOutputStream();
                    InputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[16 * 1024];
                        long sent = 0;
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            sent += n;
                            final long current = sent;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProcess(fileParam, current, total);
                                }
                            });
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    if (body != null) {
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = body.read(buffer)) > 0) answer.write(buffer, 0, n);
                        body.close();
                    }
                    ret = new CallRet(code, answer.toString("UTF-8"));
                } catch (IOException e) {
                    ret = new CallRet(-1, e.toString());
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final CallRet result = ret;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.getHttpCode() == HttpURLConnection.HTTP_OK) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(result);
                        }
                    }
                });
            }
        }).start();
    }
}
