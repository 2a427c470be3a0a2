/*
 * Runs Facebook and Google sign-in for a host activity and turns each outcome into a call of one
 * completion handler. setup must be called before startConnect because it builds the Google client
 * and registers the Facebook callback. The host must also pass results to onActivityResult so
 * Facebook callbacks fire, while Google results arrive through a launcher registered in the
 * constructor. A successful provider sign-in is sent to the web API either as a login or as an
 * account link, depending on the isLogin flag given to startConnect. Completion is posted to the
 * UI thread, and the handler is cleared as it runs, so each request is delivered at most once.
 */
package com.melbevel.instarabbi;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.melbevel.instarabbi.data.SocialHandlingCompletionHandler;
import com.melbevel.instarabbi.data.types.SocialLoginType;

import java.util.Arrays;

import org.json.JSONObject;

public class SocialHandling {
    private final BaseActivity mActivity;
    private CallbackManager mCallbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Final and set in the constructor because registerForActivityResult must be called before the
     * activity is started, so this object has to be built early in the activity's life.
     */
    private final ActivityResultLauncher<Intent> mGoogleSignInLauncher;

    /**
     * Set only between startConnect and the first completeAndCleanup; null means no request is
     * waiting.
     */
    private SocialHandlingCompletionHandler mCompletionHandler;
    /**
     * Chooses the branch taken after a provider sign-in succeeds: socialMediaLogin when true,
     * socialMediaLinking when false.
     */
    private boolean mIsLogin;

    public SocialHandling(BaseActivity activity) {
        mActivity = activity;
        mGoogleSignInLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                        // Runs for every result, including a cancel; a cancelled or failed sign-in
                        // shows up as an ApiException when the task is read.
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        handleSignInResult(task);
        });
    }

    public void setup() {
        // Requesting a server auth code makes the account carry a one-time code for the server
        // client id. That code is what is sent as the access token on the Google path.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(mActivity.getString(R.string.server_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this.mActivity, gso);




        mCallbackManager = CallbackManager.Factory.create();

        // Cancel and error both end the request as a silent failure, with no alert and no message.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onSuccessFacebookConnect(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        completeAndCleanup(false, false, null, null);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        completeAndCleanup(false, false, null, null);
                    }
                });
    }

    /**
     * A new call replaces any handler still pending from an earlier call, and that earlier handler
     * is then never called.
     */
    public void startConnect(SocialLoginType loginType, boolean isLogin, SocialHandlingCompletionHandler completionHandler) {
        mCompletionHandler = completionHandler;
        mIsLogin = isLogin;

        if (loginType == SocialLoginType.FACEBOOK) {
            // startFacebookConnect
            LoginManager.getInstance().logInWithReadPermissions(this.mActivity, Arrays.asList("public_profile", "email"));

        } else {
            // startGoogleConnect
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            mGoogleSignInLauncher.launch(signInIntent);
        }

    }

    /*
        Facebook Methods
     */
    private void onSuccessFacebookConnect(LoginResult loginResult) {
        // The spinner stays up across the Graph request. The branches below either hide it or hand
        // over to socialMediaLogin or socialMediaLinking, which show it again and hide it when
        // their web call returns.
        mActivity.showLoadingSpinner();

        final AccessToken accessToken = loginResult.getAccessToken();

        // If json is null, getString returns "" and the code takes the missing-email path.
        GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, (json, graphResponse) -> {
            String email = JSONUtil.getString(json, "email");

            // Without an email, the Facebook session is ended and the user is shown the
            // needs-email message.
            if (Util.isStringEmpty(email)) {
                mActivity.hideLoadingSpinner();
                facebookLogout();
                completeAndCleanup(false, true, mActivity.getString(R.string.InstaRabbiNeedsEmailToLogin), null);
            } else {
                final String accessTokenString = accessToken.getToken();
                final String fbName = JSONUtil.getString(json, "name");
                final String userId = accessToken.getUserId();

                if (mIsLogin) {
                    socialMediaLogin(userId, fbName, email, accessTokenString, SocialLoginType.FACEBOOK);
                } else {
                    socialMediaLinking(userId, email, accessTokenString, SocialLoginType.FACEBOOK);
                }
            }
        });

        Bundle parameters = new Bundle();
        // Limits the Graph response to the fields that the callback reads.
        parameters.putString("fields", "id,name,email");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    private void completeAndCleanup(boolean success, boolean showAlert, String message, JSONObject json) {
        // Callers run inside SDK and network callbacks, so posting to the UI thread lets handlers
        // touch views. The field is cleared before the handler runs, so a later completion for the
        // same request finds null and does nothing.
        mActivity.runOnUiThread(() -> {
            if (mCompletionHandler != null) {
                SocialHandlingCompletionHandler handler = mCompletionHandler;
                mCompletionHandler = null;
                handler.handle(success, showAlert, message, json);
            }
        });

    }

    public void facebookLogout() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }

        LoginManager.getInstance().logOut();
        // Clears the cached token and profile as well as the login state, so later logout or
        // disconnect calls find no token and return early.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void googleLogout() {mGoogleSignInClient.signOut();}

    public void facebookDisconnect() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }

        // Sends a DELETE to /me/permissions/ for the current token; the local session is cleared
        // only when the request returns.
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, (response) -> {
            facebookLogout();
        });

        graphRequest.executeAsync();
    }

    public void googleDisconnect() {mGoogleSignInClient.revokeAccess();}

    private void socialMediaLogin(String uid, String fullName, String email, String accessToken, final SocialLoginType loginType) {
        mActivity.showLoadingSpinner();

        mActivity.mWebAPI.socialLogin(mActivity, uid, email, fullName, accessToken, loginType, mActivity.mSettings.getDeviceToken(), (success, json, code) -> {
            mActivity.hideLoadingSpinner();

            if (success) {
                boolean hasRegisteredWithEmail = JSONUtil.getBoolean(json, "has_registered_with_email", false);
                // A social login for an address already registered by email is treated as a
                // failure. The provider session is dropped, and the message names the email and
                // the provider.
                if (hasRegisteredWithEmail) {
                    if (loginType == SocialLoginType.FACEBOOK) {
                        facebookLogout();
                    } else {
                        googleLogout();
                    }
                    String message = String.format(mActivity.getString(R.string.emailHasBeenRegistered), email, SocialLoginType.getString(loginType));
                    completeAndCleanup(false, true, message, null);

                } else {
                    completeAndCleanup(true, false, null, json);
                }
            } else {
                // Falls back to the localized unknown-error text when the response has no message.
                completeAndCleanup(false, true, JSONUtil.getString(json, "message", mActivity.getString(R.string.unknownError)), null);
            }
        });
    }

    private void socialMediaLinking(String uid, String email, String accessToken, SocialLoginType loginType) {
        mActivity.showLoadingSpinner();

        mActivity.mWebAPI.socialLoginLink(mActivity, uid, email, accessToken, loginType, mActivity.mSettings.getDeviceToken(), (success, json, code) -> {
            mActivity.hideLoadingSpinner();

            if (success) {
                completeAndCleanup(true, false, null, json);
            } else {
                completeAndCleanup(false, true, JSONUtil.getString(json, "message", mActivity.getString(R.string.unknownError)), null);
            }
        });
    }

    /**
     * Returns true only for Facebook request codes, so the host can handle other results itself.
     * Google results never pass through here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
            return  true;
        } else {
            return false;
        }
    }

    /*
        Google Methods
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the sign-in failed or was cancelled.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // This branch only shows a toast; it does not call the completion handler.
            if (account == null) {
                String msg = String.format(mActivity.getString(R.string.googleSignInError), "Account Empty");
                mActivity.mThemeUtil.showProminentToast(msg, mActivity, true);
            } else {
                Util.log("act " + account);
                String displayName = account.getDisplayName();
                String email = account.getEmail();
                String accountId = account.getId();
                String serverAuthCode = account.getServerAuthCode();

                if (mIsLogin) {
                    socialMediaLogin(accountId, displayName, email, serverAuthCode, SocialLoginType.GOOGLE);
                } else {
                    socialMediaLinking(accountId, email, serverAuthCode, SocialLoginType.GOOGLE);
                }
            }
        } catch (ApiException e) {
            // A user cancellation stays silent; any other status code shows a toast with that
            // code's name.
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                String msg = String.format(mActivity.getString(R.string.googleSignInError), GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
                mActivity.mThemeUtil.showProminentToast(msg, mActivity, true);
            }
        }
    }

}
