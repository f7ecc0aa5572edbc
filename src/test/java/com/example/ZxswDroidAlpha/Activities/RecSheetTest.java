package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static com.example.ZxswDroidAlpha.SplashTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21 receipt sheets, J22 receipt lines, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecSheetTest extends StandInTest {

    static <T> T sheetScreen(StandInTest t, int tile) throws Exception {
        t.loginBehindCheck();
        MenuActivity menu = MenuTest.menu();
        MenuTest.clickTile(menu, tile);
        SheetActivity a = next(menu, SheetActivity.class);
        waitFor(() -> true);
        @SuppressWarnings("unchecked") T f = (T) a.getSupportFragmentManager().findFragmentByTag("sheet");
        return f;
    }

    /** Searches keyword (null: the finder searches itself) in the open finder and picks the row titled name. */
    static void pick(SheetActivity a, String keyword, String name) {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("find") != null);
        FindFragment f = (FindFragment) a.getSupportFragmentManager().findFragmentByTag("find");
        waitFor(() -> f.resultList != null);
        if (keyword != null) {
            f.keywordEdit.setText(keyword);
            f.searchButton.performClick();
        }
        ListView list = f.resultList;
        waitFor(() -> row(list, name) >= 0);
        int i = row(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("find") == null);
    }

    static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text) || text(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        return -1;
    }

    static String text(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(text(((android.view.ViewGroup) v).getChildAt(i))).append('|');
        return sb.toString();
    }

    @Test
    public void explore() throws Exception {
        RecSheetFragment f = sheetScreen(this, R.string.sheet_rec);
        SheetActivity a = (SheetActivity) f.getActivity();
        System.out.println("id0 '" + f.lblSheetId.getText() + "'");
        shadowOf(a).clickMenuItem(R.id.menu_new_sheet);
        waitFor(() -> f.lblSheetId.getText().length() > 0);
        System.out.println("id1 '" + f.lblSheetId.getText() + "' menu " + shadowOf(a).getOptionsMenu());
        f.lblCustId.performClick();
        pick(a, "C001", "华联商行");
        waitFor(() -> f.lblCustId.getText().toString().equals("华联商行"));
        f.lblPassBy.performClick();
        pick(a, null, "陈经理");
        waitFor(() -> f.lblPassBy.getText().toString().equals("陈经理"));
        System.out.println("rows " + f.sheetItemsList.getAdapter().getCount());
        f.sheetItemsList.performItemClick(null, 0, 0);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("SheetItem") != null);
        SheetItemDialog2 d = (SheetItemDialog2) a.getSupportFragmentManager().findFragmentByTag("SheetItem");
        waitFor(() -> d.accountList != null && d.accountList.getCount2() > 0);
        d.payAmountText.setText("100");
        ((AlertDialog) d.b()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> f.sheetItemsList.getAdapter().getCount() == 2);
        System.out.println("sum " + f.lblSumAmo.getText() + " row " + text(f.sheetItemsList.getAdapter().getView(0, null, f.sheetItemsList)));
        System.out.println("dlg showing " + d.b() + " " + (d.b() == null ? "" : d.b().isShowing()));
        f.sheetItemsList.performItemLongClick(f.sheetItemsList.getAdapter().getView(0, null, f.sheetItemsList), 0, 0);
        waitFor(() -> true);
        System.out.println("latest dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
