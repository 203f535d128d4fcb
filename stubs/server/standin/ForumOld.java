/*
 * Each forum row with api "old" gets its own instance bound to that row's host, and handle
 * dispatches /mobile.php calls by request_name, looking up the cookie member before any branch.
 * Reads of section, thread, post, fav, notice, pm and member rows go through rows(), which keeps
 * only this host's rows, while user lookups and the max-plus-one ids from next() span every host.
 * Some reads also write: page 1 of viewthread raises views, and the notice page and a pm chat mark
 * what they return as read. Submits must carry formhash, derived from the member's auth, and
 * thread lists are cut into pages of 20 by page().
 */
package standin;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.StandinServer.Reply;
import standin.StandinServer.Request;
import standin.StandinServer.Session;

/**
 * The old-API forums (init's native_forum_info hosts), path /mobile.php with request_name (query
 * or POST form): index, forumdisplay, viewthread, post (reply / newthread form and submit), my
 * (favorites, threads, posts), space, search, user_center, notice, pm. Every answer carries
 * result{code,message,desc}; a member-only call without a signed-in member answers 301. The
 * member is the user whose auth is the value of the forum cookie "&lt;cookiepre&gt;sid" (what the
 * cookie service hands out). Rows (seed-forumold.txt): section, thread, post, member, extcredit,
 * notice, pm, fav; a thread or post with moderated=1 waits for review and is not shown. Also the
 * forum web token (init's forum_token_url) and the web forum's auto_login page that uses it.
 */
final class ForumOld {
    static final String PATH = "/mobile.php";
    private static final int PER_PAGE = 20;

    private final StandinServer s;
    private final String host;

    private ForumOld(StandinServer s, String host) {
        this.s = s;
        this.host = host;
    }

    static void register(StandinServer s) {
        for (Map<String, String> f : s.data.rows("forum", "api", "old")) {
            ForumOld m = new ForumOld(s, f.get("host"));
            s.route("GET", m.host, PATH, m::handle);
            s.route("POST", m.host, PATH, m::handle);
            s.route("GET", m.host, "/uc_server/*", r -> new Reply(200, "image/png", Png.forName("uid" + r.param("uid"), 48, 48)));
        }
        s.route("GET", StandinServer.API, "/negs/forum/token", r -> token(s, r));
        s.route("GET", "*", "/*?id=auto_login", r -> autoLogin(s, r));
    }

    private Reply handle(Request r) {
        Map<String, String> me = member(r);
        String name = String.valueOf(r.param("request_name"));
        switch (name) {
            case "index":
                return index();
            case "forumdisplay":
                return forumDisplay(r);
            case "viewthread":
                return viewThread(r, me);
            case "space":
                return space(r.param("uid"));
            case "search":
                return search(r);
            default:
                break;
        }
        if (me == null) {
            return answer(301, "to_login", "请先登录");
        }
        switch (name) {
            case "user_center":
                return userCenter(me);
            case "post":
                return "reply".equals(r.param("action")) ? reply(r, me) : newThread(r, me);
            case "my":
                return my(r, me);
            case "notice":
                return notices(r, me);
            case "pm":
                return pm(r, me);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- sections and threads

    /** index: catlist_arr (category keys = the sections' fup), catlist{key:{forums}}, forumlist{fid:{...}}. */
    private Reply index() {
        Map<String, Object> cats = new LinkedHashMap<>(), forums = new LinkedHashMap<>();
        List<Object> keys = new ArrayList<>();
        for (Map<String, String> sec : rows("section")) {
            String fup = sec.get("fup");
            if (!cats.containsKey(fup)) {
                keys.add(fup);
                cats.put(fup, Json.obj("fid", fup, "forums", new ArrayList<Object>()));
            }
            ((List<Object>) ((Map<?, ?>) cats.get(fup)).get("forums")).add(sec.get("fid"));
            forums.put(sec.get("fid"), forumJson(sec));
        }
        return answer(200, "", "", "catlist_arr", keys, "catlist", cats, "forumlist", forums);
    }

    private Map<String, Object> forumJson(Map<String, String> sec) {
        int threads = 0, posts = 0;
        for (Map<String, String> t : threads(sec.get("fid"), false)) {
            threads++;
            posts += 1 + num(t.get("replies"));
        }
        return Json.obj("fid", num(sec.get("fid")), "type", "forum", "name", sec.get("name"), "threads", threads,
                "posts", posts, "todayposts", 0, "redirect", "", "subforumlist", new ArrayList<Object>());
    }

    /** forumdisplay: a page of the section's threads by last post (filter=digest: digest ones), maxpage. */
    private Reply forumDisplay(Request r) {
        return page(threads(r.param("fid"), "digest".equals(r.param("filter"))), r, "threadlist");
    }

    /** viewthread: ppp posts of page `page` (clamped) in floor order, only authorid's when given. Page 1 counts a view. */
    private Reply viewThread(Request r, Map<String, String> me) {
        Map<String, String> t = thread(r.param("tid"));
        if (t == null) {
            return answer(490, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核", "maxpage", 0);
        }
        List<Map<String, String>> posts = posts(t.get("tid"));
        String authorid = r.param("authorid");
        posts.removeIf(p -> authorid != null && !authorid.equals(p.get("authorid")));
        int ppp = Math.max(1, num(r.param("ppp") == null ? "10" : r.param("ppp")));
        int pages = Math.max(1, (posts.size() + ppp - 1) / ppp);
        int page = Math.min(pages, Math.max(1, num(r.param("page"))));
        if (page == 1) {
            s.data.update("thread", "tid", t.get("tid"), "views", String.valueOf(num(t.get("views")) + 1));
        }
        Map<String, Object> postlist = new LinkedHashMap<>();
        for (Map<String, String> p : posts.subList((page - 1) * ppp, Math.min(posts.size(), page * ppp))) {
            Map<String, String> m = memberRow(p.get("authorid"));
            postlist.put(p.get("pid"), Json.obj("pid", p.get("pid"), "tid", t.get("tid"), "fid", t.get("fid"),
                    "author", p.get("author"), "authorid", num(p.get("authorid")), "subject", "1".equals(p.get("first")) ? t.get("subject") : "",
                    "avatar_uc", avatar(p.get("authorid")), "attachment", "0", "dateline", date(p.get("dateline")),
                    "first", p.get("first"), "number", num(p.get("position")), "message", html(p.get("message")),
                    "is_forbidden", "0", "groupid", m.get("groupid"), "grouptitle", m.get("grouptitle"),
                    "imagelist", new ArrayList<Object>(), "attachments", new LinkedHashMap<String, Object>()));
        }
        boolean fav = me != null && fav(me, t.get("tid")) != null;
        return answer(200, "", "", "maxpage", pages, "allowgetattach", true, "is_favorite", fav ? "1" : "0",
                "thread", Json.obj("tid", t.get("tid"), "fid", t.get("fid"), "subject", t.get("subject"), "author", t.get("author"),
                        "authorid", t.get("authorid"), "views", t.get("views"),
                        "replies", authorid != null ? Math.max(0, posts.size() - 1) : num(t.get("replies"))),
                "postlist", postlist);
    }

    private Map<String, Object> threadJson(Map<String, String> t) {
        Map<String, Object> j = new LinkedHashMap<>();
        for (String k : new String[]{"tid", "fid", "author", "authorid", "subject", "lastposter", "replies", "views", "digest", "typeid"}) {
            j.put(k, t.getOrDefault(k, "0"));
        }
        j.put("dateline", date(t.get("dateline")));
        j.put("lastpost", date(t.get("lastpost")));
        j.put("avatar_uc", avatar(t.get("authorid")));
        j.put("forumname", section(t.get("fid")) == null ? "" : section(t.get("fid")).get("name"));
        return j;
    }

    // ---------------------------------------------------------------- posting

    /**
     * post&action=reply: the form (formhash; with reppost the quote default_message and the notice
     * fields), or with replysubmit=1 the reply: in a moderated section it waits (201), else it
     * raises the thread's replies and notifies the thread's author and the quoted author.
     */
    private Reply reply(Request r, Map<String, String> me) {
        Map<String, String> t = thread(r.param("tid"));
        if (t == null) {
            return answer(490, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
        }
        if (r.param("replysubmit") == null) {
            Map<String, String> q = r.param("reppost") == null ? null : post(r.param("reppost"));
            if (q == null) {
                return answer(200, "", "", "formhash", formhash(me));
            }
            String quote = "[quote]" + q.get("author") + " 发表于 " + date(q.get("dateline")) + "\n" + plain(q.get("message")) + "[/quote]\n";
            return answer(200, "", "", "formhash", formhash(me), "default_message", quote,
                    "noticeauthor", "r|" + q.get("authorid") + "|" + q.get("author"), "noticetrimstr", quote, "noticeauthormsg", plain(q.get("message")));
        }
        String refusal = refusal(r, me, r.param("message"));
        if (refusal != null) {
            return answer(490, "post_refused", refusal);
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000), pid = next("post", "pid");
        int position = 0;
        for (Map<String, String> p : rows("post", "tid", t.get("tid"))) {
            position = Math.max(position, num(p.get("position")));
        }
        boolean held = moderated(t.get("fid"));
        s.data.add("post", row("host", host, "pid", pid, "tid", t.get("tid"), "first", "0", "position", String.valueOf(position + 1),
                "authorid", me.get("uid"), "author", me.get("username"), "dateline", now, "message", r.param("message"), "moderated", held ? "1" : "0"));
        if (held) {
            return answer(201, "post_reply_mod_succeed", "新回复需要审核，您的回复将在通过审核后显示");
        }
        s.data.update("thread", "tid", t.get("tid"), "replies", String.valueOf(num(t.get("replies")) + 1), "lastpost", now,
                "lastposter", me.get("username"));
        java.util.Set<String> notified = new java.util.LinkedHashSet<>(java.util.Arrays.asList(t.get("authorid"),
                String.valueOf(r.param("noticeauthor")).replaceAll("^r\\|(\\d+)\\|.*|^null$", "$1")));
        notified.remove(me.get("uid"));
        notified.remove("");
        for (String uid : notified) {
            s.data.add("notice", row("host", host, "id", next("notice", "id"), "uid", uid, "type", "post", "new", "1", "dateline", now,
                    "actorid", me.get("uid"), "actor", me.get("username"), "tid", t.get("tid"), "pid", pid,
                    "subject", t.get("subject"), "message", plain(r.param("message"))));
        }
        return answer(200, "post_reply_succeed", "回复发布成功");
    }

    /** post&action=newthread: the form (formhash, types of the section), or with topicsubmit=1 a new thread (201 in a moderated section). */
    private Reply newThread(Request r, Map<String, String> me) {
        Map<String, String> sec = section(r.param("fid"));
        if (sec == null) {
            return answer(490, "forum_nonexistence", "抱歉，指定的版块不存在");
        }
        if (r.param("topicsubmit") == null) {
            Map<String, Object> types = new LinkedHashMap<>();
            for (String type : sec.getOrDefault("types", "").split(";")) {
                if (type.contains(":")) {
                    types.put(type.split(":")[0], type.split(":")[1]);
                }
            }
            return answer(200, "", "", "formhash", formhash(me), "types", types);
        }
        String subject = r.param("subject"), refusal = refusal(r, me, subject == null || subject.trim().isEmpty() ? null : r.param("message"));
        if (refusal != null) {
            return answer(490, "post_refused", refusal);
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000), tid = next("thread", "tid"), held = moderated(sec.get("fid")) ? "1" : "0";
        s.data.add("thread", row("host", host, "tid", tid, "fid", sec.get("fid"), "subject", subject, "authorid", me.get("uid"),
                "author", me.get("username"), "dateline", now, "lastpost", now, "lastposter", me.get("username"), "replies", "0",
                "views", "0", "digest", "0", "typeid", r.param("typeid") == null ? "0" : r.param("typeid"), "moderated", held));
        s.data.add("post", row("host", host, "pid", next("post", "pid"), "tid", tid, "first", "1", "position", "1",
                "authorid", me.get("uid"), "author", me.get("username"), "dateline", now, "message", r.param("message"), "moderated", held));
        return "1".equals(held) ? answer(201, "post_newthread_mod_succeed", "新主题需要审核，您的帖子通过审核后才能显示")
                : answer(200, "post_newthread_succeed", "主题发布成功", "tid", tid);
    }

    /** Why a submit is refused (bad formhash, empty text), or null. */
    private String refusal(Request r, Map<String, String> me, String message) {
        if (!formhash(me).equals(r.param("formhash"))) {
            return "抱歉，您的请求来路不正确或表单验证串不符，无法提交";
        }
        return message == null || message.trim().isEmpty() ? "抱歉，您尚未输入标题或内容" : null;
    }

    // ---------------------------------------------------------------- the member's pages

    /** my: item=favorites (with tid: add, or action=remove; else the list), threads (own threads), posts (threads replied to). */
    private Reply my(Request r, Map<String, String> me) {
        String item = String.valueOf(r.param("item")), tid = r.param("tid");
        if ("favorites".equals(item) && tid != null) {
            Map<String, String> f = fav(me, tid);
            if ("remove".equals(r.param("action"))) {
                if (f == null) {
                    return answer(490, "favorite_does_not_exist", "您没有收藏过该主题");
                }
                s.data.remove("fav", "favid", f.get("favid"));
                return answer(200, "favorite_remove_thread_succeed", "已取消收藏");
            }
            if (thread(tid) == null) {
                return answer(490, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
            }
            if (f != null) {
                return answer(490, "favorite_repeat", "您已经收藏过该主题");
            }
            s.data.add("fav", row("host", host, "favid", next("fav", "favid"), "uid", me.get("uid"), "tid", tid, "dateline", String.valueOf(System.currentTimeMillis() / 1000)));
            return answer(200, "favorite_do_success", "收藏成功");
        }
        List<Map<String, String>> list = new ArrayList<>();
        if ("favorites".equals(item)) {
            List<Map<String, String>> favs = rows("fav", "uid", me.get("uid"));
            favs.sort(Comparator.comparingLong(f -> -(long) num(f.get("dateline"))));
            for (Map<String, String> f : favs) {
                if (thread(f.get("tid")) != null) {
                    list.add(thread(f.get("tid")));
                }
            }
            return page(list, r, "favlist");
        }
        for (Map<String, String> t : threads(null, false)) {
            boolean mine = false;
            for (Map<String, String> p : posts(t.get("tid"))) {
                mine |= me.get("uid").equals(p.get("authorid")) && ("threads".equals(item) == "1".equals(p.get("first")));
            }
            if (mine) {
                list.add(t);
            }
        }
        return page(list, r, "threadlist");
    }

    /** space: a user's profile (490 when there is none). */
    private Reply space(String uid) {
        Map<String, String> u = user(uid);
        if (u == null) {
            return answer(490, "space_does_not_exist", "抱歉，您指定的用户空间不存在");
        }
        return answer(200, "", "", "avatar_uc", avatar(uid), "member", memberJson(u));
    }

    /** user_center: the member's profile, pm counts and the credit kinds. */
    private Reply userCenter(Map<String, String> me) {
        Map<String, Object> m = memberJson(me);
        int all = 0, unread = 0;
        for (Map<String, String> pm : rows("pm", "to", me.get("uid"))) {
            all++;
            unread += num(pm.get("new"));
        }
        m.put("all_pm_num", String.valueOf(all));
        m.put("new_pm_num", String.valueOf(unread));
        Map<String, Object> credits = new LinkedHashMap<>();
        for (Map<String, String> c : rows("extcredit")) {
            credits.put(c.get("id"), Json.obj("img", "", "title", c.get("title"), "unit", c.get("unit")));
        }
        return answer(200, "", "", "avatar_uc", avatar(me.get("uid")), "member", m, "extcredits", credits);
    }

    private Map<String, Object> memberJson(Map<String, String> u) {
        Map<String, String> m = memberRow(u.get("uid"));
        int threads = 0, posts = 0;
        for (Map<String, String> p : rows("post", "authorid", u.get("uid"))) {
            if (!"1".equals(p.get("moderated"))) {
                posts++;
                threads += num(p.get("first"));
            }
        }
        Map<String, Object> j = Json.obj("uid", u.get("uid"), "username", u.get("username"), "nickname", u.getOrDefault("nickname", ""),
                "groupid", m.get("groupid"), "extgroupids", "", "grouptitle", m.get("grouptitle"), "bio", m.get("bio"),
                "posts", String.valueOf(posts), "threads", String.valueOf(threads));
        for (int i = 1; i <= 8; i++) {
            j.put("extcredits" + i, m.getOrDefault("extcredits" + i, "0"));
        }
        return j;
    }

    /** search: srchuid starts a search of that user's threads (searchid, threads); searchid + page gives a page of it. */
    private Reply search(Request r) {
        String uid = r.param("srchuid");
        if (uid != null) {
            String id = next("search", "searchid");
            s.data.add("search", row("host", host, "searchid", id, "uid", uid));
            return answer(200, "", "", "searchid", num(id), "threads", byAuthor(uid).size());
        }
        List<Map<String, String>> found = rows("search", "searchid", String.valueOf(r.param("searchid")));
        if (found.isEmpty()) {
            return answer(490, "search_id_invalid", "抱歉，指定的搜索不存在或已过期");
        }
        return page(byAuthor(found.get(0).get("uid")), r, "threadlist");
    }

    private List<Map<String, String>> byAuthor(String uid) {
        List<Map<String, String>> list = threads(null, false);
        list.removeIf(t -> !uid.equals(t.get("authorid")));
        return list;
    }

    /** notice: filter threads (replies to you), systempm or friend; newest first; the page answered is marked read. */
    private Reply notices(Request r, Map<String, String> me) {
        String filter = String.valueOf(r.param("filter"));
        String type = "systempm".equals(filter) ? "system" : "friend".equals(filter) ? "friend" : "post";
        List<Map<String, String>> list = rows("notice", "uid", me.get("uid"));
        list.removeIf(n -> !type.equals(n.get("type")));
        list.sort(Comparator.comparingLong(n -> -(long) num(n.get("dateline"))));
        int page = Math.max(1, num(r.param("page")));
        List<Object> items = new ArrayList<>();
        for (Map<String, String> n : list.subList(Math.min(list.size(), (page - 1) * PER_PAGE), Math.min(list.size(), page * PER_PAGE))) {
            String message = n.get("message");
            Map<String, Object> data = new LinkedHashMap<>();
            if (n.get("actorid") != null) {
                data = Json.obj("uid", num(n.get("actorid")), "username", n.get("actor"), "avatar_uc", avatar(n.get("actorid")));
            }
            if ("post".equals(type)) {
                message = "<dl><dt><dd>" + n.get("subject") + "</dd><dt>" + n.get("actor") + " 回复了您的帖子</dt><dd>" + message + "</dd></dl>";
                data.putAll(Json.obj("fid", num(thread(n.get("tid")) == null ? "0" : thread(n.get("tid")).get("fid")), "tid", num(n.get("tid")),
                        "pid", num(n.get("pid")), "subject", n.get("subject")));
            }
            items.add(Json.obj("pmid", n.get("id"), "new", n.get("new"), "message", message, "dateline", n.get("dateline"),
                    "typeid", type, "actor", n.getOrDefault("actor", ""), "t_data", data));
            s.data.update("notice", "id", n.get("id"), "new", "0");
        }
        return answer(200, "", "", "maxpage", Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE), "pmlist", items);
    }

    /**
     * pm: filter=privatepm (one row per partner: the last message, new when one from them is
     * unread), uid (the messages with that user, oldest first; theirs are then read), action=new
     * (formhash), action=send (msgto = username), action=del (clears the chat on the member's side).
     */
    private Reply pm(Request r, Map<String, String> me) {
        String action = String.valueOf(r.param("action")), uid = me.get("uid");
        if ("new".equals(action)) {
            return answer(200, "", "", "formhash", formhash(me));
        }
        if ("send".equals(action)) {
            List<Map<String, String>> to = s.data.rows("user", "username", String.valueOf(r.param("msgto")));
            String message = r.param("message");
            if (!formhash(me).equals(r.param("formhash"))) {
                return answer(490, "submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交");
            } else if (to.isEmpty() || to.get(0).get("uid").equals(uid)) {
                return answer(490, "message_can_not_send_onlyfriend", "收件人不存在或不能给自己发送短消息");
            } else if (message == null || message.trim().isEmpty()) {
                return answer(490, "pm_send_empty", "请输入短消息内容");
            }
            s.data.add("pm", row("host", host, "pmid", next("pm", "pmid"), "from", uid, "to", to.get(0).get("uid"),
                    "dateline", String.valueOf(System.currentTimeMillis() / 1000), "new", "1", "message", message));
            return answer(200, "do_success", "发送成功");
        }
        List<Map<String, String>> mine = rows("pm", "host", host);
        mine.removeIf(pm -> !(uid.equals(pm.get("from")) || uid.equals(pm.get("to"))) || "1".equals(pm.get("del" + uid)));
        mine.sort(Comparator.comparingLong(pm -> (long) num(pm.get("pmid"))));
        if ("del".equals(action)) {
            for (Map<String, String> pm : mine) {
                if (String.valueOf(r.param("uid")).equals(uid.equals(pm.get("from")) ? pm.get("to") : pm.get("from"))) {
                    s.data.update("pm", "pmid", pm.get("pmid"), "del" + uid, "1");
                }
            }
            return answer(200, "do_success", "操作成功");
        }
        Map<String, Map<String, Object>> chats = new LinkedHashMap<>();
        List<Object> messages = new ArrayList<>();
        for (Map<String, String> pm : mine) {
            String other = uid.equals(pm.get("from")) ? pm.get("to") : pm.get("from");
            Map<String, String> from = user(pm.get("from"));
            boolean unread = uid.equals(pm.get("to")) && "1".equals(pm.get("new"));
            if (r.param("uid") != null && other.equals(r.param("uid"))) {
                messages.add(Json.obj("pmid", pm.get("pmid"), "msgfrom", from.get("username"), "msgfromid", pm.get("from"),
                        "msgtoid", pm.get("to"), "new", pm.get("new"), "subject", "", "dateline", date(pm.get("dateline")),
                        "message", html(pm.get("message")), "avatar_msgfrom_uc", avatar(pm.get("from"))));
                if (unread) {
                    s.data.update("pm", "pmid", pm.get("pmid"), "new", "0");
                }
            } else if (r.param("uid") == null) {
                Map<String, Object> last = chats.remove(other);
                boolean isNew = unread || (last != null && "1".equals(last.get("new")));
                chats.put(other, Json.obj("pmid", pm.get("pmid"), "msgfrom", user(other).get("username"), "msgfromid", other,
                        "touid", other, "msgtoid", pm.get("to"), "new", isNew ? "1" : "0", "subject", "", "dateline", pm.get("dateline"),
                        "message", html(pm.get("message")), "avatar_msgfrom_uc", avatar(other)));
            }
        }
        if (r.param("uid") == null) {
            messages.addAll(chats.values());
            java.util.Collections.reverse(messages);
        }
        return answer(200, "", "", "pmlist", messages);
    }

    // ---------------------------------------------------------------- web forum (games without a native one)

    /** forum_token_url: data = RC4 {account, url}; a signed-in session gets {status:true, bbs_token}. */
    private static Reply token(StandinServer s, Request r) {
        Session session = s.session(r.param("sid"));
        if (session == null) {
            return Reply.text(403, "no session");
        }
        Map<?, ?> q = (Map<?, ?>) Json.parse(Crypto.decrypt(session.rc4key, r.param("data")));
        String account = String.valueOf(q.get("account"));
        List<Map<String, String>> logins = s.data.rows("login", "sid", r.param("sid"));
        logins.removeIf(l -> !account.equals(l.get("account")));
        Map<String, Object> a = Json.obj("status", false, "msg", "请先登录");
        if (!logins.isEmpty()) {
            String token = UUID.randomUUID().toString().replace("-", "");
            s.data.add("bbstoken", row("token", token, "user", logins.get(0).get("user")));
            a = Json.obj("status", true, "bbs_token", token);
        }
        return Reply.text(200, Crypto.encrypt(session.rc4key, Json.write(a)));
    }

    /** The web forum's auto login (plugin.php?id=auto_login&game_sid=token): a page naming the signed-in user. */
    private static Reply autoLogin(StandinServer s, Request r) {
        List<Map<String, String>> tokens = s.data.rows("bbstoken", "token", String.valueOf(r.param("game_sid")));
        String who = "游客";
        for (Map<String, String> u : s.data.rows("user")) {
            if (!tokens.isEmpty() && tokens.get(0).get("user").equals(u.getOrDefault("account", u.get("username")))) {
                who = u.get("nickname");
            }
        }
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>论坛</title></head><body><h3>" + r.host
                + "</h3><p>" + (tokens.isEmpty() ? "未登录" : "已登录：" + who) + "</p></body></html>");
    }

    // ---------------------------------------------------------------- state

    /** The signed-in member: the user whose auth is the value of the cookie "...sid" (or "...auth"), else null. */
    private Map<String, String> member(Request r) {
        for (String name : new String[]{"sid", "auth"}) {
            String value = r.cookie(name);
            try {
                List<Map<String, String>> users = value == null || value.isEmpty() ? null : s.data.rows("user", "auth", URLDecoder.decode(value, "UTF-8"));
                if (users != null && !users.isEmpty() && users.get(0).get("uid") != null) {
                    return users.get(0);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private Map<String, String> user(String uid) {
        List<Map<String, String>> users = s.data.rows("user", "uid", String.valueOf(uid));
        return users.isEmpty() ? null : users.get(0);
    }

    /** The forum profile row of a uid on this host (empty fields when there is none). */
    private Map<String, String> memberRow(String uid) {
        List<Map<String, String>> list = rows("member", "uid", uid);
        return list.isEmpty() ? row("groupid", "10", "grouptitle", "少侠", "bio", "") : list.get(0);
    }

    /** This host's rows of a kind (whose field equals value). */
    private List<Map<String, String>> rows(String kind, String field, String value) {
        List<Map<String, String>> list = s.data.rows(kind, field, value);
        list.removeIf(row -> !host.equals(row.get("host")));
        return list;
    }

    private List<Map<String, String>> rows(String kind) {
        return rows(kind, "host", host);
    }

    private Map<String, String> section(String fid) {
        List<Map<String, String>> list = rows("section", "fid", String.valueOf(fid));
        return list.isEmpty() ? null : list.get(0);
    }

    private boolean moderated(String fid) {
        return section(fid) != null && "1".equals(section(fid).get("moderate"));
    }

    /** A shown thread (not waiting for review), or null. */
    private Map<String, String> thread(String tid) {
        List<Map<String, String>> list = rows("thread", "tid", String.valueOf(tid));
        return list.isEmpty() || "1".equals(list.get(0).get("moderated")) ? null : list.get(0);
    }

    /** The shown threads (of a section when fid is given; digest ones only), last post first. */
    private List<Map<String, String>> threads(String fid, boolean digest) {
        List<Map<String, String>> list = rows("thread");
        list.removeIf(t -> (fid != null && !fid.equals(t.get("fid"))) || "1".equals(t.get("moderated")) || (digest && num(t.get("digest")) <= 0));
        list.sort(Comparator.comparingLong(t -> -(long) num(t.get("lastpost"))));
        return list;
    }

    private Map<String, String> post(String pid) {
        List<Map<String, String>> list = rows("post", "pid", String.valueOf(pid));
        return list.isEmpty() ? null : list.get(0);
    }

    /** A thread's shown posts in floor order. */
    private List<Map<String, String>> posts(String tid) {
        List<Map<String, String>> list = rows("post", "tid", tid);
        list.removeIf(p -> "1".equals(p.get("moderated")));
        list.sort(Comparator.comparingLong(p -> (long) num(p.get("position"))));
        return list;
    }

    private Map<String, String> fav(Map<String, String> me, String tid) {
        for (Map<String, String> f : rows("fav", "tid", tid)) {
            if (me.get("uid").equals(f.get("uid"))) {
                return f;
            }
        }
        return null;
    }

    /** A page (page, 20 a page) of threads as the list field, with maxpage. */
    private Reply page(List<Map<String, String>> threads, Request r, String field) {
        int page = Math.max(1, num(r.param("page")));
        List<Object> list = new ArrayList<>();
        for (Map<String, String> t : threads.subList(Math.min(threads.size(), (page - 1) * PER_PAGE), Math.min(threads.size(), page * PER_PAGE))) {
            list.add(threadJson(t));
        }
        return answer(200, "", "", "maxpage", Math.max(1, (threads.size() + PER_PAGE - 1) / PER_PAGE), "page", page, field, list);
    }

    private static Reply answer(int code, String message, String desc, Object... fields) {
        Map<String, Object> a = Json.obj(fields);
        a.put("result", Json.obj("code", code, "message", message, "desc", desc));
        return Reply.json(a);
    }

    private String avatar(String uid) {
        return "http://" + host + "/uc_server/avatar.php?uid=" + uid + "&size=middle";
    }

    static String formhash(Map<String, String> user) {
        return Integer.toHexString((user.get("auth") + "#formhash").hashCode());
    }

    /** A posted message (BBCode, "\n" as written in the seed) as HTML. */
    private static String html(String bbcode) {
        String h = String.valueOf(bbcode).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\\n", "\n").replaceAll("\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\" />")
                .replaceAll("(?s)\\[quote\\](.*?)\\[/quote\\]", "<blockquote>$1</blockquote>");
        return h.replace("\r", "").replace("\n", "<br />");
    }

    /** A message without its quote and pictures, for quotes and notices. */
    private static String plain(String bbcode) {
        return String.valueOf(bbcode).replaceAll("(?s)\\[quote\\].*?\\[/quote\\]\\s*", "").replaceAll("\\[img\\].*?\\[/img\\]", "[图片]")
                .replace("\\n", " ").trim();
    }

    private static String date(String epoch) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(num(epoch) * 1000L));
    }

    private String next(String kind, String field) {
        long max = 0;
        for (Map<String, String> row : s.data.rows(kind)) {
            max = Math.max(max, num(row.get(field)));
        }
        return String.valueOf(max + 1);
    }

    private static int num(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> row(String... fieldValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            row.put(fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }
}
