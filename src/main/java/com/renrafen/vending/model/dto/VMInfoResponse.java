/*
 * Holds the vmInfo list of entries, which can be read only through getVmInfo.
 */
package com.renrafen.vending.model.dto;

import java.util.List;

public class VMInfoResponse {
    private List<VmInfoItem> vmInfo;

    public List<VmInfoItem> getVmInfo() {
        return vmInfo;
    }
}
