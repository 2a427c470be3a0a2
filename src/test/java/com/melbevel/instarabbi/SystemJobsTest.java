/*
 * Drives the app's system-level entry points: a process restart through app().onCreate(),
 * ACTION_VIEW links routed through DeepLinkActivity, the Firebase token and message callbacks of
 * MyFirebaseMessagingService, the launcher shortcuts parsed from R.xml.shortcuts, and the badge
 * broadcast. Each test seeds users, questions and answers on the server that Host.server()
 * returns, drives the app through Host helpers, then checks the server's records and the app's
 * local store. Server-side effects of web calls arrive asynchronously, so checks on server fields
 * sit inside Host.waitFor. shortcuts(), rabbi() and openLink() are helpers that several tests
 * share.
 */
package com.melbevel.instarabbi;

import static com.melbevel.instarabbi.Host.app;
import static com.melbevel.instarabbi.Host.launch;
import static com.melbevel.instarabbi.Host.server;
import static com.melbevel.instarabbi.Host.signIn;
import static com.melbevel.instarabbi.Host.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import com.google.firebase.messaging.RemoteMessage;
import com.melbevel.instarabbi.data.Config;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.main.answer_list.AnswersActivity;
import com.melbevel.instarabbi.main.ask_edit_question.AskEditQuestionActivity;
import com.melbevel.instarabbi.push.MyFirebaseMessagingService;

import stubserver.Model;

/** Jobs 1 and 3–7: process start, shared links, push token and messages, launcher shortcuts, badges. */
@RunWith(AppTestRunner.class)
public class SystemJobsTest {
    /** The launcher shortcuts the manifest declares, by id. */
    static Map<String, Intent> shortcuts() throws Exception {
        // Attributes are looked up under the android namespace URI, which is how attributes
        // written as android:shortcutId and the like are stored in the compiled XML.
        String ns = "http://schemas.android.com/apk/res/android";
        Map<String, Intent> map = new HashMap<>();
        XmlResourceParser p = app().getResources().getXml(R.xml.shortcuts);
        // id carries the most recent shortcut's id forward to the intent and extra tags nested
        // inside it, so the parse depends on document order: a shortcut tag, then its intent, then
        // its extras.
        String id = null;
        // Pulls parser events until END_DOCUMENT; only start tags are acted on, and end tags and
        // text are skipped.
        for (int e; (e = p.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            if (p.getName().equals("shortcut")) {
                id = p.getAttributeValue(ns, "shortcutId");
            } else if (p.getName().equals("intent")) {
                // Builds an explicit intent from the action, targetPackage and targetClass
                // attributes; a second intent tag in the same shortcut would replace the first
                // under the same id.
                map.put(id, new Intent(p.getAttributeValue(ns, "action")).setClassName(
                        p.getAttributeValue(ns, "targetPackage"), p.getAttributeValue(ns, "targetClass")));
            } else if (p.getName().equals("extra")) {
                // An extra must follow its shortcut's intent tag, since map.get(id) returns null
                // until that intent has been put.
                map.get(id).putExtra(p.getAttributeValue(ns, "name"), p.getAttributeValue(ns, "value"));
            }
        }
        // Keys are the shortcutId values; job6 expects exactly four of them.
        return map;
    }

    /**
     * Looked up afresh on every call, so each read sees the server's current deviceToken, lockedBy
     * and osVersion.
     */
    static Model.User rabbi() {
        return server().findUserByEmail("rabbi@example.com");
    }

    @Test
    public void job1_processStartDropsUnverifiedUserAndLogsVerifiedOne() {
        MainTabBarActivity tabs = launch();
        // The token is stored before register is called so the registration carries it; the
        // deviceToken check below depends on this order.
        app().mSettings.setDeviceToken("push-token-1");
        // A one-element array lets the callback set a flag that the waitFor predicate reads, since
        // a lambda can only capture effectively final locals.
        boolean[] done = {false};
        app().mWebAPI.register(tabs, "Dan Levin", "dan@example.com", true, "dan-pass-1", (ok, json, code) -> {
            // Stores the returned account as the current user, which the simulated restart below
            // reads back.
            app().mDb.loginFromServerResponse(json);
            done[0] = true;
        });
        Host.waitFor(() -> done[0]);
        Model.User dan = server().findUserByEmail("dan@example.com");
        assertEquals("push-token-1", dan.deviceToken);

        // The process starts again on what it stored: the unverified user is dropped.
        app().onCreate();
        assertNull(app().mDb.getCurrentUser());
        // The server's token is cleared asynchronously after the restart, hence a wait rather than
        // a direct assertion.
        Host.waitFor(() -> dan.deviceToken.isEmpty());

        signIn(launch(), "rabbi@example.com", "rabbi-pass");
        app().mSettings.setDeviceToken("push-token-2");
        app().onCreate();
        // uid is boxed, so it is cast to int for assertEquals to compare two ints.
        assertEquals(rabbi().id, (int) app().mDb.getCurrentUser().uid);
        // The restart is expected to send both the newer token and the OS version string "35" for
        // the signed-in user.
        Host.waitFor(() -> "push-token-2".equals(rabbi().deviceToken) && "35".equals(rabbi().osVersion));
    }

    /** Opens the question's shared link as the system would, through the manifest's filter. */
    static AnswersActivity openLink(Model.Question q) {
        // The link is publicBaseURL followed by publicId and "_1"; for a publicId "abc" the last
        // path segment is "abc_1". Resolving it first checks that the manifest's filter, not only
        // the explicit start below, leads to DeepLinkActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.publicBaseURL + q.publicId + "_1"));
        assertEquals(DeepLinkActivity.class.getName(),
                app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Host.start(DeepLinkActivity.class, view);
        // DeepLinkActivity opens the tabs, and the tabs open the thread, so the two follow calls
        // must come in this order.
        Host.follow(MainTabBarActivity.class);
        return Host.follow(AnswersActivity.class);
    }

    @Test
    public void job3_sharedLinksOpenTheirOwnThreadsAndActOnThatQuestion() {
        // Two questions with different answers let the second link be checked for showing only its
        // own thread.
        Model.User asker = Host.member("Sarah");
        Model.Question first = server().addQuestion(asker.id, "Is a shared link enough?", "Asked to test links.", false);
        server().addAnswer(first.id, rabbi().id, "The first link's answer.");
        Model.Question second = server().addQuestion(asker.id, "Does a second link work?", "Asked after the first.", false);
        server().addAnswer(second.id, rabbi().id, "The second link's answer.");
        signIn(launch(), "rabbi@example.com", "rabbi-pass");

        AnswersActivity one = openLink(first);
        Host.waitFor(() -> Host.texts(one).contains("Is a shared link enough?")
                && Host.texts(one).contains("The first link's answer."));
        // The first thread is finished, so the texts read from the second come from the
        // AnswersActivity that the second link opened.
        one.finish();
        AnswersActivity two = openLink(second);
        Host.waitFor(() -> Host.texts(two).contains("The second link's answer."));
        assertFalse(Host.texts(two).contains("The first link's answer."));

        // Locking acts on the question of the open thread only; the first question's lockedBy
        // stays null.
        Host.tap(two, "Lock this question");
        Host.waitFor(() -> Integer.valueOf(rabbi().id).equals(server().findQuestion(second.id).lockedBy));
        assertNull(server().findQuestion(first.id).lockedBy);
    }

    @Test
    public void job3_aLinkTheServerCannotAnswerShowsTheLoadingError() {
        Model.Question q = server().addQuestion(Host.member("Sarah").id, "Asked while offline?", "No reply.", false);
        signIn(launch(), "rabbi@example.com", "rabbi-pass");
        // With the server stopped, the thread's download fails and the screen must show
        // R.string.loadingError.
        server().stop();

        AnswersActivity thread = openLink(q);
        Host.waitForText(thread, app().getString(R.string.loadingError));
    }

    @Test
    public void job3_badLinkOpensTabsAloneAndNoSessionGoesToRoot() {
        launch();
        // Each segment is malformed: no underscore, a non-numeric suffix, or an extra underscore.
        // Each still opens MainTabBarActivity, but without the two open-question extras.
        for (String segment : new String[] {"about", "abc_x", "a_b_1"}) {
            Host.start(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Config.publicBaseURL + segment)));
            Intent next = Host.nextIntent(MainTabBarActivity.class);
            assertFalse(segment, next.hasExtra("NOTIFICATION_OPEN_QUESTION_PUBLIC_ID"));
            assertFalse(segment, next.hasExtra("NOTIFICATION_OPEN_QUESTION_STATUS"));
        }
        // Without a session, even a well-formed "abc_1" link leads to RootActivity instead of the
        // tabs.
        app().mDb.logout();
        Host.start(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Config.publicBaseURL + "abc_1")));
        Host.nextIntent(RootActivity.class);
    }

    @Test
    public void job4_newPushTokenIsHeldByTheServerForTheUser() {
        signIn(launch(), "rabbi@example.com", "rabbi-pass");
        // setupService creates the service through its lifecycle, so onNewToken runs on a created
        // instance as the system would call it.
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        push.onNewToken("push-token-new");

        // The token is saved in settings at once; the server copy is updated asynchronously, hence
        // the wait that follows.
        assertEquals("push-token-new", app().mSettings.getDeviceToken());
        Host.waitFor(() -> "push-token-new".equals(rabbi().deviceToken));
    }

    @Test
    public void job4_tokenWhileSignedOutIsKeptAndSentWithTheNextLogin() {
        MainTabBarActivity tabs = launch();
        // Signing out before the token arrives checks that the token is kept in settings rather
        // than dropped.
        app().mDb.logout();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token-later");
        assertEquals("push-token-later", app().mSettings.getDeviceToken());

        launch();
        // The server's token is asserted directly after signIn, with no wait.
        signIn(tabs, "rabbi@example.com", "rabbi-pass");
        assertEquals("push-token-later", rabbi().deviceToken);
    }

    @Test
    public void job5_pushMessageNotificationOpensTheArchivedThread() {
        launch();
        Model.Question q = server().addQuestion(rabbi().id, "Answered while you were away", "Read the answer.", false);
        // Status is set to 2 on the server's model directly; the notification tap below is
        // expected to land on tab index 3.
        q.status = 2;
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager nm = app().getSystemService(NotificationManager.class);

        // A message without a "qis" entry posts no notification, so the manager holds none.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "No question").addData("detail", "x").build());
        assertEquals(0, shadowOf(nm).size());

        // An earlier message's notification, replaced by the next one before it is tapped.
        Model.Question earlier = server().addQuestion(rabbi().id, "Asked before", "Still live.", false);
        // "qis" is the question id, a "#" and a second number, for example earlier.id followed by
        // "#1".
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("qis", earlier.id + "#1")
                .addData("title", "Earlier").addData("detail", "x").build());
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("qis", q.id + "#2")
                .addData("title", "Your question was answered").addData("detail", "Tap to read it.").build());
        // The notification is fetched by id 1410; its title being the second message's shows that
        // the later message's notification is the one under that id.
        Notification n = shadowOf(nm).getNotification(1410);
        assertEquals("Your question was answered", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Replays the intent saved inside the notification's content PendingIntent into
        // RootActivity, the path a tap takes.
        Host.start(RootActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        MainTabBarActivity tabs = Host.follow(MainTabBarActivity.class);
        assertTrue(tab(tabs, 3).selected);
        Activity thread = Host.follow(AnswersActivity.class);
        Host.waitFor(() -> Host.texts(thread).contains("Answered while you were away"));
    }

    @Test
    public void job6_launcherShortcutsOpenTheirScreens() throws Exception {
        Map<String, Intent> shortcuts = shortcuts();
        // One map entry per declared shortcut id.
        assertEquals(4, shortcuts.size());
        launch();

        // Anonymous: the Archive tab and share work; the gated ones ask to sign up.
        assertTrue(tab(Host.start(MainTabBarActivity.class, shortcuts.get("archived")), 3).selected);
        Host.start(MainTabBarActivity.class, shortcuts.get("my_questions"));
        Host.nextIntent(WelcomeActivity.class);
        Host.start(MainTabBarActivity.class, shortcuts.get("ask_question"));
        Host.nextIntent(WelcomeActivity.class);
        Host.start(MainTabBarActivity.class, shortcuts.get("share"));
        // The share shortcut starts a chooser. getNextStartedActivity consumes each intent it
        // returns, so any other started intents are dropped while polling.
        Host.waitFor(() -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            return i != null && Intent.ACTION_CHOOSER.equals(i.getAction());
        });

        // A new member is created with the last argument 1, then signed in, so the gated shortcuts
        // now open their own screens.
        Model.User sara = server().addUser("Sara Cohen", "sara@example.com", "sara-pass-1", 1);
        signIn(launch(), sara.email, "sara-pass-1");
        // While signed in, "my_questions" selects tab index 1, and "ask_question" opens
        // AskEditQuestionActivity instead of WelcomeActivity.
        assertTrue(tab(Host.start(MainTabBarActivity.class, shortcuts.get("my_questions")), 1).selected);
        Host.start(MainTabBarActivity.class, shortcuts.get("ask_question"));
        Host.nextIntent(AskEditQuestionActivity.class);
    }

    @Test
    public void job7_badgeCountInAReplySetsLauncherStoreAndTab() {
        // A launcher that shows badge counts.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // Registers a receiver with a BADGE_COUNT_UPDATE filter, so the package manager reports a
        // launcher that can take the app's badge broadcast.
        shadowOf(app().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        Model.User sara = server().addUser("Sara Cohen", "sara@example.com", "sara-pass-1", 1);
        Model.Question q = server().addQuestion(sara.id, "Waiting for my answer", "Details.", false);
        signIn(launch(), sara.email, "sara-pass-1");
        MainTabBarActivity tabs = Host.start(MainTabBarActivity.class, new Intent(app(), MainTabBarActivity.class));
        TextView badge = tabs.findViewById(R.id.myQuestionsBadgeTV);
        // With no unread question, the tab badge starts hidden.
        assertEquals(View.GONE, badge.getVisibility());

        // Marked unread: the server now counts it, and says so in its reply.
        app().mWebAPI.setReadQuestion(tabs, q.id, false, null);
        Host.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        assertEquals(1, (int) app().mDb.miscShared.myQuestionsBadgeCount());
        // The most recent broadcast is taken; the -1 default tells a missing badge_count extra
        // apart from a count of zero.
        Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(1, sent.getIntExtra("badge_count", -1));

        // Marking the question read drops the count to 0, which hides the tab badge and sets the
        // stored count to 0.
        app().mWebAPI.setReadQuestion(tabs, q.id, true, null);
        Host.waitFor(() -> badge.getVisibility() == View.GONE);
        assertEquals(0, (int) app().mDb.miscShared.myQuestionsBadgeCount());
    }
}
