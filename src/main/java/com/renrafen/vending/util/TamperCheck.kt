package com.renrafen.vending.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.zip.CRC32

/**
 * What the server is told about this build: its signing certificate and its APK checksum. Each
 * request carries both; the server decides what it accepts.
 */
object TamperCheck {

    /**
     * The Base64 SHA-256 digest of the app's first signing certificate; "" when it has none.
     */
    fun getAppSignature(context: Context): String {
        val signatures = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners
        val certificate = signatures?.firstOrNull()?.toByteArray() ?: return ""
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate), Base64.NO_WRAP)
    }

    /**
     * The CRC-32 of the installed APK file; 0 when the file can't be read.
     */
    fun getCrc(context: Context): Long {
        val apk = File(context.applicationInfo.sourceDir ?: return 0L)
        if (!apk.canRead()) return 0L
        val crc = CRC32()
        apk.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                crc.update(buffer, 0, read)
            }
        }
        return crc.value
    }
}
