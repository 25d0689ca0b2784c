/*
 * Has no setters; when unset, code reads 0 and transferId reads null.
 */
package com.renrafen.vending.model.dto;

public class CheckTransferResponse {
    private int code;
    private Integer transferId;

    public int getCode() {
        return code;
    }

    public Integer getTransferId() {
        return transferId;
    }
}
