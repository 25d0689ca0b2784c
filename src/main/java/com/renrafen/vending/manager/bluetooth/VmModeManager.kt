/*
 * Turns a machine's connection response, the locally stored free-vend counters and the stored
 * wallet into the list of VmMode entries a user can pick, and maps a chosen mode to the VmWayToUse
 * hints shown for it. getOnlineModes builds online lists: it gathers welfare services, machine
 * free-vend services and payment methods, then sorts them by priority. calculateOfflineVmModes
 * builds offline lists: it reads one per-type counter from UserDAO and then appends promo discount
 * modes. getActiveSessionData rebuilds only the mode named by an open session's vendMode string,
 * and checkDuplicateAndAddWallet later prunes a list and decides whether a wallet entry joins it.
 * Every Realm.getDefaultInstance() call here sits in a use block, so the instance is closed before
 * the method goes on, and each wallet-text helper requires a current wallet to be stored.
 */
package com.renrafen.vending.manager.bluetooth

import android.content.res.Resources

import com.renrafen.vending.R
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.DiscountSurchargeMode
import com.renrafen.vending.model.DiscountSurchargeWelfareMode
import com.renrafen.vending.model.FreeRecycleMode
import com.renrafen.vending.model.FreeVendMode
import com.renrafen.vending.model.FreeVendMultiTypeMode
import com.renrafen.vending.model.FreeVendWelfareCredit
import com.renrafen.vending.model.FreeVendWelfareMode
import com.renrafen.vending.model.LocalDiscountSurchargeMode
import com.renrafen.vending.model.NegCreditMode
import com.renrafen.vending.model.NegCreditNDispMode
import com.renrafen.vending.model.PromoType
import com.renrafen.vending.model.SelectionRemoteWayToUse
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.VmWayToUse
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.model.WelfareCardMode
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserPromoDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.util.toFormattedAmount
import com.renrafen.vending.util.WidgetUtil
import com.renrafen.vending.util.network.models.PaymentMethodResponse
import com.renrafen.vending.util.network.models.StartConnectionResponse

import io.realm.Realm

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The only state is the Resources used to resolve titles, descriptions, plural strings and format
 * strings; the companion holds nothing but string constants.
 */
class VmModeManager(private val resources: Resources) {

    companion object {
        private const val MONDAY_KEY = "MON"
        private const val TUESDAY_KEY = "TUE"
        private const val WEDNESDAY_KEY = "WED"
        private const val THURSDAY_KEY = "THU"
        private const val FRIDAY_KEY = "FRI"
        private const val SATURDAY_KEY = "SAT"
        private const val SUNDAY_KEY = "SUN"
    }

    /**
     * Chooses the hints by the mode's runtime type, testing types in the order of this if/else
     * chain, so only the first matching branch runs. A mode that no branch matches gets an empty
     * list. Each entry pairs a label, usually a string resource, with a drawable id, and branches
     * add one or two entries.
     */
    fun getWayToUseFromMode(vm: VendingMachine, mode: VmMode): List<VmWayToUse> {
        val wayToUseList: MutableList<VmWayToUse> = mutableListOf()

        // For WalletMode, vmType 8 gets exactly the open_fridge and fridge_complete pair. Other
        // machine types depend on the promos stored for the user, with a fixed default pair when
        // none qualifies.
        if (mode is WalletMode) {
            if (vm.vmType == 8){
                wayToUseList.add(
                    VmWayToUse(
                        resources.getString(R.string.connection_way_to_use_open_fridge),
                        R.drawable.arg_option_frigo_open
                    )
                )
                wayToUseList.add(
                    VmWayToUse(
                        resources.getString(R.string.connection_way_to_use_fridge_complete),
                        R.drawable.arg_option_frigo_closed
                    )
                )
            }
            else{
                // Scans the stored user promos in the order the DAO returns them. The first COMBO
                // promo adds the recharge hint plus that promo's own description, and the break
                // leaves the for loop, not just the when, so at most one combo pair is ever added.
                // Promos of any other type add nothing.
                Realm.getDefaultInstance().use { realm ->

                    val userPromoBeanList = UserPromoDAO.getAllPromo(realm)
                    for (userPromoBean in userPromoBeanList) {

                        // last() throws NoSuchElementException if a promo has an empty strings
                        // list. The element itself may be null, and a null element or a null
                        // description both give an empty label rather than failing.
                        val promoStringRealm = userPromoBean.promoStringsList.last()
                        val promoDescription = promoStringRealm?.promoDescription ?: ""

                        when (userPromoBean.promoType) {
                            PromoType.COMBO.toString() -> {
                                wayToUseList.add(
                                    VmWayToUse(
                                        resources.getString(R.string.connection_way_to_use_recharge),
                                        R.drawable.arg_option_insert_coin
                                    )
                                )
                                wayToUseList.add(
                                    VmWayToUse(
                                        promoDescription,
                                        R.drawable.arg_option_combo_promo
                                    )
                                )
                                break
                            }
                        }
                    }
                }
                // An empty list here means no COMBO promo was found, because the promo scan is the
                // only step in this branch that adds entries. The fallback is recharge followed by
                // purchase.
                if (wayToUseList.isEmpty()) {
                    wayToUseList.add(
                        VmWayToUse(
                            resources.getString(R.string.connection_way_to_use_recharge),
                            R.drawable.arg_option_insert_coin
                        )
                    )
                    wayToUseList.add(
                        VmWayToUse(
                            resources.getString(R.string.connection_way_to_use_purchase),
                            R.drawable.arg_option_select_product
                        )
                    )
                }
            }
        }


        else if (mode is FreeVendMode){
            // FreeVendMode offers recharge and product selection, whatever the machine type.
            wayToUseList.add(
                VmWayToUse(
                    resources.getString(R.string.connection_way_to_use_recharge),
                    R.drawable.arg_option_insert_coin
                )
            )
            wayToUseList.add(
                VmWayToUse(
                    resources.getString(R.string.connection_way_to_use_select_product),
                    R.drawable.arg_option_select_product
                )
            )
        }


        else if (mode is FreeRecycleMode){
            // FreeRecycleMode offers the recycle hint and the recycle cashback hint.
            wayToUseList.add(
                VmWayToUse(
                    resources.getString(R.string.connection_way_to_use_recycle),
                    R.drawable.arg_cold_big_icon
                )
            )
            wayToUseList.add(
                VmWayToUse(
                    resources.getString(R.string.connection_way_to_use_recycle_cashback),
                    R.drawable.arg_option_promo
                )
            )
        }

        else if (mode is SelectionRemoteWayToUse){
            wayToUseList.add(
                VmWayToUse(
                    resources.getString(R.string.connection_way_to_use_recharge),
                    R.drawable.arg_option_insert_coin
                )
            )
            // The label is the remote text carried by the mode itself, not a string resource, so
            // it is shown exactly as received.
            wayToUseList.add(
                VmWayToUse(
                    mode.remoteWayToUse,
                    R.drawable.arg_option_select_product
                )
            )
        }

        else if (mode is CreditCardMode){

            // The same vmType 8 split as for WalletMode. Other machines show product selection
            // first and the card payment hint second, in the reverse order of the wallet default
            // pair.
            if(vm.vmType == 8){
                wayToUseList.add(
                    VmWayToUse(
                        resources.getString(R.string.connection_way_to_use_open_fridge),
                        R.drawable.arg_option_frigo_open
                    )
                )
                wayToUseList.add(
                    VmWayToUse(
                        resources.getString(R.string.connection_way_to_use_fridge_complete),
                        R.drawable.arg_option_frigo_closed
                    )
                )
            }
            else{
                wayToUseList.add(
                    VmWayToUse(
                        resources.getString(R.string.connection_way_to_use_select_products),
                        R.drawable.arg_option_select_product
                    )
                )
                wayToUseList.add(
                    VmWayToUse(
                        resources.getString(R.string.connection_way_to_use_vm_credit_card),
                        R.drawable.arg_option_insert_coin
                    )
                )
            }
        }
        else if (mode is DiscountSurchargeMode) {
            // DiscountSurchargeMode gets the same recharge and purchase pair as the wallet
            // fallback.
            wayToUseList.add(
                VmWayToUse(
                    resources.getString(R.string.connection_way_to_use_recharge),
                    R.drawable.arg_option_insert_coin
                )
            )

            wayToUseList.add(
                VmWayToUse(
                    resources.getString(R.string.connection_way_to_use_purchase),
                    R.drawable.arg_option_select_product
                )
            )
        }
        else if (mode is NegCreditMode || mode is NegCreditNDispMode){
            // Both negative-credit modes offer only the recharge hint.
            wayToUseList.add(
                VmWayToUse(
                    resources.getString(R.string.connection_way_to_use_recharge),
                    R.drawable.arg_option_insert_coin
                )
            )
        }


        return wayToUseList
    }

    /**
     * Each stored discount/surcharge rule adds one LocalDiscountSurchargeMode built from the
     * response's activePromo. The result is empty when the rule list is empty, when the response
     * is null, or when its activePromo or that promo's description is null.
     */
    private fun getDiscountModesActive(vm: VendingMachine, resources: Resources, startConnectionBean: StartConnectionResponse?): List<DiscountSurchargeMode> {
        val vmModeBeanCheckDicsuntList: MutableList<DiscountSurchargeMode> = mutableListOf()

        Realm.getDefaultInstance().use { realm ->


            val rulesRealmEntityList =
                RealmManager.getDiscountSurchargeList(realm)

            for (rulesRealmEntity in rulesRealmEntityList) {

                if (startConnectionBean != null &&
                    startConnectionBean.activePromo?.promoDescription != null
                ) {

                    // Once a description exists, promoDiscountPerc and toUseCustomPrices are
                    // asserted non-null, so a null in either one throws. Example:
                    // promoDiscountPerc 15 gives 100 - 15 = 85, which is at most 100, so the title
                    // uses the discount format with "85%".
                    val discountSurchargePercent = getDiscountSurchargePercent(startConnectionBean.activePromo!!.promoDiscountPerc!!.toInt())

                    // The 100 threshold picks the wording. A result of 100, from an input of 0,
                    // still reads as a discount. A result above 100, which only a negative input
                    // produces (for example -10 gives 110), reads as a surcharge with "110%".
                    val discountSurchargeTitle =
                        if (discountSurchargePercent <= 100)
                            resources.getString(
                                R.string.mode_discount_title_format,
                                "${discountSurchargePercent}%"
                            )
                        else
                            resources.getString(
                                R.string.mode_surcharge_title_format,
                                "${discountSurchargePercent}%"
                            )

                    val vmMode = LocalDiscountSurchargeMode(
                        title = discountSurchargeTitle,
                        description = startConnectionBean.activePromo!!.promoDescription,
                        icon = R.drawable.arg_option_promo,
                        discountSurchargePercent = discountSurchargePercent,
                        toUseCustomPrices = startConnectionBean.toUseCustomPrices!!,
                        promoId = startConnectionBean.activePromo!!.promoId,
                        promoType = startConnectionBean.activePromo!!.promoType,
                        promoTitle = startConnectionBean.activePromo!!.promoTitle
                    )

                    vmModeBeanCheckDicsuntList.add(vmMode)

                }
            }
        }

        return vmModeBeanCheckDicsuntList
    }

    /**
     * Rebuilds only the mode of an already open session, as named by activeSessionData.vendMode. A
     * value containing a colon is read as TYPE:id, for example "PROMO:7". A value without one is
     * matched whole against WALLET, FREE_VEND and FREE_VEND_VM_SERVICE. Unknown types, unmatched
     * ids and a null vendMode (treated as "") all return an empty list, while a null
     * activeSessionData throws at the !!.
     */
    fun getActiveSessionData(response: StartConnectionResponse, vm: VendingMachine): List<VmMode> {
        val vmModeBeanCheckDicsuntList: MutableList<VmMode> = mutableListOf()

        val activeSessionDataBean = response.activeSessionData

        val activeSessionDataBeanVendMode = activeSessionDataBean!!.vendMode ?: ""
        if (activeSessionDataBeanVendMode.contains(":")) {
            // split keeps every segment, but only the first two are read, so "PROMO:7:x" still
            // yields type "PROMO" and id "7". The contains check above ensures index 1 exists.
            val splitVmMode = activeSessionDataBeanVendMode.split(":")
            val activeSessionDataBeanVendModeType = splitVmMode[0]
            val activeSessionDataBeanVendModeId = splitVmMode[1]
            when (activeSessionDataBeanVendModeType) {
                "PROMO" -> {
                    // type = PROMO, id
                    if (response.activePromo != null) {

                        // toInt throws NumberFormatException when the id part is not a plain
                        // integer, for example the empty id from "PROMO:". The promo mode is added
                        // only when that number equals the response's activePromo id.
                        if (response.activePromo!!.promoId == activeSessionDataBeanVendModeId.toInt()) {

                            // The percentage comes from the same 100-minus derivation as in
                            // getDiscountModesActive: 20 off gives 80 and the discount title,
                            // while -5 gives 105 and the surcharge title.
                            val discountSurchargePercent = getDiscountSurchargePercent(response.activePromo!!.promoDiscountPerc!!.toInt())

                            val discountSurchargeTitle =
                                if (discountSurchargePercent <= 100)
                                    resources.getString(
                                        R.string.mode_discount_title_format,
                                        "${discountSurchargePercent}%"
                                    )
                                else
                                    resources.getString(
                                        R.string.mode_surcharge_title_format,
                                        "${discountSurchargePercent}%"
                                    )

                            val vmModeBeanDicsuntCheck = LocalDiscountSurchargeMode(
                                title = discountSurchargeTitle,
                                description = response.activePromo!!.promoDescription,
                                icon = R.drawable.arg_option_promo,
                                discountSurchargePercent = discountSurchargePercent,
                                toUseCustomPrices = response.toUseCustomPrices!!,
                                promoId = response.activePromo!!.promoId,
                                promoType = response.activePromo!!.promoType,
                                promoTitle = response.activePromo!!.promoTitle
                            )

                            vmModeBeanCheckDicsuntList.add(vmModeBeanDicsuntCheck)
                        }
                    }
                }

                "WELFARE_SERVICE" -> {
                    // type = WELFARE_SERVICE, wsProfileServiceId
                    if (response.activeWelfareServices.isNotEmpty()) {

                        // Every active welfare service is checked, and each one whose
                        // welfareServiceProfileId equals the session id adds a mode. Several
                        // services that share that profile id therefore add several entries. A
                        // null profile id never matches, because the session id is a non-null
                        // string.
                        for (activeWelfareSrvBean in response.activeWelfareServices) {

                            val wsProfileName =
                                activeWelfareSrvBean.welfareServiceProfileDes
                            val wsMessage = activeWelfareSrvBean.welfareServiceMessage

                            var dateToString: String? = null
                            // Expiry text is built for every service that has an expire time, but
                            // only the DISCOUNT branch uses it. The millis are shown as
                            // day/month/four-digit year, using the default locale and the
                            // Calendar's default time zone, inside mode_expire_description_format.
                            if (activeWelfareSrvBean.welfareServiceExpireTime != null) {
                                val calendar = Calendar.getInstance()
                                val formatter: SimpleDateFormat =
                                    SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                                calendar.timeInMillis =
                                    activeWelfareSrvBean.welfareServiceExpireTime!!
                                dateToString = this.resources.getString(
                                    R.string.mode_expire_description_format,
                                    formatter.format(calendar.time)
                                )
                            }

                            when (activeWelfareSrvBean.welfareServiceType) {
                                "FREE_VEND" -> {

                                    if (activeSessionDataBeanVendModeId == activeWelfareSrvBean.welfareServiceProfileId) {

                                        // welfareServiceId is asserted non-null. numFreeVend is
                                        // fixed at 1 whatever the remaining value is, and a null
                                        // profile id is stored as "".
                                        val vmModeBeanFreeVend = FreeVendWelfareMode(
                                            title = wsProfileName,
                                            description = activeWelfareSrvBean.welfareServiceRemainingValue?.let {
                                                // The description is the remaining label, a space,
                                                // then the remaining value passed through toInt, so
                                                // a value of 3 gives "<label> 3". A null remaining
                                                // value leaves the whole description null instead of
                                                // failing.
                                                this.resources.getString(R.string.start_connection_remaining_label) + " " + it.toInt()
                                                    .toString()
                                            },
                                            icon = R.drawable.arg_option_gift,
                                            numFreeVend = 1,
                                            selections = activeWelfareSrvBean.welfareServiceVmSelections,
                                            welfareServiceId = activeWelfareSrvBean.welfareServiceId!!,
                                            welfareServiceMessage = wsMessage,
                                            welfareServiceRemainingValue = activeWelfareSrvBean.welfareServiceRemainingValue?.toInt(),
                                            welfareServiceProfileId = activeWelfareSrvBean.welfareServiceProfileId ?: ""
                                        )

                                        vmModeBeanCheckDicsuntList.add(vmModeBeanFreeVend)
                                    }
                                }

                                "WELFARE_CREDIT" -> {

                                    // This text is built before the profile check, so every
                                    // WELFARE_CREDIT service in the list needs a non-null
                                    // remaining value, even one whose profile id does not match,
                                    // or the !! throws. Going through toString gives the
                                    // BigDecimal the value's printed digits, which
                                    // toFormattedAmount then formats.
                                    val remainingDescription = this.resources.getString(R.string.start_connection_remaining_label) + " " +
                                            BigDecimal(activeWelfareSrvBean.welfareServiceRemainingValue!!.toString()).toFormattedAmount()

                                    if (activeSessionDataBeanVendModeId == activeWelfareSrvBean.welfareServiceProfileId) {
                                        // Unlike FreeVendWelfareMode, the remaining value is kept
                                        // as received rather than passed through toInt.
                                        // toUseCustomPrices must be non-null here.
                                        val vmModeBean = FreeVendWelfareCredit(
                                            title = wsProfileName,
                                            description = remainingDescription,
                                            icon = R.drawable.arg_option_gift,
                                            numFreeVend = 1,
                                            selections = activeWelfareSrvBean.welfareServiceVmSelections,
                                            welfareServiceId = activeWelfareSrvBean.welfareServiceId!!,
                                            welfareServiceMessage = wsMessage,
                                            welfareServiceRemainingValue = activeWelfareSrvBean.welfareServiceRemainingValue,
                                            toUseCustomPrices = response.toUseCustomPrices!!,
                                            welfareServiceProfileId = activeWelfareSrvBean.welfareServiceProfileId?: "",
                                            welfareAppPriceVendMode = activeWelfareSrvBean.welfareAppPriceVendMode
                                        )

                                        vmModeBeanCheckDicsuntList.add(vmModeBean)
                                    }
                                }

                                "DISCOUNT" -> {

                                    // A DISCOUNT service without a percentage is skipped entirely.
                                    // Otherwise a value of 30 becomes 70, and the expiry text, if
                                    // any, becomes the description.
                                    if (activeWelfareSrvBean.welfareServiceDiscountPerc != null) {

                                        if (activeSessionDataBeanVendModeId == activeWelfareSrvBean.welfareServiceProfileId) {

                                            val discountSurchargePercent = getDiscountSurchargePercent(activeWelfareSrvBean.welfareServiceDiscountPerc!!)

                                            val vmModeBean = DiscountSurchargeWelfareMode(
                                                title = wsProfileName,
                                                description = dateToString,
                                                icon = R.drawable.arg_option_promo,
                                                discountSurchargePercent = discountSurchargePercent,
                                                toUseCustomPrices =
                                                response.toUseCustomPrices!!,
                                                selections = activeWelfareSrvBean.welfareServiceVmSelections,
                                                welfareServiceId = activeWelfareSrvBean.welfareServiceId!!,
                                                welfareServiceMessage = wsMessage,
                                                1,
                                                welfareServiceProfileId = activeWelfareSrvBean.welfareServiceProfileId?: ""
                                            )

                                            vmModeBeanCheckDicsuntList.add(vmModeBean)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            when (activeSessionDataBeanVendMode) {
                "WALLET" -> {

                    // WALLET rebuilds from the stored wallet balance, because no credit override
                    // is passed to getWalletMode. toUseCustomPrices must be non-null here.
                    val vmModeBeanWallet =
                        this.getWalletMode(response.toUseCustomPrices!!)
                    vmModeBeanCheckDicsuntList.add(vmModeBeanWallet)
                }

                "FREE_VEND" -> {
                    // FREE_VEND without an id reuses the offline calculation. The response is
                    // still passed on, so promo discount modes can follow the counter mode.
                    vmModeBeanCheckDicsuntList.addAll(
                        calculateOfflineVmModes(vm, response)
                    )
                }

                "FREE_VEND_VM_SERVICE" -> {

                    if (response.activeVmServices.isNotEmpty()) {

                        for (activeVmSrvBean in response.activeVmServices) {

                            if (activeVmSrvBean.vmServiceType == "FREE_VEND") {

                                // vmServiceSelections is asserted non-null. An empty map adds
                                // nothing for that service, and services whose type is not
                                // FREE_VEND are skipped.
                                if (activeVmSrvBean.vmServiceSelections!!.isNotEmpty()) {

                                    var totalFreeVend = 0

                                    // Counters are summed once per distinct selection value, not
                                    // once per selection. Selections {a→1, b→1, c→2} add the warm
                                    // count once and the cold count once. A value outside 1–5 hits
                                    // continue, which skips to the next value without adding
                                    // anything.
                                    for (freeVendType in activeVmSrvBean.vmServiceSelections!!.values.distinct()) {
                                        totalFreeVend += when (freeVendType) {

                                            1 -> {
                                                UserDAO.getWarmFreeVendNum()
                                            }

                                            2 -> {
                                                UserDAO.getColdFreeVendNum()
                                            }

                                            4 -> {
                                                UserDAO.getMixedFreeVendNum()
                                            }

                                            5 -> {
                                                UserDAO.getNonFoodFreeVendNum()
                                            }

                                            3 -> {
                                                UserDAO.getSnackFreeVendNum()
                                            }

                                            else -> continue
                                        }
                                    }

                                    // One multi-type mode is added per qualifying service. The
                                    // entry is added even when the total is 0, for example when
                                    // every value is unknown or every counter is 0.
                                    val vmModeBeanFreeVendSrv = FreeVendMultiTypeMode(
                                        title = resources.getString(R.string.mode_free_vend_multi_type_title),
                                        description = activeVmSrvBean.vmServiceMessage,
                                        icon = R.drawable.arg_option_gift,
                                        numFreeVendTotal = totalFreeVend,
                                        selections = activeVmSrvBean.vmServiceSelections,
                                        message = activeVmSrvBean.vmServiceMessage
                                    )

                                    vmModeBeanCheckDicsuntList.add(vmModeBeanFreeVendSrv)
                                }
                            }
                        }
                    }
                }
            }
        }

        return vmModeBeanCheckDicsuntList
    }

    /**
     * Collects every offered mode for an online connection in three passes: welfare services,
     * machine free-vend services, then payment methods. Unlike getActiveSessionData there is no id
     * filter, so every service of a handled type contributes. The final sortBy is stable, so
     * entries with equal priority keep the pass order.
     */
    fun getOnlineModes(response: StartConnectionResponse): List<VmMode> {
        val vmModeBeanCheckDicsuntList: MutableList<VmMode> = mutableListOf()

        if (response.activeWelfareServices.isNotEmpty()) {

            for (activeWelfareSrvBean in response.activeWelfareServices) {

                val wsProfileName = activeWelfareSrvBean.welfareServiceProfileDes
                val wsMessage = activeWelfareSrvBean.welfareServiceMessage

                var dateToString: String? = null
                if (activeWelfareSrvBean.welfareServiceExpireTime != null) {
                    val calendar = Calendar.getInstance()
                    val formatter: SimpleDateFormat =
                        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    calendar.timeInMillis = activeWelfareSrvBean.welfareServiceExpireTime!!
                    dateToString = this.resources.getString(
                        R.string.mode_expire_description_format,
                        formatter.format(calendar.time)
                    )
                }

                // Welfare service types other than FREE_VEND, WELFARE_CREDIT and DISCOUNT add
                // nothing. The expiry text built above is used only by DISCOUNT.
                when (activeWelfareSrvBean.welfareServiceType) {
                    "FREE_VEND" -> {

                        // welfareServiceId must be non-null. The description reads "<label> 3" for
                        // a remaining value of 3, or is null when no remaining value is sent.
                        val vmModeBeanFreeVend = FreeVendWelfareMode(
                            title = wsProfileName,
                            description = activeWelfareSrvBean.welfareServiceRemainingValue?.let {
                                this.resources.getString(R.string.start_connection_remaining_label) + " " + it.toInt().toString()
                            },
                            icon = R.drawable.arg_option_gift,
                            numFreeVend = 1,
                            selections = activeWelfareSrvBean.welfareServiceVmSelections,
                            welfareServiceId = activeWelfareSrvBean.welfareServiceId!!,
                            welfareServiceMessage = wsMessage,
                            welfareServiceRemainingValue = activeWelfareSrvBean.welfareServiceRemainingValue?.toInt(),
                            welfareServiceProfileId = activeWelfareSrvBean.welfareServiceProfileId?: ""
                        )

                        vmModeBeanCheckDicsuntList.add(vmModeBeanFreeVend)
                    }

                    "WELFARE_CREDIT" -> {
                        // The remaining value, welfareServiceId and toUseCustomPrices must all be
                        // non-null here, or the matching !! throws.
                        val vmModeBeanFreeVendCred = FreeVendWelfareCredit(
                            title = wsProfileName,
                            description = this.resources.getString(R.string.start_connection_remaining_label) + " " +
                                    BigDecimal(activeWelfareSrvBean.welfareServiceRemainingValue!!.toString()).toFormattedAmount(),
                            icon = R.drawable.arg_option_gift,
                            numFreeVend = 1,
                            selections = activeWelfareSrvBean.welfareServiceVmSelections,
                            welfareServiceId = activeWelfareSrvBean.welfareServiceId!!,
                            welfareServiceMessage = wsMessage,
                            welfareServiceRemainingValue = activeWelfareSrvBean.welfareServiceRemainingValue,
                            toUseCustomPrices = response.toUseCustomPrices!!,
                            welfareServiceProfileId = activeWelfareSrvBean.welfareServiceProfileId?: "",
                            welfareAppPriceVendMode = activeWelfareSrvBean.welfareAppPriceVendMode
                        )

                        vmModeBeanCheckDicsuntList.add(vmModeBeanFreeVendCred)
                    }

                    "DISCOUNT" -> {

                        if (activeWelfareSrvBean.welfareServiceDiscountPerc != null) {

                            // For example, a welfare percentage of 25 is stored as 75; a service
                            // with no percentage adds nothing.
                            val discountSurchargePercent = getDiscountSurchargePercent(activeWelfareSrvBean.welfareServiceDiscountPerc!!)

                            val vmModeBean = DiscountSurchargeWelfareMode(
                                title = wsProfileName,
                                description = dateToString,
                                icon = R.drawable.arg_option_promo,
                                discountSurchargePercent = discountSurchargePercent,
                                toUseCustomPrices = response.toUseCustomPrices!!,
                                selections = activeWelfareSrvBean.welfareServiceVmSelections,
                                welfareServiceId = activeWelfareSrvBean.welfareServiceId!!,
                                welfareServiceMessage = wsMessage,
                                1,
                                welfareServiceProfileId = activeWelfareSrvBean.welfareServiceProfileId?: ""
                            )

                            vmModeBeanCheckDicsuntList.add(vmModeBean)
                        }
                    }
                }
            }
        }

        if (response.activeVmServices.isNotEmpty()) {
            for (activeVmSrvBean in response.activeVmServices) {
                if (activeVmSrvBean.vmServiceType == "FREE_VEND") {
                    if (activeVmSrvBean.vmServiceSelections!!.isNotEmpty()) {
                        var totalFreeVend = 0
                        // This is the same distinct-value sum as in getActiveSessionData: values
                        // {1, 1, 3} add the warm counter once and the snack counter once, and
                        // unknown values are skipped by continue.
                        for (freeVendType in activeVmSrvBean.vmServiceSelections!!.values.distinct()) {
                            totalFreeVend += when (freeVendType) {
                                1 -> UserDAO.getWarmFreeVendNum()
                                2 -> UserDAO.getColdFreeVendNum()
                                4 -> UserDAO.getMixedFreeVendNum()
                                5 -> UserDAO.getNonFoodFreeVendNum()
                                3 -> UserDAO.getSnackFreeVendNum()
                                else -> continue
                            }
                        }

                        val vmModeBeanFreeVendSrv = FreeVendMultiTypeMode(
                            title = resources.getString(R.string.mode_free_vend_multi_type_title),
                            description = activeVmSrvBean.vmServiceMessage,
                            icon = R.drawable.arg_option_gift,
                            numFreeVendTotal = totalFreeVend,
                            selections = activeVmSrvBean.vmServiceSelections,
                            message = activeVmSrvBean.vmServiceMessage
                        )

                        vmModeBeanCheckDicsuntList.add(vmModeBeanFreeVendSrv)
                    }
                }
            }
        }

        // paymentMethods may be null or empty, and then this pass adds nothing. Method types that
        // getOnlinePaymentMethod does not handle come back null and are dropped.
        if (!response.paymentMethods.isNullOrEmpty()){
            for (pm in response.paymentMethods!!){
                val vmMode = getOnlinePaymentMethod(pm, response.toUseCustomPrices)
                if (vmMode != null){
                    vmModeBeanCheckDicsuntList.add(vmMode)
                }
            }
        }

        // The sort runs only when there is more than one entry to order.
        if(vmModeBeanCheckDicsuntList.size >1){

            vmModeBeanCheckDicsuntList.sortBy { it.priority }
        }

        return vmModeBeanCheckDicsuntList
    }

    /**
     * Maps one payment method by its type string. WALLET shows the method's own credit in place of
     * the stored balance, WELFARE_CARD delegates to getWelfareCardMode, and CREDIT_CARD always
     * yields a CreditCardMode. Any other type, or a null type, returns null.
     */
    fun getOnlinePaymentMethod(method: PaymentMethodResponse, walletCustomPrices: Boolean): VmMode? {

        when (method.paymentMethodType) {
            "WALLET" -> {
                return getWalletMode(walletCustomPrices, method.paymentMethodCredit)
            }
            "WELFARE_CARD" -> {
                return getWelfareCardMode(method)
            }
            "CREDIT_CARD" -> {

                val title = resources.getString(R.string.mode_add_credit_card_title)

                // A saved card is attached only when id, identifier and name are all present; if
                // any of them is missing the mode carries null. The arguments go in the order id,
                // name, identifier, icon URL, and the icon URL may be null.
                val paymentMethod: CreditCardMode.CreditCardMethod? =
                    if (method.paymentMethodId == null || method.paymentMethodIdentifier == null || method.paymentMethodName == null)
                        null
                    else
                        CreditCardMode.CreditCardMethod(
                            method.paymentMethodId!!,
                            method.paymentMethodName!!,
                            method.paymentMethodIdentifier!!,
                            method.paymentMethodIconUrl
                        )

                // The title and icon are the same with or without a saved card. The type string
                // passed on is non-null here, because it just matched "CREDIT_CARD".
                return CreditCardMode(
                    title,
                    null,
                    R.drawable.arg_option_card,
                    method.paymentMethodType!!,
                    if (paymentMethod == null) null else paymentMethod!!
                )
            }
        }

        return null
    }

    /**
     * Builds modes without server data from the machine's type. Types 1 to 5 each read one
     * free-vend counter, type 6 reads the free-recycle counter, and any other type reads none. A
     * counter mode is added only when its count is above zero. Discount modes from
     * getDiscountModesActive are appended last; that call adds nothing when startConnectionBean is
     * null.
     */
    fun calculateOfflineVmModes(
        vm: VendingMachine,
        startConnectionBean: StartConnectionResponse?
    ): List<VmMode> {

        val vmModeBeanCalculOfflineVmModes: MutableList<VmMode> = mutableListOf()

        when (vm.vmType) {

            1 -> {

                val warmFreeVendNum = UserDAO.getWarmFreeVendNum()
                if (warmFreeVendNum > 0) {
                    val warmFreeVendBean = FreeVendMode(
                        title = resources.getString(R.string.mode_free_vend_warm_title),
                        icon = R.drawable.arg_option_gift,
                        description = resources.getQuantityString(
                            R.plurals.mode_free_vend_warm_description_format,
                            warmFreeVendNum,
                            warmFreeVendNum
                        ),
                        numFreeVend = warmFreeVendNum
                    )

                    vmModeBeanCalculOfflineVmModes.add(warmFreeVendBean)
                }
            }
            2 -> {
                val coldFreeVendNum = UserDAO.getColdFreeVendNum()
                if (coldFreeVendNum > 0) {
                    val coldFreeVendBean = FreeVendMode(
                        title = resources.getString(R.string.mode_free_vend_cold_title),
                        icon = R.drawable.arg_option_gift,
                        description = resources.getQuantityString(
                            R.plurals.mode_free_vend_cold_description_format,
                            coldFreeVendNum,
                            coldFreeVendNum
                        ),
                        numFreeVend = coldFreeVendNum
                    )

                    vmModeBeanCalculOfflineVmModes.add(coldFreeVendBean)
                }
            }
            3 -> {

                val snackFreeVendNum = UserDAO.getSnackFreeVendNum()
                if (snackFreeVendNum > 0) {
                    // Types 3, 4 and 5 share the generic plural description, while types 1 and 2
                    // each have their own.
                    val snackFreeVendBean = FreeVendMode(
                        title = resources.getString(R.string.mode_free_vend_snack_title),
                        icon = R.drawable.arg_option_gift,
                        description = resources.getQuantityString(
                            R.plurals.mode_free_vend_generic_description_format,
                            snackFreeVendNum,
                            snackFreeVendNum
                        ),
                        numFreeVend = snackFreeVendNum
                    )

                    vmModeBeanCalculOfflineVmModes.add(snackFreeVendBean)
                }
            }
            4 -> {

                val mixedFreeVendNum = UserDAO.getMixedFreeVendNum()
                if (mixedFreeVendNum > 0) {
                    val mixedFreeVendBean = FreeVendMode(
                        title = resources.getString(R.string.mode_free_vend_mixed_title),
                        icon = R.drawable.arg_option_gift,
                        description = resources.getQuantityString(
                            R.plurals.mode_free_vend_generic_description_format,
                            mixedFreeVendNum,
                            mixedFreeVendNum
                        ),
                        numFreeVend = mixedFreeVendNum
                    )

                    vmModeBeanCalculOfflineVmModes.add(mixedFreeVendBean)
                }
            }

            5 -> {

                val nonFoodFreeVendNum = UserDAO.getNonFoodFreeVendNum()
                if (nonFoodFreeVendNum > 0) {
                    val nonFoodFreeVend = FreeVendMode(
                        title = resources.getString(R.string.mode_free_vend_non_food_title),
                        icon = R.drawable.arg_option_gift,
                        description = resources.getQuantityString(
                            R.plurals.mode_free_vend_generic_description_format,
                            nonFoodFreeVendNum,
                            nonFoodFreeVendNum
                        ),
                        numFreeVend = nonFoodFreeVendNum
                    )

                    vmModeBeanCalculOfflineVmModes.add(nonFoodFreeVend)
                }
            }
            6 -> {

                val freeRecycleNum = UserDAO.getFreeRecycleNum()
                if(freeRecycleNum > 0){
                    // The recycle mode has no description and uses its own icon. Its count is
                    // stored as freeRecycleNum rather than numFreeVend.
                    val freeRecycler = FreeRecycleMode(
                        title = resources.getString(R.string.vm_type_recycle),
                        description = null,
                        freeRecycleNum = freeRecycleNum,
                        icon = R.drawable.arg_tritech_big_icon
                    )
                    vmModeBeanCalculOfflineVmModes.add(freeRecycler)
                }
            }

        }

        // The discount modes always come after the counter mode, so the offline list is never
        // sorted here.
        vmModeBeanCalculOfflineVmModes.addAll(this.getDiscountModesActive(vm, resources, startConnectionBean))

        return vmModeBeanCalculOfflineVmModes
    }

    /**
     * Shows how far a balance is negative as a positive amount. A negative server credit wins:
     * -3.50 becomes 3.50. Otherwise a negative stored credit is flipped the same way, so a server
     * value of 2.00 with a stored value of -1.20 shows 1.20. A non-negative or null stored credit
     * is passed on unchanged.
     */
    fun getVendModeNegCreditNdisp(startConnectionBean: StartConnectionResponse?): NegCreditNDispMode {
        val negWalletCreditFormatted: String
        Realm.getDefaultInstance().use { realm ->
            val userWalletRealmEntity = UserWalletDAO.getCurrentWallet(realm)

            var walletCredit = userWalletRealmEntity?.walletCredit

            if(startConnectionBean?.walletCredit != null && startConnectionBean.walletCredit.compareTo(BigDecimal.ZERO)<0){
                walletCredit = startConnectionBean.walletCredit.abs()
            }
            else if (walletCredit!= null && walletCredit.compareTo(BigDecimal.ZERO)<0){
                walletCredit = walletCredit.abs()
            }

            // A current wallet must be stored, or the !! throws here. Currency code and decimal
            // places always come from the stored wallet, even when the amount came from the
            // server.
            val tempWalletCredit =
                WidgetUtil.formatCurrencyNoSymbol(
                    walletCredit,
                    userWalletRealmEntity!!.walletCurrencyCode,
                    userWalletRealmEntity.walletDecimalPlaces
                )
            val walletCurrencSymbol =
                WidgetUtil.getCurrencySymbolAsString(userWalletRealmEntity.walletCurrencyCode)

            // The symbol and the amount are joined with no separator between them. If either one
            // is null, the title is built with an empty amount.
            negWalletCreditFormatted =
                if (tempWalletCredit != null && walletCurrencSymbol != null) {
                    walletCurrencSymbol + tempWalletCredit
                } else {
                    ""
                }
        }

        val title =
            resources.getString(R.string.mode_wallet_title_format, negWalletCreditFormatted)

        val description = resources.getString(R.string.mode_wallet_description)

        return NegCreditNDispMode(title, description, R.drawable.arg_option_wallet)
    }

    /**
     * The same amount and text rules as getVendModeNegCreditNdisp, including the required stored
     * wallet; only the returned mode type differs.
     */
    fun getVendModeNegCredit(startConnectionBean: StartConnectionResponse?): NegCreditMode {

        val negWalletCreditFormatted: String
        Realm.getDefaultInstance().use { realm ->
            val userWalletRealmEntity = UserWalletDAO.getCurrentWallet(realm)

            var walletCredit = userWalletRealmEntity?.walletCredit

            if(startConnectionBean?.walletCredit != null && startConnectionBean.walletCredit.compareTo(BigDecimal.ZERO)<0){
                walletCredit = startConnectionBean.walletCredit.abs()
            }
            else if (walletCredit!= null && walletCredit.compareTo(BigDecimal.ZERO)<0){
                walletCredit = walletCredit.abs()
            }

            val tempWalletCredit =
                WidgetUtil.formatCurrencyNoSymbol(
                    walletCredit,
                    userWalletRealmEntity!!.walletCurrencyCode,
                    userWalletRealmEntity.walletDecimalPlaces
                )
            val walletCurrencSymbol =
                WidgetUtil.getCurrencySymbolAsString(userWalletRealmEntity.walletCurrencyCode)

            negWalletCreditFormatted =
                if (tempWalletCredit != null && walletCurrencSymbol != null) {
                    walletCurrencSymbol + tempWalletCredit
                } else {
                    ""
                }
        }

        val title =
            resources.getString(R.string.mode_wallet_title_format, negWalletCreditFormatted)

        val description = resources.getString(R.string.mode_wallet_description)

        return NegCreditMode(title, description, R.drawable.arg_option_wallet)
    }

    /**
     * walletCredit replaces the stored balance when given, as getOnlinePaymentMethod does with the
     * method's credit; when it is omitted or null the stored balance is shown.
     * customPricesOnWallet is passed through to the mode unchanged.
     */
    fun getWalletMode(customPricesOnWallet: Boolean, walletCredit: BigDecimal? = null): WalletMode {

        val walletCreditFormatted: String
        Realm.getDefaultInstance().use { realm ->
            val userWalletRealmEntity = UserWalletDAO.getCurrentWallet(realm)
            val tempWalletCredit =
                WidgetUtil.formatCurrencyNoSymbol(
                    walletCredit ?: userWalletRealmEntity!!.walletCredit,
                    userWalletRealmEntity!!.walletCurrencyCode,
                    userWalletRealmEntity.walletDecimalPlaces
                )
            val walletCurrencSymbol =
                WidgetUtil.getCurrencySymbolAsString(userWalletRealmEntity.walletCurrencyCode)
            walletCreditFormatted =
                if (tempWalletCredit != null && walletCurrencSymbol != null) {
                    walletCurrencSymbol + tempWalletCredit
                } else {
                    ""
                }
        }

        val title =
            resources.getString(R.string.mode_wallet_title_format, walletCreditFormatted)

        val description = resources.getString(R.string.mode_wallet_description)

        return WalletMode(title, description, R.drawable.arg_option_wallet, customPricesOnWallet)
    }

    /**
     * The amount is the method's own credit, formatted with the stored wallet's currency code and
     * decimal places, so a stored wallet is required. A null paymentMethodName becomes the text
     * "null" through toString.
     */
    fun getWelfareCardMode(method: PaymentMethodResponse): WelfareCardMode {

        val formattedString : String
        Realm.getDefaultInstance().use { realm ->

            val userWalletRealmEntity = UserWalletDAO.getCurrentWallet(realm)

            val tempWalletCredit = WidgetUtil.formatCurrencyNoSymbol(method.paymentMethodCredit, userWalletRealmEntity!!.walletCurrencyCode, userWalletRealmEntity.walletDecimalPlaces)
            val walletCurrencySymbol = WidgetUtil.getCurrencySymbolAsString(userWalletRealmEntity.walletCurrencyCode)
            formattedString = if (tempWalletCredit != null && walletCurrencySymbol != null){
                walletCurrencySymbol+tempWalletCredit
            }
            else{
                ""
            }
        }

        return WelfareCardMode(
            title = method.paymentMethodName.toString(),
            description = resources.getString(R.string.mode_welfare_card_description, formattedString),
            paymentMethodId = method.paymentMethodId,
            icon = R.drawable.ic_arg_welfare_coupon_big_icon
        )
    }

    /**
     * Edits vmModeList in place. First it drops a single-type free vend when a multi-type one
     * exists, then it may append one wallet mode, and last it sorts by priority. A wallet is never
     * considered for vmType 6 or 8.
     */
    fun checkDuplicateAndAddWallet(
        vmModeList: MutableList<VmMode>,
        vm: VendingMachine,
        walletCustomPrices: Boolean,
        freeVendPriority: Boolean
    ) {

        // A multi-type free vend replaces the single-type one
        if (vmModeList.firstOrNull{it is FreeVendMultiTypeMode} != null){
            // Only the first FreeVendMode found is removed.
            vmModeList.firstOrNull{it is FreeVendMode}?.let { vmModeList.remove(it) }
        }

        if (vm.vmType != 6 &&
            vm.vmType != 8
        ) {
            // Together with the next check this means: when a FreeVendMode is present, the wallet
            // is added only if freeVendPriority is false. For example, [FreeVendMode] with false
            // gets a wallet, and with true it stays as it is. When no FreeVendMode is present, the
            // welfare checks below decide.
            if (vmModeList.firstOrNull{it is FreeVendMode} == null || !freeVendPriority) {
                if (vmModeList.firstOrNull{it is FreeVendMode} == null || freeVendPriority) {
                    // Without a FreeVendMode, a FreeVendWelfareMode whose selections are null or
                    // empty suppresses the wallet. Otherwise such a FreeVendWelfareCredit adds the
                    // wallet at once, skipping the remaining checks.
                    if (vmModeList.firstOrNull{it is FreeVendWelfareMode && it.selections.isNullOrEmpty()} == null) {
                        if (vmModeList.firstOrNull{it is FreeVendWelfareCredit && it.selections.isNullOrEmpty()} == null) {
                            // Failing both of the above, the wallet is added only if there is no
                            // unrestricted multi-type free vend, no unrestricted welfare discount
                            // and no LocalDiscountSurchargeMode of any kind.
                            if (vmModeList.firstOrNull{it is FreeVendMultiTypeMode && it.selections.isNullOrEmpty()} == null) {
                                if (vmModeList.firstOrNull{it is DiscountSurchargeWelfareMode && it.selections.isNullOrEmpty()} == null) {
                                    if (vmModeList.firstOrNull{it is LocalDiscountSurchargeMode} == null) {
                                        // Every wallet added here shows the stored balance,
                                        // because no credit override is passed.
                                        vmModeList.add(getWalletMode(walletCustomPrices))
                                    }
                                }
                            }
                        } else {
                            vmModeList.add(getWalletMode(walletCustomPrices))
                        }
                    }
                } else {
                    vmModeList.add(getWalletMode(walletCustomPrices))
                }
            }
        }

        // Sorting after the wallet insertion moves the wallet to its priority position instead of
        // leaving it at the end.
        if(vmModeList.size > 1){

            vmModeList.sortBy { it.priority }
        }
    }

    /**
     * Returns 100 minus the input with no clamping: 20 gives 80, 0 gives 100, -15 gives 115 and
     * 120 gives -20.
     */
    private fun getDiscountSurchargePercent(percentage: Int): Int {
        return 100 - percentage
    }
}
