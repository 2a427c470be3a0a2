/*
 * Wraps the private SharedPreferences file "MyPreferences" with typed getters and setters for the
 * user id, device token, install date, preferred protocol and dark-theme option. The constructor
 * records the install date on first launch and loads the cached protocol, which defaults to
 * "https". Dates are stored as UTC text in the "yyyy-MM-dd HH:mm:ss" pattern, so seconds are the
 * finest precision kept. Writes go through `apply`, which updates the in-memory preferences at
 * once and saves to disk in the background.
 */
package com.melbevel.instarabbi.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.types.DarkThemeOption;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MySettings {
    public static final String kApp_SharedPreferencesName = "MyPreferences";
    public static final String kApp_DeviceTokenKey = "DeviceToken";
    private static final String kUD_CurrentUserKey = "CurrentUserId";

    private static final String kApp_ThemeUtilDarkThemeOption = "ThemeUtilDarkThemeOption";

    private static final String kApp_InstallDate = "AppInstallDate";
    private static final String kApp_CachePreferredProtocol = "AppCachePreferredProtocol";

    public SharedPreferences preferences;
    public final DateTimeFormatter serverDateFormatter;
    /**
     * In-memory copy of the stored protocol; `setPreferredProtocol` updates it and the preference
     * together.
     */
    public String preferredProtocol;

    public MySettings(MyApplication app) {
        preferences = app.getSharedPreferences(kApp_SharedPreferencesName, Activity.MODE_PRIVATE);
        serverDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();

        if (getInstallDate() == null)
            setInstallDate(DateTime.now());

        preferredProtocol = preferences.getString(kApp_CachePreferredProtocol, "https");
    }

    public void setDate(String key, DateTime date) {
        // `date` must be non-null; the value is printed in UTC and milliseconds are dropped by the
        // pattern.
        date = date.withZone(DateTimeZone.UTC);
        String dateStr = serverDateFormatter.print(date);
        setString(key, dateStr);
    }

    public DateTime getDate(String key) {
        String dateStr = preferences.getString(key, null);
        if (dateStr == null) return null;
        // Text not matching the pattern makes `parseDateTime` throw `IllegalArgumentException`.
        return serverDateFormatter.parseDateTime(dateStr);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public int getCurrentUid() {
        // -1 means no user is stored.
        return preferences.getInt(kUD_CurrentUserKey, -1);
    }

    public void setCurrentUid(int uid) {
        setInt(kUD_CurrentUserKey, uid);
    }

    public String getDeviceToken() {
        return preferences.getString(kApp_DeviceTokenKey, "");
    }

    public void setDeviceToken(String deviceToken) {
        setString(kApp_DeviceTokenKey, deviceToken);
    }

    public void setInstallDate(DateTime date) {
        setDate(kApp_InstallDate, date);
    }

    public DateTime getInstallDate() {
        return getDate(kApp_InstallDate);
    }

    public void setPreferredProtocol(String protocol) {
        preferredProtocol = protocol;
        setString(kApp_CachePreferredProtocol, protocol);
    }

    public void switchPreferredProtocol() {
        // Toggles between the two schemes: empty or "http" becomes "https", and anything else,
        // including "https", becomes "http".
        if (Util.isStringEmpty(preferredProtocol) || preferredProtocol.equals("http"))
            setPreferredProtocol("https");
        else
            setPreferredProtocol("http");
    }

    // MARK: - Dark theme support
    public DarkThemeOption getDarkThemeOption() {
        int defValue;
        // Default is SYSTEM on Android 10 (Q) and later and LIGHT earlier, matching
        // `ThemeUtil.reloadMode`, which follows the system night mode only on Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            defValue = DarkThemeOption.SYSTEM.value;
        else
            defValue = DarkThemeOption.LIGHT.value;
        int v = preferences.getInt(kApp_ThemeUtilDarkThemeOption, defValue);
        return DarkThemeOption.fromInt(v);
    }

    public void setDarkThemeOption(DarkThemeOption value) {
        setInt(kApp_ThemeUtilDarkThemeOption, value.value);
    }
}
