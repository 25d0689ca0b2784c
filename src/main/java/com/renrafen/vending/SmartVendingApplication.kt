package com.renrafen.vending

import android.app.Application
import android.content.Context
import dagger.hilt.android.HiltAndroidApp
import io.realm.Realm
import io.realm.RealmConfiguration

@HiltAndroidApp(Application::class)
class SmartVendingApplication : Hilt_SmartVendingApplication() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        startCheckEnv = System.currentTimeMillis()
        Realm.init(this)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder().schemaVersion(BuildConfig.REALM_SCHEMA_VERSION.toLong()).build()
        )
    }

    companion object {
        lateinit var appContext: Context
        var startCheckEnv: Long? = null
    }
}
