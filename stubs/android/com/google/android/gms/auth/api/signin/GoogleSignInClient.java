// Stand-in for Google Play services' GoogleSignInClient. The sign-in intent (ACTION_SIGN_IN) is
// answered by whoever handles it (the person's host or a
// test) with the chosen account in GoogleSignIn's EXTRA_* extras. No provider is contacted, so
// signing out and revoking access have nothing to undo and succeed at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}
