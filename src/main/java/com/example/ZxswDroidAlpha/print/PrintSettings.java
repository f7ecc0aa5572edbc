package com.example.ZxswDroidAlpha.print;

public class PrintSettings {
    public float paperWidth;    // 纸张宽度。单位cm
    /**
     * No unit is stated. ReceiptRenderer doubles this value into the printer line spacing before
     * the image.
     */
    public int paddingTop;      // 顶部空白高度
    public int paddingBottom;   // 底部空白高度，单位像素
    public String customFont;   // 自定义字体文件名
    public boolean renderTextCustomFont;    // 绘制文本时是否使用自定义字体
    public boolean renderNumCustomFont;    // 绘制数字时是否使用自定义字体
    public boolean antiAlias;   // 是否平滑

    // region 表格区域。坐标原点为图片左上角

    public int tableStartX;         // 起点
    public int tableStartY;
    public int tableLineHeight;     // 行高
    public int tableFontSize;
    public int tableCellPadding;    // 单元格内边距
    /**
     * Added to every cell baseline; negative values raise the text.
     */
    public int tableCellOffsetVert;    // 垂直基线偏移

    // endregion
}
