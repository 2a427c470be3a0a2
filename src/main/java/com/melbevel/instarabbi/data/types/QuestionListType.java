/*
 * Eight list-selection codes, 0 to 7. fromInt tests 1 through 7 one by one and returns the first
 * constant whose value matches.
 */
package com.melbevel.instarabbi.data.types;

public enum QuestionListType {
    ALL(0),
    MY_QUESTIONS(1),
    LIVE_QUESTIONS(2),
    ARCHIVED_QUESTIONS(3),
    MY_SAVED_QUESTIONS(4),
    FILTERED_NON_SAVED_QUESTIONS(5),
    FILTERED_SAVED_QUESTIONS(6),
    MY_AND_SAVED_QUESTIONS(7);

    public final int value;
    QuestionListType(int value) { this.value = value; }
    public static QuestionListType fromInt (int value) {
        if (value == MY_QUESTIONS.value) return MY_QUESTIONS;
        if (value == LIVE_QUESTIONS.value) return LIVE_QUESTIONS;
        if (value == ARCHIVED_QUESTIONS.value) return ARCHIVED_QUESTIONS;
        if (value == MY_SAVED_QUESTIONS.value) return MY_SAVED_QUESTIONS;
        if (value == FILTERED_NON_SAVED_QUESTIONS.value) return FILTERED_NON_SAVED_QUESTIONS;
        if (value == FILTERED_SAVED_QUESTIONS.value) return FILTERED_SAVED_QUESTIONS;
        if (value == MY_AND_SAVED_QUESTIONS.value) return MY_AND_SAVED_QUESTIONS;
        // Reached for 0 and for any out-of-range number, such as 8 or -1, so ALL is the default.
        return ALL;
    }
}
