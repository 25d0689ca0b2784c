/*
 * Stand-in for the Cloudipsp SDK's card form (see Cloudipsp): fields for the card number, the
 * expiry (MM/YY) and the CVV. confirm() checks them (Luhn check digit, an expiry not past, a CVV
 * of 3 or 4 digits), marks the first wrong field and gives the card, or null.
 */
package com.cloudipsp.android;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

public class CardInputView extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText cvv;

    public CardInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        number = field(context, "Numero carta", 19);
        expiry = field(context, "MM/AA", 5);
        cvv = field(context, "CVV", 4);
        expiry.setInputType(InputType.TYPE_CLASS_DATETIME);
    }

    private EditText field(Context context, String hint, int maxLength) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        addView(field);
        return field;
    }

    public Card confirm() {
        String pan = number.getText().toString().replace(" ", "");
        if (!pan.matches("\\d{12,19}") || !luhn(pan)) return wrong(number);
        String[] mmYy = expiry.getText().toString().split("/");
        if (mmYy.length != 2 || !mmYy[0].matches("\\d{1,2}") || !mmYy[1].matches("\\d{2}")) return wrong(expiry);
        int month = Integer.parseInt(mmYy[0]);
        int year = 2000 + Integer.parseInt(mmYy[1]);
        Calendar now = Calendar.getInstance();
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year * 12 + month < thisMonth) return wrong(expiry);
        String code = cvv.getText().toString();
        if (!code.matches("\\d{3,4}")) return wrong(cvv);
        return new Card(pan, month, year, code);
    }

    private static Card wrong(EditText field) {
        field.setError("Non valido");
        return null;
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
