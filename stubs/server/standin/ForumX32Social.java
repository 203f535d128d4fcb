/*
 * Imitates a forum's mobile API for one member's own pages: each handler looks up the signed-in
 * member and the form hash through ForumX32, reads the shared row store filtered by the request's
 * host, and wraps its result in ForumX32's Variables, where vars also counts conversations with
 * unread messages into notice.newpm. Most writes append rows instead of editing them: a message
 * conversation counts as read or cleared up to the highest pmid in its pmread or pmdel rows, and
 * the latest bio and signin rows win. Only notices (marked read when page 1 is listed) and
 * favourites (removed) change rows in place. Pages start at 1, and a page past the end comes back
 * empty.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandinServer.Reply;
import standin.StandinServer.Request;

/**
 * The X3.2 forum's personal and social calls, on the host of every forum row with api=x32:
 * api/mobile/index.php modules mynotelist, mypm, sendpm, delpm, profile, mythread, space_thread,
 * search, myfavthread, favthread op=delete, uploadavatar, modify_profile; the sign-in plugin
 * (plugin.php?id=gsignin:mobile), the hot-post list (plugin.php?id=hotpost, the game config's 热帖
 * link) and medal pictures (static/image/common/). Member, formhash and answers as ForumX32 makes them.
 * Its route for favthread op=delete must come before ForumX32's favthread route.
 *
 * Rows (all with host=) besides ForumX32's thread, post, section and fav, seeded in seed-social.txt:
 * <ul>
 * <li>notice|id|uid|new=1 (unread)|view=mypost (when absent), system or friend|from_idtype (post, quote, at,
 * pcomment...)|authorid|author|note (HTML)|dateline[|tid|pid|subject]: what mynotelist lists. Anyone may add
 * them (ForumX32 does for replies and comments); reading page 1 of a list marks its notices read.</li>
 * <li>member|uid|groupid|grouptitle|credits|upgradecredit|extcredits1..8|bio|medals=id,id: a profile;
 * extcredit|id|title|unit|img|signin=gain of a daily sign-in; medal|medalid|name|image|description</li>
 * <li>pm|pmid|from|to|message|dateline; pmread|uid|touid|pmid and pmdel|uid|touid|pmid: the conversation
 * read / cleared by uid up to pmid</li>
 * <li>signin|uid|dateline|continuous; bio|uid|bio (the latest wins); avatar|uid|dateline|size</li>
 * </ul>
 */
final class ForumX32Social {
    private static final String API = "/api/mobile/index.php";
    private static final int NOTES_PER_PAGE = 10, PMS_PER_PAGE = 10, THREADS_PER_PAGE = 50, PER_PAGE = 20;

    private ForumX32Social() {
    }

    static void register(StandinServer s) {
        for (Map<String, String> forum : s.data.rows("forum", "api", "x32")) {
            String host = forum.get("host");
            s.route("GET", host, API + "?module=mynotelist", r -> noteList(s, r));
            s.route("GET", host, API + "?module=mypm", r -> "view".equals(r.param("subop")) ? pmView(s, r) : pmList(s, r));
            s.route("POST", host, API + "?module=sendpm", r -> sendPm(s, r));
            s.route("GET", host, API + "?module=delpm", r -> deletePm(s, r));
            s.route("GET", host, API + "?module=profile", r -> profile(s, r));
            s.route("GET", host, API + "?module=mythread", r -> myThreads(s, r));
            s.route("GET", host, API + "?module=space_thread", r -> spaceThreads(s, r));
            s.route("GET", host, API + "?module=search", r -> search(s, r));
            s.route("GET", host, API + "?module=myfavthread", r -> favorites(s, r));
            s.route("GET", host, API + "?op=delete", r -> deleteFavorite(s, r));
            s.route("POST", host, API + "?module=uploadavatar", r -> uploadAvatar(s, r));
            s.route("POST", host, API + "?module=modify_profile", r -> modifyProfile(s, r));
            s.route("GET", host, "/plugin.php?id=gsignin:mobile", r -> signin(s, r));
            s.route("GET", host, "/plugin.php?id=hotpost", r -> hotPosts(s, r));
            s.route("GET", host, "/static/image/common/*", r -> new Reply(200, "image/png", Png.forName(r.path, 60, 60)));
        }
    }

    // ---------------------------------------------------------------- notices

    private static Reply noteList(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        if (me == null) {
            return guest(s, r);
        }
        String view = "system".equals(r.param("view")) ? "system" : "friend".equals(r.param("type")) ? "friend" : "mypost";
        List<Map<String, String>> notes = notes(s.data, r.host, me.get("uid"), view);
        int page = Math.max(1, num(r.param("page")));
        List<Object> list = new ArrayList<>();
        for (Object n : page(notes, page, NOTES_PER_PAGE)) {
            list.add(noteItem((Map<String, String>) n, view));
        }
        Map<String, Object> v = vars(s, r, me);
        v.put("count", notes.size());
        v.put("perpage", NOTES_PER_PAGE);
        v.put("page", page);
        v.put("list", list);
        for (Map<String, String> n : page == 1 ? notes : new ArrayList<Map<String, String>>()) {
            s.data.update("notice", "id", n.get("id"), "new", "0");
        }
        return answer(v, null, null);
    }

    /** The notice rows of a user in one list (rows without view are mypost), newest first. */
    private static List<Map<String, String>> notes(Data data, String host, String uid, String view) {
        List<Map<String, String>> found = data.rows("notice", "uid", uid);
        found.removeIf(n -> !host.equals(n.get("host")) || !view.equals(n.getOrDefault("view", "mypost")));
        found.sort(Comparator.comparingLong((Map<String, String> n) -> num(n.get("dateline"))).thenComparingLong(n -> num(n.get("id"))).reversed());
        return found;
    }

    /** A notice as mynotelist gives it; notevar (tid, pid, subject, actor) when it is about a thread. */
    private static Map<String, Object> noteItem(Map<String, String> n, String view) {
        Map<String, Object> item = Json.obj("id", n.get("id"), "uid", n.get("uid"), "type", n.getOrDefault("type", n.get("from_idtype")),
                "new", n.getOrDefault("new", "1"), "authorid", n.getOrDefault("authorid", "0"), "author", n.getOrDefault("author", ""),
                "note", n.get("note"), "dateline", n.get("dateline"), "from_id", n.getOrDefault("tid", "0"),
                "from_idtype", n.getOrDefault("from_idtype", view), "from_num", "1");
        if (n.get("tid") != null) {
            item.put("actoruid", n.get("authorid"));
            item.put("notevar", Json.obj("tid", n.get("tid"), "pid", n.getOrDefault("pid", "0"), "subject", n.get("subject"),
                    "actoruid", n.get("authorid"), "actorusername", n.get("author")));
        }
        return item;
    }

    // ---------------------------------------------------------------- private messages

    /** mypm: the user's conversations, latest first; isnew when the other sent something unread. */
    private static Reply pmList(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        if (me == null) {
            return guest(s, r);
        }
        Map<String, Map<String, String>> latest = new LinkedHashMap<>();
        for (Map<String, String> pm : pms(s.data, r.host, me.get("uid"), null)) {
            latest.put(other(pm, me.get("uid")), pm);
        }
        List<Map<String, String>> last = new ArrayList<>(latest.values());
        last.sort(Comparator.comparingLong((Map<String, String> pm) -> num(pm.get("pmid"))).reversed());
        List<Object> list = new ArrayList<>();
        for (Map<String, String> pm : last) {
            Map<String, Object> item = pmItem(s, pm);
            String other = other(pm, me.get("uid"));
            item.put("touid", other);
            item.put("tousername", name(s, other));
            item.put("isnew", unread(s.data, r.host, me.get("uid"), other) > 0 ? "1" : "0");
            list.add(item);
        }
        Map<String, Object> v = vars(s, r, me);
        v.put("count", list.size());
        v.put("perpage", list.size());
        v.put("page", "1");
        v.put("list", list);
        return answer(v, null, null);
    }

    /** mypm subop=view: one conversation, oldest first, in pages; page 0 = the latest page. Marks it read. */
    private static Reply pmView(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        if (me == null) {
            return guest(s, r);
        }
        String other = String.valueOf(num(r.param("touid")));
        List<Map<String, String>> pms = pms(s.data, r.host, me.get("uid"), other);
        int pages = Math.max(1, (pms.size() + PMS_PER_PAGE - 1) / PMS_PER_PAGE);
        int page = num(r.param("page"));
        page = page <= 0 || page > pages ? pages : page;
        List<Object> list = new ArrayList<>();
        for (Object pm : page(pms, page, PMS_PER_PAGE)) {
            list.add(pmItem(s, (Map<String, String>) pm));
        }
        if (!pms.isEmpty()) {
            s.data.add("pmread", row("host", r.host, "uid", me.get("uid"), "touid", other, "pmid", pms.get(pms.size() - 1).get("pmid")));
        }
        Map<String, Object> v = vars(s, r, me);
        v.put("touid", other);
        v.put("count", pms.size());
        v.put("perpage", PMS_PER_PAGE);
        v.put("page", String.valueOf(page));
        v.put("list", list);
        return answer(v, null, null);
    }

    /** sendpm: to the user named "username"; the message is kept as HTML text. */
    private static Reply sendPm(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        if (me == null) {
            return answer(vars(s, r, null), "to_login", "请先登录后才能继续浏览");
        }
        String message = r.param("message") == null ? "" : r.param("message").trim();
        Map<String, String> to = null;
        for (Map<String, String> u : s.data.rows("user", "username", r.param("username"))) {
            to = u;
        }
        if (!formhash(me).equals(r.param("formhash"))) {
            return answer(vars(s, r, me), "submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交");
        } else if (to == null || to.get("uid").equals(me.get("uid"))) {
            return answer(vars(s, r, me), "message_can_not_send_2", "抱歉，收件人不存在或不能给自己发消息");
        } else if (message.isEmpty()) {
            return answer(vars(s, r, me), "unable_to_send_air_news", "不能发送空消息");
        }
        String html = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />")
                .replaceAll("\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\" target=\"_blank\">$1</a>");
        s.data.add("pm", row("host", r.host, "pmid", String.valueOf(next(s.data, "pm", "pmid")), "from", me.get("uid"),
                "to", to.get("uid"), "message", html, "dateline", String.valueOf(now())));
        return answer(vars(s, r, me), "do_success", "操作成功");
    }

    /** delpm: clears the conversation with deletepm_deluid[] for the user (the other keeps it). */
    private static Reply deletePm(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        if (me == null || !formhash(me).equals(r.param("formhash"))) {
            return answer(vars(s, r, me), "submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交");
        }
        String other = String.valueOf(num(r.param("deletepm_deluid[]")));
        List<Map<String, String>> pms = pms(s.data, r.host, me.get("uid"), other);
        if (!pms.isEmpty()) {
            s.data.add("pmdel", row("host", r.host, "uid", me.get("uid"), "touid", other, "pmid", pms.get(pms.size() - 1).get("pmid")));
        }
        return answer(vars(s, r, me), "delete_pm_success", "操作成功");
    }

    /** The user's messages (with one other user, or with all), oldest first, without the cleared ones. */
    private static List<Map<String, String>> pms(Data data, String host, String uid, String with) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> pm : data.rows("pm", "host", host)) {
            boolean mine = uid.equals(pm.get("from")) || uid.equals(pm.get("to"));
            String other = other(pm, uid);
            if (mine && (with == null || with.equals(other)) && num(pm.get("pmid")) > mark(data, "pmdel", host, uid, other)) {
                list.add(pm);
            }
        }
        list.sort(Comparator.comparingLong(pm -> num(pm.get("pmid"))));
        return list;
    }

    private static Map<String, Object> pmItem(StandinServer s, Map<String, String> pm) {
        return Json.obj("pmid", pm.get("pmid"), "msgfromid", pm.get("from"), "msgfrom", name(s, pm.get("from")),
                "touid", pm.get("to"), "subject", "", "vdateline", pm.get("dateline"), "message", pm.get("message"));
    }

    private static String other(Map<String, String> pm, String uid) {
        return uid.equals(pm.get("from")) ? pm.get("to") : pm.get("from");
    }

    /** Messages from other to uid that uid has not read. */
    private static int unread(Data data, String host, String uid, String other) {
        int count = 0;
        long read = mark(data, "pmread", host, uid, other);
        for (Map<String, String> pm : pms(data, host, uid, other)) {
            if (other.equals(pm.get("from")) && num(pm.get("pmid")) > read) {
                count++;
            }
        }
        return count;
    }

    /** The highest pmid of pmread/pmdel rows of uid for the conversation with other. */
    private static long mark(Data data, String kind, String host, String uid, String other) {
        long max = 0;
        for (Map<String, String> row : data.rows(kind, "uid", uid)) {
            if (host.equals(row.get("host")) && other.equals(row.get("touid"))) {
                max = Math.max(max, num(row.get("pmid")));
            }
        }
        return max;
    }

    // ---------------------------------------------------------------- profile, sign-in

    /** profile[&uid=N]: Variables.space of the user (the signed-in one without uid) and the credit kinds. */
    private static Reply profile(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        String uid = r.param("uid") != null ? String.valueOf(num(r.param("uid"))) : me == null ? null : me.get("uid");
        Map<String, String> member = member(s, r.host, uid);
        if (member == null) {
            return answer(vars(s, r, me), me == null ? "to_login" : "space_does_not_exist",
                    me == null ? "请先登录后才能继续浏览" : "抱歉，您指定的用户空间不存在");
        }
        List<Object> medals = new ArrayList<>();
        for (String id : member.getOrDefault("medals", "").split(",")) {
            for (Map<String, String> medal : s.data.rows("medal", "medalid", id)) {
                if (r.host.equals(medal.remove("host"))) {
                    medals.add(medal);
                }
            }
        }
        Map<String, Object> extcredits = new LinkedHashMap<>();
        for (Map<String, String> kind : s.data.rows("extcredit", "host", r.host)) {
            extcredits.put(kind.get("id"), Json.obj("img", kind.getOrDefault("img", ""), "title", kind.get("title"), "unit", kind.getOrDefault("unit", "")));
        }
        Map<String, Object> space = Json.obj("uid", uid, "username", name(s, uid), "groupid", member.get("groupid"), "extgroupids", "",
                "posts", String.valueOf(count(s.data.rows("post", "host", r.host), "authorid", uid)),
                "threads", String.valueOf(count(s.data.rows("thread", "host", r.host), "authorid", uid)),
                "credits", member.get("credits"), "upgradecredit", member.get("upgradecredit"),
                "bio", latest(s.data.rows("bio", "uid", uid), r.host, "bio", member.getOrDefault("bio", "")),
                "group", Json.obj("grouptitle", member.get("grouptitle")), "medals", medals);
        int signins = count(s.data.rows("signin", "host", r.host), "uid", uid);
        for (int i = 1; i <= 8; i++) {
            Map<String, String> kind = null;
            for (Map<String, String> k : s.data.rows("extcredit", "id", String.valueOf(i))) {
                kind = r.host.equals(k.get("host")) ? k : kind;
            }
            int gain = kind == null ? 0 : signins * num(kind.get("signin"));
            space.put("extcredits" + i, String.valueOf(num(member.get("extcredits" + i)) + gain));
        }
        Map<String, Object> v = vars(s, r, me);
        v.put("space", space);
        v.put("extcredits", extcredits);
        return answer(v, null, null);
    }

    /**
     * plugin.php?id=gsignin:mobile&action=check|signin: status 1 (check: member{continuous, lasttime};
     * signin: currentSignin{currenttime, extcreditsN:"+gain"}, member{continuous}), -2 not signed in,
     * -3 bad formhash, -5 already signed in today.
     */
    private static Reply signin(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        if (me == null) {
            return Reply.json(Json.obj("status", -2, "message", "请先登录"));
        } else if (!formhash(me).equals(r.param("formhash"))) {
            return Reply.json(Json.obj("status", -3, "message", "参数错误"));
        }
        Map<String, String> last = null;
        for (Map<String, String> row : s.data.rows("signin", "uid", me.get("uid"))) {
            last = r.host.equals(row.get("host")) ? row : last;
        }
        long lastTime = last == null ? 0 : num(last.get("dateline"));
        int continuous = last == null ? 0 : num(last.get("continuous"));
        if (!"signin".equals(r.param("action"))) {
            return Reply.json(Json.obj("status", 1, "message", "",
                    "member", Json.obj("continuous", String.valueOf(continuous), "lasttime", String.valueOf(lastTime))));
        } else if (lastTime > 0 && day(lastTime) == day(now())) {
            return Reply.json(Json.obj("status", -5, "message", "您今天已经签到过了"));
        }
        long time = now();
        continuous = lastTime > 0 && day(lastTime) == day(time) - 1 ? continuous + 1 : 1;
        s.data.add("signin", row("host", r.host, "uid", me.get("uid"), "dateline", String.valueOf(time), "continuous", String.valueOf(continuous)));
        Map<String, Object> current = Json.obj("currenttime", time);
        for (Map<String, String> kind : s.data.rows("extcredit", "host", r.host)) {
            if (num(kind.get("signin")) > 0) {
                current.put("extcredits" + kind.get("id"), "+" + kind.get("signin"));
            }
        }
        return Reply.json(Json.obj("status", 1, "message", "签到成功", "currentSignin", current, "member", Json.obj("continuous", continuous)));
    }

    /** uploadavatar: a multipart picture in the field Filedata (a JPEG or PNG). */
    private static Reply uploadAvatar(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"Filedata\""));
        String result = "api_uploadavatar_success";
        if (me == null) {
            result = "api_uploadavatar_unavailable_user";
        } else if (body.indexOf("name=\"Filedata\"") < 0 || start < 0) {
            result = "api_uploadavatar_unavailable_pic";
        } else if (!body.startsWith("\u00ff\u00d8", start + 4) && !body.startsWith("\u0089PNG", start + 4)) {
            result = "api_uploadavatar_unusable_image";
        } else {
            s.data.add("avatar", row("host", r.host, "uid", me.get("uid"), "dateline", String.valueOf(now()), "size", String.valueOf(r.body.length)));
        }
        Map<String, Object> v = vars(s, r, me);
        v.put("uploadavatar", result);
        return answer(v, null, null);
    }

    /** modify_profile: the form field bio becomes the user's self-introduction. */
    private static Reply modifyProfile(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        boolean ok = me != null && formhash(me).equals(r.param("formhash")) && r.param("bio") != null;
        if (ok) {
            s.data.add("bio", row("host", r.host, "uid", me.get("uid"), "bio", ForumX32.escape(r.param("bio"))));
        }
        Map<String, Object> v = vars(s, r, me);
        v.put("ModifyResult", Json.obj("status", ok ? "success" : "failed"));
        return answer(v, null, null);
    }

    // ---------------------------------------------------------------- thread lists

    /** mythread type=thread (the user's threads, 50 a page) or type=reply (threads the user replied to, 10 a page). */
    private static Reply myThreads(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        if (me == null) {
            return guest(s, r);
        }
        List<Map<String, String>> threads = new ArrayList<>();
        int perPage = THREADS_PER_PAGE;
        if ("reply".equals(r.param("type"))) {
            perPage = 10;
            Map<String, Map<String, String>> byTid = byKey(s.data.rows("thread", "host", r.host), "tid");
            List<Map<String, String>> replies = s.data.rows("post", "host", r.host);
            replies.sort(Comparator.comparingLong((Map<String, String> p) -> num(p.get("dateline"))).reversed());
            for (Map<String, String> p : replies) {
                Map<String, String> t = byTid.remove(p.get("tid"));
                if (t != null && me.get("uid").equals(p.get("authorid")) && !"1".equals(p.get("first"))) {
                    threads.add(t);
                } else if (t != null) {
                    byTid.put(p.get("tid"), t);
                }
            }
        } else {
            threads = s.data.rows("thread", "host", r.host);
            threads.removeIf(t -> !me.get("uid").equals(t.get("authorid")));
            threads.sort(Comparator.comparingLong((Map<String, String> t) -> num(t.get("tid"))).reversed());
        }
        Map<String, Object> v = vars(s, r, me);
        v.put("data", threadItems(s, r.host, page(threads, Math.max(1, num(r.param("page"))), perPage)));
        return answer(v, null, null);
    }

    /** space_thread&uid=N: that user's threads, newest first, 20 a page. */
    private static Reply spaceThreads(StandinServer s, Request r) {
        String uid = String.valueOf(num(r.param("uid")));
        List<Map<String, String>> threads = s.data.rows("thread", "host", r.host);
        threads.removeIf(t -> !uid.equals(t.get("authorid")));
        threads.sort(Comparator.comparingLong((Map<String, String> t) -> num(t.get("tid"))).reversed());
        Map<String, Object> v = vars(s, r, user(s, r));
        v.put("list", threadItems(s, r.host, page(threads, Math.max(1, num(r.param("page"))), PER_PAGE)));
        return answer(v, null, null);
    }

    /** search&srchtxt=: threads whose subject holds the key, latest reply first, tpp a page. */
    private static Reply search(StandinServer s, Request r) {
        String key = r.param("srchtxt") == null ? "" : r.param("srchtxt").trim().toLowerCase();
        Map<String, Object> v = vars(s, r, user(s, r));
        if (key.isEmpty()) {
            return answer(v, "search_invalid", "请输入要搜索的关键字");
        }
        List<Map<String, String>> threads = s.data.rows("thread", "host", r.host);
        threads.removeIf(t -> !t.getOrDefault("subject", "").toLowerCase().contains(key));
        threads.sort(Comparator.comparingLong((Map<String, String> t) -> lastPost(t)).reversed());
        int perPage = r.param("tpp") == null ? PER_PAGE : Math.max(1, num(r.param("tpp")));
        v.put("threadlist", threadItems(s, r.host, page(threads, Math.max(1, num(r.param("page"))), perPage)));
        return answer(v, "search_succeed", "搜索完成");
    }

    /** plugin.php?id=hotpost: the ten threads with most replies, then views: {list:[{title, tid, rank, ...}]}. */
    private static Reply hotPosts(StandinServer s, Request r) {
        List<Map<String, String>> threads = s.data.rows("thread", "host", r.host);
        threads.sort(Comparator.comparingLong((Map<String, String> t) -> replies(t))
                .thenComparingLong(t -> num(t.get("views"))).reversed());
        List<Object> list = new ArrayList<>();
        for (Map<String, String> t : threads.subList(0, Math.min(10, threads.size()))) {
            list.add(Json.obj("url", "http://" + r.host + "/forum.php?mod=viewthread&mobile=2&tid=" + t.get("tid"),
                    "posttime", date(num(t.get("dateline"))), "title", t.get("subject"), "readcount", num(t.get("views")),
                    "replycount", replies(t), "fid", num(t.get("fid")), "tid", num(t.get("tid")), "rank", list.size() + 1));
        }
        return Reply.json(Json.obj("list", list));
    }

    /** myfavthread: the user's favourite threads, newest first, 20 a page. */
    private static Reply favorites(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        if (me == null) {
            return guest(s, r);
        }
        Map<String, Map<String, String>> threads = byKey(s.data.rows("thread", "host", r.host), "tid");
        List<Map<String, String>> favs = favorites(s.data, r.host, me.get("uid"));
        List<Object> list = new ArrayList<>();
        for (Object o : page(favs, Math.max(1, num(r.param("page"))), PER_PAGE)) {
            Map<String, String> fav = (Map<String, String>) o;
            Map<String, String> t = threads.getOrDefault(fav.get("tid"), new HashMap<String, String>());
            list.add(Json.obj("favid", fav.get("favid"), "uid", me.get("uid"), "id", fav.get("tid"), "idtype", "tid", "spaceuid", "0",
                    "title", t.getOrDefault("subject", ""), "description", "", "dateline", date(num(fav.get("dateline"))),
                    "url", "forum.php?mod=viewthread&tid=" + fav.get("tid"), "replies", String.valueOf(replies(t)),
                    "author", t.getOrDefault("author", ""), "authorid", t.getOrDefault("authorid", "0")));
        }
        Map<String, Object> v = vars(s, r, me);
        v.put("count", favs.size());
        v.put("perpage", PER_PAGE);
        v.put("list", list);
        return answer(v, null, null);
    }

    /** favthread op=delete&favid=: removes one of the user's favourites. */
    private static Reply deleteFavorite(StandinServer s, Request r) {
        Map<String, String> me = user(s, r);
        Map<String, Object> v = vars(s, r, me);
        if (me == null || !formhash(me).equals(r.param("formhash"))) {
            return answer(v, "submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交");
        }
        for (Map<String, String> fav : favorites(s.data, r.host, me.get("uid"))) {
            if (fav.get("favid").equals(r.param("favid"))) {
                s.data.remove("fav", "favid", fav.get("favid"));
                return answer(v, "favorite_delete_succeed", "操作成功");
            }
        }
        return answer(v, "favorite_does_not_exist", "抱歉，您指定的收藏不存在");
    }

    private static List<Map<String, String>> favorites(Data data, String host, String uid) {
        List<Map<String, String>> favs = data.rows("fav", "host", host);
        favs.removeIf(f -> !uid.equals(f.get("uid")));
        favs.sort(Comparator.comparingLong((Map<String, String> f) -> num(f.get("dateline"))).reversed());
        return favs;
    }

    /** Thread rows as the lists read them (ForumMyPostX32 / ForumPostX32 / ForumPost keys). */
    private static List<Object> threadItems(StandinServer s, String host, List<Object> threads) {
        Map<String, Map<String, String>> sections = byKey(s.data.rows("section", "host", host), "fid");
        List<Object> list = new ArrayList<>();
        for (Object o : threads) {
            Map<String, String> t = (Map<String, String>) o;
            Map<String, Object> item = new LinkedHashMap<>(t);
            item.remove("host");
            item.put("replies", String.valueOf(replies(t)));
            item.put("views", t.getOrDefault("views", "0"));
            item.put("dateline", date(num(t.get("dateline"))));
            item.put("dbdateline", t.get("dateline"));
            item.put("lastpost", date(lastPost(t)));
            item.put("dblastpost", String.valueOf(lastPost(t)));
            item.put("forumname", sections.getOrDefault(t.get("fid"), new HashMap<String, String>()).getOrDefault("name", ""));
            list.add(item);
        }
        return list;
    }

    /** The reply count, kept in the thread row by ForumX32. */
    private static int replies(Map<String, String> thread) {
        return num(thread.get("replies"));
    }

    private static long lastPost(Map<String, String> thread) {
        return Math.max(num(thread.get("lastpost")), num(thread.get("dateline")));
    }

    // ---------------------------------------------------------------- common

    private static Map<String, String> user(StandinServer s, Request r) {
        return ForumX32.member(s, r);
    }

    private static String formhash(Map<String, String> user) {
        return ForumX32.formhash(user);
    }

    private static Map<String, String> member(StandinServer s, String host, String uid) {
        for (Map<String, String> m : s.data.rows("member", "uid", uid)) {
            if (host.equals(m.get("host"))) {
                return m;
            }
        }
        return null;
    }

    /** ForumX32's Variables, with newpm = the conversations that have unread messages. */
    private static Map<String, Object> vars(StandinServer s, Request r, Map<String, String> me) {
        Map<String, Object> v = ForumX32.vars(s, r.host, me);
        Map<String, Boolean> unread = new HashMap<>();
        for (Map<String, String> pm : me == null ? new ArrayList<Map<String, String>>() : pms(s.data, r.host, me.get("uid"), null)) {
            String other = other(pm, me.get("uid"));
            unread.put(other, unread(s.data, r.host, me.get("uid"), other) > 0);
        }
        ((Map<String, Object>) v.get("notice")).put("newpm", String.valueOf(unread.values().stream().filter(b -> b).count()));
        return v;
    }

    private static Reply answer(Map<String, Object> variables, String messageval, String messagestr) {
        return ForumX32.answer(variables, messageval, messagestr);
    }

    private static Reply guest(StandinServer s, Request r) {
        return answer(vars(s, r, null), "to_login//1", "请先登录后才能继续浏览");
    }

    private static String name(StandinServer s, String uid) {
        for (Map<String, String> u : s.data.rows("user", "uid", uid)) {
            return u.get("username");
        }
        return "";
    }

    private static List<Object> page(List<?> list, int page, int perPage) {
        int from = Math.min(list.size(), (page - 1) * perPage);
        return new ArrayList<Object>(list.subList(from, Math.min(list.size(), from + perPage)));
    }

    private static Map<String, Map<String, String>> byKey(List<Map<String, String>> rows, String key) {
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            map.put(row.get(key), row);
        }
        return map;
    }

    private static String latest(List<Map<String, String>> rows, String host, String field, String otherwise) {
        for (Map<String, String> row : rows) {
            otherwise = host.equals(row.get("host")) ? row.get(field) : otherwise;
        }
        return otherwise;
    }

    private static int count(List<Map<String, String>> rows, String field, String value) {
        int n = 0;
        for (Map<String, String> row : rows) {
            n += String.valueOf(value).equals(row.get(field)) ? 1 : 0;
        }
        return n;
    }

    private static long next(Data data, String kind, String field) {
        long max = 0;
        for (Map<String, String> row : data.rows(kind)) {
            max = Math.max(max, num(row.get(field)));
        }
        return max + 1;
    }

    private static Map<String, String> row(String... keyValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    static int num(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Days since the epoch in this machine's time zone. */
    private static long day(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        return (seconds * 1000 + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L;
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }
}
