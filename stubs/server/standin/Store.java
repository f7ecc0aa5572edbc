// Stand-in for the back office's database: the records of standin-data.txt, the stock, the movements that the
// reports sum, and the sheets kept in memory. Plain test double, no business rule beyond what the client shows.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Store {
    static final String DATA_FILE = "standin-data.txt";

    /** kind -> rows of that kind in file order; row[0] is the id except for db, user, stock, history kinds. */
    final Map<String, List<String[]>> tables = new LinkedHashMap<>();
    /** "store|goods|colour|size number" -> quantity. */
    final Map<String, BigDecimal> stock = new TreeMap<>();
    /** What the reports sum: history of the data file plus every submitted sheet. */
    final List<Mv> moves = new ArrayList<>();
    final Map<String, Sheets.Sheet> sheets = new LinkedHashMap<>();
    int seq;
    /** The operator whose request is being served (set by StandInServer): recorded on the movements it writes. */
    String user;

    /** One movement of goods or money. qty and amount carry their sign (red sheets negative). */
    static final class Mv {
        String kind, date, sheetID, cust, supp, store, toStore, goods, color, emp, depart, acc, feeItem, remark, type, user;
        int cs;
        boolean onWay;
        BigDecimal qty = BigDecimal.ZERO, price = BigDecimal.ZERO, amount = BigDecimal.ZERO;
    }

    static Store load() throws Exception {
        Store s = new Store();
        List<String> lines;
        InputStream in = Store.class.getResourceAsStream(DATA_FILE);
        if (in != null) {
            lines = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            }
        } else {
            File f = new File(System.getProperty("standin.data", "stubs/server/standin/" + DATA_FILE));
            lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        }
        for (String l : lines) {
            if (l.trim().isEmpty() || l.startsWith("#")) continue;
            String[] a = l.split("\\|", -1);
            String[] row = new String[a.length - 1];
            System.arraycopy(a, 1, row, 0, row.length);
            s.tables.computeIfAbsent(a[0], k -> new ArrayList<>()).add(row);
        }
        for (String[] r : s.rows("stock")) s.addStock(r[0], r[1], r[2], Integer.parseInt(r[3]), new BigDecimal(r[4]));
        for (String[] r : s.rows("im")) {
            Mv m = s.mv("IM", r[0], r[1]);
            m.supp = r[2]; m.store = r[3]; m.goods = r[4]; m.color = r[5]; m.cs = Integer.parseInt(r[6]);
            m.qty = new BigDecimal(r[7]); m.price = new BigDecimal(r[8]); m.amount = m.qty.multiply(m.price); m.emp = r[9];
        }
        for (String[] r : s.rows("move")) {
            Mv m = s.mv("MOVE", r[0], r[1]);
            m.store = r[2]; m.toStore = r[3]; m.goods = r[4]; m.color = r[5]; m.cs = Integer.parseInt(r[6]);
            m.qty = new BigDecimal(r[7]); m.price = new BigDecimal(r[8]); m.amount = m.qty.multiply(m.price);
            m.emp = r[9]; m.onWay = "1".equals(r[10]);
        }
        for (String[] r : s.rows("fee")) {
            Mv m = s.mv("FEE", r[0], r[1]);
            m.depart = r[2]; m.acc = r[3]; m.feeItem = r[4]; m.emp = r[5]; m.amount = new BigDecimal(r[6]); m.remark = r[7];
        }
        for (String[] r : s.rows("pay")) {
            Mv m = s.mv("PAY", r[0], r[1]);
            m.supp = r[2]; m.acc = r[3]; m.emp = r[4]; m.amount = new BigDecimal(r[5]); m.remark = r[6];
        }
        return s;
    }

    Mv mv(String kind, String date, String sheetID) {
        Mv m = new Mv();
        m.kind = kind; m.date = date; m.sheetID = sheetID; m.user = user;
        moves.add(m);
        return m;
    }

    List<String[]> rows(String kind) {
        return tables.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    String[] find(String kind, String id) {
        if (id == null) return null;
        for (String[] r : rows(kind)) if (r[0].equalsIgnoreCase(id)) return r;
        return null;
    }

    /** Name column (1) of the row with that id, "" when none. */
    String name(String kind, String id) {
        String[] r = find(kind, id);
        return r == null ? "" : r[1];
    }

    String[] goods(String id) {
        return find("goods", id);
    }

    String[] colors(String[] g) {
        return g[6].split(",");
    }

    String[] sizes(String[] g) {
        for (String[] r : rows("sizegrp")) if (r[0].equals(g[5])) return r[1].split(",");
        return new String[]{""};
    }

    boolean hasColorSize(String[] g) {
        return "1".equals(g[11]);
    }

    BigDecimal getStock(String store, String goods, String color, int cs) {
        return stock.getOrDefault(store + "|" + goods + "|" + color + "|" + cs, BigDecimal.ZERO);
    }

    void addStock(String store, String goods, String color, int cs, BigDecimal q) {
        stock.merge(store + "|" + goods + "|" + color + "|" + cs, q, BigDecimal::add);
    }

    /** Stock of a goods in one store ("" = all stores). */
    BigDecimal stockOf(String store, String goods) {
        BigDecimal t = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> e : stock.entrySet()) {
            String[] k = e.getKey().split("\\|", -1);
            if (k[1].equals(goods) && (store == null || store.isEmpty() || k[0].equals(store))) t = t.add(e.getValue());
        }
        return t;
    }

    /** Customer's arrear: opening arrear + sales - payments and receipts. */
    BigDecimal arrear(String cust) {
        String[] c = find("cust", cust);
        BigDecimal t = c == null ? BigDecimal.ZERO : new BigDecimal(c[6]);
        for (Mv m : moves) {
            if (!cust.equals(m.cust)) continue;
            if ("EX".equals(m.kind)) t = t.add(m.amount);
            if ("REC".equals(m.kind) || "EXPAY".equals(m.kind)) t = t.subtract(m.amount);
        }
        return t;
    }

    /** Prepaid money held for a customer (receipts marked prepay, less prepay used). */
    BigDecimal prepay(String cust) {
        BigDecimal t = BigDecimal.ZERO;
        for (Mv m : moves) {
            if (!cust.equals(m.cust)) continue;
            if ("PREPAY".equals(m.kind)) t = t.add(m.amount);
        }
        return t;
    }

    /** Goods class of a goods id ("" when unknown). */
    String goodsClass(String goods) {
        String[] g = goods(goods);
        return g == null ? "" : g[3];
    }

    String goodsClassEx(String goods) {
        String[] g = goods(goods);
        return g == null ? "" : g[4];
    }

    String nextId(String prefix) {
        return String.format("%s%06d", prefix, ++seq);
    }
}
