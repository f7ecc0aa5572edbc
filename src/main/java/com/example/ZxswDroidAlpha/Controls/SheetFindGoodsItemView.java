/*
 * Inflates a goods row layout into itself and binds an image, id and name labels, and a
 * stock-quantity label to public fields that callers fill per row.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class SheetFindGoodsItemView extends LinearLayout {

    public ImageView goodsImage;
    public TextView  idText;
    public TextView  nameText;
    public TextView  storeQuaText;

    public SheetFindGoodsItemView(Context context)
    {
        this(context, null);
    }

    public SheetFindGoodsItemView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_sheet_find_goods_item, this);

        initViews();
    }

    private void initViews()
    {
        // The image is the only non-text child; callers set its picture themselves, since this
        // view sets nothing.
        goodsImage = (ImageView)findViewById(R.id.img_goods);
        idText = (TextView)findViewById(R.id.lbl_id);
        nameText = (TextView)findViewById(R.id.lbl_name);
        storeQuaText = (TextView)findViewById(R.id.lbl_store_qua);
    }

}
