/*
 * Groups ordinary notifications, priority notifications of the same element type, and per-wallet
 * notification models; each list is read-only here and null when absent.
 */
package com.renrafen.vending.model.dto;

import java.util.List;

public class NotificationsResponse {
    private List<NotificationElement> notifications;
    private List<NotificationElement> priorityNotifications;
    private List<WalletNotificationModel> wallets;

    public List<NotificationElement> getNotifications() {
        return notifications;
    }

    public List<NotificationElement> getPriorityNotifications() {
        return priorityNotifications;
    }

    public List<WalletNotificationModel> getWallets() {
        return wallets;
    }
}
