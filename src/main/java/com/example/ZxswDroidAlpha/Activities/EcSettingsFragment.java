/*
 * Shows two settings checkboxes and a cache-clearing button inside a SheetActivity. onCreateView
 * inflates the layout, bindViews finds the views and attaches listeners, and syncChecks then loads
 * the stored values from SalesSettings.getPrefs(). After that, each user toggle writes straight
 * back to those prefs, and the button empties ImageLoader's memory and disk caches. The back key
 * and the action-bar home item both hand the screen back to the activity through showSheetDefault.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.session.SalesSettings;
import com.nostra13.universalimageloader.core.ImageLoader;

public class EcSettingsFragment extends Fragment
    implements SheetActivity.SheetBackHandler, SheetActivity.SheetShownListener
{
    private static final String TAG = EcSettingsFragment.class.getName();

    CheckBox tabletLayoutCheck;
    CheckBox goodsImageCheck;
    Button clearCacheButton;

    /**
     * Each user toggle is saved at once, with no separate save step. syncChecks detaches this
     * listener while it sets the box from prefs, so loading the stored value does not write it
     * back.
     */
    private CompoundButton.OnCheckedChangeListener tabletLayoutListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SalesSettings.getPrefs().setTabletLayoutEc(isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener goodsImageListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SalesSettings.getPrefs().setGoodsShowImageEc(isChecked);
        }
    };
    /**
     * Shows the toast straight after both image caches are cleared. Nothing here waits for other work to
     * finish.
     */
    private View.OnClickListener clearCacheListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
            Toast.makeText(getActivity(), "图片缓存已清空。", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "createView");

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_sheet_ec_settings, container, false);

        // bindViews must run first, because syncChecks reads the fields it assigns and re-attaches
        // the listeners it sets.
        bindViews(view);
        syncChecks();

        return view;
    }

    private void bindViews(View view) {
        tabletLayoutCheck = (CheckBox) view.findViewById(R.id.chk_use_tablet_layout);
        goodsImageCheck = (CheckBox)view.findViewById(R.id.chk_goods_show_image);
        clearCacheButton = (Button)view.findViewById(R.id.btn_clear_cache);

        tabletLayoutCheck.setOnCheckedChangeListener(tabletLayoutListener);
        goodsImageCheck.setOnCheckedChangeListener(goodsImageListener);

        clearCacheButton.setOnClickListener(clearCacheListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "create");

        super.onCreate(savedInstanceState);
        // onShown does nothing while getActivity() is null, so calling it this early only acts if getActivity()
        // already returns a value.
        onShown();
    }

    @Override
    public void onShown() {
        // The action bar is touched only when the fragment is attached to an activity. This
        // enables the home/up item, which onOptionsItemSelected answers with closeSettings.
        if(getActivity() != null)
        {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        // The home item returns to the default sheet and reports the item as handled. Any other
        // item goes to the base Fragment's handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                closeSettings();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean handleBackPressed() {
        closeSettings();
        return true;
    }

    private void closeSettings() {
        // Precondition: the host activity is a SheetActivity; otherwise the cast throws
        // ClassCastException.
        SheetActivity act = (SheetActivity)getActivity();
        act.showSheetDefault(this);
    }

    private void syncChecks() {
        SalesSettings prefs = SalesSettings.getPrefs();

        // setChecked notifies the attached OnCheckedChangeListener when the state changes, so the
        // listener is removed around it. Otherwise, showing the stored value would call the setter
        // and rewrite the same pref.
        tabletLayoutCheck.setOnCheckedChangeListener(null);
        tabletLayoutCheck.setChecked(prefs.isTabletLayoutEc());
        tabletLayoutCheck.setOnCheckedChangeListener(tabletLayoutListener);

        goodsImageCheck.setOnCheckedChangeListener(null);
        goodsImageCheck.setChecked(prefs.isGoodsShowImageEc());
        goodsImageCheck.setOnCheckedChangeListener(goodsImageListener);
    }
}
