/*
 * What a share action carries. fromInt maps 0 to QUESTION, and every other number, such as 1 or
 * 42, to APP.
 */
package com.melbevel.instarabbi.data.types;

public enum ShareContentType {
    QUESTION(0),
    APP(1);

    public final int value;
    ShareContentType(int value) { this.value = value; }
    public static ShareContentType fromInt (int value) {
        if (value == QUESTION.value) return QUESTION;
        return APP;
    }
}
