/*
 * Downloads an image on a background thread, then on the main thread inserts it into the device's
 * image media store and shows a toast for success or failure. The context is held only weakly. If
 * it has been collected, the download is skipped and the result step returns without doing
 * anything.
 */
package com.netease.gameforums.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveImageTask extends AsyncTask<Void, Void, Bitmap> {

	private WeakReference<Context> mContextReference;
	private String mUrl;

	public SaveImageTask(Context context, String url) {
		mContextReference = new WeakReference<Context>(context);
		mUrl = url;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// Without a context nothing is fetched and null reaches onPostExecute, which returns early
		// there too if the context is still gone.
		if (null != mContextReference.get()) {
			return ImageUtils.getNetworkImageWithCache(mContextReference.get(), mUrl);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		Context context = mContextReference.get();
		if (null == context) {
			return;
		}
		if (null == result) {
			new GSToastBottom(context, "保存图片失败", 0).show();
		} else {
			try {
				// The image title is the current time to the second, so each save gets a
				// timestamped name.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);
				String imageName = sdf.format(new Date());
				String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), result, imageName, "");

				// insertImage returns null when the insert fails, so that case shows the same
				// failure toast as a missing bitmap.
				if (null != url) {
					new GSToastBottom(context, "成功保存图片到手机", 0).show();
					// The scanner broadcast carries the content URI returned by the insert so that
					// media listeners pick up the new image.
					Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.parse(url);
					scannerIntent.setData(uri);
					context.sendBroadcast(scannerIntent);
				} else {
					new GSToastBottom(context, "保存图片失败", 0).show();
				}
			} catch (Exception e) {
				new GSToastBottom(context, "保存图片失败", 0).show();
				e.printStackTrace();
			}
		}
	}

}
