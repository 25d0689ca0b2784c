package com.renrafen.vending.model.singlerow;

/**
 * A service of the current wallet shown on the home page.
 */
public class WalletServicesRow {
    private String serviceDefinition;

    public String getServiceDefinition() {
        return serviceDefinition;
    }

    public WalletServicesRow(String serviceDefinition) {
        this.serviceDefinition = serviceDefinition;
    }
}
