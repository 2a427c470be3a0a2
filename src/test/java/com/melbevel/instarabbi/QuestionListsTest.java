/*
 * Tests of the question lists on the main tabs, run on a tall screen (h1000dp) so that enough rows
 * are laid out to read. Questions and users are set up on the stub server, the app is launched
 * anonymously or signed in, and the list is read through the RecyclerView's laid-out rows and
 * their subject text. Touch helpers build drags from MotionEvents for swipes and pull-to-refresh.
 * The filter helper starts the filter screen by hand and hands its result back to the tabs screen.
 * The tests cover ordering and triage, search, paging, filters, read flags, refresh and resume
 * sync, opening a thread, failed refresh, and the holiday block.
 */
package com.melbevel.instarabbi;

import static com.melbevel.instarabbi.Host.app;
import static com.melbevel.instarabbi.Host.dialogTexts;
import static com.melbevel.instarabbi.Host.launch;
import static com.melbevel.instarabbi.Host.server;
import static com.melbevel.instarabbi.Host.tap;
import static com.melbevel.instarabbi.Host.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.types.QuestionListType;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.main.answer_list.AnswersActivity;
import com.melbevel.instarabbi.main.question_list.QuestionListFragment;
import com.melbevel.instarabbi.main.question_list.filter.FilterQuestionActivity;

import stubserver.Model;

/** Jobs 15–21: the live, archived, filtered, my and saved question lists. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class QuestionListsTest {
    /**
     * The welcome row's title appears as the first row of the live list in these tests, above the
     * questions.
     */
    private static final String WELCOME = "Welcome to Rabbi Q&A";

    /** Logs in with the app's own login call and session store, then launches the app. */
    private static MainTabBarActivity launchAs(String email, String password) {
        // The root screen first creates the anonymous session. Its tabs intent is taken and
        // dropped, because the tabs screen is only built by launch() after sign-in.
        RootActivity root = Host.start(RootActivity.class, Host.launcherIntent());
        Host.nextIntent(MainTabBarActivity.class);
        Host.signIn(root, email, password);
        return launch();
    }

    private static Model.User user(String name) {
        String first = name.split(" ")[0].toLowerCase();
        return server().addUser(name, first + "@example.com", first + "-pass", 1);
    }

    private static Model.Question archived(Model.User poster, String title) {
        Model.Question q = server().addQuestion(poster.id, title, "Details of " + title.toLowerCase(), false);
        // Status 2 is the value these tests give to questions that should appear on the Archived
        // tab.
        q.status = 2;
        return q;
    }

    private static void tab(MainTabBarActivity tabs, int tabType) {
        Host.tab(tabs, tabType).performClick();
        // The wait's condition is already true. It is called only to run whatever Host.waitFor
        // does before it checks, once the tab has been tapped.
        Host.waitFor(() -> true);
    }

    /** The rows the list lays out, top to bottom (null for rows without a title). */
    private static List<View> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        // findViewByPosition returns null for positions that are not laid out, so this collects
        // only the rows currently on screen, not the whole adapter. That is why the tall screen is
        // configured.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String> titles(Activity a) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(a)) {
            // Rows without a subjectTV, such as the loading spinner, add no title.
            TextView subject = row.findViewById(R.id.subjectTV);
            if (subject != null) {
                titles.add(subject.getText().toString());
            }
        }
        return titles;
    }

    /** Waits until the list shows exactly these question titles, top to bottom. */
    private static void shows(Activity a, String... expected) {
        try {
            Host.waitFor(() -> titles(a).equals(asList(expected)));
        } catch (AssertionError e) {
            // When the wait times out, this assertEquals fails with the expected and actual titles
            // side by side, which is clearer than the wait's own failure.
            assertEquals(asList(expected), titles(a));
        }
    }

    private static View row(Activity a, String title) {
        for (View row : rows(a)) {
            TextView subject = row.findViewById(R.id.subjectTV);
            if (subject != null && subject.getText().toString().equals(title)) {
                return row;
            }
        }
        // The failure message lists the titles present, to show what the list held instead.
        throw new AssertionError("no row " + title + " in " + titles(a));
    }

    private static void drag(View v, float fromX, float fromY, float toX, float toY) {
        // The drag is one down event, ten moves at 20 ms steps, and an up event at 220 ms. Move i
        // sits at fraction i/10 of the way, so move 5 is halfway.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Pulls the list down from its top, as pull-to-refresh is done. */
    private static void pullToRefresh(Activity a) {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeContainer);
        // The drag runs down the middle, from 10 px below the top to 10 px above the bottom, far
        // enough to start a refresh.
        drag(swipe, swipe.getWidth() / 2f, 10, swipe.getWidth() / 2f, swipe.getHeight() - 10);
        assertTrue(swipe.isRefreshing());
        // The host draws no frames, so the spinner's settle animation never ends; its end hands
        // the pull to the listener the app set, which is called here in its place.
        try {
            // The listener field is private, so it is read by reflection. Renaming the field in
            // the library breaks this with an AssertionError.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The wait lasts until the app's refresh finishes and turns the spinner off.
        Host.waitFor(() -> !swipe.isRefreshing());
    }

    /** Scrolls the list to its end, loading more, until its last row is a question and not a spinner. */
    private static void scrollToEnd(Activity a) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        Host.waitFor(() -> {
            // The last index is read again on each pass, because every page loaded adds items. The
            // loop ends only when the final row has a title, not a spinner.
            int last = list.getAdapter().getItemCount() - 1;
            list.scrollToPosition(last);
            View row = list.getLayoutManager().findViewByPosition(last);
            return row != null && row.findViewById(R.id.subjectTV) != null;
        });
    }

    /** Opens the filter screen from the Archived tab, picks the rows, and returns with Done or Cancel. */
    private static void filter(MainTabBarActivity tabs, boolean done, Object... picks) {
        tabs.findViewById(R.id.filter_button).performClick();
        // The filter request is taken from the queue and its activity started by hand, since the
        // host does not run it.
        Intent request = Host.nextIntent(FilterQuestionActivity.class);
        FilterQuestionActivity filter = Host.start(FilterQuestionActivity.class, request);
        for (Object pick : picks) {
            // An Integer pick is clicked as a view id, such as a section button. A String pick is
            // tapped as visible text.
            if (pick instanceof Integer) {
                filter.findViewById((Integer) pick).performClick();
            } else {
                tap(filter, (String) pick);
            }
        }
        tap(filter, done ? "Done" : "Cancel");
        // Done and Cancel must both finish the filter screen.
        assertTrue(filter.isFinishing());
        // The filter's result code and intent are delivered to the tabs screen as the answer to
        // the same request intent.
        shadowOf(tabs).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    @Test
    public void job15_liveListShowsPosterDateAndTotal() {
        Model.User sarah = user("Sarah Cohen");
        // updatedAt counts seconds here: 190 × 60 puts the question 3 h 10 min back, which the row
        // shows as "3h".
        server().addQuestion(sarah.id, "Coffee on a fast day", "May I drink coffee?", false).updatedAt -= 190 * 60;
        Model.Question overdue = server().addQuestion(sarah.id, "Old question", "Asked long ago", false);
        // 13 × 3600 puts this question thirteen hours back, which the rabbi test treats as
        // overdue. A normal user's list still orders it by date.
        overdue.updatedAt -= 13 * 3600;
        overdue.previouslyAnswered = true;
        server().addQuestion(sarah.id, "Newest question", "Just asked", false);

        MainTabBarActivity tabs = launch();
        // A normal user's list is newest first, with no triage.
        shows(tabs, WELCOME, "Newest question", "Coffee on a fast day", "Old question");
        View row = row(tabs, "Coffee on a fast day");
        assertEquals("Sarah Cohen", text(row, R.id.fromTV));
        assertEquals("3h", text(row, R.id.dateTV));
        // The total counts questions only, 3 here, not the welcome row.
        assertEquals("3", text(tabs.getWindow().getDecorView(), R.id.titleTotalTV));
    }

    @Test
    public void job15_rabbiLiveListKeepsTheTriageOrder() {
        Model.User sarah = user("Sarah Cohen");
        Model.User rabbi = server().findUserByEmail("rabbi@example.com");
        // Each property put on a question sets its triage class for the rabbi's view.
        server().addQuestion(sarah.id, "Locked by me", "a", false).lockedBy = rabbi.id;
        server().addQuestion(sarah.id, "Answered before", "b", false).previouslyAnswered = true;
        server().addQuestion(sarah.id, "Locked by another", "c", false).lockedBy =
                server().findUserByEmail("rabbi2@example.com").id;
        server().addQuestion(sarah.id, "Fresh question", "d", false);
        server().addQuestion(sarah.id, "Overdue question", "e", false).updatedAt -= 13 * 3600;

        MainTabBarActivity tabs = launchAs("rabbi@example.com", "rabbi-pass");
        // Expected triage order: locked by this rabbi, previously answered, overdue (thirteen
        // hours old), fresh, then locked by another rabbi last.
        shows(tabs, WELCOME, "Locked by me", "Answered before",
                "Overdue question", "Fresh question", "Locked by another");
        // The initials come from the seeded rabbi accounts, one per locking rabbi.
        assertEquals("RDL", text(row(tabs, "Locked by me"), R.id.lockedByInitialTV));
        assertEquals("RYP", text(row(tabs, "Locked by another"), R.id.lockedByInitialTV));
        // A row that nobody has locked keeps its gold lock invisible, not gone.
        assertEquals(View.INVISIBLE, row(tabs, "Fresh question").findViewById(R.id.goldLockContainer).getVisibility());
    }

    @Test
    public void job16_archivedSearchAndPaging() {
        Model.User sarah = user("Sarah Cohen");
        archived(sarah, "Lighting candles late");
        // Forty more archived questions are added after the candle one, which leaves it the oldest
        // of 41.
        for (int i = 1; i <= 40; i++) {
            archived(sarah, "Archived question " + i);
        }
        MainTabBarActivity tabs = launch();
        tab(tabs, 3);
        Host.waitFor(() -> titles(tabs).contains("Archived question 40"));

        // The oldest question is past the first page: only the server's search finds it.
        ((SearchView) tabs.findViewById(R.id.search_view)).setQuery("candles", true);
        shows(tabs, "Lighting candles late");
        ((SearchView) tabs.findViewById(R.id.search_view)).setQuery("", true);

        RecyclerView list = tabs.findViewById(R.id.recyclerView);
        Host.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return titles(tabs).contains("Archived question 1");
        });
        // After scrolling through every page, the local store holds all 41 archived questions.
        assertEquals(41, app().mDb.getQuestions(QuestionListType.ARCHIVED_QUESTIONS, QuestionType.UNKNOWN, null).size());
        Host.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            List<View> rows = rows(tabs);
            // The server said there are no more: the last row is the oldest question, not a spinner.
            return rows.get(rows.size() - 1).findViewById(R.id.subjectTV) != null;
        });
        // The oldest question, added first, ends the list.
        assertEquals("Lighting candles late",
                titles(tabs).get(titles(tabs).size() - 1));
    }

    @Test
    public void job17_filterByCategoryOrSavedPeriodAndCancel() {
        Model.User sarah = user("Sarah Cohen");
        // Category ids "2" and "5" tie each question to one category. Picking Shabbat then Candle
        // lighting keeps only the category 2 question.
        archived(sarah, "Candles before sunset").categoryIds = "2";
        archived(sarah, "Milk after meat").categoryIds = "5";
        // Only this question is saved, so both saved-period filters narrow the list to it.
        server().save(sarah.id, archived(sarah, "Much saved question").id);
        MainTabBarActivity tabs = launch();
        tab(tabs, 3);
        shows(tabs, "Much saved question", "Milk after meat", "Candles before sunset");

        filter(tabs, true, R.id.category_button, "Shabbat", "Candle lighting");
        shows(tabs, "Candles before sunset");

        // "All categories" drops the category filter, and "all time" keeps only questions that
        // were saved.
        filter(tabs, true, R.id.category_button, "All categories", R.id.saved_button, "Most saved: all time");
        shows(tabs, "Much saved question");

        // This week is sent as the ISO week: its year * 100 + its week number.
        filter(tabs, true, R.id.saved_button, "Most saved: this week");
        shows(tabs, "Much saved question");
        // The date is read in UTC, so the expected week is the one the app computes on the same
        // clock.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        assertEquals(Integer.valueOf(today.get(IsoFields.WEEK_BASED_YEAR) * 100 + today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)),
                ((QuestionListFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).mListProcessor.mSavedPeriodNum);

        // Cancel drops these picks, so the list keeps the previous saved-this-week filter.
        filter(tabs, false, R.id.saved_button, "None", R.id.custom_button, "Sephardic");
        Host.waitFor(() -> true);
        assertEquals(asList("Much saved question"), titles(tabs));
    }

    @Test
    public void job17_filterOutlivesItsViewAndASaveWithoutOne() {
        Model.User sarah = user("Sarah Cohen");
        archived(sarah, "Candles before sunset").categoryIds = "2";
        archived(sarah, "Milk after meat").categoryIds = "5";
        MainTabBarActivity tabs = launch();
        tab(tabs, 3);
        filter(tabs, true, R.id.category_button, "Shabbat", "Candle lighting");
        shows(tabs, "Candles before sunset");

        // The view goes and comes back, as on a return from the back stack.
        FragmentManager fm = tabs.getSupportFragmentManager();
        Fragment list = fm.findFragmentById(R.id.fragment_container);
        // Detaching then attaching destroys and recreates the fragment's view, and the filter must
        // survive.
        fm.beginTransaction().detach(list).commitNow();
        fm.beginTransaction().attach(list).commitNow();
        shows(tabs, "Candles before sunset");

        // Restored from its state but kept without a view, then saved again.
        Fragment restored = new QuestionListFragment();
        // State is saved from the list into a new fragment that is added detached, so it never has
        // a view. Its state is then saved into a third, attached fragment, which must still apply
        // the filter.
        restored.setInitialSavedState(fm.saveFragmentInstanceState(list));
        fm.beginTransaction().remove(list).add(R.id.fragment_container, restored).detach(restored).commitNow();
        Fragment again = new QuestionListFragment();
        again.setInitialSavedState(fm.saveFragmentInstanceState(restored));
        fm.beginTransaction().remove(restored).add(R.id.fragment_container, again).commitNow();
        shows(tabs, "Candles before sunset");
    }

    @Test
    public void job18_myQuestionsSavedAndAllWithSearch() {
        Model.User sarah = user("Sarah Cohen");
        Model.User dan = user("Dan Katz");
        server().addQuestion(sarah.id, "My candle question", "a", true);
        server().addQuestion(sarah.id, "My bread question", "b", true);
        server().save(sarah.id, server().addQuestion(dan.id, "Saved candle question", "c", false).id);
        server().save(sarah.id, server().addQuestion(dan.id, "Saved wine question", "d", false).id);
        server().addQuestion(dan.id, "Someone else's question", "e", false);

        MainTabBarActivity tabs = launchAs("sarah@example.com", "sarah-pass");
        tab(tabs, 1);
        // The combined list is newest first: the saved questions were added last, so they come
        // before Sarah's own.
        shows(tabs, "Saved wine question", "Saved candle question",
                "My bread question", "My candle question");
        tabs.findViewById(R.id.my_questions_button).performClick();
        shows(tabs, "My bread question", "My candle question");
        tabs.findViewById(R.id.saved_questions_button).performClick();
        shows(tabs, "Saved wine question", "Saved candle question");

        ((SearchView) tabs.findViewById(R.id.search_view)).setQuery("candle", true);
        shows(tabs, "Saved candle question");
        tabs.findViewById(R.id.my_questions_button).performClick();
        shows(tabs, "My candle question");
        tabs.findViewById(R.id.my_and_saved_questions_button).performClick();
        shows(tabs, "Saved candle question", "My candle question");
    }

    @Test
    public void job18_searchReachesMyQuestionsPastTheFirstPage() {
        Model.User sarah = user("Sarah Cohen");
        // Twenty newer questions push the candle question past the first page of Sarah's list.
        archived(sarah, "Old candle question");
        for (int i = 1; i <= 20; i++) {
            archived(sarah, "My question " + i);
        }
        MainTabBarActivity tabs = launchAs("sarah@example.com", "sarah-pass");
        tab(tabs, 1);
        // Waiting for the swipe container to be enabled lets the first load finish before the view
        // is switched.
        Host.waitFor(() -> tabs.findViewById(R.id.swipeContainer).isEnabled());
        tabs.findViewById(R.id.my_questions_button).performClick();
        // A stored max update date for MY_QUESTIONS means the first page has been saved, so the
        // search below has to go to the server.
        Host.waitFor(() -> app().mDb.miscShared.maxUpdateDateFor(QuestionListType.MY_QUESTIONS, QuestionType.UNKNOWN, null, null) != null);
        ((SearchView) tabs.findViewById(R.id.search_view)).setQuery("candle", true);
        shows(tabs, "Old candle question");
    }

    @Test
    public void jobs16to18_pagesOfKnownQuestionsLeaveTheStoreWritable() {
        Model.User sarah = user("Sarah Cohen");
        // Forty-five questions, each in category 2 and saved by Sarah, make every list below span
        // several pages of questions the app already holds.
        for (int i = 1; i <= 45; i++) {
            Model.Question q = archived(sarah, "Question " + i);
            q.categoryIds = "2";
            server().save(sarah.id, q.id);
        }
        MainTabBarActivity tabs = launchAs("sarah@example.com", "sarah-pass");
        tab(tabs, 3);
        scrollToEnd(tabs);
        // Every list below now loads pages of questions the app holds already, with more to come.
        ((SearchView) tabs.findViewById(R.id.search_view)).setQuery("question", true);
        scrollToEnd(tabs);
        filter(tabs, true, R.id.category_button, "Shabbat", "Candle lighting");
        scrollToEnd(tabs);
        tab(tabs, 1);
        scrollToEnd(tabs);
        tabs.findViewById(R.id.my_questions_button).performClick();
        scrollToEnd(tabs);
        tabs.findViewById(R.id.saved_questions_button).performClick();
        scrollToEnd(tabs);

        // No page left a write open: the next session still stores its lists.
        Host.signIn(tabs, sarah.email, sarah.password);
        // Signing in again and seeing the welcome row shows that the store still accepts writes
        // after all that paging.
        shows(launch(), WELCOME);
    }

    @Test
    public void job19_swipeRightFlipsReadLocallyAndOnTheServer() {
        Model.User sarah = user("Sarah Cohen");
        Model.Question q = server().addQuestion(sarah.id, "My question", "Is it read?", true);
        MainTabBarActivity tabs = launchAs("sarah@example.com", "sarah-pass");
        tab(tabs, 1);
        shows(tabs, "My question");
        // Sarah's own question starts as read, with its unread dot invisible.
        assertEquals(View.INVISIBLE, row(tabs, "My question").findViewById(R.id.unreadDotView).getVisibility());

        View row = row(tabs, "My question");
        // The drag goes from x 20 to 5 px short of the row's right edge, 10 px below its top, as a
        // swipe right. The first swipe marks the question unread locally and removes the server's
        // read receipt.
        drag(tabs.findViewById(R.id.recyclerView), 20, row.getTop() + 10, row.getWidth() - 5, row.getTop() + 10);
        Host.waitFor(() -> !Question.findById(app().mDb, q.id).read
                && server().readReceipt(sarah.id, q.id) == null);
        Host.waitFor(() -> row(tabs, "My question").findViewById(R.id.unreadDotView).getVisibility() == View.VISIBLE);

        View again = row(tabs, "My question");
        // A second swipe flips it back, setting the local read flag and creating a server receipt.
        drag(tabs.findViewById(R.id.recyclerView), 20, again.getTop() + 10, again.getWidth() - 5, again.getTop() + 10);
        Host.waitFor(() -> Question.findById(app().mDb, q.id).read
                && server().readReceipt(sarah.id, q.id) != null);
    }

    @Test
    public void job20_refreshAndResumeSyncNewChangedAndGoneQuestions() {
        Model.User sarah = user("Sarah Cohen");
        Model.Question changed = server().addQuestion(sarah.id, "Will change", "a", false);
        Model.Question deleted = server().addQuestion(sarah.id, "Will be deleted", "b", false);
        Model.Question hidden = server().addQuestion(sarah.id, "Will be private", "c", false);
        Host.start(RootActivity.class, Host.launcherIntent());
        // The tabs screen is built through a controller from the root screen's intent, so the test
        // can pause and resume it.
        ActivityController<MainTabBarActivity> controller =
                Robolectric.buildActivity(MainTabBarActivity.class, Host.nextIntent(MainTabBarActivity.class)).setup();
        MainTabBarActivity tabs = controller.get();
        shows(tabs, WELCOME, "Will be private", "Will be deleted", "Will change");
        Host.waitFor(() -> tabs.findViewById(R.id.swipeContainer).isEnabled());

        Model.Question added = server().addQuestion(sarah.id, "Brand new", "d", false);
        changed.title = "Has changed";
        // The edited question's update time is moved up to that of the new question.
        changed.updatedAt = added.updatedAt;
        server().deleteQuestion(deleted.id);
        server().makePrivate(hidden.id);
        pullToRefresh(tabs);
        shows(tabs, WELCOME, "Brand new", "Has changed");
        // The question made private is removed from the local store, not only from the list.
        assertNull(Question.findById(app().mDb, hidden.id));

        server().addQuestion(sarah.id, "Asked while away", "e", false);
        // Pausing and resuming syncs again, and the question added meanwhile shows at the top.
        controller.pause().resume();
        shows(tabs, WELCOME, "Asked while away", "Brand new", "Has changed");
    }

    @Test
    public void job21_tappingARowOpensItsThread() {
        Model.Question q = server().addQuestion(user("Sarah Cohen").id, "Open me", "The thread", false);
        MainTabBarActivity tabs = launch();
        tap(tabs, "Open me");
        Intent open = Host.nextIntent(AnswersActivity.class);
        assertEquals(q.id, open.getIntExtra("questionId", -1));
        AnswersActivity thread = Host.start(AnswersActivity.class, open);
        Host.waitFor(() -> Host.texts(thread).contains("The thread"));
    }

    @Test
    public void rules_searchNeedsEveryKeywordInTheTitleOrEveryOneInTheDetail() {
        Model.User sarah = user("Sarah Cohen");
        // Search cases: "Candles on Shabbat" holds both words in its title, and "Lights" holds
        // both in its detail. "Candles tonight" has one word in each, so the query excludes it.
        server().addQuestion(sarah.id, "Candles on Shabbat", "When?", false).status = 2;
        server().addQuestion(sarah.id, "Lights", "Candles for shabbat eve", false).status = 2;
        server().addQuestion(sarah.id, "Candles tonight", "Before shabbat begins", false).status = 2;
        MainTabBarActivity tabs = launch();
        tab(tabs, 3);
        shows(tabs, "Candles tonight", "Lights", "Candles on Shabbat");

        SearchView search = tabs.findViewById(R.id.search_view);
        // Matching ignores case: "shabbat" finds "Shabbat" and "candles" finds "Candles".
        search.setQuery("shabbat candles", true);
        shows(tabs, "Lights", "Candles on Shabbat");
        search.setQuery("havdalah", true);
        // A search with no match shows the empty state texts and no rows.
        Host.waitFor(() -> Host.texts(tabs).containsAll(asList("No questions", "Pull down to refresh")));
    }

    @Test
    public void rules_failedRefreshKeepsTheRowsAndCanBePulledAgain() {
        server().addQuestion(user("Sarah Cohen").id, "Kept question", "a", false);
        MainTabBarActivity tabs = launch();
        shows(tabs, WELCOME, "Kept question");
        Host.waitFor(() -> tabs.findViewById(R.id.swipeContainer).isEnabled());

        // With the server stopped, the refresh fails. The rows already loaded stay, and
        // pull-to-refresh stays enabled for another try.
        server().stop();
        pullToRefresh(tabs);
        shows(tabs, WELCOME, "Kept question");
        assertTrue(tabs.findViewById(R.id.swipeContainer).isEnabled());
    }

    @Test
    public void rules_holidayKeepsQuestionsClosedUntilItEnds() {
        Model.Question q = server().addQuestion(user("Sarah Cohen").id, "Open me later", "The thread", false);
        server().setHoliday(true, "Closed for the festival");
        MainTabBarActivity tabs = launch();
        shows(tabs, WELCOME, "Open me later");
        // The holiday dialog shows on launch and is dismissed by hand, so that the tap below has
        // to raise it again.
        Host.waitFor(() -> dialogTexts(tabs).contains("Closed for the festival"));
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }
        Host.waitFor(() -> dialogTexts(tabs).isEmpty());

        tap(tabs, "Open me later");
        Host.waitFor(() -> dialogTexts(tabs).contains("Closed for the festival"));
        // Every queued start is drained to prove that no thread screen was opened while the
        // holiday lasts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(AnswersActivity.class.getName()));
        }

        server().setHoliday(false, null);
        // Once the holiday ends, the same tap opens the thread for this question's id.
        tap(tabs, "Open me later");
        assertEquals(q.id, Host.nextIntent(AnswersActivity.class).getIntExtra("questionId", -1));
    }
}
