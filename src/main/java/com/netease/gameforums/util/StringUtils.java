package com.netease.gameforums.util;

import java.util.regex.PatternSyntaxException;

/**
 * 字符串处理
 */
public class StringUtils {

    /**
     * Removes HTML tags, keeping the text between them. Null gives "".
     */
    public static String filterHtml(String str) {
        if (str == null) {
            return "";
        }
        return str.replaceAll("<[^>]*>", "");
    }

    /**
     * The text between the first start marker and the next end marker after it, trimmed; null
     * when either marker is missing.
     */
    public static String getSubstring(String src, String start, String end) {
        if (src == null || start == null || end == null) {
            return null;
        }
        int from = src.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = src.indexOf(end, from);
        if (to < 0) {
            return null;
        }
        return src.substring(from, to).trim();
    }

    /**
     * 长度：汉字计 2，其他字符计 1
     */
    public static int getChineseCharacterLength(String str) {
        if (str == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            length += (c >= '\u4e00' && c <= '\u9fa5') ? 2 : 1;
        }
        return length;
    }

    /**
     * For titles in a TextView: full-width brackets and exclamation marks become half-width, 『』
     * are dropped, and the result is trimmed.
     */
    public static String StringFilter(String str) throws PatternSyntaxException {
        if (str == null) {
            return null;
        }
        str = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!");
        return str.replaceAll("[『』]", "").trim();
    }

    /**
     * Whether the text holds an emoji: a surrogate pair or a symbol of U+2600..U+27BF.
     */
    public static boolean containsEmoji(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isSurrogate(c) || (c >= '\u2600' && c <= '\u27bf')) {
                return true;
            }
        }
        return false;
    }

    /**
     * The leading digits: "12级" gives "12", "级" gives "". Null gives "".
     */
    public static String getBeginNumString(String str) {
        if (str == null) {
            return "";
        }
        int i = 0;
        while (i < str.length() && Character.isDigit(str.charAt(i))) {
            i++;
        }
        return str.substring(0, i);
    }

    /**
     * Trims spaces including the full-width space (U+3000) and no-break space (U+00A0).
     */
    public static String doTrim(String str) {
        if (str == null) {
            return null;
        }
        return str.replaceAll("^[\\s\u3000\u00a0]+|[\\s\u3000\u00a0]+$", "");
    }
}
