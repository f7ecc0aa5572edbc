// Stand-in for the back office's reports (*Rpt.ashx): each sums the stored movements and stock for the filters sent
// and answers a Response (code, msg, dtV2). Summary rows per group, colour/size rows (hzOrMx=1), record rows
// (queryState=1) and a sum row. A report the operator may not read, or a reversed date range, is refused (code != 0).
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import static standin.StandInServer.Reply;
import static standin.StandInServer.Req;
import static standin.StandInServer.grid;
import static standin.StandInServer.row;
import static standin.StandInServer.table;

final class Reports {
    private final StandInServer server;
    private final Store db;

    Reports(StandInServer server) {
        this.server = server;
        this.db = server.store;
    }

    /** One grouping: header of the key and how to get id and name of a record's group. */
    private static final class Key {
        final String header;
        final Function<Store.Mv, String> id, name;

        Key(String header, Function<Store.Mv, String> id, Function<Store.Mv, String> name) {
            this.header = header;
            this.id = id;
            this.name = name;
        }
    }

    private Key goods() {
        return new Key("商品", m -> m.goods, m -> db.name("goods", m.goods));
    }

    private Key goodsClass() {
        return new Key("类别", m -> db.goodsClass(m.goods), m -> db.name("goodsclass", db.goodsClass(m.goods)));
    }

    private Key goodsClassEx() {
        return new Key("扩展类别", m -> db.goodsClassEx(m.goods), m -> db.name("goodsclassex", db.goodsClassEx(m.goods)));
    }

    private Key of(String header, String kind, Function<Store.Mv, String> id) {
        return new Key(header, id, m -> db.name(kind, id.apply(m)));
    }

    /** Comma-joined id list ("" = all); class lists match the class and its sub-classes. */
    private static boolean in(String list, String value, boolean prefix) {
        if (list.trim().isEmpty()) return true;
        if (value == null) return false;
        for (String v : list.split(",")) {
            v = v.trim();
            if (v.isEmpty() || (prefix ? value.startsWith(v) : value.equals(v))) return true;
        }
        return false;
    }

    private boolean dateIn(Store.Mv m, String from, String to) {
        return (from.isEmpty() || m.date.compareTo(from) >= 0) && (to.isEmpty() || m.date.compareTo(to) <= 0);
    }

    private Predicate<Store.Mv> goodsFilter(Req req, String goods, String cls, String clsEx) {
        return m -> in(req.get(goods), m.goods, false) && in(req.get(cls), db.goodsClass(m.goods), true)
                && in(req.get(clsEx), db.goodsClassEx(m.goods), true);
    }

    private List<Store.Mv> select(String kinds, Predicate<Store.Mv> p) {
        List<String> k = Arrays.asList(kinds.split(","));
        List<Store.Mv> out = new ArrayList<>();
        for (Store.Mv m : db.moves) if (k.contains(m.kind) && p.test(m)) out.add(m);
        return out;
    }

    /** Current stock as records (amount at cost). */
    private List<Store.Mv> stock() {
        List<Store.Mv> out = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> e : db.stock.entrySet()) {
            if (e.getValue().signum() == 0) continue;
            String[] k = e.getKey().split("\\|", -1);
            Store.Mv m = new Store.Mv();
            m.kind = "STOCK"; m.date = ""; m.sheetID = ""; m.store = k[0]; m.goods = k[1]; m.color = k[2];
            m.cs = Integer.parseInt(k[3]); m.qty = e.getValue();
            m.price = new BigDecimal(db.goods(k[1])[8]); m.amount = m.qty.multiply(m.price);
            out.add(m);
        }
        return out;
    }

    private String sizeName(Store.Mv m) {
        String[] g = db.goods(m.goods);
        if (g == null || m.cs < 1) return "";
        String[] s = db.sizes(g);
        return m.cs <= s.length ? s[m.cs - 1] : "";
    }

    /**
     * The grid: queryState=1 lists the records, hzOrMx=1 splits each group by colour and size, else one row a
     * group. order: -1 default, 0 qty up, 1 qty down, 2 amount up, 3 amount down.
     */
    private Reply build(Req req, List<Store.Mv> recs, Key key, String qtyHeader, String amoHeader, int order) {
        List<Object> rows = new ArrayList<>();
        BigDecimal tq = BigDecimal.ZERO, ta = BigDecimal.ZERO;
        String[] headers;
        boolean detail = req.num("queryState", 0) == 1, split = req.num("hzOrMx", 0) == 1, count = qtyHeader.equals("笔数");
        Function<Store.Mv, BigDecimal> qty = m -> count ? BigDecimal.ONE : m.qty;
        if (detail) {
            headers = new String[]{"Date:日期", "SheetID:单号", "KeyID:" + key.header + "编号", "KeyName:" + key.header,
                    "GoodsID:货号", "Color:颜色", "Size:尺码", "#Qty:" + qtyHeader, "#Price:单价", "#Amo:" + amoHeader};
            recs.sort(Comparator.comparing((Store.Mv m) -> m.date).thenComparing(m -> m.sheetID));
            for (Store.Mv m : recs) {
                rows.add(row(0, m.date, m.sheetID, key.id.apply(m), key.name.apply(m), m.goods, m.color, sizeName(m), qty.apply(m), m.price, m.amount));
                tq = tq.add(qty.apply(m));
                ta = ta.add(m.amount);
            }
            rows.add(row(1, "合计", "", "", "", "", "", "", tq, "", ta));
        } else {
            headers = split ? new String[]{"KeyID:" + key.header + "编号", "KeyName:" + key.header, "Color:颜色", "Size:尺码",
                    "#Qty:" + qtyHeader, "#Amo:" + amoHeader}
                    : new String[]{"KeyID:" + key.header + "编号", "KeyName:" + key.header, "#Qty:" + qtyHeader, "#Amo:" + amoHeader};
            Map<String, Object[]> groups = new LinkedHashMap<>();
            for (Store.Mv m : recs) {
                String id = key.id.apply(m);
                String k = split ? id + "\u0000" + m.color + "\u0000" + m.cs : id;
                Object[] g = groups.computeIfAbsent(k, x -> new Object[]{id, key.name.apply(m), m.color, sizeName(m), BigDecimal.ZERO, BigDecimal.ZERO});
                g[4] = ((BigDecimal) g[4]).add(qty.apply(m));
                g[5] = ((BigDecimal) g[5]).add(m.amount);
            }
            List<Object[]> list = new ArrayList<>(groups.values());
            if (order < 0) list.sort(Comparator.comparing((Object[] g) -> g[0].toString()));
            else {
                Comparator<Object[]> c = Comparator.comparing((Object[] g) -> (BigDecimal) g[order < 2 ? 4 : 5]);
                list.sort(order % 2 == 0 ? c : c.reversed());
            }
            for (Object[] g : list) {
                rows.add(split ? row(0, g[0], g[1], g[2], g[3], g[4], g[5]) : row(0, g[0], g[1], g[4], g[5]));
                tq = tq.add((BigDecimal) g[4]);
                ta = ta.add((BigDecimal) g[5]);
            }
            rows.add(split ? row(1, "合计", "", "", "", tq, ta) : row(1, "合计", "", tq, ta));
        }
        return Reply.json(grid(0, null, table(headers, rows)));
    }

    private static Reply refuse(int code, String msg) {
        return Reply.json(grid(code, msg, null));
    }

    /** order option where 4 is the default (SelRpt, ImRpt, StoreGdsRpt). */
    private static int orderLast(Req req) {
        int o = req.num("order", 4);
        return o >= 0 && o <= 3 ? o : -1;
    }

    /** order option where 0 is the default. */
    private static int orderFirst(Req req) {
        int o = req.num("order", 0);
        return o >= 1 && o <= 4 ? o - 1 : -1;
    }

    private static Key pick(Key[] keys, int type) {
        return keys[type >= 0 && type < keys.length ? type : 0];
    }

    Reply route(Req req, String p) {
        String role;
        switch (p) {
            case "selrpt.ashx": role = "frmRpt_Ex"; break;
            case "imrpt.ashx": role = "frmRpt_Im"; break;
            case "storegdsrpt.ashx": role = "frmRpt_StoreGoodsAmo"; break;
            case "storegdssharerpt.ashx": role = "frmShare_StoreGoodsAmo"; break;
            case "storemoverpt.ashx": role = "frmRpt_StoreMove"; break;
            case "ssfeerpt.ashx": role = "frmRpt_SS_Fee"; break;
            case "accountrpt.ashx": role = "frmOp_Account"; break;
            case "custtotalrpt.ashx": role = "frmRpt_CustTotal"; break;
            case "custstorerpt.ashx": role = "frmRpt_CustStore"; break;
            case "custexrpt.ashx": role = "frmRpt_CustEx"; break;
            case "recrpt.ashx": role = "frmRpt_RecAmo"; break;
            case "payrpt.ashx": role = "frmRpt_PayAmo"; break;
            default: return refuse(404, "未知的报表:" + req.path);
        }
        if (!server.canRead(req.session, role)) return refuse(1, "没有查询此报表的权限");
        String d0 = req.has("date0") ? req.get("date0") : req.get("dtStart");
        String d1 = req.has("date1") ? req.get("date1") : req.get("dtEnd");
        if (!d0.isEmpty() && !d1.isEmpty() && d0.compareTo(d1) > 0) return refuse(2, "开始日期不能晚于结束日期");
        int type = req.num("type", 0);
        Key store = of("仓库", "store", m -> m.store), cust = of("客户", "cust", m -> m.cust), emp = of("职员", "emp", m -> m.emp),
                acc = of("账户", "acc", m -> m.acc), supp = of("供应商", "supp", m -> m.supp);
        switch (p) {
            case "selrpt.ashx": {
                Predicate<Store.Mv> f = goodsFilter(req, "gdsLst", "gdsClassLst", "gdsClassExLst");
                List<Store.Mv> recs = select("EX", m -> dateIn(m, d0, d1) && in(req.get("storeLst"), m.store, false)
                        && in(req.get("custID"), m.cust, false) && f.test(m));
                Key[] keys = {goods(), store, cust, goodsClass(), emp, goodsClassEx(),
                        new Key("售价", m -> StandInServer.plain(m.price), m -> ""),
                        new Key("出库类型", m -> m.type, m -> { for (String[] r : db.rows("sheettype")) if (r[0].equals(m.type) && r[2].equals("EX")) return r[1]; return ""; }),
                        new Key("日期", m -> m.date, m -> "")};
                return build(req, recs, pick(keys, type), "数量", "金额", orderLast(req));
            }
            case "imrpt.ashx": {
                Predicate<Store.Mv> f = goodsFilter(req, "gdsLst", "gdsClassLst", "gdsClassExLst");
                List<Store.Mv> recs = select("IM", m -> dateIn(m, d0, d1) && in(req.get("storeLst"), m.store, false)
                        && in(req.get("suppID"), m.supp, false) && f.test(m));
                return build(req, recs, pick(new Key[]{goods(), goodsClass(), supp}, type), "数量", "金额", orderLast(req));
            }
            case "storegdsrpt.ashx": {
                Predicate<Store.Mv> f = goodsFilter(req, "gdsLst", "gdsClassLst", "gdsClassExLst");
                List<Store.Mv> recs = new ArrayList<>();
                for (Store.Mv m : stock()) if (in(req.get("storeLst"), m.store, false) && f.test(m)) recs.add(m);
                Key storeGoods = new Key("仓库商品", m -> m.store + "/" + m.goods, m -> db.name("store", m.store) + "/" + db.name("goods", m.goods));
                return build(req, recs, pick(new Key[]{goods(), storeGoods, goodsClass(), goodsClassEx(), store}, type), "库存", "成本金额", orderLast(req));
            }
            case "storegdssharerpt.ashx": {
                Predicate<Store.Mv> f = goodsFilter(req, "goodsID", "gdsClass", "gdsClassExt");
                List<Store.Mv> recs = new ArrayList<>();
                for (Store.Mv m : stock()) if (in(req.get("storeID"), m.store, false) && f.test(m)) recs.add(m);
                return build(req, recs, pick(new Key[]{goods(), store, goodsClass()}, type), "库存", "成本金额", -1);
            }
            case "storemoverpt.ashx": {
                int wf = req.num("isWayFrom", 0), wt = req.num("isWayTo", 0);
                List<Store.Mv> recs = select("MOVE", m -> dateIn(m, d0, d1) && in(req.get("fromStoreID"), m.store, false)
                        && in(req.get("toStoreID"), m.toStore, false) && in(req.get("fromRegion"), region(m.store), true)
                        && in(req.get("toRegion"), region(m.toStore), true) && in(req.get("goodsID"), m.goods, false)
                        && in(req.get("gdsClassID"), db.goodsClass(m.goods), true)
                        && way(wf, m) && way(wt, m));
                Key route = new Key("调拨", m -> m.store + ">" + m.toStore, m -> db.name("store", m.store) + ">" + db.name("store", m.toStore));
                Key price = new Key("调拨价", m -> StandInServer.plain(m.price), m -> "");
                return build(req, recs, pick(new Key[]{goods(), goodsClass(), emp, route, price}, type), "数量", "金额", orderFirst(req));
            }
            case "ssfeerpt.ashx": {
                List<Store.Mv> recs = select("FEE", m -> dateIn(m, d0, d1) && in(req.get("departID"), m.depart, false)
                        && in(req.get("accID"), m.acc, false) && in(req.get("feeType"), feeType(m), false)
                        && in(req.get("feeItem"), m.feeItem, false) && in(req.get("empID"), m.emp, false)
                        && (req.get("remarkAmo").isEmpty() || (m.remark != null && m.remark.contains(req.get("remarkAmo")))));
                Key[] keys = {of("部门", "depart", m -> m.depart), acc, of("费用类别", "feetype", this::feeType),
                        of("费用项目", "feeitem", m -> m.feeItem), emp, new Key("单据", m -> m.sheetID, m -> m.date)};
                int order = req.num("order", 0);
                return build(req, recs, pick(keys, type - 1), "笔数", "金额", order == 1 || order == 2 ? order + 1 : -1);
            }
            case "accountrpt.ashx":
                return accounts(req, d0, d1);
            case "custtotalrpt.ashx": {
                Predicate<Store.Mv> f = goodsFilter(req, "goodsID", "gdsClass", "gdsClassExt");
                List<Store.Mv> recs = select("EX", m -> dateIn(m, d0, d1) && in(req.get("custID"), m.cust, false) && f.test(m));
                return build(req, recs, pick(new Key[]{goods(), goodsClass()}, type), "数量", "金额", -1);
            }
            case "custstorerpt.ashx":
            case "custexrpt.ashx": {
                Predicate<Store.Mv> f = goodsFilter(req, "goodsID", "gdsClass", "gdsClassExt");
                String from = p.equals("custstorerpt.ashx") ? "" : d0;
                List<Store.Mv> recs = select("EC", m -> dateIn(m, from, d1) && in(req.get("custID"), m.cust, false) && f.test(m));
                return build(req, recs, pick(new Key[]{goods(), goodsClass(), cust}, type), "数量", "金额", -1);
            }
            case "recrpt.ashx": {
                List<Store.Mv> recs = select("REC,EXPAY,PREPAYACC", m -> dateIn(m, d0, d1) && !m.acc.isEmpty()
                        && in(req.get("custID"), m.cust, false) && in(req.get("empID"), m.emp, false)
                        && in(req.get("payType"), m.acc, false) && in(req.get("regionLst"), custField(m.cust, 2), true)
                        && in(req.get("custClassLst"), custField(m.cust, 3), true));
                Key oper = new Key("操作员", m -> m.user, m -> { for (String[] u : db.rows("user")) if (u[1].equals(m.user)) return u[2]; return ""; });
                return build(req, recs, pick(new Key[]{cust, emp, acc, oper}, type), "笔数", "收款金额", -1);
            }
            case "payrpt.ashx": {
                List<Store.Mv> recs = select("PAY", m -> dateIn(m, d0, d1) && in(req.get("suppID"), m.supp, false)
                        && in(req.get("empID"), m.emp, false) && in(req.get("payType"), m.acc, false)
                        && in(req.get("suppClassLst"), suppField(m.supp, 2), true) && in(req.get("regionLst"), suppField(m.supp, 3), true));
                return build(req, recs, pick(new Key[]{supp, emp, acc}, type), "笔数", "付款金额", -1);
            }
        }
        return refuse(404, "未知的报表:" + req.path);
    }

    private boolean way(int opt, Store.Mv m) {
        return opt == 0 || (opt == 1) == m.onWay;
    }

    private String region(String store) {
        String[] s = db.find("store", store);
        return s == null ? "" : s[2];
    }

    private String feeType(Store.Mv m) {
        String[] f = db.find("feeitem", m.feeItem);
        return f == null ? "" : f[2];
    }

    private String custField(String cust, int i) {
        String[] c = db.find("cust", cust);
        return c == null || c[i] == null ? "" : c[i];
    }

    private String suppField(String supp, int i) {
        String[] s = db.find("supp", supp);
        return s == null ? "" : s[i];
    }

    /** Money in and out of each account: receipts and payments on sales in, supplier payments and fees out. */
    private Reply accounts(Req req, String d0, String d1) {
        List<Store.Mv> flows = select("EXPAY,REC,PREPAYACC,PAY,FEE", m -> m.acc != null && !m.acc.isEmpty() && in(req.get("accID"), m.acc, false));
        List<Object> rows = new ArrayList<>();
        BigDecimal ti = BigDecimal.ZERO, to = BigDecimal.ZERO;
        if (req.num("type", 0) == 1) {
            for (Store.Mv m : flows) {
                if (!dateIn(m, d0, d1)) continue;
                boolean out = m.kind.equals("PAY") || m.kind.equals("FEE");
                rows.add(row(0, m.date, m.sheetID, db.name("acc", m.acc), m.remark, out ? "" : m.amount, out ? m.amount : ""));
                if (out) to = to.add(m.amount); else ti = ti.add(m.amount);
            }
            rows.add(row(1, "合计", "", "", "", ti, to));
            return Reply.json(grid(0, null, table(new String[]{"Date:日期", "SheetID:单号", "AccName:账户", "Remark:摘要",
                    "#In:收入", "#Out:支出"}, rows)));
        }
        BigDecimal tb = BigDecimal.ZERO, te = BigDecimal.ZERO;
        for (String[] a : db.rows("acc")) {
            if (!in(req.get("accID"), a[0], false)) continue;
            BigDecimal begin = new BigDecimal(a[3]), inAmo = BigDecimal.ZERO, outAmo = BigDecimal.ZERO;
            for (Store.Mv m : flows) {
                if (!m.acc.equals(a[0]) || (!d1.isEmpty() && m.date.compareTo(d1) > 0)) continue;
                BigDecimal v = m.kind.equals("PAY") || m.kind.equals("FEE") ? m.amount.negate() : m.amount;
                if (!d0.isEmpty() && m.date.compareTo(d0) < 0) begin = begin.add(v);
                else if (v.signum() >= 0) inAmo = inAmo.add(v);
                else outAmo = outAmo.subtract(v);
            }
            BigDecimal end = begin.add(inAmo).subtract(outAmo);
            rows.add(row(0, a[0], a[1], begin, inAmo, outAmo, end));
            tb = tb.add(begin); ti = ti.add(inAmo); to = to.add(outAmo); te = te.add(end);
        }
        rows.add(row(1, "合计", "", tb, ti, to, te));
        return Reply.json(grid(0, null, table(new String[]{"AccID:账户编号", "AccName:账户", "#Begin:期初", "#In:收入",
                "#Out:支出", "#End:期末"}, rows)));
    }
}
