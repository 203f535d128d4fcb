/*
 * Shows one gift bag's details and lets the user claim or copy its activation code. onCreate reads
 * the GiftBagItem and an action flag from the Intent, and initGiftBag fills the views and picks
 * the buttons from that flag. A click on the claim button, when the stored login flag is set,
 * starts GetCodeTask: it shows a loading dialog, sends an RC4-encrypted, Base64- and URL-encoded
 * account payload by HTTP GET off the UI thread, then either opens a copy popup with the returned
 * code or shows the server status text. A successful claim switches the action from GET_CODE to
 * MY_CODE and re-runs initGiftBag, so the screen then shows the owned-code layout.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameservice.app.BaseActivity;
import com.netease.gameservice.app.GameServiceApplication;
import com.netease.gameservice.model.GiftBagItem;
import com.netease.gameservice.ui.widget.DialogLoading;
import com.netease.gameservice.ui.widget.DialogTips;
import com.netease.gameservice.ui.widget.GSToastBottom;
import com.netease.gameservice.ui.widget.GiftBagListView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 礼包详情Activity
 */
public class GameGiftBagDetailActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = GameGiftBagDetailActivity.class.getSimpleName();
    /**
     * Parcelable passed in under "giftbag_item"; when absent, initGiftBag is skipped, and
     * GetCodeTask later reads its id, so a claim needs it set.
     */
    private GiftBagItem mGiftBagItem;
    /**
     * Code shown and copied; set from the item in MY_CODE mode or from a successful GetCodeTask
     * response.
     */
    private String mGiftBagCode;
    /**
     * Either GiftBagListView.MY_CODE or GET_CODE; chooses the button layout in initGiftBag and
     * flips to MY_CODE after a claim.
     */
    private int mCurrentAction;
    private TextView mGiftTextView;
    private ImageView mTopImageView;
    private Button mGetCodeButton;
    private Button mNoCodeButton;
    private LinearLayout mCopyCodeLayout;
    private TextView mActivationCodeTextView;

    private LinearLayout mBodyLayout; // 中间部分

    private Dialog mPopupWindow;

    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_giftbag_detail_layout);
        super.setStatusBar(findViewById(R.id.common_titlebar));
        ((TextView) findViewById(R.id.titlebar_title)).setText("领取礼包");
        mBodyLayout = (LinearLayout) findViewById(R.id.giftbag_detail_body_layout);
        mGiftTextView = (TextView) findViewById(R.id.giftbag_detail_text);
        mGiftTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mActivationCodeTextView = (TextView) findViewById(R.id.tv_activation_code);
        mCopyCodeLayout = (LinearLayout) findViewById(R.id.llayout_copy_code);

        mTopImageView = (ImageView) findViewById(R.id.iv_top);
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.get_gift_bag_btn).setOnClickListener(this);
        findViewById(R.id.btn_copy).setOnClickListener(this);
        // Built once and reused; GetCodeTask shows it in its constructor and cancels it in
        // onPostExecute.
        mProgressDialog = new DialogLoading(GameGiftBagDetailActivity.this, "正在领号");
        // One popup is reused for every claimed code; showGiftBagCode re-binds its text and copy
        // listener each time.
        mPopupWindow= new Dialog(this, R.style.NoTitleDialog);
        mPopupWindow.setContentView(R.layout.game_giftbag_popupwindow);

        Intent intent = getIntent();
        if (intent != null) {
            // Any failure reading the extras is only logged, leaving the item null or the action
            // 0.
            try {
                mGiftBagItem = intent.getParcelableExtra("giftbag_item");
                mCurrentAction = intent.getExtras().getInt("action");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
         * 根据是否已领取礼包，显示不同的按钮
         */
        if (null != mGiftBagItem)
        initGiftBag();
    }
    /**
     * Also re-run after a claim, so every view it touches is set in both branches of the switch.
     * An action value other than MY_CODE or GET_CODE leaves the buttons as the layout declared
     * them.
     */
    private void initGiftBag(){
        String text = mGiftBagItem.content;
        // Content is treated as HTML; the raw string is the fallback only when fromHtml gives
        // null.
        Spanned spannedText = Html.fromHtml(text);
        if (spannedText != null) {
            mGiftTextView.setText(spannedText);
        } else {
            mGiftTextView.setText(text);
        }
        mGetCodeButton = (Button) findViewById(R.id.get_gift_bag_btn);
        mNoCodeButton = (Button) findViewById(R.id.no_gift_bag_btn);
        
        String title = mGiftBagItem.title;
        // Names longer than 12 characters are cut with no ellipsis, e.g. a 15-character title
        // shows its first 12.
        if (title != null && title.length() > 12) {
            title = title.substring(0,12);
        }
        ((TextView)findViewById(R.id.tv_name)).setText(title);
        ((TextView)findViewById(R.id.tv_count_left)).setText(mGiftBagItem.remain_count + "/" + mGiftBagItem.count);
        // Volley loads the banner through the app's shared queue and LRU cache; the gift drawable
        // serves as both placeholder and error image, and also as the fallback when verifyURL
        // rejects the URL.
        if (Commons.verifyURL(mGiftBagItem.bg_img)) {
            ImageLoader imageLoader = new ImageLoader(((GameServiceApplication)getApplicationContext()).getVolleyRequestQueue(), ImageLruCache.getInstance(getApplicationContext()));
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(mTopImageView,
                    R.drawable.gift, R.drawable.gift);
            imageLoader.get(mGiftBagItem.bg_img, listener);
        } else {
            mTopImageView.setImageResource(R.drawable.gift);
        }
        switch (mCurrentAction) {
        // Already-claimed bag: the inactive button reads "got code" and the code is shown with its
        // copy row.
        case GiftBagListView.MY_CODE:
            mGiftBagCode = mGiftBagItem.libao_code;
            mGetCodeButton.setVisibility(View.GONE);
            mNoCodeButton.setVisibility(View.VISIBLE);
            mNoCodeButton.setText(getString(R.string.got_code));
            mCopyCodeLayout.setVisibility(View.VISIBLE);
            mActivationCodeTextView.setText(mGiftBagCode);
            break;
        case GiftBagListView.GET_CODE:
            mCopyCodeLayout.setVisibility(View.GONE);
            // Only an exact zero marks the bag as exhausted; any other count shows the claim
            // button.
            if (mGiftBagItem.remain_count == 0) {
                mGetCodeButton.setVisibility(View.GONE);
                mNoCodeButton.setVisibility(View.VISIBLE);
                mNoCodeButton.setText(getString(R.string.get_code_over));
            } else {
                mGetCodeButton.setVisibility(View.VISIBLE);
                mNoCodeButton.setVisibility(View.GONE);
                mGetCodeButton.setText(getString(R.string.click_to_get_giftbag));
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.get_gift_bag_btn:
            // Not logged in means no request, only the login dialog.
            if(AppDataHelper.getInstance(GameGiftBagDetailActivity.this).getBoolean("isLogin", false)) {
                new GetCodeTask().execute();
            }
            else {
                Commons.showLoginDialog(GameGiftBagDetailActivity.this);
            }
            break;
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.btn_copy:
            onCopyPressed();
            break;
        default:
            break;
        }
    }

    private void onCopyPressed() {
        // Copies whatever mGiftBagCode holds at click time.
        Commons.copyClipboard(getApplicationContext(), mGiftBagCode);
        ToastUtils.showShort(GameGiftBagDetailActivity.this, getString(R.string.giftbag_copy_succeed));
    }

    private void showGiftBagCode() {
        // Popup width is 80% of the body layout's current width, cast down to int, e.g. 1000px
        // gives 800px; it needs the layout to have been measured.
        mPopupWindow.getWindow().setLayout((int)(mBodyLayout.getWidth()*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView)mPopupWindow.findViewById(R.id.tv_activation_code)).setText(mGiftBagCode);
        mPopupWindow.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // ClipData and the content ClipboardManager need API 11 (HONEYCOMB); older devices
                // use the text ClipboardManager.
                int sdk = android.os.Build.VERSION.SDK_INT;  
                if(sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText(null, mGiftBagCode);  
                    clipboard.setPrimaryClip(clip);
                } else {  
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  
                    clipboard.setText(mGiftBagCode);  
                }
                new GSToastBottom(GameGiftBagDetailActivity.this, getString(R.string.giftbag_copy_succeed), Toast.LENGTH_SHORT).show();
                try {
                    mPopupWindow.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Exceptions from show are caught and logged, so a failed show does not crash the claim
        // flow.
        try {
            mPopupWindow.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must be created on the UI thread, since its constructor shows the loading dialog.
     */
    private class GetCodeTask extends AsyncTask<Void, Void, String> {

        public GetCodeTask() {
            // A finishing activity skips the dialog, but execute still runs the request.
            if (isFinishing()) {
                return;
            }
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Short fixed pause before the request; an interrupt is only logged.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String response = null;
            JSONObject json = new JSONObject();
            AppDataHelper dataHelper = AppDataHelper.getInstance(GameGiftBagDetailActivity.this);
            String data;
            try {
                // Payload is {"account": stored account}, or an empty string when none is stored.
                json.put("account", dataHelper.getString("account", ""));
                // Encoding order matters: JSON bytes are RC4-encrypted with the app key, then
                // Base64-encoded, then URL-encoded so the result can go into a GET query string.
                byte[] postJsonData = RC4Utils.encryptData(json.toString().getBytes(),
                        Commons.getRC4Key(getApplicationContext()));
                String base64Data = Base64Utils.encode(postJsonData);
                data = Commons.getURLCode(base64Data);

                String sid = dataHelper.getString("sid", "");
                String request = CMSHelper.getLibaoCode(GameGiftBagDetailActivity.this,
                        mGiftBagItem.id, data, sid);
                response = HttpHelper.doHttpGet(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            try {
                // Cancelled before the result is handled, and exceptions from it are ignored.
                mProgressDialog.cancel();
            } catch (Exception e1) {}

            if (null != jsonString) {
                try {
                    LogHelper.d(TAG, jsonString);
                    JSONObject obj = new JSONObject(jsonString);
                    String code = obj.optString("libao_code");
                    obj.optInt("fetch_count");
                    // optString returns an empty string when libao_code is missing, so an absent
                    // code takes the error branch.
                    if(code.length()!= 0){ 
                        mGiftBagCode = code;
                        // Stored on the item as well, so the item carries the claimed code.
                        mGiftBagItem.libao_code = code;
                        showGiftBagCode();
                        // Switching to MY_CODE and re-running initGiftBag swaps the claim button
                        // for the "got code" state and shows the copy row.
                        if (mCurrentAction == GiftBagListView.GET_CODE) {
                            mCurrentAction = GiftBagListView.MY_CODE;
                            initGiftBag();
                        } 
                    } else {
                        // Server's status field is shown as the message; it is empty if absent.
                        String errorMsg = obj.optString("status");
                        
                        String title = GameGiftBagDetailActivity.this.getString(R.string.gift_bag_tips);
                        try {
                            new DialogTips(GameGiftBagDetailActivity.this, title, errorMsg).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new GSToastBottom(GameGiftBagDetailActivity.this, 
                            "网络不给力> <", Toast.LENGTH_LONG).show();
                }
            } else {
                new GSToastBottom(GameGiftBagDetailActivity.this, 
                        "网络不给力> <", Toast.LENGTH_LONG).show();
            }
        }
    }
}
