/*
 * Shows a dialog that configures either a network printer (IP, port, name) or a Bluetooth printer
 * chosen from the paired devices, checks the input and passes the resulting PrinterConfig to a
 * PrinterSelectListener. onCreateDialog inflates and wires the views, then replaces the positive
 * and neutral button handlers after show(), so those clicks run custom code instead of closing the
 * dialog. The confirm and test handlers each build a fresh config from the current view state
 * through buildPrinterConfig. The test handler opens and closes a connection on an AsyncTask and
 * reports each status through a Handler to the message label. The Bluetooth spinner stays empty
 * until the refresh button fills btDevices, which backs deviceAdapter.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.print.BluetoothHelper;
import com.example.ZxswDroidAlpha.print.PrinterConfig;
import com.example.ZxswDroidAlpha.print.PrinterConnection;

import java.io.IOException;
import java.util.Set;

public class AddPrinterDialogFragment extends DialogFragment {
    private static final String TAG = AddPrinterDialogFragment.class.getName();

    EditText ipField;
    EditText portField;
    EditText wifiNameField;
    Spinner btSpinner;
    Button btRefreshButton;
    TextView msgLabel;
    RadioGroup printerTypeGroup;
    View wifiPanel;
    View btPanel;

    /**
     * When this is null, confirm skips all checks and only dismisses the dialog.
     */
    private PrinterSelectListener printerSelectListener;
    /**
     * Null until the first refresh; deviceAdapter treats null as an empty list.
     */
    private BluetoothDevice[] btDevices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = inflater.inflate(R.layout.fragment_add_printer, null);

        // The null listeners here only create the buttons. The positive and neutral handlers are
        // replaced after show(), and the negative button keeps the default behaviour of closing
        // the dialog.
        builder.setPositiveButton("\u786e\u5b9a", null);
        builder.setNeutralButton("\u6d4b\u8bd5", null);
        builder.setNegativeButton("\u53d6\u6d88", null);

        bindViews(view);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // show() must come before getButton, because AlertDialog.getButton returns null until the
        // dialog has been created.
        dialog.show();
        // Back press and outside touch do not close the dialog. The fragment's own flag is set, as
        // it is applied onto the dialog once the fragment is attached.
        setCancelable(false);
        // Positive
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(confirmListener);
        // Neutral
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(testListener);
        return dialog;
    }

    private void bindViews(View view) {
        printerTypeGroup = (RadioGroup) view
                .findViewById(R.id.rdogrp_printer_type);
        ipField = (EditText) view.findViewById(R.id.txt_ip);
        portField = (EditText) view.findViewById(R.id.txt_port);
        wifiNameField = (EditText) view.findViewById(R.id.txt_name_wifi);
        btSpinner = (Spinner) view.findViewById(R.id.cmb_bt);
        btRefreshButton = (Button) view.findViewById(R.id.btn_bt_refresh);
        msgLabel = (TextView) view.findViewById(R.id.lbl_msg);
        wifiPanel = view.findViewById(R.id.pnl_wifi);
        btPanel = view.findViewById(R.id.pnl_bt);

        // Bind events
        printerTypeGroup.setOnCheckedChangeListener(printerTypeListener);

        // The adapter is bound while btDevices is still null, so the spinner reports zero items
        // until refresh is pressed.
        btSpinner.setAdapter(deviceAdapter);

        btRefreshButton.setOnClickListener(refreshListener);

        // 初始化
        onPrinterTypeChanged(printerTypeGroup.getCheckedRadioButtonId());
    }

    /**
     * 选择打印机类型事件
     */
    private RadioGroup.OnCheckedChangeListener printerTypeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onPrinterTypeChanged(checkedId);
        }

    };

    private View.OnClickListener refreshListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadBluetoothDevices();
        }

    };

    /**
     * 显示测试连接过程中的提示消息
     */
    Handler handler = new Handler() {

        public void dispatchMessage(android.os.Message msg) {
            // The Handler is created when the fragment is constructed, so messages run on that
            // thread's looper rather than on the AsyncTask worker. Only what == 1 messages
            // carrying a "msg" string update the label.
            super.dispatchMessage(msg);

            if (msg.what == 1) {
                String message = msg.getData().getString("msg");
                msgLabel.setText(message);
            }
        }
    };

    /**
     * 设置打印机确认事件
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no listener set, the checks are skipped and dismiss() still runs.
            if (printerSelectListener != null) {
                PrinterConfig config = buildPrinterConfig();
                if (TextUtils.isEmpty(config.deviceIdentify)) {
                    Toast.makeText(getActivity(), "无法获取打印机地址",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (config.printerType == PrinterConfig.PRINTER_WIFI
                        && !config.deviceIdentify
                        .matches("^\\d{1,3}(\\.\\d{1,3}){3}:\\d{1,5}$")) {
                    Toast.makeText(getActivity(), "IP地址格式错误",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                printerSelectListener.onPrinterSelected(
                        AddPrinterDialogFragment.this, config);
            }

            // Runs when the checks pass or no listener is set; any failed check returns earlier
            // and keeps the dialog open.
            dismiss();
        }

    };

    private View.OnClickListener testListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Unlike confirm, only an empty address is rejected here. Any later failure is shown
            // on the label as the exception text.
            final PrinterConfig config = buildPrinterConfig();
            if (TextUtils.isEmpty(config.deviceIdentify)) {
                Toast.makeText(getActivity(), "无法获取打印机地址",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            AsyncTask<Void, String, Void> task = new AsyncTask<Void, String, Void>() {
                // Kept as a field so the finally block can close it; it stays null if
                // createConnection throws.
                PrinterConnection connection = null;

                @Override
                protected Void doInBackground(Void... params) {
                    // Each status replaces the label text in order; on an exception the label ends
                    // with e.toString(). The connection is closed whether or not connect
                    // succeeded, and a close error is only printed.
                    try {
                        publishStatus("正在寻找打印机...");
                        connection = PrinterConnection.createConnection(config);
                        publishStatus("正在连接...");
                        connection.connect();
                        publishStatus("连接成功！");
                    } catch (Exception e) {
                        e.printStackTrace();
                        publishStatus(e.toString());
                    } finally {
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    publishStatus(values);
                }

                // Posts through the Handler from the worker thread, not through publishProgress.
                // Only the first value is sent.
                protected void publishStatus(String... values) {
                    android.os.Message msg = handler.obtainMessage();
                    msg.what = 1;
                    Bundle data = new Bundle();
                    data.putString("msg", values[0]);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            };
            // Each click starts a new task, and the dialog stays open while it runs.
            task.execute();
        }
    };

    /**
     * Called only from confirm, and only after both address checks pass.
     */
    public interface PrinterSelectListener {
        public void onPrinterSelected(DialogFragment dialogFragment,
                                      PrinterConfig config);
    }

    public void setPrinterSelectListener(PrinterSelectListener l) {
        this.printerSelectListener = l;
    }

    /**
     * Any id other than rdo_bt, including -1 when nothing is checked, shows the network panel.
     */
    private void onPrinterTypeChanged(int checkedId) {
        switch (checkedId) {
            case R.id.rdo_bt:
                wifiPanel.setVisibility(View.GONE);
                btPanel.setVisibility(View.VISIBLE);
                break;
            default:
                wifiPanel.setVisibility(View.VISIBLE);
                btPanel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 1 为网络打印机，2 为蓝牙打印机
     */
    private int getPrinterType() {
        // Uses the same default as onPrinterTypeChanged, so the visible panel and the built config
        // always agree.
        int typeId;
        switch (printerTypeGroup.getCheckedRadioButtonId()) {
            case R.id.rdo_bt:
                typeId = PrinterConfig.PRINTER_BLUETOOTH;
                break;
            default:
                typeId = PrinterConfig.PRINTER_WIFI;
                break;
        }
        return typeId;
    }

    /**
     * 创建打印机配置对象
     */
    private PrinterConfig buildPrinterConfig() {
        PrinterConfig config = new PrinterConfig();
        switch (getPrinterType()) {
            case PrinterConfig.PRINTER_WIFI:
                config.printerName = wifiNameField.getText().toString().trim();
                String ipAddress = ipField.getText().toString().trim();
                String port = portField.getText().toString().trim();
                if (!(TextUtils.isEmpty(ipAddress) || TextUtils.isEmpty(port))) {
                    config.deviceIdentify = ipAddress + ":" + port;
                }
                config.printerType = PrinterConfig.PRINTER_WIFI;
                if (TextUtils.isEmpty(config.printerName)) {
                    config.printerName = "打印机";
                }
                break;
            case PrinterConfig.PRINTER_BLUETOOTH:
                config.printerType = PrinterConfig.PRINTER_BLUETOOTH;
                BluetoothDevice device = (BluetoothDevice) btSpinner.getSelectedItem();
                if (device != null) {
                    config.deviceIdentify = device.getAddress();
                    config.printerName = device.getName();
                }
                break;
            default:
                break;
        }
        return config;
    }

    private void loadBluetoothDevices() {
        // A null set from BluetoothHelper clears the list. Otherwise the set is copied into an
        // exact-size array in its iteration order, and spinner positions index that array.
        Set<BluetoothDevice> devices = BluetoothHelper.getPairedDevices();
        if (devices == null) {
            btDevices = null;
        } else {
            btDevices = new BluetoothDevice[devices.size()];
            devices.toArray(btDevices);
        }
        // Makes the spinner query the count and views again, so the new array, or its absence,
        // shows up.
        deviceAdapter.notifyDataSetChanged();
    }

    private BaseAdapter deviceAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return btDevices == null ? 0 : btDevices.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position past the end, which getView shows as the placeholder
            // text.
            return btDevices == null || position >= btDevices.length ? null
                    : btDevices[position];
        }

        private BluetoothDevice deviceAt(int position) {
            return (BluetoothDevice) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // Reuses the recycled view only when it is a TextView and creates a new one otherwise.
            if (convertView instanceof TextView) {
                view = (TextView) convertView;
            } else {
                view = new TextView(parent.getContext());
            }
            // setPadding takes raw pixels, so the spacing does not scale with screen density.
            view.setPadding(0, 10, 0, 10);
            BluetoothDevice device = deviceAt(position);
            if (device != null) {
                view.setText(device.getName());
            } else {
                view.setText("无设备");
            }
            return view;
        }

    };

    /**
     * Creates the fragment through Fragment.instantiate with no arguments; a listener must be set
     * afterwards with setPrinterSelectListener.
     */
    public static AddPrinterDialogFragment findInstance(Context context) {
        return (AddPrinterDialogFragment) Fragment.instantiate(
                context, AddPrinterDialogFragment.class.getName());
    }

}
