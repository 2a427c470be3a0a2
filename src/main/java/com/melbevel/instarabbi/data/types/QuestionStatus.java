/*
 * Question lifecycle codes. fromInt decodes 1 and 2, and every other number, including 0, becomes
 * UNKNOWN.
 */
package com.melbevel.instarabbi.data.types;

public enum QuestionStatus {
    UNKNOWN(0),
    LIVE(1),
    ARCHIVED(2);

    public final int value;
    QuestionStatus(int value) { this.value = value; }
    public static QuestionStatus fromInt (int value) {
        if (value == LIVE.value) return LIVE;
        if (value == ARCHIVED.value) return ARCHIVED;
        return UNKNOWN;
    }
}
