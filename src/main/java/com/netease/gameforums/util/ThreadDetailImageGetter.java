/*
 * Supplies the drawables for image tags when forum HTML is rendered into a TextView. getDrawable
 * returns a placeholder URLDrawable at once, rewrites the image URL by the stored image-size
 * setting or the network type, and queues an ImageGetterAsyncTask on a CommonThreadQueue. The task
 * downloads the image, retrying once with an alternate URL, and scales it to the TextView width.
 * onPostExecute puts the result inside the placeholder, re-sets the TextView text and releases the
 * queue's semaphore. The TextView, placeholder and semaphore are held only through weak
 * references.
 */
package com.netease.gameforums.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import com.netease.gameforums.config.Constants;
import com.netease.share.sticker.util.ScreenUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;


/**
 * Implementation of the HTML image tag retrieval interface
 */
public class ThreadDetailImageGetter implements Html.ImageGetter {
	private final String TAG = ThreadDetailImageGetter.class.getSimpleName();
	/**
	 * Smallest edge in pixels after scaling; any image below it is enlarged, keeping its aspect
	 * ratio, until its shorter side reaches it.
	 */
	private final int MIN_SIZE = 48;
	/**
	 * Pixel budgets passed to ImageUtils.convertToScaledImgUrl for "nosdn" URLs: the larger is for
	 * Wi-Fi or big images, the smaller for weak networks and the retry.
	 */
	private final int PIXELS_WIFI = (int)(720 * 720);
	private final int PIXELS_WEAK_NETWORK = (int)(256 * 256);
	Context mContext;
	WeakReference<TextView> mTextViewReference;
	/**
	 * Side of the square placeholder and the width cap for loaded images; a value of 0 gives
	 * zero-sized placeholders.
	 */
	int mTextViewWidth = 0;
	
	public ThreadDetailImageGetter(Context context, TextView textView, int with) {
		mContext = context.getApplicationContext();
		mTextViewReference = new WeakReference<TextView>(textView);
		mTextViewWidth = with;
	}
	
	@Override
	public Drawable getDrawable(String url) {
		final String urlFinal;
		final boolean isLittleBouns;
		final boolean isLocalImg;
		final URLDrawable urlDrawableFinal;
		Bitmap localBitmap = null;
		
		if (url == null) {
			return null;
		}

		LogHelper.i(TAG, url);
		// These attachment and back icons get an empty 0x0 drawable, so they take up no space in
		// the text.
		if (url.contains("attachimg.gif")||url.contains("back.gif")) {
			BitmapDrawable bitmapDrawable;
			bitmapDrawable = new BitmapDrawable(mContext.getResources());
			bitmapDrawable.setBounds(new Rect(0, 0, 0, 0));
			return bitmapDrawable;
		}

		// Any URL containing ".gif" gets the small 35dp placeholder and the default icon, instead
		// of the text-view-wide forum placeholder.
		if (url.contains(".gif")) {
			isLittleBouns = true;
		} else {
			isLittleBouns = false;
		}
		if (localBitmap != null) {
			isLocalImg = true;
		} else {
			isLocalImg = false;
		}
		URLDrawable urlDrawable = new URLDrawable(mContext, isLittleBouns);
		urlDrawableFinal = urlDrawable;
		
		if (isLocalImg) {
			BitmapDrawable bitmapDrawable;
			bitmapDrawable = new BitmapDrawable(mContext.getResources(), localBitmap);
			bitmapDrawable.setBounds(getLittleImageBounds(mContext));
			urlDrawable.drawable = bitmapDrawable;

		} else {
			// Site-relative paths are made absolute on the forum host before any suffix rewriting.
			if (url.startsWith("/")) {
				url = "http://" + ForumHelper.getHost(mContext) + url;
			}
			
			// Other values, including the default, choose by network type below.
			// Removing ".thumb.jpg" requests the full image, and appending it requests the
			// thumbnail.
			int forum_image_types = AppDataHelper.getInstance(mContext).getInt("forum_image_types", Constants.FORUM_BIG_IMAGE_WIFI_ONLY);
			// Example: with FORUM_SMALL_IMAGE, ".../a.jpg" becomes ".../a.jpg.thumb.jpg", while a
			// "nosdn" URL is rewritten with the smaller pixel budget instead.
			if (forum_image_types == Constants.FORUM_BIG_IMAGE) {
				if (url.endsWith(".thumb.jpg")) {
					url = url.replace(".thumb.jpg", "");
				} else if (url.contains("nosdn")) {
					url = ImageUtils.convertToScaledImgUrl(url, PIXELS_WIFI);
				}
			} else if (forum_image_types == Constants.FORUM_SMALL_IMAGE) {
				if (url.contains("nosdn")) {
					url = ImageUtils.convertToScaledImgUrl(url, PIXELS_WEAK_NETWORK);
				} else if (!url.endsWith(".thumb.jpg")) {
					url += ".thumb.jpg";
				}
			} else {
				boolean isWifi = NetWorkHelper.getNetworkType(mContext) == NetWorkHelper.NETWORK_WIFI;
				if (isWifi) {
					if (url.endsWith(".thumb.jpg")) {
						url = url.replace(".thumb.jpg", "");
					} else if (url.contains("nosdn")) {
						url = ImageUtils.convertToScaledImgUrl(url, PIXELS_WIFI);
					}
				} else {
					if (url.contains("nosdn")) {
						url = ImageUtils.convertToScaledImgUrl(url, PIXELS_WEAK_NETWORK);
					} else if (!url.endsWith(".thumb.jpg")) {
						url += ".thumb.jpg";
					}
				}
			}
			
			
			// The anonymous listener can capture only a final variable, and url has been
			// reassigned above, so its final value is copied here.
			urlFinal = url;
			// The semaphore handed to run() goes to the task, which releases it in onPostExecute
			// whether or not the download succeeded.
			CommonThreadQueue.getInstance(10, CommonThreadQueue.Type.LIFO).addTaskToQueue(new CommonThreadQueue.RunListener() {
				@Override
				public void run(Semaphore semaphore) {
					new ImageGetterAsyncTask(urlFinal, urlDrawableFinal, isLittleBouns, semaphore).execute();
				}
			});
		}
		
		// Returned before the download finishes, so Html lays out the placeholder's bounds first
		// and the task later replaces its inner drawable.
		return urlDrawable;
	}

	public Rect getLittleImageBounds(Context context) {
		int h = DensityUtils.dpToPx(context, 35);
		int w = DensityUtils.dpToPx(context, 35);
		Rect rect = new Rect(0, 0, w, h);
		return rect;
	}

	public Rect getBigImageBounds(Context context) {
		Rect rect = new Rect(0, 0, mTextViewWidth, mTextViewWidth);

		return rect;
	}

	/**
	 * On API 19 only, copies src and makes every pixel exactly equal to color transparent; on any
	 * other version src is returned unchanged.
	 */
	@SuppressLint("NewApi")
	private static Bitmap eraseBG(Bitmap src, int color) {
		Bitmap bmp;
		// 4.4的手机需要去除gif的背景颜色
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			int w = src.getWidth();
			int h = src.getHeight();

			bmp = src.copy(Bitmap.Config.ARGB_8888, true);
			bmp.setHasAlpha(true);
			int[] pixels = new int[w * h];

			src.getPixels(pixels, 0, w, 0, 0, w, h);

			for (int i = 0; i < w * h; i++) {
				if (pixels[i] == color) {
					pixels[i] = Color.TRANSPARENT;
				}
			}

			bmp.setPixels(pixels, 0, w, 0, 0, w, h);

		} else {
			bmp = src;
		}
		return bmp;
	}

	/**
	 * Loads one image off the main thread and fills the URLDrawable it was built with; the
	 * isLittleBouns argument is not stored.
	 */
	public class ImageGetterAsyncTask extends AsyncTask<Semaphore, Void, Drawable> {

		WeakReference<URLDrawable> mURLDrawableReference;
		String mUrl;
		WeakReference<Semaphore> mSemaphoreReference;

		public ImageGetterAsyncTask(String url, URLDrawable d, boolean isLittleBouns, Semaphore semaphore) {
			mURLDrawableReference = new WeakReference<URLDrawable>(d);
			mUrl = new String(url);
			mSemaphoreReference = new WeakReference<Semaphore>(semaphore);
		}

		@Override
		protected Drawable doInBackground(Semaphore... params) {
			Bitmap bitmap = ImageUtils.getNetworkImageWithCache(mContext, mUrl);
			// On a failed first load, the URL is switched once to its alternate: "nosdn" URLs get
			// the smaller budget, other URLs gain ".thumb.jpg", and thumbnails lose it.
			if (bitmap == null) {
				if (mUrl.contains("nosdn")) {
					mUrl = ImageUtils.convertToScaledImgUrl(mUrl, PIXELS_WEAK_NETWORK);
				} else if (!mUrl.endsWith(".thumb.jpg")) {
					mUrl += ".thumb.jpg";
				} else {
					mUrl = mUrl.replace(".thumb.jpg", "");
				}
				bitmap = ImageUtils.getNetworkImageWithCache(mContext, mUrl);
			}
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable bitmapDrawable;
			Rect rect = null;

			// Tests the URL after any retry rewrite; black pixels are then removed only on API 19.
			if(mUrl.contains(".gif")){
				bitmap = eraseBG(bitmap, Color.BLACK );
			}
			bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);

			int w = bitmapDrawable.getIntrinsicWidth();
			int h = bitmapDrawable.getIntrinsicHeight();
			LogHelper.i(TAG, mUrl + "\n" + w + "x" + h);
			// Example: if dip2px of the halved size gives 800x600 and mTextViewWidth is 600, then
			// 800 > 300, so w = 600 and h = (int)(600 / 1.333) = 450.
			if (h > 0 && w > 0) {
				float scale = w * 1.0f / h;
				float scaleTmp = 1 / 2f;
				w = ScreenUtil.dip2px(w * scaleTmp);
				h = ScreenUtil.dip2px(h * scaleTmp);
				if (w > mTextViewWidth * scaleTmp) {
					w = mTextViewWidth;
					h = (int) (mTextViewWidth / scale);
				}
				// Example: a 60x20 result has w > h, so h = 48 and w = (int)(48 * 3.0) = 144.
				if (w < MIN_SIZE || h < MIN_SIZE) {
					if (w > h) {
						h = MIN_SIZE;
						w = (int) (h * scale);
					} else {
						w = MIN_SIZE;
						h = (int) (w / scale);
					}
				}
				
				rect = new Rect(0, 0, w, h); // 设置大小

			} else {
				// An image with no known positive size falls back to the square placeholder
				// bounds.
				rect = getBigImageBounds(mContext);
			}
			bitmapDrawable.setBounds(rect);

			return bitmapDrawable;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// A null result leaves the placeholder showing its default image.
			if (result != null) {
				if (mURLDrawableReference.get() != null) {
					mURLDrawableReference.get().setBounds(result.getBounds());
					mURLDrawableReference.get().drawable = result;
				}
				if (mTextViewReference.get() != null) {
					// Setting the same text again makes the TextView lay out the spans again, so
					// the new bounds take effect.
					mTextViewReference.get().setText(mTextViewReference.get().getText());
				}
			}
			if (mSemaphoreReference != null && mSemaphoreReference.get() != null) {
				mSemaphoreReference.get().release();
			}
		}
	}


	/**
	 * A placeholder drawable while the AsyncTask is running and the image is being fetched
	 */
	public class URLDrawable extends BitmapDrawable {
		/**
		 * Inner drawable that is actually drawn; it starts as a default image and is replaced by
		 * the loaded bitmap in onPostExecute.
		 */
		protected Drawable drawable;

		public URLDrawable(Context context, boolean isLittleBouns) {
			Rect rect;
			if (isLittleBouns) {
				rect = getLittleImageBounds(context);
				drawable = ImageUtils.getDefaultIconImage(context);
			} else {
				rect = getBigImageBounds(context);
				drawable = ImageUtils.getDefaultForumImage(context);
			}
			
			this.setBounds(rect);
			drawable.setBounds(rect);
		}

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}
	}
}
