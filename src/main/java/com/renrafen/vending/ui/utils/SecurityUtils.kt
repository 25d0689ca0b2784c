package com.renrafen.vending.ui.utils

import java.security.SecureRandom

object SecurityUtils {

    private val secureRandom = SecureRandom()

    /**
     * A fresh random token of the given number of bytes, as hex text.
     */
    fun getSecureRandom(size: Int): String {
        val bytes = ByteArray(size)
        secureRandom.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
