package com.renrafen.vending.ui.additional_services

/**
 * Every field must be passed; expired is stored apart from welfareExpireDate, so it has a value
 * even when the date is null.
 */
data class WelfareServiceProfileDetailItem(
    val welfareProfileName: String, // the name of the welfare package
    val welfareIconUrl: String, // the url of the icon of the welfare service
    val welfareExpireDate: Long?, // the date the welfare ends
    val expired: Boolean, // boolean which shows if the welfare is expired
    val welfareServiceMapping: List<
            WelfareService
            >?, // the list of the types of welfare linked to this welfare service
    val welfareProfileDetail: String?, // the detail with info of the welfare
    val welfareActionButtonEnabled: Boolean // boolean which shows if the action button is enabled
)
