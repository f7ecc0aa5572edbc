/*
 * Edits one line item of a sheet: the goods code, sale price, discount, remark, and a grid of
 * quantities with one row per color and one editable cell per size. The fragment arguments give
 * the sheet and item ids. When both are present the item is loaded from the server; otherwise the
 * cursor goes to the goods box so a goods can be looked up. Each server reply is parsed into
 * sheetItem and then pushed to the fields and the grid adapter. The shared ignoreChanges flag
 * stops the watchers from treating these writes as user edits, and the modified flag decides
 * whether leaving asks for confirmation first. Submitting hands sheetItem to the save callback and
 * closes the page when the callback agrees.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.Controls.Base.HorizontalScrollViewEx;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.Controls.LviSheetItems2;
import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.util.AmountParser;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.data.Goods;
import com.example.ZxswDroidAlpha.data.GoodsImageUrls;
import com.example.ZxswDroidAlpha.data.JsonReader;
import com.example.ZxswDroidAlpha.session.SalesSettings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SheetActivity calls onShown when this page is shown and handleBackPressed when back is pressed.
 * closeSheet casts the host to SheetActivity, so the fragment must be hosted by one.
 */
public class SheetItemFragment extends Fragment implements SheetActivity.SheetShownListener, SheetActivity.SheetBackHandler {
    private static final String TAG = SheetItemFragment.class.getName();

    /**
     * The item being edited. It stays null until a server reply containing "sheetItem" is parsed,
     * which is why every watcher and recalc method checks it for null first.
     */
    private Goods sheetItem;
    /**
     * Read only by submit. When it is null, submit closes the page without saving anywhere.
     */
    private SheetItemDialogFragment.SaveCallback listener;

    private EditText goodsIdInput, discountInput, remarkInput;
    EditText priceInput;
    private TextView goodsNameView, amountView;
    private Button priceButton;
    /**
     * ignoreChanges is true while code writes into fields, so the watchers skip those writes.
     * modified is set by the recalc methods, cleared by loadSheetItem, and read by closeSheet.
     */
    private boolean ignoreChanges, modified;
    private ListView itemList;
    /**
     * Header of the quantity grid. It uses the same row view class as the data rows so that its
     * columns line up with theirs.
     */
    private LviSheetItems2 headerRow;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // onShown itself does nothing when no activity is attached.
        onShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                    ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_sheet_ex_item2, container,false);
        initViews(v);

        // A missing sheetID or an id of 0 or less means a new line, so the goods code box is
        // focused. Otherwise the existing line is loaded with closeOnFail true, which returns to
        // the sheet if the load fails.
        String sheetId = getSheetId();
        int id = getSheetItemId();
        if (TextUtils.isEmpty(sheetId) || id <= 0)
            focusGoodsId();
        else
            querySheetItem(sheetId, id, true);
        return v;
    }

    /**
     * 设置保存的事件
     *
     * @param listener
     */
    public void setListener(SheetItemDialogFragment.SaveCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onShown() {
        if (getActivity() != null) {
            ActionBar bar = getActivity().getActionBar();
            bar.setDisplayShowHomeEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back and asks before dropping changes; menu_ok submits the line.
        // Returning true marks the item as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                closeSheet(true);
                break;
            case R.id.menu_ok:
                submit();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_ec_sheet_item2, menu);
    }

    @Override
    public boolean handleBackPressed() {
        closeSheet(true);
        return true;
    }

    /**
     * The keyboard is hidden first. When askModify is true and there are edits, a confirm dialog
     * appears: its positive button returns to the sheet, and cancel has a null listener, so the
     * page stays. A failed load or an accepted save passes false and returns at once.
     */
    private void closeSheet(boolean askModify) {
        FormatUtil.hideKeyboard(getActivity());
        if (askModify && modified) {
            DialogHelper.showDualButtonAlert(getActivity(), "单据内容已修改，是否放弃修改并返回？", "提示", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((SheetActivity) getActivity()).showSheet(SheetItemFragment.this, true);
                }
            }, "取消", null);
        } else {
            ((SheetActivity) getActivity()).showSheet(this, true);
        }
    }

    /**
     * Looks up the views, then wires the listeners. The adapter is attached last, after headerRow
     * is set, because notifying the adapter touches headerRow.
     */
    private void initViews(View v) {
        goodsIdInput = (EditText) v.findViewById(R.id.txt_goodsid);
        goodsNameView = (TextView) v.findViewById(R.id.lbl_goodsname);
        priceButton = (Button) v.findViewById(R.id.btn_price1);
        priceInput = (EditText) v.findViewById(R.id.txt_price);
        discountInput = (EditText) v.findViewById(R.id.txt_discount);
        amountView = (TextView) v.findViewById(R.id.lbl_amo);
        remarkInput = (EditText) v.findViewById(R.id.txt_remark);

        headerRow = (LviSheetItems2) v.findViewById(R.id.lv_header);
        itemList = (ListView)v.findViewById(R.id.lv_items);

        // The goods box opens the finder both on the search key and when it loses focus.
        goodsIdInput.setOnEditorActionListener(editorActionListener);
        goodsIdInput.setOnFocusChangeListener(goodsIdFocusListener);

        priceInput.addTextChangedListener(priceWatcher);
        discountInput.addTextChangedListener(discountWatcher);
        remarkInput.addTextChangedListener(remarkWatcher);

        // The price button resets the sale price to the item's list price.
        priceButton.setOnClickListener(recalcClickListener);

        itemList.setAdapter(adapter);
    }

    /**
     * Adapter for the quantity grid. It shows one row per color name, or a single row labelled "无"
     * when the goods has no color/size, and one column per size, or a single "均码" column. Each row
     * view has a fixed part with labels, an inner part with the size cells, and a horizontal
     * scroll view. It shows nothing until sheetItem is loaded and prop-coded.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        // Attached to each size cell so the cell's watcher knows where to store an edit: text is
        // the color name and itemId is the size code.
        class ItemTag {
            public String text;
            public int itemId;
            public int rowIndex;
            public int columnIndex;
        }
        // Widths of the fixed columns, computed by measureColumns. It stays null until the first
        // notify, and applyColumnWidths skips it while null.
        private int[] columnWidths;
        // Every row view that getView has created, kept so that a scroll can be copied to all of
        // them. It is emptied on invalidate.
        private ArrayList<LviSheetItems2> rows = new ArrayList<LviSheetItems2>();

        @Override
        public int getCount() {
            // For example, colors {红, 蓝} give 2 rows. A prop-coded item without color/size gives 1
            // row.
            if (sheetItem == null || !sheetItem.isPropCoded()) return 0;

            int count = 0;
            if (!sheetItem.hasColorSize)
                count = 1;
            else
                count = sheetItem.getColorNames().length;
            return count;
        }

        @Override
        public Object getItem(int i) {
            return getItemText(i);
        }

        // 颜色
        private String getItemText(int rowIndex) {
            if (sheetItem == null || !sheetItem.isPropCoded()) return null;

            return !sheetItem.hasColorSize
                    ? "无"
                    : sheetItem.getColorNames()[rowIndex];
        }

        // 行的总金额
        private BigDecimal getItemAmount(String color) {
            if (sheetItem == null || !sheetItem.isPropCoded()) return null;

            return !sheetItem.hasColorSize
                    ? sheetItem.balanceQty
                    : sheetItem.getAmountByKey(color);
        }

        private int getColumnCount() {
            if (sheetItem == null || !sheetItem.isPropCoded()) return 0;
            return !sheetItem.hasColorSize ? 1 : sheetItem.sizes.length;
        }

        // Size code used as the cell's key. It is 0 when there is no color/size, so the single
        // cell's tag carries itemId 0.
        private int getColumnItemId(int index) {
            if (sheetItem == null || !sheetItem.isPropCoded() || !sheetItem.hasColorSize) return 0;
            return sheetItem.sizes[index].sizeCode;
        }

        private String getColumnName(int columnIndex) {
            if (sheetItem == null || !sheetItem.isPropCoded()) return null;
            return !sheetItem.hasColorSize
                    ? "均码"
                    : sheetItem.getSizes()[columnIndex].sizeName;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            measureColumns();
            refreshHeader();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();

            rows.clear();
            measureColumns();
            refreshHeader();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final LviSheetItems2 items;
            if (view instanceof LviSheetItems2)
                items = (LviSheetItems2) view;
            else {
                items = new LviSheetItems2(viewGroup.getContext());

                bindScrollListener(items);
            }

            fillCells(items, false);
            bindCellTags(items, i);
            applyColumnWidths(items);
            bindImage(items, i);
            // The cell texts written here are not user edits, so the cell watchers ignore them.
            boolean ignored = ignoreChanges;
            // The old value is restored rather than set to false, so a suppression that was
            // already active (as in SheetRequestTask.showResult) stays in force after this row.
            ignoreChanges = true;
            bindRow(items, i, true);
            ignoreChanges = ignored;

            return items;
        }

        private void bindScrollListener(final LviSheetItems2 items) {
            rows.add(items);
            // Only scrolls reported with byUser false are copied, to the header and to every other
            // remembered row at the same offset.
            items.scrollableView.setOnScrollChangedListener(new HorizontalScrollViewEx.OnScrollChangedListener() {
                @Override
                public void onScrolled(int x, int y, int oldx, int oldy, boolean byUser) {
                    if (!byUser) {
                        headerRow.scrollableView.scrollProgrammatically(x, y);
                        for (LviSheetItems2 row : rows) {
                            if (row != items)
                                row.scrollableView.scrollProgrammatically(x, y);
                        }
                    }
                }
            });
        }

        // Adds or removes trailing cells until the inner layout holds exactly getColumnCount
        // cells. For example, 5 sizes with 3 cells present adds two, and with 7 present removes
        // the last two. The header gets plain centered labels; data rows get single-line decimal
        // EditTexts, each 80 dp wide.
        private void fillCells(final LviSheetItems2 items, boolean asHeader) {
            Context context = items.getContext();
            int cellWidth = FormatUtil.dpToPx(context, 80);
            int cellCount = getColumnCount();
            while (cellCount != items.innerLayout.getChildCount()) {
                if (items.innerLayout.getChildCount() > cellCount) {
                    items.innerLayout.removeViewAt(items.innerLayout.getChildCount() - 1);
                    continue;
                }

                // add cell
                if (asHeader) {
                    TextView cell = new TextView(context);
                    cell.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    cell.setWidth(cellWidth);
                    cell.setSingleLine(true);
                    items.innerLayout.addView(cell);
                } else {
                    final EditText cell = new EditText(context);
                    cell.setWidth(cellWidth);
                    cell.setSingleLine(true);
                    cell.setSelectAllOnFocus(true);
                    cell.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    items.innerLayout.addView(cell);
                    // One watcher is added per cell when the cell is created. Recycled cells keep
                    // it and only receive new tags.
                    cell.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable s) {
                            // Cells not yet tagged, and text written by code while ignoreChanges
                            // is set, are skipped.
                            if (!(cell.getTag() instanceof ItemTag)) return;
                            if (ignoreChanges) return;

                            ItemTag tag = (ItemTag) cell.getTag();
                            // The typed value is stored for this color and size, the balance
                            // quantity is summed again, and the amount is recomputed. lv_items
                            // matches no lockField check, so refreshFields rewrites the price,
                            // discount and remark boxes too.
                            BigDecimal amount = AmountParser.parse(s.toString());
                            sheetItem.setAmount(tag.text, tag.itemId, amount);
                            sheetItem.sumBalance();
                            recalcAmount();
                            refreshFields(R.id.lv_items);
                        }
                    });
                }
            }
        }

        // Reuses the cell's existing ItemTag when there is one, so a recycled cell is pointed at
        // its new row and column in place.
        private void bindCellTags(LviSheetItems2 items, int i) {
            String text = getItemText(i);
            int count = getColumnCount();
            for(int j = 0; j < count; j++) {
                TextView cell = (TextView)items.innerLayout.getChildAt(j);
                ItemTag tag = cell.getTag() instanceof ItemTag
                    ? (ItemTag)cell.getTag()
                    : new ItemTag();
                tag.rowIndex = i;
                tag.text = text;
                tag.columnIndex = j;
                tag.itemId = getColumnItemId(j);
                cell.setTag(tag);
            }
        }

        // Applies the measured widths to the fixed part only. Children that are not TextViews keep
        // their own width.
        private void applyColumnWidths(LviSheetItems2 items) {
            if (columnWidths != null)
                for(int i = 0; i < columnWidths.length; i++) {
                    View cell = items.fixedLayout.getChildAt(i);
                    if (cell instanceof TextView)
                        ((TextView)cell).setWidth(columnWidths[i]);
                }
        }

        // Hidden entirely when the image setting is off. Otherwise the image view is tagged with
        // the row's color, so a late load for a recycled row is dropped. For example, a row reused
        // from 红 to 蓝 ignores the 红 bitmap because the tag now reads 蓝. A null color never shows a
        // bitmap.
        private void bindImage(final LviSheetItems2 items, int i) {
            SalesSettings settings = SalesSettings.getPrefs();
            if (!settings.isGoodsShowImageEc())
                items.goodsImage.setVisibility(View.GONE);
            else {
                items.goodsImage.setVisibility(View.VISIBLE);

                final String text = getItemText(i);
                String url = GoodsImageUrls.buildImageUrl(sheetItem.goodsId, text);
                items.goodsImage.setTag(text);
                items.goodsImage.setImageDrawable(null);
                ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        if(text != null && text.equals(items.goodsImage.getTag())) {
                            items.goodsImage.setImageBitmap(bitmap);
                        }
                    }
                });

                // 点击查看商品大图
                items.goodsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("goodsID", sheetItem.goodsId);

                        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }
                });

            }
        }

        // With innerColumn false, only the fixed labels are filled. measureColumns uses this to
        // measure text without touching the size cells.
        private void bindRow(final LviSheetItems2 items, int i, boolean innerColumn) {
            String text = getItemText(i);
            items.colorLabel.setText(text);
            items.storeQuaLabel.setText(FormatUtil.formatNumber(getItemAmount(text)));
            items.storeQuaLabel.setBackgroundColor(0xffffffc0);

            if (innerColumn) bindValues(items, text);
        }

        private void bindValues(LviSheetItems2 items, String text) {
            if (sheetItem == null || !sheetItem.isPropCoded()) return;

            // Without color/size, the single cell shows balanceQty. Otherwise each cell shows its
            // color/size quantity, and a null or zero quantity shows as an empty box.
            if (!sheetItem.hasColorSize)
                ((TextView) items.innerLayout.getChildAt(0)).setText(FormatUtil.formatNumber(sheetItem.balanceQty));
            else {
                int count = getColumnCount();
                for(int i = 0; i < count; i++) {
                    TextView cell = (TextView)items.innerLayout.getChildAt(i);
                    BigDecimal amount = sheetItem.getAmount(text, getColumnItemId(i));
                    cell.setText(amount == null || amount.compareTo(BigDecimal.ZERO) == 0
                            ? ""
                            : FormatUtil.formatNumber(amount));
                }
            }
        }

        // Each fixed column's width is the widest text among the header label and every row's
        // label. For example, a header measuring 30 px with rows at 18 and 40 px gives 40. A
        // throwaway row is bound once per data row only so its label text can be measured with its
        // paint.
        private void measureColumns() {
            LviSheetItems2 testRow = new LviSheetItems2(itemList.getContext());
            int[] newWidths = new int[testRow.fixedLayout.getChildCount()];

            // 标题的宽度
            for(int j = 0; j < newWidths.length; j++) {
                View cell = headerRow.fixedLayout.getChildAt(j);
                if (cell instanceof TextView) {
                    TextView label = (TextView)cell;
                    newWidths[j] = (int)Math.ceil(label.getPaint().measureText(label.getText().toString()));
                }
            }

            // 内容的总数量的宽度
            int rowCount = getCount();
            for(int i = 0; i < rowCount; i++) {
                bindRow(testRow, i, false); // 绑定每一列的值，计算每个行总数是否大于标题的宽度
                for(int j = 0; j < newWidths.length; j++) {
                    View cell = testRow.fixedLayout.getChildAt(j);
                    if (cell instanceof TextView) {
                        TextView label = (TextView)cell;
                        int w = (int)Math.ceil(label.getPaint().measureText(label.getText().toString()));
                        // 每一行的宽度
                        newWidths[j] = Math.max(newWidths[j], w);
                    }

                }
            }

            // 最后，使用较宽的新宽度
            columnWidths = newWidths;
        }

        // Rebuilds the header cells from the current columns and copies in the fixed widths. When
        // images are on, the image slot is INVISIBLE rather than GONE, so it still takes space and
        // lines up with the row images.
        private void refreshHeader() {
            fillCells(headerRow, true);
            applyColumnWidths(headerRow);

            for(int i = 0; i < getColumnCount(); i++) {
                TextView cell = (TextView)headerRow.innerLayout.getChildAt(i);
                cell.setText(getColumnName(i));
            }

            headerRow.goodsImage.setVisibility(
                    SalesSettings.getPrefs().isGoodsShowImageEc() ? View.INVISIBLE : View.GONE);
            // Replaced on each refresh. Scrolls reported with byUser false are copied to every
            // remembered row.
            headerRow.scrollableView.setOnScrollChangedListener(new HorizontalScrollViewEx.OnScrollChangedListener() {
                @Override
                public void onScrolled(int x, int y, int oldx, int oldy, boolean byUser) {
                    if (!byUser) {
                        for (LviSheetItems2 item: rows) {
                            item.scrollableView.scrollProgrammatically(x, y);
                        }
                    }
                }
            });
        }
    };

    /**
     * Acts when the goods box loses focus while the page is visible. If the code matches the
     * loaded goods (ignoring case), it restores the loaded spelling. A different non-empty code
     * opens the finder, and an empty box does nothing.
     */
    private View.OnFocusChangeListener goodsIdFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && isVisible()) {
                String goodsId = goodsIdInput.getText().toString().trim();
                if (sheetItem != null && sheetItem.goodsId.equalsIgnoreCase(goodsId)) {
                    if (sheetItem != null)
                        goodsIdInput.setText(sheetItem.goodsId);
                } else if (!TextUtils.isEmpty(goodsId))
                    showGoodsFinder(goodsId);
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns false even after opening the finder, so the editor's default handling of the
            // action still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keyword = goodsIdInput.getText().toString().trim();
                showGoodsFinder(keyword);
            }
            return false;
        }
    };

    /**
     * A sale price typed by the user recomputes the discount and the amount. txt_price is locked
     * so the box being typed in is not rewritten under the cursor.
     */
    private TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (sheetItem == null || ignoreChanges) return;

            Log.d(TAG, "txtprice - text changed");
            BigDecimal price = AmountParser.parse(s.toString());
            sheetItem.salePrice = price;
            recalcDiscount();

            refreshFields(R.id.txt_price);
        }
    };

    /**
     * A typed discount sets the sale price, and the discount is then derived back from the rounded
     * price. For example, list price 99 with discount 0.85 gives a sale price of 84.15, and 84.15
     * / 99 rounds back to 0.85.
     */
    private TextWatcher discountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (sheetItem == null || ignoreChanges) return;

            BigDecimal discount = AmountParser.parse(s.toString());
            sheetItem.discount = discount;
            recalcFromDiscount();

            refreshFields(R.id.txt_discount);
        }
    };

    /**
     * Not gated on ignoreChanges. refreshFields writes back sheetItem.remark itself, so storing it
     * again leaves the same value. The remark does not set modified.
     */
    private TextWatcher remarkWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (sheetItem == null) return;

            sheetItem.remark = s.toString();
        }
    };

    private View.OnClickListener recalcClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sheetItem == null) return;

            sheetItem.salePrice = sheetItem.price;
            recalcDiscount();
            refreshAll();
        }
    };

    private void refreshAll() {
        refreshFields(0);
    }

    /**
     * lockField names the box the user is editing, which is left as typed; 0 rewrites every box.
     * In the non-null branch ignoreChanges is cleared at the end, and clearFields clears it itself
     * in the null branch.
     */
    private void refreshFields(int lockField) {
        ignoreChanges = true;
        if (sheetItem == null)
            clearFields();
        else {
            goodsIdInput.setText(sheetItem.goodsId);
            goodsNameView.setText(sheetItem.goodsName);

            if (lockField != R.id.txt_price)
                priceInput.setText(FormatUtil.formatPrice(sheetItem.salePrice));
            if (lockField != R.id.txt_discount)
                discountInput.setText(FormatUtil.formatDiscount(sheetItem.discount));

            amountView.setText(FormatUtil.formatAmount(sheetItem.balanceAmount));
            if (lockField != R.id.txt_remark)
                remarkInput.setText(sheetItem.remark);
            ignoreChanges = false;
        }
    }

    /**
     * Also notifies the adapter, which empties the grid because getCount returns 0 without an
     * item.
     */
    private void clearFields() {
        ignoreChanges = true;
        goodsIdInput.setText("");
        goodsNameView.setText("");
        priceInput.setText("");
        discountInput.setText("");
        amountView.setText("");
        remarkInput.setText("");
        adapter.notifyDataSetChanged();

        ignoreChanges = false;
    }

    /**
     * A reply without "sheetItem" leaves the current item as it is. A parsed item replaces it and
     * counts as unmodified.
     */
    private void loadSheetItem(JSONObject data) throws JSONException {
        JSONObject sheetItemJson = data.optJSONObject("sheetItem");
        if (sheetItemJson != null) {
            sheetItem = Goods.parseGoods(sheetItemJson);
            modified = false;
        }
    }

    private void showGoodsFinder(String goodsId) {
        // The finder searches and picks automatically for the given keyword. A pick with no item
        // or an unsaved item (itemId 0 or less) creates a new line. Otherwise the goods is sent as
        // an update to the existing line.
        GoodsFindFragment dlg = GoodsFindFragment.getInstance(getActivity());
        dlg.type = "EC";
        dlg.setKeyword(goodsId);
        dlg.setAutoSearch(true);
        dlg.setAutoSelect(true);
        dlg.setListener(new FindFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(FindFragment.FindItem item) {
                // 表明是新的一行中添加新商品
                if (sheetItem == null || sheetItem.itemId <= 0) {
                    createSheetItem(getSheetId(), item.code);

                    // 表示是从这一行中添加多个尺码
                } else
                    loadGoodsItem(item.code);
            }
        });
        dlg.show(getFragmentManager(), "find");
    }

    private void focusGoodsId() {
        // Posted with a 300 ms delay instead of run at once, so it runs after onCreateView has
        // returned the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goodsIdInput.requestFocus();
                FormatUtil.showKeyboard(getActivity(), goodsIdInput);
            }
        }, 300);
    }

    /**
     * Missing arguments give null and 0, which onCreateView treats as a new line.
     */
    private String getSheetId() { return getArguments() == null ? null : getArguments().getString("sheetID"); }
    private int getSheetItemId() { return getArguments() == null ? 0 : getArguments().getInt("id"); }

    /**
     * Prop-coded items use sale price times balance quantity, rounded half up to 2 places; for
     * example, 12.50 × 3 gives 37.50. Other items take the sale price as the amount.
     */
    private void recalcAmount() {
        if (sheetItem != null) {
            if (sheetItem.isPropCoded())
                sheetItem.balanceAmount = sheetItem.salePrice.multiply(sheetItem.balanceQty).setScale(2, BigDecimal.ROUND_HALF_UP);
            else
                sheetItem.balanceAmount = sheetItem.salePrice;
            modified = true;
        }
    }

    /**
     * Discount is sale price divided by list price, to 2 places, and a zero list price gives 1 so
     * the division never runs. For example, 80 / 100 gives 0.80, and with quantity 3 the amount is
     * 240.00.
     */
    private void recalcDiscount() {
        if (sheetItem != null) {
            if (sheetItem.isPropCoded()) {
                if (BigDecimal.ZERO.compareTo(sheetItem.price) == 0)
                    sheetItem.discount = BigDecimal.ONE;
                else {
                    sheetItem.discount = sheetItem.salePrice.divide(sheetItem.price, 2, BigDecimal.ROUND_HALF_UP);
                }
                sheetItem.balanceAmount = sheetItem.salePrice.multiply(sheetItem.balanceQty).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else
                sheetItem.balanceAmount = sheetItem.salePrice;

            modified = true; // recalc 会修改数据
        }
    }

    /**
     * For items that are not prop-coded, neither the price nor the amount changes here; only
     * modified is set.
     */
    private void recalcFromDiscount() {
        if (sheetItem != null) {
            if (sheetItem.isPropCoded()) {
                sheetItem.salePrice = sheetItem.price.multiply(sheetItem.discount).setScale(2, BigDecimal.ROUND_HALF_UP);
                recalcDiscount();
            }
            modified = true;
        }
    }

    /**
     * With no item, a toast reports incomplete data. Otherwise the page closes without asking only
     * when the callback returns true, or when there is no callback.
     */
    private void submit() {
        if (sheetItem == null) {
            Toast.makeText(getActivity(), "数据不完整，提交失败", Toast.LENGTH_SHORT).show();
        } else {
            boolean proceed;
            if (listener != null)
                proceed = listener.onSave(sheetItem);
            else
                proceed = true;

            if (proceed) closeSheet(false);
        }
    }

    /**
     * Posts the sheet id and goods code to create a new line, then loads the returned item. On
     * success the base showResult refreshes the screen first, and then the price box gets focus
     * after 300 ms.
     */
    private void createSheetItem(String sheetID, String goodsId) {
        SalesSettings.getPrefs();
        Map<String, String> data = new HashMap<>();
        data.put("sheetID", sheetID);
        data.put("goodsID", goodsId);
        SheetRequestTask task = new SheetRequestTask() {
            @Override
            protected boolean handleResult(JSONObject data) throws JSONException {
                loadSheetItem(data);
                return true;
            }

            @Override
            protected void showResult(Boolean success) {
                super.showResult(success);

                if (success) {
                    // focus price box for the newly added item
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            priceInput.requestFocus();
                            FormatUtil.showKeyboard(getActivity(), priceInput);
                        }
                    }, 300);
                }
            }
        };

        task.execute(HttpHelper.postRequest("EcSheet/CreateNewSheetItem", data));
    }

    /**
     * On success the price box is focused with its text selected so it can be overwritten at once.
     */
    private void querySheetItem(String sheetId, int itemId, final boolean closeOnFail) {
        Map<String, String> data = new HashMap<>();
        data.put("sheetID", sheetId);
        data.put("id", Integer.toString(itemId));
        SheetRequestTask task = new SheetRequestTask() {
            @Override
            protected boolean handleResult(JSONObject data) throws JSONException {
                loadSheetItem(data);
                return true;
            }

            @Override
            protected void showResult(Boolean success) {
                super.showResult(success);

                if (success) {
                    focusPrice();
                } else if (closeOnFail) {
                    // With closeOnFail true a failed load closes without asking. Nothing on screen
                    // has been changed at that point.
                    closeSheet(false);
                }

            }
        };
        task.execute(HttpHelper.postRequest("EcSheet/QuerySheetItem", data));
    }

    private void focusPrice() {
        // focus price box and select its text
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                priceInput.requestFocus();
                priceInput.selectAll();
                FormatUtil.showKeyboard(getActivity(), priceInput);
            }
        }, 300);
    }

    /**
     * Sends only the goods code. updateItems adds the sheet id and the current line's id.
     */
    private void loadGoodsItem(String goodsId) {
        SalesSettings.getPrefs();
        Map<String, String> data = new HashMap<>();
        data.put("goodsID", goodsId);
        updateItems(data);
    }

    /**
     * Fills in only the keys the caller did not supply, writing into the caller's map. sheetItem
     * must be set when the id is taken from it, as it is on the finder path that calls this.
     */
    private void updateItems(Map<String, String> overrides) {
        if (!overrides.containsKey("sheetID"))
            overrides.put("sheetID", getSheetId());
        if (!overrides.containsKey("id"))
            overrides.put("id", Integer.toString(sheetItem.itemId));
        SheetRequestTask task = new SheetRequestTask() {
            @Override
            protected boolean handleResult(JSONObject data) throws JSONException {
                loadSheetItem(data);
                return true;
            }
        };

        task.execute(HttpHelper.postRequest("EcSheet/UpdateItems", overrides));
    }

    /**
     * Shared request task for the three server calls. A non-empty "msg" in the reply becomes the
     * error message and the result is false; otherwise handleResult decides. A JSON error sets a
     * fixed message and also gives false.
     */
    class SheetRequestTask extends ProgressTask {
        public SheetRequestTask() {
            super(getActivity());
            responseType = 1;
        }

        @Override
        protected boolean onJsonObject(JSONObject data) {
            boolean r = false;
            try {
                String msg = JsonReader.optString(data, "msg", (String) null);
                if (TextUtils.isEmpty(msg))
                    r = handleResult(data);
                else
                    errorMessage = msg;
            } catch (JSONException e) {
                errorMessage = "返回数据异常....";
                e.printStackTrace();
            }

            return r;
        }

        /**
         * Default result; each request overrides it to load the returned item.
         */
        protected boolean handleResult(JSONObject data) throws JSONException {
            return true;
        }

        @Override
        protected void showResult(Boolean success) {
            super.showResult(success);
            if (success) {
                refreshAll();
                // suppress text-change handling while the list rebinds its cells
                ignoreChanges = true;
                adapter.notifyDataSetChanged();
                // The rows rebind on a later layout pass, not inside notifyDataSetChanged. The
                // flag is therefore cleared after a delay; getView also holds it while it writes
                // the cell texts, so a later rebind writes nothing back either.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ignoreChanges = false;
                    }
                }, 200);
            }
        }
    }
}
