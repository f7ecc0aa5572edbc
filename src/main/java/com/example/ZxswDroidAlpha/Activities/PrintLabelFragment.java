/*
 * Shows a vertical list of label rows, one PrintSettingView per TextItem from an ItemSource, with
 * rows shaded in alternating colours and, when an ItemListener is set, a trailing add row. The
 * source and listener can be set before or after the view exists, and rows are built only once the
 * container has been inflated. onCreateView builds and binds the rows, onResume binds them again
 * and attaches each row's listeners, and onPause removes those listeners. Adding through the
 * trailing row, or deleting by long-pressing a row's visibility control, goes through the
 * ItemListener and then rebuilds every row with listeners attached.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.Controls.PrintSettingView;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.print.TextItem;

public class PrintLabelFragment extends Fragment{

    private static final String logTag = PrintLabelFragment.class.getName();

    /**
     * newInstance creates the fragment through Fragment.instantiate, which needs this public
     * no-argument constructor.
     */
    public PrintLabelFragment(){
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle){
        Log.d(logTag, "createView");
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_print_setting_label, parent, false);
        bindViews(v);
        return v;
    }

    /**
     * Assigned in bindViews and null until onCreateView runs, which is why both setters test it
     * before refreshing.
     */
    LinearLayout container;

    private void bindViews(View root){
        container = (LinearLayout)root.findViewById(R.id.pnl_item_container);
        refreshItems(false);
    }

    /**
     * onPause() removes the row listeners and onResume() rebinds data and attaches them again, so the two must
     * stay paired.
     */
    @Override
    public void onPause() {
       Log.d(logTag, "pause");
       pauseItems();
        super.onPause();
    }

    @Override
    public void onResume() {
       Log.d(logTag, "resume");
       bindItemViews();
       attachLongClickListeners();
       super.onResume();
    }

    private ItemSource itemSource;

    private ItemListener itemListener;

    /**
     * The pager adapter calls this right after newInstance, before any view exists, so it usually
     * only stores the source and onCreateView builds the rows later.
     */
    public void setItemSource(ItemSource itemSource) {
        this.itemSource = itemSource;
        if (container != null){
            refreshItems(false);
        }
    }

    public void setItemListener(ItemListener itemAddListener) {
        this.itemListener = itemAddListener;
        if (container != null){
            refreshItems(false);
        }
    }

    /**
     * Clears and recreates every row, then binds data. Listeners are attached here only when
     * attachListeners is true, as after an add or delete; the other callers leave that
     * to onResume().
     */
    private void refreshItems(boolean attachListeners){
        // Clearing first keeps rows from an older source out of the list; with a null source the
        // container stays empty and there is no add row.
        container.removeAllViews();

        if (this.itemSource != null) {
            int count = this.itemSource.getCount();
            for (int i = 0; i < count; i++){
                PrintSettingView psv = new PrintSettingView(getActivity());

                // Row colour depends only on index parity, so rows 0, 1 and 2 get the first,
                // second and first colour.
                int bg = (i % 2 == 0)?0xffe0f3fa:0xfff2fafd;
                psv.setBackgroundColor(bg);
                container.addView(psv);
            }

            // The add row exists only while a listener is set, so a list without one cannot grow
            // from this screen.
            if (itemListener != null){
                TextView tv = new TextView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tv.setLayoutParams(params);
                tv.setText("添加...");
                tv.setPadding(0, 4, 0, 4);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setOnClickListener(addClickListener);
                container.addView(tv);
            }
        }
        // Binding runs after all rows exist because bindItemViews walks the container's children
        // rather than the source.
        bindItemViews();
        if (attachListeners){
            attachLongClickListeners();
        }
    }

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemListener != null) {
                TextItem cur = new TextItem();
                cur.visible = true;
                itemListener.onAddItem(cur);
                // The add row itself is rebuilt here, and onResume will not run again, so
                // listeners have to be attached now.
                refreshItems(true);
            }
            else{
                Toast.makeText(getActivity(), "不支持自定义项", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Pairs child i with itemSource.getItem(i) by position; the count comes from the children, so
     * when an add row exists getItem is also called one past the last item, and the instanceof
     * test keeps that TextView from being bound.
     */
    private void bindItemViews(){
        if (this.itemSource != null){
            int count = container.getChildCount();
            for (int i = 0; i < count; i++){
                View view = container.getChildAt(i);
                TextItem item = this.itemSource.getItem(i);
                if (view instanceof PrintSettingView){
                    PrintSettingView pv = (PrintSettingView) view;
                    pv.setDataSource(item);
                }
            }
        }
    }

    private void attachLongClickListeners(){
        int count = container.getChildCount();
        for (int i = 0; i < count; i++){
            View view = container.getChildAt(i);

            if (view instanceof PrintSettingView){
                // Kept final so the dialog callback can reach this row; on confirm, the row's
                // current data source is the item passed to onRemoveItem.
                final PrintSettingView pv = (PrintSettingView) view;
                pv.addListeners();
                pv.setChkVisibleOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (itemListener != null) {
                            DialogHelper.showDualButtonAlert(getActivity(), "是否删除这个标签？", "提示",
                                    "确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            itemListener.onRemoveItem(pv.getDataSource());
                                            refreshItems(true);
                                        }
                                    }, "取消", null);
                            return true;
                        }
                        // The long press is consumed whether or not a listener is set, so without
                        // one it does nothing visible.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Only PrintSettingView rows are affected; the add row keeps its click listener across pause
     * and resume.
     */
    private void pauseItems(){
        int count = container.getChildCount();
        for (int i = 0; i < count; i++){
            View view = container.getChildAt(i);
            if (view instanceof PrintSettingView){
                PrintSettingView pv = (PrintSettingView) view;
                pv.removeListeners();
            }
        }
    }

    public static PrintLabelFragment newInstance(Context context){
        return (PrintLabelFragment) Fragment.instantiate(context, PrintLabelFragment.class.getName());
    }

    /**
     * PrintLabelFragment asks for getCount rows and may call getItem one past the end; the
     * implementations in PrintSettingPageFragment check the bounds and return null there.
     */
    public interface ItemSource{
        int getCount();
        TextItem getItem(int index);
    }

    /**
     * Both callbacks run before the list is rebuilt, so changes they make to the backing data
     * appear in the new rows.
     */
    public interface ItemListener{
        void onRemoveItem(TextItem item);
        void onAddItem(TextItem cur);
    }
}
