package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for every server the app calls: one HTTP server on 127.0.0.1 that answers as a proxy.
 * The app keeps its URLs; the JVM settings http.proxyHost=127.0.0.1 / http.proxyPort=&lt;port&gt;
 * send its requests here with absolute URLs, and each is routed on method, host and path through
 * the table in {@link #routes()}. Unknown routes answer 404 and log a line. State is in memory
 * ({@link Data}), seeded from seed.txt; the init private key is private_key.txt; both are read
 * from the folder given by the system property standin.dir (default stubs/server).
 *
 * <pre>java -cp &lt;classes&gt; standin.StandinServer [port]</pre> (0 or none: any free port; the
 * port is printed on stdout, the request log goes to stderr). Tests: new StandinServer(dir).start(0).
 */
public class StandinServer {
    public static final String API = "api.forum.example";
    public static final String CMS = "cms.forum.example";
    public static final String IMG = "img.forum.example";
    public static final String PAGE = "page.forum.example";
    public static final String PUSH = "push.forum.example";
    /** Hosts whose every path is a plain web page (GET and HEAD). */
    static final List<String> PAGE_HOSTS = Arrays.asList(PAGE, "portal.example", "assistant.example", "m.games.example");

    /** Fields written as JSON numbers when rows are sent. */
    static final List<String> NUMERIC = Arrays.asList("id", "parent_id", "priority", "game_id", "tag_id");

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method, host, path;
        final Handler handler;

        Route(String method, String host, String path, Handler handler) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.handler = handler;
        }

        /**
         * A path ending in "*" matches by prefix; a path "/x?name=value" also needs that query or
         * form parameter (a host "*" matches any host).
         */
        boolean matches(String m, String h, String p, Request r) {
            int q = path.indexOf('?');
            String want = q < 0 ? path : path.substring(0, q);
            if (q >= 0) {
                String[] kv = path.substring(q + 1).split("=", 2);
                if (!kv[1].equals(r.param(kv[0]))) {
                    return false;
                }
            }
            return method.equals(m) && (host.equals("*") || host.equals(h))
                    && (want.endsWith("*") ? p.startsWith(want.substring(0, want.length() - 1)) : want.equals(p));
        }
    }

    /** One client session, made by init: the sid the app sends back and its RC4 key. */
    public static final class Session {
        public final String sid, rc4key, eqid, account;

        Session(String sid, String rc4key, String eqid, String account) {
            this.sid = sid;
            this.rc4key = rc4key;
            this.eqid = eqid;
            this.account = account;
        }
    }

    public final Data data;
    final Crypto crypto;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private HttpServer server;

    public StandinServer(File dir) throws Exception {
        data = new Data();
        File[] seeds = dir.listFiles((d, name) -> name.startsWith("seed") && name.endsWith(".txt"));
        Arrays.sort(seeds);
        for (File seed : seeds) {
            data.read(seed);
        }
        crypto = new Crypto(new String(Files.readAllBytes(new File(dir, "private_key.txt").toPath()), StandardCharsets.US_ASCII));
        routes();
    }

    /** The route table. */
    private void routes() {
        route("POST", API, "/negs/i/initbox", this::init);
        route("GET", CMS, "/cms/gamelist", r -> Reply.json(Json.obj("game_list", rows(data.rows("game")))));
        route("GET", CMS, "/cms/taglist", r -> Reply.json(Json.obj("tag_list", rows(data.rows("tag")))));
        route("GET", CMS, "/cms/gameconfig", this::gameConfig);
        // Routes of each part of the app, one module each (static register(StandinServer)), before
        // the catch-all routes of the picture and page hosts below.
        // modules:
        AppRoutes.register(this);
        ServiceRoutes.register(this);
        ForumOld.register(this);
        ForumX32Social.register(this);
        Accounts.register(this);
        Content.register(this);
        Gifts.register(this);
        Videos.register(this);
        ForumX32.register(this);
        route("GET", IMG, "/*", this::image);
        for (String host : PAGE_HOSTS) {
            route("GET", host, "/*", this::page);
            route("HEAD", host, "/*", this::page);
        }
    }

    public void route(String method, String host, String path, Handler handler) {
        routes.add(new Route(method, host, path, handler));
    }

    // ---------------------------------------------------------------- handlers

    /**
     * Init: form "data" = URL-encoded Base64 of RSA blocks holding the JSON {rc4key, eqid, account,
     * token, device_*, app_version}. Makes a session and answers Base64(RC4(rc4key, json)) with
     * every key InitUtils reads.
     */
    private Reply init(Request r) {
        Map<?, ?> req;
        try {
            req = (Map<?, ?>) Json.parse(crypto.rsaDecrypt(r.param("data")));
        } catch (Exception e) {
            log("init: cannot decrypt data: " + e);
            return Reply.text(400, "bad data");
        }
        Object rc4key = req.get("rc4key");
        if (!(rc4key instanceof String) || ((String) rc4key).isEmpty()) {
            log("init: no rc4key");
            return Reply.text(400, "no rc4key");
        }
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), (String) rc4key,
                String.valueOf(req.get("eqid")), String.valueOf(req.get("account")));
        sessions.put(s.sid, s);

        List<String> gameIds = new ArrayList<>(), x32Ids = new ArrayList<>(), forumIds = new ArrayList<>();
        List<String> oldForums = new ArrayList<>(), x32Forums = new ArrayList<>();
        for (Map<String, String> g : data.rows("game")) {
            gameIds.add(g.get("id"));
        }
        for (Map<String, String> f : data.rows("forum")) {
            String info = f.get("game_id") + ";" + f.get("host") + ";" + f.get("bintype") + ";" + f.get("cookiepre") + ";" + f.get("fid");
            forumIds.add(f.get("game_id"));
            if ("x32".equals(f.get("api"))) {
                x32Ids.add(f.get("game_id"));
                x32Forums.add(info + ";" + f.get("avatar"));
            } else {
                oldForums.add(info);
            }
        }
        String version = AppRoutes.version(this, String.valueOf(req.get("app_version")));
        Map<String, Object> answer = Json.obj(
                "status", true,
                "logined", false,
                "sid", s.sid,
                "version", version,
                "update_tips", AppRoutes.tips(this),
                "version_dz_android", version,
                "dz_updatetips_android", "",
                "baidu_api_key", "standin",
                "baidu_report_id", "standin",
                "xunfei_app_id", "standin",
                "pomelo_android_host", PUSH,
                "pomelo_android_port", "3014",
                "pomelo_product_doamin", "yxzs.163.com",
                "pomelo_product_key", "standin-push-key",
                "forum_hot_game_ids", String.join(",", forumIds),
                "native_forum_info", String.join(",", oldForums),
                "native_forum_info2", String.join(",", x32Forums),
                "forum_dingzhi_game_ids", String.join(",", gameIds),
                "forum_redirect_fids", "",
                "show_select_gameid", "," + String.join(",", gameIds) + ",",
                "whitelist", "forum.example",
                "ltzh_gameid", String.join(",", x32Ids),
                "logintype", "",
                "refresh_time", 600,
                "cache_time", 600,
                "mobile_login_id", String.join(",", gameIds),
                "http", httpUrls());
        answer.putAll(Accounts.resume(this, s.sid, req.get("account"), req.get("token"))); // logined, logintype, avatar, nickname
        log("init: new session " + s.sid + " for eqid " + s.eqid);
        return Reply.text(200, Crypto.encrypt(s.rc4key, Json.write(answer)));
    }

    /** The init answer's "http" object: every URL the app fetches later, all on hosts served here. */
    static Map<String, Object> httpUrls() {
        String api = "http://" + API + "/negs/", cms = "http://" + CMS + "/cms/", page = "http://" + PAGE + "/";
        return Json.obj(
                "logout", "http://account.example/i/logout",
                "login", "http://login.example/negs/i/login",
                "updateuser", api + "i/updateuser",
                "jl_chatbot", api + "csa/chatbot",
                "csa_question_query", api + "csa/question",
                "jl_evaluate_tip", api + "csa/evaluate_tip",
                "csatoken", api + "csa/token",
                "jl_save_evaluate", api + "csa/evaluate",
                "cms_gamelist", cms + "gamelist",
                "cms_feedback", cms + "feedback",
                "cms_libaolist", cms + "libaolist",
                "cms_newslist", cms + "newslist",
                "cms_mylibaocode", cms + "mylibaocode",
                "cms_gameconfig", cms + "gameconfig",
                "cmsbase", cms,
                "cms_libaocode", cms + "libaocode",
                "cms_taglist", cms + "taglist",
                "goodgame", page + "goodgame.html",
                "register_url", page + "register.html",
                "question_detail_host", page + "question.html?token=%s&id=%s",
                "update_apk_url", api + "update/apk",
                "forum_token_url", api + "forum/token",
                "mobile_game_url", page + "forum",
                "comment_list_url", api + "comment/list",
                "comment_url", api + "comment/add",
                "comment_favour_url", api + "comment/favour?id=%s&sid=%s",
                "comment_favour_num_url", api + "comment/favour_num",
                "codeImageUrl", api + "i/codeimage?",
                "NOSTokenUrl", api + "nos/token",
                "chatUrl", api + "vip/chat?",
                "vip_dynamic_url", api + "vip/dynamic",
                "pomelo_signature_host", api + "push/signature",
                "pomelo_updategroup_host", api + "push/updategroup",
                "forum_cookie_host", api + "forum/cookie?v=1",
                "forum_register", api + "forum/register?v=1",
                "statistics_log_url", api + "log/statistics",
                "forum_extcredits_url", api + "forum/extcredits?",
                "retake_pw", page + "retake_pw.html",
                "get_message", api + "push/message",
                "cc_search", api + "cc/search",
                "cc_gametags", api + "cc/gametags",
                "cc_single", api + "cc/single",
                "cc_records", api + "cc/records",
                "cc_share", page + "video/",
                "cc_avatar", "http://" + IMG + "/avatar/",
                "forum2ursbind", api + "forum/ursbind?",
                "mobile_getsmscode", api + "mobile/smscode",
                "mobile_login", api + "mobile/login",
                "ad_image_url", "http://" + IMG + "/img/start-720x1280.png",
                "get_push_message", api + "push/message");
    }

    /** cms_gameconfig?game_id=N: {"game_config":[rows]}; a row's type defaults to 论坛. */
    private Reply gameConfig(Request r) {
        List<Map<String, String>> list = data.rows("config", "game_id", r.param("game_id"));
        for (Map<String, String> row : list) {
            row.putIfAbsent("type", "论坛");
        }
        return Reply.json(Json.obj("game_config", rows(list)));
    }

    private static final Pattern SIZE = Pattern.compile("(\\d{1,4})x(\\d{1,4})");

    /** Any picture: a solid colour PNG; size from ?...thumbnail=WxH, else from "-WxH" in the name, else 120x120. */
    private Reply image(Request r) {
        Matcher m = SIZE.matcher(r.query.getOrDefault("thumbnail", ""));
        if (!m.matches()) {
            m = SIZE.matcher(r.path.replaceAll(".*-", ""));
        }
        int w = 120, h = 120;
        if (m.lookingAt()) {
            w = Math.max(1, Math.min(1600, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(1600, Integer.parseInt(m.group(2))));
        }
        return new Reply(200, "image/png", Png.forName(r.path, w, h));
    }

    /** Any page: a small HTML page naming its URL (HEAD: the same status, no body). */
    private Reply page(Request r) {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + r.path
                + "</title></head><body><h3>" + r.host + "</h3><p>" + r.url() + "</p></body></html>");
    }

    // ---------------------------------------------------------------- helpers for handlers

    public Session session(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    /** Seed rows as JSON-ready objects (id-like fields as numbers). */
    public static List<Object> rows(List<Map<String, String>> rows) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> row : rows) {
            list.add(row(row));
        }
        return list;
    }

    public static Map<String, Object> row(Map<String, String> row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : row.entrySet()) {
            boolean number = NUMERIC.contains(e.getKey()) && e.getValue().matches("-?\\d+");
            map.put(e.getKey(), number ? Long.valueOf(e.getValue()) : e.getValue());
        }
        return map;
    }

    static void log(String line) {
        System.err.println("[standin] " + line);
    }

    // ---------------------------------------------------------------- HTTP

    public static final class Request {
        public final String method, host, path;
        public final Map<String, String> query, form;
        public final byte[] body;
        /** The Cookie header ("" when none). */
        public final String cookies;

        Request(String method, String host, String path, String rawQuery, byte[] body, String cookies) {
            this.cookies = cookies == null ? "" : cookies;
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = parseForm(rawQuery);
            this.body = body;
            this.form = parseForm(new String(body, StandardCharsets.UTF_8));
        }

        /** A query parameter, else a form field of the body, else null. */
        public String param(String name) {
            return query.containsKey(name) ? query.get(name) : form.get(name);
        }

        public String url() {
            return "http://" + host + path;
        }

        /** The value of the first cookie whose name ends with the given suffix, or null. */
        public String cookie(String nameSuffix) {
            for (String pair : cookies.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().endsWith(nameSuffix)) {
                    return pair.substring(eq + 1).trim();
                }
            }
            return null;
        }

        static Map<String, String> parseForm(String text) {
            Map<String, String> map = new LinkedHashMap<>();
            if (text != null && !text.isEmpty()) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    try {
                        map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                        map.put(pair, "");
                    }
                }
            }
            return map;
        }
    }

    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String method = ex.getRequestMethod();
        String host = uri.getHost();
        if (host == null) {
            String header = ex.getRequestHeaders().getFirst("Host");
            host = header == null ? "" : header.replaceAll(":\\d+$", "");
        }
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        Reply reply;
        try {
            Request request = new Request(method, host, path, uri.getRawQuery(), readAll(ex.getRequestBody()),
                    ex.getRequestHeaders().getFirst("Cookie"));
            Route route = null;
            for (Route candidate : routes) {
                if (candidate.matches(method, host, path, request)) {
                    route = candidate;
                    break;
                }
            }
            reply = route == null ? null : route.handler.handle(request);
            if (reply == null) {
                reply = Reply.text(404, "not found");
            }
        } catch (Exception e) {
            log("error in " + method + " " + uri + ": " + e);
            reply = Reply.text(500, "error: " + e);
        }
        log(reply.status + " " + method + " " + uri);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandinServer standin = new StandinServer(new File(System.getProperty("standin.dir", "stubs/server")));
        System.out.println(standin.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        System.out.flush();
    }
}
