/*
 * Stand-in for the XPay SDK's payment-page screen (see it.evroza.xpay.XPay). The SDK opens it over
 * the app; the stand-in's page shows nothing and closes at once, handing the payment's answer to
 * the app's callback as it closes.
 */
package it.evroza.xpay.webviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActivityFrontOfficeQP extends Activity {
    /** The answer of the page last opened, given once as it closes. */
    private static Runnable answer;

    public static void open(Context context, Runnable answer) {
        ActivityFrontOfficeQP.answer = answer;
        context.startActivity(new Intent(context, ActivityFrontOfficeQP.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
        Runnable closing = answer;
        answer = null;
        if (closing != null) closing.run();
    }
}
