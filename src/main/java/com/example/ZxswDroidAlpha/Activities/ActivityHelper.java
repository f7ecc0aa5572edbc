/*
 * Lets the user build a list of color, size and quantity entries and turns it into one sheet per
 * color. setDataProvider seeds the entry list from the provider's sheets. The submit button adds
 * entries, and a confirmed long press deletes them. Each change reports the touched color's sheet
 * to the select listener. The positive button passes the built sheets to the optional validator
 * and closes the dialog only when it passes. The three adapters read the provider and the shared
 * entries list on every call instead of keeping copies.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.ColorSizeQtyView;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.Controls.QualityInput;
import com.example.ZxswDroidAlpha.Controls.SizeItemView;
import com.example.ZxswDroidAlpha.data.ColorSizeItem;
import com.example.ZxswDroidAlpha.data.SizeSpec;
import com.example.ZxswDroidAlpha.data.SizeQuantity;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityHelper extends DialogFragment {
  private static final String TAG = ActivityHelper.class.getName();
  Spinner colorSpinner;
  QualityInput qualityInput;
  Spinner sizeSpinner;
  Button submitButton;
  ListView entryList;
  /**
   * Must be non-null before any entry row is drawn, since the entry adapter's getView and
   * reloadEntries call it without a null check. The color and size adapters report zero items
   * while it is null.
   */
  private QualityDataProvider dataProvider;
  private SheetValidator validator;
  private SheetSelectListener selectListener;
  /**
   * Working list shared by the entry adapter and by merging, sorting and sheet building.
   * buildSheets reorders it in place, so positions shown in the list can change after every submit
   * or delete.
   */
  private ArrayList<ColorSizeEntry> entries = new ArrayList<ColorSizeEntry>();

  private View.OnClickListener submitClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The checks run in order (color, then size, then quantity), and only the first failing one
      // shows a short toast. A quantity of zero or below is rejected.
      String selectedColor = (String) colorSpinner.getSelectedItem();
      SizeSpec selectedSize = (SizeSpec) sizeSpinner
          .getSelectedItem();
      BigDecimal quantity = qualityInput.getDecimalValue();
      if (selectedColor == null) {
        Toast.makeText(getActivity(), "\u6ca1\u6709\u9009\u62e9\u989c\u8272\u3002", Toast.LENGTH_SHORT).show();
      }
      else if (selectedSize == null) {
        Toast.makeText(getActivity(), "\u6ca1\u6709\u9009\u62e9\u5c3a\u7801\u3002", Toast.LENGTH_SHORT).show();
      }
      else if (quantity.doubleValue() <= 0) {
        Toast.makeText(getActivity(), "\u6570\u91cf\u5fc5\u987b\u5927\u4e8e0\u3002", Toast.LENGTH_SHORT).show();
      }
      else {
        ColorSizeEntry entry = new ColorSizeEntry();
        entry.colorName = selectedColor;
        entry.sizeId = selectedSize.sizeCode;
        entry.quantity = quantity;
        // The new entry is appended and then folded into any earlier entry with the same color and
        // size id. For example, adding 2 of red/3 when red/3 already holds 5 leaves one red/3
        // entry of 7. selectSheetByColor then sorts the list and reports red's sheet.
        entries.add(entry);
        mergeEntries();
        entryAdapter.notifyDataSetChanged();
        selectSheetByColor(selectedColor);
      }
    }
  };

  private AdapterView.OnItemClickListener entryClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      // Tapping an entry copies its color and size back into the spinners and resets the quantity
      // to one, ready for another submit. The tapped entry itself is left unchanged.
      ColorSizeEntry item = (ColorSizeEntry) entryAdapter
          .getItem(position);
      if (item != null) {
        selectColor(item.colorName);
        selectSize(item.sizeId);
        qualityInput.setDecimalValue(BigDecimal.ONE);
      }
    }
  };

  private AdapterView.OnItemLongClickListener entryLongClickListener = new AdapterView.OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
        final int position, long id) {
      DialogHelper.showDualButtonAlert(getActivity(), "\u662f\u5426\u8981\u5220\u9664\u8fd9\u6761\u8bb0\u5f55\uff1f", "\u63d0\u793a", "\u786e\u5b9a",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // position indexes entries directly, so the list order at confirm time must match the
              // order shown when the long-press happened.
              String colorName = entries.get(position).colorName;
              entries.remove(position);
              entryAdapter.notifyDataSetChanged();
              // Reports the deleted entry's color: its remaining sheet if other sizes are left, or
              // an empty sheet otherwise.
              selectSheetByColor(colorName);
            }

          }, "\u53d6\u6d88", null);
      // Returning true consumes the long press, so the item click listener does not also fire for
      // it.
      return true;
    }
  };

  private View.OnClickListener dismissClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Without a validator the dialog closes without any check. buildSheets also merges and sorts
      // the visible list as a side effect.
      boolean pass = true;
      if (validator != null)
        pass = validator.validate(buildSheets());
      if (pass)
        getDialog().dismiss();
    }
  };

  private AdapterView.OnItemSelectedListener colorSelectedListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
        int position, long id) {
      // A new color changes the stock quantity each size row shows, so the size list is redrawn.
      // The selected size position is saved before the refresh and restored after it.
      int pos = sizeSpinner.getSelectedItemPosition();
      sizeAdapter.notifyDataSetChanged();
      sizeSpinner.setSelection(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
  };

  /**
   * Fetches the provider's color array on each call rather than caching it.
   */
  private BaseAdapter colorAdapter = new BaseAdapter() {
    @Override
    public int getCount() {
      if (dataProvider != null) {
        String[] colors = dataProvider.getColorNames();
        if (colors != null)
          return colors.length;
      }
      return 0;
    }

    @Override
    public Object getItem(int position) {
      if (dataProvider != null) {
        String[] colors = dataProvider.getColorNames();
        if (colors != null)
          return colors[position];
      }
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
      // Reuses a recycled TextView when one is passed in, otherwise creates a plain one.
      TextView result = view instanceof TextView ? (TextView) view : new TextView(getActivity());
      result.setText((String) getItem(position));
      return result;
    }
  };

  private BaseAdapter sizeAdapter = new BaseAdapter() {
    @Override
    public int getCount() {
      if (dataProvider != null){
        SizeSpec[] sizes = dataProvider.getSizes();
        if (sizes != null)
          return sizes.length;
      }
      return 0;
    }

    @Override
    public Object getItem(int position) {
      if (dataProvider != null){
        SizeSpec[] sizes = dataProvider.getSizes();
        if (sizes != null)
          return sizes[position];
      }
      return 0;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
      SizeItemView result = view instanceof SizeItemView ? (SizeItemView) view
          : new SizeItemView(getActivity());
      // Each size row shows the size name and, when a color is selected, the provider's quantity
      // for that color and size. The quantity is blank when the provider returns null or no color
      // is selected.
      SizeSpec item = (SizeSpec) getItem(position);
      result.sizeText.setText(item.sizeName);
      String selectedColor = (String) colorSpinner.getSelectedItem();
      if (!TextUtils.isEmpty(selectedColor)) {
        BigDecimal q = dataProvider.getQuantity(selectedColor, item.sizeCode);
        result.storeQuaText.setText((q == null ? "" : FormatUtil.formatQuantity(q)));
      }
      else
        result.storeQuaText.setText("");
      return result;
    }
  };

  private BaseAdapter entryAdapter = new BaseAdapter() {
    @Override
    public int getCount() {
      return entries.size();
    }

    @Override
    public Object getItem(int position) {
      return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
      ColorSizeQtyView result = view instanceof ColorSizeQtyView ? (ColorSizeQtyView) view
          : new ColorSizeQtyView(getActivity());
      ColorSizeEntry item = (ColorSizeEntry) getItem(position);
      result.colorLabel.setText(item.colorName);
      // Shows the size name looked up from the provider rather than the stored size id.
      result.sizeLabel.setText(dataProvider.getSizeName(item.sizeId));
      result.qtyLabel.setText(FormatUtil.formatQuantity(item.quantity));
      return result;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity act = getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(act);
    LayoutInflater inflater = act.getLayoutInflater();
    View dlgView = inflater.inflate(
        R.layout.fragment_sheet_qua_colorsize, null);
    // The positive button gets a null listener here and its real listener after show(), because
    // the button exists only once the dialog is shown. Setting the click listener on the button
    // itself replaces the builder's auto-dismiss, so dismissClickListener alone decides whether to
    // close.
    builder.setPositiveButton("\u786e\u5b9a", null);
    initViews(dlgView);
    builder.setView(dlgView);
    AlertDialog result = builder.create();
    result.show();
    // With cancel disabled, the back key cannot close the dialog, so the validated positive button
    // is the only way out. The fragment's own flag is set, since it is applied to the dialog later.
    setCancelable(false);
    Button okButton = result.getButton(Dialog.BUTTON_POSITIVE);
    okButton.setOnClickListener(dismissClickListener);
    return result;
  }

  /**
   * Runs only from onCreateDialog, so the view fields stay null until the dialog is created.
   */
  private void initViews(View dlgView) {
    colorSpinner = (Spinner) dlgView.findViewById(R.id.ddl_color);
    qualityInput = (QualityInput) dlgView.findViewById(R.id.input_qua);
    sizeSpinner = (Spinner) dlgView.findViewById(R.id.ddl_size);
    submitButton = (Button) dlgView.findViewById(R.id.btn_qua_submit);
    entryList = (ListView) dlgView.findViewById(R.id.lv_qua_colorsize);
    colorSpinner.setAdapter(colorAdapter);
    colorSpinner.setOnItemSelectedListener(colorSelectedListener);
    sizeSpinner.setAdapter(sizeAdapter);
    submitButton.setOnClickListener(submitClickListener);
    entryList.setAdapter(entryAdapter);
    entryList.setOnItemClickListener(entryClickListener);
    entryList.setOnItemLongClickListener(entryLongClickListener);
  }

  /**
   * The provider must be non-null here, because reloadEntries reads its sheets straight away and
   * replaces any existing entries.
   */
  public void setDataProvider(QualityDataProvider provider) {
    dataProvider = provider;
    reloadEntries();
  }

  public void setValidator(SheetValidator validator) {
    this.validator = validator;
  }

  public void setSelectListener(SheetSelectListener listener) {
    this.selectListener = listener;
  }

  // region helper methods

  private void reloadEntries() {
    entries.clear();
    // Flattens the sheets into entries. A blue sheet with sizes 1 and 2 yields two blue entries in
    // that order. Duplicates are kept until the next merge.
    for (ColorSizeItem cs : dataProvider.getSheets()) {
      for (SizeQuantity sq : cs.quantities) {
        ColorSizeEntry entry = new ColorSizeEntry();
        entry.colorName = cs.colorOrSize;
        entry.sizeId = sq.sizeId;
        entry.quantity = sq.quantity;
        entries.add(entry);
      }
    }
  }

  /**
   * Walks from the end, and for each entry looks for the first earlier entry with the same color
   * (case ignored) and the same size id. On a match it adds the quantity to the earlier entry and
   * removes the later one. Going backwards keeps the indices below i valid after a removal. For
   * example, [red/1:2, blue/1:1, RED/1:3] becomes [red/1:5, blue/1:1], keeping the first spelling
   * of the color.
   */
  private void mergeEntries() {
    for (int i = entries.size() - 1; i >= 0; i--) {
      ColorSizeEntry entry = entries.get(i);
      boolean merged = false;
      for (int j = 0; j < i; j++) {
        ColorSizeEntry prev = entries.get(j);
        if (prev.colorName.equalsIgnoreCase(entry.colorName)
            && prev.sizeId == entry.sizeId) {
          merged = true;
          prev.quantity = prev.quantity.add(entry.quantity);
          break;
        }
      }
      if (merged) {
        entries.remove(i);
      }
    }
  }

  private ColorSizeItem[] buildSheets() {
    mergeEntries();
    // Sorts by color ignoring case, then by ascending size id, so entries of one color become
    // consecutive. The sort acts on entries itself, which is why the adapter is notified
    // afterwards.
    Collections.sort(entries, new Comparator<ColorSizeEntry>() {
      @Override
      public int compare(ColorSizeEntry lhs, ColorSizeEntry rhs) {
        int color = lhs.colorName.compareToIgnoreCase(rhs.colorName);
        if (color == 0)
          color = (lhs.sizeId > rhs.sizeId ? 1 : -1);
        return color;
      }
    });
    entryAdapter.notifyDataSetChanged();

    ArrayList<ColorSizeItem> sheets = new ArrayList<ColorSizeItem>();

    // colorStart marks where the current color's run began. A run ends at the last entry or where
    // the next entry's color differs. For example, sorted [blue/1, blue/3, red/2] ends runs at i=1
    // and i=2, giving a blue sheet with 2 quantities and a red sheet with 1.
    int colorStart = 0;
    int count = entries.size();
    for (int i = 0; i < count; i++) {
      if (i == count - 1
          || !entries.get(i + 1).colorName
          .equalsIgnoreCase(entries.get(i).colorName)) {
        ColorSizeItem sheet = new ColorSizeItem();
        sheet.colorOrSize = entries.get(i).colorName;
        sheet.quantities = new SizeQuantity[i - colorStart + 1];
        for (int j = colorStart; j <= i; j++) {
          SizeQuantity quantity = new SizeQuantity();
          quantity.sizeId = entries.get(j).sizeId;
          quantity.quantity = entries.get(j).quantity;
          sheet.quantities[j - colorStart] = quantity;
        }
        colorStart = i + 1;
        sheets.add(sheet);
      }
    }
    return sheets.toArray(new ColorSizeItem[sheets.size()]);
  }

  /**
   * Reports the first built sheet whose color matches, ignoring case. When the color has no
   * entries left, it reports a sheet with that color and no quantities, so the listener still
   * learns which color changed.
   */
  private void selectSheetByColor(String colorName) {
    ColorSizeItem[] sheets = buildSheets();
    for (int i = 0; i < sheets.length; i++) {
      if (sheets[i].colorOrSize.equalsIgnoreCase(colorName)) {
        notifySheetSelected(sheets[i]);
        return;
      }
    }

    ColorSizeItem empty = new ColorSizeItem();
    empty.colorOrSize = colorName;
    empty.quantities = new SizeQuantity[0];
    notifySheetSelected(empty);
  }

  private void notifySheetSelected(ColorSizeItem selectedSheet) {
    if (this.selectListener != null)
      this.selectListener.onSheetSelected(selectedSheet);
  }

  /**
   * Matches the color exactly, case included, unlike merging and grouping. If no color matches,
   * the spinner keeps its current selection.
   */
  private void selectColor(String colorName) {
    int count = colorAdapter.getCount();
    for (int i = 0; i < count; i++) {
      if (colorName.equals(colorAdapter.getItem(i))) {
        colorSpinner.setSelection(i);
        break;
      }
    }
  }

  /**
   * Leaves the size spinner unchanged when no size has this code.
   */
  private void selectSize(int sizeId) {
    int count = sizeAdapter.getCount();
    for (int i = 0; i < count; i++) {
      SizeSpec item = (SizeSpec) sizeAdapter.getItem(i);
      if (item != null && item.sizeCode == sizeId) {
        sizeSpinner.setSelection(i);
        break;
      }
    }
  }

  // endregion

  private static class ColorSizeEntry {
    String colorName;
    /**
     * Holds SizeSpec.sizeCode; merging and sorting compare it by value.
     */
    int sizeId;
    BigDecimal quantity;
  }

  public interface SheetValidator {
    /**
     * Returning false keeps the dialog open.
     */
    boolean validate(ColorSizeItem[] sheets);
  }

  /**
   * Supplies the spinner contents, the stock quantity per color and size, and the starting sheets.
   * A null from getQuantity shows as a blank.
   */
  public interface QualityDataProvider {
    String[] getColorNames();

    SizeSpec[] getSizes();

    String getSizeName(int size);

    ColorSizeItem[] getSheets();

    BigDecimal getQuantity(String color, int size);
  }

  public interface SheetSelectListener {
    /**
     * Called after each submit and each confirmed delete with the sheet for the color involved.
     */
    void onSheetSelected(ColorSizeItem sheet);
  }
}
