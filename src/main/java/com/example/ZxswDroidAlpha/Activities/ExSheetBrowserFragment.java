/*
 * Lets the user filter sheets by date range, customer, store, passBy employee, red/blue kind,
 * state and remark, then lists the server's matches in a horizontally scrollable table ending in a
 * totals row. The filter buttons and spinners store their choices in fields, and the menu's search
 * item sends them to ExSheet/FindSheet through a ProgressTask. On success, that task's showResult
 * replaces sheets and totals and calls refreshList. refreshList re-measures every column from the
 * header and all rows before the list redraws, so the header and each row share one set of widths.
 * Tapping a sheet row loads that sheet into the fragment found under "sheet" and returns to the
 * default sheet view.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.Controls.LviSheetExBrowserItem;
import com.example.ZxswDroidAlpha.Controls.RowContainer;
import com.example.ZxswDroidAlpha.Controls.Base.FixedRptRow;
import com.example.ZxswDroidAlpha.data.SheetSummary;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExSheetBrowserFragment extends Fragment
        implements SheetActivity.SheetBackHandler, SheetActivity.SheetShownListener
{
    private static final String TAG = ExSheetBrowserFragment.class.getName();

    private Button startDateButton;
    private Button endDateButton;
    private Button custButton;
    private Spinner redBlueSpinner;
    private Button storeButton;
    private Spinner sheetStateSpinner;
    private Button passByButton;
    private EditText remarkInput;
    private LviSheetExBrowserItem headerRow;
    private ListView itemList;

    /**
     * One listener instance is attached to both headerRow and itemList; itemClickListener reads
     * its moved flag.
     */
    private FixedRptRow.TouchSyncListener touchListener;

    /**
     * Dates are kept as FormatUtil-formatted strings. They are parsed back only to seed the date
     * pickers.
     */
    private String startDate;
    private String endDate;
    /**
     * These ids start null, become a picked item's code, and are set to an empty string by a long
     * press on their button.
     */
    private String custId;
    private String storeId;
    private String passById;
    /**
     * Null until the first successful search. After that, each successful search clears and
     * refills this same list object and replaces totals.
     */
    private ArrayList<SheetSummary> sheets;
    private SheetTotals totals;

    /**
     * Totals the server sends alongside the sheet list. bindTotalRow shows them as the table's
     * last row, with negative values in red.
     */
    private static class SheetTotals {
        public BigDecimal balQua;
        public BigDecimal balAmo;
        public BigDecimal payed;
        public BigDecimal unPay;
    }

    /**
     * Shows ServerChoice names in a spinner, while getItem returns the getUrls() entry at the same
     * position; search casts that entry to String as the request value. getCount uses the names
     * array, so the urls array must be at least as long.
     */
    private static class OptionAdapter extends BaseAdapter
    {
        public ServerChoice options;

        public OptionAdapter(ServerChoice options)
        {
            this.options = options;
        }

        @Override
        public int getCount() {
            return options.getNames().length;
        }

        @Override
        public Object getItem(int position) {
            return options.getUrls()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            // A recycled view is reused only when it is a TextView; otherwise a plain medium-text
            // TextView is built.
            if(convertView instanceof TextView)
                tv = (TextView)convertView;
            else {
                Context ctx = parent.getContext();
                tv = new TextView(ctx);
                tv.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
            }

            tv.setText(options.getNames()[position]);

            return tv;
        }
    }

    /**
     * Static initializers run when the class is initialized, so these choices exist before the
     * instance adapters below wrap them.
     */
    private static final ServerChoice redBlueOptions;
    static {
        redBlueOptions = new ServerChoice(0,
                new String[] { "全部", "蓝单", "红单"},
                new String[] { "", "1", "-1"},
                "");
    }
    private BaseAdapter redBlueAdapter = new OptionAdapter(redBlueOptions);

    private static final ServerChoice sheetStateOptions;
    static {
        sheetStateOptions = new ServerChoice(0,
                new String[] { "全部", "未入账", "已入账", "挂账", "已结算"},
                new String[] { "", "0", "3", "2", "1"},
                "");
    }
    private BaseAdapter sheetStateAdapter = new OptionAdapter(sheetStateOptions);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "createView");

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_sheet_ex_browser, container, false);

        bindViews(view);
        // Both ends of the range default to today, and each button shows its date string.
        startDate = endDate = FormatUtil.formatDate(new Date());
        startDateButton.setText(startDate);
        endDateButton.setText(endDate);

        // No search has run yet, so sheets and totals are null and the list is empty. This call
        // still measures the header texts and sizes the header columns.
        refreshList();

        return view;
    }

    private void bindViews(View view) {
        startDateButton = (Button)view.findViewById(R.id.btn_dtstart);
        endDateButton = (Button)view.findViewById(R.id.btn_dtend);
        custButton = (Button)view.findViewById(R.id.btn_custid);
        redBlueSpinner = (Spinner) view.findViewById(R.id.cmb_redblue);
        storeButton = (Button)view.findViewById(R.id.btn_storeid);
        sheetStateSpinner = (Spinner)view.findViewById(R.id.cmb_sheetstate);
        passByButton = (Button)view.findViewById(R.id.btn_passby);
        remarkInput = (EditText)view.findViewById(R.id.txt_remark);
        headerRow = (LviSheetExBrowserItem) view.findViewById(R.id.lv_header);
        itemList = (ListView) view.findViewById(R.id.lv_items);

        // headerRow must already be found here, because the listener is built around it.
        touchListener = new FixedRptRow.TouchSyncListener(headerRow);

        startDateButton.setOnClickListener(startDateListener);
        endDateButton.setOnClickListener(endDateListener);
        custButton.setOnClickListener(custClickListener);
        custButton.setOnLongClickListener(custClearListener);
        redBlueSpinner.setAdapter(redBlueAdapter);
        storeButton.setOnClickListener(storeClickListener);
        storeButton.setOnLongClickListener(storeClearListener);
        sheetStateSpinner.setAdapter(sheetStateAdapter);
        passByButton.setOnClickListener(passByClickListener);
        passByButton.setOnLongClickListener(passByClearListener);

        headerRow.setOnTouchListener(touchListener);

        itemList.setAdapter(sheetAdapter);
        itemList.setOnItemClickListener(itemClickListener);
        itemList.setOnTouchListener(touchListener);
    }

    private View.OnClickListener startDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens on the current start date. Confirming updates both the button text
            // and startDate so they stay equal; cancelling passes no callback and changes nothing.
            DialogHelper.showDatePickerDialog(getActivity(), "开始日期", FormatUtil.parseDate(startDate), "确定", new DialogHelper.DateCallback() {
                @Override
                public void onDatePicked(DialogInterface dialog, Date date, int which) {
                    String theDate = FormatUtil.formatDate(date);
                    startDateButton.setText(theDate);
                    startDate = theDate;
                }
            }, "取消", null);
        }
    };

    private View.OnClickListener endDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as startDateListener, applied to endDate.
            DialogHelper.showDatePickerDialog(getActivity(), "结束日期", FormatUtil.parseDate(endDate), "确定", new DialogHelper.DateCallback() {
                @Override
                public void onDatePicked(DialogInterface dialog, Date date, int which) {
                    String theDate = FormatUtil.formatDate(date);
                    endDateButton.setText(theDate);
                    endDate = theDate;
                }
            }, "取消", null);
        }
    };

    private View.OnClickListener custClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A chosen customer's name is shown on the button, and its code becomes custId, which
            // search sends as custID.
            CustomerFinderDialog finder = CustomerFinderDialog.from(getActivity());
            finder.sheetTitle = "EX";
            finder.setAutoSelect(false);
            finder.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem item) {
                    custButton.setText(item.name);
                    custId = item.code;
                }
            });
            finder.show(getFragmentManager(), "find");
        }
    };
    private View.OnLongClickListener custClearListener = new View.OnLongClickListener() {
        // Returning true marks the long press consumed, so the button's click handler does not
        // also open the finder.
        @Override
        public boolean onLongClick(View v) {
            custButton.setText("");
            custId = "";
            return true;
        }
    };

    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern as the customer picker: the picked store's name goes on the button and
            // its code into storeId.
            FindStoreFragment finder = FindStoreFragment.getInstance(getActivity());
            finder.setAutoSearch(true);
            finder.setAutoSelect(false);
            finder.sheetTitle = "EX";
            finder.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem item) {
                    storeButton.setText(item.name);
                    storeId = item.code;
                }
            });
            finder.show(getFragmentManager(), "find");
        }
    };

    private View.OnLongClickListener storeClearListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            storeButton.setText("");
            storeId = "";
            return true;
        }
    };

    private View.OnClickListener passByClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picked employee's code becomes passById, which search sends as the passBy
            // parameter.
            EmployeeFindFragment finder = EmployeeFindFragment.getInstance(getActivity());
            finder.setAutoSearch(true);
            finder.setAutoSelect(false);
            finder.sheetTitle = "EX";
            finder.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem item) {
                    passByButton.setText(item.name);
                    passById = item.code;
                }
            });
            finder.show(getFragmentManager(), "find");
        }
    };
    private View.OnLongClickListener passByClearListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            passByButton.setText("");
            passById = "";
            return true;
        }
    };

    /**
     * Goes through sheetAdapter's overridden notifyDataSetChanged, so columns are re-measured
     * before the list redraws.
     */
    private void refreshList() {
        sheetAdapter.notifyDataSetChanged();
    }

    private BaseAdapter sheetAdapter = new BaseAdapter() {
        // Pixel widths from measureColumns, one per column in columnViews order. Each measure
        // creates a new array, and the reference check in getView relies on that.
        float[] columnWidths;

        @Override
        public int getCount() {
            // One extra row holds the totals once a search has set them. Example: 3 sheets plus
            // totals give 4 rows, with positions 0 to 2 for sheets and 3 for totals.
            int count = sheets == null ? 0 : sheets.size();
            return hasTotals() ? count + 1 : count;
        }

        private boolean hasTotals() {
            return totals != null;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the totals position and for any position past the list; getView
            // uses that null to pick the totals or blank branch.
            return sheets != null && position < sheets.size() ? sheets.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LviSheetExBrowserItem view;

            if (convertView instanceof LviSheetExBrowserItem)
                view = (LviSheetExBrowserItem) convertView;
            else
            {
                // A fresh row subscribes to the header's scroll events and smooth-scrolls its own
                // row container to the same offset, so the header and every row built here scroll
                // horizontally together. Recycled rows keep the subscription made when they were
                // first built.
                final LviSheetExBrowserItem newItem = view = new LviSheetExBrowserItem(getActivity(), null);
                // keep the new row scrolled together with the header
                headerRow.scrollableRow.rowContainer.addScrollListener(new RowContainer.OnScrollListener() {
                    @Override
                    public void onScroll(int newX, int newY, int oldX, int oldY) {
                        newItem.scrollableRow.rowContainer.smoothScrollTo(newX, newY);
                    }
                });
            }

            // Sheet rows come first, and the null item at the last position is the totals row. Any
            // other null item is drawn blank with just its row number.
            SheetSummary item = (SheetSummary) getItem(position);
            if (null != item) {
                bindSheetRow(position, view, item);
            } else if (hasTotals() && position == getCount() - 1) {
                bindTotalRow(view);
            } else {
                bindBlankRow(position, view);
            }

            // apply column widths
            if (columnWidths != null && view.getTag() != columnWidths) {
                TextView[] colViews = columnViews(view);
                for (int i = 0; i < colViews.length; ++i) {
                    int width = (int) Math.ceil(columnWidths[i]) + 20;
                    colViews[i].setWidth(width);
                }
                view.setTag(columnWidths);
            }

            return view;
        }

        // Clears every text and resets the background and text colors, because a recycled row may
        // still show a sheet's values or a totals row's grey background and red figures.
        private void bindBlankRow(int position, LviSheetExBrowserItem view) {
            view.noLabel.setText(Integer.toString(position + 1));
            view.passDateLabel.setText(null);
            view.sheetIdLabel.setText(null);
            view.custNameLabel.setText(null);
            view.storeNameLabel.setText(null);
            view.sheetTypeLabel.setText(null);
            view.sheetStateLabel.setText(null);
            view.balQuaLabel.setText(null);
            view.balAmoLabel.setText(null);
            view.payedLabel.setText(null);
            view.unpayLabel.setText(null);
            view.passByLabel.setText(null);
            view.remarkLabel.setText(null);

            view.setBackgroundColor(Color.TRANSPARENT);
            int color = getResources().getColor(R.color.dlgTxtColor);
            TextView[] colViews = columnViews(view);
            for (TextView col : colViews)
                col.setTextColor(color);
        }

        private void bindTotalRow(LviSheetExBrowserItem view) {
            // Starts from a blank row so no earlier sheet values or colors remain, then removes
            // the row number that bindBlankRow just wrote.
            bindBlankRow(0, view);

            view.noLabel.setText(null);
            if (totals != null) {
                view.passDateLabel.setText("合计");
                view.balQuaLabel.setText(FormatUtil.formatQuantity(totals.balQua));
                view.balAmoLabel.setText(FormatUtil.formatAmount(totals.balAmo));
                view.payedLabel.setText(FormatUtil.formatAmount(totals.payed));
                view.unpayLabel.setText(FormatUtil.formatAmount(totals.unPay));
                view.setBackgroundColor(0xfff0f0f0);

                int txtColor = getResources().getColor(R.color.dlgTxtColor);
                // Each total below zero is drawn red. For example, a balAmo of -12.50 is red,
                // while 0 keeps the normal color.
                view.balQuaLabel.setTextColor(totals.balQua.compareTo(BigDecimal.ZERO) >= 0 ? txtColor : Color.RED);
                view.balAmoLabel.setTextColor(totals.balAmo.compareTo(BigDecimal.ZERO) >= 0 ? txtColor : Color.RED);
                view.payedLabel.setTextColor(totals.payed.compareTo(BigDecimal.ZERO) >= 0 ? txtColor : Color.RED);
                view.unpayLabel.setTextColor(totals.unPay.compareTo(BigDecimal.ZERO) >= 0 ? txtColor : Color.RED);
            }
        }

        private void bindSheetRow(int position, LviSheetExBrowserItem view, SheetSummary item) {
            view.noLabel.setText(Integer.toString(position + 1));
            view.passDateLabel.setText(item.passDate);
            view.sheetIdLabel.setText(item.sheetId);
            view.custNameLabel.setText(item.custName);
            view.storeNameLabel.setText(item.storeName);
            view.sheetTypeLabel.setText(item.sheetTypeName);
            view.sheetStateLabel.setText(item.getStateText());
            view.balQuaLabel.setText(FormatUtil.formatQuantity(item.balQua));
            view.balAmoLabel.setText(FormatUtil.formatAmount(item.balAmo));
            view.payedLabel.setText(FormatUtil.formatAmount(item.payed));
            view.unpayLabel.setText(FormatUtil.formatAmount(item.unPay));
            view.passByLabel.setText(item.passByName);
            view.remarkLabel.setText(item.remark);

            view.setBackgroundColor(Color.TRANSPARENT);
            int txtColor;
            // A redBlue of -1 colors the whole row red; any other value uses the normal dialog
            // text color.
            switch (item.redBlue) {
                case -1:
                    txtColor = Color.RED;
                    break;
                default:
                    txtColor = getResources().getColor(R.color.dlgTxtColor);
                    break;
            }
            TextView[] colViews = columnViews(view);
            for (TextView col : colViews)
                col.setTextColor(txtColor);
        }

        @Override
        public void notifyDataSetChanged() {
            // Widths are measured before super notifies the list, so the rows redrawn by that
            // notification find the new array and resize.
            measureColumns();
            super.notifyDataSetChanged();
        }

        private void measureColumns() {
            Context context = getActivity();
            // Each row is bound into this throwaway view, and its texts are measured with the
            // Paint of a new default TextView.
            LviSheetExBrowserItem tempRow = new LviSheetExBrowserItem(context, null);
            Paint textHelper = new TextView(context).getPaint();

            TextView[] cols = columnViews(headerRow);
            TextView[] tempCols = columnViews(tempRow);
            int columnCount = tempCols.length;
            columnWidths = new float[columnCount];

            // Each column starts at its header text width, so no column is narrower than its
            // heading.
            for (int i = 0; i < columnCount; ++i)
                columnWidths[i] = textHelper.measureText(cols[i].getText().toString());

            // Every row is bound and measured on each refresh, so the cost grows with the number
            // of sheets. Each column keeps the largest width found, and null non-total items are
            // skipped.
            int itemCount = getCount();
            for (int i = 0; i < itemCount; ++i) {
                SheetSummary pick = (SheetSummary) getItem(i);
                if (pick != null) {
                    bindSheetRow(i, tempRow, pick);
                } else if (hasTotals() && i == itemCount - 1) {
                    bindTotalRow(tempRow);
                } else {
                    continue;
                }
                for (int j = 0; j < columnCount; ++j) {
                    float width = textHelper.measureText(tempCols[j].getText().toString());
                    columnWidths[j] = Math.max(columnWidths[j], width);
                }
            }

            // The header gets the same ceil-plus-20 widths that getView applies to rows, which
            // keeps the columns aligned.
            for (int i = 0; i < tempCols.length; ++i) {
                int width = (int) Math.ceil(columnWidths[i]) + 20;
                cols[i].setWidth(width);
            }
        }

        // Fixed order of the thirteen columns. measureColumns and getView pair header and row
        // views by this index, so a column added to the row must be added here in the matching
        // place.
        private TextView[] columnViews(LviSheetExBrowserItem view) {
            return new TextView[] {
                    view.noLabel,
                    view.passDateLabel,
                    view.sheetIdLabel,
                    view.custNameLabel,
                    view.storeNameLabel,
                    view.sheetTypeLabel,
                    view.sheetStateLabel,
                    view.balQuaLabel,
                    view.balAmoLabel,
                    view.payedLabel,
                    view.unpayLabel,
                    view.passByLabel,
                    view.remarkLabel
            };
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks are ignored while the shared touch listener's moved flag is true. A click on
            // the totals row gets a null item and does nothing.
            if (!touchListener.moved) {
                SheetSummary item = (SheetSummary) sheetAdapter.getItem(position);
                if (item != null) {
                    SheetActivity act = (SheetActivity)getActivity();
                    // If no fragment is found under "sheet", nothing is loaded, but the browser
                    // still closes.
                    SheetExFragment sheetFrag = (SheetExFragment)act.findFragment("sheet");
                    if(sheetFrag != null)
                        sheetFrag.loadSheet(item.sheetId);

                    closeBrowser();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "create");

        super.onCreate(savedInstanceState);
        // onShown acts only when getActivity() is non-null, and the options menu is enabled only
        // inside that check. The search item therefore appears once onShown has run while
        // attached.
        onShown();
    }

    @Override
    public void onShown() {
        if(getActivity() != null)
        {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_ex_sheet_browser, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                closeBrowser();
                break;
            case R.id.menu_search:
                // There is no break, so after searching the case falls through and the result
                // comes from super.onOptionsItemSelected rather than a fixed true.
                search();
                // falls through
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true in every case, after returning to the default sheet.
        closeBrowser();
        return true;
    }

    private void closeBrowser() {
        // Precondition: the host activity is a SheetActivity; otherwise the cast throws
        // ClassCastException.
        SheetActivity act = (SheetActivity)getActivity();
        act.showSheetDefault(this);
    }

    private void search() {
        // The five id and date fields go through FormatUtil.toQueryValue, and each spinner
        // contributes the getItem value of its selection. The remark is sent as typed.
        HashMap<String, String> params = new HashMap<>();
        params.put("dtStart", FormatUtil.toQueryValue(startDate));
        params.put("dtEnd", FormatUtil.toQueryValue(endDate));
        params.put("custID", FormatUtil.toQueryValue(custId));
        params.put("storeID", FormatUtil.toQueryValue(storeId));
        params.put("passBy", FormatUtil.toQueryValue(passById));
        params.put("redBlue", (String) redBlueSpinner.getSelectedItem());
        params.put("sheetState", (String) sheetStateSpinner.getSelectedItem());
        params.put("remark", remarkInput.getText().toString());

        new ProgressTask(getActivity()) {

            // These are fresh for each task, so a running search fills its own list and totals;
            // they reach the fragment only in showResult.
            private ArrayList<SheetSummary> results = new ArrayList<>();
            private SheetTotals totalsResult = new SheetTotals();

            @Override
            protected void onPreExecute() {
                // Assigned before super.onPreExecute() is called, so the base class sees the value
                // from that call on.
                responseType = 1;
                super.onPreExecute();
            }

            @Override
            protected boolean onJsonObject(JSONObject data) {
                boolean hasData = false;
                try {
                    // isNull is true for a missing key as well as for a JSON null, so both count
                    // as no message. A non-empty msg is taken as the server's error text, and
                    // nothing is parsed.
                    String msg = data.isNull("msg") ? "" : data.getString("msg");
                    if (TextUtils.isEmpty(msg))
                        hasData = parseSheets(data);
                    else
                        errorMessage = msg;
                } catch (JSONException e) {
                    // A malformed reply, including an exSheets element that is not an object, ends
                    // here with a generic error and no data.
                    errorMessage = "返回数据异常....";
                    e.printStackTrace();
                }
                return hasData;
            }

            protected boolean parseSheets(JSONObject jsonResult) throws JSONException {
                // A missing exSheets array yields zero rows but still sets the totals.
                JSONArray sheetArray = jsonResult.optJSONArray("exSheets");
                if(sheetArray != null)
                for (int i = 0; i < sheetArray.length(); ++i) {
                    SheetSummary item = SheetSummary.parseFromJson(sheetArray.getJSONObject(i));
                    results.add(item);
                }
                // Absent totals default to 0. new BigDecimal(double) keeps the double's exact
                // binary value rather than its shortest decimal text. The unPay total is read from
                // the lowercase key unpay.
                totalsResult.balQua = new BigDecimal(jsonResult.optDouble("balQua", 0));
                totalsResult.balAmo = new BigDecimal(jsonResult.optDouble("balAmo", 0));
                totalsResult.payed = new BigDecimal(jsonResult.optDouble("payed", 0));
                totalsResult.unPay = new BigDecimal(jsonResult.optDouble("unpay", 0));
                return true;
            }

            @Override
            protected void showResult(Boolean success) {
                super.showResult(success);
                // The list object is reused, and its contents and the totals are replaced only on
                // success; a failed search leaves the shown results as they are.
                if (!success)
                    return;
                // sheets is created on the first success. addAll then copies this task's results
                // in, and totals takes this task's object.
                if (sheets == null)
                    sheets = new ArrayList<>();
                else
                    sheets.clear();
                sheets.addAll(results);
                totals = totalsResult;

                if (success)
                    refreshList();
            }

            @Override
            protected Boolean doRequest(HttpUriRequest... requests) {
                return super.doRequest(requests);
            }
        }.execute(HttpHelper.getRequest("ExSheet/FindSheet", params));
    }
}
