/*
 * Sheet-editing screen hosting one of three sheet fragments under the tag "sheet", chosen by the
 * "sheetTitle" extra (EX, EC or REC). Fragments can swap other fragments in and return to the
 * sheet through swapFragment, which records the visible one in currentFragment. SheetBackHandler
 * lets the current fragment take Back. SheetShownListener tells a fragment it became visible
 * again, either when a swap re-shows it or when an activity result arrives while it is current.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.example.ZxswDroidAlpha.R;

public class SheetActivity extends FragmentActivity {
	private static final String logTag=SheetActivity.class.getName();
	
	/**
	 * Returns true when the fragment consumed Back.
	 */
	public interface SheetBackHandler{
		boolean handleBackPressed();
	}
	/**
	 * onShown fires only when an already-added fragment is shown again or an activity result
	 * arrives, not on the first add.
	 */
	public interface SheetShownListener{
		void onShown();
	}
	
	Fragment currentFragment;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fragment_container);
		Bundle bundle=getIntent().getExtras();
		String sheetTitle=bundle.getString("sheetTitle");
		
		// A restored sheet fragment is reused, so the title switch runs only on a fresh start.
		Fragment f = getSupportFragmentManager().findFragmentByTag("sheet");
		if(f==null){
			if("EX".equalsIgnoreCase(sheetTitle)){
				f = Fragment.instantiate(this, SheetExFragment.class.getName());
			}else if("EC".equalsIgnoreCase(sheetTitle)){
				f = Fragment.instantiate(this, EcSheetFragment.class.getName());
			}else if("REC".equalsIgnoreCase(sheetTitle)){
				f = Fragment.instantiate(this, RecSheetFragment.class.getName());
			}
		}
		replaceFragment(null, f,"sheet");
	}
	
	@Override
	public void onBackPressed() {
		Log.d(logTag, "back pressed");
		if(currentFragment==null||
				!(currentFragment instanceof SheetBackHandler) ||
				!((SheetBackHandler)currentFragment).handleBackPressed()){
			//If current fragment don't need to handle back, let superclass handle it by default
			super.onBackPressed();
			
		}
	}
	
	public void replaceFragment(Fragment from, Fragment to,String tag){
		swapFragment(from, to,tag, false);
	}
	public void swapFragment(Fragment from,Fragment to,String tag,boolean hide){
		if(currentFragment!=to){
			currentFragment=to;
			FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
			if(from!=null){
				// When hide is true, from is removed and detached; otherwise it is only hidden and
				// keeps its state.
				if(hide) ts=ts.remove(from).detach(from);
				else ts=ts.hide(from);
			}

			
			if(!to.isAdded()){
				ts.add(R.id.container, to,tag).commitAllowingStateLoss();
			}else{
				// commit only schedules the transaction, so onShown runs before the show is
				// actually applied.
				ts.show(to).commitAllowingStateLoss();
				if(to instanceof SheetShownListener){
					((SheetShownListener)to).onShown();
				}
			}
		}
	}
	
	public void showSheetDefault(Fragment from) {
		showSheet(from, false);
	}
	public void showSheet(Fragment from,boolean hide) {
		switchToTag(from,"sheet",hide);
	}
	public void switchToTag(Fragment from,String tag,boolean hide){
		Fragment find=getSupportFragmentManager().findFragmentByTag(tag);
		if(find!=null){
			swapFragment(from,find,tag,hide);
		}
	}
	
	/**
	 * Unchecked cast to the caller's type: a mismatch surfaces as a ClassCastException where the
	 * result is assigned, and a missing tag yields null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Fragment> T findFragment(String tag){
		return (T)getSupportFragmentManager().findFragmentByTag(tag);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home
				&&currentFragment!=null
				){
			return currentFragment.onOptionsItemSelected(item);
		}
		else 
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The current fragment is told it is shown again whenever any launched activity returns,
    	// before the superclass handles the result.
    	if(currentFragment!=null){
	    	if(currentFragment instanceof SheetShownListener){
				((SheetShownListener)currentFragment).onShown();
			}
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
}
