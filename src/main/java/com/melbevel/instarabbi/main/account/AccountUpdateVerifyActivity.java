/*
 * Completes an email or phone change. It sends the code the user received to the web API and, on
 * success, writes the new value into the stored user. The type and the new value come from the
 * launching intent, or from the bundle after recreation, and they drive the title, the highlighted
 * info text and both requests. A 61-second CountDownTimer keeps the resend button disabled behind
 * a countdown label. The timer restarts after each resend attempt, except when the server answers
 * 404 or 429. A successful verification reopens MainTabBarActivity on its account tab in a fresh
 * task.
 */
package com.melbevel.instarabbi.main.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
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
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.main.MainTabBarActivity;

public class AccountUpdateVerifyActivity extends BaseActivity {
  // intent args
  private LoginType mVerifyType;
  /**
   * The email address or composed phone number being verified, sent unchanged with every request
   * and written to the user on success.
   */
  private String mVerifyInfo;

  private EditText oCodeET;
  private Button oResendCodeButton;
  private Button oVerifyButton;
  private TextView oInfoTV;

  private CountDownTimer mTimer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_account_update_verify);

    if (savedInstanceState == null) {
      Intent intent = getIntent();
      // A missing "verifyType" extra falls back to EMAIL.
      mVerifyType = LoginType.fromInt(intent.getIntExtra("verifyType", LoginType.EMAIL.value));
      mVerifyInfo = intent.getStringExtra("verifyInfo");
    } else {
      // Restored from the keys written in onSaveInstanceState.
      mVerifyType = LoginType.fromInt(savedInstanceState.getInt("verifyType"));
      mVerifyInfo = savedInstanceState.getString("verifyInfo");
    }

    // initOutlets must come first, because initTexts and restartTimer use the views it finds.
    // textFieldChanges runs last so Verify starts disabled unless the code field already holds a
    // valid code.
    initOutlets();
    initTexts();
    restartTimer();

    textFieldChanges();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt("verifyType", mVerifyType.value);
    outState.putString("verifyInfo", mVerifyInfo);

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

  /**
   * Disables resend at once and counts down 61000 ms in 1000 ms ticks.
   */
  void restartTimer() {
    oResendCodeButton.setEnabled(false);

    mTimer = new CountDownTimer(61000L, 1000L) {
      public void onTick(long millisUntilFinished) {
        // Example: a tick with 30500 ms left gives 30 - 1 = 29. Below 2000 ms the value reaches 0,
        // and resend is enabled before onFinish runs.
        int seconds = (int)(millisUntilFinished / 1000L) - 1; // the timer runs one second longer than the countdown shown
        if (seconds <= 0) {
          oResendCodeButton.setText(R.string.resendCode);
          oResendCodeButton.setEnabled(true);
        } else {
          String buttonTitle = getString(R.string.resendCodeWithFormat, seconds);
          oResendCodeButton.setText(buttonTitle);
        }
      }

      public void onFinish() {
        oResendCodeButton.setText(R.string.resendCode);
        oResendCodeButton.setEnabled(true);
      }
    }.start();
  }

  /**
   * An email is shown as given, while a phone number goes through formatNumber. The first
   * occurrence of that text within the full sentence is coloured with infoColor.
   */
  void initTexts() {
    String highlighted, full;
    if (mVerifyType == LoginType.EMAIL) {
      highlighted = this.mVerifyInfo;
      full = String.format(getString(R.string.weHaveSentAVerificationEmailCode), highlighted);
    } else {
      highlighted = PhoneNumberUtils.formatNumber(this.mVerifyInfo, null, null);
      full = String.format(getString(R.string.weHaveSentAVerificationPhoneCode), highlighted);
    }

    int highlightColor = ContextCompat.getColor(this, R.color.infoColor);
    // The SPANNABLE buffer type is what makes the cast of getText to Spannable valid.
    oInfoTV.setText(full, TextView.BufferType.SPANNABLE);
    Spannable s = (Spannable)oInfoTV.getText();
    int start = full.indexOf(highlighted);
    s.setSpan(new ForegroundColorSpan(highlightColor), start, start + highlighted.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
  }

  void initOutlets() {
    TextView subjectTV = mFindViewById(R.id.subjectTV);
    if (mVerifyType == LoginType.EMAIL) {
      subjectTV.setText(R.string.verifyNewEmail);
    } else {
      subjectTV.setText(R.string.verifyNewPhone);
    }

    oCodeET = mFindViewById(R.id.codeET);
    oResendCodeButton = mFindViewById(R.id.resendCodeButton);
    oVerifyButton = mFindViewById(R.id.verifyButton);
    oInfoTV = mFindViewById(R.id.infoTV);

    oCodeET.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      public void afterTextChanged(Editable s) {
        textFieldChanges();
      }
    });
    // The keyboard's Done action submits only when the code is valid. Otherwise it returns false
    // and leaves the default handling in place.
    oCodeET.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        if (isCodeValid()) {
          oVerifyButton.performClick();
          return true;
        }
      }
      return false;
    });
  }

  void textFieldChanges() {
    oVerifyButton.setEnabled(isCodeValid());
  }

  /**
   * Valid means at least 4 characters after trimming; the characters themselves are not checked.
   */
  boolean isCodeValid() {
    String code = oCodeET.getText().toString().trim();
    return code.length() >= 4;
  }

  public void verifyButtonClicked(View v) {
    Util.dismissKeyboard(this);
    showLoadingSpinner();

    String code = oCodeET.getText().toString().trim();

    mWebAPI.verifyInfoChanging(this, mVerifyInfo, mVerifyType, code, ((success, response, statusCode) -> {
      hideLoadingSpinner();

      // A success is stored even when the app went to the background meanwhile.
      if (!success && !MyApplication.isActivityVisible()) {
        return;
      }

      if (success) {
        // The timer is cancelled and cleared, so onDestroy finds nothing to cancel.
        if (mTimer != null) {
          mTimer.cancel();
          mTimer = null;
        }

        // Only the field matching mVerifyType is overwritten, inside a database transaction.
        User user = mDb.getCurrentUser();
        mDb.beginTransaction();
        if (mVerifyType == LoginType.EMAIL) {
          user.email = mVerifyInfo;
        } else {
          user.phone = mVerifyInfo;
        }
        mDb.commitTransaction();

        Intent intent = new Intent(this, MainTabBarActivity.class);
        intent.putExtra("initTab", MainTabBarActivity.TabType.ACCOUNT.value);
        // CLEAR_TASK with NEW_TASK removes this activity and the screens under it, including the
        // phone or email editor, before the main screen opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      } else {
        String message = JSONUtil.getString(response, "message");
        mThemeUtil.showProminentToast(message, this, true);
      }
    }));
  }

  public void resendCodeButtonClicked(View v) {
    Util.dismissKeyboard(this);
    showLoadingSpinner();

    mWebAPI.resendCodeForInfoChanging(this, mVerifyInfo, mVerifyType, ((success, response, statusCode) -> {
      hideLoadingSpinner();

      if (!MyApplication.isActivityVisible()) {
        return;
      }

      if (success) {
        restartTimer();
      } else {
        // A 404 or 429 leaves resend disabled with no new countdown, while any other failure
        // restarts the countdown.
        if (statusCode == 404 || statusCode == 429) {
          oResendCodeButton.setEnabled(false);
        } else {
          restartTimer();
        }

        String message = JSONUtil.getString(response, "message");
        mThemeUtil.showProminentToast(message, this, true);
      }

      // Verify is disabled after every resend result that arrives while the app is visible,
      // success included. The next edit to the code field re-enables it through textFieldChanges.
      oVerifyButton.setEnabled(false);
    }));
  }

  public void cancelButtonClicked(View v) {
    finish();
  }
}
