/*
 * Tests of the main tab screen against the stub server, using login, launch and tab helpers from
 * Host. The private helpers log in through the email form and return the tabs intent without
 * starting it. This lets a test change settings, such as the install date, before the tabs screen
 * is created. Other helpers read the fragment shown in the container, drain started activities to
 * find the store intent, fetch the server's record of the current user, and answer a pending
 * permission request. The tests cover tab switching for anonymous and logged-in users, the
 * additional-info redirect, sending and clearing the location, the review and update prompts, and
 * tab state across recreation and holidays.
 */
package com.melbevel.instarabbi;

import static com.melbevel.instarabbi.Host.alert;
import static com.melbevel.instarabbi.Host.app;
import static com.melbevel.instarabbi.Host.launch;
import static com.melbevel.instarabbi.Host.server;
import static com.melbevel.instarabbi.Host.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.melbevel.instarabbi.data.types.QuestionListFragmentType;
import com.melbevel.instarabbi.data.types.ReviewStatus;
import com.melbevel.instarabbi.login.LoginActivity;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.main.account.MyAccountFragment;
import com.melbevel.instarabbi.main.ask_edit_question.AskEditQuestionActivity;
import com.melbevel.instarabbi.main.question_list.QuestionListFragment;

import stubserver.Model;

/** Jobs 10–14: the main tab screen (tabs, additional-info gate, location, review and update prompts). */
@RunWith(AppTestRunner.class)
public class MainTabsTest {
    /** Logs in on the app's login screen (email mode) and returns the main-tabs intent it starts. */
    private static Intent logIn(String email, String password) {
        // The login screen is started directly, not reached from the tabs, so this overload suits
        // tests where the app has already launched once.
        LoginActivity login = Host.start(LoginActivity.class, new Intent(app(), LoginActivity.class));
        return logIn(login, email, password);
    }

    private static Intent logIn(LoginActivity login, String email, String password) {
        // The button is clicked exactly once before typing, which leaves the email and password
        // fields in use, as the doc comment says.
        login.findViewById(R.id.changeLoginTypeButton).performClick();
        Host.type(login, R.id.emailET, email);
        Host.type(login, R.id.passwordET, password);
        login.findViewById(R.id.loginButton).performClick();
        // The tabs intent is returned rather than started, so callers can adjust settings first or
        // start it several times, as the review test does.
        return Host.nextIntent(MainTabBarActivity.class);
    }

    private static Fragment shown(FragmentActivity a) {
        // The container can still be empty until the fragment transaction has run, so the helper
        // waits for a fragment before reading it.
        Host.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static QuestionListFragmentType listType(FragmentActivity a) {
        // The cast throws if the container holds another fragment, such as the account screen, so
        // it is used only when a question list is expected.
        return ((QuestionListFragment) shown(a)).mFragmentType;
    }

    /** Waits for the store intent (ACTION_VIEW on the app's market page). */
    private static Intent storeIntent() {
        // A one-element array carries the match out of the lambda, which may only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            // Each pass drains the started-activity queue. Intents that are not ACTION_VIEW are
            // consumed and dropped, and the loop stops at the first ACTION_VIEW intent.
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Model.User me() {
        // The app's current user uid is looked up on the stub server, so assertions read what the
        // app actually sent, not its local copy.
        return server().findUser(app().mDb.getCurrentUser().uid);
    }

    /** Answers the activity's pending location request as the system does ({} = interrupted). */
    private static void answerPermission(Activity a, int... results) {
        // Every queued start-for-result is drained, and only the last permission request is kept
        // as the one to answer.
        Intent request = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) {
                request = r.intent;
            }
        }
        // With no results the names array is empty, which stands for an interrupted request.
        // Otherwise fine location is the only name reported.
        String[] names = results.length == 0 ? new String[0] : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void job10_tabsSwitchAndAnonymousTabsOpenWelcome() {
        // Sarah is added so that the login later in this test has an account to use.
        server().addUser("Sarah Cohen", "sarah@example.com", "sarah-pass", 1);
        MainTabBarActivity anon = launch();
        assertEquals(QuestionListFragmentType.LIVE, listType(anon));
        // For an anonymous user, tags 1, 2 and 4 each start the welcome screen and leave the LIVE
        // list in place. Tag 3 alone switches the list, to ARCHIVED.
        for (int tag : new int[]{1, 2, 4}) {
            tab(anon, tag).performClick();
            Host.nextIntent(WelcomeActivity.class);
            assertEquals(QuestionListFragmentType.LIVE, listType(anon));
        }
        tab(anon, 3).performClick();
        Host.waitFor(() -> listType(anon) == QuestionListFragmentType.ARCHIVED);

        tab(anon, 4).performClick();
        WelcomeActivity welcome = Host.follow(WelcomeActivity.class);
        welcome.findViewById(R.id.loginButton).performClick();
        Intent next = logIn(Host.follow(LoginActivity.class), "sarah@example.com", "sarah-pass");
        // A login reached from the welcome screen marks the tabs intent with justLoggedIn set to
        // true.
        assertTrue(next.getBooleanExtra("justLoggedIn", false));

        MainTabBarActivity tabs = Host.start(MainTabBarActivity.class, next);
        // The greeting uses only the first name: "Sarah Cohen" becomes "Welcome, Sarah!".
        Host.waitFor(() -> Host.texts(tabs).contains("Welcome, Sarah!"));
        tab(tabs, 3).performClick();
        Host.waitFor(() -> listType(tabs) == QuestionListFragmentType.ARCHIVED);
        tab(tabs, 1).performClick();
        Host.waitFor(() -> listType(tabs) == QuestionListFragmentType.MY_QUESTIONS);
        assertTrue(((TabBarButton) tab(tabs, 1)).selected);
        tab(tabs, 4).performClick();
        Host.waitFor(() -> shown(tabs) instanceof MyAccountFragment);
        tab(tabs, 0).performClick();
        Host.waitFor(() -> listType(tabs) == QuestionListFragmentType.LIVE);
        // Tag 2 opens the ask screen as a separate activity. The LIVE list stays shown and tab 2
        // is not marked selected.
        tab(tabs, 2).performClick();
        Host.nextIntent(AskEditQuestionActivity.class);
        assertEquals(QuestionListFragmentType.LIVE, listType(tabs));
        assertFalse(((TabBarButton) tab(tabs, 2)).selected);
    }

    @Test
    public void job11_userWithoutAdditionalInfoIsSentToFillItIn() {
        Model.User u = server().addUser("Dan Katz", "dan@example.com", "dan-pass", 1);
        // With gender set to 0, the test expects the tabs screen to send this user to
        // AdditionalInfoActivity, tagged as coming from the question list.
        u.gender = 0;
        launch();
        Host.start(MainTabBarActivity.class, logIn("dan@example.com", "dan-pass"));
        Intent info = Host.nextIntent(AdditionalInfoActivity.class);
        assertEquals(AdditionalInfoActivity.FromScreenType.QuestionListScreen.value, info.getIntExtra("fromScreenType", -1));
    }

    @Test
    public void job12_locationIsSentWhenGrantedAndClearedWhenDenied() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Both coordinates are expected back on the server to three decimals: 31.77777 is sent as
        // "31.778" and 35.23456 as "35.235".
        here.setLatitude(31.77777);
        here.setLongitude(35.23456);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        launch();
        Host.waitFor(() -> "35.235".equals(me().longitude));
        assertEquals("31.778", me().latitude);

        // After denial, a fresh launch has to ask for the permission again. Answering DENIED then
        // clears both coordinates stored on the server.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainTabBarActivity tabs = launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(tabs).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(tabs, PackageManager.PERMISSION_DENIED);
        Host.waitFor(() -> me().latitude == null && me().longitude == null);
    }

    @Test
    public void job13_reviewPromptAfterThirtyDaysRecordsReviewedAndOpensTheStore() {
        launch();
        Intent next = logIn("rabbi@example.com", "rabbi-pass");
        // Thirty days and one minute puts the install date just past the review threshold. The
        // review rules test shows that 29 days gives the update prompt instead.
        app().mSettings.setInstallDate(DateTime.now().minusDays(30).minusMinutes(1));
        MainTabBarActivity tabs = Host.start(MainTabBarActivity.class, next);
        View d = alert(tabs);
        assertTrue(Host.texts(d).contains("Enjoying the app? Please write us a review."));
        d.findViewById(R.id.confirmButton).performClick();
        Intent store = storeIntent();
        assertEquals("market://details?id=com.melbevel.instarabbi", store.getDataString());
        // Confirming records Reviewed on the server and also sets the local asked-for-review flag.
        Host.waitFor(() -> me().reviewStatus == ReviewStatus.Reviewed.value);
        assertTrue(app().mDb.miscShared.hasAskedForReview());
    }

    @Test
    public void job14_updatePromptShowsNotesAndOpensTheStore() {
        // The notes are shown one per line with a "* " prefix: the list "Faster lists", "Dark
        // mode" becomes "* Faster lists\n* Dark mode".
        server().setLatestVersion("5.3.0", Arrays.asList("Faster lists", "Dark mode"));
        launch();
        MainTabBarActivity tabs = Host.start(MainTabBarActivity.class, logIn("rabbi@example.com", "rabbi-pass"));
        View d = alert(tabs);
        assertEquals("* Faster lists\n* Dark mode", ((TextView) d.findViewById(R.id.messageTV)).getText().toString());
        assertTrue(Host.texts(d).contains("A new update is available"));
        d.findViewById(R.id.confirmButton).performClick();
        assertEquals("market://details?id=com.melbevel.instarabbi", storeIntent().getDataString());
    }

    @Test
    public void tabRules_signUpGateWaitsOutTheHolidayAndRetappingKeepsTheTab() {
        // The holiday flag and message are set before launch, so the anonymous sign-up gate meets
        // the holiday from the start.
        server().setHoliday(true, "Closed for the festival");
        MainTabBarActivity anon = launch();
        Fragment live = shown(anon);
        // Tapping the tab already shown keeps the same fragment instance, not a rebuilt one.
        tab(anon, 0).performClick();
        assertSame(live, shown(anon));

        tab(anon, 1).performClick();
        assertTrue(Host.texts(alert(anon)).contains("Closed for the festival"));
        // Every queued start is drained to prove that the holiday alert took the place of the
        // welcome screen.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("WelcomeActivity"));
        }
        assertSame(live, shown(anon));

        server().setHoliday(false, null);
        // Once the holiday ends, the same tap starts the welcome screen, and the live list
        // fragment is still the same instance.
        tab(anon, 1).performClick();
        Host.nextIntent(WelcomeActivity.class);
        assertSame(live, shown(anon));
    }

    @Test
    public void tabRules_chosenTabSurvivesRecreation() {
        launch();
        // The tabs screen is built through a controller so the test can call recreate() on it.
        ActivityController<MainTabBarActivity> c = Robolectric.buildActivity(MainTabBarActivity.class,
                logIn("rabbi@example.com", "rabbi-pass")).setup();
        tab(c.get(), 3).performClick();
        Host.waitFor(() -> listType(c.get()) == QuestionListFragmentType.ARCHIVED);
        // Recreation rebuilds the activity. The ARCHIVED list and the selected state of tab 3 must
        // both come back.
        c.recreate();
        Host.waitFor(() -> listType(c.get()) == QuestionListFragmentType.ARCHIVED);
        assertTrue(((TabBarButton) tab(c.get(), 3)).selected);
        tab(c.get(), 1).performClick();
        Host.waitFor(() -> listType(c.get()) == QuestionListFragmentType.MY_QUESTIONS);
    }

    @Test
    public void locationRules_rationaleAsksAgainAndNoFixOrNoAnswerClearsIt() {
        // The rationale flag makes a denial show an explanation snackbar whose action asks for the
        // permission again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainTabBarActivity tabs = launch();
        // Coordinates are put on the server by hand so the test can see when the app clears them.
        me().latitude = "1.000";
        me().longitude = "2.000";
        answerPermission(tabs, PackageManager.PERMISSION_DENIED);
        Host.waitFor(() -> Host.texts(tabs).contains("Location access lets us tailor answers to where you are."));
        Object asked = shadowOf(tabs).getLastRequestedPermission();
        tabs.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertNotSame(asked, shadowOf(tabs).getLastRequestedPermission());
        // The repeated request uses request code 2, and the stored latitude is still untouched at
        // this point.
        assertEquals(2, shadowOf(tabs).getLastRequestedPermission().requestCode);
        assertEquals("1.000", me().latitude);
        // An empty answer, standing for an interrupted request, is what clears the coordinates
        // here.
        answerPermission(tabs);
        Host.waitFor(() -> me().latitude == null);

        me().latitude = "1.000";
        // The permission is granted, but no last known location is set in this test. With no fix
        // available, the launch clears the stored latitude and longitude.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        Host.waitFor(() -> me().latitude == null && me().longitude == null);
    }

    @Test
    public void reviewRules_notBeforeThirtyDaysSkipIsRecordedAndAskedOnce() {
        // A newer version is set so that the update prompt shows whenever the review prompt is not
        // due.
        server().setLatestVersion("6.0", Arrays.asList("New lists"));
        launch();
        Intent next = logIn("rabbi@example.com", "rabbi-pass");
        // At 29 days the review is not yet due, so the update prompt shows instead.
        app().mSettings.setInstallDate(DateTime.now().minusDays(29));
        View d = alert(Host.start(MainTabBarActivity.class, next));
        assertTrue(Host.texts(d).contains("A new update is available"));
        d.findViewById(R.id.cancelButton).performClick();

        // At 40 days the review prompt shows. Cancel records Skipped on the server and sets the
        // local asked flag.
        app().mSettings.setInstallDate(DateTime.now().minusDays(40));
        MainTabBarActivity tabs = Host.start(MainTabBarActivity.class, next);
        d = alert(tabs);
        assertTrue(Host.texts(d).contains("Review now"));
        d.findViewById(R.id.cancelButton).performClick();
        Host.waitFor(() -> me().reviewStatus == ReviewStatus.Skipped.value);
        assertTrue(app().mDb.miscShared.hasAskedForReview());

        // A third start goes back to the update prompt, so the review is asked only once.
        d = alert(Host.start(MainTabBarActivity.class, next));
        assertTrue(Host.texts(d).contains("A new update is available"));
    }
}
