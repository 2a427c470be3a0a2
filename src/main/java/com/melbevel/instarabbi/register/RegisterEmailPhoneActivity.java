/*
 * Collects an email address or a phone number plus a password for a new account, using the name
 * passed in from the previous screen, and submits them to the server. mRegisterType decides which
 * input is visible, how the value is validated and how it is sent, while loginTypeChanged and
 * textFieldChanges keep the views and the enabled state of the next button in step with it. The
 * country code comes from a default or from the phone list screen, returned through
 * mPhoneListLauncher. Type, name, country code and password visibility are saved and restored, so
 * a recreated activity shows the same form. On a successful registration the server response logs
 * the user in and the verification screen opens.
 */
package com.melbevel.instarabbi.register;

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
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.phone_list.CountryCode;
import com.melbevel.instarabbi.phone_list.PhoneListActivity;

public class RegisterEmailPhoneActivity extends BaseActivity {

    private static final int PhoneListRequestCode = 1;

    /**
     * Starts as PHONE on a fresh launch, is flipped by changeLoginTypeButtonClicked, and is saved
     * as its int value.
     */
    private LoginType mRegisterType;
    /**
     * Must be non-null before updatePhoneCCButton or nextButtonClicked run, since both read its
     * fields.
     */
    private CountryCode mPhoneCC;
    /**
     * Name chosen on the name screen, which arrives as the registerName extra and is sent with the
     * registration.
     */
    private String mRegisterName;
    private boolean mIsVisiblePassword = false;
    private ActivityResultLauncher<Intent> mPhoneListLauncher;

    private EditText oEmailET;
    private EditText oPhoneET;
    private EditText oPasswordET;
    private Button oPhoneCCButton;
    private Button oRevealPasswordButton;
    private Button oChangeLoginTypeButton;
    private Button oNextButton;
    private TextView oTitleTV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_email_phone);

        initOutlets();

        // A fresh launch takes defaults and the intent extra, and a recreation reads back the keys
        // written by onSaveInstanceState.
        if (savedInstanceState == null) {
            mRegisterType = LoginType.PHONE;


            mPhoneCC = CountryCode.getDefaultCountryCode(null, this);
            Intent intent = getIntent();
            mRegisterName = intent.getStringExtra("registerName");
        } else {
            mRegisterType = LoginType.fromInt(savedInstanceState.getInt("registerType"));
            mPhoneCC = savedInstanceState.getParcelable("phoneCC");
            mRegisterName = savedInstanceState.getString("registerName");
            mIsVisiblePassword = savedInstanceState.getBoolean("isVisiblePassword");
            // Only the restore path reapplies the transformation, because a fresh launch starts
            // with the flag false.
            updateVisiblePassword();
        }

        // Runs after both branches, so the button shows whichever country code was just set or
        // restored.
        updatePhoneCCButton();
        loginTypeChanged();

        // registerForActivityResult has to be called while the activity is being created, before
        // it is started, so the launcher is set up here rather than when the button is tapped.
        initActivityLauncher();
    }

    void initActivityLauncher() {
            // A RESULT_OK result carries the chosen country under the phoneCC extra, and any other
            // result leaves the current code untouched.
            mPhoneListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent intent = result.getData();
                    mPhoneCC = intent.getParcelableExtra("phoneCC");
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
        oNextButton = mFindViewById(R.id.verifyButton);

        oTitleTV = mFindViewById(R.id.subjectTV);

        // One watcher serves all three fields, so editing any of them rechecks validity and the
        // reveal button.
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
        oEmailET.addTextChangedListener(textWatcher);
        oPasswordET.addTextChangedListener(textWatcher);
        oPhoneET.addTextChangedListener(textWatcher);

        // The keyboard's Done action on the password field submits only when the form is valid;
        // returning false otherwise lets the default handling run.
        oPasswordET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && isRegisterInfoValid()) {
                oNextButton.performClick();
                return true;
            } else {
                return false;
            }
        });
    }

    public void cancelButtonClicked(View sender) {
        finish();
    }

    public void nextButtonClicked(View sender) {
        String registerValue;
        boolean isEmail;

        if (mRegisterType == LoginType.PHONE) {
            String phone = Util.clearPhoneNumber(oPhoneET.getText().toString().trim());
            // Phone numbers are sent in international form: if the country code is 1 and
            // clearPhoneNumber returns 5551234, the value sent is +15551234.
            registerValue = "+" + mPhoneCC.code + phone;
            isEmail = false;
        } else {
            registerValue = oEmailET.getText().toString().trim();
            isEmail = true;
        }
        // Unlike the email and phone, the password is not trimmed, so leading and trailing spaces
        // are kept.
        final String password = oPasswordET.getText().toString();

        Util.dismissKeyboard(this);
        showLoadingSpinner();

        // In the callback the spinner is hidden before the visibility check so it never stays up,
        // and nothing else happens if the app is not in the foreground.
        mWebAPI.register(this, mRegisterName, registerValue, isEmail, password, (success, response, statusCode) -> {
            hideLoadingSpinner();

            if (!MyApplication.isActivityVisible()) {return;}

            if (success) {
                // Stores the logged-in state from the response before opening the verification
                // screen, which reads the current user from the same store.
                mDb.loginFromServerResponse(response);

                Intent intent = new Intent(this, RegisterVerifyActivity.class);
                startActivity(intent);
            } else {
                // Failures show the server's message field as a toast.
                String message = JSONUtil.getString(response, "message");
                mThemeUtil.showProminentToast(message, this, true);
            }
        });
    }

    public void changeLoginTypeButtonClicked(View sender) {
        if (mRegisterType == LoginType.EMAIL) {
            mRegisterType = LoginType.PHONE;
        } else {
            mRegisterType = LoginType.EMAIL;

        }
        loginTypeChanged();
    }

    /**
     * Shows either the email field or the country button and phone field, moves focus to the
     * visible input, and sets the toggle and title texts to match; it ends with textFieldChanges
     * because validity depends on the type.
     */
    void loginTypeChanged() {
        if (mRegisterType == LoginType.EMAIL) {
            oPhoneCCButton.setVisibility(View.GONE);
            oPhoneET.setVisibility(View.GONE);
            oEmailET.setVisibility(View.VISIBLE);
            oEmailET.requestFocus();
            oChangeLoginTypeButton.setText(R.string.usePhoneInstead);
            oTitleTV.setText(R.string.whatIsYourEmail);
        } else {
            oEmailET.setVisibility(View.GONE);
            oPhoneCCButton.setVisibility(View.VISIBLE);
            oPhoneET.setVisibility(View.VISIBLE);
            oPhoneET.requestFocus();
            oChangeLoginTypeButton.setText(R.string.useEmailInstead);

            oTitleTV.setText(R.string.whatIsYourNumber);
        }
        textFieldChanges();
    }

    /**
     * The password must have at least six characters before the contact is checked at all, so a
     * five-character password keeps the form invalid whatever the email or phone holds; only the
     * input for the current type is validated.
     */
    boolean isRegisterInfoValid() {
        String password = oPasswordET.getText().toString();
        boolean isValid = true;
        if (password.length() < 6) {
            isValid = false;

        } else if (mRegisterType == LoginType.PHONE) {
            String phone = Util.clearPhoneNumber(oPhoneET.getText().toString());
            isValid = Util.isValidPhoneNumber(phone);
        } else {
            String email = oEmailET.getText().toString();
            isValid = Util.isValidEmail(email);
        }
        return isValid;
    }

    void textFieldChanges() {
        boolean isEmptyPass = oPasswordET.getText().toString().length() == 0;
        // INVISIBLE rather than GONE keeps the button's space in the layout while the password is
        // empty.
        int visibility = isEmptyPass ? View.INVISIBLE : View.VISIBLE;
        if (oRevealPasswordButton.getVisibility() != visibility) {
            oRevealPasswordButton.setVisibility(visibility);
        }

        // Next stays disabled until isRegisterInfoValid passes.
        oNextButton.setEnabled(isRegisterInfoValid());
    }

    public void revealPasswordButtonClicked(View sender) {
        mIsVisiblePassword = !mIsVisiblePassword;
        updateVisiblePassword();
    }

    /**
     * Plain text uses HideReturnsTransformationMethod, masked text uses
     * PasswordTransformationMethod, and the button label names the action the next tap will take.
     */
    void updateVisiblePassword() {
        if (mIsVisiblePassword) {
            oPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.hidePassword);
        } else {
            oPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.revealPassword);
        }
        // Puts the cursor back at the end of the password after the transformation is swapped.
        this.oPasswordET.setSelection(this.oPasswordET.getText().length());
    }

    public void phoneCCButtonClicked(View sender) {
        Intent intent = new Intent(this, PhoneListActivity.class);
        // Passes the current country so the list can start from it.
        intent.putExtra("phoneCC", mPhoneCC);
        mPhoneListLauncher.launch(intent);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys match those read in the restore branch of onCreate.
        savedInstanceState.putInt("registerType", mRegisterType.value);
        savedInstanceState.putString("registerName", mRegisterName);
        savedInstanceState.putParcelable("phoneCC", mPhoneCC);
        savedInstanceState.putBoolean("isVisiblePassword", mIsVisiblePassword);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles a result tagged with PhoneListRequestCode the same way as the launcher callback.
        if (requestCode == PhoneListRequestCode && resultCode == RESULT_OK) {
            mPhoneCC = data.getParcelableExtra("phoneCC");
            updatePhoneCCButton();
        }
    }

    void updatePhoneCCButton() {
        String formatString = getResources().getString(R.string.phoneCCText);

        // phoneCCText is a format string that takes the ISO code first and then the dialing code.
        String btnTitle = String.format(formatString, mPhoneCC.ISO, mPhoneCC.code);

        oPhoneCCButton.setText(btnTitle);
    }


}
