package com.netease.gameforums.ui.activity;

import android.os.Bundle;

import com.netease.gameforums.third.imageviewer.ImagePagerActivity;

import java.util.ArrayList;

/**
 * Image browser started with one "url" extra: either a single image URL, or the web view's
 * "current.jpg;...ImageList=a.jpg,b.jpg" form, which opens the whole list at the current image.
 */
public class ImageViewerActivity extends ImagePagerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String url = getIntent().getStringExtra("url");
        ArrayList<String> urls = new ArrayList<String>();
        int index = 0;
        if (url != null) {
            int semicolon = url.indexOf(';');
            String current = semicolon >= 0 ? url.substring(0, semicolon) : url;
            int listStart = url.indexOf("ImageList=");
            if (listStart >= 0) {
                for (String item : url.substring(listStart + "ImageList=".length()).split(",")) {
                    if (!item.isEmpty()) {
                        urls.add(item);
                    }
                }
            }
            index = urls.indexOf(current);
            if (index < 0) {
                // the list names each picture as its link plus the size asked for (NewsDetailActivity)
                index = urls.indexOf(current + "&thumbnail=400x300");
            }
            if (urls.isEmpty()) {
                urls.add(current);
            }
            if (index < 0) {
                index = 0;
            }
        }
        getIntent().putStringArrayListExtra(EXTRA_IMAGE_URLS, urls);
        getIntent().putExtra(EXTRA_IMAGE_INDEX, index);
        super.onCreate(savedInstanceState);
    }
}
