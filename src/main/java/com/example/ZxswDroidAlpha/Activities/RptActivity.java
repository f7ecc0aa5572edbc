/*
 * Report screen that swaps fragments in one container. A query fragment is chosen by the
 * "sheetTitle" extra, a shared RptListFragment tagged "table" shows results, and search fragments
 * are tagged "find_" plus their class name. Fragments call showTable, showFindFragment,
 * updateQuery and switchToQuery to move between these. Each move goes through swapFragment, which
 * hides the previous fragment, adds or shows the next one and records it in currentFragment. Back
 * and the home item go to currentFragment first.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.data.Grid;

public class RptActivity extends FragmentActivity {
	private static final String logTag=RptActivity.class.getName();
	
	/**
	 * Query or list fragments implement this to intercept Back; returning true marks it handled
	 * and skips the default behaviour.
	 */
	public interface RptBackHandler{
		boolean handleBack();
	}
	
	/**
	 * The fragment most recently made visible by swapFragment; Back and home-item handling are
	 * routed to it.
	 */
	Fragment currentFragment;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_rpt);
		showQueryFragment();
	}
	
	private void showQueryFragment(){
		// A restored "query" fragment is reused, so the type switch runs only on a fresh start;
		// matching ignores case, so "ac" also selects AccountReportFragment.
		Fragment find = getSupportFragmentManager().findFragmentByTag("query");
		if(find==null){
			Bundle bundle=getIntent().getExtras();
			String sheetTypeName=bundle.getString("sheetTitle");
			if("SS".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, FeeReportFragment.class.getName());
			}else if("AC".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, AccountReportFragment.class.getName());
			}else if("STORE_GOODS".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, StoreGoodsReportFragment.class.getName());
			}else if("EX".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, RptQueryFragment2.class.getName());
			}else if("IM".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, RptQueryFragment.class.getName());
			}else if("SM".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, StoreMoveReportFragment.class.getName());
			}else if("CUST_TOTAL".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, CustTotalRptFragment.class.getName());
			}else if("CUST_STORE".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, CustStoreRptFragment.class.getName());
			}else if("CUST_EX".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, CustomerReportFragment.class.getName());
			}else if("STOREGOODS_SHARE".equalsIgnoreCase(sheetTypeName)){
				find = Fragment.instantiate(this, StoreGoodsShareReportFragment.class.getName());
			}
		}
		
		// With no from fragment nothing is hidden; the query fragment is added, or shown if it was
		// restored already added.
		replaceFragment(null, find,"query");
	}
	
	@Override
	public void onBackPressed() {
		Log.d(logTag, "back pressed");
		if(currentFragment==null||
				!(currentFragment instanceof RptBackHandler) ||
				!((RptBackHandler)currentFragment).handleBack()){
			//If current fragment don't need to handle back, let superclass handle it by default
			super.onBackPressed();
		}
	}
	
	public void replaceFragment(Fragment from, Fragment to,String tag){
		swapFragment(from, to,tag, false);
	}

	/**
	 * Does nothing when to is already current. When hide is true, from is removed and detached;
	 * otherwise it is only hidden and keeps its state for a later show.
	 */
	public void swapFragment(Fragment from,Fragment to,String tag,boolean hide){
		if(currentFragment!=to){
			currentFragment=to;
			FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
			if(from!=null){
				if(hide) ts=ts.remove(from).detach(from);
				else ts=ts.hide(from);
			}

			if(!to.isAdded()){
				ts=ts.add(R.id.container, to,tag);
			}else{
				ts=ts.show(to);
			}
			// commitAllowingStateLoss lets swaps run even after the activity state is saved, at
			// the risk of the change being lost on restore.
			ts.commitAllowingStateLoss();
		}
	}
	
	public void switchToQuery(Fragment from){
		switchToTag(from,"query",false);
	}
	
	/**
	 * Silently does nothing when no fragment carries the tag.
	 */
	public void switchToTag(Fragment from,String tag,boolean hide){
		Fragment find=getSupportFragmentManager().findFragmentByTag(tag);
		if(find!=null){
			swapFragment(from,find,tag,hide);
		}
	}
	
	
	/**
	 * One RptListFragment is reused for every result, and its data is handed over before the swap
	 * whether it is freshly added or shown again.
	 */
	public void showTable(Fragment from, Grid data){
		// 先找到表格并更新数据
		Fragment find = getSupportFragmentManager().findFragmentByTag("table");
		if(find==null){
			find = Fragment.instantiate(this, RptListFragment.class.getName());
		}
		RptListFragment listFragment=(RptListFragment)find;
		listFragment.setData(data);
		replaceFragment(from, find,"table"); 
	}
	public void showFind(Fragment from,int requestCode,String findFragmentName){
		showFindFragment(from,requestCode,findFragmentName,null);
	}
	
	public void showFindFragment(Fragment from,int requestCode,String findFragmentName,Bundle args){
		// The tag is derived from the class name, so "x.FooSearch" maps to "find_x.FooSearch" and
		// each search class keeps one reused instance.
		String findFragmentTag="find_"+findFragmentName;
		Fragment find = getSupportFragmentManager().findFragmentByTag(findFragmentTag);
		if(find==null){
			find = Fragment.instantiate(this, findFragmentName);
		}
		SearchFragment sf=(SearchFragment)find;
		// The request code is reset on every call so that updateQuery can tell which search
		// returned.
		sf.setRequestCode(requestCode);
		if(args!=null){
			Bundle old=sf.getArguments();
			// New args are merged into the existing ones: matching keys are overwritten and other
			// keys are kept.
			if(old!=null){
				old.putAll(args);
			}else{
				sf.setArguments(args);
			}
		}
		replaceFragment(from,find,findFragmentTag); 
	}
	
    /**
     * Hands a search result back to the query fragment through onFindResult when it is a
     * BaseRptFragment, then shows the query again in place of from; nothing happens if no query
     * fragment exists.
     */
    public void updateQuery(Fragment from,int requestCode,Bundle args){
		Fragment q = getSupportFragmentManager().findFragmentByTag("query");
		if(q!=null){
			if(q instanceof BaseRptFragment){								
				BaseRptFragment rptFragment=(BaseRptFragment)q;
				rptFragment.onFindResult(requestCode, args);
			}
			replaceFragment(from,q,"query");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) item is passed to the current fragment, and its return value becomes the
		// result.
		if(item.getItemId()==android.R.id.home
				&&currentFragment!=null
				){
			return currentFragment.onOptionsItemSelected(item);
		}
		else 
        return super.onOptionsItemSelected(item);
    }
}
