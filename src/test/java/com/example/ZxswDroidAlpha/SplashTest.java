/*
 * Covers start-up and the login screen's notices. SplashActivity checks the server's version and
 * then starts LoginActivity, adding "toUserInfo" only when the user accepts an update.
 * LoginActivity shows notice pages that are compared by their kind field, newest first. launch,
 * startLogin, dialogAfter and click are shared with other tests. merge builds an EntryPageTask
 * page by hand to test how a page joins the entries already shown.
 */
package com.example.ZxswDroidAlpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.Controls.NoticeItemView;
import com.example.ZxswDroidAlpha.session.AppSettings;
import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.session.DeviceInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/** J1 start and version check, J2 notices on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends StandInTest {

    /** Starts the manifest's launcher as the system does. */
    public static SplashActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Requires the manifest's launcher intent to name SplashActivity.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** From the launcher to the login screen, with no newer version on the server. */
    public static LoginActivity startLogin() {
        SplashActivity splash = launch();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        LoginActivity login = next(splash, LoginActivity.class);
        // The login screen counts as ready once its first notice page has been delivered.
        waitFor(() -> login.entries.size() > 0);
        return login;
    }

    /** Runs action and waits for the alert it leads to (not a progress dialog). */
    public static AlertDialog dialogAfter(Runnable action) {
        // Resetting first keeps a dialog from an earlier step from ending the wait.
        ShadowAlertDialog.reset();
        action.run();
        // Tasks show progress dialogs before their alerts, so those are passed over.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    public static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // The click is posted to the main looper; one idle lets its handler run.
        waitFor(() -> true);
    }

    @Test
    public void versionCheckReachesLogin() throws Exception {
        SplashActivity splash = launch();
        assertEquals("正在检查版本...", splash.statusText.getText().toString());
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertFalse(shadowOf(splash).peekNextStartedActivity().hasExtra("toUserInfo"));
        // With no newer version, login starts nothing further.
        assertNull(shadowOf(next(splash, LoginActivity.class)).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        // Back during the check (or a tablet's delay) leaves the app: login does not open afterwards.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        SplashActivity left = launch();
        ShadowPausedAsyncTask.reset();
        left.onBackPressed();
        held.forEach(Runnable::run);
        waitFor(() -> left.versionTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(left).peekNextStartedActivity());
        AppState.getInstance().useTablet = true;
        try {
            SplashActivity tablet = launch();
            tablet.onBackPressed();
            // idleFor moves the main looper's clock three seconds on, covering the tablet's delay
            // after Back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadowOf(tablet).peekNextStartedActivity());
        } finally {
            // AppState is a singleton that startServer does not reset, so the flag is restored
            // even if an assertion fails.
            AppState.getInstance().useTablet = false;
        }

        // Version 2 is above the app's version code 1, so the next launch offers the update.
        server.addUpdateLog(2, "2.0", "2026-12-01", "新增功能");
        SplashActivity[] update = new SplashActivity[2];
        AlertDialog d = dialogAfter(() -> update[0] = launch());
        assertEquals("检测到新版本，是否立即更新？", message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);
        // Accepting leads via login to UserInfoActivity, which hides the user panel and shows only
        // the update log.
        UserInfoActivity info = next(next(update[0], LoginActivity.class), UserInfoActivity.class);
        assertEquals(View.GONE, info.findViewById(R.id.pnl_userinfo).getVisibility());
        ListView log = (ListView) info.findViewById(R.id.lv_updatelog);
        assertEquals(View.VISIBLE, log.getVisibility());
        waitFor(() -> log.getChildCount() == 1);
        assertTrue(((TextView) log.getChildAt(0)).getText().toString().startsWith("2.0  2026-12-01"));

        // Declining goes to login, which starts nothing further.
        click(dialogAfter(() -> update[1] = launch()), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(next(update[1], LoginActivity.class)).getNextStartedActivity());

        // A server started and stopped at once gives a URL with nothing listening; the failed
        // check still moves on to login without the update flag.
        StandInServer gone = StandInServer.start(0);
        gone.stop();
        AppSettings.getPrefs().setServerUrl(gone.baseUrl());
        SplashActivity offline = launch();
        waitFor(() -> shadowOf(offline).peekNextStartedActivity() != null);
        assertFalse(shadowOf(offline).peekNextStartedActivity().hasExtra("toUserInfo"));
    }

    @Test
    public void noticesPageNewestFirstWithoutRepeats() {
        LoginActivity login = startLogin();
        // The first page holds kinds 12 down to 3, ten entries.
        assertEquals(ids(12, 3), kinds(login.entries));
        ListView list = login.entryList.getRefreshableView();
        NoticeItemView row = firstRow(list);
        assertEquals("通知12", text(row, R.id.textView1));
        assertEquals("2026-12-15", text(row, R.id.textView2));
        TextView body = (TextView) row.findViewById(R.id.textView3);
        assertEquals("第12号通知。", body.getText().toString());
        row.performClick();
        // Tapping a row lifts its body to 255 lines.
        assertEquals(255, body.getMaxLines());

        // The first pull adds the older kinds 2 and 1; the second finds nothing new and must not
        // repeat any entry.
        pull(login);
        waitFor(() -> login.entries.size() > 10);
        assertEquals(ids(12, 1), kinds(login.entries));
        pull(login);
        waitFor(() -> !login.entryList.isRefreshing());
        assertEquals(ids(12, 1), kinds(login.entries));
    }

    /** Merge rule: a newer page goes in front, an older one behind, an overlapping one is dropped. */
    @Test
    public void pageMergeOrder() {
        LoginActivity login = startLogin();
        login.entries.clear();
        // Traced: 30..21, then 35..31 goes in front giving 35..21, 20..11 goes behind giving
        // 35..11, and 25..16 overlaps and is dropped.
        merge(login, 30, 21);
        merge(login, 35, 31);
        merge(login, 20, 11);
        merge(login, 25, 16);
        assertEquals(ids(35, 11), kinds(login.entries));
    }

    private static void merge(LoginActivity login, int from, int to) {
        LoginActivity.EntryPageTask page = login.new EntryPageTask(-1, -1, 10);
        for (int i = from; i >= to; i--) {
            DeviceInfo n = new DeviceInfo();
            n.kind = i;
            page.notices.add(n);
        }
        // appendEntries merges the page's notices into login.entries, which merge reads back
        // through kinds.
        page.appendEntries(true);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static NoticeItemView firstRow(ListView list) {
        // Children that are not NoticeItemView, such as the pull list's header, are skipped.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof NoticeItemView) return (NoticeItemView) list.getChildAt(i);
        throw new AssertionError("no notice row shown");
    }

    /** A user's pull down from the top of the list, released past the refresh point. */
    private static void pull(LoginActivity login) {
        // All events share one time; the 40-pixel moves reach 800 pixels below the start, well
        // past the refresh point, and the assertion confirms a refresh began.
        long t = SystemClock.uptimeMillis();
        float x = 100, y = 50;
        login.entryList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dy = 40; dy <= 800; dy += 40)
            login.entryList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        login.entryList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + 800, 0));
        assertTrue(login.entryList.isRefreshing());
    }

    private static List<Integer> kinds(List<DeviceInfo> entries) {
        List<Integer> k = new ArrayList<Integer>();
        for (DeviceInfo e : entries) k.add(e.kind);
        return k;
    }

    /**
     * Counts downward, so ids(12, 3) is 12, 11, ..., 3, matching the newest-first order.
     */
    private static List<Integer> ids(int from, int to) {
        List<Integer> k = new ArrayList<Integer>();
        for (int i = from; i >= to; i--) k.add(i);
        return k;
    }
}
