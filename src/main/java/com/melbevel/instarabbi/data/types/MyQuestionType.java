/*
 * Selector for which questions to show. fromInt decodes 1 and 2, and any other number, such as 0
 * or 5, returns ALL.
 */
package com.melbevel.instarabbi.data.types;

public enum MyQuestionType {
    ALL(0),
    MY_QUESTIONS(1),
    SAVED_QUESTIONS(2);

    public final int value;
    MyQuestionType(int value) { this.value = value; }
    public static MyQuestionType fromInt (int value) {
        if (value == MY_QUESTIONS.value) return MY_QUESTIONS;
        if (value == SAVED_QUESTIONS.value) return SAVED_QUESTIONS;
        return ALL;
    }
}
