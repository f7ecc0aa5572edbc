// Stand-in for the app's back office server (the real one cannot be had): a plain loopback HTTP server on the JDK's
// com.sun.net.httpserver that answers every path the client calls, in the reply formats the client parses.
// Core: transport, parameters, cookie session, JSON through Gson, routing, login, notices and the small endpoints.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public final class StandInServer {
    /** Every role name the client asks about. */
    static final String[] ROLES = {"SheetEX", "SheetRS", "Ec_Sheet", "Arc_Customer", "Key_Manager", "frmRpt_Ex",
            "frmRpt_Custqk", "frmRpt_CustAcc", "frmRpt_RecAmo", "frmRpt_Im", "frmRpt_Suppqk", "frmRpt_SuppAcc",
            "frmRpt_PayAmo", "frmRpt_StoreGoodsAmo", "frmRpt_StoreMove", "frmShare_StoreGoodsAmo", "frmRpt_SS_Fee",
            "frmOp_Account", "frmRpt_CustTotal", "frmRpt_CustStore", "frmRpt_CustEx"};
    /** JSON both ways: numbers read as BigDecimal, BigDecimal written plain, null members kept. */
    static final Gson GSON = new GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL)
            .registerTypeAdapter(BigDecimal.class, (JsonSerializer<BigDecimal>) (d, t, c) -> new JsonPrimitive(new BigDecimal(plain(d))))
            .create();

    private final HttpServer http;
    final Store store;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Everything ErrorReport.ashx received: the parameters of each request, in order. */
    final List<Map<String, String>> errorReports = Collections.synchronizedList(new ArrayList<>());
    final Sheets sheets;
    final Finders finders;
    final Reports reports;

    static final class Session {
        String mgr, db, user, exSheet, recSheet, ecSheet;
        boolean loggedIn;
    }

    /** One request: method, path, case-insensitive parameters, session. */
    static final class Req {
        String method, path, body = "";
        final Map<String, String> params = new LinkedHashMap<>();
        Session session;

        boolean has(String k) {
            return params.containsKey(k.toLowerCase());
        }

        String get(String k) {
            String v = params.get(k.toLowerCase());
            return v == null ? "" : v;
        }

        BigDecimal dec(String k) {
            String v = get(k).trim();
            return v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
        }

        int num(String k, int def) {
            String v = get(k).trim();
            return v.isEmpty() ? def : Integer.parseInt(v);
        }
    }

    /** A reply: JSON text or bytes with their content type. */
    static final class Reply {
        byte[] body;
        String type;
        int status = 200;

        static Reply json(Object o) {
            Reply r = new Reply();
            r.body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
            r.type = "application/json; charset=utf-8";
            return r;
        }
    }

    private StandInServer(int port) throws Exception {
        store = Store.load();
        sheets = new Sheets(this);
        finders = new Finders(this);
        reports = new Reports(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static StandInServer start(int port) throws Exception {
        return new StandInServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the app's server setting: ends with '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Each ErrorReport.ashx request: its parameters (names lower-cased) and its raw body under "_body". */
    public List<Map<String, String>> getErrorReports() {
        return new ArrayList<>(errorReports);
    }

    /** Adds an UpdateLog.ashx entry (e.g. a version above the app's, for the splash screen's update prompt). */
    public void addUpdateLog(int verCode, String verString, String date, String info) {
        synchronized (store) {
            store.rows("updatelog").add(new String[]{Integer.toString(verCode), verString, date, info, "zx4and"});
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8001);
        System.out.println("stand-in back office at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            req.path = path.startsWith("/") ? path.substring(1) : path;
            parseParams(ex.getRequestURI().getRawQuery(), req.params);
            byte[] body = readAll(ex.getRequestBody());
            req.body = new String(body, StandardCharsets.UTF_8);
            if (body.length > 0 && !req.body.startsWith("{")) parseParams(req.body, req.params);
            String sid = null;
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SID")) sid = kv[1];
            }
            req.session = sid == null ? null : sessions.get(sid);
            if (req.session == null) {
                req.session = new Session();
                sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, req.session);
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
            }
            synchronized (store) {
                reply = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = refused(ex.getRequestURI().getPath().toLowerCase(), "服务器错误:" + e);
        }
        byte[] out = reply.body;
        ex.getResponseHeaders().add("Content-Type", reply.type);
        String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (ae != null && ae.contains("gzip") && reply.type.startsWith("application/json")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
                gz.write(out);
            }
            out = bo.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(Req req) throws Exception {
        String lp = req.path.toLowerCase();
        switch (lp) {
            case "echo.ashx":
                return Reply.json(obj("msg", "", "time", now("yyyy-MM-dd HH:mm:ss")));
            case "login.ashx":
                return login(req);
            case "reguser.ashx":
                if (store.find("mgr", req.get("mgrID")) == null) return Reply.json(obj("msg", "管理者不存在:" + req.get("mgrID"), "dt", list()));
                return Reply.json(obj("msg", "注册申请已提交，请等待审核。", "dt", list()));
            case "notice.ashx":
                return notices(req);
            case "updatelog.ashx":
                return updateLog(req);
            case "errorreport.ashx":
                Map<String, String> report = new LinkedHashMap<>(req.params);
                report.put("_body", req.body);
                errorReports.add(report);
                return Reply.json(obj("msg", ""));
        }
        if (lp.startsWith("find/goodsimage/get")) return finders.image(req);
        Session s = req.session;
        if (!s.loggedIn) return refused(lp, "未登录或登录已过期");
        store.user = s.user;
        if (lp.equals("userprofile.ashx")) return profile(s);
        if (lp.equals("exsheet") || lp.startsWith("exsheet/")) return sheets.ex(req, lp);
        if (lp.equals("recsheet") || lp.startsWith("recsheet/")) return sheets.rec(req, lp);
        if (lp.equals("ecsheet") || lp.startsWith("ecsheet/")) return sheets.ec(req, lp);
        if (lp.startsWith("find/") || lp.startsWith("basic/") || (lp.startsWith("get") && lp.endsWith("list.ashx")))
            return finders.route(req, lp);
        if (lp.endsWith("rpt.ashx")) return reports.route(req, lp);
        Reply r = Reply.json(obj("msg", "未知的请求:" + req.path));
        r.status = 404;
        return r;
    }

    /** A refusal in the form the path's client reads: a Response with code -1, with roles for login and userProfile, for those and reports, else msg. */
    private static Reply refused(String lp, String msg) {
        if (lp.endsWith("login.ashx") || lp.endsWith("userprofile.ashx")) return noRoles(-1, msg);
        if (lp.endsWith("rpt.ashx") || lp.endsWith("getcustclasslist.ashx") || lp.endsWith("getsuppclasslist.ashx")
                || lp.endsWith("getemplist.ashx") || lp.endsWith("getaccountlist.ashx"))
            return Reply.json(grid(-1, msg, null));
        return Reply.json(obj("msg", msg));
    }

    /** A Response refusal with the RoleCode, roles and beforeAccPrint that the client reads from every login and userProfile reply. */
    private static Reply noRoles(int code, String msg) {
        Map<String, Object> no = grid(code, msg, null);
        no.put("RoleCode", "");
        no.put("beforeAccPrint", false);
        no.put("roles", list());
        return Reply.json(no);
    }

    // ---- login and the small endpoints ----

    private Reply login(Req req) {
        String action = req.get("action");
        List<Object> rows = new ArrayList<>();
        switch (action) {
            case "loadMgr":
                for (String[] m : store.rows("mgr")) rows.add(cells(m[0], m[1]));
                return Reply.json(grid(0, null, table(new String[]{"MgrID:编号", "MgrName:管理者"}, rows)));
            case "loadDB":
                for (String[] d : store.rows("db")) if (d[0].equals(req.get("mgrID"))) rows.add(cells(d[1], d[2]));
                return Reply.json(grid(0, null, table(new String[]{"DbName:编号", "DbTitle:账套"}, rows)));
            case "loadUser":
                for (String[] u : store.rows("user")) if (u[0].equals(req.get("dbName"))) rows.add(cells(u[1], u[2]));
                return Reply.json(grid(0, null, table(new String[]{"UserID:编号", "UserName:操作员"}, rows)));
            case "login":
                String[] u = user(req.get("dbName"), req.get("userID"));
                String[] d = null;
                for (String[] r : store.rows("db")) if (r[0].equals(req.get("mgrID")) && r[1].equals(req.get("dbName"))) d = r;
                if (d == null || u == null) return noRoles(1, "账套或操作员不存在");
                if (!u[3].equals(req.get("password"))) return noRoles(2, "密码错误");
                Session s = req.session;
                s.mgr = d[0]; s.db = d[1]; s.user = u[1]; s.loggedIn = true;
                rows.add(cells(UUID.randomUUID().toString().replace("-", ""), d[2], store.name("emp", u[7])));
                Map<String, Object> o = grid(0, "欢迎，" + u[2], table(new String[]{"Token", "Branch", "Salesman"}, rows));
                Map<String, Object> r = obj("RoleCode", u[4]);
                r.putAll(o);
                r.put("beforeAccPrint", Boolean.parseBoolean(u[5]));
                r.put("roles", roles(u));
                return Reply.json(r);
        }
        return Reply.json(grid(3, "未知的操作:" + action, null));
    }

    String[] user(String db, String id) {
        for (String[] u : store.rows("user")) if (u[0].equals(db) && u[1].equals(id)) return u;
        return null;
    }

    /** user row: db, id, name, password, RoleCode, beforeAccPrint, roles, employee. */
    List<Object> roles(String[] u) {
        List<Object> list = new ArrayList<>();
        for (String name : ROLES) {
            String flags = null;
            if (u[6].equals("*")) flags = "res";
            else for (String part : u[6].split(",")) if (part.startsWith(name + ":")) flags = part.substring(name.length() + 1);
            if (flags == null) flags = "";
            list.add(obj("roleTypeName", name, "canRead", flags.contains("r"), "canEdit", flags.contains("e"),
                    "canSubmit", flags.contains("s")));
        }
        return list;
    }

    boolean canRead(Session s, String role) {
        String[] u = user(s.db, s.user);
        if (u == null) return false;
        for (Object o : roles(u)) {
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
            if (m.get("roleTypeName").equals(role)) return (Boolean) m.get("canRead");
        }
        return false;
    }

    private Reply profile(Session s) {
        String[] u = user(s.db, s.user);
        List<Object> rows = new ArrayList<>();
        rows.add(cells(u[1], u[2]));
        Map<String, Object> r = grid(0, null, table(new String[]{"UserID", "UserName"}, rows));
        r.put("roles", roles(u));
        r.put("beforeAccPrint", Boolean.parseBoolean(u[5]));
        return Reply.json(r);
    }

    private Reply notices(Req req) {
        List<String[]> all = new ArrayList<>(store.rows("notice"));
        all.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
        int top = req.num("top", 10);
        List<Object> out = new ArrayList<>();
        for (String[] n : all) {
            int id = Integer.parseInt(n[0]);
            if (!req.get("before").isEmpty() && id >= Integer.parseInt(req.get("before"))) continue;
            if (!req.get("after").isEmpty() && id <= Integer.parseInt(req.get("after"))) continue;
            if (out.size() >= top) break;
            out.add(obj("ID", id, "Title", n[1], "Author", n[2], "PublishDate", n[3], "Content", n[4]));
        }
        return Reply.json(out);
    }

    private Reply updateLog(Req req) {
        int min = req.num("minVer", 0);
        List<Object> out = new ArrayList<>();
        for (String[] n : store.rows("updatelog")) {
            int v = Integer.parseInt(n[0]);
            if (v <= min || (!req.get("agent").isEmpty() && !req.get("agent").equals(n[4]))) continue;
            out.add(0, obj("VerCode", v, "VerString", n[1], "UpdateDate", n[2], "Info", n[3], "Agent", n[4]));
        }
        return Reply.json(out);
    }

    // ---- reply builders ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        Collections.addAll(l, items);
        return l;
    }

    /** Grid row of plain text cells. */
    static Map<String, Object> cells(Object... texts) {
        return row(0, texts);
    }

    static Map<String, Object> row(int rowType, Object... texts) {
        List<Object> c = new ArrayList<>();
        for (Object t : texts) c.add(t == null ? "" : t instanceof BigDecimal ? ((BigDecimal) t).stripTrailingZeros().toPlainString() : t.toString());
        return obj("rowType", rowType, "cells", c);
    }

    static Map<String, Object> style(Integer foreColor, Integer align) {
        return obj("foreColor", foreColor, "textAlign", align);
    }

    /** Grid (dtV2): headers are "fieldName" or "fieldName:header"; numeric columns right-aligned by a leading '#'. */
    static Map<String, Object> table(String[] headers, List<Object> rows) {
        List<Object> cols = new ArrayList<>();
        for (String h : headers) {
            boolean right = h.startsWith("#");
            if (right) h = h.substring(1);
            String[] fh = h.split(":", 2);
            cols.add(obj("fieldName", fh[0], "headerText", fh.length > 1 ? fh[1] : fh[0], "itemStyle",
                    style(null, right ? 2 : 0)));
        }
        return obj("columns", cols, "rows", rows);
    }

    /** Response: code, msg, dtV2. */
    static Map<String, Object> grid(int code, String msg, Map<String, Object> dt) {
        return obj("code", code, "msg", msg, "dtV2", dt);
    }

    /** DataTable: columns, and rows of items. */
    static Map<String, Object> dataTable(String[] columns, List<Object[]> rows) {
        List<Object> r = new ArrayList<>();
        for (Object[] items : rows) r.add(obj("items", list(items)));
        return obj("columns", list((Object[]) columns), "rows", r);
    }

    static String now(String fmt) {
        return new SimpleDateFormat(fmt).format(new Date());
    }

    static String plain(BigDecimal d) {
        return d.stripTrailingZeros().toPlainString();
    }

    private static void parseParams(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8).toLowerCase(),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }
}
