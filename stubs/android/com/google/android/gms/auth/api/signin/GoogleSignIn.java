// Stand-in for Google Play services' GoogleSignIn. The account comes from the extras of the
// result intent of the sign-in activity: EXTRA_ID, EXTRA_DISPLAY_NAME, EXTRA_EMAIL and
// EXTRA_SERVER_AUTH_CODE. A missing result or one without an id is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String EXTRA_ID = "com.google.android.gms.auth.ID";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.DISPLAY_NAME";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.EMAIL";
    public static final String EXTRA_SERVER_AUTH_CODE = "com.google.android.gms.auth.SERVER_AUTH_CODE";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored, where Play services would use them to decide what the sign-in
        // asks for.
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_SERVER_AUTH_CODE)));
    }
}
