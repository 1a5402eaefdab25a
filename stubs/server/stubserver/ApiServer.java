/*
 * Stand-in for the app's backend (the doctor API behind RequestService.BASE_URL), which cannot be had here.
 * A small JDK HttpServer on 127.0.0.1:8093 that keeps its data in memory, seeded from seed.json beside this file,
 * and answers every endpoint the app's screens call through RequestService on that data (login and account,
 * orders and patients, trainings, meetings, videos, cases and comments), plus the upload path FileUploader posts to.
 * Run it with main(), or call ensureStarted() from a test; reset() reloads the seed; db() is the live data.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class ApiServer {

    public static final int PORT = 8093;
    private static final long DAY = 24L * 3600 * 1000;

    private static ApiServer instance;

    private final HttpServer http;
    private JSONObject data;
    private final Map<String, byte[]> files = new HashMap<>();

    public static void main(String[] args) {
        ensureStarted();
        System.out.println("ApiServer listening on http://127.0.0.1:" + PORT);
    }

    /** Starts the server once per JVM. */
    public static synchronized ApiServer ensureStarted() {
        if (instance == null) {
            try {
                instance = new ApiServer();
            } catch (IOException e) {
                throw new IllegalStateException("cannot serve on port " + PORT + " (is another server running?)", e);
            }
        }
        return instance;
    }

    private ApiServer() throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Reloads the seed, dropping everything added since. */
    public synchronized void reset() {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json not found next to ApiServer");
            }
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            JSONArray orders = data.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.getJSONObject(i);
                if (o.has("reservationInDays")) {
                    // a real time that many days from now, so the home tab's date filter finds it
                    o.put("reservationTime", iso(now + o.getInt("reservationInDays") * DAY));
                    o.remove("reservationInDays");
                }
            }
            data.put("uploads", new JSONObject());
            files.clear();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }

    /** The live data: arrays doctors, users, recommends, orders, articles, videos, cases, comments, feedbacks, carousel; object uploads. */
    public synchronized JSONObject db() {
        return data;
    }

    /** The bytes stored under an uploaded name, or null. */
    public synchronized byte[] uploaded(String name) {
        return files.get(name);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (path.equals("/upload")) {
                out = upload(p.get("name"), body);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
                out = dispatch(path, p);
            }
            if (out == null) {
                code = 404;
                out = reply(404);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = reply(1001);
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private synchronized JSONObject dispatch(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/": return updateProfile(p);
            case "/doctor/login": return login(p);
            case "/doctor/setJpushid": return setJpushId(p);
            case "/rongcloudToken": return rongToken(p);
            case "/doctor/updPassword": return updPassword(p);
            case "/user/addHeadImg": return addHeadImg(p);
            case "/user/addFeedback": return addFeedback(p);
            case "/doctor/homePage": return reply(1).put("carousel", data.getJSONArray("carousel")).put("category", 0);
            case "/user/showOrder": return reply(1).put("data", orders("did", num(p, "did")));
            case "/user/showOrderDetail": return orderDetail(p);
            case "/doctor/recommendUser": return recommendUser(p);
            case "/doctor/recommendList": return recommendList(p);
            case "/doctor/treatmentList": return reply(1).put("data", orders("uid", num(p, "uid")));
            case "/doctor/showUserList": return showUserList(p);
            case "/doctor/trainHomePage": return trainHomePage(p);
            case "/doctor/getTrainList": return getTrainList(p);
            case "/user/getArticle": return getArticle(p);
            case "/doctor/getVideoList": return getVideoList(p);
            case "/doctor/getVideoDetail": return getVideoDetail(p);
            case "/doctor/selectDiscussList": return selectDiscussList(p);
            case "/doctor/selectDiscussDetail": return selectDiscussDetail(p);
            case "/doctor/addDiscuss": return addDiscuss(p);
            case "/comment/showDiscussCommentList": return commentList(p);
            case "/comment/add": return addComment(p);
            default: return null;
        }
    }

    private synchronized JSONObject upload(String name, byte[] body) throws JSONException {
        if (name == null || name.isEmpty()) {
            return reply(1001);
        }
        files.put(name, body);
        data.getJSONObject("uploads").put(name, body.length);
        return reply(1);
    }

    // ---------------------------------------------------------------- account

    private JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject d = find("doctors", "tel", p.get("tel"));
        if (d == null || !d.optString("password").equals(p.get("password"))) {
            return reply(1004);
        }
        JSONObject db = new JSONObject();
        for (String k : new String[]{"did", "sex", "type", "integral", "hid", "category", "level"}) {
            db.put(k, d.optInt(k));
        }
        for (String k : new String[]{"name", "age", "password", "filename", "title", "description", "workDay"}) {
            db.put(k, d.optString(k));
        }
        db.put("mobilePhone", d.optString("tel"));
        return reply(1).put("db", db);
    }

    /** A token for a known doctor; any other userId is refused with code 1003. */
    private JSONObject rongToken(Map<String, String> p) throws JSONException {
        if (doctor(num(p, "userId")) == null) {
            return new JSONObject().put("code", 1003);
        }
        // The token is built here as stub-token- plus the user id, so the RongIM stub's connect,
        // which keeps the text after the last '-', gets back the same id (userId 7 gives
        // stub-token-7, then 7); a real Rong Cloud token is issued by Rong Cloud's server API, and
        // the app server does not make it up itself.
        return new JSONObject().put("code", 200).put("token", "stub-token-" + str(p, "userId"));
    }

    private JSONObject setJpushId(Map<String, String> p) throws JSONException {
        JSONObject d = doctor(num(p, "did"));
        if (d == null) {
            return reply(1003);
        }
        d.put("jpushId", str(p, "jpushId"));
        return reply(1);
    }

    private JSONObject updPassword(Map<String, String> p) throws JSONException {
        JSONObject d = doctor(num(p, "did"));
        if (d == null) {
            return reply(1003);
        }
        d.put("password", str(p, "password"));
        return reply(1);
    }

    private JSONObject updateProfile(Map<String, String> p) throws JSONException {
        JSONObject d = doctor(num(p, "uid"));
        if (d == null) {
            return reply(1003);
        }
        d.put("name", str(p, "name")).put("age", str(p, "birthday")).put("sex", num(p, "sex"));
        return reply(1);
    }

    private JSONObject addHeadImg(Map<String, String> p) throws JSONException {
        JSONObject d = doctor(num(p, "id"));
        if (d == null) {
            return reply(1003);
        }
        d.put("filename", str(p, "filename"));
        return reply(1).put("filename", d.getString("filename"));
    }

    private JSONObject addFeedback(Map<String, String> p) throws JSONException {
        data.getJSONArray("feedbacks").put(new JSONObject().put("uid", num(p, "uid"))
                .put("title", str(p, "title")).put("content", str(p, "content")).put("createTime", now()));
        return reply(1);
    }

    // ---------------------------------------------------------------- orders and patients

    /** Orders whose key (did or uid) equals id, in seed order, each with uName joined from its user. */
    private JSONArray orders(String key, int id) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : rows("orders")) {
            if (o.optInt(key) == id) {
                out.put(withUserName(o));
            }
        }
        return out;
    }

    private JSONObject withUserName(JSONObject o) throws JSONException {
        JSONObject u = find("users", "uid", o.optInt("uid"));
        return new JSONObject(o.toString()).put("uName", u == null ? "" : u.optString("name"));
    }

    private JSONObject orderDetail(Map<String, String> p) throws JSONException {
        JSONObject o = find("orders", "id", num(p, "orderId"));
        return o == null ? reply(1004) : reply(1).put("data", withUserName(o));
    }

    private JSONObject recommendUser(Map<String, String> p) throws JSONException {
        data.getJSONArray("recommends").put(new JSONObject().put("did", num(p, "did")).put("name", str(p, "name"))
                .put("tel", str(p, "tel")).put("sex", num(p, "sex")).put("description", str(p, "description"))
                .put("createTime", now()));
        return reply(1);
    }

    private JSONObject recommendList(Map<String, String> p) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : rows("recommends")) {
            if (r.optInt("did") == num(p, "did")) {
                JSONObject u = find("users", "tel", r.optString("tel"));
                out.put(new JSONObject(r.toString()).put("uid", u == null ? 0 : u.optInt("uid")));
            }
        }
        return out.length() == 0 ? reply(1004).put("db", out) : reply(1).put("db", out);
    }

    /** The doctor's patients: the users having an order with that doctor. */
    private JSONObject showUserList(Map<String, String> p) throws JSONException {
        Set<Integer> uids = new LinkedHashSet<>();
        for (JSONObject o : rows("orders")) {
            if (o.optInt("did") == num(p, "did")) {
                uids.add(o.optInt("uid"));
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject u : rows("users")) {
            if (uids.contains(u.optInt("uid"))) {
                out.put(u);
            }
        }
        return reply(1).put("data", out);
    }

    // ---------------------------------------------------------------- trainings, meetings, videos

    private List<JSONObject> articles(int category) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : rows("articles")) {
            if (a.optInt("category") == category) {
                out.add(a);
            }
        }
        return out;
    }

    private static final String[] ITEM_KEYS = {"senseId", "title", "trainDoctor", "trainTime", "filename"};
    private static final String[] VIDEO_KEYS = {"vid", "title", "playCount", "filename"};

    private JSONObject trainHomePage(Map<String, String> p) throws JSONException {
        int n = num(p, "num");
        return reply(1).put("train", page(articles(10), 0, n, ITEM_KEYS))
                .put("meeting", page(articles(11), 0, n, ITEM_KEYS))
                .put("video", page(rows("videos"), 0, n, VIDEO_KEYS));
    }

    private JSONObject getTrainList(Map<String, String> p) throws JSONException {
        return reply(1).put("data", page(articles(num(p, "category")), num(p, "page"), limit(p), ITEM_KEYS));
    }

    private JSONObject getArticle(Map<String, String> p) throws JSONException {
        JSONObject a = find("articles", "senseId", num(p, "senseId"));
        return a == null ? reply(1004) : reply(1).put("data", a);
    }

    private JSONObject getVideoList(Map<String, String> p) throws JSONException {
        int category = num(p, "category");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject v : rows("videos")) {
            if (category == 0 || v.optInt("category") == category) {
                all.add(v);
            }
        }
        JSONArray out = page(all, num(p, "page"), limit(p), VIDEO_KEYS);
        return all.isEmpty() ? reply(1004).put("data", out) : reply(1).put("data", out);
    }

    private JSONObject getVideoDetail(Map<String, String> p) throws JSONException {
        JSONObject v = find("videos", "vid", num(p, "vid"));
        return v == null ? reply(1004) : reply(1).put("data", v);
    }

    // ---------------------------------------------------------------- cases

    private JSONObject selectDiscussList(Map<String, String> p) throws JSONException {
        int type = num(p, "discussType");
        int category = num(p, "category");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject c : newestFirst(rows("cases"))) {
            if (c.optInt("discussType") == type && (category == 0 || c.optInt("category") == category)) {
                all.add(caseRow(c).put("count", commentCount(c.optInt("id"))));
            }
        }
        JSONArray out = page(all, num(p, "page"), limit(p), null);
        return out.length() == 0 ? reply(1004).put("data", out) : reply(1).put("data", out);
    }

    private JSONObject selectDiscussDetail(Map<String, String> p) throws JSONException {
        JSONObject c = find("cases", "id", num(p, "discussId"));
        if (c == null) {
            return reply(1004);
        }
        return reply(1).put("commentNum", commentCount(c.optInt("id"))).put("data", caseRow(c));
    }

    /** A case as the replies show it: author name and head image from the doctor. */
    private JSONObject caseRow(JSONObject c) throws JSONException {
        JSONObject d = doctor(c.optInt("did"));
        return new JSONObject(c.toString()).put("name", d == null ? "" : d.optString("name"))
                .put("headImg", d == null ? "" : d.optString("filename"));
    }

    /** All stored comments on a case, replies included: the list's count and the detail's commentNum alike. */
    private int commentCount(int caseId) {
        int n = 0;
        for (JSONObject c : rows("comments")) {
            if (c.optInt("type") == 2 && c.optInt("serviceId") == caseId) {
                n++;
            }
        }
        return n;
    }

    private JSONObject addDiscuss(Map<String, String> p) throws JSONException {
        List<String> names = new ArrayList<>();
        for (String f : str(p, "files").split("###")) {
            if (!f.isEmpty()) {
                names.add(f);
            }
        }
        data.getJSONArray("cases").put(new JSONObject().put("id", nextId("cases", "id"))
                .put("discussType", num(p, "type")).put("category", num(p, "category")).put("did", num(p, "did"))
                .put("title", str(p, "title")).put("content", str(p, "content")).put("createTime", now())
                .put("filenames", String.join(",", names)));
        return reply(1);
    }

    // ---------------------------------------------------------------- comments

    private JSONObject commentList(Map<String, String> p) throws JSONException {
        int type = num(p, "type");
        int serviceId = num(p, "serviceId");
        List<JSONObject> top = new ArrayList<>();
        List<JSONObject> replies = new ArrayList<>();
        for (JSONObject c : rows("comments")) {
            if (c.optInt("type") == type && c.optInt("serviceId") == serviceId) {
                (c.optInt("parentCid") == 0 ? top : replies).add(c);
            }
        }
        JSONArray comment = new JSONArray();
        Set<Integer> shown = new LinkedHashSet<>();
        int from = num(p, "page") * limit(p);
        List<JSONObject> sorted = newestFirst(top);
        for (int i = Math.max(from, 0); i < sorted.size() && i < from + limit(p); i++) {
            JSONObject c = sorted.get(i);
            shown.add(c.optInt("cid"));
            comment.put(commentRow(c));
        }
        JSONArray child = new JSONArray();
        List<JSONObject> oldest = newestFirst(replies);
        Collections.reverse(oldest);
        for (JSONObject r : oldest) {
            if (shown.contains(r.optInt("parentCid"))) {
                JSONObject to = doctor(r.optInt("replyUid"));
                child.put(commentRow(r).put("replyName", to == null ? "" : to.optString("name")));
            }
        }
        return reply(comment.length() == 0 ? 1004 : 1).put("comment", comment).put("childComment", child);
    }

    /** A comment with its author's name and head image. */
    private JSONObject commentRow(JSONObject c) throws JSONException {
        JSONObject d = doctor(c.optInt("uid"));
        return new JSONObject(c.toString()).put("name", d == null ? "" : d.optString("name"))
                .put("filename", d == null ? "" : d.optString("filename"));
    }

    /** Threads are two levels deep: a reply to a reply joins the thread of that reply's parent. */
    private JSONObject addComment(Map<String, String> p) throws JSONException {
        JSONObject parent = find("comments", "cid", num(p, "parentCid"));
        int parentCid = parent == null ? 0 : parent.optInt("parentCid") != 0 ? parent.optInt("parentCid") : parent.optInt("cid");
        data.getJSONArray("comments").put(new JSONObject().put("cid", nextId("comments", "cid"))
                .put("type", num(p, "type")).put("serviceId", num(p, "serviceId")).put("uid", num(p, "uid"))
                .put("content", str(p, "content")).put("createTime", now())
                .put("parentCid", parentCid).put("replyUid", num(p, "replyUid")));
        return reply(1);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject reply(int status) {
        try {
            return new JSONObject().put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<JSONObject> rows(String table) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.optJSONArray(table);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    /** The first row of table whose key equals value (compared as text). */
    private JSONObject find(String table, String key, Object value) {
        for (JSONObject o : rows(table)) {
            if (value != null && o.has(key) && o.optString(key).equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    private JSONObject doctor(int did) {
        return find("doctors", "did", did);
    }

    private int nextId(String table, String key) {
        int max = 0;
        for (JSONObject o : rows(table)) {
            max = Math.max(max, o.optInt(key));
        }
        return max + 1;
    }

    /** By createTime (ISO, so text order is time order), newest first; equal times by the later-added first. */
    private static List<JSONObject> newestFirst(List<JSONObject> in) {
        List<JSONObject> out = new ArrayList<>(in);
        Collections.reverse(out);
        out.sort((a, b) -> b.optString("createTime").compareTo(a.optString("createTime")));
        return out;
    }

    /** Rows page*limit up to page*limit+limit, reduced to keys when given. */
    private static JSONArray page(List<JSONObject> all, int page, int limit, String[] keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max(page * limit, 0); i < all.size() && i < page * limit + limit; i++) {
            JSONObject o = all.get(i);
            if (keys == null) {
                out.put(o);
                continue;
            }
            JSONObject r = new JSONObject();
            for (String k : keys) {
                r.put(k, o.opt(k) == null ? "" : o.opt(k));
            }
            out.put(r);
        }
        return out;
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static int limit(Map<String, String> p) {
        return p.containsKey("limit") ? num(p, "limit") : 10;
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static String now() {
        return iso(System.currentTimeMillis());
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
}
