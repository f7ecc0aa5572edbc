/*
 * Drives each report screen in Robolectric, from its menu tile to the grid it shows. open launches
 * RptActivity with the tile's intent and keeps the activity and its controller in rpt and screen,
 * which every later helper reads. The form's filters are set through date dialogs and through
 * SearchFragment finders: finder, tap and ok swap the current fragment to the finder and back. run
 * clicks query and leaves the grid current, so back must come before the form's views are used
 * again. sheet posts EX or EC sheets through call so the reports have rows to show.
 */
package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;
import com.example.ZxswDroidAlpha.Controls.Base.LviScrollRptRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J26: each report form from its tile, filters picked through its finders, and the grid it shows. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends StandInTest {
    /**
     * Null until the first open in a test, so open also uses it to tell whether login is still
     * needed.
     */
    RptActivity rpt;
    /**
     * Kept so a test can drive the activity's lifecycle, as purchasesBySupplier does with pause,
     * stop and destroy.
     */
    ActivityController<RptActivity> screen;

    /** Opens the report tile titled title from the menu, behind login. */
    BaseRptFragment open(int title) throws Exception {
        // Only the first open in a test logs in, because JUnit makes a new instance per test;
        // later opens, as in customerForms, reuse that session.
        if (rpt == null) loginBehindCheck();
        MenuActivity menu = MenuTest.menu();
        // setup runs the activity through create, start and resume, so its first fragment is
        // attached before it is read.
        screen = Robolectric.buildActivity(RptActivity.class, clickTile(menu, title)).setup();
        rpt = screen.get();
        // The cast requires the tile to open a report form; any other first fragment throws
        // ClassCastException here.
        return (BaseRptFragment) rpt.currentFragment;
    }

    View view(int id) {
        // Fragment changes complete asynchronously, so this waits until the current fragment has a
        // view holding id. The lookup is made in whichever fragment is current, so call it only
        // while the right one is showing.
        waitFor(() -> rpt.currentFragment.getView() != null && rpt.currentFragment.getView().findViewById(id) != null);
        return rpt.currentFragment.getView().findViewById(id);
    }

    void date(int button, int y, int m, int d) {
        // DatePicker months are zero-based while m is one-based, hence m - 1 on the next line.
        AlertDialog dlg = dialogAfter(() -> view(button).performClick());
        ((DatePicker) shadowOf(dlg).getView()).updateDate(y, m - 1, d);
        click(dlg, AlertDialog.BUTTON_POSITIVE);
        // The button must now show the picked date with month and day padded to two digits, so m 3
        // and d 7 end in "-03-07".
        assertEquals(String.format("%d-%02d-%02d", y, m, d), ((Button) view(button)).getText().toString());
    }

    /** Opens the finder of button and runs its search (roots in a tree). */
    SearchFragment finder(int button) {
        // The click replaces the form with a SearchFragment, which the wait below then requires to
        // be current and laid out.
        view(button).performClick();
        waitFor(() -> rpt.currentFragment instanceof SearchFragment && rpt.currentFragment.getView() != null);
        SearchFragment f = (SearchFragment) rpt.currentFragment;
        f.queryButton.performClick();
        // Requires the search to return at least one row before the finder is handed back.
        waitFor(() -> f.listView.getAdapter().getCount() > 0);
        return f;
    }

    /**
     * Matches ResultItem.value, the code rather than the shown text, and returns the first match;
     * a value with no row fails the test with AssertionError.
     */
    static int row(SearchFragment f, String value) {
        for (int i = 0; i < f.listView.getAdapter().getCount(); i++)
            if (value.equals(((SearchFragment.ResultItem) f.listView.getAdapter().getItem(i)).value)) return i;
        throw new AssertionError("no row " + value);
    }

    public static void tap(SearchFragment f, String... values) {
        // Taps run in order, and row is looked up again for each value, so rows that an earlier
        // tap inserted or moved are still found. How a tap changes the choice depends on the
        // finder: in salesWithCustomerAndRefusal a second tap replaces the first, while in
        // sharedStockOfPickedClass a repeated tap removes the row.
        for (String v : values) f.listView.performItemClick(null, row(f, v), row(f, v));
    }

    static List<String> checked(SearchFragment f) {
        // Reads the same selection Bundle the finder builds, so it shows what ok would hand back
        // to the form.
        return Arrays.asList(f.buildSelection().getStringArray("selectedValues"));
    }

    /** Confirms the finder's choice and returns to the form. */
    void ok(SearchFragment f) {
        f.okButton.performClick();
        // Waits for the form to come back; the second check stops the grid fragment from being
        // taken for the form.
        waitFor(() -> rpt.currentFragment instanceof BaseRptFragment && !(rpt.currentFragment instanceof RptListFragment));
    }

    void pick(int button, String... values) {
        SearchFragment f = finder(button);
        tap(f, values);
        ok(f);
    }

    List<String> run() {
        // Requires the form to be current and leaves the grid current, so back must be called
        // before the form is used again.
        view(R.id.btn_query).performClick();
        return grid(false);
    }

    /** The grid shown: the header, then each row's cells joined by '|', each with "bg fg align" if styled. */
    List<String> grid(boolean styled) {
        // The query answers asynchronously, so this waits until the grid fragment is current and
        // laid out.
        waitFor(() -> rpt.currentFragment instanceof RptListFragment && rpt.currentFragment.getView() != null);
        RptListFragment t = (RptListFragment) rpt.currentFragment;
        List<String> out = new ArrayList<String>();
        // Starting at -1 puts the header row first in the list, ahead of the adapter's data and
        // sum rows.
        for (int r = -1; r < t.listView.getAdapter().getCount(); r++) {
            // getView with a null convertView builds a fresh row for every position, so rows that
            // are not laid out on screen are read too.
            LviScrollRptRow row = r < 0 ? t.headerRow : (LviScrollRptRow) t.listView.getAdapter().getView(r, null, t.listView);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < row.colContainer.getChildCount(); i++) {
                TextView c = (TextView) row.colContainer.getChildAt(i);
                // An empty cell still adds its separator, which is why sum rows read "合计||…".
                sb.append(i > 0 ? "|" : "").append(c.getText());
                // Keeps only the horizontal part of the gravity, relative bit included, so a
                // cell's vertical alignment does not change the letter.
                int h = c.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
                // Needs every cell background to be a ColorDrawable, or the cast throws. Colors
                // print as uppercase ARGB hex, so opaque white is FFFFFFFF. Only END counts as R;
                // plain RIGHT lacks the relative bit and is printed as L, like LEFT and START.
                if (styled) sb.append(String.format(" %X %X ", ((ColorDrawable) c.getBackground()).getColor(), c.getCurrentTextColor()))
                        .append(h == Gravity.CENTER_HORIZONTAL ? "C" : h == (Gravity.END & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) ? "R" : "L");
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** Back from the grid shows the form again. */
    void back(BaseRptFragment form) {
        // The wait checks that it is the same form instance shown again, so the form must not be
        // recreated on the way back.
        rpt.onBackPressed();
        waitFor(() -> rpt.currentFragment == form && form.getView().isShown());
    }

    static String[] with(String[] extra, String... kv) {
        // Puts kv first and extra after it: four kv entries and two extra entries give six, with
        // extra at the end.
        String[] all = Arrays.copyOf(kv, kv.length + extra.length);
        System.arraycopy(extra, 0, all, kv.length, extra.length);
        return all;
    }

    /**
     * Submits a one-line EX or EC sheet from S01 on the stand-in (the sheet screens' own tests cover how); extra
     * pairs go with its update and its submit.
     */
    public static void sheet(String kind, String cust, String goods, String color, int qty, String... extra) throws Exception {
        // Every later call needs this sheetID, so the sheet must be created first.
        String id = call(kind + "Sheet/CreateNewSheet").getJSONObject("sheet").getString("sheetID");
        // The extra pairs go into both Update and Submit, so a field can be sent with the header
        // and again with the submit.
        call(kind + "Sheet/Update", with(extra, "sheetID", id, "custID", cust, "storeID", "S01"));
        call(kind + "Sheet/CreateNewSheetItem", "sheetID", id, "goodsID", goods);
        // Sends one item with a single cs entry; color "白" and qty 2 give
        // [{"colorOrSize":"白","cs":[{"cs":1,"qua":2}]}].
        call(kind + "Sheet/UpdateItems", "sheetID", id, "id", "1",
                "items", "[{\"colorOrSize\":\"" + color + "\",\"cs\":[{\"cs\":1,\"qua\":" + qty + "}]}]");
        // Fails unless the submitted sheet's state is something other than "0".
        assertFalse(call(kind + "Sheet/Submit", with(extra, "sheetID", id)).getJSONObject("sheet").getString("sheetState").equals("0"));
    }

    /**
     * Header shared by the goods reports whose grids are compared below.
     */
    static final String HEAD_GOODS = "商品编号|商品|数量|金额";

    /** The grid as shown: header, data and sum rows styled, numbers right, a column as wide as its widest text. */
    @Test
    public void salesWithCustomerAndRefusal() throws Exception {
        // The form is opened first because open performs the login, and only after that are the
        // sheets posted.
        BaseRptFragment form = open(R.string.menu_rpt_ex);
        sheet("Ex", "C001", "G001", "白", 2);
        sheet("Ex", "C002", "G002", "黑", 1);
        SearchFragment f = finder(R.id.btn_cust);
        // A second tap replaces the first, so only C001 stays chosen.
        tap(f, "C002", "C001");
        assertEquals(Arrays.asList("C001"), checked(f));
        ok(f);
        // Once chosen, the filter button shows the customer's name rather than its code.
        assertEquals("华联商行", ((Button) view(R.id.btn_cust)).getText().toString());
        // The query is clicked directly rather than through run, because this test compares the
        // styled grid.
        view(R.id.btn_query).performClick();
        assertEquals(Arrays.asList(
                "商品编号 FFEEEEEE FF000080 C|商品 FFEEEEEE FF000080 C|数量 FFEEEEEE FF000080 C|金额 FFEEEEEE FF000080 C",
                "G001 FFFFFFFF FF000000 L|纯棉衬衫 FFFFFFFF FF000000 L|2 FFFFFFFF FF000000 R|240 FFFFFFFF FF000000 R",
                "合计 FFC0C0FF FF000000 L| FFC0C0FF FF000000 L|2 FFC0C0FF FF000000 R|240 FFC0C0FF FF000000 R"), grid(true));
        RptListFragment t = (RptListFragment) rpt.currentFragment;
        // A column's min width is the measured text rounded up plus 20. Here the widest text in
        // column 1 is a data cell, so the header takes that width, and the narrower numeric column
        // stays below it.
        int wide = (int) Math.ceil(new TextView(rpt).getPaint().measureText("纯棉衬衫")) + 20;
        assertEquals(wide, ((TextView) t.headerRow.colContainer.getChildAt(1)).getMinWidth());
        assertTrue(wide > ((TextView) t.headerRow.colContainer.getChildAt(2)).getMinWidth());
        // With the header text cleared, a refresh still sizes the column from its data, leaving an
        // empty header of the same width.
        t.data.columns.get(1).headerText = null;
        t.setData(t.data);
        assertEquals("|" + wide, ((TextView) t.headerRow.colContainer.getChildAt(1)).getText() + "|"
                + ((TextView) t.headerRow.colContainer.getChildAt(1)).getMinWidth());
        back(form);

        // Calendar months are zero-based, hence the +1 before passing the month to date.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, 1);
        date(R.id.btn_dtstart, c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DATE));
        // A start date of tomorrow is after the end date, so the query shows an error dialog and
        // the form stays current instead of the grid.
        AlertDialog d = dialogAfter(() -> view(R.id.btn_query).performClick());
        assertEquals("查询错误:开始日期不能晚于结束日期(2)", message(d));
        assertSame(form, rpt.currentFragment);
    }

    /** Purchases of a picked supplier; a reply that comes after the user has left the report is dropped. */
    @Test
    public void purchasesBySupplier() throws Exception {
        BaseRptFragment form = open(R.string.menu_btn_21);
        date(R.id.btn_dtstart, 2026, 12, 1);
        pick(R.id.btn_supp, "P001");
        assertEquals(Arrays.asList(HEAD_GOODS, "G001|纯棉衬衫|30|1800", "G002|休闲长裤|10|700", "合计||40|2500"), run());
        back(form);
        // Holding the AsyncTask keeps the query's reply back until the activity has been
        // destroyed.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        view(R.id.btn_query).performClick();
        // Resets the executor so later tasks run normally again; the one query already taken stays
        // held.
        ShadowPausedAsyncTask.reset();
        screen.pause().stop().destroy();
        // Runs the held query, then idles the main looper so its result is delivered; the form
        // must still be current, with no grid shown.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(form, rpt.currentFragment);
    }

    /** Multiple choice: select all, invert, then one tap. */
    @Test
    public void stockOfPickedStore() throws Exception {
        BaseRptFragment form = open(R.string.menu_rpt_storegoods);
        SearchFragment f = finder(R.id.btn_store);
        // Select all checks all three stores, and invert then clears them again.
        shadowOf(rpt).clickMenuItem(R.id.select_all);
        assertEquals(Arrays.asList("S01", "S02", "S03"), checked(f));
        shadowOf(rpt).clickMenuItem(R.id.select_inv);
        assertEquals(Arrays.asList(), checked(f));
        tap(f, "S02");
        ok(f);
        // With multiple choice, the button shows how many items are chosen rather than their
        // names.
        assertEquals("已选择1项", ((Button) view(R.id.btn_store)).getText().toString());
        assertEquals(Arrays.asList("商品编号|商品|库存|成本金额", "G001|纯棉衬衫|4|240", "G002|休闲长裤|3|210", "合计||7|450"), run());
        back(form);
        // The class filter is added to the store filter, so only one goods row is left.
        pick(R.id.btn_gdsclassext, "A");
        assertEquals(Arrays.asList("商品编号|商品|库存|成本金额", "G001|纯棉衬衫|4|240", "合计||4|240"), run());
    }

    /** Tree choice: expanding a class loads its children below it. */
    @Test
    public void sharedStockOfPickedClass() throws Exception {
        open(R.string.menu_rpt_storegoods_share);
        SearchFragment f = finder(R.id.btn_gdsclass);
        // Only the two roots are listed before anything is expanded.
        assertEquals(2, f.listView.getAdapter().getCount());
        ((com.example.ZxswDroidAlpha.Controls.ReportFindTreeItemView) f.listView.getAdapter().getView(row(f, "01"), null, f.listView))
                .expandButton.performClick();
        waitFor(() -> f.listView.getAdapter().getCount() == 4);
        // The two children are inserted directly under 01, ahead of 02.
        assertEquals(2, row(f, "02") - row(f, "01") - 1);
        // Tapping 01 twice takes it off again, so only the child 0102 stays chosen.
        tap(f, "0102", "01", "01");
        assertEquals(Arrays.asList("0102"), checked(f));
        ok(f);
        assertEquals(Arrays.asList("商品编号|商品|库存|成本金额", "G002|休闲长裤|17|1190", "合计||17|1190"), run());

        // A finder set to tree mode before it is shown hides its keyword field.
        SearchFragment early = new SearchFragment();
        early.setMode(2);
        rpt.getSupportFragmentManager().beginTransaction().add(R.id.container, early).commit();
        waitFor(() -> early.getView() != null);
        assertEquals(View.GONE, early.keywordInput.getVisibility());
    }

    @Test
    public void stockMovesOfPickedRegionAndGoods() throws Exception {
        BaseRptFragment form = open(R.string.menu_rpt_sm);
        date(R.id.btn_dtstart, 2026, 12, 1);
        pick(R.id.btn_regionout, "0002");
        assertEquals(Arrays.asList(HEAD_GOODS, "G003|真丝连衣裙|1|180", "合计||1|180"), run());
        back(form);
        // Clears the region, so the next run is filtered by goods alone.
        view(R.id.btn_regionout_clear).performClick();
        pick(R.id.btn_goods, "G001");
        assertEquals(Arrays.asList(HEAD_GOODS, "G001|纯棉衬衫|4|240", "合计||4|240"), run());
    }

    @Test
    public void feesOfPickedType() throws Exception {
        BaseRptFragment form = open(R.string.menu_ss_fee);
        date(R.id.btn_dtstart, 2026, 12, 1);
        // The choice made in this dialog sets the order of the grid's rows, so D2 comes before D1
        // in the grid below.
        AlertDialog order = dialogAfter(() -> view(R.id.btn_orderby_way).performClick());
        shadowOf(order).clickOnItem(2);
        click(order, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("部门编号|部门|笔数|金额", "D2|仓储部|1|120", "D1|销售部|1|35", "合计||2|155"), run());
        back(form);
        pick(R.id.btn_feetype, "F1");
        pick(R.id.btn_feeitem, "FI1");
        pick(R.id.btn_depart, "D1");
        pick(R.id.btn_employee, "E02");
        pick(R.id.btn_account, "01");
        StringBuilder picked = new StringBuilder();
        // Each filter button shows the name of the picked code, not the code itself.
        for (int id : new int[]{R.id.btn_feetype, R.id.btn_feeitem, R.id.btn_depart, R.id.btn_employee, R.id.btn_account})
            picked.append(((Button) view(id)).getText()).append(' ');
        assertEquals("运杂费 快递费 销售部 刘业务 现金 ", picked.toString());
        assertEquals(Arrays.asList("部门编号|部门|笔数|金额", "D1|销售部|1|35", "合计||1|35"), run());
    }

    @Test
    public void accountOfPickedAccount() throws Exception {
        open(R.string.menu_account);
        date(R.id.btn_dtstart, 2026, 12, 1);
        pick(R.id.btn_account, "02");
        assertEquals(Arrays.asList("账户编号|账户|期初|收入|支出|期末", "02|银行卡|5000|0|2120|2880", "合计||5000|0|2120|2880"), run());
    }

    /** The customer forms on one set of sheets: EX totals and EC stock of a picked customer, EC sales of picked goods. */
    @Test
    public void customerForms() throws Exception {
        // The first open logs in before any sheet is posted; the later opens reuse that login and
        // replace the shown screen.
        open(R.string.menu_rpt_custtotal);
        sheet("Ex", "C001", "G001", "白", 2);
        sheet("Ex", "C002", "G002", "黑", 1);
        sheet("Ec", "C002", "G002", "黑", 3);
        sheet("Ec", "C001", "G001", "白", 1);
        pick(R.id.btn_cust, "C001");
        assertEquals(Arrays.asList(HEAD_GOODS, "G001|纯棉衬衫|2|240", "合计||2|240"), run());
        List<String> g002 = Arrays.asList(HEAD_GOODS, "G002|休闲长裤|3|450", "合计||3|450");
        open(R.string.menu_rpt_custstore);
        pick(R.id.btn_cust, "C002");
        assertEquals(g002, run());
        open(R.string.menu_rpt_custex);
        SearchFragment f = finder(R.id.btn_goods);
        // Lists all three goods before a search filters anything.
        assertEquals(3, f.listView.getAdapter().getCount());
        tap(f, "G002");
        ok(f);
        assertEquals(g002, run());
    }
}
