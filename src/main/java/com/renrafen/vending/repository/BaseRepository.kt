package com.renrafen.vending.repository

import com.renrafen.vending.util.network.models.ResultWrapper
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import retrofit2.HttpException

/**
 * Base of the repositories: runs a server call and wraps its outcome in a ResultWrapper.
 */
abstract class BaseRepository {

    /**
     * HTTP 401 gives UnauthorizedError, 503 ServiceUnavailableError, a certificate that fails the
     * pinning or transparency check SSLPinningError, any other failure Error.
     */
    suspend fun <T> safeApiCall(apiCall: suspend () -> T): ResultWrapper<T> =
        try {
            ResultWrapper.Success(apiCall())
        } catch (throwable: Throwable) {
            when {
                throwable is CancellationException -> throw throwable
                throwable is HttpException && throwable.code() == 401 -> ResultWrapper.UnauthorizedError
                throwable is HttpException && throwable.code() == 503 -> ResultWrapper.ServiceUnavailableError
                throwable is SSLPeerUnverifiedException -> ResultWrapper.SSLPinningError
                else -> ResultWrapper.Error(throwable)
            }
        }

    /**
     * Runs block up to times times, waiting delayMs between attempts, until it succeeds; the
     * result is the first success or the last failure.
     */
    suspend fun <T> retryWithDelay(times: Int, delayMs: Long, block: suspend () -> ResultWrapper<T>): ResultWrapper<T> {
        repeat(times - 1) {
            val result = block()
            if (result is ResultWrapper.Success) return result
            delay(delayMs)
        }
        return block()
    }
}
