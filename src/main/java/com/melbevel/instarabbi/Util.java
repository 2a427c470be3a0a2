package com.melbevel.instarabbi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.melbevel.instarabbi.data.CompletionHandler;
import com.melbevel.instarabbi.data.types.ShareContentType;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers shared by every screen: logging, text checks, dates, views and keyboard, unit
 * conversion, the alert dialogs and a few system actions.
 */
public final class Util {
    private static final String TAG = "Util";

    private Util() {}

    // Logging

    public static void log(Object o) {
        // String.valueOf logs a null as "null" instead of throwing.
        Log.d(TAG, String.valueOf(o));
    }

    // Strings, booleans, comparison

    public static boolean isStringEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String makeSentence(String s) {
        return makeSentence(s, false);
    }

    /**
     * Upper-cases the first letter; with shouldTrim the surrounding whitespace is dropped first.
     */
    public static String makeSentence(String s, boolean shouldTrim) {
        if (s == null) return null;
        if (shouldTrim) s = s.trim();
        // Text that is empty after trimming is returned as it is.
        if (s.length() == 0) return s;
        // toUpperCase uses the default locale.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Keywords of a search text split on runs of whitespace; null or blank text gives an empty
     * array.
     */
    public static String[] getCleanKeywords(String s) {
        List<String> keywords = new ArrayList<>();
        if (s != null) {
            // Trimming first avoids an empty leading token; the length check drops the single
            // empty token that blank text gives.
            for (String keyword : s.trim().split("\\s+")) {
                if (keyword.length() > 0) {
                    keywords.add(keyword);
                }
            }
        }
        return keywords.toArray(new String[0]);
    }

    /**
     * Null matches null.
     */
    public static boolean isEqual(Object a, Object b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Upper-case first letters of the words of a name, at most limit of them, e.g. "moshe ben
     * david" gives "MBD".
     */
    public static String getInitial(String name, int limit) {
        StringBuilder initial = new StringBuilder();
        // A null name gives "", and so does a limit of 0 or less.
        if (name == null) return "";
        for (String word : name.trim().split("\\s+")) {
            // The limit counts letters: with limit 2, "moshe ben david" gives "MB".
            if (initial.length() >= limit) break;
            if (word.length() > 0) {
                initial.append(word.substring(0, 1).toUpperCase());
            }
        }
        return initial.toString();
    }

    /**
     * Counts above 999 show as "999+".
     */
    public static String getBadgeString(Integer n) {
        if (n == null) return "";
        // 1000 gives "999+"; negative counts are printed as they are.
        if (n > 999) return "999+";
        return String.valueOf(n);
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY matches what the one-argument form did before Android N.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    public static boolean isTrue(Boolean b, boolean defaultValue) {
        return b == null ? defaultValue : b;
    }

    public static int boolToInt(boolean b) {
        return b ? 1 : 0;
    }

    // Phone and email

    /**
     * Keeps the digits only, e.g. "07 700-900" gives "07700900".
     */
    public static String clearPhoneNumber(String s) {
        if (s == null) return "";
        // A null input gives an empty string.
        return s.replaceAll("[^0-9]", "");
    }

    /**
     * National number cleared to digits: 6 to 15 of them.
     */
    public static boolean isValidPhoneNumber(String digits) {
        if (isStringEmpty(digits)) return false;
        // The whole string must match, so "+", spaces and dashes fail; callers clear the number
        // first.
        return digits.matches("[0-9]{6,15}");
    }

    public static boolean isValidEmail(String s) {
        if (s == null) return false;
        s = s.trim();
        return s.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    // Dates

    public static boolean isToday(DateTime d) {
        if (d == null) return false;
        // Compares days in d's own zone, not the device zone.
        return d.toLocalDate().equals(LocalDate.now(d.getZone()));
    }

    /**
     * Time since the date in its largest unit: "now", "5m", "3h", "2d"; a week or more shows the
     * date, with the year only when it is not the current one.
     */
    public static String shortTextDefaultTimelapseFormatDate(DateTime d) {
        if (d == null) return "";
        DateTime now = DateTime.now(d.getZone());
        // A date in the future counts as 0 minutes and shows "now".
        int minutes = d.isBefore(now) ? Minutes.minutesBetween(d, now).getMinutes() : 0;
        if (minutes < 1) return "now";
        if (minutes < 60) return minutes + "m";
        // Each unit is rounded down: 150 minutes gives "2h", and 47 hours gives "1d".
        int hours = minutes / 60;
        if (hours < 24) return hours + "h";
        int days = hours / 24;
        if (days < 7) return days + "d";
        if (d.getYear() == now.getYear()) {
            // Reached only at 7 days or more.
            return DateTimeFormat.forPattern("MMM d").print(d);
        }
        return DateTimeFormat.forPattern("MMM d, yyyy").print(d);
    }

    // Views, keyboard, units, resources

    public static <T extends View> T findViewByID(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * Hides the soft keyboard of the activity's focused view, or of its window when nothing has
     * focus. A null activity is ignored.
     */
    public static void dismissKeyboard(Activity a) {
        if (a == null) return;
        View view = a.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view's window token is used.
            view = a.getWindow().getDecorView();
        }
        dismissKeyboard(a, view);
    }

    public static void dismissKeyboard(Activity a, View v) {
        if (a == null || v == null) return;
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void openSoftKeyboard(Activity a, View v) {
        if (a == null || v == null) return;
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static float convertDpToPixel(float dp, Context c) {
        return dp * c.getResources().getDisplayMetrics().density;
    }

    /**
     * Text size in sp that comes out at dp on screen whatever the user's font scale.
     */
    public static float convertDpToSp(float dp, Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        // At density 2 and scaledDensity 2.6 (font scale 1.3), 10dp gives about 7.69sp, which
        // renders as 20px, the same as 10dp.
        return dp * metrics.density / metrics.scaledDensity;
    }

    public static float convertSpToPixels(Context c, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics());
    }

    /**
     * Full display size, system bars included, in dp: x is the width, y the height.
     */
    public static Point getRealScreenSizeDp(Activity a) {
        DisplayMetrics metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Each side is rounded to the nearest dp.
        return new Point(Math.round(metrics.widthPixels / metrics.density),
                Math.round(metrics.heightPixels / metrics.density));
    }

    /**
     * Looks the name up as given: callers pass names that are already themed. 0 when there is no
     * such drawable.
     */
    public static int getDrawableResourceId(Context c, String name) {
        if (c == null || name == null) return 0;
        return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }

    public static Activity scanForActivity(Context c) {
        while (c != null) {
            if (c instanceof Activity) return (Activity) c;
            // Unwraps nested ContextWrappers until an activity appears; gives null when none is
            // found.
            if (!(c instanceof ContextWrapper)) return null;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    // Alerts

    public static void presentErrorAlert(FragmentActivity a, String message) {
        if (a == null) return;
        showDialog(a, GeneralDialogFragment.createMessageDialog(null, message, null, a.getString(R.string.ok)));
    }

    public static void presentErrorMessage(FragmentActivity a, JSONObject response) {
        if (a == null) return;
        presentErrorAlert(a, JSONUtil.getString(response, "message", a.getString(R.string.unknownError)));
    }

    public static void presentGeneralAlert(FragmentActivity a, String title, String message) {
        if (a == null) return;
        showDialog(a, GeneralDialogFragment.createMessageDialog(title, message, null, a.getString(R.string.ok)));
    }

    public static void presentGeneralAlert(FragmentActivity a, Integer titleRes, Integer messageRes, CompletionHandler onConfirm) {
        if (a == null) return;
        showDialog(a, GeneralDialogFragment.createMessageDialog(getString(a, titleRes), getString(a, messageRes),
                onConfirm, a.getString(R.string.ok)));
    }

    public static void presentConfirmAlert(FragmentActivity a, String title, String message, String yesText, String noText,
                                           CompletionHandler onConfirm, CompletionHandler onCancel) {
        if (a == null) return;
        showDialog(a, GeneralDialogFragment.createConfirmDialog(title, message, onConfirm, onCancel, yesText, noText));
    }

    /**
     * A null id leaves that text out; empty button texts fall back to "Yes" and "No".
     */
    public static void presentConfirmAlert(FragmentActivity a, Integer titleRes, Integer messageRes, Integer yesRes, Integer noRes,
                                           CompletionHandler onConfirm, CompletionHandler onCancel) {
        if (a == null) return;
        presentConfirmAlert(a, getString(a, titleRes), getString(a, messageRes), getString(a, yesRes), getString(a, noRes),
                onConfirm, onCancel);
    }

    private static String getString(Context c, Integer resId) {
        return resId == null ? null : c.getString(resId);
    }

    /**
     * Alerts may come from replies that arrive late: a finished activity shows nothing, and after
     * its state is saved the dialog is still added, allowing the state loss.
     */
    private static void showDialog(FragmentActivity a, GeneralDialogFragment dialog) {
        if (a.isFinishing() || a.isDestroyed()) return;
        FragmentManager fm = a.getSupportFragmentManager();
        // Each call adds a new dialog under the same tag; an earlier dialog is not replaced.
        fm.beginTransaction().add(dialog, "GeneralDialogFragment").commitAllowingStateLoss();
    }

    // System, app, images

    /**
     * The version code from the installed package info, read through the process's application;
     * 0 when it cannot be read.
     */
    public static int getAppVersionCode() {
        try {
            // Reached by reflection because no Context is passed in; any failure along the way
            // returns 0.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Share chooser for the app's store link; like a shared question, the chosen target is
     * reported to ChooserBroadcastReceiver. A null activity is ignored.
     */
    public static void shareApp(Activity a) {
        if (a == null) return;
        String packageName = a.getPackageName();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.appName));

        String chooserTitle = a.getString(R.string.share);
        Intent chooserIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The receiver is told this share is of the app itself, with the package name as its
            // data.
            Intent resultReceiver = new Intent(a, ChooserBroadcastReceiver.class);
            resultReceiver.putExtra("shareContentType", ShareContentType.APP.value);
            resultReceiver.putExtra("data", packageName);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android S on, the mutability flag must be given, and the intent must be
                // mutable so the chooser can add the chosen component. Request code 1 with
                // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with that code.
                pendingIntent = PendingIntent.getBroadcast(a, 1, resultReceiver, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(a, 1, resultReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            chooserIntent = Intent.createChooser(shareIntent, chooserTitle, pendingIntent.getIntentSender());
        } else {
            // Before LOLLIPOP_MR1, the chooser reports no target, so such shares are never sent to
            // the server.
            chooserIntent = Intent.createChooser(shareIntent, chooserTitle);
        }
        a.startActivity(chooserIntent);
    }

    /**
     * The app's notification settings from Android O on, the app details screen before.
     */
    public static void openSettings(Activity a) {
        if (a == null) return;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + a.getPackageName()));
        }
        a.startActivity(intent);
    }

    public static boolean areNotificationsEnabled(Context c) {
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /**
     * The image at path (a file, or else a content Uri) as JPEG at the given quality; null when it
     * cannot be read.
     */
    public static ByteArrayOutputStream getCompressedBitmapV2(Context c, String path, int quality) {
        if (path == null) return null;
        Bitmap bitmap = null;
        try {
            // An existing file path is decoded directly; anything else is parsed as a content Uri.
            if (new File(path).exists()) {
                bitmap = BitmapFactory.decodeFile(path);
            } else {
                InputStream in = c.getContentResolver().openInputStream(Uri.parse(path));
                if (in != null) {
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
        // A read or decode failure returns null rather than an empty stream.
        if (bitmap == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        // The bitmap is recycled once it is compressed; only the bytes are returned.
        bitmap.recycle();
        return bos;
    }
}
