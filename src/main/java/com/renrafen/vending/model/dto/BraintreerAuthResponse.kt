/*
 * Carries the server's client token, which is nullable.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

class BraintreerAuthResponse(@SerializedName("clientToken") val clientToken: String?)
