/*
 * Handles img tags during Html parsing by working on the ImageSpan that was just appended. It
 * rewrites each non-GIF source to its full-size URL, records the URLs in order, and makes them
 * clickable. It may also swap the span for a CustomImageSpan. A click goes to an external
 * OnClickListener when one is given; otherwise it opens ImagePagerActivity over every recorded
 * URL, starting at the clicked one.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.third.imageviewer.ImagePagerActivity;
import com.netease.gameforums.ui.widget.CustomImageSpan;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.XMLReader;

public class ThreadTagHandler implements Html.TagHandler{
	private WeakReference<Context> mContextReference;
	/**
	 * Image URLs in parse order, shared by every ClickableImage of this handler for index lookup;
	 * it only grows.
	 */
	private ArrayList<String> mUrlList;
	private OnClickListener mOnClickListener;
	private OnHandleTagListener mOnHandleTagListener;
	
	public ThreadTagHandler (Context context) {
		mContextReference = new WeakReference<Context>(context);
		mUrlList = new ArrayList<String>();
	}
	
	public ThreadTagHandler(Context context, OnClickListener onClickListener, OnHandleTagListener onHandleTagListener) {
		mContextReference = new WeakReference<Context>(context);
		mUrlList = new ArrayList<String>();
		this.mOnClickListener = onClickListener;
		this.mOnHandleTagListener = onHandleTagListener;
	}
	
	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		if (tag != null && tag.toLowerCase(Locale.getDefault()).equals("img")) {
			int len = output.length();
			// The image span sits on the last character of output, so only that final position is
			// searched.
			ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
			if (images == null || images.length == 0) {
				return;
			}
			String imgURL = images[0].getSource();
			if (imgURL == null || mContextReference.get() == null) {
				return;
			}
			// GIF sources are neither recorded nor clickable, but they still reach the span swap
			// below.
			if (!imgURL.contains("gif")) {
				// 使用原图地址，而不是缩略图
				if (imgURL.contains(".thumb.jpg")) {
					imgURL = imgURL.replace(".thumb.jpg", "");
				} else if (imgURL.contains("nosdn")) {
					imgURL = ImageUtils.convertToScaledImgUrl(imgURL, 262144);
				}
				mUrlList.add(imgURL);
				if (mOnHandleTagListener != null) {
					mOnHandleTagListener.onHandleImage(imgURL);
				}
				output.setSpan(new ClickableImage(mContextReference.get(), imgURL, mOnClickListener), len - 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (len >= 2) { // 图片前面不是换行时，插入空行
					char cliamgeBeforeLastCharFromOutput = output.charAt(len - 2);
					if (cliamgeBeforeLastCharFromOutput != '\n') {
						// The two newlines are inserted before the image character, moving it to
						// the end; len is refreshed so the swap below targets its new position.
						output.insert(len - 1, "\n\n");
						len = output.length();
					}
				}
			} 
			// This cast needs the application object to be a GameServiceApplication; when hasNav()
			// is false, the same drawable is re-wrapped in a CustomImageSpan.
			GameServiceApplication gsApp=(GameServiceApplication)mContextReference.get().getApplicationContext();
			if(!gsApp.hasNav()){
				ImageSpan imageSpan = new CustomImageSpan(images[0].getDrawable(), 3);
				output.removeSpan(images[0]);
				output.setSpan(imageSpan, len - 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private class ClickableImage extends ClickableSpan {
		private WeakReference<Context> contextReference;
		private String url;
		private OnClickListener mOnClickListener;

		public ClickableImage(Context context, String url) {
			this.contextReference = new WeakReference<Context>(context);
			this.url = url;
		}
		
		public ClickableImage(Context context, String url, OnClickListener onClickListener) {
			this.contextReference = new WeakReference<Context>(context);
			this.url = url;
			this.mOnClickListener = onClickListener;
		}

		@Override
		public void onClick(View widget) {
			// An external listener takes precedence, and the built-in viewer is then skipped.
			if (mOnClickListener != null) {
				mOnClickListener.onClick(widget, url);
				return;
			}
			if (contextReference.get() == null) {
				return;
			}
			// indexOf finds the first match, so a duplicate URL opens at its first occurrence, and
			// an unknown one opens at 0; with an empty list nothing happens.
			if (mUrlList.size() > 0) {
				int position = mUrlList.indexOf(url);
				if (position < 0) {
					position = 0;
				}
				// 启动图片浏览器
				Intent intent = new Intent(contextReference.get(), ImagePagerActivity.class);
				intent.putStringArrayListExtra("image_urls", mUrlList);
				intent.putExtra("image_index", position);
				contextReference.get().startActivity(intent);
			}
		}

	}

	public interface OnHandleTagListener {
		public void onHandleImage(String imageUrl);
	}
	public interface OnClickListener {
		public void onClick(View widget, String url);
	}
}
