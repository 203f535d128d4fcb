/*
 * Turns forum post HTML and bracket-tag markup into text a TextView can show. preDealHtmlCode
 * rewrites raw post HTML as a string. It makes attachment links absolute on the forum host, strips
 * script and style blocks, and forces most font colors to black. It also deletes some bracket
 * blocks and replaces video blocks with labels or links, while getVideoUrl reads video addresses
 * from those same blocks. setContent then parses HTML into spans, trims blank lines through
 * removeBlankLines and replace, and swaps URL spans for clickable ones. The other methods split
 * post or reply HTML at markers and turn bare URLs into anchors or [url] tags; every member is
 * static and they share no state.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.netease.gameforums.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlHelper {

    public static final String HTML_SPACE = "&nbsp;";

    private static final String TAG = HtmlHelper.class.getSimpleName();

    /**
     * Pre-deal the html code
     * 
     * @param contents
     * @return String
     */
    public static String preDealHtmlCode(Context context, String contents) {

        LogHelper.i(TAG, contents);

        // Collapses the double-escaped ampersand entity to a plain & and renames every file= to
        // src=, so those attributes are read as src by the HTML parser later.
        String htmlContents =
                contents.replace("&amp;amp;", "&").replace("file=", "src=");

        String host = ForumHelper.getHost(context);

        htmlContents = htmlContents.replace(
                "<a href=\"attachment.php?", "<a href=\"http://" + host
                        + "/attachment.php?");

        // Removes each script block with its body; the lazy [\s\S]*? stops at the nearest closing
        // tag, and whitespace is allowed inside both tags.
        htmlContents =
                htmlContents
                        .replaceAll(
                                "<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>",
                                "");

        htmlContents =
                htmlContents
                        .replaceAll(
                                "<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>",
                                "");

        // Rewrites every color="..." value outside the short list of accepted spellings to
        // #000000; e.g. color="#123456" becomes color="#000000".
        Pattern pattern = Pattern.compile("color=\"");
        Matcher matcher = pattern.matcher(htmlContents);

        while (matcher.find()) {
            // matcher.start() points at the c of color=", so the first quote found opens the value
            // and the next one closes it.
            int pos1 = htmlContents.indexOf("\"", matcher.start());
            int pos2 = htmlContents.indexOf("\"", pos1 + 1);

            // A value with no closing quote is left as it is, and find() moves on to the next
            // match.
            if (pos1 < 0 || pos2 < 0) {
                continue;
            }
            String text = htmlContents.substring(pos1 + 1, pos2);
            if (!text.equals("#ff0000") && !text.equals("#000000")
                    && !text.equals("#0000ff") && !text.equals("#FF0000")
                    && !text.equals("#0000FF") && !text.equals("Red")
                    && !text.equals("Blue") && !text.equals("Black")) {
                htmlContents =
                        htmlContents.substring(0, pos1 + 1) + "#000000"
                                + htmlContents.substring(pos2);
                // The string changed, so the matcher restarts from the beginning. Accepted values
                // are found again but pass the check, and replaced values are now #000000, which
                // is accepted, so the loop ends.
                matcher.reset(htmlContents);
            }
        }

        // Deletes rd, qq and hh bracket blocks together with their content; each pattern tolerates
        // whitespace and extra text inside the opening tag.
        htmlContents =
                htmlContents.replaceAll(
                        "\\[[\\s]*?rd[^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?rd[\\s]*?\\]",
                        "");
        htmlContents =
                htmlContents.replaceAll(
                        "\\[[\\s]*?qq[^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?qq[\\s]*?\\]",
                        "");
        htmlContents =
                htmlContents.replaceAll(
                        "\\[[\\s]*?hh[^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?hh[\\s]*?\\]",
                        "");
        // getVideoUrl matches these same flash and cc blocks, so it only finds them in text that
        // has not been through this method.
        htmlContents =
                htmlContents.replaceAll(
                        "\\[[\\s]*?flash[^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?flash[\\s]*?\\]",
                        "[ Flash视频 ]");
        htmlContents =
                htmlContents.replaceAll(
                        "\\[[\\s]*?[Cc][Cc][^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?[Cc][Cc][\\s]*?\\]",
                        "[ CC视频 ]");
        htmlContents =
                htmlContents.replaceAll(
                        "\\[[\\s]*?[Cc][Cc][Cc][^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?[Cc][Cc][Cc][\\s]*?\\]",
                        "[ CC视频 ]");

        Pattern ccvideoPattern =
                Pattern.compile("\\[[\\s]*?media[^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?media[\\s]*?\\]");
        Matcher vedioMatcher = ccvideoPattern.matcher(htmlContents);

        while (vedioMatcher.find()) {

            String link = vedioMatcher.group();

            int start = link.indexOf("http://");
            int end = link.length() - "[/media]".length();
            if (start >= 0 && end >= 0) {
                link = link.substring(start, end);
                link =
                        "<a href=\"" + link + "\" target=\"_blank\">"
                                + "点击观看视频" + "</a>";
                // replace swaps every identical copy of the block at once, while the matcher keeps
                // scanning the text it was built on.
                htmlContents = htmlContents.replace(vedioMatcher.group(), link);
            }
        }

        return htmlContents;
    }

    public static List<String> getVideoUrl(String htmlContents) {

        List<String> videoUrls = new ArrayList<String>();
        if (htmlContents == null) {
            return videoUrls;
        }

        Pattern flashPattern =
                Pattern.compile("\\[[\\s]*?flash[^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?flash[\\s]*?\\]");
        Matcher flashMatcher = flashPattern.matcher(htmlContents);
        while (flashMatcher.find()) {
            String link = flashMatcher.group();
            int startIndex = link.indexOf("http://");
            int endIndex = link.length() - "[/flash]".length();
            if (startIndex >= 0 && endIndex >= 0) {
                link = link.substring(startIndex, endIndex);
                videoUrls.add(link);
            }
        }

        Pattern ccPattern =
                Pattern.compile("\\[[\\s]*?[Cc][Cc][^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?[Cc][Cc][\\s]*?\\]");
        Matcher ccMatcher = ccPattern.matcher(htmlContents);
        while (ccMatcher.find()) {
            String link = ccMatcher.group();

            // These fixed offsets assume the tags are written exactly as [cc] and [/cc]; for
            // [cc]abc[/cc] the text passed to Commons.getCcVideoUrl is abc.
            int start = "[cc]".length();
            int end = link.length() - "[/cc]".length();

            if (start >= 0 && end >= 0) {
                link = link.substring(start, end);

                link = Commons.getCcVideoUrl(link);

                videoUrls.add(link);
            }
        }

        Pattern cccPattern =
                Pattern.compile("\\[[\\s]*?[Cc][Cc][Cc][^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?[Cc][Cc][Cc][\\s]*?\\]");
        Matcher cccMatcher = cccPattern.matcher(htmlContents);
        while (cccMatcher.find()) {
            String link = cccMatcher.group();

            int start = "[ccc]".length();
            int end = link.length() - "[/ccc]".length();

            if (start >= 0 && end >= 0) {
                link = link.substring(start, end);

                link = Commons.getCcVideoUrl(link);

                videoUrls.add(link);
            }
        }

        return videoUrls;
    }

    /**
     * Collapses each run of three or more newlines to exactly two, then strips all leading and
     * trailing newlines; e.g. "\n\nA\n\n\n\nB\n" becomes "A\n\nB". Each step works on a
     * SpannableStringBuilder copy, so spans on the kept text survive.
     */
    public static Spanned removeBlankLines(Spanned data) {

        data = (Spanned) HtmlHelper.replace(data, "\n\n\n", "\n\n");

        while (data.length() != 0) {
            char c = data.charAt(0);
            if (c == '\n') {
                data = new SpannableStringBuilder(data).replace(0, 1, "");
            } else {
                break;
            }
        }

        while (data.length() != 0) {
            char c = data.charAt(data.length() - 1);
            if (c == '\n') {
                data =
                        new SpannableStringBuilder(data).replace(
                                data.length() - 1, data.length(), "");
            } else {
                break;
            }
        }
        return data;
    }

    /**
     * Replaces every occurrence of source with destination and keeps destination's spans. Each hit
     * is marked by attaching the source string itself as a span, and its bounds are read back
     * before the replacement. The search restarts from the start after every replacement, so
     * destination must not contain source or the loop never ends.
     */
    public static CharSequence replace(CharSequence template, String source,
            CharSequence destination) {

        SpannableStringBuilder tb = new SpannableStringBuilder(template);

        int index;

        while ((index = TextUtils.indexOf(tb, source)) >= 0) {

            tb.setSpan(source, index, index + source.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int start = tb.getSpanStart(source);

            int end = tb.getSpanEnd(source);

            if (start >= 0) {

                tb.replace(start, end, destination);
            }
        }

        return tb;
    }

    public static Spannable replaceURLSpan(Context context, Spannable data) {
        return replaceURLSpan(context, data, false);
    }

    /**
     * Swaps each URLSpan for a ClickableURLSpan over the same range, passing the URL and
     * checkForUm on. Links whose URL contains goto=findpost lose their span and become plain text.
     * The given Spannable is changed in place and returned; getSpans returns an array, so removing
     * spans inside the loop does not disturb the iteration.
     */
    public static Spannable replaceURLSpan(Context context, Spannable data,
            boolean checkForUm) {
        URLSpan urls[] = data.getSpans(0, data.length(), URLSpan.class);

        for (URLSpan span : urls) {
            String url = span.getURL();

            if (url.contains("goto=findpost")) {
                data.removeSpan(span);
            } else {
                ClickableURLSpan urlSpan =
                        new ClickableURLSpan(context, url, checkForUm);

                // The range is read before removeSpan, since a detached span no longer reports a
                // start or end.
                int start = data.getSpanStart(span);
                int end = data.getSpanEnd(span);

                data.setSpan(urlSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                data.removeSpan(span);
            }
        }

        return data;
    }

    /**
     * Splits a post header from its body and returns two strings, or null. Only non-null text
     * containing 发表于 is split at all.
     */
    public static String[] spiltHtmlCode(String htmlCode) {

        String[] strs = null;
        if (htmlCode != null && htmlCode.contains("发表于")) {

            String divStr = StringUtils.getSubstring(htmlCode, "<div", "</div>");
            if (divStr != null) {

                StringBuilder builder = new StringBuilder();
                // The rebuilt div block is both removed from htmlCode and returned as the first
                // element. The rest loses its first <br /> and first newline and is wrapped in a
                // new div.
                builder.append("<div ").append(divStr).append("</div>");

                htmlCode =
                        htmlCode.replace(builder.toString(), "")
                                .replaceFirst("<br />", "")
                                .replaceFirst("\n", "");

                htmlCode = "<div>" + htmlCode + "</div>";

                strs = new String[] {
                        builder.toString(), htmlCode
                };

            } else {

                // Without a div, the text between the first and last <br /> becomes the first
                // element and everything after the last one becomes the second; anything before
                // the first is dropped. E.g. a<br />b<br />c gives [b, c], and fewer than two <br
                // /> give null.
                int start = htmlCode.indexOf("<br />");

                if (start == -1) {
                    return strs;
                }

                int end = htmlCode.lastIndexOf("<br />");

                if (end == -1 || start >= end) {
                    return strs;
                }

                if (end < htmlCode.length()) {

                    strs = new String[2];

                    strs[0] = htmlCode.substring(start, end);
                    if (strs[0] != null) {
                        strs[0] = strs[0].replaceFirst("<br />", "");
                    }

                    strs[1] = htmlCode.substring(end);
                    if (strs[1] != null) {
                        strs[1] = strs[1].replaceFirst("<br />", "");
                    }
                }

            }
        }

        return strs;
    }

    public static void setContent(Context context, TextView content, String rawData,
            int contentwidth, boolean addProtect, int color) {

        // Convenience overload that builds a fresh ThreadTagHandler for this context.
        setContent(context, content, rawData, contentwidth, addProtect, new ThreadTagHandler(
                context), color);
    }

    public static void setContent(Context context, TextView content, String rawData,
            int contentwidth, boolean addProtect, ThreadTagHandler tagHandler, int color) {

        // Images are resolved through ThreadDetailImageGetter sized by contentwidth, and custom
        // tags through tagHandler.
        ThreadDetailImageGetter imageGetter =
                new ThreadDetailImageGetter(context, content, contentwidth);

        Spanned spandata = Html.fromHtml(rawData, imageGetter, tagHandler);
        spandata = HtmlHelper.removeBlankLines(spandata);

        // Copying into a SpannableString gives a mutable span container for the color span and the
        // URL span swap below.
        Spannable spandata2 = new SpannableString(spandata);

        // With addProtect true, the color resource id tints the whole text.
        if (addProtect) {
            spandata2.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(color)), 0,
                    spandata2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        spandata2 = HtmlHelper.replaceURLSpan(context, spandata2);
        content.setText(spandata2, TextView.BufferType.SPANNABLE);
        // This sets only the default color; a ForegroundColorSpan added above still wins over it.
        content.setTextColor(context.getResources().getColor(R.color.text_color));
        content.setMovementMethod(SupportCopyAndLinkMovement.getInstance());
    }

    /**
     * Wraps bare http and https URLs in anchors whose text is the URL itself; null gives null. The
     * lookbehind skips URLs right after =, >, (, " or ', so addresses already inside attributes or
     * link text stay untouched.
     */
    public static String addHtmlTagHref(Context context, String htmlContents) {

        if (htmlContents == null) {
            return null;
        }
        Pattern pattern =
                Pattern.compile("(?<![=>(\"'])http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w\\-./?%&=]*)?");
        Matcher matcher = pattern.matcher(htmlContents);
        // the matcher works on the original text, so positions are shifted by the growth so far
        int offset = 0;
        while (matcher.find()) {
            String text_link = matcher.group();
            int start = matcher.start() + offset;
            int end = matcher.end() + offset;
            String link = "<a href=\"" + text_link + "\">" + text_link + "</a>";
            htmlContents =
                    htmlContents.substring(0, start) + link + htmlContents.substring(end);
            offset += link.length() - text_link.length();

        }

        return htmlContents;
    }

    /**
     * Unescapes &amp;, then wraps every http or https URL in [url] tags followed by a space. There
     * is no lookbehind here, so URLs already inside markup are wrapped too.
     */
    public static String addUrlTag(String htmlContents) {

        if (htmlContents == null) {
            return null;
        }

        // The double-escaped form is collapsed first, since replacing &amp; alone would leave
        // &amp; behind.
        String resultString = htmlContents.replace("&amp;amp;", "&");
        resultString = resultString.replace("&amp;", "&");

        Pattern pattern =
                Pattern.compile("http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w\\-./?%&=]*)?");
        Matcher matcher = pattern.matcher(resultString);
        // the matcher works on the original text, so positions are shifted by the growth so far
        int offset = 0;
        while (matcher.find()) {
            String text_link = matcher.group();
            int start = matcher.start() + offset;
            int end = matcher.end() + offset;
            String link = "[url]" + text_link + "[/url] ";
            resultString =
                    resultString.substring(0, start) + link
                            + resultString.substring(end);
            // Each wrap adds 12 characters ([url], [/url] and a space), so every later match
            // shifts by 12 per earlier URL.
            offset += link.length() - text_link.length();

        }

        return resultString;
    }

    /**
     * Splits reply text at its first <br />. The first element is everything before it; the second
     * runs from the <br /> itself up to but not including the last character. Text without <br />
     * gives null, and text must be non-null. E.g. ab<br />cd gives [ab, <br />c].
     */
    public static String[] spiltReplyText(String text) {

        int start = text.indexOf("<br />");
        String[] strs = null;

        if (start == -1) {
            return strs;
        }

        if (start < text.length()) {

            strs =
                    new String[] {
                            text.substring(0, start),
                            text.substring(start, text.length() - 1)
                    };
        }

        return strs;
    }

}
