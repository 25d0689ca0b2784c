package com.renrafen.vending.manager

import android.content.Context
import com.renrafen.vending.R
import com.renrafen.vending.manager.network.http.HttpManager
import io.reactivex.exceptions.CompositeException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.HttpException

/**
 * The shared part of the error handling of the Rx calls: an expired session, the service being
 * unavailable and a certificate that does not match end on the login screen. It returns true when
 * it dealt with the error, so the caller shows nothing more.
 */
object HttpErrorManager {

    fun handleHttpError(throwable: Throwable, context: Context): Boolean {
        // SmartVendingClient's wrapper hands most errors on inside a CompositeException.
        val error = (throwable as? CompositeException)?.exceptions?.firstOrNull() ?: throwable
        return when {
            error is HttpException && error.code() == 401 -> {
                HttpManager.getInstance(context).doRequest().doLogoutWithToast(R.string.session_expired)
                true
            }
            // The wrapper has already taken the service-unavailable logout.
            error is HttpException && error.code() == 503 -> true
            error is SSLPeerUnverifiedException -> {
                HttpManager.getInstance(context).doRequest().doLogoutForCertificateError()
                true
            }
            else -> false
        }
    }
}
