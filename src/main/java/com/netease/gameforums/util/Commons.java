/*
 * Static helpers shared across the app's screens, with no instances and almost no state of their
 * own. Device ids and the RC4 key are created once and persisted, and getRC4Key feeds both
 * logoutServer and isVisitor, which encrypt a JSON payload, Base64 and URL-encode it, and send it
 * as a GET query. Window helpers depend on matchDisplay having stored the navigation-bar flag in
 * GameServiceApplication, which setStatusBar and fixAndroidBug5497 read back. Several methods cast
 * the application context to GameServiceApplication for its image cache, Volley queue and game
 * list. The only mutable static, sLastExitPressed, drives the double-press exit check.
 */
package com.netease.gameforums.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.model.ForumProfileX32;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.task.GetForumUserProfileTask;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivity;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.NewsDetailActivity;
import com.netease.share.sticker.util.ScreenUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Commons {

    /**
     * Request code passed to startActivityForResult for the login screen; callers compare it in
     * onActivityResult to recognise the login result.
     */
    public static final int REQUEST_CODE_LOGIN = 1;

    public static void gotoLoginActivity(Activity context) {
        gotoLoginActivity(context, false);
    }

    /**
     * A null activity is ignored silently; ursOnly is passed to LoginActivity as the boolean extra
     * "urs_only".
     */
    public static void gotoLoginActivity(Activity context, boolean ursOnly) {
        if (context != null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("urs_only", ursOnly);
            context.startActivityForResult(intent, REQUEST_CODE_LOGIN);
        }
    }

    @SuppressLint("NewApi")
    public static void copyClipboard(Context context, String content) {
        // Honeycomb added ClipData; older devices only have the text-only
        // android.text.ClipboardManager, so the branch picks the API the running platform offers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, content);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(content);
        }
    }

    /**
     * Returns a persisted device id, creating one on first use. A stored value counts as missing
     * when it is null, blank, or only zeros, since the pattern ^[0]*?$ matches "" and strings like
     * "000000".
     */
    public static String getUDID(Context context) {
        String udid = AppConfig.getUDID(context, null);

        // Fallback order is telephony device id, then Build.SERIAL, then current millis joined to
        // a random 0..99999, e.g. "1415430000000,4821". Each candidate goes through the same
        // empty-or-zero test.
        if (udid == null || "".equals(udid.trim()) || Pattern.matches("^[0]*?$", udid)) {
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            udid = phone.getDeviceId();
            if (udid == null || "".equals(udid.trim()) || Pattern.matches("^[0]*?$", udid)) {
                udid = Build.SERIAL;
            }
            if (udid == null || "".equals(udid.trim()) || Pattern.matches("^[0]*?$", udid)) {
                Random rand = new Random();
                int intudid = rand.nextInt(100000);
                long curTimeMills = System.currentTimeMillis();
                udid = curTimeMills + "," + intudid;
            }
            // Persisting the chosen id makes later calls skip the fallback chain and return the
            // same value, even for the random one.
            AppConfig.setUDID(context, udid);
        }
        return udid;
    }

    /**
     * Time in millis of the last back press seen by exitApp; starting at 0 makes the first press
     * always fall into the toast branch.
     */
    public static long sLastExitPressed = 0;

    public static Intent getIntent(Context context, Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        return intent;
    }

    /**
     * Underlines characters from index from up to, not including, end; indices outside the text
     * make setSpan throw IndexOutOfBoundsException.
     */
    public static SpannableString setUnderline(String text, int from, int end) {
        SpannableString spannableStr = new SpannableString(text);
        spannableStr.setSpan(new UnderlineSpan(), from, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStr;
    }

    /**
     * url编码
     *
     * @param par    要编码的字符串
     * @param encode 编码格式，一般为utf- 8
     * @return 字符串失败则为null
     */
    public static String getURLCode(String par, String encode) {
        // Returns null both for null input and for an unknown charset name, so callers must treat
        // null as failure. URLEncoder turns spaces into '+'.
        String revalue = null;
        if (par != null) {
            try {
                revalue = URLEncoder.encode(par, encode);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return revalue;
    }

    /**
     * url编码为utf-8
     */
    public static String getURLCode(String url) {
        // Same as the two-argument form with UTF-8 fixed.
        String revalue = null;
        if (url != null) {
            try {
                revalue = URLEncoder.encode(url, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return revalue;
    }

    /**
     * 解码url
     *
     * @param text   要解码的字符串
     * @param encode 编码格式，一般为utf- 8
     * @return 解码后的
     */
    public static String getURLDecode(String text, String encode) {
        // Null input or an unsupported charset yields null; malformed percent sequences still
        // throw IllegalArgumentException from URLDecoder.
        String revalue = null;
        if (text != null) {
            try {
                revalue = URLDecoder.decode(text, encode);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return revalue;
    }

    public static boolean verifyURL(String urlString) {
        boolean isUrl = false;
        if (urlString != null) {
            try {
                new URL(urlString);
                isUrl = true;
            } catch (MalformedURLException e) {
                isUrl = false;
            }
        }
        return isUrl;
    }

    /**
     * Drops any existing query string and appends a thumbnail query. Example: "a.jpg?v=1" with
     * 200, 100 becomes "a.jpg?imageView&thumbnail=200x100".
     */
    public static String convertToScaledImgUrl(String url, int width, int height) {
        String result = null;
        if (url == null) {
            result = null;
        } else {
            StringBuilder sb = new StringBuilder();
            int subIndex = url.indexOf("?");
            sb.append(subIndex != -1 ? url.substring(0, subIndex) : url).append(
                    "?imageView&thumbnail=")
                    .append(width).append("x").append(height);

            result = sb.toString();
        }
        return result;
    }

    /**
     * Same query replacement as above but with a single pixel parameter, e.g. 40000 gives
     * "?imageView&pixel=40000".
     */
    public static String convertToScaledImgUrl(String url, int pixel) {
        String result = null;
        if (url == null) {
            result = null;
        } else {
            StringBuilder sb = new StringBuilder();
            int subIndex = url.indexOf("?");
            sb.append(subIndex != -1 ? url.substring(0, subIndex) : url).append(
                    "?imageView&pixel=")
                    .append(pixel);
            result = sb.toString();
        }
        return result;
    }

    /**
     * Like convertToScaledImgUrl but joins the sizes with "y" and adds "&axis=5": 200, 100 gives
     * "?imageView&thumbnail=200y100&axis=5".
     */
    public static String convertToCropImgUrl(String url, int width, int height) {
        String result = null;
        if (url == null) {
            result = null;
        } else {
            StringBuilder sb = new StringBuilder();
            int subIndex = url.indexOf("?");
            sb.append(subIndex != -1 ? url.substring(0, subIndex) : url).append(
                    "?imageView&thumbnail=")
                    .append(width).append("y").append(height).append("&axis=5");
            result = sb.toString();
        }
        return result;
    }

    /**
     * Adds a blur parameter after the thumbnail size: 100, 100, 5, 3 gives
     * "?imageView&thumbnail=100x100&blur=5x3".
     */
    public static String convertToScaledBluredImgUrl(String url, int width, int height, int radius, int sigma) {
        String result = null;
        if (url == null) {
            result = null;
        } else {
            StringBuilder sb = new StringBuilder();
            int subIndex = url.indexOf("?");
            sb.append(subIndex != -1 ? url.substring(0, subIndex) : url).append(
                    "?imageView&thumbnail=")
                    .append(width).append("x").append(height).append("&blur=").append(radius).append("x").append(sigma);
            result = sb.toString();
        }
        return result;
    }

    /**
     * Returns the RC4 key stored under "rc4Key", creating it on first call as the MD5 of a
     * SecureRandom long. logoutServer and isVisitor both read it, so encryption and decryption
     * across calls use the same key until app data is cleared.
     */
    public static String getRC4Key(Context context) {
        AppDataHelper appDataHelper = AppDataHelper.getInstance(context);

        String rc4Key = appDataHelper.getString("rc4Key", null);
        if (rc4Key == null) {
            SecureRandom random = new SecureRandom();
            rc4Key = MD5Utils.generateMD5("" + random.nextLong());
            appDataHelper.putString("rc4Key", rc4Key);
        }

        return rc4Key;
    }

    /**
     * Uses getMetrics, the usable display area, so a screen with on-screen navigation reports less
     * height than getRealMetrics would; the result looks like "1080x1776".
     */
    public static String getScreenResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        int W = mDisplayMetrics.widthPixels;
        int H = mDisplayMetrics.heightPixels;

        return W + "x" + H;
    }

    /**
     * Prefers the package's launcher intent; when the package has none, it starts an intent whose
     * action is the package name and logs ActivityNotFoundException if nothing handles it.
     */
    public static void startGame(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            Intent i = new Intent();
            i.setAction(pkgName);
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The literal string "null" is treated as missing as well as a real null. The fallback is the
     * account's part before '@', e.g. "player@host" gives "player"; with no account the result is
     * still null.
     */
    public static String getNickname(Context context) {
        String nickname = AppDataHelper.getInstance(context).getString("nickname", null);
        if (nickname == null || nickname.equals("null")) {
            String account = AppDataHelper.getInstance(context).getAccount(context);
            if (account != null) {
                nickname = account.split("@")[0];
            }
        }
        return nickname;
    }

    /**
     * Copies each entry into a JSONObject, so keys must be Strings. A value JSONObject.put
     * rejects, such as a NaN double, makes the whole result null.
     */
    public static String getJsonStr(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        String json = null;
        try {
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                jsonObject.put(key, value);
            }

            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends the logout request and reports the server's "status" field. Every early failure, such
     * as a JSON, Base64 or empty-response problem, returns false without retrying.
     */
    public static boolean logoutServer(Context context) {
        AppDataHelper mAppDataHelper = AppDataHelper.getInstance(context);

        String account = mAppDataHelper.getAccount(context);
        String token = mAppDataHelper.getString("loginToken", "");
        String rc4Key = getRC4Key(context);
        String sid = mAppDataHelper.getString("sid", "");
        // The stored "logout_url" overrides the built-in default when present.
        String logoutUrl = mAppDataHelper.getString("logout_url", "http://account.example/i/logout");

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("account", account);
        map.put("token", token);
        String logoutJson = Commons.getJsonStr(map);
        if (logoutJson == null) {
            return false;
        }

        // The {account, token} JSON is RC4-encrypted with the key from getRC4Key, Base64-encoded,
        // then URL-encoded, because Base64 output can contain '+', '/' and '=' which would corrupt
        // the query string.
        byte[] encryptedData = RC4Utils.encryptData(logoutJson.getBytes(), rc4Key);
        String data = Base64Utils.encode(encryptedData);
        if (data == null) {
            return false;
        }
        data = Commons.getURLCode(data, "UTF-8");

        StringBuilder url = new StringBuilder();
        url.append(logoutUrl).append("?data=").append(data).append("&sid=").append(sid);

        String res = HttpHelper.doHttpGet(url.toString());
        if (null == res || res.isEmpty()) {
            return false;
        }

        // Missing "status" or a non-JSON body throws JSONException, which is swallowed, so the
        // method reports false.
        boolean status = false;
        try {
            JSONObject jsonObject = new JSONObject(res);
            status = jsonObject.getBoolean("status");
        } catch (JSONException e) {
        }
        return status;
    }

    /**
     * Returns null if the package manager cannot find this app's own package.
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Any failure yields 0, so callers cannot tell a failed lookup from a real version code of 0.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns the bitmap from the application's ImageLruCache when present; otherwise it downloads
     * it and stores it under the URL so later calls hit the cache. Null context, an invalid URL, a
     * failed download or an OutOfMemoryError all give null.
     */
    public static Bitmap getNetworkImageWithCache(Context context, String url) {
        Bitmap bitmap = null;
        if (null == context || !Commons.verifyURL(url)) {
            return bitmap;
        }
        ImageLruCache imageCache = ((GameServiceApplication) (context.getApplicationContext())).getImageCache();

        try {
            bitmap = imageCache.getBitmap(url);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            try {
                bitmap = downloadImage(url);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                imageCache.putBitmap(url, bitmap);
            }
        }

        return bitmap;
    }

    /**
     * Fetches the URL with a fresh Apache DefaultHttpClient, buffers the whole body in memory,
     * then decodes it. Any failure returns null, and decodeByteArray also returns null for bytes
     * that are not an image.
     */
    public static Bitmap downloadImage(String url) {
        Bitmap bitmap = null;

        if (!verifyURL(url)) {
            return bitmap;
        }

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        HttpClient httpClient = null;

        try {
            int count = 0;

            httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
            if (is != null) {
                baos = new ByteArrayOutputStream();
            } else {
                return bitmap;
            }

            // Reads in 128-byte chunks into the byte buffer; count is only used for the log line
            // after the loop.
            byte[] buf = new byte[128];
            int ch = -1;
            while ((ch = is.read(buf)) != -1) {
                baos.write(buf, 0, ch);
                count += ch;
            }
            LogHelper.i("downloadImage", "" + count);

            byte data[] = baos.toByteArray();
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                LogHelper.e("downloadImage", "下载图片出错:OutOfMemoryError");
            }
        } catch (ClientProtocolException e) {
            LogHelper.e("downloadImage", "下载图片出错:ClientProtocolException" + e.getMessage());
        } catch (IOException e) {
            LogHelper.e("downloadImage", "下载图片出错:IOException" + e.getMessage());
        } catch (Exception e) {
        } finally {
            // Streams are closed and the client's connection manager shut down on every path,
            // including early failure, so no connection is left open per call.
            try {
                if (baos != null) {
                    baos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LogHelper.e("downloadImage", "下载图片出错:IOException");
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return bitmap;
    }

    /**
     * The stored "select_game_id" uses -1 as "no selection". The match is a linear scan of the
     * application's game list and returns null when the list is not loaded or no id matches.
     */
    public static GameItem getSelectedGameItem(Activity activity) {
        int gameId = AppDataHelper.getInstance(activity).getInt("select_game_id", -1);
        if (gameId == -1) {
            return null;
        }

        GameServiceApplication app = (GameServiceApplication) activity.getApplicationContext();

        List<GameItem> gameList = app.getGameList();

        if (null == gameList) {
            return null;
        }

        for (GameItem item : gameList) {
            if (item.id == gameId) {
                return item;
            }
        }
        return null;
    }

    public static void setAvatar(Activity activity, ImageView avatarIv) {
        setAvatar(activity, avatarIv, R.drawable.avatar_default);
    }

    /**
     * With a valid stored "avatar_url", Volley's ImageLoader fetches it through the app's shared
     * queue and image cache, showing defaultResId both while loading and on error. Otherwise the
     * default is set at once.
     */
    public static void setAvatar(Activity activity, ImageView avatarIv, int defaultResId) {
        String avatarUrl = AppDataHelper.getInstance(activity).getString("avatar_url", "");
        LogHelper.d("update", avatarUrl);
        if (Commons.verifyURL(avatarUrl)) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatarIv, defaultResId, defaultResId);
            ImageLoader imageLoader = new ImageLoader(((GameServiceApplication) activity.getApplication()).getVolleyRequestQueue(), ((GameServiceApplication) activity.getApplication()).getImageCache());
            imageLoader.get(avatarUrl, listener);
        } else {
            avatarIv.setImageResource(defaultResId);
        }
    }

    /**
     * Configures the recognizer for Mandarin Chinese and sets the directory from
     * FileUtils.getXunFeiVoiceDir as the audio save path; call before starting recognition.
     */
    public static void setSpeechParams(Context context, SpeechRecognizer recognizer) {
        recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");

        recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");
        recognizer.setParameter(SpeechConstant.VAD_BOS, "4000");

        recognizer.setParameter(SpeechConstant.VAD_EOS, "1000");

        recognizer.setParameter(SpeechConstant.ASR_PTT, "0");
        recognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, FileUtils.getXunFeiVoiceDir(context));
    }

    /**
     * Upserts into the `common` key/value table. It looks up the key first, updating an existing
     * row or inserting a new one, and the insert ignores conflicts instead of throwing.
     */
    public static void insertOrReplaceCommon(Context context, String key, String value) {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        String res = queryCommon(context, key);
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        if (res != null) {
            db.update("`common`", cv, "key=?", new String[] { key });
            LogHelper.i("commonDB", "update");
        } else {
            cv.put("key", key);
            db.insertWithOnConflict("`common`", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            LogHelper.i("commonDB", "insert");
        }
    }

    /**
     * Removes the row for key; a missing key is a no-op.
     */
    public static void deleteCommon(Context context, String key) {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        db.delete("`common`", "key=?", new String[] { key });
    }

    /**
     * Returns the value of the first row for key, or null when none exists. The break means only
     * one row is read even if duplicates exist.
     */
    public static String queryCommon(Context context, String key) {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        Cursor cursor = db.query("`common`", null, "key=?", new String[] { key }, null, null, null);
        String value = null;
        while (cursor.moveToNext()) {
            value = cursor.getString(cursor.getColumnIndex("value"));
            break;
        }
        cursor.close();
        return value;
    }

    /**
     * A null regex defaults to a "yyyy-M-d HH:mm" style pattern that allows one- or two-digit
     * month and day. Only the first match in input is returned, or null.
     */
    public static String matchDate(String regex, String input) {
        if (regex == null) {
            regex = "\\d{4}-\\d{1,2}-\\d{1,2} \\d{2}:\\d{2}";
        }
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }

    /**
     * Turns a text containing a date into a relative label: minutes or hours ago for today,
     * otherwise just the date part, e.g. "2014-11-08". Text without a recognisable date is
     * returned with "&nbsp;" removed.
     */
    public static String convertTime(String time) {
        if (time == null) {
            return "";
        }
        // The date is matched before "&nbsp;" is stripped, so the stripping only affects the text
        // returned on fallback paths.
        String dateText = matchDate(null, time);
        time = time.replace("&nbsp;", "");

        if (dateText != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date date = null;
            try {
                date = format.parse(dateText);
            } catch (ParseException e) {
                return time;
            } catch (Exception e) {
                return time;
            }
            Date curDate = new Date();

            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar1.setTime(date);
            calendar2.setTime(curDate);

            long time1 = date.getTime();
            long time2 = curDate.getTime();

            if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                    && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)) {
                // Calendar hour difference, not elapsed time. It is shown only when at least one
                // Constants.AN_HOUR has passed; otherwise elapsed minutes are shown, floored to 1
                // so just-posted items read "1分钟前".
                int diffHour = calendar2.get(Calendar.HOUR_OF_DAY) - calendar1.get(Calendar.HOUR_OF_DAY);
                if (diffHour >= 0) {
                    if ((time2 - time1) / Constants.AN_HOUR > 0) {
                        dateText = Integer.toString(diffHour) + "小时前";
                    } else {
                        long diffMin = (time2 - time1) / Constants.A_MUNITE;
                        if (diffMin <= 0) {
                            diffMin = 1;
                        }
                        dateText = Long.toString(diffMin) + "分钟前";
                    }
                } else {
                    // A negative hour difference means a time later today, in the future; such
                    // times show only the date part.
                    String[] times = dateText.split(" ");
                    if (times.length > 0) {
                        dateText = times[0];
                    }
                }
            } else {
                String[] timeArr = dateText.split(" ");
                if (timeArr != null && timeArr.length > 0) {
                    dateText = timeArr[0];
                }
            }
        } else {
            dateText = time;
        }

        return dateText;
    }

    /**
     * Like convertTime but also labels older dates in days, 30-day months and 360-day years. If no
     * date is found, dateText is null and format.parse throws, so the catch returns the stripped
     * input.
     */
    public static String convertTimeWithInterval(String time) {
        if (time == null) {
            return "";
        }
        String dateText = matchDate(null, time);
        time = time.replace("&nbsp;", "");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(dateText);
        } catch (ParseException e) {
            return time;
        } catch (Exception e) {
            return time;
        }
        Date curDate = new Date();

        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date);
        calendar2.setTime(curDate);

        long time1 = date.getTime();
        long time2 = curDate.getTime();

        // Example: a diffDay of 45 gives 45 / 30 = 1, so "1个月前"; a diffDay of 400 gives 400 / 360
        // = 1, so "1年前". A diffDay of 3600 or more, or a future time, falls through to the plain
        // date part.
        long diffDay = (time2 - time1) / Constants.A_DAY;
        if (diffDay > 0 && diffDay < 30) {
            dateText = Integer.toString((int) diffDay) + "天前";
        } else if (diffDay >= 30 && diffDay < 360) {
            long diffMonth = diffDay / 30;
            dateText = Integer.toString((int) diffMonth) + "个月前";
        } else if (diffDay >= 360 && diffDay < 3600) {
            long diffYeah = diffDay / 360;
            dateText = Integer.toString((int) diffYeah) + "年前";
        } else if (diffDay == 0 && time2 > time1) {
            long diffHour = (time2 - time1) / Constants.AN_HOUR;
            if (diffHour > 0) {
                dateText = Integer.toString((int) diffHour) + "小时前";
            } else if (diffHour == 0) {
                // Minutes are rounded up by adding 1, so anything under one minute reads "1分钟前".
                long diffMin = (time2 - time1) / Constants.A_MUNITE + 1;
                dateText = Integer.toString((int) diffMin) + "分钟前";
            }
        } else {
            String[] times = dateText.split(" ");
            if (times != null && times.length > 0) {
                dateText = times[0];
            }
        }

        return dateText;
    }

    /**
     * Takes a Unix timestamp in seconds as text; a non-numeric string makes Long.parseLong throw
     * NumberFormatException.
     */
    public static String getTime(String timeStamp) { //格式：2014-11-08 14:55
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return format.format(Long.parseLong(timeStamp) * 1000);
    }

    /**
     * 将时间戳转换为时间
     */
    public static String timeStampToDate(long timeStamp) {
        // Takes milliseconds, unlike getTime, and does not pad month or day, e.g. "2014-1-8
        // 09:05".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d HH:mm", Locale.getDefault());
        return format.format(timeStamp);
    }

    /**
     * Returns milliseconds at local midnight of a "yyyy-MM-dd" date, or 0 if parsing fails.
     */
    public static long dateToTimestamp(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long time = 0;
        try {
            Date parse = format.parse(date);
            time = parse.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 筛选出content中所有符合指定正则表达式的字符，并拼装到一个list中
     *
     * @param content    要筛选的文本
     * @param regex      正则表达式
     * @param needindex 每个元素中要存放group的索引
     * @return 符合表达式的group的list
     */
    public static ArrayList<String[]> getList(String content,
                                              String regex, int[] needindex) {
        Pattern pattern = Pattern.compile(regex,
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        ArrayList<String[]> revalue = new ArrayList<String[]>();
        // Each find produces one array whose element i is group needindex[i]. A group that did not
        // take part in the match is null, and an index above the group count throws
        // IndexOutOfBoundsException.
        int strcont = needindex.length;
        while (matcher.find()) {
            String[] values = new String[strcont];
            for (int i = 0; i < strcont; i++) {
                values[i] = matcher.group(needindex[i]);
            }
            revalue.add(values);
        }
        return revalue;
    }

    /**
     * Compacts counts in units of ten thousand (W) with one truncated decimal. Example: 12345
     * gives 1 and 2345 / 1000 = 2, so "1.2W"; 123456 gives "12W+"; negatives are printed
     * unchanged.
     */
    public static String convertCount(int count) {
        StringBuilder sb = new StringBuilder();
        String countStr = null;
        if (count < 10000) {
            countStr = sb.append(count).toString();
        } else if (count >= 10000 && count < 100000) {
            int ic = count / 10000;
            int ic1 = count % 10000 / 1000;
            countStr = sb.append(ic).append(".").append(ic1).append("W").toString();
        } else if (count >= 100000) {
            int ic = count / 10000;
            countStr = sb.append(ic).append("W+").toString();
        }
        return countStr;
    }

    /**
     * Same scheme in thousands (千) and ten-thousands (万). Example: 1500 gives "1.5千", 23456 gives
     * "2.3万", 150000 gives "15万" with no decimal.
     */
    public static String convertCCVideoCount(int count) {
        StringBuilder sb = new StringBuilder();
        String countStr = null;
        if (count < 1000) {
            countStr = sb.append(count).toString();
        } else if (count >= 1000 && count < 10000) {
            int ic = count / 1000;
            int ic1 = count % 1000 / 100;
            countStr = sb.append(ic).append(".").append(ic1).append("千").toString();
        } else if (count >= 10000 && count < 100000) {
            int ic = count / 10000;
            int ic1 = count % 10000 / 1000;
            countStr = sb.append(ic).append(".").append(ic1).append("万").toString();
        } else if (count >= 100000) {
            int ic = count / 10000;
            countStr = sb.append(ic).append("万").toString();
        }
        return countStr;
    }

    @SuppressLint("NewApi")
    public static void setStatusBar(Window mWindow, Context context, View view,
                                    boolean setPadding) {
        // 如果该设备有底部虚拟键，则不设置
        GameServiceApplication myApp = (GameServiceApplication) (context.getApplicationContext());
        // The hasNav flag is written by matchDisplay, so it must run earlier for this check to
        // reflect the device.
        boolean hasNav = myApp.hasNav();
        // >=19
        if (!hasNav && view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {//>=19
                mWindow.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                //>=21
                mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                // From Lollipop the status bar is drawn transparent by the window itself, and
                // content is laid out full screen behind it with the navigation bar hidden.
                mWindow.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                mWindow.setStatusBarColor(Color.TRANSPARENT);
            }
            // Pushes the content below the translucent status bar by its height. Left, right and
            // bottom padding are reset to 0.
            if (setPadding) {
                int statusHeight = ScreenUtil.getStatusBarHeight(context);
                view.setPadding(0, statusHeight, 0, 0);
            }
        }
    }

    @SuppressLint("NewApi")
    public static void hideNavigationBar(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //hide the navigation bar if > android 4.4
            int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // SYSTEM_UI_FLAG_IMMERSIVE_STICKY: hide navigation bar - bottom
                uiFlags |= 0x00001000;
            } else {
                uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            // Applies the layout and hide flags to the decor view; IMMERSIVE_STICKY keeps the
            // navigation bar hidden until the user swipes from the edge.
            window.getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    /**
     * Fills the views from the cached forum profile when one exists. Otherwise it shows a
     * placeholder avatar and the "requiring" text, then starts GetForumUserProfileTask, whose
     * callback fills the same views when it finishes.
     */
    public static void setForumUserInfo(final Context context, final ImageView avatarIv, final TextView usernameTv, final int defaultResId) {
        ForumProfileX32 profileX32 = GetForumUserProfileTask.queryForumUserInfo(context);
        if (profileX32 == null) {
            avatarIv.setImageResource(R.drawable.noavatar_middle);
            if (usernameTv != null) {
                usernameTv.setText(context.getString(R.string.forum_requiring));
            }

            GetForumUserProfileTask task = new GetForumUserProfileTask(context, new GetForumUserProfileTask.OnFinishListener() {
                @Override
                public void onFinish(String avatar, String username) {
                    setForumUserProfile(context, avatar, username, avatarIv, usernameTv, defaultResId);
                }
            });
            task.execute();
        } else {
            setForumUserProfile(context, profileX32.member_avatar, profileX32.member_username, avatarIv, usernameTv, defaultResId);
        }
    }

    /**
     * Shared by both paths of setForumUserInfo. A valid avatar URL is loaded through Volley with
     * defaultResId as loading and error image, and a null usernameTv is skipped.
     */
    public static void setForumUserProfile(Context context, String avatarUrl, String username, ImageView avatarIv, TextView usernameTv, int defaultResId) {
        if (Commons.verifyURL(avatarUrl)) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatarIv, defaultResId, defaultResId);
            ImageLoader imageLoader = new ImageLoader(((GameServiceApplication) (context.getApplicationContext())).getVolleyRequestQueue(),
                    ((GameServiceApplication) (context.getApplicationContext())).getImageCache());
            imageLoader.get(avatarUrl, listener);
        } else {
            avatarIv.setImageResource(defaultResId);
        }

        if (usernameTv != null) {
            usernameTv.setText(username);
        }
    }

    /**
     * Applies AndroidBug5497Workaround only on KitKat and later when matchDisplay found no
     * navigation bar.
     */
    public static void fixAndroidBug5497(Activity activity, boolean setPadding) {
        GameServiceApplication myApp = (GameServiceApplication) (activity.getApplication());
        boolean hasNav = myApp.hasNav();
        if (!hasNav && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidBug5497Workaround.assistActivity(activity, setPadding);
        }
    }

    /**
     * Asks the forum server whether the account is only a visitor. The request is an
     * RC4-encrypted, Base64, URL-encoded JSON of account, host and a bintype flag that is true
     * only for "1". Any failure returns false.
     */
    public static boolean isVisitor(Context context) {
        String sid = AppDataHelper.getInstance(context).getString("sid", "");
        String cookieHost = AppDataHelper.getInstance(context).getString("forum_cookie_host", "");

        String data = null;
        String host = AppDataHelper.getInstance(context).getString("forum_host", null);
        String binType = AppDataHelper.getInstance(context).getString("forum_bintype", null);

        try {
            JSONObject json = new JSONObject();
            json.put("account", AppDataHelper.getInstance(context).getAccount(context));
            json.put("host", host);
            json.put("bintype", binType.equals("1"));

            byte[] encryptedData = RC4Utils.encryptData(json.toString().getBytes(), Commons.getRC4Key(context));
            String base64Data = Base64Utils.encode(encryptedData);
            data = Commons.getURLCode(base64Data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        StringBuilder sb = new StringBuilder();
        // The request is appended with "&data=", so the stored forum_cookie_host value is expected
        // to already contain a query string.
        sb.append(cookieHost).append("&data=").append(data).append("&sid=").append(sid);
        String result = HttpHelper.doHttpGet(sb.toString());

        // The response is decoded with the same RC4 key, so it must have been encrypted with the
        // key sent in the request.
        byte[] encryptedData = Base64Utils.decode(result);
        byte[] jsonByteArray = RC4Utils.decryptData(encryptedData, Commons.getRC4Key(context));
        if (jsonByteArray != null) {
            String jsonString = null;
            try {
                jsonString = new String(jsonByteArray, "UTF-8");
                JSONObject resultJsonObject = new JSONObject(jsonString);

                int code = resultJsonObject.optInt("code");
                // Code 200 stores the returned sid, auth code and ip as cookies and marks the user
                // as a forum member. Code 201 clears cookies and marks a visitor. Any other code
                // leaves the stored flag unchanged and returns false.
                if (200 == code) {
                    CookiesConfig.CookieData cookieData = new CookiesConfig.CookieData();
                    cookieData.sid = resultJsonObject.optString("sid");
                    cookieData.auth = resultJsonObject.optString("auth_code");
                    cookieData.ip = resultJsonObject.optString("ip");

                    CookiesConfig.saveCookies(context, cookieData);

                    AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
                    return false;
                } else if (201 == code) {
                    CookiesConfig.removeCookies(context);

                    AppDataHelper.getInstance(context).putInt("forum_is_visitor", Constants.IS_FORUM_VISTOR);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Hides the soft keyboard only when something in the activity has focus, since its window
     * token is needed.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        String u = null;
        if (url.matches("http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&=]*)?")) {
            u = url;
        } else {
            u = "http://" + url;
        }
        try {
            intent.setData(Uri.parse(u));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the forum-type entries of game_config for one game and parent. The getInt and
     * getString indexes 0 to 6 follow the projection order, so both must change together. The
     * result is sorted with GameConfigItem.PriorityComparator.
     */
    public static List<GameConfigItem> getConfigListFromDataBase(Context context, int gameId, int parentId) {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        Cursor cursor = db.query(" `game_config` ", new String[] { "id", "img", "link", "name", "template", "tips", "priority" }, "game_id=? and parent_id=? and type=?"
                , new String[] { Integer.toString(gameId), Integer.toString(parentId), "论坛" }, null, null, null);
        List<GameConfigItem> configList = new ArrayList<GameConfigItem>();
        while (cursor.moveToNext()) {
            GameConfigItem item = new GameConfigItem();
            item.id = cursor.getInt(0);
            item.img = cursor.getString(1);
            item.link = cursor.getString(2);
            item.name = cursor.getString(3);
            item.template = cursor.getString(4);
            item.tips = cursor.getString(5);
            item.priority = cursor.getInt(6);

            configList.add(item);
        }
        cursor.close();

        Collections.sort(configList, new GameConfigItem.PriorityComparator());

        return configList;
    }

    public static HashMap<String, GameConfigItem> getConfigMapFromDataBase(Context context, int parentId) {
        // Uses the stored forum game id, -1 when unset, unlike the list variant which takes it as
        // a parameter.
        int gameId = AppDataHelper.getInstance(context).getInt("forum_game_id", -1);
        SQLiteDatabase db = DBHelper.getDatabase(context);
        Cursor cursor = db.query(" `game_config` ", new String[] { "id", "img", "link", "name", "template", "tips", "priority" }, "game_id=? and parent_id=? and type=?"
                , new String[] { Integer.toString(gameId), Integer.toString(parentId), "论坛" }, null, null, null);
        HashMap<String, GameConfigItem> configMap = new HashMap<String, GameConfigItem>();
        while (cursor.moveToNext()) {
            GameConfigItem item = new GameConfigItem();
            item.id = cursor.getInt(0);
            item.img = cursor.getString(1);
            item.link = cursor.getString(2);
            item.name = cursor.getString(3);
            item.template = cursor.getString(4);
            item.tips = cursor.getString(5);
            item.priority = cursor.getInt(6);

            // Entries are keyed by trimmed name, so a later row with the same name replaces an
            // earlier one.
            item.name = StringUtils.doTrim(item.name);
            configMap.put(item.name, item);
        }
        cursor.close();
        return configMap;
    }

    /**
     * Reads the platform's navigation_bar_height dimension; returns 0 when the resource id is not
     * found.
     */
    public static int getNavigationBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static void setBottomMargin(Activity activity) {
    }

    public static void setViewBottomMargin(Activity activity, View view) {
    }

    public static void setBottomPadding(Activity activity) {
    }

    /**
     * Reports a navigation bar only on KitKat and later, and only when the device has no menu key,
     * no permanent menu key and no back key.
     */
    @SuppressLint("NewApi")
    public static boolean hasNavigationBar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//判断版本
            boolean hasPermanentMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasMenuKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU);
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasMenuKey && !hasPermanentMenuKey && !hasBackKey) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flags a navigation bar when the real screen size exceeds the usable display size, since
     * system bars take that space. It stores the result in the application for setStatusBar and
     * fixAndroidBug5497; before KitKat it always stores false.
     */
    public static void matchDisplay(Activity activity) {
        boolean match = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager windowManager = activity.getWindowManager();
            Display d = windowManager.getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            match = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        }
        ((GameServiceApplication) activity.getApplication()).setHasNav(match);
    }

    /**
     * For ptype 2 the avatar is the stored URL prefix plus head. Any other ptype uses the image of
     * the current forum game, or null if that game is not in the application's game array.
     */
    public static String makeCcVideoUserAvatarUrl(Context context, String head, int ptype) {
        String url = null;
        if (2 == ptype) {
            String head_url = AppDataHelper.getInstance(context).getString("cc_video_user_avatar_user_pre"
                    , "http://avatar.example/avatar/");
            StringBuilder sb = new StringBuilder();
            sb.append(head_url).append(head);
            url = sb.toString();
        } else {
            SparseArray<GameItem> gameItemArray = ((GameServiceApplication) (context.getApplicationContext())).getGameSparseArray();
            int gameId = AppDataHelper.getInstance(context).getInt("forum_game_id", 0);
            GameItem item = gameItemArray.get(gameId);
            if (item != null) {
                url = item.img;
            }
        }

        return url;
    }

    /**
     * Formats seconds as mm:ss, padding each part to two digits and truncating fractions. Example:
     * 125.7 gives "02:05"; minutes are not wrapped into hours, so 3725 gives "62:05".
     */
    public static String convertCcVideoDuration(float seconds) {
        int min = (int) (seconds / 60);
        int sec = (int) (seconds % 60);
        StringBuilder sb = new StringBuilder();
        if (min < 10) {
            sb.append("0");
        }
        sb.append(min).append(":");

        if (sec < 10) {
            sb.append("0");
        }
        sb.append(sec);
        return sb.toString();
    }

    public static void exitApp(Context context) {
        exitApp(context, "再按一次退出" + context.getResources().getString(R.string.app_name));
    }

    /**
     * A press more than 2000 ms after the last one shows tips and records the time. A second press
     * within 2000 ms clears the app start status, then kills the process.
     */
    public static void exitApp(Context context, String tips) {
        if ((System.currentTimeMillis() - sLastExitPressed) > 2000) {
            ToastUtils.showShort(context, tips);
            sLastExitPressed = System.currentTimeMillis();
        } else {
            AppConfig.setAppStartStatus(context, false);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Returns defaultValue for null, blank or unparseable text. Only the emptiness check trims, so
     * " 12" still fails Integer.parseInt and yields the default.
     */
    public static int parseInt(String intString, int defaultValue) {
        int value = defaultValue;
        if (intString != null && !"".equals(intString.trim())) {
            try {
                value = Integer.parseInt(intString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }


    /**
     * Logs the device model and OS version, then returns false for models containing either listed
     * name and true for every other model.
     */
    public static boolean IsDeviceSupportCopy() {
        LogHelper.i("product_model:", android.os.Build.MODEL + "," + android.os.Build.VERSION.SDK
                + "," + android.os.Build.VERSION.RELEASE);

        if (android.os.Build.MODEL.contains("vivo Y27")) {
            return false;
        }

        if (android.os.Build.MODEL.contains("NX513J")) {
            return false;
        }

        return true;
    }

    public static String getCcVideoUrl(String id) {
        return "http://video.example/file/" + id + ".flv?source=8";
    }


    /**
     * When ForumHelper.spiltUrl yields at least two ids, the item opens as a forum thread with fid
     * = ids[0] and tid = ids[1]. Otherwise it opens NewsDetailActivity with the item itself.
     */
    public static void onNewsItemClick(Context context, NewsItem item) {
        Intent intent = new Intent();
        String[] ids = ForumHelper.spiltUrl(item.url);
        if (ids == null || ids.length <= 1) {
            ComponentName comp = new ComponentName(context, NewsDetailActivity.class);

            intent.putExtra("news_item", item);
            intent.setComponent(comp);
            context.startActivity(intent);
        } else {
            // The stored "forum_new_api" flag picks ForumThreadDetailActivityX32 over
            // ForumThreadDetailActivity.
            boolean newApi = AppDataHelper.getInstance(context).getBoolean("forum_new_api", false);
            if (newApi) {
                intent.setClass(context, ForumThreadDetailActivityX32.class);
            } else {
                intent.setClass(context, ForumThreadDetailActivity.class);
            }
            // Non-numeric ids throw NumberFormatException, which is swallowed, so the click then
            // opens nothing.
            try {
                intent.putExtra("fid", Integer.parseInt(ids[0]));
                intent.putExtra("tid", Integer.parseInt(ids[1]));

                intent.putExtra("anoymous", false);

                context.startActivity(intent);
            } catch (NumberFormatException e) {
            }
        }
    }
}
