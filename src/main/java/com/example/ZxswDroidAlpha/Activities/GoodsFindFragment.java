/*
 * Goods lookup dialog that sends the keyword, the sheet type and an optional sheet ID to
 * Find/Goods and lists code, name and stock quantity for each match. In onCreate the type picks
 * the mode and the image setting. EX and EC switch to mode 5, so this class draws its own rows,
 * and read the settings to decide whether to show thumbnails. Thumbnails load asynchronously
 * through Universal Image Loader and are matched to recycled rows by a view tag. Tapping a
 * thumbnail opens ImageViewerActivity for that goods code.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.Controls.SheetFindGoodsItemView;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.GoodsImageUrls;
import com.example.ZxswDroidAlpha.data.Row;
import com.example.ZxswDroidAlpha.session.SalesSettings;
import com.example.ZxswDroidAlpha.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsFindFragment extends FindFragment {
    private static final String TAG = GoodsFindFragment.class.getName();
    /**
     * Sheet type code, read in onCreate and sent as the sheetTitle parameter.
     */
    public String type;
    public String sheetId;
    private boolean isSpecialType;
    private boolean showImages;
    private DisplayImageOptions imageOptions;

    public GoodsFindFragment() {
        super.setAutoSelect(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // type must be assigned before the fragment is created, because a switch on a null String
        // throws NullPointerException.
        switch (type) {
            case "EX":
                isSpecialType = true;
                showImages = SalesSettings.getPrefs().isGoodsShowImageEx();
                break;
            case "EC":
                isSpecialType = true;
                showImages = SalesSettings.getPrefs().isGoodsShowImageEc();
                break;
            default:
                isSpecialType = false;
                showImages = false;
                break;
        }
        // Mode 5 combines flag 1, keyword search, with flag 4, rows built by createItemView; other
        // types use the base list rows.
        if (isSpecialType) {
            super.setMode(5);
        } else
            super.setMode(1);
    }

    @Override
    protected HttpUriRequest buildRequest(String keyword) {
        Map<String, String> para = new HashMap<String, String>();
        para.put("keyword", keyword);
        if (!TextUtils.isEmpty(type))
            para.put("sheetTitle", type);
        if (!TextUtils.isEmpty(keyword))
            para.put("keyword", keyword);
        if (!TextUtils.isEmpty(sheetId))
            para.put("sheetID", sheetId);
        // Image info is requested whenever this finder shows images.
        if (showImages)
            para.put("ImageInfo", "1");
        return HttpHelper.getRequest("Find/Goods", para);
    }

    @Override
    protected String getTitle() {
        return "查找商品";
    }

    @Override
    protected List<FindItem> parseItems(JSONObject json) throws JSONException {
        DataTable dt = DataTable.parse(json.optJSONObject("dt"));
        List<FindItem> items = new ArrayList<FindItem>();
        for (Row row : dt.rows) {
            GoodsItem item = new GoodsItem();
            item.code = row.getString("GoodsID");
            item.name = row.getString("GoodsName");
            item.hasImage = row.getInt("HasImage") != 0;
            // storeQuantity stays null when the reply has no StoreQua column.
            item.storeQuantity = row.hasColumn("StoreQua") ? row.getDecimal("StoreQua") : null;
            items.add(item);
        }
        return items;
    }

    @Override
    protected View createItemView(int position, FindItem item, View convertView, ViewGroup parent) {
        final GoodsItem goodsItem = (GoodsItem) item;
        SheetFindGoodsItemView view;
        if (convertView instanceof SheetFindGoodsItemView)
            view = (SheetFindGoodsItemView) convertView;
        else
            view = new SheetFindGoodsItemView(parent.getContext());

        if (item != null) {
            view.idText.setText(goodsItem.code);
            view.nameText.setText(goodsItem.name);
            // The image stays invisible until it has been loaded
            view.goodsImage.setVisibility(showImages ? View.INVISIBLE : View.GONE);
            view.storeQuaText.setText(Utils.formatDecimal(goodsItem.storeQuantity));
            // The tag is cleared first, so a recycled row that now has no image ignores any
            // pending load for its old item.
            view.goodsImage.setTag(null);
            if (showImages && goodsItem.hasImage) {
                String url = GoodsImageUrls.buildImageUrl(goodsItem.code);
                final String goodsCode = goodsItem.code;
                // Tag the view so a recycled row ignores images loaded for a previous item
                view.goodsImage.setTag(goodsCode);
                // Built once on first use and reused for every row, caching images in memory and
                // on disk.
                if (imageOptions == null) {
                    imageOptions = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();
                }

                final SheetFindGoodsItemView holder = view;
                ImageLoader.getInstance().loadImage(url, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        super.onLoadingComplete(imageUri, view, bitmap);
                        Log.d(TAG, "complete, currentTag = " + holder.goodsImage.getTag() + " oldTag = " + goodsCode);
                        // The row is updated only if it still shows the same goods code; a bitmap
                        // that arrives after the row was rebound to another item is dropped.
                        if (goodsCode.equals(holder.goodsImage.getTag())) {
                            Log.d(TAG, "update image");
                            holder.goodsImage.setVisibility(View.VISIBLE);
                            holder.goodsImage.setImageBitmap(bitmap);
                        }
                    }
                });

                view.goodsImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Bundle extra = new Bundle();
                        extra.putString("goodsID", goodsItem.code);
                        // The viewer receives the goods code under the goodsID extra.
                        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                        intent.putExtras(extra);
                        getActivity().startActivity(intent);
                    }
                });
            }
        } else {
            // With no item the texts are cleared and the image is hidden while keeping its space.
            view.idText.setText(null);
            view.nameText.setText(null);
            view.goodsImage.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public static GoodsFindFragment getInstance(Context context) {
        return (GoodsFindFragment) Fragment.instantiate(context, GoodsFindFragment.class.getName());
    }

    /**
     * Result row with goods fields; createItemView casts every item to this type, so parseItems
     * must return only GoodsItem instances.
     */
    private static class GoodsItem extends FindItem {
        public boolean hasImage;
        public BigDecimal storeQuantity;
    }
}
