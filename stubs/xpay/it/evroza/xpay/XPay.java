/*
 * Stand-in for the XPay card-payment SDK (renamed package it.evroza.xpay), which no registry here
 * serves. A payment SDK is a billing service and is not rebuilt: this stand-in's payment page shows
 * nothing and it reaches no gateway. Every payment started through it ends unpaid (the user cancels,
 * or the service answers an error) unless a test's own call sets testPaidBrand.
 */
package it.evroza.xpay;

import android.content.Context;
import android.text.TextUtils;

import it.evroza.xpay.Utils.CardFormat;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.MacConfig;
import it.evroza.xpay.WebApi.Classes.BackOffice;
import it.evroza.xpay.WebApi.Classes.FrontOffice;
import it.evroza.xpay.WebApi.Classes.HostedPayments;
import it.evroza.xpay.WebApi.Classes.PrimiPagamentiRecurring;
import it.evroza.xpay.WebApi.Classes.Ricorrenze;

import java.util.HashMap;

public class XPay {
    /** MAC settings of the last client created; the requests and answers are signed with its key. */
    public static MacConfig macConfig;
    /** Card number formats by brand, read by the native card form. */
    public static HashMap<String, CardFormat> cardConfig;
    /**
     * Test hook: null (the default) makes every payment end cancelled; a test that sets a brand
     * (e.g. "VISA") gets its payments confirmed as paid with that brand.
     */
    public static volatile String testPaidBrand;

    public final FrontOffice FrontOffice;
    public final BackOffice BackOffice = new BackOffice();
    public final HostedPayments HostedPayments = new HostedPayments();
    public final Ricorrenze Ricorrenze = new Ricorrenze();
    public final PrimiPagamentiRecurring PrimiPagamentiRecurring = new PrimiPagamentiRecurring();

    /** The real SDK refuses rooted devices; no host here is one, so this never throws. */
    public XPay(Context context, String secretKey) throws DeviceRootedException {
        macConfig = new MacConfig(secretKey);
        FrontOffice = new FrontOffice(context);
    }

    public static boolean isXPayInitializedWithSecretKey() {
        return macConfig != null && !TextUtils.isEmpty(macConfig.getSecretKey());
    }
}
