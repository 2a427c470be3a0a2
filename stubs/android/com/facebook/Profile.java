// Stand-in for the Facebook SDK's com.facebook.Profile: the current profile, which this
// stand-in never fills (the app only clears it).
package com.facebook;

public final class Profile {
    private static Profile currentProfile;

    private Profile() {
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
