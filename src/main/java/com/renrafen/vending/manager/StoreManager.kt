package com.renrafen.vending.manager

import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import notification.SupportManager

/** Opens the store on the maker's apps: the one that serves a wallet this app does not. */
class StoreManager @Inject constructor(@ApplicationContext private val context: Context) {

    fun openStore() {
        context.startActivity(SupportManager.retrieveStoreDeveloperPageIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
