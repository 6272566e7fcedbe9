// Stand-in for Google Play services' GoogleSignIn: one account, signed in only after a sign-in succeeds in this process.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String EXTRA_SIGNED_IN = "com.google.android.gms.auth.SIGNED_IN";
    // Status code of a sign-in the user cancelled.
    private static final int SIGN_IN_CANCELLED = 12501;
    static GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    /** Signs in when the intent is the one handed out by getSignInIntent; otherwise fails, as on cancel. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.getBooleanExtra(EXTRA_SIGNED_IN, false)) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        account = new GoogleSignInAccount();
        return Task.forResult(account);
    }
}
