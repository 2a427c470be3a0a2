/*
 * Shows one question with its answers as a scrolling list and carries out the actions a user can
 * take on that question. On creation the question is read from the local Realm store, looked up by
 * numeric id or by public id. downloadData then asks the server for changes newer than the latest
 * local answer and writes the reply into Realm. linearizeData flattens the question, its answers
 * and any status or button rows into the AnswerCellInfo list that the adapter displays. Menu
 * choices and cell buttons lead to confirm alerts and web calls; on success these write the Realm
 * object inside a transaction, then either leave the screen or rebuild the rows. Most callbacks
 * stop early when MyApplication.isActivityVisible() reports false.
 */
package com.melbevel.instarabbi.main.answer_list;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.ChooserBroadcastReceiver;
import com.melbevel.instarabbi.GeneralBottomSheetDialogFragment;
import com.melbevel.instarabbi.GeneralBottomSheetRowInfo;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.WelcomeActivity;
import com.melbevel.instarabbi.data.Config;
import com.melbevel.instarabbi.data.MyRecyclerView;
import com.melbevel.instarabbi.data.model.Answer;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.model.QuestionResultCreate;
import com.melbevel.instarabbi.data.model.SavedQuestionId;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.data.types.ShareContentType;
import com.melbevel.instarabbi.data.types.UserType;
import com.melbevel.instarabbi.main.answer_list.edit_question_category.EditQuestionCategoryActivity;
import com.melbevel.instarabbi.main.ask_edit_question.AskEditQuestionActivity;
import com.melbevel.instarabbi.main.ask_edit_question.ImageViewerActivity;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnswersActivity extends BaseActivity implements AnswersRecyclerViewAdapter.AdapterListener, GeneralBottomSheetDialogFragment.DialogListener {
    /**
     * Guards setupKeyboardObserver so that its layout listener is added once, even though onResume
     * runs every time the screen returns.
     */
    private boolean hasSetupKeyboard = false;
    /**
     * Becomes true once the first download reply arrives, whether it succeeded or failed. Until
     * then linearizeData appends a Loading row in place of the status and button rows.
     */
    private boolean hasLoading = false;
    /**
     * Set when a save request starts and cleared in that request's callback, so repeated taps
     * cannot send overlapping save requests.
     */
    boolean isProcessingSave;
    private SwipeRefreshLayout swipeContainer;
    private MyRecyclerView recyclerView;
    /**
     * The flat row list handed to the adapter in setupRecyclerView. linearizeData clears and
     * refills this same instance instead of replacing it, so the adapter keeps reading the current
     * rows.
     */
    private List<AnswerCellInfo> linearizedData;
    private AnswersRecyclerViewAdapter adapter;
    /**
     * Answers stored under questionId, oldest first. Null while no question is loaded;
     * linearizeData and canUserEditTheirOwnQuestion treat null as zero answers.
     */
    private RealmResults<Answer> answers;
    /**
     * Boxed so it can stay null when the screen is opened by public id and nothing is cached yet.
     * It is -1 when the intent had no numeric id, and setQuestion overwrites it with the loaded
     * question's qid.
     */
    private Integer questionId;
    private Question question;
    /**
     * Blocks overlapping downloads. The swipe-refresh listener reads it so that a pull during a
     * download only stops the spinner.
     */
    private boolean isDownloading = false;
    /**
     * Set when a download fails for any reason other than question_not_found. It only changes the
     * output when no valid question exists, where it turns the single Loading row into an error
     * row.
     */
    private boolean isNetworkError = false;
    private ActivityResultLauncher<Intent> mEditCategoryLauncher;
    private ActivityResultLauncher<Intent> mRespondLauncher;
    private ActivityResultLauncher<Intent> mEditCategoryAndAnswerLauncher;
    private ActivityResultLauncher<Intent> mEditQuestionLauncher;
    /**
     * userData codes carried by bottom-sheet rows and dispatched in
     * generalBottomSheetDialogFragment_selectAndDismissed. Each menu builder tags its rows with
     * these values.
     */
    private static final int REQUEST_BOTTOM_SHEET_SHARE = 0;
    private static final int REQUEST_BOTTOM_SHEET_CLOSE = 1;
    private static final int REQUEST_BOTTOM_SHEET_REOPEN = 2;
    private static final int REQUEST_BOTTOM_SHEET_DELETE_QUESTION = 3;
    private static final int REQUEST_BOTTOM_SHEET_MAKE_PUBLIC = 4;
    private static final int REQUEST_BOTTOM_SHEET_MAKE_PRIVATE = 5;
    private static final int REQUEST_BOTTOM_SHEET_EDIT_QUESTION = 6;
    private static final int REQUEST_BOTTOM_SHEET_CLOSE_THREAD = 7;

    /**
     * True when the screen was opened with "questionPublicId". It decides both the Realm lookup
     * key in onCreate and which of the two ids downloadData sends.
     */
    private boolean isUsingPublicId = false;
    private String publicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_answer_list);
        initOutlets();

        // On a first launch the ids come from the intent; after recreation they come from the
        // bundle written by onSaveInstanceState under the same keys.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent.hasExtra("questionPublicId")) {
                isUsingPublicId = true;
                publicId = intent.getStringExtra("questionPublicId");
            } else {
                questionId = intent.getIntExtra("questionId", -1);
            }
        } else {
            isUsingPublicId = savedInstanceState.getBoolean("isUsingPublicId");
            if (isUsingPublicId) {
                publicId =  savedInstanceState.getString("questionPublicId");
            } else {
                questionId = savedInstanceState.getInt("questionId", -1);
            }
        }

        // finish() only schedules the close, so the setup below still runs in this call with the
        // missing id.
        if ((isUsingPublicId && publicId == null) || (!isUsingPublicId && questionId == -1)) {
            finish();
        }

        setupNavbar();
        {
            Question q = null;
            if (isUsingPublicId) {
                q = mDb.mRealm.where(Question.class).equalTo("public_id", publicId).findFirst();
            } else {
                q = mDb.mRealm.where(Question.class).equalTo("qid", questionId).findFirst();
            }
            setQuestion(q);
        }
        // Launchers are registered here during onCreate because registerForActivityResult must be
        // called before the activity is started. The steps after it depend on their order: answers
        // need the question, the rows need the answers, the adapter needs the row list, and the
        // download callback uses the adapter.
        initActivityLauncher();
        getAnswers();
        linearizeData();
        setupRecyclerView();
        downloadData();
    }

    void initActivityLauncher() {
        // Any return from RespondActivity re-queries the answers and rebuilds every row, whatever
        // the result code, so a newly posted answer shows up at the bottom.
        mRespondLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> refreshRows(true));

        // Editing the question or its category changes only the question cell, so only that row is
        // refreshed.
        mEditQuestionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> refreshQuestionRow());

        mEditCategoryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> refreshQuestionRow());

        // Used when a rabbi presses Answer on a question without categories. A category must be
        // saved first, and only a RESULT_OK return goes on to the answer editor.
        mEditCategoryAndAnswerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        refreshQuestionRow();
                        respondQuestion();
                    }
                });
    }

    /**
     * Keeps questionId in step with the question object. Passing null leaves the previous id in
     * place, so later web calls still target the same question.
     */
    void setQuestion(Question q) {
        question = q;
        if (q != null) {
            questionId = q.qid;
        }
    }

    void setupNavbar() {
    }


    /**
     * Picks the menu by user type: NORMAL users and rabbi types each get their own sheet. A type
     * that is neither gets no menu.
     */
    public void onRightButtonClicked(View sender) {
        User currentUser = mDb.getCurrentUser();
        UserType userType = currentUser.getType();
        if (userType == UserType.NORMAL) {
            moreButtonClickedForNormalUser();
        } else if(UserType.isRabbiUserType(userType)){
            moreButtonClickedForRabbi();
        }
    }

    public void shareButtonClicked() {
        if (question != null) {
            sharePublicURL();
        }
    }

    /**
     * Builds a text/plain share whose text is Config.publicBaseURL followed directly by public_id;
     * for a public_id of "x1" the text is the base followed by "x1". The subject is the app name,
     * " - ", then the title.
     */
    void sharePublicURL() {
        // create the send intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, Config.publicBaseURL + question.public_id);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appName) + " - " + question.title);

        // create an intent which will be fired when the user
        // chooses the app for sharing
        String chooserTitle = getString(R.string.shareQuestion);
        Intent chooserIntent = null;
        // From API 22 the chooser takes an IntentSender. The broadcast to ChooserBroadcastReceiver
        // then carries the content type and the qid as a string, together with the chosen target.
        // Older versions open a plain chooser with no callback.
        if(Build.VERSION.SDK_INT >= 22){
            Intent resultReceiver = new Intent(this, ChooserBroadcastReceiver.class);
            resultReceiver.putExtra("shareContentType", ShareContentType.QUESTION.value);
            resultReceiver.putExtra("data", String.valueOf(question.qid));
            PendingIntent pendingIntent;

            // Android 12 and later require an explicit mutability flag. The chooser fills in the
            // chosen component, so the intent must be mutable; FLAG_MUTABLE exists from API 31,
            // hence the version check. FLAG_UPDATE_CURRENT replaces the extras of an
            // earlier pending intent with request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(this, 0, resultReceiver, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(this, 0, resultReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            chooserIntent = Intent.createChooser(shareIntent, chooserTitle, pendingIntent.getIntentSender());
        }else{
            chooserIntent = Intent.createChooser(shareIntent, chooserTitle);
        }
        startActivity(chooserIntent);
    }

    /**
     * Rabbi menu: Share always; Set private only while the question is public; Close for LIVE
     * items that are not notifications; Reopen plus Close permanently for ARCHIVED items not yet
     * closed; Edit always. A Delete row is added for superadmins or the poster.
     */
    public void moreButtonClickedForRabbi() {
        if (question == null) {
            return;
        }
        ArrayList<GeneralBottomSheetRowInfo> actions = new ArrayList<>();

        {
            GeneralBottomSheetRowInfo share = new GeneralBottomSheetRowInfo();
            share.title = getString(R.string.share);
            share.iconName = mThemeUtil.themedDrawableName("share_icon");
            share.userData = REQUEST_BOTTOM_SHEET_SHARE;
            actions.add(share);
        }

        // No row here makes a private question public, so the MAKE_PUBLIC code is not produced by
        // this menu.
        if (!question.is_private) {
            GeneralBottomSheetRowInfo makePrivate = new GeneralBottomSheetRowInfo();
            makePrivate.title = getString(R.string.setPrivate);
            makePrivate.iconName = mThemeUtil.themedDrawableName("make_private_icon");
            makePrivate.userData = REQUEST_BOTTOM_SHEET_MAKE_PRIVATE;
            actions.add(makePrivate);
        }

        if (question.getStatus() == QuestionStatus.LIVE) {
            if(!question.isItNotification()) {
                GeneralBottomSheetRowInfo close = new GeneralBottomSheetRowInfo();
                close.title = getString(R.string.closeThisQuestion);
                close.iconName = mThemeUtil.themedDrawableName("close_icon");
                close.userData = REQUEST_BOTTOM_SHEET_CLOSE;
                actions.add(close);
            }
        } else {
            if (question.getStatus() == QuestionStatus.ARCHIVED) {
                if(!question.closed) {
                    GeneralBottomSheetRowInfo reopen = new GeneralBottomSheetRowInfo();
                    reopen.title = getString(R.string.reopenThisQuestion);
                    reopen.iconName = mThemeUtil.themedDrawableName("reopen_icon");
                    reopen.userData = REQUEST_BOTTOM_SHEET_REOPEN;
                    actions.add(reopen);

                    GeneralBottomSheetRowInfo close = new GeneralBottomSheetRowInfo();
                    close.title = getString(R.string.closeThreadPermanently);
                    close.iconName = mThemeUtil.themedDrawableName("close_thread_icon");
                    close.userData = REQUEST_BOTTOM_SHEET_CLOSE_THREAD;
                    actions.add(close);
                }
            }
        }
        GeneralBottomSheetRowInfo edit = new GeneralBottomSheetRowInfo();
        // Notifications use the same edit path as questions; only the label text differs.
        edit.title = question.isItNotification() ? getString(R.string.editNotification) : getString(R.string.editQuestion);
        edit.iconName = mThemeUtil.themedDrawableName("edit_action_icon");
        edit.userData = REQUEST_BOTTOM_SHEET_EDIT_QUESTION;
        actions.add(edit);

        // The null check on poster keeps the uid comparison from failing on a question whose
        // poster is unknown. Superadmins pass regardless of who posted.
        if (mDb.getCurrentUser().getType() == UserType.SUPERADMIN || (question.poster != null && mDb.getCurrentUser().uid.equals(question.poster.uid))) {
            GeneralBottomSheetRowInfo delete = new GeneralBottomSheetRowInfo();
            delete.title = question.isItNotification() ? getString(R.string.deleteThisNotification) : getString(R.string.deleteThisQuestion);
            delete.iconName = mThemeUtil.themedDrawableName("trash_icon");
            delete.userData = REQUEST_BOTTOM_SHEET_DELETE_QUESTION;
            actions.add(delete);
        }
        GeneralBottomSheetDialogFragment dialog = GeneralBottomSheetDialogFragment.newInstance(getString(R.string.moreActions), actions);
        dialog.show(getSupportFragmentManager(), "more_actions");
    }

    /**
     * Every normal user gets Share. The other rows appear only when the current user posted the
     * question, and then only as far as the edit, privacy and delete rules allow.
     */
    public void moreButtonClickedForNormalUser() {
        if (question == null) {
            return;
        }
        ArrayList<GeneralBottomSheetRowInfo> actions = new ArrayList<>();


        GeneralBottomSheetRowInfo share = new GeneralBottomSheetRowInfo();
        share.title = getString(R.string.share);
        share.iconName = mThemeUtil.themedDrawableName("share_icon");
        share.userData = REQUEST_BOTTOM_SHEET_SHARE;
        actions.add(share);
        if (question.poster != null && question.poster.uid.equals(mDb.getCurrentUser().uid)) {
            if (canUserEditTheirOwnQuestion()) {
                GeneralBottomSheetRowInfo edit = new GeneralBottomSheetRowInfo();
                edit.title = getString(R.string.editQuestion);
                edit.iconName = mThemeUtil.themedDrawableName("edit_action_icon");
                edit.userData = REQUEST_BOTTOM_SHEET_EDIT_QUESTION;
                actions.add(edit);
            }

            if (!question.is_private) {
                GeneralBottomSheetRowInfo makePrivate = new GeneralBottomSheetRowInfo();
                makePrivate.title = getString(R.string.setPrivate);
                makePrivate.iconName = mThemeUtil.themedDrawableName("make_private_icon");
                makePrivate.userData = REQUEST_BOTTOM_SHEET_MAKE_PRIVATE;
                actions.add(makePrivate);
            }
            if (canUserDeleteTheirOwnQuestion()) {
                {
                    GeneralBottomSheetRowInfo delete = new GeneralBottomSheetRowInfo();
                    delete.title = getString(R.string.deleteThisQuestion);
                    delete.iconName = mThemeUtil.themedDrawableName("trash_icon");
                    delete.userData = REQUEST_BOTTOM_SHEET_DELETE_QUESTION;
                    actions.add(delete);
                }
            }
        }

        GeneralBottomSheetDialogFragment dialog = GeneralBottomSheetDialogFragment.newInstance(getString(R.string.moreActions), actions);
        dialog.show(getSupportFragmentManager(), "more_actions");
    }

    /**
     * Only userData is consulted; sheetID is ignored, and a code with no branch does nothing.
     */
    @Override
    public void generalBottomSheetDialogFragment_selectAndDismissed(int sheetID, int userData) {
        if (userData == REQUEST_BOTTOM_SHEET_SHARE) {
            shareButtonClicked();
        } else if (userData == REQUEST_BOTTOM_SHEET_CLOSE) {
            closeButtonClicked();
        } else if (userData == REQUEST_BOTTOM_SHEET_REOPEN) {
            reopenButtonClicked();
        } else if (userData == REQUEST_BOTTOM_SHEET_MAKE_PRIVATE) {
            changeVisibilityButtonClicked(true);
        } else if (userData == REQUEST_BOTTOM_SHEET_MAKE_PUBLIC) {
            changeVisibilityButtonClicked(false);
        } else if (userData == REQUEST_BOTTOM_SHEET_DELETE_QUESTION) {
            deleteButtonClicked();
        } else if (userData == REQUEST_BOTTOM_SHEET_EDIT_QUESTION) {
            editQuestion();
        } else if (userData == REQUEST_BOTTOM_SHEET_CLOSE_THREAD) {
            closeQuestionThreadButtonClicked();
        }
    }

    /**
     * The asker may edit only while no rabbi holds the lock and no answers are stored locally. A
     * null answers list counts as none.
     */
    private boolean canUserEditTheirOwnQuestion() {
        if (question.locked_by == null && (answers == null || answers.size() == 0)) {
            return true;
        }
        return false;
    }


    /**
     * An archived question can always be deleted by its asker; otherwise deletion follows the same
     * rule as editing.
     */
    private boolean canUserDeleteTheirOwnQuestion() {
        if (question.getStatus() == QuestionStatus.ARCHIVED) {
            return true;
        }
        return canUserEditTheirOwnQuestion();
    }

    public void closeButtonClicked() {
        // The confirmed flag is not read; the request runs whenever presentConfirmAlert invokes
        // this callback.
        Util.presentConfirmAlert(this, R.string.closeThisQuestion, R.string.areYouSure, R.string.close, R.string.no, (confirmed, data) -> {
            closeQuestion();
        }, null);
    }

    public void reopenButtonClicked() {
        Util.presentConfirmAlert(this, R.string.reopenThisQuestion, R.string.areYouSure, R.string.reopen, R.string.no, (confirmed, data) -> {
            reopenQuestion();
        }, null);
    }

    /**
     * The spinner is hidden before the visibility check so that it never stays up. On success the
     * status becomes LIVE inside a Realm transaction, since managed objects can only change within
     * one, and the screen is then left.
     */
    void reopenQuestion() {
        showLoadingSpinner();
        AnswersActivity me = this;
        mWebAPI.reopenQuestion(this, questionId, (success, response, code) -> {
            hideLoadingSpinner();
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                mDb.beginTransaction();
                me.question.setStatus(QuestionStatus.LIVE);
                mDb.commitTransaction();
                onBackPressed();
            } else {
                Util.presentErrorMessage(me, response);
            }
        });
    }


    /**
     * Mirrors reopenQuestion but stores ARCHIVED, then leaves the screen so the list behind it can
     * reflect the new status.
     */
    void closeQuestion() {
        showLoadingSpinner();
        AnswersActivity me = this;
        mWebAPI.closeQuestion(this, questionId, (success, response, code) -> {
            hideLoadingSpinner();
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                mDb.beginTransaction();
                me.question.setStatus(QuestionStatus.ARCHIVED);
                mDb.commitTransaction();
                onBackPressed();
            } else {
                Util.presentErrorMessage(me, response);
            }
        });
    }

    /**
     * For a notification both the title and the detail use deleteThisNotification. A question gets
     * a detail warning about what else is deleted.
     */
    public void deleteButtonClicked() {
        Integer detail;
        if (question.isItNotification()) {
            detail = R.string.deleteThisNotification;
        } else {
            detail = R.string.thisWillAlsoDeleteQuestion;
        }
        Integer title;
        if (question.isItNotification()) {
            title = R.string.deleteThisNotification;
        } else {
            title = R.string.deleteThisQuestion;
        }
        Util.presentConfirmAlert(this, title, detail, R.string.delete, R.string.no, (confirmed, data) -> {
            deleteQuestion();
        }, null);
    }

    /**
     * On success the local copy is removed through mDb.deleteQuestion before leaving, so no later
     * step on this screen reads the deleted object.
     */
    void deleteQuestion() {
        showLoadingSpinner();
        AnswersActivity me = this;
        mWebAPI.deleteQuestion(this, questionId, (success, response, code) -> {
            hideLoadingSpinner();
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                mDb.deleteQuestion(me.question);
                onBackPressed();
            } else {
                Util.presentErrorMessage(me, response);
            }
        });
    }

    /**
     * true asks to make the question private, false to make it public; the confirm texts are
     * chosen to match.
     */
    public void changeVisibilityButtonClicked(boolean makePrivate) {
        Util.presentConfirmAlert(this, makePrivate ? R.string.setPrivate : R.string.setPublic, makePrivate ? R.string.onlyYouAndRabbisCanSeeThisQuestion : R.string.otherCanSeeThisQuestion, R.string.yes, R.string.no, (confirmed, data) -> {
            makeQuestionPrivate(makePrivate);
        }, null);
    }

    /**
     * Only is_private is changed and the adapter redrawn, without rebuilding rows. This works
     * because the question cell holds this same managed Question object.
     */
    void makeQuestionPrivate(boolean isPrivate) {
        showLoadingSpinner();
        AnswersActivity me = this;
        mWebAPI.makePrivate(this, questionId, isPrivate, (success, response, code) -> {
            hideLoadingSpinner();
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                mDb.beginTransaction();
                me.question.is_private = isPrivate;
                mDb.commitTransaction();
                me.adapter.notifyDataSetChanged();
            } else {
                Util.presentErrorMessage(me, response);
            }
        });
    }


    /**
     * An anonymous user is treated as neither a rabbi nor logged in, whatever their stored type.
     * The adapter gets linearizedData itself, which later rebuilds reuse.
     */
    void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        User currentUser = mDb.getCurrentUser();
        boolean currentUserIsRabbi = false;
        boolean currentUserIsLoggedIn = false;
        if (!currentUser.isAnonymous()) {
            currentUserIsRabbi = UserType.isRabbiUserType(currentUser.getType());
            currentUserIsLoggedIn = true;
        }
        adapter = new AnswersRecyclerViewAdapter(mThemeUtil, mDb, linearizedData, this, this, currentUserIsRabbi, currentUserIsLoggedIn);
        recyclerView.setAdapter(adapter);

        swipeContainer.setOnRefreshListener(() -> {
            if (isDownloading) {
                swipeContainer.setRefreshing(false);
            } else {
                downloadData();
            }
        });
        swipeContainer.setProgressBackgroundColorSchemeResource(R.color.colorPrimaryDark);
        swipeContainer.setColorSchemeResources(android.R.color.white);
        // Pull-to-refresh stays off until the first download reply enables it in downloadData's
        // callback.
        swipeContainer.setEnabled(false);
    }

    /**
     * Returns the newest updatedAt among the local answers, or null when there is no question or
     * no answer. For answers updated at 10:00, 12:00 and 11:00 the loop keeps 10:00, then 12:00,
     * and ignores 11:00.
     */
    DateTime getLastAnswerUpdatedDate() {
        if (answers == null) {
            return null;
        }
        DateTime latest = null;
        for (Answer answer : answers) {
            if (latest == null) {
                latest = answer.getUpdatedAt();
            } else {
                DateTime updatedAt = answer.getUpdatedAt();
                if (updatedAt.isAfter(latest)) {
                    latest = updatedAt;
                }
            }
        }
        return latest;
    }

    /**
     * Fetches the question and its answers changed after the newest local answer. The first call
     * after the question is cached passes a null date.
     */
    void downloadData() {
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        DateTime lastAnswerUpdatedAt = getLastAnswerUpdatedDate();
        // These locals shadow the fields so that exactly one identifier is sent and the other
        // stays null.
        String publicId = null;
        Integer questionId = null;
        if (isUsingPublicId) {
            publicId = this.publicId;
        } else {
            questionId = this.questionId;
        }
        AnswersActivity me = this;
        mWebAPI.getAnswers(this, questionId, publicId, 200, lastAnswerUpdatedAt, (success, json, code) -> {
            // The flag is reset and refresh enabled before the visibility check, so a reply that
            // arrives while hidden does not leave downloads blocked.
            me.isDownloading = false;
            me.swipeContainer.setEnabled(true);
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                // The question and all its answers are written in one transaction. When
                // createFromJSON returns null, the current question and answers are left as they
                // are.
                mDb.beginTransaction();
                JSONObject questionJSON = JSONUtil.getObject(json, "question");
                JSONObject quotedQuestionJSON = JSONUtil.getObject(json, "quotedQuestion");
                QuestionResultCreate result = Question.createFromJSON(mDb, questionJSON, quotedQuestionJSON, false, false);
                if (result != null) {
                    me.setQuestion(result.question);
                    if (json.has("answers")) {
                        JSONArray answersJSON = JSONUtil.getArray(json, "answers");
                        question.read = true;
                        // Answers are stored under me.questionId, which setQuestion has just
                        // updated. A launch by public id therefore files them under the numeric id
                        // from the server.
                        Answer.processAnswersJSON(mDb, me.questionId, answersJSON, false);
                    }
                }
                mDb.commitTransaction();
            } else {
                String message = JSONUtil.getString(json, "message");
                // A missing question ends the callback here without rebuilding rows;
                // onQuestionNotFound removes it and leaves the screen.
                if (message != null && message.equalsIgnoreCase("question_not_found")) {
                    me.onQuestionNotFound();
                    return;
                }
                me.isNetworkError = true;
            }
            // Reached after success or after any other failure. Re-running getAnswers matters
            // because a question found only now had answers set to null.
            me.hasLoading = true;
            me.getAnswers();
            me.linearizeData();
            me.swipeContainer.setRefreshing(false);
            me.adapter.notifyDataSetChanged();
        });
    }

    /**
     * The local copy is deleted (with the extra flag set to true) and question is cleared before
     * the alert, so nothing on this screen reads the removed object afterwards.
     */
    void onQuestionNotFound() {
        if (question != null) {
            mDb.deleteQuestion(question, true);
            question = null;
        }
        Util.presentGeneralAlert(this, R.string.sorry, R.string.thisQuestionWasDeletedOrSetToPrivate, (confirmed, data) -> {
            onBackPressed();
        });
    }

    /**
     * Row order: the question or notification cell, one cell per answer, then status and button
     * rows once loading is done (a Loading row before that), and finally a closed notice for
     * rabbis. Without a valid question the list holds one Loading or error row.
     */
    void linearizeData() {
        if (linearizedData == null) {
            linearizedData = new ArrayList<>();
        } else {
            linearizedData.clear();
        }
        User currentUser = mDb.getCurrentUser();
        // isValid is false once the Realm object has been deleted, such as after
        // onQuestionNotFound, so a stale reference shows the fallback row.
        if (question != null && question.isValid()) {
            {
                AnswerCellInfo info = new AnswerCellInfo();
                info.type = question.isItNotification() ? AnswerCellInfo.Type.Notification : AnswerCellInfo.Type.Question;
                info.question = question;
                if (question.quoted_qid != null) {
                    // The quoted question comes from local storage only; the cell gets null when
                    // it is not cached.
                    info.quotedQuestion = mDb.mRealm.where(Question.class).equalTo("qid", question.quoted_qid).findFirst();
                }
                int answersCount;
                if (answers == null) {
                    answersCount = 0;
                } else {
                    answersCount = answers.size();
                }

                // Category text is shown only to rabbi types; an empty string is replaced with the
                // "category not selected" text.
                info.isAsker = true;
                if (UserType.isRabbiUserType(mDb.getCurrentUser().getType())) {
                    String categoriesString = question.getCategoriesString(mDb);
                    if (Util.isStringEmpty(categoriesString)) {
                        categoriesString = getString(R.string.categoryNotSelected2);
                    }
                    info.categoryNamesText = categoriesString;
                }
                linearizedData.add(info);

                User asker = question.poster;
                for (int i = 0; i < answersCount; ++i) {
                    Answer answer = answers.get(i);
                    if (answer == null) {
                        continue;
                    }
                    AnswerCellInfo answerInfo = new AnswerCellInfo();
                    answerInfo.type = AnswerCellInfo.Type.Answer;
                    answerInfo.question = question;
                    answerInfo.answer = answer;

                    answerInfo.isAsker = false;
                    // An answer counts as from the asker when its poster uid matches the
                    // question's poster, or when the poster is unknown. Asker answers are shown in
                    // full.
                    if (asker == null || answer.poster.uid.equals(asker.uid)) {
                        answerInfo.isAsker = true;
                    }
                    if (answerInfo.isAsker) {
                        answerInfo.answerWithoutDisclaimer = answer.detail;
                    } else {
                        // For other answers, everything from the last "disclaimer" onward is
                        // dropped, ignoring case. For "Yes. Disclaimer: ..." lastIndexOf returns
                        // 5, and substring(0, 5).trim() gives "Yes.".
                        String lowerCase = answer.detail.toLowerCase();
                        int location = lowerCase.lastIndexOf("disclaimer");
                        if (location == -1) {
                            answerInfo.answerWithoutDisclaimer = answer.detail;
                        } else {
                            answerInfo.answerWithoutDisclaimer = answer.detail.substring(0, location).trim();
                        }
                    }
                    linearizedData.add(answerInfo);
                }

                // Status rows depend on status, lock holder and viewer. For LIVE and unlocked, a
                // normal user may see "no answer yet", while others get a Lock button. For LIVE
                // and locked, the text and buttons depend on who holds the lock. For ARCHIVED,
                // only the asker sees a reply button. Other statuses add nothing.
                if (hasLoading) {
                    QuestionStatus status = question.getStatus();
                    if (status == QuestionStatus.LIVE) {
                        if (question.locked_by == null) {
                            if (currentUser.getType() == UserType.NORMAL) {
                                // The "no answer yet" text is hidden as soon as any answer comes
                                // from a poster whose type is not NORMAL, and it never appears for
                                // notifications.
                                boolean hasAnyRabbiResponse = false;
                                if (answers != null) {
                                    for (Answer a : answers) {
                                        if (a.poster.getType() != UserType.NORMAL) {
                                            hasAnyRabbiResponse = true;
                                            break;
                                        }
                                    }
                                }
                                if (!hasAnyRabbiResponse && !question.isItNotification()) {
                                    AnswerCellInfo statusInfo = new AnswerCellInfo();
                                    statusInfo.type = AnswerCellInfo.Type.Text;
                                    statusInfo.text0 = getString(R.string.noAnswerYet);
                                    linearizedData.add(statusInfo);
                                }
                            } else {
                                // Any viewer type other than NORMAL reaches this branch and gets a
                                // Lock button, except on notifications.
                                if (!question.isItNotification()) {
                                    AnswerCellInfo lockButtonInfo = new AnswerCellInfo();
                                    lockButtonInfo.type = AnswerCellInfo.Type.ButtonSingle;
                                    lockButtonInfo.buttonSingleType = AnswerCellInfo.ButtonSingleType.Lock;
                                    lockButtonInfo.text0 = getString(R.string.lockThisQuestion);
                                    linearizedData.add(lockButtonInfo);
                                }
                            }
                        } else {
                            if (currentUser.getType() == UserType.NORMAL) {
                                AnswerCellInfo statusInfo = new AnswerCellInfo();
                                statusInfo.type = AnswerCellInfo.Type.Text;
                                statusInfo.text0 = getString(R.string.willAnswerThisQuestion, question.locked_by.name);
                                linearizedData.add(statusInfo);
                            } else {
                                // The lock holder sees either a pending-approval notice, or an
                                // "answering" notice followed by Answer and Unlock buttons.
                                if (question.locked_by.uid.equals(currentUser.uid)) {
                                    if (question.answer_pending) {
                                        AnswerCellInfo statusInfo = new AnswerCellInfo();
                                        statusInfo.type = AnswerCellInfo.Type.Text;
                                        statusInfo.text0 = getString(R.string.yourAnswerForThisQuestionIsPendingApproval);
                                        linearizedData.add(statusInfo);
                                    } else {
                                        AnswerCellInfo statusInfo = new AnswerCellInfo();
                                        statusInfo.type = AnswerCellInfo.Type.Text;
                                        statusInfo.text0 = getString(R.string.youAreAnsweringThisQuestion);
                                        linearizedData.add(statusInfo);

                                        AnswerCellInfo answerButtonInfo = new AnswerCellInfo();
                                        answerButtonInfo.type = AnswerCellInfo.Type.ButtonSingle;
                                        answerButtonInfo.buttonSingleType = AnswerCellInfo.ButtonSingleType.Answer;
                                        answerButtonInfo.text0 = getString(R.string.typeAnAnswer);
                                        linearizedData.add(answerButtonInfo);

                                        AnswerCellInfo unlockButtonInfo = new AnswerCellInfo();
                                        unlockButtonInfo.type = AnswerCellInfo.Type.ButtonSingle;
                                        unlockButtonInfo.buttonSingleType = AnswerCellInfo.ButtonSingleType.Unlock;
                                        unlockButtonInfo.text0 = getString(R.string.unlockThisQuestion);
                                        linearizedData.add(unlockButtonInfo);
                                    }
                                } else {
                                    // A superadmin who does not hold the lock may unlock it,
                                    // unless an answer is pending approval, in which case only a
                                    // notice appears.
                                    if (currentUser.getType() == UserType.SUPERADMIN) {
                                        if (question.answer_pending) {
                                            AnswerCellInfo statusInfo = new AnswerCellInfo();
                                            statusInfo.type = AnswerCellInfo.Type.Text;
                                            statusInfo.text0 = getString(R.string.thereIsAPendingAnswer);
                                            linearizedData.add(statusInfo);
                                        } else {
                                            AnswerCellInfo statusInfo = new AnswerCellInfo();
                                            statusInfo.type = AnswerCellInfo.Type.Text;
                                            statusInfo.text0 = getString(R.string.willAnswerThisQuestion, question.locked_by.name);
                                            linearizedData.add(statusInfo);

                                            AnswerCellInfo unlockButtonInfo = new AnswerCellInfo();
                                            unlockButtonInfo.type = AnswerCellInfo.Type.ButtonSingle;
                                            unlockButtonInfo.buttonSingleType = AnswerCellInfo.ButtonSingleType.Unlock;
                                            unlockButtonInfo.text0 = getString(R.string.unlockThisQuestion);
                                            linearizedData.add(unlockButtonInfo);
                                        }
                                    } else {
                                        AnswerCellInfo statusInfo = new AnswerCellInfo();
                                        statusInfo.type = AnswerCellInfo.Type.Text;
                                        statusInfo.text0 = getString(R.string.willAnswerThisQuestion, question.locked_by.name);
                                        linearizedData.add(statusInfo);
                                    }
                                }
                            }
                        }
                    } else if (status == QuestionStatus.ARCHIVED) {
                        // Only the normal user who posted an open archived question gets a button.
                        // It is labelled reply and typed Reopen, and pressing it leads to
                        // respondQuestion.
                        if (currentUser.getType() == UserType.NORMAL) {
                            if (question.poster != null && currentUser.uid.equals(question.poster.uid)) {
                                if (!question.closed) {
                                    AnswerCellInfo reopenButtonInfo = new AnswerCellInfo();
                                    reopenButtonInfo.type = AnswerCellInfo.Type.ButtonSingle;
                                    reopenButtonInfo.buttonSingleType = AnswerCellInfo.ButtonSingleType.Reopen;
                                    reopenButtonInfo.text0 = getString(R.string.reply);
                                    linearizedData.add(reopenButtonInfo);
                                }
                            }
                        }
                    }
                } else {
                    AnswerCellInfo loadingInfo = new AnswerCellInfo();
                    loadingInfo.type = AnswerCellInfo.Type.Loading;
                    linearizedData.add(loadingInfo);
                }

                // Shown to rabbi types whenever closed is set, whether or not loading has
                // finished.
                if (UserType.isRabbiUserType(currentUser.getType())) {
                    if (question.closed) {
                        AnswerCellInfo closedNoticeInfo = new AnswerCellInfo();
                        closedNoticeInfo.type = AnswerCellInfo.Type.Text;
                        closedNoticeInfo.text0 = getString(R.string.thisQuestionIsClosedPermanently);
                        linearizedData.add(closedNoticeInfo);
                    }
                }


            }


        } else {
            // Before the first reply this is a Loading row; after a failed download with no cached
            // question it becomes an error row.
            AnswerCellInfo info = new AnswerCellInfo();
            if (isNetworkError) {
                info.type = AnswerCellInfo.Type.NetworkError;
                info.text0 = getString(R.string.loadingError);
            } else {
                info.type = AnswerCellInfo.Type.Loading;
            }
            linearizedData.add(info);
        }
    }

    /**
     * Re-runs the query, answers sorted oldest first, so that a question that has just appeared
     * gets its answers. Answers are looked up by questionId.
     */
    void getAnswers() {
        if (question == null) {
            answers = null;
        } else {
            answers = mDb.mRealm.where(Answer.class).equalTo("question_id", questionId).sort("created_at", Sort.ASCENDING).findAll();
        }
    }

    void initOutlets() {
        swipeContainer = findViewById(R.id.swipeContainer);
        recyclerView = swipeContainer.findViewById(R.id.recyclerView);

        // Treats a touch as a tap when down and up lie within 5 pixels on both axes. Down at
        // (100,200) and up at (103,204) differ by 3 and 4, so performClick runs and the event is
        // consumed. Up at (100,210) differs by 10, returns false and leaves scrolling to the list.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            private float x;
            private float y;

            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return differenceX <= 5 && differenceY <= 5;
            }

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = motionEvent.getX();
                        y = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float newX = motionEvent.getX();
                        float newY = motionEvent.getY();
                        if (isAClick(x, newX, y, newY)) {
                            v.performClick();
                            return true;
                        }
                }
                return false;
            }
        });
    }

    @Override
    public void userWantsToViewImage(String imageUri) {
        // The image URI string is passed under "ImageUri" to the viewer.
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("ImageUri", imageUri);
        startActivity(intent);
    }

    @Override
    public void userClickedSaveButton(AnswersRecyclerViewAdapter.QuestionCell cell) {
        User currentUser = mDb.getCurrentUser();
        // An anonymous user is sent to sign up instead of saving.
        if (currentUser.isAnonymous()) {
            presentSigningUpScreen();
            return;
        }
        // Taps are ignored while a save request is outstanding. The flag is cleared once the reply
        // arrives, even while the screen is hidden.
        if (isProcessingSave) {
            return;
        }
        isProcessingSave = true;

        // The cell is updated at once with the expected state, before the server replies. With
        // total_saved 3 and not saved, it shows 4. With total_saved 0 and already saved, 0 − 1 is
        // clamped to 0.
        boolean newValue = !question.saved;

        Integer savedCount = 0;
        if (question.total_saved != null) {
            savedCount = question.total_saved.intValue();
        }
        if (newValue) {
            savedCount += 1;
        } else {
            savedCount -= 1;
            if (savedCount < 0) {
                savedCount = 0;
            }
        }
        cell.updateSaveButton(newValue, savedCount);
        DateTime maxUpdateDate = mDb.miscShared.maxUpdateDateSavedQuestionId();
        // Holds the count shown in the cell. After the reply, the row is redrawn when the server's
        // total or the stored saved flag differs from what was shown.
        Integer previousTotalSaved = savedCount;
        AnswersActivity me = this;
        mWebAPI.saveQuestion(this, question.qid, newValue, maxUpdateDate, (success, response, code) -> {
            me.isProcessingSave = false;
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                JSONArray updatedSavedQuestions = JSONUtil.getArray(response, "updatedSavedQuestions");
                // The saved state itself is not set here; it comes from the updatedSavedQuestions
                // list in the reply, applied by SavedQuestionId.updateOrCreate.
                SavedQuestionId.updateOrCreate(me.mDb, updatedSavedQuestions);

                // A missing total_saved reads as -1, which leaves the stored count unchanged.
                int totalSaved = JSONUtil.getInt(response, "total_saved", -1);
                if (totalSaved >= 0) {

                    mDb.beginTransaction();

                    me.question.total_saved = totalSaved;
                    mDb.commitTransaction();
                }
            }

            if (!previousTotalSaved.equals(me.question.total_saved) || question.saved != newValue) {
                // Row 0 is the question cell whenever a question is loaded, since linearizeData
                // always adds that cell first.
                me.adapter.notifyItemChanged(0);
            }
            if (newValue) {
                promptAllowingPushNotificationIfNeeded();
            }
        });
    }

    /**
     * Offers to open the system settings when notifications are off, at most once every 7 days.
     * The date is stored before the alert is shown. A last prompt 5 days ago gives 5 < 7 and no
     * prompt; 7 whole days allows one.
     */
    protected void promptAllowingPushNotificationIfNeeded() {
        boolean areNotificationsEnabled = Util.areNotificationsEnabled(this);
        if (areNotificationsEnabled == false) {
            DateTime currentDate = new DateTime();
            DateTime lastAskedDate = mDb.miscShared.lastAskedOpenPushNotificationSettingsDate();
            boolean canAsk = true;
            if (lastAskedDate != null) {
                int days = Days.daysBetween(lastAskedDate, currentDate).getDays();
                if (days < 7) {
                    canAsk = false;
                }
            }
            if (canAsk) {
                mDb.miscShared.setLastAskedOpenPushNotificationSettingsDate(currentDate);
                AnswersActivity me = this;
                Util.presentConfirmAlert(me, R.string.enablePushNotifications, R.string.enablePushNotificationsDetail, R.string.openSettings, R.string.no, (confirmed, data) -> {
                    Util.openSettings(me);
                }, null);
            }
        }
    }

    @Override
    public void onQuotedQuestionClicked() {
        // Opens a new instance of this screen for the quoted question, identified by its numeric
        // id.
        if (question.quoted_qid != null) {
            Intent intent = new Intent(this, AnswersActivity.class);
            intent.putExtra("questionId", question.quoted_qid);
            startActivity(intent);
        }
    }

    @Override
    public void userWantsToEditQuestionCategory() {
        User currentUser = mDb.getCurrentUser();
        // Only rabbi types may change categories; on return only the question row is refreshed.
        if (UserType.isRabbiUserType(currentUser.getType())) {
            Intent intent = new Intent(this, EditQuestionCategoryActivity.class);
            intent.putExtra("questionId", question.qid);
            mEditCategoryLauncher.launch(intent);
        }
    }

    @Override
    public void onAskAndQuoteButtonClicked() {
        // Starts a new question that quotes this one. No result is awaited.
        Intent intent = new Intent(this, AskEditQuestionActivity.class);
        intent.putExtra("quoted_question_id", question.qid);
        startActivity(intent);
    }

    public void editQuestion() {
        Intent intent = new Intent(this, AskEditQuestionActivity.class);
        // Uses questionId rather than question.qid, so it works as long as an id is known.
        intent.putExtra("edited_question_id", questionId);
        mEditQuestionLauncher.launch(intent);
    }

    @Override
    public void onAnswerCellButtonClicked(AnswerCellInfo info) {
        if (info.buttonSingleType == AnswerCellInfo.ButtonSingleType.Lock) {
            lockQuestion();
        } else if (info.buttonSingleType == AnswerCellInfo.ButtonSingleType.Reopen) {
            respondQuestion();
        } else if (info.buttonSingleType == AnswerCellInfo.ButtonSingleType.Answer) {
            // Answering needs at least one category. A question with empty category_ids goes
            // through the category editor first, and its launcher opens the answer editor only on
            // RESULT_OK.
            boolean hasCategory = Util.isStringEmpty(question.category_ids) == false;
            if (hasCategory) {
                respondQuestion();
            } else {
                updateCategoryAndAnswer();
            }
        } else if (info.buttonSingleType == AnswerCellInfo.ButtonSingleType.Unlock) {
            unlockQuestion();
        }
    }

    void updateCategoryAndAnswer() {
        Intent intent = new Intent(this, EditQuestionCategoryActivity.class);
        intent.putExtra("questionId", question.qid);
        mEditCategoryAndAnswerLauncher.launch(intent);
    }

    void respondQuestion() {
        Intent intent = new Intent(this, RespondActivity.class);
        // Any return from the answer editor refetches the answers and rebuilds the rows.
        intent.putExtra("question_id", questionId);
        mRespondLauncher.launch(intent);
    }

    /**
     * On success locked_by is set from the reply's lockedBy object. The rows are then rebuilt
     * without re-querying answers, because only the status rows change.
     */
    void unlockQuestion() {
        showLoadingSpinner();
        AnswersActivity me = this;
        mWebAPI.unlockQuestion(this, questionId, (success, response, code) -> {
            hideLoadingSpinner();
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                JSONObject lockedByJSON = JSONUtil.getObject(response, "lockedBy");
                me.mDb.beginTransaction();
                me.question.locked_by = User.getOrCreateSimpleUserInfo(me.mDb, lockedByJSON, false);
                me.mDb.commitTransaction();
                me.refreshRows(false);
            } else {
                Util.presentErrorMessage(me, response);
            }
        });
    }

    /**
     * Same flow as unlockQuestion. The returned holder lets linearizeData show the "answering"
     * rows to the rabbi who now holds the lock.
     */
    void lockQuestion() {
        showLoadingSpinner();
        AnswersActivity me = this;
        mWebAPI.lockQuestion(this, questionId, (success, response, code) -> {
            hideLoadingSpinner();
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                JSONObject lockedByJSON = JSONUtil.getObject(response, "lockedBy");
                me.mDb.beginTransaction();
                me.question.locked_by = User.getOrCreateSimpleUserInfo(me.mDb, lockedByJSON, false);
                me.mDb.commitTransaction();
                me.refreshRows(false);
            } else {
                Util.presentErrorMessage(me, response);
            }
        });
    }

    private final int keyboardHeight = 0;

    /**
     * Attaches a layout listener to the first child of the content view, once per activity because
     * of hasSetupKeyboard.
     */
    void setupKeyboardObserver() {
        if (hasSetupKeyboard) {
            return;
        }
        hasSetupKeyboard = true;
        final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        activityRootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    Rect r = new Rect();
                    activityRootView.getWindowVisibleDisplayFrame(r);
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupKeyboardObserver();
    }

    /**
     * quickFetch re-runs the answers query before rebuilding. The list then scrolls to its last
     * row so that the newest answer or the action buttons are visible.
     */
    void refreshRows(boolean quickFetch) {
        if (quickFetch) {
            getAnswers();
        }
        linearizeData();
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Updates the category text on the question or notification cell in place and redraws only
     * that position. It does nothing when the list is empty or has no such cell.
     */
    void refreshQuestionRow() {
        if (linearizedData.size() == 0) {
            return;
        }

        // find the question row and refresh only that one
        int questionRowIDX = -1;
        for (int i = 0; i < linearizedData.size(); ++i) {
            AnswerCellInfo info = linearizedData.get(i);
            if (info.type == AnswerCellInfo.Type.Question || info.type == AnswerCellInfo.Type.Notification) {
                questionRowIDX = i;
                info.categoryNamesText = question.getCategoriesString(mDb);
                break;
            }
        }
        if (questionRowIDX == -1) {
            return;
        }
        adapter.notifyItemChanged(questionRowIDX);
    }

    @Override
    public void onCellClicked(int position) {
        // A tap on any cell only dismisses the keyboard.
        Util.dismissKeyboard(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // putInt takes a primitive, so a null questionId must be skipped; it is null after a
        // public-id launch that never loaded the question.
        if (questionId != null) {
            outState.putInt("questionId", questionId);
        }
        outState.putBoolean("isUsingPublicId", isUsingPublicId);
        if (publicId != null) {
            outState.putString("questionPublicId", publicId);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The close, reopen, delete and not-found flows leave the screen through this method, so
        // the keyboard is dismissed first.
        Util.dismissKeyboard(this);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    public void cancelButtonClicked(View sender) {
        finish();
    }

    public void presentSigningUpScreen() {
        AnswersActivity me = this;
        // WelcomeActivity opens only when checkIfCanContinue passes true to its callback.
        checkIfCanContinue((canContinue) -> {
            if (canContinue) {
                Intent intent = new Intent(me, WelcomeActivity.class);
                me.startActivity(intent);
            }
        });
    }

    public void closeQuestionThreadButtonClicked() {
        Util.presentConfirmAlert(this, R.string.closeThreadPermanently, R.string.areYouSure, R.string.close, R.string.no, (confirmed, data) -> {
            closeQuestionThread();
        }, null);
    }

    /**
     * On success closed is set and the rows are rebuilt, so rabbis see the closed notice and the
     * asker's reply button no longer appears.
     */
    public void closeQuestionThread() {
        showLoadingSpinner();
        AnswersActivity me = this;
        mWebAPI.closeThreadPermanently(this, questionId, (success, response, code) -> {
            me.hideLoadingSpinner();
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                mDb.beginTransaction();
                me.question.closed = true;
                mDb.commitTransaction();
                me.refreshRows(false);
            } else {
                Util.presentErrorMessage(me, response);
            }
        });
    }
}
