/*
 * Robolectric tests for the EX sheet screen: submitting with payment, prepay, rounding and a cost
 * price; searching the sheet browser and opening a row; storing EX defaults and flags on the
 * settings page; and showing goods images by colour. Each test opens the EX fragment with
 * ExSheetTest.open, builds a draft and its lines through the shared helpers, works the views, then
 * checks both the shown text and the server state that call returns. Replies arrive
 * asynchronously, so every step that waits on one goes through waitFor or settle before asserting.
 * The prepay, submitDialog, shown and page helpers are static so other tests can reuse them.
 */
package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.Activities.ExSheetTest.addLine;
import static com.example.ZxswDroidAlpha.Activities.ExSheetTest.contextMenu;
import static com.example.ZxswDroidAlpha.Activities.ExSheetTest.draft;
import static com.example.ZxswDroidAlpha.Activities.ExSheetTest.open;
import static com.example.ZxswDroidAlpha.Activities.ExSheetTest.pick;
import static com.example.ZxswDroidAlpha.Activities.ExSheetTest.settle;
import static com.example.ZxswDroidAlpha.Activities.ExSheetTest.text;
import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;
import com.example.ZxswDroidAlpha.Controls.AccountSelector;
import com.example.ZxswDroidAlpha.Controls.LviSheetExBrowserItem;
import com.example.ZxswDroidAlpha.Controls.LviSheetItems2;
import com.example.ZxswDroidAlpha.Controls.SheetFindGoodsItemView;
import com.example.ZxswDroidAlpha.session.SalesSettings;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J18 submit, J19 sheet browser, J20 EX settings, J29 goods images by colour. */
@RunWith(RobolectricTestRunner.class)
public class ExSheetToolsTest extends StandInTest {

    /** A paid-in advance of amount for customer C001, through a receipt sheet on the server. */
    static void prepay(String amount) throws Exception {
        // Each later call carries the sheetID that CreateNewSheet returned. The receipt is
        // submitted last so its amount counts as the customer's advance, which the submit dialog
        // then shows as the prepay total.
        String rec = call("RecSheet/CreateNewSheet").getJSONObject("sheet").getString("sheetID");
        call("RecSheet/Update", "sheetID", rec, "custID", "C001", "isPrepay", "true");
        // One payment line with id 0 carries the whole amount; with prepay("50") the submit dialog
        // later shows 50.00.
        call("RecSheet/UpdateItems", "sheetID", rec, "id", "0", "payType", "01", "payAmo", amount);
        call("RecSheet/Submit", "sheetID", rec);
    }

    /**
     * Opens the submit dialog from the menu and returns it once its account spinner has been
     * filled and shows account 02. The wait is met only when the selected account is 02, so
     * callers store setAcc("02") before calling this.
     */
    static AlertDialog submitDialog(SheetActivity a) {
        choose(a, R.id.menu_submit_sheet);
        // The dialog fragment is added asynchronously; reading it before this wait would cast
        // null.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("submit") != null);
        AlertDialog d = (AlertDialog) ((ExSubmitDialog) a.getSupportFragmentManager().findFragmentByTag("submit")).getDialog();
        // The accounts load only after the PreSubmit reply, and preselect the stored account 02.
        Spinner acc = (Spinner) d.findViewById(R.id.cmb_accid);
        // Testing the accId, and not only that an item is selected, makes sure the stored account
        // has been applied rather than the spinner's first entry.
        waitFor(() -> acc.getSelectedItem() != null && "02".equals(((AccountSelector.AccountOption) acc.getSelectedItem()).accId));
        return d;
    }

    /**
     * The draft carries a remark, a G001 line of 2 at 100 and a G004 line, and C001 has 50 prepaid
     * and 200 owed.
     */
    @Test
    public void submitWithPaymentPrepayRoundingAndCostPrice() throws Exception {
        SheetExFragment f = open(this);
        SheetActivity a = (SheetActivity) f.getActivity();
        String id = draft(f);
        call("ExSheet/Update", "SheetID", id, "remark", "春节备货");
        addLine(f, "G001", "100", "白", "S", "2");
        addLine(f, "G004", "3");
        prepay("50");
        SalesSettings.getPrefs().setAcc("02");
        SalesSettings.getPrefs().setSubmitAutoFillAmo(true);
        AlertDialog d = submitDialog(a);
        // The sheet comes to 203.00 (200.00 from G001 plus the G004 line). With auto-fill on,
        // txt_amo starts at the full 203.00, and the arrears label shows the 200.00 owed.
        assertEquals("203.00|50.00|此客户当前欠款：200.00元|203.00", shown(d, R.id.lbl_sheetamo) + "|" + shown(d, R.id.lbl_prepay) + "|"
                + shown(d, R.id.lbl_cust_arrear) + "|" + shown(d, R.id.txt_amo));

        ((CheckBox) d.findViewById(R.id.chk_prepay)).setChecked(true);
        ((EditText) d.findViewById(R.id.txt_prepay)).setText("60");
        // A prepay offset of 60 exceeds the 50 available, so OK shows an error and leaves the
        // submit dialog open for another try.
        AlertDialog err = dialogAfter(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals("冲预付款金额 不能大于 预付款金额。", message(err));
        click(err, AlertDialog.BUTTON_POSITIVE);
        ((CheckBox) d.findViewById(R.id.chk_prepay)).setChecked(false);
        // With the prepay offset off, OK asks for confirmation before posting.
        AlertDialog confirm = dialogAfter(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals("是否确定入账？", message(confirm));
        // Confirming checks cost prices first: G004 has none, so a notice comes up and, once
        // dismissed, the costPrice dialog opens.
        AlertDialog cost = dialogAfter(() -> click(confirm, AlertDialog.BUTTON_POSITIVE));
        assertEquals("货品 G004 没有成本价", message(cost));
        click(cost, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("costPrice") != null);
        // A cost of 1.5 with the second cost type is entered and saved for G004.
        AlertDialog cp = (AlertDialog) ((CostPriceDialog) a.getSupportFragmentManager().findFragmentByTag("costPrice")).getDialog();
        ((RadioButton) cp.findViewById(R.id.rdo_costtype_2)).setChecked(true);
        ((EditText) cp.findViewById(R.id.txt_cost_price)).setText("1.5");
        click(cp, AlertDialog.BUTTON_POSITIVE);
        // Saving the cost price closes its dialog without posting the sheet, so the state label is
        // still empty and the submit must be done again.
        settle();
        assertFalse(cp.isShowing());
        assertEquals("", text(f.sheetStateLabel));

        // The second attempt succeeds now that G004 has a cost price.
        AlertDialog d2 = submitDialog(a);
        ((CheckBox) d2.findViewById(R.id.chk_prepay)).setChecked(true);
        EditText pre = (EditText) d2.findViewById(R.id.txt_prepay), dot = (EditText) d2.findViewById(R.id.txt_moling);
        pre.setText("30");
        dot.setText("3");
        // The amount is recomputed from the focus listener, so the test fires it by hand. With 30
        // offset from prepay and 3 rounded off, txt_amo becomes 203 - 30 - 3 = 170.00, while the
        // sheet total stays 203.00.
        dot.getOnFocusChangeListener().onFocusChange(dot, false);
        assertEquals("170.00|203.00", shown(d2, R.id.txt_amo) + "|" + shown(d2, R.id.lbl_submitamo));
        // OK opens the confirmation, and confirming it posts the sheet.
        click(dialogAfter(() -> d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick()), AlertDialog.BUTTON_POSITIVE);
        settle();
        assertFalse(d2.isShowing());
        assertEquals("已结算|春节备货", text(f.sheetStateLabel) + "|" + text(f.remarkLabel));
        // Once the sheet is settled, the submit item leaves the menu.
        assertFalse(ExSheetTest.menuItem(a, R.id.menu_submit_sheet).isVisible());
        JSONObject s = call("ExSheet", "sheetID", id).getJSONObject("sheet");
        // The paid amount counts all three parts: 170 paid, 30 from prepay and 3 rounding, making
        // 203, and the state is 1.
        assertEquals("1|203", s.getString("sheetState") + "|" + s.getString("payed"));
        JSONObject cust = call("ExSheet/PreSubmit", "sheetID", id).getJSONObject("preSubmit");
        // The prepay drops from 50 to 20 after the 30 offset. The arrears stay at 200 because this
        // sheet was paid in full.
        assertEquals("20|200", cust.getString("custPrepay") + "|" + cust.getString("custArrear"));
    }

    /**
     * Reads the text of a dialog view by id. EditText extends TextView, so input fields such as
     * txt_amo can be read this way too.
     */
    static String shown(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * The first sheet (2 at 100, so 200) is submitted with 50 from account 01, which leaves 150
     * unpaid. A red hedge copy of it is then made, and a new draft is moved to C002 so that the
     * C001 search has something to leave out.
     */
    @Test
    public void browserSearchesAndOpens() throws Exception {
        SheetExFragment f = open(this);
        SheetActivity a = (SheetActivity) f.getActivity();
        String first = draft(f);
        addLine(f, "G001", "100", "白", "S", "2");
        call("ExSheet/Submit", "sheetID", first, "dotAmo", "0", "prePay", "0", "submitAcc", "[{\"accID\":\"01\",\"payAmo\":50}]");
        call("ExSheet/CopySheet", "sheetID", first, "hedgeRedSheet", "true");
        draft(f);
        call("ExSheet/Update", "SheetID", text(f.sheetIdLabel), "custID", "C002");
        // The browser replaces the EX fragment as the activity's current fragment, so the wait
        // below keys on that.
        f.browserButton.performClick();
        waitFor(() -> a.currentFragment instanceof ExSheetBrowserFragment);
        android.view.View v = a.currentFragment.getView();
        v.findViewById(R.id.btn_custid).performClick();
        pick(a, "C001", "华联商行");
        ((Spinner) v.findViewById(R.id.cmb_sheetstate)).setSelection(2);
        shadowOf(a).clickMenuItem(R.id.menu_search);
        settle();
        ListView list = (ListView) v.findViewById(R.id.lv_items);
        // The row is built straight from the adapter with no convertView, so it does not depend on
        // the ListView having laid out its children.
        LviSheetExBrowserItem row = (LviSheetExBrowserItem) list.getAdapter().getView(0, null, list);
        assertEquals(first + "|华联商行|挂账|2|200.00|50.00|150.00", text(row.sheetIdLabel) + "|" + text(row.custNameLabel) + "|"
                + text(row.sheetStateLabel) + "|" + text(row.balQuaLabel) + "|" + text(row.balAmoLabel) + "|"
                + text(row.payedLabel) + "|" + text(row.unpayLabel));
        // The adapter's last item is a totals row. Its amount is 0.00 while the first row shows
        // 200.00, so the other matching rows must net to -200.
        LviSheetExBrowserItem total = (LviSheetExBrowserItem) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("合计|0.00", text(total.passDateLabel) + "|" + text(total.balAmoLabel));
        // A refused search leaves the rows and totals shown as they were.
        HttpHelper.init(true);
        AlertDialog refused = dialogAfter(() -> shadowOf(a).clickMenuItem(R.id.menu_search));
        assertEquals("未登录或登录已过期", message(refused));
        click(refused, AlertDialog.BUTTON_POSITIVE);
        // A layout pass is forced so that any change the refused search made to the adapter would
        // show; the first row and the totals must stay the same.
        ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
        total = (LviSheetExBrowserItem) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(first + "|合计|0.00", text(((LviSheetExBrowserItem) list.getAdapter().getView(0, null, list)).sheetIdLabel) + "|"
                + text(total.passDateLabel) + "|" + text(total.balAmoLabel));
        // The session is restored before the row is opened, because opening it loads the sheet
        // from the server.
        loginBehindCheck();
        // Clicking a row returns to the EX fragment loaded with that sheet, whose sum shows the
        // same 200.00.
        list.performItemClick(row, 0, 0);
        waitFor(() -> a.currentFragment == f && text(f.sheetIdLabel).equals(first));
        assertEquals("200.00", text(f.sumAmountLabel));
    }

    /**
     * Each picker button takes its choice from the selection list; picks with an empty id are
     * matched by name only.
     */
    @Test
    public void settingsStoreDefaultsAndFlags() throws Exception {
        SheetExFragment f = open(this);
        SheetActivity a = (SheetActivity) f.getActivity();
        choose(a, R.id.menu_setting);
        waitFor(() -> a.currentFragment instanceof SheetExSettingsFragment);
        SheetExSettingsFragment s = (SheetExSettingsFragment) a.currentFragment;
        settle();
        s.storeButton.performClick();
        pick(a, "", "一号店");
        s.passByButton.performClick();
        pick(a, "", "刘业务");
        s.custButton.performClick();
        pick(a, "C003", "南方百货");
        s.accButton.performClick();
        pick(a, "", "支付宝");
        assertEquals("一号店|刘业务|南方百货|支付宝", text(s.storeButton) + "|" + text(s.passByButton) + "|" + text(s.custButton) + "|" + text(s.accButton));
        // The tablet flag is flipped from whatever it was, and the stored value is asserted as
        // false, so the check assumes it started on.
        s.tabletLayoutCheck.setChecked(!s.tabletLayoutCheck.isChecked());
        s.autoFillAmountCheck.setChecked(true);
        // Clearing the image cache shows its toast right away, with no request behind it.
        s.clearCacheButton.performClick();
        assertEquals("图片缓存已清空。", ShadowToast.getTextOfLatestToast());
        assertFalse(SalesSettings.getPrefs().isTabletLayoutEx());
        assertTrue(SalesSettings.getPrefs().isSubmitAutoFillAmo());
        // The customer and account picks are stored locally (account becomes 03), while store and
        // passBy are asserted on the server's sheet defaults before the page is left.
        assertEquals("C003|03", SalesSettings.getPrefs().getCust() + "|" + SalesSettings.getPrefs().getAcc());
        JSONObject def = call("ExSheet/GetSheetDefault").getJSONObject("sheetDefault");
        assertEquals("S02|E02", def.getString("storeID") + "|" + def.getString("passBy"));

        // A new sheet made after going back takes the stored customer, store and passBy.
        a.onBackPressed();
        waitFor(() -> a.currentFragment == f);
        choose(a, R.id.menu_new_sheet);
        waitFor(() -> text(f.custIdLabel).equals("南方百货"));
        assertEquals("一号店|刘业务", text(f.storeIdLabel) + "|" + text(f.passByLabel));
        // Coming back to settings must bring back the same page with its picks and flags as they
        // were left.
        choose(a, R.id.menu_setting);
        waitFor(() -> a.currentFragment instanceof SheetExSettingsFragment);
        SheetExSettingsFragment again = (SheetExSettingsFragment) a.currentFragment;
        // The page is shown again as it was left, with the defaults it holds: no request is made.
        assertEquals("一号店|南方百货|支付宝", text(again.storeButton) + "|" + text(again.custButton) + "|" + text(again.accButton));
        assertFalse(again.tabletLayoutCheck.isChecked());
    }

    @Test
    public void imagesByColourFromLineMenu() throws Exception {
        SheetExFragment f = open(this);
        SheetActivity a = (SheetActivity) f.getActivity();
        draft(f);
        addLine(f, "G002", "150", "黑", "28", "1");
        addLine(f, "G001", "100", "白", "S", "2");
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextMenu(f, 1).findItem(0));
        Intent intent = shadowOf(a).getNextStartedActivity();
        ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        ImageViewerActivity iv = viewer.get();
        ImageViewerFragment vf = (ImageViewerFragment) iv.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = (ViewPager) iv.findViewById(R.id.pager);
        // The viewer lists every colour of the sheet's goods in line order and includes G001 blue,
        // which is on no line, making three pages.
        waitFor(() -> vf.colors != null && pager.getAdapter().getCount() == 3);
        assertEquals("G002黑|G001白|G001蓝", vf.colors.get(0).goodsId + vf.colors.get(0).color + "|" + vf.colors.get(1).goodsId
                + vf.colors.get(1).color + "|" + vf.colors.get(2).goodsId + vf.colors.get(2).color);
        // The pager opens on the colour of the line whose menu was used: white G001 at index 1.
        waitFor(() -> pager.getCurrentItem() == 1);
        ImagePageFragment page = page(iv, "G001", "白");
        assertEquals("G001", text(page.goodsLabel));
        waitFor(() -> page.bitmap != null);
        assertNotNull(page.imageView.getDrawable());
        // Once the bitmap has loaded, the progress bar is back at 0.
        assertEquals(0, page.progressBar.getProgress());
        // Moving the page indicator moves the pager too, and the page for that colour then loads
        // its own image.
        vf.pageIndicator.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        ImagePageFragment blue = page(iv, "G001", "蓝");
        waitFor(() -> blue.bitmap != null);
        // Turned, the viewer shows one pager with the same colours again.
        ImageViewerActivity turned = viewer.recreate().get();
        ViewPager again = (ViewPager) turned.findViewById(R.id.pager);
        waitFor(() -> again.getAdapter().getCount() == 3);
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.container)).getChildCount());

        SalesSettings.getPrefs().setGoodsShowImageEx(true);
        f.itemList.performItemClick(null, 1, 1);
        waitFor(() -> a.currentFragment instanceof SheetItemFragment2);
        ListView grid = (ListView) a.currentFragment.getView().findViewById(R.id.lv_items);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        LviSheetItems2 white = (LviSheetItems2) grid.getAdapter().getView(1, null, grid);
        waitFor(() -> white.goodsImage.getDrawable() != null);
        white.goodsImage.performClick();
        Intent byGoods = shadowOf(a).getNextStartedActivity();
        // Tapping the image opens the viewer by goods alone: the Intent carries goodsID G001 and
        // no sheetID.
        assertEquals("G001|null", byGoods.getStringExtra("goodsID") + "|" + byGoods.getStringExtra("sheetID"));

        // A finder row that showed G001 is reused for G003 (no image) while G001's image still loads: it stays blank.
        ImageLoader.getInstance().pause();
        EditText code = (EditText) a.currentFragment.getView().findViewById(R.id.txt_goodsid);
        code.setText("G");
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("find") instanceof GoodsFindFragment
                && ((GoodsFindFragment) a.getSupportFragmentManager().findFragmentByTag("find")).resultList.getChildCount() > 2);
        ListView found = ((GoodsFindFragment) a.getSupportFragmentManager().findFragmentByTag("find")).resultList;
        SheetFindGoodsItemView reused = (SheetFindGoodsItemView) found.getChildAt(0);
        assertEquals("G001", text(reused.idText));
        // Passing the laid-out row as convertView makes the adapter rebind that same view to
        // position 2.
        found.getAdapter().getView(2, reused, found);
        assertEquals("G003", text(reused.idText));
        ImageLoader.getInstance().resume();
        String tag = GoodsFindFragment.class.getName();
        // The wait ends when GoodsFindFragment logs a message starting with complete, so the late
        // G001 image has arrived. It must not have been drawn into the row that now shows G003.
        waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith("complete")));
        assertEquals(View.INVISIBLE, reused.goodsImage.getVisibility());
    }

    /** The page fragment the pager made for a goods colour. */
    static ImagePageFragment page(ImageViewerActivity iv, String goods, String color) {
        // A one-element array lets the lambda store its match, since it cannot assign a local
        // variable. Fragments without a view are skipped, and if several match, the last one in
        // the list wins.
        ImagePageFragment[] found = new ImagePageFragment[1];
        waitFor(() -> {
            for (android.support.v4.app.Fragment fr : iv.getSupportFragmentManager().getFragments())
                if (fr instanceof ImagePageFragment && fr.getView() != null && goods.equals(fr.getArguments().getString("goodsID"))
                        && color.equals(fr.getArguments().getString("color"))) found[0] = (ImagePageFragment) fr;
            return found[0] != null;
        });
        return found[0];
    }
}
