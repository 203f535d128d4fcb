package com.netease.gameforums.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 问题表单的图片上传（multipart/form-data）
 */
public class UploadImageUtils {
    private static final String TAG = "UploadImageUtils";

    /**
     * Posts the file as the form field fileField, with the cookies "sid" and "cgi_ck".
     *
     * @return the response body (JSON: code, imageId), or null on failure
     */
    public static String uploadFile(File file, String url, String sid, String cgiCk, String fileField) {
        if (file == null || !file.isFile()) {
            return null;
        }
        byte[] data;
        try {
            InputStream is = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            data = out.toByteArray();
        } catch (Exception e) {
            LogHelper.e(TAG, e.toString());
            return null;
        }
        String cookie = "sid=" + sid + "; cgi_ck=" + cgiCk;
        byte[] body = HttpHelper.multipartBody(fileField, file.getName(), "image/jpeg", data);
        return HttpHelper.request(url, HttpHelper.multipartType(), body, cookie, null);
    }
}
