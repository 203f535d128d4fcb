/*
 * Sorts GameItems by sortLetter, putting "@" first and "#" last, with all other letters in
 * String.compareTo order.
 */
package com.netease.gameforums.util;

import com.netease.gameforums.model.GameItem;

import java.util.Comparator;

public class PinyinComparator implements Comparator<GameItem> {
    @Override
    public int compare(GameItem o1, GameItem o2) {
        if (o1.sortLetter.equals(o2.sortLetter)) {
            return 0;
        }
        // Equal letters already returned 0, so an "@" and "#" pair lands here as -1.
        if (o1.sortLetter.equals("@")
                || o2.sortLetter.equals("#")) {
            return -1;
        } else if (o1.sortLetter.equals("#")
                || o2.sortLetter.equals("@")) {
            return 1;
        } else {
            return o1.sortLetter.compareTo(o2.sortLetter);
        }
    }
}
