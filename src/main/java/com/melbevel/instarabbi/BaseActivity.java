package com.melbevel.instarabbi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.melbevel.instarabbi.data.BooleanCompletionHandler;
import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.MiscShared;
import com.melbevel.instarabbi.data.MySettings;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.data.WebAPI;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.UserStatus;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.register.RegisterVerifyActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of every screen: the application's helpers as fields, the light or dark mode, the custom
 * font, a loading spinner, the visibility flag that drops late web replies, and the holiday gate.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Taken from the application in onCreate; null before that.
     */
    public DB mDb;
    public WebAPI mWebAPI;
    public MySettings mSettings;
    public ThemeUtil mThemeUtil;

    private View mLoadingView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The night mode is set before the delegate attaches, so the screen is created in the
        // stored mode without being recreated.
        Context app = newBase.getApplicationContext();
        // Without MyApplication or its theme helper, no night mode is set and the default mode
        // applies.
        if (app instanceof MyApplication && ((MyApplication) app).mThemeUtil != null) {
            getDelegate().setLocalNightMode(((MyApplication) app).mThemeUtil.isDarkMode
                    ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Calligraphy's font interception only reaches views inflated through a wrapped context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so restored fragments and the subclass's onCreate find them.
        MyApplication application = (MyApplication) getApplication();
        mDb = application.mDb;
        mWebAPI = application.mWebAPI;
        mSettings = application.mSettings;
        mThemeUtil = application.mThemeUtil;

        super.onCreate(savedInstanceState);

        // The window background and status bar follow the stored theme rather than the manifest
        // theme.
        getWindow().setBackgroundDrawable(new ColorDrawable(mThemeUtil.baseBackgroundColor(true)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(mThemeUtil.colorPrimaryDark(true));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These two calls keep MyApplication.isActivityVisible current; web reply handlers use it
        // to drop late replies.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    public <T extends View> T mFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Covers the screen with a progress indicator that swallows touches. Showing it again while it
     * is up does nothing.
     */
    public void showLoadingSpinner() {
        // Posted to the main thread, so the spinner may be shown or hidden from any thread.
        runOnUiThread(() -> {
            if (mLoadingView != null && mLoadingView.getParent() != null) return;

            ViewGroup content = findViewById(android.R.id.content);
            // Nothing is shown when the content frame cannot be found.
            if (content == null) return;

            // The overlay is built once and then reused, so later calls only re-add it.
            if (mLoadingView == null) {
                FrameLayout overlay = new FrameLayout(this);
                // Clickable and focusable, so taps and focus do not reach the views beneath it.
                overlay.setClickable(true);
                overlay.setFocusable(true);
                overlay.setBackgroundColor(0x44000000);
                // Above the content's raised views, such as material buttons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    overlay.setElevation(1000f);
                }

                ProgressBar progressBar = new ProgressBar(this);
                progressBar.setIndeterminate(true);
                overlay.addView(progressBar, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                mLoadingView = overlay;
            }
            content.addView(mLoadingView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }

    /**
     * Removes the indicator; nothing happens when none is shown.
     */
    public void hideLoadingSpinner() {
        runOnUiThread(() -> {
            if (mLoadingView != null && mLoadingView.getParent() != null) {
                ((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
            }
        });
    }

    /**
     * The holiday gate. A non-holiday answer from today is trusted; otherwise the server is asked.
     * On a holiday (HTTP 499, whose flag and message WebAPI stores) the message is shown and the
     * handler gets false; any other reply lets the user continue. The handler may be null, and
     * is called once, on the main thread.
     */
    public void checkIfCanContinue(BooleanCompletionHandler handler) {
        final MiscShared miscShared = mDb.miscShared;
        DateTime lastCheckedDate = miscShared.checkHolidayLastCheckedDate();
        // Boolean.FALSE.equals treats a null flag (never checked) like a holiday, so the server is
        // asked. The stored time is moved to the device zone, so "today" means the local day.
        if (Boolean.FALSE.equals(miscShared.isHolidayNumber()) && lastCheckedDate != null
                && Util.isToday(lastCheckedDate.withZone(DateTimeZone.getDefault()))) {
            if (handler != null) handler.handle(true);
            return;
        }

        // The second argument tells the server whether a user is signed in.
        mWebAPI.checkHoliday(this, mDb.getCurrentUser() != null, (success, json, statusCode) -> {
            if (statusCode == 499) {
                // Only the date is set here, not the flag, so the cached shortcut above never
                // applies during a holiday.
                miscShared.setCheckHolidayLastCheckedDate(DateTime.now());
                Util.presentGeneralAlert(this, null, miscShared.holidayMessage());
                if (handler != null) handler.handle(false);
                return;
            }
            if (success) {
                miscShared.setIsHoliday(false);
                miscShared.setCheckHolidayLastCheckedDate(DateTime.now());
            }
            // A failed reply without 499 lets the user continue but stores nothing, so the next
            // call asks again.
            if (handler != null) handler.handle(true);
        });
    }

    /**
     * After a sign-in stored the server's session: routes by the account's status, as LoginActivity
     * does after a login.
     */
    protected void routeSignedInUser() {
        User currentUser = mDb.getCurrentUser();
        // Expects a stored current user.
        if (currentUser.getStatus() == UserStatus.VERIFIED_BLOCKED) {
            mThemeUtil.showProminentToast(getString(R.string.yourAccountIsBlocked), this, true);
        } else if (currentUser.getStatus() == UserStatus.UNVERIFIED) {
            Intent intent = new Intent(this, RegisterVerifyActivity.class);
            intent.putExtra("cutOffRegistration", true);
            startActivity(intent);
        } else if (currentUser.getStatus() == UserStatus.VERIFIED_OK) {
            Intent intent = new Intent(this, MainTabBarActivity.class);
            // The task is cleared, so Back from the main screen does not return to the sign-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("justLoggedIn", true);
            startActivity(intent);
        } else {
            mThemeUtil.showProminentToast(getString(R.string.yourAccountStatusIsUnknown), this, true);
        }
    }
}
