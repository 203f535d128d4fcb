package com.netease.gameforums.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件及目录
 *
 * App files on external storage live under <external storage>/gameforums.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String APP_DIR = "gameforums";
    /** Images to upload are scaled so that their longer side is at most this many pixels. */
    private static final int UPLOAD_IMAGE_MAX_SIDE = 1280;

    private static String getAppDir() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + APP_DIR;
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * 论坛拍照图片目录（以 / 结尾）
     */
    public static String getForumCameraImageFile() {
        return makeDir(getAppDir() + "/camera/forum") + "/";
    }

    public static String getForumCameraImageFileWithName(String name) {
        return getForumCameraImageFile() + name;
    }

    /**
     * 客服聊天拍照图片
     */
    public static String getChatCameraImageFile() {
        return makeDir(getAppDir() + "/camera/chat") + "/chat_camera.jpg";
    }

    /**
     * 语音识别录音文件（位于应用缓存下的 xunfei 目录）
     */
    public static String getXunFeiVoiceDir(Context context) {
        return makeDir(context.getCacheDir().getPath() + "/xunfei") + "/iat.wav";
    }

    public static String getDownloadDir() {
        return makeDir(getAppDir() + "/download");
    }

    public static String getCrashLogDir(Context context) {
        return makeDir(context.getFilesDir().getPath() + "/crash");
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean delete(String path) {
        return path != null && delete(new File(path));
    }

    /**
     * Total size of the files under a folder, in MB with two decimals.
     */
    public static double getFolderSizeMB(File folder) {
        return Math.round(getSize(folder) * 100.0 / (1024 * 1024)) / 100.0;
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    /**
     * A JPEG copy of the image in the app's cache, scaled down so its longer side is at most
     * UPLOAD_IMAGE_MAX_SIDE. When the image cannot be read or written, the original path.
     */
    public static String getCompressedPath(Context context, String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int side = Math.max(options.outWidth, options.outHeight);
            if (side <= 0) {
                return path;
            }
            options.inSampleSize = 1;
            while (side / options.inSampleSize > UPLOAD_IMAGE_MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return path;
            }
            File out = new File(makeDir(context.getCacheDir().getPath() + "/upload"),
                    "upload_" + new File(path).getName() + ".jpg");
            FileOutputStream fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            bitmap.recycle();
            return out.getPath();
        } catch (Exception e) {
            LogHelper.e(TAG, e.toString());
            return path;
        }
    }

    /**
     * The file path behind a file:// or content:// (MediaStore) uri, or null.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
}
