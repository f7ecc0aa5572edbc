/*
 * Provides what the report fragments share: the action bar's up button, access to a host
 * RptActivity, running a report request whose grid goes to that activity, and helpers that label
 * and wire form buttons. runRequest's handler keeps the grid in its own field between
 * handleResponse and showResult, so a table is shown only after a zero response code. A choice
 * button writes the confirmed pick back into its ServerChoice, which is where callers read the
 * index.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.VersionResponseHandler;
import com.example.ZxswDroidAlpha.data.Grid;
import com.example.ZxswDroidAlpha.data.Response;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.Date;

import org.apache.http.client.methods.HttpUriRequest;

public class BaseRptFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs the setup again whenever onHiddenChanged is called with hidden false.
        if(!hidden) {
            setupActionBar();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Turns on the home/up affordance; it does nothing when the host is not an RptActivity or has
     * no action bar.
     */
    protected void setupActionBar() {
        RptActivity activity = getRptActivity();
        if(activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Here the up button closes the whole host activity; subclasses override this to go
        // somewhere else instead.
        if(item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when getActivity() is not a RptActivity, so callers must check.
     */
    public RptActivity getRptActivity() {
        FragmentActivity activity = getActivity();
        if(activity instanceof RptActivity)
            return (RptActivity) activity;
        return null;
    }

    //region find result
    public void onFindResult(int reqCode, Bundle data) { }
    //endregion

    public void runRequest(HttpUriRequest request) {
        // The anonymous handler stores the grid in a field so that showResult, which receives the
        // pass flag returned from handleResponse, can hand it on.
        new VersionResponseHandler(getActivity()){

            Grid data;

            @Override
            protected boolean handleResponse(Response response) {
                // Any nonzero code is a failure: the server's message and code go into
                // errorMessage and false is returned, so showResult gets pass false and no table
                // is shown.
                if(response.code != 0) {
                    errorMessage = "查询错误:" + response.message
                            + "(" + response.code + ")";
                    return false;
                }
                data = response.dt;
                return true;
            }

            @Override
            protected void showResult(Boolean pass) {
                // getRptActivity can return null, so the table is shown only when the host is an
                // RptActivity; super.showResult runs in both cases.
                if(pass && getRptActivity() != null) {
                    getRptActivity().showTable(BaseRptFragment.this, data);
                }
                super.showResult(pass);
            }
        }.execute(request);
    }

    /**
     * Only the label holds the date, as yyyy-MM-dd; the caller keeps the Date itself and must
     * relabel the button whenever it changes.
     */
    protected void bindDate(Button button, Date date, View.OnClickListener listener) {
        button.setText(FormatUtil.formatDate(date, "yyyy-MM-dd"));
        button.setOnClickListener(listener);
    }

    protected void setButtonText(Button button, String str) {
        // TextUtils.isEmpty is true for both null and an empty string, so either one shows the
        // selecting placeholder.
        if(!TextUtils.isEmpty(str)) {
            button.setText(str);
        } else {
            button.setText(R.string.selecting);
        }
    }

    protected void setSelectedText(Button button, String[] selectedTexts) {
        // Only the count is shown, e.g. an array of three texts gives 已选择3项; a null or zero-length
        // array falls back to the placeholder.
        if(selectedTexts != null && selectedTexts.length>0) {
            button.setText(new StringBuilder().append("已选择")
                    .append(selectedTexts.length)
                    .append("项").toString());
        } else {
            button.setText(R.string.selecting);
        }
    }

    protected void bindChoice(Button button, ServerChoice options) {
        new ChoiceButtonBinder(button, options).bind();
    }

    /**
     * Ties one button to one ServerChoice: a click opens a single-choice dialog, taps in the list
     * only move the pending selected index, and only the positive button writes that index back to
     * options and relabels the button.
     */
    private class ChoiceButtonBinder implements DialogInterface.OnClickListener, View.OnClickListener {
        public Button button;
        public ServerChoice options;
        public int selected;

        public ChoiceButtonBinder(Button button, ServerChoice options) {
            this.button = button;
            this.options = options;
            selected = options.getIndex();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            selected = i;
        }

        @Override
        public void onClick(View view) {
            // Reset to the stored index on every open, so a pick left over from a cancelled dialog
            // is never committed by a later confirm.
            selected = options.getIndex();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(options.getTitle());
            builder.setSingleChoiceItems(options.getNames(), options.getIndex(), this);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    options.setIndex(selected);
                    button.setText(options.getCurrentName());
                }
            }).setNegativeButton("取消", null);
            builder.show();
        }

        public void bind() {
            button.setOnClickListener(this);
            button.setText(options.getCurrentName());
        }
    }
}
