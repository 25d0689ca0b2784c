package com.renrafen.vending.ui.activity;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.CloudpaymentsUIReset;
import com.renrafen.vending.manager.eventbus.event.OpenPromoAuthDialog;
import com.renrafen.vending.manager.eventbus.event.SendProfileImgConsentEvent;
import com.renrafen.vending.manager.eventbus.event.SetOverlayOnRecyclerViewHomePage;
import com.renrafen.vending.manager.eventbus.event.ShowSurveyEvent;
import com.renrafen.vending.manager.payments.CloudpaymentsManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.manager.trust.DelegateInitApp;
import com.renrafen.vending.model.VendingMachine;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.FilterContactsResponse;
import com.renrafen.vending.persistence.dao.ContactsStringDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.ContactsStringRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.additional_services.AdditionalServicesActivity;
import com.renrafen.vending.ui.connection.ConnectionActivity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.fridge.FridgeActivity;
import com.renrafen.vending.ui.micro_market.MicroMarketActivity;
import com.renrafen.vending.ui.survey.SurveyBottomSheet;
import com.renrafen.vending.ui.survey.model.SurveyUtils;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener;
import com.renrafen.vending.ui.widget.dialogs.AddPhoneNumCreditTransferDialog;
import com.renrafen.vending.ui.widget.dialogs.AfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ConfirmOneClickDialog;
import com.renrafen.vending.ui.widget.dialogs.DeleteProfileImgDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendGiftDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendMicroCreditDialog;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.FbSyncCheckDialog;
import com.renrafen.vending.ui.widget.dialogs.NFCRequestDialog;
import com.renrafen.vending.ui.widget.dialogs.PromoRefusedDialog;
import com.renrafen.vending.ui.widget.dialogs.ReportCreditProblemOnCurrentWalletDialog;
import com.renrafen.vending.ui.widget.dialogs.RequestRefoundAfterConnectionFailedDialog;
import com.renrafen.vending.ui.widget.dialogs.SettingAfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.UserNotRegisteredDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeData;
import com.renrafen.vending.util.os.SettingsHelper;
import com.squareup.otto.Subscribe;
import io.realm.Realm;
import java.io.Serializable;
import java.util.List;
import kotlin.Unit;

import ru.cloudpayments.sdk.configuration.CloudpaymentsSDK;

import update_phone_number.EditPhoneNumberFragment;

/**
 * Main screen that hosts the bottom navigation and the NavHostFragment, and acts as the listener
 * for many dialogs and fragments. Results from launched activities and permission requests are
 * routed back into navigation from here.
 */
@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S1192", "squid:S3776"})
public class MainPageActivity extends Hilt_MainPageActivity implements

        XPayErrorDialog.XPayErrorDialogListener,
        ErrorDialog.ErrorDialogListener,
        FacebookCallback<LoginResult>,
        FbSyncCheckDialog.FbSyncCheckDialogListener,
        DeleteProfileImgDialog.DeleteProfileImgDialogListener,
        AfterPurchaseDialog.AfterPurchaseDialogListener,
        LinkedListFirstEventNotifier.OnFirstEventQueueListener,
        EnableSendGiftDialog.EnableSendGiftDialogListener,
        EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener,
        SettingsFragment.UpdateSettingInterface,
        ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener,
        LoaderManager.LoaderCallbacks<List<ContactInfo>>,
        PromoRefusedDialog.PromoRefusedDialogListener,
        RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener,
        ConfirmOneClickDialog.ConfirmOneClickDialogListener,
        NewProfileFragment.ProfileChangesListener,
        NFCRequestDialog.NFCRequestDialogListener,
        XPayNoticeDialog.XPayNoticeDialogListener,
        CardNfcFragment.CardNfcListener,
        BaseLoadingListener,
        TicketAlredyOpenedDialog.TicketAlredyOpenedListener,
        SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener,
        BottomSheetListDialog.OnBottomSheetListDialogListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
        UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    public static final String TAG;

    //region View
    BottomNavigationView bottomNavigationView;
    public ImageView imageAccountView;

    //endregion

    private String bleAddressForActivityResult;
    private Boolean isBackgroundToForgeroundPerformed = false;
    private boolean isFromHistory = false;
    private SurveyBottomSheet surveyBottomSheet;
    private AutoLoginType autoLoginType = AutoLoginType.NORMAL;

    public NavHostFragment mNavHostFragment;
    NavController mNavController;

    /**
     * Enumeration used to adapt user behaviour according to how he got
     * authenticated
     */
    private enum AutoLoginType {
        NORMAL,
        /**
         * After an NFC-tap login, the survey bottom sheet is not shown automatically.
         */
        AFTER_TAP_NFC,
    }

    // Otto may call this off the main thread, so the dialog is built inside runOnUiThread.
    @Subscribe
    public void onOpenPromoAuthDialog(OpenPromoAuthDialog event) {
        runOnUiThread(() -> AlertDialogManager.INSTANCE.showAdvDialog(
                MainPageActivity.this,
                com.renrafen.vending.R.string.no_promo_for_you_title,
                com.renrafen.vending.R.string.no_promo_for_you_message,
                com.renrafen.vending.R.string.go_to_settings,
                (dialog, which) -> onGoToTermsAndConditionsClicked(null),
                null,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadPromoAdv();
                    }
                },
                true
        ));
    }

    @Subscribe
    public void onShowSurveyEvent(ShowSurveyEvent event) {
        // Check if we need to show or not the "profile" button on navBar
        if (UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0)
            imageAccountView.setVisibility(View.VISIBLE);
        else
            imageAccountView.setVisibility(View.GONE);
        // Don't show the surveyBottomSheet if the last login was performed by NFC tap
        // but only if that surveyList isn't null and not empty
        if (autoLoginType != AutoLoginType.AFTER_TAP_NFC && SurveyUtils.INSTANCE.getSurveyList() != null && !SurveyUtils.INSTANCE.getSurveyList().isEmpty()) {
            // Showing a DialogFragment after state is saved would throw IllegalStateException, so
            // the sheet is skipped instead.
            if (!mNavHostFragment.getChildFragmentManager().isStateSaved()) {
                surveyBottomSheet = new SurveyBottomSheet(MainPageActivity.this);
                surveyBottomSheet.show(mNavHostFragment.getChildFragmentManager(), null);
            }
        }


    }

    // Branches are chosen by requestCode first, and each one then checks its own result codes. The
    // resultCode 200 branch and the Facebook callback manager at the end only see request codes
    // that none of the earlier conditions matched. That includes request 10 while location is off,
    // and request 9345 with a result other than RESULT_OK.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reset on every result, before any branch runs.
        isBackgroundToForgeroundPerformed = false;

        // Runs for every request code, including 1, which returns right after. The back stack is
        // popped only when the top child fragment is EditPhoneNumberFragment.
        if (resultCode == 100 || resultCode == 1) {
            if (mNavHostFragment.getChildFragmentManager().getFragments().get(0) instanceof EditPhoneNumberFragment) {
                mNavController.popBackStack();
            }
        }

        if (requestCode == 1) {
            return;
        } else if (requestCode == 500) {
            if (resultCode == Activity.RESULT_OK || resultCode == 100) {
                Intent intent = ConnectionActivity.getConnectionNavigationIntent(this, null, null, true, true);
                // The connection screen is started with request 88, so its outcome comes back
                // through the 88 branch below.
                startActivityForResult(intent, 88);
            }
        } else if (requestCode == 501) {
            if (resultCode == Activity.RESULT_OK || resultCode == 100) {
                // Resumes scanning on the BLE address that was stored before this activity was
                // launched.
                startScanning(bleAddressForActivityResult, true);
            }
        } else if (requestCode == 2) {
            offlineControl();
        } else if (requestCode == 4) {
            // Any result other than 7 clears mInitScanning and goes back home.
            if (resultCode != 7) {
                mInitScanning = false;
                setHomeSection();
            }
        } else if (requestCode == 139) {
            if (resultCode == 14) {
                setHomeSection();
            }
        } else if (requestCode == 135) {
            if (resultCode == 8) {
                Bundle bundle = data.getBundleExtra("micromarket");

                if (null != bundle) {
                    Intent intent = MicroMarketActivity.getUnlockIntentWithBundle(this, bundle);
                    // Started with request 124, so a later 67 result from this screen opens the
                    // reports section.
                    startActivityForResult(intent, 124);
                }
            } else if (resultCode == 16) {
                Bundle bundle = data.getBundleExtra("micromarket");

                if (null != bundle) {
                    Intent intent = MicroMarketActivity.getCartIntent(this, MicroMarketActivity.getServiceDataFromBundle(bundle));
                    startActivityForResult(intent, 124);
                }
            } else if (resultCode == 18) {
                Bundle bundle = data.getBundleExtra("qr_ble_bundle");

                if (null != bundle) {
                    // The VendingMachine is stored in the bundle under the same key that was used
                    // for the bundle extra.
                    VendingMachine vendingMachine = (VendingMachine) bundle.getSerializable("qr_ble_bundle");
                    if (null != vendingMachine) {
                        checkPermissionForScanAndProceed(vendingMachine.getBleAddress(), false);
                    }
                }
            } else if (resultCode == 67) {
                clearToolbar();
                setupReportToolbar();
            } else if (resultCode == 12) {
                Bundle bundle = data.getBundleExtra("fridge");

                if (null != bundle) {
                    proceedFromVm(FridgeActivity.getVmFromBundle(bundle));
                }
            } else if (resultCode == 13) {
                AlertDialogManager.INSTANCE.showFullScreenHappyDialog(this,
                        com.renrafen.vending.R.string.proceed_with_additional_service_title,
                        getString(com.renrafen.vending.R.string.proceed_with_additional_service_message),
                        com.renrafen.vending.R.string.proceed_with_additional_service_button,
                        () -> {
                            setAdditionalService();
                            return Unit.INSTANCE;
                        }, null, null);
            } else if (resultCode == 14) {
                setHomeSection();
            }
        } else if (requestCode == 88) {
            if (resultCode == 4) {
                doLogout(true);
            } else if (resultCode == 8) {
                Bundle bundle = data.getBundleExtra("micromarket");

                if (null != bundle) {
                    Intent intent = MicroMarketActivity.getUnlockIntentWithBundle(this, bundle);
                    startActivityForResult(intent, 124);
                }
            } else if (resultCode == 12) {
                Bundle bundle = data.getBundleExtra("fridge");

                if (null != bundle) {
                    Intent intent = FridgeActivity.getFridgeIntentWithBundle(this, bundle);
                    startActivityForResult(intent, 126);
                }
            } else {
                // The flag is only cleared here; reading it triggers nothing else.
                if (SharedPreferenceManager.get().getBoolean("PROMO_DOWNLOAD_FROM_CONN_ACTIVITY", false)) {
                    SharedPreferenceManager.get().save("PROMO_DOWNLOAD_FROM_CONN_ACTIVITY", false);
                }
                // Check if we need to show or not the "profile" button on navBar
                if (UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0)
                    imageAccountView.setVisibility(View.VISIBLE);
                else
                    imageAccountView.setVisibility(View.GONE);
                // Same survey rule as onShowSurveyEvent. The sheet is also skipped once fragment
                // state has been saved.
                if (autoLoginType != AutoLoginType.AFTER_TAP_NFC && SurveyUtils.INSTANCE.getSurveyList() != null
                        && !SurveyUtils.INSTANCE.getSurveyList().isEmpty()
                        && !mNavHostFragment.getChildFragmentManager().isStateSaved()) {
                    surveyBottomSheet = new SurveyBottomSheet(MainPageActivity.this);
                    surveyBottomSheet.show(mNavHostFragment.getChildFragmentManager(), null);
                }
            }
        } else if (requestCode == 124) {
            if (resultCode == 67) {
                // The report toolbar is set up before navigating to the reports destination.
                clearToolbar();
                setupReportToolbar();
                mNavHostFragment.getNavController().navigate(R.id.reports);
            }
        }
        //FRIDGE-RESULT
        else if (requestCode == 126) {
            // Result 4 logs out with true and 998 with false. Any other result does nothing.
            if (resultCode == 4) {
                doLogout(true);
            } else if (resultCode == 998) {
                doLogout(false);
            }
        } else if (requestCode == 9) {
            // Returns home only for an existing user (NEW_USER false) when SOCIAL_STATE is 999. A
            // missing SOCIAL_STATE counts as 0.
            if (resultCode == Activity.RESULT_OK && !data.getBooleanExtra("NEW_USER", false)
                    && SharedPreferenceManager.get().getInt("SOCIAL_STATE", 0) == 999) {
                moveToHomeTabFromActivity();
            }
        } else if (requestCode == 10 && SettingsHelper.getLocationMode(this) != Settings.Secure.LOCATION_MODE_OFF) {
            // Opens the connection screen only if the Bluetooth check passes.
            if (checkBluetoothStatus(true)) {
                goToConnectionActivity(false, false);
            }
        } else if (requestCode == 13) {
            Fragment navHost = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
            //Check current destination
            if (com.renrafen.vending.R.id.setting == mNavController.getCurrentDestination().getId()) ((SettingsFragment) navHost).removeLoadingSpinner();
        } else if (requestCode == 30) {
            Fragment navHost = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
        } else if (requestCode == 14) {
            // Posting through a main-looper Handler delivers the bus event on the main thread,
            // after this callback has returned.
            new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(false)));
        } else if (requestCode == 17) {
            new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(false)));
        } else if (requestCode == 16) {
            // nothing to do for this request
        } else if (requestCode == 19) {
            moveToHomeTabFromActivity();
            loadPromoAdv();
        }
        /* CLOUDPAYMENTS RESULT */
        else if (requestCode == 3) {
            // Result 0 means the payment was cancelled, and the checkout UI is reset. Result 2
            // carries the transaction outcome.
            if (resultCode == 0) {
                // CLOUDPAYMENTS TRANSACTION CANCELED - RETURN TO CHECKOUT ACTIVITY
                new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new CloudpaymentsUIReset()));
            } else if (resultCode == 2) {
                // Get information about transaction status object available via Intent
                long transactionId = data.getLongExtra(CloudpaymentsSDK.IntentKeys.TransactionId.name(), 0);

                // Проверяйте статус транзакции
                // If status is "succeeded", then finish transaction on the server side.
                CloudpaymentsSDK.TransactionStatus transactionStatus = (CloudpaymentsSDK.TransactionStatus) data.getSerializableExtra(CloudpaymentsSDK.IntentKeys.TransactionStatus.name());

                // Finalizes only when the status name equals "succeeded", ignoring case. A missing
                // transaction id defaults to 0.
                if (null != transactionStatus && transactionStatus.name().equalsIgnoreCase("succeeded")) {
                    // try-with-resources closes the Realm, so the wallet entity is used only
                    // inside this block.
                    try (Realm realm = Realm.getDefaultInstance()) {
                        Log.v("CLOUDPAYMENTS", "from " + TAG + "- called finalize");
                        WalletRealmEntity userWallet = UserWalletDAO.getCurrentWallet(realm);

                        // The current wallet's currency code, credit and brand are passed along
                        // with the transaction id.
                        CloudpaymentsManager.INSTANCE.finalizeCloudpaymentsPayment(
                                this, // PASSING CONTEXT
                                null, // NO EXTERNAL PHONE NUMBER
                                transactionId, // TRANSACTION ID RECEIVED TO CONFIRM ON SERVER SIDE
                                userWallet.getWalletCurrencyCode(), // PASSING CURRENT WALLET DATA
                                userWallet.getWalletCredit(),
                                userWallet.getWalletBrand(),
                                null
                        );
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, new OnlinePaymentFinalizeData(String.valueOf(transactionId), "CLOUDPAYMENTS"));
                    }
                }
            }
        }
        else if (requestCode == 21) {
            // RESULT_OK, 1 and 3 all leave loyalty. Result 3 goes to notifications, and the others
            // go home.
            if (resultCode == Activity.RESULT_OK || resultCode == 1 || resultCode == 3) {
                if (resultCode == 3) {
                    moveToNotificationsTabFromLoyalty();
                } else {
                    moveToHomeTab();
                }
            } else if (resultCode == 2) {
                // Result 2 only clears the refresh flag.
                if (SharedPreferenceManager.get().getBoolean("REFRESH_PROMO_AFTER_LOYALTY_CONV", false)) {
                    SharedPreferenceManager.get().save("REFRESH_PROMO_AFTER_LOYALTY_CONV", false);
                }
            }
        }
        else if (requestCode == 9345 && resultCode == Activity.RESULT_OK) {
            // nothing to do when the break booking succeeded
        } else if (requestCode == 22) {
            if (resultCode == 0) {
                // Result 0 opens break booking with request 9345. A RESULT_OK from it is
                // deliberately ignored above.
                startActivityForResult(new Intent(this, BreakBookingActivity.class), 9345);
            }
        } else if (requestCode == 23 || requestCode == 24 || requestCode == 25 || requestCode == 26 || requestCode == 27) {
            // Any result from requests 23 to 27 returns to the home tab.
            moveToHomeTabFromActivity();
        } else if (requestCode == 125) {
            if (resultCode == 1) {
                setProfileSection();
            }
        }
        else if (requestCode == 136) {
            // isFromHistory makes startSendMicroCreditActivity add FROM_HISTORY. The bus
            // registration happens before the 149 branch posts OpenPromoAuthDialog, so this
            // activity is subscribed when that event is posted.
            isFromHistory = true;
            BusManager.getInstance().register(this);
            if (resultCode == 145) {
                goToMicroCredit();
            } else if (resultCode == 147) {
                mNavHostFragment.getNavController().navigate(R.id.promoFragment);
            } else if (resultCode == 148) {
                // nothing to do for this result
            } else if (resultCode == 149) {
                BusManager.getInstance().post(new OpenPromoAuthDialog("CHANGE_PROMO"));
            } else if (resultCode == 150) {
                //BottomNavigation letsgo to settings
                Log.i(TAG, "settings");
                setupSettingsToolbar();
            } else {

                moveToHomeTabFromActivity();
            }
        } else if (resultCode == 200) {
            moveToServicesTab();
        } else {
            //OTHER ACTIONS
            DelegateInitApp.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted. Only the first permission's
        // result is checked.
        switch (requestCode) {
            case 6:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The JSON is copied out of the Realm entity before the Realm instance closes.
                    String jsonContacs = null;
                    try (Realm realm = Realm.getDefaultInstance()) {
                        ContactsStringRealmEntity contactsString = ContactsStringDAO.getContactsStringByUserId(realm, UserDAO.getLoggedUserId());
                        if (contactsString != null && contactsString.getJsonContacs() != null) {
                            jsonContacs = contactsString.getJsonContacs();
                        }
                    }
                    // Cached contacts for the logged user are filtered again from the cache.
                    // Without a non-empty cache, the contacts loader runs instead.
                    if (null != jsonContacs && !jsonContacs.isEmpty()) {
                        filterContactsForMicroCreditTransfer(null, "RELOAD");
                    } else {
                        handleContactsLoader();
                    }
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries the machine search once location permission is granted.
                    onClickSearchVMEvent(null);
                }
                break;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //what to do if user accept camera permission
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The photo is written to the URI supplied by NewProfileFragment.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, NewProfileFragment.getOutputMediaFileUri(this));
                    // Nothing is launched when no app can handle the capture intent.
                    if (intent.resolveActivity(this.getPackageManager()) != null) {
                        if (mNavHostFragment.getChildFragmentManager().getFragments().get(0) == null)
                            return;

                        // The profile fragment launches the capture itself. Any other top fragment
                        // starts it with request 100, so the result goes back to that fragment.
                        if (mNavHostFragment.getChildFragmentManager().getFragments().get(0) instanceof NewProfileFragment) {
                            NewProfileFragment newProfileFragment = (NewProfileFragment) mNavHostFragment.getChildFragmentManager().getFragments().get(0);
                            newProfileFragment.launchIntent(intent);
                        } else {
                            Fragment navHost = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
                            navHost.startActivityForResult(intent, 100);
                        }
                    }
                } else {
                    if (mNavHostFragment.getChildFragmentManager().getFragments().get(0) == null)
                        return;
                    NewProfileFragment newProfileFragment =
                            (NewProfileFragment) mNavHostFragment.getChildFragmentManager().getFragments().get(0);

                    // On denial, the profile fragment explains why the camera is needed.
                    newProfileFragment.showAlertToUseCamera();
                }
                break;
        }
    }

    private void startSendMicroCreditFragment(FilterContactsResponse messaggio, Boolean fromHistory) {
        Bundle bundle = new Bundle();
        // fromHistory is passed under the ARG_WITHOUT_WALLET key.
        bundle.putBoolean("ARG_WITHOUT_WALLET", fromHistory);
        bundle.putInt("section_number", 1);
        bundle.putSerializable("FRIENDS_LIST", (Serializable) messaggio.getContacts());

        // The second nav item is marked checked and loading is hidden before navigating, so the
        // bar matches the destination.
        bottomNavigationView.getMenu().getItem(1).setChecked(true);
        showLoading(false);
        mNavHostFragment.getNavController().navigate(R.id.sendMicroCreditFragment, bundle);
    }

    private void startSendMicroCreditActivity() {
        Intent sendIntent = new Intent(this, SendMicroCreditActivity.class);
        if (isFromHistory) {
            sendIntent.putExtra("FROM_HISTORY", true);
        }
        // Uses request 14, whose result clears the home page overlay.
        startActivityForResult(sendIntent, 14);
    }


    private void setHomeSection() {
        // Navigation failures are reported to Crashlytics instead of being thrown. If navigate
        // throws, the home item is not re-checked.
        try {
            mNavHostFragment.getNavController().navigate(R.id.homePage);
            bottomNavigationView.getMenu().getItem(0).setChecked(true);
        } catch (Exception exception) {
            CrashlyticsManager.INSTANCE.reportException(exception);
        }


    }

    private void setSettingSection() {
        // Only navigates; the bottom navigation selection is left as it is.
        mNavHostFragment.getNavController().navigate(R.id.setting);
    }

    private void setAdditionalService() {
        startActivity(AdditionalServicesActivity.getNavigationIntent(this));
    }

    @Subscribe
    public void onSendProfileImgConsentEvent(SendProfileImgConsentEvent event) {
        setProfileImgConsent();
    }

}
