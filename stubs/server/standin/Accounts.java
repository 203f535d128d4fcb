package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.imageio.ImageIO;

import standin.StandinServer.Reply;
import standin.StandinServer.Request;
import standin.StandinServer.Session;

/**
 * Sign-in: account and forum-account login (login.example, RSA-wrapped request, RC4 answer), the
 * captcha image, SMS code and mobile login, logout (account.example), and the forum cookie service,
 * forum register and forum-account bind. Users are the "user" rows (seed-accounts.txt). A login is
 * a "login" row (token, sid, account as answered, logintype, user = key of its user row): init
 * reads it back ({@link #resume}) and the cookie service hands the forum cookie only to it.
 */
final class Accounts {
    private static final int[] COLORS = {0xe53935, 0x43a047, 0x1e88e5, 0xfdd835, 0x8e24aa, 0x00acc1, 0xfb8c00, 0x6d4c41, 0x212121};
    private final StandinServer s;
    private int mCaptchas;

    private Accounts(StandinServer s) {
        this.s = s;
    }

    static void register(StandinServer s) {
        Accounts a = new Accounts(s);
        String api = StandinServer.API;
        s.route("GET", "login.example", "/negs/i/login", a::login);
        s.route("GET", "account.example", "/i/logout", a::logout);
        s.route("GET", api, "/negs/i/codeimage", a::captchaImage);
        s.route("GET", api, "/negs/mobile/smscode", a::smsCode);
        s.route("GET", api, "/negs/mobile/login", a::mobileLogin);
        s.route("GET", api, "/negs/forum/cookie", a::cookie);
        s.route("GET", api, "/negs/forum/register", a::forumRegister);
        s.route("GET", api, "/negs/forum/ursbind", a::bind);
    }

    /** Init's login keys: the login of this account and token, now on the init's new sid. */
    static Map<String, Object> resume(StandinServer s, String sid, Object account, Object token) {
        List<Map<String, String>> logins = s.data.rows("login", "token", String.valueOf(token));
        if (logins.isEmpty() || !logins.get(0).get("account").equals(String.valueOf(account))) {
            return Json.obj("logined", false);
        }
        s.data.update("login", "token", String.valueOf(token), "sid", sid);
        Map<String, String> u = new Accounts(s).byKey(logins.get(0).get("user"));
        return Json.obj("logined", true, "logintype", logins.get(0).get("logintype"), "avatar", avatar(u), "nickname", u.get("nickname"));
    }

    /** Account ("urs": account + password) or forum-account ("bbs": username + password [+ security answer]) login. */
    private Reply login(Request r) throws Exception {
        Map<?, ?> q = rsa(r);
        boolean bbs = "bbs".equals(str(q, "logintype"));
        String captcha = captcha(r.param("sid"));
        Map<String, String> u = find(bbs ? "username" : "account", str(q, "account"));
        Map<String, Object> a;
        if (captcha == null || !captcha.equals(str(q, "captcha"))) {
            a = Json.obj("logined", false, "msg", "验证码错误，请重新选择");
        } else if (u == null || !md5(u.get("password")).equalsIgnoreCase(str(q, "pwd"))) {
            a = Json.obj("logined", false, "msg", "帐号或密码错误");
        } else if (bbs && !answers(u, q)) {
            a = Json.obj("logined", false, "msg", "安全提问回答错误");
        } else {
            a = signIn(u, r.param("sid"), bbs ? u.get("username") + "@" + str(q, "host") : u.get("account"), str(q, "logintype"));
        }
        return rc4(str(q, "rc4key"), a);
    }

    /** The captcha for a sid: a 90x120 PNG, a row of three colours over a 3x3 grid; the answer is the tiles of those colours in order. */
    private Reply captchaImage(Request r) throws Exception {
        Random random = new Random(mCaptchas++);
        List<Integer> colors = new ArrayList<>(), order = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            colors.add(COLORS[i]);
            order.add(i);
        }
        Collections.shuffle(colors, random);
        Collections.shuffle(order, random);
        BufferedImage image = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            fill(image, i % 3 * 30, 30 + i / 3 * 30, colors.get(i));
        }
        for (int i = 0; i < 3; i++) {
            fill(image, i * 30, 0, colors.get(order.get(i)));
            answer.append(order.get(i) + 1);
        }
        s.data.remove("captcha", "sid", r.param("sid"));
        s.data.add("captcha", row("sid", r.param("sid"), "answer", answer.toString()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    /**
     * An SMS code for a user's mobile, at most one a minute. There is no phone to text here: the
     * code "sent" is the number's last six digits, and it is logged.
     */
    private Reply smsCode(Request r) throws Exception {
        Map<?, ?> q = rsa(r);
        String mobile = String.valueOf(str(q, "mobile"));
        List<Map<String, String>> sent = s.data.rows("sms", "mobile", mobile);
        Map<String, Object> a;
        if (!mobile.matches("1\\d{10}")) {
            a = Json.obj("status", false, "code", "401", "msg", "手机号格式错误");
        } else if (find("mobile", mobile) == null) {
            a = Json.obj("status", false, "code", "420", "msg", "该手机号没有对应的帐号");
        } else if (!sent.isEmpty() && System.currentTimeMillis() - Long.parseLong(sent.get(0).get("time")) < 60000) {
            a = Json.obj("status", true, "code", "411", "msg", "请一分钟后再试");
        } else {
            s.data.remove("sms", "mobile", mobile);
            s.data.add("sms", row("mobile", mobile, "code", mobile.substring(5), "time", String.valueOf(System.currentTimeMillis())));
            StandinServer.log("SMS to " + mobile + ": code " + mobile.substring(5));
            a = Json.obj("status", true, "code", "200", "msg", "验证码已发送");
        }
        return rc4(str(q, "rc4key"), a);
    }

    /** Mobile login with the code last sent to that mobile (used up by a login). */
    private Reply mobileLogin(Request r) throws Exception {
        Map<?, ?> q = rsa(r);
        String mobile = String.valueOf(str(q, "mobile"));
        List<Map<String, String>> sent = s.data.rows("sms", "mobile", mobile);
        Map<String, String> u = find("mobile", mobile);
        Map<String, Object> a;
        if (u == null || sent.isEmpty() || !sent.get(0).get("code").equals(str(q, "smscode"))) {
            a = Json.obj("logined", false, "msg", "验证码错误或已失效");
        } else {
            s.data.remove("sms", "mobile", mobile);
            a = signIn(u, r.param("sid"), mobile, "mobile");
            a.put("ydaccount", u.get("account"));
        }
        return rc4(str(q, "rc4key"), a);
    }

    /** Logout: the login of this token ends (plain JSON answer). */
    private Reply logout(Request r) {
        Session session = s.session(r.param("sid"));
        Map<?, ?> q = session == null ? null : (Map<?, ?>) Json.parse(Crypto.decrypt(session.rc4key, r.param("data")));
        boolean ended = q != null && s.data.remove("login", "token", String.valueOf(str(q, "token"))) > 0;
        return Reply.json(Json.obj("status", ended));
    }

    /** Forum cookie of the signed-in user: code 200 with sid, auth_code (both the user's auth) and ip; 201 for a visitor. */
    private Reply cookie(Request r) {
        Session session = s.session(r.param("sid"));
        if (session == null) {
            return Reply.text(403, "no session");
        }
        Map<String, String> u = signedIn(r.param("sid"), str(rc4(session, r), "account"));
        return rc4(session.rc4key, u == null || u.get("auth") == null ? Json.obj("code", 201, "msg", "未开通论坛")
                : Json.obj("code", 200, "sid", u.get("auth"), "auth_code", u.get("auth"), "ip", "127.0.0.1"));
    }

    /** A signed-in user without a forum identity takes a forum username (unique, at most 15 letters, digits, _ or Chinese). */
    private Reply forumRegister(Request r) {
        Session session = s.session(r.param("sid"));
        if (session == null) {
            return Reply.text(403, "no session");
        }
        Map<?, ?> q = rc4(session, r);
        Map<String, String> u = signedIn(r.param("sid"), str(q, "account"));
        String name = String.valueOf(str(q, "username")).trim();
        Map<String, Object> a;
        if (u == null || u.get("username") != null) {
            a = Json.obj("status", false, "code", 400, "msg", "请求操作错误");
        } else if (name.length() > 15) {
            a = Json.obj("status", false, "code", 400, "msg", "username too long");
        } else if (!name.matches("[\\w\\u4e00-\\u9fa5]+")) {
            a = Json.obj("status", false, "code", 400, "msg", "username illegal");
        } else if (find("username", name) != null) {
            a = Json.obj("status", false, "code", 400, "msg", "username has been bind");
        } else {
            int uid = 0;
            for (Map<String, String> row : s.data.rows("user")) {
                uid = Math.max(uid, Integer.parseInt(row.getOrDefault("uid", "0")));
            }
            uid++;
            String auth = "auth-" + uid + "-" + UUID.randomUUID().toString().substring(0, 4);
            s.data.update("user", keyField(u), key(u), "uid", String.valueOf(uid), "username", name, "auth", auth);
            a = Json.obj("status", true, "code", 200, "msg", "注册成功");
        }
        return rc4(session.rc4key, a);
    }

    /** Binds a forum-only account (username, md5 password, security answer) to the signed-in user without a forum identity. */
    private Reply bind(Request r) throws Exception {
        Session session = s.session(r.param("sid"));
        if (session == null) {
            return Reply.text(403, "no session");
        }
        Map<?, ?> q = rc4(session, r);
        Map<String, String> u = signedIn(r.param("sid"), str(q, "account"));
        Map<String, String> f = find("username", str(q, "username"));
        Map<String, Object> a;
        if (u == null) {
            a = Json.obj("status", false, "msg", "请先登录");
        } else if (u.get("username") != null) {
            a = Json.obj("status", false, "msg", "您的帐号已开通论坛");
        } else if (f == null || !md5(f.get("password")).equalsIgnoreCase(str(q, "password"))) {
            a = Json.obj("status", false, "msg", "论坛帐号或密码错误");
        } else if (!answers(f, q)) {
            a = Json.obj("status", false, "msg", "安全提问回答错误");
        } else if (f.get("account") != null || f.get("bound") != null) {
            a = Json.obj("status", false, "msg", "该论坛帐号已绑定其他帐号");
        } else {
            s.data.update("user", keyField(u), key(u), "uid", f.get("uid"), "username", f.get("username"), "auth", f.get("auth"));
            s.data.update("user", "username", f.get("username"), "bound", key(u));
            a = Json.obj("status", true, "msg", "绑定成功");
        }
        return rc4(session.rc4key, a);
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> signIn(Map<String, String> u, String sid, String account, String type) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.data.add("login", row("token", token, "sid", String.valueOf(sid), "account", account, "logintype", type, "user", key(u)));
        return Json.obj("logined", true, "token", token, "sid", String.valueOf(sid), "avatar", avatar(u),
                "nickname", u.get("nickname"), "account", account, "logintype", type, "msg", "登录成功");
    }

    /** The user of a login on this sid with this account, or null. */
    private Map<String, String> signedIn(String sid, String account) {
        for (Map<String, String> login : s.data.rows("login", "sid", sid)) {
            if (login.get("account").equals(account)) {
                return byKey(login.get("user"));
            }
        }
        return null;
    }

    /** The first user whose field equals value (ignoring case), or null. */
    private Map<String, String> find(String field, String value) {
        for (Map<String, String> u : s.data.rows("user")) {
            if (u.get(field) != null && u.get(field).equalsIgnoreCase(value)) {
                return u;
            }
        }
        return null;
    }

    /** A user's key: the account, or the forum username of a forum-only user. */
    private static String keyField(Map<String, String> u) {
        return u.get("account") != null ? "account" : "username";
    }

    private static String key(Map<String, String> u) {
        return u.get(keyField(u));
    }

    private Map<String, String> byKey(String key) {
        for (Map<String, String> u : s.data.rows("user")) {
            if (key.equals(key(u))) {
                return u;
            }
        }
        return null;
    }

    private static boolean answers(Map<String, String> u, Map<?, ?> q) {
        String id = u.getOrDefault("questionid", "0");
        return id.equals("0") || id.equals(str(q, "questionid")) && u.get("answer").equals(str(q, "answer"));
    }

    /** The captcha answer issued for this sid (used up), or null. */
    private String captcha(String sid) {
        List<Map<String, String>> rows = s.data.rows("captcha", "sid", sid);
        s.data.remove("captcha", "sid", sid);
        return rows.isEmpty() ? null : rows.get(0).get("answer");
    }

    private static String avatar(Map<String, String> u) {
        return "http://" + StandinServer.IMG + "/avatar/" + Integer.toHexString(key(u).hashCode()) + "-120x120.png";
    }

    private static void fill(BufferedImage image, int x, int y, int rgb) {
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < 30; j++) {
                boolean edge = i < 2 || j < 2 || i > 27 || j > 27;
                image.setRGB(x + i, y + j, edge ? 0xffffff : rgb);
            }
        }
    }

    private Map<?, ?> rsa(Request r) throws Exception {
        return (Map<?, ?>) Json.parse(s.crypto.rsaDecrypt(r.param("data")));
    }

    private static Map<?, ?> rc4(Session session, Request r) {
        return (Map<?, ?>) Json.parse(Crypto.decrypt(session.rc4key, r.param("data")));
    }

    private static Reply rc4(String key, Map<String, Object> answer) {
        return Reply.text(200, Crypto.encrypt(key, Json.write(answer)));
    }

    private static String str(Map<?, ?> map, String key) {
        Object v = map.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static Map<String, String> row(String... keyValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
