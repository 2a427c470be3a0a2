/*
 * Exercises the writing flows: answering and replying, asking a question with or without a quoted
 * question, and editing a question or an answer, together with their input rules and server
 * refusals. Each test seeds users and questions on the server that Host.server() returns, signs in
 * with loginAs, opens the thread with openThread, drives the screen's views, then asserts on the
 * server's Model objects and on the app's local DB. Screens opened for a result are started
 * separately, so their result is handed back to the thread with receiveResult, which makes the
 * thread reload. attachImage and failedPick script the picker: the add button, a row of the
 * "image_options" sheet, then the ACTION_GET_CONTENT result.
 */
package com.melbevel.instarabbi;

import static com.melbevel.instarabbi.Host.app;
import static com.melbevel.instarabbi.Host.server;
import static com.melbevel.instarabbi.Host.tap;
import static com.melbevel.instarabbi.Host.tapInDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import com.melbevel.instarabbi.data.Config;
import com.melbevel.instarabbi.data.model.Answer;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.main.answer_list.AnswersActivity;
import com.melbevel.instarabbi.main.answer_list.RespondActivity;
import com.melbevel.instarabbi.main.ask_edit_question.AskEditQuestionActivity;
import com.melbevel.instarabbi.main.ask_edit_question.EditAnswerActivity;
import com.melbevel.instarabbi.main.ask_edit_question.ImageRowView;

import stubserver.Model;

/** Jobs 33–37: answering and replying, asking (with a quote), editing a question or an answer. */
@RunWith(AppTestRunner.class)
public class WritingTest {
    /** The app's start, then a login through the app's own WebAPI/DB calls, then the main tabs as LoginActivity opens them. */
    private static MainTabBarActivity loginAs(String email, String password) {
        // After signIn, a fresh MainTabBarActivity is started with justLoggedIn set, so callers
        // get tabs built once the session exists rather than the ones from the launch.
        Host.signIn(Host.launch(), email, password);
        return Host.start(MainTabBarActivity.class,
                new Intent(app(), MainTabBarActivity.class).putExtra("justLoggedIn", true));
    }

    /** Opens a question as the lists do (MainTabBarActivity.openQuestion) and waits for its download. */
    private static AnswersActivity openThread(MainTabBarActivity tabs, int qid, String shown) {
        // Callers pass text that appears only once the question's download has finished, such as
        // an answer's detail, so the returned thread already holds server data.
        AnswersActivity thread = Host.openQuestion(tabs, qid);
        Host.waitFor(() -> Host.texts(thread).contains(shown));
        return thread;
    }

    /** A person attaches an image: the add button, the sheet's gallery row, the gallery's result. */
    private static void attachImage(FragmentActivity activity, View addButton, String galleryRow) throws Exception {
        // Both permissions are granted before the click, since the picker is reached right after
        // it.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        addButton.performClick();
        tapInDialog(activity, "image_options", galleryRow);
        // forResult returns the ACTION_GET_CONTENT request the activity started; the same intent
        // is needed to deliver the result to that request.
        Intent pick = Host.forResult(activity, Intent.ACTION_GET_CONTENT);
        File image = new File(app().getCacheDir(), "picked.png");
        // A 48 by 48 image filled from a Random seeded with 7, so the written PNG holds the same
        // bytes on every run.
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                img.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(img, "png", image);
        // RESULT_OK with a file Uri into the cache directory stands for the gallery returning the
        // picked file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** The gallery comes back with no image; the picker's error leaves no loading overlay. */
    private static void failedPick(FragmentActivity activity, View addButton, String galleryRow) {
        // Child count of the content view before the pick; an overlay left on screen would show up
        // as an extra child here.
        ViewGroup content = activity.findViewById(android.R.id.content);
        int shown = content.getChildCount();
        // Only the storage permission is granted, unlike attachImage.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addButton.performClick();
        tapInDialog(activity, "image_options", galleryRow);
        Intent pick = Host.forResult(activity, Intent.ACTION_GET_CONTENT);
        // RESULT_OK with an intent carrying no data is the picker's failure case.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        // An already-true predicate makes Host.waitFor return after its own processing, so the
        // count is read after the result is handled.
        Host.waitFor(() -> true);
        assertEquals(shown, content.getChildCount());
    }

    /** The texts of the alert the app shows (GeneralDialogFragment), once shown. */
    private static java.util.List<String> alertTexts(FragmentActivity activity) {
        // Host.alert returns the alert being shown, and its texts are read from that view.
        return Host.texts(Host.alert(activity));
    }

    /**
     * Reads the whole response body into memory; job34 compares it with the server's stored bytes.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Job 33

    @Test
    public void job33_lockHolderAnswersAndTheThreadShowsIt() {
        // categoryIds is set to "7" on the server's question before the rabbi signs in, so the
        // thread downloads it with that value.
        Model.User asker = server().addUser("Asker", "asker@example.com", "asker-pass", 1);
        Model.Question q = server().addQuestion(asker.id, "Travel on Pesach", "May I travel?", false);
        q.categoryIds = "7";
        MainTabBarActivity tabs = loginAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity thread = openThread(tabs, q.id, "Travel on Pesach");

        // The lock must be taken before "Type an answer" is tapped; nextIntent captures the
        // RespondActivity intent so the result later goes back to that same request.
        tap(thread.findViewById(R.id.recyclerView), "Lock this question");
        tap(thread.findViewById(R.id.recyclerView), "Type an answer");
        Intent respondIntent = Host.nextIntent(RespondActivity.class);
        RespondActivity respond = Host.start(RespondActivity.class, respondIntent);
        EditText text = respond.findViewById(R.id.detailET);
        View send = respond.findViewById(R.id.doneButton);
        // "Yes" is too short to enable sending, while the longer text is enough, so the minimum
        // length lies between these two texts.
        text.setText("Yes");
        assertFalse(send.isEnabled());
        text.setText("Yes, you may travel.");
        assertTrue(send.isEnabled());
        send.performClick();
        Host.waitFor(respond::isFinishing);

        // Sending stores the answer, sets the question's status to 2 and releases the lock on the
        // server's model.
        assertEquals("Yes, you may travel.", server().answersOf(q.id).get(0).detail);
        assertEquals(2, q.status);
        assertNull(q.lockedBy);
        // RespondActivity was started separately from the thread, so its result is delivered by
        // hand to make the thread reload and show the answer.
        shadowOf(thread).receiveResult(respondIntent, Activity.RESULT_OK, null);
        Host.waitFor(() -> Host.texts(thread).contains("Yes, you may travel."));
    }

    // ---------------------------------------------------------------------------------------------
    // Job 34

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job34_askWithImageShowsInMyQuestions() throws Exception {
        server().addUser("Sarah", "sarah@example.com", "sarah-pass", 1);
        MainTabBarActivity tabs = loginAs("sarah@example.com", "sarah-pass");
        tap(tabs.findViewById(R.id.my_tabbar), tabs.getString(R.string.lblTabAsk));
        AskEditQuestionActivity ask = Host.follow(AskEditQuestionActivity.class);
        ((EditText) ask.findViewById(R.id.titleET)).setText("Candles on Friday");
        ((EditText) ask.findViewById(R.id.detailET)).setText("When do I light?");
        // The private choice made here is checked as isPrivate on the stored question.
        ask.findViewById(R.id.visibilitySCPrivate).performClick();
        // The picker row is found by the photoLibrary string, as it appears in the image sheet.
        attachImage(ask, ask.findViewById(R.id.addImageBtn), ask.getString(R.string.photoLibrary));
        ask.findViewById(R.id.doneButton).performClick();
        Host.waitFor(ask::isFinishing);

        Model.Question q = server().findQuestionByTitle("Candles on Friday");
        assertEquals("When do I light?", q.detail);
        assertTrue(q.isPrivate);
        assertEquals(1, q.imgNames.size());
        // Compares the bytes the server stored for the image with the bytes served at
        // serverImageRootPath plus its name, so the upload reached the served location.
        assertArrayEquals(server().image(q.imgNames.get(0)), fetch(Config.serverImageRootPath + q.imgNames.get(0)));

        // Switching to the My Questions tab must list the new question once that list reloads.
        tap(tabs.findViewById(R.id.my_tabbar), tabs.getString(R.string.lblTabMyQuestions));
        Host.waitFor(() -> Host.texts(tabs).contains("Candles on Friday"));
    }

    // ---------------------------------------------------------------------------------------------
    // Job 35

    @Test
    public void job35_askWithQuoteIsPrivateAndShowsTheQuote() {
        Model.User sarah = server().addUser("Sarah", "sarah@example.com", "sarah-pass", 1);
        Model.Question first = server().addQuestion(sarah.id, "Meat then milk", "How long to wait?", false);
        MainTabBarActivity tabs = loginAs("sarah@example.com", "sarah-pass");
        AnswersActivity thread = openThread(tabs, first.id, "Meat then milk");

        // askTV inside the thread's list starts an ask that quotes the open question.
        thread.findViewById(R.id.recyclerView).findViewById(R.id.askTV).performClick();
        AskEditQuestionActivity ask = Host.follow(AskEditQuestionActivity.class);
        // The ask screen shows the quote header, the quoted title in qqContentView, and has
        // Private preselected.
        assertTrue(Host.texts(ask).contains(ask.getString(R.string.askQuestionWithQuote)));
        assertTrue(Host.texts(ask.findViewById(R.id.qqContentView)).contains("Meat then milk"));
        assertTrue(ask.findViewById(R.id.visibilitySCPrivate).isSelected());
        ((EditText) ask.findViewById(R.id.titleET)).setText("And milk then meat?");
        ((EditText) ask.findViewById(R.id.detailET)).setText("Is there a wait the other way?");
        ask.findViewById(R.id.doneButton).performClick();
        Host.waitFor(ask::isFinishing);

        Model.Question q = server().findQuestionByTitle("And milk then meat?");
        // quotedQid links the new question to the quoted one, and the question is stored private.
        assertEquals(Integer.valueOf(first.id), q.quotedQid);
        assertTrue(q.isPrivate);
    }

    // ---------------------------------------------------------------------------------------------
    // Job 36

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job36_posterEditsTheQuestion() throws Exception {
        Model.User sarah = server().addUser("Sarah", "sarah@example.com", "sarah-pass", 1);
        Model.Question q = server().addQuestion(sarah.id, "Havdalah", "Which blessing?", false);
        MainTabBarActivity tabs = loginAs("sarah@example.com", "sarah-pass");
        AnswersActivity thread = openThread(tabs, q.id, "Havdalah");

        // Calling onRightButtonClicked with null opens the "more_actions" sheet without finding
        // the button view.
        thread.onRightButtonClicked(null);
        tapInDialog(thread, "more_actions", thread.getString(R.string.editQuestion));
        Intent editIntent = Host.nextIntent(AskEditQuestionActivity.class);
        AskEditQuestionActivity edit = Host.start(AskEditQuestionActivity.class, editIntent);
        // Done starts disabled on an edit, since the fields still hold the question's current
        // text.
        assertFalse(edit.findViewById(R.id.doneButton).isEnabled());
        ((EditText) edit.findViewById(R.id.titleET)).setText("Havdalah on Motzei Shabbat");
        ((EditText) edit.findViewById(R.id.detailET)).setText("Which blessings, in which order?");
        attachImage(edit, edit.findViewById(R.id.addImageBtn), edit.getString(R.string.photoLibrary));
        edit.findViewById(R.id.doneButton).performClick();
        Host.waitFor(edit::isFinishing);

        // q is the server's Model object, changed in place by the edit, so its fields can be read
        // directly.
        assertEquals("Havdalah on Motzei Shabbat", q.title);
        assertEquals("Which blessings, in which order?", q.detail);
        assertEquals(1, q.imgNames.size());
        // The local DB copy must list the same image names as the server.
        assertEquals(q.imgNames, app().mDb.getQuestionById(q.id).getImgNamesArray());
        // Handing back the result makes the thread reload and show the new title.
        shadowOf(thread).receiveResult(editIntent, Activity.RESULT_OK, null);
        Host.waitFor(() -> Host.texts(thread).contains("Havdalah on Motzei Shabbat"));
    }

    // ---------------------------------------------------------------------------------------------
    // Job 37

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job37_editAnswerChangesItOnTheServerAndLocally() throws Exception {
        Model.User asker = server().addUser("Asker", "asker@example.com", "asker-pass", 1);
        Model.Question q = server().addQuestion(asker.id, "Omer count", "Missed a night?", false);
        MainTabBarActivity tabs = loginAs("asker@example.com", "asker-pass");
        // The asker's own follow-up on the thread, then the thread downloads it.
        app().mWebAPI.submitAnswer(tabs, q.id, "I missed the count last night.", null, null, (ok, json, code) -> { });
        Host.waitFor(() -> server().answersOf(q.id).size() == 1);
        Model.Answer a = server().answersOf(q.id).get(0);
        openThread(tabs, q.id, "I missed the count last night.");

        // EditAnswerActivity is opened directly with the answer's id under "edited_answer_id".
        EditAnswerActivity edit = Host.start(EditAnswerActivity.class,
                new Intent(app(), EditAnswerActivity.class).putExtra("edited_answer_id", a.id));
        EditText text = edit.findViewById(R.id.detailET);
        // The field is prefilled with the answer's current text.
        assertEquals("I missed the count last night.", text.getText().toString());
        text.setText("I missed the count last night, with no blessing.");
        // This screen's sheet row is matched by the literal "From Photo Library" rather than the
        // photoLibrary string used for the other screens.
        attachImage(edit, edit.findViewById(R.id.addImageBtn), "From Photo Library");
        edit.findViewById(R.id.doneButton).performClick();
        Host.waitFor(edit::isFinishing);

        assertEquals("I missed the count last night, with no blessing.", a.detail);
        assertEquals(1, a.imgNames.size());
        // Answer.findById reads the local copy, which must carry both the new detail and the same
        // image names as the server.
        Answer local = Answer.findById(app().mDb, a.id);
        assertEquals("I missed the count last night, with no blessing.", local.detail);
        assertEquals(a.imgNames, local.getImgNamesArray());
    }

    // ---------------------------------------------------------------------------------------------
    // Rules and error paths

    @Test
    public void job33_askerReplyReopensTheArchivedQuestionAndTheDraftSurvives() {
        Model.User asker = server().addUser("Asker", "asker@example.com", "asker-pass", 1);
        Model.Question q = server().addQuestion(asker.id, "Fast of Esther", "Must I fast?", false);
        server().addAnswer(q.id, server().findUserByEmail("rabbi@example.com").id, "Yes, if you are well.");
        // Status 2 and previouslyAnswered are set on the server's question before login, so the
        // thread downloads them.
        q.status = 2;
        q.previouslyAnswered = true;
        MainTabBarActivity tabs = loginAs("asker@example.com", "asker-pass");
        AnswersActivity thread = openThread(tabs, q.id, "Yes, if you are well.");

        tap(thread.findViewById(R.id.recyclerView), thread.getString(R.string.reply));
        RespondActivity first = Host.follow(RespondActivity.class);
        assertTrue(Host.texts(first).contains(first.getString(R.string.reply)));
        ((EditText) first.findViewById(R.id.detailET)).setText("And if I am nursing?");
        // Leaving with back keeps the typed text as the local question's answer_draft.
        first.onBackPressed();
        assertEquals("And if I am nursing?", app().mDb.getQuestionById(q.id).answer_draft);

        tap(thread.findViewById(R.id.recyclerView), thread.getString(R.string.reply));
        RespondActivity again = Host.follow(RespondActivity.class);
        // Opening the reply screen again restores the saved draft into the field.
        assertEquals("And if I am nursing?", ((EditText) again.findViewById(R.id.detailET)).getText().toString());
        again.findViewById(R.id.doneButton).performClick();
        Host.waitFor(again::isFinishing);
        // Sending the reply moves the status from 2 to 1 on the server and locally, adds a second
        // answer, and clears the draft to an empty string.
        assertEquals(1, q.status);
        assertEquals(2, server().answersOf(q.id).size());
        assertEquals(1, app().mDb.getQuestionById(q.id).getStatus().value);
        assertEquals("", app().mDb.getQuestionById(q.id).answer_draft);
    }

    @Test
    public void job33_aRefusalIsShownAndA429MarksTheAnswerPending() {
        Model.User asker = server().addUser("Asker", "asker@example.com", "asker-pass", 1);
        Model.Question q = server().addQuestion(asker.id, "Mezuzah", "Which doors?", false);
        // categoryIds is set to "8" on the server's question before the rabbi signs in.
        q.categoryIds = "8";
        MainTabBarActivity tabs = loginAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity thread = openThread(tabs, q.id, "Mezuzah");
        tap(thread.findViewById(R.id.recyclerView), "Lock this question");
        tap(thread.findViewById(R.id.recyclerView), "Type an answer");
        Intent respondIntent = Host.nextIntent(RespondActivity.class);
        RespondActivity respond = Host.start(RespondActivity.class, respondIntent);
        EditText text = respond.findViewById(R.id.detailET);

        // Another rabbi took the lock meanwhile: the server refuses, the screen stays with the error.
        Integer me = q.lockedBy;
        q.lockedBy = server().findUserByEmail("rabbi2@example.com").id;
        text.setText("Every door of a room.");
        respond.findViewById(R.id.doneButton).performClick();
        // The server's refusal message is shown in an alert, the screen stays open, and no answer
        // is stored.
        assertTrue(alertTexts(respond).contains("Please lock the question before answering."));
        assertFalse(respond.isFinishing());
        assertTrue(server().answersOf(q.id).isEmpty());

        // With approval on, the server answers 429: the answer is pending and the draft cleared.
        q.lockedBy = me;
        server().setAnswerApproval(true);
        text.setText("Every door of a room, but not the bathroom.");
        respond.findViewById(R.id.doneButton).performClick();
        Host.waitFor(respond::isFinishing);
        // The answer lands in pendingAnswers, not among the question's answers.
        assertEquals(1, server().pendingAnswers().size());
        assertTrue(server().answersOf(q.id).isEmpty());
        Question local = app().mDb.getQuestionById(q.id);
        // Locally the question is marked answer_pending, and its draft is cleared to an empty
        // string.
        assertTrue(local.answer_pending);
        assertEquals("", local.answer_draft);
        shadowOf(thread).receiveResult(respondIntent, Activity.RESULT_OK, null);
        // After the result, the thread shows the pending-approval message instead of an answer.
        Host.waitFor(() -> Host.texts(thread).contains(thread.getString(R.string.yourAnswerForThisQuestionIsPendingApproval)));
    }

    @Test
    public void job33_anAnswerAcceptedWhileTheScreenIsAwayIsStoredAndAMissingQuestionClosesIt() {
        Model.Question q = server().addQuestion(server().addUser("Asker", "asker@example.com", "asker-pass", 1).id,
                "Shofar", "How many blasts?", false);
        // The lock is set on the server directly, so the reply screen can be used without tapping
        // Lock.
        q.lockedBy = server().findUserByEmail("rabbi@example.com").id;
        openThread(loginAs("rabbi@example.com", "rabbi-pass"), q.id, "Shofar");
        Intent respondIntent = new Intent(app(), RespondActivity.class).putExtra("question_id", q.id);
        // buildActivity with setup returns a controller, which is needed to pause the screen
        // before the reply arrives.
        ActivityController<RespondActivity> respond = Robolectric.buildActivity(RespondActivity.class, respondIntent).setup();
        ((EditText) respond.get().findViewById(R.id.detailET)).setText("One hundred.");
        respond.get().findViewById(R.id.doneButton).performClick();
        respond.pause(); // the person leaves before the reply comes
        Host.waitFor(respond.get()::isFinishing);
        // Although the screen was paused, the reply still clears the draft and stores exactly one
        // Answer locally for this question_id.
        assertEquals("", app().mDb.getQuestionById(q.id).answer_draft);
        assertEquals(1, app().mDb.mRealm.where(Answer.class).equalTo("question_id", q.id).count());

        // putExtra replaces question_id with q.id + 1, an id the app doesn't have stored, and
        // RespondActivity finishes at once.
        assertTrue(Host.start(RespondActivity.class, respondIntent.putExtra("question_id", q.id + 1)).isFinishing());
    }

    @Test
    public void job33_34_37_aFailedPickLeavesTheScreenUsable() {
        Model.User asker = server().addUser("Asker", "asker@example.com", "asker-pass", 1);
        Model.Question q = server().addQuestion(asker.id, "Sukkah", "How tall?", false);
        Model.Answer a = server().addAnswer(q.id, asker.id, "Is ten handbreadths enough?");
        // Opening the thread stores the question and the answer locally, which EditAnswerActivity
        // and RespondActivity look up by id.
        openThread(loginAs("asker@example.com", "asker-pass"), q.id, "Is ten handbreadths enough?");
        // A plain intent opens the ask screen for a new question.
        AskEditQuestionActivity ask = Host.start(AskEditQuestionActivity.class, new Intent(app(), AskEditQuestionActivity.class));
        failedPick(ask, ask.findViewById(R.id.addImageBtn), ask.getString(R.string.photoLibrary));
        EditAnswerActivity edit = Host.start(EditAnswerActivity.class,
                new Intent(app(), EditAnswerActivity.class).putExtra("edited_answer_id", a.id));
        failedPick(edit, edit.findViewById(R.id.addImageBtn), "From Photo Library");
        RespondActivity reply = Host.start(RespondActivity.class, new Intent(app(), RespondActivity.class).putExtra("question_id", q.id));
        failedPick(reply, reply.findViewById(R.id.addImageBtn), reply.getString(R.string.photoLibrary));
    }

    @Test
    public void job34_doneNeedsTitleAndDetailAndARefusalIsShownWithNothingSent() {
        server().addUser("Sarah", "sarah@example.com", "sarah-pass", 1);
        MainTabBarActivity tabs = loginAs("sarah@example.com", "sarah-pass");
        // Holiday mode is turned on before Ask is tapped, so opening the ask screen already shows
        // the holiday alert.
        server().setHoliday(true, "Questions are closed for the holiday.");
        tap(tabs.findViewById(R.id.my_tabbar), tabs.getString(R.string.lblTabAsk));
        AskEditQuestionActivity ask = Host.follow(AskEditQuestionActivity.class);
        assertTrue(alertTexts(ask).contains("Questions are closed for the holiday."));
        // The first alert is removed with commitNow, so the alert found after Done must be a new
        // one.
        ask.getSupportFragmentManager().beginTransaction()
                .remove(ask.getSupportFragmentManager().findFragmentByTag("GeneralDialogFragment")).commitNow();

        EditText title = ask.findViewById(R.id.titleET);
        EditText detail = ask.findViewById(R.id.detailET);
        View done = ask.findViewById(R.id.doneButton);
        // A title alone, or a blank title with a detail, keeps Done disabled; both fields need
        // text that isn't only spaces.
        title.setText("Chametz");
        assertFalse(done.isEnabled());
        title.setText("  ");
        detail.setText("Sell it or burn it?");
        assertFalse(done.isEnabled());
        title.setText("Chametz");
        assertTrue(done.isEnabled());
        // With the holiday on, Done shows the alert again, the screen stays open, and no question
        // is created.
        done.performClick();
        assertTrue(alertTexts(ask).contains("Questions are closed for the holiday."));
        assertFalse(ask.isFinishing());
        assertNull(server().findQuestionByTitle("Chametz"));
    }

    @Test
    public void job35_36_visibilityIsLockedByAQuoteOrAnEarlierPrivacy() {
        Model.User sarah = server().addUser("Sarah", "sarah@example.com", "sarah-pass", 1);
        Model.Question open = server().addQuestion(sarah.id, "Tzitzit", "At night?", false);
        Model.Question hidden = server().addQuestion(sarah.id, "Family matter", "Privately asked.", true);
        MainTabBarActivity tabs = loginAs("sarah@example.com", "sarah-pass");

        AnswersActivity thread = openThread(tabs, open.id, "Tzitzit");
        thread.findViewById(R.id.recyclerView).findViewById(R.id.askTV).performClick();
        AskEditQuestionActivity ask = Host.follow(AskEditQuestionActivity.class);
        // Choosing Public while a quote is attached shows cantMakePublicWhenQuotedQuestionAdded
        // and leaves Private selected.
        ask.findViewById(R.id.visibilitySCPublic).performClick();
        Host.waitFor(() -> Host.texts(ask).contains(ask.getString(R.string.cantMakePublicWhenQuotedQuestionAdded)));
        assertTrue(ask.findViewById(R.id.visibilitySCPrivate).isSelected());
        // Deleting the quote needs the yes confirmation; after that qqContentView hides, the
        // header returns to askAQuestion, and Public can be chosen.
        ask.findViewById(R.id.deleteQQButton).performClick();
        tapInDialog(ask, "GeneralDialogFragment", ask.getString(R.string.yes));
        Host.waitFor(() -> ask.findViewById(R.id.qqContentView).getVisibility() == View.GONE);
        assertTrue(Host.texts(ask).contains(ask.getString(R.string.askAQuestion)));
        ask.findViewById(R.id.visibilitySCPublic).performClick();
        assertTrue(ask.findViewById(R.id.visibilitySCPublic).isSelected());

        // The second question was stored private, so on edit Public is refused with
        // cantMakePublicWhenPreviouslyIsPrivate.
        AnswersActivity privateThread = openThread(tabs, hidden.id, "Family matter");
        privateThread.onRightButtonClicked(null);
        tapInDialog(privateThread, "more_actions", privateThread.getString(R.string.editQuestion));
        AskEditQuestionActivity edit = Host.follow(AskEditQuestionActivity.class);
        edit.findViewById(R.id.visibilitySCPublic).performClick();
        Host.waitFor(() -> Host.texts(edit).contains(edit.getString(R.string.cantMakePublicWhenPreviouslyIsPrivate)));
        assertTrue(edit.findViewById(R.id.visibilitySCPrivate).isSelected());
    }

    @Test
    public void job36_aRabbiEditsAnyQuestionButNotItsImagesAndAnAnsweredPosterCannot() {
        Model.User sarah = server().addUser("Sarah", "sarah@example.com", "sarah-pass", 1);
        Model.Question q = server().addQuestion(sarah.id, "Eruv", "Can I carry?", false);
        // addImage stores 2048 zero bytes and returns the name added to the question's images.
        q.imgNames.add(server().addImage(new byte[2048]));
        server().addAnswer(q.id, server().findUserByEmail("rabbi@example.com").id, "Only inside the eruv.");
        MainTabBarActivity tabs = loginAs("sarah@example.com", "sarah-pass");
        AnswersActivity asker = openThread(tabs, q.id, "Only inside the eruv.");
        asker.onRightButtonClicked(null);
        // Waits until the sheet's fragment has a view before reading it; for the poster of a
        // question that has an answer, the Edit option is absent.
        Host.waitFor(() -> asker.getSupportFragmentManager().findFragmentByTag("more_actions") != null
                && asker.getSupportFragmentManager().findFragmentByTag("more_actions").getView() != null);
        assertFalse(Host.texts(asker.getSupportFragmentManager().findFragmentByTag("more_actions").getView())
                .contains(asker.getString(R.string.editQuestion)));

        // Signs in again as the rabbi, giving new tabs for that session.
        tabs = loginAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity thread = openThread(tabs, q.id, "Eruv");
        thread.onRightButtonClicked(null);
        tapInDialog(thread, "more_actions", thread.getString(R.string.editQuestion));
        AskEditQuestionActivity edit = Host.follow(AskEditQuestionActivity.class);
        // For the rabbi, adding images is disabled and each image row's delete button is hidden;
        // exactly one row exists, the image added above.
        assertFalse(edit.findViewById(R.id.addImageBtn).isEnabled());
        ViewGroup rows = edit.findViewById(R.id.container);
        int imageRows = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof ImageRowView) {
                imageRows++;
                assertEquals(View.GONE, ((ImageRowView) rows.getChildAt(i)).mDeleteButton.getVisibility());
            }
        }
        assertEquals(1, imageRows);
        ((EditText) edit.findViewById(R.id.titleET)).setText("Carrying on Shabbat with an eruv");
        edit.findViewById(R.id.doneButton).performClick();
        Host.waitFor(edit::isFinishing);
        // The rabbi's title change is stored, and the image count stays 1.
        assertEquals("Carrying on Shabbat with an eruv", q.title);
        assertEquals(1, q.imgNames.size());
    }

    @Test
    public void job37_doneNeedsTextAndAServerRefusalIsShown() {
        Model.User asker = server().addUser("Asker", "asker@example.com", "asker-pass", 1);
        Model.Question q = server().addQuestion(asker.id, "Tashlich", "Where?", false);
        Model.Answer a = server().addAnswer(q.id, asker.id, "Is a well enough?");
        MainTabBarActivity tabs = loginAs("asker@example.com", "asker-pass");
        openThread(tabs, q.id, "Is a well enough?");
        EditAnswerActivity edit = Host.start(EditAnswerActivity.class,
                new Intent(app(), EditAnswerActivity.class).putExtra("edited_answer_id", a.id));
        EditText text = edit.findViewById(R.id.detailET);
        View done = edit.findViewById(R.id.doneButton);
        // Done is disabled for the unchanged text and for blank text, and enabled for "Ok?", which
        // the server then refuses as too short.
        assertFalse(done.isEnabled());
        text.setText("   ");
        assertFalse(done.isEnabled());
        text.setText("Ok?");
        assertTrue(done.isEnabled());
        done.performClick();
        assertTrue(alertTexts(edit).contains("The answer is too short."));
        assertFalse(edit.isFinishing());
        // The refused edit leaves the detail unchanged on the server and in the local copy.
        assertEquals("Is a well enough?", a.detail);
        assertEquals("Is a well enough?", Answer.findById(app().mDb, a.id).detail);
    }
}
