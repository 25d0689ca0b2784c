package com.renrafen.vending.ui.connection.select_vm

import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun onVmSelectedWallet(
    vmSelectedResult: Boolean,
    viewModel: SelectVmViewModel,
    vm: VendingMachine,
    deviceNameToConnect: String,
    wallet: UserWallet,
) = with(viewModel) {
    // The caller's flag (vmSelectedResult) is decided here by the redirect-brand check.
    val startQrConnectionForUniqueWallet =
        withContext(Dispatchers.Default) { hasRedirectBrandVm(wallet, vm) }

    // If the redirect-brand check is true, checkVm has already routed the user; no event is
    // posted here.
    if (!startQrConnectionForUniqueWallet) {
        var eventData: String
        // Unaccepted privacy content blocks the wallet switch and QR connection; the user is sent
        // to acceptance first.
        if (!isPrivacyLegalContentAccepted(vm.brand)) {
            showLoading.postValue(Event(false))
            acceptWalletNavigation.postValue(Event(Pair(vm.brand, vm.bleName)))
        } else {
            repository.switchCurrentWallet(vm.brand, SwitchWalletType.VM_SELECT)
            eventData = "CN-$deviceNameToConnect-${vm.bleAddress}"
            scanQrUtils.marteRssi = vm.marteRssi
            showLoading.postValue(Event(false))
            startQrConnection.postValue(Event(eventData))
        }
    }
}
