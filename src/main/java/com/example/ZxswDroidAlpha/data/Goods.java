/*
 * Goods extends SheetItem with a price, a color and size flag, a list of color names, size specs,
 * and a quantity grid. In the grid, each ColorSizeItem holds one color and an array of
 * SizeQuantity entries keyed by size id. getAmount and setAmount read and write that grid,
 * matching color case-insensitively and size by id. sumBalance totals the grid into the inherited
 * balanceQty, and itemsJson serializes it. populateGoods fills the base SheetItem fields first and
 * then the goods-specific ones.
 */
package com.example.ZxswDroidAlpha.data;

import android.text.TextUtils;

import com.example.ZxswDroidAlpha.Activities.ActivityHelper;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 货品档案
 */
public class Goods extends SheetItem implements ActivityHelper.QualityDataProvider {
    public BigDecimal price;

    /**
     * 是否启用颜色尺码
     */
    public boolean hasColorSize;

    public BigDecimal totalAmount;

    public String[] colors;

    public SizeSpec[] sizes;

    public ColorSizeItem[] sheetItems;

    @Override
    public String getSizeName(int sizeCode) {
        if (sizes == null) return null;

        for (SizeSpec size : sizes) {
            if (size.sizeCode == sizeCode) return size.sizeName;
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
     * It returns null when there is no grid or the color key is empty, but ZERO when no entry
     * matches. Every item with a matching color is searched. For example, with {Red: size 1 → 2},
     * getAmount("red", 1) gives 2 and getAmount("red", 3) gives ZERO.
     */
    public BigDecimal getAmount(String colOrSize, int sizeId) {
        if (sheetItems == null
                || TextUtils.isEmpty(colOrSize)) return null;

        for (ColorSizeItem item : sheetItems) {
            if (colOrSize.equalsIgnoreCase(item.colorOrSize) && item.quantities != null) {
                for (SizeQuantity q : item.quantities) {
                    if (q.sizeId == sizeId) return q.quantity;
                }
            }
        }

        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getQuantity(String color, int size) {
        return null;
    }

    public BigDecimal getAmountByKey(String key) {
        return null;
    }

    /**
     * This does nothing when sheetItems is null or the key is empty, so it cannot create the first
     * item. An item with a matching color but null quantities is passed over, which leads to a new
     * item for that color being appended.
     */
    public void setAmount(String colOrSize, int sizeId, BigDecimal amount) {
        if (sheetItems == null
                || TextUtils.isEmpty(colOrSize)) return;

        for (ColorSizeItem item : sheetItems) {
            if (colOrSize.equalsIgnoreCase(item.colorOrSize) && item.quantities != null) {
                for (SizeQuantity q : item.quantities) {
                    if (q.sizeId == sizeId) {
                        q.quantity = amount;
                        return;
                    }
                }

                // The first matching color lacks this size, so its array is copied into one longer
                // by one with the new entry at the end. For example, [1→2] becomes [1→2,
                // 3→amount].
                SizeQuantity q = new SizeQuantity();
                q.sizeId = sizeId;
                q.quantity = amount;

                SizeQuantity[] arr = new SizeQuantity[item.quantities.length + 1];
                System.arraycopy(item.quantities, 0, arr, 0, item.quantities.length);
                arr[item.quantities.length] = q;
                item.quantities = arr;

                return;
            }
        }

        // No color matched, so a new color item holding one size entry is appended to a copy of
        // the grid.
        ColorSizeItem item = new ColorSizeItem();
        item.colorOrSize = colOrSize;
        item.quantities = new SizeQuantity[1];
        item.quantities[0] = new SizeQuantity();
        item.quantities[0].sizeId = sizeId;
        item.quantities[0].quantity = amount;

        ColorSizeItem[] arr = new ColorSizeItem[sheetItems.length + 1];
        System.arraycopy(sheetItems, 0, arr, 0, sheetItems.length);
        arr[sheetItems.length] = item;
        sheetItems = arr;
    }

    /**
     * 重新统计单品数量
     */
    public void sumBalance() {
        // It starts from ZERO, so an empty or null grid sets balanceQty to ZERO; null arrays,
        // entries and quantities are skipped.
        BigDecimal amount = BigDecimal.ZERO;
        if (sheetItems != null) {
            for (ColorSizeItem ci : sheetItems) {
                if (ci.quantities == null) continue;

                for (SizeQuantity qi : ci.quantities) {
                    if (qi == null || qi.quantity == null) continue;

                    amount = amount.add(qi.quantity);
                }
            }
        }

        this.balanceQty = amount;
    }

    /**
     * 转换成json数组
     */
    public String itemsJson() throws JSONException {
        // A null grid serializes as "[]".
        JSONArray arr = new JSONArray();
        if (sheetItems != null) {
            for (ColorSizeItem item : sheetItems) {
                arr.put(item.toJson());
            }
        }

        return arr.toString();
    }

    //--------------------Static Methods--------------------

    public static Goods parseGoods(JSONObject json) throws JSONException {
        Goods goods = new Goods();
        populateGoods(json, goods);
        return goods;
    }

    public static void populateGoods(JSONObject json, Goods goods) throws JSONException {
        // This resolves to the static SheetItem.populate, so every key that method requires must
        // be present here too.
        populate(json, goods);

        // price1 and hasColorSize are required. The three arrays are optional and leave their
        // fields null when absent, not empty.
        goods.price = new BigDecimal(json.getString("price1"));

        goods.hasColorSize = json.getBoolean("hasColorSize");

        JSONArray arr = json.optJSONArray("goodsColor");
        if (arr != null) {
            goods.colors = new String[arr.length()];
            for (int i = 0; i < goods.colors.length; i++) {
                goods.colors[i] = arr.getString(i);
            }
        }

        arr = json.optJSONArray("goodsSize");
        if (arr != null) {
            goods.sizes = new SizeSpec[arr.length()];
            for (int i = 0; i < goods.sizes.length; i++) {
                JSONObject item = arr.getJSONObject(i);
                goods.sizes[i] = SizeSpec.parse(item);
            }
        }

        arr = json.optJSONArray("sheetItems");
        if (arr != null) {
            goods.sheetItems = new ColorSizeItem[arr.length()];
            for (int i = 0; i < goods.sheetItems.length; i++) {
                JSONObject item = arr.getJSONObject(i);
                goods.sheetItems[i] = ColorSizeItem.parseFromJson(item);
            }
        }
    }
}
