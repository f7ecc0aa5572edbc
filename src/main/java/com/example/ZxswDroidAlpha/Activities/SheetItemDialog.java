/*
 * Edits one row of an EX sheet inside a dialog: it loads or creates the row on the server, shows
 * its goods, price, discount, quantity, amount and stock, and sends edits back. Every server call
 * goes through SheetRequestTask, whose success parses the returned "sheetItem" into the shared
 * sheetItem field and then redraws every view with refreshFields. Focus-loss listeners copy field
 * text into sheetItem through the apply methods, which report whether a stored value really
 * changed; only a change triggers an UpdateItems request, otherwise the fields are redrawn from
 * sheetItem. The displayMode and quaMode fields, derived from the loaded row, choose which inputs
 * are visible.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.QualityInput;
import com.example.ZxswDroidAlpha.util.AmountParser;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.data.ColorSizeItem;
import com.example.ZxswDroidAlpha.data.GoodsDetail;
import com.example.ZxswDroidAlpha.data.JsonReader;
import com.example.ZxswDroidAlpha.data.SizeQuantity;
import com.example.ZxswDroidAlpha.session.SalesSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments "sheetID" and "id" select the sheet and row; without a sheet ID no positive button is
 * added and no row is loaded.
 */
public class SheetItemDialog extends DialogFragment {
	private static final String TAG = SheetItemDialog.class.getName();

	TextView goodsIdLabel;
	EditText goodsIdInput;
	TextView goodsNameLabel;
	TextView unitLabel;
	EditText priceInput;
	EditText discountInput;
	TextView price1Label;
	QualityInput qualityInput;
	TextView quaLabel;
	Button colorSizeButton;
	TextView amountLabel;
	TextView storeQuaTitleLabel;
	TextView storeQuaLabel;
	EditText remarkInput;

	LinearLayout discountPanel;
	LinearLayout quaPanel;

	// 0: goods id is editable; 1 and 2: goods id is shown as a label
	private int displayMode;

	// 0: quantity input; 1: quantity entered by color and size; 2: discount and quantity panels hidden
	private int quaMode;

	/**
	 * Row being edited; null until a server response carries a "sheetItem" object. The apply
	 * methods change it in place, and each successful request replaces it with a freshly parsed
	 * object.
	 */
	GoodsDetail sheetItem;

	boolean updating;

	/**
	 * Optional check run when the positive button is pressed; when null, the dialog closes without
	 * any check.
	 */
	private ItemValidator validator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Builder builder = new Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_sheet_ex_item, null);
		String sheetId = getSheetId();
		int id = getItemId();
		if (!TextUtils.isEmpty(sheetId)) {
			// A null listener still creates the button; the real listener is attached after
			// show(), so a click runs okClickListener instead of closing the dialog automatically.
			builder.setPositiveButton("保存", null);
		}
		builder.setNegativeButton("取消", null);

		bindViews(view);
		builder.setView(view);

		AlertDialog dialog = builder.create();
		// The dialog is shown here because AlertDialog creates its buttons only on show, and
		// getButton below would return null before that.
		dialog.show();
		if (!TextUtils.isEmpty(sheetId)) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					okClickListener);
			// A positive id names an existing row to fetch; passing true closes the dialog if that
			// fetch fails.
			if (id > 0) {
				loadSheetItem(sheetId, id, true);
			}
		}
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	/**
	 * Must run before anything else touches the views, since updateVisibility and clearFields
	 * dereference every field bound here. The quantity focus listener goes on the inner quaInput
	 * view of the QualityInput, while the value-changed listener goes on the control itself.
	 */
	private void bindViews(View view) {
		goodsIdLabel = (TextView) view.findViewById(R.id.lbl_goodsid);
		goodsIdInput = (EditText) view.findViewById(R.id.txt_goodsid);
		goodsNameLabel = (TextView) view.findViewById(R.id.lbl_goodsname);
		unitLabel = (TextView) view.findViewById(R.id.lbl_unit);
		priceInput = (EditText) view.findViewById(R.id.txt_price);
		discountInput = (EditText) view.findViewById(R.id.txt_discount);
		price1Label = (TextView) view.findViewById(R.id.lbl_price1);
		qualityInput = (QualityInput) view.findViewById(R.id.input_qua);
		quaLabel = (TextView) view.findViewById(R.id.lbl_qua);
		colorSizeButton = (Button) view.findViewById(R.id.btn_qua_colorsize);
		amountLabel = (TextView) view.findViewById(R.id.lbl_amo);
		storeQuaTitleLabel = (TextView) view.findViewById(R.id.lbl_storeQua_title);
		storeQuaLabel = (TextView) view.findViewById(R.id.lbl_storeQua);
		remarkInput = (EditText) view.findViewById(R.id.txt_remark);

		discountPanel = (LinearLayout) view.findViewById(R.id.pnl_discount);
		quaPanel = (LinearLayout) view.findViewById(R.id.pnl_qua);

		updateVisibility();

		clearFields();

		goodsIdInput.setOnFocusChangeListener(goodsIdFocusListener);
		goodsIdInput.setOnEditorActionListener(goodsIdEditorListener);
		priceInput.setOnEditorActionListener(priceEditorListener);
		priceInput.setOnFocusChangeListener(priceFocusListener);
		discountInput.setOnFocusChangeListener(discountFocusListener);
		qualityInput.setOnValueChangedListener(qualityChangeListener);
		qualityInput.quaInput.setOnFocusChangeListener(qualityFocusListener);
		colorSizeButton.setOnClickListener(colorSizeClickListener);
	}

	/**
	 * Redraws visibility at once, so it needs the views from bindViews to be set already.
	 */
	public void setQuaMode(int quaMode) {
		this.quaMode = quaMode;
		updateVisibility();
	}

	public void setValidator(ItemValidator validator) {
		this.validator = validator;
	}

	private String getSheetId() {
		return getArguments() == null ? null : getArguments().getString("sheetID");
	}

	private int getItemId() {
		// getInt yields 0 when "id" is absent, and a zero id skips the initial load in
		// onCreateDialog.
		return getArguments() == null ? 0 : getArguments().getInt("id");
	}

	/**
	 * Modes 1 and 2 of displayMode behave alike, both showing the goods id as a read-only label.
	 * In quaMode 1 quantity is shown as a label and changed through the color/size button; quaMode
	 * 2 removes the discount and quantity panels and only hides the stock labels.
	 */
	private void updateVisibility() {
		switch (displayMode) {
		case 1:
			goodsIdInput.setVisibility(View.INVISIBLE);
			goodsIdLabel.setVisibility(View.VISIBLE);
			break;
		case 2:
			goodsIdInput.setVisibility(View.INVISIBLE);
			goodsIdLabel.setVisibility(View.VISIBLE);
			break;
		default:
			goodsIdInput.setVisibility(View.VISIBLE);
			goodsIdLabel.setVisibility(View.INVISIBLE);
			break;
		}

		switch (quaMode) {
		case 1:
			discountPanel.setVisibility(View.VISIBLE);
			quaPanel.setVisibility(View.VISIBLE);
			qualityInput.setVisibility(View.INVISIBLE);
			quaLabel.setVisibility(View.VISIBLE);
			colorSizeButton.setVisibility(View.VISIBLE);
			storeQuaTitleLabel.setVisibility(View.VISIBLE);
			storeQuaLabel.setVisibility(View.VISIBLE);
			break;
		case 2:
			discountPanel.setVisibility(View.GONE);
			quaPanel.setVisibility(View.GONE);
			storeQuaTitleLabel.setVisibility(View.INVISIBLE);
			storeQuaLabel.setVisibility(View.INVISIBLE);
			break;
		default:
			discountPanel.setVisibility(View.VISIBLE);
			quaPanel.setVisibility(View.VISIBLE);
			qualityInput.setVisibility(View.VISIBLE);
			quaLabel.setVisibility(View.INVISIBLE);
			colorSizeButton.setVisibility(View.INVISIBLE);
			storeQuaTitleLabel.setVisibility(View.VISIBLE);
			storeQuaLabel.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Copies every sheetItem value into the views, then derives both modes from the row and
	 * reapplies visibility; with no row it clears everything instead.
	 */
	private void refreshFields() {
		this.updating = true;
		if (sheetItem == null) {
			clearFields();
		}
		else {
				goodsIdLabel.setText(sheetItem.goodsId);
				goodsIdInput.setText(sheetItem.goodsId);
				goodsNameLabel.setText(sheetItem.goodsName);
				unitLabel.setText(sheetItem.unit);
				priceInput.setText(FormatUtil.formatPrice(sheetItem.salPrice));
				discountInput.setText(FormatUtil.formatDiscount(sheetItem.discount));
				price1Label.setText(FormatUtil.formatPrice(sheetItem.price1));
				qualityInput.setDecimalValue(sheetItem.balQua);
				quaLabel.setText(FormatUtil.formatQuantity(sheetItem.balQua));
				amountLabel.setText(FormatUtil.formatAmount(sheetItem.balAmo));
				storeQuaLabel.setText(FormatUtil.formatQuantity(sheetItem.storeQua));
				remarkInput.setText(sheetItem.remark);

				if (sheetItem.isPropCoded()) {
					// Example: a prop-coded row with balQua 5 and hasColorSize true gets
					// displayMode 1 and quaMode 1, so the goods id is a label and quantity goes
					// through the color/size editor; with balQua 0 the id stays editable.
					this.displayMode = sheetItem.balQua.doubleValue() <= 0 ? 0 : 1;
					this.quaMode = sheetItem.hasColorSize ? 1 : 0;
				} else {
					this.displayMode = 0;
					this.quaMode = 2;
				}
				updateVisibility();
		}
		this.updating = false;
	}

	/**
	 * Resets quaMode to 0 through setQuaMode but leaves displayMode as it was.
	 */
	private void clearFields() {
		this.updating = true;
		goodsIdLabel.setText("");
		goodsIdInput.setText("");
		goodsNameLabel.setText("");
		unitLabel.setText("");
		priceInput.setText("");
		discountInput.setText("");
		price1Label.setText("");
		qualityInput.setValue("");
		quaLabel.setText("");
		amountLabel.setText("");
		storeQuaLabel.setText("");
		remarkInput.setText("");
		setQuaMode(0);
		this.updating = false;
	}

	/**
	 * Pulls the quantity and remark into sheetItem and recomputes the amount; returns true only
	 * when balQua or balAmo compares unequal to its previous value. Outside quaMode 0 the input is
	 * not read, so balQua keeps whatever was stored in sheetItem.
	 */
	private boolean applyQuantityFields() {
		final ChangeTracker tracker = new ChangeTracker();
		if (sheetItem != null) {
			if (quaMode == 0) {
				tracker.setIfChanged(new BigDecimalSetter() {
					public void accept(BigDecimal value) {	sheetItem.balQua = value; }
				}, sheetItem.balQua, qualityInput.getDecimalValue());
			} else if (quaMode == 1) {
			}
			// Amount is always price times quantity from sheetItem, e.g. salPrice 12.50 and balQua
			// 3 give balAmo 37.50, so applyPriceFields must run first when the price changed.
			tracker.setIfChanged(new BigDecimalSetter() {
				public void accept(BigDecimal value) {
					sheetItem.balAmo = value;
				}
			}, sheetItem.balAmo, sheetItem.salPrice.multiply(sheetItem.balQua));

			// The remark is copied every time and does not count as a change.
			sheetItem.remark = remarkInput.getText().toString().trim();

			// A row with colors and sizes but no color/size matrix gets one entry holding the
			// whole quantity under the first color and first size; qualityFocusListener sends that
			// single entry to the server.
			if (!sheetItem.hasColorSize && (sheetItem.colors != null && sheetItem.colors.length > 0)
					&& (sheetItem.sizes != null && sheetItem.sizes.length > 0)) {
				final ColorSizeItem item = new ColorSizeItem();
				item.colorOrSize = sheetItem.colors[0];
				item.quantities = new SizeQuantity[] { new SizeQuantity() };
				item.quantities[0].sizeId = sheetItem.sizes[0].sizeCode;
				item.quantities[0].quantity = sheetItem.balQua;
				sheetItem.sheetItems = new ColorSizeItem[] { item };
			}
		}
		return tracker.changed;
	}

	/**
	 * Parses the price rounded half-up to two places, then derives the discount from the new
	 * price; returns true if either value changed.
	 */
	private boolean applyPriceFields() {
		final ChangeTracker tracker = new ChangeTracker();
		if (sheetItem != null) {
			tracker.setIfChanged(new BigDecimalSetter() {
				public void accept(BigDecimal value) {
					sheetItem.salPrice = value;
				}
			}, sheetItem.salPrice,
					AmountParser.parse(priceInput.getText().toString()).setScale(2, RoundingMode.HALF_UP));

			// A non-positive list price or sale price forces discount 1. Otherwise, e.g., salPrice
			// 45.00 over price1 60.00 gives 0.75.
			if (sheetItem.price1.doubleValue() <= 0 || sheetItem.salPrice.doubleValue() <= 0) {
				tracker.setIfChanged(new BigDecimalSetter() {
					public void accept(BigDecimal value) {
						sheetItem.discount = value;
					}
				}, sheetItem.discount, new BigDecimal(1));
			} else {
				tracker.setIfChanged(new BigDecimalSetter() {
					public void accept(BigDecimal value) {
						sheetItem.discount = value;
					}
				}, sheetItem.discount, sheetItem.salPrice.divide(sheetItem.price1, 2, RoundingMode.HALF_UP));
			}
		}
		return tracker.changed;
	}

	/**
	 * The reverse of applyPriceFields: the typed discount sets the sale price.
	 */
	private boolean applyDiscountFields() {
		boolean changed = false;
		if (sheetItem != null) {
			BigDecimal oldDiscount = sheetItem.discount;
			if (sheetItem.price1.doubleValue() <= 0 || sheetItem.salPrice.doubleValue() <= 0) {
				sheetItem.discount = new BigDecimal(1);
			} else {
				sheetItem.discount = AmountParser.parse(discountInput.getText().toString()).setScale(2,
						RoundingMode.HALF_UP);
				// Example: price1 60.00 with discount 0.80 gives salPrice 48.00.
				sheetItem.salPrice = sheetItem.price1.multiply(sheetItem.discount).setScale(2, RoundingMode.HALF_UP);
			}
			// Only the discount is compared, so the returned flag ignores how salPrice moved.
			changed = sheetItem.discount.compareTo(oldDiscount) != 0;
		}
		return changed;
	}

	/**
	 * Opens the goods finder with the keyword and lets it search and pick on its own; the picked
	 * code then either replaces the goods on the current row or creates a new row.
	 */
	private void searchGoods(final String keyword) {
		GoodsFindFragment dialog = GoodsFindFragment.getInstance(getActivity());
		dialog.type = "EX";
		dialog.setKeyword(keyword);
		dialog.setAutoSearch(true);
		dialog.setAutoSelect(true);
		dialog.setListener(new FindFragment.ItemSelectListener() {
			@Override
			public void onItemSelected(FindFragment.FindItem item) {
				// A row that already exists on the server (goodsRowId above 0) gets its goods
				// swapped; otherwise a new row is created in the sheet.
				if (sheetItem != null && sheetItem.goodsRowId > 0)
					addGoodsItem(item.code);
				else
					createSheetItem(getSheetId(), item.code);
			}
		});

		dialog.show(getFragmentManager(), "find");
	}

	/**
	 * The two settings flags decide whether the goods remark and the customer's last price are
	 * copied into the new row.
	 */
	private void createSheetItem(String sheetId, String goodsId) {
		SalesSettings settings = SalesSettings.getPrefs();
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		params.put("goodsID", goodsId);
		params.put("copyGoodsRemark", Boolean.toString(settings.isNewItemWithRemark()));
		params.put("useCustLastPrice", Boolean.toString(settings.isLastPrice()));

		new SheetRequestTask() {
			@Override
			protected boolean handleResult(JSONObject json) throws JSONException {
				parseSheetItem(json);
				return true;
			}
			@Override
			protected void showResult(Boolean result) {
				super.showResult(result);
				if (result) {
					priceInput.requestFocus();
					priceInput.selectAll();
					// The keyboard request runs 100 ms after the focus request above instead of
					// straight away.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							FormatUtil.showSoftInput(SheetItemDialog.this.getActivity(), priceInput);
						}
					}, 100);
				}
			};
		}.execute(HttpHelper.postRequest("ExSheet/CreateNewSheetItem", params));
	}

	/**
	 * dismissOnFail lets the initial load close the dialog when the row cannot be fetched.
	 */
	private void loadSheetItem(String sheetId, int id, final boolean dismissOnFail) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		params.put("id", Integer.toString(id));

		new SheetRequestTask() {
			@Override
			protected boolean handleResult(JSONObject json) throws JSONException {
				parseSheetItem(json);
				return true;
			}
			@Override
			protected void showResult(Boolean result) {
				super.showResult(result);
				if (result) {
					priceInput.requestFocus();
					priceInput.selectAll();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							FormatUtil.showSoftInput(SheetItemDialog.this.getActivity(), priceInput);
						}
					}, 100);
				} else if (dismissOnFail) {
					Dialog dialog = SheetItemDialog.this.getDialog();
					if (dialog != null)
						dialog.dismiss();
				}
			};
		}.execute(HttpHelper.postRequest("ExSheet/QuerySheetItem", params));
	}

	/**
	 * Sent as an UpdateItems request, so sheetID and the current row id are filled in by
	 * postItemUpdate.
	 */
	private void addGoodsItem(String goodsId) {
		SalesSettings settings = SalesSettings.getPrefs();
		Map<String, String> params = new HashMap<String, String>();
		params.put("goodsID", goodsId);
		params.put("copyGoodsRemark", Boolean.toString(settings.isNewItemWithRemark()));
		params.put("useCustLastPrice", Boolean.toString(settings.isLastPrice()));

		postItemUpdate(params);
	}

	private void updateItemPrices(BigDecimal salePrice, BigDecimal discount) {
		Map<String, String> params = new HashMap<String, String>();
		// BigDecimal.toString keeps the scale set by the apply methods, e.g. "48.00".
		params.put("salPrice", salePrice.toString());
		params.put("discount", discount.toString());

		postItemUpdate(params);
	}

	/**
	 * Sends one color/size entry as a one-element JSON array; if toJson throws, the trace is
	 * printed and an empty array is posted.
	 */
	private void submitQuantities(final ColorSizeItem item) {
		Map<String, String> params = new HashMap<String, String>();
		JSONArray items = new JSONArray();
		try {
			items.put(item.toJson());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.put("items", items.toString());
		postItemUpdate(params);
	}

	/**
	 * Fills in sheetID and the row id only when the caller left them out; filling the id reads
	 * sheetItem.goodsRowId, so sheetItem must be set then. The response replaces sheetItem and
	 * refreshes the views.
	 */
	private void postItemUpdate(Map<String, String> params) {
		if (!params.containsKey("sheetID"))
			params.put("sheetID", getSheetId());
		if (!params.containsKey("id"))
			params.put("id", Integer.toString(sheetItem.goodsRowId));
		new SheetRequestTask() {
			@Override
			protected boolean handleResult(JSONObject json) throws JSONException {
				parseSheetItem(json);
				return true;
			}
		}.execute(HttpHelper.postRequest("ExSheet/UpdateItems", params));
	}

	/**
	 * A response without a "sheetItem" object leaves the current row untouched.
	 */
	private void parseSheetItem(JSONObject json) throws JSONException {
		JSONObject sheetItemJSON = json.optJSONObject("sheetItem");
		if (sheetItemJSON != null)
			this.sheetItem = GoodsDetail.parseFromJson(sheetItemJSON);
	}

	/**
	 * On leaving the goods id field, a keyword that differs from the current goods, ignoring case,
	 * starts a search. A matching one is overwritten with the stored id so its case matches the
	 * row. An empty keyword does nothing.
	 */
	private OnFocusChangeListener goodsIdFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				String keyword = goodsIdInput.getText().toString().trim();
				if (sheetItem == null || !sheetItem.goodsId.equalsIgnoreCase(keyword)) {
					if (!TextUtils.isEmpty(keyword))
						searchGoods(keyword);
				}
				else if (sheetItem != null) {
					goodsIdInput.setText(sheetItem.goodsId);
				}
			}
		}
	};

	private OnEditorActionListener goodsIdEditorListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String keyword = goodsIdInput.getText().toString().trim();
				if (!TextUtils.isEmpty(keyword)) {
					searchGoods(keyword);
				}
			}
			// Returning false leaves the editor's default handling of the action in place.
			return false;
		}
	};

	private OnEditorActionListener priceEditorListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The action is consumed (returns true) and focus is moved by hand: to the quantity
			// box in quaMode 0, otherwise to the remark.
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				if (quaMode == 0)
					qualityInput.quaInput.requestFocus();
				else
					remarkInput.requestFocus();
			}
			return true;
		}
	};

	private OnClickListener colorSizeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The color/size editor reads the current row and reports back through two callbacks:
			// a selected entry is posted to the server, and the full set is checked by the
			// validator below.
			ActivityHelper dialog = (ActivityHelper) Fragment.instantiate(getActivity(), ActivityHelper.class.getName());
			dialog.setDataProvider(sheetItem);
			dialog.setSelectListener(new ActivityHelper.SheetSelectListener() {

				@Override
				public void onSheetSelected(ColorSizeItem item) {
					submitQuantities(item);
				}
			});
			dialog.setValidator(new ActivityHelper.SheetValidator() {

				@Override
				public boolean validate(ColorSizeItem[] items) {
					boolean isvalid = true;
					boolean invalid = false;
					BigDecimal q = BigDecimal.ZERO;
					// Non-negative quantities are summed across every color and size; e.g. entries
					// of 2, 3 and 1 give balQua 6. A single negative value rejects the whole set.
					for (ColorSizeItem item : items) {
						for (SizeQuantity quantity : item.quantities) {
							if (quantity.quantity.doubleValue() < 0)
								invalid = true;
							else
								q = q.add(quantity.quantity);
						}
					}

					if (invalid) {
						Toast.makeText(getActivity(), "数量不能小于0。", Toast.LENGTH_SHORT).show();
						isvalid = false;
					} else {

						// The accepted set and its total are stored before the amount is
						// recomputed and the views redrawn.
						sheetItem.sheetItems = items;
						sheetItem.balQua = q;
						applyQuantityFields();
						refreshFields();
					}
					return isvalid;
				}
			});

			dialog.show(getFragmentManager(), "QuaColorSize");
		}
	};

	private OnFocusChangeListener priceFocusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				// The non-short-circuit |= makes applyQuantityFields run even when the price
				// already changed, so the amount follows the new price. A change goes to the
				// server; no change just redraws the stored values.
				boolean changed = applyPriceFields();
				changed |= applyQuantityFields();
				if (sheetItem != null && changed) {
					updateItemPrices(sheetItem.salPrice, sheetItem.discount);
				} else {
					refreshFields();
				}
			}
		}
	};

	private OnFocusChangeListener discountFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				// Same flow as the price listener, driven by the typed discount.
				boolean changed = applyDiscountFields();
				changed |= applyQuantityFields();
				if (sheetItem != null && changed) {
					updateItemPrices(sheetItem.salPrice, sheetItem.discount);
				} else {
					refreshFields();
				}
			}
		}
	};

	private QualityInput.OnValueChangedListener qualityChangeListener = new QualityInput.OnValueChangedListener() {
		@Override
		public void onValueChanged(View v) {
			// Live preview only: the amount label is updated from the typed quantity, but
			// sheetItem is not changed until focus leaves.
			if (sheetItem != null) {
				BigDecimal amount = qualityInput.getDecimalValue().multiply(sheetItem.salPrice);
				amountLabel.setText(FormatUtil.formatAmount(amount));
			}
		}
	};

	private OnFocusChangeListener qualityFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				if (sheetItem != null) {
					// Quantity is stored locally; the server is updated only when the row holds
					// exactly one color/size entry.
					applyQuantityFields();
					if (sheetItem.sheetItems != null && sheetItem.sheetItems.length == 1) {
						submitQuantities(sheetItem.sheetItems[0]);
					}
				}
			}
		}
	};

	private OnClickListener okClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stores the latest quantity and remark and redraws before the check; with no row the
			// redraw clears the fields and a toast reports incomplete data.
			applyQuantityFields();
			refreshFields();
			if (sheetItem == null)
				Toast.makeText(getActivity(), "数据不完整，提交失败", Toast.LENGTH_SHORT).show();
			else {
				if (validator == null ? true : validator.validate(sheetItem)) {
					getDialog().dismiss();
				}
			}
		}
	};

	/**
	 * Returning false keeps the dialog open so the caller can report the problem.
	 */
	public interface ItemValidator {
		boolean validate(GoodsDetail item);
	}

	private interface BigDecimalSetter {
		public void accept(BigDecimal value);
	}

	/**
	 * Accumulates whether any of several setIfChanged calls saw a different value.
	 */
	private static class ChangeTracker {
		public boolean changed;

		public void setIfChanged(BigDecimalSetter setter, BigDecimal oldValue, BigDecimal newValue) {
			// compareTo ignores scale, so 2.0 and 2.00 do not count as a change; both values must
			// be non-null. The setter runs even when the values are equal.
			changed |= newValue.compareTo(oldValue) != 0;
			setter.accept(newValue);
		}
	}

	/**
	 * Shared request task: a reply with a non-empty "msg" counts as failure with that text as the
	 * error, a JSON error gives a generic message, and success redraws the views.
	 */
	class SheetRequestTask extends ProgressTask {
		public SheetRequestTask() {
			super(SheetItemDialog.this.getActivity());
			this.responseType = 1;
		}

		@Override
		protected boolean onJsonObject(JSONObject json) {
			boolean result = false;
			try {
				String msg = JsonReader.optString(json, "msg", (String) null);
				if (TextUtils.isEmpty(msg)) {
					result = handleResult(json);
				} else {
					errorMessage = msg;
				}
			} catch (JSONException e) {
				errorMessage = "返回数据异常....";
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Default accepts any reply without parsing; the subclasses above override it to read the
		 * returned row.
		 */
		protected boolean handleResult(JSONObject json) throws JSONException {
			return true;
		}

		@Override
		protected void showResult(Boolean result) {
			// Redraws only on success, after handleResult has replaced sheetItem.
			super.showResult(result);
			if (result) {
				refreshFields();
			}
		};
	}
}
