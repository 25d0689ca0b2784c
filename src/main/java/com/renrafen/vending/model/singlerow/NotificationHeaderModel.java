package com.renrafen.vending.model.singlerow;

/**
 * A section header of the notification list, showing the given string resource.
 */
public class NotificationHeaderModel extends BaseSingleRowNotification {
    private final int headerTextRes;

    public NotificationHeaderModel(int headerTextRes) {
        this.headerTextRes = headerTextRes;
    }

    public int getHeaderTextRes() {
        return headerTextRes;
    }
}
