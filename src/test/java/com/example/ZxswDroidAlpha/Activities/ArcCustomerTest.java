/*
 * Robolectric tests for the customer archive screen, driven the way a user would. Each test logs
 * in, opens the screen from its menu tile, fills and saves the form, then empties it and looks the
 * customer up again to see what the server kept. The helpers find finder fragments by tag, expand
 * tree rows and click result rows. Every step that depends on an asynchronous reply waits through
 * waitFor.
 */
package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.Controls.SheetFindTreeItemView;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J28 customer archive: create, look up, update, delete; the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class ArcCustomerTest extends StandInTest {

    private ArcCustomerFragment open() throws Exception {
        // The login must finish before the menu intent is built.
        loginBehindCheck();
        ArcCustomerActivity arc = Robolectric.buildActivity(ArcCustomerActivity.class,
                clickTile(MenuTest.menu(), R.string.menu_arc_customer)).setup().get();
        // The form lives in the fragment tagged "fragment".
        return (ArcCustomerFragment) arc.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    /** Picks name from a finder dialog, expanding the tree row parent first when given. */
    private static void pick(ArcCustomerFragment f, String tag, String parent, String name) {
        // The finder opens and loads asynchronously, so the helper waits for the fragment and for
        // at least one row.
        waitFor(() -> finder(f, tag) != null && list(f, tag).getAdapter().getCount() > 0);
        ListView list = list(f, tag);
        if (parent != null) {
            int n = list.getAdapter().getCount();
            // Children appear only after their parent row is expanded, so the helper waits for the
            // row count to grow before looking for name.
            SheetFindTreeItemView row = (SheetFindTreeItemView) list.getAdapter().getView(row(list, parent), null, list);
            row.expandButton.performClick();
            waitFor(() -> list.getAdapter().getCount() > n);
        }
        int i = row(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Picking closes the finder. Waiting for it to go keeps the next step from finding the old
        // one.
        waitFor(() -> finder(f, tag) == null);
    }

    private static FindFragment finder(ArcCustomerFragment f, String tag) {
        return (FindFragment) f.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ListView list(ArcCustomerFragment f, String tag) {
        return finder(f, tag).resultList;
    }

    private static int row(ListView list, String name) {
        // Rows are matched on FindItem.name and the first match wins. A missing name fails the
        // test.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((FindFragment.FindItem) list.getAdapter().getItem(i)).name)) return i;
        throw new AssertionError("no row " + name);
    }

    /** Searches the customer finder that 查询 opens for keyword; picks name when given. */
    private static ListView search(ArcCustomerFragment f, String keyword, String name) {
        f.queryButton.performClick();
        waitFor(() -> finder(f, "findCust") != null);
        finder(f, "findCust").keywordEdit.setText(keyword);
        finder(f, "findCust").searchButton.performClick();
        ListView list = list(f, "findCust");
        waitFor(() -> list.getAdapter().getCount() > 0);
        if (name != null) {
            pick(f, "findCust", null, name);
            // The load is done when the form is in editing mode and its ID field shows the
            // keyword, so keyword must be the customer's ID.
            waitFor(() -> f.editing && keyword.equals(f.custIdInput.getText().toString()));
        }
        // Returned so that a caller can inspect the results when name is null.
        return list;
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void createLookUpEditDelete() throws Exception {
        ArcCustomerFragment f = open();
        f.custIdInput.setText("C900");
        f.custNameInput.setText("新开商行");
        f.custClassButton.performClick();
        // Class and region are tree pickers, so each pick expands a parent row first. The region
        // finder is looked up under the same tag as the class finder.
        pick(f, "findCustClass", "批发客户", "一级批发");
        f.regionButton.performClick();
        pick(f, "findCustClass", "华东", "杭州");
        f.priceSpinner.setSelection(3);
        f.discountInput.setText("0.85");
        f.discountSpinner.setSelection(2);
        f.creditCheck.setChecked(true);
        f.creditInput.setText("3000");
        f.limitCheck.setChecked(true);
        // dialogAfter returns the dialog the action opens. The picker inside it is set to a day
        // and confirmed.
        AlertDialog date = dialogAfter(() -> f.birthdayButton.performClick());
        ((DatePicker) shadowOf(date).getView()).updateDate(1990, 0, 15);
        click(date, AlertDialog.BUTTON_POSITIVE);
        f.birthRadioGroup.check(R.id.rdo_birth_n);
        f.sexRadioGroup.check(R.id.rdo_f);
        f.telInput.setText("13900000009");
        f.remarkInput.setText("新客户");
        f.saveButton.performClick();
        // A successful save puts the form into editing mode with the ID field locked.
        waitFor(() -> f.editing);
        assertFalse(f.custIdInput.isEnabled());

        // createButton empties the form, so every value asserted after the lookup must come from
        // the server.
        f.createButton.performClick();
        assertEquals("", text(f.custIdInput));
        search(f, "C900", "新开商行");
        assertEquals("一级批发", text(f.custClassButton));
        assertEquals("杭州", text(f.regionButton));
        assertEquals(3, f.priceSpinner.getSelectedItemPosition());
        assertEquals("0.85", text(f.discountInput));
        assertEquals(2, f.discountSpinner.getSelectedItemPosition());
        assertTrue(f.creditCheck.isChecked() && f.limitCheck.isChecked());
        // The credit comes back with two decimals, and the birthday button shows the picked day as
        // digits without separators.
        assertEquals("3000.00", text(f.creditInput));
        assertEquals("19900115", text(f.birthdayButton));
        assertEquals(R.id.rdo_birth_n, f.birthRadioGroup.getCheckedRadioButtonId());
        assertEquals(R.id.rdo_f, f.sexRadioGroup.getCheckedRadioButtonId());
        assertEquals("13900000009", text(f.telInput));
        assertEquals("新客户", text(f.remarkInput));

        f.telInput.setText("13900000010");
        // The class is cleared with its own button. The save must carry that empty value, which
        // the check after the reload confirms.
        f.custClassEmptyButton.performClick();
        f.saveButton.performClick();
        // The next lookup starts only once the latest dialog is closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        f.createButton.performClick();
        search(f, "C900", "新开商行");
        assertEquals("13900000010", text(f.telInput));
        assertEquals("", text(f.custClassButton));

        AlertDialog ask = dialogAfter(() -> f.deleteButton.performClick());
        assertEquals("是否删除当前商品？", message(ask));
        // Confirming deletes the customer and leaves editing mode with an empty form.
        click(ask, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !f.editing);
        assertEquals("", text(f.custIdInput));
        // After the deletion the finder's first item is null, meaning the search matched nothing.
        assertEquals(null, search(f, "C900", null).getAdapter().getItem(0));
    }

    /** An empty name is refused with the server's word and nothing is created; a bad amount is saved as 0. */
    @Test
    public void formRules() throws Exception {
        ArcCustomerFragment f = open();
        f.custIdInput.setText("C901");
        // Saving without a name shows the server's refusal, and the form does not enter editing
        // mode.
        AlertDialog refused = dialogAfter(() -> f.saveButton.performClick());
        assertEquals("客户名称不能为空", message(refused));
        assertFalse(f.editing);

        refused.dismiss();
        f.custNameInput.setText("错额客户");
        // Unreadable credit text does not block the save; the value comes back as 0.00.
        f.creditInput.setText("12x");
        f.saveButton.performClick();
        waitFor(() -> f.editing);
        f.createButton.performClick();
        search(f, "C901", "错额客户");
        assertEquals("0.00", text(f.creditInput));
    }
}
