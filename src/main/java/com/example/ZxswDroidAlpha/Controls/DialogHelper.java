/*
 * Builds and immediately shows AlertDialogs for messages, text entry and date picking, and returns
 * each dialog so callers can dismiss it later. The one- and two-button alerts funnel into
 * showTripleButtonAlert, passing null for the labels they don't use. In every builder, a button is
 * added only when its label is non-null. A label with a null callback still gives a button that
 * just closes the dialog. The input and date dialogs wrap their callbacks, so the caller gets the
 * editor or the picked date at click time.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

public class DialogHelper
{
    /**
     * Receives the EditText itself rather than its text, so the callback reads whatever is typed
     * when the button is pressed.
     */
    public interface InputCallback { void onTextEntered(DialogInterface dialog, EditText editor, int which); }
    public interface DateCallback { void onDatePicked(DialogInterface dialog, Date date, int which); }

    public static AlertDialog showAlert(final Context context, final String message, final String title, final String onyes, final DialogInterface.OnClickListener callback)
    {
        return showTripleButtonAlert(context, message, title, onyes, callback, null, null, null, null);
    }

    public static AlertDialog showDualButtonAlert(final Context context, String message, String title, String onyes, DialogInterface.OnClickListener onYesCallback, String onno, DialogInterface.OnClickListener onNoCallback)
    {
        return showTripleButtonAlert(context, message, title, onyes, onYesCallback, onno, onNoCallback, null, null);
    }

    /**
     * Each part is optional: a null label skips its button even when a callback is given, so a
     * null onno with a non-null onNoCallback shows no negative button.
     */
    public static AlertDialog showTripleButtonAlert(final Context context, String message, String title, String onyes, DialogInterface.OnClickListener onYesCallback, String onno, DialogInterface.OnClickListener onNoCallback, String onMiddle, DialogInterface.OnClickListener onMiddleCallback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (message != null) builder.setMessage(message);
        if (title != null) builder.setTitle(title);
        if (onyes != null) builder.setPositiveButton(onyes, onYesCallback);
        if (onno != null) builder.setNegativeButton(onno, onNoCallback);
        if (onMiddle != null) builder.setNeutralButton(onMiddle, onMiddleCallback);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showInputDialog(final Context context, String value, String title, String onyes, final InputCallback onYesCallback, String onno, final InputCallback onNoCallback)
    {
        return showTextInputDialog(context, value, title, InputType.TYPE_CLASS_TEXT, onyes, onYesCallback, onno, onNoCallback);
    }

    /**
     * inputType is applied to the editor as given, letting callers ask for numeric or password
     * entry; showInputDialog passes plain text.
     */
    public static AlertDialog showTextInputDialog(final Context context, String value, String title, int inputType, String onyes, final InputCallback onYesCallback, String onno, final InputCallback onNoCallback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        builder.setView(input);
        input.setInputType(inputType);

        // A null value leaves the editor empty; otherwise the value is prefilled for the user to
        // edit.
        if (value != null) input.setText(value);
        if (title != null) builder.setTitle(title);
        if (onyes != null)
        {
            builder.setPositiveButton(onyes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onYesCallback != null)
                        onYesCallback.onTextEntered(dialog, input, which);
                }
            });
        }
        if (onno != null)
        {
            builder.setNegativeButton(onno, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onNoCallback != null)
                        onNoCallback.onTextEntered(dialog, input, which);
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * value must be non-null because the calendar is seeded from it; builder.show creates and
     * shows the dialog in one call.
     */
    public static AlertDialog showDatePickerDialog(Context context, String title, Date value, String buttonTrue, final DateCallback trueCallback, String buttonFalse, final DateCallback falseCallback)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        DatePicker picker = new DatePicker(context);
        // Calendar and DatePicker both count months from 0, so the fields pass straight through;
        // the listener keeps calendar in step with the picker.
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change, so the hour and minute of value carry over into
                // the date given to the callbacks.
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(picker);
        if (title != null)
            builder.setTitle(title);
        if (buttonTrue != null)
        {
            builder.setPositiveButton(buttonTrue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Both buttons report the last picked date, so the callbacks tell confirm from
                    // cancel only by which button fired.
                    if (trueCallback != null)
                        trueCallback.onDatePicked(dialogInterface, calendar.getTime(), i);
                }
            });
        }
        if (buttonFalse != null)
        {
            builder.setNegativeButton(buttonFalse, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (falseCallback != null)
                        falseCallback.onDatePicked(dialogInterface,calendar.getTime(), i);
                }
            });
        }
        return builder.show();
    }
}
