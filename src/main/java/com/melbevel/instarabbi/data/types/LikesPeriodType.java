/*
 * Period codes 0 to 5 for likes. fromInt checks 1 through 5 in turn.
 */
package com.melbevel.instarabbi.data.types;

public enum LikesPeriodType {
    NONE(0),
    DAILY(1),
    WEEKLY(2),
    MONTHLY(3),
    YEARLY(4),
    ALL_TIME(5);

    public final int value;
    LikesPeriodType(int value) { this.value = value; }
    public static LikesPeriodType fromInt (int value) {
        if (value == DAILY.value) return DAILY;
        if (value == WEEKLY.value) return WEEKLY;
        if (value == MONTHLY.value) return MONTHLY;
        if (value == YEARLY.value) return YEARLY;
        if (value == ALL_TIME.value) return ALL_TIME;
        // Every unmatched number, such as 0, 6 or -1, falls back to NONE.
        return NONE;
    }
}
