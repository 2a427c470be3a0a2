/*
 * Robolectric tests that drive the question-thread screen against a stub server, from the app's
 * start. Each test seeds questions, answers and users through `server()`, calls `launchAs` to
 * start or reuse the tab activity and sign in, then opens `AnswersActivity` for one question id.
 * It taps visible text the way a person would, then checks the stub server's model and the local
 * database copy read by `local`. Several tests change server model objects between screens, so the
 * app meets data that changed after it last loaded. The `tabs` field is shared by every `launchAs`
 * call within one test.
 */
package com.melbevel.instarabbi;

import static com.melbevel.instarabbi.Host.app;
import static com.melbevel.instarabbi.Host.member;
import static com.melbevel.instarabbi.Host.server;
import static com.melbevel.instarabbi.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.main.answer_list.AnswersActivity;
import com.melbevel.instarabbi.main.answer_list.RespondActivity;
import com.melbevel.instarabbi.main.answer_list.edit_question_category.EditQuestionCategoryActivity;
import com.melbevel.instarabbi.main.ask_edit_question.AskEditQuestionActivity;
import com.melbevel.instarabbi.main.ask_edit_question.ImageViewerActivity;

import stubserver.Model;

/** Jobs 22–32: a question thread and the actions on it, from the app's start. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class QuestionThreadTest {
    /**
     * Null at the start of each test, because JUnit 4 makes a new instance per test method; once
     * set, later `launchAs` calls sign in on the same activity instead of launching again.
     */
    private MainTabBarActivity tabs;

    /** Starts the app; with an email, logs in through the app's own login call. */
    private void launchAs(String email, String password) {
        // Launching only once lets one test switch users, as in job27 and job29, without stacking
        // a second main activity.
        if (tabs == null) {
            tabs = Host.launch();
        }
        // A null email leaves the app anonymous, which job23, job30 and job32 rely on.
        if (email != null) {
            Host.signIn(tabs, email, password);
        }
    }

    /** Opens the thread as the lists do, and waits for its first download. */
    private AnswersActivity open(int qid) {
        return Host.openQuestion(tabs, qid);
    }

    /** More → the sheet's row → the confirm button, as a person taps them. */
    private static void action(FragmentActivity a, String row, String confirm) {
        // The confirm step is skipped when `confirm` is null, as for Share, which has no dialog.
        tap(a, "More");
        tap(a, row);
        if (confirm != null) {
            tap(a, confirm);
        }
    }

    private static boolean shows(FragmentActivity a, String text) {
        return Host.find(a, text) != null;
    }

    /**
     * Returns null once the app has removed the question from its local store, which job22 and
     * job28 assert after a hidden or deleted question.
     */
    private static Question local(int qid) {
        return app().mDb.getQuestionById(qid);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8×8 RGB image encoded as PNG gives real, decodable bytes, so image views in the
        // thread and the viewer get a drawable.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void job22_threadShowsQuestionAndAnswers() throws Exception {
        Model.User asker = member("Sarah");
        Model.Question quoted = server().addQuestion(asker.id, "Earlier question", "Before", false);
        Model.Question q = server().addQuestion(asker.id, "Milk after meat", "How long to wait?", false);
        // Linking an earlier question makes the thread show its title as a tappable quote, checked
        // at the end of this test.
        q.quotedQid = quoted.id;
        // Category id 5 is expected to show as "Meat and milk" in the text list below.
        q.categoryIds = "5";
        q.imgNames.add(server().addImage(png()));
        Model.User rabbi = server().findUserByEmail("rabbi@example.com");
        server().addAnswer(q.id, rabbi.id, "Six hours. Disclaimer: ask your local rabbi.");
        server().addAnswer(q.id, asker.id, "Thanks! The disclaimer is noted.");
        launchAs("rabbi@example.com", "rabbi-pass");
        // A one-element array lets the lambda set a result that `waitFor` can poll.
        boolean[] saved = new boolean[1];
        // Saving through the web API before opening makes the thread show a saved count of "1",
        // which is among the texts checked below.
        app().mWebAPI.saveQuestion(tabs, q.id, true, null, (ok, json, code) -> saved[0] = ok);
        Host.waitFor(() -> saved[0]);

        AnswersActivity a = open(q.id);
        Host.waitFor(() -> shows(a, "Six hours."));
        for (String text : new String[]{"Milk after meat", "How long to wait?", "Earlier question",
                "Thanks! The disclaimer is noted.", "1", "Meat and milk", "Lock this question"}) {
            assertTrue(text + " in " + Host.texts(a), shows(a, text));
        }
        // The rabbi's answer is stored with its disclaimer, yet the screen must not show the text
        // after it; the asker's reply mentioning "disclaimer" is still shown in full.
        assertFalse(Host.texts(a).toString().contains("local rabbi"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageRecyclerView).getVisibility());
        // Both answers must be stored locally under this question's id, not only drawn.
        assertEquals(2, app().mDb.mRealm.where(com.melbevel.instarabbi.data.model.Answer.class)
                .equalTo("question_id", q.id).count());

        tap(a, "Earlier question");
        // Tapping the quoted title starts another thread screen whose `questionId` extra is the
        // quoted question's id.
        assertEquals(quoted.id, Host.nextIntent(AnswersActivity.class).getIntExtra("questionId", -1));
    }

    @Test
    public void job22_hiddenQuestionIsDroppedWithNotice() {
        Model.User asker = member("Sarah");
        Model.Question q = server().addQuestion(asker.id, "Soon private", "Detail", false);
        member("Reader");
        launchAs("reader@example.com", "pass-Reader");
        // The first open stores the question locally; the second open, after the server hides it,
        // must drop that copy and show the notice.
        AnswersActivity first = open(q.id);
        assertNotNull(local(q.id));
        first.finish();

        q.isPrivate = true;
        AnswersActivity a = open(q.id);
        Host.waitFor(() -> shows(a, "This question was deleted or set to private."));
        assertNull(local(q.id));
        tap(a, "OK");
        Host.waitFor(a::isFinishing);
    }

    @Test
    public void job23_shareCarriesPublicLinkAndIsLogged() throws Exception {
        Model.User asker = member("Sarah");
        Model.Question q = server().addQuestion(asker.id, "Share me", "Detail", false);
        launchAs(null, null);
        AnswersActivity a = open(q.id);

        action(a, "Share", null);
        // The started activity is polled until a chooser appears, since other intents may be
        // started first.
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(next[0].getAction()));
        Intent chooser = next[0];
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the public base URL followed by the question's public id, not its
        // numeric id.
        assertEquals(com.melbevel.instarabbi.data.Config.publicBaseURL + q.publicId, send.getStringExtra(Intent.EXTRA_TEXT));

        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending the chooser's result sender with a chosen component mimics the person picking an
        // app; the app then logs the share with that component's package.
        sender.sendIntent(a, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.mail", "com.example.mail.Compose")), null, null);
        Host.waitFor(() -> server().shares().size() == 1);
        assertEquals("com.example.mail", server().shares().get(0).socialMedia);
        // The share record holds the package name, the question id as a string, and content type
        // 0.
        assertEquals(String.valueOf(q.id), server().shares().get(0).data);
        assertEquals(0, server().shares().get(0).contentType);
    }

    @Test
    public void job24_posterMakesQuestionPrivate() {
        Model.User asker = member("Sarah");
        Model.Question q = server().addQuestion(asker.id, "Public for now", "Detail", false);
        launchAs("sarah@example.com", "pass-Sarah");
        AnswersActivity a = open(q.id);
        // The "Private" badge is absent before the action, so its later appearance proves the
        // change.
        assertFalse(shows(a, "Private"));

        action(a, "Make private", "Yes");
        Host.waitFor(() -> shows(a, "Private"));
        assertTrue(server().findQuestion(q.id).isPrivate);
        assertTrue(local(q.id).is_private);
    }

    @Test
    public void job25_rabbiClosesLiveQuestion() {
        Model.Question q = server().addQuestion(member("Sarah").id, "Close me", "Detail", false);
        launchAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity a = open(q.id);

        action(a, "Close this question", "Close");
        Host.waitFor(a::isFinishing);
        // Server status 2 pairs with local `ARCHIVED`, as this and the next line assert together.
        assertEquals(2, server().findQuestion(q.id).status);
        assertEquals(QuestionStatus.ARCHIVED, local(q.id).getStatus());
    }

    @Test
    public void job26_rabbiReopensArchivedQuestion() {
        Model.Question q = server().addQuestion(member("Sarah").id, "Reopen me", "Detail", false);
        q.status = 2;
        launchAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity a = open(q.id);

        action(a, "Reopen this question", "Reopen");
        Host.waitFor(a::isFinishing);
        // Server status 1 pairs with local `LIVE` after reopening.
        assertEquals(1, server().findQuestion(q.id).status);
        assertEquals(QuestionStatus.LIVE, local(q.id).getStatus());
    }

    @Test
    public void job27_closeThreadPermanently() {
        Model.Question q = server().addQuestion(member("Sarah").id, "Answered", "Detail", false);
        q.status = 2;
        launchAs("sarah@example.com", "pass-Sarah");
        AnswersActivity before = open(q.id);
        // Before the permanent close, the poster can still reply to an archived question; after
        // it, the Reply control must be gone.
        assertTrue(shows(before, "Reply"));
        before.finish();

        launchAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity a = open(q.id);
        action(a, "Close thread permanently", "Close");
        Host.waitFor(() -> shows(a, "This question is closed permanently."));
        assertTrue(server().findQuestion(q.id).closed);
        assertTrue(local(q.id).closed);

        launchAs("sarah@example.com", "pass-Sarah");
        AnswersActivity after = open(q.id);
        assertFalse(shows(after, "Reply"));
    }

    @Test
    public void job28_posterDeletesQuestion() {
        Model.Question q = server().addQuestion(member("Sarah").id, "Delete me", "Detail", false);
        launchAs("sarah@example.com", "pass-Sarah");
        AnswersActivity a = open(q.id);

        action(a, "Delete this question", "Delete");
        Host.waitFor(a::isFinishing);
        // Deletion must remove the question on both the server and the local store.
        assertNull(server().findQuestion(q.id));
        assertNull(local(q.id));
    }

    @Test
    public void job29_lockShowsHolderToOthersAndUnlockReleases() {
        Model.Question q = server().addQuestion(member("Sarah").id, "Lock me", "Detail", false);
        Model.User rabbi = server().findUserByEmail("rabbi@example.com");
        launchAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity a = open(q.id);
        tap(a, "Lock this question");
        Host.waitFor(() -> shows(a, "You are answering this question."));
        // `lockedBy` is an `Integer`, so the expected id is boxed for `assertEquals`.
        assertEquals(Integer.valueOf(rabbi.id), server().findQuestion(q.id).lockedBy);
        a.finish();

        launchAs("sarah@example.com", "pass-Sarah");
        AnswersActivity other = open(q.id);
        // Another user sees the lock holder's name instead of a Lock button.
        assertTrue(shows(other, "Rabbi David Levi will answer this question."));
        other.finish();

        launchAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity again = open(q.id);
        tap(again, "Unlock this question");
        Host.waitFor(() -> shows(again, "Lock this question"));
        // Unlocking clears the server's holder, and the Lock button comes back.
        assertNull(server().findQuestion(q.id).lockedBy);
    }

    @Test
    public void job30_saveAndUnsave() {
        Model.User sarah = member("Sarah");
        Model.Question q = server().addQuestion(server().findUserByEmail("rabbi2@example.com").id,
                "Save me", "Detail", false);
        launchAs(null, null);
        AnswersActivity anonymous = open(q.id);
        // An anonymous save routes to the welcome screen and must record no save for the anonymous
        // user's uid.
        anonymous.findViewById(R.id.saveButton).performClick();
        Host.nextIntent(WelcomeActivity.class);
        assertFalse(server().isSaved(app().mDb.getCurrentUser().uid, q.id));
        anonymous.finish();

        launchAs("sarah@example.com", "pass-Sarah");
        AnswersActivity a = open(q.id);
        a.findViewById(R.id.saveButton).performClick();
        // Both the server record and the local `saved` flag are polled, since they update on
        // different steps.
        Host.waitFor(() -> server().isSaved(sarah.id, q.id) && local(q.id).saved);
        Host.waitFor(() -> shows(a, "1"));

        a.findViewById(R.id.saveButton).performClick();
        Host.waitFor(() -> !server().isSaved(sarah.id, q.id) && !local(q.id).saved);
        Host.waitFor(() -> !shows(a, "1"));
        // After unsaving, the stored total must be 0 rather than null.
        assertEquals(Integer.valueOf(0), local(q.id).total_saved);
    }

    @Test
    public void job31_rabbiSetsCategoriesFromTheCategoryLine() {
        Model.Question q = server().addQuestion(member("Sarah").id, "Which blessing?", "Detail", false);
        launchAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity a = open(q.id);

        tap(a, "No category selected");
        Intent edit = Host.nextIntent(EditQuestionCategoryActivity.class);
        // Robolectric only records the started intent, so the editor is started by hand with that
        // same intent.
        EditQuestionCategoryActivity editor = Host.start(EditQuestionCategoryActivity.class, edit);
        tap(editor, "Kashrut");
        tap(editor, "Meat and milk");
        tap(editor, "Update");
        Host.waitFor(editor::isFinishing);
        // The two picked categories reach the server as the comma-joined ids "4,5".
        assertEquals("4,5", server().findQuestion(q.id).categoryIds);

        // Feeding the editor's result back to the thread stands in for the normal activity-result
        // return; the category line then shows the names joined by ", ".
        shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Host.waitFor(() -> shows(a, "Kashrut, Meat and milk"));
    }

    @Test
    public void job31_answerAsksForCategoriesFirst() {
        Model.Question q = server().addQuestion(member("Sarah").id, "Uncategorised", "Detail", false);
        // Locking the question to this rabbi makes the answer field available.
        q.lockedBy = server().findUserByEmail("rabbi@example.com").id;
        launchAs("rabbi@example.com", "rabbi-pass");
        AnswersActivity a = open(q.id);

        // With no categories set, tapping the answer field sends the rabbi to the category editor
        // first.
        tap(a, "Type an answer");
        Intent edit = Host.nextIntent(EditQuestionCategoryActivity.class);
        EditQuestionCategoryActivity editor = Host.start(EditQuestionCategoryActivity.class, edit);
        tap(editor, "Pesach");
        tap(editor, "Update");
        Host.waitFor(editor::isFinishing);
        assertEquals("7", server().findQuestion(q.id).categoryIds);

        shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Only after the editor's result comes back does the thread start the reply screen for
        // this question.
        Intent respond = Host.nextIntent(RespondActivity.class);
        assertEquals(q.id, respond.getIntExtra("question_id", -1));
    }

    @Test
    public void job32_thumbnailOpensImageViewer() throws Exception {
        Model.Question q = server().addQuestion(member("Sarah").id, "A picture", "Detail", false);
        String name = server().addImage(png());
        q.imgNames.add(name);
        launchAs(null, null);
        AnswersActivity a = open(q.id);

        ImageView thumb = a.findViewById(R.id.theImageView);
        // The thumbnail loads asynchronously, so the test waits for a drawable before clicking.
        Host.waitFor(() -> thumb.getDrawable() != null);
        thumb.performClick();
        Intent view = Host.nextIntent(ImageViewerActivity.class);
        // The viewer gets the server image root path followed by the stored image name.
        assertEquals(com.melbevel.instarabbi.data.Config.serverImageRootPath + name, view.getStringExtra("ImageUri"));
        ImageViewerActivity viewer = Host.start(ImageViewerActivity.class, view);
        ImageView shown = viewer.findViewById(R.id.imageView);
        Host.waitFor(() -> shown.getDrawable() != null);
    }

    /** The rows of the sheet that More shows; the screen is then left. */
    private static java.util.List<String> sheet(AnswersActivity a) {
        // Waiting for "Share" works because every expected sheet in these tests starts with it.
        tap(a, "More");
        Host.waitFor(() -> shows(a, "Share"));
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Only these seven rows are checked; rows outside this list are not collected.
        for (String row : new String[]{"Share", "Make private", "Edit Question", "Close this question",
                "Reopen this question", "Close thread permanently", "Delete this question"}) {
            if (shows(a, row)) {
                rows.add(row);
            }
        }
        // Finishing the screen lets the next `open` start a fresh thread for another user or
        // question.
        a.finish();
        return rows;
    }

    @Test
    public void job24to28_sheetOffersActionsByRoleAndState() {
        Model.User sarah = member("Sarah");
        Model.Question answered = server().addQuestion(sarah.id, "Answered live", "Detail", false);
        server().addAnswer(answered.id, server().findUserByEmail("rabbi@example.com").id, "An answer.");
        Model.Question closed = server().addQuestion(sarah.id, "Closed for good", "Detail", false);
        // Status 2 together with `closed` makes this question archived and closed for good.
        closed.status = 2;
        closed.closed = true;
        server().addAnswer(closed.id, server().findUserByEmail("rabbi@example.com").id, "Closing answer.");

        launchAs(null, null);
        // An anonymous viewer gets only Share.
        assertEquals(java.util.Arrays.asList("Share"), sheet(open(answered.id)));
        launchAs("sarah@example.com", "pass-Sarah");
        assertEquals(java.util.Arrays.asList("Share", "Make private"), sheet(open(answered.id)));
        // The poster is offered Delete on the closed question but not on the live answered one.
        assertEquals(java.util.Arrays.asList("Share", "Make private", "Delete this question"), sheet(open(closed.id)));
        launchAs("rabbi2@example.com", "rabbi2-pass");
        // The second rabbi can edit the closed question but is not offered Close this question for
        // it, while the live one also offers it.
        assertEquals(java.util.Arrays.asList("Share", "Make private", "Edit Question"), sheet(open(closed.id)));
        assertEquals(java.util.Arrays.asList("Share", "Make private", "Edit Question", "Close this question"),
                sheet(open(answered.id)));
        launchAs("admin@example.com", "admin-pass");
        // The admin check is looser and only requires that Delete is offered on the closed
        // question.
        assertTrue(sheet(open(closed.id)).contains("Delete this question"));
    }

    /** Drops the stored question's poster, as a reply without one stores it; returns the screen. */
    private static AnswersActivity withoutPoster(AnswersActivity a, int qid) {
        // The local store requires a write transaction around the change, and the commit must
        // follow before the screen reads it.
        app().mDb.beginTransaction();
        local(qid).poster = null;
        app().mDb.commitTransaction();
        return a;
    }

    @Test
    public void job24to28_aNotificationWithoutAPosterStillGetsItsSheet() {
        Model.Question n = server().addQuestion(member("Sarah").id, "A notice", "Detail", false);
        // Marking the question as a notification changes the sheet's wording to notification rows
        // for the second rabbi.
        n.isNotification = true;
        member("Reader");
        launchAs("reader@example.com", "pass-Reader");
        // A reader still gets a sheet, holding only Share, even though the stored poster is null.
        assertEquals(java.util.Arrays.asList("Share"), sheet(withoutPoster(open(n.id), n.id)));

        launchAs("rabbi2@example.com", "rabbi2-pass");
        AnswersActivity a = withoutPoster(open(n.id), n.id);
        tap(a, "More");
        Host.waitFor(() -> shows(a, "Edit notification"));
        assertFalse(shows(a, "Delete this notification"));
        tap(a, "Edit notification");
        // Editing the notification opens the ask/edit screen prefilled with the notification's
        // title.
        AskEditQuestionActivity edit = Host.follow(AskEditQuestionActivity.class);
        assertEquals("A notice", Host.text(edit.getWindow().getDecorView(), R.id.titleET));
    }

    @Test
    public void job25to29_actionsOnAStaleScreenShowTheServersRefusal() {
        Model.User sarah = member("Sarah");
        Model.Question q = server().addQuestion(sarah.id, "Busy question", "Detail", false);
        launchAs("rabbi2@example.com", "rabbi2-pass");
        AnswersActivity a = open(q.id);

        // The server now holds a lock by another rabbi that this screen has not seen, so the Lock
        // tap must be refused with the holder's name.
        q.lockedBy = server().findUserByEmail("rabbi@example.com").id;
        tap(a, "Lock this question");
        Host.waitFor(() -> shows(a, "Rabbi David Levi is already answering this question."));
        tap(a, "OK");
        assertEquals(q.lockedBy, server().findQuestion(q.id).lockedBy);

        q.lockedBy = null;
        // Archiving on the server behind the screen makes Close fail with "not live", leaving the
        // screen open and the local status `LIVE`.
        q.status = 2;
        action(a, "Close this question", "Close");
        Host.waitFor(() -> shows(a, "This question is not live."));
        assertFalse(a.isFinishing());
        assertEquals(QuestionStatus.LIVE, local(q.id).getStatus());

        Model.Question mine = server().addQuestion(sarah.id, "Mine", "Detail", false);
        launchAs("sarah@example.com", "pass-Sarah");
        AnswersActivity own = open(mine.id);
        // An answer added after the poster opened the screen makes the server refuse the delete;
        // both copies of the question must remain.
        server().addAnswer(mine.id, server().findUserByEmail("rabbi@example.com").id, "Late answer.");
        action(own, "Delete this question", "Delete");
        Host.waitFor(() -> shows(own, "This question can't be deleted now."));
        assertNotNull(server().findQuestion(mine.id));
        assertNotNull(local(mine.id));
    }

    @Test
    public void job30_failedSaveRevertsTheButton() {
        Model.Question q = server().addQuestion(server().findUserByEmail("rabbi2@example.com").id,
                "Soon gone", "Detail", false);
        member("Sarah");
        launchAs("sarah@example.com", "pass-Sarah");
        AnswersActivity a = open(q.id);
        // The question turns private on the server after the screen loaded, so the save request
        // will fail.
        q.isPrivate = true;
        a.findViewById(R.id.saveButton).performClick();
        // The count shows "1" right after the click, before the server replies, and must drop back
        // once the failure returns.
        assertTrue(shows(a, "1"));
        // The redraw may bind a new row, so the count is looked up again.
        Host.waitFor(() -> !shows(a, "1"));
        assertFalse(local(q.id).saved);
    }
}
