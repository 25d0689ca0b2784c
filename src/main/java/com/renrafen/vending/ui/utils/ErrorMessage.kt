package com.renrafen.vending.ui.utils

/** An error message shown to the user, reported as a non-fatal. */
class ErrorMessage(message: String) : Exception(message)
