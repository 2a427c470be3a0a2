/*
 * Two concrete question types plus UNKNOWN, each stored as an int. The helpers map a type to a
 * display string, a border drawable or a circle drawable, and build filtered arrays of the
 * constants; a non-matching type falls to a shared default in each.
 */
package com.melbevel.instarabbi.data.types;

import android.content.Context;

import com.melbevel.instarabbi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum QuestionType {
    UNKNOWN(0),
    ASHKENAZI(1),
    SEPHARDIC(2);

    public final int value;
    QuestionType(int value) { this.value = value; }
    public static QuestionType fromInt (int value) {
        if (value == ASHKENAZI.value) return ASHKENAZI;
        if (value == SEPHARDIC.value) return SEPHARDIC;
        return UNKNOWN;
    }

    /**
     * Only the two concrete types count; UNKNOWN and null give false.
     */
    public static boolean isValidType (QuestionType type) {
        return type == ASHKENAZI || type == SEPHARDIC;
    }

    /**
     * Labels for the two valid types come from string resources and follow the device locale; any
     * other value, including null, gets the fixed text "Unknown".
     */
    public static String toString (Context context, QuestionType type) {
        if (type == ASHKENAZI) return context.getString(R.string.ashkenazi);
        if (type == SEPHARDIC) return context.getString(R.string.sephardic);
        return "Unknown";
    }

    /**
     * UNKNOWN and null both get the italiano_border drawable.
     */
    public static int getBorderResId (QuestionType type) {
        if (type == ASHKENAZI) return R.drawable.ashkenazi_border;
        if (type == SEPHARDIC) return R.drawable.sephardic_border;
        return R.drawable.italiano_border;
    }

    /**
     * Same fallback rule as getBorderResId, using italiano_circle.
     */
    public static int getCircleResId (QuestionType type) {
        if (type == ASHKENAZI) return R.drawable.ashkenazi_circle;
        if (type == SEPHARDIC) return R.drawable.sephardic_circle;
        return R.drawable.italiano_circle;
    }

    /**
     * Returns a new array on each call. With a null or empty argument all three constants come
     * back in declaration order.
     */
    public static QuestionType[] allTypesExcept (QuestionType[] excludeTypes) {
        QuestionType[] allTypes = {UNKNOWN, ASHKENAZI, SEPHARDIC};

        if (excludeTypes == null || excludeTypes.length == 0) return allTypes; // no specific types to exclude

        // The list is copied into an ArrayList because Arrays.asList is fixed-size, and removeAll
        // on it would throw once a match was found.
        List<QuestionType> typesList = new ArrayList<>(Arrays.asList(allTypes));
        List<QuestionType> excludeList = new ArrayList<>(Arrays.asList(excludeTypes));
        // Drops every listed constant and keeps the order; excluding {UNKNOWN} yields {ASHKENAZI,
        // SEPHARDIC}, and duplicates in the exclusion list are harmless.
        typesList.removeAll(excludeList);
        return typesList.toArray(new QuestionType[0]);
    }
}
