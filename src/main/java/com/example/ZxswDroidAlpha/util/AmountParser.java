/*
 * Turns text into a BigDecimal and catches every parse failure.
 */
package com.example.ZxswDroidAlpha.util;

import java.math.BigDecimal;

/**
 * Reads a decimal typed by the user or sent by the server. Empty or bad text gives ZERO, never null.
 */
public class AmountParser {

    public static BigDecimal parse(String text) {
        try {
            // trim allows surrounding spaces. Null text fails in trim and text such as "12x" fails
            // in the constructor, and both give ZERO.
            return new BigDecimal(text.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal parseDecimal(String text) { return parse(text); }
}
