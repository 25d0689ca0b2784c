package com.renrafen.vending.manager.trust

import com.facebook.CallbackManager

/** What the app sets up once: the Facebook callback manager that the login screens hand their results to. */
object DelegateInitApp {
    @JvmField
    val callbackManager: CallbackManager = CallbackManager.Factory.create()
}
