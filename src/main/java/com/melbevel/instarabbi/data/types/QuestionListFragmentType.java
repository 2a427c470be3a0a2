/*
 * Kind of question list a screen shows. fromInt decodes 1 and 2, and any other number, such as 0
 * or -3, falls back to LIVE.
 */
package com.melbevel.instarabbi.data.types;

public enum QuestionListFragmentType {
    LIVE(0),
    ARCHIVED(1),
    MY_QUESTIONS(2);

    public final int value;
    QuestionListFragmentType(int value) { this.value = value; }
    public static QuestionListFragmentType fromInt (int value) {
        if (value == ARCHIVED.value) return ARCHIVED;
        if (value == MY_QUESTIONS.value) return MY_QUESTIONS;
        return LIVE;
    }
}
