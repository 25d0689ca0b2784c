package com.renrafen.vending.manager.network.http.errors;

/** The OAuth-style error body: {"error": …, "error_description": one of ErrorCodes}. */
public class ErrorResponse {
    private String error_description;

    public String getError_description() {
        return error_description;
    }
}
