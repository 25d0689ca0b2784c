package com.renrafen.vending.model.singlerow;

/**
 * A country row of the country code list.
 */
public class SingleRowCountryCodeType {
    private String country;

    public String getCountry() {
        return country;
    }

    public SingleRowCountryCodeType(String country) {
        this.country = country;
    }
}
