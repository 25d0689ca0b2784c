package com.renrafen.vending.model.singlerow;

/**
 * A row of a bottom-sheet list.
 */
public interface RowItem {
}
