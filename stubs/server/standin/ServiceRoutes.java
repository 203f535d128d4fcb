package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.StandinServer.Reply;
import standin.StandinServer.Request;

/**
 * Customer service, system messages, push and statistics. The account of a call is the one in its
 * "data" (Base64(RC4(the sid's key, {"account"}))).
 * <p>
 * State: "vip" rows (account, game, admin = its GM, hasCallPhone), "gm" rows (workid, game, nick,
 * gender, birthday, xingzuo, intro, phone, tags, level, star, onlineStatus, pic, mypic = photos with
 * ','), "chat" rows (id, account, kf, direction 1 = from the account / 0 = from the GM, content as
 * the app enciphers it with the chat key, type, key, time = epoch ms), "gmdyn" rows (id, admin,
 * content, time, pics with ',', votecount) and "gmvote" (id, account); "qtoken" (token, account,
 * pid, ck), "question" (qid, account, pid, qtitle, content, images, replynum, reply,
 * lasthandletime), "qimage" (id, token, png); "message" rows, the system messages (id, game: 0 all
 * games / -1 none, urs: account or '-', type, title, brief, imgUrl, url, time); "feedback",
 * "statlog"; push: "pushsign" (uuid, group, signature, nonce), "pushconn" (conn), "pushbind"
 * (conn, account, domain, group), "pushq" (account, domain, topic, message) waiting to be polled.
 * <pre>
 * POST cms/feedback                     detail=URL(json {advice, gameId, uuid, ...})&urs=  {"code"}
 * GET  api/negs/vip/chat?action=getKhInfo|getKfList|getMsg|sendMsg|getCallPhone&game=&sid=&data=...
 * GET  api/negs/vip/dynamic?action=getFee|vote&...
 * GET  api/negs/csa/token?data=&sid=    RC4 {"status":"true","que_token"}
 * GET  api/negs/csa/question?data=&sid= {"status":"true","data":{"data":[question]}} (a page of the account's)
 * GET  page/question.html?token=&id=    the question and its reply; page/csa/submit.html?type=&token= its form
 * GET  api/negs/csa/submit?token=&type=&title=&content=&images=   a new question (the form's GET)
 * POST api/negs/csa/upload?token=       a multipart picture (cookies sid, cgi_ck) {"code","imageId"}
 * GET  api/negs/push/message?sid=&data=&minid=&gameMinid=  {"code":200,"data":[{id,game,urs,message}]}
 * GET  api/negs/push/signature?uuid=&groupId=   [{"status":"succeed"},{signature,nonce,expire_time}]
 * POST api/negs/log/statistics          tongjilog=URL(json {log:[...], deviceId, account, ...})  {"code"}
 * GET  push:3014/connect, /bind?conn=&account=&domain=&key=&signature=&nonce=, /unbind, /poll?conn=
 * GET  standin.example/push?to=UDID|all&type=SYSTEM&title=&brief=&url=&imgUrl=&game=&urs=
 *                                       (also a system message) | type=NOL&content=&admin= | type=STATUS&content=
 * GET  standin.example/gm?account=&text=   the account's GM answers (a chat row and a NOL push to=all)
 * </pre>
 */
final class ServiceRoutes {
    static final String PRODUCT_KEY = "standin-push-key";

    private ServiceRoutes() {
    }

    static void register(StandinServer s) {
        String api = StandinServer.API, push = StandinServer.PUSH;
        s.route("POST", StandinServer.CMS, "/cms/feedback", r -> feedback(s, r));
        s.route("GET", api, "/negs/vip/chat", r -> vip(s, r));
        s.route("GET", api, "/negs/vip/dynamic", r -> dynamic(s, r));
        s.route("GET", api, "/negs/csa/token", r -> token(s, r));
        s.route("GET", api, "/negs/csa/question", r -> questions(s, r));
        for (String method : new String[]{"GET", "HEAD"}) {
            s.route(method, StandinServer.PAGE, "/question.html", r -> questionPage(s, r));
            s.route(method, StandinServer.PAGE, "/csa/submit.html", r -> submitPage(s, r));
        }
        s.route("GET", api, "/negs/csa/submit", r -> submit(s, r));
        s.route("POST", api, "/negs/csa/upload", r -> upload(s, r));
        s.route("GET", api, "/negs/push/message", r -> messages(s, r));
        s.route("GET", api, "/negs/push/signature", r -> signature(s, r));
        s.route("POST", api, "/negs/log/statistics", r -> statistics(s, r));
        s.route("GET", push, "/connect", r -> {
            String conn = UUID.randomUUID().toString();
            s.data.add("pushconn", AppRoutes.row("conn", conn));
            return Reply.json(Json.obj("code", 200, "conn", conn));
        });
        s.route("GET", push, "/bind", r -> bind(s, r));
        s.route("GET", push, "/unbind", r -> {
            s.data.remove("pushbind", "conn", r.param("conn"));
            return Reply.json(Json.obj("code", 200));
        });
        s.route("GET", push, "/poll", r -> poll(s, r));
        s.route("GET", AppRoutes.CONTROL, "/push", r -> Reply.json(Json.obj("queued", queue(s, r.param("to"), r))));
        s.route("GET", AppRoutes.CONTROL, "/gm", r -> gmAnswer(s, r));
    }

    // ---------------------------------------------------------------- helpers

    static String account(StandinServer s, Request r) {
        try {
            Object account = ((Map<?, ?>) Json.parse(Crypto.decrypt(s.session(r.param("sid")).rc4key, r.param("data")))).get("account");
            return account instanceof String && !((String) account).isEmpty() ? (String) account : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<?, ?> data(StandinServer s, Request r) {
        try {
            return (Map<?, ?>) Json.parse(Crypto.decrypt(s.session(r.param("sid")).rc4key, r.param("data")));
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    private static Map<String, String> first(StandinServer s, String kind, String field, String value) {
        List<Map<String, String>> rows = s.data.rows(kind, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static int nextId(StandinServer s, String kind, String field) {
        int max = 0;
        for (Map<String, String> row : s.data.rows(kind)) {
            max = Math.max(max, Integer.parseInt(row.get(field)));
        }
        return max + 1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Reply code(int code) {
        return Reply.json(Json.obj("code", code));
    }

    private static String esc(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Reply page(String title, String body) {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
    }

    // ---------------------------------------------------------------- feedback, statistics

    private static Reply feedback(StandinServer s, Request r) {
        Map<?, ?> detail;
        try {
            detail = (Map<?, ?>) Json.parse(r.param("detail"));
        } catch (Exception e) {
            return code(400);
        }
        String advice = String.valueOf(detail.get("advice")).trim();
        if (advice.isEmpty() || "null".equals(advice)) {
            return code(400);
        }
        s.data.add("feedback", AppRoutes.row("urs", String.valueOf(r.param("urs")), "advice", advice,
                "gameId", String.valueOf(detail.get("gameId")), "uuid", String.valueOf(detail.get("uuid")),
                "appVersion", String.valueOf(detail.get("appVersion")), "time", now()));
        return code(200);
    }

    private static Reply statistics(StandinServer s, Request r) {
        Map<?, ?> logs;
        try {
            logs = (Map<?, ?>) Json.parse(r.param("tongjilog"));
        } catch (Exception e) {
            return code(400);
        }
        if (!(logs.get("log") instanceof List) || ((List<?>) logs.get("log")).isEmpty()) {
            return code(400);
        }
        for (Object log : (List<?>) logs.get("log")) {
            s.data.add("statlog", AppRoutes.row("log", String.valueOf(log), "deviceId", String.valueOf(logs.get("deviceId")),
                    "account", String.valueOf(logs.get("account")), "appVersion", String.valueOf(logs.get("appVersion"))));
        }
        return code(200);
    }

    // ---------------------------------------------------------------- VIP customer service

    private static Map<String, String> vipOf(StandinServer s, String account, String game) {
        for (Map<String, String> vip : s.data.rows("vip", "account", String.valueOf(account))) {
            if (vip.get("game").equals(game)) {
                return vip;
            }
        }
        return null;
    }

    static Map<String, Object> gm(Map<String, String> g) {
        List<Object> pics = new ArrayList<>();
        for (String pic : g.get("mypic").split(",")) {
            pics.add(Json.obj("pic", pic));
        }
        return Json.obj("workid", g.get("workid"), "star", Double.valueOf(g.get("star")), "onlineStatus", g.get("onlineStatus"),
                "mypic", pics, "info", Json.obj("pic", g.get("pic"), "nick", g.get("nick"), "gender", g.get("gender"),
                        "birthday", g.get("birthday"), "xingzuo", g.get("xingzuo"), "intro", g.get("intro"), "phone", g.get("phone"),
                        "tags", g.get("tags"), "level", Integer.valueOf(g.get("level"))));
    }

    /** chatUrl actions; the account's GM is its vip row's admin for the game. */
    private static Reply vip(StandinServer s, Request r) {
        String account = account(s, r), action = String.valueOf(r.param("action"));
        Map<String, String> vip = vipOf(s, account, r.param("game"));
        if (account == null) {
            return code(401);
        } else if ("getKhInfo".equals(action)) {
            if (vip == null) {
                return Reply.json(Json.obj("code", 200, "urs", account, "state", false));
            }
            Map<String, String> g = first(s, "gm", "workid", vip.get("admin"));
            return Reply.json(Json.obj("code", 200, "urs", account, "state", true, "admin", vip.get("admin"),
                    "hasCallPhone", "true".equals(vip.get("hasCallPhone")), "gm_info", Json.obj("onlineStatus", g.get("onlineStatus"))));
        } else if (vip == null || !vip.get("admin").equals(r.param("kf")) && !"getCallPhone".equals(action)) {
            return code(403);
        } else if ("getKfList".equals(action)) {
            return Reply.json(Json.obj("code", 200, "data", Collections.singletonList(gm(first(s, "gm", "workid", vip.get("admin"))))));
        } else if ("getCallPhone".equals(action)) {
            return "true".equals(vip.get("hasCallPhone"))
                    ? Reply.json(Json.obj("code", 200, "phone", first(s, "gm", "workid", vip.get("admin")).get("phone"))) : code(403);
        } else if ("sendMsg".equals(action) && r.param("msg") != null && !r.param("msg").isEmpty()) {
            s.data.add("chat", AppRoutes.row("id", String.valueOf(nextId(s, "chat", "id")), "account", account, "kf", vip.get("admin"),
                    "direction", "1", "content", r.param("msg"), "type", String.valueOf(r.param("type")), "key", String.valueOf(r.param("key")),
                    "time", String.valueOf(System.currentTimeMillis())));
            return code(200);
        } else if ("getMsg".equals(action)) {
            List<Object> list = new ArrayList<>();
            for (Map<String, String> c : s.data.rows("chat", "account", account)) {
                if (c.get("kf").equals(vip.get("admin"))) {
                    list.add(Json.obj("id", Integer.valueOf(c.get("id")), "content", c.get("content"), "time", Long.valueOf(c.get("time")),
                            "direction", Integer.valueOf(c.get("direction")), "type", c.get("type"), "key", c.get("key")));
                }
            }
            int limit = r.param("limit") == null ? 20 : Integer.parseInt(r.param("limit"));
            return Reply.json(Json.obj("code", 200, "data", list.subList(Math.max(0, list.size() - limit), list.size())));
        }
        return code(400);
    }

    /** vip_dynamic_url actions: getFee (the GM's posts below minid, newest first) and vote (one per account). */
    private static Reply dynamic(StandinServer s, Request r) {
        String account = account(s, r);
        if (account == null) {
            return code(401);
        } else if ("vote".equals(r.param("action"))) {
            Map<String, String> post = first(s, "gmdyn", "id", r.param("fid"));
            for (Map<String, String> vote : s.data.rows("gmvote", "id", r.param("fid"))) {
                if (vote.get("account").equals(account)) {
                    return code(409);
                }
            }
            if (post == null) {
                return code(404);
            }
            s.data.add("gmvote", AppRoutes.row("id", post.get("id"), "account", account));
            s.data.update("gmdyn", "id", post.get("id"), "votecount", String.valueOf(Integer.parseInt(post.get("votecount")) + 1));
            return code(200);
        }
        int minId = r.param("minid") == null || "0".equals(r.param("minid")) ? Integer.MAX_VALUE : Integer.parseInt(r.param("minid"));
        int limit = r.param("limit") == null ? 10 : Integer.parseInt(r.param("limit"));
        List<Map<String, String>> posts = s.data.rows("gmdyn", "admin", r.param("kf"));
        Collections.reverse(posts);
        List<Object> list = new ArrayList<>();
        for (Map<String, String> p : posts) {
            if (Integer.parseInt(p.get("id")) < minId && list.size() < limit) {
                boolean voted = false;
                for (Map<String, String> vote : s.data.rows("gmvote", "id", p.get("id"))) {
                    voted |= vote.get("account").equals(account);
                }
                list.add(Json.obj("id", Integer.valueOf(p.get("id")), "content", p.get("content"), "time", p.get("time"),
                        "admin", p.get("admin"), "votecount", Integer.valueOf(p.get("votecount")), "hasvote", voted,
                        "pics", java.util.Arrays.asList(p.get("pics").split(","))));
            }
        }
        return Reply.json(Json.obj("code", 200, "data", list));
    }

    // ---------------------------------------------------------------- questions

    private static Reply token(StandinServer s, Request r) {
        Map<?, ?> q = data(s, r);
        StandinServer.Session session = s.session(r.param("sid"));
        if (session == null) {
            return Reply.text(403, "no session");
        }
        Object account = q.get("account");
        if (!(account instanceof String) || ((String) account).isEmpty()) {
            return Reply.text(200, Crypto.encrypt(session.rc4key, Json.write(Json.obj("status", "false"))));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        s.data.add("qtoken", AppRoutes.row("token", token, "account", (String) account, "pid", String.valueOf(q.get("pid")),
                "ck", token.substring(0, 8)));
        return Reply.text(200, Crypto.encrypt(session.rc4key, Json.write(Json.obj("status", "true", "que_token", token))));
    }

    private static Map<String, Object> question(Map<String, String> q) {
        return Json.obj("qid", Integer.valueOf(q.get("qid")), "qtitle", q.get("qtitle"), "replynum", Integer.valueOf(q.get("replynum")),
                "is_new", "0".equals(q.get("replynum")) ? 0 : 1, "ispublish", 1, "lasthandletime", q.get("lasthandletime"));
    }

    /** get_qlist: the account's questions of the pid, newest first, a page of num_per_page. */
    private static Reply questions(StandinServer s, Request r) {
        Map<?, ?> q = data(s, r);
        if (!"get_qlist".equals(q.get("act")) || q.get("account") == null) {
            return Reply.json(Json.obj("status", "false"));
        }
        List<Object> mine = new ArrayList<>();
        for (Map<String, String> question : s.data.rows("question", "account", String.valueOf(q.get("account")))) {
            if (question.get("pid").equals(String.valueOf(q.get("pid")))) {
                mine.add(0, question(question));
            }
        }
        int per = ((Number) q.get("num_per_page")).intValue(), page = ((Number) q.get("page")).intValue();
        List<Object> list = mine.subList(Math.min(mine.size(), (page - 1) * per), Math.min(mine.size(), page * per));
        return Reply.json(Json.obj("status", "true", "data", Json.obj("data", list, "total", mine.size())));
    }

    private static Reply questionPage(StandinServer s, Request r) {
        Map<String, String> t = first(s, "qtoken", "token", r.param("token"));
        Map<String, String> q = first(s, "question", "qid", r.param("id"));
        if (q == null) {
            return new Reply(404, "text/html; charset=utf-8", "<html><body>没有这个问题</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (t == null || !q.get("account").equals(t.get("account"))) {
            return new Reply(403, "text/html; charset=utf-8", "<html><body>无权查看</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        return page(q.get("qtitle"), "<p>" + esc(q.get("content")) + "</p><h4>客服回复</h4><p>"
                + ("0".equals(q.get("replynum")) ? "客服正在处理您的问题" : esc(q.get("reply"))) + "</p>");
    }

    /** The question form: a GET form to csa/submit; its picture link is the one the app intercepts. */
    private static Reply submitPage(StandinServer s, Request r) {
        Map<String, String> t = first(s, "qtoken", "token", r.param("token"));
        if (t == null) {
            return new Reply(403, "text/html; charset=utf-8", "<html><body>登录已过期</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        String upload = "http://" + StandinServer.API + "/negs/csa/upload?token=" + t.get("token");
        String cookies = java.net.URLEncoder.encode("{\"sid\":\"" + t.get("token") + "\",\"cgi_ck\":\"" + t.get("ck") + "\"}", StandardCharsets.UTF_8);
        return page("提交问题", "<form action=\"http://" + StandinServer.API + "/negs/csa/submit\" method=\"get\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + esc(t.get("token")) + "\"><input type=\"hidden\" name=\"type\" value=\""
                + esc(r.param("type")) + "\"><input type=\"hidden\" name=\"images\" value=\"\"><p>标题 <input name=\"title\"></p>"
                + "<p><textarea name=\"content\"></textarea></p><p><a href=\"http://" + StandinServer.PAGE + "/csa/picture?upload_url=" + upload
                + "&cookies=" + cookies + "&filefield=picture&size=1048576&callback=onPicture\">添加图片</a></p>"
                + "<input type=\"submit\" value=\"提交\"></form>");
    }

    private static Reply submit(StandinServer s, Request r) {
        Map<String, String> t = first(s, "qtoken", "token", r.param("token"));
        if (t == null) {
            return page("提交失败", "<p>登录已过期</p>");
        } else if (r.param("title") == null || r.param("title").trim().isEmpty() || r.param("content") == null
                || r.param("content").trim().isEmpty()) {
            return page("提交失败", "<p>请填写标题和内容</p>");
        }
        String qid = String.valueOf(nextId(s, "question", "qid"));
        s.data.add("question", AppRoutes.row("qid", qid, "account", t.get("account"), "pid", t.get("pid"), "type", String.valueOf(r.param("type")),
                "qtitle", r.param("title").trim(), "content", r.param("content").trim(), "images", String.valueOf(r.param("images")),
                "replynum", "0", "reply", "", "lasthandletime", now()));
        return page("提交成功", "<p>问题编号 " + qid + "，客服会尽快回复</p>");
    }

    /** A multipart picture for the form; the cookies are the form's (sid = its token, cgi_ck). */
    private static Reply upload(StandinServer s, Request r) {
        Map<String, String> t = first(s, "qtoken", "token", r.param("token"));
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n", Math.max(0, body.indexOf("filename=")));
        int end = body.lastIndexOf("\r\n--");
        if (t == null || !t.get("token").equals(r.cookie("sid")) || !t.get("ck").equals(r.cookie("cgi_ck"))) {
            return code(403);
        } else if (body.indexOf("filename=") < 0 || start < 0 || end <= start + 4) {
            return code(400);
        } else if (end - start - 4 > 1048576) {
            return code(411);
        }
        String id = "img" + (s.data.rows("qimage").size() + 1);
        byte[] picture = body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        s.data.add("qimage", AppRoutes.row("id", id, "token", t.get("token"), "png", Base64.getEncoder().encodeToString(picture)));
        return Reply.json(Json.obj("code", 200, "imageId", id));
    }

    // ---------------------------------------------------------------- system messages and push

    /** The system messages newer than the client has: the account's (above minid) and the games' (above gameMinid). */
    private static Reply messages(StandinServer s, Request r) {
        String account = account(s, r);
        int minId = r.param("minid") == null ? 0 : Integer.parseInt(r.param("minid"));
        int gameMinId = r.param("gameMinid") == null ? 0 : Integer.parseInt(r.param("gameMinid"));
        if (s.session(r.param("sid")) == null) {
            return code(401);
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, String> m : s.data.rows("message")) {
            int id = Integer.parseInt(m.get("id")), game = Integer.parseInt(m.get("game"));
            if (m.get("urs").equals(account) && id > minId || game >= 0 && id > gameMinId) {
                list.add(Json.obj("id", id, "game", game, "urs", m.get("urs"), "message", Json.obj("type", m.get("type"),
                        "title", m.get("title"), "brief", m.get("brief"), "imgUrl", m.get("imgUrl"), "url", m.get("url"), "time", m.get("time"))));
            }
        }
        return Reply.json(Json.obj("code", 200, "data", list));
    }

    private static Reply signature(StandinServer s, Request r) {
        if (r.param("uuid") == null || r.param("uuid").isEmpty()) {
            return Reply.json(Collections.singletonList(Json.obj("status", "failed")));
        }
        String signature = UUID.randomUUID().toString().replace("-", ""), nonce = String.valueOf(System.nanoTime());
        s.data.add("pushsign", AppRoutes.row("uuid", r.param("uuid"), "group", String.valueOf(r.param("groupId")),
                "signature", signature, "nonce", nonce));
        return Reply.json(java.util.Arrays.asList(Json.obj("status", "succeed"),
                Json.obj("signature", signature, "nonce", nonce, "expire_time", String.valueOf(System.currentTimeMillis() + 86400000L))));
    }

    /** Binds a device account on a connection, with the signature the signature call gave it. */
    private static Reply bind(StandinServer s, Request r) {
        Map<String, String> sign = first(s, "pushsign", "signature", r.param("signature"));
        if (first(s, "pushconn", "conn", r.param("conn")) == null) {
            return code(404);
        } else if (sign == null || !sign.get("uuid").equals(r.param("account")) || !sign.get("nonce").equals(r.param("nonce"))
                || !PRODUCT_KEY.equals(r.param("key"))) {
            return code(401);
        }
        s.data.remove("pushbind", "account", r.param("account"));
        s.data.add("pushbind", AppRoutes.row("conn", r.param("conn"), "account", r.param("account"),
                "domain", r.param("domain"), "group", sign.get("group")));
        return code(200);
    }

    /** The pushes waiting for the accounts bound on this connection (waits up to 5 s for one). */
    private static Reply poll(StandinServer s, Request r) throws InterruptedException {
        if (first(s, "pushconn", "conn", r.param("conn")) == null) {
            return code(404);
        }
        for (int wait = 0; ; wait += 50) {
            List<Object> pushes = new ArrayList<>();
            for (Map<String, String> b : s.data.rows("pushbind", "conn", r.param("conn"))) {
                for (Map<String, String> p : s.data.rows("pushq", "account", b.get("account"))) {
                    pushes.add(Json.obj("domain", p.get("domain"), "topic", p.get("topic"), "message", p.get("message")));
                }
                s.data.remove("pushq", "account", b.get("account"));
            }
            if (!pushes.isEmpty() || wait >= 5000) {
                return Reply.json(Json.obj("code", 200, "pushes", pushes));
            }
            Thread.sleep(50);
        }
    }

    /**
     * Queues a push for a bound device (or every one) and returns how many were queued. A SYSTEM
     * push is also stored as a system message (game 0 unless given; urs '-' unless given).
     */
    static int queue(StandinServer s, String to, Request r) {
        String type = String.valueOf(r.param("type"));
        Map<String, Object> content;
        if ("SYSTEM".equals(type)) {
            String id = String.valueOf(nextId(s, "message", "id"));
            String game = r.param("game") == null ? "0" : r.param("game"), urs = r.param("urs") == null ? "-" : r.param("urs");
            s.data.add("message", AppRoutes.row("id", id, "game", game, "urs", urs, "type", type, "title", String.valueOf(r.param("title")),
                    "brief", String.valueOf(r.param("brief")), "imgUrl", r.param("imgUrl") == null ? "" : r.param("imgUrl"),
                    "url", r.param("url") == null ? "" : r.param("url"), "time", now()));
            content = Json.obj("type", type, "title", r.param("title"), "brief", r.param("brief"), "imgUrl", r.param("imgUrl"),
                    "url", r.param("url"), "time", now());
        } else {
            content = Json.obj("type", type, "content", r.param("content"), "admin", r.param("admin"));
        }
        content.values().removeIf(java.util.Objects::isNull);
        String message = Json.write(Collections.singletonList(Json.obj("message", Json.obj("content", Json.write(content)))));
        int n = 0;
        for (Map<String, String> b : s.data.rows("pushbind")) {
            if ("all".equals(to) || b.get("account").equals(to)) {
                s.data.add("pushq", AppRoutes.row("account", b.get("account"), "domain", b.get("domain"),
                        "topic", b.get("domain") + "/specify", "message", message));
                n++;
            }
        }
        return n;
    }

    /** The account's GM answers: a chat row enciphered with the account's chat key, and a chat push to every device. */
    private static Reply gmAnswer(StandinServer s, Request r) throws Exception {
        String account = r.param("account");
        List<Map<String, String>> vips = s.data.rows("vip", "account", String.valueOf(account));
        if (vips.isEmpty() || r.param("text") == null) {
            return code(404);
        }
        String urs = account.contains("@163.") ? account.substring(0, account.indexOf("@163.")) : account;
        String key = new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5")
                .digest((urs.trim().toLowerCase() + "CHAT_KEY_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8))).toString(16);
        key = String.format("%32s", key).replace(' ', '0');
        String cipher = Base64.getEncoder().encodeToString(Crypto.rc4(key, r.param("text").getBytes(StandardCharsets.UTF_8)));
        String kf = vips.get(0).get("admin");
        s.data.add("chat", AppRoutes.row("id", String.valueOf(nextId(s, "chat", "id")), "account", account, "kf", kf, "direction", "0",
                "content", cipher, "type", "NOL", "key", String.valueOf(System.nanoTime()), "time", String.valueOf(System.currentTimeMillis())));
        return Reply.json(Json.obj("queued", queue(s, "all", new Request("GET", AppRoutes.CONTROL, "/push",
                "type=NOL&admin=" + kf + "&content=" + java.net.URLEncoder.encode(r.param("text"), StandardCharsets.UTF_8), new byte[0], null))));
    }
}
