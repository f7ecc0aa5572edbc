package com.example.ZxswDroidAlpha.receipt;

import android.graphics.Paint.Align;

import com.a.a.j;
import com.a.a.k;
import com.a.a.l;
import com.a.a.r;
import com.a.a.s;
import com.a.a.t;

import java.lang.reflect.Type;

public class PaintAlignAdapter implements k, t<Align> {

    @Override
    public Object b(final l json, final Type typeOfT, final j context) {
        return a(json, typeOfT, context);
    }

    public l a(final Align src, final Type typeOfSrc, final s context) {
        return new r(alignToCode(src));
    }

    public Align a(final l json, final Type typeOfT, final j context) {
        return codeToAlign(json.f());
    }

    /**
     * Codes 0, 1 and 2 must stay the inverse of codeToAlign, because stored templates hold these
     * numbers. A null align throws in the switch.
     */
    private static int alignToCode(Align align) {
        switch (align) {
            case LEFT:
                return 0;
            case CENTER:
                return 1;
            case RIGHT:
                return 2;
        }
        return -1;
    }

    /**
     * Any code other than 0 to 2 gives a null align.
     */
    private static Align codeToAlign(int code) {
        switch (code) {
            case 0:
                return Align.LEFT;
            case 1:
                return Align.CENTER;
            case 2:
                return Align.RIGHT;
        }
        return null;
    }

}
