package com.example.ZxswDroidAlpha;

import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.Activities.CustFindFragment;
import com.example.ZxswDroidAlpha.Activities.MenuTest;
import com.example.ZxswDroidAlpha.Activities.RegionSearchFragment;
import com.example.ZxswDroidAlpha.Activities.ReportTest;
import com.example.ZxswDroidAlpha.Activities.SearchFragment;
import com.example.ZxswDroidAlpha.Activities.SupplierSelectFragment;
import com.example.ZxswDroidAlpha.Controls.Base.LviScrollRptRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J27: the paramID screen of tiles 7 (receipts), 8 (payments) and 9 (keys). */
@RunWith(RobolectricTestRunner.class)
public class ParamMenuTest extends StandInTest {
    /**
     * Activity from the last open call; find and run look fragments up in its fragment manager, so
     * they need open to have run first.
     */
    MenuActivity screen;

    /**
     * Logs in, then starts MenuActivity with the intent that tapping the titled tile produced; the
     * cast fails if that tile's screen puts some other fragment under "query".
     */
    MenuActivity.PanelFragment open(int title) throws Exception {
        loginBehindCheck();
        screen = Robolectric.buildActivity(MenuActivity.class, clickTile(MenuTest.menu(), title)).setup().get();
        return (MenuActivity.PanelFragment) screen.getSupportFragmentManager().findFragmentByTag("query");
    }

    /** Opens the picker of button, loads it and returns its dialog. */
    static AlertDialog picker(Button button) {
        AlertDialog d = dialogAfter(button::performClick);
        // The dialog lists nothing until its btn_login is pressed; callers then wait for the
        // asynchronous load to fill it.
        d.findViewById(R.id.btn_login).performClick();
        return d;
    }

    /** Picks the radio row starting with id in a search picker. */
    static void pickRow(Button button, String id) {
        AlertDialog d = picker(button);
        RadioGroup g = (RadioGroup) d.findViewById(R.id.radioGroup1);
        // Rows arrive only when the load task delivers its result.
        waitFor(() -> g.getChildCount() > 0);
        // The trailing space makes the match exact on the id: "02" matches a row "02 …" but not
        // "020 …" or "E02 …"; if no row matches, nothing new is checked.
        for (int i = 0; i < g.getChildCount(); i++)
            if (((RadioButton) g.getChildAt(i)).getText().toString().startsWith(id + " ")) ((RadioButton) g.getChildAt(i)).setChecked(true);
        // button2 confirms, and the choice is written back to the panel button's text, which the
        // tests then assert.
        d.findViewById(R.id.button2).performClick();
    }

    /** Ticks the class named name in a class picker. */
    static void pickClass(Button button, String name) {
        AlertDialog d = picker(button);
        TableLayout t = (TableLayout) d.findViewById(R.id.TableLayout1);
        waitFor(() -> t.getChildCount() > 0);
        for (int i = 0; i < t.getChildCount(); i++) {
            // In each class row, child 0 is the expand button and child 1 is the checkbox carrying
            // the class name.
            CheckBox box = (CheckBox) ((TableRow) t.getChildAt(i)).getChildAt(1);
            // performClick toggles, so calling this for a class that is already ticked unticks it.
            if (box.getText().toString().equals(name)) box.performClick();
        }
        d.findViewById(R.id.button2).performClick();
    }

    /** Picks the row value (a root in a tree) in the report finder that button opens, back on the panel. */
    void find(MenuActivity.PanelFragment p, Button button, Class<?> finder, String value) {
        button.performClick();
        // The finder fragment is found by the tag "find_" plus the finder class's full name.
        String tag = "find_" + finder.getName();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        SearchFragment f = (SearchFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // Query first, wait until the list has rows, tap the row that holds value, then confirm
        // with btn_ok.
        f.getView().findViewById(R.id.btn_query).performClick();
        waitFor(() -> ((ListView) f.getView().findViewById(R.id.lv_items)).getAdapter().getCount() > 0);
        ReportTest.tap(f, value);
        f.getView().findViewById(R.id.btn_ok).performClick();
        // Waiting for the panel to be visible again means the finder has closed before the
        // caller's next step.
        waitFor(() -> p.isVisible());
    }

    List<String> run(MenuActivity.PanelFragment p) {
        // buttons[0] starts the query that shows the "table" fragment.
        p.buttons[0].performClick();
        // The tag check alone could end too early, so the wait also requires the fragment to be
        // visible.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("table") != null
                && screen.getSupportFragmentManager().findFragmentByTag("table").isVisible());
        ListView list = (ListView) screen.getSupportFragmentManager().findFragmentByTag("table").getView().findViewById(R.id.listView);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row, so every adapter row is read,
            // not only those on screen.
            ViewGroup cols = ((LviScrollRptRow) list.getAdapter().getView(i, null, list)).colContainer;
            StringBuilder sb = new StringBuilder();
            // A row with cells C001, a name, 1 and 100 reads "C001|name|1|100"; the totals row has
            // an empty second cell, which gives "||".
            for (int c = 0; c < cols.getChildCount(); c++) sb.append(c > 0 ? "|" : "").append(((TextView) cols.getChildAt(c)).getText());
            out.add(sb.toString());
        }
        // Back returns to the panel, so run always leaves it ready for the next filter.
        screen.onBackPressed();
        waitFor(() -> p.isVisible());
        return out;
    }

    @Test
    public void receiptsByPickedRegionCustomerEmployeeAndClass() throws Exception {
        MenuActivity.PanelFragment p = open(R.string.menu_btn_92);
        // Seeds three receipts: C001 and C003 handled by E02, C002 by E01, paying 100, 30 and 50,
        // so the unfiltered run shows 3 receipts totalling 180.
        com.example.ZxswDroidAlpha.Activities.ReportTest.sheet("Ex", "C001", "G001", "白", 1, "passBy", "E02", "submitAcc", "[{\"accID\":\"01\",\"payAmo\":100}]");
        com.example.ZxswDroidAlpha.Activities.ReportTest.sheet("Ex", "C002", "G001", "白", 1, "passBy", "E01", "submitAcc", "[{\"accID\":\"02\",\"payAmo\":30}]");
        com.example.ZxswDroidAlpha.Activities.ReportTest.sheet("Ex", "C003", "G001", "白", 1, "passBy", "E02", "submitAcc", "[{\"accID\":\"02\",\"payAmo\":50}]");
        assertEquals(Arrays.asList("C001|华联商行|1|100", "C002|阳光服饰|1|30", "C003|南方百货|1|50", "合计||3|180"), run(p));
        // Region 0002 leaves only C003; each clear button afterwards resets that filter so the
        // next result reflects one filter only.
        find(p, p.recPanel.regionButton, RegionSearchFragment.class, "0002");
        assertEquals("华南", p.recPanel.regionButton.getText().toString());
        assertEquals(Arrays.asList("C003|南方百货|1|50", "合计||1|50"), run(p));
        p.recPanel.regionClearButton.performClick();
        find(p, p.recPanel.customerButton, CustFindFragment.class, "C002");
        assertEquals(Arrays.asList("C002|阳光服饰|1|30", "合计||1|30"), run(p));
        p.recPanel.customerClearButton.performClick();

        // E02 alone would give C001 and C003, so adding the customer class is what narrows the
        // result to C001.
        pickRow(p.recPanel.employeeButton, "E02");
        assertEquals("刘业务", p.recPanel.employeeButton.getText().toString());
        pickClass(p.recPanel.customerClassButton, "批发客户");
        assertEquals(Arrays.asList("C001|华联商行|1|100", "合计||1|100"), run(p));

        // Item 1 of the type dialog groups by handler, giving one E02 row for the same filters;
        // item 3 groups by U01, the user loginBehindCheck signs in as.
        AlertDialog way = dialogAfter(p.recPanel.typeButton::performClick);
        shadowOf(way).clickOnItem(1);
        click(way, AlertDialog.BUTTON_POSITIVE);
        assertEquals("按经手人方式", p.recPanel.typeButton.getText().toString());
        assertEquals(Arrays.asList("E02|刘业务|1|100", "合计||1|100"), run(p));
        way = dialogAfter(p.recPanel.typeButton::performClick);
        shadowOf(way).clickOnItem(3);
        click(way, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("U01|张三|1|100", "合计||1|100"), run(p));

        // A class expanded after a reload's reply was read but before its rows were shown: the old row's
        // children are dropped.
        AlertDialog classes = picker(p.recPanel.customerClassButton);
        // Waits for the two top-level class rows of the first load.
        TableLayout t = (TableLayout) classes.findViewById(R.id.TableLayout1);
        waitFor(() -> t.getChildCount() == 2);
        // The reload's background work is queued here and run after the executor is restored, so
        // its result is pending on the main looper when the expand button is clicked.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        classes.findViewById(R.id.btn_login).performClick();
        ShadowPausedAsyncTask.reset();
        held.forEach(Runnable::run);
        ((TableRow) t.getChildAt(0)).getChildAt(0).performClick();
        // The expand shows a progress dialog; it closing marks the end of that expansion.
        ProgressDialog expanding = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !expanding.isShowing());
        // The count stays at two: the expansion of the replaced row added nothing.
        assertEquals(2, t.getChildCount());
        // An expand button tapped again before its children arrive shows them once.
        Button expand = (Button) ((TableRow) t.getChildAt(0)).getChildAt(0);
        assertEquals("+", expand.getText().toString());
        // Two taps before any children arrive must still insert the children once.
        expand.performClick();
        expand.performClick();
        ProgressDialog second = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !second.isShowing());
        // Three children: the two class rows plus one nested TableLayout that holds a single row,
        // not two.
        assertEquals(3, t.getChildCount());
        assertEquals(1, ((TableLayout) t.getChildAt(1)).getChildCount());
    }

    @Test
    public void paymentsByPickedRegionSupplierAccountAndClass() throws Exception {
        MenuActivity.PanelFragment p = open(R.string.menu_btn_93);
        // updateDate takes a zero-based month, so 11 shows as 12 in the button's year-month-day
        // text.
        AlertDialog d = dialogAfter(p.payPanel.startDateButton::performClick);
        ((DatePicker) shadowOf(d).getView()).updateDate(2026, 11, 1);
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("2026-12-01", p.payPanel.startDateButton.getText().toString());
        find(p, p.payPanel.regionButton, RegionSearchFragment.class, "0002");
        assertEquals(Arrays.asList("P001|恒丰制衣|1|2000", "合计||1|2000"), run(p));
        p.payPanel.regionClearButton.performClick();
        find(p, p.payPanel.supplierButton, SupplierSelectFragment.class, "P002");
        assertEquals(Arrays.asList("P002|锦绣面料|1|500", "合计||1|500"), run(p));
        p.payPanel.supplierClearButton.performClick();
        // Account 02 together with the supplier class leaves only P001.
        pickRow(p.payPanel.accountButton, "02");
        pickClass(p.payPanel.supplierClassButton, "成衣厂");
        assertEquals(Arrays.asList("P001|恒丰制衣|1|2000", "合计||1|2000"), run(p));

        // An account ticked, then a search that fails: confirm reports no account.
        AlertDialog accounts = picker(p.payPanel.accountButton);
        RadioGroup g = (RadioGroup) accounts.findViewById(R.id.radioGroup1);
        waitFor(() -> g.getChildCount() > 0);
        ((RadioButton) g.getChildAt(0)).setChecked(true);
        // With the server stopped the load fails; dialogAfter waits for the error alert that
        // follows.
        server.stop();
        dialogAfter(accounts.findViewById(R.id.btn_login)::performClick);
        accounts.findViewById(R.id.button2).performClick();
        // After a failed load, the ticked row does not count: the panel's filter slot stays null
        // and the button falls back to the selecting prompt.
        assertNull(p.filters[1]);
        assertEquals(screen.getString(R.string.selecting), p.payPanel.accountButton.getText().toString());
    }

    @Test
    public void keyTileShowsKeyPanel() throws Exception {
        // The key tile shows its refresh button and an empty key list before anything is loaded.
        MenuActivity.PanelFragment p = open(R.string.menu_key_manager);
        assertEquals(View.VISIBLE, p.getView().findViewById(R.id.km_btnRefresh).getVisibility());
        assertEquals(0, ((ListView) p.getView().findViewById(R.id.km_lvKey)).getAdapter().getCount());
    }
}
