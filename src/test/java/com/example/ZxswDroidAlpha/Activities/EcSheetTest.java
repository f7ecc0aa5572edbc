/*
 * Robolectric tests for the EC sheet screen. They cover header choices, red and blue switching,
 * submitting, paging and deleting. They also cover sheet lines in the dialog editor and the
 * in-page editor, with price, discount and the colour-size grid, plus the EC settings page and its
 * image cache clearing. The EC tablet-layout preference decides which editor a row click opens, so
 * each test sets it before clicking rows. The dialog editor sits under the "SheetItem" tag and the
 * in-page editor under "sheetItem". After the screen reports success, server state is checked with
 * call.
 */
package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.Activities.RecSheetTest.pick;
import static com.example.ZxswDroidAlpha.Activities.RecSheetTest.text;
import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;
import com.example.ZxswDroidAlpha.Controls.LviSheetExItem;
import com.example.ZxswDroidAlpha.Controls.LviSheetItems2;
import com.example.ZxswDroidAlpha.session.SalesSettings;
import com.example.ZxswDroidAlpha.util.DisplayUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J23 EC sheets, J24 EC lines in both editors, J25 EC settings. */
@RunWith(RobolectricTestRunner.class)
public class EcSheetTest extends StandInTest {
    /**
     * Set by open and used by every helper. Calling open again rebuilds the screen and replaces
     * both fields.
     */
    private EcSheetFragment f;
    private SheetActivity a;

    private void open() throws Exception {
        f = RecSheetTest.sheetScreen(this, R.string.sheet_ec);
        a = (SheetActivity) f.getActivity();
    }

    private ListView items() {
        return f.itemsList;
    }

    private String rowText(int i) {
        // Row i's rendered view flattened by RecSheetTest.text into pipe-separated text, so a
        // whole line can be checked in one assertion.
        return text(items().getAdapter().getView(i, null, items()));
    }

    private static void idle() {
        // Advances the main looper 400 ms so that work posted with a delay up to that long runs.
        // waitFor then settles whatever that work started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> true);
    }

    private void newSheet() {
        String before = f.sheetIdLabel.getText().toString();
        menu(a, R.id.menu_new_sheet);
        // The new sheet's ID arrives asynchronously, so a changed label means the sheet is loaded.
        waitFor(() -> !before.equals(f.sheetIdLabel.getText().toString()));
    }

    private void header(View label, String keyword, String name) {
        label.performClick();
        pick(a, keyword, name);
        // The label showing name is the sign that the pick was applied.
        waitFor(() -> ((TextView) label).getText().toString().equals(name));
    }

    private SheetItemDialogFragment dialogEditor(int row) {
        // A row click opens the editor chosen by the tablet-layout setting. This helper expects
        // the dialog one, tagged "SheetItem".
        items().performItemClick(null, row, row);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("SheetItem") != null);
        SheetItemDialogFragment d = (SheetItemDialogFragment) a.getSupportFragmentManager().findFragmentByTag("SheetItem");
        idle();
        return d;
    }

    /** Adds goods through the dialog editor of the blank row, at price (null: as offered). */
    private SheetItemDialogFragment addByDialog(String goods, String price, boolean save) {
        int rows = items().getAdapter().getCount();
        // The last row is the blank row used to add a new line.
        SheetItemDialogFragment d = dialogEditor(rows - 1);
        d.txtGoodsId.requestFocus();
        d.txtGoodsId.setText(goods);
        // Focus leaving the goods ID field starts the goods lookup, and the wait covers its reply.
        d.txtPrice.requestFocus();
        waitFor(() -> d.sheetItem != null && d.lblGoodsName.getText().length() > 0);
        idle();
        if (price != null) {
            d.txtPrice.requestFocus();
            d.txtPrice.setText(price);
            // Focus leaving the price commits it, and the discount is recomputed from the new
            // price. The wait checks both.
            d.txtRemark.requestFocus();
            waitFor(() -> d.sheetItem.salePrice.compareTo(new BigDecimal(price)) == 0
                    && d.txtDiscount.getText().toString().equals(DisplayUtils.formatDiscount(d.sheetItem.discount)));
        }
        // Saving a new line adds one row, because a fresh blank row follows it.
        if (save) save(d, rows + 1);
        return d;
    }

    private void save(SheetItemDialogFragment d, int rows) {
        // The positive button saves. The wait checks the row count and that the dialog fragment
        // has gone.
        layoutBeforeResult(items(), () -> click((AlertDialog) d.getDialog(), AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> items().getAdapter().getCount() == rows && !d.isAdded());
    }

    @Test
    public void ecSheetHeaderRedBlueSubmitPagingDelete() throws Exception {
        open();
        // Off makes row clicks open the dialog editor.
        SalesSettings.getPrefs().setTabletLayoutEc(false);
        assertEquals("", f.sheetIdLabel.getText().toString());
        newSheet();
        String first = f.sheetIdLabel.getText().toString();
        f.storeIdLabel.performClick();
        f.passByLabel.performClick();
        f.ccustIdLabel.performClick();
        waitFor(() -> true);
        // Before the sheet type and customer are chosen, these labels open no finder.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("find"));

        header(f.sheetTypeLabel, null, "调拨出库");
        header(f.custIdLabel, "C001", "华联商行");
        header(f.storeIdLabel, null, "华联一店");
        header(f.ccustIdLabel, null, "阳光服饰");
        header(f.passByLabel, null, "陈经理");
        f.remarkLabel.performClick();
        AlertDialog remark = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(remark).getView()).setText(" 寄卖 ");
        click(remark, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> f.remarkLabel.getText().toString().equals("寄卖"));

        addByDialog("G004", "5", true);
        addByDialog("G004", "7", true);
        // 5 + 7 = 12.00.
        assertEquals("12.00", f.sumAmountLabel.getText().toString());
        // The long press is consumed, so no item click follows it.
        AlertDialog confirm = dialogAfter(() -> assertTrue(items().getOnItemLongClickListener().onItemLongClick(items(), null, 0, 0)));
        assertEquals("是否要删除这条记录？", message(confirm));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Deleting the first line leaves one line plus the blank row, and the sum drops to 7.00.
        waitFor(() -> items().getAdapter().getCount() == 2);
        assertEquals("7.00", f.sumAmountLabel.getText().toString());

        waitFor(() -> true);
        // The title offers the opposite state, so a blue sheet offers the switch to red.
        MenuItem redBlue = shadowOf(a).getOptionsMenu().findItem(R.id.menu_sheet_redblue);
        assertEquals("转为红单", redBlue.getTitle().toString());
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, redBlue);
        // After the switch, row 0's balance amount is drawn in opaque red.
        waitFor(() -> ((LviSheetExItem) items().getAdapter().getView(0, null, items())).balAmoLabel.getCurrentTextColor() == 0xffff0000);
        waitFor(() -> true);
        assertEquals("转为蓝单", shadowOf(a).getOptionsMenu().findItem(R.id.menu_sheet_redblue).getTitle().toString());

        menu(a, R.id.menu_submit_sheet);
        // After submitting, the state label appears and the blank row is gone, leaving only the
        // one line.
        waitFor(() -> f.stateLabel.getVisibility() == View.VISIBLE);
        assertEquals("已入账", f.stateLabel.getText().toString());
        assertEquals(1, items().getAdapter().getCount());
        JSONObject stored = call("EcSheet", "sheetID", first).getJSONObject("sheet");
        // The server copy holds state 1, the chosen header codes, the trimmed remark and redBlue
        // -1.
        assertEquals("1|01|C001|CS01|C002|E01|寄卖|-1", stored.getString("sheetState") + "|" + stored.getString("sheetType") + "|"
                + stored.getString("custID") + "|" + stored.getString("cStoreID") + "|" + stored.getString("cCustID") + "|"
                + stored.getString("passBy") + "|" + stored.getString("remark") + "|" + stored.getInt("redBlue"));

        newSheet();
        String second = f.sheetIdLabel.getText().toString();
        // Paging back reloads the first sheet together with its header names.
        f.prevButton.performClick();
        waitFor(() -> f.sheetIdLabel.getText().toString().equals(first));
        assertEquals("调拨出库|华联商行|华联一店|阳光服饰|陈经理", f.sheetTypeLabel.getText() + "|" + f.custIdLabel.getText() + "|"
                + f.storeIdLabel.getText() + "|" + f.ccustIdLabel.getText() + "|" + f.passByLabel.getText());
        f.nextButton.performClick();
        waitFor(() -> f.sheetIdLabel.getText().toString().equals(second));
        confirm = dialogAfter(() -> menu(a, R.id.menu_delete_sheet));
        // Deleting the second sheet asks for confirmation, then shows the first sheet, and the
        // server no longer finds the deleted one.
        assertEquals("将要删除单据" + second + "，是否继续？", message(confirm));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> f.sheetIdLabel.getText().toString().equals(first));
        assertEquals("单据不存在:" + second, call("EcSheet", "sheetID", second).getString("msg"));
        // Reopening the screen lands on the first sheet again.
        open();
        waitFor(() -> f.sheetIdLabel.getText().toString().equals(first));
    }

    /** The quantity cell of colour row r, size column c of the in-page editor's grid. */
    private static EditText cell(SheetItemFragment p, int r, int c) {
        ListView grid = (ListView) p.getView().findViewById(R.id.lv_items);
        // Grid rows load asynchronously, so row r must exist before its cell is read.
        waitFor(() -> grid.getChildCount() > r);
        // Each grid row's innerLayout holds one quantity field per column.
        return (EditText) ((LviSheetItems2) grid.getChildAt(r)).innerLayout.getChildAt(c);
    }

    private SheetItemFragment inPage(int row) {
        items().performItemClick(null, row, row);
        // With tablet layout on, a row click opens the in-page editor under "sheetItem".
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("sheetItem") != null);
        SheetItemFragment p = (SheetItemFragment) a.getSupportFragmentManager().findFragmentByTag("sheetItem");
        idle();
        return p;
    }

    private void ok(int rows) {
        // menu_ok saves the in-page line and returns to the sheet, and the wait checks both.
        menu(a, R.id.menu_ok);
        waitFor(() -> items().getAdapter().getCount() == rows && a.currentFragment == f);
    }

    @Test
    public void ecLinesDialogAndInPageEditorsPriceDiscountGrid() throws Exception {
        open();
        SalesSettings.getPrefs().setTabletLayoutEc(false);
        newSheet();
        header(f.custIdLabel, "C001", "华联商行");

        SheetItemDialogFragment d = addByDialog("G001", "100", false);
        // A price of 100 against the offered 120.00 gives a discount of 100 / 120 ≈ 0.833, shown
        // as 0.83.
        assertEquals("纯棉衬衫|120.00|0.83", d.lblGoodsName.getText() + "|" + d.lblPrice1.getText() + "|" + d.txtDiscount.getText());
        assertEquals(View.VISIBLE, d.btnQuaColorSize.getVisibility());
        d.btnQuaColorSize.performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("QuaColorSize") != null);
        ActivityHelper grid = (ActivityHelper) a.getSupportFragmentManager().findFragmentByTag("QuaColorSize");
        idle();
        // The back key does not close the colour-size dialog.
        grid.getDialog().onBackPressed();
        assertTrue(grid.getDialog().isShowing());
        grid.colorSpinner.setSelection(1);
        grid.sizeSpinner.setSelection(1);
        // Colour 1, size 1, quantity 2. Submitting and confirming brings a quantity of 2 back to
        // the line: 2 × 100 = 200.00.
        grid.qualityInput.quaInput.setText("2");
        grid.submitButton.performClick();
        ((AlertDialog) grid.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> d.lblQua.getText().toString().equals("2") && d.lblAmount.getText().toString().equals("200.00"));
        save(d, 2);
        assertEquals("1|G001|纯棉衬衫|件|100.00|2|200.00|0.83||", rowText(0));

        // On: the next row click opens the in-page editor.
        SalesSettings.getPrefs().setTabletLayoutEc(true);
        SheetItemFragment p0 = inPage(1), p = p0;
        EditText goodsId = (EditText) p.getView().findViewById(R.id.txt_goodsid);
        goodsId.requestFocus();
        goodsId.setText("G002");
        p.priceInput.requestFocus();
        waitFor(() -> ((TextView) p0.getView().findViewById(R.id.lbl_goodsname)).getText().toString().equals("休闲长裤"));
        idle();
        // 3 in colour row 0, column 1 gives 450.00, so G002 is offered at 150. A discount of 0.8
        // then brings the price to 120.00 and the amount to 360.00.
        cell(p, 0, 1).setText("3");
        TextView amount = (TextView) p.getView().findViewById(R.id.lbl_amo);
        assertEquals("450.00", amount.getText().toString());
        ((EditText) p.getView().findViewById(R.id.txt_discount)).setText("0.8");
        assertEquals("120.00|360.00", p.priceInput.getText() + "|" + amount.getText());
        ok(3);
        assertEquals("2|G002|休闲长裤|条|120.00|3|360.00|0.8||", rowText(1));

        p = inPage(0);
        SheetItemFragment q = p;
        waitFor(() -> q.priceInput.getText().toString().equals("100.00"));
        idle();
        // The earlier pick of colour 1, size 1 shows in row 1, column 1. Raising it to 4 makes 4 ×
        // 100 = 400.00.
        assertEquals("2", cell(p, 1, 1).getText().toString());
        cell(p, 1, 1).setText("4");
        ok(3);
        assertEquals("1|G001|纯棉衬衫|件|100.00|4|400.00|0.83||", rowText(0));
        // Totals: quantity 4 + 3 = 7 and amount 400 + 360 = 760.00.
        assertEquals("7|760.00", f.sumQuantityLabel.getText() + "|" + f.sumAmountLabel.getText());
        JSONObject line = call("EcSheet/QuerySheetItem", "sheetID", f.sheetIdLabel.getText().toString(), "id", "2").getJSONObject("sheetItem");
        assertEquals("[{\"colorOrSize\":\"黑\",\"cs\":[{\"cs\":2,\"qua\":3}]}]", line.getJSONArray("sheetItems").toString());

        SalesSettings.getPrefs().setTabletLayoutEc(false);
        SheetItemDialogFragment e = dialogEditor(0);
        waitFor(() -> e.txtPrice.getText().toString().equals("100.00"));
        e.txtDiscount.requestFocus();
        e.txtDiscount.setText("0.5");
        e.txtRemark.requestFocus();
        // Discount 0.5 on the offered 120 sets the price to 60.00, so the row amount becomes 60 ×
        // 4 = 240.00.
        waitFor(() -> e.txtPrice.getText().toString().equals("60.00"));
        save(e, 3);
        waitFor(() -> rowText(0).equals("1|G001|纯棉衬衫|件|60.00|4|240.00|0.5||"));
    }

    @Test
    public void ecSettingsStoreEcFlagsAndClearImageCache() throws Exception {
        open();
        menu(a, R.id.menu_setting);
        EcSettingsFragment s = (EcSettingsFragment) a.getSupportFragmentManager().findFragmentByTag("setting");
        waitFor(() -> s.getView() != null);
        // The EC tablet layout starts on.
        assertTrue(s.tabletLayoutCheck.isChecked());
        s.tabletLayoutCheck.performClick();
        s.goodsImageCheck.performClick();
        SalesSettings prefs = SalesSettings.getPrefs();
        // Only the EC flags changed; the EX flags keep their values.
        assertEquals("false|true|true|false", prefs.isTabletLayoutEc() + "|" + prefs.isGoodsShowImageEc() + "|"
                + prefs.isTabletLayoutEx() + "|" + prefs.isGoodsShowImageEx());

        ImageLoader.getInstance().getDiskCache().save("http://x/g001.png", new ByteArrayInputStream(new byte[]{1, 2}), null);
        ImageLoader.getInstance().getMemoryCache().put("g001", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertTrue(ImageLoader.getInstance().getDiskCache().get("http://x/g001.png").exists());
        // Clearing empties both the disk cache and the memory cache.
        s.clearCacheButton.performClick();
        assertEquals("图片缓存已清空。", ShadowToast.getTextOfLatestToast());
        assertFalse(ImageLoader.getInstance().getDiskCache().get("http://x/g001.png").exists());
        assertNull(ImageLoader.getInstance().getMemoryCache().get("g001"));

        a.onBackPressed();
        waitFor(() -> a.currentFragment == f);
        newSheet();
        header(f.custIdLabel, "C001", "华联商行");
        SheetItemDialogFragment d = dialogEditor(0);
        // With tablet layout off, row 0 opens only the dialog editor.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("sheetItem"));
        d.getDialog().dismiss();

        menu(a, R.id.menu_setting);
        // The same settings fragment comes back showing the saved flags.
        waitFor(() -> a.currentFragment == s);
        assertEquals("false|true", s.tabletLayoutCheck.isChecked() + "|" + s.goodsImageCheck.isChecked());
        s.tabletLayoutCheck.performClick();
        a.onBackPressed();
        waitFor(() -> a.currentFragment == f);
        SheetItemFragment p = inPage(0);
        EditText goodsId = (EditText) p.getView().findViewById(R.id.txt_goodsid);
        goodsId.requestFocus();
        goodsId.setText("G001");
        p.priceInput.requestFocus();
        waitFor(() -> p.priceInput.getText().toString().equals("120.00"));
        idle();
        ListView grid = (ListView) p.getView().findViewById(R.id.lv_items);
        waitFor(() -> grid.getChildCount() == 2);
        // With goods images on, the grid rows show the goods image.
        assertEquals(View.VISIBLE, ((LviSheetItems2) grid.getChildAt(0)).goodsImage.getVisibility());
    }

    @Test
    public void ecRulesIncompleteLineQuantityDiscardAndSubmitRefusal() throws Exception {
        open();
        SalesSettings.getPrefs().setTabletLayoutEc(false);
        newSheet();
        // Submitting without a customer is refused, and the sheet stays unposted.
        AlertDialog refused = dialogAfter(() -> menu(a, R.id.menu_submit_sheet));
        assertEquals("请选择客户", message(refused));
        assertEquals(View.GONE, f.stateLabel.getVisibility());
        header(f.custIdLabel, "C001", "华联商行");

        SheetItemDialogFragment d = dialogEditor(0);
        ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("数据不完整，提交失败", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isAdded());
        d.getDialog().dismiss();
        waitFor(() -> !d.isAdded());

        SheetItemDialogFragment g = dialogEditor(0);
        g.txtGoodsId.setText("G001");
        // The search action on the goods ID field also starts the lookup.
        g.txtGoodsId.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> g.sheetItem != null && g.lblGoodsName.getText().length() > 0);
        idle();
        g.txtDiscount.requestFocus();
        g.txtDiscount.setText("0.5");
        g.txtRemark.requestFocus();
        g.btnQuaColorSize.performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("QuaColorSize") != null);
        ActivityHelper grid = (ActivityHelper) a.getSupportFragmentManager().findFragmentByTag("QuaColorSize");
        idle();
        grid.qualityInput.quaInput.setText("0");
        grid.submitButton.performClick();
        // A zero quantity is refused with a toast. 1 is accepted, which gives 60.00 at the halved
        // price.
        assertEquals("数量必须大于0。", ShadowToast.getTextOfLatestToast());
        grid.qualityInput.quaInput.setText("1");
        grid.submitButton.performClick();
        ((AlertDialog) grid.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> g.lblAmount.getText().toString().equals("60.00"));
        save(g, 2);

        SalesSettings.getPrefs().setTabletLayoutEc(true);
        SheetItemFragment p = inPage(0);
        waitFor(() -> p.priceInput.getText().toString().equals("60.00"));
        idle();
        p.priceInput.setText("90");
        // A changed price makes back ask before discarding. Confirming leaves the line as it was
        // saved, at 60.00.
        AlertDialog discard = dialogAfter(() -> a.onBackPressed());
        assertEquals("单据内容已修改，是否放弃修改并返回？", message(discard));
        click(discard, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> a.currentFragment == f);
        assertEquals("1|G001|纯棉衬衫|件|60.00|1|60.00|0.5||", rowText(0));
    }
}
