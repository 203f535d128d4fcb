/*
 * Shows the details of one game from a "GameInfo" parcelable extra: its icon, name, size, five
 * screenshots and description, plus one button that either downloads or starts the game. onCreate
 * reads the extras and builds a Volley ImageLoader on the application's request queue and image
 * cache before initView, which needs both. Screenshot views and request sizes are swapped to
 * portrait when imgType is 1. onResume sets flag to 1 when the package has a launch intent, and
 * buttonOnClick then branches on that flag to download the APK through DownloadService or to
 * launch the game.
 */
package com.netease.gameforums.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.DownloadService;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GameInfo;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ExternalStorageUtils;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

public class GameDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "GameDetailActivity";
    private LinearLayout mBackBtn;
    /**
     * mScrollIvs holds exactly five screenshot views, and index i shows mGameInfo.imgUrls[i].
     */
    private NetworkImageView mIconIv,mScrollIvs[];
    private TextView mNameTv, mSizeTv, mDigestTv;
    private Button mDownloadBtn;
    private GameInfo mGameInfo;
    
    /**
     * Comes from the "position" extra (0 when absent) and is only passed on to
     * DownloadService.downloadApk.
     */
    private int mPosition;
    
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_detail_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        // Exceptions while reading the extras are swallowed, and the fields keep whatever values
        // were set before the failure.
        try {
            mGameInfo = getIntent().getParcelableExtra("GameInfo");
            mPosition = getIntent().getIntExtra("position",0);
        } catch (Exception e) {

        }
        // The ImageLoader must exist before initView, which hands it to every setImageUrl call.
        RequestQueue queue = ((GameServiceApplication)getApplication()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(queue, ((GameServiceApplication)getApplication()).getImageCache());

        initView();
        setListener();
        LogHelper.i(TAG, "=============>onCreate");
    }

    private void initView() {

        ((TextView)findViewById(R.id.titlebar_title)).setText(R.string.game_details);
        mBackBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);

        // Set icon image
        mIconIv = (NetworkImageView)findViewById(R.id.iv_gamedetail_icon);
        // A URL that fails Commons.verifyURL gets a default background instead of a network
        // request.
        if (Commons.verifyURL(mGameInfo.iconUrl)) {
            mIconIv.setImageUrl(mGameInfo.iconUrl, mImageLoader);
        } else {
            mIconIv.setBackgroundResource(R.drawable.default_icon_background);
        }
        // Set name
        mNameTv = (TextView)findViewById(R.id.tv_gamedetail_name);
        mNameTv.setText(mGameInfo.name);
        // Set size
        mSizeTv = (TextView)findViewById(R.id.tv_gamedetail_size);
        // The size value is appended as it is after the label resource, with no unit formatting
        // here.
        mSizeTv.setText(getString(R.string.size)
                        + mGameInfo.size
                        );
        mDownloadBtn = (Button) findViewById(R.id.btn_gamedetail_download_or_start);

        // Set Screen shots
        mScrollIvs = new NetworkImageView[5];
        mScrollIvs[0] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll1);
        mScrollIvs[1] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll2);
        mScrollIvs[2] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll3);
        mScrollIvs[3] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll4);
        mScrollIvs[4] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll5);
        
        // These are the pixel sizes requested in the scaled screenshot URLs; by default they use
        // the landscape dimensions.
        int width = getResources().getDimensionPixelSize(R.dimen.gamedetail_network_image_width);
        int height = getResources().getDimensionPixelSize(R.dimen.gamedetail_network_image_height);
        
        // Change layout_width and layout_height and margin in mScrollIvs
        // for vertical screen shots
        if (mGameInfo.imgType == 1) { // vertical screen shot
            // Swaps the requested size for portrait shots; for example, if the dimensions were 200
            // wide and 120 high, the URLs would ask for 120 by 200.
            width = height;
            height = getResources().getDimensionPixelSize(R.dimen.gamedetail_network_image_width);
            // The view sizes are also swapped, using the image_height dimension as width. The
            // first four views share this one params object with top, left and bottom margins.
            LinearLayout.LayoutParams svLayoutParams = 
                    new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.gamedetail_image_height),
                            getResources().getDimensionPixelSize(R.dimen.gamedetail_image_width));
            int margin = getResources().getDimensionPixelSize(R.dimen.gamedetail_image_margin);
            svLayoutParams.topMargin = margin;
            svLayoutParams.leftMargin = margin;
            svLayoutParams.bottomMargin = margin;
            for (int i = 0 ;i < 4 ; i++) {
                mScrollIvs[i].setLayoutParams(svLayoutParams);
                mScrollIvs[i].setBackgroundResource(R.drawable.default_img_background_vertical);
            }
            // A separate object is needed because the first one is shared by four views; adding
            // rightMargin to it would change all of them, while only the last view in the row gets
            // the right margin.
            svLayoutParams = 
                    new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.gamedetail_image_height),
                            getResources().getDimensionPixelSize(R.dimen.gamedetail_image_width));
            svLayoutParams.topMargin = margin;
            svLayoutParams.leftMargin = margin;
            svLayoutParams.bottomMargin = margin;
            svLayoutParams.rightMargin = margin;
            mScrollIvs[4].setLayoutParams(svLayoutParams);
            mScrollIvs[4].setBackgroundResource(R.drawable.default_img_background_vertical);
            
        }
        // The loop reads exactly five entries, so imgUrls must have at least five, each castable
        // to String. An invalid scaled URL falls back to default_icon_background, which replaces
        // the vertical background set above.
        for(int i = 0;i < 5;i++) {
            String url = ImageUtils.convertToScaledImgUrl(
                                    (String) mGameInfo.imgUrls[i] ,width, height);
            if (Commons.verifyURL(url)) {
                mScrollIvs[i].setImageUrl(url, mImageLoader);
            } else {
                mScrollIvs[i].setBackgroundResource(R.drawable.default_icon_background);
            }
        }

        // Set digest
        mDigestTv = (TextView)findViewById(R.id.tv_gamedetail_digest);
        mDigestTv.setText(mGameInfo.description);
    }
    
    @Override
    protected void onResume() {
        mIconIv.setDefaultImageResId(R.drawable.default_icon_background);
        // flag is only ever raised to 1 here and never reset to 0, so a value of 1 from the extra
        // is kept.
        if (mGameInfo.pkgName != null && getPackageManager().getLaunchIntentForPackage(mGameInfo.pkgName) != null) {
            mGameInfo.flag = 1;
        }
        // The button text is changed only for flag 1; otherwise it keeps the text from the layout.
        if (mGameInfo.flag == 1) {
            mDownloadBtn.setText(getResources().getString(R.string.start_right));
        }
        super.onResume();
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.btn_gamedetail_download_or_start:
                buttonOnClick();
                break;
        }
    }
    
    private void buttonOnClick() {
        // Flag values other than 0 and 1 do nothing.
        switch (mGameInfo.flag) {
        case 0: // not installed, download
            // Without external storage, a toast is shown and no download starts.
            if (!ExternalStorageUtils.IsSDCardExist()) {
                ToastUtils.showShort(GameDetailActivity.this,
                        getResources().getString(R.string.gamerecommand_no_storage_card_hint));
                break;
            }
            ToastUtils.showShort(GameDetailActivity.this,
                    getResources().getString(R.string.start_download) + mGameInfo.name);
            // The download gets the list position, this app's package name and the game's package
            // name, along with the URL and display name.
            DownloadService.downloadApk(mGameInfo.downloadUrl, mPosition, 
                    mGameInfo.name, getPackageName(), mGameInfo.pkgName);
            break;
        case 1: // installed, start the game
            ToastUtils.showShort(GameDetailActivity.this,
                    getResources().getString(R.string.start_game) + mGameInfo.name);
            Commons.startGame(GameDetailActivity.this, mGameInfo.pkgName);
            break;
        }
    }
}
