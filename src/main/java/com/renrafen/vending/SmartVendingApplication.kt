package com.renrafen.vending

import android.app.Application
import android.content.Context
import com.renrafen.vending.manager.lifecycle.LifecycleManager
import dagger.hilt.android.HiltAndroidApp
import io.realm.Realm
import io.realm.RealmConfiguration

@HiltAndroidApp(Application::class)
class SmartVendingApplication : Hilt_SmartVendingApplication() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        startCheckEnv = System.currentTimeMillis()
        registerActivityLifecycleCallbacks(LifecycleManager.get(this))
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
