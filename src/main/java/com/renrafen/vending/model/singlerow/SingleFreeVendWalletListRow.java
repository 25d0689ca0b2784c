/*
 * Immutable value for one wallet row: a Builder collects icon, name and count, and build() copies
 * them into final fields that only getters expose. Builder fields left unset give null for the two
 * texts and 0 for the count.
 */
package com.renrafen.vending.model.singlerow;

/**
 * A free-vend row of the wallet: the machine type icon, its name and how many free vends are left.
 */
public class SingleFreeVendWalletListRow {
    private final String icon;
    private final String name;
    private final int number;

    /**
     * Reads the builder once, so later builder calls do not change a row already built.
     */
    private SingleFreeVendWalletListRow(Builder builder) {
        this.icon = builder.icon;
        this.name = builder.name;
        this.number = builder.number;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public static class Builder {
        private String icon;
        private String name;
        private int number;

        public Builder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setNumber(int number) {
            this.number = number;
            return this;
        }

        public SingleFreeVendWalletListRow build() {
            return new SingleFreeVendWalletListRow(this);
        }
    }
}
