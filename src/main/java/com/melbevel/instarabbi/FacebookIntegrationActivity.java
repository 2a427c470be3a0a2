/*
 * Drives a sign-in form that switches between a phone number with a country code and an email
 * address, plus a password. Every edit re-runs validation to enable the login button. A valid form
 * is sent through mWebAPI.login, and the returned user's status decides whether to show a toast,
 * open verification or open the main tabs with a fresh task. The login type and country code
 * survive recreation through the saved state, and the country code can be replaced by a result
 * from PhoneListActivity.
 */
package com.melbevel.instarabbi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.data.types.UserStatus;
import com.melbevel.instarabbi.login.ForgotPasswordActivity;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.phone_list.CountryCode;
import com.melbevel.instarabbi.phone_list.PhoneListActivity;
import com.melbevel.instarabbi.register.RegisterVerifyActivity;

public class FacebookIntegrationActivity extends BaseActivity{
    private final static int PhoneListRequestCode = 1;

    private Button oChangeLoginTypeButton;
    private Button oLoginButton;
    private EditText oEmailET;
    private EditText oPasswordET;
    private EditText oPhoneET;
    private Button oPhoneCCButton;
    private Button oRevealPasswordButton;

    /**
     * False means the password is masked; revealPasswordButtonClicked flips it.
     */
    private boolean mIsVisiblePassword = false;
    /**
     * Decides which input is shown and how the login string is built; it is saved as its int
     * value.
     */
    private LoginType mLoginType;
    /**
     * Prefixed to the phone number at login and shown on the country-code button; it is replaced
     * only by an OK result from the picker.
     */
    private CountryCode mPhoneCC;
    private ActivityResultLauncher<Intent> mPhoneListLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A fresh start defaults to phone login and a default country code. A recreation reads
        // back the two keys written in onSaveInstanceState.
        if(savedInstanceState == null) {
            mLoginType = LoginType.PHONE;
            mPhoneCC = CountryCode.getDefaultCountryCode(null, FacebookIntegrationActivity.this);
        }
        else {
            mLoginType = LoginType.fromInt(savedInstanceState.getInt("loginType"));
            mPhoneCC = savedInstanceState.getParcelable("phoneCC");
        }

        // Views must be bound first, since updatePhoneCCButton and loginTypeChanged both touch
        // them.
        initOutlets();
        updatePhoneCCButton();
        loginTypeChanged();

        // #Activity Result API, register for activity
        initActivityLauncher();
    }

    void initActivityLauncher() {
        // The launcher is registered from onCreate, before the activity starts, which the Activity
        // Result API requires.
        mPhoneListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Here, no request code
                        Intent data = result.getData();
                        // A cancelled picker skips this branch and keeps the previous country
                        // code.
                        mPhoneCC = data.getParcelableExtra("phoneCC");
                        updatePhoneCCButton();
                    }
                });
    }

    void initOutlets() {
        oEmailET = mFindViewById(R.id.emailET);
        oPhoneET = mFindViewById(R.id.phoneET);
        oPasswordET = mFindViewById(R.id.passwordET);
        oPhoneCCButton = mFindViewById(R.id.phoneCCButton);
        oRevealPasswordButton = mFindViewById(R.id.revealPasswordButton);
        oChangeLoginTypeButton = mFindViewById(R.id.changeLoginTypeButton);
        oLoginButton = mFindViewById(R.id.loginButton);

        // One watcher is shared by all three fields, so an edit to any of them recomputes both the
        // reveal button and the login button state.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                textFieldChanges();
            }
        };
        oEmailET.addTextChangedListener(tw);
        oPasswordET.addTextChangedListener(tw);
        oPhoneET.addTextChangedListener(tw);

        // The keyboard's Done action clicks login only when the input is valid. Returning false
        // leaves the action unconsumed.
        oPasswordET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if(isLoginInfoValid() == false) {
                    return false;
                }
                else {
                    oLoginButton.performClick();
                    return true;
                }
            }
            return false;
        });
    }

    public void cancelButtonClicked(View v) {
        finish();
    }

    public void forgotPasswordButtonClicked(View v) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Hands the current country code on so the reset screen can start from it.
        intent.putExtra("phoneCC", mPhoneCC);
        startActivity(intent);
    }

    public void loginButtonClicked(View v) {
        String login;
        if(mLoginType == LoginType.PHONE) {
            // The number is trimmed and cleaned, then "+" and the country code go in front. For
            // example, code "1" and a cleaned "5551234" give "+15551234".
            String phoneNumber = Util.clearPhoneNumber(oPhoneET.getText().toString().trim());
            login = "+" + mPhoneCC.code + phoneNumber;
        }
        else {
            login = oEmailET.getText().toString().trim();
        }

        // The password is not trimmed, so leading or trailing spaces are sent.
        String password = oPasswordET.getText().toString();

        Util.dismissKeyboard(FacebookIntegrationActivity.this);
        showLoadingSpinner();
        String deviceToken = mSettings.getDeviceToken();
        mWebAPI.login(this, login, mLoginType, password, deviceToken, (success, json, errorCode) -> {
            // The spinner is hidden before the visibility check, so it never stays up when the
            // result is ignored.
            hideLoadingSpinner();
            if(MyApplication.isActivityVisible() == false) {
                return;
            }

            if(success) {
                // The response is stored as the current user first; the status checks below read
                // that stored user back.
                mDb.loginFromServerResponse(json);

                User currentUser = mDb.getCurrentUser();
                if(currentUser.getStatus() == UserStatus.VERIFIED_BLOCKED) {
                    mThemeUtil.showProminentToast("Your account is blocked", FacebookIntegrationActivity.this, true);
                }
                else if (currentUser.getStatus() == UserStatus.UNVERIFIED) {
                    Intent intent = new Intent(this, RegisterVerifyActivity.class);
                    // Tells the verification screen that this is a login of an unverified account.
                    intent.putExtra("cutOffRegistration", true);
                    startActivity(intent);
                }
                else if(currentUser.getStatus() == UserStatus.VERIFIED_OK) {
                    // Start Main Root Activity
                    Intent intent = new Intent(this, MainTabBarActivity.class);
                    // Clearing the task keeps Back from returning to this form.
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else {
                    mThemeUtil.showProminentToast("Your account status is UNKNOWN", FacebookIntegrationActivity.this, true);
                }
            }
            else {
                // On failure the toast shows the server's "message" field.
                String msg = JSONUtil.getString(json, "message");
                mThemeUtil.showProminentToast(msg, FacebookIntegrationActivity.this, true);
            }
        });
    }

    public void changeLoginTypeButtonClicked(View v) {
        if(mLoginType == LoginType.EMAIL) {
            mLoginType = LoginType.PHONE;
        }
        else {
            mLoginType = LoginType.EMAIL;
        }
        loginTypeChanged();
    }

    /**
     * Shows only the input for the current type, focuses it and swaps the toggle label. It then
     * re-validates, because which field counts has changed.
     */
    void loginTypeChanged() {
        if(mLoginType == LoginType.EMAIL) {
            oPhoneCCButton.setVisibility(View.GONE);
            oPhoneET.setVisibility(View.GONE);
            oEmailET.setVisibility(View.VISIBLE);
            oEmailET.requestFocus();

            oChangeLoginTypeButton.setText(R.string.usePhoneInstead);
        }
        else {
            oEmailET.setVisibility(View.GONE);
            oPhoneCCButton.setVisibility(View.VISIBLE);
            oPhoneET.setVisibility(View.VISIBLE);
            oPhoneET.requestFocus();

            oChangeLoginTypeButton.setText(R.string.useEmailInstead);
        }
        textFieldChanges();
    }

    boolean isLoginInfoValid() {
        // Any password under 6 characters fails, whatever the login type; 5 characters returns
        // false here.
        boolean passwordTooShort = oPasswordET.getText().toString().length() < 6;
        if(passwordTooShort) {
            return false;
        }

        if(mLoginType == LoginType.PHONE) {
            // Validates only the cleaned local number; the country code is not part of the check.
            return Util.isValidPhoneNumber(Util.clearPhoneNumber(oPhoneET.getText().toString()));
        }
        else {
            return Util.isValidEmail(oEmailET.getText().toString());
        }
    }

    void textFieldChanges() {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while
        // typing.
        int visibility = oPasswordET.getText().toString().length() == 0 ? View.INVISIBLE : View.VISIBLE;
        if(oRevealPasswordButton.getVisibility() != visibility) {
            oRevealPasswordButton.setVisibility(visibility);
        }

        oLoginButton.setEnabled(isLoginInfoValid());
    }

    public void revealPasswordButtonClicked(View sender) {
        mIsVisiblePassword = !mIsVisiblePassword;

        if(mIsVisiblePassword) {
            // Shows the characters as typed; the else branch masks them again.
            oPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.hidePassword);
        } else {
            oPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.revealPassword);
        }
        // Puts the cursor back at the end of the text after the display mode changes.
        oPasswordET.setSelection(oPasswordET.getText().length());
    }

    public void phoneCCButtonClicked(View v) {
        Intent intent = new Intent(this, PhoneListActivity.class);
        intent.putExtra("phoneCC", mPhoneCC);

        // The picked code comes back through the callback set up in initActivityLauncher.
        mPhoneListLauncher.launch(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read in onCreate.
        savedInstanceState.putInt("loginType", mLoginType.value);
        savedInstanceState.putParcelable("phoneCC", mPhoneCC);

        super.onSaveInstanceState(savedInstanceState);
    }

    void updatePhoneCCButton() {
        // The format string gets the ISO code first and the dialling code second.
        String text = String.format(getResources().getString(R.string.phoneCCText), mPhoneCC.ISO, mPhoneCC.code);
        oPhoneCCButton.setText(text);
    }
}
