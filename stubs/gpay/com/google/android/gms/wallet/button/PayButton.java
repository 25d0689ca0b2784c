/*
 * Stand-in for Google Pay's button (com.google.android.gms.wallet.button.PayButton from
 * play-services-wallet, which no registry here serves). The app only places it in two layouts'
 * bindings; this is a plain button that says what it is.
 */
package com.google.android.gms.wallet.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PayButton extends Button {
    public PayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Google Pay");
    }
}
