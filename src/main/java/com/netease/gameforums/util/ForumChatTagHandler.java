/*
 * Turns each non-gif img span in Html-parsed text into a tappable image that opens
 * ImagePagerActivity on the list of image URLs collected so far. handleTag records each image's
 * large-variant URL in mUrlList in document order and attaches a ClickableImage to that image's
 * character. Every ClickableImage shares the same list, so tapping one opens the pager at its own
 * position.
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

import com.netease.gameforums.third.imageviewer.ImagePagerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.XMLReader;

public class ForumChatTagHandler implements Html.TagHandler {
    private WeakReference<Context> mContextReference;
    private ArrayList<String> mUrlList;
    private boolean mFirst = true;
    public ForumChatTagHandler(Context context){
        mContextReference = new WeakReference<Context>(context);
        mUrlList = new ArrayList<String>();
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag != null && tag.toLowerCase(Locale.getDefault()).equals("img")){
            int len = output.length();
            // The img's ImageSpan sits on the last character of the output, so only that
            // one-character range is searched.
            ImageSpan[] images = output.getSpans(len-1, len, ImageSpan.class);
            String imgURL = images[0].getSource();
            if (imgURL.contains("gif"))
                return;
            // The stored URL points at the large variant: ".thumb.jpg" is removed, and "nosdn"
            // URLs are converted with 262144.
            if (imgURL.contains(".thumb.jpg")) {
                imgURL = imgURL.replace(".thumb.jpg", "");
            }else if (imgURL.contains("nosdn")){
                imgURL = ImageUtils.convertToScaledImgUrl(imgURL, 262144);
            }
            mUrlList.add(imgURL);
            output.setSpan(new ClickableImage(mContextReference.get(), imgURL), len-1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The first image stays inline; each later one gets a line break inserted before its
            // character so it starts a new line.
            if (mFirst) {
                mFirst = false;
            }else {
                output.insert(len-1, "\n");
            }
        }
    }

    private class ClickableImage extends ClickableSpan
    {
        private WeakReference<Context> contextReference;
        private String url;
        public ClickableImage(Context context, String url) {
            this.contextReference = new WeakReference<Context>(context);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (contextReference.get() != null && mUrlList.size()>0) {
                // indexOf returns the first match, so duplicate URLs open at the first copy; a URL
                // not in the list opens at index 0.
                int index  = mUrlList.indexOf(url);
                index = index < 0 ? 0 : index;
                Intent intent = new Intent(contextReference.get(), ImagePagerActivity.class);
                intent.putStringArrayListExtra("image_urls", mUrlList);
                intent.putExtra("image_index", index);
                contextReference.get().startActivity(intent);
            }
        }


    };
}
