package com.renrafen.vending.util.network.models

import java.io.Serializable

/** What a promo carries for the screen it opens (a fridge discount's product page), handed on as it came. */
class PromoExtraData : Serializable
