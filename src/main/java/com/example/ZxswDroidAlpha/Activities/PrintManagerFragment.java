/*
 * Lets the user pick a stored printer, preview a rendered sheet, manage layout and ticket settings
 * files, and send the sheet or a ticket to the printer. setSheet picks a SettingsStore strategy
 * from the sheet's runtime type. Preview, save, load, reset and print all go through that
 * strategy, and each does nothing or reports a message when it is null. The printers field is read
 * from AppSettings and shared by the adapter, selectedIndex, print, and the add and delete
 * handlers, which write the list back. The preview ImageView draws through a shared imageMatrix
 * that touch gestures pan and scale and clampMatrix keeps against the view edges.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Activities.printing.ExDetailStore;
import com.example.ZxswDroidAlpha.Activities.printing.ExTicketStore;
import com.example.ZxswDroidAlpha.Activities.printing.RecStore;
import com.example.ZxswDroidAlpha.Activities.printing.SettingsStore;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.Controls.PrinterItemView;
import com.example.ZxswDroidAlpha.data.SaleSheet;
import com.example.ZxswDroidAlpha.data.SheetDetail;
import com.example.ZxswDroidAlpha.data.SheetSummary;
import com.example.ZxswDroidAlpha.print.EscPosPrinter;
import com.example.ZxswDroidAlpha.print.PrinterConfig;
import com.example.ZxswDroidAlpha.print.PrinterConnection;
import com.example.ZxswDroidAlpha.session.AppSettings;

/**
 * SheetActivity calls onShown when this fragment becomes visible and handleBackPressed on back;
 * goBack casts the host to SheetActivity, so the fragment must live inside one.
 */
public class PrintManagerFragment extends Fragment implements SheetActivity.SheetShownListener,SheetActivity.SheetBackHandler {

    private static final String TAG = PrintManagerFragment.class.getName();

    ListView printerList;

    Button connectButton;

    Button printTicketButton;

    ImageView previewImage;

    /**
     * Last rendered preview; clampMatrix needs its width and height and skips clamping while it is
     * null.
     */
    Bitmap previewBitmap;

    /**
     * Index into printers of the highlighted row. It starts at 0, can become -1 after the last
     * printer is deleted, and print resets any out-of-range value to 0 before use.
     */
    int selectedIndex;

    /**
     * True only when the sheet is a SheetDetail; openSettings passes it on as isDetail.
     */
    boolean detailMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The fragment is already attached here, so the action bar gets up-navigation, but
        // previewImage is still null, so no preview is rendered yet.
        onShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.d(TAG, "createView");

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_print_manager, container,
                false);
        bindViews(view);
        // Loads the stored printers so the list adapter, already bound above, has rows when the
        // view first appears.
        refreshPrinters();
        return view;
    }

    private void bindViews(View view)
    {
        connectButton = (Button)view.findViewById(R.id.btn_connect);
        printTicketButton = (Button)view.findViewById(R.id.btn_print_ticket);
        printerList = (ListView)view.findViewById(R.id.lv_printers);
        previewImage = (ImageView)view.findViewById(R.id.img_preview);

        connectButton.setOnClickListener(connectClickListener);
        printTicketButton.setOnClickListener(printClickListener);
        printerList.setAdapter(printerAdapter);
        printerList.setOnItemClickListener(printerClickListener);
        printerList.setOnItemLongClickListener(printerLongClickListener);
        previewImage.setOnTouchListener(previewTouchListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_print, menu);
    }

    /**
     * Only messages with what 1 are handled; they carry toast text under the key msg, which
     * showMessage fills in. The Handler is bound to the thread that creates the fragment, so
     * toasts are shown there whichever thread posts.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            if (msg.what == 1) {
                Toast.makeText(getActivity(),msg.getData().getString("msg"),Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void showMessage(String msg){
        Message message = messageHandler.obtainMessage(1);
        Bundle data = new Bundle();
        data.putString("msg", msg);
        message.setData(data);
        messageHandler.sendMessage(message);
    }

    SettingsStore printStrategy;

    /**
     * Example: a SaleSheet gives RecStore with detailMode false, and a SheetDetail gives
     * ExDetailStore with detailMode true. For any other type neither field changes.
     */
    public void setSheet(Object sheet){
        if(sheet instanceof SheetSummary){
            printStrategy = new ExTicketStore();
            detailMode = false;
        }else if(sheet instanceof SaleSheet){
            printStrategy = new RecStore();
            detailMode = false;
        }else if(sheet instanceof SheetDetail){
            printStrategy = new ExDetailStore();
            detailMode = true;
        }

        if(printStrategy != null){
            printStrategy.setData(sheet);
        }
    }

    /**
     * The chosen config is appended to the stored list, the whole list is saved, and it is then
     * reloaded into printers. Nothing checks for a duplicate entry.
     */
    private void addPrinter()
    {
        AddPrinterDialogFragment dialogFragment = AddPrinterDialogFragment.findInstance(getActivity());
        dialogFragment.setPrinterSelectListener(new AddPrinterDialogFragment.PrinterSelectListener(){
            @Override
            public void onPrinterSelected(DialogFragment dialog,
                    PrinterConfig config) {
                AppSettings prefs = AppSettings.getPrefs();
                List<PrinterConfig> printers = prefs.getPrinterSettings();
                printers.add(config);
                prefs.setPrinterSettings(printers);
                refreshPrinters();
            }
        });
        dialogFragment.show(getFragmentManager(), "printerAdd");
    }

    /**
     * Renders with the strategy's current settings; without a strategy the preview keeps its old
     * bitmap.
     */
    private void showPreview()
    {
        Log.d(TAG, "showPreview");
        if(printStrategy != null){
            Bitmap preview = printStrategy.render(printStrategy.getSettings());
            setPreviewBitmap(preview);
        }
    }

    /**
     * The sheet title comes from the extras of the host activity's launch intent and is forwarded
     * with the detail flag to PrintSettingActivity, started with request code 0.
     */
    private void openSettings(){
        Bundle bn = this.getActivity().getIntent().getExtras();
        String title = bn.getString("sheetTitle");
        Intent intent =new Intent(getActivity(),PrintSettingActivity.class);
        bn = new Bundle();
        bn.putString("sheetTitle", title);
        bn.putBoolean("isDetail", detailMode);
        intent.putExtras(bn);
        startActivityForResult(intent, 0);
    }

    /**
     * ticketMode selects between the strategy's layout file and its ticket file. Any existing file
     * is deleted before writing, so the old file is already gone if the save throws. Errors show
     * only a toast and a stack trace.
     */
    private void saveConfig(final boolean ticketMode){
        if(printStrategy != null){
            File configFile = PrinterConnection.settingFile(getConfigPath(ticketMode));
            if(configFile.exists()){
                configFile.delete();
            }
            try{
                if(!ticketMode)
                    printStrategy.save(configFile);
                else
                    printStrategy.saveTicket(configFile);
                showMessage("已保存配置文件" + configFile.getName());
            }catch(Exception ex){
                ex.printStackTrace();
                showMessage("保存配置文件失败");
            }
        }
    }

    /**
     * A missing file is reported by name and nothing is loaded; otherwise the strategy reads the
     * layout or ticket settings, depending on ticketMode.
     */
    private void loadConfig(boolean ticketMode){
        if(printStrategy != null){
            File configFile = PrinterConnection.settingFile(getConfigPath(ticketMode));
            if(!configFile.exists()){
                showMessage(configFile.getName() + "不存在");
                return;
            }
            try{
                if(!ticketMode)
                    printStrategy.load(configFile);
                else
                    printStrategy.loadTicket(configFile);
                showMessage("已读取配置文件" + configFile.getName());
            }catch(Exception ex){
                ex.printStackTrace();
                showMessage("读取配置文件失败");
            }
        }
    }

    /**
     * The reset runs only after the user confirms; the cancel button has no listener, so it just
     * closes the dialog.
     */
    private void clearConfig(final boolean ticketMode){
        if(printStrategy != null){
            DialogHelper.showDualButtonAlert(getActivity(),"要恢复默认打印设置吗？","提示"
                    ,"确定",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(!ticketMode)
                        printStrategy.resetDefault();
                    else
                        printStrategy.resetTicket();
                    showMessage("已经恢复默认打印设置");
                }
            }, "取消", null);
        }
    }

    /**
     * Needs a non-null printStrategy; every caller checks this first.
     */
    private String getConfigPath(boolean ticketMode){
        return !ticketMode? printStrategy.getFileName():printStrategy.getTicketFileName();
    }


    /**
     * Order of checks: an empty or null printer list stops with an alert, then the selection is
     * clamped, then a missing strategy stops with a toast. Example: with 3 printers and
     * selectedIndex 5, the index becomes 0 and printer 0 is used.
     */
    private void print(final boolean printTicketMode){
        if(printers == null || printers.size() <= 0){
            DialogHelper.showAlert(getActivity(),"没有打印机。",null,"返回",null);
            return;
        }

        if(selectedIndex < 0 || selectedIndex >= printers.size()){
            selectedIndex = 0;
        }

        // Redraws the list so the highlight matches a selection that may have just been reset.
        printerAdapter.notifyDataSetChanged();

        final PrinterConfig printer = printers.get(selectedIndex);

        if(printStrategy == null){
            showMessage("没有找到打印内容。");
            return;
        }

        // onPreExecute shows a non-cancelable dialog on the UI thread, runPrint works off it, each
        // publishProgress string becomes the dialog text, and onResult dismisses the dialog and
        // shows errorMessage when the result is false.
        new AsyncTask<Void,String,Boolean>(){

            ProgressDialog progressDialog;

            String errorMessage;

            @Override
            protected Boolean doInBackground(Void... params) {
                return runPrint();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onResult(result);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                updateProgress(values);
            }

            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            };

            // The connection is opened from the selected printer's config and handed to the
            // strategy, which prints either the sheet or the ticket. On an exception the message
            // is kept for the error dialog and false is returned.
            protected Boolean runPrint(Void... params){
                publishProgress("正在连接打印机...");
                PrinterConnection connection = null;

                try{
                    connection = PrinterConnection.createConnection(printer);
                    connection.connect();
                    EscPosPrinter prn = new EscPosPrinter(connection.getOutputStream());
                    // Uses gb2312 when the printer config has no charset.
                    prn.setCharset(TextUtils.isEmpty(printer.charset)?"gb2312":printer.charset);
                    publishProgress("准备打印...");
                    if(!printTicketMode)
                        printStrategy.print(connection,printer);
                    else
                        printStrategy.printTicket(connection, printer);

                }catch(Exception ex){
                    ex.printStackTrace();
                    errorMessage = ex.toString();
                    return false;
                }finally{
                    // Runs after success and after failure. A failed close is only logged, so it
                    // never changes the returned result.
                    publishProgress("正在关闭...");
                    if(connection!=null){
                        try {
                            connection.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


                return true;
            }

            protected void updateProgress(String... values){
                // Only the first published string is shown.
                progressDialog.setMessage(values[0]);
            }

            protected void onResult(Boolean result){
                super.onPostExecute(result);
                progressDialog.dismiss();
                if(!result){
                    DialogHelper.showAlert(getActivity(),errorMessage,"错误","确定",null);
                }
            }
        }.execute();
    }

    /**
     * Replaced as a whole by refreshPrinters; null until the first refresh, which the adapter and
     * print both allow for.
     */
    List<PrinterConfig> printers;

    @Override
    public void onShown() {
        if( getActivity() != null){
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if(previewImage != null && previewImage.getVisibility() == View.VISIBLE){
            showPreview();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The printer list and the preview take turns being visible. The three ticket items do the
        // same work as save, load and clear with ticketMode true.
        switch (item.getItemId()) {
        case android.R.id.home:
            goBack();
            return true;
        case R.id.menu_setting:
            openSettings();
            return true;
        case R.id.menu_show_printer:
            printerList.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.INVISIBLE);
            return true;
        case R.id.menu_new_printer:
            addPrinter();
            return true;
        case R.id.menu_preview:
            printerList.setVisibility(View.INVISIBLE);
            previewImage.setVisibility(View.VISIBLE);
            showPreview();
            return true;
        case R.id.menu_save:
            saveConfig(false);
            return true;
        case R.id.menu_load:
            loadConfig(false);
            return true;
        case R.id.menu_clear:
            clearConfig(false);
            return true;
        case R.id.menu_save_ticket:
            saveConfig(true);
            return true;
        case R.id.menu_load_ticket:
            loadConfig(true);
            return true;
        case R.id.menu_clear_ticket:
            clearConfig(true);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean handleBackPressed() {
        goBack();
        return true;
    }

    private void goBack(){
        SheetActivity parentActivity = (SheetActivity)getActivity();
        parentActivity.showSheetDefault(this);
    }

    /**
     * The connect button prints in sheet mode, while printTicketButton prints in ticket mode.
     */
    private OnClickListener connectClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            print(false);
        }
    };

    private OnClickListener printClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            print(true);
        }
    };

    /**
     * Reads printers live, so notifyDataSetChanged is enough after the list changes. Positions
     * past the end give a null item, which getView shows as dashes.
     */
    private BaseAdapter printerAdapter = new BaseAdapter(){

        @Override
        public int getCount() {
            return printers == null ? 0 : printers.size();
        }

        @Override
        public Object getItem(int position) {
            return printers == null || position >= printers.size() ?null:printers.get(position);
        }

        private PrinterConfig getPrinter(int position){
            return (PrinterConfig) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PrinterItemView view;
            // A convertView is reused only when it is a PrinterItemView; otherwise a new row view
            // is built.
            if(convertView instanceof PrinterItemView){
                view = (PrinterItemView)convertView;
            }else{
                view = new PrinterItemView(parent.getContext());
            }
            PrinterConfig printer = getPrinter(position);
            if(printer!=null){
                // An empty name or device id is shown with a placeholder text.
                view.printerNameText.setText(TextUtils.isEmpty(printer.printerName)? "(未知设备)": printer.printerName);
                view.printerIdText.setText(TextUtils.isEmpty(printer.deviceIdentify) ? "(未知地址)":printer.deviceIdentify);
            }else{
                view.printerNameText.setText("-");
                view.printerIdText.setText("-");
            }
            view.setIsSelected(position == selectedIndex);
            return view;
        }

    };

    private OnItemClickListener printerClickListener = new OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Tapping only moves the highlight; the printer is used later, when print runs.
            selectedIndex = position;
            printerAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The printer is removed by identity after confirmation. A selection below it moves up with
     * its printer, and is pulled back to the last row, which is -1 when the list becomes empty.
     * print resets that to 0.
     */
    private OnItemLongClickListener printerLongClickListener = new OnItemLongClickListener(){

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The bounds check keeps get from throwing if the list changed after the rows were
            // drawn.
            if(printers != null && position < printers.size()){
                final PrinterConfig printer = printers.get(position);
                DialogHelper.showDualButtonAlert(getActivity()
                        , "要删除打印机[" + printer.printerName + "]吗？"
                        , "提示", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int index = printers.indexOf(printer);
                        if(printers.remove(printer) && index < selectedIndex){
                            selectedIndex--;
                        }
                        AppSettings config = AppSettings.getPrefs();
                        config.setPrinterSettings(printers);
                        if(selectedIndex >= printers.size()){
                            selectedIndex = printers.size() -1;
                        }
                        refreshPrinters();
                    }
                }, "取消", null);
            }

            // Returning false marks the long click as not consumed.
            return false;
        }

    };

    /**
     * imageMatrix is the live preview transform. savedMatrix is a snapshot taken when a gesture
     * starts; each move rebuilds from the snapshot, so offsets and scales are totals for the
     * gesture, not summed step by step.
     */
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    private OnTouchListener previewTouchListener = new OnTouchListener() {

        // Lowest scale allowed during a pinch; limitScale caps the highest at 4.
        float minScale = 0.25f;

        // 0: idle, 1: dragging, 2: pinch zooming
        int mode;

        PointF startPoint = new PointF();

        PointF lastMid = new PointF();

        // Finger spacing when the second pointer went down; pinch scale is measured against it.
        float oldDist = 1f;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch(event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                mode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if(mode == 1){
                    imageMatrix.set(savedMatrix);
                    // Example: touch down at (100, 200) and move to (130, 180), and the snapshot
                    // is shifted by (30, -20).
                    imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                }else if(mode == 2){
                    // Both this spacing and oldDist must exceed 10 px, so the scale ratio never
                    // comes from near-zero distances. Example: oldDist 100 and newDistance 150
                    // scale the snapshot by 1.5 about the first midpoint.
                    float newDistance = fingerSpacing(event);
                    if(newDistance > 10f){
                        imageMatrix.set(savedMatrix);
                        float scale = newDistance / oldDist;
                        imageMatrix.postScale(scale, scale, lastMid.x,lastMid.y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, and a finger still down does not resume
                // dragging until a new down event arrives.
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                // oldDist is recorded even when the fingers are too close, but the mode stays the
                // same in that case.
                oldDist = fingerSpacing(event);
                if (fingerSpacing(event) > 10f) {
                    savedMatrix.set(imageMatrix);
                    midPoint(lastMid, event);
                    mode = 2;
                }
                break;
            }

            // Limits and edge clamping run after every event, before the matrix is applied;
            // returning true keeps the rest of the gesture coming to this listener.
            limitScale();

            previewImage.setImageMatrix(imageMatrix);
            return true;
        }

        // Only MSCALE_X is checked, since pinching scales both axes equally. Below minScale the
        // matrix becomes a plain scale with no offset, which centerPreview then re-pins. Above 4
        // it falls back to the gesture-start snapshot. Example: a snapshot at scale 2 pinched by
        // 2.5 would reach 5, so it reverts to 2. Edge clamping runs in every mode.
        private void limitScale(){
            float []values = new float[9];
            imageMatrix.getValues(values);
            if(mode == 2){
                if (values[Matrix.MSCALE_X] < minScale){
                    imageMatrix.setScale(minScale, minScale);
                }
                if (values[Matrix.MSCALE_X] > 4f){
                    imageMatrix.set(savedMatrix);
                }
            }
            centerPreview();
        };
    };

    /**
     * Replaces the list reference with the stored one; the adapter reads the field, so a notify is
     * enough to redraw.
     */
    private void refreshPrinters(){
        printers = AppSettings.getPrefs().getPrinterSettings();
        printerAdapter.notifyDataSetChanged();
    }

    private void centerPreview()
    {
        clampMatrix(true,true);
    }

    /**
     * Computes one shift that keeps the mapped bitmap against the view edges, then applies it.
     * Example: view 800 tall, image spanning -100..700 gives a shift of 100, so its bottom meets
     * the view's bottom. An image smaller than the view is pinned to the top or left.
     * With no previewBitmap yet there is nothing to clamp.
     */
    protected void clampMatrix(boolean horizontal, boolean vertical)
    {
        if (previewBitmap == null) return;
        float minY = 0, minX = 0;
        Matrix matrix = new Matrix();
        matrix.set(imageMatrix);
        // Bounds of the bitmap after applying the current matrix.
        RectF rect= new RectF(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
        matrix.mapRect(rect);
        float height = rect.height();
        float width = rect.width();

        if (vertical)
        {
            // Image is shorter than the view: align it to the top.
            int screenHeight = previewImage.getHeight();
            if (height < screenHeight)
            {
                minY = -rect.top;
            }
            // Image top is below the top edge. Shift up
            else if (rect.top > 0)
            {
                minY = -rect.top;
            }
            // Image bottom is above the bottom edge. Shift down
            else if (rect.bottom < screenHeight)
            {
                minY = screenHeight - rect.bottom;
            }
        }

        if (horizontal)
        {
            // Image is narrower than the view: align it to the left.
            int screenWidth = previewImage.getWidth();
            if (width < screenWidth)
            {
                minX = -(rect.left);
            }
            // Image left edge is right of the left edge. Shift left
            else if (rect.left > 0)
            {
                minX = -rect.left;
            }
            // Image right edge is left of the right edge. Shift right
            else if (rect.right < screenWidth)
            {
                minX = screenWidth - rect.right;
            }
        }

        // One translation applies both shifts; it is zero on an axis whose edges need no
        // correction.
        imageMatrix.postTranslate(minX, minY);
    }

    @SuppressWarnings("deprecation")
    private float fingerSpacing(MotionEvent event) {
        // Uses pointers 0 and 1, so it is only called while two fingers are down. Example: (0, 0)
        // and (30, 40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Writes into the given point instead of allocating. Example: (0, 0) and (30, 40) give (15,
     * 20).
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void setPreviewBitmap(Bitmap bitmap){
        // Stored first because clampMatrix reads previewBitmap for its size. The current pan and
        // zoom are kept and only clamped to the new bitmap before the matrix is applied.
        previewBitmap = bitmap;
        previewImage.setImageBitmap(bitmap);
        centerPreview();
        previewImage.setImageMatrix(imageMatrix);
    }
}
