/*
 * Turns locally stored questions into display rows for one question list screen and keeps that
 * store in step with the server. fetchQuestions reads questions for the current list type,
 * question type and category from mDb, or takes the in-memory pages for filtered saved questions.
 * It filters them by search text and turns them into QuestionListCellInfo rows in mRowsData.
 * downloadNewQuestions, downloadMoreQuestions and the search entry points start a request chosen
 * by list type. Their callbacks write questions through mDb, record update-date bounds and
 * end-of-list flags in miscShared keyed by list type, question type, category id and search text,
 * then notify the Listener. mIsDownloading and mIsLoadingMore keep requests from overlapping.
 */
package com.melbevel.instarabbi.main.question_list;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.WebAPI;
import com.melbevel.instarabbi.data.model.Category;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.model.QuestionResultCreate;
import com.melbevel.instarabbi.data.model.SavedQuestionId;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.QuestionListType;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.data.types.SavedPeriodType;
import com.melbevel.instarabbi.data.types.UserType;

import io.realm.RealmResults;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the filter state, download flags and row list for one list; its fields are set by the
 * caller before fetchQuestions or a download is started.
 */
public class QuestionListProcessor {

    /**
     * Callbacks through which the processor reports download results, search-driven row changes
     * and new live/archived totals back to the screen.
     */
    public interface Listener {
        /**
         * Called after a new or more download finishes; the code here always passes null for
         * serverError and reports failure only through itWasSuccess.
         */
        void questionListProcessor_didFinishedDownload(QuestionListProcessor processor, boolean itWasSuccess, String serverError);
        /**
         * Called from startSearchRun once the rows have been rebuilt for new search text, before
         * the matching request is sent.
         */
        void questionListProcessor_didChangedRowsFromSearching();
        /**
         * Called from the live/archived download after both totals are stored in miscShared, so
         * the receiver can read them from there.
         */
        void questionListProcessor_didUpdatedTotalLiveAndArchivedQuestions(QuestionListProcessor processor);
    }

    /**
     * Used both to read string resources for text rows and as the context handed to every WebAPI
     * call.
     */
    ContextWrapper mContextWrapper;
    public WebAPI mWebAPI;
    public DB mDb;

    // General data
    private ArrayList<Question> mQuestions;
    /**
     * Pages of filtered saved questions kept in memory rather than read back from mDb; replaced by
     * the first-page download and extended by each next-page download.
     */
    public ArrayList<Question> mFilteredSavedQuestions;
    /**
     * The server's finishedWithSavedTable value from the latest page, sent back with the next page
     * request as part of the paging cursor.
     */
    public boolean mFilteredSavedQuestionsFinishedWithSavedTable;
    /**
     * Main-looper handler that holds a pending delayed search; it is null when no delayed search
     * is waiting.
     */
    private Handler mSearchDelayHandler;
    /**
     * mHasDownloaded picks between a Text or LoadMore tail and a LoadStart placeholder;
     * mIsDownloading blocks a second request while one is in flight.
     */
    boolean mHasDownloaded, mIsDownloading;
    /**
     * Set only while a page of older questions is being fetched; cleared by
     * finishDownloadMoreStatus, resets and background callbacks.
     */
    private boolean mIsLoadingMore;
    /**
     * End-of-list flag for the in-memory filtered saved list; the other list types keep this flag
     * in miscShared instead.
     */
    public boolean mHasReachedEndForFilteredSavedQuestions;
    /**
     * Rebuilt from scratch by each linearize pass, so holders of an older list reference do not
     * see later changes.
     */
    ArrayList<QuestionListCellInfo> mRowsData;

    // Depending on
    public QuestionListType mListType;
    /**
     * Together with mCategory and mSearchedText, these values key the stored update dates and end
     * flags for most list types.
     */
    public QuestionType mQuestionType;
    public Category mCategory;
    public SavedPeriodType mSavedPeriodType;
    /**
     * Used only by the filtered saved requests together with mSavedPeriodType.
     */
    public Integer mSavedPeriodNum;
    /**
     * When Util.isStringEmpty reports it empty, local filtering keeps every valid question.
     */
    public String mSearchedText;

    // Listener
    public Listener mListener;

    // region - Fetching questions

    void fetchQuestions() {
        // The filtered saved list never comes from mDb; it is rebuilt from the downloaded pages
        // held in memory.
        if (mListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
            mQuestions = filterQuestions(mFilteredSavedQuestions, mSearchedText);
            linearizeData();

        } else {

            // Live questions for any non-NORMAL user take a separate sort path that ignores
            // mQuestionType and mCategory.
            if (mListType == QuestionListType.LIVE_QUESTIONS && mDb.getCurrentUser().getType() != UserType.NORMAL) {
                sortAndLinearizeRabbiLiveQuestions();
            } else {
                // The Realm results are copied into an ArrayList so filterQuestions can build a
                // new list from them.
                RealmResults<Question> result = mDb.getQuestions(mListType, mQuestionType, mCategory);
                mQuestions = new ArrayList<>(result);
                mQuestions = filterQuestions(mQuestions, mSearchedText);

                linearizeData();
            }
        }
    }

    /**
     * Builds mRowsData from mQuestions: one text or placeholder row when there is nothing to show,
     * otherwise notification rows first, then question rows, then a paging row.
     */
    private void linearizeData() {
        mRowsData = new ArrayList<>();

        // With no questions, the single row depends on whether a download has finished since the
        // last reset or search.
        if (mQuestions == null || mQuestions.size() == 0) {
            // After a finished download an empty list is final, so a message row is shown; before
            // that, a LoadStart row stands in while the first request runs.
            if (mHasDownloaded) {
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.Text;

                // The holiday message takes the place of the usual "no questions" text whenever
                // miscShared reports a holiday.
                if (mDb.miscShared.isHoliday()) {
                    cellInfo.mText0 = mContextWrapper.getString(R.string.notification);
                    cellInfo.mText1 = mDb.miscShared.holidayMessage();
                } else {
                    cellInfo.mText0 = mContextWrapper.getString(R.string.noQuestions);

                    // Only the user's own list suggests asking a question; all other lists suggest
                    // pulling to refresh.
                    if (mListType == QuestionListType.MY_QUESTIONS) {
                        cellInfo.mText1 = mContextWrapper.getString(R.string.tapToAskQuestion);
                    } else {
                        cellInfo.mText1 = mContextWrapper.getString(R.string.pullDownToRefresh);
                    }
                }
                mRowsData.add(cellInfo);

            } else {
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.LoadStart;
                mRowsData.add(cellInfo);
            }

        } else {

            // Notifications and questions go into separate lists so notifications are always laid
            // out first, whatever order mQuestions has.
            ArrayList<QuestionListCellInfo> notificationRows = new ArrayList<>();
            ArrayList<QuestionListCellInfo> questionRows = new ArrayList<>();

            for (Question question : mQuestions) {

                // Null entries and objects whose isValid() is false, such as deleted Realm
                // objects, are skipped and produce no row.
                if (question != null && question.isValid()) {
                    QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                     cellInfo.mQuestion = question;

                    if (question.isItNotification()) {
                        cellInfo.mType = QuestionListCellInfo.Type.Notification;
                        notificationRows.add(cellInfo);

                    } else {
                        cellInfo.mType = QuestionListCellInfo.Type.Question;

                        // The unread circle is enabled only for the user's own and saved lists;
                        // every other list type gets false.
                        cellInfo.mShowUnreadCircle = mListType == QuestionListType.MY_QUESTIONS ||
                                mListType == QuestionListType.MY_SAVED_QUESTIONS ||
                                mListType == QuestionListType.MY_AND_SAVED_QUESTIONS ;

                        questionRows.add(cellInfo);
                    }
                }
            }

            // Example: 2 notifications and 3 questions after a download that has not reached the
            // end give EmptySpacing, Notification ×2, TopSeparator, Question ×3 and LoadMore,
            // which is 8 rows.
            if (notificationRows.size() > 0) {
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.EmptySpacing;
                mRowsData.add(cellInfo);

                mRowsData.addAll(notificationRows);

                // The separator is added only when question rows follow the notifications.
                if (questionRows.size() > 0) {
                    QuestionListCellInfo separatorCellInfo = new QuestionListCellInfo();
                    separatorCellInfo.mType = QuestionListCellInfo.Type.TopSeparator;
                    mRowsData.add(separatorCellInfo);
                }
            }

            if (questionRows.size() > 0)
                mRowsData.addAll(questionRows);

            // Once downloaded, a LoadMore row is shown only while hasReachedEnd is false; before
            // the first download, LoadStart is shown instead.
            if (mHasDownloaded) {
                if (!hasReachedEnd()) {
                    QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                    cellInfo.mType = QuestionListCellInfo.Type.LoadMore;
                    mRowsData.add(cellInfo);
                }

            } else {
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.LoadStart;
                mRowsData.add(cellInfo);
            }
        }
    }

    /**
     * Leaves mIsLoadingMore untouched, because new-question downloads never set it.
     */
    private void finishDownloadNewStatus() {
        mHasDownloaded = true;
        mIsDownloading = false;
    }

    /**
     * Clears all three download flags so that a chained downloadMoreQuestions call inside the same
     * callback can pass its guards.
     */
    private void finishDownloadMoreStatus() {
        mHasDownloaded = true;
        mIsDownloading = false;
        mIsLoadingMore = false;
    }

    /**
     * Clears the in-memory paging state and the filtered saved pages, then rebuilds rows. End
     * flags and dates stored in miscShared are not cleared here.
     */
    void resetQuestions() {
        mHasReachedEndForFilteredSavedQuestions = false;
        mHasDownloaded = false;
        mIsDownloading = false;
        mIsLoadingMore = false;
        mFilteredSavedQuestions = new ArrayList<>();
        mFilteredSavedQuestionsFinishedWithSavedTable = false;
        fetchQuestions();
    }

    // endregion


    // region - Utils

    private boolean hasReachedEnd() {
        // Filtered saved questions track their end in memory; the other types read the end flag
        // stored under the same key that the download callbacks write.
        if (mListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
            return mHasReachedEndForFilteredSavedQuestions;
        } else {
            Integer cid = mCategory == null ? null : mCategory.cid;
            return mDb.miscShared.hasReachedEndFor(mListType, mQuestionType, cid, mSearchedText);
        }
    }

    /**
     * Drops invalid questions, then keeps those whose title contains every keyword or whose detail
     * contains every keyword. Matching is case-insensitive because both sides are lower-cased.
     */
    private ArrayList<Question> filterQuestions(ArrayList<Question> questions, String searchedText) {
        ArrayList<Question> validQuestions = new ArrayList<>();

        for (Question question : questions) {
            if (question.isValid())
                validQuestions.add(question);
        }

        // With no search text, only the validity filter applies.
        if (Util.isStringEmpty(searchedText))
            return validQuestions;

        ArrayList<Question> result = new ArrayList<>();
        // Keywords are split on single spaces only, so each word must appear as a substring
        // somewhere in the text.
        String[] keywords = searchedText.toLowerCase().split(" ");

        for (Question question : validQuestions) {
            String title = question.title.toLowerCase();
            String detail = question.detail.toLowerCase();
            boolean satisfyingTitle = true, satisfyingDetail = true;

            // Example: for "light candles", a title containing both words passes at once. A title
            // with only "light" and a detail with only "candles" fails, because the words are not
            // mixed across the two fields.
            for (String keyword : keywords) {
                if (!title.contains(keyword)) {
                    satisfyingTitle = false;
                    break;
                }
            }

            // The detail is checked only when the title did not match, so a title match alone is
            // enough.
            satisfyingDetail = satisfyingTitle;

            if (!satisfyingTitle) {
                satisfyingDetail = true;

                for (String keyword : keywords) {
                    if (!detail.contains(keyword)) {
                        satisfyingDetail = false;
                        break;
                    }
                }
            }

            if (satisfyingDetail)
                result.add(question);
        }

        return result;
    }

    // endregion

    // region - Sort and linearize for rabbi questions

    private void sortAndLinearizeRabbiLiveQuestions() {
        // Reads every live question with no type or category filter, and applies no search text.
        RealmResults<Question> result = mDb.getQuestions(QuestionListType.LIVE_QUESTIONS, QuestionType.UNKNOWN, null);
        User currentUser = mDb.getCurrentUser();

        ArrayList<Question> notificationsQuestions = new ArrayList<>();
        ArrayList<Question> lockedByMeQuestions = new ArrayList<>();
        ArrayList<Question> previouslyAnsweredQuestions = new ArrayList<>();
        ArrayList<Question> overdueQuestions = new ArrayList<>();
        ArrayList<Question> otherQuestions = new ArrayList<>();

        DateTime now = DateTime.now();
        // Anything last updated more than 12 hours before now counts as late. Example: at 20:00
        // the deadline is 08:00, so a question updated at 07:59 is late.
        DateTime deadline = now.minusHours(12);

        for (int i=0; i < result.size(); i++) {
            Question question = result.get(i);

            if (question != null && question.isValid()) {
                DateTime updatedAt = question.getUpdatedAt();

                User lockedBy = question.locked_by;
                boolean lockedByMe = false, previouslyAnswered, overdue = false;

                // A missing previously_answered value is treated as false.
                if (question.previously_answered == null)
                    previouslyAnswered = false;
                else
                    previouslyAnswered = question.previously_answered;

                // Only unlocked questions that were not previously answered can be overdue. A
                // question locked by another user is never overdue here and ends up among the
                // others.
                if (lockedBy == null) {
                    if (!previouslyAnswered) {
                        overdue = updatedAt.isBefore(deadline);
                    }
                } else {
                    // A question counts as locked by me when its lock holder's uid equals the
                    // current user's uid.
                    lockedByMe = lockedBy.uid.equals(currentUser.uid);
                }

                // Groups are checked in priority order, so a notification that is also locked by
                // me is placed only with the notifications.
                if (question.isItNotification()) {
                    notificationsQuestions.add(question);

                } else if (lockedByMe) {
                    // Inserting at index 0 reverses the query order within this group; the overdue
                    // group below does the same, while the other groups keep query order.
                    lockedByMeQuestions.add(0, question);

                } else if (previouslyAnswered) {
                    previouslyAnsweredQuestions.add(question);

                } else if (overdue) {
                    overdueQuestions.add(0, question);

                } else {
                    otherQuestions.add(question);
                }
            }
        }


        // Groups are concatenated in priority order, which is the order the rows are laid out in
        // below.
        ArrayList<Question> sortedQuestions = new ArrayList<>();

        if (notificationsQuestions.size() > 0)
            sortedQuestions.addAll(notificationsQuestions);

        if (lockedByMeQuestions.size() > 0)
            sortedQuestions.addAll(lockedByMeQuestions);

        if (previouslyAnsweredQuestions.size() > 0)
            sortedQuestions.addAll(previouslyAnsweredQuestions);

        if (overdueQuestions.size() > 0)
            sortedQuestions.addAll(overdueQuestions);

        if (otherQuestions.size() > 0)
            sortedQuestions.addAll(otherQuestions);

        mQuestions = sortedQuestions;

        mRowsData = new ArrayList<>();
        if (mQuestions == null || mQuestions.size() == 0) {

            // Unlike linearizeData, no holiday text is checked here, and the placeholder before
            // the first download is a LoadMore row rather than LoadStart.
            if (mHasDownloaded) {
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.Text;
                cellInfo.mText0 = mContextWrapper.getString(R.string.noQuestions);

                if (mListType == QuestionListType.MY_QUESTIONS) {
                    cellInfo.mText1 = mContextWrapper.getString(R.string.tapToAskQuestion);
                } else {
                    cellInfo.mText1 = mContextWrapper.getString(R.string.pullDownToRefresh);
                }

                mRowsData.add(cellInfo);

            } else {
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.LoadMore;
                mRowsData.add(cellInfo);
            }

        } else {

            if (notificationsQuestions.size() > 0) {
                QuestionListCellInfo emptySpace = new QuestionListCellInfo();
                emptySpace.mType = QuestionListCellInfo.Type.EmptySpacing;
                mRowsData.add(emptySpace);

                for (int i=0; i < notificationsQuestions.size(); i++) {
                    Question question = notificationsQuestions.get(i);
                    QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                    cellInfo.mType = QuestionListCellInfo.Type.Notification;
                    cellInfo.mQuestion = question;
                    mRowsData.add(cellInfo);
                }

                // A separator follows the notifications only when non-notification questions come
                // after them.
                if (mQuestions.size() > notificationsQuestions.size()) {
                    QuestionListCellInfo topSeparatorSpace = new QuestionListCellInfo();
                    topSeparatorSpace.mType = QuestionListCellInfo.Type.TopSeparator;
                    mRowsData.add(topSeparatorSpace);
                }
            }


            // Questions locked by me get a gold background, an alarm when they are older than the
            // 12-hour deadline, and the mLockedByMe mark.
            for (int i=0; i < lockedByMeQuestions.size(); i++) {
                Question question = lockedByMeQuestions.get(i);
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.Question;
                cellInfo.mQuestion = question;
                cellInfo.mBackgroundType = QuestionListCellInfo.BackgroundType.Gold;
                cellInfo.mShowAlarm = question.getUpdatedAt().isBefore(deadline);
                cellInfo.mLockedByMe = true;
                mRowsData.add(cellInfo);
            }

            // Previously answered questions are gold as well, with the same 12-hour alarm rule but
            // no lock mark.
            for (int i=0; i < previouslyAnsweredQuestions.size(); i++) {
                Question question = previouslyAnsweredQuestions.get(i);
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.Question;
                cellInfo.mQuestion = question;
                cellInfo.mBackgroundType = QuestionListCellInfo.BackgroundType.Gold;
                cellInfo.mShowAlarm = question.getUpdatedAt().isBefore(deadline);
                mRowsData.add(cellInfo);
            }

            // Overdue questions are red and always show the alarm, since they are overdue by
            // definition.
            for (int i=0; i < overdueQuestions.size(); i++) {
                Question question = overdueQuestions.get(i);
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.Question;
                cellInfo.mQuestion = question;
                cellInfo.mBackgroundType = QuestionListCellInfo.BackgroundType.Red;
                cellInfo.mShowAlarm = true;
                mRowsData.add(cellInfo);
            }

            // The remaining questions keep the default background and no alarm.
            for (int i=0; i < otherQuestions.size(); i++) {
                Question question = otherQuestions.get(i);
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.Question;
                cellInfo.mQuestion = question;
                mRowsData.add(cellInfo);
            }


            // After a download no paging row is added, which matches downloadMoreQuestions never
            // paging the live list.
            if (!mHasDownloaded) {
                QuestionListCellInfo cellInfo = new QuestionListCellInfo();
                cellInfo.mType = QuestionListCellInfo.Type.LoadMore;
                mRowsData.add(cellInfo);
            }
        }

    }

    // endregion

    // region - Downloading new questions

    void downloadNewQuestions() {
        // Only one request at a time; the flag is cleared by a finish helper, by a background
        // callback, or by a reset.
        if (mIsDownloading) {
            return;
        }
        mIsDownloading = true;

        if (mListType == QuestionListType.MY_QUESTIONS) {
            downloadNewMyQuestions();

        } else if (mListType == QuestionListType.LIVE_QUESTIONS || mListType == QuestionListType.ARCHIVED_QUESTIONS) {
            // Live and archived share one request that refreshes both lists together.
            downloadNewLiveAndArchivedQuestions();

        } else if (mListType == QuestionListType.MY_SAVED_QUESTIONS) {
            downloadNewMySavedQuestions();

        } else if (mListType == QuestionListType.MY_AND_SAVED_QUESTIONS) {
            downloadNewMyAndSavedQuestions();

        } else if (mListType == QuestionListType.FILTERED_NON_SAVED_QUESTIONS) {
            downloadNewFilteredNonSavedQuestions();

        } else if (mListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
            downloadStartFilteredSavedQuestions();
        }
    }

    /**
     * Removes locally stored questions whose ids the server lists as comma-separated unexposed
     * ids, then stores the server's lastRequestDate for the next request. It runs inside the
     * caller's open transaction.
     */
    private void processUnexposedQuestions(JSONObject jUnexposedQuestions) {
        String ids = JSONUtil.getString(jUnexposedQuestions, "ids");

        // An empty ids string removes nothing, but the request date is still stored.
        if (ids.length() > 0) {
            String[] strIds = ids.split(",");
            mDb.removeQuestionsWithIds(strIds, false);
        }

        String lastRequestDate = JSONUtil.getString(jUnexposedQuestions, "lastRequestDate");
        DateTime lastRequestDate_DT = mDb.getDateTimeInServerFormat(lastRequestDate);
        mDb.miscShared.setUnexposedQuestionIdsLastRequestDate(lastRequestDate_DT);
    }

    /**
     * Output of processResult: the parsed questions, how many were new to the store, and the
     * update-date range of the batch.
     */
    private class ResultProcess {
        ArrayList<Question> resultQuestions;
        int totalNewQuestions;
        DateTime maxUpdateDate, minUpdateDate;
    }
    /**
     * Parses each JSON question into mDb inside its own begin/commit pair and collects the batch's
     * update-date range. The filtered saved callers rely on this pair, since they open no
     * transaction of their own.
     */
    private ResultProcess processResult(JSONArray jQuestions) {
        ArrayList<Question> resultQuestions = new ArrayList<>();
        mDb.beginTransaction();

        DateTime maxUpdateDate_DT = null, minUpdateDate_DT = null;
        int totalNewQuestions = 0;

        for (int i=0; i < jQuestions.length(); i++) {

            JSONObject jQuestion = JSONUtil.getObject(jQuestions, i);

            // A null entry ends the loop, so any entries after it in the array are not stored.
            if (jQuestion == null)
                break;

            QuestionResultCreate questionResult = Question.createFromJSON(mDb, jQuestion, null, true, false);

            // Entries that do not yield a question are skipped without stopping the loop.
            if (questionResult == null || questionResult.question == null)
                continue;

            Question question = questionResult.question;

            // The count of questions new to the store lets paging callbacks detect a page made
            // only of already known questions.
            if (questionResult.isNew)
                totalNewQuestions += 1;

            // Example: updates at 10:00, 09:00 and 11:00 give min 09:00 and max 11:00. An empty
            // array leaves both null.
            if (minUpdateDate_DT == null)
                minUpdateDate_DT = question.getUpdatedAt();

            else if (minUpdateDate_DT.isAfter(question.getUpdatedAt()))
                minUpdateDate_DT = question.getUpdatedAt();

            if (maxUpdateDate_DT == null)
                maxUpdateDate_DT = question.getUpdatedAt();

            else if (maxUpdateDate_DT.isBefore(question.getUpdatedAt()))
                maxUpdateDate_DT = question.getUpdatedAt();

            resultQuestions.add(question);
        }

        mDb.commitTransaction();

        ResultProcess resultProcess = new ResultProcess();
        resultProcess.totalNewQuestions = totalNewQuestions;
        resultProcess.minUpdateDate = minUpdateDate_DT;
        resultProcess.maxUpdateDate = maxUpdateDate_DT;
        resultProcess.resultQuestions = resultQuestions;

        return resultProcess;
    }

    /**
     * Requests the user's questions updated after the stored max date; with no stored date, it
     * requests the first page instead.
     */
    private void downloadNewMyQuestions() {
        // region - Searched text and date
        DateTime lastUpdateDate_DT = mDb.miscShared.maxUpdateDateFor(QuestionListType.MY_QUESTIONS, mQuestionType, null, mSearchedText);
        // -1 is sent only when a stored max date exists; a first load sends null.
        Integer sort = lastUpdateDate_DT != null ? -1 : null;
        // The text is captured so the callback stores its dates under the text this request used,
        // even if mSearchedText changes before the reply.
        String searchedText = mSearchedText;
        String[] keywords = Util.getCleanKeywords(searchedText);
        // endregion

        mWebAPI.downloadMyQuestions(mContextWrapper, null, lastUpdateDate_DT, keywords, sort, (success, message, code) -> {
            // When the app is not active, the reply is dropped without touching mDb or the
            // listener.
            if (stopAfterDownload())
                return;

            finishDownloadNewStatus();
            if (success) {
                JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                mDb.beginTransaction();
                ResultProcess resultProcess = processResult(jQuestions);

                // For an empty reply, maxUpdateDate is null and is passed to the setter as-is.
                mDb.miscShared.setMaxUpdateDateFor(QuestionListType.MY_QUESTIONS, mQuestionType,null, searchedText, resultProcess.maxUpdateDate);

                // Only a first load, one with no stored max date, sets the end flag and the lower
                // bound that later paging starts from. An incremental refresh leaves the older
                // bound as it was.
                if (lastUpdateDate_DT == null) {
                    boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                    if (!hasMore)
                        mDb.miscShared.setHasReachedEndFor(QuestionListType.MY_QUESTIONS, mQuestionType, null, searchedText, true);

                    mDb.miscShared.setMinUpdateDateFor(QuestionListType.MY_QUESTIONS, mQuestionType, null, searchedText, resultProcess.minUpdateDate);
                }

                mDb.commitTransaction();
                mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }

    /**
     * One request sends four cursors: the live and archived max dates, the saved-id update date
     * and the unexposed request date. The reply carries both lists, their totals, updated saved
     * ids and unexposed ids.
     */
    private void downloadNewLiveAndArchivedQuestions() {
        DateTime lastLiveUpdate_DT = mDb.miscShared.maxUpdateDateFor(QuestionListType.LIVE_QUESTIONS, QuestionType.UNKNOWN, null, null);
        DateTime lastArchivedUpdate_DT = mDb.miscShared.maxUpdateDateFor(QuestionListType.ARCHIVED_QUESTIONS, QuestionType.UNKNOWN, null, null);
        DateTime savedQuestionUpdateDate = mDb.miscShared.maxUpdateDateSavedQuestionId();
        DateTime unexposedLastRequestDate = mDb.miscShared.unexposedQuestionIdsLastRequestDate();

        mWebAPI.downloadNewQuestions(mContextWrapper, lastLiveUpdate_DT, lastArchivedUpdate_DT, savedQuestionUpdateDate, unexposedLastRequestDate, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            finishDownloadNewStatus();
            if (success) {
                JSONObject jLive = JSONUtil.getObject(message, "live");
                JSONObject jArchived = JSONUtil.getObject(message, "archived");

                JSONArray jLiveQuestions = JSONUtil.getArray(jLive, "questions");
                JSONArray jArchivedQuestions = JSONUtil.getArray(jArchived, "questions");

                // Totals are stored and the listener is told before any questions are parsed,
                // inside the same outer transaction.
                int totalArchived = JSONUtil.getInt(message, "total_archived_questions");
                int totalLive = JSONUtil.getInt(message, "total_live_questions");

                mDb.beginTransaction();
                mDb.miscShared.setTotalLiveQuestions(totalLive);
                mDb.miscShared.setTotalArchivedQuestions(totalArchived);

                mListener.questionListProcessor_didUpdatedTotalLiveAndArchivedQuestions(this);

                ResultProcess liveResultProcess = processResult(jLiveQuestions);
                mDb.miscShared.setMaxUpdateDateFor(QuestionListType.LIVE_QUESTIONS, QuestionType.UNKNOWN, null, null, liveResultProcess.maxUpdateDate);

                // Live and archived each set their end flag and min date only when their own
                // stored max date was missing before this request.
                if (lastLiveUpdate_DT == null) {
                    boolean hasMore = JSONUtil.getBoolean(jLive, "hasMore", true);

                    if (!hasMore)
                        mDb.miscShared.setHasReachedEndFor(QuestionListType.LIVE_QUESTIONS, QuestionType.UNKNOWN, null, null, true);

                    mDb.miscShared.setMinUpdateDateFor(QuestionListType.LIVE_QUESTIONS, QuestionType.UNKNOWN, null, null, liveResultProcess.minUpdateDate);
                }

                // Archived results are stored under the unfiltered archived key (UNKNOWN type, no
                // category, no text), separate from archived search keys.
                ResultProcess archivedResultProcess = processResult(jArchivedQuestions);

                mDb.miscShared.setMaxUpdateDateFor(QuestionListType.ARCHIVED_QUESTIONS, QuestionType.UNKNOWN, null, null, archivedResultProcess.maxUpdateDate);
                if (lastArchivedUpdate_DT == null) {
                    boolean hasMore = JSONUtil.getBoolean(jArchived, "hasMore", true);

                    if (!hasMore)
                        mDb.miscShared.setHasReachedEndFor(QuestionListType.ARCHIVED_QUESTIONS, QuestionType.UNKNOWN, null, null, true);

                    mDb.miscShared.setMinUpdateDateFor(QuestionListType.ARCHIVED_QUESTIONS, QuestionType.UNKNOWN, null, null, archivedResultProcess.minUpdateDate);
                }

                // Saved-question ids and unexposed ids are applied within the same outer
                // transaction as the questions, before it is committed.
                JSONArray jUpdatedSavedQuestionIds = JSONUtil.getArray(message, "updatedSavedQuestionIds");
                SavedQuestionId.updateOrCreate(mDb, jUpdatedSavedQuestionIds);

                JSONObject jUnexposedQuestions = JSONUtil.getObject(message, "unexposedQuestions");
                processUnexposedQuestions(jUnexposedQuestions);

                mDb.commitTransaction();
                mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }

    /**
     * Fetches new questions for the current type, category and text. Those values are captured so
     * a reply can be matched against the filters in effect when it arrives.
     */
    private void downloadNewFilteredNonSavedQuestions() {
        Integer cid = mCategory == null ? null : mCategory.cid;
        DateTime lastUpdateDate_DT = mDb.miscShared.maxUpdateDateFor(QuestionListType.FILTERED_NON_SAVED_QUESTIONS, mQuestionType, cid, mSearchedText);
        Integer sort = lastUpdateDate_DT != null ? -1 : null;
        String[] keywords = Util.getCleanKeywords(mSearchedText);
        String searchedText = mSearchedText;
        QuestionType questionType = mQuestionType;

        mWebAPI.downloadFilteredNonSavedQuestion(mContextWrapper, mQuestionType, cid, null, lastUpdateDate_DT, keywords, sort, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            Integer currentCid = mCategory == null ? null : mCategory.cid;
            // Example: a request sent for "wine" in category 3 returns after the user switched to
            // category 5, so stayValid is false. The questions are still stored under the category
            // 3 key, but the flags and listener are left alone because they describe the new
            // filters.
            boolean stayValid =
                ((searchedText == null && mSearchedText == null) ||
                (searchedText != null && searchedText.equalsIgnoreCase(mSearchedText))) &&
                (questionType.value == mQuestionType.value) &&
                ((cid == null && currentCid == null) ||
                (cid != null && cid.equals(currentCid)));

            if (stayValid)
                finishDownloadNewStatus();

            if (success) {
                JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                mDb.beginTransaction();
                ResultProcess resultProcess = processResult(jQuestions);
                // Dates and end flags are always stored under the captured filters, even when the
                // reply is stale.
                mDb.miscShared.setMaxUpdateDateFor(QuestionListType.FILTERED_NON_SAVED_QUESTIONS, questionType, cid, searchedText, resultProcess.maxUpdateDate);

                if (lastUpdateDate_DT == null) {
                    boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                    if (!hasMore)
                        mDb.miscShared.setHasReachedEndFor(QuestionListType.FILTERED_NON_SAVED_QUESTIONS, questionType, cid, searchedText, true);

                    mDb.miscShared.setMinUpdateDateFor(QuestionListType.FILTERED_NON_SAVED_QUESTIONS, questionType, cid, searchedText, resultProcess.minUpdateDate);
                }

                mDb.commitTransaction();

                if (stayValid)
                    mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else if (stayValid) {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }

    /**
     * Same flow as downloadNewMyQuestions, but keyed under MY_SAVED_QUESTIONS with
     * QuestionType.UNKNOWN and no category.
     */
    private void downloadNewMySavedQuestions() {
        // region - Searched text and date
        String searchedText = mSearchedText;
        DateTime lastUpdateDate_DT = mDb.miscShared.maxUpdateDateFor(QuestionListType.MY_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText);
        Integer sort = lastUpdateDate_DT != null ? -1 : null;
        String[] keywords = Util.getCleanKeywords(searchedText);
        // endregion

        mWebAPI.downloadMySavedQuestions(mContextWrapper, null, lastUpdateDate_DT, keywords, sort, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            finishDownloadNewStatus();
            if (success) {
                JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                mDb.beginTransaction();
                ResultProcess resultProcess = processResult(jQuestions);

                mDb.miscShared.setMaxUpdateDateFor(QuestionListType.MY_SAVED_QUESTIONS, QuestionType.UNKNOWN,null, searchedText, resultProcess.maxUpdateDate);

                if (lastUpdateDate_DT == null) {
                    boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                    if (!hasMore)
                        mDb.miscShared.setHasReachedEndFor(QuestionListType.MY_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, true);

                    mDb.miscShared.setMinUpdateDateFor(QuestionListType.MY_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, resultProcess.minUpdateDate);
                }

                mDb.commitTransaction();
                mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }

    /**
     * Same flow again for the combined own-and-saved list, keyed under MY_AND_SAVED_QUESTIONS with
     * QuestionType.UNKNOWN.
     */
    private void downloadNewMyAndSavedQuestions() {
        // region - Searched text and date
        String searchedText = mSearchedText;
        DateTime lastUpdateDate_DT = mDb.miscShared.maxUpdateDateFor(QuestionListType.MY_AND_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText);
        Integer sort = lastUpdateDate_DT != null ? -1 : null;
        String[] keywords = Util.getCleanKeywords(searchedText);
        // endregion

        mWebAPI.downloadMyAndSavedQuestions(mContextWrapper, null, lastUpdateDate_DT, keywords, sort, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            finishDownloadNewStatus();
            if (success) {
                JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                mDb.beginTransaction();
                ResultProcess resultProcess = processResult(jQuestions);

                mDb.miscShared.setMaxUpdateDateFor(QuestionListType.MY_AND_SAVED_QUESTIONS, QuestionType.UNKNOWN,null, searchedText, resultProcess.maxUpdateDate);

                if (lastUpdateDate_DT == null) {
                    boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                    if (!hasMore)
                        mDb.miscShared.setHasReachedEndFor(QuestionListType.MY_AND_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, true);

                    mDb.miscShared.setMinUpdateDateFor(QuestionListType.MY_AND_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, resultProcess.minUpdateDate);
                }

                mDb.commitTransaction();
                mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }

    /**
     * Requests the first page of 20 filtered saved questions with no paging cursor. The result
     * replaces the in-memory list and is not tracked through miscShared dates.
     */
    private void downloadStartFilteredSavedQuestions() {
        Integer itemsPerPage = 20;
        String searchedText = mSearchedText;
        String[] keywords = Util.getCleanKeywords(searchedText);
        SavedPeriodType periodType = mSavedPeriodType;
        Integer periodNum = mSavedPeriodNum;
        QuestionType questionType = mQuestionType;
        Integer cid = mCategory == null ? null : mCategory.cid;

        mWebAPI.downloadFilteredSavedQuestions(mContextWrapper, periodType, periodNum, questionType, cid, false, null, null, keywords, itemsPerPage, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            Integer currentCid = mCategory == null ? null : mCategory.cid;
            // All five captured filters must match the current ones for the reply to update the
            // list, the flags or the listener.
            boolean stayValid =
                    (periodType.value == mSavedPeriodType.value) &&
                    Util.isEqual(periodNum, mSavedPeriodNum) &&
                    (questionType.value == mQuestionType.value) &&
                    Util.isEqual(cid, currentCid) &&
                    Util.isEqual(searchedText, mSearchedText);

            if (stayValid)
                finishDownloadNewStatus();

            if (success) {
                JSONObject jResult = JSONUtil.getObject(message, "filteredQuestions");

                JSONArray jQuestions = JSONUtil.getArray(jResult, "questions");

                // The questions are stored in mDb even for a stale reply; only the in-memory list
                // and the listener are guarded.
                ResultProcess resultProcess = processResult(jQuestions);
                if (!stayValid)
                    return;

                // A start download replaces the whole in-memory list rather than appending to it.
                mFilteredSavedQuestions = resultProcess.resultQuestions;
                boolean hasMore = JSONUtil.getBoolean(jResult, "hasMore", true);

                if (!hasMore)
                    mHasReachedEndForFilteredSavedQuestions = true;

                // This value is sent back as part of the cursor for the next page request.
                mFilteredSavedQuestionsFinishedWithSavedTable = JSONUtil.getBoolean(jResult, "finishedWithSavedTable");
                mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else if (stayValid) {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }

        });
    }

    // endregion

    // region - Download more questions

    void downloadMoreQuestions() {
        // The unfiltered ALL list and the live list never page, so this call does nothing for
        // them.
        if (mListType == QuestionListType.ALL || mListType == QuestionListType.LIVE_QUESTIONS)
            return;

        if (mIsLoadingMore)
            return;

        if (mIsDownloading)
            return;

        // Both flags are set so neither a new download nor another load-more can start until this
        // one finishes.
        mIsLoadingMore = true;
        mIsDownloading = true;

        if (mListType == QuestionListType.MY_QUESTIONS) {
            downloadMoreMyQuestions();

        } else if (mListType == QuestionListType.ARCHIVED_QUESTIONS) {
            downloadMoreArchivedQuestions();

        } else if (mListType == QuestionListType.MY_SAVED_QUESTIONS) {
            downloadMoreMySavedQuestions();

        } else if (mListType == QuestionListType.MY_AND_SAVED_QUESTIONS) {
            downloadMoreMyAndSavedQuestions();

        } else if (mListType == QuestionListType.FILTERED_NON_SAVED_QUESTIONS) {
            downloadMoreFilteredNonSavedQuestions();

        } else if (mListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
            downloadNextFilteredSavedQuestions();
        }
    }

    /**
     * Requests the next 20 filtered saved questions after the last one held. The last question's
     * updatedAt and total_saved, plus finishedWithSavedTable, form the cursor. Example: a last
     * item updated at 09:00 with total_saved 4 sends those two values; an empty list sends nulls.
     */
    private void downloadNextFilteredSavedQuestions() {
        Integer itemsPerPage = 20;
        Question lastQuestion = mFilteredSavedQuestions == null || mFilteredSavedQuestions.size() == 0 ? null :
                mFilteredSavedQuestions.get(mFilteredSavedQuestions.size() - 1);
        DateTime lastUpdateDate_DT = lastQuestion == null ? null : lastQuestion.getUpdatedAt();
        Integer lastTotalSaved = lastQuestion == null ? null : lastQuestion.total_saved;

        String searchedText = mSearchedText;
        String[] keywords = Util.getCleanKeywords(searchedText);
        SavedPeriodType periodType = mSavedPeriodType;
        Integer periodNum = mSavedPeriodNum;
        QuestionType questionType = mQuestionType;
        Integer cid = mCategory == null ? null : mCategory.cid;

        mWebAPI.downloadFilteredSavedQuestions(mContextWrapper, periodType, periodNum, questionType, cid, mFilteredSavedQuestionsFinishedWithSavedTable, lastUpdateDate_DT, lastTotalSaved, keywords, itemsPerPage, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            Integer currentCid = mCategory == null ? null : mCategory.cid;
            boolean stayValid =
                    (periodType.value == mSavedPeriodType.value) &&
                    Util.isEqual(periodNum, mSavedPeriodNum) &&
                    (questionType.value == mQuestionType.value) &&
                    Util.isEqual(cid, currentCid) &&
                    Util.isEqual(searchedText, mSearchedText);

            if (stayValid)
                finishDownloadMoreStatus();

            if (success) {
                JSONObject jResult = JSONUtil.getObject(message, "filteredQuestions");

                JSONArray jQuestions = JSONUtil.getArray(jResult, "questions");
                ResultProcess resultProcess = processResult(jQuestions);
                if (!stayValid)
                    return;

                ArrayList<Question> nextQuestions = resultProcess.resultQuestions;

                // An empty page leaves the list unchanged; a non-empty page starts the list or is
                // appended after the existing questions.
                if (nextQuestions != null && nextQuestions.size() > 0) {

                    if (mFilteredSavedQuestions == null || mFilteredSavedQuestions.size() == 0)
                        mFilteredSavedQuestions = nextQuestions;
                    else
                        mFilteredSavedQuestions.addAll(nextQuestions);
                }

                boolean hasMore = JSONUtil.getBoolean(jResult, "hasMore", true);

                if (!hasMore)
                    mHasReachedEndForFilteredSavedQuestions = true;

                mFilteredSavedQuestionsFinishedWithSavedTable = JSONUtil.getBoolean(jResult, "finishedWithSavedTable");
                mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else if (stayValid) {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }

        });
    }

    /**
     * Requests up to 20 questions older than the stored min date for the current filters and moves
     * that bound down to the oldest question in the reply.
     */
    private void downloadMoreFilteredNonSavedQuestions() {
        Integer cid = mCategory == null ? null : mCategory.cid;
        DateTime oldestUpdateDate_DT = mDb.miscShared.minUpdateDateFor(QuestionListType.FILTERED_NON_SAVED_QUESTIONS, mQuestionType, cid, mSearchedText);
        Integer itemsPerPage = 20;
        String[] keywords = Util.getCleanKeywords(mSearchedText);
        String searchedText = mSearchedText;
        QuestionType questionType = mQuestionType;

        // The oldest date goes in the slot the new-question request leaves null, and the page size
        // takes the slot the new-question request uses for sort.
        mWebAPI.downloadFilteredNonSavedQuestion(mContextWrapper, mQuestionType, cid, oldestUpdateDate_DT, null, keywords, itemsPerPage, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            boolean stayValid =
                (searchedText == null && mSearchedText == null) ||
                (searchedText != null && searchedText.equalsIgnoreCase(mSearchedText));

            if (stayValid)
                stayValid = (questionType.value == mQuestionType.value);

            if (stayValid) {
                Integer currentCid = mCategory == null ? null : mCategory.cid;
                stayValid = (cid == null && currentCid == null) ||
                        (cid != null && cid.equals(currentCid));
            }

            if (stayValid)
                finishDownloadMoreStatus();

            if (success) {
                JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                mDb.beginTransaction();
                ResultProcess resultProcess = processResult(jQuestions);

                // An empty page passes a null min date to the setter.
                mDb.miscShared.setMinUpdateDateFor(QuestionListType.FILTERED_NON_SAVED_QUESTIONS, questionType, cid, searchedText, resultProcess.minUpdateDate);

                boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                // If the server reports more but none of the page was new to the store, the rows
                // would not change. In that case the next page is requested right away.
                // finishDownloadMoreStatus has already cleared the flags, so the guards in
                // downloadMoreQuestions let it through. Stale replies do not chain.
                if (!hasMore) {
                    mDb.miscShared.setHasReachedEndFor(QuestionListType.FILTERED_NON_SAVED_QUESTIONS, questionType, cid, searchedText, true);

                } else if (resultProcess.totalNewQuestions == 0 && stayValid) {
                    mDb.commitTransaction();
                    downloadMoreQuestions();
                    return;
                }

                mDb.commitTransaction();
                if (stayValid)
                    mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else if (stayValid) {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }

    /**
     * Pages older archived questions through the same WebAPI call as filtered non-saved paging,
     * but keys its min date and end flag under ARCHIVED_QUESTIONS with the captured type, category
     * and text.
     */
    private void downloadMoreArchivedQuestions() {
        Integer cid = mCategory == null ? null : mCategory.cid;
        DateTime oldestUpdateDate_DT = mDb.miscShared.minUpdateDateFor(QuestionListType.ARCHIVED_QUESTIONS, mQuestionType, cid, mSearchedText);
        Integer itemsPerPage = 20;
        String[] keywords = Util.getCleanKeywords(mSearchedText);
        String searchedText = mSearchedText;
        QuestionType questionType = mQuestionType;

        mWebAPI.downloadFilteredNonSavedQuestion(mContextWrapper, mQuestionType, cid, oldestUpdateDate_DT, null, keywords, itemsPerPage, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            boolean stayValid = (searchedText == null && mSearchedText == null) ||
                    (searchedText != null && searchedText.equalsIgnoreCase(mSearchedText));

            if (stayValid)
                stayValid = (questionType.value == mQuestionType.value);

            if (stayValid) {
                Integer currentCid = mCategory == null ? null : mCategory.cid;
                stayValid = (cid == null && currentCid == null) ||
                        (cid != null && cid.equals(currentCid));
            }

            if (stayValid)
                finishDownloadMoreStatus();

            if (success) {
                JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                mDb.beginTransaction();
                ResultProcess resultProcess = processResult(jQuestions);

                mDb.miscShared.setMinUpdateDateFor(QuestionListType.ARCHIVED_QUESTIONS, questionType, cid, searchedText, resultProcess.minUpdateDate);

                boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                if (!hasMore) {
                    mDb.miscShared.setHasReachedEndFor(QuestionListType.ARCHIVED_QUESTIONS, questionType, cid, searchedText, true);

                } else if (resultProcess.totalNewQuestions == 0 && stayValid) {
                    // The transaction is committed before chaining, so the next request reads the
                    // just-stored min date as its cursor.
                    mDb.commitTransaction();
                    downloadMoreQuestions();
                    return;
                }

                mDb.commitTransaction();
                if (stayValid)
                    mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else if (stayValid) {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }

    /**
     * Pages the user's own questions older than the stored min date, keyed with
     * QuestionType.UNKNOWN. There is no stale-reply check, so every reply updates flags and
     * notifies the listener.
     */
    private void downloadMoreMyQuestions() {
        DateTime oldestUpdateDate_DT = mDb.miscShared.minUpdateDateFor(QuestionListType.MY_QUESTIONS, QuestionType.UNKNOWN, null, mSearchedText);
        Integer itemsPerPage = 20;
        String searchedText = mSearchedText;
        String[] keywords = Util.getCleanKeywords(searchedText);

        mWebAPI.downloadMyQuestions(mContextWrapper, oldestUpdateDate_DT, null, keywords, itemsPerPage, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            // Flags are cleared before the success check, so a failed page still allows another
            // attempt.
            finishDownloadMoreStatus();

            if (success) {
                JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                mDb.beginTransaction();
                ResultProcess resultProcess = processResult(jQuestions);

                mDb.miscShared.setMinUpdateDateFor(QuestionListType.MY_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, resultProcess.minUpdateDate);

                boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                if (!hasMore) {
                    mDb.miscShared.setHasReachedEndFor(QuestionListType.MY_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, true);

                } else if (resultProcess.totalNewQuestions == 0) {
                    mDb.commitTransaction();
                    downloadMoreQuestions();
                    return;
                }

                mDb.commitTransaction();
                mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }

    /**
     * Same paging flow as downloadMoreMyQuestions, for the combined list under
     * MY_AND_SAVED_QUESTIONS.
     */
    private void downloadMoreMyAndSavedQuestions() {
        String searchedText = mSearchedText;
        DateTime oldestUpdateDate_DT = mDb.miscShared.minUpdateDateFor(QuestionListType.MY_AND_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText);
        Integer itemsPerPage = 20;
        String[] keywords = Util.getCleanKeywords(searchedText);

        mWebAPI.downloadMyAndSavedQuestions(mContextWrapper, oldestUpdateDate_DT, null, keywords, itemsPerPage, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            finishDownloadMoreStatus();

            if (success) {
                JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                mDb.beginTransaction();
                ResultProcess resultProcess = processResult(jQuestions);

                mDb.miscShared.setMinUpdateDateFor(QuestionListType.MY_AND_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, resultProcess.minUpdateDate);

                boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                if (!hasMore) {
                    mDb.miscShared.setHasReachedEndFor(QuestionListType.MY_AND_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, true);

                } else if (resultProcess.totalNewQuestions == 0) {
                    mDb.commitTransaction();
                    downloadMoreQuestions();
                    return;
                }

                mDb.commitTransaction();
                mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }

    /**
     * Same paging flow again, for the saved list under MY_SAVED_QUESTIONS.
     */
    private void downloadMoreMySavedQuestions() {
        String searchedText = mSearchedText;
        DateTime oldestUpdateDate_DT = mDb.miscShared.minUpdateDateFor(QuestionListType.MY_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText);
        Integer itemsPerPage = 20;
        String[] keywords = Util.getCleanKeywords(searchedText);

        mWebAPI.downloadMySavedQuestions(mContextWrapper, oldestUpdateDate_DT, null, keywords, itemsPerPage, (success, message, code) -> {
            if (stopAfterDownload())
                return;

            finishDownloadMoreStatus();

            if (success) {
                JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                mDb.beginTransaction();
                ResultProcess resultProcess = processResult(jQuestions);

                mDb.miscShared.setMinUpdateDateFor(QuestionListType.MY_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, resultProcess.minUpdateDate);

                boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                if (!hasMore) {
                    mDb.miscShared.setHasReachedEndFor(QuestionListType.MY_SAVED_QUESTIONS, QuestionType.UNKNOWN, null, searchedText, true);

                } else if (resultProcess.totalNewQuestions == 0) {
                    mDb.commitTransaction();
                    downloadMoreQuestions();
                    return;
                }

                mDb.commitTransaction();
                mListener.questionListProcessor_didFinishedDownload(this, true, null);

            } else {
                mListener.questionListProcessor_didFinishedDownload(this, false, null);
            }
        });
    }


    // endregion

    // region - Search information

    void startSearchQuestions(int delayInSeconds) {
        // Debounces search. Each call with a positive delay cancels any pending run and schedules
        // a new one, so only the last call in a burst runs. Example: delay 1 gives 1 × 1000 = 1000
        // ms after the last call.
        if (delayInSeconds > 0) {
            if (mSearchDelayHandler == null) {
                mSearchDelayHandler = new Handler(Looper.getMainLooper());

            } else {
                // Passing null removes every pending callback and message on this handler,
                // including the earlier search run.
                mSearchDelayHandler.removeCallbacksAndMessages(null);
            }
            mSearchDelayHandler.postDelayed(() -> {
                startSearchRun();
                // Cleared after running so the next delayed search creates a fresh handler.
                mSearchDelayHandler = null;
            }, delayInSeconds * DateTimeConstants.MILLIS_PER_SECOND);

        } else {
            // A zero or negative delay cancels any pending run and searches right away.
            if (mSearchDelayHandler != null) {
                mSearchDelayHandler.removeCallbacksAndMessages(null);
                mSearchDelayHandler = null;
            }
            startSearchRun();
        }
    }

    /**
     * Resets the download state, rebuilds rows for the new text, tells the listener, then starts
     * the new-question request that matches the list type.
     */
    private void startSearchRun() {
        mHasDownloaded = false;
        mIsLoadingMore = false;
        mHasReachedEndForFilteredSavedQuestions = false;
        mIsDownloading = false;
        fetchQuestions();
        linearizeData();
        mListener.questionListProcessor_didChangedRowsFromSearching();

        if (mIsDownloading)
            return;

        mIsDownloading = true;

        // The archived list uses a keyword search request here instead of the combined
        // live/archived refresh; LIVE_QUESTIONS and ALL start no request from this method.
        if (mListType == QuestionListType.ARCHIVED_QUESTIONS) {
            downloadNewArchivedSearchQuestions();

        } else if (mListType == QuestionListType.FILTERED_NON_SAVED_QUESTIONS) {
            downloadNewFilteredNonSavedQuestions();

        } else if (mListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
            downloadStartFilteredSavedQuestions();

        } else if (mListType == QuestionListType.MY_QUESTIONS) {
            downloadNewMyQuestions();

        } else if (mListType == QuestionListType.MY_SAVED_QUESTIONS) {
            downloadNewMySavedQuestions();

        } else if (mListType == QuestionListType.MY_AND_SAVED_QUESTIONS) {
            downloadNewMyAndSavedQuestions();
        }
    }

    /**
     * Clears the in-flight flags without setting mHasDownloaded, so a dropped reply leaves the
     * list ready for a later request.
     */
    private void receivedDownloadOnBackground() {
        mIsDownloading = false;
        mIsLoadingMore = false;
    }

    /**
     * Fetches archived questions that match the current text, type and category. Dates and end
     * flags go under those filters, a key separate from the unfiltered archived key used by the
     * live/archived refresh.
     */
    private void downloadNewArchivedSearchQuestions() {
        QuestionType questionType = mQuestionType;
        Integer cid = mCategory == null ? null : mCategory.cid;
        String[] keywords = Util.getCleanKeywords(mSearchedText);
        String searchedText = mSearchedText;
        DateTime lastUpdateDate_DT = mDb.miscShared.maxUpdateDateFor(QuestionListType.ARCHIVED_QUESTIONS, questionType, cid, searchedText);
        Integer sort = lastUpdateDate_DT != null ? -1 : null;

        mWebAPI.downloadQuestions(mContextWrapper, null, lastUpdateDate_DT,
                QuestionStatus.ARCHIVED, keywords, sort, (success, message, code) -> {
                    if (stopAfterDownload())
                        return;

                    Integer currentCid = mCategory == null ? null : mCategory.cid;
                    // The reply counts as current only when text (ignoring case), question type
                    // and category all still match the captured values.
                    boolean stayValid = (searchedText==null && mSearchedText==null) ||
                            (searchedText != null && searchedText.equalsIgnoreCase(mSearchedText));

                    if (stayValid)
                        stayValid = (questionType.value == mQuestionType.value);

                    if (stayValid)
                        stayValid = (cid == null && currentCid == null) ||
                                (cid != null && cid.equals(currentCid));

                    if (stayValid)
                        finishDownloadNewStatus();

                    if (success) {
                        JSONArray jQuestions = JSONUtil.getArray(message, "questions");

                        mDb.beginTransaction();
                        ResultProcess resultProcess = processResult(jQuestions);

                        mDb.miscShared.setMaxUpdateDateFor(QuestionListType.ARCHIVED_QUESTIONS, questionType, cid, searchedText, resultProcess.maxUpdateDate);
                        // As with the other new-question requests, only a first load sets the end
                        // flag and min date.
                        if (lastUpdateDate_DT == null) {
                            boolean hasMore = JSONUtil.getBoolean(message, "hasMore", true);

                            if (!hasMore)
                                mDb.miscShared.setHasReachedEndFor(QuestionListType.ARCHIVED_QUESTIONS, questionType, cid, searchedText, true);

                            mDb.miscShared.setMinUpdateDateFor(QuestionListType.ARCHIVED_QUESTIONS, questionType, cid, searchedText, resultProcess.minUpdateDate);
                        }

                        mDb.commitTransaction();

                        if (stayValid)
                            mListener.questionListProcessor_didFinishedDownload(this, true, null);

                    } else if (stayValid) {
                        mListener.questionListProcessor_didFinishedDownload(this, false, null);
                    }
                });
    }

    /**
     * Returns true when a reply should be discarded: no visible activity, no mDb, or no current
     * user. In that case the in-flight flags are cleared first, and callers return without writing
     * to mDb or calling the listener.
     */
    private boolean stopAfterDownload() {
        boolean isAppActive = MyApplication.isActivityVisible() && mDb != null && mDb.getCurrentUser() != null;
        if (!isAppActive)
            receivedDownloadOnBackground();

        return !isAppActive;
    }

    // endregion

}
