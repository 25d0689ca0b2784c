/*
 * Caches one vending machine per BLE address, with the name, serial, office, type and logo saved
 * for it. saveVmScannedSync creates or updates these rows inside one transaction.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * What the server said about a vending machine seen nearby, kept for offline use.
 */
public class VmScannedRealmEntity extends RealmObject {

    /**
     * Primary key, looked up first by saveVmScannedSync. When no row has the address, it inserts a
     * new row holding just the address and then fills the other fields.
     */
    @PrimaryKey
    private String bleAddress;
    private String bleName;
    private String serial;
    /**
     * Filled from the description argument of saveVmScanned and saveVmScannedSync.
     */
    private String nameToShow;
    private String officeCod;
    /**
     * Left as stored when saveVmScannedSync receives a null type, while every other field is
     * overwritten, nulls included.
     */
    private Integer vmTypeInfo;
    private String logoUrl;

    public String getBleAddress() { return bleAddress; }
    public void setBleAddress(String bleAddress) { this.bleAddress = bleAddress; }
    public String getBleName() { return bleName; }
    public void setBleName(String bleName) { this.bleName = bleName; }
    public String getSerial() { return serial; }
    public void setSerial(String serial) { this.serial = serial; }
    public String getNameToShow() { return nameToShow; }
    public void setNameToShow(String nameToShow) { this.nameToShow = nameToShow; }
    public String getOfficeCod() { return officeCod; }
    public void setOfficeCod(String officeCod) { this.officeCod = officeCod; }
    public Integer getVmTypeInfo() { return vmTypeInfo; }
    public void setVmTypeInfo(Integer vmTypeInfo) { this.vmTypeInfo = vmTypeInfo; }
    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
}
