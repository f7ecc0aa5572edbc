/*
 * Edits one line item of a sheet inside an AlertDialog: goods code, sale price, discount, quantity
 * (typed directly or via a colour/size grid) and remark. The shared sheetItem holds the current
 * data. Focus-loss and editor listeners copy view values into it through the sync methods, and
 * send changes to the EcSheet endpoints. On a successful reply, applyResponse replaces sheetItem
 * with the server's copy and fillFields redraws every view. fillFields also derives goodsMode and
 * quaMode, so it calls updateVisibility. Views must be bound by bindViews in onCreateDialog before
 * any fill, clear or visibility call.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.Controls.QualityInput;
import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.data.ColorSizeItem;
import com.example.ZxswDroidAlpha.data.Goods;
import com.example.ZxswDroidAlpha.data.SizeQuantity;
import com.example.ZxswDroidAlpha.util.DisplayUtils;
import com.example.ZxswDroidAlpha.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the sheet code from the "sheetID" argument and the item id from the "id" argument; an id
 * of 0 or less means no item is loaded until a goods code is searched.
 */
public class SheetItemDialogFragment extends DialogFragment {
    private static final String CLASS_NAME = SheetItemDialogFragment.class.getName();

    /**
     * Collects whether any of several assignments changed a value, so one sync method can report a
     * single combined result.
     */
    private static class ChangeTracker {
        public boolean changed = false;

        /**
         * The setter is always called, even when the value is equal; compareTo ignores scale, so
         * 1.0 against 1.00 does not count as a change, and once changed is true it stays true.
         */
        public void setIfChanged(DecimalSetter setter, BigDecimal oldValue, BigDecimal newValue) {
            changed |= newValue.compareTo(oldValue) != 0;
            setter.accept(newValue);
        }
    }

    /**
     * Lets the host decide what happens with the saved item; returning false keeps the dialog
     * open.
     */
    public interface SaveCallback {
        /**
         * 保存明细
         *
         * @param item 明细数据
         * @return 返回 true，表示保存数据并关闭对话框
         */
        boolean onSave(Goods item);
    }

    /**
     * Assignment target used by ChangeTracker, letting each caller pick which sheetItem field
     * receives the new value.
     */
    private interface DecimalSetter {
        void accept(BigDecimal value);
    }

    TextView lblGoodsId;
    EditText txtGoodsId;
    TextView lblGoodsName;
    TextView lblUnit;
    EditText txtPrice;
    EditText txtDiscount;
    TextView lblPrice1;
    QualityInput qualityInput;
    TextView lblQua;
    Button btnQuaColorSize;
    TextView lblAmount;
    EditText txtRemark;
    LinearLayout pnlDiscount;
    LinearLayout pnlQua;
    TextView lblStoreQuaTitle;
    TextView lblStoreQua;

    /**
     * Null means saving closes the dialog without notifying anyone.
     */
    private SaveCallback saveCallback;
    /**
     * 1 or 2 shows the goods code as a read-only label, any other value shows the editable field;
     * it is only set in fillFields.
     */
    private int goodsMode;
    /**
     * 0 edits quantity directly, 1 uses the colour/size grid, 2 hides the discount and quantity
     * panels.
     */
    private int quaMode;

    Goods sheetItem; // 明细商品数据
    boolean loading; // 是否正在加载数据

    /**
     * When the goods code field loses focus, a search only runs if the typed code differs from the
     * current item's code (case-insensitive) and is not empty.
     */
    private View.OnFocusChangeListener goodsIdFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String goodsId = txtGoodsId.getText().toString().trim();
                if (sheetItem == null || !sheetItem.goodsId.equalsIgnoreCase(goodsId)) {
                    if (!TextUtils.isEmpty(goodsId)) {
                        searchGoods(goodsId);
                    }
                } else {
                    // Same code as the current item, so the stored code is written back, replacing
                    // any case or whitespace differences in what was typed.
                    if (sheetItem != null) {
                        txtGoodsId.setText(sheetItem.goodsId);
                    }
                }
            }
        }
    };

    /**
     * The search IME action triggers the same lookup as leaving the field.
     */
    private TextView.OnEditorActionListener goodsIdEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String goodsId = txtGoodsId.getText().toString().trim();
                if (!TextUtils.isEmpty(goodsId)) {
                    searchGoods(goodsId);
                }
            }
            // Returning false leaves the IME's own handling of the action in place.
            return false;
        }
    };

    /**
     * On Next from the price field, focus goes to the quantity input when quantity is typed
     * directly, otherwise to the remark.
     */
    private TextView.OnEditorActionListener priceEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (quaMode == 0) {
                    qualityInput.quaInput.requestFocus();
                } else {
                    txtRemark.requestFocus();
                }
            }
            // Returns true for every action, so the default IME handling of the price field is
            // always consumed.
            return true;
        }
    };

    /**
     * Opens the colour/size helper on the current item; picking one row posts it, and confirming
     * the whole grid passes through the validator below.
     */
    private View.OnClickListener colorSizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityHelper helper = (ActivityHelper) Fragment.instantiate(getActivity(), ActivityHelper.class.getName());
            helper.setDataProvider(sheetItem);
            // A single selected row is sent to the server at once through updateItem.
            helper.setSelectListener(new ActivityHelper.SheetSelectListener() {
                @Override
                public void onSheetSelected(ColorSizeItem item) {
                    updateItem(item);
                }
            });
            // Rejects the grid if any cell is negative; otherwise it stores the grid on the item
            // and sets balanceQty to the sum, e.g. cells 2, 3 and 0 give 5.
            helper.setValidator(new ActivityHelper.SheetValidator() {
                @Override
                public boolean validate(ColorSizeItem[] items) {
                    boolean isValid = true;
                    BigDecimal quantity = BigDecimal.ZERO;
                    boolean hasNegative = false;
                    for (ColorSizeItem colorSizeItem : items) {
                        for (SizeQuantity quantityItem : colorSizeItem.quantities) {
                            // Negative cells are left out of the sum, but they still make the
                            // whole grid invalid.
                            if (quantityItem.quantity.doubleValue() < 0) {
                                hasNegative = true;
                            } else {
                                quantity = quantity.add(quantityItem.quantity);
                            }
                        }
                    }
                    if (hasNegative) {
                        Toast.makeText(getActivity(), "数量不能小于0。", Toast.LENGTH_SHORT).show();
                        isValid = false;
                    } else {
                        // syncQuantity leaves balanceQty alone unless quaMode is 0, so here it
                        // only recomputes the amount from the new total before the views are
                        // redrawn.
                        sheetItem.sheetItems = items;
                        sheetItem.balanceQty = quantity;
                        syncQuantity();
                        fillFields();
                    }
                    return isValid;
                }
            });
            helper.show(getFragmentManager(), "QuaColorSize");
        }
    };

    /**
     * Leaving the price field recomputes discount and amount from the typed price; on a change the
     * new price and discount are posted, otherwise the views are redrawn from sheetItem.
     */
    private View.OnFocusChangeListener priceFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // The non-short-circuit | runs both sync methods even when the first reports a
                // change; && binds looser, so the null check applies to the combined result.
                if (syncPrice() | syncQuantity() && sheetItem != null) {
                    updatePrices(sheetItem.salePrice, sheetItem.discount);
                } else {
                    fillFields();
                }
            }
        }
    };

    /**
     * Same flow as the price field, but the discount is taken as input and the sale price is
     * derived from it.
     */
    private View.OnFocusChangeListener discountFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                if (syncDiscount() | syncQuantity() && sheetItem != null) {
                    updatePrices(sheetItem.salePrice, sheetItem.discount);
                } else {
                    fillFields();
                }
            }
        }
    };

    /**
     * Shows a live amount preview while quantity is typed (input times sale price), without
     * writing to sheetItem.
     */
    private QualityInput.OnValueChangedListener quaValueListener = new QualityInput.OnValueChangedListener() {
        @Override
        public void onValueChanged(View view) {
            if (sheetItem != null) {
                BigDecimal amount = qualityInput.getDecimalValue().multiply(sheetItem.salePrice);
                lblAmount.setText(DisplayUtils.formatAmount(amount));
            }
        }
    };

    /**
     * Leaving the quantity input stores it; if the item then has exactly one colour/size row,
     * which syncQuantity may have just built, that row is posted to the server.
     */
    private View.OnFocusChangeListener quaFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && sheetItem != null) {
                syncQuantity();
                if (sheetItem.sheetItems != null && sheetItem.sheetItems.length == 1) {
                    updateItem(sheetItem.sheetItems[0]);
                }
            }
        }
    };

    /**
     * Syncs pending edits, then redraws, so the item handed to the callback matches what is shown.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            syncQuantity();
            fillFields();
            if (sheetItem == null) {
                Toast.makeText(getActivity(), "数据不完整，提交失败", Toast.LENGTH_SHORT).show();
            } else {
                // With no callback the dialog closes on save.
                boolean dismiss = true;
                if (saveCallback != null) {
                    dismiss = saveCallback.onSave(sheetItem);
                }
                if (dismiss) {
                    getDialog().dismiss();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The layout is inflated with no parent because the AlertDialog builder hosts it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_sheet_ex_item, null);
        String sheetId = getSheetId();
        int itemId = getItemId();
        // Without a sheet code there is no Save button, and no item is loaded.
        if (!TextUtils.isEmpty(sheetId)) {
            builder.setPositiveButton("保存", null);
        }
        builder.setNegativeButton("取消", null);

        bindViews(view);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        // show() runs first because getButton returns the button only after the dialog is shown.
        dialog.show();

        if (!TextUtils.isEmpty(sheetId)) {
            // Replaces the builder's null listener, so a Save click no longer closes the dialog by
            // itself; saveClickListener decides whether it closes.
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(saveClickListener);

            // 获取明细数据
            if (itemId > 0) {
                // Passes true, so a failed initial load closes the dialog.
                loadItem(sheetId, itemId, true);
            }
        }
        return dialog;
    }

    /**
     * Binds the views, then applies visibility and clears the fields; all listeners are attached
     * only after that reset has run.
     */
    private void bindViews(View view) {
        lblGoodsId = (TextView) view.findViewById(R.id.lbl_goodsid);
        txtGoodsId = (EditText) view.findViewById(R.id.txt_goodsid);
        lblGoodsName = (TextView) view.findViewById(R.id.lbl_goodsname);
        lblUnit = (TextView) view.findViewById(R.id.lbl_unit);
        txtPrice = (EditText) view.findViewById(R.id.txt_price);
        txtDiscount = (EditText) view.findViewById(R.id.txt_discount);
        lblPrice1 = (TextView) view.findViewById(R.id.lbl_price1);
        qualityInput = (QualityInput) view.findViewById(R.id.input_qua);
        lblQua = (TextView) view.findViewById(R.id.lbl_qua);
        btnQuaColorSize = (Button) view.findViewById(R.id.btn_qua_colorsize);
        lblAmount = (TextView) view.findViewById(R.id.lbl_amo);
        txtRemark = (EditText) view.findViewById(R.id.txt_remark);
        pnlDiscount = (LinearLayout) view.findViewById(R.id.pnl_discount);
        pnlQua = (LinearLayout) view.findViewById(R.id.pnl_qua);
        lblStoreQuaTitle = (TextView) view.findViewById(R.id.lbl_storeQua_title); // 隐藏
        lblStoreQua = (TextView) view.findViewById(R.id.lbl_storeQua); // 隐藏

        updateVisibility();
        clearFields();

        lblStoreQuaTitle.setVisibility(View.INVISIBLE);
        lblStoreQua.setVisibility(View.INVISIBLE);

        txtGoodsId.setOnFocusChangeListener(goodsIdFocusListener);
        txtGoodsId.setOnEditorActionListener(goodsIdEditorListener);

        txtPrice.setOnEditorActionListener(priceEditorListener);
        txtPrice.setOnFocusChangeListener(priceFocusListener);

        txtDiscount.setOnFocusChangeListener(discountFocusListener);

        qualityInput.setOnValueChangedListener(quaValueListener);
        qualityInput.quaInput.setOnFocusChangeListener(quaFocusListener);

        btnQuaColorSize.setOnClickListener(colorSizeClickListener);
    }

    /**
     * Requires bound views, because updateVisibility touches them; fillFields later overwrites the
     * mode from the loaded item.
     */
    public void setQuaMode(int mode) {
        quaMode = mode;
        updateVisibility();
    }

    /**
     * 设置保存回调
     *
     * @param callback 回调接口
     */
    public void setSaveCallback(SaveCallback callback) {
        saveCallback = callback;
    }

    /**
     * 获取单据代码
     *
     * @return 当前明细所述单据代码
     */
    private String getSheetId() {
        // Null when the fragment has no arguments or no "sheetID" entry.
        return getArguments() == null ? null : getArguments().getString("sheetID");
    }

    /**
     * 获取当前明细ID
     *
     * @return 明细ID，返回0或负值，表示当前是新建明细。
     */
    private int getItemId() {
        // 0 when there are no arguments, and Bundle.getInt also returns 0 for a missing key.
        return getArguments() == null ? 0 : getArguments().getInt("id");
    }

    /**
     * 根据相关设置更新可见性
     */
    private void updateVisibility() {
        // Modes 1 and 2 both swap the editable code for its label.
        switch (goodsMode) {
            case 1:
                txtGoodsId.setVisibility(View.INVISIBLE);
                lblGoodsId.setVisibility(View.VISIBLE);
                break;
            case 2:
                txtGoodsId.setVisibility(View.INVISIBLE);
                lblGoodsId.setVisibility(View.VISIBLE);
                break;
            default:
                txtGoodsId.setVisibility(View.VISIBLE);
                lblGoodsId.setVisibility(View.INVISIBLE);
                break;
        }

        // Mode 1 shows the quantity as a label with the grid button; mode 2 hides both panels and
        // leaves the controls inside them untouched.
        switch (quaMode) {
            case 1:
                pnlDiscount.setVisibility(View.VISIBLE);
                pnlQua.setVisibility(View.VISIBLE);

                qualityInput.setVisibility(View.INVISIBLE);
                lblQua.setVisibility(View.VISIBLE);
                btnQuaColorSize.setVisibility(View.VISIBLE);
                break;
            case 2:
                pnlDiscount.setVisibility(View.GONE);
                pnlQua.setVisibility(View.GONE);
                break;
            default:
                pnlDiscount.setVisibility(View.VISIBLE);
                pnlQua.setVisibility(View.VISIBLE);

                qualityInput.setVisibility(View.VISIBLE);
                lblQua.setVisibility(View.INVISIBLE);
                btnQuaColorSize.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * 填充数据
     */
    private void fillFields() {
        // loading is true for the whole redraw; with a null item, clearFields resets it to false.
        loading = true;
        if (sheetItem == null) {
            clearFields();
        } else {
            lblGoodsId.setText(sheetItem.goodsId);
            txtGoodsId.setText(sheetItem.goodsId);
            lblGoodsName.setText(sheetItem.goodsName);
            lblUnit.setText(sheetItem.unit);
            txtPrice.setText(DisplayUtils.formatPrice(sheetItem.salePrice));
            txtDiscount.setText(DisplayUtils.formatDiscount(sheetItem.discount));
            lblPrice1.setText(DisplayUtils.formatPrice(sheetItem.price));
            qualityInput.setDecimalValue(sheetItem.balanceQty);
            lblQua.setText(DisplayUtils.formatQuantity(sheetItem.balanceQty));
            lblAmount.setText(DisplayUtils.formatAmount(sheetItem.balanceAmount));
            txtRemark.setText(sheetItem.remark);

            // For prop-coded goods, the code becomes a label once the quantity is positive, and
            // the grid is used when the item has colours and sizes; other goods hide the discount
            // and quantity panels.
            if (sheetItem.isPropCoded()) {
                goodsMode = sheetItem.balanceQty.doubleValue() <= 0 ? 0 : 1;
                quaMode = !sheetItem.hasColorSize ? 0 : 1;
            } else {
                goodsMode = 0;
                quaMode = 2;
            }
            updateVisibility();
            loading = false;
        }
    }

    /**
     * 清空界面
     */
    private void clearFields() {
        // Also resets quaMode to 0 through setQuaMode, which re-applies visibility.
        loading = true;
        lblGoodsId.setText("");
        txtGoodsId.setText("");
        lblGoodsName.setText("");
        lblUnit.setText("");
        txtPrice.setText("");
        txtDiscount.setText("");
        lblPrice1.setText("");
        qualityInput.setValue("");
        lblQua.setText("");
        lblAmount.setText("");
        txtRemark.setText("");

        setQuaMode(0);
        loading = false;
    }

    /**
     * 同步数量字段。
     *
     * @return 值改变状态。返回 true 表示值发生改变，否则返回 false.
     */
    private boolean syncQuantity() {
        // Copies view values into sheetItem and recomputes balanceAmount as salePrice times
        // balanceQty, e.g. 12.50 × 3 gives 37.50. It returns true if the quantity or amount
        // changed; the remark is copied without affecting the result.
        ChangeTracker tracker = new ChangeTracker();
        if (sheetItem != null) {
            // Only in direct-entry mode is the typed quantity read; in grid mode balanceQty comes
            // from the validated grid.
            if (quaMode == 0) {
                tracker.setIfChanged(new DecimalSetter() {
                    @Override
                    public void accept(BigDecimal value) {
                        sheetItem.balanceQty = value;
                    }
                }, sheetItem.balanceQty, qualityInput.getDecimalValue());
            } else if (quaMode == 1) {
            }

            // 更新金额
            tracker.setIfChanged(new DecimalSetter() {
                @Override
                public void accept(BigDecimal value) {
                    sheetItem.balanceAmount = value;
                }
            }, sheetItem.balanceAmount, sheetItem.salePrice.multiply(sheetItem.balanceQty));

            sheetItem.remark = txtRemark.getText().toString().trim();

            // Goods without a colour/size grid but with colours and sizes get a one-cell grid:
            // first colour, first size, holding the whole quantity.
            if (!sheetItem.hasColorSize && sheetItem.colors != null && sheetItem.colors.length > 0 && sheetItem.sizes != null && sheetItem.sizes.length > 0) {
                ColorSizeItem sizeItem = new ColorSizeItem();
                sizeItem.colorOrSize = sheetItem.colors[0];
                sizeItem.quantities = new SizeQuantity[]{new SizeQuantity()};
                sizeItem.quantities[0].sizeId = sheetItem.sizes[0].sizeCode;
                sizeItem.quantities[0].quantity = sheetItem.balanceQty;
                sheetItem.sheetItems = new ColorSizeItem[]{sizeItem};
            }
        }
        // A null sheetItem always reports no change.
        return tracker.changed;
    }

    /**
     * 同步售价到字段
     *
     * @return 值改变状态。返回 true 表示值发生改变，否则返回 false.
     */
    private boolean syncPrice() {
        // Rounds the typed price to 2 places (79.999 gives 80.00), then derives the discount as
        // sale price divided by list price, e.g. 80.00 / 100 gives 0.80.
        ChangeTracker tracker = new ChangeTracker();
        if (sheetItem != null) {
            tracker.setIfChanged(new DecimalSetter() {
                @Override
                public void accept(BigDecimal value) {
                    sheetItem.salePrice = value;
                }
            }, sheetItem.salePrice, NumberUtils.parseDecimal(txtPrice.getText().toString()).setScale(2, RoundingMode.HALF_UP));

            // With a list or sale price of zero or below, no ratio is taken and the discount is
            // forced to 1.
            if (sheetItem.price.doubleValue() <= 0D || sheetItem.salePrice.doubleValue() <= 0D) {
                tracker.setIfChanged(new DecimalSetter() {
                    @Override
                    public void accept(BigDecimal value) {
                        sheetItem.discount = value;
                    }
                }, sheetItem.discount, new BigDecimal(1));
            } else {
                tracker.setIfChanged(new DecimalSetter() {
                    @Override
                    public void accept(BigDecimal value) {
                        sheetItem.discount = value;
                    }
                }, sheetItem.discount, sheetItem.salePrice.divide(sheetItem.price, 2, RoundingMode.HALF_UP));
            }
        }
        return tracker.changed;
    }

    /**
     * 同步折扣字段
     *
     * @return 值改变状态。返回 true 表示值发生改变，否则返回 false.
     */
    private boolean syncDiscount() {
        // Rounds the typed discount to 2 places and sets the sale price to list price times
        // discount, e.g. 0.855 becomes 0.86 and 100 × 0.86 gives 86.00.
        boolean changed = false;
        if (sheetItem != null) {
            BigDecimal oldDiscount = sheetItem.discount;
            // With a non-positive list or sale price, the typed discount is ignored, the discount
            // becomes 1 and the sale price is kept.
            if (sheetItem.price.doubleValue() <= 0D || sheetItem.salePrice.doubleValue() <= 0D) {
                sheetItem.discount = new BigDecimal(1);
            } else {
                sheetItem.discount = NumberUtils.parseDecimal(txtDiscount.getText().toString()).setScale(2, RoundingMode.HALF_UP);
                sheetItem.salePrice = sheetItem.price.multiply(sheetItem.discount).setScale(2, RoundingMode.HALF_UP);
            }
            // Only a discount change is reported; a sale price change alone returns false.
            changed = sheetItem.discount.compareTo(oldDiscount) != 0;
        }
        return changed;
    }

    /**
     * 查找商品
     */
    private void searchGoods(String goodsId) {
        // Opens the goods finder already searching for the typed code and picking a lone match
        // automatically.
        GoodsFindFragment fragment = GoodsFindFragment.getInstance(getActivity());
        fragment.type = "EC";
        fragment.setKeyword(goodsId);
        fragment.setAutoSearch(true);
        fragment.setAutoSelect(true);
        fragment.setListener(new FindFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(FindFragment.FindItem item) {
                // An item that already exists on the server gets its goods code replaced;
                // otherwise a new item is created on this sheet.
                if (sheetItem != null && sheetItem.itemId > 0) {
                    updateGoodsId(item.code);
                } else {
                    addItem(getSheetId(), item.code);
                }
            }
        });
        fragment.show(getFragmentManager(), "find");
    }

    /**
     * 新增商品明细
     *
     * @param sheetId 单据代码
     * @param goodsId 商品代码
     */
    private void addItem(String sheetId, String goodsId) {
        // The server creates the item and returns it; applyResponse makes it the current
        // sheetItem.
        Map<String, String> data = new HashMap<>();
        data.put("sheetID", sheetId);
        data.put("goodsID", goodsId);
        new ApiRequestTask() {

            @Override
            protected boolean parseResponse(JSONObject jsonResult) throws JSONException {
                applyResponse(jsonResult);
                return true;
            }

            @Override
            protected void showResult(Boolean response) {
                // The super call redraws the fields first, so the price selected next is the new
                // one.
                super.showResult(response);
                if (response) {
                    txtPrice.requestFocus();
                    txtPrice.selectAll();
                    // The keyboard is shown 100 ms later on a Handler, not in the same pass as the
                    // focus request.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DisplayUtils.showKeyboard(SheetItemDialogFragment.this.getActivity(), txtPrice);
                        }
                    }, 100);
                }
            }
        }.execute(HttpHelper.postRequest("EcSheet/CreateNewSheetItem", data));
    }

    /**
     * 获取明细数据
     *
     * @param sheetId         单据代码
     * @param itemId          明细ID
     * @param dismissOnFailed 加载失败时是否关闭对话框
     */
    private void loadItem(String sheetId, int itemId, final boolean dismissOnFailed) {
        // Fetches an existing item by sheet code and id; on success focus moves to the price as in
        // addItem.
        Map<String, String> data = new HashMap<>();
        data.put("sheetID", sheetId);
        data.put("id", Integer.toString(itemId));
        new ApiRequestTask() {

            @Override
            protected boolean parseResponse(JSONObject jsonResult) throws JSONException {
                applyResponse(jsonResult);
                return true;
            }

            @Override
            protected void showResult(Boolean response) {
                super.showResult(response);
                if (response) {
                    txtPrice.requestFocus();
                    txtPrice.selectAll();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DisplayUtils.showKeyboard(SheetItemDialogFragment.this.getActivity(), txtPrice);
                        }
                    }, 100);
                } else if (dismissOnFailed) {
                    // Only a shown dialog can be dismissed, so a missing dialog is skipped.
                    Dialog dialog = SheetItemDialogFragment.this.getDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }.execute(HttpHelper.postRequest("EcSheet/QuerySheetItem", data));
    }

    /**
     * 更新单据明细中商品代码
     *
     * @param goodsId 新商品的商品代码
     */
    private void updateGoodsId(String goodsId) {
        // Sends only the goods code; postUpdate adds the sheet code and item id.
        Map<String, String> data = new HashMap<>();
        data.put("goodsID", goodsId);
        postUpdate(data);
    }

    /**
     * 更新售价和折扣
     *
     * @param amount   售价金额
     * @param discount 折扣
     */
    private void updatePrices(BigDecimal amount, BigDecimal discount) {
        // The sale price goes under the "salPrice" key together with the discount, both as
        // BigDecimal.toString.
        Map<String, String> data = new HashMap<>();
        data.put("salPrice", amount.toString());
        data.put("discount", discount.toString());
        postUpdate(data);
    }

    /**
     * 更新单档数据
     *
     * @param item 商品尺码明细
     */
    private void updateItem(ColorSizeItem item) {
        // Wraps the row in a one-element JSON array and posts it as the "items" string.
        Map<String, String> data = new HashMap<>();
        JSONArray items = new JSONArray();
        // If toJson throws, the trace is printed and the array stays empty, so "[]" is still
        // posted.
        try {
            items.put(item.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.put("items", items.toString());
        postUpdate(data);
    }

    /**
     * 提交更新
     *
     * @param data 用于提交的参数
     */
    private void postUpdate(Map<String, String> data) {
        // Caller values for "sheetID" or "id" are kept; missing ones are filled in, and sheetItem
        // must not be null at this point.
        if (!data.containsKey("sheetID")) {
            data.put("sheetID", getSheetId());
        }
        // itemId comes from the current sheetItem, so updates go to the item last returned by the
        // server.
        if (!data.containsKey("id")) {
            data.put("id", Integer.toString(sheetItem.itemId));
        }
        new ApiRequestTask() {
            @Override
            protected boolean parseResponse(JSONObject jsonResult) throws JSONException {
                applyResponse(jsonResult);
                return true;
            }
        }.execute(HttpHelper.postRequest("EcSheet/UpdateItems", data));
    }

    /**
     * 处理响应
     *
     * @param jsonResult 响应数据
     */
    private void applyResponse(JSONObject jsonResult) throws JSONException {
        // sheetItem is replaced only when the reply holds a non-null "sheetItem" object; otherwise
        // the old item stays and the views are still redrawn.
        JSONObject itemJson = null;
        if (jsonResult.has("sheetItem") && !jsonResult.isNull("sheetItem")) {
            itemJson = jsonResult.getJSONObject("sheetItem");
        }
        if (itemJson != null) {
            sheetItem = Goods.parseGoods(itemJson);
        }
    }

    /**
     * Shared request task: it treats a non-empty "msg" as an error, otherwise lets parseResponse
     * handle the reply, and redraws the fields on success.
     */
    class ApiRequestTask extends ProgressTask {
        public ApiRequestTask() {
            super(getActivity());

            responseType = 1;
        }

        @Override
        protected boolean onJsonObject(JSONObject json) {
            // Stays false on an error message or a parse failure, so showResult receives false and
            // the fields are not redrawn.
            boolean isOk = false;
            try {
                // JSONObject.isNull is also true for a missing key, so a reply without "msg"
                // counts as success.
                String msg = json.isNull("msg") ? "" : json.getString("msg");
                if (TextUtils.isEmpty(msg)) {
                    isOk = parseResponse(json);
                } else {
                    errorMessage = msg;
                }
            } catch (JSONException e) {
                // A JSONException from parsing shows this generic message in place of the
                // server's.
                errorMessage = "返回数据异常....";
                e.printStackTrace();
            }
            return isOk;
        }

        /**
         * Default accepts every reply without reading it; each request overrides this with
         * applyResponse.
         */
        protected boolean parseResponse(JSONObject jsonResult) throws JSONException {
            return true;
        }

        @Override
        protected void showResult(Boolean response) {
            super.showResult(response);
            // Subclasses call this first, so fillFields has run before they move focus.
            if (response) {
                fillFields();
            }
        }
    }
}
