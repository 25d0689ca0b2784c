/*
 * Holds mutable connection state for one vending session in a single shared object, and turns the
 * selected vend mode into the string codes that are compared with a machine's supported modes.
 * resetModel clears that state between sessions. shouldCallMakeConnection uses the private
 * mapping, which returns only the bare code. parseVendMode returns the same code with a promo,
 * welfare profile or card id appended. Both mappings test the mode types in the same order, and
 * both return an empty string when there is no start-connection response.
 */
package com.renrafen.vending.ui.base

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
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.util.network.models.ProductWithNoTagRequest
import com.renrafen.vending.util.network.models.StartConnectionResponse

object ConnectionUtils {

    /**
     * resetModel does not clear this flag. While it is true, shouldCallMakeConnection returns true
     * for any non-empty mode list, whatever mode is selected.
     */
    var isPane = false
    var toUseCustomPrice: Boolean? = false
    var isQrCodeConnectionSupported: Boolean? = false
    var startConnectionResponse: StartConnectionResponse? = null
    var vendModeSelected: VmMode? = null
    var parsedVm: VendingMachine? = null
    var productWithoutTag: List<ProductWithNoTagRequest>? = null
    var isMultiVend: Boolean? = null
    var bleAddress: String? = null
    var bleConnectionKo: Boolean? = false
    /**
     * This starts at 0 but resetModel sets it to null, so readers must handle both values. The
     * Boolean? flags above work the same way: they start as false and are reset to null.
     */
    var sessionToken: Long? = 0L

    fun resetModel() {
        vendModeSelected = null
        parsedVm = null
        startConnectionResponse = null
        productWithoutTag = null
        isMultiVend = null
        bleAddress = null
        bleConnectionKo = null
        sessionToken = null
        toUseCustomPrice = null
        isQrCodeConnectionSupported = null
    }

    fun shouldCallMakeConnection(
        vendModeToCommunicate: ArrayList<String>?,
        modeSelected: VmMode,
        startConnectionResponse: StartConnectionResponse?,
    ): Boolean {
        // The order of checks matters here, because a null or empty list gives false even when
        // isPane is set. Example: a CreditCardMode with a non-null response maps to CREDIT_CARD,
        // so the result is true only if the list holds that exact string. With a null response the
        // code is empty.
        return if (vendModeToCommunicate.isNullOrEmpty()) {
            false
        } else if (isPane) {
            true
        } else
            vendModeToCommunicate.contains(parseVendModeToCheckMakeConnectionAvailability(modeSelected, startConnectionResponse))
    }

     /**
      * A LocalDiscountSurchargeMode with no active promo falls through to the empty string.
      * Example: a FreeVendWelfareMode with profile id 7 gives WELFARE_SERVICE:7. A CreditCardMode
      * whose creditCard is null gives CREDIT_CARD:null, because string templating prints null.
      */
     fun parseVendMode(vmMode: VmMode? = null, startConnectionResponse: StartConnectionResponse?): String {
        return if (startConnectionResponse != null) {
            if (vmMode is WalletMode) {
                "WALLET"
            } else if (vmMode is FreeVendMode) {
                "FREE_VEND"
            } else if (vmMode is FreeVendMultiTypeMode) {
                "FREE_VEND_VM_SERVICE"
            } else if (vmMode is LocalDiscountSurchargeMode && startConnectionResponse.activePromo != null) {
                "PROMO:${startConnectionResponse.activePromo!!.promoId}"
            } else if (vmMode is FreeVendWelfareMode) {
                "WELFARE_SERVICE:${vmMode.welfareServiceProfileId}"
            } else if (vmMode is DiscountSurchargeWelfareMode) {
                "WELFARE_SERVICE:${vmMode.welfareServiceProfileId}"
            } else if (vmMode is FreeVendWelfareCredit) {
                "WELFARE_SERVICE:${vmMode.welfareServiceProfileId}"
            } else if (vmMode is CreditCardMode) {
                "CREDIT_CARD:${vmMode.creditCard?.cardId}"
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
     * This mirrors parseVendMode branch for branch but drops the suffixes, so its result is the
     * part of that code before any colon. A change to one mapping needs the same change in the
     * other.
     */
    private fun parseVendModeToCheckMakeConnectionAvailability(
        vmMode: VmMode?,
        startConnectionResponse: StartConnectionResponse?,
    ): String {
        return if (startConnectionResponse != null) {
            if (vmMode is WalletMode) {
                "WALLET"
            } else if (vmMode is FreeVendMode) {
                "FREE_VEND"
            } else if (vmMode is FreeVendMultiTypeMode) {
                "FREE_VEND_VM_SERVICE"
            } else if (vmMode is LocalDiscountSurchargeMode && startConnectionResponse.activePromo != null) {
                "PROMO"
            } else if (vmMode is FreeVendWelfareMode) {
                "WELFARE_SERVICE"
            } else if (vmMode is DiscountSurchargeWelfareMode) {
                "WELFARE_SERVICE"
            } else if (vmMode is FreeVendWelfareCredit) {
                "WELFARE_SERVICE"
            } else if (vmMode is CreditCardMode) {
                "CREDIT_CARD"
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
}
