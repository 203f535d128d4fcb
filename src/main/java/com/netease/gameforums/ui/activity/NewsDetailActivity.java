/*
 * Shows one news item, passed in the launching intent as a parcelable, inside a GSWebView, with a
 * loading widget covering the page until the web view reports whether loading finished. A mode
 * extra picks native mode, which adds a share button, or web mode, which shrinks the left title
 * button into a close icon and copies the page's own title into the title bar. Back first leaves
 * full-screen video, then steps back through web history, and only then closes the activity; a
 * fast rightward swipe on the page takes the same path. Tapping an image opens a pager over the
 * images listed in the click string, and long-pressing an image offers to save it.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.task.SaveImageTask;
import com.netease.gameforums.third.imageviewer.ImagePagerActivity;
import com.netease.gameforums.ui.widget.DialogMenu;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ExternalStorageUtils;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ShareUtils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class NewsDetailActivity extends BaseActivity implements View.OnClickListener, GSWebView.ImageClickListener {
	private static final String TAG = "NewsDetailActivity";
	/**
	 * Intent extra keys read by init: the NewsItem parcelable and the display mode.
	 */
	public static final String KEY_FOR_NEWS_ITEM = "news_item";
	public static final String KEY_FOR_MODE = "key_for_mode";
	public static final int MODE_NATIVE = 1;
	public static final int MODE_WEB = 2;
	/**
	 * Defaults to native when the intent carries no mode; decides the title bar layout, the
	 * load-failure screen and what the title back button does.
	 */
	private int mMode = MODE_NATIVE;
	private GSWebView mWebView;
	private TextView mTitleTextView;
	private LoadingWidget mLoadingView;
	/**
	 * Set in init and read later by loading, retry, share and the open-in-browser fallback.
	 */
	private NewsItem mNewsItem;
	private String mGameName;
	private TextView mTitleFailTextView;
	private FrameLayout mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail_layout);
		mTitleBar = (FrameLayout) findViewById(R.id.common_titlebar);
		setStatusBar(mTitleBar);
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		findViewById(R.id.titlebar_back_btn).setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText(getString(R.string.detail));
		// Same view as title above, so in web mode init clears the "detail" text through this
		// field.
		mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
		
		// Shown only when a web-mode load fails, in place of the normal title.
		mTitleFailTextView = (TextView) findViewById(R.id.titlebar_title_center);
		
		mWebView = (GSWebView) findViewById(R.id.webview);
		mWebView.setImageClickListener(this);
		mWebView.setBackgroundColor(getResources().getColor(R.color.text_background_color));
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		
		// The swipe listener returns false except when it fires a back action, so the web view
		// still gets its scrolls and taps.
		mWebView.getWebView().setOnTouchListener(new WebViewOnTouchListener());
		mWebView.getWebView().setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				final WebView.HitTestResult result=mWebView.getWebView().getHitTestResult();
				int hitType=result.getType();
				// Only image hits get the save menu; every hit type is logged and the long press
				// is never consumed.
				if(hitType==WebView.HitTestResult.IMAGE_TYPE){
					final DialogMenu dialog = new DialogMenu(NewsDetailActivity.this);
					dialog.setData("操作", "下载原图", new DialogMenu.OnItemClickListener() {
						
						@Override
						public void OnItemClick(int position) {
							// Position 0 is the single menu entry; for an image hit, getExtra
							// holds the image URL handed to SaveImageTask.
							switch (position) {
							case 0:
								if (ExternalStorageUtils.IsSDCardExist()){
									new SaveImageTask(NewsDetailActivity.this, result.getExtra()).execute();
								}else{
									new GSToastBottom(NewsDetailActivity.this, "没有检测到存储卡，请确认已经插入存储卡", Toast.LENGTH_SHORT).show();
								}
								break;
							default:
								break;
							}
							dialog.dismiss();
						}
					});
					// An exception while showing the dialog is printed and swallowed rather than
					// crashing the long press.
					try{
						dialog.show();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				LogHelper.i(TAG, "webView_hitType:"+hitType);
				return false;//如果返回true，那么就不会有长按的菜单了
			}
		});
		// Must follow the view lookups, since init writes to mTitleTextView and starts the web
		// view load.
		init();
		
	}

	private void init() {
		Intent intent = getIntent();
		NewsItem item = null;
		try {
			item = (NewsItem) intent.getParcelableExtra(KEY_FOR_NEWS_ITEM);
			mMode = intent.getIntExtra(KEY_FOR_MODE, MODE_NATIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cookies are set for the news URL before loadNewsUrl so the page request carries them.
		CookiesConfig.setCookiesForWebView(this, item.url);

		if (mMode == MODE_WEB) {
			findViewById(R.id.titlebar_back_btn1).setBackgroundResource(R.drawable.btn_close);
			ViewGroup.LayoutParams params = findViewById(R.id.titlebar_back_btn1).getLayoutParams();
			// 15 dp converted to pixels for both sides of the close icon.
			params.height = ScreenUtil.dip2px(15);
			params.width =  ScreenUtil.dip2px(15);
			findViewById(R.id.titlebar_back_btn1).setLayoutParams(params);
			// Left blank until the web view reports the page title through the listener below.
			mTitleTextView.setText(null);
			mWebView.setOnReceivedTitleListener(new GSWebView.OnReceivedTitleListener() {
				
				@Override
				public void onReceivedTitle(WebView view, String title) {
					mTitleTextView.setText(title);
					
				}
			});
		} else {
			findViewById(R.id.titlebar_right_1).setVisibility(View.VISIBLE);
			findViewById(R.id.titlebar_right_1).setOnClickListener(this);
		}
		// When reached from onCreate, mNewsItem is still null, so the item is stored and its page
		// loaded.
		if (mNewsItem != null && item == mNewsItem)
			super.onStart();
		else {
			mNewsItem = item;

			loadNewsUrl();
		}
	}

	/**
	 * Each call resets the loading widget to its spinner state, hides the web view and installs a
	 * fresh listener before loading, so a retry starts from the same state as the first attempt.
	 */
	private void loadNewsUrl() {
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mLoadingView.hideStateImage();
		mLoadingView.showLoadingImage();
		mWebView.setVisibility(View.INVISIBLE);
		// Setting the listener again on retry replaces the old one rather than adding a second.
		mWebView.setLoadingListener(new GSWebView.LoadingListener() {
			@Override
			public void onFinishedLoading(boolean finished) {
				mLoadingView.hideLoadingImage();
				if (finished) {
					mLoadingView.setVisibility(View.INVISIBLE);
					mWebView.setVisibility(View.VISIBLE);
				} else {
					// In web mode a failure offers to open the URL in a browser and swaps the
					// title for failure text; native mode shows a failure image instead.
					if (mMode == MODE_WEB) {
						mLoadingView.setVisibility(View.VISIBLE);
						mLoadingView.showEmptyLayoutWithButton(getResources().getString(R.string.loading_fail_use_browser), getResources()
								.getString(R.string.open_use_browser), new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Commons.openBrowser(NewsDetailActivity.this, mNewsItem.url);
							}
						});
						mTitleTextView.setVisibility(View.GONE);
						mTitleFailTextView.setVisibility(View.VISIBLE);
						mTitleFailTextView.setText("打开失败");
						
					} else{
						mLoadingView.setText(getResources().getString(R.string.loading_fail));
						mLoadingView.setStateImageResource(R.drawable.loading_fail);
						mLoadingView.showStateImage();
						// Touching the failed loading view reloads on ACTION_DOWN; returning true
						// consumes every touch on it.
						mLoadingView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									loadNewsUrl();
									break;
								}
								return true;
							}
						});
					}
				}
			}
		});
		mWebView.loadUrl(mNewsItem.url);
	}

	@Override
	public void onBackPressed() {
		handleBackEvent();
	}
	/**
	 * Order matters: full-screen custom view first, then web history, and the activity closes only
	 * when neither applies.
	 */
	private void handleBackEvent(){
		if (mWebView.inCustomView()) {
			mWebView.exitFullScreen();
			LogHelper.i(TAG, "exitFullScreen");
		} else if (mWebView.getWebView().canGoBack()) {
			mWebView.getWebView().goBack();
			LogHelper.i(TAG, "goBack");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			// Web mode closes at once, skipping web history; native mode goes through
			// handleBackEvent.
			if (mMode == MODE_WEB)
				finish();
			else
				onBackPressed();
			break;
		case R.id.titlebar_right_1:
			onClickShare();
			break;
		}
	}
	
	@Override
	public void onImageClick(String imgUrl) {
		// The click string holds the image URL before the first ';'; appending the thumbnail
		// suffix gives the form matched against the list, and an unmatched URL opens the pager at
		// index 0.
		String imgurl = imgUrl.substring(0, imgUrl.indexOf(";"));
		imgurl += "&thumbnail=400x300";
		ArrayList<String> images = getImageData(imgUrl);
		if (null != images && images.size() > 0){
			int index = images.indexOf(imgurl);
			if (index < 0){
				index = 0;
			}
			Intent intent = new Intent(this, ImagePagerActivity.class);
			intent.putStringArrayListExtra("image_urls", images);
			intent.putExtra("image_index", index);
			startActivity(intent);
		} else {
			ToastUtils.showShort(this, getString(R.string.news_open_image_fail));
		}
		LogHelper.i(TAG, "onImageClick");
	}
	
	/**
	 * Takes everything after "ImageList=" (10 characters) and splits on commas, so
	 * "...ImageList=u1,u2" gives [u1, u2]; null or empty input gives null.
	 */
	private ArrayList<String> getImageData(String ddc){
		if(null == ddc || ddc.isEmpty()){
			return null;
		}
		ArrayList<String> temp = null;
		String[] tempList = null;
		int index = ddc.indexOf("ImageList=");
		String data = ddc.substring(index + 10);
		// One fixed image URL, with its trailing comma, is cut out so it never appears in the
		// pager.
		data = data.replace("http://gameyw-gbox.nosdn.127.net/1425432190472_tufbbe.jpg,", "");
		tempList = data.split(",");
		if (null != tempList){
			temp = new ArrayList<String>(Arrays.asList(tempList));
		}
		return temp;
	}

	private void onClickShare() {
		// Share does nothing until a news item is set.
		if (mNewsItem != null)
			ShareUtils.share(this, mNewsItem);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void onComment() {
		onBackPressed();
	}

	/**
	 * Reads a URL format from app data, fills in the news id and then the sid, and GETs it; true
	 * only for a JSON "code" of 200, while a missing URL, null response or bad JSON all give
	 * false.
	 */
	class FavourTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = AppDataHelper.getInstance(NewsDetailActivity.this).getString("comment_favour_url", null);
			if (url == null)
				return false;
			String sid = AppDataHelper.getInstance(NewsDetailActivity.this).getString("sid", null);
			String res = HttpHelper.doHttpGet(String.format(url, mNewsItem.id, sid));
			if (res == null)
				return false;
			try {
				JSONObject json_obj = new JSONObject(res);
				int code = json_obj.optInt("code");
				if (code == 200)
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	class WebViewOnTouchListener implements View.OnTouchListener {
		/**
		 * Raw screen positions of the gesture's down (x1, y1) and up (x2, y2) points.
		 */
		private float x1=0.0f,x2=0.0f,y1=0.0f,y2=0.0f;
		@SuppressLint("Recycle")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float dist_x = 0;
			float dist_y = 0;
			int velocityX = 0;
			int velocityY = 0;
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				LogHelper.i(TAG, "ACTION_DOWN");
				// One tracker per gesture: created or cleared on down, recycled and nulled on up
				// so the next down starts fresh.
				if (vTracker == null) {
					vTracker = VelocityTracker.obtain();
				} else {
					vTracker.clear();
				}
				vTracker.addMovement(event);
				x1 = event.getRawX();
				y1 = event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				LogHelper.i(TAG, "ACTION_UP");
				// Zeroed so an up without a tracked down gives a negative dist_x and zero
				// velocity, which never counts as a swipe.
				x2 = 0.0f;
				y2 = 0.0f;
				if (vTracker != null) {
					vTracker.addMovement(event);
					// Units of 1000 give velocities in pixels per second.
					vTracker.computeCurrentVelocity(1000);
					velocityX = (int) vTracker.getXVelocity();
					velocityY = (int) vTracker.getYVelocity();
					x2 = event.getRawX();// 移动的结束位置坐标
					y2 = event.getRawY();
					vTracker.recycle();
					vTracker = null;
				}
				dist_x = x2 - x1;// X轴的滑动距离(确定是左滑还是右滑)
				dist_y = y2 - y1;// Y轴的滑动距离(确定是上滑还是下滑)
				float xyDiff =dist_x-Math.abs(dist_y);//只有大于0的时候，才认为是想返回了
				float fSWidth = getScreenWidth();
				// 向右快速滑动超过屏幕宽度的六分之一时返回
				if(velocityX>VELOCITYX && xyDiff>0 && dist_x > fSWidth/6){
					handleBackEvent();
					// Only a qualifying swipe consumes the up event; other ups fall through to the
					// web view.
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				LogHelper.i(TAG, "ACTION_MOVE");
				if (vTracker != null) {
					vTracker.addMovement(event);
				}
				break;
			}

			return false;
		}
	}
	
	/**
	 * Shared across the touch events of one gesture by WebViewOnTouchListener.
	 */
	private VelocityTracker vTracker = null;
	private static final int VELOCITYY = 800;
	/**
	 * Minimum rightward velocity in pixels per second for the swipe-back gesture.
	 */
	private static final int VELOCITYX = 100;
	
	private float getScreenWidth(){
		getResources().getDisplayMetrics(); 
		// Width of the window's decor view in pixels, which is 0 before layout.
		return getWindow().getDecorView().getWidth(); 
	}
	public void hideTitleBar(){
		mTitleBar.setVisibility(View.GONE);
	}
	public void showTitleBar(){
		mTitleBar.setVisibility(View.VISIBLE);
	}
}
