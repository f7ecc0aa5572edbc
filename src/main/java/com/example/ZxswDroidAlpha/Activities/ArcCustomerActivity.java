/*
 * Hosts a single fragment in the shared container layout: the one tagged "fragment" is reused
 * after recreation, otherwise a new ArcCustomerFragment is created.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.example.ZxswDroidAlpha.R;

public class ArcCustomerActivity extends FragmentActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		this.setContentView(R.layout.activity_fragment_container);
		
		Fragment f=getSupportFragmentManager().findFragmentByTag("fragment");
		if(f==null){
			f = Fragment.instantiate(this, ArcCustomerFragment.class.getName());
		}
		
		// Replacing under the same tag keeps the lookup above working on the next recreation.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, f,"fragment").commit();
	}
}
