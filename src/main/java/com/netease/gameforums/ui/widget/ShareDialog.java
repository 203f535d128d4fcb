/*
 * A full-width dialog anchored to the bottom, with a grid of share targets and a cancel button.
 * The caller handles both through the two setters. Each grid entry is a map that holds a tag and a
 * label, but only the label is shown.
 */
package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.netease.gameforums.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分享面板：一格一个分享平台，每项的 "ItemTag" 是平台名（交给分享组件）或 "CopyLink"（复制链接）。
 */
public class ShareDialog extends Dialog {
    /**
     * TAGS and NAMES are parallel arrays: index i of each describes one cell. The loop is sized by
     * TAGS, so NAMES must be at least as long and in the same order.
     */
    private static final String[] TAGS = {"Wechat", "WechatMoments", "SinaWeibo", "QQ", "Yixin", "CopyLink"};
    private static final String[] NAMES = {"微信好友", "朋友圈", "新浪微博", "QQ", "易信", "复制链接"};

    private GridView mGridView;
    private Button mCancelButton;

    public ShareDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_share);
        mGridView = (GridView) findViewById(R.id.share_grid);
        mCancelButton = (Button) findViewById(R.id.share_cancel_btn);
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < TAGS.length; i++) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("ItemTag", TAGS[i]);
            item.put("ItemText", NAMES[i]);
            items.add(item);
        }
        // Only ItemText is bound to text1. ItemTag stays in the map and can be read through
        // parent.getItemAtPosition(position) in the click listener.
        mGridView.setAdapter(new SimpleAdapter(context, items, android.R.layout.simple_list_item_1,
                new String[]{"ItemText"}, new int[]{android.R.id.text1}));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        // Makes the window span the screen width at the height of its content, under the bottom
        // gravity set just above.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setCancelButtonOnClickListener(View.OnClickListener listener) {
        // Both views are looked up in the constructor, so these setters work before show is
        // called.
        mCancelButton.setOnClickListener(listener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGridView.setOnItemClickListener(listener);
    }
}
