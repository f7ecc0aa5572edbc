package com.example.ZxswDroidAlpha.receipt;

import android.graphics.Paint.Align;

import com.example.ZxswDroidAlpha.print.TextSize;

/**
 * When isCommand is set, text holds hex pairs that are sent raw. Replacement keys match
 * case-insensitively, so SheetId is the same as sheetID. A null position ignores align.
 */
public class TextItem {

    // 是否为一行特殊的指令，此时 text 为十六进制表示的原始字节
    public boolean isCommand = false;

    // 文本内容
    public String text = null;

    // 文本中以 %s 占位符指代的字段
    /**
     * key SheetId 单据编号
     * key BalQua 数量（全单）
     * key BalAmo 金额（全单）
     * key PassDate 单据日期
     * key PassDate_t 单据日期含时间
     * key PrintDate 打印日期
     * key PrintDate_t 打印日期含时间
     * key StoreName 门店名称
     * key CustName 客户名称
     * key Remark 备注
     * key RowCount 商品行数
     * key Operator 操作员
     * key PassBy 业务员
     * key LastArrear 上期欠款
     * key Payed 本次收款
     * key UnPay 本次欠款
     * key CustAmo 客户余额
     */
    public String[] replacement = null;

    //在同一行打印时，横向的绝对位置，由行首至该点的像素距离
    public Integer position = null;

    //打印时使用的字体
    public TextSize fontSize = TextSize.Normal;

    // 仅在同一行中使用了 X 坐标时有效
    public Align align = Align.LEFT;

    // 打印完后是否换行
    public boolean withLF = true;

}
