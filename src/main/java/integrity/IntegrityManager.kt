/*
 * Asks Play Integrity for a token as soon as an instance is built and reports each outcome to
 * resultHandler as an IntegrityTokenResponse. A success passes the token on. An
 * IntegrityServiceException is first logged under its AppStatusCode label, then sorted by status
 * code into the companion lists. For update, store and account errors, the bits of sequence choose
 * between a blocking result and ProceedWithoutValidation. Only status -8 enters startBackoff,
 * which repeats the whole request after growing waits and shares backOffInProgress and
 * localRetryCounter with every attempt.
 */
package integrity

import android.content.Context
import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityServiceException
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.AppStatusData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Classe necessaria per innescare il meccanismo di integrityAPI */
class IntegrityManager(
    context: Context,
    nonce: String,
    val resultHandler: (IntegrityTokenResponse) -> Unit,
    val sequence: Int? = null,
) {


    companion object {
        /**
         * With the counter starting at 0, startBackoff waits 5 s, 10 s and 20 s between requests
         * and sends three retries (counter 1, 2, 3) before the loop breaks at 3 > 2.
         */
        const val RETRY_COUNTER = 2

        /** Bit di [sequence] che abilitano il blocco per ciascun errore */
        const val ANA_1 = 0x1
        /**
         * The bits work per group: any bit of a group blocks every code in that group. With
         * sequence 0x20, for example, both -2 and -6 give StoreError, while -4 gives
         * ProceedWithoutValidation because 0x10 is clear.
         */
        const val PSTNF_4 = 0x20
        const val PSTANF_4 = 0x10
        const val PSSVO_15 = 0x8
        const val PSSNTF_2 = 0x40
        const val PSTVO_14 = 0x2
        const val CBTS_9 = 0x4

        /**
         * This code is checked by equality rather than through a list, and it is gated only by the
         * PSTANF_4 bit.
         */
        const val playAccountError = -4


        /**********************\
         *                    *
         *   ERRORI POSSIBILI *
         *                    *
         \**********************/


        val backOffErrors = listOf(
            -8, // TMR_8
            -12, // GSU_12
            -17, // CTE_17
            -100, // IE_100
        )

        /**
         * These codes lead to TryGetUpdateError("2000") when any of the ANA_1, PSTVO_14 or CBTS_9
         * bits is set in sequence.
         */
        val tryGetUpdateErrors = listOf(
            -1, // ANA_1
            -14, // PSTVO_14
            -9, // CBTS_9
        )

        /**
         * These codes lead to StoreError("2001") when any of the PSTNF_4, PSSVO_15 or PSSNTF_2
         * bits is set.
         */
        val playStoreErrors = listOf(
            -2, // PSTNF_4
            -6, // PSSNTF_2
            -15, // PSSVO_15
        )

        /**
         * These codes give Attack whatever sequence holds.
         */
        val attackError = listOf(
            -5, // ANI_5
            -7, // AUM_7
        )
    }


    /**
     * Only startBackoff sets this flag, to true, and nothing here clears it, so a -8 failure
     * during the retries does not start a second loop.
     */
    private var backOffInProgress = false
    /**
     * This counter is shared by the retry loop and the final Attack check. It keeps its value for
     * the life of the instance.
     */
    private var localRetryCounter = 0

    init {
        // The first request starts here on an IO coroutine, so the first Loading(true) reaches
        // resultHandler off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            handleIntegrityTokenResponse(context, nonce)
        }
    }

    /** Ottieni un token dal servizio di integrityAPI*/
    private fun requestIntegrityToken(
        nonce: String,
        context: Context
    ): Task<com.google.android.play.core.integrity.IntegrityTokenResponse> {
        // A new manager is created for every attempt, retries included.
        val integrityManager = IntegrityManagerFactory.create(context)
        return integrityManager.requestIntegrityToken(
            IntegrityTokenRequest.builder()
                .setNonce(nonce).build()
        )
    }

    /** Handler per la gestione della risposta alla richiesta del token */
    private fun handleIntegrityTokenResponse(context: Context, additionalResultString: String) {
        // Loading(true) is sent at the start of every attempt, including each retry from
        // startBackoff.
        resultHandler(IntegrityTokenResponse.Loading(true))
        val integrityTokenResponse = requestIntegrityToken(additionalResultString, context)

        integrityTokenResponse.addOnSuccessListener { response: com.google.android.play.core.integrity.IntegrityTokenResponse ->
            Log.i("INTEGRITY", "valid nonce, sending token to server...")
            // The token is passed on unchecked; the log line implies a server verifies it.
            val token = response.token()
            resultHandler(IntegrityTokenResponse.Success(token))

        }

        integrityTokenResponse.addOnFailureListener { e: Exception ->
            if (e is IntegrityServiceException) {
                // A status code missing from AppStatusCode's table, such as -3, is logged with an
                // empty label. It matches no branch below, so resultHandler is not called for it.
                EventsLog.logEvent(
                    LoggableEvents.Events.APP_STATUS,
                    AppStatusData(
                        AppStatusCode.getCustomStatusCode(
                            e.statusCode
                        )
                    )
                )
                if (handleIntegrityExceptionForBackoff(e)) {

                    Log.d("INTEGRITY:", "error, starting backoff")

                    /**  Solo il codice di errore TMR_8 avvia il backoff,
                     * gli altri proseguono senza validazione
                     * */
                    if (e.statusCode != -8) {
                        // Codes -12, -17 and -100 do not retry and go straight to
                        // ProceedWithoutValidation.
                        resultHandler(IntegrityTokenResponse.ProceedWithoutValidation)
                    } else {
                        resultHandler(IntegrityTokenResponse.Loading(true))
                        // Because the flag is never reset, only the first -8 failure of an
                        // instance starts the retry loop.
                        if (!backOffInProgress) {
                            startBackoff(additionalResultString, context, e)
                        }
                    }
                    /** Check policy errore googleServices Play-core*/
                } else {
                    if (tryGetUpdateErrors.contains(e.statusCode)) {

                        // When sequence is null, update, store and account errors only log and
                        // send no result from this listener.
                        if (sequence != null) {
                            // The infix and binds tighter than !=, so each test reads as (sequence
                            // and BIT) != 0. For example, sequence 0x4 with status -1 gives
                            // TryGetUpdateError.
                            if (sequence and ANA_1 != 0
                                || sequence and PSTVO_14 != 0 || sequence and CBTS_9 != 0
                            ) {
                                resultHandler(IntegrityTokenResponse.TryGetUpdateError("2000"))
                            } else {
                                resultHandler(IntegrityTokenResponse.ProceedWithoutValidation)
                            }
                        }
                        Log.d("INTEGRITY:", "error on getting play core services")
                        /** Check policy errore google play store*/
                    } else
                        if (playStoreErrors.contains(e.statusCode)) {

                            if (sequence != null) {
                                if (sequence and PSTNF_4 != 0
                                    || sequence and PSSVO_15 != 0 || sequence and PSSNTF_2 != 0
                                ) {
                                    Log.d(
                                        "INTEGRITY:",
                                        "error on getting play store version, performing logout"
                                    )
                                    resultHandler(IntegrityTokenResponse.StoreError("2001"))
                                } else {
                                    resultHandler(IntegrityTokenResponse.ProceedWithoutValidation)
                                }
                            }
                        } else if (e.statusCode == playAccountError) {
                            if (sequence != null) {
                                if (sequence and PSTANF_4 != 0) {
                                    resultHandler(IntegrityTokenResponse.NoPlayAccount("2002"))
                                } else {
                                    resultHandler(IntegrityTokenResponse.ProceedWithoutValidation)
                                }
                            }

                            Log.d("INTEGRITY:", "error on getting play account info")
                        }
                        /** Check policy errori relativi alla procedura di attacco */
                        else if (attackError.contains(e.statusCode)) {
                            Log.e("INTEGRITY:", "ATTACK")
                            resultHandler(IntegrityTokenResponse.Attack)
                        }
                }
            } else {
                /** L'errore non proviene da [IntegrityServiceException] */
                resultHandler(IntegrityTokenResponse.ProceedWithoutValidation)
            }
        }
        // This is sent as soon as the listeners are attached, without waiting for the success or
        // failure callbacks to run.
        resultHandler(IntegrityTokenResponse.Loading(false))
    }

    /** Avvia una coroutine che ripete la richiesta con attese crescenti
     * finché il contatore dei tentativi non supera [RETRY_COUNTER] */
    private fun startBackoff(
        additionalResultString: String,
        context: Context,
        e: Exception? = null
    ) {
        // The flag is set before launching so that -8 failures from later attempts skip
        // startBackoff.
        backOffInProgress = true

        CoroutineScope(Dispatchers.IO).launch {
            // If the counter were already past 2, the loop would be skipped and only the final
            // check would run.
            if (localRetryCounter <= RETRY_COUNTER) {
                generateDelay(localRetryCounter)

                do {
                    localRetryCounter += 1
                    Log.d("INTEGRITY:", "current retry: $localRetryCounter")
                    // This call returns once its listeners are attached, so the loop does not wait
                    // for the outcome of each request before moving on.
                    handleIntegrityTokenResponse(context, additionalResultString)
                    if (localRetryCounter > RETRY_COUNTER) {
                        break
                    }
                    generateDelay(localRetryCounter)
                } while (true)
            }
            Log.d("INTEGRITY", "exception: ${e?.message}")
            // After the loop the counter is 3, so this sends Attack once the last retry has been
            // issued.
            if (localRetryCounter >= RETRY_COUNTER) {
                resultHandler(IntegrityTokenResponse.Attack)
            }
        }
    }

    /** Indica se l'errore rientra tra quelli gestiti dal backoff */
    private fun handleIntegrityExceptionForBackoff(exception: IntegrityServiceException): Boolean {
        return backOffErrors.contains(exception.statusCode)
    }

    /**
     * Definisce una funzione suspendabile per il controllo del backoff per riprovare la connessione
     */
    suspend fun generateDelay(count: Int) {
        var delay = 0L
        // Counts 0, 1 and 2 map to 5000, 10000 and 20000 ms. Any other count keeps 0, and delay(0)
        // returns at once.
        when (count) {
            0 -> {
                delay = 5000
            }
            1 -> {
                delay = 10000
            }
            2 -> {
                delay = 20000
            }
        }
        Log.d("INTEGRITY:", "Returning delay : $delay")
        kotlinx.coroutines.delay(delay)
    }

}
