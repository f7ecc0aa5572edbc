/*
 * Drives the login screen and the screens its menu opens in Robolectric, against the server that
 * call and server reach. choose and chooseOnly cover the two ways a choice button behaves: a
 * dialog when there are several rows, and a direct pick when there is one. The tests cover several
 * things: device registration checks and a reply that comes after the screen has closed, and the
 * owner, account set and operator choices, where changing a level clears the levels below it. They
 * also cover the refusals login gives, restoring the last choice on the next start, and the user
 * info, update log and server check screens.
 */
package com.example.ZxswDroidAlpha;

import static com.example.ZxswDroidAlpha.SplashTest.click;
import static com.example.ZxswDroidAlpha.SplashTest.dialogAfter;
import static com.example.ZxswDroidAlpha.SplashTest.startLogin;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.Controls.ServerStateView;
import com.example.ZxswDroidAlpha.session.AppSettings;
import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.session.LoginInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J3 device registration, J4 manager/account set/operator choice, J5 login, J6 user info, J7 server check. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {

    /** Clicks a choice button; several rows open a choice, where row is picked and confirmed. */
    private static void choose(Button button, int row) {
        // Waits for the dialog the click opens; the row index counts from zero in the dialog's
        // list.
        AlertDialog d = dialogAfter(button::performClick);
        shadowOf(d).clickOnItem(row);
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** Clicks a choice button whose list has one row: it is taken without asking. */
    private static void chooseOnly(Button button, String name) {
        button.performClick();
        // No dialog comes up, so this waits until the button's text becomes the only row's name.
        waitFor(() -> name.equals(button.getText().toString()));
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    /** Who the stand-in's session for this client is logged in as, asked through the app's own client. */
    private static String serverUser() throws Exception {
        // Asks the server who this client's session belongs to.
        String json = call("userProfile.ashx").toString();
        // On code 0 it returns the first string of the last "cells" array, since the leading .* is
        // greedy; {"code":0,"cells":["U03"]} gives U03. Any other reply gives null, meaning no one
        // is logged in.
        return json.contains("\"code\":0") ? json.replaceAll(".*\"cells\":\\[\"([^\"]*)\".*", "$1") : null;
    }

    @Test
    public void registerDevice() {
        LoginActivity login = startLogin();
        login.onOptionsItemSelected(new RoboMenuItem(R.id.menu_regDevice));
        RegActivity reg = next(login, RegActivity.class);
        // The checks come in order: missing fields, then no binding checked, then an unknown
        // manager, and only then a successful submit.
        assertEquals("一个或多个信息没有完善。", message(dialogAfter(reg.submitButton::performClick)));
        reg.compNameEdit.setText("华联商行");
        reg.mgrIdEdit.setText("M09");
        reg.userTelEdit.setText("13800000001");
        assertEquals("至少选中一种绑定方式。", message(dialogAfter(reg.submitButton::performClick)));
        reg.bindImeiCheck.setChecked(true);
        assertEquals("管理者不存在:M09", message(dialogAfter(reg.submitButton::performClick)));
        reg.mgrIdEdit.setText("M01");
        assertEquals("注册申请已提交，请等待审核。", message(dialogAfter(reg.submitButton::performClick)));
        reg.onBackPressed();
        // Back after a successful registration finishes the screen.
        assertTrue(reg.isFinishing());

        // Left (progress cancelled, exit confirmed) before the reply: the reply shows no alert on the closed screen.
        login.onOptionsItemSelected(new RoboMenuItem(R.id.menu_regDevice));
        RegActivity left = next(login, RegActivity.class);
        left.compNameEdit.setText("华联商行");
        left.mgrIdEdit.setText("M01");
        left.userTelEdit.setText("13800000001");
        left.bindImeiCheck.setChecked(true);
        // The submit's task is held, so its reply has not come when the screen is left.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        left.submitButton.performClick();
        ShadowPausedAsyncTask.reset();
        // Back on the progress dialog cancels it, and back on the screen then asks for a
        // confirmation, which is accepted.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        left.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(left.isFinishing());
        // Clears the dialog record, so any alert the late reply raised would show up as the latest
        // one.
        ShadowAlertDialog.reset();
        held.forEach(Runnable::run);
        // Waits until the held reply has been handled, then requires that it showed no alert.
        waitFor(() -> left.registered);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void chooseManagerAccountSetOperator() {
        LoginActivity login = startLogin();
        AlertDialog owners = dialogAfter(login.ownerButton::performClick);
        // The owner list is offered in this order, and row 1 picks the second owner.
        assertArrayEquals(new String[]{"演示管理者", "第二管理者", "待审核管理者"}, shadowOf(owners).getItems());
        shadowOf(owners).clickOnItem(1);
        click(owners, AlertDialog.BUTTON_POSITIVE);
        assertEquals("第二管理者", text(login.ownerButton));
        // Both lists under that owner have one row, so they are filled without a dialog.
        chooseOnly(login.dbButton, "分店账套");
        chooseOnly(login.userButton, "赵六");

        // Changing the owner clears both the account set and the operator.
        choose(login.ownerButton, 0);
        assertEquals("", text(login.dbButton));
        assertEquals("", text(login.userButton));
        choose(login.dbButton, 0);
        choose(login.userButton, 1);
        assertEquals("李四", text(login.userButton));
        // Changing the account set clears only the operator.
        choose(login.dbButton, 1);
        assertEquals("测试账套", text(login.dbButton));
        assertEquals("", text(login.userButton));

        choose(login.ownerButton, 2);
        // An owner with no account set gets a message instead of a list.
        assertEquals("没有绑定帐套...", message(dialogAfter(login.dbButton::performClick)));
    }

    /** Owner before account set before operator: each missing level is named and nothing is sent. */
    @Test
    public void choicesNeedTheLevelAbove() {
        LoginActivity login = startLogin();
        assertEquals("没有选择管理者...", message(dialogAfter(login.dbButton::performClick)));
        assertEquals("没有选择管理者...", message(dialogAfter(login.userButton::performClick)));
        // Login with nothing chosen names the account set as missing, not the owner.
        assertEquals("没有选择帐套...", message(dialogAfter(login.loginButton::performClick)));
        choose(login.ownerButton, 0);
        assertEquals("没有选择帐套...", message(dialogAfter(login.userButton::performClick)));
        choose(login.dbButton, 0);
        assertEquals("没有选择操作员...", message(dialogAfter(login.loginButton::performClick)));
    }

    @Test
    public void loginIsSentAndRefusedByTheReplyCheck() throws Exception {
        LoginActivity login = startLogin();
        choose(login.ownerButton, 0);
        choose(login.dbButton, 1);
        chooseOnly(login.userButton, "王五");
        // The picker's month is zero-based, so the button shows the month one higher than the
        // index set.
        AlertDialog picker = dialogAfter(login.dateButton::performClick);
        ((DatePicker) shadowOf(picker).getView()).updateDate(2026, 10, 5);
        click(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals("2026-11-05", text(login.dateButton));

        login.passwordText.setText("999");
        assertEquals("登录失败:密码错误", message(dialogAfter(login.loginButton::performClick)));
        // A wrong password is refused, and the server has no session for this client.
        assertNull(serverUser());

        login.passwordText.setText("123");
        // The server accepts this login as U03, yet the app refuses the reply. No next activity
        // starts, no owner is kept and no last login is stored.
        assertEquals("登录失败，未知错误。", message(dialogAfter(login.loginButton::performClick)));
        assertEquals("U03", serverUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AppState.getInstance().ownerName);
        assertNull(AppSettings.getPrefs().getLastLoginInfo());
    }

    /** The last choice (stored by a successful login) is restored on the next start and is what login sends. */
    @Test
    public void lastChoiceIsRestored() throws Exception {
        // The fields are read back as the asserts show: userId shows on the owner button,
        // companyName on the account set button and expireTime on the operator button. The other
        // fields hold what login then sends.
        LoginInfo last = new LoginInfo();
        last.serverAddress = "M01";
        last.userId = "演示管理者";
        last.userName = "D02";
        last.companyName = "测试账套";
        last.token = "U03";
        last.expireTime = "王五";
        AppSettings.getPrefs().setLastLoginInfo(last);
        LoginActivity login = startLogin();
        assertEquals("演示管理者", text(login.ownerButton));
        assertEquals("测试账套", text(login.dbButton));
        assertEquals("王五", text(login.userButton));
        login.passwordText.setText("123");
        assertEquals("登录失败，未知错误。", message(dialogAfter(login.loginButton::performClick)));
        // Login sends the restored choice, and the server records it as U03.
        assertEquals("U03", serverUser());
    }

    @Test
    public void userInfoAndServerCheck() {
        LoginActivity login = startLogin();
        // Added before the screen opens, so the update log has exactly one entry.
        server.addUpdateLog(2, "2.0", "2026-12-01", "新增功能");
        login.onOptionsItemSelected(new RoboMenuItem(R.id.menu_showUserInfo));
        UserInfoActivity info = next(login, UserInfoActivity.class);
        assertTrue(text((TextView) info.findViewById(R.id.lbl_userinfo))
                .startsWith("设备号: " + AppState.getInstance().getDeviceId() + "\n"));
        View page = info.findViewById(R.id.pnl_userinfo);
        ListView log = (ListView) info.findViewById(R.id.lv_updatelog);
        // The update log starts hidden; its button swaps it with the info page, and the user info
        // button swaps back.
        assertEquals(View.GONE, log.getVisibility());
        info.findViewById(R.id.btn_updatelog).performClick();
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, log.getVisibility());
        waitFor(() -> log.getChildCount() == 1);
        assertTrue(((TextView) log.getChildAt(0)).getText().toString().startsWith("2.0  2026-12-01"));

        info.findViewById(R.id.btn_userinfo).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        info.findViewById(R.id.btn_server_check).performClick();
        ServerCheckActivity check = next(info, ServerCheckActivity.class);
        // Lets the check screen start its probes before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView list = check.serverList;
        assertEquals(4, list.getAdapter().getCount());
        // Row 3 is the last to finish; the wait lasts until its state is neither empty nor "测试中".
        waitFor(() -> !text(row(list, 3).stateText).isEmpty() && !"测试中".equals(text(row(list, 3).stateText)));
        assertEquals("服务器", text(row(list, 0).serverNameText));
        assertTrue(text(row(list, 0).stateText).matches("\\d+ ms"));
        // Only the first server answers, with a time in ms; the other three are shown as
        // unreachable.
        for (int i = 1; i < 4; i++) assertEquals("未连通", text(row(list, i).stateText));
    }

    private static ServerStateView row(ListView list, int i) {
        // A null convertView builds a fresh view from the adapter's current data, so the state
        // read is up to date.
        return (ServerStateView) list.getAdapter().getView(i, null, list);
    }
}
