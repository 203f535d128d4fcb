/*
 * Shows a game's web forum inside a GSWebView. onCreate finds the GameItem whose id matches the
 * "gameid" extra, then reads that game's forum link and open type from the local game_config
 * table; if no link is found, GetGameConfigTask fetches the config in the background and queries
 * the table again. initForum then either loads the link as it is or, when the user is logged in,
 * runs GetTokenTask, whose getToken call asks a token service for a forum token and rewrites
 * mForumUrl into an auto-login address before loadForumUrl shows it. mForumUrl and mOpenType are
 * shared state: queryForumUrl and GetTokenTask write them, and the loaders read them.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.RSAUtils;
import com.netease.gameforums.util.TimeUtils;
import com.netease.gameforums.util.TokenHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumInWebActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "ForumInWebActivity";
	private GameItem mGameItem;
	private GSWebView mWebView;
	private String mForumUrl;
    private LoadingWidget mLoadingView;
	private AppDataHelper mAppDataHelper;
	/**
	 * Fallback token endpoint, passed as the default when reading the "forum_token_url" value from
	 * AppDataHelper.
	 */
	private static String FORUM_TOKEN_URL = "http://forum-token.example/api/bbstoken";
	/**
	 * Fallback site address sent as "url" in the token request when no "mobile_game_url" value is
	 * stored.
	 */
	private static String MOBILE_GAME_URL = "http://m.games.example";
	
	/**
	 * Holds the "tips" column of the matching game_config row; GetTokenTask treats the value "1"
	 * as a request to route the login through the mobile game site.
	 */
	private String mOpenType;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_inweb_layout);
		Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
		((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);	
		mWebView = (GSWebView)findViewById(R.id.forum_webview);
		mLoadingView = (LoadingWidget)findViewById(R.id.loading_view);
		mAppDataHelper = AppDataHelper.getInstance(this);
		GameServiceApplication application = (GameServiceApplication)getApplicationContext();
		List<GameItem> gameItems = application.getGameList();
		// Defaults to 0 when the extra is absent; if no game in the list matches, mGameItem stays
		// null, the title keeps its layout text and initForum shows the placeholder.
		int gameId = getIntent().getIntExtra("gameid", 0);
		for (GameItem gameItem	:	gameItems) {
			if (gameItem.id	== gameId) {
				mGameItem	= gameItem;
				break;
			}
		}
		TextView titleTv	= ((TextView)findViewById(R.id.titlebar_title));
		if (mGameItem != null) {
			titleTv.setText(mGameItem.name+"论坛");
		}
		
		// The lookup runs synchronously on the main thread; a null mForumUrl afterwards means no
		// local row exists yet, so the config is fetched remotely first.
		queryForumUrl(gameId);
		if(this.mForumUrl != null) {
			initForum();
		} else {
			new GetGameConfigTask().execute();
		}
	}
	
	private void initForum() {
		// Both a known game and a link accepted by Commons.verifyURL are required; otherwise the
		// web view is hidden and the "coming soon" state is shown instead.
		if (mGameItem != null && Commons.verifyURL(mForumUrl)) {
			// 已登录时先取论坛Token，以自动登录的地址打开网页论坛
			if (mAppDataHelper.isLogin(this, false)) {
				new GetTokenTask().execute();
			} else {
				loadForumUrl();
			}
		} else {
			mWebView.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.hideLoadingImage();
            mLoadingView.setStateImageResource(R.drawable.loading_no_data);
            mLoadingView.setText("敬请期待!");
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
	    case R.id.titlebar_back_btn:
	    	// The back button first walks back through the web page history and leaves the
	    	// activity only when there is no earlier page.
	    	if (mWebView.getWebView().canGoBack()) {
	    		mWebView.getWebView().goBack();
	    	}	else	{
	    		onBackPressed();
	    	}
	    	break;
	    case R.id.titlebar_btn_3:
            Intent intent = new Intent(this, SelectGameActivity.class);
            startActivity(intent);
	    	break;
	    default:
	    	break;
		}
	}
	
	/**
	 * Shows the spinner and keeps the web view hidden until the listener reports the outcome; the
	 * listener is replaced on every call, so each retry installs a fresh one.
	 */
	private void loadForumUrl() {
	    mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mWebView.setVisibility(View.GONE);
        mWebView.setLoadingListener(new GSWebView.LoadingListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public void onFinishedLoading(boolean success) {
				mLoadingView.hideLoadingImage();
				if (success)
				{
					mLoadingView.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				} else	{
					mLoadingView.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
					mLoadingView.setText(getResources().getString(R.string.loading_fail));
		            mLoadingView.setStateImageResource(R.drawable.loading_fail);
		            mLoadingView.showStateImage();
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// tapping the failure view retries loading
							switch (event.getAction()) {
				            case MotionEvent.ACTION_DOWN:
				            	// The touch listener is removed before reloading, so one tap
				            	// starts a single retry; a new listener is attached only if that
				            	// retry fails too.
				            	v.setOnTouchListener(null);
				            	loadForumUrl();
				                break;
				            default:
				                break;
				            }
							return true;
						}
					});
				}
			}
		});
        mWebView.loadUrl(mForumUrl);
	}
	
	/**
	 * Only the first matching row is used; when no row matches, mForumUrl and mOpenType keep
	 * whatever values they already had.
	 */
	private void queryForumUrl(int gameId) {
		SQLiteDatabase db	= DBHelper.getDatabase(ForumInWebActivity.this);
    	Cursor cursor = db.query(" `game_config` ", new String[]{"link", "tips"},
    			"game_id=? and template=?", new String[]{Integer.toString(gameId), "论坛"}, null, null, null);
    	if(cursor.moveToNext())
    	{
    		mForumUrl = cursor.getString(0);
    		mOpenType = cursor.getString(1);
    		LogHelper.i(TAG, mOpenType);
    	}
    	cursor.close();
	}
 // 获取论坛Token的AsyncTask
    private class GetTokenTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String ... params) {
            return getToken();
        }
        
        @Override
        protected void onPostExecute(String token) {
            if (token != null && mForumUrl != null) {
            	// The login key is the account, a newline and the current epoch milliseconds, for
            	// example "acc\n1700000000000", RSA-encrypted with the key string from resources,
            	// Base64-encoded, then URL-encoded.
            	String key			= mAppDataHelper.getAccount(ForumInWebActivity.this);
            	key += "\n"+(new Date()).getTime();
            	String publicKey = getString(R.string.forum_token_private_key);
            	byte[] encryptData	= RSAUtils.encryptByPrivateKey(key.getBytes(), publicKey);
            	key = Commons.getURLCode(Base64Utils.encode(encryptData), "UTF-8");
            	String ref = mForumUrl;
            	String realUrl = "";
            	// For open type "1", the base address becomes the mobile game site and the
            	// original forum link is encrypted the same way as the key and passed as ref; for
            	// any other value, ref is empty. For example, with link L and type "0", the result
            	// is L + "/plugin.php?...&ref=".
            	if (mOpenType != null && mOpenType.equals("1")) {
            		mForumUrl = "http://m.games.example";
            		encryptData	= RSAUtils.encryptByPrivateKey(ref.getBytes(), publicKey);
                	realUrl = Commons.getURLCode(Base64Utils.encode(encryptData), "UTF-8");	
            	}
            	mForumUrl += "/plugin.php?id=auto_login&act_name=login&game_sid="+
                    token + "&urs="+ key  + "&ref=" + realUrl;
            }
            // When no token was obtained, mForumUrl is left unchanged, so the forum still loads
            // without auto-login; the no-data state appears only if there is no link at all.
            if (mForumUrl != null) {
            	loadForumUrl();
            } else {
            	mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.hideLoadingImage();
                mLoadingView.showStateImage();
                mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                mLoadingView.setText(getString(R.string.loading_nodata));
            }
        }
    }
    
    /**
     * Fetches the game config with CMSHelper off the main thread, then in onPostExecute queries
     * game_config again on the main thread; a link shows up there only if that call stored one.
     */
    private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			CMSHelper.doGetGameConfig(getIntent().getIntExtra("gameid", 0), ForumInWebActivity.this);
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			queryForumUrl(getIntent().getIntExtra("gameid", 0));
			if (mForumUrl == null || mGameItem == null) {
				mWebView.setVisibility(View.INVISIBLE);
	            mLoadingView.setVisibility(View.VISIBLE);
	            mLoadingView.hideLoadingImage();
	            mLoadingView.setStateImageResource(R.drawable.loading_no_data);
	            mLoadingView.setText("敬请期待!");
			} else {
				initForum();
			}
			super.onPostExecute(result);
		}
			
    }
    
    /**
     * Builds the JSON {"account", "url"}, RC4-encrypts it with the stored rc4Key, Base64- and
     * URL-encodes it, and sends a GET request to the token URL with data and sid parameters. The
     * reply is Base64-decoded, RC4-decrypted and parsed; if "status" is true, "bbs_token" is saved
     * through TokenHelper and returned. Any failed step returns null. This runs on the task's
     * worker thread.
     */
    private String getToken() {
        String token	= null;
        String forumTokenUrl	= mAppDataHelper.getString("forum_token_url", FORUM_TOKEN_URL);
        String paramStr	= mAppDataHelper.getAccount(this);
        StringBuilder paramBuilder = new StringBuilder();
        JSONObject jsonObject = new JSONObject();
        try {
        	jsonObject.put("account", paramStr);
        	jsonObject.put("url", mAppDataHelper.getString("mobile_game_url", MOBILE_GAME_URL));
        } catch (JSONException e)  {
        	LogHelper.i(TAG, e.getMessage());
        	return token;
        }
        byte[] rc4Data	= RC4Utils.encryptData(jsonObject.toString().getBytes(), mAppDataHelper.getString("rc4Key", ""));
        if(rc4Data != null) {
        	paramStr = Base64Utils.encode(rc4Data);
        	paramStr = Commons.getURLCode(paramStr, "UTF-8");
        	// If the encoded payload is empty, no request is sent and token stays null.
        	if (!paramStr.isEmpty()) {
        		paramBuilder	= new StringBuilder();
                paramBuilder.append(forumTokenUrl).append("?data=").append(paramStr)
                .append("&sid=").append(mAppDataHelper.getString("sid", ""));
                token	= HttpHelper.doHttpGet(paramBuilder.toString());
        	}
        	if(token != null) {
        		rc4Data	= Base64Utils.decode(token);
        		rc4Data = RC4Utils.decryptData(rc4Data, mAppDataHelper.getString("rc4Key", ""));
        		if (rc4Data != null) {
        			token = new String(rc4Data);
                	try {
                		jsonObject	= new JSONObject(token);
                		if (jsonObject.getBoolean("status")) {
                        	token   = jsonObject.getString("bbs_token");
                        	// mGameItem is dereferenced here without a check; initForum starts
                        	// GetTokenTask only when mGameItem is non-null, which keeps this call
                        	// valid.
                        	TokenHelper.saveToken(this, mGameItem.id, mAppDataHelper.getAccount(this), token, 0, 
                        			TimeUtils.getStringDate());
                        } else	{
                        	token = null;
                        }
					} catch (JSONException e) {
						LogHelper.e(TAG, e.toString());
						token = null;
					}
                	
        		} else	{
        			token = null;
        		}
        	}
        }
        return token;
    }
    
}
