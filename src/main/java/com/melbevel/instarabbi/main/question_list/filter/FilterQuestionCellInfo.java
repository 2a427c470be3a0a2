/*
 * Plain holder for one filter row; mFilterType tells which of mCategory, mCustom or
 * mSavedPeriodType applies.
 */
package com.melbevel.instarabbi.main.question_list.filter;

import com.melbevel.instarabbi.data.model.Category;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.data.types.SavedPeriodType;

class FilterQuestionCellInfo {
    public enum CellType {
        Combo(0),
        Spinner(1);

        public int value;

        CellType(int value) {
            this.value = value;
        }
    }

    public enum FilterType {
        Custom,
        Category,
        Saved
    }

    FilterType mFilterType;
    CellType mCellType;
    Category mCategory;
    QuestionType mCustom;
    SavedPeriodType mSavedPeriodType;

    /**
     * Chosen state for leaf, custom and saved rows, but expanded state for parent category rows.
     */
    boolean mSelected;
    // category
    boolean mCategoryHasChildren;
}
