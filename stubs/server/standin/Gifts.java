package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandinServer.Reply;
import standin.StandinServer.Request;

/**
 * Gift codes and the recommended games.
 * <p>
 * State: "gift" rows (id, game_id, title, content, starttime, overtime, toTaohaoHour, icon, bg_img),
 * their finite stock of "giftcode" rows (gift_id, code), and what happened to them, appended as
 * rows: "giftgrant" (gift_id, code, account, time = epoch s) when a code is handed out, "giftdig"
 * (gift_id, code, account) when a handed-out code is dug again. A code handed out more than
 * toTaohaoHour hours ago may be dug. The account of a call is the one in its "data"
 * (Base64(RC4(the sid's key, {"account"}))).
 * <pre>
 * GET cms/libaolist?game_id=            {"libao_list":[gift]}  (count, rcount = left, tcount = can be dug,
 *                                       status 领号 until its overtime, then 已过期)
 * GET cms/mylibaocode?game_id=&data=&sid=  {"my_code_list":[gift + libao_code]}
 * GET cms/libaocode?id=&action=linghao|taohao&data=&sid=
 *                                       {"libao_code","fetch_count"} or {"status": why not}
 * GET page/goodgame.html                [recommended game] from "goodgame" rows (Imgs: 5 URLs, ',')
 * GET page/apk/NAME.apk                 the APK a goodgame row's android_url names
 * </pre>
 */
final class Gifts {
    private Gifts() {
    }

    static void register(StandinServer s) {
        s.route("GET", StandinServer.CMS, "/cms/libaolist", r -> list(s, r));
        s.route("GET", StandinServer.CMS, "/cms/mylibaocode", r -> myCodes(s, r));
        s.route("GET", StandinServer.CMS, "/cms/libaocode", r -> code(s, r));
        s.route("GET", StandinServer.PAGE, "/goodgame.html", r -> goodGames(s));
        s.route("GET", StandinServer.PAGE, "/apk/*", r -> apk(s, r));
    }

    /** The account in the request's data, or null. */
    static String account(StandinServer s, Request r) {
        StandinServer.Session session = s.session(r.param("sid"));
        try {
            Object account = ((Map<?, ?>) Json.parse(Crypto.decrypt(session.rc4key, r.param("data")))).get("account");
            return account instanceof String && !((String) account).isEmpty() ? (String) account : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Reply list(StandinServer s, Request r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> g : s.data.rows("gift", "game_id", r.param("game_id"))) {
            list.add(gift(s, g));
        }
        return Reply.json(Json.obj("libao_list", list));
    }

    private static Reply myCodes(StandinServer s, Request r) {
        String account = account(s, r);
        List<Object> list = new ArrayList<>();
        for (Map<String, String> grant : s.data.rows("giftgrant", "account", account)) {
            for (Map<String, String> g : s.data.rows("gift", "id", grant.get("gift_id"))) {
                if (g.get("game_id").equals(r.param("game_id"))) {
                    Map<String, Object> item = gift(s, g);
                    item.put("libao_code", grant.get("code"));
                    list.add(item);
                }
            }
        }
        return Reply.json(Json.obj("my_code_list", list));
    }

    private static Map<String, Object> gift(StandinServer s, Map<String, String> g) {
        List<Map<String, String>> codes = s.data.rows("giftcode", "gift_id", g.get("id"));
        String game = "";
        for (Map<String, String> row : s.data.rows("game", "id", g.get("game_id"))) {
            game = row.get("name");
        }
        Map<String, Object> item = new LinkedHashMap<>(StandinServer.row(g));
        item.put("gameId", Long.valueOf(g.get("game_id")));
        item.put("name", game);
        item.put("toTaohaoHour", Long.valueOf(g.get("toTaohaoHour")));
        item.put("count", codes.size());
        item.put("rcount", codes.size() - s.data.rows("giftgrant", "gift_id", g.get("id")).size());
        item.put("tcount", digPool(s, g).size());
        item.put("status", LocalDate.now().toString().compareTo(g.get("overtime")) > 0 ? "已过期" : "领号");
        return item;
    }

    /** Codes of this gift handed out at least toTaohaoHour hours ago. */
    private static List<String> digPool(StandinServer s, Map<String, String> g) {
        long before = System.currentTimeMillis() / 1000 - Long.parseLong(g.get("toTaohaoHour")) * 3600;
        List<String> pool = new ArrayList<>();
        for (Map<String, String> grant : s.data.rows("giftgrant", "gift_id", g.get("id"))) {
            if (Long.parseLong(grant.get("time")) <= before) {
                pool.add(grant.get("code"));
            }
        }
        return pool;
    }

    private static synchronized Reply code(StandinServer s, Request r) {
        String account = account(s, r);
        List<Map<String, String>> gifts = s.data.rows("gift", "id", r.param("id"));
        if (account == null) {
            return Reply.json(Json.obj("status", "请先登录"));
        } else if (gifts.isEmpty() || "已过期".equals(gift(s, gifts.get(0)).get("status"))) {
            return Reply.json(Json.obj("status", "礼包不存在或已过期"));
        }
        String id = r.param("id");
        if ("taohao".equals(r.param("action"))) {
            String best = null;
            int fewest = Integer.MAX_VALUE;
            for (String code : digPool(s, gifts.get(0))) {
                int digs = s.data.rows("giftdig", "code", code).size();
                if (digs < fewest) {
                    best = code;
                    fewest = digs;
                }
            }
            if (best == null) {
                return Reply.json(Json.obj("status", "暂时没有可淘的号"));
            }
            s.data.add("giftdig", row("gift_id", id, "code", best, "account", account));
            return Reply.json(Json.obj("libao_code", best, "fetch_count", fewest + 1));
        }
        Set<String> taken = new HashSet<>();
        for (Map<String, String> grant : s.data.rows("giftgrant", "gift_id", id)) {
            if (account.equals(grant.get("account"))) {
                return Reply.json(Json.obj("status", "您已领取过该礼包"));
            }
            taken.add(grant.get("code"));
        }
        for (Map<String, String> code : s.data.rows("giftcode", "gift_id", id)) {
            if (!taken.contains(code.get("code"))) {
                s.data.add("giftgrant", row("gift_id", id, "code", code.get("code"), "account", account,
                        "time", String.valueOf(System.currentTimeMillis() / 1000)));
                return Reply.json(Json.obj("libao_code", code.get("code"), "fetch_count", 0));
            }
        }
        return Reply.json(Json.obj("status", "礼包已经领完了"));
    }

    private static Map<String, String> row(String... keyValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    private static Reply goodGames(StandinServer s) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> g : s.data.rows("goodgame")) {
            Map<String, Object> item = new LinkedHashMap<>(g);
            item.put("Imgs", Arrays.asList(g.get("Imgs").split(",")));
            item.put("imgType", Long.valueOf(g.getOrDefault("imgType", "0")));
            list.add(item);
        }
        return Reply.json(list);
    }

    private static Reply apk(StandinServer s, Request r) {
        if (s.data.rows("goodgame", "android_url", r.url()).isEmpty()) {
            return Reply.text(404, "no such apk");
        }
        byte[] body = new byte[64 * 1024];
        byte[] name = r.path.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < body.length; i++) {
            body[i] = i < 4 ? (byte) "PK\3\4".charAt(i) : name[i % name.length];
        }
        return new Reply(200, "application/vnd.android.package-archive", body);
    }
}
