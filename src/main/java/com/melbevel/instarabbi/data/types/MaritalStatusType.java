/*
 * Marital status codes. fromInt decodes 1 and 2, and every other number, including 0, becomes
 * UNKNOWN.
 */
package com.melbevel.instarabbi.data.types;

public enum MaritalStatusType {
    UNKNOWN(0),
    SINGLE(1),
    MARRIED(2);

    public final int value;
    MaritalStatusType(int value) { this.value = value; }
    public static MaritalStatusType fromInt (int value) {
        if (value == SINGLE.value) return SINGLE;
        if (value == MARRIED.value) return MARRIED;
        return UNKNOWN;
    }
}
