/*
 * Runs the main screen. Its tab bar has live, my-questions (FAVORITE), archived and account tabs,
 * and each of these swaps a fragment into one container; the ask tab opens the question editor
 * instead. onCreate reads a shortcut or notification intent, then either picks the first tab in
 * initTabs or restores it and the list settings from saved state. setupTabBar then shows that tab
 * through tabSelected. Each switch builds a new fragment, so tabSelected copies the outgoing
 * list's filter and search settings into the stored fields and hands them on. The first onResume
 * runs the pending shortcut action and the sign-up, extra-info, review, version and location
 * prompts.
 */
package com.melbevel.instarabbi.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.melbevel.instarabbi.AdditionalInfoActivity;
import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.BaseFragment;
import com.melbevel.instarabbi.GPSTracker;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.SocialHandling;
import com.melbevel.instarabbi.TabBarButton;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.WelcomeActivity;
import com.melbevel.instarabbi.data.model.Category;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.DarkThemeOption;
import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.data.types.MyQuestionType;
import com.melbevel.instarabbi.data.types.QuestionListFragmentType;
import com.melbevel.instarabbi.data.types.QuestionListType;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.data.types.ReviewStatus;
import com.melbevel.instarabbi.data.types.SavedPeriodType;
import com.melbevel.instarabbi.data.types.UserStatus;
import com.melbevel.instarabbi.main.account.AccountDonateActivity;
import com.melbevel.instarabbi.main.account.MyAccountFragment;
import com.melbevel.instarabbi.main.answer_list.AnswersActivity;
import com.melbevel.instarabbi.main.ask_edit_question.AskEditQuestionActivity;
import com.melbevel.instarabbi.main.question_list.QuestionListFragment;
import com.melbevel.instarabbi.main.question_list.filter.FilterQuestionActivity;
import com.melbevel.instarabbi.register.RegisterVerifyActivity;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * mDb, mWebAPI, mThemeUtil and mSettings are not declared here and come from BaseActivity.
 * tabSelected and the welcome toast in onResume call mDb.getCurrentUser() directly, so a current
 * user must exist before they run.
 */
public class MainTabBarActivity extends BaseActivity {
    /**
     * These are registered in initActivityLauncher from onCreate. Result launchers must be
     * registered before the activity reaches STARTED, so this setup cannot move into onResume or a
     * click handler.
     */
    private ActivityResultLauncher<Intent> mAskEditQuestionLauncher;
    private ActivityResultLauncher<Intent> mFilterQuestionLauncher;
    private ActivityResultLauncher<Intent> mDonateLauncher;

    // MARK - social signin
    public SocialHandling mSocialHandling;

    private LinearLayout tabbar;
    private TextView totalMyQuestionsBadgeTV;
    private TabBarButton favoriteTB;
    private TabBarButton archivedQuestionsTB;
    private TabBarButton liveQuestionsTB;
    private TabBarButton accountTB;
    /**
     * The tab whose fragment is on screen. tabSelected compares against it to detect a repeat tap,
     * and onSaveInstanceState writes it as its int value.
     */
    private TabType currentTab; // store the top tab
    /**
     * The fragment now in R.id.fragment_container, set by tabSelected after each commit and by
     * mainTabBar_fragmentDidCreate. While it is null, tabSelected uses add instead of replace and
     * never treats a tap as a repeat.
     */
    private Fragment mTabCurrentFragment;
    private GPSTracker gpsTracker;
    /**
     * Request code for the location permission prompt. onRequestPermissionsResult handles only
     * this code and passes any other code to super.
     */
    private static final int REQUEST_PERM_GPS = 2;

    // Archived
    private QuestionType storedArchivedCustom = QuestionType.UNKNOWN;
    private Integer storedArchivedCategoryId;
    private SavedPeriodType storedArchivedSavedPeriodType = SavedPeriodType.NONE;
    private Integer storedArchivedSavedPeriodNum;
    private String storedArchivedSearchedText;
    private QuestionListType storedArchivedListType = QuestionListType.ARCHIVED_QUESTIONS;

    // For filtered saved questions
    private boolean storedArchivedFilteredSavedQuestionsFinishedWithSavedTable;
    private boolean storedArchivedHasReachedEndForFilteredSavedQuestions;
    private ArrayList<Integer> storedArchivedFilteredSavedQuestionIds;


    // My Questions
    public MyQuestionType storedMyQuestionType = MyQuestionType.ALL;
    private String storedMyQuestionsSearchedText;

    /**
     * The pending shortcut action chosen in onCreate. SIGNUP replaces my_questions and
     * ask_question for an anonymous user. initTabs reads the value, and
     * presentFirstScreenIfNecessary consumes it.
     */
    private enum OpenScreenFromShortCut{NONE, ARCHIVED, FAVORITE, SIGNUP, ASKQUESTION, SHARE }

    private OpenScreenFromShortCut openScreenFromShortCut;

    /**
     * Stays true until the first onResume of this instance, so the first-screen prompts run once
     * per instance rather than on every return to the screen.
     */
    boolean mIsInit = true;
    /**
     * initTabs sets this from the justLoggedIn extra, and onResume clears it after showing the
     * welcome toast.
     */
    boolean mShowWelcomeAlert = false;


    public enum TabType {
        LIVE(0), FAVORITE(1), ASKTAB(2), ARCHIVED(3), ACCOUNT(4);

        public final int value;

        TabType(int value) { this.value = value; }

        /**
         * Any int that matches no constant falls back to LIVE, for example 7 or -1; 3 gives
         * ARCHIVED.
         */
        static TabType fromInt(int value) {
            if(value == ARCHIVED.value) return ARCHIVED;
            if(value == FAVORITE.value) return FAVORITE;
            if(value == ACCOUNT.value) return ACCOUNT;
            if(value == ASKTAB.value) return ASKTAB;
            return LIVE;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab_bar);

        initActivityLauncher();
        // MARK - social signin
        mSocialHandling = new SocialHandling(this);
        mSocialHandling.setup();

        openScreenFromShortCut = OpenScreenFromShortCut.NONE;
        Intent intent = getIntent();

        // Maps a launcher-shortcut string to a pending action; unknown strings and a null value
        // leave NONE. my_questions and ask_question need an account, so an anonymous user gets
        // SIGNUP. Without a database or current user, these two shortcuts also stay NONE.
        if (intent.hasExtra("app_shortcut")) {
            String shortcut = intent.getStringExtra("app_shortcut");
            if (shortcut != null) {
                switch (shortcut) {
                    case "archived":
                        openScreenFromShortCut = OpenScreenFromShortCut.ARCHIVED;
                        break;
                    case "my_questions":
                        if ((mDb != null) && (mDb.getCurrentUser() != null)) {
                            if (mDb.getCurrentUser().isAnonymous()) {
                                openScreenFromShortCut = OpenScreenFromShortCut.SIGNUP;
                            } else {
                                openScreenFromShortCut = OpenScreenFromShortCut.FAVORITE;
                            }
                        }                        break;
                    case "ask_question":
                        if ((mDb != null) && (mDb.getCurrentUser() != null)) {
                            if (mDb.getCurrentUser().isAnonymous()) {
                                openScreenFromShortCut = OpenScreenFromShortCut.SIGNUP;
                            } else {
                                openScreenFromShortCut = OpenScreenFromShortCut.ASKQUESTION;
                            }
                        }
                        break;
                    case "share":
                        openScreenFromShortCut = OpenScreenFromShortCut.SHARE;
                        break;
                }
            }
        }


        initOutlets();

        // A null bundle means a fresh launch, so initTabs chooses the tab and handles notification
        // extras. Otherwise the tab and list settings come from the bundle written by
        // onSaveInstanceState, and initTabs is skipped.
        if (savedInstanceState == null) {
            initTabs();
        } else {
            // Bundle.getInt returns 0 for a missing key, so the fromInt methods decide what 0
            // means for each unguarded enum.
            currentTab = TabType.fromInt(savedInstanceState.getInt("currentTab"));
            storedArchivedCustom = QuestionType.fromInt(savedInstanceState.getInt("storedArchivedCustom"));

            // The nullable fields are written only when non-null, so these containsKey checks keep
            // them null on restore instead of turning them into 0.
            if(savedInstanceState.containsKey("storedArchivedCategoryId"))
                storedArchivedCategoryId = savedInstanceState.getInt("storedArchivedCategoryId");

            storedArchivedSavedPeriodType = SavedPeriodType.fromInt(savedInstanceState.getInt("storedArchivedSavedPeriodType"));

            if(savedInstanceState.containsKey("storedArchivedSavedPeriodNum"))
                storedArchivedSavedPeriodNum = savedInstanceState.getInt("storedArchivedSavedPeriodNum");

            if(savedInstanceState.containsKey("storedArchivedSearchedText"))
                storedArchivedSearchedText = savedInstanceState.getString("storedArchivedSearchedText");

            if (savedInstanceState.containsKey("storedMyQuestionsSearchedText"))
                storedMyQuestionsSearchedText = savedInstanceState.getString("storedMyQuestionsSearchedText");

            storedArchivedListType = QuestionListType.fromInt(savedInstanceState.getInt("storedArchivedListType"));
            // Paging state is read only for filtered saved questions, matching the condition under
            // which onSaveInstanceState wrote it.
            if(storedArchivedListType == QuestionListType.FILTERED_SAVED_QUESTIONS){
                storedArchivedFilteredSavedQuestionsFinishedWithSavedTable = savedInstanceState.getBoolean("storedArchivedFilteredSavedQuestionsFinishedWithSavedTable");
                storedArchivedHasReachedEndForFilteredSavedQuestions = savedInstanceState.getBoolean("storedArchivedHasReachedEndForFilteredSavedQuestions");
                storedArchivedFilteredSavedQuestionIds = savedInstanceState.getIntegerArrayList("storedArchivedFilteredSavedQuestionIds");
            }

            storedMyQuestionType = MyQuestionType.fromInt(savedInstanceState.getInt("storedMyQuestionType"));
        }

        // This runs after currentTab is set on both paths, because setupTabBar ends by calling
        // tabSelected(currentTab) to place the first fragment.
        setupTabBar();
    }

    void initActivityLauncher(){
        // A successful ask or edit reloads the shown list when the current fragment is a question
        // list. Any other result or fragment is ignored.
        mAskEditQuestionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        if (mTabCurrentFragment instanceof QuestionListFragment) {
                            ((QuestionListFragment) mTabCurrentFragment).reloadQuestions();
                        }
                    }
                });

        // On OK, finishWithFilterQuestionActivity applies the filter result to the archived list.
        // A cancel leaves the stored filter unchanged.
        mFilterQuestionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        finishWithFilterQuestionActivity(result.getData());
                    }
                });

        mDonateLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // The thank-you toast appears only when the donate screen returns
                        // RESULT_OK.
                        mThemeUtil.showProminentToast(getString(R.string.thankYouForYourDonation),
                                this, false);
                    }
                });
    }

    void initOutlets() {}


    // MARK - TAB BUTTON
    void setupTabBar(){
        // Each tab button is found by its tag, which must be the decimal string of its TabType
        // value, such as "3" for ARCHIVED. onTabItemClicked parses the same tags back.
        tabbar = findViewById(R.id.my_tabbar);
        favoriteTB = tabbar.findViewWithTag(String.valueOf(TabType.FAVORITE.value));
        archivedQuestionsTB = tabbar.findViewWithTag(String.valueOf(TabType.ARCHIVED.value));
        liveQuestionsTB = tabbar.findViewWithTag(String.valueOf(TabType.LIVE.value));
        accountTB = tabbar.findViewWithTag(String.valueOf(TabType.ACCOUNT.value));

        // The badge sits next to the my-questions button, so favoriteTB must be found before
        // setupBadgeTV reads its position.
        setupBadgeTV();

        tabSelected(this.currentTab);
    }

    public void onTabItemClicked(View view){
        // Parses the clicked view's tag as an int. A tag that is not a number throws
        // NumberFormatException, and an unknown number falls back to LIVE through fromInt.
        TabType tappedTab = TabType.fromInt(Integer.valueOf((String) view.getTag()));
        tabSelected(tappedTab);
    }

    // MARK - TAB HELPER
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // currentTab must be non-null here because its value is read directly. Enums are stored as
        // their int values and rebuilt with fromInt in onCreate.
        savedInstanceState.putInt("currentTab", currentTab.value);
        savedInstanceState.putInt("storedArchivedCustom", storedArchivedCustom.value);
        if(storedArchivedCategoryId != null)
            savedInstanceState.putInt("storedArchivedCategoryId", storedArchivedCategoryId);
        savedInstanceState.putInt("storedArchivedSavedPeriodType", storedArchivedSavedPeriodType.value);
        if(storedArchivedSavedPeriodNum != null)
            savedInstanceState.putInt("storedArchivedSavedPeriodNum", storedArchivedSavedPeriodNum);
        if(storedArchivedSearchedText != null)
            savedInstanceState.putString("storedArchivedSearchedText", storedArchivedSearchedText);
        if (storedMyQuestionsSearchedText != null)
            savedInstanceState.putString("storedMyQuestionsSearchedText", storedMyQuestionsSearchedText);

        savedInstanceState.putInt("storedArchivedListType", storedArchivedListType.value);

        // These keys are saved only for FILTERED_SAVED_QUESTIONS, and onCreate reads them under
        // the same condition.
        if(storedArchivedListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
            savedInstanceState.putBoolean("storedArchivedFilteredSavedQuestionsFinishedWithSavedTable", storedArchivedFilteredSavedQuestionsFinishedWithSavedTable);
            savedInstanceState.putBoolean("storedArchivedHasReachedEndForFilteredSavedQuestions", storedArchivedHasReachedEndForFilteredSavedQuestions);
            savedInstanceState.putIntegerArrayList("storedArchivedFilteredSavedQuestionIds", storedArchivedFilteredSavedQuestionIds);
        }

        savedInstanceState.putInt("storedMyQuestionType", storedMyQuestionType.value);



        super.onSaveInstanceState(savedInstanceState);
    }

    void initTabs () {
        Intent intent = getIntent();

        // With no shortcut, an initTab extra chooses the tab, or LIVE if there is none. The
        // ARCHIVED and FAVORITE shortcuts choose their own tabs. SIGNUP, ASKQUESTION and SHARE
        // stay on LIVE, and their actions run later in presentFirstScreenIfNecessary.
        if(openScreenFromShortCut == OpenScreenFromShortCut.NONE) {
            if (intent.hasExtra("initTab")) {
                currentTab = TabType.fromInt(intent.getIntExtra("initTab", TabType.LIVE.value));
            } else {
                currentTab = TabType.LIVE;
            }
        } else if(openScreenFromShortCut == OpenScreenFromShortCut.ARCHIVED) {
            currentTab = TabType.ARCHIVED;
        } else if(openScreenFromShortCut == OpenScreenFromShortCut.FAVORITE) {
            currentTab = TabType.FAVORITE;
        } else {
            currentTab = TabType.LIVE;
        }

        if(intent != null) {
            // A notification opens a question by numeric id, where -1 means absent, or by public
            // id. The numeric id wins when both are present, and an empty public id counts as
            // absent.
            int questionId = intent.getIntExtra("NOTIFICATION_OPEN_QUESTION_ID",-1);
            String questionPublicId = intent.getStringExtra("NOTIFICATION_OPEN_QUESTION_PUBLIC_ID");
            if(questionId != -1 || (questionPublicId != null && questionPublicId.length() > 0)) {
                int questionStatusInt = intent.getIntExtra("NOTIFICATION_OPEN_QUESTION_STATUS",
                        QuestionStatus.LIVE.value);
                QuestionStatus questionStatus = QuestionStatus.fromInt(questionStatusInt);
                // An archived question overrides the tab chosen above, even one picked by a
                // shortcut, so the archived tab sits under the opened question.
                if(questionStatus == QuestionStatus.ARCHIVED) {
                    currentTab = TabType.ARCHIVED;
                }

                // This is posted to the main thread with a 250 ms delay, so the answers screen
                // starts after onCreate has finished and setupTabBar has placed the first tab
                // fragment.
                Handler handler = new Handler(Looper.getMainLooper());
                MainTabBarActivity activity = this;
                handler.postDelayed(() -> {
                    Intent answersIntent = new Intent(activity, AnswersActivity.class);
                    if(questionId != -1) {
                        answersIntent.putExtra("questionId", questionId);
                    } else {
                        answersIntent.putExtra("questionPublicId", questionPublicId);
                    }
                    startActivity(answersIntent);
                }, 250);
            }

            // The extra is removed after it is read, so a later read of this intent sees false and
            // the welcome toast belongs to this login only.
            mShowWelcomeAlert = intent.getBooleanExtra("justLoggedIn", false);
            intent.removeExtra("justLoggedIn");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // When the app follows the system theme and that theme changed, the launch intent is
        // restarted with CLEAR_TOP and CLEAR_TASK, replacing this task. None of the other resume
        // work runs in that case.
        if (shouldChangeTheme()) {
            Intent intent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            // Without a launch intent nothing can be restarted, and the method returns without the
            // prompts or the badge update.
            if (intent == null) { return; }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // mIsInit is cleared after the first call, so presentFirstScreenIfNecessary runs once
            // per instance.
            if (mIsInit) {
                presentFirstScreenIfNecessary();
                mIsInit = false;
            }

            if (mShowWelcomeAlert) {
                String welcomeFormat = getString(R.string.welcomeSomeone);
                String nameString = mDb.getCurrentUser().name;
                // Uses the first space-separated word of the user's name, so "Name Surname" gives
                // "Name"; a name without spaces is used whole.
                String[] words = nameString.split(" ");
                String firstname = words[0];

                String message = String.format(welcomeFormat, firstname);
                mThemeUtil.showProminentToast(message, this, false);
                mShowWelcomeAlert = false;
            }

            // Runs on every resume, not only at creation, so the badge matches
            // myQuestionsBadgeCount each time the screen comes back.
            refreshMyQuestionsBadge();
        }
    }

    public void presentDonateActivity() {
        Intent donateIntent = new Intent(this, AccountDonateActivity.class);
        mDonateLauncher.launch(donateIntent);
    }

    /**
     * The shortcut action is copied and reset to NONE first, so it is consumed even when the user
     * state routes it nowhere. Nothing happens without a database or current user.
     */
    void presentFirstScreenIfNecessary() {
        OpenScreenFromShortCut shortcutScreen = openScreenFromShortCut;
        openScreenFromShortCut = OpenScreenFromShortCut.NONE;

        if((mDb != null) && (mDb.getCurrentUser() != null)) {
            // From a shortcut, anonymous users can only run SHARE or SIGNUP; the location check
            // follows in either case.
            if (mDb.getCurrentUser().isAnonymous()) {


                if (shortcutScreen == OpenScreenFromShortCut.SHARE) {
                    Util.shareApp(this);
                } else if (shortcutScreen == OpenScreenFromShortCut.SIGNUP) {
                    // This 10 ms post and the ones below defer the next screen until the current
                    // onResume has returned.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        presentSigningUpScreen();
                    }, 10);
                }

                checkForGPSPermission();


            } else {
                // A signed-in user without additional info is sent to AdditionalInfoActivity. No
                // shortcut, review, version or location step runs in this call.
                if (!mDb.getCurrentUser().hasFilledAdditionalInfo()) {
                    Intent intent = new Intent(this, AdditionalInfoActivity.class);
                    intent.putExtra("fromScreenType", AdditionalInfoActivity.FromScreenType.QuestionListScreen.value);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        startActivity(intent);
                    }, 10);


                } else {
                    if (shortcutScreen == OpenScreenFromShortCut.ASKQUESTION) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            doAskButtonClicked();
                        }, 10);


                    } else if (shortcutScreen == OpenScreenFromShortCut.SHARE) {
                        Util.shareApp(this);

                    } else {
                        // With no shortcut, either the review prompt or the version check runs,
                        // never both in one call. Both paths check location permission first.
                        if (shouldAskForReviewLocal()) {
                            checkForGPSPermission();
                            presentAskForReviewIfNecessary();
                        } else {
                            checkForGPSPermission();
                            checkVersion();
                        }
                    }
                }

            }
        }

    }
    
    boolean shouldAskForReviewLocal() {
        MyApplication myApp = (MyApplication) getApplication();
        DateTime installDate = myApp.mSettings.getInstallDate();
        // Computes whole days since install by dividing the millisecond gap by 86,400,000 and
        // truncating. A gap of 29 days and 23 hours gives 29, so the 30-day threshold is not yet
        // met.
        long difference = (((DateTime.now()).getMillis() - installDate.getMillis()) / (1000 * 60 * 60 * 24));
        boolean longEnoughAfterInstall = (difference >= 30);

        if (longEnoughAfterInstall) {
            // After 30 days, the review prompt is wanted only if the local flag shows it was never
            // asked; presentAskForReviewIfNecessary sets that flag.
            boolean hasAsked = mDb.miscShared.hasAskedForReview();
            return !hasAsked;
        } else {
            return false;
        }
    }

    // ----------------------------------
    // #pragma mark GPS
    // ----------------------------------
    private void checkForGPSPermission() {
        // Without the fine-location grant, a system prompt is shown and its answer arrives in
        // onRequestPermissionsResult. With the grant, the current location is sent to the server,
        // or cleared when the tracker cannot get one.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERM_GPS);
        } else {
            gpsTracker = new GPSTracker(this);
            if (gpsTracker.canGetLocation()) {
                double latitude = gpsTracker.getLatitude();
                double longitude = gpsTracker.getLongitude();
                mWebAPI.setMobileGPS(this, latitude, longitude);
            } else {
                mWebAPI.unsetMobileGPS(this);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_PERM_GPS) {
            // An empty result array means the request was interrupted. It is treated like a denial
            // and clears the server-side location.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gpsTracker = new GPSTracker(this);
                    if (gpsTracker.canGetLocation()) {
                        double latitude = gpsTracker.getLatitude();
                        double longitude = gpsTracker.getLongitude();
                        mWebAPI.setMobileGPS(this, latitude, longitude);
                    } else {
                        mWebAPI.unsetMobileGPS(this);
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // When the system suggests a rationale, an indefinite snackbar explains the
                    // need, and its OK button asks again, which lands back in this method.
                    // Otherwise the tracker is dropped and the location is cleared.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Snackbar.make(findViewById(android.R.id.content),
                                R.string.permission_gps_use,
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(
                                                MainTabBarActivity.this,
                                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                REQUEST_PERM_GPS);
                                    }
                                })
                                .show();
                    } else {
                        gpsTracker = null;
                        mWebAPI.unsetMobileGPS(this);
                    }
                }
            } else {
                gpsTracker = null;
                mWebAPI.unsetMobileGPS(this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    // -----------------
    // #pragma mark - alerts
    // -----------------

    void presentAskForReviewIfNecessary() {
        MainTabBarActivity activity = this;
        // The server decides whether to ask, and the reply is ignored if the app is no longer
        // visible.
        mWebAPI.getShouldAskReview(this, (success, json, statusCode) -> {
            if(!MyApplication.isActivityVisible()) return;
            if(success) {
                boolean shouldAsk = JSONUtil.getBoolean(json, "should_ask_review");
                if(shouldAsk) {
                    presentAskForReview();
                }

                // The local flag is set after any successful reply, even when the server says not
                // to ask. shouldAskForReviewLocal then returns false, so later launches go to
                // checkVersion instead.
                activity.mDb.miscShared.setHasAskedForReview(true);
            }
        });
    }

    void presentAskForReview() {
        MainTabBarActivity activity = this;
        Integer title = R.string.feedback;
        Integer message = R.string.pleaseWriteUsAReview;
        Integer yesText = R.string.reviewNow;
        Integer noText = R.string.skip;

        // Both buttons report a review status to the server; the review button then also opens the
        // store listing.
        Util.presentConfirmAlert(this, title, message, yesText, noText,
                (success, data) -> {
                    // review callback
                    activity.mWebAPI.updateReviewStatus(activity, ReviewStatus.Reviewed, null);
                    String packageName = getPackageName();
                    // The market: link needs an app that handles it. If none exists, startActivity
                    // throws ActivityNotFoundException and the same listing opens as a web page.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                        startActivity(browserIntent);
                    }
                }, (success, data) -> {
                    // skip callback
                    activity.mWebAPI.updateReviewStatus(activity, ReviewStatus.Skipped, null);
                });
    }

    void checkVersion(){
        String currentVersion = "5.2.8";
        Util.log("version " + currentVersion);

        // The date the user was last asked about an update is sent with the current version, so
        // the server can decide should_ask.
        DateTime lastDate = mDb.miscShared.checkVersionLastAskedDate();

        mWebAPI.getLatestVersion(this, lastDate, currentVersion, (success, json, statusCode) -> {
           if (success) {
               Util.log(json);
               // should_ask defaults to false, so a reply without it shows nothing.
               boolean shouldAsk = JSONUtil.getBoolean(json, "should_ask", false);

               if (shouldAsk) {
                   JSONArray notesArray = JSONUtil.getArray(json, "notes");
                   String notes = "";
                   try {
                       // org.json's join wraps each string in quotes, so the quotes are stripped
                       // afterwards and quote marks inside a note go too. Notes Faster and Fixes
                       // become "* Faster", a newline, then "* Fixes". If join throws, notes stays
                       // empty and the dialog is still shown.
                       String actualNotes = notesArray.join("\n* ");
                       actualNotes = actualNotes.replaceAll("\"", "");
                       notes = "* " + actualNotes;
                   } catch (JSONException e) {

                   }
                   presentUserWithUpdateNewRelease(notes);
               }
           }
            
        });

    }

    void presentUserWithUpdateNewRelease(String notes){
        String title = getString(R.string.aNewUpdateIsAvailable);
        String message = notes;
        String yesText = getString(R.string.update);
        String noText = getString(R.string.no);
        // Only the update button gets a callback; null is passed for the decline button.
        Util.presentConfirmAlert(this, title, message, yesText, noText, (success, data) -> {
            // update

            String packageName = getPackageName();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivity(browserIntent);
            }
        }, null);
    }


    void tabSelected(TabType tappedTab){
        // A tap on the tab already shown only logs. A new fragment is built only when the tab
        // changes or no fragment has been placed yet.
        if (tappedTab == this.currentTab && mTabCurrentFragment != null) {
            // double tapped or triple tapped.
            Util.log("Should scroll to top");
        } else {
            // change tab

            if (mDb.getCurrentUser().isAnonymous()) {
                // Anonymous users are sent to sign up instead of the my-questions, account or ask
                // tabs. The current tab and fragment stay as they were.
                if ((tappedTab == TabType.FAVORITE) || (tappedTab == TabType.ACCOUNT) ||
                        (tappedTab == TabType.ASKTAB)) {

                    presentSigningUpScreen();
                    return;
                }
            } else {
                // For a signed-in user, the ask tab opens the editor and returns, so the previous
                // tab stays selected and shown.
                if (tappedTab == TabType.ASKTAB) {

                    doAskButtonClicked();
                    return;

                }

            }



            // unselected all button
            favoriteTB.setSelected(false);
            archivedQuestionsTB.setSelected(false);
            liveQuestionsTB.setSelected(false);
            accountTB.setSelected(false);

            // set the state of the fragment to the shared variables
            if (mTabCurrentFragment != null) {
                // Before the fragment is replaced, the outgoing list's settings are copied into
                // the stored fields. That is where they survive, because the next fragment of that
                // type is built new.
                if(mTabCurrentFragment instanceof QuestionListFragment) {
                    QuestionListFragment thisFragment = (QuestionListFragment)mTabCurrentFragment;
                    if(thisFragment.mFragmentType == QuestionListFragmentType.MY_QUESTIONS) {
                        storedMyQuestionType = thisFragment.mMyQuestionType;
                        // Without a list processor, the search text is stored as an empty string,
                        // not null.
                        storedMyQuestionsSearchedText = (thisFragment.mListProcessor == null) ?
                                "":thisFragment.mListProcessor.mSearchedText;

                    } else if(thisFragment.mFragmentType == QuestionListFragmentType.ARCHIVED) {

                        // If the archived fragment has no list processor, the previously stored
                        // archived settings are kept unchanged.
                        if(thisFragment.mListProcessor != null) {
                            // When switching screen, recording list processor's variable to remember previous settings
                            // When switching back, previous settings applied to list processor
                            storedArchivedCustom = thisFragment.mListProcessor.mQuestionType;
                            if(thisFragment.mListProcessor.mCategory == null) {
                                storedArchivedCategoryId = null;
                            } else {
                                storedArchivedCategoryId = thisFragment.mListProcessor.mCategory.cid;
                            }
                            storedArchivedSavedPeriodType = thisFragment.mListProcessor.mSavedPeriodType;
                            storedArchivedSavedPeriodNum = thisFragment.mListProcessor.mSavedPeriodNum;
                            storedArchivedSearchedText = thisFragment.mListProcessor.mSearchedText;
                            storedArchivedListType = thisFragment.mListProcessor.mListType;

                            // Only question ids are stored, copied into a new list from
                            // mFilteredSavedQuestions; a null list leaves the new list empty.
                            if(storedArchivedListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
                                storedArchivedHasReachedEndForFilteredSavedQuestions = thisFragment.mListProcessor.mHasReachedEndForFilteredSavedQuestions;
                                storedArchivedFilteredSavedQuestionsFinishedWithSavedTable = thisFragment.mListProcessor.mFilteredSavedQuestionsFinishedWithSavedTable;
                                storedArchivedFilteredSavedQuestionIds = new ArrayList<>();
                                if (thisFragment.mListProcessor.mFilteredSavedQuestions != null) {
                                    for (Question q : thisFragment.mListProcessor.mFilteredSavedQuestions) {
                                        storedArchivedFilteredSavedQuestionIds.add(q.qid);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            BaseFragment fragment = null;

            if (tappedTab == TabType.ARCHIVED) {
                // The new archived fragment receives the stored settings in its tmp fields on the
                // instance, before the transaction is committed.
                fragment = QuestionListFragment.newInstance(QuestionListFragmentType.ARCHIVED);
                ((QuestionListFragment)fragment).tmpArchivedCustom = storedArchivedCustom;
                ((QuestionListFragment)fragment).tmpArchivedCategoryId = storedArchivedCategoryId;
                ((QuestionListFragment)fragment).tmpArchivedSavedPeriodType = storedArchivedSavedPeriodType;
                ((QuestionListFragment)fragment).tmpArchivedSavedPeriodNum = storedArchivedSavedPeriodNum;
                ((QuestionListFragment)fragment).tmpArchivedSearchedText = storedArchivedSearchedText;
                ((QuestionListFragment)fragment).tmpArchivedListType = storedArchivedListType;
                if(storedArchivedListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
                    ((QuestionListFragment)fragment).tmpArchivedHasReachedEndForFilteredSavedQuestions = storedArchivedHasReachedEndForFilteredSavedQuestions;
                    ((QuestionListFragment)fragment).tmpArchivedFilteredSavedQuestionsFinishedWithSavedTable = storedArchivedFilteredSavedQuestionsFinishedWithSavedTable;
                    ((QuestionListFragment)fragment).tmpArchivedFilteredSavedQuestionIds= storedArchivedFilteredSavedQuestionIds;
                }
                archivedQuestionsTB.setSelected(true);

            } else if (tappedTab == TabType.FAVORITE) {
                // The my-questions fragment gets its filter type directly in mMyQuestionType and
                // its search text through tmpMyQuestionsSearchedText.
                fragment = QuestionListFragment.newInstance(QuestionListFragmentType.MY_QUESTIONS);
                ((QuestionListFragment)fragment).mMyQuestionType = storedMyQuestionType;
                ((QuestionListFragment)fragment).tmpMyQuestionsSearchedText = storedMyQuestionsSearchedText;
                favoriteTB.setSelected(true);

            } else if (tappedTab == TabType.LIVE) {
                // The live and account tabs carry no saved settings.
                fragment = QuestionListFragment.newInstance(QuestionListFragmentType.LIVE);
                liveQuestionsTB.setSelected(true);

            } else if (tappedTab == TabType.ACCOUNT) {
                fragment = new MyAccountFragment();
                accountTB.setSelected(true);

            } else {
                // unknown case
                return;
            }

            // add the fragment view to the view controller
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // add is used only while this instance holds no fragment reference; after that,
            // replace swaps the container's content.
            if(this.mTabCurrentFragment == null){
                transaction.add(R.id.fragment_container, fragment);
            } else {
                transaction.replace(R.id.fragment_container, fragment);
            }

            // commitAllowingStateLoss does not throw if the state is already saved, for example
            // when this runs after onSaveInstanceState; the change may then be lost on restore.
            transaction.commitAllowingStateLoss();

            // Both fields are updated only after a commit, so the early returns above leave them
            // untouched.
            this.mTabCurrentFragment = fragment;
            this.currentTab = tappedTab;
        }
    }

    void doAskButtonClicked(){
        Intent intent = new Intent(this, AskEditQuestionActivity.class);
        mAskEditQuestionLauncher.launch(intent);
    }

    public void mainTabBar_fragmentDidCreate(Fragment fragment){
        // Besides tabSelected, this is the other place that sets mTabCurrentFragment, using a
        // fragment that reports itself.
        this.mTabCurrentFragment = fragment;
    }

    // MARK - Filter
    public void filterButtonClicked(){
        // checkIfCanContinue comes from BaseActivity and reports through its callback; the filter
        // screen opens only when it passes true.
        this.checkIfCanContinue((canContinue) -> {
            if (canContinue) {
                doFilterButtonClicked();
            }
        });

    }

    void doFilterButtonClicked() {
        Intent intent = new Intent(this, FilterQuestionActivity.class);
        // The stored archived filter is passed in so the filter screen starts from the current
        // choice. The category id extra is left out when no category is set.
        intent.putExtra("selectedCustom", storedArchivedCustom.value);
        intent.putExtra("selectedSavedPeriodType", storedArchivedSavedPeriodType.value);
        if(storedArchivedCategoryId != null)
            intent.putExtra("selectedCategoryId", storedArchivedCategoryId);

        mFilterQuestionLauncher.launch(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the older startActivityForResult path go to the social sign-in handler as
        // well as super.
        mSocialHandling.onActivityResult(requestCode, resultCode, data);
    }

    void finishWithFilterQuestionActivity(Intent intent) {
        // Missing extras fall back to UNKNOWN type and NONE period. Together with no category,
        // these mean an unfiltered archived list.
        storedArchivedCustom = QuestionType.fromInt(intent.getIntExtra("selectedCustom",
                QuestionType.UNKNOWN.value));
        storedArchivedSavedPeriodType = SavedPeriodType.fromInt(intent.getIntExtra("selectedSavedPeriodType",
                SavedPeriodType.NONE.value));
        Category category = null;
        if(intent.hasExtra("selectedCategoryId")) {
            // A category id that matches no category is stored as null.
            category = Category.findById(mDb, intent.getIntExtra("selectedCategoryId", -1));
            storedArchivedCategoryId = (category != null) ? category.cid:null;
        } else {
            storedArchivedCategoryId = null;
        }

        // The list type follows from the choice. No period, no category and UNKNOWN type give
        // ARCHIVED_QUESTIONS. A category or type without a period gives
        // FILTERED_NON_SAVED_QUESTIONS. Any period gives FILTERED_SAVED_QUESTIONS.
        if(storedArchivedSavedPeriodType == SavedPeriodType.NONE) {
            if(storedArchivedCategoryId == null && storedArchivedCustom == QuestionType.UNKNOWN) {
                storedArchivedListType = QuestionListType.ARCHIVED_QUESTIONS;
            } else {
                storedArchivedListType = QuestionListType.FILTERED_NON_SAVED_QUESTIONS;
            }
        } else {
            storedArchivedListType = QuestionListType.FILTERED_SAVED_QUESTIONS;

            // Period numbers use the current UTC date. They are reset first, so a period type with
            // no branch below leaves null.
            DateTime now = new DateTime(DateTimeZone.UTC);
            storedArchivedSavedPeriodNum = null;
            if(storedArchivedSavedPeriodType == SavedPeriodType.TODAY) {
                // Year times 1000 plus day of year, which fits because a day of year never exceeds
                // 366; day 45 gives a number whose last three digits are 045.
                storedArchivedSavedPeriodNum = now.getYear() * 1000 + now.getDayOfYear();
            } else if(storedArchivedSavedPeriodType == SavedPeriodType.THIS_WEEK) {
                // The ISO week with its own year, for example week 7 of 2025 becomes 202507.
                storedArchivedSavedPeriodNum = now.getWeekyear() * 100 + now.getWeekOfWeekyear();
            } else if(storedArchivedSavedPeriodType == SavedPeriodType.THIS_YEAR) {
                // THIS_YEAR uses the plain calendar year.
                storedArchivedSavedPeriodNum = now.getYear();
            }
        }

        // The category id is checked again against the database. If it no longer resolves, the id
        // is cleared and category is left null.
        if(storedArchivedCategoryId != null) {
            category = Category.findById(mDb, storedArchivedCategoryId);
            if(category == null) {
                storedArchivedCategoryId = null;
            }
        }

        // The current fragment must be the archived QuestionListFragment with a list processor;
        // otherwise the cast or the field writes below fail. The new filter goes straight into its
        // processor and reloadEverything runs. Search text and filtered-saved paging are not
        // written here.
        QuestionListFragment thisFragment = (QuestionListFragment)mTabCurrentFragment;
        thisFragment.mListProcessor.mQuestionType = storedArchivedCustom;
        thisFragment.mListProcessor.mSavedPeriodType = storedArchivedSavedPeriodType;
        thisFragment.mListProcessor.mSavedPeriodNum = storedArchivedSavedPeriodNum;
        thisFragment.mListProcessor.mCategory = category;
        thisFragment.mListProcessor.mListType = storedArchivedListType;
        thisFragment.reloadEverything();
    }

    public void openQuestion(Integer questionId){
        Intent intent = new Intent(this, AnswersActivity.class);
        // Uses the same questionId extra key as the notification path in initTabs.
        intent.putExtra("questionId", questionId);
        startActivity(intent);
    }

    void setupBadgeTV(){
        totalMyQuestionsBadgeTV = findViewById(R.id.myQuestionsBadgeTV);

        // The badge position depends on favoriteTB's laid-out x and width, which are zero before
        // layout. It is therefore set in a one-shot global layout listener that removes itself on
        // its first call.
        ViewTreeObserver vto = tabbar.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation") @Override
            public void onGlobalLayout() {
                tabbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) totalMyQuestionsBadgeTV.getLayoutParams();
                // Puts the badge's left edge 13 px right of the button's centre, with the width
                // halved by integer division. A button at x 200 with width 150 gives 200 + 75 + 13
                // = 288. The badge's parent must give it FrameLayout.LayoutParams for the cast.
                params.leftMargin = (int) (favoriteTB.getX() + (favoriteTB.getWidth() / 2) + 13);
                totalMyQuestionsBadgeTV.setLayoutParams(params);
            }
        });


        // The count is shown at once; only the position waits for layout.
        refreshMyQuestionsBadge();
    }

    public void refreshMyQuestionsBadge(){
        int newCount = mDb.miscShared.myQuestionsBadgeCount();

        // A count of zero or below hides the badge with GONE.
        if(newCount > 0) {
            totalMyQuestionsBadgeTV.setVisibility(View.VISIBLE);
            totalMyQuestionsBadgeTV.setText(String.valueOf(newCount));
        } else {
            totalMyQuestionsBadgeTV.setVisibility(View.GONE);
        }
    }

    public void presentSigningUpScreen() {
        MainTabBarActivity activity = this;
        // As with the filter button, the welcome screen opens only when checkIfCanContinue passes
        // true.
        this.checkIfCanContinue((canContinue) -> {
            if (canContinue) {
                activity.startActivity(new Intent(activity, WelcomeActivity.class));
            }
        });
    }

    /**
     * Logs in by email and password with the stored device token, then routes by the returned
     * account status.
     */
    private void forceLogin(String identifier, String password){
        this.showLoadingSpinner();
        String deviceToken = mSettings.getDeviceToken();

        MainTabBarActivity activity = this;
        mWebAPI.login(this, identifier, LoginType.EMAIL, password,
                deviceToken, (success, json, statusCode) -> {

                    // The spinner is hidden before the visibility check, so it is hidden even when
                    // the reply reaches an activity that is not visible.
                    activity.hideLoadingSpinner();
                    if(!MyApplication.isActivityVisible()) return;

                    if (success) {
                        // The server reply is stored first, and the status is then read from the
                        // current user it produces.
                        activity.mDb.loginFromServerResponse(json);
                        User curUser = activity.mDb.getCurrentUser();
                        if(curUser.getStatus() == UserStatus.VERIFIED_BLOCKED) {
                            String message = getString(R.string.yourAccountIsBlocked);
                            activity.mThemeUtil.showProminentToast(message, activity, true);

                        } else if(curUser.getStatus() == UserStatus.UNVERIFIED) {
                            Intent intent = new Intent(activity, RegisterVerifyActivity.class);
                            intent.putExtra("cutOffRegistration", true);
                            activity.startActivity(intent);
                        } else if(curUser.getStatus() == UserStatus.VERIFIED_OK) {
                            Intent intent = new Intent(activity, MainTabBarActivity.class);
                            // A verified account restarts the main screen in a new task, with
                            // CLEAR_TASK removing this one and the rest of its back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);

                        } else {
                            String message = getString(R.string.yourAccountStatusIsUnknown);
                            activity.mThemeUtil.showProminentToast(message, activity, true);
                        }

                    } else {
                        // On failure, the server's message field becomes the toast text.
                        String message = JSONUtil.getString(json, "message");
                        activity.mThemeUtil.showProminentToast(message, activity, true);
                    }
                });
    }



    /**
     * Returns true only when the theme follows the system, the device runs Android 10 or later,
     * and the system night mode differs from the mode in use. reloadMode runs before it returns
     * true, so a call is not a pure check.
     */
    public boolean shouldChangeTheme() {
        if (mThemeUtil.mDarkThemeOption != DarkThemeOption.SYSTEM) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, which are then
        // compared with UI_MODE_NIGHT_YES.
        boolean isSystemModeDark = ((getApplication().getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        if (mThemeUtil.isDarkMode == isSystemModeDark) {
            return false;
        }
        mThemeUtil.reloadMode();
        return true;
    }
}
