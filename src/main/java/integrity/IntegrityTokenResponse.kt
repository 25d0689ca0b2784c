/*
 * Sealed, so a when over it can be exhaustive without else: Success carries the token, three error
 * cases carry an errorCode string, Loading carries a flag, and two objects carry nothing.
 */
package integrity

/** Esiti della richiesta del token di integrità, passati all'handler di [IntegrityManager] */
sealed class IntegrityTokenResponse {
    data class Success(val token: String) : IntegrityTokenResponse()
    data class Loading(val isLoading: Boolean) : IntegrityTokenResponse()
    data class StoreError(val errorCode: String) : IntegrityTokenResponse()
    data class TryGetUpdateError(val errorCode: String) : IntegrityTokenResponse()
    data class NoPlayAccount(val errorCode: String) : IntegrityTokenResponse()
    object Attack : IntegrityTokenResponse()
    object ProceedWithoutValidation : IntegrityTokenResponse()
}
