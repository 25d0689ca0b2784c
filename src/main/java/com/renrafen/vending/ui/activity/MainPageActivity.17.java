package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.event.InteractiveNotificationEvent;
import com.renrafen.vending.manager.eventbus.event.RefreshNotificationEvent;
import com.renrafen.vending.manager.eventbus.event.RefreshWalletInfoEvent;
import com.renrafen.vending.manager.eventbus.event.ShowAdvPromosEvent;
import com.renrafen.vending.manager.thread.SyncNewNotificationsServer;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.NotificationsResponse;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.model.dto.UserWalletResponse;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener;
import com.renrafen.vending.ui.widget.dialogs.AddPhoneNumCreditTransferDialog;
import com.renrafen.vending.ui.widget.dialogs.AfterPurchaseDialog;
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
import com.squareup.otto.Subscribe;
import java.math.BigDecimal;
import java.util.List;
import kotlin.Unit;

import gardevex.RecaptchaFragmentChallange;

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

    private String mOlderStartId; //used to know the startId for getting older notifications

    //enum class for automatic login modality
    private enum AutoLoginType {
        NORMAL,           //The basic Auto Login
        AFTER_TAP_NFC     //The Auto Login after a Tap with the Card NFC
    }


    private void setHomeToolbarTabLayoutColor() {
    }

    private void setProfileSection() {
    }

    private void setHomeNotificationsCounter() {
    }

    public void moveToServicesTab() {
    }

    public void moveToHomeTab() {
    }

    /**
     * Functions used to interact with recaptcha challenge
     */


    public void onGoToRecaptchaChallenge(String siteKey, String action, OnTokenSuccess onTokenSuccess, OnError onError, OnCancel onCancel) {

        // The tag is the same for every challenge, so a second challenge reuses the same back
        // stack entry name.
        showFragment(
                RecaptchaFragmentChallange.newInstance(siteKey,
                        action,
                        token -> {
                            onTokenSuccess.onSuccess(token);
                            // Kotlin function types that return Unit need a value from Java
                            // lambdas, so Unit.INSTANCE is returned after the callback runs.
                            return Unit.INSTANCE;
                        },
                        () -> {
                            onError.onError();
                            return Unit.INSTANCE;
                        },
                        () -> {
                            onCancel.onCancel();
                            return Unit.INSTANCE;
                        }
                ),
                "RecaptchaFragmentChallange",
                true,
                true,
                false
        );
    }

    // Replaces whatever sits in fragment_container with the given fragment. When addBackStack is
    // true, the tag is also used as the back stack entry name, so pressing back restores the
    // replaced fragment.
    private void showFragment(Fragment fragment, String tag, boolean addAnimation, boolean addBackStack, boolean isBackAnimation) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Animations are applied only when addAnimation is true. The four resources are enter,
        // exit, popEnter and popExit, in that order.
        if (addAnimation) {
            // A back animation uses the forward pair mirrored, so the new fragment slides in from
            // the left instead of the right.
            if (isBackAnimation)
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            else
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        }
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (addBackStack)
            transaction.addToBackStack(tag);
        // A plain commit throws IllegalStateException if it runs after the activity has saved its
        // state, so this must only be called while the activity is active.
        transaction.commit();
    }

    private void disconnectRequestFromVm(String tag) {
    }

    private void doAutomaticLoginNewLogic() {
    }

    private void setupHistoryToolbar() {
    }

    private void setupPaypalToolbar() {
    }

    private void setupReportToolbar() {
    }

    private void setupSettingsToolbar() {
    }

    private void setupTutorialToolbar() {
    }

    // Copies a wallet response into a new UserWallet. Fields set before the one-click block are
    // copied as they are, so a null in the response stays null in the wallet; only the six fields
    // after them get defaults.
    UserWallet parseWallet(UserWalletResponse wInfoResponseBody) {
        UserWallet userWalletInfoObj = new UserWallet();
        userWalletInfoObj.setWalletBrand(wInfoResponseBody.getWalletBrand());
        userWalletInfoObj.setWalletLocalNamePrefix(wInfoResponseBody.getWalletLocalNamePrefix());

        userWalletInfoObj.setWalletCredit(wInfoResponseBody.getWalletCredit());
        userWalletInfoObj.setWalletFreeVend(wInfoResponseBody.getWalletFreeVend());
        userWalletInfoObj.setWalletFreeVendCold(wInfoResponseBody.getWalletFreeVendCold());
        userWalletInfoObj.setWalletFreeVendSnack(wInfoResponseBody.getWalletFreeVendSnack());
        userWalletInfoObj.setWalletFreeVendMixed(wInfoResponseBody.getWalletFreeVendMixed());
        userWalletInfoObj.setWalletFreeVendNonFood(wInfoResponseBody.getWalletFreeVendNonFood());
        userWalletInfoObj.setWalletFreeRecycle(wInfoResponseBody.getWalletFreeRecycle());

        userWalletInfoObj.setWalletName(wInfoResponseBody.getWalletName());
        userWalletInfoObj.setWalletCountryCode(wInfoResponseBody.getWalletCountryCode());
        userWalletInfoObj.setWalletCurrencyCode(wInfoResponseBody.getWalletCurrencyCode());
        userWalletInfoObj.setWalletDecimalPlaces(wInfoResponseBody.getWalletDecimalPlaces());

        userWalletInfoObj.setWalletOnlineRechargeStep(wInfoResponseBody.getWalletOnlineRechargeStep());
        userWalletInfoObj.setWalletDefaultOnlineRechargeStep(wInfoResponseBody.getWalletDefaultOnlineRechargeStep());
        userWalletInfoObj.setWalletOnlineRechargeMaxStepNum(wInfoResponseBody.getWalletOnlineRechargeMaxStepNum());
        userWalletInfoObj.setWalletMicroCreditStep(wInfoResponseBody.getWalletMicroCreditStep());
        userWalletInfoObj.setWalletOnlineRechargeService(wInfoResponseBody.getWalletOnlineRechargeService());
        userWalletInfoObj.setWalletRechargeServiceWorksWithNotification(wInfoResponseBody.getWalletRechargeServiceWorksWithNotification());
        userWalletInfoObj.setWalletHasCardNfc(wInfoResponseBody.getWalletHasCardNfc());
        userWalletInfoObj.setWalletServices(wInfoResponseBody.getWalletServices());
        userWalletInfoObj.setWalletServicesList(wInfoResponseBody.getWalletServicesList());
        userWalletInfoObj.setWalletPrivacy(wInfoResponseBody.getWalletPrivacy());
        userWalletInfoObj.setWalletMaxVmCredit(wInfoResponseBody.getWalletMaxVmCredit());
        userWalletInfoObj.setWalletMaxVmCreditPagoPa(wInfoResponseBody.getWalletMaxVmCreditPagoPa());
        userWalletInfoObj.setWalletPrivacyConsentThreshold(wInfoResponseBody.getWalletPrivacyConsentThreshold());
        userWalletInfoObj.setWalletHasCallFriendSession(wInfoResponseBody.getWalletHasCallFriendSession());

        userWalletInfoObj.setWalletMainOfficeCod(wInfoResponseBody.getWalletMainOfficeCod());
        userWalletInfoObj.setWalletBrandLogoUrl(wInfoResponseBody.getWalletBrandLogoUrl());

        //fridge services
        userWalletInfoObj.setWalletFridgeReservationMode(wInfoResponseBody.getWalletFridgeReservationMode());
        userWalletInfoObj.setWalletCurrentFridgeReservationId(wInfoResponseBody.getWalletCurrentFridgeReservationId());
        userWalletInfoObj.setWalletPromoCounter(wInfoResponseBody.getWalletPromoCounter());

        //ticketAutomation
        userWalletInfoObj.setWalletTicketAutomationEnabled(wInfoResponseBody.getWalletTicketAutomationEnabled());
        userWalletInfoObj.setWalletTicketAutomationRequestTimeout(wInfoResponseBody.getWalletTicketAutomationRequestTimeout());
        userWalletInfoObj.setWalletTicketAutomationNetworkIssueThreshold(wInfoResponseBody.getWalletTicketAutomationNetworkIssueThreshold());

        //one_click_payment
        if (wInfoResponseBody.getWalletOnlineRechargeServiceSupportOneClick() != null)
            userWalletInfoObj.setWalletOnlineRechargeServiceSupportOneClick(wInfoResponseBody.getWalletOnlineRechargeServiceSupportOneClick());
        else
            userWalletInfoObj.setWalletOnlineRechargeServiceSupportOneClick(false);

        //ticket history
        if (wInfoResponseBody.getWalletHasTicketHistory() != null)
            userWalletInfoObj.setWalletHasTicketHistory(wInfoResponseBody.getWalletHasTicketHistory());
        else
            userWalletInfoObj.setWalletHasTicketHistory(false);

        //survey
        if (wInfoResponseBody.getWalletSurveyFromAccountNumber() != null)
            userWalletInfoObj.setWalletSurveyFromAccountNumber(wInfoResponseBody.getWalletSurveyFromAccountNumber());
        else
            userWalletInfoObj.setWalletSurveyFromAccountNumber(0);

        //ticket real time refund
        if (wInfoResponseBody.getWalletOnlineRechargeServiceSupportTicketRealTimeRefund() != null)
            userWalletInfoObj.setWalletOnlineRechargeServiceSupportTicketRealTimeRefund(wInfoResponseBody.getWalletOnlineRechargeServiceSupportTicketRealTimeRefund());
        else
            userWalletInfoObj.setWalletOnlineRechargeServiceSupportTicketRealTimeRefund(false);

        //max amount recharging
        if (wInfoResponseBody.getWalletMaxAmount() != null)
            userWalletInfoObj.setWalletMaxAmount(wInfoResponseBody.getWalletMaxAmount());
        else
            userWalletInfoObj.setWalletMaxAmount(new BigDecimal(-1));

        //AC Vm Service
        if (wInfoResponseBody.getWalletPrefixesRegex() != null)
            userWalletInfoObj.setWalletPrefixesRegex(wInfoResponseBody.getWalletPrefixesRegex());
        else
            userWalletInfoObj.setWalletPrefixesRegex("");

        return userWalletInfoObj;
    }


    // Always returns null in this class, so callers must handle a null fragment.
    public Fragment getCurrentFragment() {
        return null;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    // Otto delivers posted events only to public methods annotated with @Subscribe that take
    // exactly one parameter, which is the event type.
    @Subscribe
    public void onRefreshNotificationsCounter(SyncNewNotificationsServer.RefreshNotificationsCounter event) {
    }

    @Subscribe
    public void onUpdateNotificationsCounter(SyncNewNotificationsServer.ScheduledRefreshNotificationsCounter event) {
    }

    @Subscribe
    public void onRefreshNotificationEvent(RefreshNotificationEvent event) {
    }

    @Subscribe
    public void onRefreshWalletInfo(RefreshWalletInfoEvent event) {
    }

    @Subscribe
    public void onShowAdvPromoEvent(ShowAdvPromosEvent event) {
    }

    // Layout that must contain R.id.fragment_container, which showFragment replaces into.
    protected int getLayoutResId() {
        return R.layout.activity_main_container;
    }

    @Override
    protected Activity getActivityForDispatch() {
        return this;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onCancel(EnableSendGiftDialog dialog) {
    }

    @Override
    public void onCancel(EnableSendMicroCreditDialog dialog) {
    }

    @Override
    public void onCancel(NFCRequestDialog dialog) {
    }

    @Override
    public void onCancel(SettingAfterPurchaseDialog dialog) {
    }

    @Override
    public void onDeleteProfileCancel(DeleteProfileImgDialog dialog) {
    }

    @Override
    public void onFinishButtonClicked(AddPhoneNumCreditTransferDialog dialog) {
    }

    @Override
    public void onIsEmptyQueue() {
    }

    @Override
    public void onLoaderReset(Loader<List<ContactInfo>> loader) {
    }

    @Override
    public void onOK(RequestRefoundAfterConnectionFailedDialog dialog) {
    }

    @Override
    public void onOk(PromoRefusedDialog dialog, InteractiveNotificationEvent event) {
    }

    // Java-side callbacks for the recaptcha outcome. They are wrapped in Kotlin lambdas in
    // onGoToRecaptchaChallenge.
    public interface OnTokenSuccess {
        void onSuccess(String token);
    }

    public interface OnError {
        void onError();
    }

    public interface OnCancel {
        void onCancel();
    }

    // These event types are inner (non-static) classes, so each instance needs an enclosing
    // MainPageActivity and holds a reference to it for as long as the event is kept.
    public class UpdateProfilePicture {
    }

    public class RefreshNewNotificationsCounter {
    }

    public class GetNotificationsEvent {
    }

    public class OnRefreshLastItemScrollListener {
    }

    // Carries a notifications response for appending older items. The field is public and mutable.
    public class AddOlderNotificationsEvent {

        public NotificationsResponse notificationsResponse;

        public AddOlderNotificationsEvent(NotificationsResponse notificationsResponse) {
            this.notificationsResponse = notificationsResponse;
        }
    }

    public class OnSearchVMEvent {
    }

    // Carries the start id to use for loading older notifications without a network response. It
    // is named like the activity's own mOlderStartId but is a separate copy.
    public class AddOlderOfflineNotificationsEvent {
        public String mOlderStartId;

        public AddOlderOfflineNotificationsEvent(String olderStartId) {
            this.mOlderStartId = olderStartId;
        }
    }

    public class RemoveSpinnerFromRecyclerEvent {
    }

    public class AddSpinnerToRecyclerEvent {
    }

    public class HandleBackPressEvent {
    }

    public class UpdateProfileInfoSuccess {
    }

    public class DeleteProfileImgEvent {
    }

    // Carries the new credit value as given. No copy or validation is done here.
    public class CurrentCreditEvent {
        public BigDecimal currentCredit;

        public CurrentCreditEvent(BigDecimal newCredit) {
            this.currentCredit = newCredit;
        }
    }

    // Selects what a wallet update is for: sync, social or gift.
    private enum UpdateType {
        FOR_SYNC,
        FOR_SOCIAL,
        FOR_GIFT
    }

}
