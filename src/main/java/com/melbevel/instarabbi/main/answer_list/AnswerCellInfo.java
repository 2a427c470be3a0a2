/*
 * Describes one row of the answer list: a Type tag whose int code the adapter uses as the
 * RecyclerView view type, plus the payload fields each kind of row reads. These include the
 * question or answer, a quoted question, the button kind, two text strings, the prepared answer
 * text, category names and the logo flag. Only the fields for the row's own type are read when it
 * is bound.
 */
package com.melbevel.instarabbi.main.answer_list;

import com.melbevel.instarabbi.data.model.Answer;
import com.melbevel.instarabbi.data.model.Question;

public class AnswerCellInfo {
    public enum Type {
        Question(0),
        Answer(1),
        Loading(2),
        ButtonSingle(3),
        /**
         * Codes skip 4, so fromInt(4) reaches the Logo fallback.
         */
        Text(5),
        Logo(6),
        Notification(7),
        NetworkError(8);

        /**
         * This is the value getItemViewType returns, so codes must stay distinct across constants.
         */
        public final int value;

        Type(int val) {
            value = val;
        }

        /**
         * Logo and any unknown value come back as Logo, the fallback.
         */
        public static Type fromInt(int val) {
            // Each candidate is tried in turn, and Logo is never compared at all, so fromInt(6)
            // and fromInt(9) both end at the last assignment.
            Type type = Question;
            if (val == type.value) {
                return type;
            }

            type = Answer;
            if (val == type.value) {
                return type;
            }

            type = Loading;
            if (val == type.value) {
                return type;
            }

            type = ButtonSingle;
            if (val == type.value) {
                return type;
            }

            type = Text;
            if (val == type.value) {
                return type;
            }

            type = Notification;
            if (val == type.value) {
                return type;
            }

            type = NetworkError;
            if (val == type.value) {
                return type;
            }

            type = Logo;

            return type;
        }
    }

    public enum ButtonSingleType {
        Lock,
        Reopen,
        Unlock,
        Answer
    }

    public Type type;
    public Question question;
    public Answer answer;
    public Question quotedQuestion;

    // for buttons
    ButtonSingleType buttonSingleType;

    // for double text cell
    String text0;
    String text1;

    // for answers
    String answerWithoutDisclaimer;

    // for questions
    String categoryNamesText;
    boolean isAsker = false;

    // for logo cell
    boolean shouldShowLogo;
}
