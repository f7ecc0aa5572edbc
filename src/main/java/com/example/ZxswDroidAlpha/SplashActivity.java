/*
 * Shows the app version, then moves on to LoginActivity. Phones go there after VersionCheckTask
 * reports, tablets after a fixed 3-second delay. Every path ends in goToLogin, which starts
 * LoginActivity with CLEAR_TOP and finishes this screen. Back cancels the pending task or delayed
 * message and closes the screen without going to login.
 */
package com.example.ZxswDroidAlpha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.session.TemplateInfo;
import com.example.ZxswDroidAlpha.session.AppState;

public class SplashActivity extends Activity {
	
	private static final String TAG = SplashActivity.class.getName();
	
	TextView versionText;
	TextView statusText;
	// 版本检查任务和平板的延时消息，离开时取消
	AsyncTask<Void, String, Boolean> versionTask;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// This repeats the HttpHelper and ACRA setup that MainApplication already does in
		// attachBaseContext.
		HttpHelper.init(true);
		MainApplication.getInstance().initAcra();
		
		versionText = (TextView)findViewById(R.id.textView1);
		statusText = (TextView)findViewById(R.id.textView2);
		
		AppState appState = AppState.getInstance();
		versionText.setText("V" + appState.getVersionName());
		
		if (!appState.useTablet) {
			Log.d(TAG, "准备检查版本");
			
			versionTask = new VersionCheckTask() {
				@Override
				protected void onPreExecute() {
					statusText.setText("正在检查版本...");
				}
				
				@Override
				public void onUpdateAvailable(int updateSteps, TemplateInfo template) {
					// Only updateSteps == 1 brings up the prompt; any other value goes straight to
					// login without the user-info flag.
					if (updateSteps == 1) {
						new AlertDialog.Builder(SplashActivity.this)
							.setMessage("检测到新版本，是否立即更新？")
							.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The toUserInfo extra is set only when the user accepts the
									// update.
									goToLogin(true);
								}
							})
							.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									goToLogin(false);
								}
							})
							.show();
					} else {
						goToLogin(false);
					}
				}
	
				@Override
				public void onError(int updateSteps) {
					// A failed version check still continues to login.
					goToLogin(false);
				}
			}.execute();
		} else {
			// 平板不检查版本
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					goToLogin(false);
				}
			};
			
			// Message code 0 matches the removeMessages(0) call in onBackPressed, which is how a
			// pending tablet transition is cancelled.
			handler.sendEmptyMessageDelayed(0, 3000);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_splash, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// 屏蔽返回键（直接关闭当前Activity），不再转到登录
		if (versionTask != null)
			versionTask.cancel(false);
		if (handler != null)
			handler.removeMessages(0);
		finish();
	}
	
	private void goToLogin(boolean goToUserInfo) {
		Intent intent = new Intent();
		intent.setClass(getApplication(), LoginActivity.class);
		
		// If LoginActivity already exists in the task, every activity above it is cleared and that
		// instance is brought to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if (goToUserInfo) {
			intent.putExtra("toUserInfo", true);
		}
		
		startActivity(intent);
		
		// Called right after startActivity, so the left_in and left_out animations apply to this
		// transition.
		overridePendingTransition(R.anim.left_in, R.anim.left_out);
		
		// 关闭Activity
		finish();
	}
}
