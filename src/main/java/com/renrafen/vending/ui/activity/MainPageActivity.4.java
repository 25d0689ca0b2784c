package com.renrafen.vending.ui.activity;

import android.app.LoaderManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.NewFullScreenAlertManager;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex;
import com.renrafen.vending.manager.bluetooth.ConnectionManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.manager.trust.DelegateInitApp;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.PromoPreviewResponse;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.main_page.HomePageUtil;
import com.renrafen.vending.ui.main_page.home.HomePageFragment;
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.bottomsheet.SelectVmModeBottomSheet;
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
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.BeginScanData;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.logger.logdatamodel.TapIntentFromHistoryData;
import com.renrafen.vending.util.logger.logdatamodel.TapNfcData;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.os.SettingsHelper;

import dagger.hilt.android.AndroidEntryPoint;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import notification.SupportManager;

@AndroidEntryPoint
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

	private static ScheduledExecutorService scheduler;

	private String bleAddressForActivityResult;
	public ImageView imageAccountView;
	public NavHostFragment mNavHostFragment;
	private Handler scanHandler;
	private boolean retryClicked;
	private boolean doAutomaticLogin;
	private String completeProfileAction;
	private SelectVmModeBottomSheet selectVmModeBottomSheet;
	private boolean scanningBleForTapNfc = false;
	private Boolean isBackgroundToForgeroundPerformed = false;

	private boolean hasMultiplePermission = false;
	private boolean isBleOn = false;

	private enum AutoLoginType {
		NORMAL, AFTER_TAP_NFC
	}

	private AutoLoginType autoLoginType = AutoLoginType.NORMAL;
	
	private String mBleAddressFromNfc = null;
	private boolean mIntentFromNfc = false;

	private final CompositeDisposable disposables = new CompositeDisposable();

	BottomNavigationView bottomNavigationView;

	private List<String> bleAddressScanList = new ArrayList<>();
	private List<String> unavailableDevices = new ArrayList<>();

	public class CurrentCreditEvent
	{
		public BigDecimal currentCredit;
		public CurrentCreditEvent(BigDecimal currentCredit)
		{
			this.currentCredit = currentCredit;
		}
	}

	/**
	 * Only single scan results are forwarded. Batch results and scan failures reach no handler
	 * here.
	 */
	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			MainPageActivity.this.onBleDeviceScanned(result);
		}
	};

	/**
	 * The first child fragment of the nav host is treated as the current screen. Services are
	 * reloaded only on the home page, but the credit event is posted on every call.
	 */
	private void onSuccessRealmCallback() {
		runOnUiThread(() -> {
			//refresh the home services if the home page is the current fragment
			if (mNavHostFragment.isAdded()) {
				Fragment currentFragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
				if (currentFragment instanceof HomePageFragment) {
					showLoading(true);
					HomePageFragment homePageFragment = (HomePageFragment) currentFragment;
					homePageFragment.loadServices();
					homePageFragment.handleQrCodeEnabled();
					showLoading(false);
				}
			}
			BigDecimal currentLocalCredit = UserDAO.getCurrentLocalCredit();
			BusManager.getInstance().post(new CurrentCreditEvent(currentLocalCredit));
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ViewUtil.enableDisableTouchInViewOnUIThread(this, true);
		Log.i(TAG, "onResume");

		// The executor is static and shared by all instances. It is rebuilt only when an earlier
		// instance left it shut down.
		if (scheduler != null && scheduler.isShutdown()) {
			this.initScheduledTasks();
		}

		try {
			// A failed bus registration is reported but does not abort the rest of onResume.
			BusManager.getInstance().register(this);
		} catch (Exception e) {
			CrashlyticsManager.INSTANCE.reportException(e);
		}

		UserDAO.isUserLoggedIn();

		LoginManager.getInstance().registerCallback(DelegateInitApp.callbackManager, this);

		// The push flags are consumed once. Both keys are removed below whatever the notification
		// type was.
		if (SharedPreferenceManager.with(this.getApplicationContext()).getBoolean("pushNotification", false)) {
			if (SharedPreferenceManager.with(this.getApplicationContext()).getString("NOTIFICATION_TYPE", "").equals("PROMO")) {
				// During automatic login the home tab is not forced.
				if (!doAutomaticLogin)
					moveToHomeTab();

				String packageName = SharedPreferenceManager.with(this.getApplicationContext()).getString("PROMO_BRAND_APP_BG_OR_CLOSED", "");
				// The promo package is removed before the wallet switch, so it is applied on one
				// resume only.
				if (packageName != null && !packageName.equals("")) {
					SharedPreferenceManager.with(this.getApplicationContext()).remove("PROMO_BRAND_APP_BG_OR_CLOSED");
					MultiWalletManager.saveCurrentWalletWithUserId(packageName, UserDAO.getLoggedUserId(), false, SwitchWalletType.PROMO_PUSH_NOTIFICATION, this, true);
				}
			} else if (SharedPreferenceManager.with(this.getApplicationContext()).getString("NOTIFICATION_TYPE", "").equals("EMAIL_CONFIRMED")) {
				// The profile section opens only when the launch intent carries a notification
				// type other than EMAIL_CONFIRMED.
				if (this.getIntent().getExtras() != null && this.getIntent().hasExtra("NOTIFICATION_TYPE")  && !this.getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("EMAIL_CONFIRMED"))
					setProfileSection();
			}
			SharedPreferenceManager.with(this.getApplicationContext()).remove("pushNotification");
			SharedPreferenceManager.with(this.getApplicationContext()).remove("NOTIFICATION_TYPE");
		}

		//check if there is the need to show the fast disconnection or time change dialog
		if (SharedPreferenceManager.get().getBoolean("TIME_CHANGE_EVENT", false)) {
			this.onTimeChangeEvent(null);
		} else if (SharedPreferenceManager.get().getBoolean("FAST_DISCONNECTION", false)) {
			this.fastDisconnectionDialog();
		}

		HomePageUtil.INSTANCE.disableLongClickListener(this, bottomNavigationView);

		//recovery transactions only if user is logged and app resumed from bkg
		if (isBackgroundToForgeroundPerformed) {
			// Try-with-resources closes this Realm instance even if recovery throws.
			try (Realm realm = Realm.getDefaultInstance()) {
				UserRealmEntity user = null;
				try {
					user = UserDAO.getUser(realm);
				} catch (UserNotFoundException e) {
					e.printStackTrace();
				}

				// Recovery needs a connection, a stored user and an access token. Otherwise it
				// waits for a later resume.
				if (OSUtils.hasInternetConnection(getApplicationContext()) && user != null && user.getAccessToken() != null) {
					checkRecoveryTransactionsAndProceed(UserDAO.getUserId(), user.getAccessToken());
				}
			}

		}

		isBackgroundToForgeroundPerformed = true;

		loadProfileImage(bottomNavigationView);

		this.checkAppVersion();

		if(UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0)
			imageAccountView.setVisibility(View.VISIBLE);
		else imageAccountView.setVisibility(View.GONE);
		// A hidden bottom bar overrides the survey count, which must be above 0 for the badge to
		// show.
		if(bottomNavigationView.getVisibility()!= View.VISIBLE)
			imageAccountView.setVisibility(View.GONE);
	}

	/**
	 * Each preview with content opens its own dialog, so several can stack. Every button press
	 * calls loadPromoAdv.
	 */
	public void handlePromoPreviewResponse(PromoPreviewResponse promoPreviewResponse) {
		List<PromoPreviewResponse.PromoPreview> promoPreviewList = promoPreviewResponse.getPromoPreviews();

		if (promoPreviewList != null) {
			for (int i = 0; i < promoPreviewList.size(); i++) {
				if (promoPreviewList.get(i).getPromoContent() != null) {
					AlertDialogManager.INSTANCE.showNewAdvPromoDialog(this, promoPreviewList.get(i).getPromoContent(), (dialog, which) -> loadPromoAdv());
				}
			}
		}
	}

	private void checkAppVersion() {
		// Offline, the server is not queried. Retry marks retryClicked so the complete-profile
		// prompt can run after the next "ok".
		if (!NetworkConnectionMonitor.Network.isConnected()) {
			AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, this.getString(R.string.no_connection_alert_desc),
					R.string.retry,
					new Function0<Unit>() {
						@Override
						public Unit invoke() {
							retryClicked = true;
							checkAppVersion();
							return Unit.INSTANCE;
						}
					}, null, null, null, null);
			return;
		}

		disposables.add(
				SmartVendingClient.INSTANCE
						.checkAppVersion(this)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribeOn(Schedulers.io())
						.subscribeOn(Schedulers.io())
						.doOnSubscribe(__ -> showLoading(true))
						.doOnTerminate(() -> showLoading(false))
						.doOnError(e -> showLoading(false))
						.subscribe(
								response -> {
									// A "ko" result with a message shows the update screen and
									// logs out. A "ko" with an empty message does nothing.
									if (response.getResult().equalsIgnoreCase("ko")) {
										if (response.getMessage() != null && !response.getMessage().isEmpty()) {
											AnalyticsManager.getInstance(this).logCheckAppVersionFullScreen("A_5.4.9",
													Build.VERSION.RELEASE, "99", OSUtils.getDeviceId(this));
											new NewFullScreenAlertManager().downloadNewAppVersion((Fragment) mNavHostFragment.getChildFragmentManager().getFragments().get(0),
													response.getMessage(), new Function0<Unit>() {
														@Override
														public Unit invoke() {
															MainPageActivity.this.startActivity(SupportManager.INSTANCE.retrieveStoreAppDetailsIntent(MainPageActivity.this));
															return Unit.INSTANCE;
														}
													}, response.getErrorCode());
											doLogout(false);

										}
									} else if (response.getResult().equalsIgnoreCase("ok")) {
										// The complete-profile prompt appears only after a retry
										// and an "ok" without a message. The flag is cleared so it
										// fires once.
										if((response.getMessage() == null || response.getMessage().isEmpty()) && this.retryClicked) {
											this.retryClicked = false;
											this.completeProfileAction = SharedPreferenceManager.get().getString("COMPLETE_PROFILE_ACTION", null);


											boolean hasCompleteProfilePopUpAlreadyBlocked = SharedPreferenceManager.get().getBoolean("COMPLETE_PROFILE_POP_UP", false);

											if (this.completeProfileAction != null && !hasCompleteProfilePopUpAlreadyBlocked) {
												openPopUpOrNavigateToForceCompleteProfile(this.completeProfileAction);
											}
										}
										// A missing or empty interval falls back to the resource
										// default, so the key always holds a value after an "ok".
										if (response.getGenericErrorTimeInterval() == null || response.getGenericErrorTimeInterval().isEmpty())
											SharedPreferenceManager.get().save("GENERIC_ERROR_TIME_INTERVAL", getString(R.string.generic_error_default_time_interval));
										else
											SharedPreferenceManager.get().save("GENERIC_ERROR_TIME_INTERVAL", response.getGenericErrorTimeInterval());
									}
								},
								e -> AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, this.getString(R.string.server_error__check_app_version), R.string.generic_close,
										null, R.string.retry, new Function0<Unit>() {
											@Override
											public Unit invoke() {
												checkAppVersion();
												return Unit.INSTANCE;
											}
										}, null, null)
						)
		);
	}

	private void handleNfcIntentForConnection(Intent intent, boolean mIntentFromNfc) {
		// Only one tap-driven scan runs at a time. Taps that arrive during it are ignored, not
		// queued.
		if (scanningBleForTapNfc)
			return;

		// Taps are also ignored while the vending-mode sheet is open.
		if (selectVmModeBottomSheet.isShowing())
			return;

		String appBundle = mNfcManager.retrieveAppBundleFromNfcIntent(intent);

		if (appBundle == null)
			return;

		// A tag written for another package bundle is never scanned. The user gets an error that
		// links to the store developer page.
		if (appBundle.equals(this.getPackageName())) {

			String bleAddress = mNfcManager.retrieveBleAddressFromNfcIntent(intent);

			if (bleAddress == null)
				return;

			// A task relaunched from recents delivers the old NFC intent again. It is logged and
			// dropped so a stale tap never starts a connection.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
					!= 0) {
				EventsLog.INSTANCE.logEvent(LoggableEvents.Events.TAP_NFC_INTENT_LAUNCHED_FROM_HISTORY, new TapIntentFromHistoryData());
				return;
			}

			// The foreground tap scans straight away. Otherwise the address and AFTER_TAP_NFC are
			// stored first, then the same check-and-scan runs.
			if (mIntentFromNfc) {
				checkPermissionForScanAndProceed(bleAddress, mIntentFromNfc);
			} else {
				autoLoginType = AutoLoginType.AFTER_TAP_NFC;
				mBleAddressFromNfc = bleAddress;
				this.mIntentFromNfc = mIntentFromNfc;
				checkPermissionForScanAndProceed(bleAddress, mIntentFromNfc);
			}
		} else {

			AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, this.getString(R.string.wrong_app_error), R.string.go_to_store, new Function0<Unit>() {
				@Override
				public Unit invoke() {
					MainPageActivity.this.startActivity(SupportManager.INSTANCE.retrieveStoreDeveloperPageIntent(MainPageActivity.this));
					return Unit.INSTANCE;
				}
			}, R.string.generic_close, null, null, null);
		}
	}
	
	private void checkPermissionForScanAndProceed(String bleAddress, boolean shouldOpenConnectionActivity) {
		
		// Stored before any early return, so every branch below leaves the tapped address
		// recorded.
		bleAddressForActivityResult = bleAddress;

		EventsLog.INSTANCE.logEvent(shouldOpenConnectionActivity ? LoggableEvents.Events.TAP_FOREGROUND : LoggableEvents.Events.TAP_BACKGROUND, new TapNfcData(bleAddress));
		
		if (NetworkConnectionMonitor.Network.isConnected()) {
			// The session log is sent only when online and no wallet is activated yet.
			if (UserWalletDAO.activatedWalletsSize() < 1) {
				EventsLog.INSTANCE.sendSessionLogToServer(this);
			}
		}

		this.hasMultiplePermission = this.hasMultiplePermission();
		this.isBleOn = this.checkBluetoothStatus();

		// Without the permissions or with Bluetooth off, no scan is attempted. The connection
		// activity takes over.
		if (!hasMultiplePermission || !isBleOn) {
			this.goToConnectionActivity(true, true);
			return;
		}

		// Location mode 0, airplane mode or no internet also hand off to the connection activity
		// instead of scanning.
		if (SettingsHelper.getLocationMode(this) == 0 || isAeroModeOn() || !OSUtils.hasInternetConnection(this)) {
			this.goToConnectionActivity(true, true);
			return;
		}

		// A pending custom PIN takes priority over the scan. The PIN screen opens with back
		// navigation disabled under request code 501, and no scan starts here.
		if (SharedPreferenceManager.get().getBoolean("HAS_TO_INSERT_CUSTOM_PIN_CODE", false)) {
			Intent intent = new Intent(this, UpdateUserPinActivity.class);
			intent.putExtra("disableBackNavigation", true);
			startActivityForResult(intent, 501);
			return;
		}

		startScanning(bleAddress, shouldOpenConnectionActivity);
	}

	private boolean isGpsSettingsEnabled() {
		LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		return LocationManagerCompat.isLocationEnabled(locationManager);
	}

	private void startScanning(String bleAddress, boolean shouldOpenConnectionActivity) {
		onHomePageNfcScan(true);
		EventsLog.INSTANCE.logEvent(LoggableEvents.Events.BEGIN_SCAN, new BeginScanData());
		List<ScanFilter> scanFilters = new ArrayList<>();
		// Filtering on the exact address means only the tapped machine produces results.
		ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(bleAddress).build();
		scanFilters.add(scanFilter);

		ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
				.build();

		BluetoothLeScanner bluetoothLeScanner = ((BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();

		// Both lists are per scan. They are cleared before startScan so addresses from an earlier
		// tap do not block or skew this one.
		this.bleAddressScanList.clear();
		this.unavailableDevices.clear();

		bluetoothLeScanner.startScan(scanFilters, settings, scanCallback);

		// The no-argument Handler posts the timeout to the looper of the thread calling
		// startScanning.
		scanHandler = new Handler();
		// Set only after startScan has been called. While it is true, handleNfcIntentForConnection
		// drops every new tag, so a second tap cannot start a parallel scan.
		scanningBleForTapNfc = true;
		// The scan is capped at 5000 ms. If no callback has ended it by then, the timeout calls
		// stopScan(true, null), so the tap ends even when no machine answers.
		scanHandler.postDelayed(() -> {
			stopScan(true, null);
		}, 5000L);
	}

	private void onBleDeviceScanned(ScanResult result) {

		BluetoothDevice btDevice = result.getDevice();

		String deviceName = MultiWalletManager.cleanOnlineChar(btDevice.getName());
		//update wallet parameters
		String currentWalletRegex = BleConnectionRegex.INSTANCE.getValue();
		// If no regex is currently set, the last saved multi-wallet regex is used. An empty
		// default leaves the regex check to MultiWalletManager.
		if (currentWalletRegex == null)
			currentWalletRegex = SharedPreferenceManager.get().getString("LAST_MULTI_WALLET_REGEX", "");

		// Devices that report no name are ignored entirely.
		if (deviceName != null) {
			// An unknown device whose name matches the regex has its wallet fetched and saved
			// first. The connect decision is then repeated in the callback.
			if (!MultiWalletManager.checkDeviceNameInMultiWallet(deviceName) && MultiWalletManager.checkDeviceNameWithRegex(deviceName, null, currentWalletRegex)) {
				disposables.add(
						SmartVendingClient.INSTANCE
								.getWallet(this, null, deviceName, null)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribeOn(Schedulers.io())
								.doOnSubscribe(__ -> this.showLoading(true))
								.doFinally(() -> this.showLoading(false))
								.subscribe(
										sResponse -> {
											UserWallet wallet = parseWallet(sResponse);
											List<UserWallet> walletList = new ArrayList<>();
											walletList.add(wallet);
											PrivacyAndTermsDAO.saveWalletPrivacy(walletList, UserDAO.getUserId());
											UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId());

											// This runs after the save, so a device unknown at
											// scan time can now pass the multi-wallet check. The
											// address list keeps stopScan(false, ...) from firing
											// twice for one device.
											if (MultiWalletManager.checkDeviceNameInMultiWallet(deviceName) && !bleAddressScanList.contains(btDevice.getAddress()) && ConnectionManager.INSTANCE.isDeviceConnectable(result)) {
												bleAddressScanList.add(btDevice.getAddress());
												MainPageActivity.this.stopScan(false, btDevice);
												return;
											}
											if (!ConnectionManager.INSTANCE.isDeviceConnectable(result)) {
												unavailableDevices.add(btDevice.getAddress());
												MainPageActivity.this.stopScan(false, btDevice);
											}
										},
										Throwable::printStackTrace
								)
				);
			}
			// For a device whose wallet is still being fetched, this check fails because the
			// wallet is not saved yet. Already-known devices stop the scan here at once.
			if (MultiWalletManager.checkDeviceNameInMultiWallet(deviceName) && !bleAddressScanList.contains(btDevice.getAddress()) && ConnectionManager.INSTANCE.isDeviceConnectable(result)) {
				bleAddressScanList.add(btDevice.getAddress());
				stopScan(false, btDevice);
				return;
			}
			// An unconnectable device is recorded and also ends the scan.
			if (!ConnectionManager.INSTANCE.isDeviceConnectable(result)) {
				unavailableDevices.add(btDevice.getAddress());
				stopScan(false, btDevice);
			}
		}
	}

}
