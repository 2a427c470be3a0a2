// Stand-in for Google Play services' GoogleSignInStatusCodes.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }

    /**
     * Names only the cancel code, unlike Play services.
     */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_CANCELLED:
                return "Sign in action cancelled";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
