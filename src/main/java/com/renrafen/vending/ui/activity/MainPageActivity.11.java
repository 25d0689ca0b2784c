package com.renrafen.vending.ui.activity;
import android.app.LoaderManager;
import android.view.View;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.bluetooth.StartUpStats;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalCancelEvent;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalConfirmEvent;
import com.renrafen.vending.manager.eventbus.event.RemoveLoadingSpinnerEvent;
import com.renrafen.vending.manager.facebook.FacebookManager;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.manager.transactions.RecoveryManager;
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.UserProfile;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.NotificationsFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.main_page.home.HomePageFragment;
import com.renrafen.vending.ui.new_support_tab.all_arguments.AllArgumentTutorialFragment;
import com.renrafen.vending.ui.new_support_tab.connect_to_vm_tutorial.ConnectToVmTutorialFragment;
import com.renrafen.vending.ui.new_support_tab.faq_support.FaqSupportFragment;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.utils.Alert;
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
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.RecoveryErrorData;
import com.renrafen.vending.util.logger.logdatamodel.RecoverySuccessData;
import com.renrafen.vending.util.logger.logdatamodel.StartUpTimeData;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.os.UpdateProfileUtil;

import dagger.hilt.android.AndroidEntryPoint;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;

import retrofit2.HttpException;

/**
 * Host activity for the main screens. It owns the bottom navigation and nav host, and receives the
 * callbacks of the dialogs and fragments it shows.
 */
@AndroidEntryPoint
public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener,
		ErrorDialog.ErrorDialogListener, FacebookCallback<LoginResult>, FbSyncCheckDialog.FbSyncCheckDialogListener,
		DeleteProfileImgDialog.DeleteProfileImgDialogListener, AfterPurchaseDialog.AfterPurchaseDialogListener ,
		LinkedListFirstEventNotifier.OnFirstEventQueueListener,
		EnableSendGiftDialog.EnableSendGiftDialogListener, EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener,
		SettingsFragment.UpdateSettingInterface, ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener,
		LoaderManager.LoaderCallbacks<List<ContactInfo>>, PromoRefusedDialog.PromoRefusedDialogListener ,
		RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener, ConfirmOneClickDialog.ConfirmOneClickDialogListener,
		NewProfileFragment.ProfileChangesListener, NFCRequestDialog.NFCRequestDialogListener, XPayNoticeDialog.XPayNoticeDialogListener, CardNfcFragment.CardNfcListener,
		BaseLoadingListener, TicketAlredyOpenedDialog.TicketAlredyOpenedListener, SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener, BottomSheetListDialog.OnBottomSheetListDialogListener, BottomNavigationView.OnNavigationItemSelectedListener,
		AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
		UserNotRegisteredDialog.UserNotRegisteredDialogListener {

	/**
	 * Holds the profile-update and recovery requests started here.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();
	BottomNavigationView bottomNavigationView;

	public NavHostFragment mNavHostFragment;
	public ImageView imageAccountView;

	NavController mNavController;

	private String mFbAccessToken, mFbId;

	private ImageView mHeaderBackgroundProfilePicture;
	private ImageView mHeaderProfilePicture;
	private String mLastGiftSettedState;

	/**
	 * Chooses what updateProfile does after the server answers.
	 */
	private enum UpdateType {
		FOR_SYNC,
		FOR_SOCIAL,
		FOR_GIFT
	}

	private MainPageActivity.UpdateType type;

	@Override
	public void onBackPressed() {
		showLoading(false);
		// Back is handled per destination. A destination that is not listed here ignores the back
		// press entirely.
		switch (mNavController.getCurrentDestination().getId()) {
			case R.id.homePage:
				// On the home page the task is sent to the background instead of finishing the
				// activity.
				moveTaskToBack(true);
				break;
			case R.id.profile:
            case R.id.callfriend_send_code_destination :
			case R.id.promoFragment :
			case R.id.newTransactionHistoryFragment :
			case R.id.nfcCard :
			case R.id.add_nfc_card :
			case R.id.setting :
			case R.id.securityFragment:
			case R.id.deleteProfileFragment:
			case R.id.deleteProfileFragmentFromHome:
			case R.id.faqSupport :
			case R.id.allArgumentTutorialPage :
			case R.id.goToTutorial :
			case R.id.freeVendFragment:
				super.onBackPressed();
				loadProfileImage(bottomNavigationView);
				bottomNavigationView.setVisibility(View.VISIBLE);
				// The account badge is visible only when the survey number is present and above
				// zero. Null or zero hides it.
				if (UserWalletDAO.getSurveyNumber() != null &&
						UserWalletDAO.getSurveyNumber() > 0){
					imageAccountView.setVisibility(View.VISIBLE);
				} else{
					imageAccountView.setVisibility(View.GONE);
				}
				break;
			case R.id.accountFragment :
			case R.id.servicesFragment :
			case R.id.sendMicroCreditFragment:
			case R.id.supportFragment :
				loadProfileImage(bottomNavigationView);
				// These top-level tabs return to the home page instead of popping the back stack.
				// Menu item 0 is checked so the bottom bar selection matches.
				mNavHostFragment.getNavController().navigate(R.id.homePage);
				bottomNavigationView.getMenu().getItem(0).setChecked(true);
				break;
			case R.id.ecommerceReportChoice:
			case R.id.ecommerceReportPO:
			case R.id.ecommerceReportPurchase:
			case R.id.editPhoneNumberFragment:
			case R.id.promoDetailsFragment:
			case R.id.faqQuestion:
				super.onBackPressed();
				break;
			case R.id.notificationsFragment:
				// Back is honoured here only while the notifications fragment has backEnabled set;
				// otherwise the press does nothing. This assumes the nav host holds at least one
				// child fragment.
				Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
				if(fragment instanceof NotificationsFragment &&
						((NotificationsFragment) fragment).backEnabled){
					super.onBackPressed();
					loadProfileImage(bottomNavigationView);
					bottomNavigationView.setVisibility(View.VISIBLE);
					if (UserWalletDAO.getSurveyNumber() != null &&
							UserWalletDAO.getSurveyNumber() > 0){
						imageAccountView.setVisibility(View.VISIBLE);
					} else{
						imageAccountView.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.reports:
				super.onBackPressed();
				// The fragment is read after the pop, so the check applies to the screen being
				// returned to.
				Fragment fragment1 = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
				if(fragment1 instanceof ConnectToVmTutorialFragment){
					bottomNavigationView.setVisibility(View.GONE);
					imageAccountView.setVisibility(View.GONE);
				} else {
					bottomNavigationView.setVisibility(View.VISIBLE);
					loadProfileImage(bottomNavigationView);
					if (UserWalletDAO.getSurveyNumber() != null &&
							UserWalletDAO.getSurveyNumber() > 0) {
						imageAccountView.setVisibility(View.VISIBLE);
					} else {
						imageAccountView.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.connectionTutorial:
			case R.id.fridgeTutorial:
			case R.id.promoTutorial:
			case R.id.mealVouchersTutorial:
			case R.id.ecommerceTutorial:
			case R.id.pagoPaTutorial:
			case R.id.onlineRechargeTutorial:
			case R.id.giftCardTutorial:
			case R.id.callFriendTutorial:
			case R.id.LoyaltyTutorial:
				Fragment fragmentInActivity = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
				// Both branches pop. They differ only in whether the bottom bar and badge are
				// shown for the screen underneath.
				if(fragmentInActivity instanceof FaqSupportFragment ||
						fragmentInActivity instanceof AllArgumentTutorialFragment) {
					bottomNavigationView.setVisibility(View.GONE);
					imageAccountView.setVisibility(View.GONE);
					super.onBackPressed();
				} else {
					bottomNavigationView.setVisibility(View.VISIBLE);
					if (UserWalletDAO.getSurveyNumber() != null &&
							UserWalletDAO.getSurveyNumber() > 0) {
						imageAccountView.setVisibility(View.VISIBLE);
					} else {
						imageAccountView.setVisibility(View.GONE);
					}
					super.onBackPressed();
				}
				break;
		}
	}

	public void showBottomBarAfterNotifications() {
		showLoading(false);
		Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
		if(fragment instanceof NotificationsFragment &&
				((NotificationsFragment) fragment).backEnabled){
			loadProfileImage(bottomNavigationView);
			bottomNavigationView.setVisibility(View.VISIBLE);
			if (UserWalletDAO.getSurveyNumber() != null &&
					UserWalletDAO.getSurveyNumber() > 0){
				imageAccountView.setVisibility(View.VISIBLE);
			} else{
				imageAccountView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onOk(FbSyncCheckDialog dialog) {
		if(OSUtils.hasInternetConnection(this)) {
			try {
				// The sync proceeds only when the current Facebook session belongs to the stored
				// Facebook user; otherwise a session error is shown.
				if (AccessToken.getCurrentAccessToken() != null &&
						AccessToken.getCurrentAccessToken().getUserId().equals(UserDAO.getFBId())) {
					FacebookManager.getInstance().getProfileInfo((object, response) -> {
						try (Realm realm = Realm.getDefaultInstance()) {
							UserRealmEntity userRealmEntity = UserDAO.getUser(realm);

							UserProfile profile = FacebookManager.getInstance().syncProfileInfoOnDB(object, userRealmEntity, mFbId, mFbAccessToken);

							type = UpdateType.FOR_SYNC;

							updateProfile(profile, type);
						} catch (UserNotFoundException e) {
							e.printStackTrace();
						}
					});

				} else
					showErrorCheckFacebookSession();
			} catch (Exception e) {
				e.printStackTrace();
				HttpManager.getInstance().doRequest().doLogoutWithToast(R.string.refresh_expired);
			}
		} else {
			// Listeners are told the update finished even without a connection, the same as on
			// cancel.
			BusManager.getInstance().post(new UpdateProfileInfoSuccess());
			showNoInternetErrorDialog();
		}

	}

	/**
	 * Forwards the dialog's purchase details unchanged to bus listeners.
	 */
	@Override
	public void onOneClickPositiveButton( String otcId, String purchaseType, String currency_code, int amount,
										  String credit, boolean isBestCredit, String stock_description) {
		BusManager.getInstance().post(new OneClickPayPalConfirmEvent(otcId, purchaseType, currency_code, amount,
				credit, isBestCredit, stock_description));
	}

	@Override
	public void onOneClickNegativeButton() {
		BusManager.getInstance().post(new OneClickPayPalCancelEvent());
	}

	/**
	 * The type parameter shadows the field of the same name and decides how success and failure
	 * are handled.
	 */
	private void updateProfile(UserProfile profile, MainPageActivity.UpdateType type){
		this.disposables.add(SmartVendingClient.INSTANCE
				.updateProfileForEditing(this, UpdateProfileUtil.INSTANCE.generateProfileFromUser(profile), (String) UserDAO.getOAuthTokens().get("accessToken"))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.doOnSubscribe(d->{
					showLoading(true);
				})
				.doOnTerminate(()->{
					showLoading(false);
				})
				.doOnError(e -> {
					showLoading(false);
				})
				.subscribe(s -> {
					switch (type){
						case FOR_SYNC:
							// Header pictures are refreshed only once the header views exist.
							if (mHeaderProfilePicture != null) {
								getProfilePicture(mHeaderProfilePicture,mHeaderBackgroundProfilePicture);
							}
							updateNavigationViewUI();
							BusManager.getInstance().post(new UpdateProfileInfoSuccess());
							break;
						// The stored microcredit setting is updated only after the server accepts
						// the change. The spinner is removed directly only when the settings
						// screen is current, and the cast assumes the first child fragment is then
						// a SettingsFragment.
						case FOR_GIFT:
							UserDAO.updateMicroCreditFunctionality(mLastGiftSettedState);
							Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
							if (R.id.setting == mNavController.getCurrentDestination().getId()){
								((SettingsFragment)fragment).removeLoadingSpinner();
							}
						// FOR_GIFT falls through to here and needs no further work.
						case FOR_SOCIAL:

							break;
					}
				}, e->{
					// Any failure on a sync is shown as a connectivity error. Gift and social
					// updates only ask listeners to drop their spinner.
					switch (type){
						case FOR_SYNC:
							showNoInternetErrorDialog();
							break;
						case FOR_GIFT:
						case FOR_SOCIAL:
							BusManager.getInstance().post(new RemoveLoadingSpinnerEvent());
							break;
					}
				}));
	}

	@Override
	public void onCancel(FbSyncCheckDialog dialog) {
		BusManager.getInstance().post(new UpdateProfileInfoSuccess());
	}

	@Override
	public void onDeleteProfileOk(DeleteProfileImgDialog dialog) {
		BusManager.getInstance().post(new DeleteProfileImgEvent());
	}

	/**
	 * Posted both on a successful sync and when the sync is cancelled or impossible, so listeners
	 * can stop waiting.
	 */
	public class UpdateProfileInfoSuccess {}

	public class DeleteProfileImgEvent {}

    private void showGenericErrorDialog(){
        Alert generalErrorDialog = new Alert.Simple(
                R.string.generic_something_went_wrong_error,
                R.string.generic_temporary_error_retry,
                R.string.generic_close,
                null,
                null,
                null
        );
        AlertDialogManager.INSTANCE.showNewAlertDialog(this, generalErrorDialog, null);
    }

	private void showTransCorrectlySentDialog(){
		// The tag lookup keeps a second copy of the dialog from stacking while one is already
		// showing.
		if(getSupportFragmentManager().findFragmentByTag("CORRECTLY_SENT_TAG") == null){
			ErrorDialog errorDialog = ErrorDialog.newInstance(getString(R.string.transaction_correctly_sent_message), getString(R.string.transaction_correctly_sent_title));
			errorDialog.show(getSupportFragmentManager(), "CORRECTLY_SENT_TAG");
		}
	}

	private void sendStartUpStats () {
		// The end time must be set before the amount is read. Non-positive durations are not
		// logged.
		StartUpStats.INSTANCE.setEndStartUpTime();
		Long startUpTimeMillis = StartUpStats.INSTANCE.getStartUpTimeAmount();
		if (startUpTimeMillis > 0) {
			EventsLog.INSTANCE.logEvent(LoggableEvents.Events.START_UP_TIME_IN_MILLIS, new  StartUpTimeData(startUpTimeMillis));
		}
	}

	public void checkRecoveryTransactionsAndProceed(Integer userId, String oAuth) {
		RecoveryTransactionManager recoveryTransactionManager = new RecoveryTransactionManager();
		try (Realm realm = Realm.getDefaultInstance()) {
			ArrayList recoveryTransactionArray = recoveryTransactionManager.getTransactionArray(userId, realm);
			disposables.add(SmartVendingClient.INSTANCE
					.sendRecoveryTransactionsPostLogin(
							this,
							userId.toString(),
							oAuth,
							recoveryTransactionArray)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.doOnSubscribe(d -> {
						// The Realm is closed as soon as the request subscribes, so the
						// transaction array has to be read from it before this point. The
						// try-with-resources block closes the same instance again on exit.
						realm.close();
						showLoading(true);
						EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_START, new RecoverySuccessData(recoveryTransactionArray));
					})
					.doOnTerminate(() -> {
						showLoading(false);
					})
					.doOnError(e -> {
						EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(recoveryTransactionArray, e.getMessage()));
						showLoading(false);
						if (e instanceof HttpException){
							int code = ((HttpException)e).code();
							// A 503 gets its own full-screen dialog and returns early. Any other
							// HTTP status falls through and only the spinner is hidden.
							if (code == 503) {
								AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
										this,
										R.string.server_generic_error_title,
										getString(R.string.server_generic_error_on_token_login),
										R.string.generic_close,
										() -> Unit.INSTANCE,
										null,
										null,
										"1013",
										null
								);
								return;
							}
							// This check sits inside the HttpException branch, and its result in
							// code is not read after this point. Any non-503 error is only logged
							// and has the spinner hidden.
							if (e instanceof CompositeException && !((CompositeException) e).getExceptions().isEmpty() && ((CompositeException) e).getExceptions().get(0) instanceof HttpException) {
								code = ((HttpException) ((CompositeException) e).getExceptions().get(0)).code();
							}
						}
					})
					.subscribe(response -> {
						showLoading(true);
						// Recovered transactions are saved only after the server accepts them.
						recoveryTransactionManager.saveTransaction();
						List<UserWallet> userWallets = response.getUserWallets();
						RecoveryManager.INSTANCE.updateWalletAfterAutoAcceptAutologin(userWallets);
						// The last wallet in the response decides the current wallet. It is
						// switched only when that entry and its brand are non-null and the brand
						// differs from the stored one. A null or empty list leaves the current
						// wallet unchanged.
						if (userWallets != null && !userWallets.isEmpty() &&
                                userWallets.get(userWallets.size() - 1) != null &&
                                userWallets.get(userWallets.size() - 1).getWalletBrand() != null &&
								userWallets.get(userWallets.size() - 1).getWalletBrand() != UserWalletDAO.getCurrentWalletBrand()) {
							MultiWalletManager.saveCurrentWalletWithUserId(userWallets.get(userWallets.size() - 1).getWalletBrand(), UserDAO.getUserId(), false, SwitchWalletType.USER_CHANGE_WALLET, null, false);
						}
						EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_SUCCESS, new RecoverySuccessData(recoveryTransactionArray));
						onRefreshWalletInfoAfterAutologin();
						showLoading(false);
					}, e -> {
						EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(recoveryTransactionArray, e.getMessage()));
					})
			);
		}
	}

	public void onRefreshWalletInfoAfterAutologin() {
		// The refresh runs only for a logged-in user while the nav host is attached. Each step
		// rechecks isAdded, so if the home fragment is detached partway, the remaining updates are
		// skipped.
		if (UserDAO.isUserLoggedIn() && mNavHostFragment.isAdded()){
			Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
			if (fragment instanceof HomePageFragment){
				if (fragment.isAdded())
					((HomePageFragment)fragment).setCreditAmount();
				if (fragment.isAdded())
					((HomePageFragment)fragment).setHandleGiftCounter();
				if (fragment.isAdded())
					((HomePageFragment)fragment).refreshImageAndServices();
			}
		}
	}

}
