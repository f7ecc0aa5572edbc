/*
 * Shows a form for the basic PrintSettings fields (paper width, page top and bottom padding, font
 * choice flags, table position, font size, line height, cell padding and vertical offset) and
 * writes each edit straight into the object the SettingsSource returns. onCreateView inflates the
 * layout and binds the controls, each onResume copies the current settings into them and then
 * attaches the handlers, and onPause detaches the text watchers. All handlers share the
 * updatesEnabled flag, which is false while the form is being refilled or the fragment is paused,
 * so the form's own refills are not written back. Numeric text that fails to parse leaves the
 * stored value unchanged.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.print.PrintSettings;

public class BasicPrintSettingsFragment extends Fragment {

    private static final String TAG =
            BasicPrintSettingsFragment.class.getName();

    /**
     * Fragment.instantiate builds the fragment by reflection through its public no-argument
     * constructor; no argument bundle is passed, so the fragment gets its data only through
     * setSettingsSource.
     */
    public static BasicPrintSettingsFragment
        getInstance(Context context) {
        return (BasicPrintSettingsFragment)
                Fragment.instantiate(context, BasicPrintSettingsFragment.class.getName());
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_print_setting_basic, container, false);
        // bindViews must run before onResume(), because loadFromSettings and attachListeners both use the
        // controls it sets.
        bindViews(view);
        return view;
    }

    /**
     * Each cast must match the widget type the layout declares for that id, or a
     * ClassCastException is thrown here.
     */
    private void bindViews(View view) {
        paperWidthInput =
                (EditText)view.findViewById(R.id.txt_paper_width);
        pageTopInput =
                (EditText)view.findViewById(R.id.txt_page_top);
        pageBottomInput =
                (EditText)view.findViewById(R.id.txt_page_bottom);


        fontNameInput =
                (EditText)view.findViewById(R.id.txt_font_name);
        customTextFontCheck =
                (CheckBox)view.findViewById(R.id.chk_font_text);
        customNumFontCheck =
                (CheckBox)view.findViewById(R.id.chk_font_num);
        antiAliasCheck =
                (CheckBox)view.findViewById(R.id.chk_antialias);


        tableXInput =
                (EditText)view.findViewById(R.id.txt_table_x);
        tableYInput =
                (EditText)view.findViewById(R.id.txt_table_y);
        tableFontSizeInput =
                (EditText)view.findViewById(R.id.txt_table_font_size);
        lineHeightInput =
                (EditText)view.findViewById(R.id.txt_line_height);
        paddingInput =
                (EditText)view.findViewById(R.id.txt_padding);
        vertOffsetInput =
                (EditText)view.findViewById(R.id.txt_vert_offset);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "pause");

        // Cleared first, so any handler still attached ignores further changes until onResume() sets the
        // flag again.
        updatesEnabled = false;
        detachListeners();

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "resume");

        // The form is filled before the handlers are attached, so the setText calls in
        // loadFromSettings find no text watchers and the loaded values are not parsed back into
        // the settings.
        loadFromSettings();
        attachListeners();

        // loadFromSettings already sets this to true when a source exists; setting it here also
        // covers the no-source case, where the handlers still do nothing because each one checks
        // settingsSource.
        updatesEnabled = true;

        super.onResume();
    }

    /**
     * Interface for callee to provide the settings to be used by the fragment.
     */
    public interface SettingsSource {
        /**
         * Called on every edit, not once, so the handlers always write into whichever
         * PrintSettings object it returns at that moment.
         */
        public PrintSettings getSettings();
    }

    /**
     * This does not refill the form; the new source's values appear at the next onResume(). The handlers
     * write into the new source from the next edit on.
     */
    public void setSettingsSource(SettingsSource source) {
        this.settingsSource = source;
    }

    /**
     * Copies settings into local input controls
     */
    private void loadFromSettings() {
        // With no source the controls keep whatever the layout or a previous load put in them, and
        // updatesEnabled is left unchanged.
        if (settingsSource != null) {

            PrintSettings settings = settingsSource.getSettings();

            // temporarily disable change listener event handling
            // while initially populating the form
            updatesEnabled = false;

            // Float.toString renders, for example, a width of 58 as "58.0", which parses back to
            // the same value if the field is later edited.
            paperWidthInput.setText(
                    Float.toString(settings.paperWidth));

            pageTopInput.setText(
                    Integer.toString(settings.paddingTop));

            pageBottomInput.setText(
                    Integer.toString(settings.paddingBottom));


            fontNameInput.setText(
                    settings.customFont);

            customTextFontCheck.setChecked(
                    settings.renderTextCustomFont);

            customNumFontCheck.setChecked(
                    settings.renderNumCustomFont);

            antiAliasCheck.setChecked(
                    settings.antiAlias);

            tableXInput.setText(
                    Integer.toString(settings.tableStartX));

            tableYInput.setText(
                    Integer.toString(settings.tableStartY));

            tableFontSizeInput.setText(
                    Integer.toString(settings.tableFontSize));

            lineHeightInput.setText(
                    Integer.toString(settings.tableLineHeight));

            paddingInput.setText(
                    Integer.toString(settings.tableCellPadding));

            vertOffsetInput.setText(
                    Integer.toString(settings.tableCellOffsetVert));

            // setChecked above calls a checkbox listener still set from an earlier resume whenever
            // the state flips; with the flag false that callback changed nothing.
            updatesEnabled = true;

        }
    }

    /**
     * Attaches ui change listeners so that when controls are
     * edited, settings are immediately updated.
     */
    private void attachListeners () {
        // The guard keeps a text watcher from being added twice, which would run its handler twice
        // per edit because addTextChangedListener appends to a list; setOnCheckedChangeListener
        // replaces the single listener, so repeats do not stack for the checkboxes.
        if (!listenersAttached) {
            paperWidthInput.addTextChangedListener(paperWidthWatcher);
            pageTopInput.addTextChangedListener(pageTopWatcher);
            pageBottomInput.addTextChangedListener(pageBottomWatcher);

            fontNameInput.addTextChangedListener(fontNameWatcher);
            customTextFontCheck.setOnCheckedChangeListener(customTextFontListener);
            customNumFontCheck.setOnCheckedChangeListener(customNumFontListener);
            antiAliasCheck.setOnCheckedChangeListener(antiAliasListener);

            tableXInput.addTextChangedListener(tableXWatcher);
            tableYInput.addTextChangedListener(tableYWatcher);
            tableFontSizeInput.addTextChangedListener(tableFontSizeWatcher);
            lineHeightInput.addTextChangedListener(lineHeightWatcher);
            paddingInput.addTextChangedListener(paddingWatcher);
            vertOffsetInput.addTextChangedListener(vertOffsetWatcher);
            listenersAttached = true;
        }
    }

    /**
     * Removes the text watchers and clears the attached flag so that
     * listeners are attached again on the next resume.
     */
    private void detachListeners () {
        // Removing a watcher that is not attached does nothing, so this is harmless when
        // attachListeners never ran. The checkbox listeners stay set until attachListeners
        // replaces them, and the cleared updatesEnabled flag keeps them from writing meanwhile.
        paperWidthInput.removeTextChangedListener(paperWidthWatcher);
        pageTopInput.removeTextChangedListener(pageTopWatcher);
        pageBottomInput.removeTextChangedListener(pageBottomWatcher);
        fontNameInput.removeTextChangedListener(fontNameWatcher);
        tableXInput.removeTextChangedListener(tableXWatcher);
        tableYInput.removeTextChangedListener(tableYWatcher);
        tableFontSizeInput.removeTextChangedListener(tableFontSizeWatcher);
        lineHeightInput.removeTextChangedListener(lineHeightWatcher);
        paddingInput.removeTextChangedListener(paddingWatcher);
        vertOffsetInput.removeTextChangedListener(vertOffsetWatcher);
        listenersAttached = false;
    }

    /**
     * Null until setSettingsSource is called; every read checks for null first.
     */
    private SettingsSource settingsSource;

    // flag to temporarily disable text changed handling
    boolean updatesEnabled;

    /**
     * True between attachListeners and detachListeners; starts false as a default boolean field.
     */
    boolean listenersAttached;

    // input controls
    EditText paperWidthInput;
    /**
     * The control fields are assigned in bindViews and stay null until onCreateView runs, so
     * onPause, onResume and the load and listener methods depend on the view having been created.
     */
    EditText pageTopInput;
    EditText pageBottomInput;
    EditText fontNameInput;
    CheckBox customTextFontCheck;
    CheckBox customNumFontCheck;
    CheckBox antiAliasCheck;
    EditText tableXInput;
    EditText tableYInput;
    EditText tableFontSizeInput;
    EditText lineHeightInput;
    EditText paddingInput;
    EditText vertOffsetInput;

    /***
     * a helper abstract class that implements some event handlers
     * that we dont bother with.
     */
    private static abstract class SimpleTextWatcher
            implements TextWatcher {

        /**
         * Both callbacks are empty, so each watcher below only overrides afterTextChanged, which
         * receives the field's complete text after an edit.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Updates paper width of used print setting data
     */
    private SimpleTextWatcher paperWidthWatcher =
            new SimpleTextWatcher() { //paper width
                @Override
                public void afterTextChanged(Editable ed) {
                    // Example: "80.5" stores 80.5f, while "" or "abc" makes parseFloat throw
                    // NumberFormatException, which is caught here, so paperWidth keeps its last
                    // valid value and only the stack trace is printed.
                    if (settingsSource != null && updatesEnabled) {
                        try {
                            settingsSource.getSettings().paperWidth =
                                    Float.parseFloat(ed.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
    /**
     * Updates page top margin of used print setting data
     */
    private SimpleTextWatcher pageTopWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable ed) {
            if (settingsSource != null && updatesEnabled) {
                try {
                    // Integer.parseInt accepts only whole numbers with an optional sign: "12"
                    // stores 12, while "", "12.5" or a value past Integer.MAX_VALUE throws and
                    // leaves paddingTop as it was.
                    settingsSource.getSettings().paddingTop =
                            Integer.parseInt(ed.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Updates page bottom margin value of used print setting data
     */
    private SimpleTextWatcher pageBottomWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable ed) {
            if (settingsSource != null && updatesEnabled) {
                try {
                    settingsSource.getSettings().paddingBottom =
                            Integer.parseInt(ed.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Updates font name value of used print setting data
     */
    private SimpleTextWatcher fontNameWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable ed) {
            if (settingsSource != null && updatesEnabled) {
                // Not parsed, so any text is accepted; trimming stores "  Mono " as "Mono", and a
                // blank field stores an empty string.
                settingsSource.getSettings().customFont =
                        ed.toString().trim();
            }
        }
    };
    /**
     * Updates use text font flag of used print setting data
     */
    private CompoundButton.OnCheckedChangeListener customTextFontListener =
            new CompoundButton.OnCheckedChangeListener() { //use text font
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (settingsSource != null && updatesEnabled) {
                        // b is the new checked state, and the listener runs only when that state
                        // actually changes.
                        settingsSource.getSettings().renderTextCustomFont = b;
                    }
                }
            };
    /**
     * Updates use number font flag of used print setting data
     */
    private CompoundButton.OnCheckedChangeListener customNumFontListener =
            new CompoundButton.OnCheckedChangeListener() { //use number font
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (settingsSource != null && updatesEnabled) {
                        settingsSource.getSettings().renderNumCustomFont = b;
                    }
                }
            };
    /**
     * Updates anti aliasing flag of used print setting data
     */
    private CompoundButton.OnCheckedChangeListener antiAliasListener =
            new CompoundButton.OnCheckedChangeListener() { //anti alias
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (settingsSource != null && updatesEnabled) {
                        settingsSource.getSettings().antiAlias = b;
                    }
                }
            };
    /**
     * Updates table x location value of used print setting data
     */
    private SimpleTextWatcher tableXWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable ed) {
            if (settingsSource != null && updatesEnabled) {
                try {
                    settingsSource.getSettings().tableStartX =
                            Integer.parseInt(ed.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Updates table y location value of used print setting data
     */
    private SimpleTextWatcher tableYWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable ed) {
            if (settingsSource != null && updatesEnabled) {
                try {
                    settingsSource.getSettings().tableStartY =
                            Integer.parseInt(ed.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Updates font size of used print setting data
     */
    private SimpleTextWatcher tableFontSizeWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable ed) {
            if (settingsSource != null && updatesEnabled) {
                try {
                    // No range is checked, so zero or negative sizes are stored as typed.
                    settingsSource.getSettings().tableFontSize =
                            Integer.parseInt(ed.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Updates line height of used print setting data
     */
    private SimpleTextWatcher lineHeightWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable ed) {
            if (settingsSource != null && updatesEnabled) {
                try {
                    settingsSource.getSettings().tableLineHeight =
                            Integer.parseInt(ed.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Updates padding of used print setting data
     */
    private SimpleTextWatcher paddingWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable ed) {
            if (settingsSource != null && updatesEnabled) {
                try {
                    settingsSource.getSettings().tableCellPadding =
                            Integer.parseInt(ed.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Updates vertical offset of used print setting data
     */
    private SimpleTextWatcher vertOffsetWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable ed) {
            if (settingsSource != null && updatesEnabled) {
                try {
                    // A leading minus is accepted, so "-3" stores -3.
                    settingsSource.getSettings().tableCellOffsetVert =
                            Integer.parseInt(ed.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
}
