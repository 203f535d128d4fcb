package host;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowWebView;

/**
 * What a browser engine does with the stand-in server's pages, for Robolectric's WebView, which
 * loads nothing: fetches the URL the app last loaded (through the JVM's proxy, as the app's own
 * requests go) and reports to the app's clients what a WebView reports: page started, the page's
 * title, page finished (an HTTP error page is still a finished page), or an error when the server
 * cannot be reached. Also a tap on a picture link of the page, followed by the page's
 * getAllImg() script, which navigates to its list of pictures, and a long press, on the picture tapped last.
 */
public final class WebPages {
    private static final Map<WebView, String[]> LOADED = new WeakHashMap<WebView, String[]>();
    private static final Map<WebView, String> TAPPED = new WeakHashMap<WebView, String>();

    private WebPages() {
    }

    /** Loads, in each WebView under root, the page last asked for if it is not loaded yet. */
    public static void deliver(View root) {
        if (root instanceof WebView) {
            String url = shadowOf((WebView) root).getLastLoadedUrl();
            String[] loaded = LOADED.get(root);
            if (url != null && url.startsWith("http") && (loaded == null || !loaded[0].equals(url))) {
                load((WebView) root);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                deliver(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /** Loads the page last asked for and returns its HTML ("" when it could not be fetched). */
    public static String load(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        String html = "";
        client.onPageStarted(view, url, null);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            html = out.toString("UTF-8");
            Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
            if (chrome != null) {
                chrome.onReceivedTitle(view, title.find() ? title.group(1) : url);
            }
        } catch (Exception e) {
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        LOADED.put(view, new String[]{url, html});
        client.onPageFinished(view, url);
        return html;
    }

    /** Taps the index-th picture link of the loaded page, then runs what its getAllImg() does. */
    public static void tapImage(WebView view, int index) {
        String html = LOADED.containsKey(view) ? LOADED.get(view)[1] : load(view);
        List<String> links = new ArrayList<String>(), pictures = new ArrayList<String>();
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\"><img src=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            links.add(m.group(1));
            pictures.add(m.group(2));
        }
        TAPPED.put(view, pictures.get(index));
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, links.get(index));
        Matcher script = Pattern.compile("location.href='([^']*)'").matcher(html);
        if ("javascript:getAllImg()".equals(shadowOf(view).getLastLoadedUrl()) && script.find()) {
            StringBuilder list = new StringBuilder(script.group(1));
            for (int i = 0; i < pictures.size(); i++) {
                list.append(i > 0 ? "," : "").append(pictures.get(i));
            }
            client.shouldOverrideUrlLoading(view, list.toString());
        }
    }

    /** A long press on the page: the engine's hit test is the picture tapped last (else nothing), then the view's long click. */
    public static void hold(WebView view) {
        String picture = TAPPED.get(view);
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(picture != null
                ? WebView.HitTestResult.IMAGE_TYPE : WebView.HitTestResult.UNKNOWN_TYPE, picture));
        view.new PrivateAccess().super_performLongClick(); // as the engine hands it back to the view
    }

    /** Taps the link of the loaded page showing this text, as a browser hands it to the app's client. */
    public static void tapLink(WebView view, String text) {
        String html = LOADED.containsKey(view) ? LOADED.get(view)[1] : load(view);
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
        if (!m.find()) {
            throw new AssertionError("no link " + text);
        }
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(1).replace("&amp;", "&"));
    }

    /** Sends the page's (GET) form with its hidden fields and the given "name=value&..." ones, as a browser navigates. */
    public static void submit(WebView view, String fields) throws Exception {
        String html = LOADED.containsKey(view) ? LOADED.get(view)[1] : load(view);
        Matcher form = Pattern.compile("<form action=\"([^\"]*)\"").matcher(html);
        if (!form.find()) {
            throw new AssertionError("the page has no form");
        }
        StringBuilder query = new StringBuilder();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            if (!("&" + fields).contains("&" + hidden.group(1) + "=")) {
                query.append(java.net.URLEncoder.encode(hidden.group(1), "UTF-8")).append('=')
                        .append(java.net.URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8")).append('&');
            }
        }
        for (String field : fields.split("&")) {
            String[] kv = field.split("=", 2);
            query.append(java.net.URLEncoder.encode(kv[0], "UTF-8")).append('=')
                    .append(java.net.URLEncoder.encode(kv.length > 1 ? kv[1] : "", "UTF-8")).append('&');
        }
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, form.group(1) + "?" + query);
    }
}
