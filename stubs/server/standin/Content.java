package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandinServer.Reply;
import standin.StandinServer.Request;

/**
 * The CMS news (rows "news": id, tag_id = one or more tag ids separated by ',', title, tips,
 * category, time "yyyy-MM-dd HH:mm:ss", link, img, banner=1 for a head picture, pics = pictures
 * in the article) and the article pages on the page host.
 * <pre>
 * GET cms/newslist?[game_id=][&tag_id=][&type=][&page=N|&count=N]
 *     {"head_img_list":[news with banner=1, page 1 only], "news_list":[the others, newest first]}
 *     game: the news's game (its tags' game); type: a tag sort (新闻, 攻略, ...; 首页 = any);
 *     page: pages of 10; count: the first N (the subject block).
 * GET|HEAD page/news/ID.html   the article of news ID (404 when there is none): title, pictures
 *     linked for a tap, and the getAllImg() script the app calls for the picture list.
 * GET|HEAD the link of a 横屏 config row: its landscape page, with a url://GoBack link.
 * </pre>
 */
final class Content {
    static final int PAGE_SIZE = 10;

    private Content() {
    }

    static void register(StandinServer s) {
        s.route("GET", StandinServer.CMS, "/cms/newslist", r -> newsList(s, r));
        s.route("GET", StandinServer.PAGE, "/news/*", r -> article(s, r));
        s.route("HEAD", StandinServer.PAGE, "/news/*", r -> article(s, r));
        for (Map<String, String> row : s.data.rows("config", "template", "横屏")) {
            // a landscape web app: its own back link, which the app turns into Back
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + row.get("name")
                    + "</title></head><body><a href=\"url://GoBack\">返回</a><h3>" + row.get("name") + "</h3></body></html>";
            for (String method : new String[]{"GET", "HEAD"}) {
                s.route(method, StandinServer.PAGE, row.get("link").replaceFirst("^http://[^/]*", ""), r -> Reply.html(page));
            }
        }
    }

    private static Reply newsList(StandinServer s, Request r) {
        Map<String, Map<String, String>> tags = new HashMap<>();
        for (Map<String, String> tag : s.data.rows("tag")) {
            tags.put(tag.get("id"), tag);
        }
        String type = r.param("type");
        boolean paged = r.param("count") == null;
        int count = paged ? PAGE_SIZE : Integer.parseInt(r.param("count"));
        int skip = paged && r.param("page") != null ? (Integer.parseInt(r.param("page")) - 1) * count : 0;
        List<Map<String, String>> rows = s.data.rows("news");
        rows.sort((a, b) -> (b.get("time") + b.get("id")).compareTo(a.get("time") + a.get("id")));
        List<Object> heads = new ArrayList<>(), news = new ArrayList<>();
        boolean first = skip == 0;
        for (Map<String, String> row : rows) {
            Map<String, Object> item = item(s, row, tags);
            List<?> sorts = (List<?>) item.get("tagSortSet");
            if (r.param("game_id") != null && !r.param("game_id").equals(item.get("game"))
                    || r.param("tag_id") != null && !((List<?>) item.get("tagSet")).contains(r.param("tag_id"))
                    || type != null && !type.equals("首页") && !sorts.contains(type)) {
                continue;
            }
            if ("1".equals(row.get("banner"))) {
                if (first) {
                    heads.add(item);
                }
            } else if (news.size() < count && skip-- <= 0) {
                news.add(item);
            }
        }
        return Reply.json(Json.obj("head_img_list", heads, "news_list", news));
    }

    /** A news row as NewsItem reads it: game, tags, tagSet and tagSortSet come from its tags. */
    private static Map<String, Object> item(StandinServer s, Map<String, String> row, Map<String, Map<String, String>> tags) {
        List<String> ids = Arrays.asList(row.get("tag_id").split(","));
        List<String> names = new ArrayList<>(), sorts = new ArrayList<>();
        String game = "";
        for (String id : ids) {
            Map<String, String> tag = tags.getOrDefault(id, new HashMap<>());
            names.add(tag.getOrDefault("tag_name", ""));
            sorts.add(tag.getOrDefault("sort", ""));
            for (Map<String, String> g : s.data.rows("game", "name", tag.get("game_name"))) {
                game = g.get("id");
            }
        }
        return Json.obj("id", Long.valueOf(row.get("id")), "title", row.get("title"), "tips", row.get("tips"),
                "time", row.get("time"), "link", row.get("link"), "img", row.get("img"), "category", row.get("category"),
                "game", game, "tags", String.join(",", names), "tagSet", ids, "tagSortSet", sorts);
    }

    private static Reply article(StandinServer s, Request r) {
        String id = r.path.replaceAll("^/news/(\\d+)\\.html$", "$1");
        for (Map<String, String> row : s.data.rows("news", "id", id)) {
            StringBuilder pics = new StringBuilder();
            for (int i = 1; i <= Integer.parseInt(row.getOrDefault("pics", "2")); i++) {
                String img = "http://" + StandinServer.IMG + "/img/news" + id + "-" + i + "-400x300.png?imageView";
                pics.append("<p><a href=\"").append(img).append("\"><img src=\"").append(img)
                        .append("&thumbnail=400x300\"></a></p>");
            }
            return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + row.get("title")
                    + "</title><script>function getAllImg(){var a=document.getElementsByTagName('img'),l=[];"
                    + "for(var i=0;i<a.length;i++)l.push(a[i].src);location.href='http://" + StandinServer.IMG
                    + "/list.png?ImageList='+l.join(',');}</script></head><body><h2>" + row.get("title")
                    + "</h2><p>" + row.get("time") + "</p><p>" + row.get("tips") + "</p>" + pics + "</body></html>");
        }
        return Reply.text(404, "no such article");
    }
}
