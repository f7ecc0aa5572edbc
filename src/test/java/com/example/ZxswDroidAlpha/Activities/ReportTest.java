package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static com.example.ZxswDroidAlpha.SplashTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;
import com.example.ZxswDroidAlpha.Controls.Base.LviScrollRptRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J26: each report form from its tile, filters picked through its finders, and the grid it shows. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends StandInTest {
    RptActivity rpt;

    /** Opens the report tile titled title from the menu, behind login. */
    BaseRptFragment open(int title) throws Exception {
        loginBehindCheck();
        MenuActivity menu = MenuTest.menu();
        rpt = Robolectric.buildActivity(RptActivity.class, MenuTest.clickTile(menu, title)).setup().get();
        return (BaseRptFragment) rpt.currentFragment;
    }

    View view(int id) {
        waitFor(() -> rpt.currentFragment.getView() != null && rpt.currentFragment.getView().findViewById(id) != null);
        return rpt.currentFragment.getView().findViewById(id);
    }

    void date(int button, int y, int m, int d) {
        AlertDialog dlg = dialogAfter(() -> view(button).performClick());
        ((DatePicker) shadowOf(dlg).getView()).updateDate(y, m - 1, d);
        click(dlg, AlertDialog.BUTTON_POSITIVE);
        assertEquals(String.format("%d-%02d-%02d", y, m, d), ((Button) view(button)).getText().toString());
    }

    /** Opens the finder of button and runs its search (roots in a tree). */
    SearchFragment finder(int button) {
        Object form = rpt.currentFragment;
        view(button).performClick();
        waitFor(() -> rpt.currentFragment instanceof SearchFragment && rpt.currentFragment.getView() != null);
        SearchFragment f = (SearchFragment) rpt.currentFragment;
        f.queryButton.performClick();
        waitFor(() -> f.listView.getAdapter().getCount() > 0);
        assertFalse(form == f);
        return f;
    }

    static int row(SearchFragment f, String value) {
        for (int i = 0; i < f.listView.getAdapter().getCount(); i++)
            if (value.equals(((SearchFragment.ResultItem) f.listView.getAdapter().getItem(i)).value)) return i;
        throw new AssertionError("no row " + value);
    }

    static void tap(SearchFragment f, String... values) {
        for (String v : values) f.listView.performItemClick(null, row(f, v), row(f, v));
    }

    static List<String> checked(SearchFragment f) {
        return Arrays.asList(f.buildSelection().getStringArray("selectedValues"));
    }

    /** Confirms the finder's choice and returns to the form. */
    void ok(SearchFragment f) {
        f.okButton.performClick();
        waitFor(() -> rpt.currentFragment instanceof BaseRptFragment && !(rpt.currentFragment instanceof RptListFragment));
    }

    void pick(int button, String... values) {
        SearchFragment f = finder(button);
        tap(f, values);
        ok(f);
    }

    /** Runs the query and returns the grid as shown: the header, then each row's cells joined by '|'. */
    List<String> run() {
        view(R.id.btn_query).performClick();
        waitFor(() -> rpt.currentFragment instanceof RptListFragment && rpt.currentFragment.getView() != null);
        RptListFragment t = (RptListFragment) rpt.currentFragment;
        List<String> out = new ArrayList<String>();
        out.add(text(t.headerRow));
        for (int i = 0; i < t.listView.getAdapter().getCount(); i++)
            out.add(text((LviScrollRptRow) t.listView.getAdapter().getView(i, null, t.listView)));
        return out;
    }

    static String text(LviScrollRptRow row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.colContainer.getChildCount(); i++)
            sb.append(i > 0 ? "|" : "").append(((TextView) row.colContainer.getChildAt(i)).getText());
        return sb.toString();
    }

    /** Back from the grid shows the form again. */
    void back(BaseRptFragment form) {
        rpt.onBackPressed();
        waitFor(() -> rpt.currentFragment == form && form.getView().isShown());
    }

    String call(String path, String... kv) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return EntityUtils.toString(HttpHelper.execute(HttpHelper.postRequest(path, p)).getEntity(), "UTF-8");
    }

    /** Submits a one-line EX or EC sheet on the stand-in (the sheet screens' own tests cover how). */
    void sheet(String kind, String cust, String goods, String color, int qty) throws Exception {
        String id = new JSONObject(call(kind + "Sheet/CreateNewSheet")).getJSONObject("sheet").getString("sheetID");
        call(kind + "Sheet/Update", "sheetID", id, "custID", cust, "storeID", "S01");
        call(kind + "Sheet/CreateNewSheetItem", "sheetID", id, "goodsID", goods);
        call(kind + "Sheet/UpdateItems", "sheetID", id, "id", "1",
                "items", "[{\"colorOrSize\":\"" + color + "\",\"cs\":[{\"cs\":1,\"qua\":" + qty + "}]}]");
        assertEquals(kind.equals("Ex") ? "2" : "1",
                new JSONObject(call(kind + "Sheet/Submit", "sheetID", id)).getJSONObject("sheet").getString("sheetState"));
    }

    static final String HEAD_GOODS = "商品编号|商品|数量|金额";

    @Test
    public void salesWithCustomerAndRefusal() throws Exception {
        BaseRptFragment form = open(R.string.menu_rpt_ex);
        sheet("Ex", "C001", "G001", "白", 2);
        sheet("Ex", "C002", "G002", "黑", 1);
        SearchFragment f = finder(R.id.btn_cust);
        tap(f, "C002", "C001");
        assertEquals(Arrays.asList("C001"), checked(f));
        ok(f);
        assertEquals("华联商行", ((Button) view(R.id.btn_cust)).getText().toString());
        assertEquals(Arrays.asList(HEAD_GOODS, "G001|纯棉衬衫|2|240", "合计||2|240"), run());
        back(form);

        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, 1);
        date(R.id.btn_dtstart, c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DATE));
        AlertDialog d = dialogAfter(() -> view(R.id.btn_query).performClick());
        assertEquals("查询错误:开始日期不能晚于结束日期(2)", message(d));
        assertSame(form, rpt.currentFragment);
    }

    @Test
    public void purchasesBySupplier() throws Exception {
        open(R.string.menu_btn_21);
        date(R.id.btn_dtstart, 2026, 12, 1);
        pick(R.id.btn_supp, "P001");
        assertEquals(Arrays.asList(HEAD_GOODS, "G001|纯棉衬衫|30|1800", "G002|休闲长裤|10|700", "合计||40|2500"), run());
    }

    /** Multiple choice: select all, invert, then one tap. */
    @Test
    public void stockOfPickedStore() throws Exception {
        open(R.string.menu_rpt_storegoods);
        SearchFragment f = finder(R.id.btn_store);
        shadowOf(rpt).clickMenuItem(R.id.select_all);
        assertEquals(Arrays.asList("S01", "S02", "S03"), checked(f));
        shadowOf(rpt).clickMenuItem(R.id.select_inv);
        assertEquals(Arrays.asList(), checked(f));
        tap(f, "S02");
        ok(f);
        assertEquals("已选择1项", ((Button) view(R.id.btn_store)).getText().toString());
        assertEquals(Arrays.asList("商品编号|商品|库存|成本金额", "G001|纯棉衬衫|4|240", "G002|休闲长裤|3|210", "合计||7|450"), run());
    }

    /** Tree choice: expanding a class loads its children below it. */
    @Test
    public void sharedStockOfPickedClass() throws Exception {
        open(R.string.menu_rpt_storegoods_share);
        SearchFragment f = finder(R.id.btn_gdsclass);
        assertEquals(2, f.listView.getAdapter().getCount());
        ((com.example.ZxswDroidAlpha.Controls.ReportFindTreeItemView) f.listView.getAdapter().getView(row(f, "01"), null, f.listView))
                .expandButton.performClick();
        waitFor(() -> f.listView.getAdapter().getCount() == 4);
        assertEquals(2, row(f, "02") - row(f, "01") - 1);
        tap(f, "0102", "01", "01");
        assertEquals(Arrays.asList("0102"), checked(f));
        ok(f);
        assertEquals(Arrays.asList("商品编号|商品|库存|成本金额", "G002|休闲长裤|17|1190", "合计||17|1190"), run());
    }

    @Test
    public void stockMovesOfPickedGoods() throws Exception {
        open(R.string.menu_rpt_sm);
        date(R.id.btn_dtstart, 2026, 12, 1);
        pick(R.id.btn_goods, "G001");
        assertEquals(Arrays.asList(HEAD_GOODS, "G001|纯棉衬衫|4|240", "合计||4|240"), run());
    }

    @Test
    public void feesOfPickedType() throws Exception {
        open(R.string.menu_ss_fee);
        date(R.id.btn_dtstart, 2026, 12, 1);
        pick(R.id.btn_feetype, "F1");
        assertEquals(Arrays.asList("部门编号|部门|笔数|金额", "D1|销售部|1|35", "合计||1|35"), run());
    }

    @Test
    public void accountOfPickedAccount() throws Exception {
        open(R.string.menu_account);
        date(R.id.btn_dtstart, 2026, 12, 1);
        pick(R.id.btn_account, "02");
        assertEquals(Arrays.asList("账户编号|账户|期初|收入|支出|期末", "02|银行卡|5000|0|2120|2880", "合计||5000|0|2120|2880"), run());
    }

    @Test
    public void customerTotals() throws Exception {
        open(R.string.menu_rpt_custtotal);
        sheet("Ex", "C001", "G001", "白", 2);
        sheet("Ex", "C002", "G002", "黑", 1);
        pick(R.id.btn_cust, "C001");
        assertEquals(Arrays.asList(HEAD_GOODS, "G001|纯棉衬衫|2|240", "合计||2|240"), run());
    }

    @Test
    public void customerStock() throws Exception {
        open(R.string.menu_rpt_custstore);
        sheet("Ec", "C002", "G002", "黑", 3);
        sheet("Ec", "C001", "G001", "白", 1);
        pick(R.id.btn_cust, "C002");
        assertEquals(Arrays.asList(HEAD_GOODS, "G002|休闲长裤|3|450", "合计||3|450"), run());
    }

    @Test
    public void customerSalesOfPickedGoods() throws Exception {
        BaseRptFragment form = open(R.string.menu_rpt_custex);
        sheet("Ec", "C002", "G002", "黑", 3);
        sheet("Ec", "C001", "G001", "白", 1);
        SearchFragment f = finder(R.id.btn_goods);
        assertEquals(3, f.listView.getAdapter().getCount());
        tap(f, "G002");
        ok(f);
        assertEquals(Arrays.asList(HEAD_GOODS, "G002|休闲长裤|3|450", "合计||3|450"), run());
        back(form);
    }
}
