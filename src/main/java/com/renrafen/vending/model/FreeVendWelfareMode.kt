package com.renrafen.vending.model

/**
 * Free vends of a welfare service. An empty or null selection list allows every rack.
 */
class FreeVendWelfareMode(
    title: String?,
    description: String?,
    icon: Int,
    numFreeVend: Int,
    val selections: List<String>?,
    val welfareServiceId: Int,
    val welfareServiceMessage: String?,
    val welfareServiceRemainingValue: Int?,
    val welfareServiceProfileId: String
) : FreeMode(title, description, icon, 1, numFreeVend)
