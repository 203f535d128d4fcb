package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandinServer.Reply;
import standin.StandinServer.Request;

/**
 * The app's own services: its newest release (init's "version" and "update_tips", and the APK),
 * and the signed-in account's nickname and avatar ("updateuser").
 * <p>
 * State: "release" rows (version, tips; the last one is the newest; none = the calling app's own
 * version is the newest); the "user" rows' nickname and avatar (set here; the uploaded picture is
 * kept as an "avatarimg" row: name, png = Base64). The account of updateuser is the one its sid's
 * login ("login" rows, see Accounts) signed in.
 * <pre>
 * GET  api/negs/update/apk          the newest release's APK (a ZIP-like blob of 200 KB)
 * POST api/negs/i/updateuser        key=nickname|avatar&value=&sid=&account=  {"status","msg"}
 *                                   (avatar: value = Base64 PNG; msg = its new URL)
 * GET  img/avatar/up/NAME.png       an uploaded avatar
 * GET  standin.example/release?version=&tips=   publishes a newer release (for tests and the host)
 * </pre>
 */
final class AppRoutes {
    static final String CONTROL = "standin.example";

    private AppRoutes() {
    }

    static void register(StandinServer s) {
        s.route("GET", StandinServer.API, "/negs/update/apk", r -> apk(s));
        s.route("POST", StandinServer.API, "/negs/i/updateuser", r -> updateUser(s, r));
        s.route("GET", StandinServer.IMG, "/avatar/up/*", r -> avatar(s, r));
        s.route("GET", CONTROL, "/release", r -> {
            s.data.add("release", row("version", r.param("version"), "tips", String.valueOf(r.param("tips"))));
            return Reply.json(Json.obj("status", true));
        });
    }

    /** Init's "version": the newest release, else the app's own version. */
    static String version(StandinServer s, String appVersion) {
        List<Map<String, String>> releases = s.data.rows("release");
        return releases.isEmpty() ? appVersion : releases.get(releases.size() - 1).get("version");
    }

    /** Init's "update_tips": what the newest release brings. */
    static String tips(StandinServer s) {
        List<Map<String, String>> releases = s.data.rows("release");
        return releases.isEmpty() ? "" : releases.get(releases.size() - 1).get("tips");
    }

    private static Reply apk(StandinServer s) {
        byte[] name = ("release " + version(s, "?")).getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[200 * 1024];
        for (int i = 0; i < body.length; i++) {
            body[i] = i < 4 ? (byte) "PK\3\4".charAt(i) : name[i % name.length];
        }
        return new Reply(200, "application/vnd.android.package-archive", body);
    }

    static Map<String, String> row(String... keyValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /** The user row (key field "account", else "username", as Accounts keys them) the sid's login signed in with this account, or null. */
    static Map<String, String> signedIn(StandinServer s, String sid, String account) {
        for (Map<String, String> login : s.data.rows("login", "sid", String.valueOf(sid))) {
            for (Map<String, String> u : s.data.rows("user")) {
                if (login.get("account").equals(account) && login.get("user").equals(u.getOrDefault("account", u.get("username")))) {
                    return u;
                }
            }
        }
        return null;
    }

    private static void set(StandinServer s, Map<String, String> u, String field, String value) {
        String key = u.get("account") != null ? "account" : "username";
        s.data.update("user", key, u.get(key), field, value);
    }

    private static Reply updateUser(StandinServer s, Request r) {
        Map<String, String> u = signedIn(s, r.param("sid"), r.param("account"));
        String value = r.param("value");
        if (u == null) {
            return Reply.json(Json.obj("status", false, "msg", "请先登录"));
        }
        if ("nickname".equals(r.param("key")) && value != null && !value.trim().isEmpty()) {
            set(s, u, "nickname", value.trim());
            return Reply.json(Json.obj("status", true, "msg", "修改成功"));
        }
        if ("avatar".equals(r.param("key")) && value != null) {
            byte[] png;
            try {
                png = Base64.getMimeDecoder().decode(value);
            } catch (IllegalArgumentException e) {
                png = new byte[0];
            }
            if (png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                return Reply.json(Json.obj("status", false, "msg", "图片格式错误"));
            }
            String name = Integer.toHexString(u.getOrDefault("account", u.get("username")).hashCode()) + "-" + (s.data.rows("avatarimg").size() + 1) + ".png";
            s.data.add("avatarimg", row("name", name, "png", Base64.getEncoder().encodeToString(png)));
            String url = "http://" + StandinServer.IMG + "/avatar/up/" + name;
            set(s, u, "avatar", url);
            return Reply.json(Json.obj("status", true, "msg", url));
        }
        return Reply.json(Json.obj("status", false, "msg", "参数错误"));
    }

    private static Reply avatar(StandinServer s, Request r) {
        List<Map<String, String>> rows = s.data.rows("avatarimg", "name", r.path.substring("/avatar/up/".length()));
        return rows.isEmpty() ? Reply.text(404, "no such avatar")
                : new Reply(200, "image/png", Base64.getDecoder().decode(rows.get(0).get("png")));
    }
}
