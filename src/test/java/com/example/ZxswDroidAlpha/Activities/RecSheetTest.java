/*
 * Drives the receipt sheet screen end to end under Robolectric. Tests open `SheetActivity` from
 * its menu tile and act through its labels, option menu, finder, line editor and dialogs. They
 * then compare the screen with what the server returns for the same sheet. The static helpers
 * (`sheetScreen`, `pick`, `row`, `text`, `deleteRow`) are available to other screen tests, while
 * the instance helpers work on the fields f and a, which `open()` sets and every test calls first.
 * Most steps end in `waitFor` on a visible change, because replies arrive asynchronously; `editor`
 * and `save` wait for the line dialog to load and to close.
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
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;
import com.example.ZxswDroidAlpha.Controls.LviSheetRecItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J21 receipt sheets, J22 receipt lines, and the rules they rest on (editable state, prepay, red/blue, customer first). */
@RunWith(RobolectricTestRunner.class)
public class RecSheetTest extends StandInTest {
    /**
     * The receipt fragment and its activity, replaced on each `open()` and read by all instance
     * helpers.
     */
    private RecSheetFragment f;
    private SheetActivity a;

    /** Behind login, from the menu tile titled tile to the sheet fragment it opens. */
    static <T> T sheetScreen(StandInTest t, int tile) throws Exception {
        t.loginBehindCheck();
        // The intent is the one the menu tile launches; the screen passes through `waitFor` once
        // before the fragment tagged "sheet" is looked up.
        SheetActivity a = Robolectric.buildActivity(SheetActivity.class, clickTile(MenuTest.menu(), tile)).setup().get();
        waitFor(() -> true);
        // The unchecked cast lets each caller receive the fragment as its own type, such as
        // `RecSheetFragment`; a wrong type fails only where the caller uses it.
        @SuppressWarnings("unchecked") T f = (T) a.getSupportFragmentManager().findFragmentByTag("sheet");
        return f;
    }

    /** In the open finder: searches keyword (null: as it comes) and picks the row holding name (or takes its own pick). */
    static void pick(SheetActivity a, String keyword, String name) {
        // The finder can appear after the click returns, and its `resultList` is filled in later,
        // so both are waited for.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("find") != null);
        FindFragment f = (FindFragment) a.getSupportFragmentManager().findFragmentByTag("find");
        waitFor(() -> f.resultList != null);
        if (keyword != null) {
            f.keywordEdit.setText(keyword);
            f.searchButton.performClick();
        }
        ListView list = f.resultList;
        // Waits until the row is listed or the finder has closed by itself; in the second case
        // nothing is clicked. The clicked row's view is built fresh from the adapter.
        waitFor(() -> !f.isAdded() || row(list, name) >= 0);
        if (f.isAdded()) {
            int i = row(list, name);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // Returns only once the finder fragment is gone, so the caller's next wait sees the picked
        // value being applied.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("find") == null);
    }

    /**
     * Returns the index of the first row whose collected texts contain text, or -1 when none does.
     * Views come from `getView` without a convert view, so rows not on screen are searched too.
     */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        return -1;
    }

    /** The texts of a row, '|' after each. */
    static String text(View v) {
        // Works depth first: a `TextView` adds its text and '|', a group adds its children in
        // order, and any other view adds nothing. An empty `TextView` still adds '|', which is why
        // row strings such as "1|银行卡||||50.00|蓝单|定金|" hold runs of bars.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Picks "删除" in a list row's context menu, as a long press offers it, and confirms. */
    static void deleteRow(ListView l, int pos) {
        // The long-click listener runs first with the row's view and position, and only then is
        // the context menu requested for that child.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(pos), pos, pos);
        AlertDialog menu = dialogAfter(() -> l.showContextMenuForChild(l.getChildAt(pos)));
        // Item 0 of the context menu, 删除, is clicked; its confirmation must carry the delete
        // question before the positive button is pressed.
        AlertDialog confirm = dialogAfter(() -> shadowOf(menu).clickOnItem(0));
        assertEquals("是否要删除这条记录？", message(confirm));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
    }

    private void open() throws Exception {
        f = sheetScreen(this, R.string.sheet_rec);
        a = (SheetActivity) f.getActivity();
    }

    private void newSheet(String custCode, String custName) {
        String before = f.lblSheetId.getText().toString();
        menu(a, R.id.menu_new_sheet);
        // A new sheet counts as loaded once the id label shows a different id; a null customer
        // code leaves the sheet without a customer.
        waitFor(() -> !before.equals(f.lblSheetId.getText().toString()));
        if (custCode == null) return;
        f.lblCustId.performClick();
        pick(a, custCode, custName);
        waitFor(() -> f.lblCustId.getText().toString().equals(custName));
    }

    private ListView items() {
        return f.sheetItemsList;
    }

    private String rowText(int i) {
        return text(items().getAdapter().getView(i, null, items()));
    }

    /** Opens the line editor of row pos. */
    private SheetItemDialog2 editor(int pos) {
        // The click passes no view, only the position; the editor opens as the fragment tagged
        // "SheetItem".
        items().performItemClick(null, pos, pos);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("SheetItem") != null);
        SheetItemDialog2 d = (SheetItemDialog2) a.getSupportFragmentManager().findFragmentByTag("SheetItem");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Idles the main looper 50 ms per pass until the account list has entries and, for any
            // row except the last, `sheetItem` is loaded; the last row is accepted without it. A
            // further 300 ms idle lets the dialog settle before the test types into it.
            return d.accountList != null && d.accountList.getCount() > 0 && (pos >= items().getAdapter().getCount() - 1 || d.sheetItem != null);
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return d;
    }

    private void save(SheetItemDialog2 d) {
        int rows = items().getAdapter().getCount();
        String sum = f.lblSumAmo.getText().toString();
        ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving counts as done when the dialog is gone and either the row count or the sum label
        // differs from its value before the click, so a save that changes neither is never seen as
        // finished.
        waitFor(() -> !d.isAdded() && (items().getAdapter().getCount() != rows || !sum.equals(f.lblSumAmo.getText().toString())));
    }

    @Test
    public void recSheetHeaderSubmitPagingDelete() throws Exception {
        open();
        // No sheet id is shown before the first new sheet is made.
        assertEquals("", f.lblSheetId.getText().toString());
        newSheet("C001", "华联商行");
        String first = f.lblSheetId.getText().toString();
        assertEquals(View.GONE, f.lblSheetState.getVisibility());

        f.lblDate.performClick();
        AlertDialog date = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = (DatePicker) shadowOf(date).getView();
        // `DatePicker` months count from zero, so 11 appears as month 12 in the label checked
        // next.
        picker.updateDate(2026, 11, 1);
        click(date, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> f.lblDate.getText().toString().equals("2026-12-01"));

        f.lblPassBy.performClick();
        pick(a, null, "陈经理");
        waitFor(() -> f.lblPassBy.getText().toString().equals("陈经理"));

        f.lblRemark.performClick();
        AlertDialog remark = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(remark).getView()).setText(" 月结 ");
        click(remark, AlertDialog.BUTTON_POSITIVE);
        // The remark is kept trimmed: the spaces around 月结 are gone.
        waitFor(() -> f.lblRemark.getText().toString().equals("月结"));

        menu(a, R.id.menu_sheet_isprepay);
        // Prepay on a sheet with no red lines shows the blue prepay label and keeps the red one
        // hidden.
        waitFor(() -> f.lblPrepayBlue.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.lblPrepayRed.getVisibility());
        menu(a, R.id.menu_sheet_audit);
        waitFor(() -> f.lblAudit.getVisibility() == View.VISIBLE);

        SheetItemDialog2 d = editor(0);
        d.payAmountText.setText("100");
        save(d);
        // The sum label shows two decimals, so 100 typed becomes 100.00.
        assertEquals("100.00", f.lblSumAmo.getText().toString());

        AlertDialog confirm = dialogAfter(() -> menu(a, R.id.menu_submit_sheet));
        assertEquals("您真的要入账吗？", message(confirm));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> f.lblSheetState.getVisibility() == View.VISIBLE);
        // After submit the state label appears, and the list holds only the saved line, with no
        // extra row left for adding.
        assertEquals("已结算", f.lblSheetState.getText().toString());
        assertEquals(1, items().getAdapter().getCount());
        JSONObject stored = call("RecSheet", "sheetID", first).getJSONObject("sheet");
        assertEquals("1", stored.getString("sheetState"));
        // The server stores the code E01 for the picked 陈经理, audit as "1", and a pass date-time
        // that begins with the chosen date.
        assertEquals("2026-12-01|E01|月结|true|1|2026-12-01", stored.getString("passDate") + "|" + stored.getString("passBy") + "|"
                + stored.getString("remark") + "|" + stored.getBoolean("isPrepay") + "|" + stored.getString("audit") + "|"
                + stored.getString("passDateTime").substring(0, 10));

        // Audit is cleared on the server side, so refresh must reload the sheet and hide the audit
        // label.
        call("RecSheet/Update", "SheetID", first, "audit", "0");
        menu(a, R.id.menu_refresh);
        waitFor(() -> f.lblAudit.getVisibility() == View.GONE);

        newSheet(null, null);
        String second = f.lblSheetId.getText().toString();
        // Paging back from the second sheet shows the first one with its customer, and paging
        // forward returns to the second.
        f.btnPrev.performClick();
        waitFor(() -> f.lblSheetId.getText().toString().equals(first));
        assertEquals("华联商行", f.lblCustId.getText().toString());
        f.btnNext.performClick();
        waitFor(() -> f.lblSheetId.getText().toString().equals(second));

        confirm = dialogAfter(() -> menu(a, R.id.menu_delete_sheet));
        assertEquals("将要删除单据" + second + "，是否继续？", message(confirm));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Deleting the shown sheet moves the screen to the first sheet, and the server no longer
        // knows the second id.
        waitFor(() -> f.lblSheetId.getText().toString().equals(first));
        assertEquals("单据不存在:" + second, call("RecSheet", "sheetID", second).getString("msg"));
        // A new screen opened from the same tile starts on the first sheet once the second is
        // gone.
        ActivityController<SheetActivity> screen = Robolectric.buildActivity(SheetActivity.class, clickTile(MenuTest.menu(), R.string.sheet_rec)).setup();
        waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("sheet") != null);
        RecSheetFragment g = (RecSheetFragment) screen.get().getSupportFragmentManager().findFragmentByTag("sheet");
        waitFor(() -> g.lblSheetId.getText().toString().equals(first));
        // The screen goes while a refresh is under way; its reply then finds the fragment detached.
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTasks started by refresh are collected in held instead of running; `reset` restores
        // the executor after refresh has queued its work and shown its progress dialog.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        menu(screen.get(), R.id.menu_refresh);
        ShadowPausedAsyncTask.reset();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        // The held work runs only after the activity is destroyed, yet the progress dialog must
        // still close.
        held.forEach(Runnable::run);
        waitFor(() -> !progress.isShowing());
    }

    /** A sales sheet of C001 for one lot of bags at 20.00, submitted on account, made with the requests the EX screen sends. */
    private String unpaidSalesSheet() throws Exception {
        // Every step goes through the EX sheet's own requests. The submit reply's state 2 is
        // asserted so the tests below start from a sheet showing 20.00 in the finder.
        String id = call("ExSheet/CreateNewSheet", "custID", "C001").getJSONObject("sheet").getString("sheetID");
        call("ExSheet/Update", "SheetID", id, "storeID", "S01");
        int line = call("ExSheet/CreateNewSheetItem", "sheetID", id, "goodsID", "G004").getJSONObject("sheetItem").getInt("id");
        call("ExSheet/UpdateItems", "sheetID", id, "id", Integer.toString(line), "balqua", "1", "salPrice", "20");
        call("ExSheet/UpdateItemCostPrice", "sheetID", id, "id", Integer.toString(line), "costType", "2", "costPrice", "1");
        assertEquals("2", call("ExSheet/Submit", "sheetID", id).getJSONObject("sheet").getString("sheetState"));
        return id;
    }

    @Test
    public void recLinesPayTypeLinkedSalesSheetDelete() throws Exception {
        open();
        String ex = unpaidSalesSheet();
        newSheet("C001", "华联商行");

        SheetItemDialog2 d = editor(0);
        ((Spinner) d.getDialog().findViewById(R.id.cmb_paytype)).setSelection(1);
        d.payAmountText.setText("50");
        ((EditText) d.getDialog().findViewById(R.id.txt_remark)).setText("定金");
        save(d);
        assertEquals("1|银行卡||||50.00|蓝单|定金|", rowText(0));

        d = editor(1);
        d.getDialog().findViewById(R.id.btn_exsheetid).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("findExSheetID") != null);
        ExSheetDialog finder = (ExSheetDialog) a.getSupportFragmentManager().findFragmentByTag("findExSheetID");
        // The finder lists only the sheet from `unpaidSalesSheet`, with the amounts 20.00, 0.00
        // and 20.00.
        waitFor(() -> finder.itemList.getAdapter().getCount() == 1);
        assertEquals("1|" + ex + "|20.00|0.00|20.00||", text(finder.itemList.getAdapter().getView(0, null, finder.itemList)));
        finder.itemList.performItemClick(null, 0, 0);
        SheetItemDialog2 linked = d;
        waitFor(() -> ex.equals(((TextView) linked.getDialog().findViewById(R.id.lbl_exsheetid)).getText().toString()));
        // Linking fills the pay amount from the sales sheet and disables both the red and blue
        // choices, so the line is saved as 蓝单.
        assertEquals("20.00", d.payAmountText.getText().toString());
        assertFalse(d.getDialog().findViewById(R.id.rdo_red).isEnabled() || d.getDialog().findViewById(R.id.rdo_blue).isEnabled());
        save(d);
        assertEquals("2|现金|" + ex + "|20.00|0.00|20.00|蓝单||", rowText(1));
        // A blue line's pay amount is drawn in dark grey, unlike the red used for red lines.
        assertEquals(Color.rgb(0x30, 0x30, 0x30), ((LviSheetRecItem) items().getAdapter().getView(1, null, items())).payAmoLabel.getCurrentTextColor());
        // With a linked line on the sheet, the prepay menu item is hidden.
        assertFalse(shown(R.id.menu_sheet_isprepay));
        // The sum is 50 + 20 = 70.00; editing row 0 to 60 then gives 60 + 20 = 80.00.
        assertEquals("70.00", f.lblSumAmo.getText().toString());

        d = editor(0);
        assertEquals("50.00", d.payAmountText.getText().toString());
        assertEquals(1, ((Spinner) d.getDialog().findViewById(R.id.cmb_paytype)).getSelectedItemPosition());
        d.payAmountText.setText("60");
        save(d);
        assertEquals("1|银行卡||||60.00|蓝单|定金|", rowText(0));
        assertEquals("80.00", f.lblSumAmo.getText().toString());

        // Deleting row 0 leaves the linked line and a sum of 20.00; the count of 2 shows the
        // adapter holds one row beyond the saved lines.
        layoutBeforeResult(items(), () -> deleteRow(items(), 0));
        waitFor(() -> items().getAdapter().getCount() == 2);
        assertEquals("20.00", f.lblSumAmo.getText().toString());

        // Reopening the screen shows this sheet again, with the linked line now at row 0.
        open();
        waitFor(() -> items().getAdapter().getCount() == 2);
        d = editor(0);
        d.payAmountText.setText("15");
        save(d);
        assertEquals("1|现金|" + ex + "|20.00|0.00|15.00|蓝单||", rowText(0));
        dialogAfter(() -> menu(a, R.id.menu_submit_sheet)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> f.lblSheetState.getVisibility() == View.VISIBLE);
        JSONObject sales = call("ExSheet", "sheetID", ex).getJSONObject("sheet");
        // After submit the sales sheet keeps state 2 and records 15.0 paid: the linked line's
        // amount, not the 20.00 it showed.
        assertEquals("2|15.0", sales.getString("sheetState") + "|" + sales.getDouble("payed"));
    }

    private boolean shown(int id) {
        waitFor(() -> true);
        return shadowOf(a).getOptionsMenu().findItem(id).isVisible();
    }

    @Test
    public void recRulesCustomerFirstEditableStatePrepayRedBlue() throws Exception {
        open();
        newSheet(null, null);
        // Without a customer, a row click only shows a toast and opens no editor.
        items().performItemClick(null, 0, 0);
        waitFor(() -> true);
        assertEquals("请先选择客户。", ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SheetItem"));

        f.lblCustId.performClick();
        pick(a, "C001", "华联商行");
        waitFor(() -> f.lblCustId.getText().toString().equals("华联商行"));
        SheetItemDialog2 d = editor(0);
        // The red choice makes the line count negative: 30 typed gives the label 红单, red text and
        // a sum of -30.00.
        d.getDialog().findViewById(R.id.rdo_red).performClick();
        d.payAmountText.setText("30");
        save(d);
        LviSheetRecItem red = (LviSheetRecItem) items().getAdapter().getView(0, null, items());
        assertEquals("红单", red.redBlueLabel.getText().toString());
        assertEquals(Color.RED, red.payAmoLabel.getCurrentTextColor());
        assertEquals("-30.00", f.lblSumAmo.getText().toString());
        assertTrue(shown(R.id.menu_sheet_isprepay) && shown(R.id.menu_submit_sheet) && shown(R.id.menu_delete_sheet));
        ListView l = items();
        // Row 0, a saved line, offers a context menu; row 1, the row after the last line, offers
        // none.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
        dialogAfter(() -> l.showContextMenuForChild(l.getChildAt(0))).dismiss();
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(1), 1, 1);
        assertFalse(l.showContextMenuForChild(l.getChildAt(1)));
        assertFalse(shown(R.id.menu_sheet_isref));

        String id = f.lblSheetId.getText().toString();
        // The sheet's redBlue is set to -1 on the server; after refresh, prepay shows the red
        // label and the isref item becomes visible.
        call("RecSheet/Update", "SheetID", id, "redBlue", "-1");
        menu(a, R.id.menu_refresh);
        menu(a, R.id.menu_sheet_isprepay);
        waitFor(() -> f.lblPrepayRed.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.lblPrepayBlue.getVisibility());
        assertTrue(shown(R.id.menu_sheet_isref));
        menu(a, R.id.menu_sheet_isref);
        waitFor(() -> f.lblIsRef.getVisibility() == View.VISIBLE);

        dialogAfter(() -> menu(a, R.id.menu_submit_sheet)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> f.lblSheetState.getVisibility() == View.VISIBLE);
        assertEquals(1, items().getAdapter().getCount());
        // A submitted sheet keeps only its saved line and hides submit and delete.
        assertFalse(shown(R.id.menu_submit_sheet) || shown(R.id.menu_delete_sheet));
        f.lblRemark.performClick();
        AlertDialog remark = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(remark).getView()).setText("改");
        // Header edits on a submitted sheet are refused with a dialog instead of being saved.
        AlertDialog refused = dialogAfter(() -> click(remark, AlertDialog.BUTTON_POSITIVE));
        assertEquals("单据已入账，不能修改", message(refused));
    }
}
