/*
 * Decides whether the UI is dark from the dark-theme option saved in `MySettings` and, for the
 * system option, from the device night mode. Color and drawable accessors return the dark or light
 * variant according to `isDarkMode`, so they reflect a change only after `reloadMode` runs.
 * `changeDarkThemeOption` saves the option, reloads the mode and reports whether the effective
 * mode flipped. The static image-attachment sizes are computed once from the screen size. Snackbar
 * messages are always shown on the UI thread.
 */
package com.melbevel.instarabbi.data;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.androidadvance.topsnackbar.TSnackbar;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.types.DarkThemeOption;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class ThemeUtil {
    /**
     * Supplies the settings store and the resources used for color lookups.
     */
    public MyApplication application;

    // Computed once from the screen size, see calculateImageAttachmentOneRowHeight
    public static int kImageAttachmentOneRowHeightPx;
    /**
     * Like the row height, stays 0 until `calculateImageAttachmentOneRowHeight` runs.
     */
    public static int kImageAttachmentCellDimensionPx;
    public static int kImageAttachmentCellSpacingPx;

    /**
     * Recomputed only by `reloadMode`; colors fetched earlier are not updated when it changes.
     */
    public boolean isDarkMode;
    public DarkThemeOption mDarkThemeOption;

    public ThemeUtil(MyApplication app) {
        application = app;
        mDarkThemeOption = application.mSettings.getDarkThemeOption();
        reloadMode();
    }

    /**
     * Returns true only if the effective mode changed; e.g. going from DARK to SYSTEM while the
     * device is in night mode returns false.
     */
    public boolean changeDarkThemeOption(DarkThemeOption newDarkThemeOption) {
        boolean originalIsDarkMode = isDarkMode;
        application.mSettings.setDarkThemeOption(newDarkThemeOption);
        mDarkThemeOption = newDarkThemeOption;
        reloadMode();
        return (originalIsDarkMode != isDarkMode);
    }

    /**
     * -1 marks the color as not yet resolved; the first call looks it up and caches it.
     */
    private int yellowColor = -1;
    int getYellowColor() {
        if (yellowColor == -1)
            yellowColor = ContextCompat.getColor(application, R.color.yellowColor);
        return yellowColor;
    }
    private int lightGrayColor = -1;
    int getLightGrayColor() {
        if (lightGrayColor == -1)
            lightGrayColor = ContextCompat.getColor(application, R.color.colorLightGray);
        return lightGrayColor;
    }

    /**
     * LIGHT and DARK are fixed; any other option follows the system night flag on Android Q and
     * later, and is light before Q.
     */
    public void reloadMode() {
        if (mDarkThemeOption == DarkThemeOption.LIGHT) {
            isDarkMode = false;
        } else if (mDarkThemeOption == DarkThemeOption.DARK) {
            isDarkMode = true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int nightModeFlags = application.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                isDarkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
            } else {
                isDarkMode = false;
            }
        }
    }

    public static int getColorFromAttr(ContextWrapper wrapper, int resId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = wrapper.getTheme();
        // With `resolveRefs` true, attribute references are followed, so `data` holds the final
        // value, which is returned as a color.
        theme.resolveAttribute(resId, typedValue, true);
        @ColorInt int color = typedValue.data;
        return color;
    }

    /**
     * True returns the resolved ARGB color; false returns the resource id unchanged, for callers
     * that need the id itself.
     */
    private int _getColor(int colorId, boolean shouldConvertToInt) {
        if (shouldConvertToInt) {
            return ContextCompat.getColor(application, colorId);
        } else {
            return colorId;
        }
    }

    public int highlightBaseBackgroundColor(boolean shouldConvertToInt) {
        return _getColor(isDarkMode ? R.color.highlightBaseBackgroundColor_Dark : R.color.highlightBaseBackgroundColor_Light, shouldConvertToInt);
    }

    public int baseBackgroundColor(boolean shouldConvertToInt) {
        return _getColor(isDarkMode ? R.color.baseBackgroundColor_Dark : R.color.baseBackgroundColor_Light, shouldConvertToInt);
    }

    public int colorPrimaryDark(boolean shouldConvertToInt) {
        return _getColor(isDarkMode ? android.R.color.black : R.color.colorPrimaryDark, shouldConvertToInt);
    }

    public int baseTextColor(boolean shouldConvertToInt) {
        return _getColor(isDarkMode ? R.color.baseTextColor_Dark : R.color.baseTextColor_Light, shouldConvertToInt);
    }

    public int baseTextColorGray(boolean shouldConvertToInt) {
        return _getColor(isDarkMode ? R.color.baseTextColorGray_Dark: R.color.baseTextColorGray_Light, shouldConvertToInt);
    }

    public int questionReadColor(boolean shouldConvertToInt) {
        return _getColor(isDarkMode ? R.color.questionReadColor_Dark : R.color.questionReadColor_Light, shouldConvertToInt);
    }

    public int questionUnreadColor(boolean shouldConvertToInt) {
        return _getColor(isDarkMode ? R.color.questionUnreadColor_Dark : R.color.questionUnreadColor_Light, shouldConvertToInt);
    }

    public void showProminentToast(String message, Activity activity, boolean isError) {
        // Posted to the UI thread so it can be called from background threads.
        activity.runOnUiThread(() -> {
            TSnackbar snackbar = TSnackbar.make(activity.findViewById(android.R.id.content), message, 0);
            View snackbarView = snackbar.getView();
            if (isError) {
                snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.errorColor));
            } else {
                snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.successColor));
            }
            // The text is forced to white so it stays readable on both the error and success
            // backgrounds.
            TextView tv = snackbarView.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            // Show the snackbar
            snackbar.show();
        });
    }

    /**
     * In dark mode only the "_dark" name is looked up, with no fallback to the light name; a
     * missing resource or an exception gives 0.
     */
    public int getDrawableResourceId(Activity activity, String drawableName) {
        String checkedDrawableName = drawableName;
        if (isDarkMode) {
            checkedDrawableName = checkedDrawableName + "_dark";
        }
        try {
            return activity.getResources().getIdentifier(checkedDrawableName, "drawable", activity.getPackageName());
        } catch(Exception ex) { return 0; }
    }
    /**
     * Applies the same "_dark" suffix rule as `getDrawableResourceId`, but without looking the
     * name up.
     */
    public String themedDrawableName(String drawableName) {
        if (isDarkMode)
            drawableName = drawableName + "_dark";
        return drawableName;
    }

    public int alarmRedBgColor() {
        return _getColor(isDarkMode ? R.color.alarmRedBgColor_Dark : R.color.alarmRedBgColor_Light, true);
    }
    public int alarmGoldBgColor() {
        return _getColor(isDarkMode ? R.color.alarmGoldBgColor_Dark : R.color.alarmGoldBgColor_Light, true);
    }
    public int colorControlHighlight() {
        return _getColor(isDarkMode ? R.color.colorControlHighlight_Dark : R.color.colorControlHighlight_Light, true);
    }
    /**
     * Returns drawable resource ids, not resolved colors.
     */
    public int editTextBackgroundErrorDrawable() {
        return isDarkMode ? R.drawable.bg_gray_round_error_dark : R.drawable.bg_gray_round_error_light;
    }
    public int editTextBackgroundDrawable() {
        return isDarkMode ? R.drawable.bg_gray_round_dark : R.drawable.bg_gray_round_light;
    }

    public static void calculateImageAttachmentOneRowHeight(Activity activity) {
        // Once the row height is nonzero, the values are kept for the rest of the process.
        if (kImageAttachmentOneRowHeightPx != 0) return;

        Point screenSize = Util.getRealScreenSizeDp(activity);
        // E.g. a 360×640 dp screen: the smaller side is 360, the row height is round(126) = 126 dp
        // and the spacing is round(3.6) = 4 dp, both then converted to pixels.
        double minScreenSide = Math.min(screenSize.x, screenSize.y);
        kImageAttachmentOneRowHeightPx = (int) Math.round(0.35 * minScreenSide);
        kImageAttachmentCellSpacingPx = (int) Math.round(minScreenSide / 400.0 * 4);

        kImageAttachmentOneRowHeightPx = (int) Util.convertDpToPixel(kImageAttachmentOneRowHeightPx, activity);
        kImageAttachmentCellSpacingPx = (int) Util.convertDpToPixel(kImageAttachmentCellSpacingPx, activity);

        // Cells are square, with sides equal to the row height.
        kImageAttachmentCellDimensionPx = kImageAttachmentOneRowHeightPx;
    }

    public void updateDateTV(DateTime theDate, TextView tv) {
        // Shown in the device's default zone; a date that falls today is colored yellow and any
        // other date light gray.
        DateTime localDate = theDate.withZone(DateTimeZone.getDefault());
        tv.setTextColor(Util.isToday(localDate) ? getYellowColor() : getLightGrayColor());
        tv.setText(Util.shortTextDefaultTimelapseFormatDate(localDate));
    }
}
