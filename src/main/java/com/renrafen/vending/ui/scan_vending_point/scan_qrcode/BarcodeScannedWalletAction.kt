package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.model.type.ServiceListType
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import io.realm.Realm

internal class BarcodeScannedWalletAction(
    private val wallet: UserWallet?,
    private val viewModel: ScanQrCodeViewModel,
    private val bleAddress: String?,
    private val walletFoundBrand: String?
) {
    suspend operator fun invoke() {
        var shouldHandleEvent = false
        // checkVm runs only for a non-null wallet with a REDIRECT_BRAND service; otherwise
        // shouldHandleEvent stays false and the branch below always runs.
        if (wallet != null && wallet.walletServicesList != null && wallet.walletServicesList.any { it.type == ServiceListType.REDIRECT_BRAND }) {
            // bleAddress must be non-null on this path, or the !! throws NullPointerException.
            shouldHandleEvent = viewModel.checkVm(wallet.walletBrand, bleAddress!!)
            // A machine of another brand took over (its wallet, or its QR connection): nothing follows.
            viewModel.shouldReturn = shouldHandleEvent
        }

        if (!shouldHandleEvent) {
            // A null or empty walletSavedBrand goes straight to handleGenericError.
            viewModel.walletSavedBrand?.takeIf { it.isNotEmpty() }?.let { walletSavedBrand ->
                // if we don't accept privacy for the current wallet, we navigate to acceptance screen
                if (!viewModel.isPrivacyLegalContentAccepted(walletSavedBrand)) {
                    viewModel.acceptWalletNavigation.postValue(Event(walletSavedBrand))
                    viewModel.shouldReturn = true
                } else {// if we already accepted privacy for the current wallet, we try to get data
                    // use closes the Realm instance when the block exits, even on exception. A
                    // null walletFoundBrand is looked up as an empty string; a null result goes to
                    // handleGenericError.
                    Realm.getDefaultInstance().use { realm ->
                        RealmManager.getWalletBrandFromPrefix(
                            walletFoundBrand ?: "",
                            realm
                        )?.let { walletBrand ->
                            //If Current Wallet Brand changed, it will be immediately saved and changed into storage
                            if (UserWalletDAO.getCurrentWalletBrand() != walletBrand) {
                                // Saved only when it differs from the stored current brand.
                                MultiWalletManager.saveCurrentWalletWithUserId(
                                    walletBrand,
                                    UserDAO.getLoggedUserId(),
                                    SwitchWalletType.VM_QR_CONNECTION_SCAN
                                )
                            }
                        } ?: run {
                            viewModel.handleGenericError()
                            viewModel.shouldReturn = true
                        }
                    }
                }
            } ?: viewModel.handleGenericError()
        }
    }
}
