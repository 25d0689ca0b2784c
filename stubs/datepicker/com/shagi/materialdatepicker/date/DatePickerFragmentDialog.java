/*
 * Stand-in for Material Date Picker's DatePickerFragmentDialog (com.shagi:material-datepicker),
 * which no registry here serves: a DialogFragment showing the platform's DatePickerDialog with the
 * given date, latest date, title, button texts and colours, and handing the picked date
 * (month zero-based, as Calendar.MONTH) to the listener.
 */
package com.shagi.materialdatepicker.date;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class DatePickerFragmentDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerFragmentDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private long maxDate = -1;
    private String title;
    private int okText;
    private int cancelText;
    private Integer okColor;
    private Integer cancelColor;

    public static DatePickerFragmentDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerFragmentDialog dialog = new DatePickerFragmentDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOkText(int okText) {
        this.okText = okText;
    }

    public void setCancelText(int cancelText) {
        this.cancelText = cancelText;
    }

    public void setOkColor(int okColor) {
        this.okColor = okColor;
    }

    public void setCancelColor(int cancelColor) {
        this.cancelColor = cancelColor;
    }

    /** The platform picker draws its header and calendar in the theme's accent colour. */
    public void setAccentColor(int accentColor) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // This platform dialog takes no accent colour, so what setAccentColor is given goes
        // unused, whereas the library's own picker draws its header and selected day in that
        // colour.
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (picker, y, m, d) -> {
            if (listener != null) listener.onDateSet(this, y, m, d);
        }, year, month, day);
        if (maxDate != -1) dialog.getDatePicker().setMaxDate(maxDate);
        if (title != null) dialog.setTitle(title);
        if (okText != 0) dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(okText), dialog);
        if (cancelText != 0) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(cancelText), dialog);
        dialog.setOnShowListener(shown -> {
            colour(dialog.getButton(DialogInterface.BUTTON_POSITIVE), okColor);
            colour(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), cancelColor);
        });
        return dialog;
    }

    private static void colour(Button button, Integer color) {
        if (button != null && color != null) button.setTextColor(color);
    }
}
