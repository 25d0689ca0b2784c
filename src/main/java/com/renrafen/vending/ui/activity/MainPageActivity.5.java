package com.renrafen.vending.ui.activity;

import android.app.LoaderManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.RefreshWalletInfoEvent;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.VendingMachine;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.model.dto.VmInfoItem;
import com.renrafen.vending.model.type.ServiceListType;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.VmScannedRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.fridge.FridgeActivity;
import com.renrafen.vending.ui.main_page.home.HomePageFragment;
import com.renrafen.vending.ui.micro_market.MicroMarketActivity;
import com.renrafen.vending.ui.onboarding.OnboardingActivity;
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.vm_qr_connection.QrConnectionActivity;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.bottomsheet.SelectVmModeBottomSheet;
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
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.VmUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.EndScanData;
import com.renrafen.vending.util.logger.logdatamodel.QrConnectionBackupStartData;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.inject.Inject;

import kotlin.Pair;

public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener,
		ErrorDialog.ErrorDialogListener, FacebookCallback<LoginResult>,
		FbSyncCheckDialog.FbSyncCheckDialogListener, DeleteProfileImgDialog.DeleteProfileImgDialogListener,
		AfterPurchaseDialog.AfterPurchaseDialogListener, LinkedListFirstEventNotifier.OnFirstEventQueueListener,
		EnableSendGiftDialog.EnableSendGiftDialogListener, EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener,
		SettingsFragment.UpdateSettingInterface,
		ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener,
		LoaderManager.LoaderCallbacks<List<ContactInfo>>,
		PromoRefusedDialog.PromoRefusedDialogListener, RequestRefoundAfterConnectionFailedDialog.
		RequestRefoundAfterConnectionFailedDialogListener, ConfirmOneClickDialog.ConfirmOneClickDialogListener,
		NewProfileFragment.ProfileChangesListener, NFCRequestDialog.NFCRequestDialogListener, XPayNoticeDialog.XPayNoticeDialogListener,
		CardNfcFragment.CardNfcListener, BaseLoadingListener,
		TicketAlredyOpenedDialog.TicketAlredyOpenedListener,
		SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener,
		BottomSheetListDialog.OnBottomSheetListDialogListener,
		BottomNavigationView.OnNavigationItemSelectedListener, AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
		UserNotRegisteredDialog.UserNotRegisteredDialogListener {

	private String bleAddressForActivityResult;

	@Inject
	public ScanQrCodeUtils qrCodeUtils;

	public NavHostFragment mNavHostFragment;

	private SelectVmModeBottomSheet selectVmModeBottomSheet;

	/**
	 * True while a BLE scan triggered by an NFC tap is running.
	 */
	private boolean scanningBleForTapNfc = false;
	private String mBleAddressFromNfc = null;

	private final CompositeDisposable disposables = new CompositeDisposable();
	private Handler scanHandler;

	/**
	 * Addresses found during the current scan; its size is logged when the scan ends, and an empty
	 * list triggers the QR fallback.
	 */
	private List<String> bleAddressScanList = new ArrayList<>();

	/**
	 * Addresses skipped by the QR fallback.
	 */
	private List<String> unavailableDevices = new ArrayList<>();

	/**
	 * Each scan result is handed to onBleDeviceScanned.
	 */
	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onBleDeviceScanned(result);
		}
	};

	private void proceedFromVm(VendingMachine vmSelected) {
		String bleNameForPp = MultiWalletManager.cleanOnlineChar(vmSelected.getBleName());
		// The cleaned BLE name is stored before the privacy check, so it is saved on every path
		// that follows.
		SharedPreferenceManager.with(this).save("BLE_NAME_FOR_PP", bleNameForPp);
		// Intercetto vm con walletBrand non accettato
		if (!isPrivacyLegalContentAccepted(vmSelected.getBrand())) {
			Intent privacyTermsIntent;

			WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(vmSelected.getBrand(), Realm.getDefaultInstance());

			// Onboarding is shown only when the machine's brand is a new wallet and not the
			// current one; otherwise the privacy and terms screen asks for acceptance.
			if (!walletRealmEntity.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(walletRealmEntity.getWalletBrand())) {
				privacyTermsIntent = new Intent(this, OnboardingActivity.class);
				privacyTermsIntent.putExtra("WALLET_ID", walletRealmEntity.getWalletBrand());
				// In this intent WALLET_BRAND carries the wallet name, while WALLET_ID carries the
				// brand.
				privacyTermsIntent.putExtra("WALLET_BRAND", walletRealmEntity.getWalletName());
				privacyTermsIntent.putExtra("FROM_CALLFRIEND", false);
				privacyTermsIntent.putExtra("NOT_FROM_ONBOARDING", true);

			} else {
				privacyTermsIntent = new Intent(this, PrivacyAndTermsActivity.class);
				privacyTermsIntent.putExtra("WALLET_BRAND", vmSelected.getBrand());
				privacyTermsIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
			}

			startActivity(privacyTermsIntent);
		} else {//Vm accettata partenza connessione con blueTap
			// 7: micro market, 8: smart fridge
			if (vmSelected.getVmType() == 7) {
				// Request codes 124 and 126 keep the micro market and fridge results apart when
				// they come back.
				startActivityForResult(MicroMarketActivity.getUnlockIntent(this, vmSelected.getBleName(), vmSelected.getBleAddress()), 124);
			} else if (vmSelected.getVmType() == 8) {
				startActivityForResult(FridgeActivity.getFridgeIntent(this, vmSelected, null), 126);
			} else {
				if (mNavHostFragment.isAdded()) {
					// The first child of the nav host is taken as the main page; with no child
					// fragments this call throws.
					Fragment mainFragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
					if (mainFragment instanceof HomePageFragment) {
						((HomePageFragment) mainFragment).refreshHomeAfterWalletChange(vmSelected.getBrand(), UserDAO.getLoggedUserId());
					}
				}

				// Order: refresh the home page, post the wallet refresh, fill in the serial, then
				// check whether the machine can be used.
				BusManager.getInstance().post(new RefreshWalletInfoEvent());
				retrieveVmSerial(vmSelected);
				checkPossibleVmUse(vmSelected);
			}
		}
	}

	/**
	 * Called when a scan ends; its outcome is logged with the number of addresses found.
	 */
	private void stopScan(boolean isFromCallback, BluetoothDevice device) {
		EventsLog.INSTANCE.logEvent(
				LoggableEvents.Events.END_SCAN,
				new EndScanData(
						bleAddressScanList.size(),
						true
				)
		);
		// Only a scan started by an NFC tap is stopped and resolved here; in every case the tap
		// flag is cleared and the home page is told the NFC scan ended.
		if (scanningBleForTapNfc) {
			final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothLeScanner scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();

			// An empty result list means no machine answered over BLE during the scan, so the
			// connection falls back to the QR flow using the tapped address.
			if (bleAddressScanList.isEmpty()) {
				// No device found over BLE: fall back to the QR connection
				scanner.stopScan(scanCallback);
				// The address read from the NFC tag takes precedence; the activity-result address
				// is used only when no NFC address is set.
				String address = mBleAddressFromNfc != null ? mBleAddressFromNfc : bleAddressForActivityResult;

				// Addresses listed as unavailable get no wallet lookup and no QR fallback.
				if (!unavailableDevices.contains(address)) {
					// The loading indicator stays visible from subscription until the request
					// finishes or fails.
					disposables.add(SmartVendingClient.INSTANCE.getWallet(this, null,
							FormatUtil.cleanMacAddress(address), null)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeOn(Schedulers.io())
							.doOnSubscribe(disposable -> showLoading(true))
							.doFinally(() -> showLoading(false))
							.subscribe(response -> {
										// Any reply that does not list a REDIRECT_BRAND service,
										// including a null reply, goes straight to the QR
										// connection.
										if (response != null) {
											if (response.getWalletServicesList() != null &&
													response.getWalletServicesList().stream()
															.anyMatch(walletServicesListResponse ->
																	walletServicesListResponse.getType() != null &&
																			walletServicesListResponse.getType() == ServiceListType.REDIRECT_BRAND)) {

												// With a redirect brand, checkVm gets the first
												// chance to route the user; the QR fallback runs
												// only when it reports false.
												checkVm(response.getWalletBrand(), address, null, isChecking -> {
													if (!isChecking) {
														qrCodeUtils.setScannedQrCodeFromTap(new Pair<>(address, true));
														EventsLog.INSTANCE.logEvent(
																LoggableEvents.Events.QR_CONNECTION_BACKUP_START,
																new QrConnectionBackupStartData(
																		address,
																		"DIRECT_QR",
																		0L
																)
														);
														startActivity(new Intent(this, QrConnectionActivity.class));
													}
												});
											} else {
												qrCodeUtils.setScannedQrCodeFromTap(new Pair<>(address, true));
												EventsLog.INSTANCE.logEvent(
														LoggableEvents.Events.QR_CONNECTION_BACKUP_START,
														new QrConnectionBackupStartData(
																address,
																"DIRECT_QR",
																0L
														)
												);
												startActivity(new Intent(this, QrConnectionActivity.class));
											}
										} else {
											qrCodeUtils.setScannedQrCodeFromTap(new Pair<>(address, true));
											EventsLog.INSTANCE.logEvent(
													LoggableEvents.Events.QR_CONNECTION_BACKUP_START,
													new QrConnectionBackupStartData(
															address,
															"DIRECT_QR",
															0L
													)
											);
											startActivity(new Intent(this, QrConnectionActivity.class));
										}
									}
									, Throwable::printStackTrace
							)
					);
				}
			} else if (bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled()) {
				scanner.stopScan(scanCallback);

				VendingMachine vmSelectedFromNfc;

				// The device passed in is used here, not the entries of the scan list.
				try (Realm realm = Realm.getDefaultInstance()) {

					vmSelectedFromNfc = VmUtil.INSTANCE.parseVendingMachine(
							device.getAddress(), device.getName(), null);

					// Brands with redirect enabled are checked against the server first;
					// proceedFromVm runs only if checkVm reports false.
					if (RealmManager.INSTANCE.getRedirectBrandEnabled(realm, vmSelectedFromNfc.getBrand())) {
						checkVm(
								vmSelectedFromNfc.getBrand(),
								vmSelectedFromNfc.getBleAddress(),
								vmSelectedFromNfc.getBleName(),
								isChecking -> {
									if (!isChecking) proceedFromVm(vmSelectedFromNfc);
								}
						);
					} else proceedFromVm(vmSelectedFromNfc);

				} catch (Exception e) {
					// Any failure while parsing or routing the tapped machine ends in the generic
					// error dialog.
					showGenericErrorDialog();
				}

			}

			// The handler is cleared only for a tap scan.
			scanHandler = null;
		}

		scanningBleForTapNfc = false;

		onHomePageNfcScan(false);
	}

	/**
	 * The consumer receives true when this method has taken over navigation, and false when the
	 * caller should continue on its own.
	 */
	private void checkVm(String walletBrand, String bleAddress, String bleName, Consumer<Boolean> consumer) {
		// When offline nothing is requested and the consumer is never called, so the caller takes
		// no further step.
		if (NetworkConnectionMonitor.Network.isConnected()) {
			disposables.add(
					SmartVendingClient.INSTANCE.checkVm(this,
							walletBrand,
							FormatUtil.cleanMacAddress(bleAddress))
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeOn(Schedulers.io())
							.doOnSubscribe(disposable -> showLoading(true))
							.doFinally(() -> showLoading(false))
							.subscribe(
									checkVmResponse -> {
										if (checkVmResponse != null) {
											if (checkVmResponse.getWalletBrand() != null) {

												String walletBrandToCheck = checkVmResponse.getWalletBrand();
												// Only a machine whose server brand differs from the
												// given brand, ignoring case, is rerouted; a
												// matching brand reports false so the caller keeps
												// its own flow.
												if (!walletBrandToCheck.equalsIgnoreCase(walletBrand)) {
													String bleRegex = BleConnectionRegex.INSTANCE.getValue();

													// Without a live regex, the last stored multi-wallet
													// regex is used, or an empty pattern if none was
													// ever saved.
													if (bleRegex == null) {
														bleRegex = SharedPreferenceManager.get().getString("LAST_MULTI_WALLET_REGEX", "");
													}

													// A matching prefix means the wallet may not be
													// stored locally yet, so it is fetched and saved
													// before the privacy check and the switch.
													if(MultiWalletManager.checkDeviceNameWithRegex(null, checkVmResponse.getBleNamePrefix(), bleRegex)) {
														disposables.add(SmartVendingClient.INSTANCE.getWallet(this, walletBrandToCheck, null, null)
																.observeOn(AndroidSchedulers.mainThread())
																.subscribeOn(Schedulers.io())
																.doOnSubscribe(disposable -> showLoading(true))
																.doFinally(() -> showLoading(false))
																.subscribe(
																		walletResponse -> {
																			UserWallet wallet = parseWallet(walletResponse);
																			//save privacy
																			List<UserWallet> walletList = new ArrayList<>();
																			walletList.add(wallet);
																			// Privacy data is saved before the wallet itself,
																			// and both are saved before the privacy-acceptance
																			// check reads them.
																			PrivacyAndTermsDAO.saveWalletPrivacy(walletList, UserDAO.getUserId());
																			//save wallet
																			UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId());
																			//proceed

																			try (Realm realm = Realm.getDefaultInstance()) {
																				if (!isPrivacyLegalContentAccepted(walletBrandToCheck)) {

																					WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(walletBrandToCheck, Realm.getDefaultInstance());
																					Intent privacyTermsIntent;

																					// Onboarding is shown only for a wallet that is new
																					// and not the current one; every other unaccepted
																					// wallet goes to the privacy and terms screen.
																					if (!walletRealmEntity.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(walletRealmEntity.getWalletBrand())) {
																						privacyTermsIntent = new Intent(this, OnboardingActivity.class);
																						privacyTermsIntent.putExtra("WALLET_ID", walletRealmEntity.getWalletBrand());
																						privacyTermsIntent.putExtra("WALLET_BRAND", walletRealmEntity.getWalletName());
																						privacyTermsIntent.putExtra("FROM_CALLFRIEND", false);
																						privacyTermsIntent.putExtra("NOT_FROM_ONBOARDING", true);

																					} else {
																						privacyTermsIntent = new Intent(this, PrivacyAndTermsActivity.class);
																						privacyTermsIntent.putExtra("WALLET_BRAND", walletBrandToCheck);
																						privacyTermsIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
																					}

																					startActivity(privacyTermsIntent);
																					consumer.accept(true);
																				} else {
																					Intent intent = new Intent(this, QrConnectionActivity.class);

																					// The connection code takes the form "CN-" + BLE
																					// name prefix + "-" + cleaned address, and the tap
																					// pair is cleared at the same time.
																					String qrCode = "CN-" + checkVmResponse.getBleNamePrefix() + "-" + FormatUtil.cleanMacAddress(bleAddress);
																					qrCodeUtils.setScannedQrCode(qrCode);
																					qrCodeUtils.setScannedQrCodeFromTap(null);

																					// The current wallet is switched to the machine's
																					// brand before the connection opens, but only when a
																					// current brand exists and differs.
																					if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(walletBrandToCheck)) {
																						MultiWalletManager.saveCurrentWalletWithUserId(walletBrandToCheck, UserDAO.getLoggedUserId(), SwitchWalletType.TAP);
																						MultiWalletManager.saveCurrentWalletWithUserId(walletBrandToCheck, UserDAO.getLoggedUserId(), false, SwitchWalletType.TAP, this, false);
																						startActivity(intent);
																					} else {
																						startActivity(intent);
																					}
																					consumer.accept(true);
																				}
																			} catch (Exception e) {
																				consumer.accept(false);
																				CrashlyticsManager.INSTANCE.reportException(e);
																				e.printStackTrace();
																			}
																		},
																		throwable -> {
																			throwable.printStackTrace();
																			consumer.accept(false);
																		}
																));
														// True is reported as soon as the wallet request is
														// queued, before its result arrives; the callbacks
														// above can then call the consumer a second time,
														// with false on failure.
														consumer.accept(true);
													} else {
														if (!isPrivacyLegalContentAccepted(walletBrandToCheck)) {

															WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(walletBrandToCheck, Realm.getDefaultInstance());
															Intent privacyTermsIntent;

															if (!walletRealmEntity.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(walletRealmEntity.getWalletBrand())) {
																privacyTermsIntent = new Intent(this, OnboardingActivity.class);
																privacyTermsIntent.putExtra("WALLET_ID", walletRealmEntity.getWalletBrand());
																privacyTermsIntent.putExtra("WALLET_BRAND", walletRealmEntity.getWalletName());
																privacyTermsIntent.putExtra("FROM_CALLFRIEND", false);
																privacyTermsIntent.putExtra("NOT_FROM_ONBOARDING", true);

															} else {
																privacyTermsIntent = new Intent(this, PrivacyAndTermsActivity.class);
																privacyTermsIntent.putExtra("WALLET_BRAND", walletBrandToCheck);
																privacyTermsIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
															}

															startActivity(privacyTermsIntent);
															consumer.accept(true);
														} else {
															Intent intent = new Intent(this, QrConnectionActivity.class);

															String qrCode = "CN-" + checkVmResponse.getBleNamePrefix() + "-" + FormatUtil.cleanMacAddress(bleAddress);
															qrCodeUtils.setScannedQrCode(qrCode);
															qrCodeUtils.setScannedQrCodeFromTap(null);

															if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(walletBrandToCheck)) {
																MultiWalletManager.saveCurrentWalletWithUserId(walletBrandToCheck, UserDAO.getLoggedUserId(), SwitchWalletType.TAP);
																MultiWalletManager.saveCurrentWalletWithUserId(walletBrandToCheck, UserDAO.getLoggedUserId(), false, SwitchWalletType.TAP, this, false);
																startActivity(intent);
															} else startActivity(intent);

															consumer.accept(true);
														}
													}
												} else {
													consumer.accept(false);
												}
											} else {
												consumer.accept(false);
											}
										} else {
											consumer.accept(false);
										}
									},
									throwable -> consumer.accept(false)
							)
			);
		}
	}

	/**
	 * When online, machine details are fetched and cached; when offline, the cached entry fills in
	 * the serial and name. Either way the bottom sheet is updated, so it must already exist.
	 */
	protected void retrieveVmSerial(VendingMachine vmSelectedFromNfc){

		String cleanAddress = FormatUtil.cleanMacAddress(vmSelectedFromNfc.getBleAddress());

		if (NetworkConnectionMonitor.Network.isConnected())
			disposables.add(SmartVendingClient.INSTANCE
					.getVmInfo(this, cleanAddress)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(
							vmInfoResponse -> {

								if(!vmInfoResponse.getVmInfo().isEmpty() && vmInfoResponse.getVmInfo().size() > 0){

									// Only the first info item is used.
									VmInfoItem vmInfo = vmInfoResponse.getVmInfo().get(0);

									// The info is cached under the cleaned address, which is the
									// key the offline branch reads back.
									RealmManager.INSTANCE.saveVmScannedSync(
											cleanAddress,
											vmSelectedFromNfc.getCleanedBleName(),
											vmInfo.getVmSerialNumber(),
											vmInfo.getDescription(),
											vmInfo.getVmOfficeCod(),
											vmInfo.getLogoUrl()
									);

									vmSelectedFromNfc.setVmSerial(vmInfo.getVmSerialNumber());
									vmSelectedFromNfc.setNameToShow(vmInfo.getDescription());
									vmSelectedFromNfc.setLogoUrl(vmInfo.getLogoUrl());
									selectVmModeBottomSheet.updateSerial(vmSelectedFromNfc);
								}

							},
							Throwable::printStackTrace
					)
			);
		else{
			try (Realm realm = Realm.getDefaultInstance()) {
				VmScannedRealmEntity vm = RealmManager.INSTANCE.getVmScannedByAddress(cleanAddress, realm);
				if(vm != null){
					// The cached entry sets only the serial and display name; the logo URL stays
					// unchanged.
					vmSelectedFromNfc.setVmSerial(vm.getSerial());
					vmSelectedFromNfc.setNameToShow(vm.getNameToShow());
					selectVmModeBottomSheet.updateSerial(vmSelectedFromNfc);
				}
			}
		}
	}

}
