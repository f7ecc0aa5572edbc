/*
 * Forwards decimal parsing to AmountParser, so bad text gives zero.
 */
package com.example.ZxswDroidAlpha.util;

import java.math.BigDecimal;

public class NumberUtils {
    public static BigDecimal parseDecimal(String text) { return AmountParser.parse(text); }
}
