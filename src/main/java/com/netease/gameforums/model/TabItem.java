/*
 * Bundles a tab's tag string, its view and a drawable resource id, all set once by the
 * constructor.
 */
package com.netease.gameforums.model;

import android.view.View;

public class TabItem
{
    public String tabTag;
    public View tabView;
    public int tabDrawableId;

    public TabItem(String tag, View v, int drawableId)
    {
        tabView = v;
        tabTag = tag;
        tabDrawableId = drawableId;
    }
}
