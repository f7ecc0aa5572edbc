// Stand-in for the back office's sheet services: ExSheet/* (sales), RecSheet/* (receipts) and EcSheet/*, kept in
// memory. Sheets are created, edited, copied, hedged, submitted and deleted; a submit moves stock and balances.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static standin.StandInServer.Reply;
import static standin.StandInServer.Req;
import static standin.StandInServer.Session;
import static standin.StandInServer.list;
import static standin.StandInServer.now;
import static standin.StandInServer.obj;

/**
 * Routes ExSheet, RecSheet and EcSheet request paths to handlers that keep each sheet as a Sheet
 * with Line rows in the Store's shared sheet map, and remember per session and per kind which
 * sheet is current. Paths that act on one sheet look it up by sheetID; once its state is no longer
 * "0", edits, deletes and submits are refused, except for an audit-only update. A sales submit
 * runs post, which takes each colour and size quantity out of the sheet's store and writes EX
 * movements, then records account, prePay and dotAmo payments as EXPAY and PREPAY movements and
 * sets the state to "1" when they equal the signed total, otherwise "2". A receipt submit writes
 * REC or PREPAY movements and adds each line's signed amount to the payed of the sales sheet it
 * names, settling that sheet the same way. Hedging copies a posted sales sheet with the opposite
 * sign, posts the copy and mirrors its payments.
 */
final class Sheets {
    private final Store db;
    /** user -> default field (transtype, storeid, passby) -> value. */
    private final Map<String, Map<String, String>> defaults = new HashMap<>();

    static final class Sheet {
        String kind, id, redSheetID = "", cust = "", store = "", type = "", passBy = "", state = "0", passDate,
                passDateTime, remark = "", audit = "0", cCust = "", cStore = "";
        int redBlue = 1, lineSeq;
        boolean isRef, isPrepay;
        BigDecimal payed = BigDecimal.ZERO, lastArrear = BigDecimal.ZERO, custAmo = BigDecimal.ZERO;
        final List<Line> lines = new ArrayList<>();
    }

    static final class Line {
        int id, redBlue = 1;
        /** Goods not kept by colour and size (propCode 0): the client prices the line as a whole, salPrice is its amount. */
        boolean byAmo;
        String goods = "", remark = "", exSheetID = "", payType = "";
        BigDecimal salPrice = BigDecimal.ZERO, discount = BigDecimal.ONE, payAmo = BigDecimal.ZERO, costPrice;
        /** colour -> size number -> quantity. */
        final Map<String, TreeMap<Integer, BigDecimal>> qty = new LinkedHashMap<>();

        BigDecimal balQua() {
            BigDecimal t = BigDecimal.ZERO;
            for (TreeMap<Integer, BigDecimal> m : qty.values()) for (BigDecimal q : m.values()) t = t.add(q);
            return t;
        }

        BigDecimal balAmo() {
            return (byAmo ? salPrice : balQua().multiply(salPrice)).setScale(2, RoundingMode.HALF_UP);
        }
    }

    Sheets(StandInServer server) {
        this.db = server.store;
    }

    private static Reply msg(String m) {
        return Reply.json(obj("msg", m));
    }

    private static Reply ok(Object... kv) {
        Map<String, Object> m = obj("msg", "");
        m.putAll(obj(kv));
        return Reply.json(m);
    }

    // ---- shared steps ----

    private List<Sheet> ofKind(String kind) {
        List<Sheet> l = new ArrayList<>();
        for (Sheet s : db.sheets.values()) if (s.kind.equals(kind)) l.add(s);
        return l;
    }

    private Sheet get(String kind, String id) {
        Sheet s = db.sheets.get(id);
        return s != null && s.kind.equals(kind) ? s : null;
    }

    private Sheet create(String kind, Session ses) {
        Sheet s = new Sheet();
        s.kind = kind;
        s.id = db.nextId(kind.equals("EX") ? "XS" : kind.equals("REC") ? "SK" : "EC");
        s.passDate = now("yyyy-MM-dd");
        s.passDateTime = now("yyyy-MM-dd HH:mm:ss");
        Map<String, String> d = defaults.getOrDefault(ses.user, new HashMap<>());
        if (kind.equals("EX")) {
            s.store = d.getOrDefault("storeid", "");
            s.type = d.getOrDefault("transtype", "");
            s.passBy = d.getOrDefault("passby", "");
        }
        db.sheets.put(s.id, s);
        return s;
    }

    /** The sheet before/after id in id order; next with autoFindPrev falls back to the previous one. */
    private Reply step(String kind, Req req, boolean next, Session ses) {
        String id = req.get("sheetID");
        Sheet found = null;
        for (Sheet s : ofKind(kind)) {
            int c = s.id.compareTo(id);
            if (next ? c > 0 && (found == null || s.id.compareTo(found.id) < 0) : c < 0 && (found == null || s.id.compareTo(found.id) > 0)) found = s;
        }
        if (found == null && next && Boolean.parseBoolean(req.get("autoFindPrev"))) {
            for (Sheet s : ofKind(kind)) if (s.id.compareTo(id) < 0 && (found == null || s.id.compareTo(found.id) > 0)) found = s;
            if (found == null) return ok("sheet", null);
        }
        if (found == null) return msg(next ? "已经是最后一张单据了" : "已经是第一张单据了");
        setCurrent(kind, ses, found.id);
        return ok("sheet", sheetJson(found));
    }

    private void setCurrent(String kind, Session ses, String id) {
        if (kind.equals("EX")) ses.exSheet = id;
        else if (kind.equals("REC")) ses.recSheet = id;
        else ses.ecSheet = id;
    }

    private Reply load(String kind, Req req, Session ses) {
        String cur = kind.equals("EX") ? ses.exSheet : kind.equals("REC") ? ses.recSheet : ses.ecSheet;
        String id = req.has("sheetID") ? req.get("sheetID") : cur;
        Sheet s = id == null ? null : get(kind, id);
        if (s == null && req.has("sheetID")) return msg("单据不存在:" + id);
        if (s == null) {
            List<Sheet> all = ofKind(kind);
            s = all.isEmpty() ? null : all.get(all.size() - 1);
        }
        if (s == null) return ok("sheet", null);
        setCurrent(kind, ses, s.id);
        return ok("sheet", sheetJson(s));
    }

    private Line line(Sheet s, int id) {
        for (Line l : s.lines) if (l.id == id) return l;
        return null;
    }

    private Line newLine(Sheet s, String goodsID, boolean lastPrice) {
        String[] g = db.goods(goodsID);
        Line l = new Line();
        l.id = ++s.lineSeq;
        l.goods = g[0];
        l.byAmo = !db.hasColorSize(g);
        l.salPrice = new BigDecimal(g[7]);
        if (lastPrice) for (Store.Mv m : db.moves) if ("EX".equals(m.kind) && m.goods.equals(g[0]) && s.cust.equals(m.cust)) l.salPrice = m.price;
        l.discount = l.salPrice.divide(new BigDecimal(g[7]), 2, RoundingMode.HALF_UP);
        s.lines.add(l);
        return l;
    }

    /** Applies the editing parameters of UpdateItems to a line. */
    @SuppressWarnings("unchecked")
    private void edit(Line l, Req req) {
        if (req.has("salPrice")) l.salPrice = req.dec("salPrice");
        if (req.has("discount")) l.discount = req.dec("discount");
        if (req.has("remark")) l.remark = req.get("remark");
        if (req.has("redBlue")) l.redBlue = req.num("redBlue", 1);
        if (req.has("items") && !req.get("items").isEmpty()) {
            if (Boolean.parseBoolean(req.get("submitAll"))) l.qty.clear();
            for (Object o : (List<Object>) StandInServer.GSON.fromJson(req.get("items"), List.class)) {
                Map<String, Object> e = (Map<String, Object>) o;
                TreeMap<Integer, BigDecimal> m = new TreeMap<>();
                l.qty.put((String) e.get("colorOrSize"), m);
                for (Object c : (List<Object>) e.get("cs")) {
                    Map<String, Object> cq = (Map<String, Object>) c;
                    BigDecimal q = (BigDecimal) cq.get("qua");
                    if (q.signum() != 0) m.put(((BigDecimal) cq.get("cs")).intValue(), q);
                }
            }
        } else if (req.has("balqua")) {
            String[] g = db.goods(l.goods);
            if (!db.hasColorSize(g)) {
                l.qty.clear();
                l.qty.computeIfAbsent(db.colors(g)[0], k -> new TreeMap<>()).put(1, req.dec("balqua"));
            }
        }
    }

    private boolean locked(Sheet s) {
        return !"0".equals(s.state);
    }

    // ---- JSON of sheets and lines ----

    private String typeName(String kind, String id) {
        for (String[] r : db.rows("sheettype")) if (r[0].equals(id) && r[2].equals(kind)) return r[1];
        return "";
    }

    private String custStoreName(String id) {
        for (String[] r : db.rows("custstore")) if (r[1].equals(id)) return r[2];
        return "";
    }

    Map<String, Object> sheetJson(Sheet s) {
        BigDecimal qua = BigDecimal.ZERO, amo = BigDecimal.ZERO;
        List<Object> items = new ArrayList<>();
        for (Line l : s.lines) {
            qua = qua.add(l.balQua().multiply(BigDecimal.valueOf(l.redBlue)));
            amo = amo.add((s.kind.equals("REC") ? l.payAmo : l.balAmo()).multiply(BigDecimal.valueOf(l.redBlue)));
            items.add(s.kind.equals("REC") ? recLineJson(l) : lineJson(l));
        }
        if (s.kind.equals("REC"))
            return obj("sheetID", s.id, "redSheetID", s.redSheetID, "custID", s.cust, "custName", db.name("cust", s.cust),
                    "sheetState", s.state, "passBy", s.passBy, "passByName", db.name("emp", s.passBy), "remark", s.remark,
                    "passDate", s.passDate, "passDateTime", s.passDateTime, "audit", s.audit, "payAmo", amo,
                    "redBlue", s.redBlue, "isPrepay", s.isPrepay, "isRef", s.isRef, "sheetItems", items);
        if (s.kind.equals("EC"))
            return obj("sheetID", s.id, "custID", s.cust, "cCustID", s.cCust, "cStoreID", s.cStore, "sheetType", s.type,
                    "passBy", s.passBy, "sheetState", s.state, "createDate", s.passDate, "remark", s.remark, "balQua", qua,
                    "balAmo", amo, "redBlue", s.redBlue, "custName", db.name("cust", s.cust), "cCustName",
                    db.name("cust", s.cCust), "cStoreName", custStoreName(s.cStore), "sheetTypeName",
                    typeName("EC", s.type), "passByName", db.name("emp", s.passBy), "sheetItemsAmo", items);
        Map<String, Object> m = obj("sheetID", s.id, "redSheetID", s.redSheetID, "custID", s.cust, "storeID", s.store,
                "sheetType", s.type, "passBy", s.passBy, "sheetState", s.state, "passDate", s.passDate, "passDateTime",
                s.passDateTime, "remark", s.remark, "balQua", qua, "balAmo", amo, "redBlue", s.redBlue, "isRef", s.isRef,
                "audit", s.audit, "custName", db.name("cust", s.cust), "storeName", db.name("store", s.store),
                "sheetTypeName", typeName("EX", s.type), "passByName", db.name("emp", s.passBy), "payed", s.payed,
                "unPay", "0".equals(s.state) ? BigDecimal.ZERO : amo.multiply(BigDecimal.valueOf(s.redBlue)).subtract(s.payed),
                "lastArrear", s.lastArrear, "custAmo", s.custAmo);
        m.put("sheetItemsAmo", items);
        return m;
    }

    /** GoodsItem / SheetItem keys. */
    private Map<String, Object> lineJson(Line l) {
        String[] g = db.goods(l.goods);
        return obj("id", l.id, "goodsID", l.goods, "redBlue", l.redBlue, "goodsName", g[1], "discount", l.discount,
                "salPrice", l.salPrice, "balQua", l.balQua(), "balAmo", l.balAmo(), "remark", l.remark, "unit", g[2],
                "propCode", db.hasColorSize(g) ? "1" : "0");
    }

    private Map<String, Object> recLineJson(Line l) {
        Sheet ex = get("EX", l.exSheetID);
        Map<String, Object> m = obj("id", l.id, "redBlue", l.redBlue, "exSheetID", l.exSheetID, "payType", l.payType,
                "accName", db.name("acc", l.payType), "sheetAmo", BigDecimal.ZERO, "payed", BigDecimal.ZERO, "payAmo",
                l.payAmo, "remark", l.remark);
        if (ex != null) {
            m.put("sheetAmo", total(ex));
            m.put("payed", ex.payed);
        }
        return m;
    }

    /** Signed amount of a sheet's lines (sheet colour included). */
    BigDecimal total(Sheet s) {
        BigDecimal t = BigDecimal.ZERO;
        for (Line l : s.lines) t = t.add(l.balAmo().multiply(BigDecimal.valueOf(l.redBlue * s.redBlue)));
        return t;
    }

    /** GoodsDetail / Goods: the line with the goods' colours, sizes, quantities and stock in the sheet's store. */
    private Map<String, Object> itemJson(Sheet s, Line l) {
        String[] g = db.goods(l.goods);
        Map<String, Object> m = lineJson(l);
        m.put("price1", new BigDecimal(g[7]));
        m.put("hasColorSize", db.hasColorSize(g));
        m.put("storeQua", db.stockOf(s.store, g[0]));
        List<Object> colors = list((Object[]) db.colors(g));
        List<Object> sizes = new ArrayList<>();
        String[] sz = db.sizes(g);
        for (int i = 0; i < sz.length; i++) sizes.add(obj("cs", i + 1, "size", sz[i]));
        List<Object> items = new ArrayList<>(), stock = new ArrayList<>();
        for (Map.Entry<String, TreeMap<Integer, BigDecimal>> e : l.qty.entrySet()) {
            List<Object> cs = new ArrayList<>();
            for (Map.Entry<Integer, BigDecimal> q : e.getValue().entrySet()) cs.add(obj("cs", q.getKey(), "qua", q.getValue()));
            items.add(obj("colorOrSize", e.getKey(), "cs", cs));
        }
        for (String c : db.colors(g)) {
            List<Object> cs = new ArrayList<>();
            for (int i = 1; i <= sz.length; i++) {
                BigDecimal q = BigDecimal.ZERO;
                for (String[] st : db.rows("store")) if (s.store.isEmpty() || st[0].equals(s.store)) q = q.add(db.getStock(st[0], g[0], c, i));
                cs.add(obj("cs", i, "qua", q));
            }
            stock.add(obj("colorOrSize", c, "cs", cs));
        }
        m.put("goodsColor", colors);
        m.put("goodsSize", sizes);
        m.put("sheetItems", items);
        m.put("storeQuaItems", stock);
        return m;
    }

    /** SheetDetail: one row per line and colour, with the sizes of each size group. */
    private Map<String, Object> detailJson(Sheet s) {
        Map<String, Object> m = sheetJson(s);
        m.remove("sheetItemsAmo");
        List<Object> rows = new ArrayList<>();
        Map<String, Object> groups = new LinkedHashMap<>();
        for (Line l : s.lines) {
            String[] g = db.goods(l.goods);
            String[] sz = db.sizes(g);
            List<Object> sizes = new ArrayList<>();
            for (int i = 0; i < sz.length; i++) sizes.add(obj("cs", i + 1, "size", sz[i]));
            groups.put(g[5], sizes);
            for (Map.Entry<String, TreeMap<Integer, BigDecimal>> e : l.qty.entrySet()) {
                Map<String, Object> r = lineJson(l);
                BigDecimal q = BigDecimal.ZERO;
                List<Object> cs = new ArrayList<>();
                for (Map.Entry<Integer, BigDecimal> c : e.getValue().entrySet()) {
                    cs.add(obj("cs", c.getKey(), "qua", c.getValue()));
                    q = q.add(c.getValue());
                }
                r.put("balQua", q);
                r.put("balAmo", q.multiply(l.salPrice).setScale(2, RoundingMode.HALF_UP));
                r.put("sizeGrpID", Integer.parseInt(g[5]));
                r.put("colorOrSize", e.getKey());
                r.put("cs", cs);
                rows.add(r);
            }
        }
        m.put("sheetItems", rows);
        m.put("goodsSizes", groups);
        return m;
    }

    // ---- ExSheet/* ----

    Reply ex(Req req, String p) {
        Session ses = req.session;
        switch (p) {
            case "exsheet":
                return load("EX", req, ses);
            case "exsheet/nextsheet":
                return step("EX", req, true, ses);
            case "exsheet/prevsheet":
                return step("EX", req, false, ses);
            case "exsheet/createnewsheet": {
                Sheet s = create("EX", ses);
                if (db.find("cust", req.get("custID")) != null) s.cust = req.get("custID");
                setCurrent("EX", ses, s.id);
                return ok("sheet", sheetJson(s));
            }
            case "exsheet/findsheet":
                return findEx(req);
            case "exsheet/getsheetdefault":
                return ok("sheetDefault", defaultJson(ses, req));
            case "exsheet/setsheetdefault":
                defaults.computeIfAbsent(ses.user, k -> new HashMap<>()).put(req.get("operItem").toLowerCase(), req.get("defValue"));
                return ok("sheetDefault", defaultJson(ses, req));
        }
        Sheet s = get("EX", req.get("sheetID"));
        if (s == null) return msg("单据不存在:" + req.get("sheetID"));
        switch (p) {
            case "exsheet/querysheetdetail":
                return ok("sheet", detailJson(s));
            case "exsheet/copysheet":
                return copy(s, Boolean.parseBoolean(req.get("hedgeRedSheet")), ses);
            case "exsheet/presubmit":
                return ok("preSubmit", obj("sheetAmo", total(s), "custArrear", s.cust.isEmpty() ? BigDecimal.ZERO : db.arrear(s.cust),
                        "custPrepay", s.cust.isEmpty() ? BigDecimal.ZERO : db.prepay(s.cust)));
            case "exsheet/update":
                if (req.has("audit") && req.params.size() == 2) {
                    s.audit = req.get("audit");
                    return ok("sheet", sheetJson(s));
                }
                if (locked(s)) return msg("单据已入账，不能修改");
                if (req.has("passDate")) s.passDate = req.get("passDate");
                s.passDateTime = s.passDate + s.passDateTime.substring(10);
                if (req.has("sheetType")) s.type = req.get("sheetType");
                if (req.has("custID")) s.cust = req.get("custID");
                if (req.has("storeID")) s.store = req.get("storeID");
                if (req.has("passBy")) s.passBy = req.get("passBy");
                if (req.has("remark")) s.remark = req.get("remark");
                if (req.has("redBlue")) s.redBlue = req.num("redBlue", 1);
                if (req.has("isRef")) s.isRef = Boolean.parseBoolean(req.get("isRef"));
                if (req.has("audit")) s.audit = req.get("audit");
                return ok("sheet", sheetJson(s));
        }
        if (locked(s) && !p.equals("exsheet/querysheetitem")) return msg("单据已入账，不能修改");
        switch (p) {
            case "exsheet/deletesheet":
                db.sheets.remove(s.id);
                return ok();
            case "exsheet/deletesheetitem":
                s.lines.remove(line(s, req.num("id", 0)));
                return ok("sheet", sheetJson(s));
            case "exsheet/createnewsheetitem": {
                if (db.goods(req.get("goodsID")) == null) return msg("货号不存在:" + req.get("goodsID"));
                Line l = newLine(s, req.get("goodsID"), Boolean.parseBoolean(req.get("useCustLastPrice")));
                return ok("sheetItem", itemJson(s, l), "sheet", sheetJson(s));
            }
            case "exsheet/querysheetitem": {
                Line l = line(s, req.num("id", 0));
                if (l == null) return msg("单据行不存在");
                return ok("sheetItem", itemJson(s, l));
            }
            case "exsheet/updateitems":
                return updateItems(s, req);
            case "exsheet/updateitemcostprice": {
                Line l = line(s, req.num("id", 0));
                if (l == null) return msg("单据行不存在");
                l.costPrice = req.get("costType").equals("2") ? req.dec("costPrice") : new BigDecimal(db.goods(l.goods)[8]);
                return ok();
            }
            case "exsheet/submit":
                return submitEx(s, req);
        }
        return msg("未知的请求:" + p);
    }

    private Reply updateItems(Sheet s, Req req) {
        Line l = line(s, req.num("id", 0));
        if (req.has("goodsID") && (l == null || !l.goods.equalsIgnoreCase(req.get("goodsID")))) {
            if (db.goods(req.get("goodsID")) == null) return msg("货号不存在:" + req.get("goodsID"));
            Line n = newLine(s, req.get("goodsID"), Boolean.parseBoolean(req.get("useCustLastPrice")));
            if (l != null) {
                s.lines.remove(n);
                n.id = l.id;
                if (Boolean.parseBoolean(req.get("copyGoodsRemark"))) n.remark = l.remark;
                s.lines.set(s.lines.indexOf(l), n);
            }
            l = n;
        }
        if (l == null) return msg("单据行不存在");
        edit(l, req);
        return ok("sheetItem", itemJson(s, l), "sheet", sheetJson(s));
    }

    private Reply copy(Sheet src, boolean hedge, Session ses) {
        if (hedge && "0".equals(src.state)) return msg("未入账的单据不能冲红");
        if (hedge && !src.redSheetID.isEmpty()) return msg("单据已经冲红");
        Sheet c = create(src.kind, ses);
        c.cust = src.cust; c.store = src.store; c.type = src.type; c.passBy = src.passBy; c.remark = src.remark;
        c.redBlue = hedge ? -src.redBlue : src.redBlue;
        c.cCust = src.cCust; c.cStore = src.cStore;
        for (Line l : src.lines) {
            Line n = new Line();
            n.id = ++c.lineSeq; n.goods = l.goods; n.byAmo = l.byAmo; n.redBlue = l.redBlue; n.salPrice = l.salPrice; n.discount = l.discount;
            n.remark = l.remark; n.costPrice = l.costPrice;
            for (Map.Entry<String, TreeMap<Integer, BigDecimal>> e : l.qty.entrySet()) n.qty.put(e.getKey(), new TreeMap<>(e.getValue()));
            c.lines.add(n);
        }
        if (hedge) {
            c.redSheetID = src.id;
            src.redSheetID = c.id;
            post(c);
            c.state = src.state;
            c.payed = src.payed.negate();
            for (Store.Mv m : new ArrayList<>(db.moves))
                if (src.id.equals(m.sheetID) && "EXPAY".equals(m.kind)) {
                    Store.Mv r = db.mv("EXPAY", c.passDate, c.id);
                    r.cust = m.cust; r.acc = m.acc; r.emp = m.emp; r.amount = m.amount.negate(); r.remark = m.remark;
                }
        }
        setCurrent("EX", ses, c.id);
        return ok("sheet", sheetJson(c));
    }

    /** Moves stock and writes the EX movements of a sheet; an amount-only line's amount goes on a movement of its own. */
    private void post(Sheet s) {
        s.lastArrear = db.arrear(s.cust);
        for (Line l : s.lines) {
            int sign = l.redBlue * s.redBlue;
            for (Map.Entry<String, TreeMap<Integer, BigDecimal>> e : l.qty.entrySet())
                for (Map.Entry<Integer, BigDecimal> q : e.getValue().entrySet()) {
                    BigDecimal n = q.getValue().multiply(BigDecimal.valueOf(sign));
                    db.addStock(s.store, l.goods, e.getKey(), q.getKey(), n.negate());
                    Store.Mv m = db.mv("EX", s.passDate, s.id);
                    m.cust = s.cust; m.store = s.store; m.goods = l.goods; m.color = e.getKey(); m.cs = q.getKey();
                    m.qty = n; m.price = l.salPrice; m.amount = l.byAmo ? BigDecimal.ZERO : n.multiply(l.salPrice).setScale(2, RoundingMode.HALF_UP);
                    m.emp = s.passBy; m.type = s.type; m.remark = s.remark;
                }
            if (l.byAmo) {
                Store.Mv m = db.mv("EX", s.passDate, s.id);
                m.cust = s.cust; m.store = s.store; m.goods = l.goods; m.price = l.salPrice;
                m.amount = l.balAmo().multiply(BigDecimal.valueOf(sign)); m.emp = s.passBy; m.type = s.type; m.remark = s.remark;
            }
        }
        s.state = "2";
    }

    @SuppressWarnings("unchecked")
    private Reply submitEx(Sheet s, Req req) {
        if (s.cust.isEmpty()) return msg("请选择客户");
        if (s.store.isEmpty()) return msg("请选择仓库");
        if (s.lines.isEmpty()) return msg("单据没有货品");
        for (Line l : s.lines)
            if (l.costPrice == null && new BigDecimal(db.goods(l.goods)[8]).signum() == 0)
                return Reply.json(obj("msg", "货品 " + l.goods + " 没有成本价", "msgEx", list("2", Integer.toString(l.id))));
        post(s);
        BigDecimal paid = BigDecimal.ZERO;
        if (!req.get("submitAcc").isEmpty())
            for (Object o : (List<Object>) StandInServer.GSON.fromJson(req.get("submitAcc"), List.class)) {
                Map<String, Object> a = (Map<String, Object>) o;
                Object amo = a.get("payAmo");
                BigDecimal v = amo == null ? BigDecimal.ZERO : new BigDecimal(amo.toString());
                if (v.signum() == 0) continue;
                Store.Mv m = db.mv("EXPAY", s.passDate, s.id);
                m.cust = s.cust; m.acc = (String) a.get("accID"); m.emp = s.passBy; m.amount = v;
                String r = a.get("remark") == null ? "" : a.get("remark").toString();
                m.remark = r.isEmpty() ? req.get("remark") : r;
                paid = paid.add(v);
            }
        BigDecimal pre = req.dec("prePay");
        if (pre.signum() != 0) {
            Store.Mv m = db.mv("PREPAY", s.passDate, s.id);
            m.cust = s.cust; m.amount = pre.negate(); m.emp = s.passBy;
            Store.Mv u = db.mv("EXPAY", s.passDate, s.id);
            u.cust = s.cust; u.acc = ""; u.amount = pre; u.emp = s.passBy; u.remark = "预收款";
            paid = paid.add(pre);
        }
        BigDecimal dot = req.dec("dotAmo");
        if (dot.signum() != 0) {
            Store.Mv u = db.mv("EXPAY", s.passDate, s.id);
            u.cust = s.cust; u.acc = ""; u.amount = dot; u.emp = s.passBy; u.remark = "抹零";
            paid = paid.add(dot);
        }
        s.payed = paid;
        s.custAmo = db.arrear(s.cust);
        s.state = total(s).compareTo(paid) == 0 ? "1" : "2";
        return ok("sheet", sheetJson(s));
    }

    private Reply findEx(Req req) {
        List<Object> list = new ArrayList<>();
        BigDecimal qua = BigDecimal.ZERO, amo = BigDecimal.ZERO, payed = BigDecimal.ZERO, unpay = BigDecimal.ZERO;
        String st = req.get("sheetState");
        for (Sheet s : ofKind("EX")) {
            if (!req.get("dtStart").isEmpty() && s.passDate.compareTo(req.get("dtStart")) < 0) continue;
            if (!req.get("dtEnd").isEmpty() && s.passDate.compareTo(req.get("dtEnd")) > 0) continue;
            if (!req.get("custID").isEmpty() && !s.cust.equals(req.get("custID"))) continue;
            if (!req.get("storeID").isEmpty() && !s.store.equals(req.get("storeID"))) continue;
            if (!req.get("passBy").isEmpty() && !s.passBy.equals(req.get("passBy"))) continue;
            if (!req.get("redBlue").isEmpty() && s.redBlue != req.num("redBlue", 1)) continue;
            if (!req.get("remark").isEmpty() && !s.remark.contains(req.get("remark"))) continue;
            if (!st.isEmpty() && !(st.equals("3") ? !s.state.equals("0") : s.state.equals(st))) continue;
            Map<String, Object> j = sheetJson(s);
            j.remove("sheetItemsAmo");
            list.add(j);
            qua = qua.add(((BigDecimal) j.get("balQua")).multiply(BigDecimal.valueOf(s.redBlue)));
            amo = amo.add(((BigDecimal) j.get("balAmo")).multiply(BigDecimal.valueOf(s.redBlue)));
            payed = payed.add(s.payed);
            unpay = unpay.add((BigDecimal) j.get("unPay"));
        }
        return ok("exSheets", list, "balQua", qua, "balAmo", amo, "payed", payed, "unpay", unpay);
    }

    private Map<String, Object> defaultJson(Session ses, Req req) {
        Map<String, String> d = defaults.getOrDefault(ses.user, new HashMap<>());
        String store = d.getOrDefault("storeid", ""), pass = d.getOrDefault("passby", ""), type = d.getOrDefault("transtype", "");
        return obj("storeID", store, "storeName", db.name("store", store), "passBy", pass, "passByName", db.name("emp", pass),
                "transType", type, "transName", typeName("EX", type), "custID", req.get("custID"), "custName",
                db.name("cust", req.get("custID")), "accID", req.get("accID"), "accName", db.name("acc", req.get("accID")));
    }

    // ---- RecSheet/* ----

    Reply rec(Req req, String p) {
        Session ses = req.session;
        switch (p) {
            case "recsheet":
                return load("REC", req, ses);
            case "recsheet/nextsheet":
                return step("REC", req, true, ses);
            case "recsheet/prevsheet":
                return step("REC", req, false, ses);
            case "recsheet/createnewsheet": {
                Sheet s = create("REC", ses);
                setCurrent("REC", ses, s.id);
                return ok("sheet", sheetJson(s));
            }
        }
        Sheet s = get("REC", req.get("sheetID"));
        if (s == null) return msg("单据不存在:" + req.get("sheetID"));
        switch (p) {
            case "recsheet/getexsheetid": {
                boolean trans = Boolean.parseBoolean(req.get("isTrans"));
                List<Object[]> rows = new ArrayList<>();
                for (Sheet e : ofKind("EX")) {
                    if (!e.cust.equals(s.cust) || "0".equals(e.state)) continue;
                    BigDecimal unpay = total(e).subtract(e.payed);
                    if (!trans && unpay.signum() == 0) continue;
                    rows.add(new Object[]{e.id, StandInServer.plain(total(e)), StandInServer.plain(e.payed), StandInServer.plain(unpay), e.redBlue, e.remark});
                }
                return ok("canChangeTrans", true, "isTrans", trans, "exSheetID",
                        StandInServer.dataTable(new String[]{"exSheetID", "sheetAmo", "payed", "unpay", "redBlue", "remark"}, rows));
            }
            case "recsheet/querysheetitem": {
                Line l = line(s, req.num("id", 0));
                if (l == null) return msg("单据行不存在");
                return ok("sheetItem", recLineJson(l));
            }
            case "recsheet/update":
                if (req.has("audit") && req.params.size() == 2) {
                    s.audit = req.get("audit");
                    return ok("sheet", sheetJson(s));
                }
                if (locked(s)) return msg("单据已入账，不能修改");
                if (req.has("custID")) s.cust = req.get("custID");
                if (req.has("passDate")) s.passDate = req.get("passDate");
                s.passDateTime = s.passDate + s.passDateTime.substring(10);
                if (req.has("passBy")) s.passBy = req.get("passBy");
                if (req.has("remark")) s.remark = req.get("remark");
                if (req.has("isPrepay")) s.isPrepay = Boolean.parseBoolean(req.get("isPrepay"));
                if (req.has("isRef")) s.isRef = Boolean.parseBoolean(req.get("isRef"));
                if (req.has("redBlue")) s.redBlue = req.num("redBlue", 1);
                return ok("sheet", sheetJson(s));
        }
        if (locked(s)) return msg("单据已入账，不能修改");
        switch (p) {
            case "recsheet/deletesheet":
                db.sheets.remove(s.id);
                return ok();
            case "recsheet/deletesheetitem":
                s.lines.remove(line(s, req.num("id", 0)));
                return ok("sheet", sheetJson(s));
            case "recsheet/updateitems": {
                Line l = line(s, req.num("id", 0));
                if (l == null) {
                    l = new Line();
                    l.id = ++s.lineSeq;
                    s.lines.add(l);
                }
                if (req.has("exSheetID")) {
                    Sheet e = get("EX", req.get("exSheetID"));
                    if (e == null && !req.get("exSheetID").isEmpty()) return msg("销售单不存在:" + req.get("exSheetID"));
                    l.exSheetID = req.get("exSheetID");
                    if (e != null) {
                        l.payAmo = total(e).subtract(e.payed);
                        l.redBlue = 1;
                    }
                }
                if (req.has("payType")) l.payType = req.get("payType");
                if (req.has("payAmo")) l.payAmo = req.dec("payAmo");
                if (req.has("redBlue") && l.exSheetID.isEmpty()) l.redBlue = req.num("redBlue", 1);
                if (req.has("remark")) l.remark = req.get("remark");
                return ok("sheetItem", recLineJson(l), "sheet", sheetJson(s));
            }
            case "recsheet/submit": {
                if (s.cust.isEmpty()) return Reply.json(obj("msg", "请选择客户", "msgEx", list("1")));
                if (s.lines.isEmpty()) return Reply.json(obj("msg", "单据没有收款明细", "msgEx", list("1")));
                for (Line l : s.lines) {
                    BigDecimal v = l.payAmo.multiply(BigDecimal.valueOf(l.redBlue * s.redBlue));
                    Store.Mv m = db.mv(s.isPrepay ? "PREPAY" : "REC", s.passDate, s.id);
                    m.cust = s.cust; m.acc = l.payType; m.emp = s.passBy; m.amount = v; m.remark = l.remark;
                    if (s.isPrepay) {
                        Store.Mv a = db.mv("PREPAYACC", s.passDate, s.id);
                        a.cust = s.cust; a.acc = l.payType; a.emp = s.passBy; a.amount = v; a.remark = l.remark;
                    }
                    Sheet e = get("EX", l.exSheetID);
                    if (e != null) {
                        e.payed = e.payed.add(v);
                        e.state = total(e).compareTo(e.payed) == 0 ? "1" : "2";
                    }
                }
                s.state = "1";
                return ok("sheet", sheetJson(s));
            }
        }
        return msg("未知的请求:" + p);
    }

    // ---- EcSheet/* ----

    Reply ec(Req req, String p) {
        Session ses = req.session;
        switch (p) {
            case "ecsheet":
                return load("EC", req, ses);
            case "ecsheet/nextsheet":
                return step("EC", req, true, ses);
            case "ecsheet/prevsheet":
                return step("EC", req, false, ses);
            case "ecsheet/createnewsheet": {
                Sheet s = create("EC", ses);
                setCurrent("EC", ses, s.id);
                return ok("sheet", sheetJson(s));
            }
        }
        Sheet s = get("EC", req.get("sheetID"));
        if (s == null) return msg("单据不存在:" + req.get("sheetID"));
        if (locked(s) && !p.equals("ecsheet/querysheetitem")) return msg("单据已入账，不能修改");
        switch (p) {
            case "ecsheet/update":
                if (req.has("sheetType")) s.type = req.get("sheetType");
                if (req.has("custID")) s.cust = req.get("custID");
                if (req.has("cStoreID")) s.cStore = req.get("cStoreID");
                if (req.has("cCustID")) s.cCust = req.get("cCustID");
                if (req.has("passBy")) s.passBy = req.get("passBy");
                if (req.has("remark")) s.remark = req.get("remark");
                if (req.has("redBlue")) s.redBlue = req.num("redBlue", 1);
                return ok("sheet", sheetJson(s));
            case "ecsheet/deletesheet":
                db.sheets.remove(s.id);
                return ok();
            case "ecsheet/deletesheetitem":
                s.lines.remove(line(s, req.num("id", 0)));
                return ok("sheet", sheetJson(s));
            case "ecsheet/createnewsheetitem": {
                if (db.goods(req.get("goodsID")) == null) return msg("货号不存在:" + req.get("goodsID"));
                Line l = newLine(s, req.get("goodsID"), false);
                return ok("sheetItem", itemJson(s, l), "sheet", sheetJson(s));
            }
            case "ecsheet/querysheetitem": {
                Line l = line(s, req.num("id", 0));
                if (l == null) return msg("单据行不存在");
                return ok("sheetItem", itemJson(s, l));
            }
            case "ecsheet/updateitems":
                return updateItems(s, req);
            case "ecsheet/submit": {
                if (s.cust.isEmpty()) return msg("请选择客户");
                if (s.lines.isEmpty()) return msg("单据没有货品");
                for (Line l : s.lines)
                    for (Map.Entry<String, TreeMap<Integer, BigDecimal>> e : l.qty.entrySet())
                        for (Map.Entry<Integer, BigDecimal> q : e.getValue().entrySet()) {
                            Store.Mv m = db.mv("EC", s.passDate, s.id);
                            m.cust = s.cust; m.toStore = s.cStore; m.goods = l.goods; m.color = e.getKey(); m.cs = q.getKey();
                            m.qty = q.getValue().multiply(BigDecimal.valueOf(l.redBlue * s.redBlue)); m.price = l.salPrice;
                            m.amount = m.qty.multiply(l.salPrice).setScale(2, RoundingMode.HALF_UP); m.emp = s.passBy; m.type = s.type;
                        }
                s.state = "1";
                return ok("sheet", sheetJson(s));
            }
        }
        return msg("未知的请求:" + p);
    }
}
