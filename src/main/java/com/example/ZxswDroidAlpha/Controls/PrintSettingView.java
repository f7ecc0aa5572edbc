/*
 * Edits one TextItem in place. The view inflates editors for title, x, y, font size, part and
 * visibility, and updateDisplay fills them from the item. Once addListeners has been called, each
 * editor's watcher or listener writes user changes straight back into the matching field of the
 * item. The listening flag records whether those callbacks are attached. updateDisplay detaches
 * them while it fills the editors and reattaches them only if they were attached before, so
 * loading an item does not write its own values back.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.print.TextItem;

public class PrintSettingView extends LinearLayout {

    private static final String TAG = PrintSettingView.class.getName();

    /**
     * The item being edited, held by reference, so every write-back changes the caller's object
     * itself.
     */
    private TextItem dataSource;

    EditText  titleText;
    EditText  xText;
    EditText  yText;
    EditText  fontSizeText;
    Spinner   partSpinner;
    CheckBox  visibleCheckBox;

    /**
     * True while the editors' callbacks are attached; only addListeners sets it and only
     * removeListeners clears it.
     */
    boolean   listening;

    public PrintSettingView(Context context)
    {
        this(context, null);
    }

    /**
     * Inflates the row layout with this view as parent, so the editors become children of this
     * LinearLayout; the one-argument constructor reaches here with a null attribute set.
     */
    public PrintSettingView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_print_setting_label, this);

        initViews();
    }

    private void initViews()
    {
        titleText = (EditText) findViewById(R.id.txt_title);
        xText = (EditText) findViewById(R.id.txt_x);
        yText = (EditText) findViewById(R.id.txt_y);
        fontSizeText = (EditText) findViewById(R.id.txt_fontsize);
        partSpinner = (Spinner) findViewById(R.id.cmb_part);
        visibleCheckBox = (CheckBox) findViewById(R.id.chk_visible);

        // The spinner's positions 0 and 1 come from partAdapter and are the values stored in the
        // item's part field.
        partSpinner.setAdapter( partAdapter );

        // dataSource is still null during construction, so this call leaves the editors empty; the
        // first real fill happens in setDataSource.
        updateDisplay();
    }

    public TextItem getDataSource() {
        return dataSource;
    }

    /**
     * Swaps the edited item and refreshes every editor from it; passing null leaves the editors
     * showing the previous item's values, because updateDisplay skips the fill.
     */
    public void setDataSource(TextItem source) {
        dataSource = source;
        updateDisplay();
    }

    /**
     * Lets the owner react to a long press on the visibility box; the box's checked-change
     * listener is managed separately by addListeners.
     */
    public void setChkVisibleOnLongClickListener(View.OnLongClickListener listener)
    {
        visibleCheckBox.setOnLongClickListener(listener);
    }

    private void updateDisplay()
    {
        // Nothing is filled without an item; the titleText check guards calls made before
        // initViews has found the views.
        if ((dataSource != null) && (titleText != null)) {
            Log.d(TAG, "updateDisplay   " + dataSource.title);
            // detach listeners while filling the views so the data source is not written back
            boolean wasListening = listening;
            if (wasListening) {
                removeListeners();
            }
            titleText.setText(dataSource.title);
            // Numbers are shown in decimal, e.g. x = 120 becomes "120", the same form the watchers
            // parse back.
            xText.setText( Integer.toString(dataSource.x ));
            yText.setText( Integer.toString(dataSource.y ));
            fontSizeText.setText( Integer.toString(dataSource.fontSize ));
            // part is used directly as the spinner position, so it is meant to be 0 or 1, the two
            // entries of partAdapter.
            partSpinner.setSelection(dataSource.part);
            visibleCheckBox.setChecked(dataSource.visible);
            if (wasListening) {
                addListeners();
            }
        }
    }

    /**
     * Copies the whole text into title after every edit, an emptied field included.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (dataSource != null) {
                Log.d(TAG, "textChanged : " + editable.toString());
                dataSource.title = editable.toString();
            }
        }
    };

    private TextWatcher xWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Parses the whole text after every edit, e.g. "120" sets x to 120. An empty field or
            // "12a" throws, the exception is caught and printed, and x keeps its last value.
            if (dataSource != null) {
                try {
                    dataSource.x = Integer.parseInt(editable.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private TextWatcher yWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Same rule as for x: only text that parses as an int changes y.
            if (dataSource != null) {
                try {
                    dataSource.y = Integer.parseInt(editable.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private TextWatcher fontSizeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Same rule as for x: only text that parses as an int changes fontSize.
            if (dataSource != null) {
                try {
                    dataSource.fontSize = Integer.parseInt(editable.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Supplies the two fixed part labels; a row's item id equals its position.
     */
    private BaseAdapter partAdapter = new BaseAdapter() {

        private String[] labels = new String[] {"表头","表尾"};

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int index) {
            // Positions outside 0..1 give null instead of throwing.
            if ( (index > -1) && (index < labels.length) ) {
                return labels[index];
            }

            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            TextView txt;
            // Reuses a recycled row only when it is a TextView; otherwise it builds a new one from
            // the parent's context.
            if (convertView instanceof TextView) {
                txt = (TextView) convertView ;
            } else {
                txt = new TextView(viewGroup.getContext());
            }
            txt.setText( (String) getItem(index) );
            txt.setSingleLine(true);
            // Adds 4 pixels above and below each label.
            txt.setPadding(0, 4, 0, 4);
            return txt;
        }
    };

    private AdapterView.OnItemSelectedListener partSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
            // Stores the selected position, 0 or 1, not the label text.
            if (dataSource != null) {
                dataSource.part = index ;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private CompoundButton.OnCheckedChangeListener visibleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (dataSource != null) {
                dataSource.visible = isChecked;
            }
        }
    };

    /**
     * Attaches every watcher and listener. The listening guard stops repeat calls from adding the
     * text watchers twice, which would make each edit write back twice.
     */
    public void addListeners()
    {
        if (!listening) {
            titleText.addTextChangedListener(titleWatcher);
            xText.addTextChangedListener(xWatcher);
            yText.addTextChangedListener(yWatcher);
            fontSizeText.addTextChangedListener(fontSizeWatcher);
            partSpinner.setOnItemSelectedListener(partSelectedListener);
            visibleCheckBox.setOnCheckedChangeListener(visibleListener);
            listening = true;
        }
    }

    /**
     * Detaches every watcher and listener and clears the flag. It has no guard, so it runs whether
     * or not the callbacks are attached.
     */
    public void removeListeners()
    {
        titleText.removeTextChangedListener(titleWatcher);
        xText.removeTextChangedListener(xWatcher);
        yText.removeTextChangedListener(yWatcher);
        fontSizeText.removeTextChangedListener(fontSizeWatcher);
        partSpinner.setOnItemSelectedListener(null);
        visibleCheckBox.setOnCheckedChangeListener(null);
        listening = false;
    }

}
