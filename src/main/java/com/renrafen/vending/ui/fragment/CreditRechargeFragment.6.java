package com.renrafen.vending.ui.fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import com.braintreepayments.api.DropInListener;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayFirstPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayOneClickClientEvent;
import com.renrafen.vending.manager.eventbus.event.OpenCloudpaymentsClientEvent;
import com.renrafen.vending.manager.eventbus.event.OpenEasyTransacClientEvent;
import com.renrafen.vending.manager.eventbus.event.OpenFondyPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.OpenWordlineClientEvent;
import com.renrafen.vending.manager.eventbus.event.OpenXpayFirstPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.OpenXpayOneClickClientEvent;
import com.renrafen.vending.manager.eventbus.event.StartGpayPaymentProcessEvent;
import com.renrafen.vending.manager.eventbus.event.StartSatispayPaymentProcessEvent;
import com.renrafen.vending.manager.payments.ChromeTabResultHelper;
import com.renrafen.vending.manager.payments.CloudpaymentsManager;
import com.renrafen.vending.manager.payments.XPayManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.model.dto.PaymentMethod;
import com.renrafen.vending.model.dto.PaymentMethodXpay;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.activity.CreditRechargeActivity;
import com.renrafen.vending.ui.activity.FondyPaymentActivity;
import com.renrafen.vending.ui.activity.MainPageActivity;
import com.renrafen.vending.ui.nexi_gpay.NexiGpayPaymentActivity;
import com.renrafen.vending.ui.widget.bottomsheet.OneClickPaymentMethodBottomSheet;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentEndData;
import com.squareup.otto.Subscribe;
import io.realm.Realm;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.XPay;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Recharge screen that starts the online top-up for each payment provider, driven by Otto events;
 * it also listens for XPay error dialogs and Braintree Drop-in results.
 */
public class CreditRechargeFragment extends TrackedFragment implements XPayErrorDialog.XPayErrorDialogListener, XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener, DropInListener {

    public static final String TAG;

    /**
     * Position in mCodCreditPackage of the selected package; it starts at the first package.
     */
    private int mIndexCreditPackage = 0;

    private String mNamePaymentMethod;

    private long mLastClickTime;

    private boolean mFirstPayment;

    private ChromeTabResultHelper helper;

    private boolean checkXpayInit;

    private boolean mXpayDeviceRooted;

    private XPay xPay;

    /**
     * Set to true whenever an XPay payment flow is started, whether or not the device was flagged
     * as rooted.
     */
    private boolean refreshUiMutex = false;




    @Subscribe
    public void onOpenEasyTransacClientEvent(OpenEasyTransacClientEvent event) {
        // Two-step lookup: the index picks a package code, and the code maps to its amount. An
        // index past the list end throws, and a code missing from the map gives null, which fails
        // later at floatValue().
        BigDecimal creditSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        // openChromeTab sets helper synchronously, so the check below always sees the result of
        // this launch.
        openChromeTab(event.getUrl());
         if (helper instanceof ChromeTabResultHelper.OK){
             // The Realm closes at the end of this block, so the wallet entity must only be read
             // inside it.
             try (Realm realm = Realm.getDefaultInstance()) {
                 WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                 EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, new OnlinePaymentEndData(wallet.getWalletBrand(), wallet.getWalletCredit().floatValue(), creditSelected.floatValue(), event.getPaymentId(), -1, "", "EASYTRANSAC"));
                 AnalyticsManager.getInstance(requireContext()).logOnlineRechargeEvent(creditSelected.floatValue(), wallet.getWalletCurrencyCode(), wallet.getWalletBrand(), "credit_card");
             }
             if (requireActivity() instanceof CreditRechargeActivity) {
                 // 901 marks an EasyTransac recharge; Wordline uses 902 so the calling activity
                 // can tell them apart.
                 requireActivity().setResult(901);
                 requireActivity().finish();
             } else if (requireActivity() instanceof MainPageActivity) {
                 ((MainPageActivity)requireActivity()).moveToHomeTab();
             }
        }else if(helper instanceof ChromeTabResultHelper.KO) {
             // Closing this dialog leaves the screen the same way a successful launch does, so the
             // user is not left on the recharge page.
             AlertDialogManager.INSTANCE.showFullScreenErrorDialog(requireActivity(),
                     R.string.generic_something_went_wrong_error,
                     getText(R.string.no_browser_found),
                     R.string.generic_close,
                     () -> {
                         if (requireActivity() instanceof CreditRechargeActivity) {
                             requireActivity().setResult(901);
                             requireActivity().finish();
                         } else if (requireActivity() instanceof MainPageActivity) {
                             ((MainPageActivity)requireActivity()).moveToHomeTab();
                         }
                         // The callback is a Kotlin function type, so the Java lambda has to
                         // return Unit explicitly.
                         return Unit.INSTANCE;
                     },
                     null,
                     null,
                     null,
                     null).show();

         }
    }


    private Map<String, BigDecimal> mLookUpCreditPackage;

    private List<String> mCodCreditPackage;

    /**
     * Event called from the event bus when the following happens:
     * the app receives a response to the call made in order to open
     * the client used to pay (wordlineClient)
     *
     * @param event of type OpenWordlineClientEvent containing: the url to start the client for the payment.
     */
    @Subscribe
    public void onOpenWordlineClientEvent(OpenWordlineClientEvent event) {
        BigDecimal creditSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        openChromeTab(event.getUrl());
        if (helper instanceof ChromeTabResultHelper.OK){
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, new OnlinePaymentEndData(wallet.getWalletBrand(), wallet.getWalletCredit().floatValue(), creditSelected.floatValue(), event.getPaymentId(), -1, "", "WORDLINE"));
            }
            if (requireActivity() instanceof CreditRechargeActivity) {
                // Wordline result code, kept distinct from EasyTransac's 901.
                requireActivity().setResult(902);
                requireActivity().finish();
            } else if (requireActivity() instanceof MainPageActivity) {
                ((MainPageActivity)requireActivity()).moveToHomeTab();
            }
        }else if(helper instanceof ChromeTabResultHelper.KO) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getText(R.string.no_browser_found),
                    R.string.generic_close,
                    () -> {
                        if (requireActivity() instanceof CreditRechargeActivity) {
                            requireActivity().setResult(902);
                            requireActivity().finish();
                        } else if (requireActivity() instanceof MainPageActivity) {
                            ((MainPageActivity)requireActivity()).moveToHomeTab();
                        }
                        return Unit.INSTANCE;
                    },
                    null,
                    null,
                    null,
                    null).show();

        }
    }

    @Subscribe
    public void onOpenCloudpaymentsClientEvent(OpenCloudpaymentsClientEvent event){
        Log.v("CLOUDPAYMENTS", "from " + TAG + "- called openUI");
        CloudpaymentsManager.INSTANCE.openPaymentUI(
                requireActivity(),
                3,
                event.getResponse().getMerchandPublicId(),
                event.getCreditSelected(),
                event.getWalletCurrencyCode(),
                event.getResponse().getInvoiceId(),
                event.getUserId(),
                false
        );
    }

    private void openChromeTab(String url) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                    .build();
            // The flag is set on the tab's own intent before launch, so the tab is started with
            // the activity-stack clearing of FLAG_ACTIVITY_CLEAR_TOP.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.launchUrl(this.requireActivity(), Uri.parse(url));
            helper = ChromeTabResultHelper.OK.INSTANCE;
        } catch (ActivityNotFoundException ex) {
            // No activity can open the URL. KO makes callers show the "no browser found" dialog
            // instead of logging a payment end.
            helper = ChromeTabResultHelper.KO.INSTANCE;
        }
    }

    public void makeXpayOneClick(PaymentMethodXpay xpay) {
        // Offline: show one error dialog. The tag lookup stops repeated taps from stacking copies.
        if (OSUtils.hasInternetConnection(requireActivity())) {
            // False marks this as a one-click payment on a saved contract, not a first payment.
            mFirstPayment = false;
            mNamePaymentMethod = xpay.getName();
            initXPayClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), xpay.getContractNumber());
        } else {
            if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                ErrorDialog.newInstance(this.getString(R.string.error_no_internet_connection), this.getString(R.string.notice_dialog_title))
                        .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }

        }
    }

    @Subscribe
    public void onOpenXpayOneClickClientEvent(OpenXpayOneClickClientEvent event) {

        // The event is changed in place, so both the direct path and the notice dialog see the
        // reduced list. Only ",GOOGLEPAY" with a leading comma is removed, e.g.
        // "CC,GOOGLEPAY,AMEX" becomes "CC,AMEX". A list that starts with GOOGLEPAY keeps it.
        String s = event.xPayInitResponse.getEnabledMop().replace(",GOOGLEPAY","");
        event.xPayInitResponse.setEnabledMop(s);

        // The notice dialog is skipped once it has been shown, or when there is no URL to open.
        // The payment then proceeds at once.
        if (SharedPreferenceManager.get().getBoolean("NOTIFICATION_CREDIT_DIALOG_SHOWN", false) || event.xPayInitResponse.getUrl() == null || event.xPayInitResponse.getUrl().isEmpty()) {
            handleOpenXpayOneClickClientEvent(event);
            return;
        }

        BigDecimal creditSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));

        // The tag check stops a second event from opening a duplicate notice dialog.
        if (getFragmentManager().findFragmentByTag(XPayNoticeDialog.TAG) == null) {
            XPayNoticeDialog dialog = new XPayNoticeDialog();
            dialog.setCreditSelected(creditSelected);
            // true tells the dialog it carries a one-click event; the first-payment path passes
            // false.
            dialog.setOnClick(true);
            dialog.setOpenXpayOneClickClientEvent(event);
            dialog.show(getFragmentManager(), XPayNoticeDialog.TAG);
        }
    }

    @Subscribe
    public void onHandleOpenXpayOneClickClientEvent(HandleOpenXpayOneClickClientEvent handleOpenXpayOneClickClientEvent) {
        // Unwraps the stored one-click event and follows the same path as when no notice is
        // needed.
        handleOpenXpayOneClickClientEvent(handleOpenXpayOneClickClientEvent.openXpayOneClickClientEvent);
    }

    private void handleOpenXpayOneClickClientEvent(OpenXpayOneClickClientEvent event) {
        try {
            // Reset first so a rooted result from an earlier attempt does not carry over. If the
            // constructor throws, xPay keeps its previous value.
            this.mXpayDeviceRooted = false;
            this.xPay = new XPay(requireActivity(), event.xPayInitResponse.getSecretKey());
        } catch (DeviceRootedException e) {
            this.mXpayDeviceRooted = true;
        }
        checkXpayInit = true;
        refreshUiMutex = true;

        // The amount comes from XPayManager, not from the locally selected package index.
        paymentRequest(XPayManager.getInstance(getContext()).getmCreditSelected(),
                event.xPayInitResponse.getApiKey(),
                event.xPayInitResponse.getOrderNumber(),
                event.xPayInitResponse.getContractNumber(),
                event.xPayInitResponse.getUrl(),
                event.xPayInitResponse.getOverrideUrl(),
                event.xPayInitResponse.getEnabledMop(),
                event.xPayInitResponse.getxpayTimeout());
    }

    @Subscribe
    public void onOpenXpayFirstPaymentEvent(OpenXpayFirstPaymentEvent event) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // The wallet result is not used here.
            UserWalletDAO.getCurrentWallet(realm);

            if (SharedPreferenceManager.get().getBoolean("NOTIFICATION_CREDIT_DIALOG_SHOWN", false) || event.xPayInitResponse.getUrl() == null || event.xPayInitResponse.getUrl().isEmpty()) {
                handleOpenXpayFirstPaymentEvent(event);
                return;
            }
            BigDecimal creditSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));

            if (getFragmentManager().findFragmentByTag(XPayNoticeDialog.TAG) == null) {
                XPayNoticeDialog dialog = new XPayNoticeDialog();
                dialog.setCreditSelected(creditSelected);
                dialog.setOnClick(false);
                dialog.setOpenXpayFirstPaymentEvent(event);
                dialog.show(getFragmentManager(), XPayNoticeDialog.TAG);
            }
        }
    }

    @Subscribe
    public void onOpenFondyPaymentEvent(OpenFondyPaymentEvent event){
        // With an Edenred wallet enabled, the user picks the method from a bottom sheet; otherwise
        // Fondy opens directly.
        if(hasWalletEdenredEnabled()){
            new OneClickPaymentMethodBottomSheet(getContext(),null, new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
                @Override
                public void onGpayClicked() {

                }

                @Override
                public void onSatispayClicked() {

                }

                @Override
                public void onEdenredClicked() {
                    // Taps within 1000 ms of the last recorded click are ignored.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
                    startEdenredFlow();
                }

                @Override
                public void onItemClick(PaymentMethod paymentMethod) {

                }

                @Override
                public void onAddNewMethod() {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
                    // The timestamp is recorded before the activity starts, so a second tap in the
                    // next second is rejected.
                    mLastClickTime = SystemClock.elapsedRealtime();
                    startFondyPaymentActivity(event);
                }

                @Override
                public void onItemSwipeToDelete(PaymentMethod paymentMethod) {

                }
            }).show();
        }else{
            startFondyPaymentActivity(event);
        }
    }

    private void startFondyPaymentActivity(OpenFondyPaymentEvent event) {
        Intent intent = new Intent(requireActivity(), FondyPaymentActivity.class);
        try(Realm realm = Realm.getDefaultInstance()){
            intent.putExtra("currency",UserWalletDAO.getCurrentWallet(realm).getWalletCurrencyCode());
        }
        intent.putExtra("merchant_id",event.getFondyInitResponse().getMerchantId());
        intent.putExtra("amount_multiplier",event.getFondyInitResponse().getAmountMultiplicativeFactor());
        // toBigInteger drops the fraction before the int conversion, e.g. 12.75 becomes 12.
        // Scaling is passed separately as amount_multiplier.
        intent.putExtra("amount",getCreditSelected().toBigInteger().intValue());
        intent.putExtra("order_number",event.getFondyInitResponse().getOrderNumber());
        // 807 identifies the Fondy result in onActivityResult.
        startActivityForResult(intent, 807);
    }

    @Subscribe
    public void onOpenXpayFirstPaymentEvent(HandleOpenXpayFirstPaymentEvent handleOpenXpayFirstPaymentEvent) {
        handleOpenXpayFirstPaymentEvent(handleOpenXpayFirstPaymentEvent.openXpayFirstPaymentEvent);
    }

    private void handleOpenXpayFirstPaymentEvent(OpenXpayFirstPaymentEvent event) {
        try {
            this.mXpayDeviceRooted = false;
            this.xPay = new XPay(requireActivity(), event.xPayInitResponse.getSecretKey());
        } catch (DeviceRootedException e) {
            this.mXpayDeviceRooted = true;
        }
        checkXpayInit = true;
        refreshUiMutex = true;

        paymentFirstPaymentRequest(XPayManager.getInstance(getContext()).getmCreditSelected(),
                event.xPayInitResponse.getApiKey(),
                event.xPayInitResponse.getOrderNumber(),
                event.xPayInitResponse.getUrl(),
                event.xPayInitResponse.getOverrideUrl(),
                event.xPayInitResponse.getEnabledMop(),
                event.xPayInitResponse.getxpayTimeout());
    }

    @Subscribe
    public void onStartGpayPaymentProcessEvent(StartGpayPaymentProcessEvent event) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            // The intent is built with the application context, but it is started from the
            // fragment, so the result returns here under request code 5.
            Intent intent = new Intent(SmartVendingApplication.appContext, NexiGpayPaymentActivity.class);
            intent.putExtra("alias", event.xPayInitResponse.getApiKey());
            intent.putExtra("secretKey", event.xPayInitResponse.getSecretKey());
            intent.putExtra("terminalId", event.xPayInitResponse.getGooglePayParams().getTerminalId());
            intent.putExtra("currency", wallet.getWalletCurrencyCode());
            intent.putExtra("nation", wallet.getWalletCountryCode());
            // longValue drops any fractional part of the package amount, e.g. 2.50 becomes 2.
            intent.putExtra("amount", mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)).longValue());
            intent.putExtra("merchantName", event.xPayInitResponse.getGooglePayParams().getMerchantName());
            intent.putExtra("codTrans", event.xPayInitResponse.getOrderNumber());
            startActivityForResult(intent, 5);
        }catch (Exception e){
            CrashlyticsManager.INSTANCE.reportException(e);
        }
    }

    @Subscribe
    public void onStartSatispayPaymentProcessEvent(StartSatispayPaymentProcessEvent event){
        // The redirect URL is opened by whichever app handles it. If none can, startActivity
        // throws and the catch shows the error dialog.
        Intent satiSpay = new Intent(Intent.ACTION_VIEW, Uri.parse(event.satispayInitResponse.getRedirectUrl()));
        try{
            startActivity(satiSpay);
        }catch (Exception ex){
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getText(R.string.no_browser_found),
                    R.string.generic_close,
                    () -> {
                        if (requireActivity() instanceof CreditRechargeActivity) {
                            // Unlike the card providers, no result is set before finishing, so the
                            // caller receives the default cancelled result.
                            requireActivity().finish();
                        } else if (requireActivity() instanceof MainPageActivity) {
                            ((MainPageActivity)requireActivity()).moveToHomeTab();
                        }
                        return Unit.INSTANCE;
                    },
                    null,
                    null,
                    null,
                    null).show();
        }
    }
}
