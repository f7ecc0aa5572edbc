/*
 * Shows ImageViewerFragment without a title bar, passing it the sheet ID, goods ID and image index
 * read from the launching intent's extras.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.util.FormatUtil;

public class ImageViewerActivity extends FragmentActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Window features must be requested before content is set, so this call has to precede
		// setContentView.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.activity_fragment_container);
		Bundle bundle=getIntent().getExtras();
		String sheetId=null;
		// "sheetID" is optional and stays null when absent; "ID" falls back to index 0 when the
		// extra is missing.
		if(bundle.containsKey("sheetID")){
			sheetId=bundle.getString("sheetID");
		}
		String goodsId=bundle.getString("goodsID");
		int index=bundle.getInt("ID",0);
		
		ImageViewerFragment f=(ImageViewerFragment)Fragment.instantiate(this, ImageViewerFragment.class.getName());
		// These fields are set directly on the new fragment, which replaces any fragment restored
		// without them into the container.
		f.sheetId=sheetId;
		f.goodsId=goodsId;
		f.index=index;
		
		getSupportFragmentManager().beginTransaction().replace(R.id.container, f, null).commit();
		FormatUtil.setupWindow(getWindow());
	}
}
