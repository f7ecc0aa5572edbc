/*
 * Shows one EX sheet fetched from the server: header labels, a horizontally scrollable item table
 * and a menu of sheet actions. Each server call is a QueryTask subclass that sends a request to an
 * ExSheet endpoint, may parse a "sheet" object from the JSON reply, and in showResult replaces the
 * shared sheet field and redraws everything through refreshViews. refreshViews in turn notifies
 * the item adapter, which re-measures the column widths, and invalidates the options menu so
 * onPrepareOptionsMenu rebuilds it from the new sheet. The label listeners work only on draft
 * sheets and send each chosen value through updateSheetField, so every edit ends with a fresh
 * sheet from the server. Views are bound in onCreateView before onViewCreated starts the first
 * load, because the redraw after any reply writes to those labels.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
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
import com.example.ZxswDroidAlpha.Controls.Base.FixedRptRow.TouchSyncListener;
import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.session.SalesSettings;
import com.example.ZxswDroidAlpha.data.GoodsDetail;
import com.example.ZxswDroidAlpha.data.GoodsItem;
import com.example.ZxswDroidAlpha.data.Settlement;
import com.example.ZxswDroidAlpha.data.SheetDetail;
import com.example.ZxswDroidAlpha.data.SheetSummary;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SheetShownListener through onShown, which onCreate also calls directly. Nearly every
 * handler reads the sheet field, so most actions do nothing, or fall back to loading the current
 * sheet, until a first reply has arrived.
 */
public class SheetExFragment extends Fragment implements SheetActivity.SheetShownListener {
    private static final String TAG = SheetExFragment.class.getName();
    /**
     * These view fields stay null until bindViews runs in onCreateView. A redraw before that point
     * would fail, which is why loading starts only in onViewCreated.
     */
    TextView hedgeLabel;
    TextView custIdLabel;
    TextView remarkLabel;
    /**
     * The header row has two jobs. Its cells receive the measured column widths in measureColumns,
     * and its scroll container is the source that every item row follows when the table scrolls
     * sideways.
     */
    LviSheetExItem headerItem;
    ListView itemList;
    TextView sumQuantityLabel;
    TextView sumAmountLabel;
    Button browserButton;
    Button prevButton;
    Button nextButton;
    /**
     * Null until the first reply that carries a sheet. After that it is replaced only in
     * QueryTask.showResult, and never set back to null, so a reply without a sheet leaves the last
     * one on screen.
     */
    private SheetSummary sheet;
    /**
     * One instance is shared by the header and the list so that touches on either reach the same
     * listener. itemClickListener acts on a tap only while its moved flag is false.
     */
    private TouchSyncListener touchListener;
    TextView isRefLabel;
    TextView auditLabel;
    TextView sheetStateLabel;
    TextView sheetIdLabel;
    TextView dateLabel;
    TextView sheetTypeLabel;
    TextView storeIdLabel;
    TextView passByLabel;
    /**
     * Dates can be changed only on a draft sheet. The picker opens on the parsed current passDate,
     * and the callback asks for an update only when the formatted choice differs. For example,
     * picking the same day formats to the same string, so no request is sent.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((SheetExFragment.this.sheet != null) && (SheetExFragment.this.sheet.isDraft())) {
                DialogHelper.showDatePickerDialog(SheetExFragment.this.getActivity(), "单据日期", FormatUtil.parseDate(SheetExFragment.this.sheet.passDate), "确定", new DialogHelper.DateCallback() {
                    @Override
                    public void onDatePicked(DialogInterface dialog, Date date, int which) {
                        String newDate = FormatUtil.formatDate(date);
                        // The sheet is checked again because a reply that arrives while the picker
                        // is open may have replaced it. The comparison is made against whichever
                        // sheet is current when the date is picked.
                        if ((SheetExFragment.this.sheet != null) && (!newDate.equals(SheetExFragment.this.sheet.passDate))) {
                            SheetExFragment.this.updateSheetField("passDate", newDate);
                        }
                    }
                }, "取消", null);
            }
        }
    };
    /**
     * Shows the full passDate in a toast near the label on any loaded sheet, draft or not.
     * Returning false leaves the long press unconsumed, so the label's click handling may still
     * follow.
     */
    private View.OnLongClickListener dateLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (SheetExFragment.this.sheet != null) {
                Toast toast = Toast.makeText(SheetExFragment.this.getActivity(), SheetExFragment.this.sheet.passDate, Toast.LENGTH_SHORT);
                int[] location = new int[2];
                v.getLocationInWindow(location);
                ActionBar actionBar = SheetExFragment.this.getActivity().getActionBar();
                // The toast is placed just below the label. Example: label at window y 300, height
                // 40, action bar height 56 gives 10 + (300 + 40 - 56) = 294.
                toast.setGravity(Gravity.TOP, location[0], 10 + (location[1] + v.getHeight() - actionBar.getHeight()));
                toast.show();
            }
            return false;
        }
    };
    /**
     * Opens the sheet-type finder for drafts only. The selected item's code is sent as the new
     * "sheetType", and the reply then supplies the display name shown in sheetTypeLabel.
     */
    private View.OnClickListener sheetTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((SheetExFragment.this.sheet != null) && (SheetExFragment.this.sheet.isDraft())) {
                // The finder is tagged with the sheet kind "EX", the same value set on each finder
                // in this class.
                final FindSheetTypeFragment finder = FindSheetTypeFragment.getInstance(SheetExFragment.this.getActivity());
                finder.sheetTitle = "EX";
                finder.setListener(new FindFragment.ItemSelectListener() {
                    @Override
                    public void onItemSelected(FindFragment.FindItem item) {
                        SheetExFragment.this.updateSheetField("sheetType", item.code);
                    }
                });
                finder.show(SheetExFragment.this.getFragmentManager(), "find");
            }
        }
    };
    /**
     * Customer choice on a draft. The code is sent as "custID". Later, the store and employee
     * finders receive the sheet's custId, and item editing is refused while it is empty.
     */
    private View.OnClickListener custIdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((SheetExFragment.this.sheet != null) && (SheetExFragment.this.sheet.isDraft())) {
                CustomerFinderDialog finder = CustomerFinderDialog.from(SheetExFragment.this.getActivity());
                finder.sheetTitle = "EX";
                finder.setListener(new FindFragment.ItemSelectListener() {
                    @Override
                    public void onItemSelected(FindFragment.FindItem item) {
                        SheetExFragment.this.updateSheetField("custID", item.code);
                    }
                });
                finder.show(SheetExFragment.this.getFragmentManager(), "find");
            }
        }
    };
    /**
     * Opens the store finder on a draft. It searches at once but does not pick a result by itself,
     * so the user must choose. The current custId goes along with the search, and the chosen code
     * becomes "storeID".
     */
    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((SheetExFragment.this.sheet != null) && (SheetExFragment.this.sheet.isDraft())) {
                FindStoreFragment finder = FindStoreFragment.getInstance(SheetExFragment.this.getActivity());
                finder.setAutoSearch(true);
                finder.setAutoSelect(false);
                finder.sheetTitle = "EX";
                finder.custId = SheetExFragment.this.sheet.custId;
                finder.setListener(new FindFragment.ItemSelectListener() {
                    @Override
                    public void onItemSelected(FindFragment.FindItem item) {
                        SheetExFragment.this.updateSheetField("storeID", item.code);
                    }
                });
                finder.show(SheetExFragment.this.getFragmentManager(), "find");
            }
        }
    };
    /**
     * Employee choice works like the store choice: auto search is on, auto select is off and
     * custId is passed along. The chosen code is sent as "passBy", and the reply supplies
     * passByName for the label.
     */
    private View.OnClickListener passByClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((SheetExFragment.this.sheet != null) && (SheetExFragment.this.sheet.isDraft())) {
                EmployeeFindFragment finder = EmployeeFindFragment.getInstance(SheetExFragment.this.getActivity());
                finder.setAutoSearch(true);
                finder.setAutoSelect(false);
                finder.sheetTitle = "EX";
                finder.custId = SheetExFragment.this.sheet.custId;
                finder.setListener(new FindFragment.ItemSelectListener() {
                    @Override
                    public void onItemSelected(FindFragment.FindItem item) {
                        SheetExFragment.this.updateSheetField("passBy", item.code);
                    }
                });
                finder.show(SheetExFragment.this.getFragmentManager(), "find");
            }
        }
    };
    /**
     * Opens the remark editor on a draft, pre-filled with the current remark. The trimmed text is
     * sent even when it is unchanged or empty; unlike the date, there is no comparison first.
     */
    private View.OnClickListener remarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((SheetExFragment.this.sheet != null) && (SheetExFragment.this.sheet.isDraft())) {
                DialogHelper.showInputDialog(SheetExFragment.this.getActivity(), SheetExFragment.this.sheet.remark, "修改备注", "确定", new DialogHelper.InputCallback() {
                    @Override
                    public void onTextEntered(DialogInterface dialog, EditText text, int which) {
                        String newRemark = text.getText().toString().trim();
                        SheetExFragment.this.updateSheetField("remark", newRemark);
                    }
                }, "取消", null);
            }
        }
    };
    /**
     * Opens the sheet browser fragment through showFragment. SheetActivity then swaps it in place
     * of this fragment.
     */
    private View.OnClickListener browserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SheetExFragment.this.openBrowser();
        }
    };
    /**
     * With a sheet loaded, asks the server for the sheet before the current id. With none loaded,
     * it falls back to the unfiltered current-sheet query.
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SheetExFragment.this.sheet != null) {
                SheetExFragment.this.loadPrevSheet(SheetExFragment.this.sheet.sheetId);
            } else {
                SheetExFragment.this.loadCurrentSheet();
            }
        }
    };
    /**
     * Same pattern as prev. Here autoFindPrev is false, so only a plain move forward is requested.
     * The delete path is the only caller that passes true.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SheetExFragment.this.sheet != null) {
                SheetExFragment.this.loadNextSheet(SheetExFragment.this.sheet.sheetId, false);
            } else {
                SheetExFragment.this.loadCurrentSheet();
            }
        }
    };
    /**
     * Supplies one row per item in sheet.sheetItems, plus one trailing empty row when the sheet is
     * a draft. It also keeps the column widths that line up the header cells and the row cells.
     */
    private BaseAdapter itemAdapter = new BaseAdapter() {
        // Stays null until measureColumns first runs. getView applies widths only when the array
        // exists, so rows built before the first measurement keep their own layout widths.
        float[] columnWidths;

        // The array order defines the columns. Index j means the same column in the header cells,
        // the row cells and columnWidths, so all three stay aligned only if this list and
        // LviSheetExItem agree.
        private TextView[] getCells(LviSheetExItem row) {
            return new TextView[] { row.noLabel, row.goodsIdLabel, row.goodsNameLabel, row.unitLabel, row.salPriceLabel, row.balQuaLabel, row.balAmoLabel, row.discountLabel, row.remarkLabel };
        }

        // Sizes every column to its widest text, header included.
        private void measureColumns() {
            // Every item is bound into one row that is never shown, and each cell's text is
            // measured with the paint of a plain TextView. Each column width is the widest of the
            // header text and all item texts. Example: header 40.0, widest item 93.2, giving the
            // header cell a width of 20 + 94 = 114.
            FragmentActivity context = SheetExFragment.this.getActivity();
            LviSheetExItem measureRow = new LviSheetExItem(context, null);
            Paint paint = new TextView(context).getPaint();
            TextView[] headerCells = getCells(headerItem);
            TextView[] rowCells = getCells(measureRow);
            int columnCount = rowCells.length;
            this.columnWidths = new float[columnCount];
            for (int column = 0; column < columnCount; column++) {
                this.columnWidths[column] = paint.measureText(headerCells[column].getText().toString());
            }
            // getCount includes the empty draft row, but getItem returns null for it, so the null
            // check skips that row and it never widens a column.
            int count = getCount();
            for (int position = 0; position < count; position++) {
                GoodsItem goods = (GoodsItem) getItem(position);
                if (goods != null) {
                    bindRow(position, measureRow, goods);
                    for (int column = 0; column < columnCount; column++) {
                        float width = paint.measureText(rowCells[column].getText().toString());
                        this.columnWidths[column] = Math.max(this.columnWidths[column], width);
                    }
                }
            }
            // Only the header cells are sized here. Item rows receive the same widths in getView
            // each time they are bound.
            for (int column = 0; column < rowCells.length; column++) {
                headerCells[column].setWidth(20 + (int) Math.ceil(this.columnWidths[column]));
            }
        }

        @Override
        public int getCount() {
            int i = 0;
            if (SheetExFragment.this.sheet != null) {
                if (SheetExFragment.this.sheet.sheetItems != null) {
                    i = SheetExFragment.this.sheet.sheetItems.length;
                }
                // an editable sheet gets one extra empty row for adding an item
                if (SheetExFragment.this.sheet.isDraft()) {
                    i++;
                }
            }
            return i;
        }

        @Override
        public Object getItem(int position) {
            Object item;
            // Any position at or past the end of sheetItems yields null. For a draft's last row
            // this null is the signal for "new item" in getView, the click handler and the
            // long-click handler.
            if ((SheetExFragment.this.sheet != null) && (SheetExFragment.this.sheet.sheetItems != null) && (position < SheetExFragment.this.sheet.sheetItems.length)) {
                item = SheetExFragment.this.sheet.sheetItems[position];
            } else {
                item = null;
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // A recycled LviSheetExItem is reused as it is. A new row registers a listener on the
        // header's scroll container once and then follows every header scroll with smoothScrollTo,
        // so the columns stay aligned with the header.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LviSheetExItem row;
            if ((convertView instanceof LviSheetExItem)) {
                row = (LviSheetExItem) convertView;
            } else {
                row = new LviSheetExItem(SheetExFragment.this.getActivity(), null);
                final LviSheetExItem newRow = row;
                // the row follows the horizontal scrolling of the header
                SheetExFragment.this.headerItem.scrollableRow.rowContainer.addScrollListener(new RowContainer.OnScrollListener() {
                    @Override
                    public void onScroll(int l, int t, int oldl, int oldt) {
                        newRow.scrollableRow.rowContainer.smoothScrollTo(l, t);
                    }
                });
            }
            // A null item selects the empty-row binding. It then receives the same measured widths
            // below as a full row.
            GoodsItem goods = (GoodsItem) getItem(position);
            if (goods == null) {
                bindEmptyRow(position, row);
            } else {
                bindRow(position, row, goods);
            }
            if (this.columnWidths != null) {
                TextView[] cells = getCells(row);
                for (int j = 0; j < cells.length; j++) {
                    cells[j].setWidth(20 + (int) Math.ceil(this.columnWidths[j]));
                }
            }
            return row;
        }

        // Clears all cells except the row number, which is position + 1. Example: on a draft with
        // 3 items the empty row shows "4". The text turns red only when the sheet's redBlue is -1;
        // any other value keeps the default colour.
        private void bindEmptyRow(int position, LviSheetExItem lvi) {
            int color = 0xff303030;

            lvi.noLabel.setText(Integer.toString(position + 1));
            lvi.goodsIdLabel.setText(null);
            lvi.goodsNameLabel.setText(null);
            lvi.unitLabel.setText(null);
            lvi.salPriceLabel.setText(null);
            lvi.balQuaLabel.setText(null);
            lvi.balAmoLabel.setText(null);
            lvi.discountLabel.setText(null);
            lvi.remarkLabel.setText(null);
            if (sheet != null) {
                switch (sheet.redBlue) {
                    case -1:
                        color = Color.RED;
                        break;
                }
            }
            TextView[] cells = getCells(lvi);
            for (TextView cell : cells) {
                cell.setTextColor(color);
            }
        }

        // Fills every cell from the item, with numbers formatted by FormatUtil. The quantity is
        // shown only when isPropCoded() is true; otherwise that cell is blank. The text colour
        // follows the item's own redBlue, not the sheet's: -1 gives red, anything else the default
        // colour.
        private void bindRow(int position, LviSheetExItem row, GoodsItem goods) {
            row.noLabel.setText(Integer.toString(position + 1));
            row.goodsIdLabel.setText(goods.goodsId);
            row.goodsNameLabel.setText(goods.goodsName);
            row.unitLabel.setText(goods.unit);
            row.salPriceLabel.setText(FormatUtil.formatPrice(goods.salPrice));
            if (goods.isPropCoded()) {
                row.balQuaLabel.setText(FormatUtil.formatQuantity(goods.balQua));
            } else {
                row.balQuaLabel.setText("");
            }
            row.balAmoLabel.setText(FormatUtil.formatAmount(goods.balAmo));
            row.discountLabel.setText(FormatUtil.formatDiscount(goods.discount));
            row.remarkLabel.setText(goods.remark);
            int color;
            switch (goods.redBlue) {
                case -1:
                    color = Color.RED;
                    break;
                default:
                    color = 0xff303030;
                    break;
            }
            TextView[] cells = getCells(row);
            for (int j = 0; j < cells.length; j++) {
                cells[j].setTextColor(color);
            }
        }

        // Measuring happens before super, so the getView calls set off by the change already find
        // the new widths. refreshViews and clearViews both reach this method.
        @Override
        public void notifyDataSetChanged() {
            measureColumns();
            super.notifyDataSetChanged();
        }
    };
    /**
     * Taps that were part of a drag are ignored. A store must be chosen first and then a customer;
     * each missing one shows a toast instead. The sheet id and the row's goodsRowId are handed to
     * the item editor; the empty draft row passes id 0.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!SheetExFragment.this.touchListener.moved) {
                if (SheetExFragment.this.sheet != null) {
                    if (TextUtils.isEmpty(SheetExFragment.this.sheet.storeId)) {
                        Toast.makeText(SheetExFragment.this.getActivity(), "请先选择仓库。", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(SheetExFragment.this.sheet.custId)) {
                        Toast.makeText(SheetExFragment.this.getActivity(), "请先选择客户。", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle args = new Bundle();
                        final GoodsItem goods = (GoodsItem) SheetExFragment.this.itemAdapter.getItem(position);
                        args.putString("sheetID", SheetExFragment.this.sheet.sheetId);
                        if (goods == null) {
                            args.putInt("id", 0);
                        } else {
                            args.putInt("id", goods.goodsRowId);
                        }
                        // The layout setting decides how the item editor opens: as a full
                        // SheetItemFragment2 swapped in through showFragment, or as a
                        // SheetItemDialog. Both end in submitItem.
                        if (SalesSettings.getPrefs().isTabletLayoutEx()) {
                            final SheetItemFragment2 fragment = SheetExFragment.this.openSheetItem(args);
                            fragment.setCallback(new SheetItemDialog.ItemValidator() {
                                @Override
                                public boolean validate(GoodsDetail goods) {
                                    SheetExFragment.this.submitItem(SheetExFragment.this.sheet.sheetId, goods, fragment);
                                    // Returning false means the validator does not close the
                                    // editor itself. submitItem closes it only after the server
                                    // accepts the item.
                                    return false;
                                }
                            });
                        } else {
                            final SheetItemDialog dialog = (SheetItemDialog) Fragment.instantiate(SheetExFragment.this.getActivity(), SheetItemDialog.class.getName());
                            dialog.setArguments(args);
                            dialog.setValidator(new SheetItemDialog.ItemValidator() {
                                @Override
                                public boolean validate(GoodsDetail goods) {
                                    SheetExFragment.this.submitItem(SheetExFragment.this.sheet.sheetId, goods, dialog);
                                    return false;
                                }
                            });
                            // The dialog gets the same sheetID and id arguments as the tablet
                            // fragment path.
                            dialog.show(SheetExFragment.this.getFragmentManager(), "SheetItem");
                        }
                    }
                }
            }
        }
    };
    /**
     * Sets the list's context-menu builder for the row that was pressed. When there is no sheet,
     * or the pressed row is the empty draft row, the builder is cleared. Returning false lets the
     * list go on to its context-menu handling.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            if ((SheetExFragment.this.sheet != null) && ((GoodsItem) SheetExFragment.this.itemAdapter.getItem(position) != null)) {
                SheetExFragment.this.itemList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The list position, not the item id, is passed; onContextItemSelected maps it back
                        // through getItem.
                        intent.putExtra("itemID", position);
                        // The menu ids 0, 1 and 2 match the cases in onContextItemSelected. Image
                        // browsing is always offered. The red/blue switch and delete appear only
                        // on drafts, and the switch is disabled once the sheet has a red sheet.
                        menu.add(0, 0, 0, "浏览商品图片").setIntent(intent);
                        MenuItem mitem;
                        if (SheetExFragment.this.sheet.isDraft()) {
                            mitem = menu.add(0, 1, 1, "改变红蓝字").setIntent(intent);
                            if (SheetExFragment.this.sheet.hasRedSheet()) {
                                mitem.setEnabled(false);
                            }
                            menu.add(0, 2, 2, "删除").setIntent(intent);
                        }
                    }
                });
            } else {
                SheetExFragment.this.itemList.setOnCreateContextMenuListener(null);
            }
            return false;
        }
    };

    /**
     * setHasOptionsMenu is what makes onCreateOptionsMenu, onPrepareOptionsMenu and
     * onOptionsItemSelected run for this fragment. onShown only touches the action bar if an
     * activity is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "create");
        super.onCreate(savedInstanceState);
        super.setHasOptionsMenu(true);

        onShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createView");
        View view = inflater.inflate(R.layout.fragment_sheet_ex, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Loading starts here, after bindViews has filled the label fields, because the task's
     * showResult calls refreshViews, which writes to every label.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadCurrentSheet();
    }

    /**
     * Shows the home icon but turns off both the home button and the up arrow.
     */
    @Override
    public void onShown() {
        if (getActivity() != null) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Each editable header label is underlined and gets its click listener; which of them react is
     * decided by the draft check inside each listener. The adapter and the item listeners are
     * attached here too, so they exist before the first sheet arrives.
     */
    private void bindViews(View view) {
        this.hedgeLabel = ((TextView) view.findViewById(R.id.lbl_hedge));
        this.isRefLabel = ((TextView) view.findViewById(R.id.lbl_isref));
        this.auditLabel = ((TextView) view.findViewById(R.id.lbl_audit));
        this.sheetStateLabel = ((TextView) view.findViewById(R.id.lbl_sheetstate));
        this.sheetIdLabel = ((TextView) view.findViewById(R.id.lbl_sheetid));
        this.dateLabel = ((TextView) view.findViewById(R.id.lbl_date));
        this.sheetTypeLabel = ((TextView) view.findViewById(R.id.lbl_sheettype));
        this.storeIdLabel = ((TextView) view.findViewById(R.id.lbl_storeid));
        this.passByLabel = ((TextView) view.findViewById(R.id.lbl_passby));
        this.custIdLabel = ((TextView) view.findViewById(R.id.lbl_custid));
        this.remarkLabel = ((TextView) view.findViewById(R.id.lbl_remark));
        this.headerItem = ((LviSheetExItem) view.findViewById(R.id.lv_header));
        this.itemList = ((ListView) view.findViewById(R.id.lv_sheetitems));
        this.sumQuantityLabel = ((TextView) view.findViewById(R.id.lbl_sumqua));
        this.sumAmountLabel = ((TextView) view.findViewById(R.id.lbl_sumamo));
        this.browserButton = ((Button) view.findViewById(R.id.btn_browser));
        this.prevButton = ((Button) view.findViewById(R.id.btn_prev));
        this.nextButton = ((Button) view.findViewById(R.id.btn_next));
        TextStyles.underline(this.dateLabel);
        this.dateLabel.setOnClickListener(this.dateClickListener);
        this.dateLabel.setOnLongClickListener(this.dateLongClickListener);
        TextStyles.underline(this.sheetTypeLabel);
        this.sheetTypeLabel.setOnClickListener(this.sheetTypeClickListener);
        TextStyles.underline(this.storeIdLabel);
        this.storeIdLabel.setOnClickListener(this.storeClickListener);
        TextStyles.underline(this.passByLabel);
        this.passByLabel.setOnClickListener(this.passByClickListener);
        TextStyles.underline(this.custIdLabel);
        this.custIdLabel.setOnClickListener(this.custIdClickListener);
        TextStyles.underline(this.remarkLabel);
        this.remarkLabel.setOnClickListener(this.remarkClickListener);
        // The listener is built around the header row and then set on both the header and the
        // list, so touches on either drive the same shared state.
        this.touchListener = new TouchSyncListener(this.headerItem);
        this.headerItem.setOnTouchListener(this.touchListener);
        this.itemList.setAdapter(this.itemAdapter);
        this.itemList.setOnItemClickListener(this.itemClickListener);
        this.itemList.setOnItemLongClickListener(this.itemLongClickListener);
        this.itemList.setOnTouchListener(this.touchListener);
        this.browserButton.setOnClickListener(this.browserClickListener);
        this.prevButton.setOnClickListener(this.prevClickListener);
        this.nextButton.setOnClickListener(this.nextClickListener);
    }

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

    /**
     * Reads back the list position placed in the menu intent; a missing extra gives -1 and nothing
     * happens. Case 1 sends the negated red/blue of the item, so 1 becomes -1 and -1 becomes 1.
     * Case 2 deletes only after the user confirms.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getIntent().getIntExtra("itemID", -1);
        if (position < 0) {
            return false;
        }
        // The position maps back through the adapter, so it names the same item only while the
        // sheet has not been replaced since the menu opened.
        final GoodsItem goods = (GoodsItem) this.itemAdapter.getItem(position);
        switch (item.getItemId()) {
            case 0:
                Bundle args = new Bundle();
                args.putString("sheetID", this.sheet.sheetId);
                args.putInt("ID", goods.goodsRowId);
                args.putString("goodsID", goods.goodsId);
                Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                intent.putExtras(args);
                getActivity().startActivity(intent);
                break;
            case 1:
                // The item's current redBlue is negated. Example: a blue item with 1 is sent as
                // -1.
                updateItemRedBlue(this.sheet.sheetId, goods.goodsRowId, -goods.redBlue);
                break;
            case 2:
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The goods and sheet fields are read when OK is pressed, not when the
                        // menu was built.
                        deleteSheetItem(sheet.sheetId, goods.goodsRowId);
                    }
                };
                DialogHelper.showDualButtonAlert(getActivity(), "是否要删除这条记录？", "提示", "确定", okListener, "取消", null);
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_ex_sheet, menu);
    }

    /**
     * Only items in group 0 are handled here; all others go straight to super. Each handled case
     * either sends a request or opens a dialog or fragment, and the refresh comes later from the
     * task's showResult.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getGroupId() != 0) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.menu_new_sheet:
                createNewSheet();
                break;

            case R.id.menu_sheet_redblue: {
                // The action on this intent is set in onPrepareOptionsMenu: "update" flips the sheet's red/blue
                // directly, and "copy" creates a hedging copy after confirmation.
                Intent intent = item.getIntent();
                if (sheet != null && intent != null) {
                    if ("update".equalsIgnoreCase(intent.getAction())) {
                        // Sends the value that onPrepareOptionsMenu stored in the intent. Example:
                        // a sheet with redBlue 1 has -1 stored, which is sent as "-1". A missing
                        // extra would send "0".
                        updateSheetField("redBlue", Integer.toString(intent.getIntExtra("redBlue", 0)));
                    } else if ("copy".equalsIgnoreCase(intent.getAction())) {
                        DialogHelper.showDualButtonAlert(getActivity(), "您真的要对冲此单据吗？", "提示", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                copySheet(sheet.sheetId, true);
                            }
                        }, "取消", null);
                    }
                }
            }
            break;
            // Opens the settlement dialog for the current sheet id; the payment itself is sent
            // later by submitPayment.
            case R.id.menu_submit_sheet: {
                if (this.sheet != null) {
                    String old = this.sheet.sheetId;
                    submitSheet(old);
                }
            }
            break;
            case R.id.menu_copy_sheet:
                if (this.sheet != null) {
                    DialogHelper.showDualButtonAlert(getActivity(), "您真的要复制单据吗？", "提示", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passing false makes a plain copy. Only the red/blue "copy" action
                            // passes true for a hedge.
                            copySheet(sheet.sheetId, false);
                        }
                    }, "取消", null);
                }
                break;
            case R.id.menu_delete_sheet:
                if (this.sheet != null) {
                    DialogHelper.showDualButtonAlert(getActivity(), "将要删除单据" + this.sheet.sheetId + "，是否继续？", "提示", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteSheet(sheet.sheetId);
                        }
                    }, "取消", null);
                } else Toast.makeText(getActivity(), "未加载单据", Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_sheet_isref:
                if (this.sheet != null) {
                    // Sends the text "true" or "false" for the opposite of the current isRef flag.
                    updateSheetField("isRef", Boolean.toString(!this.sheet.isRef));
                }
                break;
            case R.id.menu_sheet_audit:
                if (this.sheet != null) {
                    // Sends "1" to mark the sheet audited and "0" to clear the mark, based on the
                    // current state.
                    updateSheetField("audit", !this.sheet.isAudited() ? "1" : "0");
                }
                break;
            case R.id.menu_refresh:
                if (this.sheet != null) {
                    // Reloads the same sheet by id. Without a sheet, it falls back to the
                    // unfiltered query, as the prev and next buttons do.
                    loadSheet(this.sheet.sheetId);
                } else {
                    loadCurrentSheet();
                }
                break;
            case R.id.menu_setting:
                openSettings();
                break;

            case R.id.menu_print_hz:
                // false prints the summary straight from the loaded sheet; true fetches the full
                // detail first.
                printSheet(false);
                break;
            case R.id.menu_print_mx:
                printSheet(true);
                break;
            default:
                break;
        }

        // super is still called after a handled item, and its result is what this method returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilt after each redraw through supportInvalidateOptionsMenu. Unbooked sheets get an
     * "update" intent holding the negated redBlue. Booked blue sheets (redBlue 1) get a "copy"
     * intent, which means a hedge. Booked red sheets get the switch disabled and an intent with no
     * action, so choosing it does nothing. Printing on an unbooked sheet depends on
     * state.beforeAccPrint.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Log.d(TAG, "prepare menu");

        AppState state = AppState.getInstance();

        if (this.sheet != null) {
            menu.findItem(R.id.menu_copy_sheet).setVisible(true);
            menu.findItem(R.id.menu_submit_sheet).setVisible(this.sheet.isUnbooked());
            // The reference toggle is shown only on red sheets, and its check mark mirrors
            // sheet.isRef.
            menu.findItem(R.id.menu_sheet_isref).setVisible(this.sheet.redBlue == -1).setChecked(this.sheet.isRef);
            menu.findItem(R.id.menu_sheet_audit).setChecked(this.sheet.isAudited());
            menu.findItem(R.id.menu_delete_sheet).setVisible(this.sheet.isUnbooked());

            MenuItem item = menu.findItem(R.id.menu_sheet_redblue).setVisible(true).setEnabled(true);
            Intent i = new Intent();
            if (this.sheet.isUnbooked()) {
                i.setAction("update");
                i.putExtra("redBlue", -this.sheet.redBlue);

                if (this.sheet.redBlue == 1) {
                    item.setTitle(R.string.menu_sheet_tored);
                } else if (this.sheet.redBlue == -1) {
                    item.setTitle(R.string.menu_sheet_toblue);
                    // A red unbooked sheet that already has a red sheet cannot be switched back to
                    // blue.
                    if (this.sheet.hasRedSheet()) {
                        item.setEnabled(false);
                    }
                }

                menu.findItem(R.id.menu_print).setVisible(state.beforeAccPrint);
            } else {
                if (this.sheet.redBlue == 1) {
                    i.setAction("copy");
                    item.setTitle(R.string.menu_sheet_tored);
                } else if (this.sheet.redBlue == -1) {
                    item.setTitle(R.string.menu_sheet_toblue).setEnabled(false);
                }

                menu.findItem(R.id.menu_print).setVisible(true);
            }

            // The intent is attached in every branch. onOptionsItemSelected tells the cases apart
            // only by its action, which is null for a booked red sheet.
            item.setIntent(i);
        } else {
            // No sheet loaded: copy stays visible while submit, red/blue and print are hidden.
            // Items not named here keep their earlier visibility.
            menu.findItem(R.id.menu_copy_sheet).setVisible(true);
            menu.findItem(R.id.menu_submit_sheet).setVisible(false);
            menu.findItem(R.id.menu_sheet_redblue).setVisible(false);
            menu.findItem(R.id.menu_print).setVisible(false);
        }
    }

    /**
     * Redraws the whole screen from sheet, or blanks it when sheet is null. It ends by notifying
     * the adapter, which re-measures the columns, and by invalidating the options menu so its
     * items match the new sheet.
     */
    private void refreshViews() {
        if (this.sheet == null) {
            clearViews();
        } else {
            this.hedgeLabel.setVisibility(this.sheet.hasRedSheet() ? View.VISIBLE : View.GONE);
            this.isRefLabel.setVisibility(this.sheet.isRef ? View.VISIBLE : View.GONE);
            this.auditLabel.setVisibility(this.sheet.isAudited() ? View.VISIBLE : View.GONE);
            this.sheetStateLabel.setVisibility(this.sheet.isDraft() ? View.GONE : View.VISIBLE);
            // The state label is shown only for non-draft sheets whose sheetState is "1" or "2".
            // Any other value hides it again and clears its text.
            if ("1".equals(this.sheet.sheetState)) {
                this.sheetStateLabel.setText("已结算");
            } else if ("2".equals(this.sheet.sheetState)) {
                this.sheetStateLabel.setText("挂账");
            } else {
                this.sheetStateLabel.setVisibility(View.GONE);
                this.sheetStateLabel.setText("");
            }

            this.sheetIdLabel.setText(this.sheet.sheetId);
            this.dateLabel.setText(this.sheet.passDate);
            this.sheetTypeLabel.setText(this.sheet.sheetTypeName);
            this.custIdLabel.setText(this.sheet.custName);
            this.passByLabel.setText(this.sheet.passByName);
            this.storeIdLabel.setText(this.sheet.storeName);
            this.remarkLabel.setText(this.sheet.remark);
            this.sumQuantityLabel.setText(FormatUtil.formatQuantity(this.sheet.balQua));
            this.sumAmountLabel.setText(FormatUtil.formatAmount(this.sheet.balAmo));

            // Red sheets (redBlue -1) use the red clickable colour list; every other value uses
            // the normal one. It is applied to all nine labels below, the sums included.
            ColorStateList stateList = null;

            switch (this.sheet.redBlue) {
                case -1:
                    stateList = getActivity().getResources().getColorStateList(R.color.clickable_text_redsheet);
                    break;
                default:
                    stateList = getActivity().getResources().getColorStateList(R.color.clickable_text);
                    break;
            }

            TextView[] labels = {
                    this.sheetIdLabel, this.dateLabel, this.sheetTypeLabel, this.custIdLabel, this.passByLabel, this.storeIdLabel, this.remarkLabel, this.sumQuantityLabel, this.sumAmountLabel
            };

            for (TextView label : labels) {
                label.setTextColor(stateList);
            }

            this.itemAdapter.notifyDataSetChanged();

            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Hides the flag labels, blanks every text field and resets seven labels to the normal colour
     * list. It then runs the same adapter and menu refresh as refreshViews.
     */
    private void clearViews() {
        this.hedgeLabel.setVisibility(View.GONE);
        this.isRefLabel.setVisibility(View.GONE);
        this.auditLabel.setVisibility(View.GONE);
        this.sheetStateLabel.setVisibility(View.GONE);
        this.sheetStateLabel.setText("");

        this.sheetIdLabel.setText("");
        this.dateLabel.setText("");
        this.sheetTypeLabel.setText("");
        this.custIdLabel.setText("");
        this.passByLabel.setText("");
        this.storeIdLabel.setText("");
        this.remarkLabel.setText("");
        this.sumQuantityLabel.setText("");
        this.sumAmountLabel.setText("");

        ColorStateList stateList = getActivity().getResources().getColorStateList(R.color.clickable_text);

        TextView[] labels = {
                this.sheetIdLabel, this.dateLabel, this.sheetTypeLabel, this.custIdLabel, this.passByLabel, this.storeIdLabel, this.remarkLabel
        };

        for (TextView label : labels) {
            label.setTextColor(stateList);
        }

        this.itemAdapter.notifyDataSetChanged();
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Opens the cost-price dialog for the item number that the submit reply reported. On confirm
     * it fills in the sheet id and that number before sending. Returning false keeps the dialog
     * open; updateCostPrice dismisses it once a reply is handled.
     */
    private void requestCostPrice(final int itemId) {
        Log.d(TAG, "请求成本价：" + itemId);

        final CostPriceDialog dialog = CostPriceDialog.find(getActivity());
        dialog.setListener(new CostPriceDialog.CostPriceCallback() {
            @Override
            public boolean onConfirm(CostPriceDialog.CostPriceData data) {
                // The sheet id is read at confirm time, so it is the sheet shown at that moment.
                data.label = sheet.sheetId;
                data.index = itemId;
                updateCostPrice(data, dialog);

                return false;
            }
        });
        dialog.show(getFragmentManager(), "costPrice");
    }

    /**
     * Reuses any fragment already tagged "sheetItem", so the editor keeps its instance across
     * openings.
     */
    private SheetItemFragment2 openSheetItem(Bundle args) {
        return ((SheetItemFragment2) showFragment("sheetItem", SheetItemFragment2.class, args));
    }

    /**
     * The settlement dialog receives the sheet id as its argument. Its callback returns false, so
     * the dialog stays open until submitPayment gets a successful reply and dismisses it.
     */
    private void submitSheet(String sheetID) {
        final ExSubmitDialog dialog = ExSubmitDialog.from(getActivity());
        Bundle args = new Bundle();
        args.putString("sheetID", sheetID);
        dialog.setArguments(args);
        dialog.setCallback(new ExSubmitDialog.SubmitCallback() {
            @Override
            public boolean onSubmit(Settlement settlement) {
                SheetExFragment.this.submitPayment(settlement, dialog);

                return false;
            }
        });
        dialog.show(getFragmentManager(), "submit");
    }

    private void openSettings() {
        showFragment("setting", SheetExSettingsFragment.class, null);
    }

    /**
     * The summary print uses the sheet already in memory. The detail print fetches it first; its
     * task leaves loadedSheet null, so the shown sheet stays as it is and the preview opens only
     * when the fetch succeeded.
     */
    private void printSheet(final boolean detail) {
        if (detail) {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("sheetID", this.sheet.sheetId);
            new QueryTask() {
                private SheetDetail detail;

                @Override
                protected boolean handleResult(JSONObject jsonObject) throws JSONException {
                    this.detail = SheetDetail.parseFromJson(jsonObject.getJSONObject("sheet"));
                    return true;
                }

                @Override
                protected void showResult(Boolean success) {
                    super.showResult(success);
                    if (success.booleanValue()) {
                        SheetExFragment.this.showPrintPreview(this.detail);
                    }
                }
            }.execute(new HttpUriRequest[]{HttpHelper.getRequest("ExSheet/QuerySheetDetail", paramMap)});
        } else {
            showPrintPreview(this.sheet);
        }
    }

    /**
     * data is either the loaded SheetSummary or a fetched SheetDetail. The print fragment receives
     * it through the initializer before it is swapped in.
     */
    private void showPrintPreview(final Object data) {
        showFragment("print", PrintManagerFragment.class, null, new FragmentInitializer() {
            @Override
            public void initialize(Fragment fragment) {
                ((PrintManagerFragment) fragment).setSheet(data);
            }
        });
    }

    private void openBrowser() {
        showFragment("browser", ExSheetBrowserFragment.class, null);
    }

    /**
     * The new sheet from the reply becomes the current sheet and is drawn by showResult, like any
     * load.
     */
    private void createNewSheet() {
        Map<String, String> paramMap = new HashMap<String, String>();
        // A non-empty value from getCust is sent as "custID"; when it is empty the parameter
        // is left out.
        String custId = SalesSettings.getPrefs().getCust();
        if (!TextUtils.isEmpty(custId)) {
            paramMap.put("custID", custId);
        }
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }
        }.execute(new HttpUriRequest[]{HttpHelper.postRequest("ExSheet/CreateNewSheet", paramMap)});
    }

    private Fragment showFragment(String tag, Class<?> clazz, Bundle bundle) {
        return showFragment(tag, clazz, bundle, null);
    }

    /**
     * Looks for an existing fragment under the tag and creates one only if none is found.
     * Arguments are set only when a bundle is given, and the initializer runs before
     * SheetActivity.replaceFragment swaps it in. The host must be a SheetActivity, or the cast
     * fails.
     */
    private Fragment showFragment(String tag, Class<?> clazz, Bundle bundle, FragmentInitializer initializer) {
        SheetActivity activity = (SheetActivity) getActivity();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, clazz.getName());
        }
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        if (initializer != null) {
            initializer.initialize(fragment);
        }
        activity.replaceFragment(this, fragment, tag);
        return fragment;
    }

    private void loadCurrentSheet() {
        loadSheet(null);
    }

    /**
     * A null id leaves out "sheetID", which is how loadCurrentSheet asks for the unfiltered sheet.
     * The reply's sheet, if any, replaces the current one.
     */
    public void loadSheet(String sheetId) {
        Map<String, String> paramMap = new HashMap<String, String>();
        if (sheetId != null) {
            paramMap.put("sheetID", sheetId);
        }
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }
        }.execute(new HttpUriRequest[]{HttpHelper.getRequest("ExSheet", paramMap)});
    }

    private SheetSummary parseSheet(JSONObject jsonData) throws JSONException {
        JSONObject sheetObj = null;
        // A missing or null "sheet" gives null and leaves the current sheet as it was, so a reply
        // without a sheet never clears the screen. QueryTask.showResult assigns the parsed sheet.
        if ((!jsonData.has("sheet")) || (jsonData.isNull("sheet"))) {
            sheetObj = null;
        } else {
            sheetObj = jsonData.getJSONObject("sheet");
        }

        return sheetObj != null ? SheetSummary.parseFromJson(sheetObj) : null;
    }

    /**
     * Sends the sheet id and exactly one changed field. Here the id key is spelled "SheetID",
     * unlike the "sheetID" of the other calls. The updated sheet from the reply replaces the
     * current one. Callers must make sure sheet is not null.
     */
    private void updateSheetField(String field, String value) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("SheetID", this.sheet.sheetId);
        paramMap.put(field, value);
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }
        }.execute(new HttpUriRequest[]{HttpHelper.postRequest("ExSheet/Update", paramMap)});
    }

    /**
     * returnSheet is sent as "true", and the reply's sheet is parsed and shown like the other item
     * calls.
     */
    private void updateItemRedBlue(String sheetID, int itemID, int redBlue) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("sheetID", sheetID);
        paramMap.put("id", Integer.toString(itemID));
        paramMap.put("redBlue", Integer.toString(redBlue));
        paramMap.put("returnSheet", Boolean.toString(true));
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }
        }.execute(new HttpUriRequest[]{HttpHelper.postRequest("ExSheet/UpdateItems", paramMap)});
    }

    /**
     * Sends one edited item with its price, quantity, discount and remark, plus the JSON from
     * sheetItemsToJson as "items". If that serialisation throws, "items" is left out and the
     * request is still sent. goodsRowId 0 comes from the empty draft row.
     */
    private void submitItem(String sheetID, GoodsDetail goods, final Fragment fragment) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("sheetID", sheetID);
        paramMap.put("id", Integer.toString(goods.goodsRowId));
        paramMap.put("salPrice", goods.salPrice.toString());
        paramMap.put("balqua", goods.balQua.toString());
        paramMap.put("discount", goods.discount.toString());
        paramMap.put("remark", goods.remark);
        paramMap.put("submitAll", "true");
        try {
            paramMap.put("items", goods.sheetItemsToJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new QueryTask() {
            @Override
            protected void showResult(Boolean success) {
                super.showResult(success);
                // Only a successful reply closes the editor; a failure leaves it open with the
                // user's input.
                if (success.booleanValue()) {
                    // On success a dialog editor is dismissed; any other fragment is handed to the
                    // activity's showSheet while this fragment is still attached.
                    if ((fragment instanceof DialogFragment)) {
                        ((DialogFragment) fragment).getDialog().dismiss();
                    } else if (SheetExFragment.this.getActivity() != null) {
                        SheetActivity activity = (SheetActivity) SheetExFragment.this.getActivity();
                        activity.showSheet(fragment, true);
                        FormatUtil.onFragmentClosed(activity);
                    }
                }
            }

            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }
        }.execute(new HttpUriRequest[]{HttpHelper.postRequest("ExSheet/UpdateItems", paramMap)});
    }

    /**
     * The dialog is dismissed inside handleResult, which runs only when the reply has no message.
     * super returns true without parsing, so the view is redrawn with the sheet already shown.
     */
    private void updateCostPrice(
            CostPriceDialog.CostPriceData data,
            final DialogFragment fragment) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("sheetID", data.label);
        paramMap.put("id", Integer.toString(data.index));
        paramMap.put("costType", Integer.toString(data.costType));
        paramMap.put("costPrice", data.price.toString());
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                fragment.dismiss();
                return super.handleResult(jsonData);
            }
        }.execute(new HttpUriRequest[]{HttpHelper.postRequest("ExSheet/UpdateItemCostPrice", paramMap)});
    }

    /**
     * The id sent as "sheetID" comes from settlement.accountId. "prePay" is added only when isPaid
     * is set. Each payment line is serialised into "submitAcc" at its own index, and a line that
     * throws is left out. The reply's sheet replaces the current one.
     */
    private void submitPayment(
            Settlement settlement,
            final DialogFragment fragment) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("sheetID", settlement.accountId);
        if (settlement.isPaid) {
            paramMap.put("prePay", settlement.payAmount.toString());
        }
        // The check-reference setting is sent as "1" or "0".
        paramMap.put("isCheckRef", SalesSettings.getPrefs().isCheckRef() ? "1" : "0");
        paramMap.put("dotAmo", settlement.balance.toString());
        paramMap.put("remark", settlement.remark);
        JSONArray accJson = new JSONArray();
        for (int i = 0; i < settlement.paymentLines.length; i++) {
            try {
                accJson.put(i, settlement.paymentLines[i].toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        paramMap.put("submitAcc", accJson.toString());
        new QueryTask() {
            // blockedCount holds the item number read from the second msgEx entry. blocked marks
            // that a code 2 reply arrived.
            int blockedCount = 0;
            private boolean blocked;

            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }

            // code 2 in "msgEx": the item given by the second entry needs a cost price
            @Override
            protected boolean handleMessages(JSONObject jsonData, String[] messages) {
                boolean result = true;
                // Example: msgEx ["2","15"] sets blocked and blockedCount 15, and returns true, so
                // the call counts as successful. Any other first entry, or an empty msgEx, goes to
                // the default handler, which returns false.
                int i = messages.length > 0 ? Integer.parseInt(messages[0]) : 0;
                if (i == 2) {
                    if (messages.length > 1) {
                        this.blockedCount = Integer.parseInt(messages[1]);
                    }
                    this.blocked = true;
                } else {
                    result = super.handleMessages(jsonData, messages);
                }

                return result;
            }

            @Override
            protected void showResult(Boolean resultSuccess) {
                // On success the settlement dialog is dismissed; this includes the blocked case,
                // because handleMessages returned true.
                super.showResult(resultSuccess);
                if (resultSuccess.booleanValue()) {
                    if (fragment != null) {
                        fragment.getDialog().dismiss();
                    }
                }

                // Only a positive item number leads on. The server message is shown, and
                // confirming it opens the cost-price dialog for that item.
                if ((this.blocked) && (this.blockedCount > 0)) {
                    DialogHelper.showAlert(SheetExFragment.this.getActivity(), this.errorMessage, "提示", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SheetExFragment.this.requestCostPrice(blockedCount);
                        }
                    });
                }
            }

        }.execute(new HttpUriRequest[]{HttpHelper.postRequest("ExSheet/Submit", paramMap)});
    }

    /**
     * autoFindPrev is passed to the server as "true" or "false". Only deleteSheet sets it to true.
     */
    private void loadNextSheet(String sheetId, boolean autoFindPrev) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("sheetID", sheetId);
        paramMap.put("autoFindPrev", Boolean.toString(autoFindPrev));
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }
        }.execute(new HttpUriRequest[]{HttpHelper.getRequest("ExSheet/NextSheet", paramMap)});
    }

    private void loadPrevSheet(String sheetId) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("sheetID", sheetId);
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }
        }.execute(new HttpUriRequest[]{HttpHelper.getRequest("ExSheet/PrevSheet", paramMap)});
    }

    /**
     * The reply is not parsed for a sheet, so the deleted sheet stays on screen until the
     * follow-up load that runs after success replaces it.
     */
    private void deleteSheet(final String sheetId) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("sheetID", sheetId);
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) {
                return true;
            }

            @Override
            protected void showResult(Boolean success) {
                super.showResult(success);
                if (success.booleanValue() && SheetExFragment.this.getActivity() != null) {
                    // After a delete, the next sheet is loaded with autoFindPrev set to true, while
                    // the fragment is still attached.
                    SheetExFragment.this.loadNextSheet(sheetId, true);
                }
            }
        }.execute(new HttpUriRequest[]{HttpHelper.postRequest("ExSheet/DeleteSheet", paramMap)});
    }

    private void deleteSheetItem(String sheetId, int itemId) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("sheetID", sheetId);
        paramMap.put("id", Integer.toString(itemId));
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }
        }.execute(new HttpUriRequest[]{HttpHelper.postRequest("ExSheet/DeleteSheetItem", paramMap)});
    }

    /**
     * hedge becomes "hedgeRedSheet". The copy that comes back becomes the current sheet.
     */
    private void copySheet(String sheetId, boolean hedge) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("sheetID", sheetId);
        paramMap.put("hedgeRedSheet", Boolean.toString(hedge));
        new QueryTask() {
            @Override
            protected boolean handleResult(JSONObject jsonData) throws JSONException {
                loadedSheet = SheetExFragment.this.parseSheet(jsonData);
                return true;
            }
        }.execute(new HttpUriRequest[]{HttpHelper.postRequest("ExSheet/CopySheet", paramMap)});
    }

    /**
     * Base for every server call here. It shows progress, sends server messages to handleMessages,
     * and refreshes the views afterwards while the fragment is attached.
     */
    class QueryTask extends ProgressTask {
        // Parsed on the task's own thread; made the shown sheet only in showResult.
        SheetSummary loadedSheet;

        /**
         * Takes the current activity when it is built, so a task must be created while the
         * fragment is attached. Every task here sets responseType to 1.
         */
        public QueryTask() {
            super(SheetExFragment.this.getActivity());

            this.responseType = 1;
        }

        /**
         * Every call, successful or not, ends by redrawing the whole screen from the current
         * sheet, while the fragment is still attached.
         */
        @Override
        protected void showResult(Boolean success) {
            super.showResult(success);
            if (loadedSheet != null) {
                SheetExFragment.this.sheet = loadedSheet;
            }
            // Without this check a reply arriving after the fragment was detached would reach
            // views that no longer have an activity behind them.
            if (SheetExFragment.this.getActivity() != null)
                SheetExFragment.this.refreshViews();
        }

        /**
         * An empty "msg" counts as success and goes to handleResult. Any other text becomes
         * errorMessage, and the "msgEx" entries are read as strings and passed to handleMessages.
         * Example: {"msg":"","sheet":{...}} is parsed as a sheet, while
         * {"msg":"text","msgEx":["2","15"]} goes to handleMessages.
         */
        @Override
        protected boolean onJsonObject(JSONObject jsonData) {
            boolean succeeded = false;
            Log.d(TAG, "HttpQueryBaseEx:" + jsonData.toString());

            try {
                String msg = "";
                // In org.json, isNull is also true for a key that is missing, so a reply without
                // "msg" takes the success path.
                if (!jsonData.isNull("msg")) {
                    msg = jsonData.getString("msg");
                }

                if (TextUtils.isEmpty(msg)) {
                    succeeded = handleResult(jsonData);
                } else {
                    this.errorMessage = msg;

                    JSONArray msgExArray = null;
                    if (jsonData.has("msgEx")) {
                        msgExArray = jsonData.getJSONArray("msgEx");
                    }

                    String[] messages = null;
                    if (msgExArray != null) {
                        messages = new String[msgExArray.length()];
                        for (int i = 0; i < messages.length; i++) {
                            messages[i] = msgExArray.getString(i);
                        }
                    } else {
                        // An empty array rather than null, so subclasses can read messages.length
                        // without a null check.
                        messages = new String[0];
                    }

                    succeeded = handleMessages(jsonData, messages);
                }
            } catch (JSONException e) {
                // A malformed response replaces any message with a generic one, and succeeded stays
                // false, so the call counts as failed.
                this.errorMessage = "返回数据异常....";
                e.printStackTrace();
            }

            return succeeded;
        }

        /**
         * By default any server message means failure. Only submitPayment overrides this, to
         * accept code 2.
         */
        protected boolean handleMessages(JSONObject jsonData, String[] messages) {
            return false;
        }

        /**
         * The default accepts the reply without parsing anything, so loadedSheet stays null and
         * the shown sheet is kept.
         */
        protected boolean handleResult(JSONObject jsonData) throws JSONException {
            return true;
        }
    }

    /**
     * Lets a caller set up a fragment, such as passing print data, after it is created or found
     * but before it is swapped in.
     */
    private static abstract interface FragmentInitializer {
        public abstract void initialize(Fragment fragment);
    }
}
