/*
 * Login identifier kinds. fromInt decodes 0 and 1, and any other value, even 7 or -1, falls back
 * to PHONE.
 */
package com.melbevel.instarabbi.data.types;

public enum LoginType {
    NAME(0),
    EMAIL(1),
    PHONE(2);

    public final int value;
    LoginType(int value) { this.value = value; }
    public static LoginType fromInt (int value) {
        if (value == NAME.value) return NAME;
        if (value == EMAIL.value) return EMAIL;
        return PHONE;
    }
}
