package com.renrafen.vending.util.comparator;

import com.renrafen.vending.model.dto.LoyaltyCatalogItem;

import java.util.Comparator;

/** Orders the loyalty prizes by the points they take, fewest first; a threshold that is no number comes last. */
public class LoyaltyCatalogItemComparator implements Comparator<LoyaltyCatalogItem> {

    @Override
    public int compare(LoyaltyCatalogItem a, LoyaltyCatalogItem b) {
        return Long.compare(points(a), points(b));
    }

    private static long points(LoyaltyCatalogItem item) {
        try {
            return Long.parseLong(item.getLoyaltyCatalogItemPointThreshold().trim());
        } catch (NullPointerException | NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }
}
