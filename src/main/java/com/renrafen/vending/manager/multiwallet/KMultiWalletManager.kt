/*
 * Remembers the wallet brand last used by each user as userId:brand entries in one
 * shared-preferences string set. Saving replaces the user's earlier entry. Reading retries up to
 * five times with a 60 ms pause between attempts and returns as soon as a brand is found. While
 * reading, it migrates an older JSON map stored as a string into the set format. Misses and
 * failures are reported to Crashlytics as non-fatal exceptions.
 */
package com.renrafen.vending.manager.multiwallet

import android.os.SystemClock
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrafen.vending.manager.preferences.SharedPreferenceManager

object KMultiWalletManager {

    fun saveWalletOnShared(currentWalletBrand: String, userId: String) {
        // Recupero dal shared preference (se presente) il Set dei brand di wallet per user id
        val sp = SharedPreferenceManager.get()
        val walletsByUser: MutableSet<String> =
            sp.getStringSet("BRAND_WALLETS_BY_USER_ID", emptySet())?.toMutableSet() ?: mutableSetOf()

        // Rimozione di tutti i brand di wallet per the user id dal Set
        walletsByUser.removeIf { it.startsWith("$userId:") }

        // Aggiungere brand per user id
        walletsByUser.add("$userId:$currentWalletBrand")

        // Salvataggio del Set aggiornato in SharePreferences con chiave BRAND_WALLETS_BY_USER_ID
        sp.save("BRAND_WALLETS_BY_USER_ID", walletsByUser)
    }

    const val TAG = "KMultiWalletManager"

    // Usare Gson per serializzazione/deserializzazione JSON
    private val gson = Gson()

    /**
     * Blocks the calling thread while it pauses between attempts and returns null once all
     * attempts miss. A null userId searches for the prefix null followed by a colon.
     */
    fun getCurrentWalletByUserId(userId: String?): String? {
        val sp = SharedPreferenceManager.get()
        repeat(RETRY_MAX) { attempt ->
            val raw = sp.getAll()["BRAND_WALLETS_BY_USER_ID"]

            // The value is read through getAll so its real type can be checked, because the key
            // may hold either the current string set or a legacy JSON string.
            when (raw) {
                is Set<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    val walletsByUser = raw as Set<String>
                    // Only the first match is used. Entries written by saveWalletOnShared leave at
                    // most one per user.
                    walletsByUser.firstOrNull { it.startsWith("$userId:") }?.let { entry ->
                        return entry.substringAfter(':')
                    } ?: run {
                        logToCrashlytics("Tentativo ${attempt + 1}: Nessun brand trovato per $userId in StringSet")
                    }
                }

                is String -> {
                    // Formato precedente: mappa JSON userId -> brand, da migrare a StringSet
                    val type = object : TypeToken<Map<String, String>>() {}.type
                    // Malformed JSON is replaced with an empty set, and the attempt ends early
                    // with its own pause, so the next attempt finds a set without this user.
                    val walletsMap: Map<String, String>? = try {
                        gson.fromJson<Map<String, String>>(raw, type)
                    } catch (e: Exception) {
                        logToCrashlytics("Deserializzazione fallita: ${e.message}")
                        // Se la deserializzazione fallisce, si rimuove il valore problematico e si riprova.
                        sp.save("BRAND_WALLETS_BY_USER_ID", emptySet<String>())
                        if (attempt < RETRY_MAX - 1) SystemClock.sleep(RETRY_DELAY_MS)
                        return@repeat
                    }
                    // The lookup is done before the key is overwritten, so a user present in the
                    // map is still returned after migration.
                    val current = walletsMap?.get(userId)
                    if (walletsMap.isNullOrEmpty()) {
                        sp.save("BRAND_WALLETS_BY_USER_ID", emptySet<String>())
                        logToCrashlytics("Deserializzazione fallita o mappa vuota. Chiave 'BRAND_WALLETS_BY_USER_ID' migrata a StringSet vuoto per userId $userId (json='$raw')")
                    } else {
                        // For example, a map {"u1":"A","u2":"B"} becomes the set u1:A, u2:B. If
                        // the user is absent, the next attempt searches this migrated set.
                        val migrated = walletsMap.map { (k, v) -> "$k:$v" }.toMutableSet()
                        sp.save("BRAND_WALLETS_BY_USER_ID", migrated)
                        // Se abbiamo il wallet richiesto, lo si restituisca subito
                        if (current != null) {
                            return current
                        }
                    }
                }

                null -> {
                    logToCrashlytics("Tentativo ${attempt + 1}: Nessun valore trovato per chiave BRAND_WALLETS_BY_USER_ID")
                }

                else -> {
                    logToCrashlytics("Tentativo ${attempt + 1}: Tipo valore SharedPreferences non atteso (${raw::class.java.name}) per chiave BRAND_WALLETS_BY_USER_ID")
                }
            }

            // There is no pause after the last attempt, so the worst case sleeps four times 60 ms.
            if (attempt < RETRY_MAX - 1) {
                SystemClock.sleep(RETRY_DELAY_MS)
            }
        }
        logToCrashlytics("Nessun wallet brand trovato dopo $RETRY_MAX tentativi per userId: $userId")
        return null
    }

    private const val RETRY_DELAY_MS = 60L
    private const val RETRY_MAX = 5

    class KMultiWalletManagerException(val loggedMessage: String) : Exception(loggedMessage)

    /**
     * Wrapping the message in an exception makes Crashlytics record it as a non-fatal report.
     */
    fun logToCrashlytics(message: String) {
        FirebaseCrashlytics.getInstance().recordException(KMultiWalletManagerException(message))
    }
}
