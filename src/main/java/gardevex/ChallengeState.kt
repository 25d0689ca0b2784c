/*
 * Closed set of challenge states; only Error carries data, a string code.
 */
package gardevex

sealed interface ChallengeState {
    data object Idle : ChallengeState
    data object Loading : ChallengeState
    data object Completed : ChallengeState
    data class Error(val code: String) : ChallengeState
}
