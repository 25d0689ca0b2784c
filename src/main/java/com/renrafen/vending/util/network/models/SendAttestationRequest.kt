package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of sendAttestation.
 */
class SendAttestationRequest(
    context: Context,
    @SerializedName("jwsResult") val jwsResult: String?,
    @SerializedName("userId") val userId: String?
) : BaseRequestContext(context)
