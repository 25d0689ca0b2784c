package com.renrafen.vending

import android.app.Application
import android.content.Context
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class SmartVendingApplication : Hilt_SmartVendingApplication() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        startCheckEnv = System.currentTimeMillis()
    }

    companion object {
        lateinit var appContext: Context
        var startCheckEnv: Long? = null
    }
}
