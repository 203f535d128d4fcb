/*
 * Imitates the mobile API of X3.2 forums, one handler set for each forum row of api x32; register
 * binds it to that row's host, plus the credits and upload-token routes on the app's API host and
 * a store-and-fetch pair on the NOS host. The forum handlers read rows from s.data filtered to
 * their own host, build Variables through vars and wrap them with answer, or with refuse for the
 * keyed failure messages. Writes add thread, post, comment, notice, fav and support rows and
 * update thread counters. Ids come from next, as one more than the largest of that kind across all
 * hosts. A post needs the formhash of the member found by the auth cookie, and also a captcha row
 * made by secure where the section sets seccode.
 */
package standin;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandinServer.Reply;
import standin.StandinServer.Request;

/**
 * The X3.2 forums (init's native_forum_info2 hosts), path /api/mobile/index.php?module=...: sections
 * (forumindex), thread lists (forumdisplay), thread view (viewthread, commentmore), reply and comment
 * (sendreply), captcha (secure, and its page /misc.php), new thread (newthread), favourite (favthread),
 * likes (recommend, forummisc), the avatars of /uc_server; on the app's API host the credits call
 * (forum/extcredits) and the NOS upload token, with the upload host nos.example.
 * Rows (seed-forumx32.txt): section, thread, post, comment, support, fav, seccode; it adds notice rows
 * and raises member credits, which ForumX32Social reads.
 * The signed-in member is the user whose auth is the cookie "...auth"; every answer carries Variables
 * with the member fields, formhash and notice counts, as the app's helpers read them.
 */
final class ForumX32 {
    static final String API = "/api/mobile/index.php";
    static final String NOS = "nos.example";
    private static final int COMMENTS_INLINE = 5;
    private static final int FLOOD_SECONDS = 15;
    private static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();

    private final StandinServer s;
    private final String host;

    private ForumX32(StandinServer s, String host) {
        this.s = s;
        this.host = host;
    }

    static void register(StandinServer s) {
        for (Map<String, String> f : s.data.rows("forum", "api", "x32")) {
            ForumX32 m = new ForumX32(s, f.get("host"));
            String h = m.host;
            s.route("GET", h, API + "?module=forumindex", m::forumIndex);
            s.route("GET", h, API + "?module=forumdisplay", m::forumDisplay);
            s.route("GET", h, API + "?module=viewthread", m::viewThread);
            s.route("GET", h, API + "?module=commentmore", m::commentMore);
            s.route("GET", h, API + "?module=sendreply", m::sendReply);
            s.route("POST", h, API + "?module=sendreply", m::sendReply);
            s.route("GET", h, API + "?module=secure", m::secure);
            s.route("GET", h, API + "?module=newthread", m::newThread);
            s.route("POST", h, API + "?module=newthread", m::newThread);
            s.route("GET", h, API + "?module=favthread", m::favThread);
            s.route("GET", h, API + "?module=recommend", m::support);
            s.route("GET", h, API + "?module=forummisc", m::support);
            s.route("GET", h, "/misc.php", m::seccodePage);
            // Any avatar path gets a 48×48 PNG generated from the path and sent as image/png, even
            // for the .jpg names that avatar() builds, whereas UCenter serves each user's stored
            // image file.
            s.route("GET", h, "/uc_server/*", r -> new Reply(200, "image/png", Png.forName(r.path, 48, 48)));
        }
        s.route("GET", StandinServer.API, "/negs/forum/extcredits", r -> credits(s, r));
        // The token is a random string that nothing here checks, and the POST route on the NOS
        // host stores any body under its path in UPLOADS; a real upload token is signed and
        // checked by the storage service.
        s.route("GET", StandinServer.API, "/negs/nos/token", r -> Reply.json(Json.obj("code", 200,
                "token", "standin-" + UUID.randomUUID(), "bucketName", "forumimg",
                "objectName", UUID.randomUUID().toString().replace("-", "") + ".jpg", "host", "http://" + NOS + "/forumimg/")));
        s.route("POST", NOS, "/*", r -> {
            UPLOADS.put(r.path, r.body);
            return Reply.json(Json.obj("code", 200));
        });
        s.route("GET", NOS, "/*", r -> UPLOADS.containsKey(r.path)
                ? new Reply(200, "image/jpeg", UPLOADS.get(r.path)) : Reply.text(404, "no such object"));
    }

    // ---------------------------------------------------------------- reads

    /** forumindex: catlist (category fid = a section's fup) and forumlist of the host's sections. */
    private Reply forumIndex(Request r) {
        Map<String, List<Object>> cats = new LinkedHashMap<>();
        List<Object> forums = new ArrayList<>();
        for (Map<String, String> sec : s.data.rows("section", "host", host)) {
            cats.computeIfAbsent(sec.get("fup"), k -> new ArrayList<>()).add(sec.get("fid"));
            forums.add(forumInfo(sec));
        }
        List<Object> catlist = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : cats.entrySet()) {
            catlist.add(Json.obj("fid", e.getKey(), "forums", e.getValue()));
        }
        Map<String, Object> v = vars(s, host, member(s, r));
        v.put("catlist", catlist);
        v.put("forumlist", forums);
        return answer(v, null, null);
    }

    private Map<String, Object> forumInfo(Map<String, String> sec) {
        int threads = 0, posts = 0;
        for (Map<String, String> t : s.data.rows("thread", "host", host)) {
            if (sec.get("fid").equals(t.get("fid"))) {
                threads++;
                posts += 1 + num(t.get("replies"));
            }
        }
        // threads and posts are counted from this host's thread rows, each thread counting itself
        // plus its replies, but todayposts is always "0" and icon is empty, whereas Discuz reports
        // the day's posts and the section's icon.
        return Json.obj("fid", sec.get("fid"), "name", sec.get("name"), "threads", String.valueOf(threads),
                "posts", String.valueOf(posts), "todayposts", "0", "description", sec.getOrDefault("description", ""),
                "icon", "");
    }

    /**
     * forumdisplay: a page (tpp) of the section's threads, pinned (displayorder) first, then by last
     * post, or by dateline with orderby=dateline; filter=digest keeps digest threads. A page past the
     * last is empty. sublist = sections whose fup is this fid.
     */
    private Reply forumDisplay(Request r) {
        String fid = r.param("fid");
        List<Map<String, String>> list = s.data.rows("thread", "host", host);
        list.removeIf(t -> !t.get("fid").equals(fid) || ("digest".equals(r.param("filter")) && num(t.get("digest")) <= 0));
        final String order = "dateline".equals(r.param("orderby")) ? "dateline" : "lastpost";
        list.sort(Comparator.comparingLong((Map<String, String> t) -> -num(t.get("displayorder")))
                .thenComparingLong(t -> -num(t.get(order))));
        int tpp = Math.max(1, (int) num(r.param("tpp") == null ? "20" : r.param("tpp")));
        int page = Math.max(1, (int) num(r.param("page")));
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * tpp; i < Math.min(list.size(), page * tpp); i++) {
            rows.add(threadJson(list.get(i)));
        }
        List<Object> sub = new ArrayList<>();
        Map<String, Object> forum = null;
        for (Map<String, String> sec : s.data.rows("section", "host", host)) {
            if (sec.get("fup").equals(fid)) {
                sub.add(forumInfo(sec));
            } else if (sec.get("fid").equals(fid)) {
                forum = forumInfo(sec);
            }
        }
        Map<String, Object> v = vars(s, host, member(s, r));
        v.put("forum", forum);
        v.put("forum_threadlist", rows);
        v.put("sublist", sub);
        v.put("tpp", String.valueOf(tpp));
        v.put("page", String.valueOf(page));
        return answer(v, null, null);
    }

    private Map<String, Object> threadJson(Map<String, String> t) {
        Map<String, Object> j = new LinkedHashMap<>();
        for (String k : new String[]{"tid", "fid", "author", "authorid", "subject", "lastposter", "replies", "views",
                "digest", "displayorder", "typeid", "attachment", "heatlevel", "status"}) {
            j.put(k, t.getOrDefault(k, "0"));
        }
        j.put("dateline", date(t.get("dateline"), "yyyy-M-d"));
        j.put("dbdateline", t.get("dateline"));
        j.put("lastpost", date(t.get("lastpost"), "yyyy-M-d HH:mm"));
        j.put("dblastpost", t.get("lastpost"));
        j.put("recommend_add", String.valueOf(likes(t.get("tid"), "0")));
        return j;
    }

    /**
     * viewthread: page `page` (clamped to the last, as the forum does) of ppp posts in floor order,
     * only those of authorid when given (replies then counts that author's posts); the latest
     * COMMENTS_INLINE comments of each post keyed by pid, and their counts. Page 1 counts a view.
     */
    private Reply viewThread(Request r) {
        Map<String, String> t = thread(r.param("tid"));
        Map<String, String> me = member(s, r);
        if (t == null) {
            return answer(vars(s, host, me), "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
        }
        List<Map<String, String>> posts = posts(t.get("tid"));
        String authorid = r.param("authorid");
        if (authorid != null) {
            posts.removeIf(p -> !authorid.equals(p.get("authorid")));
        }
        int ppp = Math.max(1, (int) num(r.param("ppp") == null ? "10" : r.param("ppp")));
        int pages = Math.max(1, (posts.size() + ppp - 1) / ppp);
        int page = Math.min(pages, Math.max(1, (int) num(r.param("page"))));
        if (page == 1) {
            s.data.update("thread", "tid", t.get("tid"), "views", String.valueOf(num(t.get("views")) + 1));
        }
        List<Object> postlist = new ArrayList<>();
        Map<String, Object> comments = new LinkedHashMap<>(), counts = new LinkedHashMap<>();
        for (int i = (page - 1) * ppp; i < Math.min(posts.size(), page * ppp); i++) {
            Map<String, String> p = posts.get(i);
            postlist.add(postJson(p));
            List<Map<String, String>> cs = comments(p.get("pid"));
            if (!cs.isEmpty()) {
                comments.put(p.get("pid"), commentsJson(cs.subList(0, Math.min(COMMENTS_INLINE, cs.size()))));
                counts.put(p.get("pid"), String.valueOf(cs.size()));
            }
        }
        Map<String, Object> thread = threadJson(t);
        thread.put("replies", String.valueOf(authorid != null ? posts.size() - 1 : num(t.get("replies"))));
        thread.put("ordertype", "0");
        thread.put("sortid", "0");
        Map<String, Object> v = vars(s, host, me);
        v.put("fid", t.get("fid"));
        v.put("thread", thread);
        v.put("ppp", String.valueOf(ppp));
        v.put("postlist", postlist);
        v.put("comments", comments);
        v.put("commentcount", counts);
        return answer(v, null, null);
    }

    private Map<String, Object> postJson(Map<String, String> p) {
        return Json.obj("pid", p.get("pid"), "tid", p.get("tid"), "first", p.get("first"), "author", p.get("author"),
                "authorid", p.get("authorid"), "dateline", date(p.get("dateline"), "yyyy-M-d HH:mm"),
                "message", html(p.get("message")), "position", p.get("position"), "number", p.get("position"),
                "status", "0", "anonymous", "0", "postreview", Json.obj("support", String.valueOf(likes(p.get("tid"), p.get("pid")))));
    }

    /** commentmore: page `page` of a post's comments (newest first, COMMENTS_INLINE a page), as an array. */
    private Reply commentMore(Request r) {
        List<Map<String, String>> cs = comments(r.param("pid"));
        int page = Math.max(1, (int) num(r.param("page")));
        Map<String, Object> v = vars(s, host, member(s, r));
        v.put("comments", commentsJson(cs.subList(Math.min(cs.size(), (page - 1) * COMMENTS_INLINE),
                Math.min(cs.size(), page * COMMENTS_INLINE))));
        return answer(v, null, null);
    }

    private List<Object> commentsJson(List<Map<String, String>> cs) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> c : cs) {
            list.add(Json.obj("id", c.get("id"), "tid", c.get("tid"), "pid", c.get("pid"), "authorid", c.get("authorid"),
                    "author", c.get("author"), "dateline", date(c.get("dateline"), "yyyy-M-d HH:mm"),
                    "comment", escape(c.get("comment")), "avatar", avatar(host, c.get("authorid"))));
        }
        return list;
    }

    // ---------------------------------------------------------------- writes

    /**
     * sendreply. The reply form (GET, or POST with repquote): formhash, seccodecheck of the thread's
     * section, and for repquote the quote of that post (noticeauthor, noticetrimstr, noticeauthormsg).
     * replysubmit=yes: a reply (the quote first when noticetrimstr is given), raising the reply count.
     * commentsubmit=yes: a comment on post pid. Both notify the author of what was answered.
     */
    private Reply sendReply(Request r) {
        Map<String, String> me = member(s, r);
        Map<String, Object> v = vars(s, host, me);
        Map<String, String> t = thread(r.param("tid"));
        boolean reply = "yes".equals(r.param("replysubmit")), comment = "yes".equals(r.param("commentsubmit"));
        Map<String, String> quoted = post(r.param(comment ? "pid" : reply ? "reppid" : "repquote"));
        if (!reply && !comment) {
            v.put("seccodecheck", t != null && needsSeccode(t.get("fid")) ? "1" : "0");
            if (quoted != null) {
                String text = quoted.get("message").replaceAll("\\[quote\\][\\s\\S]*?\\[/quote\\]", "").replaceAll("\\[img\\].*?\\[/img\\]", "").replaceAll("\\s+", " ").trim();
                text = text.length() > 40 ? text.substring(0, 40) + " ..." : text;
                v.put("noticeauthor", "q|" + quoted.get("authorid"));
                v.put("noticeauthormsg", text);
                v.put("noticetrimstr", "[quote]" + quoted.get("author") + " 发表于 "
                        + date(quoted.get("dateline"), "yyyy-M-d HH:mm") + "\n" + text + "[/quote]");
            }
            return answer(v, null, null);
        }
        String refusal = refusal(r, me, t == null ? "thread_nonexistence" : null, reply && t != null ? t.get("fid") : null);
        if (refusal != null) {
            return refuse(v, refusal);
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        if (comment) {
            if (quoted == null) {
                return refuse(v, "post_nonexistence");
            }
            s.data.add("comment", row("host", host, "id", next("comment", "id"), "tid", t.get("tid"), "pid", quoted.get("pid"),
                    "authorid", me.get("uid"), "author", me.get("username"), "dateline", now, "comment", r.param("message").trim()));
            notice(quoted.get("authorid"), me, "pcomment", "点评了您的回帖", t, quoted.get("pid"));
            return answer(v, "comment_add_succeed", "发表成功");
        }
        String message = r.param("message");
        if (r.param("noticetrimstr") != null && !r.param("noticetrimstr").isEmpty()) {
            message = r.param("noticetrimstr") + "\n\n" + message;
        }
        String pid = next("post", "pid");
        s.data.add("post", row("host", host, "pid", pid, "tid", t.get("tid"), "first", "0",
                "position", String.valueOf(posts(t.get("tid")).size() + 1), "authorid", me.get("uid"),
                "author", me.get("username"), "dateline", now, "message", message));
        s.data.update("thread", "tid", t.get("tid"), "replies", String.valueOf(num(t.get("replies")) + 1),
                "lastpost", now, "lastposter", me.get("username"));
        notice(t.get("authorid"), me, "post", "回复了您的帖子", t, pid);
        if (quoted != null && !quoted.get("authorid").equals(t.get("authorid"))) {
            notice(quoted.get("authorid"), me, "post", "回复了您的帖子", t, pid);
        }
        v.put("tid", t.get("tid"));
        v.put("pid", pid);
        return answer(v, "post_reply_succeed", "非常感谢，回复发布成功，现在将转入主题页");
    }

    /**
     * newthread. GET: the form of section fid (formhash, seccodecheck, threadtypes), refused where the
     * section takes no new threads (readonly=1). POST topicsubmit=yes: a new thread with its head post.
     */
    private Reply newThread(Request r) {
        Map<String, String> me = member(s, r);
        Map<String, Object> v = vars(s, host, me);
        String fid = r.param("fid");
        Map<String, String> sec = null;
        for (Map<String, String> row : s.data.rows("section", "fid", fid)) {
            sec = host.equals(row.get("host")) ? row : sec;
        }
        String refusal = me == null ? "to_login" : sec == null ? "forum_nonexistence"
                : "1".equals(sec.get("readonly")) ? "postperm_none_nopermission" : null;
        if (!"yes".equals(r.param("topicsubmit"))) {
            if (refusal != null) {
                return refuse(v, refusal);
            }
            v.put("seccodecheck", needsSeccode(fid) ? "1" : "0");
            if (sec.get("types") != null) {
                Map<String, Object> types = new LinkedHashMap<>(), moderators = new LinkedHashMap<>();
                for (String type : sec.get("types").split(";")) {
                    types.put(type.split(":")[0], type.split(":")[1]);
                    moderators.put(type.split(":")[0], "null");
                }
                v.put("threadtypes", Json.obj("required", "0", "types", types, "moderators", moderators));
            }
            return answer(v, null, null);
        }
        refusal = refusal(r, me, refusal, fid);
        String subject = r.param("subject") == null ? "" : r.param("subject").trim();
        if (refusal == null && subject.length() > 80) {
            refusal = "post_subject_toolong";
        } else if (refusal == null && subject.isEmpty()) {
            refusal = "post_sm_isnull";
        }
        if (refusal != null) {
            return refuse(v, refusal);
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000), tid = next("thread", "tid");
        String typeid = r.param("typeid") != null && ("" + sec.get("types")).matches("(.*;)?" + java.util.regex.Pattern.quote(r.param("typeid")) + ":.*")
                ? r.param("typeid") : "0";
        s.data.add("thread", row("host", host, "tid", tid, "fid", fid, "subject", subject, "authorid", me.get("uid"),
                "author", me.get("username"), "dateline", now, "lastpost", now, "lastposter", me.get("username"),
                "replies", "0", "views", "0", "digest", "0", "displayorder", "0", "typeid", typeid,
                "attachment", r.param("message").contains("[img]") ? "2" : "0"));
        s.data.add("post", row("host", host, "pid", next("post", "pid"), "tid", tid, "first", "1", "position", "1",
                "authorid", me.get("uid"), "author", me.get("username"), "dateline", now, "message", r.param("message")));
        v.put("tid", tid);
        return answer(v, "post_newthread_succeed", "非常感谢，您的主题已发布，现在将转入主题页");
    }

    /**
     * The refusal of a post or reply, or null: not signed in, a prior refusal, a wrong formhash, an
     * empty message, a wrong captcha where the section (seccodeFid) needs one, or a post sooner than
     * FLOOD_SECONDS after the member's last one.
     */
    private String refusal(Request r, Map<String, String> me, String prior, String seccodeFid) {
        if (me == null) {
            return "to_login";
        } else if (prior != null) {
            return prior;
        } else if (!formhash(me).equals(r.param("formhash"))) {
            return "submit_invalid";
        } else if (r.param("message") == null || r.param("message").trim().isEmpty()) {
            return "post_sm_isnull";
        } else if (seccodeFid != null && needsSeccode(seccodeFid)) {
            List<Map<String, String>> codes = s.data.rows("seccode", "sechash", r.param("seccodehash"));
            if (codes.isEmpty() || !codes.get(0).get("code").equalsIgnoreCase(String.valueOf(r.param("seccodeverify")).trim())) {
                return "submit_seccode_invalid";
            }
        }
        long last = 0;
        for (Map<String, String> p : s.data.rows("post", "authorid", me.get("uid"))) {
            last = host.equals(p.get("host")) ? Math.max(last, num(p.get("dateline"))) : last;
        }
        return seccodeFid != null && System.currentTimeMillis() / 1000 - last < FLOOD_SECONDS ? "post_flood_ctrl" : null;
    }

    private boolean needsSeccode(String fid) {
        for (Map<String, String> sec : s.data.rows("section", "fid", fid)) {
            if (host.equals(sec.get("host")) && "1".equals(sec.get("seccode"))) {
                return true;
            }
        }
        return false;
    }

    /** secure: a new captcha; seccode = the URL of its picture page, where the code can be read. */
    private Reply secure(Request r) {
        String sechash = "S" + next("seccode", "id");
        String code = UUID.randomUUID().toString().replaceAll("[^a-z]", "").concat("abcd").substring(0, 4).toUpperCase();
        s.data.add("seccode", row("host", host, "id", sechash.substring(1), "sechash", sechash, "code", code));
        Map<String, Object> v = vars(s, host, member(s, r));
        v.put("sechash", sechash);
        v.put("seccode", "http://" + host + "/misc.php?mod=seccode&idhash=" + sechash + "&mobile=2");
        return answer(v, null, null);
    }

    /** The captcha picture page (a stand-in: the code as text). */
    private Reply seccodePage(Request r) {
        // The page shows the code as large HTML text, whereas Discuz serves the captcha as a drawn
        // image.
        List<Map<String, String>> codes = s.data.rows("seccode", "sechash", r.param("idhash"));
        return codes.isEmpty() ? Reply.text(404, "no such code")
                : Reply.html("<html><body style=\"margin:0\"><b style=\"font-size:28px\">" + codes.get(0).get("code") + "</b></body></html>");
    }

    /** favthread: the member's favourite of thread id (once). */
    private Reply favThread(Request r) {
        Map<String, String> me = member(s, r);
        Map<String, Object> v = vars(s, host, me);
        Map<String, String> t = thread(r.param("id"));
        String refusal = me == null ? "to_login" : !formhash(me).equals(r.param("formhash")) ? "submit_invalid"
                : t == null ? "thread_nonexistence" : null;
        if (refusal == null) {
            for (Map<String, String> f : s.data.rows("fav", "tid", t.get("tid"))) {
                refusal = host.equals(f.get("host")) && me.get("uid").equals(f.get("uid")) ? "favorite_repeat" : refusal;
            }
        }
        if (refusal != null) {
            return refuse(v, refusal);
        }
        s.data.add("fav", row("host", host, "favid", next("fav", "favid"), "uid", me.get("uid"), "tid", t.get("tid"),
                "dateline", String.valueOf(System.currentTimeMillis() / 1000)));
        return answer(v, "favorite_do_success", "信息收藏成功");
    }

    /** recommend (a thread) and forummisc postreview (a post): the member's like, once each. */
    private Reply support(Request r) {
        Map<String, String> me = member(s, r);
        Map<String, Object> v = vars(s, host, me);
        Map<String, String> t = thread(r.param("tid"));
        String pid = "forummisc".equals(r.param("module")) ? r.param("pid") : "0";
        String refusal = me == null ? "to_login" : !formhash(me).equals(r.param("hash")) ? "submit_invalid"
                : t == null || (!"0".equals(pid) && post(pid) == null) ? "thread_nonexistence" : null;
        if (refusal == null) {
            for (Map<String, String> l : s.data.rows("support", "tid", t.get("tid"))) {
                refusal = host.equals(l.get("host")) && me.get("uid").equals(l.get("uid")) && pid.equals(l.get("pid"))
                        ? "recommend_duplicate" : refusal;
            }
        }
        if (refusal != null) {
            return refuse(v, refusal);
        }
        s.data.add("support", row("host", host, "uid", me.get("uid"), "tid", t.get("tid"), "pid", pid));
        return answer(v, "0".equals(pid) ? "recommend_succeed" : "postreview_support_succeed", "感谢您的参与");
    }

    /**
     * forum/extcredits?data=&sid=: data = Base64(RC4(session key, {host, extcredit_id, change_value})).
     * Adds the change to that credit of the member row (ForumX32Social's profile) of the user signed in on
     * this sid (Accounts' login row);
     * answers Base64(RC4({status, code, desc})).
     */
    private static Reply credits(StandinServer s, Request r) {
        StandinServer.Session session = s.session(r.param("sid"));
        if (session == null) {
            return Reply.text(403, "no session");
        }
        Map<?, ?> req = (Map<?, ?>) Json.parse(Crypto.decrypt(session.rc4key, r.param("data")));
        List<Map<String, String>> users = new ArrayList<>();
        for (Map<String, String> login : s.data.rows("login", "sid", r.param("sid"))) {
            users.addAll(s.data.rows("user", "account", login.get("user")));
            users.addAll(s.data.rows("user", "username", login.get("user")));
        }
        Map<String, Object> answer;
        if (users.isEmpty()) {
            answer = Json.obj("status", false, "code", 1, "desc", "请先登录");
        } else {
            String key = "extcredits" + req.get("extcredit_id"), uid = users.get(0).get("uid");
            for (Map<String, String> m : s.data.rows("member", "uid", uid)) {
                if (m.get("host").equals(req.get("host"))) {
                    s.data.update("member", "uid", uid, key, String.valueOf(num(m.get(key)) + num(String.valueOf(req.get("change_value")))));
                }
            }
            answer = Json.obj("status", true, "code", 0, "desc", "经验 +" + req.get("change_value"));
        }
        return Reply.text(200, Crypto.encrypt(session.rc4key, Json.write(answer)));
    }

    // ---------------------------------------------------------------- state

    /** The signed-in user of a forum request (by the auth cookie), or null for a guest. */
    static Map<String, String> member(StandinServer s, Request r) {
        String auth = r.cookie("auth");
        try {
            List<Map<String, String>> users = auth == null ? null : s.data.rows("user", "auth", URLDecoder.decode(auth, "UTF-8"));
            return users == null || users.isEmpty() ? null : users.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    private Map<String, String> thread(String tid) {
        List<Map<String, String>> list = s.data.rows("thread", "tid", tid);
        list.removeIf(t -> !host.equals(t.get("host")));
        return list.isEmpty() ? null : list.get(0);
    }

    private Map<String, String> post(String pid) {
        List<Map<String, String>> list = s.data.rows("post", "pid", pid);
        list.removeIf(p -> !host.equals(p.get("host")));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The thread's posts in floor order. */
    private List<Map<String, String>> posts(String tid) {
        List<Map<String, String>> list = s.data.rows("post", "tid", tid);
        list.removeIf(p -> !host.equals(p.get("host")));
        list.sort(Comparator.comparingLong(p -> num(p.get("position"))));
        return list;
    }

    /** A post's comments, newest first. */
    private List<Map<String, String>> comments(String pid) {
        List<Map<String, String>> list = s.data.rows("comment", "pid", pid);
        list.removeIf(c -> !host.equals(c.get("host")));
        list.sort(Comparator.comparingLong(c -> -num(c.get("id"))));
        return list;
    }

    private int likes(String tid, String pid) {
        int n = 0;
        for (Map<String, String> l : s.data.rows("support", "tid", tid)) {
            n += host.equals(l.get("host")) && pid.equals(l.get("pid")) ? 1 : 0;
        }
        return n;
    }

    /** A notice to user uid (not to oneself) of what the member did on thread t, for mynotelist. */
    private void notice(String uid, Map<String, String> me, String type, String what, Map<String, String> t, String pid) {
        if (!uid.equals(me.get("uid"))) {
            s.data.add("notice", row("host", host, "id", next("notice", "id"), "uid", uid, "type", type, "new", "1",
                    "authorid", me.get("uid"), "author", me.get("username"), "dateline", String.valueOf(System.currentTimeMillis() / 1000),
                    "from_id", t.get("tid"), "from_idtype", type, "from_num", "1", "tid", t.get("tid"), "pid", pid,
                    "subject", t.get("subject"), "note", "<a href=\"home.php?mod=space&uid=" + me.get("uid") + "\">" + me.get("username")
                            + "</a> " + what + " <a href=\"forum.php?mod=redirect&goto=findpost&ptid=" + t.get("tid") + "&pid=" + pid
                            + "\" target=\"_blank\">" + t.get("subject") + "</a>"));
        }
    }

    private String next(String kind, String field) {
        long max = 0;
        for (Map<String, String> row : s.data.rows(kind)) {
            max = Math.max(max, num(row.get(field)));
        }
        return String.valueOf(max + 1);
    }

    private static Map<String, String> row(String... fieldValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            row.put(fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    // ---------------------------------------------------------------- answers

    /**
     * Variables every forum answer carries: the member (uid "0" for a guest), formhash, and notice
     * counts of the member's unread notice rows (newmypost: those about their posts).
     */
    static Map<String, Object> vars(StandinServer s, String host, Map<String, String> me) {
        String uid = me == null ? "0" : me.get("uid");
        int prompt = 0, mypost = 0;
        for (Map<String, String> n : s.data.rows("notice", "uid", uid)) {
            if (me != null && host.equals(n.get("host")) && "1".equals(n.get("new"))) {
                prompt++;
                mypost += Arrays.asList("post", "pcomment", "at").contains(n.get("type")) ? 1 : 0;
            }
        }
        // ismoderator, newpush and newpm are always "0", and groupid and readaccess take one fixed
        // pair for a guest and another for any member, whereas Discuz reads these from the
        // member's record.
        return Json.obj("cookiepre", "", "member_uid", uid, "member_username", me == null ? "" : me.get("username"),
                "member_avatar", avatar(host, uid), "groupid", me == null ? "7" : "10", "formhash", formhash(me),
                "ismoderator", "0", "readaccess", me == null ? "1" : "10", "notice", Json.obj("newpush", "0",
                        "newpm", "0", "newprompt", String.valueOf(prompt), "newmypost", String.valueOf(mypost)));
    }

    private static final Map<String, String> MESSAGES = new LinkedHashMap<>();
    static {
        MESSAGES.put("to_login", "抱歉，您尚未登录，没有权限进行此操作");
        MESSAGES.put("submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交");
        MESSAGES.put("thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
        MESSAGES.put("post_nonexistence", "抱歉，指定的帖子不存在或已被删除");
        MESSAGES.put("forum_nonexistence", "抱歉，指定的版块不存在");
        MESSAGES.put("postperm_none_nopermission", "抱歉，您没有权限在该版块发帖");
        MESSAGES.put("post_sm_isnull", "抱歉，您尚未输入标题或内容");
        MESSAGES.put("post_subject_toolong", "抱歉，您的标题超过 80 个字符修改标题长度");
        MESSAGES.put("submit_seccode_invalid", "抱歉，验证码填写错误");
        MESSAGES.put("post_flood_ctrl", "抱歉，您两次发表间隔少于 15 秒，请稍候再发表");
        MESSAGES.put("favorite_repeat", "抱歉，您已收藏，请勿重复收藏");
        MESSAGES.put("recommend_duplicate", "您已评价过本主题");
    }

    private static Reply refuse(Map<String, Object> vars, String messageval) {
        return answer(vars, messageval, MESSAGES.get(messageval));
    }

    static Reply answer(Map<String, Object> vars, String messageval, String messagestr) {
        Map<String, Object> a = Json.obj("Version", "4", "Charset", "UTF-8", "Variables", vars);
        if (messageval != null) {
            a.put("Message", Json.obj("messageval", messageval, "messagestr", messagestr));
        }
        return Reply.json(a);
    }

    /**
     * Depends only on the uid (or "guest"), so it stays the same across sessions and over time,
     * whereas Discuz mixes the time, the username and the site's key into formhash.
     */
    static String formhash(Map<String, String> me) {
        return String.format("%08x", ("formhash-" + (me == null ? "guest" : me.get("uid"))).hashCode());
    }

    /** The avatar URL the forum gives: /uc_server/data/avatar/000/00/01/23_avatar_small.jpg. */
    static String avatar(String host, String uid) {
        String u = String.format("%09d", num(uid));
        return "http://" + host + "/uc_server/data/avatar/" + u.substring(0, 3) + "/" + u.substring(3, 5) + "/"
                + u.substring(5, 7) + "/" + u.substring(7) + "_avatar_small.jpg";
    }

    /** A stored message (the BBCode the app posts) as the forum's HTML. */
    static String html(String bbcode) {
        return escape(bbcode).replace("\\n", "\n").replace("[quote]", "<div class=\"quote\"><blockquote>")
                .replace("[/quote]", "</blockquote></div>").replace("\n", "<br />\r\n")
                .replaceAll("\\[img\\]\\s*(\\S+?)\\s*\\[/img\\]", "<img src=\"$1\" />");
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String date(String epochSeconds, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(num(epochSeconds) * 1000));
    }

    static long num(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
