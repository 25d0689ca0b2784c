package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * The shop's catalogue for the current wallet, as MatipayShoppingFragment lists it.
 */
data class CatalogProductsResponse(
    @SerializedName("catalog") val catalog: List<Product>,
)

data class Product(
    @SerializedName("productCode") val productCode: String?,
    @SerializedName("productPrice") val productPrice: Double?,
    @SerializedName("productImageUrl") val productImageUrl: String?,
    @SerializedName("productCurrency") val productCurrency: String?,
)
