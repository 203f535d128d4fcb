package com.netease.gameforums.util;

import java.io.UnsupportedEncodingException;

/**
 * 汉字转拼音首字母，用于 A-Z 排序和筛选
 *
 * Each first-level GB2312 hanzi becomes the lower-case first letter of its pinyin, read from the
 * GB2312 area/position code ranges (first-level hanzi are ordered by pinyin); every other
 * character is kept as it is. "王者" gives "wz".
 */
public class CharacterParser {
    private static final String TAG = "CharacterParser";

    /** First area/position code of each initial; the last entry ends the first-level block. */
    private static final int[] CODE_STARTS = {
            1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
            3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590
    };
    private static final char[] INITIALS = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm',
            'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'
    };

    private static CharacterParser sInstance = null;

    public static synchronized CharacterParser getInstance() {
        if (sInstance == null) {
            sInstance = new CharacterParser();
        }
        return sInstance;
    }

    public String getSelling(String chs) {
        if (chs == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chs.length(); i++) {
            char c = chs.charAt(i);
            char initial = getInitial(c);
            sb.append(initial != 0 ? initial : c);
        }
        return sb.toString();
    }

    /**
     * @return the pinyin initial of a first-level GB2312 hanzi, otherwise 0
     */
    private char getInitial(char c) {
        if (c < 0x80) {
            return 0;
        }
        byte[] bytes;
        try {
            bytes = String.valueOf(c).getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
        if (bytes.length != 2) {
            return 0;
        }
        int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
        for (int i = 0; i < INITIALS.length; i++) {
            if (code >= CODE_STARTS[i] && code < CODE_STARTS[i + 1]) {
                return INITIALS[i];
            }
        }
        return 0;
    }
}
