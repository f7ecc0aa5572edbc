/*
 * Main menu screen: it hosts MenuFragment in the container and shows the signed-in account and
 * operator in the action bar. When AppState lacks either name, it opens LoginActivity and finishes
 * itself instead. Back asks for confirmation before it clears the session and closes the activity.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.example.ZxswDroidAlpha.LoginActivity;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.session.AppState;

/**
 * 菜单页
 * */
public class MenuActivity extends FragmentActivity {
	private static final String defaultFragmentName = MenuFragment.class.getName();
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_fragment_container);

        // A fragment restored after recreation is reused so that a second MenuFragment is not
        // created.
        Fragment f=getSupportFragmentManager().findFragmentByTag("fragment");
		if(f==null){
			f = Fragment.instantiate(this, defaultFragmentName);
		}
		
		getSupportFragmentManager().beginTransaction().replace(R.id.container, f,"fragment").commit();
			
		ActionBar actionBar=getActionBar();
		AppState app=AppState.getInstance();
		// 检查用户有没有登录
		
		if(actionBar!=null&&app!=null){
			if(!TextUtils.isEmpty(app.accountName)&&!TextUtils.isEmpty(app.operatorName)){
				actionBar.setTitle(app.accountName);
				actionBar.setSubtitle("操作员:"+app.operatorName);
			}else{//检查不到用户信息，重新登录
				Intent intent = new Intent(this, LoginActivity.class);
	            // CLEAR_TOP brings an existing LoginActivity in the task to the front and clears
	            // the activities above it.
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            this.finish();
			}
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back is consumed by returning true, so the system never finishes the activity directly;
		// only the "是" button ends the session, and "否" with a null listener just dismisses the
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出");
			builder.setMessage("是否退出应用？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        AppState.getInstance().clearSession();
					MenuActivity.this.finish();
			    }
			});
			builder.setNegativeButton("否", null);
			builder.create().show();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
 		}
        return handled;
    }
}
