/* Stand-in for the XPay SDK's payment-page screen (see it.evroza.xpay.XPay): the stand-in opens no page, so nothing starts it. */
package it.evroza.xpay.webviews;

import android.app.Activity;

public class ActivityFrontOfficeQP extends Activity {
}
