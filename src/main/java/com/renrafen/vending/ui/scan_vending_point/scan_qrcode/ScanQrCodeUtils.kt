/*
 * Holds the mutable state of one vending machine connection that starts from a scanned or tapped
 * QR code: the code, session token, machine models, selected mode, connection responses and BLE
 * details. resetModel clears the fields, though iscalledFrom becomes an empty string rather than
 * null. The other methods turn the selected mode into the labels used for purchase lists and vend
 * mode, and turn a zero-padded decimal BLE identifier into uppercase hex.
 */
package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.DiscountSurchargeWelfareMode
import com.renrafen.vending.model.FreeVendMode
import com.renrafen.vending.model.FreeVendMultiTypeMode
import com.renrafen.vending.model.FreeVendWelfareCredit
import com.renrafen.vending.model.FreeVendWelfareMode
import com.renrafen.vending.model.LocalDiscountSurchargeMode
import com.renrafen.vending.model.NegCreditMode
import com.renrafen.vending.model.NegCreditNDispMode
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VendingMachineModelQrCodeConnection
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.model.WelfareCardMode
import com.renrafen.vending.ui.base.ConnectionUtils
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.network.models.StartConnectionResponse
import com.renrafen.vending.util.network.models.WalletConnection

data class ScanQrCodeUtils(
    var scannedQrCode: String? = null,
    var scannedQrCodeFromTap: Pair<String, Boolean>? = null,
    var sessionToken: Long? = null,
    var logoUrl: String? = null,
    var toUseCustomPrice: Boolean? = false,
    var vm: VendingMachineModelQrCodeConnection? = null,
    var parsedVm: VendingMachine? = null,
    var vmMode: VmMode? = null,
    var modeSize: Int? = null,
    var startConnectionResponse: StartConnectionResponse? = null,
    var walletResponse: WalletConnection? = null,
    var iscalledFrom: String = "",
    var bleAddress: String? = null,
    var bleName: String? = null,
    var connectionType: String? = null,
    var nations: List<String>? = null,
    var vmIdentifier: String? = null,
    var marteRssi: Int? = null
) {
    /**
     * Clears every constructor property so the same instance can serve the next scan.
     */
    fun resetModel() {
        scannedQrCode = null
        scannedQrCodeFromTap = null
        sessionToken = null
        toUseCustomPrice = null
        vm = null
        parsedVm = null
        vmMode = null
        modeSize = null
        startConnectionResponse = null
        walletResponse = null
        iscalledFrom = ""
        bleAddress = null
        bleName = null
        connectionType = null
        nations = null
        vmIdentifier = null
        logoUrl = null
        marteRssi = null
    }

    /**
     * Computed again on each read from the current scannedQrCode, so it follows any later change
     * to that field.
     */
    val bleAddressFromScannedQrCode: String get() = FormatUtil.getBleAddressFromQr(scannedQrCode)

    /**
     * Maps the wallet, credit card and welfare card modes to their labels. A null vmMode or any
     * other mode falls back to WALLET.
     */
    fun getVmModeForPurchasesList() = if (vmMode is WalletMode){"WALLET"} else if (vmMode is CreditCardMode){"CREDIT_CARD"} else if (vmMode is WelfareCardMode){"WELFARE_CARD"} else {"WALLET"}

    /**
     * Same mapping, but it reads the shared ConnectionUtils.vendModeSelected and not this
     * instance's vmMode.
     */
    fun getVmModeForPurchasesListForBleKo() = if (ConnectionUtils.vendModeSelected is WalletMode){"WALLET"} else if (ConnectionUtils.vendModeSelected is CreditCardMode){"CREDIT_CARD"} else if (ConnectionUtils.vendModeSelected is WelfareCardMode){"WELFARE_CARD"} else {"WALLET"}

    /**
     * Returns an empty string when there is no startConnectionResponse or when no branch matches.
     * A LocalDiscountSurchargeMode without an activePromo goes on to the later checks. A
     * CreditCardMode whose creditCard is null yields "CREDIT_CARD:null" through string
     * concatenation.
     */
    fun parseVendMode(): String {
        return if (startConnectionResponse != null) {
            if (vmMode is WalletMode) {
                "WALLET"
            } else if (vmMode is FreeVendMode) {
                "FREE_VEND"
            } else if (vmMode is FreeVendMultiTypeMode) {
                "FREE_VEND_VM_SERVICE"
            } else if (vmMode is LocalDiscountSurchargeMode && startConnectionResponse!!.activePromo != null) {
                "PROMO:" + startConnectionResponse!!.activePromo!!.promoId
            } else if (vmMode is FreeVendWelfareMode) {
                "WELFARE_SERVICE:" + (vmMode as FreeVendWelfareMode).welfareServiceProfileId
            } else if (vmMode is DiscountSurchargeWelfareMode) {
                "WELFARE_SERVICE:" + (vmMode as DiscountSurchargeWelfareMode).welfareServiceProfileId
            } else if (vmMode is FreeVendWelfareCredit) {
                "WELFARE_SERVICE:" + (vmMode as FreeVendWelfareCredit).welfareServiceProfileId
            } else if (vmMode is CreditCardMode) {
                "CREDIT_CARD:" + (vmMode as CreditCardMode).creditCard?.cardId
            } else if (vmMode is NegCreditMode) {
                "NEG_CREDIT"
            } else if (vmMode is NegCreditNDispMode) {
                "NEG_CREDIT_NDISP"
            } else {
                ""
            }
        } else {
            ""
        }
    }

    /**
     * Remove all leading 0, Convert to Int, Convert to Hex, to uppercase
     */
    fun removeLeadingZerosAndConvertToHex(marteBle: String): String {

        // Stays empty if the input is empty or all zeros, and then parseInt below throws
        // NumberFormatException.
        var newString = ""
        for (char in marteBle) {
            if (char != '0') {
                // indexOf finds the first non-zero character, which is the current one. For
                // example, "00255" becomes "255".
                newString = marteBle.substring(startIndex = marteBle.indexOf(char))
                break
            }
        }

        // Reads the digits as decimal, so "255" becomes 255, then "ff", and finally "FF". Any
        // non-digit input makes parseInt throw.
        return Integer.toHexString(Integer.parseInt(newString)).uppercase()
    }
}
