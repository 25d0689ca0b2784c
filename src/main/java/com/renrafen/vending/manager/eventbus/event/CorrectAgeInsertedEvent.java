/*
 * Carries a date as three ints for year, month and day, stored exactly as given without any range
 * check.
 */
package com.renrafen.vending.manager.eventbus.event;

public class CorrectAgeInsertedEvent {
    public final int year;
    public final int monthOfYear;
    public final int dayOfMonth;

    public CorrectAgeInsertedEvent(int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
    }
}
