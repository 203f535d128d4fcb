/*
 * Holds one banner's image, text and link plus a sort priority, and provides a comparator that
 * orders banners by that priority.
 */
package com.netease.gameforums.model;

import java.util.Comparator;

/**
 * Banner bean
 * 
 */
public class BannerItem {
    public static final int PRIORITY_DEFAULT = -1;

    public int id;
    public int imgId;
    public String imgUrl;
    public String title;
    public String info;
    public String brief;
    public String url;
    public int priority = PRIORITY_DEFAULT;

    /**
     * Sorts in ascending order and rewrites the default -1 to Integer.MAX_VALUE on the items
     * themselves, so unset items go last. For example, priorities 3, -1 and 1 come out as 1, 3,
     * then the unset item, whose field now holds Integer.MAX_VALUE.
     */
    public static class PriorityComparator implements Comparator<BannerItem> {

        @Override
        public int compare(BannerItem lhs, BannerItem rhs) {
            if (lhs.priority == PRIORITY_DEFAULT)
                lhs.priority = Integer.MAX_VALUE;
            if (rhs.priority == PRIORITY_DEFAULT)
                rhs.priority = Integer.MAX_VALUE;

            if (lhs.priority < rhs.priority)
                return -1;
            if (lhs.priority > rhs.priority)
                return 1;

            return 0;
        }
    }
}
