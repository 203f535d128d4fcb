/*
 * Wraps a WebView in a layout that tracks whether each page load succeeded and reports it to a
 * LoadingListener. A load can fail through a 30-second timer, a background HEAD request that
 * returns 404 or 500, a WebView error or a download link. All of these set the shared
 * mLoadingFailed flag, which onPageFinished reads to pick the reported status. Link clicks are
 * intercepted to handle go-back and share signals, collect image lists, warn before video off
 * Wi-Fi and hand off links to other hosts. Full-screen video swaps the WebView for the view
 * WebChromeClient supplies, and either onHideCustomView or exitFullScreen restores it.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.netease.gameforums.R;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.ui.activity.NewsDetailActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.NetWorkHelper;
import com.netease.gameforums.util.ShareUtils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Wraps a WebView with load timeout, HTTP status check, image click, share and full-screen video
 * handling. Full screen works in any activity; only NewsDetailActivity also hides its title bar.
 */
public class GSWebView extends LinearLayout {
	private static final String TAG = GSWebView.class.getSimpleName();

	private Context mContext = null;
	private WebView mWebView = null;
	private FrameLayout mBodyLayout;
	private FrameLayout mCustomViewContainer;
	private MyHandler mHandler;
	private GoBackListener mGoBackListener;
	private OnReceivedTitleListener mOnReceivedTitleListener;
	private LoadingListener mLoadingListener;
	private ForeignLinkListener mForeignLinkListener;
	private ImageClickListener mImageListener;
	/**
	 * Restarted on every page start and cancelled on page finish, so only a load that takes longer
	 * than mTimeOutValue ever fires it.
	 */
	private Timer mTimer;
	/**
	 * Non-null only while full-screen video is showing; inCustomView, onShowCustomView and
	 * onHideCustomView all test it for that state.
	 */
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * First image URL clicked, held until the follow-up URL carrying ImageList= arrives and is
	 * joined to it.
	 */
	private String mImageUrl;
	/**
	 * WebView scroll offset saved on entering full screen and restored on leaving, since hiding
	 * the WebView loses its position.
	 */
	private float mScrollY;
	/**
	 * Set from the ori parameter in onPageStarted; false means full-screen video switches the
	 * activity to landscape.
	 */
	private boolean mIsPortrait;
	/**
	 * Host of the last URL given to loadUrl; links whose URL does not contain it count as foreign.
	 */
	private String mOriginHost;

	private static final int mTimeOutValue = 30 * 1000;
	private static final int MSG_PAGE_TIMEOUT = 1;
	private static final int MSG_PAGE_ERROR = 2;
	/**
	 * Cleared at the start of each loadUrl call, including javascript: calls, and set by any
	 * failure path.
	 */
	private boolean mLoadingFailed;

	/* START Total img clicked listener interfaces including loaded link,attached image and new downloaded images! */
	public interface ImageClickListener{
		public void onImageClick(String allImgs);
	}

	public void setImageClickListener(ImageClickListener listener){
		this.mImageListener = listener;
	}
	/* END Total img clicked interfaces including loaded link,attached image and new downloaded images! */

	public interface GoBackListener{
		public void onGoBackClick();
	}

	public void setGoBackListener(GoBackListener listener) {
		this.mGoBackListener = listener;
	}

	/**
	 * Receives true when the page finished with no failure recorded, false otherwise.
	 */
	public interface LoadingListener{
		public void onFinishedLoading(boolean status);
	}

	public void setLoadingListener(LoadingListener listener) {
		this.mLoadingListener = listener;
	}

	/**
	 * The returned value becomes the result of shouldOverrideUrlLoading, so returning true stops
	 * the WebView from loading the link.
	 */
	public interface ForeignLinkListener {
		public boolean onLoadingForeignLink(String url);
	}

	public void setForeignLinkListener(ForeignLinkListener listener) {
		this.mForeignLinkListener = listener;
	}

	public GSWebView(Context context) {
		super(context);
		init(context);
	}

	public GSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * content WebChromeClient
	 */
	class MyWebChormeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Alerts appear as a bottom toast and are confirmed at once, so the page's script
			// carries on without a dialog.
			new GSToastBottom(getContext(), message, Toast.LENGTH_SHORT).show();
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			// Cancelling makes every JavaScript confirm() see false without asking the user.
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// Cancelling makes every JavaScript prompt() get null.
			result.cancel();
			return true;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			
			// With no custom view there is nothing to remove; only the title bar is restored.
			if (mCustomView == null){
				LogHelper.i(TAG, "onHideCustomView view is null");
				showTitleBar(true);
				return;
			}
			else {
				// Undoes the flags and orientation set in onShowCustomView, even when full screen
				// was entered in portrait.
				WindowManager.LayoutParams attrs = ((Activity) mContext).getWindow().getAttributes();
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;           // 取消全屏模式
				((Activity) mContext).getWindow().setAttributes(attrs);
				((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); //取消状态栏消失
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			showTitleBar(true);
			mWebView.scrollTo(0,(int) mScrollY);
			mWebView.setVisibility(View.VISIBLE);
			mCustomViewContainer.setVisibility(View.GONE);
			
			mCustomView.setVisibility(View.GONE);        
			mCustomViewContainer.removeView(mCustomView);
			// Tells WebView the custom view is gone so the player can stop or resume inline.
			mCustomViewCallback.onCustomViewHidden();
			
			mCustomView = null;
			LogHelper.i(TAG, "onHideCustomView");
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while one is already shown is refused by signalling the new
			// callback as hidden at once.
			if(mCustomView != null){
				LogHelper.i(TAG, "onShowCustomView view already exist");
				callback.onCustomViewHidden();
			}
			else{
				mCustomView = view;
				mScrollY = mWebView.getScrollY();
				mWebView.setVisibility(View.GONE);
				mCustomViewContainer.addView(view);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mCustomView.setVisibility(View.VISIBLE);
				mCustomView.bringToFront();
				
				mCustomViewCallback = callback;
				showTitleBar(false);
				// Only landscape pages, which lack ori=shu, hide the status bar and rotate;
				// portrait pages just swap views.
				if (!mIsPortrait) {
					LogHelper.i(TAG, "landscape");
					WindowManager.LayoutParams params = ((Activity) mContext).getWindow().getAttributes();
					params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					((Activity) mContext).getWindow().setAttributes(params);
					((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); //状态栏消失
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else {
					LogHelper.i(TAG, "portrait");
				}
				LogHelper.i(TAG, "onShowCustomView");
			}
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if(mOnReceivedTitleListener != null){
				mOnReceivedTitleListener.onReceivedTitle(view, title);
			}
		}
	}
	
	public interface OnReceivedTitleListener{
		public void onReceivedTitle(WebView view, String title);
	}
	
	public void setOnReceivedTitleListener(OnReceivedTitleListener onReceivedTitleListener){
		mOnReceivedTitleListener = onReceivedTitleListener;
	}

	/**
	 * content webViewClient
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogHelper.d(TAG, "receive error");
			super.onReceivedError(view, errorCode, description, failingUrl);
			// onPageFinished still runs after stopLoading and reports false because of this flag.
			mLoadingFailed = true;
			mWebView.stopLoading();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling stops the load of a page whose certificate failed the check.
			handler.cancel();
			LogHelper.d(TAG, "receiveSsl error");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			LogHelper.d(TAG, "should override url: " + url);
			// True means this method handled the URL and the WebView must not load it.
			boolean urlLoading = true;

			// The GoBack signal does not return, so the URL still goes through the checks below.
			if (url.contains("url://GoBack") && mGoBackListener != null) {
				mGoBackListener.onGoBackClick();
			}
			
			//过滤易信分享的url
			if (url.contains("url://yixin_share")) {
				try {
					// The decoded URL is split on ';' and fields 1 to 4 give title, tips, image
					// and link; field 0 holds the signal itself.
					String value = URLDecoder.decode(url, "UTF-8");
					String[] values = value.split(";");
					// With fewer than five fields nothing is shared, but the URL is still
					// consumed.
					if (values.length >= 5) {
						NewsItem item = new NewsItem();
						item.title = values[1];
						item.tips = values[2];
						item.img = values[3];
						item.url = values[4];
						ShareUtils.share(getContext(), item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return urlLoading;
			}
			
			/** 判断是否是图片地址 */
			if (url.contains(".jpg") || url.contains(".png") || url.contains(".jpeg") || url.contains(".bmp")
					|| url.contains(".gif")) {
				// A plain image click stores the URL and asks the page, through its getAllImg
				// function, for the full list; the WebView does not navigate to the image.
				if (!url.contains("ImageList=")) {
					mImageUrl = url;
					try {
						loadUrl("javascript:getAllImg()");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					return urlLoading;
				}
				else {
					if (mImageListener != null) {
						/** 把imageUrl拽接到前面,目的是多张图片是以分号分隔的 */
						String newImageUrlList = mImageUrl + ";" + url;
						mImageListener.onImageClick(newImageUrlList);
						return urlLoading;
					}
				}
			}

			if (url.contains("http://video.example")) {
				final AppDataHelper appDataHelper = AppDataHelper.getInstance(getContext());
				// The notice is on by default and stays on until the user checks the dialog box
				// before pressing either button.
				boolean notice = appDataHelper.getBoolean("notice_cc_video", true);
				if (notice) {
					int networkType = NetWorkHelper.getNetworkType(getContext());
					if (networkType != NetWorkHelper.NETWORK_WIFI) {
						final DialogNormal dialog = new DialogNormal(getContext(), R.style.NoTitleDialog);
						dialog.setData("温馨提示", "视频流量消耗较大，建议WiFi下查看", "取消", "继续观看");
						dialog.setCheckVisibility(true);
						dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// The checked box means "do not remind again", so the stored
								// notice flag is the inverse of the check state.
								if (dialog.getCheckState()) {
									appDataHelper.putBoolean("notice_cc_video", false);
								} else {
									appDataHelper.putBoolean("notice_cc_video", true);
								}
							}
						});
						dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								if (dialog.getCheckState()) {
									appDataHelper.putBoolean("notice_cc_video", false);
								} else {
									appDataHelper.putBoolean("notice_cc_video", true);
								}
								// Continuing loads the video URL through this class's loadUrl,
								// which resets the failure flag and restarts the status check.
								loadUrl(url);
							}
						});
						dialog.show();
						return urlLoading;
					}
				}
			}
			
			//过滤跳转外部浏览器
			if (mForeignLinkListener != null && mOriginHost != null && !url.contains(mOriginHost)) {
				LogHelper.d(TAG, "外部链接：" + url);
				return mForeignLinkListener.onLoadingForeignLink(url);
			}
			
			// The default client lets the WebView load the URL itself.
			urlLoading = super.shouldOverrideUrlLoading(view, url);
			
			return urlLoading;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogHelper.d(TAG, "page started:" + url + mLoadingFailed);
			// ori[1] is the value of the ori parameter, up to the next '&' or '='. For example,
			// "a.html?ori=shu" gives "shu", which means portrait; any other value means landscape.
			if (url.contains("ori=")) {
				String[] ori = url.substring(url.indexOf("ori=")).split("[=&]", -1);
				if (ori[1] != null && ori[1].equals("shu")) {
					mIsPortrait = true;
				}
				else {
					mIsPortrait = false;
				}
			}

			// Cancelling the previous timer keeps redirects and repeated starts from firing a
			// stale timeout.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = MSG_PAGE_TIMEOUT;
					// The timer thread cannot touch views, so the timeout goes through mHandler to
					// the thread that created it.
					mHandler.sendMessage(msg);
				}
			}, mTimeOutValue);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogHelper.d(TAG, "page finished:" + url);
			super.onPageFinished(view, url);
			// Stopping the timer here means a finished page never triggers showErrorPage.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			if(mLoadingFailed) {
				if (mLoadingListener != null) {
					mLoadingListener.onFinishedLoading(false);
				}
			}
			else {
				if (mLoadingListener != null) {
					mLoadingListener.onFinishedLoading(true);
				}
			}

			mBodyLayout.invalidate();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	/* START mainly for webview download listener, which cannot handle the link related to downloading */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
									long contentLength) {
			// Download links are not shown by the WebView, so they are treated as a failed page
			// load.
			failToLoadPage();
		}
	}
	/* END mainly for webview download listener, which cannot handle the link related to downloading */
	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
		mContext = context;
		LayoutInflater.from(getContext()).inflate(R.layout.widget_webview_layout, this);
		mWebView = (WebView) findViewById(R.id.gameservice_webview);
		mBodyLayout = (FrameLayout) findViewById(R.id.webview_body_layout);
		mCustomViewContainer = (FrameLayout) findViewById(R.id.flayou_gswebview_customViewContainer);
		mIsPortrait = false;
		// Created in init, so its messages run on the thread that built this view, normally the UI
		// thread.
		mHandler = new MyHandler(this);

		mWebView.setWebChromeClient(new MyWebChormeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		/* START when loading image, it extends the view to show image fully */
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		/* END when loading image, it extends the view to show image fully */
		
		/* START mainly for webview download listener, which cannot handle the link related to downloading */
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		/* END mainly for webview download listener, which cannot handle the link related to downloading */
	}

	public void loadUrl(final String url) {
		mLoadingFailed = false;
		// Only URLs accepted by Commons.verifyURL get the status check and host record;
		// javascript: strings just run; anything else fails at once.
		if (Commons.verifyURL(url)) {
			// getRespStatus does network I/O, so it runs on its own thread and reports back
			// through mHandler.
			new Thread(new GetStatusRunnable(url)).start();
			try {
				URL originUrl = new URL(url);
				// On a malformed URL the previous host is kept and loading still goes ahead.
				mOriginHost = originUrl.getHost();
				LogHelper.d(TAG, mOriginHost);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			LogHelper.i(TAG, url);
			mWebView.loadUrl(url);
		}
		else if (url.contains("javascript:")) {
			mWebView.loadUrl(url);
		} else {
			failToLoadPage();
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		// The WebView paints its own background over the layout, so the color must be set on both.
		mWebView.setBackgroundColor(color);
	}

	public WebView getWebView(){
		return mWebView;
	}

	private void showErrorPage() {
		// A timeout counts as failure only if progress is still below 100; a page that has loaded
		// fully is left alone.
		if(mWebView != null && mWebView.getProgress() < 100) {
			mLoadingFailed = true;
			mWebView.stopLoading();
			LogHelper.d(TAG, "show receive error");
		}
	}

	private void failToLoadPage() {
		mLoadingFailed = true;
		if (mLoadingListener != null) {
			mLoadingListener.onFinishedLoading(false);
		}
		// Reports the failure before stopping, so the listener hears false even if no
		// onPageFinished follows.
		mWebView.stopLoading();
	}

	private int getRespStatus(String url) {
		// Stays -1 whenever the request throws, and -1 never triggers the error path in
		// GetStatusRunnable.
		int status = -1;
		HttpResponse resp = null;
		try {
			HttpHead httpHead = new HttpHead(url);
			HttpClient defaultHttpClient = new DefaultHttpClient();
			String proxyHost = System.getProperty("http.proxyHost");
			// Uses the system HTTP proxy when one is set, with port 80 when http.proxyPort is
			// absent.
			if (proxyHost != null) {
				defaultHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						new HttpHost(proxyHost, Integer.getInteger("http.proxyPort", 80)));
			}
			resp = defaultHttpClient.execute(httpHead);
			status = resp.getStatusLine().getStatusCode();
		} catch (Exception e) {
		}
		LogHelper.d(TAG, "no getRespStatus");
		return status;
	}

	private class GetStatusRunnable implements Runnable {
		String mUrl;

		public GetStatusRunnable(String url) {
			mUrl = url;
		}

		@Override
		public void run() {
			int code = getRespStatus(mUrl);
			// Only 404 and 500 mark the page failed; other codes and -1 leave the load running.
			if (code == 404
					|| code == 500) {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_PAGE_ERROR;
				mHandler.sendMessage(msg);
			}
		}
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference lets the view be collected while timeout or status messages are still
		 * queued; messages for a collected view are dropped.
		 */
		private WeakReference<GSWebView> mWeakRef;

		public MyHandler(GSWebView ref) {
			mWeakRef = new WeakReference<GSWebView>(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_PAGE_TIMEOUT:
					if (mWeakRef.get() != null) {
						mWeakRef.get().showErrorPage();
					}
					break;
				case MSG_PAGE_ERROR:
					if (mWeakRef.get() != null) {
						mWeakRef.get().failToLoadPage();
					}
					break;
				default:
					break;
			}
		}
	}

	private void showTitleBar(boolean show) {
		if (mContext instanceof NewsDetailActivity) {
			if (show) {
				((NewsDetailActivity) mContext).showTitleBar();
			} else {
				((NewsDetailActivity) mContext).hideTitleBar();
			}
		}
	}

	public boolean inCustomView(){
		return (mCustomView != null);
	}
	/**
	 * Requires inCustomView() to be true, since mCustomView and mCustomViewCallback are used
	 * without a check. Unlike onHideCustomView it does not clear the full-screen window flags or
	 * restore the scroll position.
	 */
	public void exitFullScreen(){
		((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		showTitleBar(true);
		mWebView.setVisibility(View.VISIBLE);
		mCustomViewContainer.setVisibility(View.GONE);
		mCustomView.setVisibility(View.GONE);
		mCustomViewContainer.removeView(mCustomView);
		mCustomViewCallback.onCustomViewHidden();
		mCustomView = null;
	}
}
