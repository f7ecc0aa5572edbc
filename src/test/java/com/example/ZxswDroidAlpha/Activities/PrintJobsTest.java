/*
 * Tests for printing from sheet screens: adding, testing, selecting and deleting Wi-Fi and
 * Bluetooth printers; previews and the picture and ticket jobs that reach a local printer socket;
 * when the print item is shown; and the print settings screen with its saved setting files.
 * startPrinter opens the printer socket and deletes every setting file before each test, so the
 * first load of a file reliably reports that it is missing. Sheets are built on the server with
 * call, then opened through their menu tile, and printManager brings up the print manager fragment
 * that the other helpers work on.
 */
package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.Controls.PrinterItemView;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;
import com.example.ZxswDroidAlpha.print.PrintSheet;
import com.example.ZxswDroidAlpha.print.PrintTemplate;
import com.example.ZxswDroidAlpha.print.PrinterConnection;
import com.example.ZxswDroidAlpha.print.ReceiptTemplate;
import com.example.ZxswDroidAlpha.session.AppSettings;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PrinterStandIn;

/** J30 preview and print, J31 printers, J32 print settings and files. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest extends StandInTest {

    /**
     * The printer socket for the current test: started in startPrinter, stopped in stopPrinter,
     * and its received bytes are read by print.
     */
    private PrinterStandIn printer;

    @Before
    public void startPrinter() throws Exception {
        // Port 0 takes any free port; tests read it back with getPort when they add the Wi-Fi
        // printer.
        printer = PrinterStandIn.start(0);
        for (String f : new String[]{"ex.prs", "ex_ticket.pts", "exdetail.prs", "rec.prs"})
            PrinterConnection.settingFile(f).delete();
    }

    @After
    public void stopPrinter() throws Exception {
        printer.stop();
    }

    /** An EX sheet of 华联商行 from 总仓: 纯棉衬衫 白 S 2, M 1 at 120, made as the EX screen makes it. */
    static String exSheet() throws Exception {
        // The line holds 2 of size 1 and 1 of size 2 at 120, so the sheet totals 3 × 120 = 360.00,
        // which the ticket test checks.
        String id = call("ExSheet/CreateNewSheet", "custID", "C001").getJSONObject("sheet").getString("sheetID");
        call("ExSheet/Update", "sheetID", id, "storeID", "S01");
        int line = call("ExSheet/CreateNewSheetItem", "sheetID", id, "goodsID", "G001").getJSONObject("sheetItem").getInt("id");
        call("ExSheet/UpdateItems", "sheetID", id, "id", Integer.toString(line), "salPrice", "120",
                "items", "[{\"colorOrSize\":\"白\",\"cs\":[{\"cs\":1,\"qua\":2},{\"cs\":2,\"qua\":1}]}]");
        return id;
    }

    /** A receipt sheet of 华联商行 with 100 in cash, made as the REC screen makes it. */
    static String recSheet() throws Exception {
        // The payment line goes in with id 0, as in a new receipt sheet.
        String id = call("RecSheet/CreateNewSheet").getJSONObject("sheet").getString("sheetID");
        call("RecSheet/Update", "sheetID", id, "custID", "C001");
        call("RecSheet/UpdateItems", "sheetID", id, "id", "0", "payType", "01", "payAmo", "100");
        return id;
    }

    /** Opens a sheet screen from its menu tile and waits until it shows sheetID. */
    static SheetActivity openSheet(int tileId, String sheetID) {
        // The Intent comes from clicking the tile on a newly built menu, so each sheet screen
        // starts as the app starts it.
        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class, clickTile(MenuTest.menu(), tileId)).setup().get();
        waitFor(() -> ((TextView) sheet.findViewById(R.id.lbl_sheetid)).getText().toString().equals(sheetID));
        return sheet;
    }

    static String toast(Activity a, int id) {
        choose(a, id);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The fragment's views are made asynchronously, so the wait includes printerList to avoid a
     * null list in count and row.
     */
    static PrintManagerFragment printManager(SheetActivity a, int id) {
        choose(a, id);
        waitFor(() -> a.currentFragment instanceof PrintManagerFragment && ((PrintManagerFragment) a.currentFragment).printerList != null);
        return a.findFragment("print");
    }

    static AddPrinterDialogFragment newPrinter(SheetActivity a) {
        choose(a, R.id.menu_new_printer);
        waitFor(() -> a.findFragment("printerAdd") != null);
        return a.findFragment("printerAdd");
    }

    /**
     * The condition is already true, so this waitFor serves only as a pause after the click.
     */
    static void button(AddPrinterDialogFragment d, int which) {
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }

    /**
     * The printer is named for the delete prompt, which quotes the name. Passing BUTTON_NEUTRAL
     * tests the connection, while BUTTON_POSITIVE tries to add the printer.
     */
    static AddPrinterDialogFragment wifi(SheetActivity a, String ip, String port, int which) {
        AddPrinterDialogFragment d = newPrinter(a);
        d.ipField.setText(ip);
        d.portField.setText(port);
        d.wifiNameField.setText("前台");
        button(d, which);
        return d;
    }

    static int count(PrintManagerFragment p) {
        return p.printerList.getAdapter().getCount();
    }

    static PrinterItemView row(PrintManagerFragment p, int i) {
        return (PrinterItemView) p.printerList.getAdapter().getView(i, null, p.printerList);
    }

    @Test
    public void managePrinters() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A bonded Bluetooth device is set up, and the permissions granted, so the Bluetooth
        // refresh later finds exactly one device.
        BluetoothDevice bt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bt).setName("蓝牙票据机");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bt));
        loginBehindCheck();
        SheetActivity a = openSheet(R.string.sheet_ex, exSheet());
        PrintManagerFragment p = printManager(a, R.id.menu_print_hz);
        // Connecting with an empty printer list shows an error instead of printing.
        assertEquals("没有打印机。", message(dialogAfter(() -> p.connectButton.performClick())));
        // The dialog keeps a printer without an address or with a malformed IP out of the list.
        wifi(a, "127.0.0.1", "", AlertDialog.BUTTON_POSITIVE).dismiss();
        assertEquals("无法获取打印机地址", ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        wifi(a, "localhost", "9100", AlertDialog.BUTTON_POSITIVE).dismiss();
        assertEquals("IP地址格式错误", ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertEquals(0, count(p));

        // Opening and closing a ServerSocket gives a port that nothing listens on, so the
        // connection test fails with ConnectException.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AddPrinterDialogFragment down = wifi(a, "127.0.0.1", Integer.toString(closed.getLocalPort()), AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> down.msgLabel.getText().toString().startsWith("java.net.ConnectException"));
        down.dismiss();
        waitFor(() -> true);
        // Against the printer socket the test succeeds; OK then adds the printer, listed as
        // host:port.
        AddPrinterDialogFragment d = wifi(a, "127.0.0.1", Integer.toString(printer.getPort()), AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> d.msgLabel.getText().toString().equals("连接成功！"));
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count(p));
        assertEquals("127.0.0.1:" + printer.getPort(), row(p, 0).printerIdText.getText().toString());

        AddPrinterDialogFragment b = newPrinter(a);
        // Choosing Bluetooth shows its panel, and refreshing fills the spinner with the bonded
        // devices.
        b.printerTypeGroup.check(R.id.rdo_bt);
        assertEquals(View.VISIBLE, b.btPanel.getVisibility());
        b.btRefreshButton.performClick();
        assertEquals(1, b.btSpinner.getAdapter().getCount());
        b.btSpinner.setSelection(0);
        button(b, AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> b.msgLabel.getText().toString().equals("连接成功！"));
        button(b, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, count(p));
        assertEquals("蓝牙票据机", row(p, 1).printerNameText.getText().toString());

        // Clicking the Bluetooth row marks it selected; a long click on the Wi-Fi row asks to
        // delete it and removes it.
        p.printerList.performItemClick(row(p, 1), 1, 1);
        assertEquals(View.VISIBLE, row(p, 1).selectedLabel.getVisibility());
        AlertDialog ask = dialogAfter(() -> p.printerList.getOnItemLongClickListener().onItemLongClick(p.printerList, row(p, 0), 0, 0));
        assertEquals("要删除打印机[前台]吗？", message(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count(p));

        // A newly opened sheet screen still lists the Bluetooth printer, so the list outlives the
        // fragment.
        PrintManagerFragment q = printManager(openSheet(R.string.sheet_ex, exSheet()), R.id.menu_print_hz);
        assertEquals(1, count(q));
        assertEquals("00:11:22:33:44:55", row(q, 0).printerIdText.getText().toString());
    }

    /** Prints with button and waits for the whole job (ending in tail) at the printer. */
    byte[] print(View button, byte[] tail) {
        printer.clear();
        button.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && printer.getReceived().length >= tail.length
                && indexOf(printer.getReceived(), tail, printer.getReceived().length - tail.length) >= 0);
        return printer.getReceived();
    }

    /**
     * A plain byte search from `from`, returning the first match or -1. A negative `from` makes
     * copyOfRange throw, which is why print checks the length first.
     */
    static int indexOf(byte[] b, byte[] part, int from) {
        for (int i = from; i <= b.length - part.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(b, i, i + part.length), part)) return i;
        return -1;
    }

    /** Previews, then prints the picture: ESC @, the top gap ESC +, bands of ESC $ / ESC * 39 with ink, form feed. */
    void previewAndPrint(SheetActivity a, PrintManagerFragment p) {
        choose(a, R.id.menu_preview);
        assertEquals(View.VISIBLE, p.previewImage.getVisibility());
        assertTrue(p.previewBitmap.getWidth() > 0 && p.previewBitmap.getHeight() > 0);
        byte[] job = print(p.connectButton, new byte[]{12});
        assertEquals(0, indexOf(job, new byte[]{27, '@', 27, '+'}, 0));
        assertTrue(indexOf(job, new byte[]{27, '*', 39}, 0) > 0);
    }

    @Test
    public void previewAndPrintSheets() throws Exception {
        loginBehindCheck();
        String ex = exSheet();
        // The pass date is fixed so the ticket's date line can be checked.
        call("ExSheet/Update", "sheetID", ex, "passDate", "2026-11-15");
        SheetActivity a = openSheet(R.string.sheet_ex, ex);
        PrintManagerFragment p = printManager(a, R.id.menu_print_hz);
        wifi(a, "127.0.0.1", Integer.toString(printer.getPort()), AlertDialog.BUTTON_POSITIVE);
        previewAndPrint(a, p);
        // The ticket's last line, encoded in GB2312, ends the job, and every checked text is
        // searched as GB2312 bytes too.
        byte[] ticket = print(p.printTicketButton, "---------- 星辰科技 云端收银 ----------\n\n\n".getBytes("gb2312"));
        assertEquals(0, indexOf(ticket, new byte[]{27, '@'}, 0));
        for (String s : new String[]{"No:" + ex, "2026-11-15 ", "纯棉衬衫", "总金额：360.00"})
            assertTrue(indexOf(ticket, s.getBytes("gb2312"), 0) > 0);

        // Going back from the summary manager makes room for the detail manager, which opens in
        // detail mode.
        p.handleBackPressed();
        waitFor(() -> true);
        PrintManagerFragment d = printManager(a, R.id.menu_print_mx);
        assertTrue(d.detailMode);
        previewAndPrint(a, d);

        SheetActivity r = openSheet(R.string.sheet_rec, recSheet());
        PrintManagerFragment q = printManager(r, R.id.menu_print);
        previewAndPrint(r, q);
        // A receipt sheet previews and prints as a picture but refuses a ticket with an error.
        assertEquals("java.lang.Exception: 暂不支持小票打印。", message(dialogAfter(() -> q.printTicketButton.performClick())));

        // A print manager given nothing to print shows an empty preview that still takes a touch.
        PrintManagerFragment none = new PrintManagerFragment();
        r.replaceFragment(q, none, "none");
        waitFor(() -> none.previewImage != null);
        choose(r, R.id.menu_preview);
        assertEquals(View.VISIBLE, none.previewImage.getVisibility());
        none.previewImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNull(none.previewBitmap);
    }

    /** Unsubmitted sheets offer printing only to a user with beforeAccPrint; submitted ones to all. */
    @Test
    public void printUnsubmittedFollowsBeforeAccPrint() throws Exception {
        // This login's print item stays hidden until the sheet is submitted on the server and the
        // screen refreshed, for EX and for receipt sheets alike.
        loginBehindCheck("M01", "演示管理者", "D01", "演示账套", "U02", "李四");
        String ex = exSheet();
        SheetActivity a = openSheet(R.string.sheet_ex, ex);
        assertFalse(menu(a).findItem(R.id.menu_print).isVisible());
        call("ExSheet/Submit", "sheetID", ex);
        choose(a, R.id.menu_refresh);
        waitFor(() -> menu(a).findItem(R.id.menu_print).isVisible());

        String rec = recSheet();
        SheetActivity r = openSheet(R.string.sheet_rec, rec);
        assertFalse(menu(r).findItem(R.id.menu_print).isVisible());
        call("RecSheet/Submit", "sheetID", rec);
        choose(r, R.id.menu_refresh);
        waitFor(() -> menu(r).findItem(R.id.menu_print).isVisible());
    }

    /** The print settings screen that menu_setting of the print manager in a opens. */
    static PrintSettingActivity settings(SheetActivity a) {
        // next hands back the PrintSettingActivity that choosing menu_setting starts.
        choose(a, R.id.menu_setting);
        return next(a, PrintSettingActivity.class);
    }

    /** The item rows of tab pos of the settings pager, made as the pager makes them. */
    static ViewGroup tab(PrintSettingActivity s, int pos) {
        ViewPager pager = (ViewPager) s.findViewById(R.id.pager);
        pager.setCurrentItem(pos);
        waitFor(() -> true);
        // FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" + position,
        // so the tab fragment is looked up by that tag. Tab 0's view holds its fields directly;
        // the other tabs keep their rows in pnl_item_container.
        View v = s.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pos).getView();
        return pos == 0 ? (ViewGroup) v : (ViewGroup) v.findViewById(R.id.pnl_item_container);
    }

    static void edit(View row, int id, String text) {
        ((EditText) row.findViewById(id)).setText(text);
    }

    /** Sets the paper width and leaves by back, answering the save prompt with which. */
    static void paperWidthByBack(SheetActivity a, String width, int which) {
        // Leaving with an unsaved change asks whether to save. Either answer finishes the screen,
        // but only the positive one stores the change.
        PrintSettingActivity s = settings(a);
        edit(tab(s, 0), R.id.txt_paper_width, width);
        AlertDialog ask = dialogAfter(() -> s.onBackPressed());
        assertEquals("是否保存已修改的设置？", message(ask));
        click(ask, which);
        assertTrue(s.isFinishing());
    }

    /** Adds the first custom item on the settings screen of a, titled title, and saves. */
    static void firstCustomItem(SheetActivity a, String title) {
        // With no custom items, the custom tab holds only its add row. Clicking it puts the new
        // item first at index 0, and saving finishes the screen.
        PrintSettingActivity s = settings(a);
        ViewGroup custom = tab(s, 4);
        assertEquals(1, custom.getChildCount());
        custom.getChildAt(0).performClick();
        assertEquals(2, custom.getChildCount());
        edit(custom.getChildAt(0), R.id.txt_title, title);
        choose(s, R.id.menu_save_setting);
        assertTrue(s.isFinishing());
    }

    /** Templates without custom items take their first one; a recreated settings screen keeps one page. */
    @Test
    public void firstCustomItemAndRecreate() throws Exception {
        loginBehindCheck();
        // All three templates are stored with null custom items, so each settings screen starts
        // from the empty case.
        PrintTemplate ex = PrintTemplate.getDefault();
        ex.customItems = null;
        AppSettings.getPrefs().setExPrintSetting(ex);
        PrintSheet detail = PrintSheet.getDefault();
        detail.customItems = null;
        AppSettings.getPrefs().setExDetailPrintSetting(detail);
        ReceiptTemplate rec = ReceiptTemplate.getDefault();
        rec.customItems = null;
        AppSettings.getPrefs().setRecPrintSetting(rec);
        SheetActivity a = openSheet(R.string.sheet_ex, exSheet());
        PrintManagerFragment p = printManager(a, R.id.menu_print_hz);
        firstCustomItem(a, "谢谢惠顾");
        assertEquals(1, AppSettings.getPrefs().getExPrintSetting().customItems.length);
        assertEquals("谢谢惠顾", AppSettings.getPrefs().getExPrintSetting().customItems[0].title);
        p.handleBackPressed();
        waitFor(() -> true);
        printManager(a, R.id.menu_print_mx);
        firstCustomItem(a, "欢迎再来");
        assertEquals("欢迎再来", AppSettings.getPrefs().getExDetailPrintSetting().customItems[0].title);
        SheetActivity r = openSheet(R.string.sheet_rec, recSheet());
        printManager(r, R.id.menu_print);
        firstCustomItem(r, "已收款");
        assertEquals("已收款", AppSettings.getPrefs().getRecPrintSetting().customItems[0].title);

        choose(r, R.id.menu_setting);
        ActivityController<PrintSettingActivity> c =
                Robolectric.buildActivity(PrintSettingActivity.class, shadowOf(r).getNextStartedActivity()).setup();
        // After a recreate the container must hold a single settings page.
        c.recreate();
        PrintSettingActivity s = c.get();
        assertEquals(1, ((ViewGroup) s.findViewById(R.id.container)).getChildCount());
        // Back still asks to save, and the negative answer leaves without saving.
        click(dialogAfter(() -> s.onBackPressed()), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(s.isFinishing());
    }

    @Test
    public void printSettingsAndFiles() throws Exception {
        loginBehindCheck();
        SheetActivity a = openSheet(R.string.sheet_ex, exSheet());
        PrintManagerFragment p = printManager(a, R.id.menu_print_hz);
        PrintSettingActivity s = settings(a);
        // Page 4 of the pager is the custom tab.
        assertEquals("自定义", ((ViewPager) s.findViewById(R.id.pager)).getAdapter().getPageTitle(4));
        edit(tab(s, 0), R.id.txt_paper_width, "10");
        edit(tab(s, 1).getChildAt(0), R.id.txt_title, "出货单");
        edit(tab(s, 2).getChildAt(0), R.id.txt_header, "款号");
        ViewGroup custom = tab(s, 4);
        int n = custom.getChildCount();
        // The add row is the last child, and the new item goes in just above it at index n - 1.
        custom.getChildAt(n - 1).performClick();
        assertEquals(n + 1, custom.getChildCount());
        edit(custom.getChildAt(n - 1), R.id.txt_title, "谢谢惠顾");
        choose(s, R.id.menu_save_setting);
        assertTrue(s.isFinishing());
        PrintTemplate t = AppSettings.getPrefs().getExPrintSetting();
        assertEquals("出货单", t.title.title);
        assertEquals("款号", t.tableColLayouts[0].header);
        assertEquals("谢谢惠顾", t.customItems[t.customItems.length - 1].title);
        choose(a, R.id.menu_preview);
        // Paper width is in centimetres; 10 cm gives (int)(10 / 2.54 × 180) = 708 preview pixels.
        assertEquals((int) (10 / 2.54f * 180), p.previewBitmap.getWidth());

        // Saving writes the EX template to ex.prs. Clearing brings the paper width back to 20, and
        // loading the file restores 10.
        assertEquals("已保存配置文件ex.prs", toast(a, R.id.menu_save));
        assertTrue(PrinterConnection.settingFile("ex.prs").exists());
        click(dialogAfter(() -> choose(a, R.id.menu_clear)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(20f, AppSettings.getPrefs().getExPrintSetting().paperWidth, 0f);
        assertEquals("已读取配置文件ex.prs", toast(a, R.id.menu_load));
        assertEquals(10f, AppSettings.getPrefs().getExPrintSetting().paperWidth, 0f);
        // The ticket file was deleted in startPrinter, so it is missing until it has been saved
        // once.
        assertEquals("ex_ticket.pts不存在", toast(a, R.id.menu_load_ticket));
        assertEquals("已保存配置文件ex_ticket.pts", toast(a, R.id.menu_save_ticket));
        click(dialogAfter(() -> choose(a, R.id.menu_clear_ticket)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("已读取配置文件ex_ticket.pts", toast(a, R.id.menu_load_ticket));

        p.handleBackPressed();
        waitFor(() -> true);
        assertTrue(printManager(a, R.id.menu_print_mx).detailMode);
        // Answering no leaves the detail template unset, since none was stored before; answering
        // yes stores the width of 15.
        paperWidthByBack(a, "15", AlertDialog.BUTTON_NEGATIVE);
        assertNull(AppSettings.getPrefs().getExDetailPrintSetting());
        paperWidthByBack(a, "15", AlertDialog.BUTTON_POSITIVE);
        assertEquals(15f, AppSettings.getPrefs().getExDetailPrintSetting().paperWidth, 0f);
        assertEquals("已保存配置文件exdetail.prs", toast(a, R.id.menu_save));

        SheetActivity r = openSheet(R.string.sheet_rec, recSheet());
        printManager(r, R.id.menu_print);
        // The receipt screen keeps its own template and its own rec.prs, which is missing until
        // saved.
        paperWidthByBack(r, "8", AlertDialog.BUTTON_POSITIVE);
        assertEquals(8f, AppSettings.getPrefs().getRecPrintSetting().paperWidth, 0f);
        assertEquals("rec.prs不存在", toast(r, R.id.menu_load));
        assertEquals("已保存配置文件rec.prs", toast(r, R.id.menu_save));
        assertEquals("已读取配置文件rec.prs", toast(r, R.id.menu_load));
    }
}
