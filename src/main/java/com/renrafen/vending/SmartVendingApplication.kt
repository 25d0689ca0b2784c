package com.renrafen.vending

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.facebook.FacebookSdk
import com.renrafen.vending.manager.lifecycle.LifecycleManager
import dagger.hilt.android.HiltAndroidApp
import io.realm.Realm
import io.realm.RealmConfiguration

@HiltAndroidApp(Application::class)
class SmartVendingApplication : Hilt_SmartVendingApplication(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        startCheckEnv = System.currentTimeMillis()
        registerActivityLifecycleCallbacks(LifecycleManager.get(this))
        // Facebook login, logout and the friends' list need the SDK started (its app is in the manifest).
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
        Realm.init(this)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder().schemaVersion(BuildConfig.REALM_SCHEMA_VERSION.toLong()).build()
        )
    }

    // WorkManager (where Braintree's client queues its analytics) starts when first asked for.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        lateinit var appContext: Context
        var startCheckEnv: Long? = null
        /** Whether a GATT session with a vending machine is open (BleSessionManager). */
        @Volatile
        var bleConnected: Boolean = false
    }
}
