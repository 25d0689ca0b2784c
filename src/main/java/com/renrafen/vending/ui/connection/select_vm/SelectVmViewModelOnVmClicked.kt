package com.renrafen.vending.ui.connection.select_vm

import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SelectVmViewModel.processVmClick(
    vm: VendingMachine,
    wallet: UserWallet,
    walletPrefix: String,
    startQrConnectionForUniqueWallet: Ref.BooleanRef,
) {
    startQrConnectionForUniqueWallet.element =
        withContext(Dispatchers.Default) { hasRedirectBrandVm(wallet, vm) }

    // If the redirect-brand check is true, no event is posted here; the result stays only in the
    // ref.
    if (!(startQrConnectionForUniqueWallet.element)) {
        var eventData: String
        // Unaccepted privacy content blocks the wallet switch and QR connection; the user is sent
        // to acceptance first.
        if (!isPrivacyLegalContentAccepted(vm.brand)) {
            showLoading.postValue(Event(false))
            acceptWalletNavigation.postValue(Event(Pair(vm.brand, vm.bleName)))
        } else {
            repository.switchCurrentWallet(vm.brand, SwitchWalletType.VM_SELECT)
            eventData = "CN-$walletPrefix-${vm.bleAddress}"
            scanQrUtils.setMarteRssi(vm.marteRssi)
            showLoading.postValue(Event(false))
            startQrConnection.postValue(Event(eventData))
        }
    }
}
