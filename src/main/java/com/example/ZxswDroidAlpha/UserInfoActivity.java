/*
 * Shows two tabs on one screen. The first is a text block of device, version and login details
 * read once from AppState. The second is a list of update-log entries filled in when an
 * UpdateLogTask finishes. The tab buttons and the selectedTab extra all go through showTab, which
 * toggles the visibility of the two views. Another button opens ServerCheckActivity.
 */
package com.example.ZxswDroidAlpha;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.session.PrinterInfo;
import com.example.ZxswDroidAlpha.util.FormatUtil;

/**
 * 用户信息：tab 0 设备与登录信息，tab 1 更新日志
 */
public class UserInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);

		findViewById(R.id.btn_userinfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(0);
			}
		});
		findViewById(R.id.btn_updatelog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(1);
			}
		});
		// A missing extra opens tab 0.
		showTab(getIntent().getIntExtra("selectedTab", 0));

		AppState state = AppState.getInstance();
		((TextView) findViewById(R.id.lbl_userinfo)).setText("设备号: " + state.getDeviceId()
				+ "\nIMSI: " + state.getSubscriberId()
				+ "\n手机号: " + state.getPhoneNumber()
				+ "\nSIM卡号: " + state.getSimSerial()
				+ "\n注册码: " + FormatUtil.format(state.getFaceId())
				+ "\n版本: " + state.getVersionName() + " (" + state.getVersionCode() + ")"
				+ "\n管理者: " + FormatUtil.format(state.ownerName)
				+ "\n账套: " + FormatUtil.format(state.accountName)
				+ "\n操作员: " + FormatUtil.format(state.operatorName));

		findViewById(R.id.btn_server_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserInfoActivity.this, ServerCheckActivity.class));
			}
		});

		final ArrayAdapter<String> logAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.lv_updatelog)).setAdapter(logAdapter);
		// Entries are added whatever the result flag says. Each one becomes a two-line item: name
		// and address, then model.
		new UpdateLogTask() {
			@Override
			protected void onPostExecute(Boolean result) {
				for (PrinterInfo log : updateLogs)
					logAdapter.add(log.name + "  " + log.address + "\n" + log.model);
			}
		}.execute();
	}

	/**
	 * Only tab 1 shows the log. Any other value, out-of-range ones included, shows the user info
	 * panel.
	 */
	private void showTab(int tab) {
		findViewById(R.id.pnl_userinfo).setVisibility(tab == 1 ? View.GONE : View.VISIBLE);
		findViewById(R.id.lv_updatelog).setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
	}
}
