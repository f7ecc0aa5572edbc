package com.example.ZxswDroidAlpha.receipt;

import com.a.a.j;
import com.a.a.k;
import com.a.a.l;
import com.a.a.r;
import com.a.a.s;
import com.a.a.t;
import com.example.ZxswDroidAlpha.print.TextSize;

import java.lang.reflect.Type;

/**
 * Stores the TextSize code, which is the same byte setFontSize sends with GS !. fromCode must
 * accept every code that getCode returns.
 */
public class FontSizeAdapter implements k, t<TextSize> {

    @Override
    public Object b(final l json, final Type typeOfT, final j context) {
        return a(json, typeOfT, context);
    }

    public l a(final TextSize src, final Type typeOfSrc, final s context) {
        return new r(src.getCode());
    }

    public TextSize a(final l json, final Type typeOfT, final j context) {
        return TextSize.fromCode(json.f());
    }

}
