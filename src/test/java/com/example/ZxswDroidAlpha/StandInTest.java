/*
 * Base class for the tests. Before each test it starts a StandInServer and points the app's server
 * setting at it. It also resets the static state a new process would not have: the AppSettings
 * instance, the session, HttpHelper and ACRA. waitFor pumps the main looper until a condition
 * holds, and every UI helper relies on it. next starts an activity from a recorded intent, and
 * clickTile, choose and menu tap the UI as a user would. call and loginBehindCheck go through
 * HttpHelper, so they share the app's session.
 */
package com.example.ZxswDroidAlpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;

import com.android.internal.view.menu.MenuBuilder;
import com.example.ZxswDroidAlpha.Controls.MenuItemView;
import com.example.ZxswDroidAlpha.data.AccountSheet;
import com.example.ZxswDroidAlpha.session.AppSettings;
import com.example.ZxswDroidAlpha.session.AppState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Base of the tests: the stand-in back office in-process, with the app's server setting pointed at it. */
public abstract class StandInTest {
    /**
     * The six menu grids clickTile searches, in this order.
     */
    protected static final int[] GRIDS = {R.id.gridView_class_1, R.id.gridView_class_2, R.id.gridView_class_3,
            R.id.gridView_class_4, R.id.gridView_class_5, R.id.gridView_class_6};

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // A new process for each test: its own preference files, no session, and ACRA set up with the server set.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppState.getInstance().clearSession();
        server = StandInServer.start(0);
        AppSettings.getPrefs().setServerUrl(server.baseUrl());
        HttpHelper.init(true);
        // ACRA would otherwise keep the earlier test's setup; clearing mApplication lets initAcra
        // configure it again with this server's URL.
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        MainApplication.getInstance().initAcra();
        // ACRA's own handler would end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    @After
    public void stopServer() {
        // A test may stop the server early on purpose to make requests fail.
        server.stop();
    }

    /** Runs the main looper until cond holds: AsyncTask results reach it after their background threads end. */
    public static void waitFor(BooleanSupplier cond) {
        // Idles, checks and sleeps 20 ms in turn so background threads can finish, failing after
        // 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /**
     * Does what action starts up to the end of its tasks' background work, their results not yet delivered, then
     * lays out list's rows: a task may change what the list shows only when it delivers.
     */
    public static void layoutBeforeResult(View list, Runnable action) {
        // Queued tasks run on this thread after the executor is restored; their results are posted
        // to the main looper but not delivered, since it is not idled before the layout.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        action.run();
        ShadowPausedAsyncTask.reset();
        held.forEach(Runnable::run);
        // layoutChildren is not public, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
    }

    /** Starts the activity that from asked to start, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if from started a different activity than cls.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A request through the app's own client (its session), as set-up or to read what the server holds. */
    public static JSONObject call(String path, String... kv) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        // kv alternates key and value; a later duplicate key replaces an earlier one, and an odd
        // count throws on the missing value.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        // The reply body is read as UTF-8 and must be a JSON object.
        return new JSONObject(EntityUtils.toString(HttpHelper.execute(HttpHelper.postRequest(path, p)).getEntity(), "UTF-8"));
    }

    /** Clicks the menu tile titled title, as a user taps it, and returns the intent it started. */
    public static Intent clickTile(Activity menu, int title) {
        String text = menu.getString(title);
        for (int id : GRIDS) {
            GridView grid = (GridView) menu.findViewById(id);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // getView builds a real tile, so its click starts an activity the shadow records.
                MenuItemView tile = (MenuItemView) grid.getAdapter().getView(i, null, grid);
                if (tile.titleView.getText().toString().equals(text)) {
                    tile.performClick();
                    return shadowOf(menu).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("no tile " + text);
    }

    public static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The options menu as the action bar builds and prepares it. */
    public static Menu menu(Activity a) {
        // Built and prepared in the action bar's order, so items the screen hides or disables in
        // prepare show that way.
        Menu m = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        return m;
    }

    /** Chooses an options menu entry as prepared by the screen (with its intent). */
    public static void choose(Activity a, int id) {
        MenuItem item = menu(a).findItem(id);
        // Only an item the screen left visible and enabled may be chosen.
        assertTrue(item.isVisible() && item.isEnabled());
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        waitFor(() -> true);
    }

    /** Clicks options menu entry id of a as a bare item, without the screen preparing it. */
    public static void menu(Activity a, int id) {
        // The shadow clicks the item directly, skipping the screen's create and prepare steps.
        shadowOf(a).clickMenuItem(id);
        waitFor(() -> true);
    }

    /**
     * Logs in to the stand-in as the login screen does and sets AppState's session from its reply the way
     * LoginTask's success path does. The client's own reply check is not passed: it stays in LoginActivity.
     */
    public void loginBehindCheck(String mgr, String mgrName, String db, String dbName, String user, String userName)
            throws Exception {
        // Logs in with an empty password.
        JSONObject json = call("login.ashx", "action", "login", "mgrID", mgr, "dbName", db, "userID", user, "password", "");
        JsonObject root = JsonParser.parseString(json.toString()).getAsJsonObject();
        AppState state = AppState.getInstance();
        state.roleCode = root.get("RoleCode").getAsString();
        AccountSheet sheet = AccountSheet.fromJson(root);
        // The salesman is the third cell of the first row of the reply's dt table.
        state.salesman = sheet.dt.rows.get(0).cells[2].text;
        state.permissionString = null;
        state.applySession(sheet);
        state.ownerName = mgrName;
        state.accountName = dbName;
        state.account = db;
        state.operatorName = userName;
    }

    public void loginBehindCheck() throws Exception {
        // The default login every test uses; rows grouped by user show its user id, U01.
        loginBehindCheck("M01", "演示管理者", "D01", "演示账套", "U01", "张三");
    }
}
