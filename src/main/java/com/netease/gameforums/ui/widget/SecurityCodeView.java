/*
 * Builds a modal captcha panel in code and loads one header image and nine tile images on a
 * background task. Tapping a tile dims it and appends its number to mCode in tap order. loadImages
 * resets mCode and the tile alphas before each fetch, so every reload starts a fresh answer. The
 * cancel button and the backdrop report the current code with justHide true; the confirm button
 * reports it with justHide false.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.VerifyUtils;

import java.util.List;

/**
 * 登录验证码：整屏浮层，上方是题目图片，下方 3x3 九张小图。依题目顺序点选小图，点“确定”后把
 * 所选小图的序号（1-9，按点选顺序连成字符串，如 "275"）交给 IFinish；点“取消”或浮层空白处只关闭。
 * 图片来自 VerifyUtils.getCodeBitmapList（pref codeImageUrl 加 sid），点题目图片换一张。
 */
public class SecurityCodeView extends FrameLayout implements View.OnClickListener {
    private ImageView mHeaderIv;
    /**
     * Tiles are stored row by row at indexes 0-8; each tile's tag is its index plus one.
     */
    private final ImageView[] mTiles = new ImageView[9];
    private TextView mTipsTv;
    /**
     * Holds the answer being built; loadImages replaces it with a new builder rather than clearing
     * it.
     */
    private StringBuilder mCode = new StringBuilder();
    private IFinish mFinish;

    public interface IFinish {
        /**
         * The code is passed even when justHide is true, so the receiver must check the flag
         * before treating the code as a submission.
         */
        void onFinish(String code, boolean justHide);
    }

    public SecurityCodeView(Context context) {
        super(context);
        init(context);
    }

    public SecurityCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // One unit is 60dp in pixels, e.g. 120px at density 2. The header is 3 units wide and 1
        // unit high and each tile is 1x1, so the 3x3 grid matches the header's width.
        int unit = (int) (30 * 2 * getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(unit / 4, unit / 4, unit / 4, unit / 4);
        // A clickable panel consumes taps on its own padding, so those taps do not reach the
        // backdrop listener that closes the overlay.
        panel.setClickable(true);
        mTipsTv = new TextView(context);
        mTipsTv.setText("请按图中顺序点选下方图片");
        panel.addView(mTipsTv);
        mHeaderIv = new ImageView(context);
        mHeaderIv.setScaleType(ImageView.ScaleType.FIT_XY);
        mHeaderIv.setOnClickListener(this);
        panel.addView(mHeaderIv, new LinearLayout.LayoutParams(unit * 3, unit));
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < 3; col++) {
                ImageView tile = new ImageView(context);
                tile.setScaleType(ImageView.ScaleType.FIT_XY);
                // The tag is the digit that gets appended to the answer: row 1, column 2 gives
                // 1*3+2+1 = 6.
                tile.setTag(row * 3 + col + 1);
                tile.setOnClickListener(this);
                mTiles[row * 3 + col] = tile;
                line.addView(tile, new LinearLayout.LayoutParams(unit, unit));
            }
            panel.addView(line);
        }
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is ignored until at least one tile has been picked.
                if (mCode.length() > 0) {
                    finish(false);
                }
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(buttons, new LinearLayout.LayoutParams(unit * 3, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // This listener receives only taps on the backdrop outside the panel, and it closes
        // without submitting.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });
        // Fetching starts as soon as the view is constructed.
        loadImages();
    }

    public void setFinish(IFinish finish) {
        mFinish = finish;
    }

    /**
     * Does nothing when no listener is set, so the overlay stays open.
     */
    private void finish(boolean justHide) {
        if (mFinish != null) {
            mFinish.onFinish(mCode.toString(), justHide);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mHeaderIv) {
            loadImages();
        } else if (v.getAlpha() == 1f) {
            v.setAlpha(0.4f);
            // The tag is an Integer, and append(Object) adds its decimal text, e.g. 7 becomes "7".
            mCode.append(v.getTag());
        }
    }

    private void loadImages() {
        // The reset happens before the fetch, so taps made while the new images are loading count
        // toward the new round.
        mCode = new StringBuilder();
        for (ImageView tile : mTiles) {
            tile.setAlpha(1f);
        }
        new AsyncTask<Void, Void, List<Bitmap>>() {
            @Override
            protected List<Bitmap> doInBackground(Void... params) {
                // Runs off the UI thread; the sid comes from the stored preferences and is null
                // when none is stored.
                return VerifyUtils.getCodeBitmapList(getContext(),
                        AppDataHelper.getInstance(getContext()).getString("sid", null));
            }

            @Override
            protected void onPostExecute(List<Bitmap> bitmaps) {
                // Needs index 0 for the header plus indexes 1-9 for the tiles. With fewer than 10
                // bitmaps the previous images stay in place and only the tip changes; tapping the
                // header retries the load.
                if (bitmaps == null || bitmaps.size() < 10) {
                    mTipsTv.setText("验证码加载失败，点击图片区域重试");
                    return;
                }
                mTipsTv.setText("请按图中顺序点选下方图片");
                mHeaderIv.setImageBitmap(bitmaps.get(0));
                for (int i = 0; i < 9; i++) {
                    mTiles[i].setImageBitmap(bitmaps.get(i + 1));
                }
            }
        }.execute();
    }
}
