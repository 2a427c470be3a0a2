package com.melbevel.instarabbi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.SocialLoginType;
import com.melbevel.instarabbi.data.types.UserStatus;
import com.melbevel.instarabbi.login.LoginActivity;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.register.RegisterNameActivity;
import com.melbevel.instarabbi.register.RegisterVerifyActivity;

/**
 * Sign-up and sign-in gate for an anonymous user: leads to sign-up, to login, or signs in with
 * Facebook or Google and then routes by account status the way LoginActivity does.
 */
public class WelcomeActivity extends BaseActivity {

    private SocialHandling mSocialHandling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Built in onCreate, because SocialHandling registers its activity result launcher in its
        // constructor, which must run before the activity is started.
        mSocialHandling = new SocialHandling(this);
        mSocialHandling.setup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the Facebook sign-in receives its activity results.
        mSocialHandling.onActivityResult(requestCode, resultCode, data);
    }

    public void cancelButtonClicked(View view) {
        finish();
    }

    public void signUpButtonClicked(View view) {
        startActivity(new Intent(this, RegisterNameActivity.class));
    }

    public void loginButtonClicked(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void facebookButtonClicked(View view) {
        socialLogin(SocialLoginType.FACEBOOK);
    }

    public void googleButtonClicked(View view) {
        socialLogin(SocialLoginType.GOOGLE);
    }

    void socialLogin(SocialLoginType type) {
        // SocialHandling shows and hides the spinner itself around its server call.
        mSocialHandling.startConnect(type, true, (success, showAlert, message, json) -> {
            if (!MyApplication.isActivityVisible()) {
                return;
            }

            if (success) {
                // The server response is stored first, so the current user read on the next line
                // reflects this sign-in.
                mDb.loginFromServerResponse(json);
                User currentUser = mDb.getCurrentUser();

                if (currentUser.getStatus() == UserStatus.VERIFIED_BLOCKED) {
                    String blockedMessage = getResources().getString(R.string.yourAccountIsBlocked);
                    mThemeUtil.showProminentToast(blockedMessage, this, true);
                } else if (currentUser.getStatus() == UserStatus.UNVERIFIED) {
                    Intent intent = new Intent(WelcomeActivity.this, RegisterVerifyActivity.class);
                    intent.putExtra("cutOffRegistration", true);
                    startActivity(intent);
                } else if (currentUser.getStatus() == UserStatus.VERIFIED_OK) {
                    Intent intent = new Intent(WelcomeActivity.this, MainTabBarActivity.class);
                    // The task is cleared, so Back from the main screen does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("justLoggedIn", true);
                    startActivity(intent);
                } else {
                    String unknownMessage = getResources().getString(R.string.yourAccountStatusIsUnknown);
                    mThemeUtil.showProminentToast(unknownMessage, this, true);
                }
            } else if (showAlert) {
                Util.presentErrorAlert(this, (message == null) ? getString(R.string.unknownError) : message);

                // log out of the social account
                if (type == SocialLoginType.GOOGLE) {
                    mSocialHandling.googleLogout();
                } else {
                    mSocialHandling.facebookLogout();
                }
            }
            // A cancelled sign-in reports neither success nor an alert, and nothing is done.
        });
    }
}
