package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.dto.ContactInfo

/**
 * Body of filterContacts: the contacts to match against registered users.
 */
class FilterContactsRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("contacts") val contacts: List<ContactInfo>?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
