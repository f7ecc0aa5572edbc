/*
 * Drives the login screen. The user picks an owner, then a db, then a user, each list fetched from
 * login.ashx with device identifiers, and then submits a password with the chosen date. The three
 * choices live in ServerChoice fields. Picking an earlier one clears the later ones, and each
 * request refuses to run until the earlier ones are set. A successful login copies the choices
 * into AppState and the saved LoginInfo, which restoreSelection reads back on the next start, then
 * shows the server's messages and opens the menu. Below the form, a pull-to-refresh list pages in
 * notice entries merged by their kind value.
 */
package com.example.ZxswDroidAlpha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.example.ZxswDroidAlpha.Activities.MenuActivity;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.Controls.DialogHelper.DateCallback;
import com.example.ZxswDroidAlpha.Controls.NoticeItemView;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.util.HashUtil;
import com.example.ZxswDroidAlpha.data.AccountSheet;
import com.example.ZxswDroidAlpha.data.GridRow;
import com.example.ZxswDroidAlpha.data.Response;
import com.example.ZxswDroidAlpha.data.SheetTable;
import com.example.ZxswDroidAlpha.session.AppSettings;
import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.session.DeviceInfo;
import com.example.ZxswDroidAlpha.session.LoginInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class LoginActivity extends FragmentActivity {

    Button loginButton, dateButton, ownerButton, dbButton, userButton;
    EditText passwordText;
    /**
     * Each holds a server list plus a current index. Requests send getCurrentUrl and the buttons
     * show getCurrentName. Every check below treats a null field or an index of -1 or less as not
     * chosen.
     */
    ServerChoice selectedOwner, selectedDb, selectedUser;
    /**
     * Set to the current time in onCreate and replaced only by the date picker's confirm callback;
     * it is sent as loginDate.
     */
    Date selectedDate;

    PullToRefreshListView entryList;
    BaseAdapter adapter;

    /**
     * Notice entries behind the adapter. loadEntries uses the last one's kind as the next page
     * start, and EntryPageTask merges each new page into this list.
     */
    ArrayList<DeviceInfo> entries;

    public static final String TAG = LoginActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        selectedDate = new Date();

        // Must exist before initViews, because the adapter built there reads this list for its
        // count.
        entries = new ArrayList<DeviceInfo>();

        FormatUtil.setupWindow(getWindow());
        // AppState is set up before any listener or restoreSelection can ask it for device
        // identifiers.
        AppState.init(this);

        HttpHelper.init(false);

        initViews();

        restoreSelection();

        // When launched with toUserInfo set to true, UserInfoActivity opens on top with tab 1
        // selected. This activity still goes on to load entries beneath it.
        Bundle bundle = getIntent() == null ? null : getIntent().getExtras();
        if (bundle != null && bundle.containsKey("toUserInfo")) {

            if (bundle.getBoolean("toUserInfo")) {
                Intent intent = new Intent();
                intent.putExtra("selectedTab", 1);
                intent.setClass(this.getApplication(), UserInfoActivity.class);
                this.startActivity(intent);
            }
        }

        // The first page starts at -1 because entries is still empty here.
        loadEntries();
    }

    private void initViews() {

        loginButton = (Button) findViewById(R.id.btn_login);
        dateButton = (Button) findViewById(R.id.btn_select_date);
        ownerButton = (Button) findViewById(R.id.btn_select_owner);
        dbButton = (Button) findViewById(R.id.btn_select_db);
        userButton = (Button) findViewById(R.id.btn_select_user);
        passwordText = (EditText) findViewById(R.id.txt_pw);

        entryList = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);

        dateButton.setOnClickListener(dateClickListener);
        loginButton.setOnClickListener(loginClickListener);
        ownerButton.setOnClickListener(ownerClickListener);
        dbButton.setOnClickListener(dbClickListener);
        userButton.setOnClickListener(userClickListener);

        // Pulling the list fetches another page starting after the last entry held.
        entryList
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                        // Do work to refresh the list here.
                        loadEntries();
                    }
                });

        // Reads entries directly, so changes to that list show only after notifyDataSetChanged,
        // which the loadEntries callback calls.
        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The entry's kind value doubles as the row id.
                return entries.get(position).kind;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {

                NoticeItemView itemView = null;
                // A recycled row is cast and rebound rather than rebuilt, so every row in this
                // list must be a NoticeItemView.
                if (view == null) {
                    view = new NoticeItemView(parent.getContext());
                    itemView = (NoticeItemView) view;
                } else
                    itemView = (NoticeItemView) view;

                itemView.bind((DeviceInfo) getItem(position));

                return itemView;
            }
        };

        // The adapter is set on the inner ListView that the pull-to-refresh wrapper exposes.
        entryList.getRefreshableView().setAdapter(adapter);
    }

    /**
     * Rebuilds one-item choices from the last saved login, so the user can log in again without
     * fetching the lists. Fields are read in pairs, and the chain stops at the first pair with an
     * empty member. For example, a saved owner without db fields leaves selectedDb and
     * selectedUser null. The pairs mirror the login success handler: serverAddress/userId hold the
     * owner url/name, userName/companyName hold the db url/name, and token/expireTime hold the
     * user url/name.
     */
    private void restoreSelection() {

        dateButton.setText(FormatUtil.formatDate(selectedDate));

        LoginInfo loginInfo = AppSettings.getPrefs().getLastLoginInfo();
        if (loginInfo == null ||
                TextUtils.isEmpty(loginInfo.serverAddress) ||
                TextUtils.isEmpty(loginInfo.userId)) {

            // With no usable owner, all three buttons are reset and every selection field stays
            // null.
            ownerButton.setText("请选择管理者...");
            dbButton.setText(null);
            userButton.setText(null);

        } else {

            // Index 0 of a one-element list, so getIndex passes the greater-than -1 checks in the
            // click handlers.
            selectedOwner = new ServerChoice(0, new String[]{
                    loginInfo.userId
            }, new String[]{
                    loginInfo.serverAddress
            }, "");

            ownerButton.setText(loginInfo.userId);

            if (TextUtils.isEmpty(loginInfo.userName) || TextUtils.isEmpty(loginInfo.companyName)) {
                return;
            }

            selectedDb = new ServerChoice(0, new String[]{
                    loginInfo.companyName
            }, new String[]{
                    loginInfo.userName
            }, "");

            dbButton.setText(loginInfo.companyName);

            if (TextUtils.isEmpty(loginInfo.token) || TextUtils.isEmpty(loginInfo.expireTime)) {
                return;
            }

            selectedUser = new ServerChoice(0, new String[]{
                    loginInfo.expireTime
            }, new String[]{
                    loginInfo.token
            }, "");

            userButton.setText(loginInfo.expireTime);
        }
    }

    private OnClickListener dateClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The picker opens at the current selectedDate. Only the confirm callback changes the
            // date and the button text; cancel passes no callback.
            DialogHelper.showDatePickerDialog(
                    LoginActivity.this,
                    "选择日期",
                    selectedDate,
                    "确定",
                    new DateCallback() {

                        @Override
                        public void onDatePicked(
                                DialogInterface dialog, Date date,
                                int which) {
                            selectedDate = date;
                            dateButton.setText(FormatUtil
                                    .formatDate(selectedDate));
                        }
                    }, "取消", null);
        }
    };

    private OnClickListener userClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            loadUsers();
        }
    };

    /**
     * Sends the login request. Device identifiers, password, version numbers and fixed action and
     * agent values are always added. The owner and db must be chosen first, then the user, and a
     * missing one stops with an alert before anything is sent.
     */
    private OnClickListener loginClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            final AppState state = AppState.getInstance();

            // Every login.ashx request on this screen sends the same four device identifiers from
            // AppState, plus an action and the agent value.
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("imei", state.getDeviceId());
            params.put("imsi", state.getSubscriberId());
            params.put("tel", state.getPhoneNumber());
            params.put("simid", state.getSimSerial());
            params.put("password", passwordText.getText().toString());
            params.put("ver", Integer.toString(state.getVersionCode()));

            params.put("sdk", Integer.toString(state.getSdkVersion()));

            params.put("action", "login");
            params.put("agent", "zx4and");
            params.put("useV2Format", "1");

            final Activity activity = LoginActivity.this;

            if (selectedDate != null)
                params.put("loginDate", FormatUtil.formatDate(selectedDate));

            // Owner and db are checked together because both go into the request. The user check
            // follows separately with its own message.
            if (selectedOwner == null || selectedOwner.getIndex() <= -1 ||
                    selectedDb == null || selectedDb.getIndex() <= -1) {
                DialogHelper
                        .showAlert(
                                activity,
                                "没有选择帐套...",
                                "提示",
                                "返回", null);
                return;
            }

            // mgrID and dbName carry the chosen urls, not the names shown on the buttons.
            params.put("mgrID", selectedOwner.getCurrentUrl());
            params.put("dbName", selectedDb.getCurrentUrl());

            if (selectedUser == null || selectedUser.getIndex() <= -1) {
                DialogHelper.showAlert(
                        activity,
                        "没有选择操作员...",
                        "提示",
                        "返回", null);
                return;
            }

            params.put("userID", selectedUser.getCurrentUrl());

            // The override reads the selection fields when the reply arrives, not when the request
            // is sent, so a choice changed in between is the one that gets stored and saved.
            new LoginTask(activity) {

                @Override
                protected void showResult(Boolean result) {

                    // State and the saved login are written only on success, and before
                    // super.showResult. That call shows the messages, then opens the menu and
                    // finishes this activity.
                    if (result) {

                        state.ownerName = selectedOwner.getCurrentName();
                        state.accountName = selectedDb.getCurrentName();
                        state.account = selectedDb.getCurrentUrl();
                        state.operatorName = selectedUser.getCurrentName();

                        LoginInfo loginInfo = new LoginInfo();

                        loginInfo.serverAddress = selectedOwner.getCurrentUrl();
                        loginInfo.userId = selectedOwner.getCurrentName();
                        loginInfo.userName = selectedDb.getCurrentUrl();
                        loginInfo.companyName = selectedDb.getCurrentName();
                        loginInfo.token = selectedUser.getCurrentUrl();
                        loginInfo.expireTime = selectedUser.getCurrentName();

                        AppSettings.getPrefs().setLastLoginInfo(loginInfo);
                    }

                    super.showResult(result);
                }

            }.execute(HttpHelper.postRequest("login.ashx", params));
        }
    };

    /**
     * Asks for the owners bound to this device. Only device identifiers are sent, so this step
     * needs no earlier choice.
     */
    private OnClickListener ownerClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final AppState state = AppState.getInstance();

            HashMap<String, String> params = new HashMap<String, String>();

            params.put("imei", state.getDeviceId());
            params.put("imsi", state.getSubscriberId());
            params.put("tel", state.getPhoneNumber());
            params.put("simid", state.getSimSerial());
            params.put("action", "loadMgr");
            params.put("agent", "zx4and");

            new SelectOwnerTask()
                    .execute(HttpHelper.postRequest("login.ashx", params));
        }
    };

    /**
     * Asks for the dbs of the chosen owner. Without an owner it shows an alert, and the params
     * built so far are discarded.
     */
    private OnClickListener dbClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final AppState state = AppState.getInstance();

            HashMap<String, String> params = new HashMap<String, String>();

            params.put("imei", state.getDeviceId());
            params.put("imsi", state.getSubscriberId());
            params.put("tel", state.getPhoneNumber());
            params.put("simid", state.getSimSerial());
            params.put("action", "loadDB");
            params.put("agent", "zx4and");

            if (selectedOwner == null || selectedOwner.getIndex() <= -1) {
                DialogHelper.showAlert(
                        LoginActivity.this,
                        "没有选择管理者...",
                        "提示",
                        "返回", null);
                return;
            }

            params.put("mgrID", selectedOwner.getCurrentUrl());

            new SelectDbTask()
                    .execute(HttpHelper.postRequest("login.ashx", params));
        }
    };

    /**
     * Needs both the owner and the db. They are checked in that order, so the alert names the
     * first one missing.
     */
    private void loadUsers() {
        final AppState state = AppState.getInstance();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("imei", state.getDeviceId());
        params.put("imsi", state.getSubscriberId());
        params.put("tel", state.getPhoneNumber());
        params.put("simid", state.getSimSerial());
        params.put("action", "loadUser");
        params.put("agent", "zx4and");

        if (selectedOwner == null || selectedOwner.getIndex() <= -1) {
            DialogHelper.showAlert(this, "没有选择管理者...", "提示", "返回", null);
            return;
        }

        params.put("mgrID", selectedOwner.getCurrentUrl());

        if (selectedDb == null || selectedDb.getIndex() <= -1) {
            DialogHelper.showAlert(this, "没有选择帐套...", "提示", "返回", null);
            return;
        }

        params.put("dbName", selectedDb.getCurrentUrl());

        new SelectUserTask().execute(HttpHelper.postRequest("login.ashx", params));
    }

    /**
     * Parses the login reply, decides success, and on success shows the server's messages one
     * dialog at a time before opening the menu. message and message2 are filled by handleResponse
     * and read by showResult, so those two calls must run in that order on the same instance.
     */
    private class LoginTask extends VersionResponseHandler {

        private String message;
        private String message2;

        public LoginTask(Activity context) {
            super(context);
            // progressDialog comes from the base handler; only its title is set here.
            progressDialog.setTitle("登录中...");
        }

        @Override
        protected boolean handleResponse(String json) {
            Log.e("login", json);

            JsonObject rootObj = JsonParser.parseString(json).getAsJsonObject();

            // RoleCode must be present in every reply. It is stored in AppState before success is
            // known, so a failed login still sets it.
            String roleCode = rootObj.get("RoleCode").getAsString();

            AppState state = AppState.getInstance();

            state.roleCode = roleCode;

            boolean result;
            // A reply with a dtV2 key is parsed as an AccountSheet and checked by the Response
            // overload. Any other reply is read as a SheetTable and converted before the same
            // check.
            if (rootObj.has("dtV2")) {
                AccountSheet sheet = AccountSheet.fromJson(rootObj);

                result = handleResponse(sheet);
                if (result) {
                    // In the V2 format, the permission string that handleResponse took from the first
                    // row is cleared again before the session is applied from the sheet.
                    state.permissionString = null;
                    state.applySession(sheet);
                }

            } else {
                SheetTable table = new SheetTable(json);
                result = handleResponse(table.toPrintData());
            }

            return result;
        }

        /**
         * Success needs code 0 and a first row whose first cell equals, ignoring case, the hash of
         * a fixed prefix joined to this device's id. A reply built for another device id therefore
         * fails. An empty row list falls through to the unknown-error branch.
         */
        @Override
        protected boolean handleResponse(Response sheet) {

            boolean result;
            AppState state = AppState.getInstance();

            String code = HashUtil.hash("SALT_PLACEHOLDER_" + state.getDeviceId());

            // A nonzero code keeps the server's own message after the failure prefix.
            if (sheet.code != 0) {
                message = "登录失败:" + sheet.message;
                result = false;
            } else if (sheet.dt.rows.size() > 0 && code.equalsIgnoreCase(sheet.dt.rows.get(0).cells[0].text)) {
                result = true;
                message = sheet.message;

                // These cells are optional. A second cell sets the permission string, and a third is
                // both shown as a second message and kept as the salesman.
                GridRow first = sheet.dt.rows.get(0);

                if (first.cells.length > 1)
                    state.permissionString = first.cells[1].text;

                if (first.cells.length > 2) {
                    message2 = first.cells[2].text;
                    state.salesman = message2;
                }

            } else {
                message = "登录失败，未知错误。";
                result = false;
            }

            return result;
        }

        /**
         * On success the progress dialog is closed and only the non-empty messages are queued;
         * with none, showMessages opens the menu at once. On failure, message is shown in an alert
         * and this screen stays open.
         */
        @Override
        protected void showResult(Boolean result) {
            Log.d(TAG, "login-result:" + result);
            if (result) {
                progressDialog.dismiss();

                final ArrayList<String> messages = new ArrayList<String>(2);

                if (message != null && message.length() > 0)
                    messages.add(message);

                if (message2 != null && message2.length() > 0)
                    messages.add(message2);

                showMessages(messages.iterator());

            } else {

                progressDialog.dismiss();

                DialogHelper.showAlert(
                        progressDialog.getContext(),
                        message,
                        "提示",
                        "返回", null);
            }
        }

        /**
         * CLEAR_TOP removes any activities above an existing MenuActivity, and finish closes this
         * screen, so going back does not return to login.
         */
        private void openMenu() {
            Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            LoginActivity.this.startActivity(intent);

            LoginActivity.this.finish();
        }

        /**
         * Shows one message per dialog and passes the rest of the iterator to that dialog's
         * button. The menu therefore opens only after the last message is confirmed. Example: two
         * messages give two dialogs, and the third call finds the iterator empty and calls
         * openMenu.
         */
        private void showMessages(final Iterator<String> messages) {

            if (messages != null && messages.hasNext()) {

                String message = messages.next();

                DialogHelper
                        .showAlert(
                                progressDialog.getContext(),
                                message,
                                "提示",
                                "确定",
                                new DialogNextListener(messages));
            } else {

                openMenu();
            }

        }

        /**
         * Carries the shared iterator, so each confirm resumes where the previous dialog stopped.
         */
        private class DialogNextListener implements DialogInterface.OnClickListener {

            private Iterator<String> remaining;

            public DialogNextListener(final Iterator<String> remaining) {
                this.remaining = remaining;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showMessages(this.remaining);
            }
        }
    }

    /**
     * Turns the owner reply into a ServerChoice and lets the user pick from it. Each row gives
     * cell 0 as the url and cell 1 as the name, so every row needs at least two cells.
     */
    private class SelectOwnerTask extends VersionResponseHandler {

        ServerChoice choices;

        public SelectOwnerTask() {
            super(LoginActivity.this);
        }

        @Override
        protected boolean handleResponse(Response sheet) {

            boolean result = false;

            // errorMessage belongs to the base handler. A nonzero code and an empty row list both
            // leave result false and choices null.
            if (sheet.code != 0) {
                errorMessage = "查询错误..." + sheet.message;
            } else if (sheet.dt.rows.size() <= 0) {
                errorMessage = "没有绑定管理者或等待审核...";
            } else {

                int size = sheet.dt.rows.size();

                String[] names = new String[size];
                String[] urls = new String[size];

                for (int i = 0; i < names.length; i++) {
                    GridRow server = sheet.dt.rows.get(i);

                    urls[i] = server.cells[0].text;
                    names[i] = server.cells[1].text;
                }

                // Starts at index 0, so the list dialog opens with the first row checked.
                choices = new ServerChoice(0, names, urls, null);

                result = true;

            }
            return result;
        }

        @Override
        protected void showResult(Boolean result) {

            if (result) {

                // More than one owner opens a single-choice dialog. Tapping a row only moves the
                // index, and only the OK button commits it. Exactly one owner is committed without
                // asking.
                if (choices.getNames().length > 1) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
                    dialog.setTitle("选择管理者");
                    dialog.setSingleChoiceItems(choices.getNames(), choices.getIndex(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    choices.setIndex(which);
                                }
                            });

                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectOwner();
                        }
                    });

                    dialog.show();
                } else if (choices.getNames().length == 1) {
                    choices.setIndex(0);
                    selectOwner();
                }
            }

            // The base showResult runs for both outcomes, after any dialog has been shown.
            super.showResult(result);
        }

        /**
         * Commits the choice and clears the db and the user, because both lists were fetched for
         * the previous owner and must be picked again. A negative index is raised to 0 first, so
         * the committed choice always passes the later checks.
         */
        private void selectOwner() {
            if (choices.getIndex() < 0)
                choices.setIndex(0);

            selectedOwner = choices;
            ownerButton.setText(selectedOwner.getCurrentName());

            selectedDb = null;
            dbButton.setText("");
            selectedUser = null;
            userButton.setText("");
        }
    }

    /**
     * Follows the same pattern as SelectOwnerTask for the chosen owner's dbs, with the same
     * two-cell row layout.
     */
    private class SelectDbTask extends VersionResponseHandler {

        ServerChoice choices;

        public SelectDbTask() {
            super(LoginActivity.this);
        }

        @Override
        protected boolean handleResponse(Response sheet) {

            boolean result = false;

            if (sheet.code != 0) {
                errorMessage = "查询错误..." + sheet.message;
            } else if (sheet.dt.rows.size() <= 0) {
                errorMessage = "没有绑定帐套...";
            } else {

                int size = sheet.dt.rows.size();

                String[] names = new String[size];
                String[] urls = new String[size];

                for (int i = 0; i < names.length; i++) {
                    GridRow server = sheet.dt.rows.get(i);

                    urls[i] = server.cells[0].text;
                    names[i] = server.cells[1].text;
                }

                choices = new ServerChoice(0, names, urls, null);

                result = true;

            }
            return result;
        }

        @Override
        protected void showResult(Boolean result) {

            if (result) {

                if (choices.getNames().length > 1) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
                    dialog.setTitle("选择帐套");
                    dialog.setSingleChoiceItems(choices.getNames(), choices.getIndex(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    choices.setIndex(which);
                                }
                            });

                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectDb();
                        }
                    });

                    dialog.show();
                } else if (choices.getNames().length == 1) {
                    choices.setIndex(0);
                    selectDb();
                }
            }

            super.showResult(result);
        }

        /**
         * Committing a db clears only the user, since the owner it was fetched for is unchanged.
         */
        private void selectDb() {
            if (choices.getIndex() < 0)
                choices.setIndex(0);

            selectedDb = choices;
            dbButton.setText(selectedDb.getCurrentName());

            selectedUser = null;
            userButton.setText("");
        }
    }

    /**
     * Follows the same pattern for users. This is the last step of the chain, so committing clears
     * nothing.
     */
    private class SelectUserTask extends VersionResponseHandler {

        ServerChoice choices;

        public SelectUserTask() {
            super(LoginActivity.this);
        }

        @Override
        protected boolean handleResponse(Response sheet) {

            boolean result = false;

            if (sheet.code != 0) {
                errorMessage = "查询错误..." + sheet.message;
            } else if (sheet.dt.rows.size() <= 0) {
                errorMessage = "没有操作员...";
            } else {

                int size = sheet.dt.rows.size();

                String[] names = new String[size];
                String[] urls = new String[size];

                for (int i = 0; i < names.length; i++) {
                    GridRow server = sheet.dt.rows.get(i);

                    urls[i] = server.cells[0].text;
                    names[i] = server.cells[1].text;
                }

                choices = new ServerChoice(0, names, urls, null);

                result = true;
            }
            return result;
        }

        @Override
        protected void showResult(Boolean result) {

            if (result) {

                if (choices.getNames().length > 1) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
                    dialog.setTitle("选择操作员");
                    dialog.setSingleChoiceItems(choices.getNames(), choices.getIndex(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    choices.setIndex(which);
                                }
                            });

                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectUser();
                        }
                    });

                    dialog.show();
                } else if (choices.getNames().length == 1) {
                    choices.setIndex(0);
                    selectUser();
                }
            }

            super.showResult(result);
        }

        private void selectUser() {
            if (choices.getIndex() < 0)
                choices.setIndex(0);

            selectedUser = choices;
            userButton.setText(selectedUser.getCurrentName());

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_login, menu);
        return true;
    }

    /**
     * Both items open their screens over this one. The superclass result is returned in every
     * case, including after an item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_regDevice:
                Intent intent = new Intent(this, RegActivity.class);
                startActivity(intent);
                break;

            case R.id.menu_showUserInfo:
                Intent intent2 = new Intent(this, UserInfoActivity.class);
                startActivity(intent2);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests up to 10 entries from the last held entry's kind, or from -1 when empty, with endId
     * -1. The override refreshes the adapter and ends the pull animation after every result, so
     * the spinner also stops when a page fails or comes back empty.
     */
    private void loadEntries() {

        int startId = -1;
        if (entries.size() > 0)
            startId = entries.get(entries.size() - 1).kind;

        new EntryPageTask(startId, -1, 10) {

            @Override
            protected void appendEntries(Boolean result) {
                super.appendEntries(result);

                adapter.notifyDataSetChanged();

                entryList.onRefreshComplete();
            }
        }.execute();
    }

    /**
     * Routes the task's completion through appendEntries, so subclasses can act after the merge.
     */
    class EntryPageTask extends NoticeTask {

        public EntryPageTask(int startId, int endId, int amount) {
            super(startId, endId, amount);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            appendEntries(result);
        }

        /**
         * A page is prepended when its last kind is above the current first kind, appended when
         * its first kind is below the current last kind, and otherwise dropped. Example: with held
         * kinds 30, 29, 28, page 27, 26 is appended since 28 > 27. Page 32, 31 is prepended since
         * 30 < 31. Page 29, 27 matches neither test and is dropped.
         */
        protected void appendEntries(Boolean result) {
            if (result && notices.size() > 0) {

                if (entries.size() <= 0) {
                    entries.addAll(notices);
                } else {
                    if (entries.get(0).kind < notices.get(notices.size() - 1).kind) {
                        entries.addAll(0, notices);
                    } else if (entries.get(entries.size() - 1).kind > notices.get(0).kind) {
                        entries.addAll(notices);
                    }
                }
            }

            // NoticeTask's own onPostExecute still runs after the merge, whatever the result.
            super.onPostExecute(result);
        }
    }
}
