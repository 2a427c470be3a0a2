/*
 * Application subclass that builds the shared helpers (settings, database, web API and theme) once
 * per process and exposes them through public fields, so they exist before any activity runs. At
 * start-up it logs out a stored user whose status is not VERIFIED_OK and reports any remaining
 * user to the web API. It then installs the default-font interceptor and configures the image
 * loader. It also keeps a process-wide visibility flag set by activityResumed and activityPaused,
 * and pushes badge counts to the launcher icon and the main tab screen.
 */
package com.melbevel.instarabbi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.MySettings;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.data.WebAPI;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.UserStatus;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class MyApplication extends Application {
    public DB mDb;
    public MySettings mSettings;
    public WebAPI mWebAPI;
    public ThemeUtil mThemeUtil;

    /**
     * Static, so it is shared by the whole process and not tied to one activity. It is only as
     * accurate as the calls to activityResumed and activityPaused.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();

        // All helpers must exist before the user check below, because the logout path uses both
        // mWebAPI and mDb.
        mSettings = new MySettings(this);
        mDb = new DB(this);
        mWebAPI = new WebAPI(this);
        mThemeUtil = new ThemeUtil(this);

        User user = mDb.getCurrentUser();

        // A user whose status is anything other than VERIFIED_OK is not kept across restarts. The
        // device token is reset to an empty string through the web API, and then the local session
        // is dropped.
        if (user != null && user.getStatus() != UserStatus.VERIFIED_OK) {
            // log out
            mWebAPI.setDeviceToken(this, "");
            mDb.logout();
        }

        // This re-reads the current user instead of reusing user, because the logout above may
        // have removed it.
        if (mDb.getCurrentUser() != null) {
            mWebAPI.logUser(this);

            mDb.getCurrentUser().isAnonymous();
        }


        applyStyle();

        libSetup();
    }

    public void libSetup() {
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayImageOptions)
                .build();

        // ImageLoader is a singleton, and init must run before any image is displayed through it.
        ImageLoader.getInstance().init(configuration);



    }

    public void applyStyle() {
        // Sets circular-book.otf as the default font for inflated views; a view can name another
        // font through the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("circular-book.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex install is only needed below Lollipop, where the runtime does not load
        // secondary dex files by itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this);
        }
    }

    void test() {
        DateTime firstDate = new DateTime(2017, 07, 1, 19, 0);
        DateTime secondDate = DateTime.now();

        Duration timeElapsed = new Duration(firstDate, secondDate);
        Util.log(firstDate);
        Util.log(secondDate);

        Util.log(timeElapsed.getStandardHours());

    }

    /**
     * The launcher badge is always updated. The stored my-questions count and the tab refresh are
     * skipped when fromMyQuestionVC is true, and the refresh happens only if the given activity is
     * a MainTabBarActivity.
     */
    public void updateBadgeNumber(Activity activity, final int badgeCount, boolean fromMyQuestionVC) {
        ShortcutBadger.applyCount(this.getApplicationContext(), badgeCount);

        if (fromMyQuestionVC) { return; }

        this.mDb.miscShared.setMyQuestionsBadgeCount(badgeCount);
        if (activity instanceof MainTabBarActivity) {
            ((MainTabBarActivity)activity).refreshMyQuestionsBadge();
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

}
