/*
 * Runs a two-step password reset on one screen. onCreate takes the contact, user id and step from
 * the intent extras or from saved state, then initOutlets, initTexts and updateStep build the
 * views before the timer and button states are set. A single text watcher on both fields calls
 * textFieldChanges, which keeps Verify, Update and the reveal button in line with the input. A
 * successful verify stores the accepted code and sets mIsCodeVerified, and the later reset call
 * sends that stored code with the new password. The resend countdown lives in mTimer and is
 * cancelled when the code is accepted or the screen is cancelled.
 */
package com.melbevel.instarabbi.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.types.LoginType;

/**
 * Takes the reset code sent to the chosen email or phone, with a rate-limited resend; once the
 * code is verified it asks for the new password, resets it and signs in.
 */
public class ResetPasswordVerifyActivity extends BaseActivity {

    /**
     * The reset request's contact, user id and channel. They come from the intent on first start
     * and from saved state after that, and onSaveInstanceState writes them back.
     */
    private String mRequestResetSendToEmail;
    private String mRequestResetSendToPhone;
    private int mRequestResetUserId;
    private LoginType mRequestResetSendToType;

    /**
     * mIsCodeVerified picks the visible step, and mVerifiedCode is set in the same reply handler.
     * Both are saved, so a rotation keeps the user on the password step.
     */
    private boolean mIsCodeVerified = false;
    private String mVerifiedCode;
    private boolean mIsVisiblePassword = false;
    /**
     * Held so that stopTimer can cancel the running countdown; it is null once stopped.
     */
    private CountDownTimer mTimer;

    private View oCodeContainer;
    private View oPasswordContainer;
    private EditText oCodeET;
    private Button oVerifyButton;
    private Button oResendCodeButton;
    private EditText oPasswordET;
    private Button oRevealPasswordButton;
    private Button oUpdateButton;
    private TextView oInfoTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_verify);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mRequestResetSendToEmail = intent.getStringExtra("requestResetSendToEmail");
            mRequestResetSendToPhone = intent.getStringExtra("requestResetSendToPhone");
            // A missing id defaults to -1 and a missing channel to EMAIL.
            mRequestResetUserId = intent.getIntExtra("requestResetUserId", -1);
            mRequestResetSendToType = LoginType.fromInt(intent.getIntExtra("requestResetSendToType",
                    LoginType.EMAIL.value));
        } else {
            mRequestResetSendToEmail = savedInstanceState.getString("requestResetSendToEmail");
            mRequestResetSendToPhone = savedInstanceState.getString("requestResetSendToPhone");
            mRequestResetUserId = savedInstanceState.getInt("requestResetUserId");
            mRequestResetSendToType = LoginType.fromInt(savedInstanceState.getInt("requestResetSendToType"));
            mIsCodeVerified = savedInstanceState.getBoolean("isCodeVerified");
            mVerifiedCode = savedInstanceState.getString("verifiedCode");
        }

        // initOutlets must run first, because updateStep, restartTimer and textFieldChanges all
        // use the views it assigns.
        initOutlets();
        initTexts();
        updateStep();
        // Resend stays disabled for the first minute; the first code was sent by the previous
        // screen.
        if (!mIsCodeVerified) {
            restartTimer();
        }
        // Sets the starting enabled states, since the watchers only fire on later edits.
        textFieldChanges();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("requestResetSendToEmail", mRequestResetSendToEmail);
        savedInstanceState.putString("requestResetSendToPhone", mRequestResetSendToPhone);
        savedInstanceState.putInt("requestResetUserId", mRequestResetUserId);
        savedInstanceState.putInt("requestResetSendToType", mRequestResetSendToType.value);
        savedInstanceState.putBoolean("isCodeVerified", mIsCodeVerified);
        savedInstanceState.putString("verifiedCode", mVerifiedCode);
        super.onSaveInstanceState(savedInstanceState);
    }

    void initOutlets() {
        ((TextView)mFindViewById(R.id.subjectTV)).setText(R.string.resetPasswordTitle);
        oCodeContainer = mFindViewById(R.id.codeContainer);
        oPasswordContainer = mFindViewById(R.id.passwordContainer);
        oCodeET = mFindViewById(R.id.codeET);
        oVerifyButton = mFindViewById(R.id.verifyButton);
        oResendCodeButton = mFindViewById(R.id.resendCodeButton);
        oPasswordET = mFindViewById(R.id.passwordET);
        oRevealPasswordButton = mFindViewById(R.id.revealPasswordButton);
        oUpdateButton = mFindViewById(R.id.updateButton);
        oInfoTV = mFindViewById(R.id.infoTV);

        // One watcher serves both fields, so any edit re-evaluates every button state.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                textFieldChanges();
            }
        };
        oCodeET.addTextChangedListener(textWatcher);
        oPasswordET.addTextChangedListener(textWatcher);

        // The keyboard's Done key acts as Verify only when the code passes the length check.
        // Returning false otherwise leaves the default editor handling.
        oCodeET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && isCodeValid()) {
                oVerifyButton.performClick();
                return true;
            }
            return false;
        });
        // Same for the password field and the Update button.
        oPasswordET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && isPasswordValid()) {
                oUpdateButton.performClick();
                return true;
            }
            return false;
        });
    }

    void initTexts() {
        String highlighted;
        String textVal;
        // The contact is shown as the server returned it, as the previous screen shows it.
        if (mRequestResetSendToType == LoginType.EMAIL) {
            highlighted = mRequestResetSendToEmail;
            textVal = String.format(getString(R.string.weHaveSentAVerificationEmailCode), highlighted);
        } else {
            highlighted = mRequestResetSendToPhone;
            textVal = String.format(getString(R.string.weHaveSentAVerificationPhoneCode), highlighted);
        }

        int color = ContextCompat.getColor(this, R.color.infoColor);
        // BufferType.SPANNABLE makes getText return a Spannable, which the cast below relies on.
        oInfoTV.setText(textVal, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) oInfoTV.getText();
        int start = textVal.indexOf(highlighted);
        int end = start + highlighted.length();
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Shows the code step until the code is verified, then the new password step.
     */
    void updateStep() {
        oCodeContainer.setVisibility(mIsCodeVerified ? View.GONE : View.VISIBLE);
        oPasswordContainer.setVisibility(mIsCodeVerified ? View.VISIBLE : View.GONE);
        if (mIsCodeVerified) {
            oPasswordET.requestFocus();
        } else {
            oCodeET.requestFocus();
        }
    }

    void restartTimer() {
        oResendCodeButton.setEnabled(false);

        // Runs 61 seconds with a tick every second and keeps resend disabled until the count runs
        // out.
        mTimer = new CountDownTimer(61 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division and then minus one. So 60,500 ms left shows 59, and anything
                // under 2,000 ms shows the plain label and enables the button. onFinish sets the
                // same end state.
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

    /**
     * Does nothing when no timer is running. Clearing the field makes repeated calls no-ops.
     */
    void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    boolean isCodeValid() {
        // Only a minimum length is checked here; the server decides whether the code is correct.
        return oCodeET.getText().toString().trim().length() >= 4;
    }

    boolean isPasswordValid() {
        // The password is not trimmed, and needs at least 6 characters as at login.
        return oPasswordET.getText().toString().length() >= 6;
    }

    /**
     * Checks both fields on every call, whichever step is visible.
     */
    void textFieldChanges() {
        oVerifyButton.setEnabled(isCodeValid());

        // The reveal button is only shown while there is password text.
        int newVisibility = (oPasswordET.getText().length() != 0) ? View.VISIBLE : View.INVISIBLE;
        if (oRevealPasswordButton.getVisibility() != newVisibility) {
            oRevealPasswordButton.setVisibility(newVisibility);
        }
        oUpdateButton.setEnabled(isPasswordValid());
    }

    public void cancelButtonClicked(View view) {
        stopTimer();
        finish();
    }

    public void verifyButtonClicked(View view) {
        Util.dismissKeyboard(this);
        showLoadingSpinner();

        // The trimmed code is captured before the request. The value stored as verified is then
        // the one the server accepted, even if the field is edited while waiting.
        final String code = oCodeET.getText().toString().trim();

        mWebAPI.verifyResetPasswordCode(this, mRequestResetUserId, code, (success, response, statusCode) -> {
            hideLoadingSpinner();

            // The spinner is already hidden when a reply that arrives while the screen is not
            // visible gets ignored.
            if (!MyApplication.isActivityVisible()) {return;}

            if (success) {
                // Resend is no longer needed once the code is accepted, so the countdown stops.
                stopTimer();
                // The verified code is sent again with the new password.
                mVerifiedCode = code;
                mIsCodeVerified = true;
                updateStep();
            } else {
                // The error text shown is the "message" field of the server reply.
                String message = JSONUtil.getString(response, "message");
                mThemeUtil.showProminentToast(message, this, true);
            }
        });
    }

    public void resendCodeButtonClicked(View view) {
        Util.dismissKeyboard(this);
        showLoadingSpinner();

        // The same request that sent the first reset code.
        mWebAPI.requestResetPassword(this, mRequestResetUserId, mRequestResetSendToType, (success, response, statusCode) -> {
            hideLoadingSpinner();

            if (!MyApplication.isActivityVisible()) {return;}

            if (success) {
                // A successful resend starts a fresh 61-second lockout.
                restartTimer();
            } else {
                // 404 and 429 leave resend disabled for the rest of this screen; other failures
                // allow another try after a minute.
                if (statusCode == 404 || statusCode == 429) {
                    oResendCodeButton.setEnabled(false);
                } else {
                    restartTimer();
                }

                String message = JSONUtil.getString(response, "message");
                mThemeUtil.showProminentToast(message, this, true);
            }

            // Verify stays disabled after every resend until the code is edited again.
            oVerifyButton.setEnabled(false);
        });
    }

    public void revealPasswordButtonClicked(View view) {
        // Switches between plain and masked text. HideReturnsTransformationMethod shows the
        // characters as typed.
        mIsVisiblePassword = !mIsVisiblePassword;

        if (mIsVisiblePassword) {
            oPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.hidePassword);
        } else {
            oPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.revealPassword);
        }
        // Puts the cursor back at the end of the password after the switch.
        oPasswordET.setSelection(oPasswordET.getText().length());
    }

    public void updateButtonClicked(View view) {
        Util.dismissKeyboard(this);
        showLoadingSpinner();

        // Sent untrimmed, the same text isPasswordValid measured.
        String password = oPasswordET.getText().toString();

        // Sends the code accepted in the verify step with the same user id used for verify and
        // resend.
        mWebAPI.resetPassword(this, mRequestResetUserId, mVerifiedCode, password, (success, jsonObject, statusCode) -> {
            hideLoadingSpinner();

            if (!MyApplication.isActivityVisible()) {return;}

            if (success) {
                // The reset signs the user in; the session is stored and routed as after login.
                mDb.loginFromServerResponse(jsonObject);
                routeSignedInUser();
            } else {
                String message = JSONUtil.getString(jsonObject, "message");
                mThemeUtil.showProminentToast(message, this, true);
            }
        });
    }
}
