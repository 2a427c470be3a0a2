// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: which activity request codes belong
// to the SDK (its sign-in result comes back through the activity's own onActivityResult).
package com.facebook;

public final class FacebookSdk {
    /**
     * Fixed here; the SDK's sdkInitialize can move it.
     */
    public static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;
    private static final int MAX_REQUEST_CODE_RANGE = 100;

    private FacebookSdk() {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= CALLBACK_REQUEST_CODE_OFFSET && requestCode < CALLBACK_REQUEST_CODE_OFFSET + MAX_REQUEST_CODE_RANGE;
    }
}
