package com.renrafen.vending.ui.widget.dialogs;

/**
 * The birth-date picker shown when a birth date is entered (sign-up, privacy consent): the screens
 * show their date picker under this tag, so that only one is open at a time.
 */
public final class DatePickerEditProfileDialog {

    public static final String TAG = "DatePickerEditProfileDialog";

    private DatePickerEditProfileDialog() {
    }
}
