package com.renrafen.vending.ui.pagopa_payment.models

/** Where the pagoPA flow goes once its privacy terms are accepted. */
enum class NavigationCodes
