/*
 * Collects a registration form (company name, manager ID, phone, message, and which device
 * identifiers to bind), validates it, and posts it with device identifiers from AppState to
 * regUser.ashx through a background RegTask. The task's outcome is stored in registered, which
 * onBackPressed checks to decide whether leaving needs a confirmation dialog. The progress dialog
 * and result alert run on the UI thread, before and after the HTTP call.
 */
package com.example.ZxswDroidAlpha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.ZxswDroidAlpha.data.SheetTable;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.session.AppState;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class RegActivity extends Activity implements View.OnClickListener {

	EditText compNameEdit;
	EditText mgrIdEdit;
	EditText userTelEdit;
	EditText msgEdit;
	CheckBox bindImeiCheck;
	CheckBox bindSimidCheck;
	CheckBox bindImsiCheck;
	Button submitButton;
	Button clearButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		
		bindViews();
		setListeners();
	}
	
	/**
	 * Must run after setContentView, because findViewById searches the layout that was just
	 * inflated.
	 */
	private void bindViews() {
		// 绑定控件
		compNameEdit = (EditText)findViewById(R.id.editText1);
		mgrIdEdit = (EditText)findViewById(R.id.editText2);
		userTelEdit = (EditText)findViewById(R.id.editText3);
		msgEdit = (EditText)findViewById(R.id.editText4);
		bindImeiCheck = (CheckBox)findViewById(R.id.checkBox1);
		bindSimidCheck = (CheckBox)findViewById(R.id.checkBox2);
		bindImsiCheck = (CheckBox)findViewById(R.id.checkBox3);
		submitButton= (Button)findViewById(R.id.btn_login);
		clearButton= (Button)findViewById(R.id.button2);
	}
	
	private void setListeners() {
		submitButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		// The keyboard is hidden for both buttons before the click is dispatched.
		FormatUtil.hideKeyboard(this);
		switch (v.getId()) {
		case R.id.btn_login:
			
			submit();
			break;
		case R.id.button2:
			confirmClear();
			break;
		}
		
	}
	
	/**
	 * Validation has two steps in order: the three required text fields first (the message field
	 * is optional), then at least one binding checkbox. For example, filled fields with no box
	 * ticked show the second alert and send nothing.
	 */
	private void submit() {
		// 校验
		if (compNameEdit.getText().toString().equals("") ||
				mgrIdEdit.getText().toString().equals("") ||
				userTelEdit.getText().toString().equals("")) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(RegActivity.this);
			dlg.setTitle("提示");
			dlg.setMessage("一个或多个信息没有完善。");
			dlg.setPositiveButton("确定", null);
			dlg.show();
		} else if (!bindImeiCheck.isChecked() &&
				!bindSimidCheck.isChecked() &&
				!bindImsiCheck.isChecked()) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(RegActivity.this);
			dlg.setTitle("提示");
			dlg.setMessage("至少选中一种绑定方式。");
			dlg.setPositiveButton("确定", null);
			dlg.show();
		} else {
			// 执行注册
			AppState as = AppState.getInstance();
			
			HashMap<String, String> params = new HashMap<String, String>();
			// All four device identifiers are sent whichever boxes are ticked; the checkbox states
			// go separately as "1" or "0" flags.
			params.put("imei", as.getDeviceId());
			params.put("tel", as.getPhoneNumber());
			params.put("simid", as.getSimSerial());
			params.put("imsi", as.getSubscriberId());
			params.put("compName", compNameEdit.getText().toString());
			params.put("mgrID", mgrIdEdit.getText().toString());
			params.put("userTel", userTelEdit.getText().toString());
			params.put("msg", msgEdit.getText().toString());
			params.put("bindImei", bindImeiCheck.isChecked()?"1":"0");
			// bindTel is always "0" because the form has no checkbox for binding the phone number.
			params.put("bindTel", "0");
			params.put("bindSimid", bindSimidCheck.isChecked()?"1":"0");
			params.put("bindImsi", bindImsiCheck.isChecked()?"1":"0");
			params.put("agent", "zx4and");
			
			// The request object is built here on the UI thread; only its execution happens in the
			// background task.
			new RegTask().execute(HttpHelper.postRequest("regUser.ashx", params));
		}
	}
	
	/**
	 * The confirmed clear empties the four text fields but leaves the checkboxes unchanged.
	 */
	private void confirmClear() {
		new AlertDialog.Builder(this)
		  .setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				compNameEdit.setText("");
				mgrIdEdit.setText("");
				userTelEdit.setText("");
				msgEdit.setText("");
			}
		  })
		  .setNegativeButton("取消", null)
		  .setTitle("确定清空当前输入内容？")
		  .show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_reg, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menu_showUserInfo:
			// 查看用户信息
			Intent intent = new Intent(this, UserInfoActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
	
	/**
	 * False until a RegTask finishes, then holds that task's result. It is true whenever the
	 * server answered HTTP 200 and the body was parsed, whatever the returned message says.
	 */
	boolean registered;
	
	@Override
	public void onBackPressed() {
		// Leaves at once when all four fields are empty or after a successful submit; otherwise
		// asks first.
		if ((TextUtils.isEmpty(compNameEdit.getText()) &&
				TextUtils.isEmpty(mgrIdEdit.getText()) &&
				TextUtils.isEmpty(userTelEdit.getText()) &&
				TextUtils.isEmpty(msgEdit.getText()))
				|| registered) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(this)
			  .setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The qualified super call is needed inside the anonymous listener, so that it
					// reaches Activity's handler and not this override again.
					RegActivity.super.onBackPressed();
				}
			  })
			  .setNegativeButton("取消", null)
			  .setTitle("当前输入内容还未提交，是否退出页面？")
			  .show();
		}
	}
	
	/**
	 * Runs one registration request. The result is true only for HTTP 200 with a body that
	 * SheetTable parses, and resultMessage carries the text for the final alert.
	 */
	private class RegTask extends AsyncTask<HttpUriRequest, String, Boolean> {
		
		protected ProgressDialog progressDialog = new ProgressDialog(RegActivity.this);
		
		public RegTask() {
			// Cancelling only dismisses this dialog. The task keeps running and its result dialog
			// still appears, unless the screen has been left by then.
			progressDialog.setCancelable(true);
			progressDialog.setTitle("登录中...");
		}
		
		@Override
		protected Boolean doInBackground(HttpUriRequest... requests) {
			return sendRequest(requests);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			showProgress(values);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		};
		
		/**
		 * Written on the background thread in sendRequest and read on the UI thread in showResult;
		 * AsyncTask runs onPostExecute only after doInBackground has returned.
		 */
		private String resultMessage;
		
		/**
		 * Only the first request is used.
		 */
		protected Boolean sendRequest(HttpUriRequest... request) {
			Boolean result = false;
			try {
				publishProgress("正在连接服务器...");
				
				HttpResponse response = HttpHelper.execute(request[0]);
				int code = response.getStatusLine().getStatusCode();
				// Example: a 500 response gives the message "服务器连接失败...500" and a false result,
				// and the body is never read.
				if (code != HttpStatus.SC_OK) {
					resultMessage = "服务器连接失败..." + code;
					result = false;
				} else {
					String responseText = EntityUtils.toString(response.getEntity());
					// A non-IO exception raised while parsing falls through to the general catch
					// below, giving an "未知错误" message.
					SheetTable table = new SheetTable(responseText);
					resultMessage = table.getMessage();
					result = true;
				}
			} catch (IOException e) {
				resultMessage = "网络连接错误..." + e.toString();
				result = false;
			} catch (Exception e) {
				resultMessage = "未知错误..." + e.toString();
				result = false;
			}
			
			return result;
		}
		
		protected void showResult(Boolean result) {
			progressDialog.dismiss();
			// The progress dialog's context is this activity, so the result alert attaches to it,
			// and is not shown once the activity is finishing.
			if (!isFinishing())
				new AlertDialog.Builder(progressDialog.getContext())
					.setTitle("提示")
					.setMessage(resultMessage)
					.setPositiveButton("返回", null)
					.show();
			// Every path in sendRequest assigns result, so unboxing it here does not meet a null.
			registered = result;
			super.onPostExecute(result);
		}
		
		protected void showProgress(String... msg) {
			// Only the first published string is shown.
			progressDialog.setMessage(msg[0]);
			super.onProgressUpdate(msg);
		}
	}
}
