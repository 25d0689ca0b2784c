/*
 * Hosts the credit recharge fragment and coordinates it with the payment flows and dialogs, mostly
 * by posting events on the bus. For a chosen amount, confirm checks the current wallet, then
 * either opens PrivacyAndTermsActivity for unaccepted terms, posts InitPaymentClient, or shows a
 * single PAYMENT_NOT_ENABLE dialog. Outcomes come back through onActivityResult for the
 * Cloudpayments screen, onNewIntent for a Satispay return carrying a paymentId, and dialog
 * callbacks tagged for Braintree, XPay and RBKMONEY. A bottom sheet lets the user switch wallet,
 * and the showBottomSheet flag keeps more than one from being shown. The bus subscription is
 * active only between onResume and onPause.
 */
package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.braintreepayments.api.DropInRequest;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.CloudpaymentsUIReset;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayFirstPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayOneClickClientEvent;
import com.renrafen.vending.manager.eventbus.event.HandleProgressBarInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.InitPaymentClient;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalCancelEvent;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalConfirmEvent;
import com.renrafen.vending.manager.eventbus.event.ResetCreditPackageChoosen;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.payments.CloudpaymentsManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.model.singlerow.RowItem;
import com.renrafen.vending.model.singlerow.WalletRowItem;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.adapter.SheetItemsListAdapter;
import com.renrafen.vending.ui.fragment.CreditRechargeFragment;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.custom.CustomTypefaceSpan;
import com.renrafen.vending.ui.widget.dialogs.ConfirmOneClickDialog;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeData;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ru.cloudpayments.sdk.configuration.CloudpaymentsSDK;

/**
 * Activity used to display the {@link CreditRechargeFragment}
 */
public class CreditRechargeActivity extends SingleFragmentActivity implements
        ErrorDialog.ErrorDialogListener, ConfirmOneClickDialog.ConfirmOneClickDialogListener,
        XPayNoticeDialog.XPayNoticeDialogListener, BottomSheetListDialog.OnBottomSheetListDialogListener {

    /**
     * Intent extra holding the preset credit package handed to the fragment. It is -1 when absent.
     */
    public static final String CREDIT_PACK_PRESET = "CREDIT_PACK_PRESET";
    private static final String TAG = "CreditRechargeActivity";

    /**
     * Intent extra handed to the fragment as a string. It is null when absent.
     */
    public static final String PAGOPA_ID = "PAGOPA_ID";
    /**
     * Result code set by both the up button and back, so the caller receives the same code
     * whichever way the screen is left.
     */
    public static final int FROM_OPTION_ITEM_SELECTED = 111;
    // change wallet during recharge message dialog tag
    public static final String CHANGE_WALLET_MESSAGE_TAG = "CHANGE_WALLET_MESSAGE_TAG";
    public DropInRequest dropInRequest;

    // true while the wallet bottom sheet is shown
    private boolean showBottomSheet;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // display the back arrow in the toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_left_arrow_blue);

        // accessibility: content description for the up button
        getSupportActionBar().setHomeActionContentDescription(R.string.back_to_prev_page);
        Typeface tf = ResourcesCompat.getFont(this, R.font.gilroy_regular);
        // The title is an empty string, so the font span covers zero characters and no title text
        // appears.
        SpannableStringBuilder SS = new SpannableStringBuilder("");
        SS.setSpan (new CustomTypefaceSpan("", tf), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(SS);
        changeToolbarBackground(R.color.transparent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register to bus
        BusManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // unregister to bus
        BusManager.getInstance().unregister(this);
    }

    @Override
    protected Fragment createFragment(int position) {

        // Missing extras reach the fragment as -1 and null.
        return CreditRechargeFragment.newInstance(getIntent().getIntExtra(CREDIT_PACK_PRESET, -1), getIntent().getStringExtra(PAGOPA_ID));
    }

    @Override
    protected String getFragmentTag(int position) {
        return CreditRechargeFragment.TAG;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // go back
            setResult(FROM_OPTION_ITEM_SELECTED, new Intent());
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // start the online payment for the credit package chosen in the fragment
    @Subscribe
    public void onBuyEvent(CreditRechargeFragment.OnBuyEvent event) {
        // The Realm instance is closed by try-with-resources right after the event is posted.
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity current = UserWalletDAO.getCurrentWallet(realm);

            // Without a current wallet nothing happens. Unlike confirm, this path skips the terms
            // check and posts even when the recharge service is null.
            if (current != null) {

                // notify credit selected to online payment
                BusManager.getInstance().post(new InitPaymentClient(event.creditPackage, current.getWalletOnlineRechargeService()));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 carries Cloudpayments result keys. Result -1 is the value of RESULT_OK.
        if(requestCode == 3){
            if (resultCode == -1) {
                // Get Result Data
                long invoiceId = data.getLongExtra(CloudpaymentsSDK.IntentKeys.TransactionId.name(), 0);
                CloudpaymentsSDK.TransactionStatus status = (CloudpaymentsSDK.TransactionStatus) data.getSerializableExtra(CloudpaymentsSDK.IntentKeys.TransactionStatus.name());
                // The status is compared by enum name, ignoring case. Only a status named
                // succeeded leads to finalization, and any other status does nothing here.
                if (status != null && status.name().equalsIgnoreCase("succeeded")) {
                    try (Realm realm = Realm.getDefaultInstance()) {
                        // notify webapi
                        Log.v ("CLOUDPAYMENTS", "from " + TAG + "- called finalize");
                        WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                        // Currency, credit and brand for finalization come from the current
                        // wallet, which must exist at this point because it is read without a null
                        // check.
                        CloudpaymentsManager.INSTANCE.finalizeCloudpaymentsPayment(this, null, invoiceId, wallet.getWalletCurrencyCode(), wallet.getWalletCredit(), wallet.getWalletBrand(), null);
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, new OnlinePaymentFinalizeData(String.valueOf(invoiceId), "CLOUDPAYMENTS"));
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Set Default UI
                Handler mainThread = new Handler(Looper.getMainLooper());
                // The reset is posted through the main looper, so bus subscribers receive it on
                // the UI thread after this callback has returned.
                mainThread.post(() -> BusManager.getInstance().post(new CloudpaymentsUIReset()));
            }
        } else if(requestCode == 1024){
            // Request code 1024 closes this screen regardless of its result code.
            finish();
        }
    }

    @Override
    public void onDismiss(ErrorDialog dialogFragment) {
        // The dialog tag picks the follow-up: hide the fragment's progress bar, re-enable touch
        // after a rejected payment, close the screen when payment is not enabled, or restart
        // payment after the RBKMONEY notice. Tags not listed are ignored, and getTag() must not be
        // null.
        if(dialogFragment.getTag().equals("CLIENT_TOKEN_EMPTY") ||
                dialogFragment.getTag().equals("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG")){
            BusManager.getInstance().post(new HandleProgressBarInCreditRechargeFragment(false));

        }
        else if(dialogFragment.getTag().equals("BRAINTREE_PAYMENT_REJECTED") ||
                dialogFragment.getTag().equals("XPAY_PAYMENT_REJECTED")) {
            // enable touch again
            ViewUtil.enableDisableTouchInView(this, true);
        }
        else if(dialogFragment.getTag().equals("PAYMENT_NOT_ENABLE")) {
            // terminate the activity
            this.finish();
        }
        else if(dialogFragment.getTag().equals("RBKMONEY_DIALOG_TAG")) {
            // Payment restarts with the credit currently selected in the fragment and the current
            // wallet's service. This assumes a current wallet exists.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(CreditRechargeFragment.TAG);
            if (fragment instanceof  CreditRechargeFragment){
                CreditRechargeFragment creditRechargeFragment = (CreditRechargeFragment) fragment;
                BigDecimal credit = creditRechargeFragment.getCreditSelected();
                try (Realm realm = Realm.getDefaultInstance()) {
                    WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                    BusManager.getInstance().post(new InitPaymentClient(credit, currentWallet.getWalletOnlineRechargeService()));
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Every check runs before the cast, and only the first fragment in the manager is
        // considered. For example, a data URI ending in ?paymentId=abc passes abc to
        // finalizeSatispay, while a URI without that parameter is ignored.
        super.onNewIntent(intent);

        // finalize satispay payment from the returned paymentId
        if(!getSupportFragmentManager().getFragments().isEmpty()
                && getSupportFragmentManager().getFragments().get(0) != null
                && intent.getData() != null
                && getSupportFragmentManager().getFragments().get(0) instanceof CreditRechargeFragment
                && intent.getData().getQueryParameter("paymentId") != null) {
            ((CreditRechargeFragment)getSupportFragmentManager().getFragments().get(0)).finalizeSatispay(intent.getData().getQueryParameter("paymentId"));
        }
    }

    /**
     * Starts payment for the chosen amount once the current wallet allows it. With no current
     * wallet, nothing happens.
     */
    public void confirm(BigDecimal credit) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity current = UserWalletDAO.getCurrentWallet(realm);

            if (current != null) {

                PrivacyAndTermsRealmEntity termsPreference = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(current.getWalletBrand(), realm);
                // Terms not yet accepted send the user to PrivacyAndTermsActivity instead of
                // paying, unless the terms brand is "99". It is started without a result, so this
                // call ends there.
                if (termsPreference != null && !termsPreference.getLegalContentAccepted() && !termsPreference.getWalletBrand().equals("99")) {
                    // call terms and privacy dialog
                    Intent termsAndPrivacyActivity = new Intent(this, PrivacyAndTermsActivity.class);
                    termsAndPrivacyActivity.putExtra("WALLET_BRAND", current.getWalletBrand());
                    startActivity(termsAndPrivacyActivity);
                } else {
                    if (current.getWalletOnlineRechargeService() != null) {
                        // notify credit selected to online payment
                        BusManager.getInstance().post(new InitPaymentClient(credit, current.getWalletOnlineRechargeService()));
                    } else {

                        //open the dialog
                        if (getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
                            // initialize and show the error dialog
                            ErrorDialog.newInstance(
                                            getString(R.string.braintree_payment_not_enabled),
                                            getString(R.string.notice_dialog_title)
                                    )
                                    .show(getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
                        }
                    }
                }
            }

        }
    }

    // change wallet during recharge
    public void changeWalletOnRecharge(boolean isRecharging) {

        // While a recharge is running, only an informational dialog is shown, and at most one at a
        // time thanks to its tag. Otherwise the wallet picker opens.
        if (isRecharging) {

            //open the dialog
            if (getSupportFragmentManager().findFragmentByTag(CHANGE_WALLET_MESSAGE_TAG) == null) {
                // initialize and show the error dialog
                ErrorDialog.newInstance(
                                getString(R.string.change_wallet_during_recharge_message),
                                getString(R.string.notice_dialog_title)
                        )
                        .show(getSupportFragmentManager(), CHANGE_WALLET_MESSAGE_TAG);
            }
        } else {
            showBottomSheetMenu();
        }
    }

    public void  showBottomSheetMenu () {
        // The rows list the other active wallets, each shown by brand and name. The click handler
        // runs after this Realm instance has closed.
        try (Realm realm = Realm.getDefaultInstance()) {
            // get wallet list
            List<WalletRealmEntity> wallets = UserWalletDAO.getOtherActiveWalletsNoLastUpdate(realm);
            List<RowItem> elements = new ArrayList<>();
            // fill the list for menu
            for (WalletRealmEntity w:
                    wallets) {
                elements.add(new WalletRowItem(w.getWalletBrand(), w.getWalletName()));
            }

            // bottom sheet to choose the wallet
            BottomSheetListDialog bottomSheetDialog = new BottomSheetListDialog(CreditRechargeActivity.this, R.string.title_bottom_sheet_choose_wallet, this);
            // The flag blocks a second sheet while one is open and is cleared by a row pick or by
            // onDismiss. The dialog object is built even when it is not shown.
            if (!showBottomSheet){
                showBottomSheet = true;
                bottomSheetDialog.show(new SheetItemsListAdapter(elements, row -> {
                    showBottomSheet = false;
                    bottomSheetDialog.dismiss();
                    // The picked wallet is saved as current before the fragment's credit is read
                    // and the payment is decided.
                    MultiWalletManager.saveCurrentWalletWithUserId(((WalletRowItem) row).getWalletBrand(), UserDAO.getLoggedUserId(), false, SwitchWalletType.USER_CHANGE_WALLET, CreditRechargeActivity.this, true );
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(CreditRechargeFragment.TAG);
                    if (fragment instanceof CreditRechargeFragment) {
                        CreditRechargeFragment creditRechargeFragment = (CreditRechargeFragment) fragment;
                        BigDecimal credit = creditRechargeFragment.getCreditSelected();
                        // Only when walletsSize() is 1 does payment restart at once with the
                        // credit read above. Otherwise ResetCreditPackageChoosen is posted and no
                        // payment starts.
                        if (UserWalletDAO.walletsSize() == 1) {
                            // The outer realm is closed by the time a row is picked: a fresh one is read.
                            try (Realm realm1 = Realm.getDefaultInstance()) {
                                WalletRealmEntity current = UserWalletDAO.getCurrentWallet(realm1);
                                if (current != null && current.getWalletOnlineRechargeService() != null) {
                                    BusManager.getInstance().post(new InitPaymentClient(credit, current.getWalletOnlineRechargeService()));
                                } else {
                                    // Same single-instance guard as in confirm, so repeated picks
                                    // do not stack dialogs.
                                    if (getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
                                        ErrorDialog.newInstance(
                                                        getString(R.string.braintree_payment_not_enabled),
                                                        getString(R.string.notice_dialog_title)
                                                )
                                                .show(getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
                                    }
                                }
                            }
                        } else {
                            BusManager.getInstance().post(new ResetCreditPackageChoosen());
                        }
                    }
                }));
            }
        }
    }

    // for xpay

    @Override
    public void onOneClickPositiveButton(String token, String tokenPlat, String vpos, int creditPack, String credit, boolean saveCard, String nonce) {
        // The XPay one-click confirmation is relayed unchanged as a bus event for subscribers to
        // act on.
        BusManager.getInstance().post(new OneClickPayPalConfirmEvent(token, tokenPlat, vpos, creditPack, credit, saveCard, nonce));
    }

    @Override
    public void onOneClickNegativeButton() {
        BusManager.getInstance().post(new OneClickPayPalCancelEvent());
    }

    @Override
    public void onOK(XPayNoticeDialog dialog) {
        // isOnClick selects which event stored in the dialog is forwarded: the one-click client
        // event or the first-payment event.
        if (dialog.isOnClick()) {
            BusManager.getInstance().post(new HandleOpenXpayOneClickClientEvent(dialog.getOpenXpayOneClickClientEvent()));
        } else {
            BusManager.getInstance().post(new HandleOpenXpayFirstPaymentEvent(dialog.getOpenXpayFirstPaymentEvent()));
        }
    }

    @Override
    public void onDontShowAgain(XPayNoticeDialog dialog, boolean isChecked) {
        // The checkbox state is stored under NOTIFICATION_CREDIT_DIALOG_SHOWN, and true means the
        // box is checked.
        SharedPreferenceManager.get().save("NOTIFICATION_CREDIT_DIALOG_SHOWN", isChecked);
    }

    // bottom sheet closed
    @Override
    public void onDismiss() {
        // Clearing the flag here lets showBottomSheetMenu open a sheet again after the user closes
        // it without choosing.
        showBottomSheet = false;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CreditRechargeFragment.TAG);
        // Back is ignored while the fragment reports that it is disabled. The cast assumes the
        // fragment is registered under its tag.
        if(((CreditRechargeFragment)fragment).ismDisableBackpress()){ return; }

        // Touch is re-enabled before leaving, so a disable left from a payment attempt does not
        // carry over.
        ViewUtil.enableDisableTouchInView(this, true);

        // Same result code as the up button.
        setResult(FROM_OPTION_ITEM_SELECTED, new Intent());

        this.finish();
        super.onBackPressed();
    }

    @Override
    protected Activity getActivityForDispatch() {
        return this;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
