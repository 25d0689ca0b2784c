package com.renrafen.vending.manager.network.http.errors;

/** Codes the server sends as error_description (or as the whole error body). */
public enum ErrorCodes {
    ALREADY_ACCEPTED,
    FORCE_APP,
    FORCE_LOGOUT,
    GENERIC_ERROR,
    INVALID_PHONE_NUMBER,
    MISALIGNED_CREDIT,
    PIN_NOT_VALID,
    TICKET_ALREADY_OPENED,
    TIMESTAMP_NOT_SYNC,
    USER_BANNED,
    USER_NOT_FOUND
}
