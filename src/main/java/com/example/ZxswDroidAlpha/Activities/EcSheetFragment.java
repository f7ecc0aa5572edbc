/*
 * Shows one EC sheet fetched from the server: header fields, an item list whose columns scroll
 * horizontally with a fixed header, totals, prev/next buttons and an options menu. Each user
 * action (editing a field through a finder dialog, saving or deleting an item, submitting,
 * creating, deleting, navigating) builds a parameter map and runs a SheetRequestTask subclass
 * against an "EcSheet" endpoint. A task parses the reply's "sheet" into loadedSheet, and
 * showResult then replaces the fragment's sheet field and calls refreshUi, which redraws the
 * labels, remeasures the columns through the adapter and invalidates the menu. Listeners and the
 * adapter all read that one sheet field and mostly do nothing while it is null.
 * onPrepareOptionsMenu stores the negated redBlue in a menu item's intent, and
 * onOptionsItemSelected later sends that value back.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.Controls.LviSheetExItem;
import com.example.ZxswDroidAlpha.Controls.RowContainer;
import com.example.ZxswDroidAlpha.Controls.TextStyles;
import com.example.ZxswDroidAlpha.Controls.Base.FixedRptRow;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.data.Goods;
import com.example.ZxswDroidAlpha.data.Sheet;
import com.example.ZxswDroidAlpha.data.SheetItem;
import com.example.ZxswDroidAlpha.session.SalesSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SheetShownListener so the hosting SheetActivity can call onShown, which resets the
 * action bar for this screen.
 */
public class EcSheetFragment extends Fragment implements SheetActivity.SheetShownListener {
    private static final String TAG = EcSheetFragment.class.getName();

    /**
     * Hidden for drafts, and also for any state other than "1" or "2".
     */
    TextView stateLabel;
    TextView sheetIdLabel, dateLabel, sheetTypeLabel;
    TextView custIdLabel, passByLabel, storeIdLabel, ccustIdLabel, remarkLabel;
    LviSheetExItem header;
    ListView itemsList;
    TextView sumQuantityLabel, sumAmountLabel;
    Button prevButton, nextButton;

    /**
     * Stays null until a response carries a non-null "sheet". SheetRequestTask.showResult only ever
     * assigns a parsed sheet, so once set it is never reset to null.
     */
    private Sheet sheet;

    /**
     * One instance is shared by the header and the list. Its moved flag lets itemClickListener
     * drop clicks that were really the end of a drag.
     */
    private FixedRptRow.TouchSyncListener touchListener;
    
    public EcSheetFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and the
        // refresh, submit, red/blue and delete actions are unreachable.
        super.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createView");

        View view = inflater.inflate(R.layout.fragment_sheet_ec, container, false);

        // Views must be bound before any task can finish, because showResult calls refreshUi,
        // which writes into these fields.
        bindViews(view);

        // Every view creation, including a return from a replacing fragment, requests the default
        // sheet with no id. When the reply carries a sheet, it replaces whichever one was shown
        // before.
        reloadSheet();

        return view;
    }

    private void bindViews(View container) {
        stateLabel = (TextView) container.findViewById(R.id.lbl_sheetstate);

        sheetIdLabel = (TextView) container.findViewById(R.id.lbl_sheetid);
        dateLabel = (TextView) container.findViewById(R.id.lbl_date);
        sheetTypeLabel = (TextView) container.findViewById(R.id.lbl_sheettype);

        custIdLabel = (TextView) container.findViewById(R.id.lbl_custid);
        passByLabel = (TextView) container.findViewById(R.id.lbl_passby);
        storeIdLabel = (TextView) container.findViewById(R.id.lbl_storeid);
        ccustIdLabel = (TextView) container.findViewById(R.id.lbl_ccustid);
        remarkLabel = (TextView) container.findViewById(R.id.lbl_remark);

        header = (LviSheetExItem) container.findViewById(R.id.lv_header);
        itemsList = (ListView) container.findViewById(R.id.lv_sheetitems);

        sumQuantityLabel = (TextView) container.findViewById(R.id.lbl_sumqua);
        sumAmountLabel = (TextView) container.findViewById(R.id.lbl_sumamo);

        prevButton = (Button) container.findViewById(R.id.btn_prev);
        nextButton = (Button) container.findViewById(R.id.btn_next);


        TextStyles.underline(dateLabel);
        // setOnClickListener marks the label clickable even though this listener does nothing. The
        // long press below is what shows createDate in a toast.
        dateLabel.setOnClickListener(this.emptyClickListener);
        dateLabel.setOnLongClickListener(this.dateLongClickListener);

        TextStyles.underline(sheetTypeLabel);
        sheetTypeLabel.setOnClickListener(this.sheetTypeClickListener);

        TextStyles.underline(custIdLabel);
        custIdLabel.setOnClickListener(this.custClickListener);
        TextStyles.underline(passByLabel);
        passByLabel.setOnClickListener(this.passByClickListener);
        TextStyles.underline(storeIdLabel);
        storeIdLabel.setOnClickListener(this.storeClickListener);
        TextStyles.underline(ccustIdLabel);
        ccustIdLabel.setOnClickListener(this.ccustClickListener);

        TextStyles.underline(remarkLabel);
        remarkLabel.setOnClickListener(this.remarkClickListener);


        // The header is handed to the listener so both the header and the list rows share one
        // touch state.
        touchListener = new FixedRptRow.TouchSyncListener(header);

        header.setOnTouchListener(touchListener);
        itemsList.setAdapter(itemsAdapter);
        // Item clicks open the editor for a row, and long clicks offer to delete it.
        itemsList.setOnItemClickListener(itemClickListener);
        itemsList.setOnItemLongClickListener(itemLongClickListener);
        itemsList.setOnTouchListener(touchListener);

        prevButton.setOnClickListener(this.prevClickListener);
        nextButton.setOnClickListener(this.nextClickListener);
    }

    /**
     * A deliberate no-op, used only to make the date label clickable.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * Returns false, so the long click is left unconsumed and a following click reaches the no-op
     * listener.
     */
    private View.OnLongClickListener dateLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (sheet != null) {
                Toast t = Toast.makeText(getActivity(), sheet.createDate, Toast.LENGTH_SHORT);
                int[] location = new int[2];
                view.getLocationInWindow(location);
                ActionBar bar = getActivity().getActionBar();

                // Example: label at y=300, height 40, bar.getHeight() of 56 gives 300 + 40 - 56 + 10 =
                // 294.
                t.setGravity(Gravity.TOP, location[0], location[1] + view.getHeight() - bar.getHeight() + 10);
                t.show();
            }
            return false;
        }
    };

    /**
     * The picked code is posted as field "sheetType". The label then shows sheetTypeName from the
     * server's reply, not the code itself.
     */
    private View.OnClickListener sheetTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (sheet != null) {
                FindSheetTypeFragment diag = FindSheetTypeFragment.getInstance(getActivity());
                diag.sheetTitle = "EC";
                diag.setListener(new FindFragment.ItemSelectListener() {
                    @Override
                    public void onItemSelected(FindFragment.FindItem selection) {
                        updateSheetField("sheetType", selection.code);
                    }
                });
                diag.show(getFragmentManager(), "find");
            }
        }
    };

    /**
     * Unlike the store, counter-customer and pass-by pickers, this one does not require a customer
     * to be set already.
     */
    private View.OnClickListener custClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (sheet != null) {
                CustomerFinderDialog diag = CustomerFinderDialog.from(getActivity());
                diag.setListener(new FindFragment.ItemSelectListener() {
                    @Override
                    public void onItemSelected(FindFragment.FindItem selection) {
                        updateSheetField("custID", selection.code);
                    }
                });
                diag.show(getFragmentManager(), "find");
            }
        }
    };

    /**
     * Needs a non-empty custId because the finder is scoped to that customer. Auto-search is on
     * and auto-select is off, so the user must pick a row.
     */
    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (sheet != null && !TextUtils.isEmpty(sheet.custId)) {
                FindStoreFragment diag = FindStoreFragment.getInstance(getActivity());
                diag.setAutoSearch(true);
                diag.setAutoSelect(false);
                diag.sheetTitle = "EC";
                diag.custId = sheet.custId;

                diag.setListener(new FindFragment.ItemSelectListener() {
                    @Override
                    public void onItemSelected(FindFragment.FindItem selection) {
                        updateSheetField("cStoreID", selection.code);
                    }
                });
                diag.show(getFragmentManager(), "find");
            }
        }
    };

    /**
     * Reuses the customer finder, but scoped by the current custId, and posts the choice as
     * "cCustID".
     */
    private View.OnClickListener ccustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (sheet != null && !TextUtils.isEmpty(sheet.custId)) {
                CustomerFinderDialog diag = CustomerFinderDialog.from(getActivity());
                diag.setAutoSearch(true);
                diag.setAutoSelect(false);
                diag.sheetTitle = "EC";
                diag.custId = sheet.custId;

                diag.setListener(new FindFragment.ItemSelectListener() {
                    @Override
                    public void onItemSelected(FindFragment.FindItem selection) {
                        updateSheetField("cCustID", selection.code);
                    }
                });
                diag.show(getFragmentManager(), "find");
            }
        }
    };

    /**
     * Also gated on custId, which is passed on to the employee finder. The choice is posted as
     * "passBy".
     */
    private View.OnClickListener passByClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (sheet != null && !TextUtils.isEmpty(sheet.custId)) {
                EmployeeFindFragment diag = EmployeeFindFragment.getInstance(getActivity());
                diag.setAutoSearch(true);
                diag.setAutoSelect(false);
                diag.sheetTitle = "EC";
                diag.custId = sheet.custId;

                diag.setListener(new FindFragment.ItemSelectListener() {
                    @Override
                    public void onItemSelected(FindFragment.FindItem selection) {
                        updateSheetField("passBy", selection.code);
                    }
                });
                diag.show(getFragmentManager(), "find");
            }
        }
    };

    private View.OnClickListener remarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (sheet != null) {
                // Prefills the dialog with the current remark. The cancel button gets no callback,
                // so cancelling sends nothing.
                DialogHelper.showInputDialog(
                        getActivity(), sheet.remark, "修改备注", "确定",
                        new DialogHelper.InputCallback() {
                            @Override
                            public void onTextEntered(DialogInterface dialog, EditText text, int which) {
                                // Trimmed, so an entry of only spaces is posted as an empty
                                // string.
                                String newRemark = text.getText().toString().trim();
                                updateSheetField("remark", newRemark);
                            }
                        },
                        "取消", null);
            }
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (sheet != null) {
                // With no sheet loaded there is no id to step from, so both buttons fall back to
                // loading the default sheet.
                openPrevSheet(sheet.sheetId);
            } else {
                reloadSheet();
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (sheet != null) {
                // Passes autoFindPrev=false. DeleteSheetTask calls the same method with true.
                openNextSheet(sheet.sheetId, false);
            } else {
                reloadSheet();
            }
        }
    };

    /**
     * Maps list positions to sheet.items, plus one trailing blank row for drafts. For that blank
     * row getItem returns null, and both binding and the click handler treat null as a new item.
     */
    private BaseAdapter itemsAdapter = new BaseAdapter() {
        // Null until the first notifyDataSetChanged. Holds one measured text width per column, in
        // columnsOf order.
        float[] columnWidths;

        @Override
        public int getCount() {
            int count = 0;
            if (sheet != null) {
                if (sheet.items != null) {
                    // A null items array counts as zero rows.
                    count = sheet.items.length;
                }
                if (sheet.isDraft()) {
                    // Example: a draft with 3 items gives 4 rows, with positions 0 to 2 bound to
                    // items and position 3 blank. A non-draft with null items gives 0.
                    count ++; // add an empty row
                }
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            // Also covers the draft's trailing position, where i equals items.length.
            if (sheet == null || sheet.items == null || i >= sheet.items.length) {
                return null;
            }
            return sheet.items[i];
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, not SheetItem.itemId. Click handlers look the item up again
            // through getItem.
            return i;
        }

        @Override
        public View getView(int i, View oldView, ViewGroup viewGroup) {
            LviSheetExItem rowItem;
            // A recycled row already has its scroll listener, so a listener is added only when a
            // new row is created. This keeps it to one listener per row.
            if (oldView instanceof LviSheetExItem) {
                rowItem = (LviSheetExItem) oldView;
            } else {
                rowItem = new LviSheetExItem(getActivity(), null);
                // 让表头和各行的水平滚动同步，每行都需要一个监听器，以便接收水平方向的滚动变化
                final LviSheetExItem rowItemForListener = rowItem;
                // When the header's scrollable part moves, each row follows it with
                // smoothScrollTo, keeping all columns aligned.
                header.scrollableRow.rowContainer.addScrollListener(new RowContainer.OnScrollListener() {
                    @Override
                    public void onScroll(int scrollX, int scrollY, int maxX, int maxY) {
                        rowItemForListener.scrollableRow.rowContainer.smoothScrollTo(scrollX, scrollY);
                    }
                });
            }

            SheetItem item = (SheetItem)getItem(i);
            if (item == null) {
                bindEmptyRow(i, rowItem);
            } else {
                bindRow(i, rowItem, item);
            }

            // Applies the same widths and the same 20 px padding as the header in measureColumns,
            // so rows line up with it. Example: a measured width of 57.3 gives ceil 58 + 20 = 78
            // px.
            if (columnWidths != null) {
                TextView[] columns = columnsOf(rowItem);
                for (int j = 0; j < columns.length; j++) {
                    columns[j].setWidth((int)Math.ceil(columnWidths[j]) + 20);
                }
            }

            return rowItem;
        }

        private void bindEmptyRow(int i, LviSheetExItem rowItem) {
            // The number shown is 1-based, so position 3 shows "4".
            rowItem.noLabel.setText(Integer.toString(i + 1));
            rowItem.goodsIdLabel.setText(null);
            rowItem.goodsNameLabel.setText(null);
            rowItem.unitLabel.setText(null);
            rowItem.salPriceLabel.setText(null);
            rowItem.balQuaLabel.setText(null);
            rowItem.balAmoLabel.setText(null);
            rowItem.discountLabel.setText(null);
            rowItem.remarkLabel.setText(null);
        }

        private void bindRow(int i, LviSheetExItem rowItem, SheetItem item) {
            rowItem.noLabel.setText(Integer.toString(i + 1));
            rowItem.goodsIdLabel.setText(item.goodsId);
            rowItem.goodsNameLabel.setText(item.goodsName);
            rowItem.unitLabel.setText(item.unit);
            rowItem.salPriceLabel.setText(FormatUtil.formatPrice(item.salePrice));
            // The balance quantity is shown only for prop-coded items. Other items show an empty
            // cell, but their amount is still shown.
            if (item.isPropCoded()) {
                rowItem.balQuaLabel.setText(FormatUtil.formatQuantity(item.balanceQty));
            } else {
                rowItem.balQuaLabel.setText("");
            }
            rowItem.balAmoLabel.setText(FormatUtil.formatAmount(item.balanceAmount));
            rowItem.discountLabel.setText(FormatUtil.formatDiscount(item.discount));
            rowItem.remarkLabel.setText(item.remark);

            int textColor;
            // A redBlue of -1 paints every cell red. Any other value, including 0, gets the dark
            // grey.
            switch (sheet.redBlue) {
                case -1:
                    textColor = 0xffff0000;
                    break;
                case 1:
                default:
                    textColor = 0xff303030;
                    break;
            }
            TextView[] columns = columnsOf(rowItem);
            for(TextView column : columns) {
                column.setTextColor(textColor);
            }
        }
        @Override
        public void notifyDataSetChanged() {
            // Widths are measured before super notifies the list, so rows rebound by the list
            // already see the new columnWidths. Both refreshUi and clearUi reach here.
            measureColumns();
            super.notifyDataSetChanged();
        }

        // Binds each real item into a throwaway row and keeps the widest text per column. All text
        // is measured with the paint of a new, unstyled TextView rather than each label's own
        // paint.
        private void measureColumns() {
            Context context = getActivity();

            LviSheetExItem rowItem = new LviSheetExItem(context, null);
            TextView control = new TextView(context);
            android.graphics.Paint paint = control.getPaint();

            TextView[] headerColumns = columnsOf(header);
            TextView[] currentColumns = columnsOf(rowItem);

            int len = currentColumns.length;
            // Reallocated on every call, so a shorter sheet can shrink the columns again.
            columnWidths = new float[len];
            // init first width with header
            for (int i = 0; i < len; i++) {
                // Starting from the header text means a column is never narrower than its title.
                columnWidths[i] = paint.measureText(headerColumns[i].getText().toString());
            }

            // The count includes a draft's blank row, whose null item is skipped below.
            int count = getCount();
            for (int i = 0; i < count; i++) {
                SheetItem item = (SheetItem)getItem(i);
                if (item != null) {
                    // Binding through bindRow makes the measured strings the same formatted text
                    // that visible rows will show. Example: header width 24 and item texts of
                    // widths 30 and 42 give 42, so the header gets ceil(42) + 20 = 62 px.
                    bindRow(i, rowItem, item);
                    for (int j = 0; j < len; j++) {
                        float width = paint.measureText(currentColumns[j].getText().toString());
                        columnWidths[j] = Math.max(columnWidths[j], width);
                    }
                }
            }

            // update width
            for (int i = 0; i < currentColumns.length; i++) {
                // Only the header is resized here. Rows get the widths in getView.
                headerColumns[i].setWidth((int) Math.ceil(columnWidths[i]) + 20);
            }
        }

        // A fixed order of nine labels. measureColumns and getView index header and row columns by
        // the same position, so both must come from this method.
        private TextView[] columnsOf(LviSheetExItem view) {
            return new TextView[] {
                    view.noLabel // 1
                    , view.goodsIdLabel //2
                    , view.goodsNameLabel //3
                    , view.unitLabel //4
                    , view.salPriceLabel//5
                    , view.balQuaLabel//6
                    , view.balAmoLabel//7
                    , view.discountLabel//8
                    , view.remarkLabel//9
            };
        }

    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Skips clicks that ended a horizontal drag, and clicks made before any sheet is
            // loaded.
            if (!touchListener.moved && sheet != null) { // 解决触摸误判的click事件
                Bundle args = new Bundle();
                final SheetItem item = (SheetItem) itemsAdapter.getItem(i);
                args.putString("sheetID", sheet.sheetId);
                // The blank draft row opens the editor with id 0. A real row passes its itemId.
                if (item == null) {
                    args.putInt("id", 0);
                } else {
                    args.putInt("id", item.itemId);
                }

                // The tablet setting opens the editor in place of this fragment through
                // showFragment. Otherwise it opens as a dialog. In both cases the save goes
                // through submitSheetItems and returns false, and SheetItemsSubmitTask closes the
                // editor after a successful save.
                if (SalesSettings.getPrefs().isTabletLayoutEc()) {
                    final SheetItemFragment fragment = openSheetItem(args);
                    fragment.setListener(new SheetItemDialogFragment.SaveCallback() {
                        @Override
                        public boolean onSave(Goods itemGoods) {
                            // sheet.sheetId is read when the save happens, not when the row was
                            // clicked.
                            submitSheetItems(sheet.sheetId, itemGoods, fragment);
                            return false;
                        }
                    });
                } else {
                    final SheetItemDialogFragment dialogFragment = (SheetItemDialogFragment)Fragment.instantiate(getActivity(), SheetItemDialogFragment.class.getName());
                    dialogFragment.setArguments(args);
                    dialogFragment.setSaveCallback(new SheetItemDialogFragment.SaveCallback() {
                        @Override
                        public boolean onSave(Goods itemGoods) {
                            submitSheetItems(sheet.sheetId, itemGoods, dialogFragment);
                            return false;
                        }
                    });
                    dialogFragment.show(getFragmentManager(), "SheetItem");
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The long click is always consumed, even on the blank row or with no sheet, but only
            // a real item offers deletion.
            if (sheet != null) {
                final SheetItem item = (SheetItem) itemsAdapter.getItem(i);
                if (item != null) {
                    DialogHelper.showDualButtonAlert(
                            getActivity(), "是否要删除这条记录？", "提示",
                            "确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the item captured at the moment of the long press.
                                    deleteSheetItem(sheet.sheetId, item.itemId);
                                }
                            }, "取消", null);
                }
            }
            return true;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "-save-");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(TAG, "-restore-");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onShown() {
        // The activity may already be gone when the sheet is shown, so the action bar is touched
        // only while attached.
        if (getActivity() != null) {
            ActionBar ab = getActivity().getActionBar();
            ab.setDisplayShowHomeEnabled(true);
            ab.setHomeButtonEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_ec_sheet, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items in group 0 are handled here. Every item still reaches super afterwards.
        if (item.getGroupId() == 0) {
            switch (item.getItemId()) {
                case R.id.menu_refresh:
                    if (sheet != null) {
                        // A loaded sheet is refreshed by its own id. Otherwise the default sheet
                        // is requested.
                        loadSheet(sheet.sheetId);
                    } else {
                        reloadSheet();
                    }
                    break;
                case R.id.menu_setting:
                    openSettings();
                    break;
                case R.id.menu_new_sheet:
                    createSheet();
                    break;
                case R.id.menu_submit_sheet:
                    if(sheet != null){
                        submitSheet(sheet.sheetId);
                    }
                    break;
                case R.id.menu_sheet_redblue:
                {
                    // The intent was filled in onPrepareOptionsMenu with the already negated value. A missing
                    // extra sends 0.
                    Intent redBWrap = item.getIntent();
                    // Example: a sheet with redBlue 1 stored -1 in the intent, so this posts
                    // redBlue = "-1".
                    if (sheet != null && redBWrap != null) {
                        updateSheetField("redBlue", Integer.toString(redBWrap.getIntExtra("redBlue", 0)));
                    }
                }
                break;
                case R.id.menu_delete_sheet:
                    if (sheet != null) {
                        // Deletion asks for confirmation first, and the prompt names the sheet id.
                        DialogHelper.showDualButtonAlert(
                                getActivity(), "将要删除单据" + sheet.sheetId + "，是否继续？", "提示",
                                "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteSheet(sheet.sheetId);
                                    }
                                }, "取消", null);
                    } else {
                        Toast.makeText(getActivity(), "未加载单据", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
        // Returns super's result even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(sheet != null) {
            // The item is shown only while a sheet is loaded. refreshUi invalidates the menu after
            // each sheet change, so this runs again with the new redBlue.
            MenuItem mi = menu.findItem(R.id.menu_sheet_redblue).setVisible(true).setEnabled(true);

            Intent redBWrap = new Intent();
            // Negation flips the state: 1 becomes -1 and -1 becomes 1, while 0 stays 0. The title
            // changes only for 1 and -1, so for any other value it keeps whatever it showed
            // before.
            redBWrap.putExtra("redBlue", - sheet.redBlue);
            if (sheet.redBlue == 1) {
                mi.setTitle(R.string.menu_sheet_tored);
            } else if (sheet.redBlue == -1) {
                mi.setTitle(R.string.menu_sheet_toblue);
            }
            mi.setIntent(redBWrap);
        } else {
            menu.findItem(R.id.menu_sheet_redblue).setVisible(false);
        }
    }

    /**
     * Reuses the fragment registered under tag, or creates one by class name. It passes args
     * through setArguments when given, then replaces this fragment with it.
     */
    private Fragment showFragment(String tag, Class cls, Bundle args) {
        // The cast requires the host activity to be a SheetActivity.
        SheetActivity activity = (SheetActivity)getActivity();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, cls.getName());
        }
        if (args != null) {
            fragment.setArguments(args);
        }

        activity.replaceFragment(this, fragment, tag);
        return fragment;
    }

    private void openSettings() {
        final String tag = "setting";
        showFragment(tag, EcSettingsFragment.class, null);
    }

    private SheetItemFragment openSheetItem(Bundle args) {
        final String tag = "sheetItem";
        return (SheetItemFragment)showFragment(tag, SheetItemFragment.class, args);
    }

    /**
     * Expects bound views and an attached activity, both of which the tasks check before calling
     * it. Labels and colours are set first, then the adapter remeasures and rebinds the rows, and
     * only then is the menu invalidated so onPrepareOptionsMenu reads the new redBlue.
     */
    private void refreshUi() {
        if (sheet == null) {
            clearUi();
        } else {
            // Example: a non-draft in state "1" shows its state text, while a non-draft in state
            // "3" falls to the else branch and is hidden again.
            stateLabel.setVisibility(sheet.isDraft() ? View.GONE : View.VISIBLE);
            if ("1".equals(sheet.sheetState)) {
                stateLabel.setText("已入账");
            } else if ("2".equals(sheet.sheetState)) {
                stateLabel.setText("已结算");
            } else {
                stateLabel.setVisibility(View.GONE);
                stateLabel.setText("");
            }

            sheetIdLabel.setText(sheet.sheetId);
            dateLabel.setText(sheet.createDate);
            sheetTypeLabel.setText(sheet.sheetTypeName);

            // Lookup fields show the server's names, while the finders post codes.
            custIdLabel.setText(sheet.custName);
            passByLabel.setText(sheet.passByName);
            storeIdLabel.setText(sheet.cStoreName);
            ccustIdLabel.setText(sheet.cCustName);
            remarkLabel.setText(sheet.remark);

            sumQuantityLabel.setText(FormatUtil.formatQuantity(sheet.balanceQty));
            sumAmountLabel.setText(FormatUtil.formatAmount(sheet.balanceAmount));

            ColorStateList textColor;
            // The red colour list is used only for -1. Any other value uses the normal clickable
            // colours.
            switch (sheet.redBlue) {
                case -1:
                    textColor = getActivity().getResources().getColorStateList(R.color.clickable_text_redsheet);
                    break;
                case 1:
                default:
                    textColor = getActivity().getResources().getColorStateList(R.color.clickable_text);
                    break;
            }

            // The state label and the items keep their own colours; only these header labels and
            // the totals are recoloured.
            for (TextView tv : new TextView[] {
                    sheetIdLabel, dateLabel, sheetTypeLabel
                    , custIdLabel, passByLabel, storeIdLabel, ccustIdLabel
                    , remarkLabel
                    , sumQuantityLabel, sumAmountLabel
            }) {
                tv.setTextColor(textColor);
            }

            itemsAdapter.notifyDataSetChanged();

            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Runs from refreshUi while sheet is null. Notifying the adapter then gives zero rows and
     * sizes the columns from the header text alone. The menu is not invalidated here.
     */
    private void clearUi() {
        stateLabel.setVisibility(View.GONE);
        stateLabel.setText("");
        sheetIdLabel.setText("");
        dateLabel.setText("");
        sheetTypeLabel.setText("");
        custIdLabel.setText("");
        passByLabel.setText("");
        storeIdLabel.setText("");
        ccustIdLabel.setText("");
        remarkLabel.setText("");

        sumQuantityLabel.setText("");
        sumAmountLabel.setText("");

        itemsAdapter.notifyDataSetChanged();
    }

    /**
     * load the default sheet from server, without a sheet id
     */
    private void reloadSheet() {
        loadSheet((String)null);
    }

    /**
     * load sheet from server
     */
    private void loadSheet(String sheetId) {
        Map<String, String> params = new HashMap<>();
        // A null id is left out of the request, which asks the server for its default sheet.
        if (null != sheetId) {
            params.put("sheetID", sheetId);
        }

        new SheetLoadTask(this).execute(HttpHelper.getRequest("EcSheet", params));
    }

    /**
     * parse sheet from json result; the task assigns it in showResult
     */
    Sheet applySheetJson(JSONObject jsonObject) throws JSONException {
        JSONObject sheetJsonObj = null;
        if (jsonObject.has("sheet") && !jsonObject.isNull("sheet")) {
            sheetJsonObj = jsonObject.getJSONObject("sheet");
        }
        return sheetJsonObj != null ? Sheet.parse(sheetJsonObj) : null;
    }

    private void submitSheet(String sheetId) {
        Map<String, String> params = new HashMap<>();
        // The only caller passes a loaded sheet's id, but a null id is still left out here, just
        // as in loadSheet.
        if (null != sheetId) {
            params.put("sheetID", sheetId);
        }

        new SheetSubmitTask(this).execute(HttpHelper.getRequest("EcSheet/Submit", params));
    }

    /**
     * Reads sheet.sheetId without a null check. Every caller runs only after a sheet is loaded,
     * and sheet never returns to null. The field name is posted verbatim as the parameter key,
     * next to "SheetID", in a POST request.
     */
    private void updateSheetField(String field, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("SheetID", sheet.sheetId);
        params.put(field, value);

        new SheetUpdateTask(this).execute(HttpHelper.postRequest("EcSheet/Update", params));
    }

    private void submitSheetItems(String sheetId, Goods itemGoods, Fragment fragment) {
        Map<String, String> params = new HashMap<>();
        params.put("sheetID", sheetId);

        // Item fields come from the editor's Goods, with itemId 0 for a new row.
        params.put("id", Integer.toString(itemGoods.itemId));
        params.put("salPrice", itemGoods.salePrice.toString());
        params.put("balqua", itemGoods.balanceQty.toString());
        params.put("discount", itemGoods.discount.toString());
        params.put("remark", itemGoods.remark);

        // Sends "submitAll" as "true" on every call.
        params.put("submitAll", "true");
        try {
            // If itemsJson fails, the stack trace is printed and the request is still sent, just
            // without "items".
            params.put("items", itemGoods.itemsJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The editor fragment travels with the task so it can be closed after a successful save.
        new SheetItemsSubmitTask(this, fragment).execute(HttpHelper.postRequest("EcSheet/UpdateItems", params));
    }

    /**
     * 下一单
     */
    void openNextSheet(String sheetId, boolean autoFindPrev) {
        // Package-private because DeleteSheetTask calls it after a delete. autoFindPrev is sent as
        // the text "true" or "false".
        Map<String, String> params = new HashMap<>();
        params.put("sheetID", sheetId);
        params.put("autoFindPrev", Boolean.toString(autoFindPrev));

        new NextSheetTask(this).execute(HttpHelper.getRequest("EcSheet/NextSheet", params));
    }

    /**
     * 上一单
     */
    private void openPrevSheet(String sheetId) {
        Map<String, String> params = new HashMap<>();
        params.put("sheetID", sheetId);

        new PrevSheetTask(this).execute(HttpHelper.getRequest("EcSheet/PrevSheet", params));
    }

    /**
     * 删除单据
     */
    private void deleteSheet(String sheetId) {
        Map<String, String> params = new HashMap<>();
        params.put("sheetID", sheetId);

        // The deleted id is kept in the task so that, on success, it can step to the sheet after
        // it.
        new DeleteSheetTask(this, sheetId).execute(HttpHelper.getRequest("EcSheet/DeleteSheet", params));
    }

    /**
     * 删除单据行
     */
    private void deleteSheetItem(String sheetId, int id) {
        Map<String, String> params = new HashMap<>();
        params.put("sheetID", sheetId);
        params.put("id", Integer.toString(id));

        // Only reached from a long click on a real item, so the id is an existing itemId.
        new DeleteSheetItemTask(this).execute(HttpHelper.getRequest("EcSheet/DeleteSheetItem", params));
    }

    /**
     * 新单据
     */
    private void createSheet() {
        Map<String, String> params = new HashMap<>();

        // Sent with no parameters. The reply's sheet becomes the shown one.
        new CreateSheetTask(this).execute(HttpHelper.getRequest("EcSheet/CreateNewSheet", params));
    }

    /**
     * An inner class, so each subclass is created with fragment.super() and writes the enclosing
     * fragment's sheet in showResult.
     */
    class SheetRequestTask extends ProgressTask {
        // Parsed on the task's own thread; made the shown sheet only in showResult.
        Sheet loadedSheet;

        public SheetRequestTask() {
            // getActivity() is read when the task is created, so tasks must be built while the
            // fragment is attached.
            super(getActivity());
            this.responseType = 1;
        }

        @Override
        protected boolean onJsonObject(JSONObject jsonObject)
        {
            boolean succeed = false;
            try {
                // A missing or null "msg" counts as empty. Example: {"msg":"x"} skips
                // handleResponse, leaves loadedSheet null and reports "x".
                String message = jsonObject.isNull("msg") ? "" : jsonObject.getString("msg");
                if (TextUtils.isEmpty(message)) {
                    succeed = handleResponse(jsonObject);
                } else {
                    this.errorMessage =message;
                }
            } catch (JSONException e) {
                // Covers both a non-string "msg" and parse errors thrown from handleResponse.
                // Either way the task reports failure.
                this.errorMessage = "返回数据异常....";
                e.printStackTrace();
            }

            return succeed;
        }

        /**
         * to be overrided by sub class
         */
        protected boolean handleResponse(JSONObject response) throws JSONException {
            return true;
        }

        /**
         * Redraws after every request, failed or not, while the fragment is still attached. After
         * a failure the last good sheet stays on screen.
         */
        @Override
        protected void showResult(Boolean succeeded) {
            // The sheet field is updated even when the fragment is detached, but the redraw is
            // skipped then.
            super.showResult(succeeded);
            if (loadedSheet != null) {
                sheet = loadedSheet;
            }
            if (getActivity() != null)
                refreshUi();
        }
    }
}
