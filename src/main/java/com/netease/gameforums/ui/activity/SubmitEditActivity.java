/*
 * Hosts a web form in an InputWebView whose URL template is filled with a question token, taken
 * from the local token store or, once that token is out of date, fetched by GetTokenTask with an
 * encrypted HTTP request. Links the page opens that carry an upload_url parameter are caught in
 * shouldOverrideUrlLoading: their parameters and cookie JSON go into mUrlHashMap and an image
 * picker opens. onActivityResult turns the picked or captured image into a file path and starts
 * UploadFileTask. That task posts the file and hands the returned image id to the page's
 * JavaScript callback. An upload link must have filled mUrlHashMap before a picker result arrives,
 * because both result handling and the upload callback read it.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUtility;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.InputWebView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.FileUtils;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImagePicker;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.TimeUtils;
import com.netease.gameforums.util.TokenHelper;
import com.netease.gameforums.util.UploadImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SubmitEditActivity extends BaseActivity
{
	private final String TAG = SubmitEditActivity.class.getSimpleName();
	private TextView mTitleTextView;
	private LinearLayout mBtnBack;
	private RelativeLayout mEditBtn;
	private InputWebView mWebView;
	private LoadingWidget mLoadingWidget;
	/**
	 * Set to the saved camera file in request case 2 and reset to null by the alert dialog
	 * buttons; case 1 declares its own local picPath instead.
	 */
	private String picPath = null;//本地图片的路径
	/**
	 * Rebuilt on each intercepted upload link, holding the raw query pairs (upload_url, filefield,
	 * size, callback, cookies) plus sid and cgi_ck pulled from the decoded cookie JSON.
	 */
	private HashMap<String,String> mUrlHashMap;
	/**
	 * Written by onReceivedError and read by onPageFinished, which fires after the error, to
	 * choose between the page and the failure view; a retry tap clears it.
	 */
	private boolean mError = false;//页面加载状态标记
	/**
	 * Format template that GetTokenTask fills with the encoded request data and the stored sid, in
	 * that order.
	 */
	private String mTokenUrl = null;
	private String mTokenPid = null;
	/**
	 * Page URL template that String.format fills with the token; for a template "…?t=%s" and token
	 * "abc" the page loaded is "…?t=abc".
	 */
	private String mUrlToFormat = null;
	private AppDataHelper mAppDataHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.submit_edit_layout);
		
		Commons.setBottomMargin(this);

		setStatusBar(findViewById(R.id.common_titlebar));

		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		initView();
		initData();
		initListener();

		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(  
				new ViewTreeObserver.OnGlobalLayoutListener() {  
					@Override  
					public void onGlobalLayout() {  
						// Treats a gap of more than 100 pixels between the whole window and the
						// activity root as the soft keyboard being open; for a 1920 root and a
						// 1100 activity root the gap is 820, so the microphone button appears.
						// This runs on every layout pass, and nothing here hides the button again
						// once it is shown.
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();  
						if (heightDiff > 100) {   
							LogHelper.i("SubmitEditActivity", "键盘已经弹出");  
							mEditBtn = (RelativeLayout)findViewById(R.id.titlebar_right_1);
							findViewById(R.id.titlebar_right_1_image).setBackgroundResource(R.drawable.icon_micp_white);
							mEditBtn.setVisibility(View.VISIBLE);
							mEditBtn.setOnClickListener(
									new View.OnClickListener()
									{
										@Override
										public void onClick(View arg0)
										{
											mWebView.startRecognize();
										}
							});
						}  
					}  
			});

	}

	@Override
	protected void onResume()
	{
		try
		{  
			// Any exception from the speech service check, including one from a missing utility
			// instance, is printed and swallowed so super.onResume still runs.
			SpeechUtility.getUtility().checkServiceInstalled();  
		}  
		catch(Exception e)
		{  
			e.printStackTrace();  
		} 
		super.onResume();
	}
	private void initView()
	{
		mBtnBack = (LinearLayout)findViewById(R.id.titlebar_back_btn);
		mTitleTextView = (TextView)findViewById(R.id.titlebar_title);
		mWebView = (InputWebView)findViewById(R.id.webview);
		mLoadingWidget = (LoadingWidget)findViewById(R.id.loading_view);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initData()
	{
		// JavaScript must be on so the page works and so UploadFileTask can run its callback
		// through a javascript: URL.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		Intent intent = this.getIntent();
		if(intent != null)
		{
			try
			{
				mTokenUrl = intent.getStringExtra("token_url");
				mTokenPid = intent.getStringExtra("token_pid");
				mUrlToFormat = intent.getStringExtra("url");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Without a url extra nothing is loaded, and the loading widget keeps whatever state
			// the layout gives it.
			if(mUrlToFormat != null)
			{
				//加载loading界面
				mLoadingWidget.setVisibility(View.VISIBLE);
				mLoadingWidget.setText(this.getResources().getString(R.string.loading_text));
				mLoadingWidget.hideStateImage();
				int gameId = Commons.getSelectedGameItem(this).id;
				String urs = mAppDataHelper.getAccount(this);

				/***************************************
				 * 从数据库中获取token，过期则重新请求
				 */
				String[] result = TokenHelper.queryToken(this,gameId, urs, 1);
				if(TokenHelper.isOutOfDate(result[1]))
				{
					GetTokenTask getTokenTask = new GetTokenTask();
					// The fetch runs off the main thread, and its onPostExecute either loads the
					// page or shows the failure state, so the loading widget stays up until then.
					getTokenTask.execute(new String[0]);		     
				}
				else
				{
					mWebView.loadUrl(String.format(mUrlToFormat,result[0]));
				}
			}
			String questionType = null;
			try
			{
				questionType = intent.getStringExtra("question_type");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			if(questionType != null)
			{
				mTitleTextView.setText(questionType);
			}
		}
		mWebView.setWebViewClient(
				new WebViewClient(){
					public boolean shouldOverrideUrlLoading(WebView view, String url){
						/**
						 * 带有upload_url参数的链接用于选择图片，解析参数后唤起图片选择器
						 */
						if(url.contains("upload_url"))
						{

							// Parsing starts at the upload_url key, so parameters before it are
							// dropped; each piece is split at its first "=", pieces without one
							// are skipped, and later duplicates overwrite earlier ones. For
							// "p?a=1&upload_url=u&callback=cb" the map becomes {upload_url=u,
							// callback=cb}, with values still URL-encoded apart from cookies.
							String queryString = url.substring(url.indexOf("upload_url"));
							mUrlHashMap = new HashMap<String,String>();
							String[] keyValues = queryString.split("&");
							for(String keyValue: keyValues)
							{
								int pivot = keyValue.indexOf("=");
								if(pivot >= 0)
								{
									String key = keyValue.substring(0, pivot);
									String value = keyValue.substring(pivot + 1);
									mUrlHashMap.put(key, value);
								}
							}
							try {  
								// A missing or malformed cookies value is printed and ignored,
								// leaving sid and cgi_ck absent, but the picker still opens.
								String cookieJSONString = URLDecoder.decode(mUrlHashMap.get("cookies"),"UTF-8");
								JSONObject cookieJsonObject = new JSONObject(cookieJSONString);
								mUrlHashMap.put("sid",cookieJsonObject.getString("sid"));
								mUrlHashMap.put("cgi_ck",cookieJsonObject.getString("cgi_ck"));
							} catch (Exception e) {
								e.printStackTrace();
							}
							ImagePicker imagePicker = new ImagePicker(SubmitEditActivity.this);
							// The picker's result comes back through onActivityResult, where case
							// 1 handles a gallery image and case 2 a camera photo.
							imagePicker.pickImage();
						}
						else
						{
							// Other links load in the same web view, and returning true in both
							// branches stops the default navigation.
							view.loadUrl(url);
						}
						return true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
					{
						super.onReceivedError(view, errorCode, description, failingUrl);
						mError = true;
						// Loading stops at the first error; onPageFinished then shows the failure
						// view.
						mWebView.stopLoading();
					}
					@Override
					public void onPageFinished(WebView view, String url) 
					{
						super.onPageFinished(view, url);
						if(mError)
						{
							mWebView.setVisibility(View.GONE);
							mLoadingWidget.setVisibility(View.VISIBLE);
							mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
							mLoadingWidget.showStateImage();
							mLoadingWidget.hideLoadingImage();
							mLoadingWidget.setText(SubmitEditActivity.this.getResources().getString(R.string.loading_fail));
							// Touching the failure view on ACTION_DOWN restores the loading state,
							// clears mError and reloads the URL that failed; returning false lets
							// the touch go on to other handlers.
							mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
										mWebView.setVisibility(View.VISIBLE);
										mLoadingWidget.showLoadingImage();
										mLoadingWidget.hideStateImage();
										mLoadingWidget.setText(SubmitEditActivity.this.getResources().getString(R.string.loading_text));
										mError = false;
										view.loadUrl(url);
										break;

									default:
										break;
									}
									return false;
								}
							});
						}
						else
						{
							mWebView.setVisibility(View.VISIBLE);
							mLoadingWidget.setVisibility(View.GONE);
						}
					}
				});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	}

	private void initListener()
	{ 
		mBtnBack.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						SubmitEditActivity.this.onBackPressed();
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
			case 1:
			{
				// The size parameter is only logged here and is not checked against the file.
				if (resultCode == RESULT_OK) 
				{
					try 
					{
						//获取相册的位置
						Uri uri = intent.getData();
						//文件的真实地址
						String picPath = FileUtils.getPath(SubmitEditActivity.this.getApplicationContext(), uri);
						// If no upload link has filled mUrlHashMap yet, this lookup throws, and
						// the catch shows the image error toast.
						String upload_url = mUrlHashMap.get("upload_url");
						String firstCookie= mUrlHashMap.get("sid");
						String secondCookie = mUrlHashMap.get("cgi_ck");
						String fileField = mUrlHashMap.get("filefield");
						String size = mUrlHashMap.get("size");
						new UploadFileTask(SubmitEditActivity.this).execute(picPath,upload_url,firstCookie,secondCookie,fileField);
						LogHelper.i(TAG,"size limit(bytes):" + size);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						new GSToastBottom(SubmitEditActivity.this, "获取图片错误> <", 1).show();
					}
				} 
			}
			break;
			case 2:
			{
				if (intent != null) 
				{
					try 
					{
						Bundle bundle = intent.getExtras();
						if (bundle != null) 
						{
							String path = null;
							/*拍摄的照片*/
							Bitmap bitmap = (Bitmap) bundle.get("data");
							if (bitmap != null) 
							{
								path = saveFile(bitmap, System.currentTimeMillis()
										+ ".jpg");
								try 
								{
									picPath = path;
									String upload_url = mUrlHashMap.get("upload_url");
									String firstCookie= mUrlHashMap.get("sid");
									String secondCookie = mUrlHashMap.get("cgi_ck");
									String fileField = mUrlHashMap.get("filefield");
									new UploadFileTask(SubmitEditActivity.this).execute(picPath,upload_url,firstCookie,secondCookie,fileField);
								} 
								catch (Exception e) 
								{
									e.printStackTrace();
								}
							}
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						new GSToastBottom(SubmitEditActivity.this, "获取图片错误> <", 1).show();
					}
				}
			}
			break;
			default:
			break;
		}
	}
	/**
	 * Both buttons do the same thing: dismiss the dialog and clear picPath.
	 */
	private void alert(String title, String tips, String leftButtonText,String rightButtonText)
	{
		final DialogNormal dialog = new DialogNormal(SubmitEditActivity.this, R.style.NoTitleDialog);
		dialog.setData(title, tips, leftButtonText, rightButtonText);
		dialog.mLeftButton.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						dialog.dismiss();
						picPath = null;
					}
				});

		// 注册"确认"按钮事件处理
		dialog.mRightButton.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						picPath = null;
					}
				});
		dialog.show();
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 into a picture folder under the download directory,
	 * creating that folder if needed, and returns the file's path. An IOException goes to the
	 * caller; in case 2 the outer catch turns it into the error toast.
	 */
	public String saveFile(Bitmap bm, String fileName) throws IOException 
	{
		String path = FileUtils.getDownloadDir() + "/picture/";
		File dirFile = new File(path);
		if (!dirFile.exists())
		{
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(path + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();
		return myCaptureFile.toString();
	}

	/**
	 * Fetches a fresh question token, stores it, and loads the form page with it; on failure it
	 * leaves the loading widget showing an error.
	 */
	public class GetTokenTask extends AsyncTask<String,Void,String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			JSONObject jsonObject = new JSONObject();
			String requestString = null;
			try 
			{
				// The request JSON carries the account twice, as account and game_uid, with the
				// pid from the intent and logintype 2.
				jsonObject.put("account", mAppDataHelper.getAccount(SubmitEditActivity.this));
				jsonObject.put("game_uid", mAppDataHelper.getAccount(SubmitEditActivity.this));
				jsonObject.put("pid", mTokenPid);
				jsonObject.put("logintype",2);
				LogHelper.i(TAG,"pid : " + mTokenPid);
				// The JSON is RC4-encrypted with the app key, Base64-encoded and URL-encoded
				// before being placed into mTokenUrl; if mTokenUrl is null or any step throws,
				// requestString stays null.
				byte[] encryptedData = RC4Utils.encryptData(jsonObject.toString().getBytes(), Commons.getRC4Key(SubmitEditActivity.this));
				String data = Commons.getURLCode(Base64Utils.encode(encryptedData),"UTF-8");
				if(mTokenUrl != null && data != null)
				{
					requestString = String.format(mTokenUrl,data,mAppDataHelper.getString("sid", ""));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return HttpHelper.doHttpGet(requestString);
		}
		@Override
		protected void onPostExecute(String result) {
			boolean loaded = false;
			if(result != null)
			{
				try
				{
					// The reply is decoded in reverse order to the request: Base64 decode, then
					// RC4 decrypt with the same key.
					byte[] encryptedData= Base64Utils.decode(result);
					byte[] jsonByteArray = RC4Utils.decryptData(encryptedData, Commons.getRC4Key(SubmitEditActivity.this));
					if(jsonByteArray != null)
					{
						String jsonString = new String(jsonByteArray,"UTF-8");
						JSONObject resultJsonObject = new JSONObject(jsonString);
						LogHelper.i(TAG,"Token Result status: " + resultJsonObject.optString("status"));
						// Only the exact string "true" counts as success; the token is then stored
						// in preferences and in the token store with the current time, which the
						// isOutOfDate check in initData later reads.
						if("true".equals(resultJsonObject.getString("status")))
						{
							mAppDataHelper.putString("questionToken", resultJsonObject.getString("que_token"));

							GameItem selectedGameItem = Commons.getSelectedGameItem(SubmitEditActivity.this);
							if(selectedGameItem != null)
							{

								/***************************************
								 * 保存token以及获取时间
								 */
								int gameId = selectedGameItem.id;
								String urs = mAppDataHelper.getAccount(SubmitEditActivity.this);
								String token = resultJsonObject.getString("que_token");
								TokenHelper.saveToken(SubmitEditActivity.this,gameId, urs, token, 1, TimeUtils.getStringDate());
								
								mWebView.loadUrl(String.format(mUrlToFormat,token));
								loaded = true;
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// Reached on a null reply, a decode or parse error, a status other than "true", or no
			// selected game; unlike onPageFinished, no retry listener is set here.
			if(!loaded)
			{
				mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
				mLoadingWidget.showStateImage();
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.setText(SubmitEditActivity.this.getResources().getString(R.string.loading_fail));
			}
		}
	}

	/**
	 * Uploads one image and reports the outcome to the page or as a toast; the constructor shows
	 * its dialog at once, on the thread that creates the task.
	 */
	public class UploadFileTask extends AsyncTask<String,Void,String>
	{
		private Activity context = null;
		private Dialog pdialog;

		public UploadFileTask(Activity ctx){
			context = ctx;
			try {
				pdialog = new DialogLoading(context, "上传中...");
				pdialog.show();
			} catch (Exception e) {
				LogHelper.i(TAG, "fail to show dialog");
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			// The parameter order must match the execute calls in onActivityResult: file path,
			// upload URL, sid, cgi_ck, file field.
			File file = new File(params[0]);
			String url = params[1];
			String firstCookie = params[2];
			String secondCookie =params[3];
			String fileField = params[4];
			return UploadImageUtils.uploadFile(file,url,firstCookie,secondCookie,fileField);
		}
		@Override
		protected void onPostExecute(String result) 
		{
			try {
				// The dialog is dismissed before the result is checked, so it closes whatever the
				// outcome.
				pdialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(result != null){
				try {
					JSONObject resultJsonObject = new JSONObject(result);
					int code =  resultJsonObject.getInt("code");
					// On code 200 the page callback runs with the quoted image id; callback "onUp"
					// and id 42 produce javascript:onUp("42"). A null result or a JSON error shows
					// nothing.
					if(code == 200){
						String callBackFuntionString = mUrlHashMap.get("callback");
						String imageId = resultJsonObject.getString("imageId");
						mWebView.loadUrl("javascript:" + callBackFuntionString + "(" + JSONObject.quote(imageId) + ")");
					}
					else if(code == 411){
						// Code 411 is shown as an image-too-large message, and any other code as a
						// general upload error.
						new GSToastBottom(SubmitEditActivity.this, "上传失败，图片太大了> <", 0).show();
					}
					else{
						new GSToastBottom(SubmitEditActivity.this, "上传图片出错> <", 0).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
