/*
 * Period codes 0 to 5 for saved items. fromInt checks 1 through 5 in order.
 */
package com.melbevel.instarabbi.data.types;

public enum SavedPeriodType {
    NONE(0),
    TODAY(1),
    THIS_WEEK(2),
    LAST_30_DAYS(3),
    THIS_YEAR(4),
    ALL_TIME(5);

    public final int value;
    SavedPeriodType(int value) { this.value = value; }
    public static SavedPeriodType fromInt (int value) {
        if (value == TODAY.value) return TODAY;
        if (value == THIS_WEEK.value) return THIS_WEEK;
        if (value == LAST_30_DAYS.value) return LAST_30_DAYS;
        if (value == THIS_YEAR.value) return THIS_YEAR;
        if (value == ALL_TIME.value) return ALL_TIME;
        // Any number outside 1 to 5, such as 0 or 9, returns NONE.
        return NONE;
    }
}
