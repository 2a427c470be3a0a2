/*
 * Holds what one row of the answer list needs: its Type, plus whichever of the question, answer,
 * reply text and attachment that row kind reads. The adapter reads these fields at bind time.
 */
package com.melbevel.instarabbi.main.answer_list;

import com.melbevel.instarabbi.data.model.Answer;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.main.AttachmentInfo;

public class RespondCellInfo {
    /**
     * Each constant's value doubles as the RecyclerView view type. The adapter returns it from
     * getItemViewType and compares it again in onCreateViewHolder, so the values must stay
     * distinct.
     */
    public enum Type {
        Respond(0),
        Question(1),
        Answer(2),
        AttachmentRow(3),
        EmptySpacing(4);

        @SuppressWarnings("unused")
        public final int value;

        Type(int val) {
            this.value = val;
        }

        public static Type fromInt(int val) {
            if (val == Respond.value) { return Respond; }
            else if (val == Question.value) { return Question; }
            else if (val == Answer.value) { return Answer; }
            else return AttachmentRow;
        }
    }

    /**
     * isAsker chooses the reply box hint, and canAddAttachment enables its add-image button.
     */
    boolean isAsker;
    boolean canAddAttachment;

    AttachmentInfo attachmentInfo;
    public RespondCellInfo.Type type;
    String responseText;
    public Answer answer;
    /**
     * AnswerCell displays this text rather than anything read from answer.
     */
    String answerWithoutDisclaimer;
    public Question question;
}
