/*
 * Tests of the launch screen, run under the app's test runner against a stub server and driven
 * through the Host helpers. A first launch should end on the main tabs as an anonymous user who
 * sees the welcome row. A launch while the server is down should show a reload button and an error
 * label, and reload should go on once a server answers again. A launch for a user already stored
 * should forward the question id and status given in the "qis" extra to the main tabs.
 */
package com.melbevel.instarabbi;

import static com.melbevel.instarabbi.Host.app;
import static com.melbevel.instarabbi.Host.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.melbevel.instarabbi.main.MainTabBarActivity;

import stubserver.StubServer;

/** Job 2: the launch screen logs in anonymously or forwards to the main tabs. */
@RunWith(AppTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLogsInAnonymouslyAndShowsTheLiveList() {
        Activity tabs = Host.launch();

        assertTrue(app().mDb.getCurrentUser().isAnonymous());
        Host.waitFor(() -> Host.texts(tabs).contains("Welcome to Rabbi Q&A"));
    }

    @Test
    public void launchWithTheServerDownShowsReloadThenGoesOn() throws Exception {
        // The port is kept so that the replacement server started below listens where the app
        // already sends its requests.
        int port = server().getPort();
        server().stop();
        RootActivity root = Host.start(RootActivity.class, Host.launcherIntent());
        View reload = root.findViewById(R.id.reloadButton);
        Host.waitFor(() -> reload.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.errorLabel).getVisibility());

        // The runner's static server is replaced with a new one on the saved port, seeded from
        // stubs/server/seed.json, before reload is pressed.
        AppTestRunner.server = new StubServer(port, new File("stubs/server/seed.json"));
        server().start();
        reload.performClick();
        Host.follow(MainTabBarActivity.class);
    }

    @Test
    public void storedUserIsForwardedWithTheQuestionToOpen() {
        // The first launch stores a user, so the second start of the root screen has one to
        // forward.
        Host.launch();

        // The "qis" value "7#2" comes out as question id 7 and status 2 in the tabs intent, as the
        // assertions below check.
        Host.start(RootActivity.class, Host.launcherIntent().putExtra("qis", "7#2"));
        Intent next = Host.nextIntent(MainTabBarActivity.class);
        assertEquals(7, next.getIntExtra("NOTIFICATION_OPEN_QUESTION_ID", -1));
        assertEquals(2, next.getIntExtra("NOTIFICATION_OPEN_QUESTION_STATUS", -1));
    }
}
