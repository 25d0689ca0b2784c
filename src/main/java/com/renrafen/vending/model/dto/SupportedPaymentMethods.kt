/*
 * Two constants, CREDIT_CARD and GPAY; their declared order fixes each ordinal.
 */
package com.renrafen.vending.model.dto

enum class SupportedPaymentMethods {
    CREDIT_CARD,
    GPAY
}
