package com.renrafen.vending.util.network.models

import android.content.Context
import com.renrafen.vending.util.network.RequestHelper

/**
 * A request body whose common fields are composed from the context when it is built.
 */
open class BaseRequestContext private constructor(helper: RequestHelper) : BaseRequest(
    helper.composeAppVersionParam(),
    helper.composeAppKeyParam(),
    helper.composeAppCrcParam(),
    helper.composeLanguageParam(),
    helper.composeDeviceIdParam(),
    helper.composeBrandParam(),
    helper.composeClientTimestampParam()
) {
    constructor(context: Context) : this(RequestHelper(context))
}
