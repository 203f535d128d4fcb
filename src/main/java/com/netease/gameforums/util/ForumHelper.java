/*
 * Static helpers for a forum client. They cover Chinese relative labels for chat times, camera
 * capture and image uploads through the WanAccelerator upload library, and image loading through
 * the application-wide ImageLruCache with a background download on a miss. They also pull ids and
 * text out of forum HTML fragments and URLs, and persist small per-key records in SQLite tables
 * from DBHelper and in AppDataHelper preferences. Those records are credit titles, post read
 * flags, message counts keyed by host and account, and a most-recent-first list of visited game
 * ids. The two convertChat methods both hand their chosen day prefix to timeFormat, which adds the
 * part-of-day label.
 */
package com.netease.gameforums.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageView;

import com.netease.cloud.nos.android.core.CallRet;
import com.netease.cloud.nos.android.core.Callback;
import com.netease.cloud.nos.android.core.WanAccelerator;
import com.netease.cloud.nos.android.core.WanNOSObject;
import com.netease.cloud.nos.android.exception.InvalidParameterException;
import com.netease.cloud.nos.android.utils.Util;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.ui.activity.ForumUserDetailActivity;
import com.netease.gameforums.ui.widget.GSToastBottom;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumHelper {

    /**
     * Cache key for the one default avatar bitmap shared by every setImageWithUrl call that takes
     * a resource id, so the resource is decoded once rather than per view.
     */
    public final static String DEFAULT_FORUM_AVATAR_KEY = "default_forum_avatar_key_in_cache";

    public static final String FROM_INTENT_FLAG = "from";
    public static final int FROM_TYPE_CHAT = 1;

	/**
	 * Request code passed to startActivityForResult by pickByCamera; the calling activity matches
	 * it in onActivityResult to find the camera result.
	 */
	public static final int REQUEST_CODE_CAPTURE_CAMEIA = 0;
	
	/**
	 * Parses "yyyy-M-d HH:mm" text and labels it relative to now. The branches are tried in order:
	 * same calendar day gives no prefix, same year and previous day-of-year gives "昨天 ", same year
	 * and same week-of-year gives a weekday name, and anything else gives the month-day text.
	 * Unparseable input returns null. A previous day across a year boundary fails the same-year
	 * tests and falls to the month-day branch.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String convertChatTime(String timeString) {
        // 创建SimpleDateFormat对象实例
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm", Locale.CHINA);
        // Stays null when the final branch cannot find a space after index 5, so callers must
        // handle a null result even for parseable input.
        String ret = null;
        Date pastDate = null;
        try {
            // 将字符串转为日期类型
            pastDate = sdf.parse(timeString);
        } catch (ParseException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        Date curDate = new Date();
        Calendar pastCalendar = Calendar.getInstance();
        Calendar curCalendar = Calendar.getInstance();

        pastCalendar.setTime(pastDate);
        curCalendar.setTime(curDate);

        if (pastCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)
                && pastCalendar.get(Calendar.MONTH) == curCalendar.get(Calendar.MONTH)
                && pastCalendar.get(Calendar.DATE) == curCalendar.get(Calendar.DATE)) {
            ret = timeFormat(pastCalendar.get(Calendar.HOUR_OF_DAY), timeString, "");
        } else if (pastCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)
                && (curCalendar.get(Calendar.DAY_OF_YEAR) - pastCalendar.get(Calendar.DAY_OF_YEAR)) == 1) {
            ret = timeFormat(pastCalendar.get(Calendar.HOUR_OF_DAY), timeString, "昨天 ");
        } else if (pastCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)
                && pastCalendar.get(Calendar.WEEK_OF_YEAR) == curCalendar.get(Calendar.WEEK_OF_YEAR)) {
            String w = "";
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is why 1 maps
            // to "周日 " and 2 to "周一 ".
            int weekday = pastCalendar.get(Calendar.DAY_OF_WEEK);
            if (weekday == 2) {
                w = "周一 ";
            } else if (weekday == 3) {
                w = "周二 ";
            } else if (weekday == 4) {
                w = "周三 ";
            } else if (weekday == 5) {
                w = "周四 ";
            } else if (weekday == 6) {
                w = "周五 ";
            } else if (weekday == 7) {
                w = "周六 ";
            } else if (weekday == 1) {
                w = "周日 ";
            }
            ret = timeFormat(pastCalendar.get(Calendar.HOUR_OF_DAY), timeString, w);
        } else {
            // With a four-digit year, the characters from index 5 up to the first space are the
            // "M-d" part of the input; the index > 5 check keeps substring from failing on short
            // or space-less text.
            int index = timeString.indexOf(" ");
            if (index > 5 && timeString.length() > 5) {
                String md = timeString.substring(5, index);
                ret = timeFormat(pastCalendar.get(Calendar.HOUR_OF_DAY), timeString, md + " ");
            }
        }
        return ret;
    }

    /**
     * Same labelling as convertChatTime, but the input is an epoch timestamp in text form. It is
     * formatted to "yyyy-M-d HH:mm" first, so the same substring rules apply to the result. Null,
     * empty or non-numeric input returns null; Long.valueOf throws NumberFormatException, which
     * the generic catch turns into null.
     */
    @SuppressLint("SimpleDateFormat")
    public static String convertChatTimeStamp(String timeStamp) {
        if (null == timeStamp || timeStamp.isEmpty()) {
            return null;
        }
        // 创建SimpleDateFormat对象实例
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm", Locale.CHINA);
        String ret = null;
        Date pastDate = null;
        String timeString = null;
        try {
            // A 10-digit value is taken as seconds and made milliseconds by appending three zeros,
            // i.e. multiplying by 1000; longer values are used as milliseconds.
            if (timeStamp.length() == 10) {
                timeStamp += "000";
            }
            timeString = sdf.format(Long.valueOf(timeStamp));
            // 将字符串转为日期类型
            pastDate = sdf.parse(timeString);
        } catch (ParseException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        Date curDate = new Date();
        Calendar pastCalendar = Calendar.getInstance();
        Calendar curCalendar = Calendar.getInstance();

        pastCalendar.setTime(pastDate);
        curCalendar.setTime(curDate);

        if (pastCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)
                && pastCalendar.get(Calendar.MONTH) == curCalendar.get(Calendar.MONTH)
                && pastCalendar.get(Calendar.DATE) == curCalendar.get(Calendar.DATE)) {
            ret = timeFormat(pastCalendar.get(Calendar.HOUR_OF_DAY), timeString, "");
        } else if (pastCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)
                && (curCalendar.get(Calendar.DAY_OF_YEAR) - pastCalendar.get(Calendar.DAY_OF_YEAR)) == 1) {
            ret = timeFormat(pastCalendar.get(Calendar.HOUR_OF_DAY), timeString, "昨天 ");
        } else if (pastCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)
                && pastCalendar.get(Calendar.WEEK_OF_YEAR) == curCalendar.get(Calendar.WEEK_OF_YEAR)) {
            String w = "";
            int weekday = pastCalendar.get(Calendar.DAY_OF_WEEK);
            if (weekday == 2) {
                w = "周一 ";
            } else if (weekday == 3) {
                w = "周二 ";
            } else if (weekday == 4) {
                w = "周三 ";
            } else if (weekday == 5) {
                w = "周四 ";
            } else if (weekday == 6) {
                w = "周五 ";
            } else if (weekday == 7) {
                w = "周六 ";
            } else if (weekday == 1) {
                w = "周日 ";
            }
            ret = timeFormat(pastCalendar.get(Calendar.HOUR_OF_DAY), timeString, w);
        } else {
            int index = timeString.indexOf(" ");
            if (index > 5 && timeString.length() > 5) {
                String md = timeString.substring(5, index);
                ret = timeFormat(pastCalendar.get(Calendar.HOUR_OF_DAY), timeString, md + " ");
            }
        }
        return ret;
    }
    
    /**
     * Returns the text after the first space, normally "HH:mm", prefixed by weekDay and a
     * part-of-day label. Hours 0–5 get "凌晨", 6–11 "早上", 12 "中午", 13–17 "下午" and 18–23 "晚上". For
     * example hour 14 with "… 14:30" and "昨天 " gives "昨天 下午14:30". If there is no space, indexOf
     * returns -1 and the whole string is used. An hour outside 0–23 returns the bare time without
     * weekDay.
     */
    public static String timeFormat(int hour, String timeString, String weekDay) {
        int index = timeString.indexOf(" ");
        String sub = timeString.substring(index + 1);
        String ret = sub;
        if (hour >= 0 && hour < 6) {
            ret = weekDay + "凌晨" + sub;
        } else if (6 <= hour && hour < 12) {
            ret = weekDay + "早上" + sub;
        } else if (12 <= hour && hour < 13) {
            ret = weekDay + "中午" + sub;
        } else if (13 <= hour && hour < 18) {
            ret = weekDay + "下午" + sub;
        } else if (18 <= hour && hour < 24) {
            ret = weekDay + "晚上" + sub;
        }
        return ret;
    }
	
    /**
	 * @param context
	 * @param name  
	 * @description 拍照 
	 * */
	public static void pickByCamera(Activity context, String name) {
        // Starts the system camera writing to a file named by name under the forum camera image
        // location; the result comes back to context with REQUEST_CODE_CAPTURE_CAMEIA.
        Intent intent;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 调用android自带的照相机
            File file = new File(FileUtils.getForumCameraImageFileWithName(name));
            // Any earlier file of the same name is removed first so that, after the activity
            // returns, an existing file can only be the new capture.
            if (file.exists()) {
                file.delete();
            }
            // EXTRA_OUTPUT makes the camera write the full image to this file instead of returning
            // a thumbnail in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            try {
                // Failures to launch, such as no activity handling ACTION_IMAGE_CAPTURE, are only
                // printed; no result callback will follow.
                context.startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When external storage is not mounted, a bottom toast asks the user to check the SD
            // card and no camera is started.
            new GSToastBottom(context, "请确认已经插入SD卡", 0).show();
        }
    }
	
	/**
	 * 贴子内容添加图片
	 * @param text
	 */
	public static String appendImageUrl(String text, List<String> urlList) {
		// Returns null if either argument is null. An empty list returns text unchanged.
		if (null == text || null == urlList) {
			return null;
		}

		// Each URL is rewritten to a scaled 720×960 variant and appended in list order as a
		// "[img]…[/img]" tag on its own line, so two URLs add two lines after the body.
		for (String url : urlList) {
			String imgUrl = ImageUtils.convertToScaledImgUrl(url, 720, 960);

			text += "\n[img]" + imgUrl + "[/img]";
		}
		return text;
	}
	
	/**
     * 上传文件
     * @param path
     * @param token
     * @param bucketName
     * @param objectName
     * @param retry
     */
    public static void doUpload(final Context context, String path, final String token, final String bucketName, final String objectName,
            final boolean retry) {
        // Uploads a compressed copy of path with one automatic retry when retry is true. On cancel
        // or failure it calls itself once with retry false, so at most two attempts run. After a
        // successful upload the original file is deleted if it lies under the camera image
        // location. Upload results are not reported to the caller.
        final String filePath = FileUtils.getCompressedPath(context, path);
        final File file = new File(filePath);
        final Context appContext = context.getApplicationContext();
        final WanNOSObject object = new WanNOSObject();
        object.setUploadToken(token);
        object.setNosBucketName(bucketName);
        object.setNosObjectName(objectName);
        // The content type comes from the file name: ".jpg" or ".jpeg" gives image/jpeg, ".png"
        // gives image/png, and any other name leaves it unset on the object.
        if (file.getName().contains(".jpg") || file.getName().contains(".jpeg")) {
            object.setContentType("image/jpeg");
        } else if (file.getName().contains(".png")) {
            object.setContentType("image/png");
        }

        String uploadContext = null;
        // A non-empty value stored by the library under this file's absolute path is passed as the
        // upload context; null or empty means none is passed.
        if (Util.getData(appContext, file.getAbsolutePath()) != null
                && !Util.getData(appContext, file.getAbsolutePath()).equals("")) {
            uploadContext = Util.getData(appContext, file.getAbsolutePath());
        }

        try {
            WanAccelerator.putFileByHttp(appContext, file, file.getAbsoluteFile(), uploadContext, object, new Callback() {

                @Override
                public void onUploadContextCreate(Object object, String uploadContext, String filePath) {
                }
                
                @Override
                public void onCanceled(CallRet ret) {
                    // The nested call passes retry false, which stops the chain after the second
                    // attempt.
                    if (retry) {
                        doUpload(appContext, filePath, token, bucketName, objectName, false);
                    }
                }

                @Override
                public void onFailure(CallRet ret) {
                    if (retry) {
                        doUpload(appContext, filePath, token, bucketName, objectName, false);
                    }
                }

                @Override
                public void onProcess(Object object, long offset, long fileSize) {
                }

                @Override
                public void onSuccess(CallRet ret) {
                    // Only files under the camera capture location are removed; images picked from
                    // elsewhere stay on disk.
                    if (path.contains(FileUtils.getForumCameraImageFile())) {
                        FileUtils.delete(path);
                    }
                }
            });
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 上传文件
     * @param context
     * @param path
     * @param token
     * @param bucketName
     * @param objectName
     * @param callback
     */
    public static void doUpload(final Context context, String path, String token, String bucketName, String objectName, Callback callback) {
        // Same preparation as the retrying overload (compression, content type from the name,
        // stored upload context), but the caller's callback receives every event. There is no
        // retry and no cleanup of camera files.
        final String filePath = FileUtils.getCompressedPath(context, path);
        File file = new File(filePath);
        final Context appContext = context.getApplicationContext();
        final WanNOSObject object = new WanNOSObject();
        object.setUploadToken(token);
        object.setNosBucketName(bucketName);
        object.setNosObjectName(objectName);
        if (file.getName().contains(".jpg") || file.getName().contains(".jpeg")) {
            object.setContentType("image/jpeg");
        } else if (file.getName().contains(".png")) {
            object.setContentType("image/png");
        }

        String uploadContext = null;
        if (Util.getData(appContext, file.getAbsolutePath()) != null
                && !Util.getData(appContext, file.getAbsolutePath()).equals("")) {
            uploadContext = Util.getData(appContext, file.getAbsolutePath());
        }

        try {
            WanAccelerator.putFileByHttp(appContext, file, file.getAbsoluteFile(), uploadContext, object, callback);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Shows the cached bitmap for key if present. Otherwise it shows a shared default image and
     * starts a GetImageTask, which downloads key and later replaces the default and caches the
     * result under key.
     */
    public static void setImageWithUrl(Context context, ImageView imageView, String key, int defaultResId) {

        GameServiceApplication application = (GameServiceApplication) context.getApplicationContext();
        ImageLruCache imageLruCache = application.getImageCache();
        Bitmap bitmap = imageLruCache.getBitmap(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        // The default bitmap is cached under one fixed key, so after the first decode every later
        // call shows that same bitmap, even with a different defaultResId.
        bitmap = imageLruCache.getBitmap(DEFAULT_FORUM_AVATAR_KEY);
        if (bitmap == null) {
            // An OutOfMemoryError while decoding is caught and printed; the view then keeps its
            // old image until the download finishes.
            try {
                bitmap = BitmapFactory.decodeResource(context.getResources(), defaultResId);
                imageLruCache.putBitmap(DEFAULT_FORUM_AVATAR_KEY, bitmap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        new GetImageTask(key, imageView, imageLruCache).execute();
    }
    
    /**
     * Progress callbacks for the listener overload of setImageWithUrl. Started is called only on a
     * cache miss, and complete or failed comes from GetImageTask on the main thread.
     */
    public interface OnImageLoadingListener {
        void onLoadingStarted(ImageView imageView, String imageUri);
        void onLoadingFailed(ImageView imageView, String imageUri, String failReason);
        void onLoadingComplete(ImageView imageView, String imageUri, Bitmap loadedImage);
    }
    
    /**
     * A cache hit sets the image and calls onLoadingComplete at once, without onLoadingStarted. A
     * miss calls onLoadingStarted and then downloads through GetImageTask. Unlike the overload
     * above, no placeholder is shown. A null listener is allowed.
     */
    public static void setImageWithUrl(Context context, ImageView imageView, String key,
            OnImageLoadingListener onImageLoadingListener) {

        GameServiceApplication application = (GameServiceApplication) context.getApplicationContext();
        ImageLruCache imageLruCache = application.getImageCache();
        Bitmap bitmap = imageLruCache.getBitmap(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (null != onImageLoadingListener) {
                onImageLoadingListener.onLoadingComplete(imageView, key, bitmap);
            }
        } else {
            if (null != onImageLoadingListener) {
                onImageLoadingListener.onLoadingStarted(imageView, key);
            }
            new GetImageTask(key, imageView, imageLruCache, onImageLoadingListener).execute();
        }
    }

    /**
     * Downloads one image off the main thread and applies it to a view in onPostExecute. The view
     * and cache are weakly held so the task does not keep them alive; whichever has been collected
     * by the time the download finishes is skipped.
     */
    public static class GetImageTask extends AsyncTask<Void, Void, Bitmap> {
        WeakReference<ImageView> mImageViewReference;
        WeakReference<ImageLruCache> mImageLruCacheReference;
        /**
         * Also the cache key under which a successful download is stored, so it must equal the key
         * used for the cache lookups in setImageWithUrl.
         */
        String mUrl;
        /**
         * Null for tasks built with the three-argument constructor; every use is null-checked.
         */
        OnImageLoadingListener mOnImageLoadingListener;

        public GetImageTask(String url, ImageView imageView, ImageLruCache imageLruCache) {
            mUrl = new String(url);
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mImageLruCacheReference = new WeakReference<ImageLruCache>(imageLruCache);
        }

        public GetImageTask(String url, ImageView imageView, ImageLruCache imageLruCache,
                OnImageLoadingListener onImageLoadingListener) {
            mUrl = new String(url);
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mImageLruCacheReference = new WeakReference<ImageLruCache>(imageLruCache);
            mOnImageLoadingListener = onImageLoadingListener;
        }

        /**
         * Runs on a background thread; a null return is treated as a failed download.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            return ImageUtils.downloadImage(mUrl);
        }

        /**
         * Runs on the main thread. A failure is reported only if a listener exists and the view is
         * still reachable. A success sets the image and notifies the listener if the view is still
         * reachable, and caches the bitmap under mUrl even when the view is gone.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                if (null != mOnImageLoadingListener && null != mImageViewReference.get()) {
                    mOnImageLoadingListener.onLoadingFailed(mImageViewReference.get(), mUrl, "加载图片出错");
                }
            } else {
                if (mImageViewReference != null && mImageViewReference.get() != null) {
                    mImageViewReference.get().setImageBitmap(result);
                    if (null != mOnImageLoadingListener) {
                        mOnImageLoadingListener.onLoadingComplete(mImageViewReference.get(), mUrl, result);
                    }
                }

                if (mImageLruCacheReference != null && mImageLruCacheReference.get() != null) {
                    mImageLruCacheReference.get().putBitmap(mUrl, result);
                }
            }

        }
    }
    
	/**
	 * Opens ForumUserDetailActivity in TYPE_FRIEND mode with the given uid and username as extras
	 * named "type", "uid" and "username".
	 */
	public static void goToUserCenter(Activity context, int uid, String username) {
		// 查看他人主页
		Intent intent = new Intent(context, ForumUserDetailActivity.class);
		intent.putExtra("type", ForumUserDetailActivity.TYPE_FRIEND);
		intent.putExtra("uid", uid);
		intent.putExtra("username", username);
		context.startActivity(intent);
	}

	/**
	 * If time contains "span", returns the text between the first `="` and the first `">`; for
	 * `<span title="A">B</span>` that is "A". If either marker is missing, or there is no "span",
	 * the input comes back unchanged. A null time throws.
	 */
	public static String getTime(String time) {
		if (time.contains("span")) {
			int lIndex = time.indexOf("=\"");
			int rIndex = time.indexOf("\">");
			if (lIndex >= 0 && rIndex >= 0) {
				return time.substring(lIndex + 2, rIndex);
			} else {
				return time;
			}
		} else {
			return time;
		}
	}
	
	/**
	 * If the title contains "font", keeps the text between the first `">` and the first `</`, so
	 * `<font color="red">Admin</font>` becomes "Admin". Any "<b>" tags are then removed; closing
	 * "</b>" tags are not touched.
	 */
	public static String getGroupTitle(String pGroupTitle) {
		String GroupTitle = pGroupTitle;
		if (GroupTitle.contains("font")) {
			int lIndex = GroupTitle.indexOf("\">");
			int rIndex = GroupTitle.indexOf("</");
			if (lIndex >= 0 &&  rIndex >= 0) {
				GroupTitle = GroupTitle.substring(lIndex + 2, rIndex);
			}
		}
		if (GroupTitle.contains("<b>")) {
			GroupTitle = GroupTitle.replace("<b>", "");
		}
		return GroupTitle;
	}

	/**
	 * Escapes only the angle brackets; other characters, including '&', pass through unchanged.
	 * Null returns null.
	 */
	public static String convertToHtml(String txt) {
		if (null == txt) {
			return null;
		}
		return txt.replace("<", "&lt;").replace(">", "&gt;");
	}
	/**
	 * Date-range selector values; the three constants are distinct, but no method here reads them.
	 */
	public static final int DATERANGE_THREE_DAY = 3; // 最近3天
	public static final int DATERANGE_THIS_WEEK = 4;  // 这周
	public static final int DATERANGE_ALL = 5;  // 所有时间
	
	/**
	 * Deletes the single character just before the cursor, as a backspace would. At position 0
	 * nothing is removed.
	 */
	public static void deleteEmotionInEditText(EditText et) {
		Editable eb = et.getText();
		int pos = et.getSelectionStart();
		if (pos != 0) {
			eb.delete(pos - 1, pos);
		}
	}
	
	/**
	 * Returns credit_titles from the first row whose key matches. It returns null for a null key,
	 * for no matching row, or for a null column value. The counter breaks out on the second row,
	 * so extra duplicate rows are ignored.
	 */
	public static String queryCredits(Context context, String key) {
        if (key != null) {
            SQLiteDatabase db = DBHelper.getDatabase(context);
            Cursor cursor = db.query(
                    "`forum_credit_title_table`",
                    null, "key=?", new String[] { key }, null, null,
                    null);
            String credit_titles = null;
            int count = 0;
            while (cursor.moveToNext()) {
                if (count++ >= 1) {
                    break;
                }
                credit_titles = cursor.getString(cursor
                        .getColumnIndex("credit_titles"));
            }
            cursor.close();
            return credit_titles;
        }
        return null;
    }
	
	/**
	 * Updates the row for key when queryCredits finds a non-null value, and inserts a new row
	 * otherwise. A row whose stored value is null therefore goes down the insert path, where
	 * CONFLICT_IGNORE skips the insert instead of throwing if it conflicts with that row.
	 */
	public static void saveCredits(Context context, String key, String credits) {
        LogHelper.i("DDD", credits + "  " + context.getClass());
        String exitCredits = queryCredits(context, key);
        SQLiteDatabase db = DBHelper.getDatabase(context);
        ContentValues cv = new ContentValues();
        cv.put("credit_titles", credits);
        if (exitCredits != null) {
            db.update("`forum_credit_title_table`", cv, "key=?", new String[] { key });
        } else {
            cv.put("key", key);
            db.insertWithOnConflict("`forum_credit_title_table`", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
    }
    
	/**
	 * Stored game id, or 0 when nothing has been saved under "forum_game_id".
	 */
	public static int getGameId(Context context) {
		int gameId = AppDataHelper.getInstance(context).getInt("forum_game_id", 0);
	    return gameId;
	}
	
	/**
	 * Stored forum fid, or 0 when unset; isMGame relies on that 0 default.
	 */
	public static int getGameFId(Context context) {
        int gameFId = AppDataHelper.getInstance(context).getInt("forum_game_fid", 0);
        return gameFId;
    }
	
	/**
	 * 得到论坛网址
	 * @param context
	 * @return
	 */
	public static String getHostUrl(Context context) {
	    // Null until a value has been saved under "forum_host_url".
	    String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
	    return hostUrl;
	}
	
	/**
	 * 得到论坛主机
	 * @param context
	 * @return
	 */
	public static String getHost(Context context) {
	    // Null until saved. Message-table keys are built from this value, so a null host becomes
	    // the text "null" in those keys.
	    String host = AppDataHelper.getInstance(context).getString("forum_host", null);
	    return host;
	}
	
	/**
	 * True only when a non-zero forum fid has been stored.
	 */
	public static boolean isMGame(Context context) {
	    return getGameFId(context) != 0;
	}
	
	/**
	 * 处理 thread.php?fid_45.html 这样的url, 返回"?"之后按"_"拆分并只保留数字的各段
	 * @param url
	 * @return
	 */
	public static String[] spiltUrl(String url) {
	    // Returns null unless url contains the forum host literal and has a '?'. The text between
	    // the first and second '?' is split on '_'. When there are at least two parts, non-digits
	    // are stripped from the first two. For "thread.php?fid_45.html" the parts "fid" and
	    // "45.html" become "" and "45". A single part is returned without stripping.
	    if (url.contains("bbs.gameforum.example")) {
	        String[] infos = url.split("\\?");
	        if (null != infos && infos.length > 1) {
	            String[] aa = infos[1].split("\\_");
	            if (null != aa && aa.length > 1) {
	                aa[0] = aa[0].replaceAll("\\D", "");
	                aa[1] = aa[1].replaceAll("\\D", "");
	            }
	            return aa;
	        }
	    }
	    return null;
	}
	
	/**
	 * True when the first row for key has a read value above 0. False for a null key or no row.
	 * Like queryCredits, only the first matching row is read.
	 */
	public static boolean queryPostState(Context context, String key) {
	    boolean readFlag = false;
        if (key != null) {
            SQLiteDatabase db = DBHelper.getDatabase(context);
            Cursor cursor = db.query(
                    "`forum_post_read_flag_table`",
                    null, "key=?", new String[] { key }, null, null,
                    null);
            int read = 0;
            int count = 0;
            while (cursor.moveToNext()) {
                if (count++ >= 1) {
                    break;
                }
                read = cursor.getInt(cursor.getColumnIndex("read"));
            }
            cursor.close();
            readFlag = read > 0;
        }
        return readFlag;
	}
	
	/**
	 * Marks key as read with read=1. An insert that conflicts with an existing row is skipped
	 * rather than failing, so repeat calls leave the stored flag as it was.
	 */
	public static void insertPostState(Context context, String key) {
	    SQLiteDatabase db = DBHelper.getDatabase(context);
        ContentValues cv = new ContentValues();
        cv.put("read", 1);
        cv.put("key", key);
        db.insertWithOnConflict("`forum_post_read_flag_table`", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Parses the ';'-separated id string from the special or normal preference key into a new
	 * mutable list, front first. String.split drops the trailing empty piece left by the final
	 * ';'. A missing or empty value gives an empty list, and a non-numeric piece throws
	 * NumberFormatException.
	 */
	@SuppressLint("UseValueOf") 
    public static List<Integer> getLateVisitGameIds(Context context, boolean special) {
        List<Integer> latelyVisitGameIds = new ArrayList<Integer>();
        String ids = null; 
        if (special) {
            ids = AppDataHelper.getInstance(context).getString("forum_special_lately_visit_games", null);
        } else {
            ids = AppDataHelper.getInstance(context).getString("forum_lately_visit_games", null);
        }
        if (ids != null && ids.length() > 0) {
            String[] string = ids.split(";");
            for (int i = 0; i < string.length; i++) {
                Integer index = new Integer(string[i]);
                latelyVisitGameIds.add(index);
            }
        }

        return latelyVisitGameIds;
    }
	
	/**
	 * Moves gameId to the front of the recent list and saves it. Any one existing copy is removed
	 * first, and the tail is trimmed to maxSize when maxSize > 0; zero or less means no limit.
	 * Example: stored "3;5;7;", gameId 5, maxSize 2 gives [3,7], then [5,3,7], then [5,3], saved
	 * as "5;3;". A passed-in list is changed in place.
	 */
	@SuppressLint("UseValueOf") 
    public static void addItemToLateLy(Context context, int gameId, List<Integer> latelyVisitGameIds, int maxSize, boolean special) {

        if (latelyVisitGameIds == null) {
            latelyVisitGameIds = getLateVisitGameIds(context, special);
        }

        for (int i = 0; i < latelyVisitGameIds.size(); ++i) {
            if (latelyVisitGameIds.get(i).intValue() == gameId) {
                latelyVisitGameIds.remove(i);
                break;
            }
        }
        latelyVisitGameIds.add(0, new Integer(gameId));
        // The list has at least one element after the insert above, so the save below always runs.
        while (maxSize > 0 && latelyVisitGameIds.size() > maxSize) {
            latelyVisitGameIds.remove(latelyVisitGameIds.size() - 1);
        }
        StringBuilder sBuilder = new StringBuilder();
        int size = latelyVisitGameIds.size();
        for (int i = 0; i < size; i++) {
            sBuilder.append(latelyVisitGameIds.get(i)).append(";");
        }
        if (size > 0) {
            if (special) {
                AppDataHelper.getInstance(context).putString("forum_special_lately_visit_games", sBuilder.toString());
            } else {
                AppDataHelper.getInstance(context).putString("forum_lately_visit_games", sBuilder.toString());
            }
        }
    }
	
	/**
	 * Removes the entry at position index when index is below the list size, then saves the list
	 * in the same ';' format. An empty result is stored as "", which getLateVisitGameIds reads
	 * back as an empty list. A passed-in list is changed in place.
	 */
	public static void removeLatelyGameId(Context context, int index, List<Integer> latelyVisitGameIds, int maxSize, boolean special) {
        if (latelyVisitGameIds == null) {
            latelyVisitGameIds = getLateVisitGameIds(context, special);
        }

        if (index < latelyVisitGameIds.size()) {
            latelyVisitGameIds.remove(index);
        }
        // This write is needed because the size > 0 branch below skips saving an empty list.
        if (latelyVisitGameIds.isEmpty()) {
            AppDataHelper.getInstance(context).putString(special ? "forum_special_lately_visit_games" : "forum_lately_visit_games", "");
        }
        
        StringBuilder sBuilder = new StringBuilder();
        int size = latelyVisitGameIds.size();
        for (int i = 0; i < size; i++) {
            sBuilder.append(latelyVisitGameIds.get(i)).append(";");
        }
        if (size > 0) {
            if (special) {
                AppDataHelper.getInstance(context).putString("forum_special_lately_visit_games", sBuilder.toString());
            } else {
                AppDataHelper.getInstance(context).putString("forum_lately_visit_games", sBuilder.toString());
            }
        }
    }
	
	/**
	 * 去掉html标签和空格, 名称形如"分类|名称"或"分类丨名称"时只取名称部分
	 * @param sectionName
	 * @return
	 */
	public static String handleSectionName(String sectionName) {
	    // Filters HTML, then removes every space. When the name contains '|', or else the
	    // full-width '丨', and splits into exactly two parts, only the second part is kept. "分类|名称"
	    // gives "名称", while "a|b|c" or "a|" stay as they are. Null returns null.
	    if (null != sectionName) {
    	    sectionName = StringUtils.filterHtml(sectionName);
    	    sectionName = sectionName.replace(" ", "").trim();
    	    if (sectionName.contains("|")) {
                String[] strs = sectionName.split("\\|");
                if (null != strs && strs.length == 2) {
                    sectionName = strs[1];
                }
            } else if (sectionName.contains("丨")) {
                String[] strs = sectionName.split("\\丨");
                if (null != strs && strs.length == 2) {
                    sectionName = strs[1];
                }
            }
	    }
	    return sectionName;
	}
	
	/**
	 * Looks up the message row for the key host + "_" + account. It returns a map with the note,
	 * system and friend columns of the first row, or null when there is no row. The cursor is
	 * closed on both paths.
	 */
	public static Map<String, String> queryForumMsg(Context context) {
	    SQLiteDatabase db = DBHelper.getDatabase(context);
	    String host = getHost(context);
	    String urs = AppDataHelper.getInstance(context).getAccount(context);
	    String key = host + "_" + urs;
        Cursor cursor = db.query(
                "`forum_message_table`",
                null, "key=?", new String[] { key }, null, null,
                null);
        HashMap<String, String> messageMap = null;
        if (cursor.moveToNext()) {
            messageMap = new HashMap<String, String>();
            String note = cursor.getString(cursor.getColumnIndex("note"));
            String system = cursor.getString(cursor.getColumnIndex("system"));
            String friend = cursor.getString(cursor.getColumnIndex("friend"));
            messageMap.put("note", note);
            messageMap.put("system", system);
            messageMap.put("friend", friend);
            cursor.close();
        } else {
            cursor.close();
        }
        return messageMap;
	}
	
	/**
	 * Upserts the three message values for the current host and account key. The existence query
	 * decides between update and insert, and its cursor is closed before either write.
	 */
	public static void saveForumMsg(Context context, String note, String system, String friend) {
	    SQLiteDatabase db = DBHelper.getDatabase(context);
        ContentValues cv = new ContentValues();
        String host = getHost(context);
        String urs = AppDataHelper.getInstance(context).getAccount(context);
        String key = host + "_" + urs;
        cv.put("note", note);
        cv.put("system", system);
        cv.put("friend", friend);
        
        Cursor cursor = db.query(
                "`forum_message_table`",
                null, "key=?", new String[] { key }, null, null,
                null);
        if (cursor.moveToNext()) {
            cursor.close();
            db.update("`forum_message_table`", cv, "key=?", new String[] { key });
        } else {
            cursor.close();
            cv.put("key", key);
            db.insertWithOnConflict("`forum_message_table`", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }

	}
	
	/**
	 * Removes the message row for the current host and account key, i.e. the same key
	 * queryForumMsg and saveForumMsg use.
	 */
	public static void deleteForumMsg(Context context) {
	    SQLiteDatabase db = DBHelper.getDatabase(context);
	    String host = getHost(context);
        String urs = AppDataHelper.getInstance(context).getAccount(context);
        String key = host + "_" + urs;
         db.delete("`forum_message_table`", "key=?", new String[] { key });
         
	}
	
	/**
	 * thread-2319299-1-1.html这样的url,返回"2319299"
	 * @param url
	 * @return
	 */
	public static int getThreadId(String url) {
	    // Tries two URL forms in order and returns -1 if neither gives a number. For
	    // "thread-a-b-c.html", splitting the match on '-' puts the id in the second piece, so
	    // "thread-88-2-1.html" gives 88. If that piece does not parse, the second pattern is still
	    // tried.
	    int threadId = -1;
	    if (null != url && !url.isEmpty()) {
	        
	        Pattern pattern1 = Pattern.compile("thread-\\d*?-\\d*?-\\d*?.html");
	        Matcher matcher1 = pattern1.matcher(url);
	        if (matcher1.find()) {
	            if (matcher1.group() != null) {
	                String[] nums = matcher1.group().split("-");
	                if (null != nums && nums.length > 2) {
	                    try {
	                        threadId = Integer.valueOf(nums[1]);
	                        return threadId;
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    } 
	                }
	            }
	        }
	        
	        // Matches "viewthread…tid=" followed by digits up to '&' or the end. For
	        // "viewthread.php?tid=42&page=1" the match is "viewthread.php?tid=42&", and the digits
	        // after "tid=" with the trailing '&' removed give 42.
	        Pattern pattern2 = Pattern.compile("viewthread[\\s\\S]*?tid=\\d*?(&|$)");
            Matcher matcher2 = pattern2.matcher(url);
            if (matcher2.find()) {
                if (matcher2.group() != null) {
                    String str = matcher2.group();
                    int tid = str.indexOf("tid=");
                    tid += "tid=".length();
                    if (tid > 0 && tid < str.length()) {
                        try {
                            String num;
                            if (str.endsWith("&")) {
                                num = str.substring(tid, str.length() -1 );
                            } else {
                                num = str.substring(tid, str.length());
                            }
                            threadId = Integer.valueOf(num);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } 
                    }
                }
            }
	    }
	    return threadId;
	}
	
	/**
	 * Tries two URL forms in order and returns -1 if neither gives a number. The first form needs
	 * at least two '=' in the match, because the id is taken from the third '='-separated piece.
	 * "home.php?mod=space&uid=7&do=profile" matches "home.php?mod=space&uid=7&" and gives 7, while
	 * "home.php?uid=7" has only two pieces and falls through.
	 */
	public static int getUserId(String url) {
	    int userId = -1;
	    if (null != url && !url.isEmpty()) {
            
            Pattern pattern1 = Pattern.compile("home.php[\\s\\S]*?uid=\\d*?(&|$)");
            Matcher matcher1 = pattern1.matcher(url);
            if (matcher1.find()) {
                if (matcher1.group() != null) {
                    String[] nums = matcher1.group().split("=");
                    if (null != nums && nums.length > 2) {
                        try {
                            userId = Integer.valueOf(nums[2].replace("&", ""));
                            return userId;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } 
                    }
                }
            }
            
            // For "space-uid-9.html", splitting on '-' gives "space", "uid" and "9.html", and the
            // text before the '.' gives 9.
            Pattern pattern2 = Pattern.compile("space-uid-\\d*?.html");
            Matcher matcher2 = pattern2.matcher(url);
            if (matcher2.find()) {
                if (matcher2.group() != null) {
                    String[] nums = matcher2.group().split("-");
                    if (null != nums && nums.length > 2) {
                        try {
                            int pointIndex = nums[2].indexOf(".");
                            String num = nums[2].substring(0, pointIndex);
                            userId = Integer.valueOf(num);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } 
                    }
                }
            }
        }
        return userId;
	}
	
	/**
	 * Throttle check for fetching forum messages. It returns true only when more than the refresh
	 * time has passed since the last recorded fetch and the user is logged in, and only then does
	 * it record the current time. A logged-out check therefore does not restart the interval.
	 */
	public static boolean isGetForumMsg(Context context) {
	    long time = AppConfig.getLastGetForumMsg(context, 0L);
	    // The refresh time is multiplied by 1000 to compare with millisecond timestamps; for a
	    // value of 60, a fetch recorded 30 000 ms ago gives false.
	    long span = AppConfig.getRefreshTime(context) * 1000;
	    boolean flag = false;
	    final long currentMillis = System.currentTimeMillis();
        long intervalMillis = currentMillis - time;
        if (intervalMillis > span) {
            if (AppDataHelper.getInstance(context).isLogin(context, false)) {
                AppConfig.setLastGetForumMsg(context, currentMillis);
                flag = true;
            }
        }
        return flag;
	}
}
