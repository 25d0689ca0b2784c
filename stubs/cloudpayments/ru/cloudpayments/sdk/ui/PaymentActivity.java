/* Stand-in for the CloudPayments payment screen (see CloudpaymentsSDK): it takes no card and ends cancelled. */
package ru.cloudpayments.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
