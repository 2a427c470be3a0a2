/*
 * Final registration step: the user enters the code sent to the email or phone of the current
 * user, and a successful verification opens the additional-info screen marked as coming from
 * registration. The stored user decides whether the code went by email or phone, which sets both
 * the info text and the type used when asking for a new code. A 61-second countdown keeps the
 * resend button disabled and shows the seconds left; it restarts after a resend and is cancelled
 * on success or when the activity is destroyed. The cut-off flag comes from the launching intent
 * and survives recreation.
 */
package com.melbevel.instarabbi.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melbevel.instarabbi.AdditionalInfoActivity;
import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.LoginType;

public class RegisterVerifyActivity extends BaseActivity {

    /**
     * Set by initTexts from the stored user, not from the intent, and used when resending the
     * code.
     */
    private LoginType mRegistrationType;
    /**
     * Held so it can be cancelled; set to null after a successful verification.
     */
    private CountDownTimer mTimer;

    private User currentUser;
    /**
     * Read from the launching intent on a fresh start and from the saved state after recreation,
     * under the same key.
     */
    private boolean mCutOffRegistration = false;

    private EditText       oCodeET;
    private Button         oVerifyButton;
    private Button         oResendCodeButton;
    private TextView       oInfoTV;

    private static final String CUTOFF_REGISTRATION = "cutOffRegistration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_verify);

        initOutlets();
        // Must be loaded before initTexts, which reads its email and phone.
        currentUser = mDb.getCurrentUser();

        if (savedInstanceState == null) {
            mCutOffRegistration = getIntent().getBooleanExtra(CUTOFF_REGISTRATION, false);
        } else {
            mCutOffRegistration = savedInstanceState.getBoolean(CUTOFF_REGISTRATION, false);
        }


        initTexts();
        // Each onCreate, including after recreation, starts a full countdown again.
        restartTimer();
        // Sets the verify button for whatever text is already in the field.
        textFieldChanges();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(CUTOFF_REGISTRATION, mCutOffRegistration);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Released here, as onCreate starts a new countdown.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    void restartTimer() {
        // The button stays disabled until the countdown reaches zero.
        oResendCodeButton.setEnabled(false);

        // instantiate Timer Object
        mTimer = new CountDownTimer(61 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // One second is subtracted, so a tick with 60999 ms left shows 59, and any tick
                // with under 2000 ms left gives 0 and enables the button before onFinish runs.
                int secondsLeft = (int)(millisUntilFinished / 1000) - 1;
                if (secondsLeft <= 0) {
                    oResendCodeButton.setText(R.string.resendCode);
                    oResendCodeButton.setEnabled(true);
                } else {
                    String s = String.format(getString(R.string.resendCodeWithFormat), secondsLeft);
                    oResendCodeButton.setText(s);
                }
            }

            @Override
            public void onFinish() {
                oResendCodeButton.setText(R.string.resendCode);
                oResendCodeButton.setEnabled(true);
            }

        }.start();
    }

    void initTexts() {
        //Display a string on TextView based on the available registration data
        String textVal;
        String contact;
        // A non-empty email wins; otherwise the phone number is used and formatted for display.
        if (currentUser.email != null && currentUser.email.length() > 0) {
            contact = currentUser.email;
            mRegistrationType = LoginType.EMAIL;
            textVal = String.format(getString(R.string.weHaveSentAVerificationEmailCode), contact);
        } else {
            mRegistrationType = LoginType.PHONE;
            contact = PhoneNumberUtils.formatNumber(currentUser.phone, null, null);
            textVal = String.format(getString(R.string.weHaveSentAVerificationPhoneCode), contact);
        }

        int color = ContextCompat.getColor(this, R.color.infoColor);
        // The SPANNABLE buffer type makes getText return a Spannable, so the cast below holds and
        // the span is added in place.
        oInfoTV.setText(textVal, TextView.BufferType.SPANNABLE );
        Spannable spannable = (Spannable) oInfoTV.getText();
        // The contact is found by its first occurrence in the formatted text and coloured from
        // there to its end, end exclusive.
        int start = textVal.indexOf(contact);
        int end = start + contact.length(); // don't forget length here
        spannable.setSpan( new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
    }

    void initOutlets() {
        // The code field uses the passwordET id in this layout.
        oCodeET = mFindViewById(R.id.passwordET);
        oResendCodeButton = mFindViewById(R.id.resendCodeButton);
        oVerifyButton = mFindViewById(R.id.verifyButton);
        oInfoTV = mFindViewById(R.id.infoTV);

        oCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                textFieldChanges();
            }
        });
        oCodeET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && isCodeValid()) {
                oVerifyButton.performClick();
                return true;
            } else {
                return false;
            }
        });
    }

    void textFieldChanges() {
        oVerifyButton.setEnabled(isCodeValid());
    }

    /**
     * Any code of four or more characters after trimming enables verification.
     */
    boolean isCodeValid() {
        int length = oCodeET.getText().toString().trim().length();
        return length >= 4;
    }


    public void cancelButtonClicked(View sender) {
        if (mCutOffRegistration) {
            Util.log("Should Logout");
        }
        finish();
    }

    public void verifyButtonClicked(View sender) {

        Util.dismissKeyboard(this);
        showLoadingSpinner();

        final String code = oCodeET.getText().toString().trim();

        mWebAPI.verifyUser(this, code, (success, response, statusCode) -> {
            hideLoadingSpinner();

            if (!MyApplication.isActivityVisible()) {return;}

            if (success) {
                // Stops the countdown so it no longer updates the resend button once verification
                // has succeeded.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                Intent intent = new Intent(RegisterVerifyActivity.this, AdditionalInfoActivity.class);
                // Tells AdditionalInfoActivity, as an int value, that it was opened from
                // registration.
                intent.putExtra("fromScreenType", AdditionalInfoActivity.FromScreenType.RegisterScreen.value);
                startActivity(intent);

            } else {
                String message = JSONUtil.getString(response, "message");
                mThemeUtil.showProminentToast(message, this, true);
            }
        });
    }

    public void resendCodeButtonClicked(View sender) {
        Util.dismissKeyboard(this);
        showLoadingSpinner();

        // Asks for a new code for the user's uid, using the type chosen in initTexts.
        mWebAPI.resendCode(this, currentUser.uid, mRegistrationType, (success, response, statusCode) -> {
            hideLoadingSpinner();

            if (!MyApplication.isActivityVisible()) {return;}

            if (success) {
                restartTimer();
            } else {
                // On status 404 or 429 the button is disabled without a countdown, so it stays off
                // on this screen; other failures restart the countdown as a success does.
                if (statusCode == 404 || statusCode == 429) {
                    //Disable Resend Code Button
                    oResendCodeButton.setEnabled(false);
                } else {
                    restartTimer();
                }

                String message = JSONUtil.getString(response, "message");
                mThemeUtil.showProminentToast(message, this, true);
            }

            // Runs after every response, so verify stays disabled until the code field is edited
            // again.
            this.oVerifyButton.setEnabled(false);
        });
    }
}
