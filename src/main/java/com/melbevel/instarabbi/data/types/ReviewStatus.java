/*
 * State of a review prompt. fromInt decodes 1 and 2, and any other number, including 0, becomes
 * NotAskedYet.
 */
package com.melbevel.instarabbi.data.types;

public enum ReviewStatus {
    NotAskedYet(0),
    Reviewed(1),
    Skipped(2);

    public final int value;
    ReviewStatus(int value) { this.value = value; }
    public static ReviewStatus fromInt (int value) {
        if (value == Reviewed.value) return Reviewed;
        if (value == Skipped.value) return Skipped;
        return NotAskedYet;
    }
}
