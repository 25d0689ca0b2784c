package com.renrafen.vending.util.network.models

/**
 * The outcome of a server call made through BaseRepository.safeApiCall: the response, or the
 * error, with 401, 503 and certificate failures told apart.
 */
sealed class ResultWrapper<out T> {
    data class Success<out T>(val response: T) : ResultWrapper<T>()
    data class Error(val error: Throwable) : ResultWrapper<Nothing>()
    object UnauthorizedError : ResultWrapper<Nothing>()
    object ServiceUnavailableError : ResultWrapper<Nothing>()
    object SSLPinningError : ResultWrapper<Nothing>()
}
