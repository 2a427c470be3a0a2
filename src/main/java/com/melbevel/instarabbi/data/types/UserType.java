/*
 * Account role codes 0 to 5. fromInt decodes 1 through 5, and any other number becomes UNKNOWN.
 */
package com.melbevel.instarabbi.data.types;

public enum UserType {
    UNKNOWN(0),
    NORMAL(1),
    ASHKENAZI(2),
    SEPHARDIC(3),
    ADMIN(4),
    SUPERADMIN(5);

    public final int value;
    UserType(int value) { this.value = value; }

    public static UserType fromInt (int value) {
        if (value == NORMAL.value) return NORMAL;
        if (value == ASHKENAZI.value) return ASHKENAZI;
        if (value == SEPHARDIC.value) return SEPHARDIC;
        if (value == ADMIN.value) return ADMIN;
        if (value == SUPERADMIN.value) return SUPERADMIN;
        return UNKNOWN;
    }

    /**
     * True for ASHKENAZI, SEPHARDIC, ADMIN and SUPERADMIN; NORMAL, UNKNOWN and null give false, so
     * a stored 0 or an unrecognised number never qualifies.
     */
    public static boolean isRabbiUserType (UserType type) {
        return type == ASHKENAZI || type == SEPHARDIC || type == ADMIN || type == SUPERADMIN;
    }
}
