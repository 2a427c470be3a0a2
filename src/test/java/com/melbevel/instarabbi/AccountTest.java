/*
 * Drives the account tab end to end. Each test launches the app, optionally signs a member in
 * through WebAPI.login, opens tab 4, then taps rows and types into fields. It checks both the
 * screen and the records held by the server that AppTestRunner starts. Activities the app asks to
 * start are only recorded, so Host.follow, nextIntent and forResult pick up each intent and the
 * test starts the next screen itself. The main looper runs only inside Host.waitFor or explicit
 * idle calls, so every server reply is awaited that way. The tabs field links the helpers: account
 * or launch sets it, and later alerts and result requests are looked up on it.
 */
package com.melbevel.instarabbi;

import static com.melbevel.instarabbi.Host.ALERT;
import static com.melbevel.instarabbi.Host.app;
import static com.melbevel.instarabbi.Host.find;
import static com.melbevel.instarabbi.Host.forResult;
import static com.melbevel.instarabbi.Host.launch;
import static com.melbevel.instarabbi.Host.member;
import static com.melbevel.instarabbi.Host.server;
import static com.melbevel.instarabbi.Host.tap;
import static com.melbevel.instarabbi.Host.text;
import static com.melbevel.instarabbi.Host.type;
import static com.melbevel.instarabbi.Host.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.melbevel.instarabbi.data.types.DarkThemeOption;
import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.data.types.SocialLoginType;
import com.melbevel.instarabbi.main.AboutUsActivity;
import com.melbevel.instarabbi.main.FeedbackFormActivity;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.main.account.AccountAppearanceActivity;
import com.melbevel.instarabbi.main.account.AccountDeleteActivity;
import com.melbevel.instarabbi.main.account.AccountDonateActivity;
import com.melbevel.instarabbi.main.account.AccountEmailActivity;
import com.melbevel.instarabbi.main.account.AccountNameActivity;
import com.melbevel.instarabbi.main.account.AccountPasswordActivity;
import com.melbevel.instarabbi.main.account.AccountPhoneActivity;
import com.melbevel.instarabbi.main.account.AccountUpdateVerifyActivity;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import stubserver.Model;

/** Jobs 48–60: the account tab, from the app's start against the stand-in server. */
@RunWith(AppTestRunner.class)
public class AccountTest {
    /**
     * Set by account() or launch() at the start of each test; confirm, forResult and receiveResult
     * use it as the activity that hosts the tab's alerts and result requests, so a test must call
     * one of them before those.
     */
    private MainTabBarActivity tabs;

    /** Starts the app, logs the member in through the app's own login call, and taps the Account tab. */
    private View account(Model.User u) {
        // Starts RootActivity from the launcher intent, then follows its request to open the main
        // tabs.
        tabs = launch();
        // A null member opens the tab on whatever session the app starts with, without any login
        // call.
        if (u != null) {
            // signIn asserts the login succeeded, stores the session in mDb and blocks until the
            // callback ran.
            Host.signIn(tabs, u.email, u.password);
        }
        return openAccountTab(tabs);
    }

    /**
     * Clicks the tab button tagged 4, then polls until the container holds a resumed
     * MyAccountFragment and returns its view; static so tests that log in their own way can reuse
     * it.
     */
    private static View openAccountTab(MainTabBarActivity tabs) {
        Host.tab(tabs, 4).performClick();
        // One-element array so the lambda can assign the fragment it finds; a lambda can only
        // capture effectively final locals.
        Fragment[] f = new Fragment[1];
        // Checking isResumed as well as the type avoids returning before the fragment's view
        // exists, when getView() could still be null.
        Host.waitFor(() -> (f[0] = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                instanceof com.melbevel.instarabbi.main.account.MyAccountFragment && f[0].isResumed());
        return f[0].getView();
    }

    /** Waits for the latest alert and taps its button. */
    private static void confirm(FragmentActivity a, String button) {
        // Only the fragment under the ALERT tag is searched, so a button with the same text
        // elsewhere on screen is never tapped; waits up to the thirty seconds of waitFor.
        Host.tapInDialog(a, ALERT, button);
    }

    /** Taps a row of the tab and starts the screen it opens. */
    private <T extends Activity> T row(View tab, int rowId, Class<T> screen) {
        // The click only records the start request; Host.follow waits for an intent naming the
        // screen class, skipping others, and runs it through setup so it is resumed.
        tab.findViewById(rowId).performClick();
        return Host.follow(screen);
    }

    /**
     * Precondition: the text must occur in the view and its first character must be covered by a
     * ClickableSpan, or the array index throws; the span's own onClick runs as a real tap would.
     */
    private static void clickSpan(TextView tv, String text) {
        Spanned s = (Spanned) tv.getText();
        int at = s.toString().indexOf(text);
        s.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(tv);
    }

    @Test
    public void job48_accountTabShowsTheSummary() {
        // Miriam is seeded with an email and no phone, so the email line is hidden while the phone
        // line reads "Not provided"; no provider is linked yet.
        View tab = account(member("Miriam"));

        assertEquals(View.INVISIBLE, tab.findViewById(R.id.emailTV).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.phoneTV).getVisibility());
        assertEquals("Not provided", text(tab, R.id.phoneTV));
        assertEquals("Password", text(tab, R.id.passwordTV));
        assertEquals("Link", text(tab, R.id.googleLinkTV));
        assertEquals("Link", text(tab, R.id.facebookLinkTV));
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.googleLinkedTV).getVisibility());
        assertEquals("Version 5.2.8", text(tab, R.id.appVersionTV));
    }

    @Test
    public void job49_newNameIsSavedOnTheServer() {
        Model.User u = member("Miriam");
        View tab = account(u);
        AccountNameActivity a = row(tab, R.id.nameRow, AccountNameActivity.class);
        assertEquals("Miriam", ((EditText) a.findViewById(R.id.nameET)).getText().toString());

        // Padded on purpose: "  Miriam Levi " must arrive on the server and in the database as
        // "Miriam Levi".
        type(a, R.id.nameET, "  Miriam Levi ");
        a.findViewById(R.id.updateButton).performClick();
        // The screen closes only after the server answered, so waiting for isFinishing also waits
        // for the save.
        Host.waitFor(a::isFinishing);
        assertEquals("Miriam Levi", server().findUser(u.id).name);
        assertEquals("Miriam Levi", app().mDb.getCurrentUser().name);
        // The stored row has the new name too, not only the copy in memory.
        assertEquals("Miriam Levi", app().mDb.getCurrentUser(true).name);
    }

    @Test
    public void job50_newPhoneIsVerifiedWithTheCode() {
        Model.User u = member("Miriam");
        View tab = account(u);
        AccountPhoneActivity a = row(tab, R.id.phoneRow, AccountPhoneActivity.class);
        // With only the phone typed the button stays disabled; it enables once the password is
        // also filled.
        type(a, R.id.phoneET, "2025550123");
        assertFalse(a.findViewById(R.id.updateButton).isEnabled());
        type(a, R.id.passwordET, "pass-Miriam");
        a.findViewById(R.id.updateButton).performClick();
        AccountUpdateVerifyActivity v = Host.follow(AccountUpdateVerifyActivity.class);
        // The server records codes per destination; the typed "2025550123" is expected to be
        // stored under "+12025550123".
        String code = server().lastCode("+12025550123");
        assertNotNull(code);

        // A wrong code that can never equal the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        type(v, R.id.codeET, "0000".equals(code) ? "1111" : "0000");
        v.findViewById(R.id.verifyButton).performClick();
        waitForText(v, "The code is incorrect.");
        type(v, R.id.codeET, code);
        v.findViewById(R.id.verifyButton).performClick();
        // Verifying asks for MainTabBarActivity with initTab set to the account tab; the test
        // starts that intent itself to check the rebuilt summary.
        Intent next = Host.nextIntent(MainTabBarActivity.class);
        assertEquals(MainTabBarActivity.TabType.ACCOUNT.value, next.getIntExtra("initTab", -1));
        assertEquals("+12025550123", server().findUser(u.id).phone);
        MainTabBarActivity again = Host.start(MainTabBarActivity.class, next);
        View tab2 = again.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // Once a phone is set the phone line is hidden, as the email line is for a member with an
        // email.
        assertEquals(View.INVISIBLE, tab2.findViewById(R.id.phoneTV).getVisibility());
    }

    @Test
    public void job50_resendWaitsForItsTimerAndStopsAtTheServerLimit() {
        View tab = account(member("Miriam"));
        AccountPhoneActivity a = row(tab, R.id.phoneRow, AccountPhoneActivity.class);
        type(a, R.id.phoneET, "2025550123");
        type(a, R.id.passwordET, "pass-Miriam");
        a.findViewById(R.id.updateButton).performClick();
        AccountUpdateVerifyActivity v = Host.follow(AccountUpdateVerifyActivity.class);
        View resend = v.findViewById(R.id.resendCodeButton);
        // Six rounds (i from 0 to 5): the button starts disabled, 62 seconds of looper time enable
        // it, a tap sends a new code and disables it again.
        for (int i = 0; i <= 5; i++) {
            assertFalse(resend.isEnabled());
            // idleFor advances Robolectric's scheduler clock, so the 62 seconds pass without the
            // test sleeping.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(62));
            assertTrue(resend.isEnabled());
            resend.performClick();
            Host.waitFor(() -> !resend.isEnabled());
        }
        // After the sixth resend the server refuses, and even another 62 seconds leaves the button
        // disabled.
        waitForText(v, "Too many codes were sent. Please try again later.");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(62));
        assertFalse(resend.isEnabled());
    }

    @Test
    public void job51_newEmailIsVerifiedWithTheCode() {
        Model.User u = member("Miriam");
        View tab = account(u);
        AccountEmailActivity a = row(tab, R.id.emailRow, AccountEmailActivity.class);
        type(a, R.id.passwordET, "pass-Miriam");
        // A malformed address keeps the button disabled even though the password is already typed.
        type(a, R.id.emailET, "miriam@not-an-email");
        assertFalse(a.findViewById(R.id.updateButton).isEnabled());
        type(a, R.id.emailET, "miriam.levi@example.com");
        a.findViewById(R.id.updateButton).performClick();
        AccountUpdateVerifyActivity v = Host.follow(AccountUpdateVerifyActivity.class);

        // The code is read under the new address, the one it was sent to.
        type(v, R.id.codeET, server().lastCode("miriam.levi@example.com"));
        v.findViewById(R.id.verifyButton).performClick();
        Host.nextIntent(MainTabBarActivity.class);
        assertEquals("miriam.levi@example.com", server().findUser(u.id).email);
        assertEquals("miriam.levi@example.com", app().mDb.getCurrentUser().email);
    }

    @Test
    public void job52_passwordChecksThenChangeLetsTheNewOneLogIn() {
        Model.User u = member("Miriam");
        View tab = account(u);
        AccountPasswordActivity a = row(tab, R.id.passwordRow, AccountPasswordActivity.class);
        // Each row is new, confirm, current, expected message; the checks run in that order, so
        // each row passes every earlier check and fails only the next one.
        String[][] cases = {
                {"abc", "", "", "New password must be at least 6 characters."},
                {"secret-1", "abc", "", "Confirm password must be at least 6 characters."},
                {"secret-1", "secret-2", "", "New password and confirm password do not match."},
                {"secret-1", "secret-1", "abc", "Current password must be at least 6 characters."},
        };
        // Fields are overwritten each round, so one case's input cannot leak into the next
        // message.
        for (String[] c : cases) {
            type(a, R.id.newPasswordET, c[0]);
            type(a, R.id.confirmNewPasswordET, c[1]);
            type(a, R.id.currentPasswordET, c[2]);
            // tap finds the button by its text and then lets 200 ms of looper time pass for the
            // message to appear.
            tap(a, "Update");
            assertEquals(c[3], text(a.getWindow().getDecorView(), R.id.infoTV));
        }
        // The new and confirm fields still hold "secret-1" from the last case, so only the current
        // password is needed now.
        type(a, R.id.currentPasswordET, "pass-Miriam");
        tap(a, "Update");
        Host.waitFor(a::isFinishing);
        assertEquals("secret-1", server().findUser(u.id).password);
        boolean[] ok = new boolean[1];
        // ok only turns true on success; a refused login leaves it false and shows up as the
        // thirty-second timeout of waitFor.
        app().mWebAPI.login(tabs, u.email, LoginType.EMAIL, "secret-1", null, (success, json, code) -> ok[0] = success);
        Host.waitFor(() -> ok[0]);
    }

    @Test
    public void job53_darkAppearanceIsStoredAndTheAppRelaunchesDark() {
        View tab = account(member("Miriam"));
        AccountAppearanceActivity a = row(tab, R.id.appearanceRow, AccountAppearanceActivity.class);
        // One tap both stores the option and asks to restart RootActivity, which the test runs to
        // see the new mode applied.
        a.findViewById(R.id.radioButtonAppearanceDark).performClick();
        Intent relaunch = Host.nextIntent(RootActivity.class);
        assertEquals(DarkThemeOption.DARK, app().mSettings.getDarkThemeOption());

        Host.start(RootActivity.class, relaunch);
        MainTabBarActivity dark = Host.follow(MainTabBarActivity.class);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, dark.getDelegate().getLocalNightMode());
    }

    @Test
    public void job54_linkAndUnlinkGoogleAndFacebook() {
        Model.User u = member("Miriam");
        View tab = account(u);
        tab.findViewById(R.id.googleLinkRow).performClick();
        // A null action takes the next result request that is not a permission request, here the
        // Google sign-in intent.
        Intent signIn = forResult(tabs, null);
        // Hands back the extras a successful Google sign-in returns, so the app sends the link
        // request with id g-123.
        shadowOf(tabs).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-123").putExtra(GoogleSignIn.EXTRA_EMAIL, u.email)
                .putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "code-1"));
        // The label changes only after the server replied, so the test polls for it.
        Host.waitFor(() -> "Unlink".equals(text(tab, R.id.googleLinkTV)));
        assertEquals("g-123", server().findUser(u.id).googleId);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.googleLinkedTV).getVisibility());

        tab.findViewById(R.id.facebookLinkRow).performClick();
        // The Facebook request is matched by LoginManager's login action, skipping any other
        // pending request.
        Intent fb = forResult(tabs, LoginManager.ACTION_LOGIN);
        shadowOf(tabs).receiveResult(fb, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-9").putExtra(LoginManager.EXTRA_TOKEN, "tok")
                .putExtra(LoginManager.EXTRA_EMAIL, u.email).putExtra(LoginManager.EXTRA_NAME, "Miriam"));
        Host.waitFor(() -> "Unlink".equals(text(tab, R.id.facebookLinkTV)));
        assertEquals("fb-9", server().findUser(u.id).facebookId);

        tab.findViewById(R.id.googleLinkRow).performClick();
        // Unlinking first asks for confirmation in the app's alert.
        confirm(tabs, "Unlink");
        Host.waitFor(() -> "Link".equals(text(tab, R.id.googleLinkTV)));
        assertNull(server().findUser(u.id).googleId);
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.googleLinkedTV).getVisibility());
    }

    @Test
    public void job54_withoutPasswordUnlinkIsRefusedUntilOneIsCreated() {
        // No signIn here: the account is created by socialLogin from a Google id with no password,
        // and the callback stores the session without checking ok.
        tabs = launch();
        boolean[] done = new boolean[1];
        app().mWebAPI.socialLogin(tabs, "g-77", "noah@example.com", "Noah Cohen", "code", SocialLoginType.GOOGLE, "",
                (ok, json, code) -> {
                    app().mDb.loginFromServerResponse(json);
                    done[0] = true;
                });
        Host.waitFor(() -> done[0]);
        View tab = openAccountTab(tabs);
        assertEquals("Not provided", text(tab, R.id.passwordTV));
        tab.findViewById(R.id.googleLinkRow).performClick();
        confirm(tabs, "Unlink");
        // The refusal comes as a second alert; the server keeps the Google id.
        waitForText(tabs, "Before unlinking Google, please set a password for your account.");
        confirm(tabs, "OK");
        assertEquals("g-77", server().findUserByEmail("noah@example.com").googleId);

        // job 52: an account without a password creates one (no current password asked)
        AccountPasswordActivity a = row(tab, R.id.passwordRow, AccountPasswordActivity.class);
        // The title marks the create-password form, which has no current password to type.
        waitForText(a, "Create Password");
        type(a, R.id.newPasswordET, "noah-pass");
        type(a, R.id.confirmNewPasswordET, "noah-pass");
        tap(a, "Update");
        Host.waitFor(a::isFinishing);
        assertEquals("noah-pass", server().findUserByEmail("noah@example.com").password);
        // Leaves the account tab for the tab tagged 0, so openAccountTab then returns the view of
        // the tab opened again.
        tabs.getWindow().getDecorView().findViewWithTag("0").performClick();
        View again = openAccountTab(tabs);
        assertEquals("Password", text(again, R.id.passwordTV));

        again.findViewById(R.id.googleLinkRow).performClick();
        confirm(tabs, "Unlink");
        Host.waitFor(() -> "Link".equals(text(again, R.id.googleLinkTV)));
        assertNull(server().findUserByEmail("noah@example.com").googleId);
    }

    @Test
    public void job54_linkRefusalsShowAnAlertAndStayUnlinked() {
        // Sarah holds the Google id before Miriam tries to link the same one, so the server must
        // refuse.
        member("Sarah").googleId = "g-taken";
        Model.User u = member("Miriam");
        View tab = account(u);
        tab.findViewById(R.id.googleLinkRow).performClick();
        shadowOf(tabs).receiveResult(forResult(tabs, null), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-taken").putExtra(GoogleSignIn.EXTRA_EMAIL, u.email));
        waitForText(tabs, "This account is already linked to another user.");
        confirm(tabs, "OK");

        tab.findViewById(R.id.facebookLinkRow).performClick();
        // The Facebook result carries no email, so the app shows its email-access message instead
        // of linking.
        shadowOf(tabs).receiveResult(forResult(tabs, LoginManager.ACTION_LOGIN), Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-1").putExtra(LoginManager.EXTRA_TOKEN, "tok"));
        waitForText(tabs, "The app needs your email address to sign in. Please allow access to your email.");
        assertEquals("Link", text(tab, R.id.googleLinkTV));
        assertEquals("Link", text(tab, R.id.facebookLinkTV));
        assertNull(server().findUser(u.id).googleId);
        assertNull(server().findUser(u.id).facebookId);
    }

    @Test
    public void job55_deleteAccountRemovesTheUserAndStartsAnonymous() {
        Model.User u = member("Miriam");
        View tab = account(u);
        AccountDeleteActivity a = row(tab, R.id.deleteAccountRow, AccountDeleteActivity.class);
        // Deleting takes two steps: the button, then the confirmation alert on the delete screen.
        tap(a, "Delete Account");
        confirm(a, "Delete");
        // The app restarts from RootActivity, which then opens the tabs on a new anonymous
        // session.
        Host.follow(RootActivity.class);
        // Either removing the user or flagging it deleted passes.
        assertTrue(server().findUser(u.id) == null || server().findUser(u.id).deleted);
        Host.follow(MainTabBarActivity.class);
        assertTrue(app().mDb.getCurrentUser().isAnonymous());
        assertNotEquals(u.id, (int) app().mDb.getCurrentUser().uid);
    }

    @Test
    public void job56_donationReachesTheServerAndOnlyAPaidSheetThanks() {
        View tab = account(member("Miriam"));
        tab.findViewById(R.id.donateRow).performClick();
        // The donate row asks for a result; the screen is built from that intent through a
        // controller so recreate() can rotate it.
        Intent donate = forResult(tabs, null);
        ActivityController<AccountDonateActivity> screen = Robolectric.buildActivity(AccountDonateActivity.class, donate).setup();
        screen.get().findViewById(R.id.recurringOnce).performClick();
        // Once plus the fourth amount makes the button read "Donate $100" after the rotation.
        screen.get().findViewById(R.id.amount4Button).performClick();
        // A rotation keeps the choice.
        AccountDonateActivity a = screen.recreate().get();
        tap(a, "Donate $100");
        // The first tap records a payment before the payment sheet runs; with no result set, the
        // sheet reports no payment method and the screen stays open.
        Host.waitFor(() -> server().payments().size() == 1);
        Model.Payment p = server().payments().get(0);
        assertFalse(p.recurring);
        assertTrue(p.live);
        // $100 is 10000 cents.
        assertEquals(10000, p.amountCents);
        assertEquals("One-time donation of $100", p.productName);
        waitForText(a, "Error: No payment method is available on this device.");
        assertFalse(a.isFinishing());

        // The next sheet result is Completed, so the second tap records a second payment and
        // closes the screen with a result the tabs answer with thanks.
        PaymentSheet.setNextResultForTest(new PaymentSheetResult.Completed());
        tap(a, "Donate $100");
        Host.waitFor(a::isFinishing);
        shadowOf(tabs).receiveResult(donate, shadowOf(a).getResultCode(), null);
        waitForText(tabs, "Thank you for your donation!");
        assertEquals(2, server().payments().size());
    }

    @Test
    public void job57_shareOpensAChooserWithTheAppTextAndIsLogged() throws Exception {
        View tab = account(member("Miriam"));
        tab.findViewById(R.id.shareRow).performClick();
        Intent[] i = new Intent[1];
        // Drains started intents until a chooser appears, since other starts may be queued before
        // it.
        Host.waitFor(() -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(i[0].getAction()));
        Intent send = i[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.melbevel.instarabbi"));
        assertEquals("Rabbi Q&A", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // The chooser's callback sender; sending it with a chosen component plays the user picking
        // that target, and the app logs the target's package.
        IntentSender sender = i[0].getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        sender.sendIntent(app(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("org.example.chat", "org.example.chat.Share")), null, null);
        Host.waitFor(() -> server().shares().size() == 1);
        assertEquals("org.example.chat", server().shares().get(0).socialMedia);
        assertEquals("com.melbevel.instarabbi", server().shares().get(0).data);
        assertEquals(1, server().shares().get(0).contentType);
    }

    @Test
    public void job58_aboutShowsTheTextAndRateOpensTheStore() {
        View tab = account(member("Miriam"));
        AboutUsActivity a = row(tab, R.id.aboutRow, AboutUsActivity.class);
        TextView about = a.findViewById(R.id.aboutUsTV);
        assertTrue(about.getText().toString().contains("send us feedback or rate the app"));
        clickSpan(about, "rate the app");
        Intent[] i = new Intent[1];
        Host.waitFor(() -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(i[0].getAction()));
        assertEquals("market://details?id=com.melbevel.instarabbi", i[0].getDataString());
    }

    @Test
    public void job59_feedbackReachesTheServer() {
        Model.User u = member("Miriam");
        View tab = account(u);
        AboutUsActivity about = row(tab, R.id.aboutRow, AboutUsActivity.class);
        // The feedback link asks the about screen for a result; the test starts the form from that
        // intent.
        clickSpan(about.findViewById(R.id.aboutUsTV), "send us feedback");
        Intent form = forResult(about, null);
        FeedbackFormActivity f = Host.start(FeedbackFormActivity.class, form);
        assertFalse(f.findViewById(R.id.doneButton).isEnabled());
        // Spaces only keep the button disabled; " Great app " is sent as "Great app".
        type(f, R.id.feedbackET, "   ");
        assertFalse(f.findViewById(R.id.doneButton).isEnabled());
        type(f, R.id.feedbackET, " Great app ");
        f.findViewById(R.id.doneButton).performClick();
        Host.waitFor(f::isFinishing);
        assertEquals("Great app", server().feedbacks().get(0).text);
        assertEquals(Integer.valueOf(u.id), server().feedbacks().get(0).userId);
        // Hands the form's result code back to the about screen, which answers with its thank-you
        // message.
        shadowOf(about).receiveResult(form, shadowOf(f).getResultCode(), null);
        waitForText(about, "Thank you! We will get to this as soon as possible.");
    }

    @Test
    public void job60_logoutClearsTheTokenAndStartsAnonymous() {
        Model.User u = member("Miriam");
        View tab = account(u);
        // Set directly on the server so the logout's clearing of it to "" can be seen.
        server().findUser(u.id).deviceToken = "device-1";
        tab.findViewById(R.id.logoutView).performClick();
        confirm(tabs, "Yes");
        Host.follow(RootActivity.class);
        Host.waitFor(() -> "".equals(server().findUser(u.id).deviceToken));
        // The local Realm must hold no User row with the member's uid after logout.
        assertEquals(0, app().mDb.mRealm.where(com.melbevel.instarabbi.data.model.User.class)
                .equalTo("uid", u.id).count());
        Host.follow(MainTabBarActivity.class);
        assertTrue(app().mDb.getCurrentUser().isAnonymous());
    }

    @Test
    public void serverRefusalsShowTheirMessageOnTheEditScreens() {
        member("Sarah");
        Model.User u = member("Miriam");
        View tab = account(u);
        AccountNameActivity n = row(tab, R.id.nameRow, AccountNameActivity.class);
        // A short name padded with spaces keeps the button disabled.
        type(n, R.id.nameET, " Ab ");
        assertFalse(n.findViewById(R.id.updateButton).isEnabled());
        type(n, R.id.nameET, "Sarah");
        n.findViewById(R.id.updateButton).performClick();
        Host.waitFor(() -> "This name is already taken.".equals(text(n.getWindow().getDecorView(), R.id.infoTV)));
        // Closed so the next row's screen opens from the tab on its own.
        n.finish();

        AccountEmailActivity e = row(tab, R.id.emailRow, AccountEmailActivity.class);
        type(e, R.id.emailET, "sarah@example.com");
        type(e, R.id.passwordET, "pass-Miriam");
        e.findViewById(R.id.updateButton).performClick();
        Host.waitFor(() -> "This email address is already registered.".equals(text(e.getWindow().getDecorView(), R.id.infoTV)));
        type(e, R.id.emailET, "new@example.com");
        type(e, R.id.passwordET, "wrong-pass");
        e.findViewById(R.id.updateButton).performClick();
        Host.waitFor(() -> "The password is incorrect.".equals(text(e.getWindow().getDecorView(), R.id.infoTV)));
        e.finish();

        AccountPasswordActivity p = row(tab, R.id.passwordRow, AccountPasswordActivity.class);
        type(p, R.id.newPasswordET, "secret-1");
        type(p, R.id.confirmNewPasswordET, "secret-1");
        type(p, R.id.currentPasswordET, "wrong-pass");
        tap(p, "Update");
        Host.waitFor(() -> "The current password is incorrect.".equals(text(p.getWindow().getDecorView(), R.id.infoTV)));
        // After every refusal the server still holds the seeded name, email and password.
        assertEquals("Miriam", server().findUser(u.id).name);
        assertEquals("miriam@example.com", server().findUser(u.id).email);
        assertEquals("pass-Miriam", server().findUser(u.id).password);
    }

    @Test
    public void job56_otherAmountMustBeANumberAndSwitchingResetsTo40() {
        View tab = account(member("Miriam"));
        tab.findViewById(R.id.donateRow).performClick();
        // The screen is started from the recorded request rather than through a controller, since
        // no rotation is needed.
        AccountDonateActivity a = Host.start(AccountDonateActivity.class, forResult(tabs, null));
        a.findViewById(R.id.amount1Button).performClick();
        a.findViewById(R.id.recurringOnce).performClick();
        waitForText(a, "Donate $40");
        // Switches to the typed amount, leaving the button with no sum.
        a.findViewById(R.id.otherAmountLL).performClick();
        ViewGroup content = a.findViewById(android.R.id.content);
        int shown = content.getChildCount();
        // Empty and non-numeric amounts: the label shows no sum and a tap sends nothing; the input
        // is the assert message, so a failure names which one.
        for (String other : new String[]{"", "abc"}) {
            type(a, R.id.otherAmountET, other);
            assertEquals("Donate ", text(a.getWindow().getDecorView(), R.id.donateButton));
            a.findViewById(R.id.donateButton).performClick();
            // A sent request would cover the screen with the loading overlay at once.
            assertEquals(other, shown, content.getChildCount());
        }
        // "15" becomes 1500 cents and the one-time product name.
        type(a, R.id.otherAmountET, "15");
        a.findViewById(R.id.donateButton).performClick();
        Host.waitFor(() -> server().payments().size() == 1);
        assertEquals(1500, server().payments().get(0).amountCents);
        assertEquals("One-time donation of $15", server().payments().get(0).productName);
    }

    @Test
    public void job59_anonymousFeedbackAndAFailedSend() {
        // No sign-in, so the feedback is sent under the anonymous user the app started with.
        tabs = launch();
        FeedbackFormActivity f = Host.start(FeedbackFormActivity.class, new Intent(tabs, FeedbackFormActivity.class));
        type(f, R.id.feedbackET, "From a reader");
        f.findViewById(R.id.doneButton).performClick();
        Host.waitFor(f::isFinishing);
        assertEquals("From a reader", server().feedbacks().get(0).text);
        assertEquals(app().mDb.getCurrentUser().uid, server().feedbacks().get(0).userId);

        // With the server stopped the send fails: the form shows an alert with OK, stays open, and
        // the server still holds one feedback.
        server().stop();
        FeedbackFormActivity g = Host.start(FeedbackFormActivity.class, new Intent(tabs, FeedbackFormActivity.class));
        type(g, R.id.feedbackET, "Lost");
        g.findViewById(R.id.doneButton).performClick();
        Host.waitFor(() -> find(g, "OK") != null);
        assertFalse(g.isFinishing());
        assertEquals(1, server().feedbacks().size());
    }
}
