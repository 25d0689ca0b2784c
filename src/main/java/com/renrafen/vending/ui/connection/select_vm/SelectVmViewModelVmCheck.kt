/*
 * Decides whether a selected machine goes to checkVm, which happens only for wallets offering a
 * redirect-brand service; the result is then checkVm's answer.
 */
package com.renrafen.vending.ui.connection.select_vm

import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.model.type.ServiceListType

internal suspend fun SelectVmViewModel.hasRedirectBrandVm(
    wallet: UserWallet,
    vm: VendingMachine
): Boolean {
    // A null services list counts as having no redirect-brand service.
    val hasRedirectBrandService =
        (wallet.walletServicesList?.any { service -> service.type == ServiceListType.REDIRECT_BRAND }
            ?: false)
    if (!hasRedirectBrandService) return false
    return checkVm(vm.brand, vm.bleAddress, false)
}
