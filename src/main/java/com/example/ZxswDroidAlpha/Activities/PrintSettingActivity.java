/*
 * Hosts PrintSettingPageFragment under the tag "page" and offers Back to it first when it
 * implements SheetActivity.SheetBackHandler. Default Back handling runs when it does not implement
 * that interface or returns false. handleBackDefault exposes that default behaviour directly,
 * without the fragment check.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.util.FormatUtil;

public class PrintSettingActivity extends FragmentActivity {
	/**
	 * The tag uses SheetActivity's class name, so this activity's log lines appear under that
	 * name.
	 */
	private static final String logTag=SheetActivity.class.getName();
	
	Fragment currentFragment;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fragment_container);
		Bundle bundle=getIntent().getExtras();
		String sheetTitle=bundle.getString("sheetTitle");

		// A recreated activity keeps the page the fragment manager restored.
		currentFragment=getSupportFragmentManager().findFragmentByTag("page");
		if(currentFragment==null){
			currentFragment=Fragment.instantiate(this, PrintSettingPageFragment.class.getName());
			getSupportFragmentManager().beginTransaction().add(R.id.container,currentFragment,"page").commit();
		}
		FormatUtil.setupWindow(getWindow());
	}
	
	@Override
	public void onBackPressed() {
		Log.d(logTag, "back pressed");
		// The instanceof test short-circuits before the cast; a true result from handleBackPressed
		// consumes Back.
		if(currentFragment==null||
				!(currentFragment instanceof SheetActivity.SheetBackHandler) ||
				!((SheetActivity.SheetBackHandler)currentFragment).handleBackPressed()){
			//If current fragment don't need to handle back, let superclass handle it by default
			super.onBackPressed();
			
		}
	}
	
	public void handleBackDefault() {
		super.onBackPressed();	
	}
}
