/*
 * Robolectric tests that drive the sales sheet screen (SheetActivity hosting SheetExFragment)
 * through real clicks, menus and editors, while direct `call(...)` requests to the sheet service
 * set up header data and check what was stored. open and screen log in and reach the screen from
 * the menu tile. draft and addLine build sheets and lines through the UI. cell, contextMenu,
 * menuItem, line and sums reach into or read back views. Server work finishes asynchronously
 * behind a progress dialog, so every action that saves or loads is followed by waitFor or settle
 * before anything is asserted.
 */
package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;
import com.example.ZxswDroidAlpha.Controls.SheetFindTreeItemView;
import com.example.ZxswDroidAlpha.Controls.LviSheetExItem;
import com.example.ZxswDroidAlpha.Controls.LviSheetItems2;
import com.example.ZxswDroidAlpha.session.SalesSettings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12-J17 sales sheet: view, create, header, lines, line menu, delete; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExSheetTest extends StandInTest {

    /** Behind login, from the menu's sales sheet tile to the sheet screen. */
    static SheetExFragment open(StandInTest t) throws Exception {
        // Login must come before screen(), which assumes the menu is reachable.
        t.loginBehindCheck();
        return screen();
    }

    static SheetExFragment screen() {
        MenuActivity menu = MenuTest.menu();
        // The activity is built from the Intent the tile click produces, so it receives the same
        // extras a real tap would pass.
        SheetActivity a = Robolectric.buildActivity(SheetActivity.class, clickTile(menu, R.string.sheet_ex)).setup().get();
        // The sheet fragment is attached after setup, so it is polled for by its "sheet" tag
        // before the cast.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("sheet") != null);
        SheetExFragment f = (SheetExFragment) a.getSupportFragmentManager().findFragmentByTag("sheet");
        // Waits out the initial load so the labels read afterwards are filled.
        settle();
        return f;
    }

    /** Waits until the screen's server call has ended (its progress dialog gone). */
    static void settle() {
        // Passes when the newest dialog is not a progress dialog or is hidden. With no dialog
        // shown yet, getLatestDialog is null, instanceof is false, and the wait ends at once.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    static MenuItem menuItem(SheetActivity a, int id) {
        Menu m = shadowOf(a).getOptionsMenu();
        // Preparing the panel lets the activity set titles, visibility and enabled state from the
        // current sheet; without it the items keep the state they had when the menu was first
        // built.
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        return m.findItem(id);
    }

    /** New sheet through the menu, with customer C001 and store S01 set on the server, then refreshed. */
    static String draft(SheetExFragment f) throws Exception {
        SheetActivity a = (SheetActivity) f.getActivity();
        // The old id is kept so the wait ends only once a different id appears; two draft calls in
        // a row depend on this.
        String old = text(f.sheetIdLabel);
        choose(a, R.id.menu_new_sheet);
        waitFor(() -> !text(f.sheetIdLabel).equals(old));
        String id = text(f.sheetIdLabel);
        // Customer and store are written straight to the server instead of through the finders.
        // The refresh makes the screen reload them, and the store label showing the name for S01
        // marks that the reload finished.
        call("ExSheet/Update", "SheetID", id, "custID", "C001", "storeID", "S01");
        choose(a, R.id.menu_refresh);
        waitFor(() -> text(f.storeIdLabel).equals("总仓"));
        return id;
    }

    /** Adds a line for goods with colour-size quantities through the tablet editor. */
    static void addLine(SheetExFragment f, String goods, String price, String... colorSizeQty) {
        SheetActivity a = (SheetActivity) f.getActivity();
        ListView list = f.itemList;
        // The last list row is the entry that opens the line editor for a new line; existing lines
        // come before it.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, last);
        // With the tablet layout the editor replaces the sheet fragment as currentFragment rather
        // than opening a dialog.
        waitFor(() -> a.currentFragment instanceof SheetItemFragment2);
        View ed = a.currentFragment.getView();
        EditText code = (EditText) ed.findViewById(R.id.txt_goodsid);
        code.setText(goods);
        // The search action triggers the goods lookup; the name label filling in shows it
        // succeeded.
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> text((TextView) ed.findViewById(R.id.lbl_goodsname)).length() > 0);
        // Runs main-looper tasks due within the next 400 ms, so delayed work after the lookup is
        // done before cells are filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A null price leaves whatever price the editor set itself; the price-lock test relies on
        // this to read the server's price.
        if (price != null) ((EditText) ed.findViewById(R.id.txt_price)).setText(price);
        // The varargs are read as colour, size, quantity triples, e.g. "白","S","2","蓝","M","3"
        // fills two cells. A length that is not a multiple of three throws, and an empty list adds
        // a line with no quantities.
        for (int i = 0; i < colorSizeQty.length; i += 3) cell(ed, colorSizeQty[i], colorSizeQty[i + 1]).setText(colorSizeQty[i + 2]);
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        // OK saves the line and hands the screen back to the sheet fragment.
        waitFor(() -> a.currentFragment == f);
    }

    /** The editable grid cell of a colour and size in the tablet editor. */
    static EditText cell(View ed, String color, String size) {
        ListView list = (ListView) ed.findViewById(R.id.lv_items);
        LviSheetItems2 header = (LviSheetItems2) ed.findViewById(R.id.lv_header);
        // Only odd adapter positions are checked; the test treats those as the colour rows.
        for (int pos = 1; pos < list.getAdapter().getCount(); pos += 2) {
            LviSheetItems2 row = (LviSheetItems2) list.getAdapter().getView(pos, null, list);
            if (!text(row.colorLabel).equals(color)) continue;
            // Size columns are matched by index: the header's child i names the size, and the
            // row's child i is that size's input.
            for (int i = 0; i < header.innerLayout.getChildCount(); i++)
                if (text((TextView) header.innerLayout.getChildAt(i)).equals(size)) return (EditText) row.innerLayout.getChildAt(i);
        }
        // No match fails the test with the colour and size named, rather than returning null.
        throw new AssertionError("no cell " + color + "/" + size);
    }

    /** Long-presses list row pos and returns the context menu the screen builds for it. */
    static Menu contextMenu(SheetExFragment f, int pos) {
        ListView list = f.itemList;
        // The long-click listener is called directly so the screen records which row was pressed
        // before the menu is built.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        // A fresh builder collects only the items the screen adds for this row.
        ContextMenuBuilder m = new ContextMenuBuilder(f.getActivity());
        list.createContextMenu(m);
        return m;
    }

    @Test
    public void viewPagesAndRefreshes() throws Exception {
        SheetExFragment f = open(this);
        SheetActivity a = (SheetActivity) f.getActivity();
        // Right after opening there is no current sheet, so the id label is empty.
        assertEquals("", text(f.sheetIdLabel));
        String first = draft(f);
        // 2 + 3 pieces at 100 give quantity 5 and amount 500.00. The list then has 2 rows: the
        // line plus the add-line row.
        addLine(f, "G001", "100", "白", "S", "2", "蓝", "M", "3");
        String second = draft(f);
        // Remark and audit are set on the server for the second sheet only, to check later that
        // paging loads each sheet's own header.
        call("ExSheet/Update", "SheetID", second, "remark", "周末", "audit", "1");
        layoutBeforeResult(f.itemList, f.prevButton::performClick);
        waitFor(() -> text(f.sheetIdLabel).equals(first));
        assertEquals("华联商行", text(f.custIdLabel));
        assertEquals("5|500.00|2", sums(f) + "|" + f.itemList.getAdapter().getCount());
        assertEquals("G001|纯棉衬衫|100.00|5|500.00", line(f, 0));
        f.nextButton.performClick();
        waitFor(() -> text(f.sheetIdLabel).equals(second));
        assertEquals("周末", text(f.remarkLabel));
        // An audited sheet shows the audit label in place of the state label.
        assertTrue(f.auditLabel.getVisibility() == View.VISIBLE && f.sheetStateLabel.getVisibility() == View.GONE);
        // A server-side change is not shown until the refresh reloads the sheet.
        call("ExSheet/Update", "SheetID", second, "remark", "改过");
        choose(a, R.id.menu_refresh);
        waitFor(() -> text(f.remarkLabel).equals("改过"));
        // Paging past the newest sheet raises a message dialog and does not move.
        AlertDialog d = dialogAfter(() -> f.nextButton.performClick());
        assertEquals("已经是最后一张单据了", message(d));
    }

    /** Searches keyword (null: the finder searches itself) in the open finder and picks the row named name. */
    static void pick(SheetActivity a, String keyword, String name) {
        // Reuses the finder helper from RecSheetTest, then waits for the header save the pick
        // starts.
        RecSheetTest.pick(a, keyword, name);
        settle();
    }

    static int row(ListView list, String name) {
        // Linear scan by display name; the first match wins and -1 means absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((FindFragment.FindItem) list.getAdapter().getItem(i)).name)) return i;
        return -1;
    }

    @Test
    public void newCopyAndHedge() throws Exception {
        SheetExFragment f = open(this);
        SheetActivity a = (SheetActivity) f.getActivity();
        // The customer preference set here is applied to every new sheet, as the next assertions
        // show.
        SalesSettings.getPrefs().setCust("C002");
        choose(a, R.id.menu_new_sheet);
        waitFor(() -> text(f.sheetIdLabel).length() > 0);
        String blue = text(f.sheetIdLabel);
        assertEquals("阳光服饰", text(f.custIdLabel));
        call("ExSheet/Update", "SheetID", blue, "storeID", "S01");
        choose(a, R.id.menu_refresh);
        settle();
        // 2 × 150 gives quantity 2 and amount 300.00.
        addLine(f, "G002", "150", "黑", "28", "2");
        // Copy asks for confirmation. The copy keeps the customer and lines, so it shows the same
        // 2|300.00.
        AlertDialog d = dialogAfter(() -> choose(a, R.id.menu_copy_sheet));
        assertEquals("您真的要复制单据吗？", message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !text(f.sheetIdLabel).equals(blue));
        assertEquals("阳光服饰|2|300.00", text(f.custIdLabel) + "|" + sums(f));
        // A plain copy is not a hedge, so it carries no red sheet link.
        assertEquals("", call("ExSheet", "sheetID", text(f.sheetIdLabel)).getJSONObject("sheet").getString("redSheetID"));

        // Submitting books the sheet, after which the screen shows the booked state.
        call("ExSheet/Submit", "sheetID", blue, "dotAmo", "0", "prePay", "0", "submitAcc", "[]");
        f.loadSheet(blue);
        settle();
        assertEquals("挂账", text(f.sheetStateLabel));
        // For a booked sheet the red/blue entry is titled as converting to red.
        assertEquals(a.getString(R.string.menu_sheet_tored), menuItem(a, R.id.menu_sheet_redblue).getTitle().toString());
        // Hedging a booked sheet creates a new sheet, shown in the red styling.
        d = dialogAfter(() -> choose(a, R.id.menu_sheet_redblue));
        assertEquals("您真的要对冲此单据吗？", message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !text(f.sheetIdLabel).equals(blue));
        String red = text(f.sheetIdLabel);
        assertEquals(View.VISIBLE, f.hedgeLabel.getVisibility());
        assertEquals(a.getResources().getColorStateList(R.color.clickable_text_redsheet), f.sumQuantityLabel.getTextColors());
        JSONObject redSheet = call("ExSheet", "sheetID", red).getJSONObject("sheet");
        // The red sheet has redBlue -1, and the two sheets point at each other through redSheetID.
        assertEquals("-1|" + blue + "|" + red, redSheet.getInt("redBlue") + "|" + redSheet.getString("redSheetID") + "|"
                + call("ExSheet", "sheetID", blue).getJSONObject("sheet").getString("redSheetID"));
    }

    @Test
    public void headerFieldsThroughFinders() throws Exception {
        SheetExFragment f = open(this);
        SheetActivity a = (SheetActivity) f.getActivity();
        choose(a, R.id.menu_new_sheet);
        waitFor(() -> text(f.sheetIdLabel).length() > 0);
        String id = text(f.sheetIdLabel);
        // Lines cannot be added until the header is set; the store is checked before the customer.
        f.itemList.performItemClick(null, 0, 0);
        assertEquals("请先选择仓库。", ShadowToast.getTextOfLatestToast());
        f.storeIdLabel.performClick();
        // A null keyword lets the finder list entries without a search.
        pick(a, null, "总仓");
        assertEquals("总仓", text(f.storeIdLabel));
        f.itemList.performItemClick(null, 0, 0);
        assertEquals("请先选择客户。", ShadowToast.getTextOfLatestToast());
        f.custIdLabel.performClick();
        pick(a, "C001", "华联商行");
        f.passByLabel.performClick();
        pick(a, null, "陈经理");
        f.sheetTypeLabel.performClick();
        // Sheet types come in a tree, so the parent row must be expanded before its child can be
        // picked.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("find") != null);
        FindFragment types = (FindFragment) a.getSupportFragmentManager().findFragmentByTag("find");
        waitFor(() -> types.resultList != null && row(types.resultList, "批发销售") >= 0);
        int wholesale = row(types.resultList, "批发销售");
        ((SheetFindTreeItemView) types.resultList.getAdapter().getView(wholesale, null, types.resultList)).expandButton.performClick();
        pick(a, null, "赊销");
        AlertDialog d = dialogAfter(() -> f.dateLabel.performClick());
        ((android.widget.DatePicker) shadowOf(d).getView()).updateDate(2026, 11, 1);
        click(d, AlertDialog.BUTTON_POSITIVE);
        settle();
        d = dialogAfter(() -> f.remarkLabel.performClick());
        ((EditText) shadowOf(d).getView()).setText(" 加急 ");
        click(d, AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("华联商行|陈经理|赊销|2026-12-01|加急", text(f.custIdLabel) + "|" + text(f.passByLabel) + "|"
                + text(f.sheetTypeLabel) + "|" + text(f.dateLabel) + "|" + text(f.remarkLabel));
        JSONObject s = call("ExSheet", "sheetID", id).getJSONObject("sheet");
        // Names picked in the finders are stored as their codes on the server.
        assertEquals("C001|S01|E01|0102|2026-12-01|加急", s.getString("custID") + "|" + s.getString("storeID") + "|"
                + s.getString("passBy") + "|" + s.getString("sheetType") + "|" + s.getString("passDate") + "|" + s.getString("remark"));

        // The reference flag is offered only after the sheet is turned red.
        assertFalse(menuItem(a, R.id.menu_sheet_isref).isVisible());
        assertEquals(a.getString(R.string.menu_sheet_tored), menuItem(a, R.id.menu_sheet_redblue).getTitle().toString());
        // On an unbooked sheet the entry flips the sheet's flag in place, with no dialog and no
        // new sheet, and its title switches to the blue direction.
        choose(a, R.id.menu_sheet_redblue);
        settle();
        assertEquals(a.getString(R.string.menu_sheet_toblue), menuItem(a, R.id.menu_sheet_redblue).getTitle().toString());
        choose(a, R.id.menu_sheet_isref);
        settle();
        choose(a, R.id.menu_sheet_audit);
        settle();
        assertTrue(f.isRefLabel.getVisibility() == View.VISIBLE && f.auditLabel.getVisibility() == View.VISIBLE);
        assertTrue(menuItem(a, R.id.menu_sheet_audit).isChecked());
        s = call("ExSheet", "sheetID", id).getJSONObject("sheet");
        // The server holds redBlue -1, isRef true and audit "1".
        assertEquals("-1|true|1", s.getInt("redBlue") + "|" + s.getBoolean("isRef") + "|" + s.getString("audit"));
    }

    @Test
    public void linesInBothEditors() throws Exception {
        SheetExFragment f = open(this);
        SheetActivity a = (SheetActivity) f.getActivity();
        String id = draft(f);
        addLine(f, "G001", "100", "白", "S", "2", "蓝", "M", "3");
        addLine(f, "G004", "3");
        // A line with a price but no quantities shows a blank quantity and amount 3.00; totals
        // become 5 and 500 + 3 = 503.00.
        assertEquals("G004|包装袋|3.00||3.00|5|503.00", line(f, 1) + "|" + sums(f));

        // With the tablet layout off, clicking the add-line row (row 2, after two lines) opens
        // SheetItemDialog.
        SalesSettings.getPrefs().setTabletLayoutEx(false);
        f.itemList.performItemClick(null, 2, 2);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("SheetItem") != null);
        SheetItemDialog dlg = (SheetItemDialog) a.getSupportFragmentManager().findFragmentByTag("SheetItem");
        dlg.goodsIdInput.setText("G002");
        dlg.goodsIdInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> text(dlg.goodsNameLabel).equals("休闲长裤"));
        // Leaving a field through focus loss is what triggers each save, so the test fires the
        // focus change by hand after each edit.
        dlg.goodsIdInput.getOnFocusChangeListener().onFocusChange(dlg.goodsIdInput, false);
        dlg.discountInput.setText("0.9");
        dlg.discountInput.getOnFocusChangeListener().onFocusChange(dlg.discountInput, false);
        settle();
        // A discount of 0.9 on the base price of 150 stores a price of 135.
        assertEquals(135.0, call("ExSheet/QuerySheetItem", "sheetID", id, "id", "3").getJSONObject("sheetItem").getDouble("salPrice"), 0);
        dlg.priceInput.setText("140");
        dlg.priceInput.getOnFocusChangeListener().onFocusChange(dlg.priceInput, false);
        settle();
        // Typing a price recomputes the discount: 140 / 150 = 0.933… is shown as 0.93.
        assertEquals("0.93", text(dlg.discountInput));
        dlg.colorSizeButton.performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("QuaColorSize") != null);
        ActivityHelper grid = (ActivityHelper) a.getSupportFragmentManager().findFragmentByTag("QuaColorSize");
        grid.colorSpinner.setSelection(1);
        grid.sizeSpinner.setSelection(2);
        grid.qualityInput.quaInput.setText("0");
        grid.submitButton.performClick();
        // A zero quantity is refused with a toast and not submitted.
        assertEquals("数量必须大于0。", ShadowToast.getTextOfLatestToast());
        grid.qualityInput.quaInput.setText("4");
        grid.submitButton.performClick();
        settle();
        grid.colorSpinner.setSelection(0);
        grid.sizeSpinner.setSelection(0);
        grid.qualityInput.quaInput.setText("1");
        grid.submitButton.performClick();
        settle();
        // 4 + 1 pieces at 140 give quantity 5 and amount 700.00.
        assertEquals("5|700.00", text(dlg.quaLabel) + "|" + text(dlg.amountLabel));
        click((AlertDialog) grid.getDialog(), AlertDialog.BUTTON_POSITIVE);
        click((AlertDialog) dlg.getDialog(), AlertDialog.BUTTON_POSITIVE);
        settle();
        assertFalse(dlg.getDialog() != null && dlg.getDialog().isShowing());
        // Sheet totals become 5 + 5 = 10 pieces and 500 + 3 + 700 = 1203.00.
        assertEquals("G002|休闲长裤|140.00|5|700.00|10|1203.00", line(f, 2) + "|" + sums(f));
        JSONObject line = call("ExSheet/QuerySheetItem", "sheetID", id, "id", "3").getJSONObject("sheetItem");
        assertEquals("卡其", line.getJSONArray("sheetItems").getJSONObject(0).getString("colorOrSize"));
        assertEquals(3, line.getJSONArray("sheetItems").getJSONObject(0).getJSONArray("cs").getJSONObject(0).getInt("cs"));
    }

    @Test
    public void lineMenuAndDeleteSheet() throws Exception {
        SheetExFragment f = open(this);
        SheetActivity a = (SheetActivity) f.getActivity();
        // A first sheet is made so that deleting the second has a sheet to fall back to.
        String first = draft(f);
        String id = draft(f);
        addLine(f, "G001", "100", "白", "S", "2");
        addLine(f, "G002", "150", "黑", "28", "1");
        // The add-line row has no context menu items.
        assertNull(contextMenu(f, 2).findItem(0));
        Menu m = contextMenu(f, 0);
        assertEquals("浏览商品图片|改变红蓝字|删除", m.getItem(0).getTitle() + "|" + m.getItem(1).getTitle() + "|" + m.getItem(2).getTitle());
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, m.findItem(0));
        android.content.Intent images = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), images.getComponent().getClassName());
        // The image viewer receives the sheet id, goods id and line ID 1 of the first line.
        assertEquals(id + "|G001|1", images.getStringExtra("sheetID") + "|" + images.getStringExtra("goodsID") + "|" + images.getIntExtra("ID", 0));
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextMenu(f, 0).findItem(1));
        settle();
        // The toggled line is drawn in opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, row(f, 0).goodsIdLabel.getCurrentTextColor());
        // The red line counts negative: -2 + 1 = -1 pieces and -200 + 150 = -50.00.
        assertEquals("-1|-50.00", sums(f));
        AlertDialog d = dialogAfter(() -> a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextMenu(f, 1).findItem(2)));
        assertEquals("是否要删除这条记录？", message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);
        settle();
        // After the delete, two rows remain: one line and the add-line row. The server also keeps
        // one line.
        assertEquals(2, f.itemList.getAdapter().getCount());
        assertEquals(1, call("ExSheet", "sheetID", id).getJSONObject("sheet").getJSONArray("sheetItemsAmo").length());

        d = dialogAfter(() -> choose(a, R.id.menu_delete_sheet));
        assertEquals("将要删除单据" + id + "，是否继续？", message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);
        // Deleting the current sheet loads the earlier one, and the server no longer finds the
        // deleted id.
        waitFor(() -> text(f.sheetIdLabel).equals(first));
        assertEquals("单据不存在:" + id, call("ExSheet", "sheetID", id).getString("msg"));
    }

    /** A booked sheet is read-only, the red/blue entry follows state and hedge, and the role code locks prices. */
    @Test
    public void bookedSheetRulesAndPriceLock() throws Exception {
        // Logs in as a user whose role locks price fields.
        loginBehindCheck("M01", "演示管理者", "D01", "演示账套", "U02", "李四");
        SheetExFragment f = screen();
        SheetActivity a = (SheetActivity) f.getActivity();
        String id = draft(f);
        int last = f.itemList.getAdapter().getCount() - 1;
        f.itemList.performItemClick(null, last, last);
        waitFor(() -> a.currentFragment instanceof SheetItemFragment2);
        View ed = a.currentFragment.getView();
        // For this role the price, discount and price button are disabled in the editor.
        assertFalse(ed.findViewById(R.id.txt_price).isEnabled() || ed.findViewById(R.id.txt_discount).isEnabled()
                || ed.findViewById(R.id.btn_price1).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Back leaves the editor without saving a line.
        a.onBackPressed();
        waitFor(() -> a.currentFragment == f);
        addLine(f, "G001", null, "白", "S", "2");
        // With no price typed, the line takes 120 from the server: 2 × 120 = 240.00.
        assertEquals("G001|纯棉衬衫|120.00|2|240.00", line(f, 0));

        call("ExSheet/Submit", "sheetID", id, "dotAmo", "0", "prePay", "0", "submitAcc", "[]");
        choose(a, R.id.menu_refresh);
        waitFor(() -> text(f.sheetStateLabel).equals("挂账"));
        // Once booked, the add-line row is gone and only the line remains.
        assertEquals(1, f.itemList.getAdapter().getCount());
        f.custIdLabel.performClick();
        waitFor(() -> true);
        // Clicking the customer on a booked sheet opens no finder.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("find"));
        f.itemList.performItemClick(null, 0, 0);
        waitFor(() -> a.currentFragment instanceof SheetItemFragment2);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Saving an edited line on a booked sheet is refused with a dialog, and the editor stays
        // open.
        AlertDialog refused = dialogAfter(() -> shadowOf(a).clickMenuItem(R.id.menu_ok));
        assertEquals("单据已入账，不能修改", message(refused));
        click(refused, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.currentFragment instanceof SheetItemFragment2);
        a.onBackPressed();
        // Leaving may first ask for confirmation; it is confirmed only if the editor is still
        // showing.
        if (a.currentFragment != f) click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> a.currentFragment == f);
        Menu m = contextMenu(f, 0);
        // A booked line offers a single context entry.
        assertEquals(1, m.size());
        assertFalse(menuItem(a, R.id.menu_submit_sheet).isVisible() || menuItem(a, R.id.menu_delete_sheet).isVisible());
        // On a booked sheet the red/blue entry carries the "copy" action, so choosing it and
        // confirming makes the hedge copy.
        assertEquals("copy", menuItem(a, R.id.menu_sheet_redblue).getIntent().getAction());
        click(dialogAfter(() -> choose(a, R.id.menu_sheet_redblue)), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !text(f.sheetIdLabel).equals(id));
        MenuItem redBlue = menuItem(a, R.id.menu_sheet_redblue);
        assertEquals(a.getString(R.string.menu_sheet_toblue), redBlue.getTitle().toString());
        // On the new red sheet the entry shows the blue direction but is disabled.
        assertFalse(redBlue.isEnabled());
        // Hedging the same sheet a second time is refused by the server.
        assertEquals("单据已经冲红", call("ExSheet/CopySheet", "sheetID", id, "hedgeRedSheet", "true").getString("msg"));
    }

    /** A line row as shown: goods, name, price, quantity, amount. */
    static String line(SheetExFragment f, int pos) {
        LviSheetExItem r = row(f, pos);
        return text(r.goodsIdLabel) + "|" + text(r.goodsNameLabel) + "|" + text(r.salPriceLabel) + "|" + text(r.balQuaLabel) + "|" + text(r.balAmoLabel);
    }

    static LviSheetExItem row(SheetExFragment f, int pos) {
        // Asking the adapter for a view with no recycled view builds a fresh row from the current
        // data.
        return (LviSheetExItem) f.itemList.getAdapter().getView(pos, null, f.itemList);
    }

    /** The sheet's sums: quantity|amount. */
    static String sums(SheetExFragment f) {
        // Quantity and amount totals joined as they appear on the screen.
        return text(f.sumQuantityLabel) + "|" + text(f.sumAmountLabel);
    }
}
