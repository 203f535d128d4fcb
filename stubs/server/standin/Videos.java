package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandinServer.Reply;
import standin.StandinServer.Request;

/**
 * CC videos. State: "cctag" rows (gametype, name, type = the gametype its records use, priority;
 * all=1: every video of the gametype), "ccvideo" rows (recordid, gametype, tag, title, nickname,
 * pv, praise, uploadtime "yyyy-MM-dd HH:mm", duration in s, ptype, purl, uid) and one "ccplay"
 * row (recordid) per play, which counts in pv.
 * <pre>
 * GET api/negs/cc/gametags?gametype=          {"data":[{name, type, priority}]}
 * GET api/negs/cc/records?gametype=&tag_name=&sort=&page=&page_size=
 *     {"data":{"total","records":[video]}}; sort 0 as listed, 1 most played, 2 newest, 3 most praised
 * GET api/negs/cc/search?gametype=&key=&page=&page_size=   the same, videos whose title or
 *     nickname holds the key
 * GET api/negs/cc/single?recordid=            {"result":0,"data":video + recommend:[same tag]}
 *     (a play); {"result":1} for an unknown record
 * </pre>
 */
final class Videos {
    private Videos() {
    }

    static void register(StandinServer s) {
        String api = "/negs/cc/";
        s.route("GET", StandinServer.API, api + "gametags", r -> tags(s, r));
        s.route("GET", StandinServer.API, api + "records", r -> records(s, r, false));
        s.route("GET", StandinServer.API, api + "search", r -> records(s, r, true));
        s.route("GET", StandinServer.API, api + "single", r -> single(s, r));
    }

    private static Reply tags(StandinServer s, Request r) {
        List<Map<String, String>> tags = s.data.rows("cctag", "gametype", r.param("gametype"));
        tags.sort(Comparator.comparing(t -> Integer.valueOf(t.get("priority"))));
        List<Object> list = new ArrayList<>();
        for (Map<String, String> t : tags) {
            list.add(Json.obj("name", t.get("name"), "type", Long.valueOf(t.get("type")),
                    "priority", Long.valueOf(t.get("priority"))));
        }
        return Reply.json(Json.obj("data", list));
    }

    private static Reply records(StandinServer s, Request r, boolean search) {
        boolean all = false;
        for (Map<String, String> t : s.data.rows("cctag", "type", r.param("gametype"))) {
            all |= t.get("name").equals(r.param("tag_name")) && "1".equals(t.get("all"));
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, String> v : s.data.rows("ccvideo", "gametype", r.param("gametype"))) {
            String key = search ? r.param("key").toLowerCase() : null;
            if (search ? (v.get("title") + "\n" + v.get("nickname")).toLowerCase().contains(key)
                    : all || v.get("tag").equals(r.param("tag_name"))) {
                found.add(video(s, v));
            }
        }
        String sort = search ? "0" : r.param("sort");
        String field = "1".equals(sort) ? "pv" : "2".equals(sort) ? "uploadtime" : "3".equals(sort) ? "praise" : null;
        if (field != null) {
            found.sort(Comparator.comparing((Map<String, Object> v) -> (Comparable) v.get(field)).reversed());
        }
        int size = Integer.parseInt(r.param("page_size")), from = (Integer.parseInt(r.param("page")) - 1) * size;
        return Reply.json(Json.obj("data", Json.obj("total", found.size(),
                "records", found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())))));
    }

    private static Map<String, Object> video(StandinServer s, Map<String, String> v) {
        Map<String, Object> item = new LinkedHashMap<>(v);
        String id = v.get("recordid");
        for (String number : new String[]{"gametype", "praise", "ptype", "uid"}) {
            item.put(number, Long.valueOf(v.get(number)));
        }
        item.put("pv", Long.parseLong(v.get("pv")) + s.data.rows("ccplay", "recordid", id).size());
        item.put("duration", Double.valueOf(v.get("duration")));
        item.put("cover", "http://" + StandinServer.IMG + "/img/cc" + id + "-320x180.png");
        item.put("flv", "http://video.example/file/" + id + ".flv");
        return item;
    }

    private static Reply single(StandinServer s, Request r) {
        List<Map<String, String>> rows = s.data.rows("ccvideo", "recordid", r.param("recordid"));
        if (rows.isEmpty()) {
            return Reply.json(Json.obj("result", 1, "msg", "视频不存在"));
        }
        Map<String, String> v = rows.get(0);
        Map<String, String> play = new LinkedHashMap<>();
        play.put("recordid", v.get("recordid"));
        s.data.add("ccplay", play);
        List<Object> recommend = new ArrayList<>();
        for (Map<String, String> other : s.data.rows("ccvideo", "tag", v.get("tag"))) {
            if (!other.get("recordid").equals(v.get("recordid")) && recommend.size() < 6) {
                recommend.add(video(s, other));
            }
        }
        Map<String, Object> data = video(s, v);
        data.put("recommend", recommend);
        return Reply.json(Json.obj("result", 0, "data", data));
    }
}
