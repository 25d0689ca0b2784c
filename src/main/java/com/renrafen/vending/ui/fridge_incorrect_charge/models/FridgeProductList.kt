package com.renrafen.vending.ui.fridge_incorrect_charge.models

import com.renrafen.vending.util.network.models.FridgeSoldProducts

/**
 * The products of a fridge report and what the user did with them, kept while the report's
 * screens come and go: the products listed (checked or not), the one the tag scan added and
 * whether the list held it already, the checked tags with their prices, and the flags the screens
 * hand each other.
 */
class FridgeProductList {
    var fridgeProductList: Array<FridgeSoldProducts>? = null
    var transactionId: Long? = null
    var scannedOrdAddedProduct: FridgeSoldProducts? = null
    var alreadyContained = false
    var enableNotesIfProductsIsNotPresent = false
    var closeReceiptIfFromReports = false
    var tags: ArrayList<String>? = ArrayList()
    var fridgeOptionClickedAddedFromScan: ArrayList<String>? = ArrayList()
    var prices: LinkedHashMap<String, Double>? = LinkedHashMap()
}
