/*
 * Rewrites image spans in post HTML so each image sits centred on its own line and opens an image
 * viewer when tapped. For each img tag whose span source is not a GIF, handleTag records the
 * full-size URL in a list shared by all images of this handler. It adds a ClickableImage over the
 * image character and replaces the ImageSpan with a CustomImageSpan. Tapping an image starts
 * ImagePagerActivity with that list and the tapped image's position, so the viewer can page
 * through every recorded image.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.netease.gameservice.third.imageviewer.ImagePagerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.XMLReader;

public class ThreadTagHandler implements Html.TagHandler {

    /**
     * Held weakly so a handler kept by rendered text does not keep its Context alive.
     */
    private WeakReference<Context> mContextReference;

    public ThreadTagHandler(Context context) {
        mContextReference = new WeakReference<Context>(context);
        mUrlList = new ArrayList<String>();
    }

    private ArrayList<String> mUrlList;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag == null || !tag.toLowerCase(Locale.getDefault()).equals("img")) {
            return;
        }

        // The img span is looked up on the last character of output, which is where the image's
        // placeholder character sits.
        int i = output.length();
        ImageSpan[] imgs = output.getSpans(i - 1, i, ImageSpan.class);
        if (imgs == null || imgs.length == 0) {
            return;
        }

        String imgURL = imgs[0].getSource();
        // 判断图片类型，如果是gif，还是保持加载后的图片，而不重新加载
        if (imgURL == null || imgURL.contains("gif")) {
            return;
        }

        // The viewer gets the full-size image: a .thumb.jpg suffix is removed, and nosdn URLs are
        // scaled to 512 × 512 pixels.
        if (imgURL.contains(".thumb.jpg")) {
            imgURL = imgURL.replace(".thumb.jpg", "");
        } else if (imgURL.contains("nosdn")) {
            imgURL = Commons.convertToScaledImgUrl(imgURL, 512 * 512);
        }

        // URLs are appended in the order tags are handled, so a URL's list position is its pager
        // index.
        mUrlList.add(imgURL);
        ClickableSpan clickableImage = new ClickableImage(mContextReference.get(), imgURL);
        output.setSpan(clickableImage, i - 1, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The existing drawable is passed on, so whatever the old span showed, loaded image or
        // placeholder, keeps showing.
        CustomImageSpan customSpan = new CustomImageSpan(imgs[0].getDrawable(), CustomImageSpan.ALIGN_CENTER);
        output.removeSpan(imgs[0]);
        output.setSpan(customSpan, i - 1, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Inserting at the spans' start shifts the exclusive spans one place right, so they stay
        // on the image character, which now begins its own line.
        output.insert(i - 1, "\n");
    }

    private class ClickableImage extends ClickableSpan {
        private WeakReference<Context> contextReference;
        private String url;

        public ClickableImage(Context context, String url) {
            contextReference = new WeakReference<Context>(context);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // Requires a live context and at least one recorded URL. indexOf returns the first
            // match, so a repeated URL opens at its first position, and -1 falls back to 0.
            if (contextReference.get() != null && mUrlList.size() > 0) {
                int index = mUrlList.indexOf(url);
                if (index < 0) {
                    index = 0;
                }
                Intent intent = new Intent(contextReference.get(), ImagePagerActivity.class);
                intent.putStringArrayListExtra("image_urls", mUrlList);
                intent.putExtra("image_index", index);
                contextReference.get().startActivity(intent);
            }
        }
    }

    /**
     *
     * 为了显示居中图片，利用ImageSpan
     *
     */
    public class CustomImageSpan extends ImageSpan {

        /**
         * DynamicDrawableSpan defines ALIGN_BOTTOM as 0 and ALIGN_BASELINE as 1; these two values
         * add top and centre choices that draw reads.
         */
        public static final int ALIGN_CENTER = 3;

        public static final int ALIGN_TOP = 2;

        private WeakReference<Drawable> mDrawableRef;

        public CustomImageSpan(Drawable d, int verticalAlignment) {
            super(d, verticalAlignment);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable binder = getCachedDrawable();
            canvas.save();

            // The drawable's bottom starts on the line bottom and is then shifted by alignment.
            // Baseline moves up by the descent. Ascent is negative, so top moves up by the full
            // ascent and centre by half of it. Example: bottom 100, drawable height 40 and ascent
            // -30 give 60, or 45 when centred.
            int transY = bottom - binder.getBounds().bottom;

            if (mVerticalAlignment == ALIGN_BASELINE) {
                transY -= paint.getFontMetricsInt().descent;
            } else if (mVerticalAlignment == ALIGN_TOP) {
                transY += paint.getFontMetricsInt().ascent;
            } else if (mVerticalAlignment == ALIGN_CENTER) {
                transY += paint.getFontMetricsInt().ascent / 2;
            }

            canvas.translate(x, transY);
            binder.draw(canvas);
            canvas.restore();
        }

        /**
         * Calls getDrawable again only when the weak cache is empty or has been cleared.
         */
        private Drawable getCachedDrawable() {
            WeakReference<Drawable> wr = mDrawableRef;
            Drawable d = null;

            if (wr != null)
                d = wr.get();

            if (d == null) {
                d = getDrawable();
                mDrawableRef = new WeakReference<Drawable>(d);
            }
            return d;
        }
    }
}
