/*
 * Shows a dialog that asks for a cost price and a cost type, then passes them to an optional
 * callback. onCreateDialog inflates the layout, binds the price field and radio group, shows the
 * AlertDialog, and then replaces the confirm button's handler. The price field is enabled only
 * while type 2 is checked.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.util.DecimalUtils;

import java.math.BigDecimal;

public class CostPriceDialog extends DialogFragment {

    /**
     * Fully qualified name that find passes to instantiate.
     */
    private static final String className = CostPriceDialog.class.getName();

    public static class CostPriceData
    {
        public String label;
        public int index;
        public BigDecimal price;
        public int costType;
    }

    public interface CostPriceCallback {
        /***
         * @return 若返回true，则对话框会自行关闭
         */
        public boolean onConfirm(CostPriceData data);
    }

    private CostPriceCallback listener;

    private EditText costPriceText;
    private RadioGroup costTypeGroup;

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CostPriceData data = new CostPriceData();
            data.price = DecimalUtils.parseDecimal(costPriceText.getText().toString());
            // Any checked id other than rdo_costtype_2, including none checked (-1), yields type
            // 3; label and index stay null and 0.
            data.costType = costTypeGroup.getCheckedRadioButtonId() == R.id.rdo_costtype_2 ? 2 : 3;

            // With no listener, confirming always dismisses; otherwise the dialog closes only when
            // onConfirm returns true.
            if ( listener == null || listener.onConfirm( data ) )
                getDialog().dismiss();
        }
    };

    private RadioGroup.OnCheckedChangeListener costTypeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Runs only when the checked button changes, so the field's starting enabled state
            // comes from the layout.
            costPriceText.setEnabled( checkedId == R.id.rdo_costtype_2 );
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstances)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contextView = inflater.inflate(R.layout.fragment_sheet_ex_costprice, null);
        builder.setPositiveButton("确定", null)
                .setNegativeButton("取消", null);
        bindViews(contextView);
        builder.setView(contextView);

        AlertDialog dlg = builder.create();
        // getButton returns null until the dialog is shown, so show must come before it.
        dlg.show();
        // Setting the listener on the button itself skips the builder's automatic dismiss, which
        // lets onConfirm keep the dialog open.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener( confirmClickListener );//override click
        return dlg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated( savedInstanceState );
    }

    private void bindViews(View view) {
        costPriceText = (EditText)view.findViewById(R.id.txt_cost_price);
        costTypeGroup = (RadioGroup)view.findViewById(R.id.rdogrp_costtype);
        costTypeGroup.setOnCheckedChangeListener( this.costTypeChangeListener );
    }

    public void setListener(CostPriceCallback listener) {
        this.listener = listener;
    }

    public static CostPriceDialog find(Context context)
    {
        // Creates a new fragment instance on each call rather than looking up an existing one.
        return (CostPriceDialog) instantiate(context, className );
    }
}
