/*
 * Wraps HttpURLConnection for the forum's GET, form POST and multipart avatar upload calls. Each
 * public method builds a body, or none, and passes it to request, which sets timeouts and the
 * optional cookie and ip headers, writes the body, then reads the whole response before decoding
 * it. Form bodies go through toBytes, so a null body still posts zero bytes instead of turning the
 * call into a GET. multipartBody and multipartType both use BOUNDARY, so the Content-Type header
 * and the body delimiters match. No state is kept between calls, and each request opens and
 * disconnects its own connection.
 */
package com.netease.gameforums.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP 请求的帮助类
 *
 * Every call is synchronous and must run off the main thread. It returns the response body as a
 * UTF-8 string, or null on any network failure or a status other than 2xx. HttpURLConnection
 * honours the JVM proxy settings (http.proxyHost / http.proxyPort).
 */
public class HttpHelper {
    private static final String TAG = "HttpHelper";
    /**
     * A connect slower than 10 s, or a wait of more than 30 s for the next bytes, throws a timeout
     * that request catches and turns into null.
     */
    private static final int CONNECT_TIME_OUT_MILLIS = 10000;
    private static final int READ_TIME_OUT_MILLIS = 30000;
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    /**
     * multipartBody writes this as the opening delimiter and, with a trailing "--", as the closing
     * one, so the image bytes must not contain it.
     */
    private static final String BOUNDARY = "----GameForumsFormBoundary";

    public static String doHttpGet(String url) {
        return request(url, null, null, null, null);
    }

    /**
     * @param body form body already encoded by the caller, e.g. "a=1&b=2"
     */
    public static String doHttpPost(String url, String body) {
        return request(url, FORM_TYPE, toBytes(body), null, null);
    }

    /**
     * Posts the same form body as doHttpPost.
     */
    public static String doHttpPostWithHttpClient(String url, String body) {
        return doHttpPost(url, body);
    }

    /**
     * Sends the forum cookie, and the client ip as X-Forwarded-For and Client-IP.
     */
    public static String doHttpGetWithCookie(String url, String cookie, String ip) {
        return request(url, null, null, cookie, ip);
    }

    public static String doHttpPostWithCookie(String url, String body, String cookie, String ip) {
        return request(url, FORM_TYPE, toBytes(body), cookie, ip);
    }

    /**
     * 上传论坛头像：multipart 表单，图片字段名 Filedata（JPEG）
     */
    public static String doPostAvatarWithCookie(String url, File file, Bitmap bitmap, String cookie, String ip) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // JPEG quality 90. The bitmap supplies the uploaded bytes, and the file argument supplies
        // only the part's filename, never its contents.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image);
        String fileName = file != null ? file.getName() : "avatar.jpg";
        byte[] body = multipartBody("Filedata", fileName, "image/jpeg", image.toByteArray());
        return request(url, multipartType(), body, cookie, ip);
    }

    /**
     * 修改个人简介：表单字段 bio 和 privacy[bio]
     */
    public static String doPostSelfIntroductionWithCookie(String url, String text, String privacy,
                                                          String cookie, String ip) {
        String body;
        try {
            // Only the text and the key are percent-encoded ("privacy[bio]" becomes
            // "privacy%5Bbio%5D"). The privacy value is appended as given, so it must already be
            // form-safe.
            body = "bio=" + URLEncoder.encode(text == null ? "" : text, "UTF-8")
                    + "&" + URLEncoder.encode("privacy[bio]", "UTF-8") + "=" + privacy;
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException, and UTF-8 is a charset every JVM
            // must support.
            return null;
        }
        return request(url, FORM_TYPE, toBytes(body), cookie, ip);
    }

    /**
     * One file part of a multipart/form-data body that uses BOUNDARY.
     */
    static byte[] multipartBody(String field, String fileName, String contentType, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // CRLF line ends and the blank line between the part headers and the data follow the
        // multipart/form-data format.
        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n";
        // The leading CRLF ends the data, and the "--" after the boundary marks this as the last
        // part.
        String tail = "\r\n--" + BOUNDARY + "--\r\n";
        try {
            out.write(toBytes(head));
            out.write(data);
            out.write(toBytes(tail));
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    static String multipartType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    /**
     * GET when body is null, else POST of body with the given content type.
     */
    static String request(String url, String contentType, byte[] body, String cookie, String ip) {
        // A null url returns null without logging and without opening a connection.
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIME_OUT_MILLIS);
            conn.setReadTimeout(READ_TIME_OUT_MILLIS);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (ip != null) {
                conn.setRequestProperty("X-Forwarded-For", ip);
                conn.setRequestProperty("Client-IP", ip);
            }
            // Without a body the method stays at the default, GET.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends Content-Length and streams the body without buffering it
                // again. It has to be set before getOutputStream.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            // Sends the request if it has not gone yet. A non-2xx code such as 404 returns null
            // before the body is read.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                LogHelper.w(TAG, "http " + code + " " + url);
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks and decodes only at the end, so a multi-byte UTF-8 character
            // split across two chunks still decodes correctly.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            LogHelper.e(TAG, url + " " + e.toString());
            return null;
        } finally {
            // Runs on every path, including the early return for a non-2xx status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Null becomes an empty array, so a POST with a null body sends Content-Length 0.
     */
    private static byte[] toBytes(String s) {
        try {
            return (s == null ? "" : s).getBytes("UTF-8");
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
