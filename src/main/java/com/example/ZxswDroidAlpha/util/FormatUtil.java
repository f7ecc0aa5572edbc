/*
 * Static helpers used across the screens. Many methods are other names for one rule and follow the
 * method they call. Null strings become "" or a given default. Amounts print at two decimals and
 * quantities without trailing zeros, and both print "" for null. Dates use DATE_FORMAT unless a
 * pattern is passed. The rest are file reading and writing, path joining, soft keyboard and window
 * helpers, and a dp to pixel conversion.
 */
package com.example.ZxswDroidAlpha.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Text, number and date formatting shared by the screens, plus a few small UI and file helpers.
 */
public class FormatUtil {
    /**
     * formatDate(Date) and parseDate both use this pattern, so a date formatted here parses back
     * to the same day.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String format(String s) { return orEmpty(s); }
    public static String toParamValue(String s) { return orEmpty(s); }
    public static String toParam(String s) { return orEmpty(s); }
    public static String toQueryValue(String s) { return orEmpty(s); }
    public static String emptyIfNull(String s) { return orEmpty(s); }
    public static String nullToEmpty(String s) { return orEmpty(s); }

    /**
     * Only null is replaced; an empty string is kept as it is.
     */
    public static <T> T coalesce(T value, T def) {
        return value == null ? def : value;
    }

    public static <T> T orDefault(T value, T def) { return coalesce(value, def); }
    public static String valueOrDefault(String value, String def) { return coalesce(value, def); }
    public static String ifNull(String value, String def) { return coalesce(value, def); }
    public static Object defaultIfNull(Object value, Object def) { return coalesce(value, def); }

    /** Amounts: two decimals; null gives "". */
    public static String formatAmount(BigDecimal value) {
        // Rounds half-up to two places: 3.455 gives "3.46" and 12 gives "12.00". toPlainString
        // keeps very large or small values out of exponent form.
        return value == null ? "" : value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public static String format(BigDecimal value) { return formatAmount(value); }
    public static String formatPrice(BigDecimal value) { return formatAmount(value); }
    public static String formatMoney(BigDecimal value) { return formatAmount(value); }

    /** Quantities and ratios: no trailing zeros; null gives "". */
    public static String formatQuantity(BigDecimal value) {
        // stripTrailingZeros alone can give exponent form, turning 100 into 1E+2, so toPlainString
        // is needed to print "100". For example, 0.8500 prints "0.85".
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    public static String formatQty(BigDecimal value) { return formatQuantity(value); }
    public static String formatNumber(BigDecimal value) { return formatQuantity(value); }
    public static String formatDiscount(BigDecimal value) { return formatQuantity(value); }

    public static String formatRedBlue(int redBlue) {
        // Only 1 and -1 get labels; any other value is printed as its number.
        switch (redBlue) {
            case 1:
                return "蓝单";
            case -1:
                return "红单";
            default:
                return Integer.toString(redBlue);
        }
    }

    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat is made per call, because its instances hold parse state and are
        // not safe to share across threads. It uses the default locale and time zone.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date, String pattern) { return formatDate(date, pattern); }

    public static String formatDate(Date date) {
        return formatDate(date, DATE_FORMAT);
    }

    /** The sheet's date and time when it has one, otherwise its date. */
    public static String formatDate(String dateTime, String date) {
        // An empty or null dateTime falls back to date, and a null date gives "".
        return TextUtils.isEmpty(dateTime) ? orEmpty(date) : dateTime;
    }

    public static String formatSheetDate(String dateTime, String date) { return formatDate(dateTime, date); }
    public static String formatPassDate(String dateTime, String date) { return formatDate(dateTime, date); }

    /** Unreadable text gives today. */
    public static Date parseDate(String text) {
        try {
            // Any failure, null text included, returns the current moment, time of day and all.
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (Exception e) {
            return new Date();
        }
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar carries overflow into the month and year, and negative days count back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static int compare(int lhs, int rhs) {
        // Returns exactly -1, 0 or 1, and cannot overflow the way lhs - rhs can for values far
        // apart.
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    public static int compareInts(int lhs, int rhs) { return compare(lhs, rhs); }

    public static void copyArray(Object[] src, int srcPos, Object[] dest, int destPos, int length) {
        // A zero or negative length copies nothing; System.arraycopy alone would throw on a
        // negative length.
        if (length > 0)
            System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static String readText(File file, String charset) throws IOException {
        // The buffer is sized from the file length up front and readFully must fill it. The stream
        // is closed even when reading throws.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return new String(data, charset);
    }

    public static void writeText(File file, String text, String charset) {
        // Overwrites the file. Any IOException, an unknown charset included, is printed and not
        // passed on, so callers cannot tell that the write failed.
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes(charset));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String combinePath(String base, String path) {
        if (TextUtils.isEmpty(base))
            return path;
        // Exactly one slash goes between a base that lacks one and path: "a" + "b" and "a/" + "b"
        // both give "a/b". path itself is not trimmed.
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    public static void setupWindow(Window window) {
        // Keeps the soft keyboard hidden when the window first appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public static void showKeyboard(Context context, View view) {
        // The view takes focus first so the keyboard has a target. SHOW_IMPLICIT asks for the
        // keyboard without forcing it.
        view.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSoftInput(Context context, View view) { showKeyboard(context, view); }

    public static void hideKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        // The decor view's token stands for the whole window, so the keyboard is hidden whichever
        // view has focus.
        hideKeyboard(activity, activity.getWindow().getDecorView());
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
        // 1.5 is 4.5, which gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int toPixels(Context context, float dp) { return dpToPx(context, dp); }

    /** Called after a sheet page is shown again: its options menu is rebuilt. */
    public static void refreshActivity(Activity activity) {
        // Marks the options menu stale so that it is rebuilt through the activity's prepare
        // callbacks.
        activity.invalidateOptionsMenu();
    }

    public static void onFragmentClosed(Activity activity) { refreshActivity(activity); }
}
