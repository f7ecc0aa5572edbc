// Stand-in for the back office's look-ups: Find/* finders (DataTables), goods images (small solid-colour PNGs made
// here), the report filter lists Get*List.ashx and the customer archive Basic/Arc_Customer/*.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static standin.StandInServer.Reply;
import static standin.StandInServer.Req;
import static standin.StandInServer.cells;
import static standin.StandInServer.dataTable;
import static standin.StandInServer.grid;
import static standin.StandInServer.list;
import static standin.StandInServer.obj;
import static standin.StandInServer.table;

final class Finders {
    private final Store db;

    Finders(StandInServer server) {
        this.db = server.store;
        List<String[]> cust = db.rows("cust");
        for (int i = 0; i < cust.size(); i++) {
            String[] r = Arrays.copyOf(cust.get(i), 17);
            String[] def = {"1", "0", "1", "0", "false", new BigDecimal(r[5]).signum() > 0 ? "true" : "false", "false", "00000000N", "", ""};
            System.arraycopy(def, 0, r, 7, def.length);
            cust.set(i, r);
        }
    }

    private static boolean matches(String keyword, String... fields) {
        if (keyword.isEmpty()) return true;
        String k = keyword.toLowerCase();
        for (String f : fields) if (f.toLowerCase().contains(k)) return true;
        return false;
    }

    private static Reply dt(String[] columns, List<Object[]> rows) {
        return Reply.json(obj("msg", "", "dt", dataTable(columns, rows)));
    }

    /** Rows of a code tree one level under parent: code = parent + step characters. */
    private List<Object[]> tree(String kind, String parent, int step, String title) {
        List<Object[]> rows = new ArrayList<>();
        for (String[] r : db.rows(kind)) {
            if (title != null && !r[2].equalsIgnoreCase(title)) continue;
            if (r[0].length() != parent.length() + step || !r[0].startsWith(parent)) continue;
            int child = 0;
            for (String[] c : db.rows(kind))
                if (c[0].length() > r[0].length() && c[0].startsWith(r[0]) && (title == null || c[2].equalsIgnoreCase(title))) child = 1;
            rows.add(new Object[]{r[0], r[1], child});
        }
        return rows;
    }

    private List<Object[]> byKeyword(String kind, String keyword, int... cols) {
        List<Object[]> rows = new ArrayList<>();
        for (String[] r : db.rows(kind)) {
            if (!matches(keyword, r[0], r[1])) continue;
            Object[] o = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) o[i] = r[cols[i]];
            rows.add(o);
        }
        return rows;
    }

    Reply route(Req req, String p) throws Exception {
        String kw = req.get("keyword").trim();
        switch (p) {
            case "find/cust":
                return dt(new String[]{"CustID", "CustName"}, byKeyword("cust", kw, 0, 1));
            case "find/store":
                if ("EC".equalsIgnoreCase(req.get("sheetTitle")) && !req.get("custID").isEmpty()) {
                    List<Object[]> rows = new ArrayList<>();
                    for (String[] r : db.rows("custstore"))
                        if (r[0].equals(req.get("custID")) && matches(kw, r[1], r[2])) rows.add(new Object[]{r[1], r[2]});
                    return dt(new String[]{"StoreID", "StoreName"}, rows);
                }
                return dt(new String[]{"StoreID", "StoreName"}, byKeyword("store", kw, 0, 1));
            case "find/employee":
                return dt(new String[]{"EmpID", "EmpName"}, byKeyword("emp", kw, 0, 1));
            case "find/account":
                return dt(new String[]{"AccID", "AccName", "AccTypeID"}, byKeyword("acc", kw, 0, 1, 2));
            case "find/sheettype":
                return dt(new String[]{"ClassID", "TransName", "hasChild"}, tree("sheettype", req.get("parent"), 2,
                        req.get("sheetTitle").isEmpty() ? "EX" : req.get("sheetTitle")));
            case "find/custclass":
                return dt(new String[]{"ClassID", "ClassName", "hasChild"}, tree("custclass", req.get("parent"), 4, null));
            case "find/region":
                return dt(new String[]{"RegionID", "RegionName", "hasChild"}, tree("region", req.get("parent"), 4, null));
            case "find/supp":
                return dt(new String[]{"SuppID", "SuppName"}, byKeyword("supp", kw, 0, 1));
            case "find/depart":
                return dt(new String[]{"DepartID", "DepartName"}, byKeyword("depart", kw, 0, 1));
            case "find/feetype":
                return dt(new String[]{"FeeTypeID", "FeeTypeName"}, byKeyword("feetype", kw, 0, 1));
            case "find/feeitem": {
                List<Object[]> rows = new ArrayList<>();
                for (String[] r : db.rows("feeitem"))
                    if (matches(kw, r[0], r[1])) rows.add(new Object[]{r[0], r[1], db.name("feetype", r[2])});
                return dt(new String[]{"FeeItemID", "FeeItemName", "FeeTypeName"}, rows);
            }
            case "find/goods": {
                Sheets.Sheet s = db.sheets.get(req.get("sheetID"));
                String store = s == null ? "" : s.store;
                List<Object[]> rows = new ArrayList<>();
                for (String[] g : db.rows("goods"))
                    if (matches(kw, g[0], g[1]))
                        rows.add(new Object[]{g[0], g[1], g[10].isEmpty() ? 0 : 1, StandInServer.plain(db.stockOf(store, g[0]))});
                return dt(new String[]{"GoodsID", "GoodsName", "HasImage", "StoreQua"}, rows);
            }
            case "find/goodsimage":
                return dt(new String[]{"GoodsID", "Color"}, images(List.of(req.get("goodsID"))));
            case "find/goodsimage/findbysheet": {
                Sheets.Sheet s = db.sheets.get(req.get("sheetID"));
                if (s == null) return Reply.json(obj("msg", "单据不存在:" + req.get("sheetID")));
                List<String> goods = new ArrayList<>();
                for (Sheets.Line l : s.lines) if (!goods.contains(l.goods)) goods.add(l.goods);
                return dt(new String[]{"GoodsID", "Color"}, images(goods));
            }
            case "getgdslist.ashx": {
                List<Object> rows = list(list("货号", "名称"));
                for (String[] g : db.rows("goods"))
                    if (matches(kw, g[0], g[1]) && (!req.get("propCode").equals("1") || db.hasColorSize(g))) rows.add(list(g[0], g[1]));
                return Reply.json(obj("dt", rows, "aln", list(0, 0), "withSum", 0));
            }
            case "getgdsclasslist.ashx":
            case "getgdsclassexlist.ashx": {
                boolean ex = p.equals("getgdsclassexlist.ashx");
                List<Object> rows = list(list("编号", "名称", "下级"));
                for (Object[] r : tree(ex ? "goodsclassex" : "goodsclass", req.get("rootID"), ex ? 1 : 2, null))
                    rows.add(list(r[0], r[1], r[2].toString()));
                return Reply.json(obj("dt", rows, "aln", list(0, 0, 2), "withSum", 0));
            }
            case "getcustclasslist.ashx":
            case "getsuppclasslist.ashx": {
                List<Object> rows = new ArrayList<>();
                for (Object[] r : tree(p.startsWith("getcust") ? "custclass" : "suppclass", req.get("rootID"), 4, null))
                    rows.add(cells(r[0], r[1], r[2]));
                return Reply.json(grid(0, null, table(new String[]{"ClassID", "ClassName", "hasChild"}, rows)));
            }
            case "getemplist.ashx":
            case "getaccountlist.ashx": {
                List<Object> rows = new ArrayList<>();
                for (Object[] r : byKeyword(p.startsWith("getemp") ? "emp" : "acc", kw, 0, 1)) rows.add(cells(r[0], r[1]));
                return Reply.json(grid(0, null, table(new String[]{"ID", "Name"}, rows)));
            }
            case "basic/arc_customer/query": {
                String[] c = db.find("cust", req.get("custID"));
                if (c == null) return Reply.json(obj("msg", "客户不存在:" + req.get("custID")));
                return Reply.json(obj("msg", "", "custInfo", custJson(c)));
            }
            case "basic/arc_customer/create":
            case "basic/arc_customer/update": {
                boolean create = p.endsWith("create");
                String id = req.get("custID").trim();
                String[] c = db.find("cust", id);
                if (id.isEmpty()) return Reply.json(obj("msg", "客户编号不能为空"));
                if (req.get("custName").trim().isEmpty()) return Reply.json(obj("msg", "客户名称不能为空"));
                if (create && c != null) return Reply.json(obj("msg", "客户编号已存在:" + id));
                if (!create && c == null) return Reply.json(obj("msg", "客户不存在:" + id));
                if (create) {
                    c = new String[17];
                    c[6] = "0";
                    db.rows("cust").add(c);
                }
                c[0] = id; c[1] = req.get("custName"); c[2] = req.get("regionID"); c[3] = req.get("classID");
                c[4] = req.get("tel"); c[5] = StandInServer.plain(req.dec("credit")); c[7] = StandInServer.plain(req.dec("bonusTimes"));
                c[8] = Integer.toString(req.num("priceID", 0)); c[9] = StandInServer.plain(req.dec("discount"));
                c[10] = Integer.toString(req.num("discountID", 0)); c[11] = Boolean.toString(Boolean.parseBoolean(req.get("isBeg")));
                c[12] = Boolean.toString(Boolean.parseBoolean(req.get("isCredit")));
                c[13] = Boolean.toString(Boolean.parseBoolean(req.get("isLimit")));
                c[14] = req.get("birthday").isEmpty() ? "00000000N" : req.get("birthday"); c[15] = req.get("sex"); c[16] = req.get("remark");
                return Reply.json(obj("msg", "", "custInfo", custJson(c)));
            }
            case "basic/arc_customer/delete": {
                String[] c = db.find("cust", req.get("custID"));
                if (c == null) return Reply.json(obj("msg", "客户不存在:" + req.get("custID")));
                for (Sheets.Sheet s : db.sheets.values())
                    if (c[0].equals(s.cust)) return Reply.json(obj("msg", "客户已有单据，不能删除"));
                for (Store.Mv m : db.moves)
                    if (c[0].equals(m.cust)) return Reply.json(obj("msg", "客户已有业务往来，不能删除"));
                db.rows("cust").remove(c);
                return Reply.json(obj("msg", ""));
            }
        }
        Reply r = Reply.json(obj("msg", "未知的请求:" + req.path));
        r.status = 404;
        return r;
    }

    private Map<String, Object> custJson(String[] c) {
        return obj("custID", c[0], "custName", c[1], "regionID", c[2], "regionName", db.name("region", c[2]), "classID", c[3],
                "className", db.name("custclass", c[3]), "isBeg", Boolean.parseBoolean(c[11]), "priceID", Integer.parseInt(c[8]),
                "discountID", Integer.parseInt(c[10]), "discount", new BigDecimal(c[9]), "bonusTimes", new BigDecimal(c[7]),
                "credit", new BigDecimal(c[5]), "isCredit", Boolean.parseBoolean(c[12]), "isLimit", Boolean.parseBoolean(c[13]),
                "birthday", c[14], "sex", c[15], "tel", c[4], "remark", c[16]);
    }

    private List<Object[]> images(List<String> goods) {
        List<Object[]> rows = new ArrayList<>();
        for (String id : goods) {
            String[] g = db.goods(id);
            if (g == null || g[10].isEmpty()) continue;
            for (String c : g[10].split(",")) rows.add(new Object[]{g[0], c});
        }
        return rows;
    }

    /** find/GoodsImage/Get: a 64x64 PNG of one solid colour made from goods id and colour, for the session's own account set. */
    Reply image(Req req) throws Exception {
        String[] g = db.goods(req.get("goodsID"));
        Reply r = new Reply();
        if (g == null || !req.session.loggedIn || !req.get("db").equals(req.session.db) || g[10].isEmpty() || (!req.get("color").isEmpty() && !Arrays.asList(g[10].split(",")).contains(req.get("color")))) {
            r.status = 404;
            r.body = new byte[0];
            r.type = "text/plain; charset=utf-8";
            return r;
        }
        String color = req.get("color").isEmpty() ? g[10].split(",")[0] : req.get("color");
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((g[0] + color).hashCode() & 0xffff) / 65536f, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        r.body = bo.toByteArray();
        r.type = "image/png";
        return r;
    }
}
