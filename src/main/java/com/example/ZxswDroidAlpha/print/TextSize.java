/*
 * Text size modes, each paired with an integer code.
 */
package com.example.ZxswDroidAlpha.print;

public enum TextSize {

    Normal(0),
    DoubleWidth(1),
    DoubleHeight(16),
    /**
     * Its code 17 is the sum of the DoubleHeight (16) and DoubleWidth (1) codes.
     */
    Double(17);

    TextSize(int value) {
        code = value;
    }

    private int code;

    public int getCode() {
        return code;
    }

    /**
     * Maps a code back to its constant, returning null for any unlisted value.
     */
    public static TextSize fromCode(int value) {
        switch (value) {
            case 0:
                return Normal;
            case 1:
                return DoubleWidth;
            case 16:
                return DoubleHeight;
            case 17:
                return Double;
            default:
                return null;
        }
    }

}
