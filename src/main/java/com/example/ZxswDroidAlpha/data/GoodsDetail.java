/*
 * Extends a goods row with a price, a color list, size specs and two color-by-size tables:
 * sheetItems holds the quantities entered on the sheet and storeQuaItems holds stock. fillFromJson
 * fills the inherited fields first and then these, and sheetItemsToJson writes the sheet table
 * back as a JSON array string. Lookups match the color name ignoring case and the size by code,
 * and where several entries share a color the single-cell lookups return the first size match.
 * setQuantity changes only the sheet table, so balQua stays stale until recalcTotalQuantity is
 * called.
 */
package com.example.ZxswDroidAlpha.data;

import android.text.TextUtils;

import com.example.ZxswDroidAlpha.Activities.ActivityHelper;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带颜色尺码明细和库存明细的商品行
 */
public class GoodsDetail extends GoodsItem implements ActivityHelper.QualityDataProvider {
    public BigDecimal price1;
    public boolean hasColorSize;
    public BigDecimal storeQua;
    public String[] colors;
    public SizeSpec[] sizes;
    /**
     * Quantities entered on the sheet, one entry per color. setQuantity may replace this array
     * with a longer copy, so an array taken earlier through getSheets does not see colors appended
     * later.
     */
    public ColorSizeItem[] sheetItems;
    /**
     * Stock per color and size, read by getQuantity and getStoreQuantityTotal and never changed
     * here.
     */
    public ColorSizeItem[] storeQuaItems;

    @Override
    public String getSizeName(int sizeCode) {
        // Returns null both when no sizes were parsed and when no spec has the code; the first
        // spec with a matching code wins.
        if (sizes == null) return null;
        for (SizeSpec size : sizes) {
            if (size.sizeCode == sizeCode) {
                return size.sizeName;
            }
        }
        return null;
    }

    @Override
    public String[] getColorNames() {
        return colors;
    }

    @Override
    public SizeSpec[] getSizes() {
        return sizes;
    }

    @Override
    public ColorSizeItem[] getSheets() {
        return sheetItems;
    }

    /**
     * Returns null when there is no sheet table or the color is empty, and ZERO when the color or
     * size is not found; a sheet whose quantities are null is skipped. For example, with sheets
     * [red: {2: 5}], asking for (RED, 3) gives ZERO and (red, 2) gives 5.
     */
    public BigDecimal getSheetQuantity(String colorName, int sizeCode) {
        if (sheetItems == null || TextUtils.isEmpty(colorName)) {
            return null;
        }
        for (ColorSizeItem sheet : sheetItems) {
            if (!colorName.equalsIgnoreCase(sheet.colorOrSize)) continue;
            if (sheet.quantities == null) continue;
            for (SizeQuantity sizeQuantity : sheet.quantities) {
                if (sizeQuantity.sizeId == sizeCode) {
                    return sizeQuantity.quantity;
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 设置某颜色某尺码的数量，找不到时追加新项
     */
    public void setQuantity(String colorName, int sizeCode, BigDecimal value) {
        // Without a sheet table nothing is stored, not even a new color.
        if (sheetItems == null || TextUtils.isEmpty(colorName)) {
            return;
        }
        for (ColorSizeItem sheet : sheetItems) {
            if (!colorName.equalsIgnoreCase(sheet.colorOrSize)) continue;
            // A matching color whose quantities are null is skipped, so if no other entry matches,
            // the loop ends and a second entry for the same color is appended below.
            if (sheet.quantities == null) continue;
            for (SizeQuantity sizeQuantity : sheet.quantities) {
                if (sizeQuantity.sizeId == sizeCode) {
                    sizeQuantity.quantity = value;
                    return;
                }
            }
            // The color exists but the size does not, so the array is copied one longer with the
            // new size last; for example, sizes {1, 2} plus 4 become {1, 2, 4}.
            SizeQuantity newsq = new SizeQuantity();
            newsq.sizeId = sizeCode;
            newsq.quantity = value;
            SizeQuantity[] newqus = new SizeQuantity[sheet.quantities.length + 1];
            System.arraycopy(sheet.quantities, 0, newqus, 0, sheet.quantities.length);
            newqus[sheet.quantities.length] = newsq;
            sheet.quantities = newqus;
            return;
        }
        // No entry matched the color, so a new entry holding only this size is appended, and the
        // table is replaced by a copy one element longer.
        ColorSizeItem newsheet = new ColorSizeItem();
        newsheet.colorOrSize = colorName;
        newsheet.quantities = new SizeQuantity[]{new SizeQuantity()};
        newsheet.quantities[0].sizeId = sizeCode;
        newsheet.quantities[0].quantity = value;
        ColorSizeItem[] newsheets = new ColorSizeItem[sheetItems.length + 1];
        System.arraycopy(sheetItems, 0, newsheets, 0, sheetItems.length);
        newsheets[sheetItems.length] = newsheet;
        sheetItems = newsheets;
    }

    /**
     * Sums every quantity of every color in the sheet table into the inherited balQua, skipping
     * null arrays, null entries and null quantities; with no table the total is ZERO. For example,
     * red {1: 2, 2: 3} and blue {1: 1} give 6.
     */
    public void recalcTotalQuantity() {
        BigDecimal total = BigDecimal.ZERO;
        if (sheetItems != null) {
            for (ColorSizeItem ci : sheetItems) {
                if (ci.quantities != null) {
                    for (SizeQuantity sq : ci.quantities) {
                        if (sq == null) continue;
                        if (sq.quantity != null) {
                            total = total.add(sq.quantity);
                        }
                    }
                }
            }
        }
        balQua = total;
    }

    /**
     * 库存数量
     * @param colorName 颜色名称
     * @param sizeCode 尺码编码
     * @return 没有库存明细或颜色为空时返回 null，找不到时返回 0
     */
    @Override
    public BigDecimal getQuantity(String colorName, int sizeCode) {
        // Same lookup as getSheetQuantity, but over the stock table.
        if (storeQuaItems == null || TextUtils.isEmpty(colorName)) {
            return null;
        }
        for (ColorSizeItem storeSheet : storeQuaItems) {
            if (!colorName.equalsIgnoreCase(storeSheet.colorOrSize)) continue;
            if (storeSheet.quantities == null) continue;
            for (SizeQuantity sizeQuantity : storeSheet.quantities) {
                if (sizeQuantity.sizeId == sizeCode) {
                    return sizeQuantity.quantity;
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Adds every size of every stock entry whose color matches, so two entries named red with
     * totals 3 and 4 give 7. Returns null when there is no stock table or the color is empty.
     */
    public BigDecimal getStoreQuantityTotal(String colorName) {
        if (storeQuaItems == null || TextUtils.isEmpty(colorName)) {
            return null;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (ColorSizeItem storeSheet : storeQuaItems) {
            if (!colorName.equalsIgnoreCase(storeSheet.colorOrSize)) continue;
            if (storeSheet.quantities == null) continue;
            for (SizeQuantity storeSizeQuantity : storeSheet.quantities) {
                total = total.add(storeSizeQuantity.quantity);
            }
        }
        return total;
    }

    public static GoodsDetail parseFromJson(JSONObject json) throws JSONException {
        GoodsDetail goodsDetail = new GoodsDetail();
        fillFromJson(json, goodsDetail);
        return goodsDetail;
    }

    public static void fillFromJson(JSONObject json, GoodsDetail detail) throws JSONException {
        // The cast selects the GoodsItem overload; without it this call would resolve to this same
        // method and recurse without end.
        fillFromJson(json, (GoodsItem) detail);

        // Missing or null price and stock totals default to ZERO, while hasColorSize is read with
        // getBoolean and must be present.
        detail.price1 = JsonReader.optDecimal(json, "price1", BigDecimal.ZERO);
        detail.hasColorSize = json.getBoolean("hasColorSize");
        detail.storeQua = JsonReader.optDecimal(json, "storeQua", BigDecimal.ZERO);

        // 颜色
        JSONArray colorJson = json.optJSONArray("goodsColor");
        // Each absent array leaves its field null, which the lookups above treat as having no
        // data.
        if (colorJson != null) {
            detail.colors = new String[colorJson.length()];
            for (int i = 0; i < detail.colors.length; i++) {
                detail.colors[i] = colorJson.getString(i);
            }
        }

        // 尺码
        JSONArray sizeJson = json.optJSONArray("goodsSize");
        if (sizeJson != null) {
            detail.sizes = new SizeSpec[sizeJson.length()];
            for (int i = 0; i < detail.sizes.length; i++) {
                JSONObject goodsSizeJson = sizeJson.getJSONObject(i);
                detail.sizes[i] = SizeSpec.parse(goodsSizeJson);
            }
        }

        // 单据明细
        JSONArray sheetsJson = json.optJSONArray("sheetItems");
        if (sheetsJson != null) {
            detail.sheetItems = new ColorSizeItem[sheetsJson.length()];
            for (int i = 0; i < detail.sheetItems.length; i++) {
                JSONObject sheetJson = sheetsJson.getJSONObject(i);
                detail.sheetItems[i] = ColorSizeItem.parseFromJson(sheetJson);
            }
        }

        // 库存明细
        JSONArray storeQuaJson = json.optJSONArray("storeQuaItems");
        if (storeQuaJson != null) {
            detail.storeQuaItems = new ColorSizeItem[storeQuaJson.length()];
            for (int i = 0; i < detail.storeQuaItems.length; i++) {
                JSONObject storeQuaItemJson = storeQuaJson.getJSONObject(i);
                detail.storeQuaItems[i] = ColorSizeItem.parseFromJson(storeQuaItemJson);
            }
        }
    }

    /**
     * With no sheet table the result is the text of an empty array, [].
     */
    public String sheetItemsToJson() throws JSONException {
        JSONArray sheets = new JSONArray();
        if (this.sheetItems != null) {
            for (ColorSizeItem sizeGroupItem : this.sheetItems) {
                sheets.put(sizeGroupItem.toJson());
            }
        }
        return sheets.toString();
    }
}
