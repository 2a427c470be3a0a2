/*
 * Robolectric tests for the anonymous user's way into an account: the welcome gate, Google and
 * Facebook results, phone and email login, the country-code list, password reset by email or text,
 * registration with code verification, and the additional-info form. Private helpers chain the
 * screens so a test can start deep in a flow: welcome() opens the gate from a fresh launch, and
 * login(), forgot(), resetVerify() and register() build on it, each following the activity the
 * previous tap started. Tests type into fields, check when buttons enable, feed sign-in results
 * back with receiveResult, and compare the stub server's user records with the app's current user.
 */
package com.melbevel.instarabbi;

import static com.melbevel.instarabbi.Host.app;
import static com.melbevel.instarabbi.Host.server;
import static com.melbevel.instarabbi.Host.type;
import static com.melbevel.instarabbi.Host.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.login.ForgotPasswordActivity;
import com.melbevel.instarabbi.login.LoginActivity;
import com.melbevel.instarabbi.login.RequestResetActivity;
import com.melbevel.instarabbi.login.ResetPasswordVerifyActivity;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.phone_list.PhoneListActivity;
import com.melbevel.instarabbi.register.RegisterEmailPhoneActivity;
import com.melbevel.instarabbi.register.RegisterNameActivity;
import com.melbevel.instarabbi.register.RegisterVerifyActivity;

import stubserver.Model;

/** Jobs 38–47: the sign-up/sign-in gate, login, country codes, password reset, registration, additional info. */
@RunWith(AppTestRunner.class)
public class SignInSignUpTest {
    /** From the launcher: the anonymous user taps the Account tab and gets the gate. */
    private static WelcomeActivity welcome() {
        // Tab 4 is the Account tab; for the anonymous user right after launch it leads to the
        // gate, which follow() waits for and returns.
        Host.tab(Host.launch(), 4).performClick();
        return Host.follow(WelcomeActivity.class);
    }

    private static LoginActivity login() {
        welcome().findViewById(R.id.loginButton).performClick();
        return Host.follow(LoginActivity.class);
    }

    /**
     * Looks the label up from resources so the tap matches the text the screen actually shows.
     */
    private static void tap(Activity a, int textId) {
        Host.tap(a, a.getString(textId));
    }

    /** Login switched to email, filled in and submitted. */
    private static void emailLogin(LoginActivity login, String email, String password) {
        // The type button is a toggle, so it is pressed only while the email field is hidden;
        // pressing it on an email form would switch back to phone.
        if (login.findViewById(R.id.emailET).getVisibility() != View.VISIBLE) {
            login.findViewById(R.id.changeLoginTypeButton).performClick();
        }
        type(login, R.id.emailET, email);
        type(login, R.id.passwordET, password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Login → Forgot password → search by email. */
    private static ForgotPasswordActivity forgot(String email) {
        LoginActivity login = login();
        tap(login, R.string.lblForgotPassword);
        ForgotPasswordActivity forgot = Host.follow(ForgotPasswordActivity.class);
        // Unlike emailLogin, this toggles without checking, so it relies on the forgot screen
        // opening in phone mode.
        forgot.findViewById(R.id.changeLoginTypeButton).performClick();
        type(forgot, R.id.emailET, email);
        forgot.findViewById(R.id.searchButton).performClick();
        return forgot;
    }

    private static ResetPasswordVerifyActivity resetVerify() {
        forgot("rabbi@example.com");
        RequestResetActivity request = Host.follow(RequestResetActivity.class);
        request.findViewById(R.id.radioButtonEmail).performClick();
        tap(request, R.string.lblGetCode);
        return Host.follow(ResetPasswordVerifyActivity.class);
    }

    /** Gate → name → email and password: the verify screen of a new unverified account. */
    private static RegisterVerifyActivity register(String name, String email) {
        welcome().findViewById(R.id.signUpButton).performClick();
        RegisterNameActivity nameScreen = Host.follow(RegisterNameActivity.class);
        type(nameScreen, R.id.nameET, name);
        nameScreen.findViewById(R.id.verifyButton).performClick();
        RegisterEmailPhoneActivity contact = Host.follow(RegisterEmailPhoneActivity.class);
        // Switches the contact screen from phone to email before typing; every registration uses
        // the same password.
        contact.findViewById(R.id.changeLoginTypeButton).performClick();
        type(contact, R.id.emailET, email);
        type(contact, R.id.passwordET, "new-secret");
        contact.findViewById(R.id.verifyButton).performClick();
        return Host.follow(RegisterVerifyActivity.class);
    }

    /** The next intent the activity started with the action (a sign-in stand-in's screen). */
    private static Intent started(Activity a, String action) {
        // Intents before the match are consumed and dropped; if the queue runs out first, the test
        // fails naming the action.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    private static Dialog latestDialogShowing(String text) {
        // A one-element array lets the lambda keep the dialog it found for the return. The
        // condition polls until a latest dialog exists and its joined texts contain the fragment,
        // so part of a sentence is enough.
        Dialog[] d = new Dialog[1];
        Host.waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) != null
                && String.join("\n", Host.texts(d[0].getWindow().getDecorView())).contains(text));
        return d[0];
    }

    @Test
    public void job38_gateLeadsOnAndGoogleSignInLogsIn() {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.signUpButton).performClick();
        // Each button is checked only through the next queued intent; the gate stays open, so the
        // same welcome activity is reused for the Google tap.
        Host.nextIntent(RegisterNameActivity.class);
        welcome.findViewById(R.id.loginButton).performClick();
        Host.nextIntent(LoginActivity.class);

        welcome.findViewById(R.id.googleButton).performClick();
        // The app starts Google's picker by action; answering that exact intent with RESULT_OK and
        // account extras plays the part of a chosen account.
        Intent signIn = started(welcome, GoogleSignInClient.ACTION_SIGN_IN);
        shadowOf(welcome).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-100").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Gina Gold")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "gina@example.com").putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "auth"));
        MainTabBarActivity tabs = Host.follow(MainTabBarActivity.class);

        // The Google id from the result is saved on the server account, and the greeting uses the
        // first word of the display name: Gina Gold gives Welcome, Gina!
        assertEquals("g-100", server().findUserByEmail("gina@example.com").googleId);
        User me = app().mDb.getCurrentUser();
        assertFalse(me.isAnonymous());
        assertEquals("gina@example.com", me.email);
        waitForText(tabs, "Welcome, Gina!");
    }

    @Test
    public void job38_socialSignInWithPasswordEmailOrCancelled() {
        WelcomeActivity welcome = welcome();
        // Kept to prove later that nothing replaced the anonymous user.
        Integer anonymousId = app().mDb.getCurrentUser().uid;

        // Cancelling the Google picker changes nothing.
        welcome.findViewById(R.id.googleButton).performClick();
        shadowOf(welcome).receiveResult(started(welcome, GoogleSignInClient.ACTION_SIGN_IN), Activity.RESULT_CANCELED, null);
        // Idling runs the result handling queued on the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(welcome).getNextStartedActivity()) != null; ) {
            // Intents without a component are allowed; any started screen fails here.
            assertNull("started " + i, i.getComponent());
        }
        assertEquals(anonymousId, app().mDb.getCurrentUser().uid);

        // Facebook with an email registered with a password: told so, still anonymous.
        welcome.findViewById(R.id.facebookButton).performClick();
        Intent fb = started(welcome, LoginManager.ACTION_LOGIN);
        shadowOf(welcome).receiveResult(fb, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-7").putExtra(LoginManager.EXTRA_TOKEN, "tok")
                .putExtra(LoginManager.EXTRA_NAME, "David").putExtra(LoginManager.EXTRA_EMAIL, "rabbi@example.com"));
        // The alert makes the message a sentence (first letter upper-cased).
        latestDialogShowing("Rabbi@example.com is already registered with a password");
        // The Facebook id stays unset on the existing password account.
        assertNull(server().findUserByEmail("rabbi@example.com").facebookId);
        assertTrue(app().mDb.getCurrentUser().isAnonymous());

        // Facebook without an email: told so, and the loading cover is taken off the screen.
        ViewGroup content = welcome.findViewById(android.R.id.content);
        // Child count of the content frame before the tap; a loading cover added over the screen
        // must be removed again, leaving the count equal.
        int shown = content.getChildCount();
        welcome.findViewById(R.id.facebookButton).performClick();
        shadowOf(welcome).receiveResult(started(welcome, LoginManager.ACTION_LOGIN), Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-8").putExtra(LoginManager.EXTRA_TOKEN, "tok"));
        latestDialogShowing("The app needs your email address to sign in.");
        assertEquals(shown, content.getChildCount());
    }

    @Test
    public void job39_phoneLoginOpensTabsWithWelcome() {
        LoginActivity login = login();
        // The country code defaults to US +1, so the typed (555) 010-0001 becomes +15550100001,
        // the number the reset tests also see.
        assertEquals("US +1", ((TextView) login.findViewById(R.id.phoneCCButton)).getText().toString());
        type(login, R.id.phoneET, "(555) 010-0001");
        type(login, R.id.passwordET, "rabbi-pass");
        login.findViewById(R.id.loginButton).performClick();

        MainTabBarActivity tabs = Host.follow(MainTabBarActivity.class);
        // The seeded account's name begins with Rabbi, giving this greeting, and the email
        // confirms the signed-in user is that account.
        waitForText(tabs, "Welcome, Rabbi!");
        assertEquals("rabbi@example.com", app().mDb.getCurrentUser().email);
    }

    @Test
    public void job39_loginChecksAndRefusals() {
        LoginActivity login = login();
        View button = login.findViewById(R.id.loginButton);
        // Login stays disabled for a five-digit phone, an email without a top-level domain and a
        // five-character password; each value is fixed in turn so only one rule fails at a time.
        type(login, R.id.phoneET, "12345");
        type(login, R.id.passwordET, "rabbi-pass");
        assertFalse(button.isEnabled());
        login.findViewById(R.id.changeLoginTypeButton).performClick();
        type(login, R.id.emailET, "rabbi@example");
        assertFalse(button.isEnabled());
        type(login, R.id.emailET, "rabbi@example.com");
        type(login, R.id.passwordET, "12345");
        assertFalse(button.isEnabled());

        // A wrong password leaves the anonymous user in place and shows the server's refusal on
        // the login screen.
        emailLogin(login, "rabbi@example.com", "wrong-pass");
        waitForText(login, "The email address or the password is incorrect.");
        assertTrue(app().mDb.getCurrentUser().isAnonymous());

        server().addUser("Unverified Person", "unverified@example.com", "secret1", 1).status = 1;
        emailLogin(login, "unverified@example.com", "secret1");
        // Status 1 sends the login to verification with cutOffRegistration set; the false default
        // would fail the check if the extra were absent.
        assertTrue(Host.nextIntent(RegisterVerifyActivity.class).getBooleanExtra("cutOffRegistration", false));

        server().addUser("Blocked Person", "blocked@example.com", "secret2", 1).status = 3;
        // Status 3 is refused with a blocked message instead of a sign-in.
        emailLogin(login, "blocked@example.com", "secret2");
        waitForText(login, "Your account is blocked.");
    }

    @Test
    public void job40_phoneListHighlightsAndReturnsTheTappedCode() {
        LoginActivity login = login();
        login.findViewById(R.id.phoneCCButton).performClick();
        Intent pick = Host.nextIntent(PhoneListActivity.class);
        // The captured intent is used to start the list by hand, since Robolectric only records
        // the start.
        PhoneListActivity list = Host.start(PhoneListActivity.class, pick);
        RecyclerView rows = list.findViewById(R.id.recyclerView);

        View current = Host.find(rows, "United States (US) +1");
        assertNotNull(current);
        View row = (View) current.getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkMark).getVisibility());
        // The first row is some other country: its check mark is hidden while the current one's is
        // visible.
        View other = rows.getChildAt(0);
        assertEquals(View.INVISIBLE, other.findViewById(R.id.checkMark).getVisibility());
        String tapped = ((TextView) other.findViewById(R.id.content)).getText().toString();

        other.performClick();
        Host.waitFor(list::isFinishing);
        // The finished list's result code and data are handed to the login screen as if the system
        // delivered them.
        shadowOf(login).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        String shown = ((TextView) login.findViewById(R.id.phoneCCButton)).getText().toString();
        // "Name (ISO) +code" in the list, "ISO +code" on the button.
        assertTrue(tapped + " / " + shown, tapped.endsWith("(" + shown.replace(" +", ") +")));
        // Confirms the tap really changed the code rather than matching the old one.
        assertFalse(shown.equals("US +1"));
    }

    @Test
    public void job41_forgotPasswordFindsTheAccount() {
        forgot("rabbi@example.com");
        Intent next = Host.nextIntent(RequestResetActivity.class);
        // The found account's id is passed on with both contacts masked: the phone +15550100001
        // keeps +15 and 01 with seven asterisks between, matching its twelve characters.
        assertEquals(server().findUserByEmail("rabbi@example.com").id, next.getIntExtra("requestResetUserId", -1));
        assertEquals("r***@example.com", next.getStringExtra("requestResetSendToEmail"));
        assertEquals("+15*******01", next.getStringExtra("requestResetSendToPhone"));

        // Started without a country code, a phone search uses the device's.
        ForgotPasswordActivity forgot = Host.start(ForgotPasswordActivity.class, new Intent(app(), ForgotPasswordActivity.class));
        // No country code is typed or passed in; finding the same account shows the device's code
        // resolves to +1 here.
        type(forgot, R.id.phoneET, "(555) 010-0001");
        forgot.findViewById(R.id.searchButton).performClick();
        assertEquals(server().findUserByEmail("rabbi@example.com").id,
                Host.nextIntent(RequestResetActivity.class).getIntExtra("requestResetUserId", -1));
    }

    @Test
    public void job41_forgotPasswordUnknownContactShowsTheServerMessage() {
        ForgotPasswordActivity forgot = forgot("nobody@example.com");
        // The text comes from the server's reply and is shown on the forgot screen, which stays
        // open.
        waitForText(forgot, "No account was found with this email address.");
    }

    @Test
    public void job42_requestResetSendsTheCodeToTheChosenContact() {
        forgot("rabbi@example.com");
        RequestResetActivity request = Host.follow(RequestResetActivity.class);
        // Both masked contacts are offered; with no choice made, the code below goes only to the
        // phone.
        assertTrue(Host.texts(request).contains("Text a code to +15*******01"));
        assertTrue(Host.texts(request).contains("Email a code to r***@example.com"));
        tap(request, R.string.lblGetCode);

        Intent next = Host.nextIntent(ResetPasswordVerifyActivity.class);
        // 2 is the send-to type that goes with the phone here, as the stored codes confirm: one
        // for the number, none for the email.
        assertEquals(2, next.getIntExtra("requestResetSendToType", -1));
        assertNotNull(server().lastCode("+15550100001"));
        assertNull(server().lastCode("rabbi@example.com"));
    }

    @Test
    public void job43_resetCodeAndNewPasswordReplaceTheOldOne() {
        ResetPasswordVerifyActivity reset = resetVerify();
        // The code is read back from the stub server for the email chosen in resetVerify().
        type(reset, R.id.codeET, server().lastCode("rabbi@example.com"));
        reset.findViewById(R.id.verifyButton).performClick();
        View update = reset.findViewById(R.id.updateButton);
        // Verification is asynchronous; the new-password fields appear only once the server
        // accepts the code.
        Host.waitFor(() -> reset.findViewById(R.id.passwordContainer).getVisibility() == View.VISIBLE);
        // Five characters keep the update button disabled, as on the login screen.
        type(reset, R.id.passwordET, "12345");
        assertFalse(update.isEnabled());
        type(reset, R.id.passwordET, "fresh-pass");
        update.performClick();
        // A successful reset also signs the user in and opens the main tabs.
        Host.follow(MainTabBarActivity.class);
        assertEquals("rabbi@example.com", app().mDb.getCurrentUser().email);

        // Logging in again (the screen as the gate starts it): the old password fails, the new one works.
        LoginActivity login = Host.start(LoginActivity.class, new Intent(app(), LoginActivity.class));
        // The old password is now refused, and the new one then signs in.
        emailLogin(login, "rabbi@example.com", "rabbi-pass");
        waitForText(login, "The email address or the password is incorrect.");
        emailLogin(login, "rabbi@example.com", "fresh-pass");
        Host.nextIntent(MainTabBarActivity.class);
    }

    @Test
    public void job43_wrongResetCodeShowsTheServerMessage() {
        ResetPasswordVerifyActivity reset = resetVerify();
        // Three digits keep verify disabled; four enable it, and the server then rejects the wrong
        // value.
        type(reset, R.id.codeET, "000");
        assertFalse(reset.findViewById(R.id.verifyButton).isEnabled());
        type(reset, R.id.codeET, "0000");
        reset.findViewById(R.id.verifyButton).performClick();
        waitForText(reset, "The code is incorrect.");
        // After the refusal the password fields stay hidden and the server password is unchanged.
        assertEquals(View.GONE, reset.findViewById(R.id.passwordContainer).getVisibility());
        assertEquals("rabbi-pass", server().findUserByEmail("rabbi@example.com").password);
    }

    @Test
    public void job44_46_registerNameContactAndCodeVerifiesTheAccount() {
        RegisterVerifyActivity verify = register("Moshe Cohen", "moshe@example.com");
        Model.User u = server().findUserByEmail("moshe@example.com");
        assertEquals("Moshe Cohen", u.name);
        // Status 1 right after registering, 2 once the emailed code is verified.
        assertEquals(1, u.status);
        waitForText(verify, "We have sent a verification code to moshe@example.com");

        type(verify, R.id.passwordET, server().lastCode("moshe@example.com"));
        verify.findViewById(R.id.verifyButton).performClick();
        Intent next = Host.nextIntent(AdditionalInfoActivity.class);
        // The extra tells the additional-info screen it was reached from registration.
        assertEquals(AdditionalInfoActivity.FromScreenType.RegisterScreen.value, next.getIntExtra("fromScreenType", -1));
        assertEquals(2, u.status);
    }

    @Test
    public void job44_45_registerInputChecksAndServerRefusals() {
        welcome().findViewById(R.id.signUpButton).performClick();
        RegisterNameActivity nameScreen = Host.follow(RegisterNameActivity.class);
        View next = nameScreen.findViewById(R.id.verifyButton);
        // A three-letter name padded with spaces keeps Next disabled.
        type(nameScreen, R.id.nameET, "  Abc ");
        assertFalse(next.isEnabled());
        type(nameScreen, R.id.nameET, "Rabbi David Levi");
        next.performClick();
        // Rabbi David Levi is already used by a seeded account, so the server refuses it.
        waitForText(nameScreen, "This name is already taken.");
        type(nameScreen, R.id.nameET, "Rivka Stern");
        // Typing a new name clears the earlier error from the info line.
        assertEquals("", ((TextView) nameScreen.findViewById(R.id.infoTV)).getText().toString());
        next.performClick();

        RegisterEmailPhoneActivity contact = Host.follow(RegisterEmailPhoneActivity.class);
        View register = contact.findViewById(R.id.verifyButton);
        // A phone number with a five-character password keeps Register disabled; switching to
        // email with a longer password enables it, and the server then refuses the existing
        // address.
        type(contact, R.id.phoneET, "5550100009");
        type(contact, R.id.passwordET, "short");
        assertFalse(register.isEnabled());
        contact.findViewById(R.id.changeLoginTypeButton).performClick();
        type(contact, R.id.emailET, "rabbi@example.com");
        type(contact, R.id.passwordET, "long-enough");
        register.performClick();
        waitForText(contact, "This email address is already registered.");
        // No account was created, so the user is still anonymous.
        assertTrue(app().mDb.getCurrentUser().isAnonymous());
    }

    @Test
    public void job46_wrongCodeRefusedAndResendWaitsItsMinute() {
        RegisterVerifyActivity verify = register("Dina Katz", "dina@example.com");
        View verifyButton = verify.findViewById(R.id.verifyButton);
        TextView resend = verify.findViewById(R.id.resendCodeButton);
        String first = server().lastCode("dina@example.com");
        type(verify, R.id.passwordET, "0000");
        verifyButton.performClick();
        waitForText(verify, "The code is incorrect.");
        // The wrong code leaves the account at status 1.
        assertEquals(1, server().findUserByEmail("dina@example.com").status);

        assertFalse(resend.isEnabled());
        // Resend unlocks between 30 and 61 seconds after the code was sent: still locked, with a
        // countdown label, after 30 seconds, and enabled after 31 more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().startsWith("Resend code ("));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(resend.isEnabled());
        resend.performClick();
        // Resending starts the lock again and also disables verify; waiting on both lets the
        // request finish before the new code is read.
        Host.waitFor(() -> !resend.isEnabled() && !verifyButton.isEnabled());
        // The server stored a newly sent code (a new object, whatever its digits).
        String second = server().lastCode("dina@example.com");
        assertNotSame(first, second);

        type(verify, R.id.passwordET, second);
        verifyButton.performClick();
        Host.nextIntent(AdditionalInfoActivity.class);
        // The second code verifies the account, moving it to status 2.
        assertEquals(2, server().findUserByEmail("dina@example.com").status);
    }

    @Test
    public void job47_additionalInfoSavedThenMainTabs() {
        RegisterVerifyActivity verify = register("Avi Mizrahi", "avi@example.com");
        type(verify, R.id.passwordET, server().lastCode("avi@example.com"));
        verify.findViewById(R.id.verifyButton).performClick();
        AdditionalInfoActivity info = Host.follow(AdditionalInfoActivity.class);
        View update = info.findViewById(R.id.updateButton);
        // Update stays disabled until all choices are made.
        assertFalse(update.isEnabled());

        info.findViewById(R.id.radioButtonFemale).performClick();
        info.findViewById(R.id.radioButtonMarried).performClick();
        info.findViewById(R.id.radioButtonSephardic).performClick();
        info.findViewById(R.id.birthYearButton).performClick();
        // Idling lets the dialog fragment be added so it can be found by its year tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment year = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("year");
        year.getDialog().findViewById(R.id.dismissButton).performClick();
        // Dismissing without scrolling keeps the picker's default, 22 years before the current
        // year, and that alone enables Update.
        int expectedYear = Calendar.getInstance().get(Calendar.YEAR) - 22;
        assertEquals(String.valueOf(expectedYear), ((TextView) info.findViewById(R.id.birthYearButton)).getText().toString());
        assertTrue(update.isEnabled());
        update.performClick();

        Host.follow(MainTabBarActivity.class);
        Model.User u = server().findUserByEmail("avi@example.com");
        // Female, married and Sephardic each reach the server as 2, and the same year is stored
        // locally.
        assertEquals(2, u.gender);
        assertEquals(2, u.maritalStatus);
        assertEquals(2, u.custom);
        assertEquals(expectedYear, u.birthYear);
        User me = app().mDb.getCurrentUser();
        assertTrue(me.hasFilledAdditionalInfo());
        assertEquals(expectedYear, me.birthYear);
    }

    @Test
    public void job47_fromTheListsSavesAndReturnsToThem() {
        Model.User u = server().addUser("Sara Blum", "sara@example.com", "sara-pass", 1);
        // A gender of 0 makes the app ask for additional info from the question list after login.
        u.gender = 0;
        emailLogin(login(), "sara@example.com", "sara-pass");
        Host.follow(MainTabBarActivity.class);
        Intent asked = Host.nextIntent(AdditionalInfoActivity.class);
        assertEquals(AdditionalInfoActivity.FromScreenType.QuestionListScreen.value, asked.getIntExtra("fromScreenType", -1));

        AdditionalInfoActivity info = Host.start(AdditionalInfoActivity.class, asked);
        // The form opens filled from the account, with single already checked.
        assertTrue(((android.widget.RadioButton) info.findViewById(R.id.radioButtonSingle)).isChecked());
        info.findViewById(R.id.radioButtonMale).performClick();
        info.findViewById(R.id.updateButton).performClick();
        Host.waitFor(info::isFinishing);
        assertEquals(1, u.gender);
        // The year 1990 is kept although none was picked in this test.
        assertEquals(1990, u.birthYear);
        // The local user's gender matches the server value 1 set by choosing male.
        assertEquals(1, app().mDb.getCurrentUser().getGender().value);
        // Saving from the list finishes the form and returns there without starting main tabs
        // again.
        for (Intent i; (i = shadowOf(info).getNextStartedActivity()) != null; ) {
            assertFalse("started " + i, i.getComponent() != null
                    && i.getComponent().getClassName().equals(MainTabBarActivity.class.getName()));
        }
    }
}
