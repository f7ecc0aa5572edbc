/*
 * Forwards to FormatUtil.orEmpty, which turns null into an empty string.
 */
package com.example.ZxswDroidAlpha.util;

public class ParamUtil {
    public static String toParam(String s) { return FormatUtil.orEmpty(s); }
}
