/*
 * Gender codes for persisted ints. fromInt decodes 1 and 2, and any other number, including 0 and
 * negatives, becomes UNKNOWN.
 */
package com.melbevel.instarabbi.data.types;

public enum GenderType {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2);

    public final int value;
    GenderType(int value) { this.value = value; }
    public static GenderType fromInt (int value) {
        if (value == MALE.value) return MALE;
        if (value == FEMALE.value) return FEMALE;
        return UNKNOWN;
    }
}
