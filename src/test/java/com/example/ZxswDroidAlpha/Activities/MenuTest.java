/*
 * Tests for the main menu: which tiles each group shows for the logged-in roles or for a legacy
 * permission string, the Intent and extras each tile starts, reloading permissions, logging out,
 * leaving by back, and the redirect to login when the operator's name is missing. tiles reads
 * every grid in GRIDS in order and returns one comma-joined title string per group, and s builds
 * expected strings in the same format from resource ids. Each test logs in with loginBehindCheck
 * before building the menu, because the menu reads the session when it is created.
 */
package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.LoginActivity;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.StandInTest;
import com.example.ZxswDroidAlpha.Controls.MenuItemView;
import com.example.ZxswDroidAlpha.session.AppState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8 main menu, J9 reload permissions, J10 log out, and the permission rules. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends StandInTest {
    /**
     * Runs the activity through its full setup, so everything done at creation, including any
     * redirect, has already happened.
     */
    public static MenuActivity menu() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** The tile titles each group shows, "" for a hidden group. */
    static List<String> tiles(MenuActivity menu) {
        // Hidden grids give "" whatever their adapter holds. Tests count tiles by splitting on
        // commas, so a visible group with no tiles would also come out as "".
        List<String> out = new ArrayList<String>();
        for (int id : GRIDS) {
            GridView grid = (GridView) menu.findViewById(id);
            StringBuilder sb = new StringBuilder();
            if (grid.getVisibility() == View.VISIBLE)
                for (int i = 0; i < grid.getAdapter().getCount(); i++)
                    sb.append(i > 0 ? "," : "").append(tile(grid, i).titleView.getText());
            out.add(sb.toString());
        }
        return out;
    }

    static MenuItemView tile(GridView grid, int i) {
        // Builds a new tile view for position i each time instead of reading laid-out children.
        return (MenuItemView) grid.getAdapter().getView(i, null, grid);
    }

    /**
     * Joins the resolved strings with commas in the order given, so expected tiles must be listed
     * in the order the grid shows them.
     */
    private static String s(int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(sb.length() > 0 ? "," : "").append(RuntimeEnvironment.getApplication().getString(id));
        return sb.toString();
    }

    @Test
    public void menuShowsRoleTilesAndOpensScreens() throws Exception {
        loginBehindCheck();
        MenuActivity menu = menu();
        assertEquals("演示账套", menu.getActionBar().getTitle());
        assertEquals("操作员:张三", menu.getActionBar().getSubtitle());
        // The default login shows six tiles in the first group and four in the last.
        assertEquals(6, tiles(menu).get(0).split(",").length);
        assertEquals(4, tiles(menu).get(5).split(",").length);

        // clickTile returns the Intent a tile starts; the sheet and report tiles pass their kind
        // in the sheetTitle extra.
        Intent i = clickTile(menu, R.string.sheet_rec);
        assertEquals(SheetActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("REC", i.getStringExtra("sheetTitle"));
        i = clickTile(menu, R.string.menu_rpt_storegoods_share);
        assertEquals(RptActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("STOREGOODS_SHARE", i.getStringExtra("sheetTitle"));
        assertEquals(ArcCustomerActivity.class.getName(), clickTile(menu, R.string.menu_arc_customer).getComponent().getClassName());
        // This tile opens the MenuActivity of the parent package, not this one, and passes a
        // paramID of 8.
        i = clickTile(menu, R.string.menu_btn_93);
        assertEquals(com.example.ZxswDroidAlpha.MenuActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(8, i.getIntExtra("paramID", 0));

        // Back asks before leaving. Confirming finishes the menu and clears the account name and
        // the roles from AppState.
        AlertDialog d = dialogAfter(() -> menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("是否退出应用？", message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
        assertNull(AppState.getInstance().accountName);
        assertTrue(AppState.getInstance().roles.isEmpty());
    }

    @Test
    public void fewRolesHideTilesAndEmptyGroups() throws Exception {
        // A login with fewer roles shows only three tiles in the first group and hides the other
        // five groups.
        loginBehindCheck("M01", "演示管理者", "D01", "演示账套", "U02", "李四");
        List<String> t = tiles(menu());
        assertEquals(s(R.string.sheet_ex, R.string.sheet_rec, R.string.menu_rpt_ex), t.get(0));
        for (int g = 1; g < 6; g++) assertEquals("", t.get(g));
    }

    /** A legacy permission string rules the tiles it indexes; tiles it does not index stay. J9 then redraws from roles; on an ended session it says so. */
    @Test
    public void legacyStringThenReloadFromServer() throws Exception {
        loginBehindCheck();
        // The legacy string is set before the menu is built, because it is read when the menu is
        // created.
        AppState.getInstance().permissionString = "1000000000000000";
        MenuActivity menu = menu();
        List<String> t = tiles(menu);
        assertEquals(s(R.string.menu_rpt_ex), t.get(0));
        assertEquals("", t.get(1));
        assertEquals(s(R.string.menu_rpt_sm, R.string.menu_rpt_storegoods_share), t.get(2));
        assertEquals("", t.get(3));
        assertEquals("", t.get(4));
        assertEquals(s(R.string.menu_rpt_custtotal, R.string.menu_rpt_custstore, R.string.menu_rpt_custex), t.get(5));

        // Reloading clears the legacy string and redraws from the server's roles. Group 4 was
        // hidden under the legacy string, so its filling is used as the sign that the redraw is
        // done.
        shadowOf(menu).clickMenuItem(R.id.menu_loadPremission);
        waitFor(() -> tiles(menu).get(4).length() > 0);
        assertNull(AppState.getInstance().permissionString);
        assertEquals(6, tiles(menu).get(0).split(",").length);
        assertEquals(4, tiles(menu).get(1).split(",").length);

        // With the session refused, the reload shows the not-logged-in message instead.
        HttpHelper.init(true);
        assertEquals("未登录或登录已过期", message(dialogAfter(() -> shadowOf(menu).clickMenuItem(R.id.menu_loadPremission))));
    }

    @Test
    public void logOutAsksAndReturnsToLogin() throws Exception {
        loginBehindCheck();
        MenuActivity menu = menu();
        // Confirming log out clears the operator name, starts LoginActivity and finishes the menu.
        AlertDialog d = dialogAfter(() -> shadowOf(menu).clickMenuItem(R.id.menu_reLogin));
        assertEquals("是否注销登录？", message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertNull(AppState.getInstance().operatorName);
        next(menu, LoginActivity.class);
        assertTrue(menu.isFinishing());
    }

    /** Without the operator's names the menu sends the user back to login. */
    @Test
    public void missingNameRedirectsToLogin() throws Exception {
        loginBehindCheck();
        // Clearing the name before the menu is built makes creation send the user straight to
        // login.
        AppState.getInstance().operatorName = null;
        MenuActivity menu = menu();
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}
