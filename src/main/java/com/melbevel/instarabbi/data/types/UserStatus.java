/*
 * Account verification codes. fromInt tests 1, 2 and 3, and anything else, such as 0 or 4, maps to
 * UNKNOWN.
 */
package com.melbevel.instarabbi.data.types;

public enum UserStatus {
    UNKNOWN(0),
    UNVERIFIED(1),
    VERIFIED_OK(2),
    VERIFIED_BLOCKED(3);

    public final int value;
    UserStatus(int value) { this.value = value; }
    public static UserStatus fromInt (int value) {
        if (value == UNVERIFIED.value) return UNVERIFIED;
        if (value == VERIFIED_OK.value) return VERIFIED_OK;
        if (value == VERIFIED_BLOCKED.value) return VERIFIED_BLOCKED;
        return UNKNOWN;
    }
}
