/*
 * Callback that reports a changed value as a label, a string value and an int type code.
 */
package com.example.ZxswDroidAlpha.Controls;

public interface ValueListener {

    void onValueChanged(String label, String value, int valueType);
}
