/*
 * Stores app state as string key/value records of the Realm `Misc` model, read and written through
 * `mDb`. Typed helpers turn dates, integers and booleans into text on write and parse them back on
 * read. Each setter ignores null, creates the record on demand in its own transaction, and then
 * writes the value in a second transaction. Per-list paging state (min and max update dates, end
 * reached) uses composite keys. These keys join a base key with the list type, question type,
 * asker and filter term, so each combination keeps its own values.
 */
package com.melbevel.instarabbi.data;

import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.Misc;
import com.melbevel.instarabbi.data.types.QuestionListType;
import com.melbevel.instarabbi.data.types.QuestionType;

import org.joda.time.DateTime;

public class MiscShared {
    private static final String kTotalLiveQuestionsKey = "TotalLiveQuestions";
    private static final String kTotalArchivedQuestions = "TotalArchivedQuestions";
    private static final String kMaxUpdateDateSavedQuestionIds = "MaxUpdateDateSavedQuestionId";
    private static final String kMinUpdateDate = "MinUpdateDate_";
    private static final String kMaxUpdateDate = "MaxUpdateDate_";
    private static final String kHasReachedEnd = "HasReachedEnd_";

    private static final String kHasAskedForReview = "HasAskedForReview";

    private static final String kUnexposedQuestionIdsLastRequestDate = "UnexposedQuestionIdsLastRequestDate";
    private static final String kCheckVersionLastAskedDate = "CheckVersionLastAskedDate";

    private static final String kIsHoliday = "IsHoliday";
    private static final String kCheckHolidayLastCheckedDate = "CheckHolidayLastCheckedDate";
    private static final String kLastAskedOpenPushNotificationSettingsDate = "LastAskedOpenPushNotificationSettingsDate";
    private static final String kNextNonHolidayDate = "NextNonHolidayDate";
    private static final String kHolidayMessage = "HolidayMessage";

    private static final String kAskQuestionDraftTitle = "AskQuestionDraftTitle";
    private static final String kAskQuestionDraftDetail = "AskQuestionDraftDetail";
    private static final String kAskQuestionDraftIsPrivate = "AskQuestionDraftIsPrivate";

    private static final String kMyQuestionBadgeCount = "MyQuestionsBadgeCount";

    /**
     * Must be set before any other call, as `newInstance` does; every helper reaches Realm through
     * `mDb.mRealm`.
     */
    public DB mDb;

    public static MiscShared newInstance(DB database) {
        MiscShared miscShared = new MiscShared();
        miscShared.mDb = database;
        return miscShared;
    }

    /**
     * Returns the existing record for the key, or creates one with only `theKey` set and commits
     * it at once, so setters then open a separate transaction to fill in `theValue`.
     */
    private Misc getOrCreateMisc(String key) {
        Misc misc = getMisc(key);
        if (misc == null) {
            mDb.beginTransaction();
            misc = mDb.mRealm.createObject(Misc.class);
            misc.theKey = key;
            mDb.commitTransaction();
        }
        return misc;
    }

    private Misc getMisc(String key) {
        // `findFirst` yields null when no record has this key, which every getter treats as unset.
        return mDb.mRealm.where(Misc.class).equalTo("theKey", key).findFirst();
    }

    /**
     * Returns null for a missing record; otherwise the stored text is parsed by the database's
     * server-format date parser.
     */
    private DateTime dateForKey(String key) {
        Misc misc = getMisc(key);
        if (misc == null) return null;
        String value = misc.theValue;
        return mDb.getDateTimeInServerFormat(value);
    }

    private void setDateForKey(DateTime value, String key) {
        // A null value returns before any record is created, so no setter can clear or remove a
        // stored value.
        if (value == null) return;
        Misc misc = getOrCreateMisc(key);
        mDb.beginTransaction();
        String strValue = mDb.serverDateFormatter.print(value);
        misc.theValue = strValue;
        mDb.commitTransaction();
    }

    private String stringForKey(String key) {
        Misc misc = getMisc(key);
        if (misc == null) return null;
        return misc.theValue;
    }

    /**
     * The default applies only when no record exists; a record whose value is null still returns
     * null.
     */
    private String stringForKey(String key, String defaultValue) {
        Misc misc = getMisc(key);
        if (misc == null) return defaultValue;
        return misc.theValue;
    }

    private void setStringForKey(String value, String key) {
        if (value == null) return;
        Misc misc = getOrCreateMisc(key);
        mDb.beginTransaction();
        misc.theValue = value;
        mDb.commitTransaction();
    }

    /**
     * Missing records give null; stored text that is not a decimal integer makes `Integer.valueOf`
     * throw `NumberFormatException`.
     */
    private Integer numberIntegerForKey(String key) {
        Misc misc = getMisc(key);
        if (misc == null) return null;
        String strValue = misc.theValue;
        return Integer.valueOf(strValue);
    }

    private Integer numberIntegerForKey(String key, Integer defaultValue) {
        Misc misc = getMisc(key);
        if (misc == null) return defaultValue;
        String strValue = misc.theValue;
        return Integer.valueOf(strValue);
    }

    private void setNumberIntegerForKey(Integer value, String key) {
        if (value == null) return;
        Misc misc = getOrCreateMisc(key);
        mDb.beginTransaction();
        String strValue = String.valueOf(value);
        misc.theValue = strValue;
        mDb.commitTransaction();
    }

    /**
     * Unlike `booleanNumberForKey`, a missing record reads as false; `Boolean.valueOf` is true
     * only for "true" in any case, so any other text is also false.
     */
    private Boolean booleanForKey(String key) {
        Misc misc = getMisc(key);
        if (misc == null) return false;
        String strValue = misc.theValue;
        return Boolean.valueOf(strValue);
    }

    /**
     * Falls back to the default both for a missing record and for an empty stored value.
     */
    private Boolean booleanForKey(String key, boolean defaultValue) {
        Misc misc = getMisc(key);
        if (misc == null) return defaultValue;
        String strValue = misc.theValue;
        if (Util.isStringEmpty(strValue)) return defaultValue;
        return Boolean.valueOf(strValue);
    }

    /**
     * Returns null for a missing record, so callers can tell "never set" apart from false.
     */
    public Boolean booleanNumberForKey(String key) {
        Misc misc = getMisc(key);
        if (misc == null) return null;
        String strValue = misc.theValue;
        return Boolean.valueOf(strValue);
    }

    /**
     * Stored as the text "true" or "false", which `booleanForKey` and `booleanNumberForKey` parse
     * back.
     */
    private void setBooleanForKey(Boolean value, String key) {
        if (value == null) return;
        Misc misc = getOrCreateMisc(key);
        mDb.beginTransaction();
        String strValue = String.valueOf(value);
        misc.theValue = strValue;
        mDb.commitTransaction();
    }

    public void setTotalLiveQuestions(Integer value) {
        setNumberIntegerForKey(value, kTotalLiveQuestionsKey);
    }

    public Integer totalLiveQuestions() {
        return numberIntegerForKey(kTotalLiveQuestionsKey);
    }

    public void setTotalArchivedQuestions(Integer value) {
        setNumberIntegerForKey(value, kTotalArchivedQuestions);
    }

    public Integer totalArchivedQuestions() {
        return numberIntegerForKey(kTotalArchivedQuestions);
    }

    public DateTime maxUpdateDateSavedQuestionId() {
        return dateForKey(kMaxUpdateDateSavedQuestionIds);
    }

    public void setMaxUpdateDateSavedQuestionIds(DateTime value) {
        setDateForKey(value, kMaxUpdateDateSavedQuestionIds);
    }

    /**
     * Null asker becomes -1 and a null filter becomes empty; e.g. base "MinUpdateDate_" with list
     * and question values printing as 1 and 2, no asker and no filter gives
     * "MinUpdateDate_1_2_-1_S_".
     */
    private String variableKeyFor(String baseKey, QuestionListType listType, QuestionType questionType, Integer asker, String filterTerm) {
        if (asker == null) asker = -1;
        if (filterTerm == null) filterTerm = "";
        return baseKey + listType.value + "_" + questionType.value + "_" + asker + "_S_" + filterTerm;
    }

    public DateTime minUpdateDateFor(QuestionListType listType, QuestionType questionType, Integer asker, String filterTerm) {
        String key = variableKeyFor(kMinUpdateDate, listType, questionType, asker, filterTerm);
        return dateForKey(key);
    }

    public void setMinUpdateDateFor(QuestionListType listType, QuestionType questionType, Integer asker, String filterTerm, DateTime value) {
        String key = variableKeyFor(kMinUpdateDate, listType, questionType, asker, filterTerm);
        setDateForKey(value, key);
    }

    public DateTime maxUpdateDateFor(QuestionListType listType, QuestionType questionType, Integer asker, String filterTerm) {
        String key = variableKeyFor(kMaxUpdateDate, listType, questionType, asker, filterTerm);
        return dateForKey(key);
    }

    public void setMaxUpdateDateFor(QuestionListType listType, QuestionType questionType, Integer asker, String filterTerm, DateTime value) {
        String key = variableKeyFor(kMaxUpdateDate, listType, questionType, asker, filterTerm);
        setDateForKey(value, key);
    }

    /**
     * An unset flag reads as false through `booleanForKey`, so a list with no record counts as not
     * yet at its end.
     */
    public Boolean hasReachedEndFor(QuestionListType listType, QuestionType questionType, Integer asker, String filterTerm) {
        String key = variableKeyFor(kHasReachedEnd, listType, questionType, asker, filterTerm);
        return booleanForKey(key);
    }

    public void setHasReachedEndFor(QuestionListType listType, QuestionType questionType, Integer asker, String filterTerm, Boolean value) {
        String key = variableKeyFor(kHasReachedEnd, listType, questionType, asker, filterTerm);
        setBooleanForKey(value, key);
    }

    public Boolean hasAskedForReview() {
        return booleanForKey(kHasAskedForReview);
    }

    public void setHasAskedForReview(Boolean value) {
        setBooleanForKey(value, kHasAskedForReview);
    }

    /**
     * A missing date falls back to the epoch (`DateTime(0)`) without storing it, so callers always
     * get a non-null date.
     */
    public DateTime unexposedQuestionIdsLastRequestDate() {
        DateTime v = dateForKey(kUnexposedQuestionIdsLastRequestDate);
        if (v == null) v = new DateTime(0);
        return v;
    }

    public void setUnexposedQuestionIdsLastRequestDate(DateTime value) {
        setDateForKey(value, kUnexposedQuestionIdsLastRequestDate);
    }

    /**
     * Unlike the unexposed-ids date, the epoch fallback is written back, so later reads find a
     * stored record.
     */
    public DateTime checkVersionLastAskedDate() {
        DateTime v = dateForKey(kCheckVersionLastAskedDate);
        if (v == null) {
            v = new DateTime(0);
            setCheckVersionLastAskedDate(v);
        }
        return v;
    }

    public void setCheckVersionLastAskedDate(DateTime value) {
        setDateForKey(value, kCheckVersionLastAskedDate);
    }

    /**
     * False when unset; `isHolidayNumber` gives null in that case instead.
     */
    public Boolean isHoliday() {
        return booleanForKey(kIsHoliday);
    }

    public Boolean isHolidayNumber() {
        return booleanNumberForKey(kIsHoliday);
    }

    public void setIsHoliday(Boolean value) {
        setBooleanForKey(value, kIsHoliday);
    }

    public DateTime checkHolidayLastCheckedDate() {
        return dateForKey(kCheckHolidayLastCheckedDate);
    }

    public void setCheckHolidayLastCheckedDate(DateTime value) {
        setDateForKey(value, kCheckHolidayLastCheckedDate);
    }

    public void setLastAskedOpenPushNotificationSettingsDate(DateTime value) {
        setDateForKey(value, kLastAskedOpenPushNotificationSettingsDate);
    }

    public DateTime lastAskedOpenPushNotificationSettingsDate() {
        return dateForKey(kLastAskedOpenPushNotificationSettingsDate);
    }


    public DateTime nextNonHolidayDate() {
        return dateForKey(kNextNonHolidayDate);
    }

    public void setNextNonHolidayDate(DateTime value) {
        setDateForKey(value, kNextNonHolidayDate);
    }
    public void setHolidayMessage(String value) {
        setStringForKey(value, kHolidayMessage);
    }
    public String holidayMessage() {
        return stringForKey(kHolidayMessage);
    }

    public void setDraftTitle(String value) {
        setStringForKey(value, kAskQuestionDraftTitle);
    }

    public String draftTitle() {
        // Returns an empty string when no draft title was ever saved.
        return stringForKey(kAskQuestionDraftTitle, "");
    }

    public void setDraftDetail(String value) {
        setStringForKey(value, kAskQuestionDraftDetail);
    }

    public String draftDetail() {
        return stringForKey(kAskQuestionDraftDetail, "");
    }

    /**
     * The primitive is boxed to a non-null `Boolean`, so this setter always writes.
     */
    public void setDraftIsPrivate(boolean value) {
        setBooleanForKey(value, kAskQuestionDraftIsPrivate);
    }

    public boolean draftIsPrivate(boolean defaultValue) {
        return booleanForKey(kAskQuestionDraftIsPrivate, defaultValue);
    }

    public void setMyQuestionsBadgeCount(Integer value) {
        setNumberIntegerForKey(value, kMyQuestionBadgeCount);
    }

    public Integer myQuestionsBadgeCount() {
        // Reads as 0 when no count has been stored.
        return numberIntegerForKey(kMyQuestionBadgeCount, 0);
    }
}
