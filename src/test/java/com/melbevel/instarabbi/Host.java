package com.melbevel.instarabbi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.main.answer_list.AnswersActivity;

import stubserver.Model;
import stubserver.StubServer;

/** Does the host's part for tests and the start: launches activities, runs the main looper, finds and taps views. */
public final class Host {
    /** The tag the app shows its alerts under (Util's GeneralDialogFragment). */
    public static final String ALERT = "GeneralDialogFragment";

    private Host() {
    }

    /** The app's application object. */
    public static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** The stand-in server the test runs against. */
    public static StubServer server() {
        return AppTestRunner.server;
    }

    /** Adds a member to the server: name@example.com (lower case), password pass-Name. */
    public static Model.User member(String name) {
        return server().addUser(name, name.toLowerCase() + "@example.com", "pass-" + name, 1);
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The timeout is wall-clock time. The looper's clock is advanced separately and does not
        // count toward it.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idles first, so the condition is checked after every task already posted has run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Advances the looper's clock so delayed posts run. The real sleep lets work on other
            // threads, such as network replies, arrive.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts an activity with the intent, as the system does, through its whole start. */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The launcher's intent for the app, from the manifest. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Waits until the app asks to start an activity of the class, skipping other intents, and returns the intent. */
    public static Intent nextIntent(Class<? extends Activity> activityClass) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Non-matching intents are consumed and dropped here, so a later wait cannot see them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activityClass.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** Waits until the app asks to start an activity of the class, and starts it. */
    public static <T extends Activity> T follow(Class<T> activityClass) {
        return start(activityClass, nextIntent(activityClass));
    }

    /** Waits until the app asks to start any activity of its own, and starts it. */
    @SuppressWarnings("unchecked")
    public static Activity followNextActivity() {
        Intent[] next = new Intent[1];
        // Intents without a component are consumed and skipped.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        try {
            return start((Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown TextViews (buttons included) under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view, INVISIBLE or GONE, hides its whole subtree. Empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Launches the app as the launcher does and returns the main tabs it opens. */
    public static MainTabBarActivity launch() {
        // RootActivity starts the main tabs itself; the wait follows that request.
        start(RootActivity.class, launcherIntent());
        return follow(MainTabBarActivity.class);
    }

    /** Logs in through the app's own login call (WebAPI.login) and stores the session as the login screen does. */
    public static void signIn(Activity a, String email, String password) {
        boolean[] done = {false};
        app().mWebAPI.login(a, email, LoginType.EMAIL, password, app().mSettings.getDeviceToken(), (ok, json, code) -> {
            assertTrue(String.valueOf(json), ok);
            app().mDb.loginFromServerResponse(json);
            done[0] = true;
        });
        waitFor(() -> done[0]);
    }

    /** The main tabs' tab button with the tag (0 live, 1 my questions, 2 ask, 3 archived, 4 account). */
    public static TabBarButton tab(Activity tabs, int tag) {
        // The tags are strings, so the int is turned into one.
        return (TabBarButton) tabs.findViewById(R.id.my_tabbar).findViewWithTag(String.valueOf(tag));
    }

    /** Opens the question's thread as the lists do and waits for its first download. */
    public static AnswersActivity openQuestion(MainTabBarActivity tabs, int qid) {
        tabs.openQuestion(qid);
        AnswersActivity a = follow(AnswersActivity.class);
        waitFor(() -> a.findViewById(R.id.swipeContainer).isEnabled());
        return a;
    }

    /** Waits until the activity asks for a result with the action (null: any but a permission request); its intent. */
    public static Intent forResult(Activity a, String action) {
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        // Requests that don't match are consumed while waiting.
        waitFor(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null
                && (action == null ? !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r[0].intent.getAction())
                        : action.equals(r[0].intent.getAction())));
        return r[0].intent;
    }

    /** The first shown view under the view (itself included) whose text is the text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view with the text on the activity, its fragments' views (dialogs, sheets) first, or null. */
    public static View find(Activity a, String text) {
        if (a instanceof FragmentActivity) {
            // Fragments come first, so a dialog's text wins over the same text in the screen
            // behind it.
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                // Removed fragments and fragments without a view are skipped.
                View found = f.isAdded() && !f.isRemoving() && f.getView() != null ? find(f.getView(), text) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return find(a.getWindow().getDecorView(), text);
    }

    /** Waits until the activity (its dialogs included) shows the text. */
    public static void waitForText(Activity a, String text) {
        waitFor(() -> find(a, text) != null);
    }

    /** Waits for a shown view with the text on the activity (its dialogs and sheets included) and taps it. */
    public static void tap(Activity a, String text) {
        tap(() -> find(a, text));
    }

    /** Waits for a shown view with the text under the view and taps it. */
    public static void tap(View root, String text) {
        tap(() -> find(root, text));
    }

    /** Waits until the activity's dialog fragment with the tag shows the text, and taps it. */
    public static void tapInDialog(FragmentActivity a, String tag, String text) {
        tap(() -> {
            View dialog = dialogView(a, tag);
            return dialog == null ? null : find(dialog, text);
        });
    }

    /** Waits for the view, then taps it as a finger does (its nearest clickable holder), and lets the tap play out. */
    private static void tap(Supplier<View> view) {
        View[] found = new View[1];
        waitFor(() -> (found[0] = view.get()) != null);
        View v = found[0];
        // Climbs from a label to its nearest clickable or listening holder, as a finger's tap
        // would land on the row. It stops at the root.
        while (!v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Some rows answer a tap after a short delay, as the click animation plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Types the text into the activity's EditText with the id. */
    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The text of the TextView with the id under the view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view of the activity's dialog fragment with the tag, or null while there is none. */
    public static View dialogView(FragmentActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        // Null before the fragment is added or before its view exists, so callers wait on it.
        return f == null ? null : f.getView();
    }

    /** Waits for the app's alert (its GeneralDialogFragment) and returns its view. */
    public static View alert(FragmentActivity a) {
        View[] v = new View[1];
        waitFor(() -> (v[0] = dialogView(a, ALERT)) != null);
        return v[0];
    }

    /** The texts of the dialogs the activity's dialog fragments show now. */
    public static List<String> dialogTexts(FragmentActivity a) {
        List<String> texts = new ArrayList<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only fragments whose dialog is created now count.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                texts.addAll(texts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
        return texts;
    }
}
