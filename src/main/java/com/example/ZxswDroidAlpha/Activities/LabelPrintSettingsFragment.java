/*
 * Lists one PrintColumnSettingView row per ColumnLayout from an ItemSource inside a LinearLayout,
 * with alternating background colours. Rows are created when the view is built or when a new
 * source is set; each onResume binds every row to its item by index and attaches the row's
 * listeners, and onPause detaches them. The container and source fields are shared by all helpers,
 * which walk the container's children rather than the source.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.PrintColumnSettingView;
import com.example.ZxswDroidAlpha.print.ColumnLayout;

public class LabelPrintSettingsFragment extends Fragment {

    private static final String TAG =
            LabelPrintSettingsFragment.class.getName();

    public static LabelPrintSettingsFragment getInstance(Context context) {
        return (LabelPrintSettingsFragment)
                Fragment.instantiate(context, LabelPrintSettingsFragment.class.getName());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle state) {
        Log.d(TAG, "createView");
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_print_setting_label, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        itemContainer =
                (LinearLayout)view.findViewById(R.id.pnl_item_container);
        // The views are built without listeners; onResume() binds their data and starts them.
        rebuildItems(false);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "pause");

        stopItems();

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "resume");

        bindItemData();
        startItems();

        super.onResume();
    }

    public interface ItemSource {
        public int getItemCount();
        public ColumnLayout getItem(int index);
    }

    /**
     * If the view already exists the rows are rebuilt at once from the new source; otherwise
     * bindViews builds them when onCreateView runs. Rebuilt rows get their data but no listeners
     * until the next onResume.
     */
    public void setItemSource(ItemSource source) {
        this.itemSource = source;
        if (itemContainer != null) {
            rebuildItems(false);
        }
    }

    private ItemSource itemSource;
    LinearLayout itemContainer;

    /**
     * Discards every row and creates one PrintColumnSettingView per item, so a source of 3 items
     * yields rows at indices 0 to 2; with no source the container is left empty.
     */
    private void rebuildItems(boolean startImmediately) {
        itemContainer.removeAllViews();
        if (itemSource!= null) {
            int itemCount = itemSource.getItemCount();
            for (int i = 0; i < itemCount; i++) {

                // generate views
                PrintColumnSettingView view =
                        new PrintColumnSettingView(getActivity());
                // Even rows get 0xffe0f3fa and odd rows 0xfff2fafd, both fully opaque ARGB
                // colours, so rows 0 and 1 differ and row 2 repeats row 0.
                view.setBackgroundColor(i%2==0?0xffe0f3fa:0xfff2fafd);
                itemContainer.addView(view);

            }
        }
        bindItemData();

        if (startImmediately) {
            startItems();
        }
    }

    private void bindItemData() {
        if (itemSource != null) {

            // Counts children rather than items, so it asks getItem for each index from 0 to
            // childCount-1 and relies on the source still holding at least that many items.
            int expectedLen =
                    itemContainer.getChildCount();
            for (int i = 0; i < expectedLen; i++) {

                View childView =
                        itemContainer.getChildAt(i);
                ColumnLayout data =
                        itemSource.getItem(i);

                // Children of other types are skipped, and their index still consumes one item.
                if (childView instanceof PrintColumnSettingView) {
                    ((PrintColumnSettingView)childView).
                            setDataSource(data);
                }
            }
        }
    }

    /**
     * Starts item view listeners
     */
    private void startItems () {
        int expectedLen =
                itemContainer.getChildCount();
        for (int i = 0; i < expectedLen; i++) {

            View childView =
                    itemContainer.getChildAt(i);

            // Each row is started by calling its attachListeners, and stopItems below detaches
            // them in the same child order.
            if (childView instanceof PrintColumnSettingView) {
                ((PrintColumnSettingView)childView).
                        attachListeners();

            }
        }
    }

    /**
     * Stops item views listeners
     */
    private void stopItems () {
        int expectedLen =
                itemContainer.getChildCount();
        for (int i = 0; i < expectedLen; i++) {

            View childView =
                    itemContainer.getChildAt(i);

            if (childView instanceof PrintColumnSettingView) {
                ((PrintColumnSettingView)childView).
                        detachListeners();

            }
        }
    }
}
