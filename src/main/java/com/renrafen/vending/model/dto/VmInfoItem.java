/*
 * Holds one vmInfo entry as read-only String fields plus an Integer type code. The class declares
 * no setters, and every field is a reference type with no initializer, so any getter may return
 * null.
 */
package com.renrafen.vending.model.dto;

public class VmInfoItem {
    private String bleAddress;
    private String vmSerialNumber;
    private String description;
    private String vmOfficeCod;
    private String logoUrl;
    private Integer vmTypeCod;

    public String getBleAddress() {
        return bleAddress;
    }

    public Integer getVmTypeCod() {
        return vmTypeCod;
    }

    public String getVmSerialNumber() {
        return vmSerialNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getVmOfficeCod() {
        return vmOfficeCod;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
