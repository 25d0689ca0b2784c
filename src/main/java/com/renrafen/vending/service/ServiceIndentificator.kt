package com.renrafen.vending.service

import android.content.Context
import android.content.pm.PackageManager

/** Which mobile services the device has: Google's first, else Huawei's; null when neither is installed. */
object ServiceIndentificator {

    fun checkInstalledService(context: Context): CoreService? = when {
        isInstalled(context, "com.google.android.gms") -> CoreService.GMS
        isInstalled(context, "com.huawei.hwid") -> CoreService.HMS
        else -> null
    }

    private fun isInstalled(context: Context, packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
