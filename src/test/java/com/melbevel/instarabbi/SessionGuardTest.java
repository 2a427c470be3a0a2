/*
 * Robolectric tests that drive the app's activities against a local stub server and check two
 * guards: what happens when the server stops accepting a signed-in session, and how a holiday flag
 * reported by the server blocks some actions. Each test sets up its state through the Host
 * helpers, changes the stub server's data directly, taps a tab or row, then follows the activities
 * the app starts and reads the app's database to see the outcome. started() drains Robolectric's
 * queue of started activities, so each answer covers only intents queued since the previous call.
 */
package com.melbevel.instarabbi;

import static com.melbevel.instarabbi.Host.app;
import static com.melbevel.instarabbi.Host.dialogTexts;
import static com.melbevel.instarabbi.Host.launch;
import static com.melbevel.instarabbi.Host.server;
import static com.melbevel.instarabbi.Host.signIn;
import static com.melbevel.instarabbi.Host.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;


import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.melbevel.instarabbi.data.types.UserStatus;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.main.answer_list.AnswersActivity;
import com.melbevel.instarabbi.main.ask_edit_question.AskEditQuestionActivity;
import com.melbevel.instarabbi.register.RegisterVerifyActivity;

import stubserver.Model;
import stubserver.StubServer;

/** Jobs 8 and 9: the server rejecting the session, and the holiday gate. */
@RunWith(AppTestRunner.class)
public class SessionGuardTest {
    /**
     * Set on the stub server and then expected back word for word, both in the stored holiday
     * message and on screen.
     */
    private static final String HOLIDAY = "The rabbis are away for the festival.";

    /** A registered user, signed in, on fresh main tabs. */
    private static MainTabBarActivity signedInTabs(String name, String email) {
        // The password given to addUser is the one signIn then types.
        server().addUser(name, email, "pass-word-1", 1);
        signIn(launch(), email, "pass-word-1");
        return Host.start(MainTabBarActivity.class, new Intent(app(), MainTabBarActivity.class));
    }

    /** Taps the list row that shows the text. */
    private static void tapRow(Activity a, String text) {
        View v = null;
        // Waits first so the row is rendered; otherwise found would be empty and found.get(0)
        // would throw IndexOutOfBoundsException.
        Host.waitFor(() -> Host.texts(a).contains(text));
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Walks up from the first matching text view to the nearest ancestor with a click
        // listener, since a list row usually handles the click rather than its label; if none has
        // one, the text view itself is clicked.
        for (ViewParent p = found.get(0).getParent(); p instanceof View; p = p.getParent()) {
            if (((View) p).hasOnClickListeners()) {
                v = (View) p;
                break;
            }
        }
        (v == null ? found.get(0) : v).performClick();
    }

    /** Whether the app asked to start an activity of the class since the last look. */
    private static boolean started(Class<? extends Activity> cls) {
        boolean seen = false;
        // Reads until the queue is empty, so each call consumes every pending intent, not just a
        // matching one; an intent without a component never counts.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            seen |= i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
        }
        return seen;
    }

    @Test
    public void job8_rejectedSessionRestartsWithANewAnonymousSession() throws Exception {
        MainTabBarActivity tabs = signedInTabs("Sara Cohen", "sara@example.com");
        // The server restarts from its seed and no longer knows the session's token.
        int port = server().getPort();
        // Keeping the same port keeps the app's server address valid, while the new instance,
        // built from the seed file, no longer has the session token.
        server().stop();
        // Stored in the runner's shared field before server() is called again, which is how the
        // next line reaches the restarted instance.
        AppTestRunner.server = new StubServer(port, new File("stubs/server/seed.json"));
        server().start();

        // Tab 3 makes a request with the stale token; the app answers the rejection by going back
        // through RootActivity into fresh main tabs, with an anonymous current user.
        tab(tabs, 3).performClick();
        Host.follow(RootActivity.class);
        Host.follow(MainTabBarActivity.class);
        assertTrue(app().mDb.getCurrentUser().isAnonymous());
    }

    @Test
    public void job8_blockedOrDeletedAccountLogsOutAndUnverifiedOneMustVerify() {
        String[] emails = {"blocked@example.com", "deleted@example.com"};
        for (String email : emails) {
            MainTabBarActivity tabs = signedInTabs("Sara Cohen", email);
            Model.User u = server().findUserByEmail(email);
            // Status 3 is the value the sign-in tests also use for a blocked account; the other
            // email gets the deleted flag instead. Each pass signs in anew and expects the same
            // logout.
            if (email.startsWith("blocked")) {
                u.status = 3;
            } else {
                u.deleted = true;
            }
            tab(tabs, 3).performClick();
            Host.follow(RootActivity.class);
            Host.follow(MainTabBarActivity.class);
            assertTrue(email, app().mDb.getCurrentUser().isAnonymous());
        }

        MainTabBarActivity tabs = signedInTabs("Dan Levin", "dan@example.com");
        // Status 1 is what the app reads back as UNVERIFIED below; opening the ask screen then
        // sends the user on to verification.
        server().findUserByEmail("dan@example.com").status = 1;
        tab(tabs, 2).performClick();
        Host.follow(AskEditQuestionActivity.class);
        Host.nextIntent(RegisterVerifyActivity.class);
        assertEquals(UserStatus.UNVERIFIED, app().mDb.getCurrentUser().getStatus());
    }

    @Test
    public void job9_holidayStopsGatedActionsUntilItEnds() {
        server().setHoliday(true, HOLIDAY);
        MainTabBarActivity tabs = launch();
        // launch() sets off the holiday check; waiting lets its answer reach miscShared before the
        // message is compared.
        Host.waitFor(() -> app().mDb.miscShared.isHoliday());
        assertEquals(HOLIDAY, app().mDb.miscShared.holidayMessage());

        // The Archive list is empty: it shows the holiday message.
        tab(tabs, 3).performClick();
        Host.waitFor(() -> Host.texts(tabs).contains(HOLIDAY) && Host.texts(tabs).contains("Notification"));

        // Signing up is gated: the message again, and no sign-up screen.
        started(WelcomeActivity.class);
        // The bare started() call just above empties the queue, so this tap's outcome is judged on
        // its own.
        tab(tabs, 4).performClick();
        Host.waitFor(() -> dialogTexts(tabs).contains(HOLIDAY));
        assertFalse(started(WelcomeActivity.class));

        // With the holiday over, the same tap reaches the sign-up gate and the stored flag turns
        // false, so the app checked the server again.
        server().setHoliday(false, "");
        tab(tabs, 4).performClick();
        Host.nextIntent(WelcomeActivity.class);
        assertFalse(app().mDb.miscShared.isHoliday());
    }

    @Test
    public void job9_gateTrustsTodaysAnswerAndAskingShowsTheHoliday() {
        MainTabBarActivity tabs = signedInTabs("Sara Cohen", "sara@example.com");
        // A non-null last-checked date means signing in already asked the server about the holiday
        // and was told there is none.
        Host.waitFor(() -> app().mDb.miscShared.checkHolidayLastCheckedDate() != null);
        assertFalse(app().mDb.miscShared.isHoliday());

        // A holiday that starts later the same day: the gate goes on its answer from today.
        server().setHoliday(true, HOLIDAY);
        // The row still opens answers although the server now reports a holiday: the check already
        // made today is reused instead of repeated.
        tapRow(tabs, "Welcome to Rabbi Q&A");
        Host.nextIntent(AnswersActivity.class);

        // Asking meets the holiday on the server: the ask screen shows its message and it is stored.
        tab(tabs, 2).performClick();
        // The ask request itself meets the holiday on the server, so this time the message is
        // shown and miscShared switches to holiday.
        AskEditQuestionActivity ask = Host.follow(AskEditQuestionActivity.class);
        Host.waitFor(() -> dialogTexts(ask).contains(HOLIDAY));
        assertTrue(app().mDb.miscShared.isHoliday());
    }
}
