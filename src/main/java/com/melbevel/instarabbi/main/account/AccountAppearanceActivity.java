/*
 * Lets the user choose a light, dark or system-following theme and relaunches the app when the
 * choice takes effect. onCreate inflates the layout and calls initOutlets. initOutlets checks the
 * radio button that matches mThemeUtil's stored option, then attaches the group listener, so that
 * initial check does not count as a user change. The listener maps the checked id to a
 * DarkThemeOption and hands it to mThemeUtil, and refresh restarts the app from its launch screen
 * only when the change call returns true.
 */
package com.melbevel.instarabbi.main.account;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.data.types.DarkThemeOption;

public class AccountAppearanceActivity extends BaseActivity {
    private RadioButton oLightRB;
    private RadioButton oDarkRB;
    private RadioButton oSystemDefaultRB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_appearance);
        initOutlets();
    }

    void initOutlets() {
        ((TextView)mFindViewById(R.id.subjectTV)).setText(R.string.appearance);
        oLightRB = mFindViewById(R.id.radioButtonAppearanceLight);
        oDarkRB = mFindViewById(R.id.radioButtonAppearanceDark);
        oSystemDefaultRB = mFindViewById(R.id.radioButtonAppearanceSystemDefault);

        // The system default option requires Android 10 or later
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            oSystemDefaultRB.setVisibility(View.GONE);
        }

        if (mThemeUtil.mDarkThemeOption == DarkThemeOption.LIGHT) {
            oLightRB.setChecked(true);
            oDarkRB.setChecked(false);
            oSystemDefaultRB.setChecked(false);
        }
        else if (mThemeUtil.mDarkThemeOption == DarkThemeOption.DARK) {
            oLightRB.setChecked(false);
            oDarkRB.setChecked(true);
            oSystemDefaultRB.setChecked(false);
        }
        else {
            // Any stored option other than LIGHT or DARK, SYSTEM included, lands here and checks
            // the system default button.
            oLightRB.setChecked(false);
            oDarkRB.setChecked(false);
            oSystemDefaultRB.setChecked(true);
        }

        RadioGroup oRadioGroupAppearance = mFindViewById(R.id.radioGroupAppearance);
        oRadioGroupAppearance.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // SYSTEM is the fallback, so any checked id other than the light or dark button maps
            // to it.
            DarkThemeOption newDarkThemeOption = DarkThemeOption.SYSTEM;
            if (checkedId == R.id.radioButtonAppearanceLight) {
                newDarkThemeOption = DarkThemeOption.LIGHT;
            }
            else if (checkedId == R.id.radioButtonAppearanceDark) {
                newDarkThemeOption = DarkThemeOption.DARK;
            }
            // Only a true result restarts the app, so a false result leaves this screen showing as
            // it is.
            boolean changed = mThemeUtil.changeDarkThemeOption(newDarkThemeOption);
            if (changed) {
                refresh();
            }
        });
    }

    void refresh() {
        // Uses the package's own launch intent with CLEAR_TOP and CLEAR_TASK, so the current task
        // is emptied and the app starts again from its entry screen with the new theme applied.
        Intent launchIntent = this.getBaseContext().getPackageManager().
                getLaunchIntentForPackage(this.getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launchIntent);
    }

    public void cancelButtonClicked(View view) {
        finish();
    }
}
