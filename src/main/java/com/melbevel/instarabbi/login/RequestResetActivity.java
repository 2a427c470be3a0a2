/*
 * Lets the user choose whether a password-reset code goes to the phone or the email found for
 * their account. The contacts and user id arrive from ForgotPasswordActivity, or from saved state
 * after re-creation. onCreate hides the option for a missing contact and checks the starting
 * choice, and the radio group listener then keeps mRequestResetSendToType matched to the checked
 * button. getCodeButtonClicked sends the user id and chosen type to mWebAPI.requestResetPassword.
 * On success it passes all four values to ResetPasswordVerifyActivity under the same keys.
 */
package com.melbevel.instarabbi.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.data.types.LoginType;

public class RequestResetActivity extends BaseActivity {

    private String mRequestResetSendToEmail;
    private String mRequestResetSendToPhone;
    /**
     * Stays -1 when the starting intent carries no user id.
     */
    private int mRequestResetUserId;
    /**
     * The channel the code is sent through; written by onCreate and by the radio group listener.
     */
    private LoginType mRequestResetSendToType;

    private RadioButton  oRadioButtonPhone;
    private RadioButton  oRadioButtonEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_reset);
        // The listener is installed before initRadioButtonsText checks a button, so that initial
        // check also passes through it.
        initOutlets();

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mRequestResetSendToEmail = intent.getStringExtra("requestResetSendToEmail");
            mRequestResetSendToPhone = intent.getStringExtra("requestResetSendToPhone");
            mRequestResetUserId = intent.getIntExtra("requestResetUserId", -1);
            // A phone contact is preferred: only an empty phone string starts the choice on email.
            if (mRequestResetSendToPhone.length() == 0) {
                mRequestResetSendToType = LoginType.EMAIL;
            } else {
                mRequestResetSendToType = LoginType.PHONE;
            }
        } else {
            mRequestResetSendToEmail = savedInstanceState.getString("requestResetSendToEmail");
            mRequestResetSendToPhone = savedInstanceState.getString("requestResetSendToPhone");
            mRequestResetUserId = savedInstanceState.getInt("requestResetUserId");
            mRequestResetSendToType = LoginType.fromInt(savedInstanceState.getInt("requestResetSendToType"));
        }

        // Hides the option whose contact is empty, so only available channels can be picked.
        if (mRequestResetSendToEmail.length() == 0) {
            oRadioButtonEmail.setVisibility(View.GONE);
        } else if (mRequestResetSendToPhone.length() == 0) {
            oRadioButtonPhone.setVisibility(View.GONE);
        }
        initRadioButtonsText();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("requestResetSendToEmail", mRequestResetSendToEmail);
        savedInstanceState.putString("requestResetSendToPhone", mRequestResetSendToPhone);
        savedInstanceState.putInt("requestResetUserId", mRequestResetUserId);
        // The type is stored as its int value and rebuilt with LoginType.fromInt in onCreate.
        savedInstanceState.putInt("requestResetSendToType", mRequestResetSendToType.value);
        super.onSaveInstanceState(savedInstanceState);
    }

    void initOutlets() {
        oRadioButtonPhone = mFindViewById(R.id.radioButtonPhone);
        oRadioButtonEmail = mFindViewById(R.id.radioButtonEmail);
        RadioGroup radioGroup = mFindViewById(R.id.radioGroup);

        // Any checked id other than the email button maps to PHONE.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radioButtonEmail) {
                mRequestResetSendToType = LoginType.EMAIL;
            } else {
                mRequestResetSendToType = LoginType.PHONE;
            }
        });
    }

    void initRadioButtonsText() {
        // One highlight color is used for both contacts.
        int highlightColor = ContextCompat.getColor(this, R.color.infoColor);

        if (mRequestResetSendToPhone.length() != 0) {
            String text = getString(R.string.textACodeToMyPhone, mRequestResetSendToPhone);
            oRadioButtonPhone.setText(text, TextView.BufferType.SPANNABLE);

            Spannable spannableText = (Spannable)oRadioButtonPhone.getText();

            // The span covers just the contact within the formatted text. If the text were "Text a
            // code to +15550100", the number starts at 15, and its length of 9 gives an end of 24.
            int colorFrom = text.indexOf(mRequestResetSendToPhone);
            int colorTo = colorFrom + mRequestResetSendToPhone.length();

            // INCLUSIVE_EXCLUSIVE means text inserted at the span's start takes the color, while
            // text added at its end does not.
            spannableText.setSpan(new ForegroundColorSpan(highlightColor), colorFrom, colorTo,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (mRequestResetSendToEmail.length() != 0) {
            String text = getString(R.string.emailACodeTo, mRequestResetSendToEmail);
            oRadioButtonEmail.setText(text, TextView.BufferType.SPANNABLE);

            Spannable spannableText = (Spannable)oRadioButtonEmail.getText();

            int colorFrom = text.indexOf(mRequestResetSendToEmail);
            int colorTo = colorFrom + mRequestResetSendToEmail.length();

            spannableText.setSpan(new ForegroundColorSpan(highlightColor), colorFrom, colorTo,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Checking a button here reaches the listener, which sets the same type again.
        if (mRequestResetSendToType == LoginType.PHONE) {
            oRadioButtonPhone.setChecked(true);
        } else {
            oRadioButtonEmail.setChecked(true);
        }
    }

    public void getCodeButtonClicked(View view) {
        showLoadingSpinner();
        mWebAPI.requestResetPassword(this, mRequestResetUserId, mRequestResetSendToType, (success, json, statusCode) -> {
            hideLoadingSpinner();
            // Replies that arrive while the app isn't visible are dropped after the spinner is
            // hidden.
            if (!MyApplication.isActivityVisible()) {
                return;
            }

            if (success) {
                Intent intent = new Intent(this, ResetPasswordVerifyActivity.class);
                intent.putExtra("requestResetSendToEmail", this.mRequestResetSendToEmail);
                intent.putExtra("requestResetSendToPhone", this.mRequestResetSendToPhone);
                intent.putExtra("requestResetUserId", this.mRequestResetUserId);
                // The type travels as its int value rather than the enum.
                intent.putExtra("requestResetSendToType", this.mRequestResetSendToType.value);
                this.startActivity(intent);
            } else {
                // On failure the server's "message" field is shown as a toast.
                String message = JSONUtil.getString(json, "message");
                mThemeUtil.showProminentToast(message, this, true);
            }
        });
    }

    public void cancelButtonClicked(View view) {
        // Closes this screen without requesting a code.
        finish();
    }
}
