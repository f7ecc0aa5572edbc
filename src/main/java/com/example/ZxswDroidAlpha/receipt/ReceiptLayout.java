/*
 * A plain data model of a receipt layout (pixel sizes, top and bottom text items and table
 * columns), written out as JSON through a Gson set up with the TextSize and Align adapters.
 */
package com.example.ZxswDroidAlpha.receipt;

import android.graphics.Paint.Align;

import com.example.ZxswDroidAlpha.print.TextSize;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ReceiptLayout {
    /**
     * 纸宽，单位为像素
     */
    public int paperWidth;

    /**
     * 字符宽度，单位为像素
     */
    public int charWidth;

    /**
     * 单据的顶部项目列表
     */
    public TextItem[] topItems;

    /**
     * 单据的表格栏目列表
     */
    public ColumnSpec[] columns;

    /**
     * 单据的底部项目列表
     */
    public TextItem[] bottomItems;


    public String toJson(boolean pretty) {
        // The conversion happens only when the text has \n and no \r\n yet, so it never turns into
        // \r\r\n.
        final String json = createGson(pretty).toJson(this);

        //格式化输出时将换行符统一为 \r\n
        if (pretty && !json.contains("\r\n") && json.contains("\n"))
            return json.replace("\n", "\r\n");
        else
            return json;
    }

    //创建注册了字体和对齐方式适配器的 Gson
    protected static Gson createGson(boolean pretty) {
        final GsonBuilder builder = new GsonBuilder();
        // Only pretty output turns off HTML escaping, so compact JSON keeps Gson's default
        // escaping of characters such as < and >.
        if (pretty)
            builder.disableHtmlEscaping().setPrettyPrinting();
        builder.registerTypeAdapter(TextSize.class, new FontSizeAdapter());
        builder.registerTypeAdapter(Align.class, new PaintAlignAdapter());

        //返回创建的序列化的对象
        return builder.create();
    }

}
