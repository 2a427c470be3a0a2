// Stand-in for Google Play services' GoogleSignInAccount: the account chosen in the sign-in
// result.
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only id, display name, email and server auth code, with no id token or photo URL.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String email;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String displayName, String email, String serverAuthCode) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + id + ", displayName=" + displayName + ", email=" + email + "}";
    }
}
