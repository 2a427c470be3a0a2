/*
 * Two social sign-in providers. fromInt returns GOOGLE only for 0, and FACEBOOK for any other
 * number; getString gives fixed labels, and null yields "Facebook".
 */
package com.melbevel.instarabbi.data.types;

public enum SocialLoginType {

    GOOGLE(0),
    FACEBOOK(1);

    public final int value;
    SocialLoginType(int value) { this.value = value; }

    public static SocialLoginType fromInt (int value) {
        if (value == GOOGLE.value) return GOOGLE;
        return FACEBOOK;
    }

    public static String getString (SocialLoginType socialLoginType) {
        if (socialLoginType == GOOGLE) return "Google";
        return "Facebook";
    }
}
