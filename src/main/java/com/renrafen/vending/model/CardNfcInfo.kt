package com.renrafen.vending.model

/**
 * Identity of a contactless card read by NFC: its UID with the SAK and ATQA answers.
 */
data class CardNfcInfo(val uid: String?, val sak: Long?, val atqa: Long?)
