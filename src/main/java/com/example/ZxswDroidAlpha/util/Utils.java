/*
 * A bit test plus forwards to FormatUtil; formatDecimal follows formatQuantity, so trailing zeros
 * are dropped.
 */
package com.example.ZxswDroidAlpha.util;

import android.content.Context;
import android.view.View;

import java.math.BigDecimal;

public class Utils {
    public static boolean hasFlag(int mode, int flag) {
        // True when any bit of flag is set in mode: mode 6 with flag 2 is true, and flag 0 is
        // always false.
        return (mode & flag) != 0;
    }

    public static void hideKeyboard(Context context, View view) { FormatUtil.hideKeyboard(context, view); }
    public static void showKeyboard(Context context, View view) { FormatUtil.showKeyboard(context, view); }
    public static int dpToPx(Context context, float dp) { return FormatUtil.dpToPx(context, dp); }
    public static String formatDecimal(BigDecimal value) { return FormatUtil.formatQuantity(value); }
}
