package com.example.ZxswDroidAlpha.receipt;

import android.graphics.Paint.Align;

/**
 * position is a pixel offset added to the column's start. charWidth counts characters, not pixels.
 */
public class ColumnSpec {

    // 列头名称
    public String header;

    // 字段名称
    /*
     * goodsID 商品编号
     * goodsName 商品名称
     * balQua 数量
     * balAmo 金额
     * price 销售单价
     */
    public String fieldName;


    // 相对 X 坐标
    public Integer position;

    // 对齐方式
    public Align align;

    // 字符宽度
    public int charWidth;
}
