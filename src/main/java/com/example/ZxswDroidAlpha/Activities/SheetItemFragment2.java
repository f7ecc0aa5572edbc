/*
 * Edits one goods line of a sheet. The user picks goods by code through a search dialog, then sets
 * price, discount, remark and per-color, per-size quantities, and either submits or returns to the
 * sheet. Lines are fetched, created or replaced by POST requests whose JSON reply rebuilds
 * sheetItem. refreshFields then copies sheetItem into the inputs, and the list adapter re-measures
 * and rebinds its grid. The text watchers write user edits back into sheetItem and recompute
 * price, discount or amount, while the shared suppressWatchers flag is raised whenever code writes
 * text so those writes are not fed back.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.example.ZxswDroidAlpha.data.GoodsDetail;
import com.example.ZxswDroidAlpha.data.GoodsImageUrls;
import com.example.ZxswDroidAlpha.data.JsonReader;
import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.session.SalesSettings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown and returned from by SheetActivity through its two listener interfaces; the back key and
 * the home button both go through closeSheet.
 */
public class SheetItemFragment2 extends Fragment implements SheetActivity.SheetShownListener,
		SheetActivity.SheetBackHandler {
	private static final String TAG = SheetItemFragment2.class.getName();

	private Button priceButton;
	EditText priceEdit;
	private EditText discountEdit;
	private TextView amountView;
	private EditText remarkEdit;
	/**
	 * Header row laid out outside the list; its fixed columns get the same measured widths as the
	 * rows, and its horizontal scroll is mirrored onto them.
	 */
	private LviSheetItems2 headerItem;
	private ListView itemList;
	private EditText goodsIdEdit;
	private TextView goodsNameView;

	/**
	 * Set by each recalculation and cleared when a reply loads a new sheetItem; closeSheet reads
	 * it to decide whether to ask before leaving.
	 */
	private boolean modified;
	/**
	 * True while code writes into watched fields; the cell, price and discount watchers ignore
	 * changes while it is set, but the remark watcher does not check it.
	 */
	private boolean suppressWatchers;

	/**
	 * Line parsed from the last server reply; null until the first load or create succeeds, and
	 * most handlers do nothing while it is null.
	 */
	private GoodsDetail sheetItem;
	/**
	 * Optional validator consulted by submit; when unset, submit closes whenever an item exists.
	 */
	private SheetItemDialog.ItemValidator callback;

	/**
	 * Adapter for the quantity grid. Each color gets two list positions: an even one showing stock
	 * in read-only text cells, and the following odd one with editable quantity cells and the
	 * picture, so position / 2 is the color index throughout. rowItems keeps every row view it
	 * creates for scroll syncing, and columnWidths keeps the widths from measureColumnWidths.
	 */
	private BaseAdapter itemAdapter = new BaseAdapter() {
		private ArrayList<LviSheetItems2> rowItems = new ArrayList<LviSheetItems2>();
		private int[] columnWidths;

		@Override
		public int getCount() {
			// One color row when the item has no color/size grid, else one per color name, and 0
			// with no prop-coded item; doubled for the stock/edit pair. Example: 3 colors give 6
			// positions.
			int rc = sheetItem != null && sheetItem.isPropCoded() ?
				!sheetItem.hasColorSize ? 1 : sheetItem.getColorNames().length : 0;
			rc *= 2;
			return rc;
		}

		@Override
		public Object getItem(int position) {
			// Both positions of a pair give the same color label, so positions 4 and 5 both map to
			// color index 2.
			return getCellText(position / 2);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LviSheetItems2 v;
			// Recycled views are reused as they are; new ones are registered for scroll syncing
			// before binding.
			if (convertView instanceof LviSheetItems2) {
				v = (LviSheetItems2) convertView;
			} else {
				v = new LviSheetItems2(parent.getContext());
				registerRow(v);
			}
			return position % 2 == 0 ? buildDataRow(position / 2, v, parent)
					: buildPictureRow(position / 2, v, parent);
		}

		// Even position, the stock row; the image is cleared so a recycled picture row does not
		// keep its bitmap.
		private View buildDataRow(int position, LviSheetItems2 v, ViewGroup parent) {
			setupRowCells(v, 2);
			applyColumnWidths(v);
			v.goodsImage.setImageBitmap(null);
			bindDataRow(v, position, true);
			return v;
		}

		private View buildPictureRow(int position, LviSheetItems2 v, ViewGroup parent) {
			setupRowCells(v, 3);
			// Tags go on before bindTitleRow writes values. That text write fires the cell
			// watchers, so suppressWatchers is held while it runs and the bound values are not
			// written back into sheetItem.
			bindCellTags(v, position);
			applyColumnWidths(v);
			bindPicture(v, position);
			// Saves and restores the earlier flag value rather than clearing it, so a suppression
			// already in force, such as the 200 ms one after a reply, stays in force.
			boolean suppressed = suppressWatchers;
			suppressWatchers = true;
			bindTitleRow(v, position, true);
			suppressWatchers = suppressed;
			return v;
		}

		// Scroll reports with fromUser false from this row are copied to the header and to every
		// other registered row, skipping the row that reported.
		private void registerRow(final LviSheetItems2 v) {
			rowItems.add(v);
			v.scrollableView.setOnScrollChangedListener(new HorizontalScrollViewEx.OnScrollChangedListener() {
				@Override
				public void onScrolled(int l, int t, int oldl, int oldt, boolean fromUser) {
					if (!fromUser) {
						/* send to header and other rows */
						headerItem.scrollableView.scrollProgrammatically(l, t);
						for (LviSheetItems2 rowItem : rowItems) {
							if (rowItem != v) {
								rowItem.scrollableView.scrollProgrammatically(l, t);
							}
						}
					}
				}
			});
		}

		/* rowKind: 1 = header, 2 = data row, 3 = row with editable cells */
		private void setupRowCells(LviSheetItems2 v, int rowKind) {
			Context ctx = v.getContext();
			int columnWidth = FormatUtil.toPixels(ctx, 80.0F);
			int columnCount = getColumnCount();
			// The row's tag records its kind; a recycled row of another kind loses all its cells,
			// because kinds 1 and 2 use TextView cells and kind 3 uses EditText cells.
			if (v.getTag() == null) {
				v.setTag(rowKind);
			} else if (!v.getTag().equals(rowKind)) {
				/* remove all cells */
				v.innerLayout.removeAllViews();
				v.setTag(rowKind);
			}
			// Trims or appends cells at the end until there is exactly one per column, each 80 dp
			// wide. Example: a recycled edit row holding 5 cells, bound for an item with 3 sizes,
			// drops its last two.
			while (v.innerLayout.getChildCount() != columnCount) {
				if (v.innerLayout.getChildCount() > columnCount) {
					v.innerLayout.removeViewAt(v.innerLayout.getChildCount() - 1);
				} else {
					if (rowKind == 1 || rowKind == 2) {
						TextView txt = new TextView(ctx);
						txt.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
						txt.setGravity(Gravity.CENTER);
						txt.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
						txt.setWidth(columnWidth);
						txt.setSingleLine();
						v.innerLayout.addView(txt);
					} else {
						final EditText cellText = new EditText(ctx);
						cellText.setWidth(columnWidth);
						cellText.setSingleLine();
						cellText.setSelectAllOnFocus(true);
						cellText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						v.innerLayout.addView(cellText);
						cellText.addTextChangedListener(new TextWatcher() {
							@Override
							public void afterTextChanged(Editable s) {
								// Only cells tagged by bindCellTags write back; the tag names the
								// color and size code. The parsed value replaces that quantity,
								// then the total quantity and amount are recomputed. R.id.lv_items
								// matches none of refreshFields' skip checks, so price, discount
								// and remark are all rewritten.
								if (cellText.getTag() instanceof CellTag && !suppressWatchers) {
									CellTag tag = (CellTag) cellText.getTag();
									BigDecimal balQua = AmountParser.parse(s.toString());
									sheetItem.setQuantity(tag.colorName, tag.columnId, balQua);
									sheetItem.recalcTotalQuantity();
									recalcAmount();
									refreshFields(R.id.lv_items);
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start,
														  int count, int after) {
							}

							@Override
							public void onTextChanged(CharSequence s, int start,
													  int before, int count) {
							}
						});
					}
				}
			}

			// With item images enabled, stock rows keep an invisible image slot so their cells
			// line up with picture rows; the header's slot is set in bindHeader instead. With
			// images off, the slot is removed from layout for every kind.
			if (SalesSettings.getPrefs().isGoodsShowImageEx()){
				if (rowKind == 2) {
					v.goodsImage.setVisibility(View.INVISIBLE);
				} else if (rowKind == 3) {
					v.goodsImage.setVisibility(View.VISIBLE);
				}
			}else
			{
				v.goodsImage.setVisibility(View.GONE);
			}
		}

		// Creates or reuses a CellTag on each cell so the cell watcher knows which color and size
		// code to update; tags are rewritten on each bind because rows are recycled across
		// positions.
		private void bindCellTags(LviSheetItems2 v, int position) {
			String colorName = getCellText(position);
			int columnCount = getColumnCount();
			for (int i = 0; i < columnCount; ++i) {
				TextView sizeLabel = (TextView) v.innerLayout.getChildAt(i);
				CellTag tag;
				if (sizeLabel.getTag() instanceof CellTag) {
					tag = (CellTag) sizeLabel.getTag();
				} else {
					tag = new CellTag();
					sizeLabel.setTag(tag);
				}
				tag.rowIndex = position;
				tag.colorName = colorName;
				tag.column = i;
				tag.columnId = getColumnId(i);
			}
		}

		// Applies measured widths to the fixed, non-scrolling part of the row so it lines up with
		// the header; does nothing before the first measure.
		private void applyColumnWidths(LviSheetItems2 v) {
			if (columnWidths != null) {
				for (int i = 0; i < columnWidths.length; ++i) {
					View child = v.fixedLayout.getChildAt(i);
					if (child instanceof TextView) {
						((TextView)child).setWidth(columnWidths[i]);
					}
				}
			}
		}

		// The image view is tagged with the color name before the asynchronous load, and the
		// callback sets the bitmap only if the tag still matches. A row rebound to another color
		// in the meantime therefore keeps its own picture. Tapping opens ImageViewerActivity with
		// the goods id.
		private void bindPicture(final LviSheetItems2 row, int position) {
			if (SalesSettings.getPrefs().isGoodsShowImageEx()) {
				row.goodsImage.setVisibility(View.VISIBLE);
				final String colorName = getCellText(position);
				String url = GoodsImageUrls.buildImageUrl(
						sheetItem.goodsId, colorName);
				row.goodsImage.setTag(colorName);
				row.goodsImage.setImageDrawable(null);
				ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view,
									Bitmap bitmap) {
								if (colorName != null
										&& colorName
										.equals(row.goodsImage
												.getTag())) {
									row.goodsImage
											.setImageBitmap(bitmap);
								}
							}
						});
				row.goodsImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("goodsID", sheetItem.goodsId);
						Intent intent = new Intent(getActivity(),
								ImageViewerActivity.class);
						intent.putExtras(bundle);
						getActivity().startActivity(intent);
					}
				});
			}else
			{
				row.goodsImage.setVisibility(View.GONE);
			}
		}

		// Label for a pair index: a fixed label when the item has no color/size grid, the color
		// name at that index otherwise, and null with no prop-coded item.
		private String getCellText(int position) {
			String rc = null;
			if (sheetItem != null && sheetItem.isPropCoded()) {
				if (!sheetItem.hasColorSize) {
					rc = "无";
				} else {
					rc = sheetItem.getColorNames()[position];
				}
			}
			return rc;
		}

		// Stock total for the stock row: storeQua without a grid, else the stock total for that
		// color.
		private BigDecimal getCellValue(String colorName) {
			BigDecimal rc = null;
			if (sheetItem != null && sheetItem.isPropCoded()) {
				if (!sheetItem.hasColorSize) {
					rc = sheetItem.storeQua;
				} else {
					rc = sheetItem.getStoreQuantityTotal(colorName);
				}
			}
			return rc;
		}

		// Quantity for one color and size code from GoodsDetail.getQuantity; null with no
		// prop-coded item.
		private BigDecimal getCellValueAt(String colorName, int sizeCode) {
			BigDecimal rc = null;
			if (sheetItem != null && sheetItem.isPropCoded()) {
				rc = sheetItem.getQuantity(colorName, sizeCode);
			}
			return rc;
		}

		// One column without a grid, one per size otherwise, 0 with no prop-coded item.
		private int getColumnCount() {
			return sheetItem != null && sheetItem.isPropCoded() ?
				!sheetItem.hasColorSize ? 1 : sheetItem.sizes.length : 0;
		}

		// Size code of a column; 0 when there is no grid, which is then the id of the single
		// column.
		private int getColumnId(int columnIndex) {
			return sheetItem != null && sheetItem.isPropCoded() && sheetItem.hasColorSize ?
					sheetItem.sizes[columnIndex].sizeCode : 0;
		}

		// A fixed title for the single column without a grid, else the size name at that index.
		private String getColumnTitle(int columnIndex) {
			return sheetItem != null && sheetItem.isPropCoded() ?
				!sheetItem.hasColorSize ? "均码" : sheetItem.getSizes()[columnIndex].sizeName : null;
		}

		// Leaves colorLabel empty and shows the color's stock total. With loadValues, each cell
		// shows its quantity in red when negative and blue otherwise; zero and null show as empty.
		// measureColumnWidths passes false so only the fixed labels are set.
		private void bindDataRow(LviSheetItems2 v, int position, boolean loadValues) {
			String columnText = getCellText(position);
			v.colorLabel.setText("");
			v.storeQuaLabel.setText(FormatUtil.formatQuantity(getCellValue(columnText)));
			v.setBackgroundColor(-64);
			if (loadValues) {
				for (int i = 0; i < getColumnCount(); ++i) {
					TextView cell = (TextView) v.innerLayout.getChildAt(i);
						BigDecimal sq = getCellValueAt(columnText, getColumnId(i));
						if (sq != null) {
							if(sq.signum() < 0){
								cell.setTextColor(Color.RED);
							}else
							{
								cell.setTextColor(Color.BLUE);
							}
							if(sq.signum() != 0)
								cell.setText(FormatUtil.formatQuantity(sq));
							else
								cell.setText("");
						} else {
							cell.setText("");
						}
				}
			}
		}

		// Editable row: the color name goes in colorLabel and the stock label is blanked; with
		// loadValues the cells get the sheet quantities.
		private void bindTitleRow(LviSheetItems2 v, int position, boolean loadValues) {
			String columnText = getCellText(position);
			v.colorLabel.setText(columnText);
			v.storeQuaLabel.setText("");
			if (loadValues) {
				fillCellValues(v, columnText);
			}
		}

		// Without a grid the single cell shows balQua. With a grid, each cell shows
		// getSheetQuantity for its color and size code, and is left empty when that is null or
		// zero.
		private void fillCellValues(LviSheetItems2 v, String colorName) {
			if (sheetItem != null && sheetItem.isPropCoded()) {
				if (!sheetItem.hasColorSize) {
					((TextView) v.innerLayout.getChildAt(0)).setText(FormatUtil
							.formatQuantity(sheetItem.balQua));
				} else {
					for (int i = 0; i < getColumnCount(); ++i) {
						TextView cell = (TextView) v.innerLayout.getChildAt(i);
						BigDecimal balQua = sheetItem.getSheetQuantity(colorName, getColumnId(i));
						if (balQua != null && balQua.compareTo(BigDecimal.ZERO) != 0) {
							cell.setText(FormatUtil.formatQuantity(balQua));
						} else {
							cell.setText("");
						}
					}
				}
			}
		}

		// Each change re-measures the fixed column widths and rebinds the header so header and
		// rows stay aligned for the new data.
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			measureColumnWidths();
			bindHeader();
		}

		// Each width is the ceiling of the measured text width, taken as the maximum over the
		// header titles and every row's fixed labels. Rows are bound with loadValues false into a
		// scratch row view that is never shown, so the visible rows are untouched.
		private void measureColumnWidths() {
			/* measure header column widths */
			LviSheetItems2 v = new LviSheetItems2(itemList.getContext());
			int[] columnWidths = new int[v.fixedLayout.getChildCount()];
			for (int i = 0; i < columnWidths.length; ++i) {
				View child = headerItem.fixedLayout.getChildAt(i);
				if (child instanceof TextView) {
					TextView columnTitle = (TextView) child;
					columnWidths[i] = (int) Math.ceil(columnTitle.getPaint()
							.measureText(columnTitle.getText().toString()));
				}
			}

			/* measure data cells */
			int itemCount = getCount();
			for (int position = 0; position < itemCount; ++position) {
				if (position % 2 == 0) {
					bindDataRow(v, position / 2, false);
				} else {
					bindTitleRow(v, position / 2, false);
				}
				for (int i = 0; i < columnWidths.length; ++i) {
					View child = v.fixedLayout.getChildAt(i);
					if (child instanceof TextView) {
						TextView columnTitle = (TextView) child;
						int w = (int) Math.ceil(columnTitle.getPaint()
								.measureText(columnTitle.getText().toString()));
						columnWidths[i] = Math.max(columnWidths[i], w);
					}
				}
			}

			/* keep the measured widths for binding rows */
			this.columnWidths = columnWidths;
		}

		// The header uses kind 1 text cells titled with size names. Its image slot is invisible
		// when images are shown, so columns align, and gone otherwise. A header scroll report with
		// fromUser false is copied to every registered row.
		private void bindHeader() {
			setupRowCells(headerItem, 1);
			applyColumnWidths(headerItem);
			for (int i = 0; i < getColumnCount(); ++i) {
				TextView cell = (TextView) headerItem.innerLayout.getChildAt(i);
				cell.setText(getColumnTitle(i));
			}
			headerItem.goodsImage.setVisibility(SalesSettings.getPrefs()
					.isGoodsShowImageEx() ? android.view.View.INVISIBLE : android.view.View.GONE);
			headerItem.scrollableView.setOnScrollChangedListener(new HorizontalScrollViewEx.OnScrollChangedListener() {
				@Override
				public void onScrolled(int l, int t, int oldl, int oldt, boolean fromUser) {
					if (!fromUser) {
						/* synchronize with item rows */
						for (LviSheetItems2 v : rowItems) {
							v.scrollableView.scrollProgrammatically(l, t);
						}
					}
				}
			});
		}

		// Forgets all registered rows, then re-measures and rebinds the header as on a change.
		@Override
		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();
			rowItems.clear();
			measureColumnWidths();
			bindHeader();
		}

		// Identifies the grid cell an EditText stands for; columnId holds the size code, 0 without
		// a grid.
		class CellTag {
			public int rowIndex;
			public String colorName;
			public int column;
			public int columnId;
		}
	};

	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// When the goods code field loses focus while shown, a code equal to the current
			// item's (ignoring case) is rewritten to the stored code. Any other non-empty code
			// opens the search; with no item loaded, every non-empty code searches.
			if (!hasFocus && isVisible()) {
				final String goodsId = goodsIdEdit.getText()
						.toString().trim();
				if (sheetItem != null && sheetItem.goodsId.equalsIgnoreCase(goodsId)) {
					if (sheetItem != null)
						goodsIdEdit.setText(sheetItem.goodsId);
				} else if (!TextUtils.isEmpty(goodsId)) {
					searchGoods(goodsId);
				}
			}
		}
	};
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
									  KeyEvent event) {
			// The keyboard's search action searches with the current text, even when empty;
			// returning false lets default handling continue.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				final String goodsId = goodsIdEdit.getText()
						.toString().trim();
				searchGoods(goodsId);
			}
			return false;
		}
	};
	private TextWatcher priceWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// A typed price becomes salPrice, and discount and amount follow from it; the price
			// field is skipped in the refresh so the text being typed is not rewritten.
			if (sheetItem != null && !suppressWatchers) {
				Log.d(TAG, "txtprice - text changed");
				BigDecimal price = AmountParser.parse(s.toString());
				sheetItem.salPrice = price;
				recalcDiscount();
				refreshFields(R.id.txt_price);
			}
		}
	};
	private TextWatcher discountWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// A typed discount drives the price through recalcPrice, and the discount field is
			// skipped in the refresh. Example: price1 100 and discount 0.855 give salPrice 85.50,
			// then recalcDiscount stores 85.50 / 100 rounded to 0.86 while the field still shows
			// 0.855.
			if (sheetItem != null && !suppressWatchers) {
				BigDecimal discount = AmountParser.parse(s.toString());
				sheetItem.discount = discount;
				recalcPrice();
				refreshFields(R.id.txt_discount);
			}
		}
	};
	private TextWatcher remarkWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The remark is copied straight into the item with no recalculation.
			if (sheetItem != null) {
				sheetItem.remark = s.toString();
			}
		}
	};
	private View.OnClickListener priceButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resets the selling price to price1; recalcDiscount then gives a discount of 1.00 (or
			// 1 when price1 is zero), and all fields refresh.
			if (sheetItem != null) {
				sheetItem.salPrice = sheetItem.price1;
				recalcDiscount();
				refreshAll();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs after the fragment is attached, so getActivity is non-null here and the
		// action bar and menu are set up on first creation.
		onShown();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sheet_ex_item2, container, false);
		bindViews(v);
		disableLockedFields();
		String sheetId = getSheetId();
		int itemId = getSheetItemId();
		// A sheet id plus a positive item id mean an existing line to load, returning to the sheet
		// if the load fails; otherwise the fragment starts empty with the goods code field
		// focused.
		if (!TextUtils.isEmpty(sheetId) && itemId > 0) {
			loadItem(sheetId, itemId, true);
		} else {
			focusGoodsIdDelayed();
		}
		return v;
	}

	/**
	 * The fifth character of the role code must be "1" to allow price and discount edits;
	 * otherwise the price field, price button and discount field are disabled. The role code needs
	 * at least five characters, or substring throws.
	 */
	private void disableLockedFields() {
		String roleCode = AppState.getInstance()
				.getRoleCode();
		String priceFlag = roleCode.substring(4, 5);
		if (!priceFlag.equals("1")) {
			priceEdit.setEnabled(false);
			priceEdit.setFocusable(false);
			priceButton.setEnabled(false);
			priceButton.setFocusable(false);
			discountEdit.setEnabled(false);
			discountEdit.setFocusable(false);
		}
	}

	public void setCallback(SheetItemDialog.ItemValidator callback) {
		this.callback = callback;
	}

	@Override
	public void onShown() {
		// Does nothing before the fragment is attached to an activity.
		if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			setHasOptionsMenu(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes through closeSheet with a prompt, the same as the back key; the
		// OK menu item submits.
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
		inflater.inflate(R.menu.fragment_ex_sheet_item2, menu);
	}

	@Override
	public boolean handleBackPressed() {
		closeSheet(true);
		return true;
	}

	/**
	 * Hides the keyboard first. With prompt set and unsaved changes, returns to the sheet only
	 * after the user confirms, and cancelling stays here. Otherwise it returns at once. The
	 * activity must be a SheetActivity.
	 */
	private void closeSheet(boolean prompt) {
		FormatUtil.hideKeyboard(getActivity());
		if (prompt && modified) {
			DialogHelper.showDualButtonAlert(getActivity(),
					"单据内容已修改，是否放弃修改并返回？", "提示",
					"确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							((SheetActivity) getActivity())
									.showSheet(
											SheetItemFragment2.this,
											true);
						}
					}, "取消", null);
		} else {
			((SheetActivity) getActivity()).showSheet(this, true);
		}
	}

	/**
	 * Looks up all views before attaching the listeners and the adapter, since the adapter's
	 * notify methods use headerItem and itemList.
	 */
	private void bindViews(View view) {
		goodsIdEdit = (EditText) view.findViewById(R.id.txt_goodsid);
		goodsNameView = (TextView) view.findViewById(R.id.lbl_goodsname);
		priceButton = (Button) view.findViewById(R.id.btn_price1);
		priceEdit = (EditText) view.findViewById(R.id.txt_price);
		discountEdit = (EditText) view.findViewById(R.id.txt_discount);
		amountView = (TextView) view.findViewById(R.id.lbl_amo);
		remarkEdit = (EditText) view.findViewById(R.id.txt_remark);
		headerItem = (LviSheetItems2) view.findViewById(R.id.lv_header);
		itemList = (ListView) view.findViewById(R.id.lv_items);
		goodsIdEdit.setOnEditorActionListener(editorActionListener);
		goodsIdEdit.setOnFocusChangeListener(focusChangeListener);
		priceEdit.addTextChangedListener(priceWatcher);
		discountEdit.addTextChangedListener(discountWatcher);
		remarkEdit.addTextChangedListener(remarkWatcher);
		priceButton.setOnClickListener(priceButtonListener);
		itemList.setAdapter(itemAdapter);
	}

	/**
	 * exceptId 0 matches no field id, so every field is rewritten.
	 */
	private void refreshAll() {
		refreshFields(0);
	}

	/**
	 * Copies sheetItem into the inputs with watchers suppressed, leaving the field whose id equals
	 * exceptId unchanged so typing there is not disturbed. With an item it does not touch the
	 * grid; with none, clearFields blanks everything.
	 */
	private void refreshFields(int exceptId) {
		suppressWatchers = true;
		if (sheetItem == null) {
			clearFields();
		} else {
			goodsIdEdit.setText(sheetItem.goodsId);
			goodsNameView.setText(sheetItem.goodsName);
			if (exceptId != R.id.txt_price)
				priceEdit.setText(FormatUtil.formatPrice(sheetItem.salPrice));
			if (exceptId != R.id.txt_discount)
				discountEdit.setText(FormatUtil
						.formatDiscount(sheetItem.discount));
			amountView.setText(FormatUtil.formatAmount(sheetItem.balAmo));
			if (exceptId != R.id.txt_remark)
				remarkEdit.setText(sheetItem.remark);
			suppressWatchers = false;
		}
	}

	/**
	 * Blanks all inputs and notifies the adapter; with no item getCount is 0, so the grid empties
	 * and the header rebinds with no size columns.
	 */
	private void clearFields() {
		suppressWatchers = true;
		goodsIdEdit.setText("");
		goodsNameView.setText("");
		priceEdit.setText("");
		discountEdit.setText("");
		amountView.setText("");
		remarkEdit.setText("");
		itemAdapter.notifyDataSetChanged();
		suppressWatchers = false;
	}

	/**
	 * Replaces sheetItem only when the reply holds a sheetItem object, and marks it unmodified; a
	 * reply without one leaves the current item in place.
	 */
	private void loadSheetItem(JSONObject root) throws JSONException {
		JSONObject sheetItemJson = root.optJSONObject("sheetItem");
		if (sheetItemJson != null) {
			sheetItem = GoodsDetail.parseFromJson(sheetItemJson);
			modified = false;
		}
	}

	/**
	 * Opens the goods search for this sheet, searching and auto-selecting at once. A chosen goods
	 * replaces the goods of the current line when it already has a row id above 0; otherwise it
	 * creates a new line.
	 */
	private void searchGoods(String keyword) {
		final GoodsFindFragment dialog = GoodsFindFragment.getInstance(getActivity());
		dialog.type = "EX";
		dialog.sheetId = getSheetId();
		dialog.setKeyword(keyword);
		dialog.setAutoSearch(true);
		dialog.setAutoSelect(true);
		dialog.setListener(new FindFragment.ItemSelectListener() {
			@Override
			public void onItemSelected(FindFragment.FindItem data) {
				if (sheetItem != null && sheetItem.goodsRowId > 0)
					updateGoods(data.code);
				else
					createNewItem(getSheetId(), data.code);
			}
		});
		dialog.show(getFragmentManager(),
				"find");
	}

	/**
	 * The Handler binds to the calling thread's looper, the main thread when called from
	 * onCreateView, so after 300 ms the goods field is focused and the keyboard shown there.
	 */
	private void focusGoodsIdDelayed() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				goodsIdEdit.requestFocus();
				FormatUtil.showKeyboard(getActivity(), goodsIdEdit);
			}
		}, 300);
	}

	/**
	 * Read from the fragment arguments; null and 0 when there are none, which onCreateView treats
	 * as a new line.
	 */
	private String getSheetId() {
		return getArguments() == null ? null : getArguments().getString(
				"sheetID");
	}

	private int getSheetItemId() {
		return getArguments() == null ? 0 : getArguments().getInt("id");
	}

	/**
	 * Amount is salPrice × balQua rounded half-up to 2 places, or just salPrice for items that are
	 * not prop-coded. Example: 85.50 × 3 gives 256.50.
	 */
	private void recalcAmount() {
		if (sheetItem != null) {
			if (sheetItem.isPropCoded()) {
				sheetItem.balAmo = sheetItem.salPrice.multiply(sheetItem.balQua).setScale(2,
						BigDecimal.ROUND_HALF_UP);
			} else {
				sheetItem.balAmo = sheetItem.salPrice;
			}
			modified = true;
		}
	}

	/**
	 * Discount is salPrice / price1 rounded half-up to 2 places, or 1 when price1 is zero, so
	 * divide is never called with a zero divisor. Example: 80 / 100 gives 0.80, and with balQua 3
	 * the amount is 240.00.
	 */
	private void recalcDiscount() {
		if (sheetItem != null) {
			if (sheetItem.isPropCoded()) {
				if (BigDecimal.ZERO.compareTo(sheetItem.price1) == 0) {
					sheetItem.discount = BigDecimal.ONE;
				} else {
					sheetItem.discount = sheetItem.salPrice.divide(sheetItem.price1, 2,
							BigDecimal.ROUND_HALF_UP);
				}
				sheetItem.balAmo = sheetItem.salPrice.multiply(sheetItem.balQua).setScale(2,
						BigDecimal.ROUND_HALF_UP);
			} else {
				sheetItem.balAmo = sheetItem.salPrice;
			}
			modified = true;
		}
	}

	private void recalcPrice() {
		// price = price1 * discount
		if (sheetItem != null) {
			// Items that are not prop-coded keep their price. Otherwise the price is rounded to 2
			// places, then recalcDiscount derives discount and amount from that rounded price.
			if (sheetItem.isPropCoded()) {
				sheetItem.salPrice = sheetItem.price1.multiply(sheetItem.discount).setScale(2,
						BigDecimal.ROUND_HALF_UP);
				recalcDiscount();
			}
			modified = true;
		}
	}

	/**
	 * Without an item, a toast reports the failure and the fragment stays. Otherwise the
	 * validator, if set, may veto, and a passing item closes without the unsaved-changes prompt.
	 */
	private void submit() {
		if (sheetItem == null) {
			Toast.makeText(getActivity(), "数据不完整，提交失败",
					Toast.LENGTH_SHORT).show();
			return;
		}
		boolean success = true;
		if (callback != null) {
			success = callback.validate(sheetItem);
		}
		if (success)
			closeSheet(false);
	}

	/**
	 * Base task for the item requests. A non-empty "msg" in the reply becomes the error message
	 * and fails the task; otherwise checkResult decides, and the subclasses below override it to
	 * load the item. A JSONException sets a fixed error message.
	 */
	class SheetItemRequestTask extends ProgressTask {
		public SheetItemRequestTask() {
			super(getActivity());
			this.responseType = 1;
		}

		@Override
		protected boolean onJsonObject(JSONObject root) {
			try {
				String errmsg = JsonReader.optString(root, "msg",
						(String) null);
				if (!TextUtils.isEmpty(errmsg)) {
					this.errorMessage = errmsg;
				} else {
					return checkResult(root);
				}
			} catch (JSONException e) {
				this.errorMessage = "返回数据异常....";
				e.printStackTrace();
			}
			return false;
		}

		protected boolean checkResult(JSONObject root) throws JSONException {
			return true;
		}

		@Override
		protected void showResult(Boolean result) {
			super.showResult(result);
			// On success the fields are refreshed and the grid is rebound with watchers held off.
			// They are re-enabled only 200 ms later on the main thread, so cell text written while
			// the list rebinds in that window is not copied back into sheetItem.
			if (result) {
				refreshAll();
				suppressWatchers = true;
				itemAdapter.notifyDataSetChanged();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						suppressWatchers = false;
					}
				}, 200);
			}
		}
    }

	/**
	 * Posts the sheet id, goods id and two settings flags to create a new line; the reply's item
	 * replaces sheetItem, and on success the price field is focused after 300 ms.
	 */
	private void createNewItem(String sheetId, final String goodsId) {
		/* settings */
		SalesSettings settings = SalesSettings.getPrefs();

		/* request settings */
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		params.put("goodsID", goodsId);
		params.put("copyGoodsRemark", Boolean
				.toString(settings.isNewItemWithRemark()));
		params.put("useCustLastPrice", Boolean
				.toString(settings.isLastPrice()));

		new SheetItemRequestTask() {
			@Override
			protected boolean checkResult(JSONObject root)
					throws JSONException {
				loadSheetItem(root);
				return true;
			}

			@Override
			protected void showResult(Boolean result) {
				super.showResult(result);
				if (result) {
					/* focus to price */
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							priceEdit.requestFocus();
							FormatUtil.showKeyboard(getActivity(),
									priceEdit);
						}
					}, 300);
				}
			}
		}.execute(new HttpUriRequest[]{ HttpHelper.postRequest(
				"ExSheet/CreateNewSheetItem", params)});
	}

	/**
	 * Posts the sheet id and item id to fetch a line. On success the price field is focused with
	 * its text selected after 300 ms; on failure with closeOnError, the fragment returns to the
	 * sheet without a prompt.
	 */
	private void loadItem(String sheetId, int id, final boolean closeOnError) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		params.put("id", Integer.toString(id));

		new SheetItemRequestTask() {
			@Override
			protected boolean checkResult(JSONObject root)
					throws JSONException {
				loadSheetItem(root);
				return true;
			}

			@Override
			protected void showResult(Boolean result) {
				super.showResult(result);
				if (result) {
					/* focus to price */
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							priceEdit.requestFocus();
							priceEdit.selectAll();
							FormatUtil.showKeyboard(getActivity(),
									priceEdit);
						}
					}, 300);
				} else if (closeOnError) {
					/* close this sheet */
					closeSheet(false);
				}
			}
		}.execute(new HttpUriRequest[]{HttpHelper.postRequest(
				"ExSheet/QuerySheetItem", params)});
	}

	/**
	 * Replaces the goods of the current line, sending the same two settings flags as
	 * createNewItem.
	 */
	private void updateGoods(String goodsId) {
		/* settings */
		SalesSettings settings = SalesSettings.getPrefs();

		/* items */
		Map<String, String> items = new HashMap<String, String>();
		items.put("goodsID", goodsId);
		items.put("copyGoodsRemark", Boolean
				.toString(settings.isNewItemWithRemark()));
		items.put("useCustLastPrice", Boolean
				.toString(settings.isLastPrice()));
		updateItems(items);
	}

	/**
	 * Adds sheetID and the current line's goodsRowId as id only when the caller has not supplied
	 * them, so sheetItem must be non-null unless id is given. The reply's item replaces sheetItem.
	 */
	private void updateItems(Map<String, String> params) {
		/* request settings */
		if (!params.containsKey("sheetID"))
			params.put("sheetID", getSheetId());
		if (!params.containsKey("id"))
			params.put("id", Integer.toString(sheetItem.goodsRowId));
		new SheetItemRequestTask() {
			@Override
			protected boolean checkResult(JSONObject root)
					throws JSONException {
				loadSheetItem(root);
				return true;
			}
		}.execute(new HttpUriRequest[]{HttpHelper.postRequest(
				"ExSheet/UpdateItems", params)});
	}
}
