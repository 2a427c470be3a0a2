/*
 * Collects the user's gender, marital status, custom and optional birth year in fields that the
 * radio-group listeners and the year dialog update, with updateUI enabling the update button after
 * each change. onCreate fills the fields from the local user on a first start, or from the saved
 * bundle after recreation, and then runs initOutlets and updateUI in that order. The update button
 * sends the values to the web API. Only on success are they written to the local user inside a
 * database transaction, after which goNext routes by the opening screen. Cancel reaches the same
 * goNext without saving anything.
 */
package com.melbevel.instarabbi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.GenderType;
import com.melbevel.instarabbi.data.types.MaritalStatusType;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.register.YearDialogFragment;

import java.util.Calendar;

/**
 * Asks for gender, marital status, custom and birth year, saves them on the server and then in
 * the local user. Where it goes next depends on the screen that opened it.
 */
public class AdditionalInfoActivity extends BaseActivity
        implements YearDialogFragment.YearDialogFragmentListener {

    /**
     * The screen that opened this one, passed as the int extra "fromScreenType".
     */
    public enum FromScreenType {
        RegisterScreen(0),
        QuestionListScreen(1),
        SettingsScreen(2);

        public final int value;
        FromScreenType(int value) { this.value = value; }

        /**
         * Only 1 and 2 map to their own screens; any other value, such as 0 or 7, gives
         * RegisterScreen.
         */
        public static FromScreenType fromInt (int value) {
            if (value == QuestionListScreen.value) return QuestionListScreen;
            if (value == SettingsScreen.value) return SettingsScreen;
            return RegisterScreen;
        }
    }

    private FromScreenType mFromScreenType;
    private GenderType mGender;
    private MaritalStatusType mMaritalStatus;
    private QuestionType mCustom;
    private int mBirthYear;

    private RadioButton oRadioButtonMale;
    private RadioButton oRadioButtonFemale;
    private RadioButton oRadioButtonSingle;
    private RadioButton oRadioButtonMarried;
    private RadioButton oRadioButtonAshkenazi;
    private RadioButton oRadioButtonSephardic;
    private Button oBirthYearButton;
    private Button oUpdateButton;
    private TextView oInfoTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_info);

        if (savedInstanceState == null) {
            // A missing extra falls back to SettingsScreen (2), so an opener that sends nothing is
            // finished back to rather than sent on to the main screen.
            mFromScreenType = FromScreenType.fromInt(getIntent().getIntExtra("fromScreenType",
                    FromScreenType.SettingsScreen.value));
            // Starts from what the local user already has; a new registration has nothing set, so
            // nothing is checked then.
            User currentUser = mDb.getCurrentUser();
            mGender = currentUser.getGender();
            mMaritalStatus = currentUser.getMaritalStatus();
            mCustom = currentUser.getCustom();
            mBirthYear = currentUser.birthYear;
        } else {
            // After recreation the bundle, not the local user, is the source, so unsaved choices
            // survive a rotation; the keys must match those written in onSaveInstanceState.
            mFromScreenType = FromScreenType.fromInt(savedInstanceState.getInt("fromScreenType"));
            mGender = GenderType.fromInt(savedInstanceState.getInt("gender"));
            mMaritalStatus = MaritalStatusType.fromInt(savedInstanceState.getInt("maritalStatus"));
            mCustom = QuestionType.fromInt(savedInstanceState.getInt("custom"));
            mBirthYear = savedInstanceState.getInt("birthYear");
        }

        initOutlets();
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Each enum is stored as its int value and read back with its own fromInt, so the types
        // and keys here must stay in step with onCreate.
        savedInstanceState.putInt("fromScreenType", mFromScreenType.value);
        savedInstanceState.putInt("gender", mGender.value);
        savedInstanceState.putInt("maritalStatus", mMaritalStatus.value);
        savedInstanceState.putInt("custom", mCustom.value);
        savedInstanceState.putInt("birthYear", mBirthYear);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reads the form fields, so it must run after onCreate has set them and before updateUI, which
     * uses the buttons found here.
     */
    void initOutlets() {
        ((TextView)mFindViewById(R.id.subjectTV)).setText(R.string.additionalInfo);
        oRadioButtonMale = mFindViewById(R.id.radioButtonMale);
        oRadioButtonFemale = mFindViewById(R.id.radioButtonFemale);
        oRadioButtonSingle = mFindViewById(R.id.radioButtonSingle);
        oRadioButtonMarried = mFindViewById(R.id.radioButtonMarried);
        oRadioButtonAshkenazi = mFindViewById(R.id.radioButtonAshkenazi);
        oRadioButtonSephardic = mFindViewById(R.id.radioButtonSephardic);
        oBirthYearButton = mFindViewById(R.id.birthYearButton);
        oUpdateButton = mFindViewById(R.id.updateButton);
        oInfoTV = mFindViewById(R.id.infoTV);
        oInfoTV.setVisibility(View.GONE);

        // The checked buttons are set before the listeners, so restoring them changes nothing.
        oRadioButtonMale.setChecked(mGender == GenderType.MALE);
        oRadioButtonFemale.setChecked(mGender == GenderType.FEMALE);
        oRadioButtonSingle.setChecked(mMaritalStatus == MaritalStatusType.SINGLE);
        oRadioButtonMarried.setChecked(mMaritalStatus == MaritalStatusType.MARRIED);
        oRadioButtonAshkenazi.setChecked(mCustom == QuestionType.ASHKENAZI);
        oRadioButtonSephardic.setChecked(mCustom == QuestionType.SEPHARDIC);

        RadioGroup genderGroup = mFindViewById(R.id.radioGroupGender);
        genderGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the female button's, including -1 when the group is
            // cleared, is taken as MALE; the other two groups follow the same rule.
            mGender = (checkedId == R.id.radioButtonFemale) ? GenderType.FEMALE : GenderType.MALE;
            updateUI();
        });

        RadioGroup maritalGroup = mFindViewById(R.id.radioGroupMaritalStatus);
        maritalGroup.setOnCheckedChangeListener((group, checkedId) -> {
            mMaritalStatus = (checkedId == R.id.radioButtonMarried) ? MaritalStatusType.MARRIED : MaritalStatusType.SINGLE;
            updateUI();
        });

        RadioGroup customGroup = mFindViewById(R.id.radioGroupCustom);
        customGroup.setOnCheckedChangeListener((group, checkedId) -> {
            mCustom = (checkedId == R.id.radioButtonSephardic) ? QuestionType.SEPHARDIC : QuestionType.ASHKENAZI;
            updateUI();
        });
    }

    void updateUI() {
        // A year of 0 or less counts as unset and shows the placeholder label; a set year shows as
        // its number.
        if (mBirthYear > 0) {
            oBirthYearButton.setText(String.valueOf(mBirthYear));
        } else {
            oBirthYearButton.setText(R.string.birthYear);
        }
        // Any change hides the error text left by a failed update.
        oInfoTV.setVisibility(View.GONE);

        // The same rule as User.hasFilledAdditionalInfo; the birth year is not required.
        boolean isValid = (mGender == GenderType.MALE || mGender == GenderType.FEMALE)
                && (mMaritalStatus == MaritalStatusType.SINGLE || mMaritalStatus == MaritalStatusType.MARRIED)
                && QuestionType.isValidType(mCustom);
        oUpdateButton.setEnabled(isValid);
    }

    public void birthYearButtonClicked(View view) {
        // If this year is Y, the dialog offers 1900 to Y minus 12 and, with no year set, starts at
        // Y minus 22.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The same range as the dialog's own defaults: 1900 up to 12 years ago.
        int selectedYear = (mBirthYear > 0) ? mBirthYear : thisYear - 22;
        YearDialogFragment.newInstance(1900, thisYear - 12, selectedYear)
                .show(getSupportFragmentManager(), "year");
    }

    @Override
    public void yearDialogFragment_onSelectYear(int year) {
        mBirthYear = year;
        updateUI();
    }

    public void updateButtonClicked(View view) {
        // A previous error is hidden and the spinner covers the screen while the request runs; the
        // reply hides it first, whatever the outcome.
        oInfoTV.setVisibility(View.GONE);
        showLoadingSpinner();
        mWebAPI.updateAdditionalInfo(this, mGender, mMaritalStatus, mBirthYear, mCustom, (success, json, code) -> {
            hideLoadingSpinner();
            // A reply that arrives while no screen is visible stops here, so neither the local
            // user nor the navigation changes.
            if (!MyApplication.isActivityVisible()) {
                return;
            }

            if (success) {
                // Stored locally only after the server accepts it; hasFilledAdditionalInfo and new
                // questions read these values.
                User currentUser = mDb.getCurrentUser();
                // The four values are written between begin and commit, so they are stored
                // together.
                mDb.beginTransaction();
                currentUser.setGender(mGender);
                currentUser.setMaritalStatus(mMaritalStatus);
                currentUser.setCustom(mCustom);
                currentUser.birthYear = mBirthYear;
                mDb.commitTransaction();

                goNext();
            } else {
                // The server's message is shown both as a toast and in the info text, which stays
                // until the next change or attempt.
                String message = JSONUtil.getString(json, "message");
                mThemeUtil.showProminentToast(message, this, true);
                oInfoTV.setVisibility(View.VISIBLE);
                oInfoTV.setText(message);
            }
        });
    }

    /**
     * Leaves without sending or storing anything, so the local user keeps its earlier values.
     */
    public void cancelButtonClicked(View view) {
        // After sign-up, the screens below are used up, so cancelling goes on to the main screen,
        // which asks again for the missing info.
        goNext();
    }

    void goNext() {
        // Only a sign-up start opens the main screen, flagged justLoggedIn; any other opener is
        // returned to by finishing.
        if (mFromScreenType == FromScreenType.RegisterScreen) {
            Intent intent = new Intent(this, MainTabBarActivity.class);
            // Clears the sign-up screens from the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("justLoggedIn", true);
            startActivity(intent);
        } else {
            finish();
        }
    }
}
