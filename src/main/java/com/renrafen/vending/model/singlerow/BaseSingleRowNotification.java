package com.renrafen.vending.model.singlerow;

/**
 * A row of the notification list: a notification or a section header.
 */
public abstract class BaseSingleRowNotification {
}
