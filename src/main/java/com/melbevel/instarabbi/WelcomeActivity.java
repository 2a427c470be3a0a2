package com.melbevel.instarabbi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melbevel.instarabbi.data.types.SocialLoginType;
import com.melbevel.instarabbi.login.LoginActivity;
import com.melbevel.instarabbi.register.RegisterNameActivity;

/**
 * Sign-up and sign-in gate for an anonymous user: leads to sign-up, to login, or signs in with
 * Facebook or Google and then routes by account status the way LoginActivity does.
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Created in onCreate and never replaced, so the button handlers and onActivityResult can use
     * it without a null check.
     */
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
        // Closes only this screen and starts nothing.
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
            // A reply that arrives after the screen was left is dropped whole: no session is
            // stored and no alert is shown.
            if (!MyApplication.isActivityVisible()) {
                return;
            }

            if (success) {
                // The server response is stored first, so the routing reads this sign-in's user.
                mDb.loginFromServerResponse(json);
                routeSignedInUser();
            } else if (showAlert) {
                // A null message falls back to the generic error text, so the alert is never
                // empty.
                Util.presentErrorAlert(this, (message == null) ? getString(R.string.unknownError) : message);

                // log out of the social account
                if (type == SocialLoginType.GOOGLE) {
                    // Only the provider that just failed is signed out; the other provider's state
                    // is left as it is.
                    mSocialHandling.googleLogout();
                } else {
                    mSocialHandling.facebookLogout();
                }
            }
            // A cancelled sign-in reports neither success nor an alert, and nothing is done.
        });
    }
}
