/*
 * Forwards display formatting and keyboard showing to FormatUtil under other names. Prices get two
 * decimals like amounts, and discounts lose their trailing zeros like quantities.
 */
package com.example.ZxswDroidAlpha.util;

import android.content.Context;
import android.view.View;

import java.math.BigDecimal;

public class DisplayUtils {
    public static String formatAmount(BigDecimal value) { return FormatUtil.formatAmount(value); }
    public static String formatPrice(BigDecimal value) { return FormatUtil.formatPrice(value); }
    public static String formatDiscount(BigDecimal value) { return FormatUtil.formatDiscount(value); }
    public static String formatQuantity(BigDecimal value) { return FormatUtil.formatQuantity(value); }
    public static void showKeyboard(Context context, View view) { FormatUtil.showKeyboard(context, view); }
}
