/*
 * Runs an account lookup: the search button sends the typed keyword to GetAccountList.ashx through
 * an AccountListTask, which rebuilds the radio group with one button per returned row, and the
 * confirm button reports the checked row to the ValueListener. selectedOption is the state both
 * steps share. Each search clears it, a successful response replaces it with a choice at index -1,
 * and checking a radio button moves that index.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.VersionResponseHandler;
import com.example.ZxswDroidAlpha.data.GridRow;
import com.example.ZxswDroidAlpha.data.Response;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountSearchPanel
{
    public View rootView;
    public EditText keywordInput;
    public Button searchButton;
    public Button confirmButton;
    public RadioGroup accountGroup;

    /**
     * Null before any search and while one runs; after a successful search it holds that search's
     * rows, with index -1 until a button is checked.
     */
    private ServerChoice selectedOption;
    /**
     * Optional; while it is null, confirm clicks do nothing.
     */
    private ValueListener listener;
    public Activity activity;

    public AccountSearchPanel(Activity activity, View root)
    {
        this.activity = activity;
        rootView = root;
        keywordInput = (EditText) root.findViewById(R.id.editText1);
        searchButton = (Button) root.findViewById(R.id.btn_login);
        confirmButton = (Button) root.findViewById(R.id.button2);
        accountGroup = (RadioGroup)root.findViewById(R.id.radioGroup1);
        bindListeners();
    }

    public void setSelectionListener(ValueListener listener)
    {
        this.listener = listener;
    }

    private void bindListeners()
    {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyword is sent as typed, even when empty; each click starts a new task, so
                // each task's buttons list starts out unset.
                HashMap<String, String> query = new HashMap<String, String>();
                query.put("keyword", keywordInput.getText().toString());
                new AccountListTask().execute(HttpHelper.getRequest("GetAccountList.ashx", query));
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports (null, null, 0) when no row is chosen and the choice's current url, name
                // and 1 otherwise, e.g. after checking the second of two rows.
                if (listener != null)
                    if (selectedOption == null || selectedOption.getIndex() < 0)
                        listener.onValueChanged(null, null, 0);
                    else
                        listener.onValueChanged(selectedOption.getCurrentUrl(), selectedOption.getCurrentName(), 1);
            }
        });
    }

    private class AccountListTask extends VersionResponseHandler
    {
        ArrayList<RadioButton> buttons;
        public AccountListTask()
        {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            // Old results and the old choice are removed before the request, so stale choices are
            // never shown or confirmed while it runs or after it fails.
            accountGroup.removeAllViews();
            selectedOption = null;
            super.onPreExecute();
        }

        @Override
        protected void showResult(Boolean succeeded) {
            // buttons stays null unless handleResponse took its success branch, so the buttons are
            // added only on success; on failure the group stays empty from onPreExecute.
            if (succeeded)
            {
                for (RadioButton button : buttons)
                    accountGroup.addView(button);
            }
            super.showResult(succeeded);
        }

        @Override
        protected boolean handleResponse(Response resp) {
            // A nonzero code is a server-side failure: the server's message is appended to a
            // query-error prefix and no buttons are built.
            if (resp.code != 0)
            {
                errorMessage = "查询错误..." + resp.message;
                return false;
            }
            else
            {
                int count = resp.dt.rows.size();
                buttons = new ArrayList<RadioButton>(count);
                final String[] values = new String[count];
                final String[] urls = new String[count];
                // Index -1 makes confirm treat the new list as unchosen until a button is checked;
                // the arrays are filled by the loop below.
                selectedOption = new ServerChoice(-1, values, urls, null);
                for (int i = 0; i < count; i++)
                {
                    GridRow row = resp.dt.rows.get(i);
                    // Cell 0 feeds urls and cell 1 feeds values, so cells "A01" and "Cash" give
                    // the label "A01  Cash".
                    urls[i] = row.cells[0].text;
                    values[i] = row.cells[1].text;
                    RadioButton button = new RadioButton(activity);
                    button.setText(urls[i] + "  " + values[i]);
                    // The tag carries the row index back to the check listener, which copies it
                    // into selectedOption.
                    button.setTag(i);
                    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (isChecked)
                                selectedOption.setIndex((Integer)compoundButton.getTag());
                        }
                    });
                    buttons.add(button);
                }
                return true;
            }
        }
    }
}
