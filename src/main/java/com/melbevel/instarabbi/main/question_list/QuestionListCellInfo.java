package com.melbevel.instarabbi.main.question_list;

import com.melbevel.instarabbi.data.model.Question;

/**
 * One row of the question list; mType decides which fields matter.
 */
public class QuestionListCellInfo {
    QuestionListCellInfo() {}

    /**
     * The int values are stable per type, so callers can use them as view type ids.
     */
    public enum Type {
        Text(0),
        LoadMore(1),
        LoadStart(2),
        Question(3),
        Notification(4),
        TopSeparator(5),
        EmptySpacing(6);

        public final int value;
        Type(int value) {
            this.value = value;
        }
    }

    Type mType;
    Question mQuestion;
    String mText0;
    String mText1;

    public enum BackgroundType {
            Default,
            Gold,
            Red,
    }

    /**
     * Defaults to Default, which gives live rabbi cells the default background colour.
     */
    BackgroundType mBackgroundType = BackgroundType.Default;

    boolean mShowUnreadCircle;
    boolean mShowAlarm = false;
    boolean mLockedByMe = false;

}
