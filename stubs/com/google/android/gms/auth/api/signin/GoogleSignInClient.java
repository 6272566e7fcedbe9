// Stand-in for Google Play services' GoogleSignInClient, acting as a device with one Google account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /**
     * Always succeeds; the library's fails when interactive sign-in is needed.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.account == null) GoogleSignIn.account = new GoogleSignInAccount();
        return Task.forResult(GoogleSignIn.account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return Task.forResult(null);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(GoogleSignIn.EXTRA_SIGNED_IN, true);
    }
}
