package com.renrafen.vending.util

/** Outcome of the check-app-version call made when the API clients start. */
enum class CheckAppVersionResult {
    KO,
    UNEVALUATED
}
