/*
 * Opens a share dialog for a title, text, image and link, then hands the chosen platform to
 * ShareSDK's OnekeyShare with a shortened message. Both public share methods go through
 * shareWithCustomizeDialog, which ignores calls within a second of the last accepted one. Picking
 * the copy-link item puts the URL on the clipboard; any other item calls doShare with its tag as
 * the platform.
 */
package com.netease.gameforums.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.CheckImageTask;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.netease.gameforums.R;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.ui.widget.ShareDialog;

import java.util.HashMap;

/**
 * 统一管理分享相应方法
 */
public class ShareUtils {
	/**
	 * Time of the last accepted share, shared by all callers for the one-second guard.
	 */
	private static long mLastClickTime = 0;

	public static void share(Context context, NewsItem item) {
		shareWithCustomizeDialog(context, item.title, item.tips, item.img,
				item.url);
	}

	public static void share(Context context, String title, String text,
			String imageUrl, String url) {
		shareWithCustomizeDialog(context, title, text, imageUrl, url);
	}

	@SuppressWarnings("unused")
	private static void shareNotDialog(Context context, String title,
			String text, String imageUrl, String url) {
		// 初始化ShareSDK
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();

		LogHelper.i("Share", "url:" + url + "title:" + title + "text:" + text);
		Spanned tips = Html
				.fromHtml(StringUtils.filterHtml(text));
		tips = HtmlHelper.removeBlankLines(tips);
		StringBuffer fullText = new StringBuffer();
		fullText.append(title).append(" ").append(tips.toString());

		// Here the limit excludes the URL: 130 characters become the first 100 plus "...", then
		// the URL is appended with no separator.
		int maxLength = 100; // 分享文字限制
		if (fullText.length() > maxLength)
			fullText = new StringBuffer(fullText.toString().substring(0,
					maxLength) + "...");
		fullText.append(url);
		oks.setUrl(url);
		oks.setTitle(title);
		oks.setText(fullText.toString());
		oks.setTitleUrl(url);

		new CheckImageTask(imageUrl, oks, context).execute();
	}

	private static void shareWithCustomizeDialog(Context context, String title,
			String text, String imageUrl, String url) {
		long current = System.currentTimeMillis();
		long temp = current - mLastClickTime;
		// Example: last accepted at 10000 ms, a call at 10400 gives 400 and returns without
		// updating the time, so a call at 11100 (1100) opens the dialog. A zero or negative gap,
		// as when the clock moves back, is not blocked.
		if (0 < temp && temp < 1000) {
			return;
		}
		mLastClickTime = current;
		ShareDialog shareDialog = new ShareDialog(context,
				R.style.NoTitleDialog);
		shareDialog
				.setCancelButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareDialog.dismiss();
					}
				});
		shareDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each adapter item is a map whose "ItemTag" entry names the platform or the
				// copy-link action.
				String itemTag = ((HashMap<String, String>) parent
						.getItemAtPosition(position)).get("ItemTag");
				if ("CopyLink".equals(itemTag)) {
					Commons.copyClipboard(context, url);
					ToastUtils.showShort(context, "已复制到剪贴板");
				}
				else
				{
					doShare(context, itemTag, title, text, imageUrl, url);
				}
				shareDialog.dismiss();
			}
		});
		try {
			shareDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 分享实现
	 * 
	 * @param itemTag
	 *            分享平台tag
	 * @param title
	 * @param text
	 * @param imageUrl
	 * @param url
	 */
	private static void doShare(Context context, String itemTag,
			String title, String text, String imageUrl, String url) {
		// 初始化ShareSDK
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();

		// A null tag leaves the platform unset.
		if(itemTag != null)
		{
			oks.setPlatform(itemTag);
		}
		Spanned tips = Html
				.fromHtml(StringUtils.filterHtml(text));
		tips = HtmlHelper.removeBlankLines(tips);

		StringBuffer fullText = new StringBuffer();
		fullText.append(title).append(" ").append(tips.toString());

		// The 140-character budget covers text plus URL. Example: a 40-character URL with 120
		// characters of title and text exceeds it, so the text is cut to 100 characters plus "..."
		// and the URL follows, 143 in all; a URL longer than 140 leaves only "..." before it.
		int maxLength = 140; // 分享文字限制，包含url
		if (fullText.length() + url.length() > maxLength)
			fullText = new StringBuffer(fullText.toString().substring(0,
					Math.max(0, maxLength - url.length())) + "...");
		fullText.append(url);
		oks.setUrl(url);
		oks.setDialogMode();
		oks.setTitle(title);
		oks.setText(fullText.toString());
		oks.setTitleUrl(url);
		new CheckImageTask(imageUrl, oks, context).execute();
	}

}
