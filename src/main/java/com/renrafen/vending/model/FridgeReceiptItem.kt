package com.renrafen.vending.model

/**
 * A line of a fridge receipt; every line shows a price text.
 */
sealed class FridgeReceiptItem(val priceText: String?) {
    class Local(val nameText: String?, priceText: String?) : FridgeReceiptItem(priceText)
    class Remote(val name: String?, priceText: String?) : FridgeReceiptItem(priceText)
    class FridgeProduct(
        val name: String?,
        priceText: String?,
        val imageUrl: String?,
        val fridgeProductCategoryColor: String?
    ) : FridgeReceiptItem(priceText)
}
