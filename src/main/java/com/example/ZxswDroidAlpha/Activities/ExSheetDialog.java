/*
 * Shows a dialog listing rows returned by the RecSheet/GetExSheetID request for the sheet id and
 * record id in the fragment arguments. When a row is tapped, it reports that row's sheet id to the
 * select listener and closes. onCreateDialog queries only when a sheet id argument is present, and
 * each radio group change queries again with the current choice. A successful response sets
 * canChangeTrans and isTrans and may replace the row list. refreshViews then applies these to the
 * radio group and remeasures the columns, which the header and every row share.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.LviSheetRecFindExSheetIDItem;
import com.example.ZxswDroidAlpha.Controls.RowContainer;
import com.example.ZxswDroidAlpha.Controls.Base.FixedRptRow.TouchSyncListener;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.Row;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class ExSheetDialog extends DialogFragment {
  private static final String TAG = ExSheetDialog.class.getName();
  RadioGroup transRadioGroup;
  LviSheetRecFindExSheetIDItem headerRow;
  ListView itemList;
  /**
   * Shared by the header and the list. Its moved flag lets the click listener ignore touches that
   * were part of a drag.
   */
  private TouchSyncListener touchSync;
  /**
   * Null until a response carries a table; the adapter treats null as an empty list.
   */
  private ArrayList<ExSheetRow> exSheets;
  /**
   * Set from each response. refreshViews enables the radio buttons from canChangeTrans and checks
   * the button matching isTrans.
   */
  private boolean canChangeTrans;
  private boolean isTrans;
  private ExSheetSelectListener selectListener;
  private RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      queryExSheets();
    }
  };
  private BaseAdapter itemAdapter = new BaseAdapter() {
    // Widest measured text per column, taken from the header and all rows and filled by
    // measureColumns. While it is null, getView leaves the cell widths alone.
    float[] columnWidths;

    @Override
    public int getCount() {
      return exSheets == null ? 0 : exSheets.size();
    }

    @Override
    public Object getItem(int position) {
      return exSheets == null || position >= exSheets.size() ? null
          : exSheets.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LviSheetRecFindExSheetIDItem result = null;
      if (convertView instanceof LviSheetRecFindExSheetIDItem)
        result = (LviSheetRecFindExSheetIDItem) convertView;
      else {
        result = new LviSheetRecFindExSheetIDItem(getActivity(), null);
        final LviSheetRecFindExSheetIDItem newItem = result;
        // Only newly created rows register with the header's row container, so scrolling the
        // header scrolls each row to the same offset. Recycled rows are already registered.
        headerRow.scrollableRow.rowContainer.addScrollListener(new RowContainer.OnScrollListener() {
          @Override
          public void onScroll(int l, int t, int oldl, int oldt) {
            newItem.scrollableRow.rowContainer.smoothScrollTo(l, t);
          }
        });
      }
      ExSheetRow item = (ExSheetRow) getItem(position);
      if (item == null)
        fillEmptyRow(position, result);
      else
        fillRow(position, result, item);

      if (columnWidths != null) {
        TextView[] views = columnViews(result);
        for (int i = 0; i < views.length; i++) {
          // The width is the measured text width rounded up plus 20 pixels; for example, 57.3
          // becomes 78. This matches the header width set in measureColumns.
          views[i].setWidth((int) Math.ceil(columnWidths[i]) + 20);
        }
      }
      return result;
    }

    private void fillEmptyRow(int position,
        LviSheetRecFindExSheetIDItem resultView) {
      // Clears the data cells but keeps the running number and uses the default dialog text color.
      resultView.noLabel.setText(Integer.toString(position + 1));
      resultView.exSheetIdLabel.setText(null);
      resultView.sheetAmoLabel.setText(null);
      resultView.payedLabel.setText(null);
      resultView.unpayLabel.setText(null);
      resultView.remarkLabel.setText(null);

      int txtColor = getResources().getColor(R.color.dlgTxtColor);
      for (TextView v : columnViews(resultView))
        v.setTextColor(txtColor);
    }

    private void fillRow(int position,
        LviSheetRecFindExSheetIDItem resultView, ExSheetRow item) {
      resultView.noLabel.setText(Integer.toString(position + 1));
      resultView.exSheetIdLabel.setText(item.sheetId);
      resultView.sheetAmoLabel.setText(FormatUtil.formatAmount(item.sheetAmount));
      resultView.payedLabel.setText(FormatUtil.formatAmount(item.payed));
      resultView.unpayLabel.setText(FormatUtil.formatAmount(item.unpaid));
      resultView.remarkLabel.setText(item.remark);

      int txtColor = 0;
      // A redBlue of -1 draws the whole row in opaque red; any other value uses the dialog text
      // color.
      switch (item.redBlue) {
      case -1:
        txtColor = 0xFFFF0000;
        break;
      default:
        txtColor = getResources().getColor(R.color.dlgTxtColor);
      }

      for (TextView v : columnViews(resultView))
        v.setTextColor(txtColor);
    }

    @Override
    public void notifyDataSetChanged() {
      // Widths are recomputed before the list redraws, so rebuilt rows pick them up.
      measureColumns();
      super.notifyDataSetChanged();
    }

    // Measures with the paint of a freshly created TextView. A scratch row is filled with each
    // item in turn, and each column keeps the maximum of its header text and every cell text. The
    // header cells are then resized directly.
    private void measureColumns() {
      FragmentActivity act = getActivity();
      LviSheetRecFindExSheetIDItem resultView = new LviSheetRecFindExSheetIDItem(
          act, null);

      TextView sizeTextView = new TextView(act);
      Paint paint = sizeTextView.getPaint();

      TextView[] headViews = columnViews(headerRow);
      TextView[] testViews = columnViews(resultView);
      int columnCount = testViews.length;
      columnWidths = new float[columnCount];
      for (int i = 0; i < columnCount; i++) {
        columnWidths[i] = paint.measureText(headViews[i].getText().toString());
      }

      int itemCount = getCount();
      for (int i = 0; i < itemCount; i++) {
        ExSheetRow item = (ExSheetRow) getItem(i);
        if (item == null)
          continue;

        fillRow(i, resultView, item);
        for (int j = 0; j < columnCount; j++) {
          float width = paint.measureText(testViews[j].getText().toString());
          columnWidths[j] = Math.max(columnWidths[j], width);
        }
      }

      for (int i = 0; i < testViews.length; i++) {
        headViews[i].setWidth((int) Math.ceil(columnWidths[i]) + 20);
      }
    }

    private TextView[] columnViews(LviSheetRecFindExSheetIDItem item) {
      // Fixed column order shared by the header, the rows and columnWidths. The six labels must
      // line up index by index.
      return new TextView[] { item.noLabel, item.exSheetIdLabel,
          item.sheetAmoLabel, item.payedLabel, item.unpayLabel,
          item.remarkLabel };
    }
  };
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      // A tap that ends a drag is ignored. Otherwise the dialog closes, even when no listener is
      // set or the row is null.
      if (!touchSync.moved) {
        if (selectListener != null) {
          ExSheetRow item = (ExSheetRow) itemAdapter
              .getItem(position);
          if (item != null)
            selectListener.onExSheetSelected(item.sheetId);
        }
        dismiss();
      }
    }
  };

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View dlgView = getActivity().getLayoutInflater().inflate(
        R.layout.fragment_sheet_rec_find_exsheetid, null);

    // Reset on each dialog creation, so the radio buttons start enabled with the first option
    // until a response says otherwise.
    canChangeTrans = true;
    isTrans = false;
    final String sheetId = getSheetId();

    builder.setNegativeButton("\u53d6\u6d88", null);
    initViews(dlgView);
    builder.setView(dlgView);

    final AlertDialog result = builder.create();
    result.show();

    // Without a sheet id, no request is made and the list stays empty until the radio group
    // changes.
    if (!TextUtils.isEmpty(sheetId))
      queryExSheets();
    return result;
  }

  private void initViews(View dlgView) {
    transRadioGroup = (RadioGroup) dlgView.findViewById(R.id.rdogrp_istrans);
    headerRow = (LviSheetRecFindExSheetIDItem) dlgView
        .findViewById(R.id.lv_header);
    itemList = (ListView) dlgView.findViewById(R.id.lv_items);
    touchSync = new TouchSyncListener(headerRow);

    transRadioGroup.setOnCheckedChangeListener(checkListener);
    headerRow.setOnTouchListener(touchSync);
    itemList.setAdapter(itemAdapter);
    itemList.setOnItemClickListener(itemClickListener);
    itemList.setOnTouchListener(touchSync);
  }

  public void setSelectListener(ExSheetSelectListener selectListener) {
    this.selectListener = selectListener;
  }

  // region helper methods
  private String getSheetId() {
    return getArguments() == null ? null : getArguments().getString("sheetID");
  }

  private int getRecordId() {
    // Defaults to 0 when there are no arguments; it is sent as the id parameter.
    return getArguments() == null ? 0 : getArguments().getInt("id");
  }

  private void refreshViews() {
    int count = transRadioGroup.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = transRadioGroup.getChildAt(i);
      child.setEnabled(canChangeTrans);
    }
    // The check listener is detached while the button is set from the server value. Otherwise this
    // programmatic check would fire another query, whose response would check again.
    transRadioGroup.setOnCheckedChangeListener(null);
    transRadioGroup
        .check(isTrans ? R.id.rdo_istrans_1 : R.id.rdo_istrans_0);
    transRadioGroup.setOnCheckedChangeListener(checkListener);

    itemAdapter.notifyDataSetChanged();
  }

  private void queryExSheets() {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("sheetID", getSheetId());
    params.put("id", Integer.toString(getRecordId()));
    // Sent as "true" only when the second radio button is checked.
    params.put("isTrans", Boolean.toString(R.id.rdo_istrans_1 == transRadioGroup.getCheckedRadioButtonId()));

    new ProgressTask(getActivity()) {
      // Parsed on the task's own thread; made the dialog's rows only in showResult.
      private ArrayList<ExSheetRow> loadedRows;

      @Override
      protected Boolean doInBackground(HttpUriRequest... params) {
        return doRequest(params);
      }

      @Override
      protected void onPostExecute(Boolean result) {
        showResult(result);
      }

      @Override
      protected void onPreExecute() {
        responseType = 1;
        super.onPreExecute();
      }

      @Override
      protected boolean onJsonObject(JSONObject json) {
        boolean success = false;
        try {
          // A non-empty msg means the server reported an error, which becomes the shown message
          // and fails the request. A null or missing msg counts as success and leads to parsing.
          String msg = json.isNull("msg") ? "" : json.getString("msg");
          if (TextUtils.isEmpty(msg)) {
            success = parseExSheets(json);
          } else {
            errorMessage = msg;
          }
        } catch (JSONException e) {
          // A malformed response also fails, with a fixed message.
          errorMessage = "\u8fd4\u56de\u6570\u636e\u5f02\u5e38....";
          e.printStackTrace();
        }
        return success;
      }

      protected boolean parseExSheets(JSONObject data) throws JSONException {
        // canChangeTrans and isTrans are required, and a missing one ends in the JSONException
        // branch. exSheetID is optional: when absent, loadedRows stays null and the previous rows stay.
        canChangeTrans = data.getBoolean("canChangeTrans");
        isTrans = data.getBoolean("isTrans");
        JSONObject table = data.optJSONObject("exSheetID");
        if (table != null) {
          DataTable rowTable = DataTable.parse(table);
          loadedRows = new ArrayList<ExSheetRow>();
          // Each table row becomes one ExSheetRow, keeping the table's order.
          for (Row row : rowTable.rows){
            ExSheetRow item = ExSheetRow.fromModel(row);
            loadedRows.add(item);
          }
        }
        return true;
      }

      @Override
      protected void showResult(Boolean success) {
        super.showResult(success);
        // Rows replace the list only on success and only when the response carried a table. The
        // radio group and the column widths are refreshed on every success.
        if (success) {
          if (loadedRows != null)
            exSheets = loadedRows;
          refreshViews();
        }
      }

      @Override
      protected Boolean doRequest(HttpUriRequest... requests) {
        return super.doRequest(requests);
      }
    }.execute(HttpHelper.getRequest("RecSheet/GetExSheetID", params));
  }

  public static ExSheetDialog find(Context context){
    // Creates a new instance from the class name on every call, with no arguments set. getSheetId
    // therefore returns null until the caller sets arguments.
    return (ExSheetDialog) DialogFragment.instantiate(context,
        ExSheetDialog.class.getName());
  }
  //endregion

  private static class ExSheetRow {
    public String sheetId;
    public BigDecimal sheetAmount;
    public BigDecimal payed;
    public BigDecimal unpaid;
    public int redBlue;
    public String remark;

    public static ExSheetRow fromModel(Row model){
      ExSheetRow result = new ExSheetRow();
      // Reads one table row by column name: exSheetID, sheetAmo, payed, unpay, redBlue and remark.
      result.sheetId = model.getString("exSheetID");
      result.sheetAmount = model.getDecimal("sheetAmo");
      result.payed = model.getDecimal("payed");
      result.unpaid = model.getDecimal("unpay");
      result.redBlue = model.getInt("redBlue");
      result.remark = model.getString("remark");
      return result;
    }
  }

  public interface ExSheetSelectListener {
    /**
     * Receives the exSheetID of the tapped row.
     */
    public void onExSheetSelected(String exSheetID);
  }
}
