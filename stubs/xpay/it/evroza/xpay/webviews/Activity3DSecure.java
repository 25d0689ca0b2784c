/* Stand-in for the XPay SDK's 3-D Secure screen (see it.evroza.xpay.XPay): the stand-in's gateway sends no 3-D Secure page. */
package it.evroza.xpay.webviews;

import android.app.Activity;

public class Activity3DSecure extends Activity {
}
