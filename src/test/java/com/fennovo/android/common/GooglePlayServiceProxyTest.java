/*
 * Walks GooglePlayServiceProxy through interactive sign-in from an Entry activity.
 * startSignInIntent starts an activity for result, and that request's code and intent are then
 * handed back to onActivityResult by hand. Statics are reset both before and after each test, so
 * the proxy starts signed out with no account or activity.
 */
package com.fennovo.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.fennovo.bubble.breaker.AppStatics;
import com.fennovo.bubble.breaker.Entry;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** GooglePlayServiceProxy's interactive sign-in and sign-out through the sign-in stand-in, as Entry sets it up. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayServiceProxyTest {

    @Before
    @After
    public void freshProcess() {
        AppStatics.reset();
    }

    @Test
    public void signInIntentResultAndSignOut() {
        GooglePlayServiceProxy proxy = GooglePlayServiceProxy.getInstance();
        Entry entry = Robolectric.buildActivity(Entry.class).setup().get();
        assertFalse(proxy.isSignedIn());

        proxy.startSignInIntent(entry);
        IntentForResult signIn = shadowOf(entry).getNextStartedActivityForResult();
        // A result for any other request code is ignored, even with RESULT_OK and the sign-in
        // intent itself.
        proxy.onActivityResult(entry, signIn.requestCode + 1, Activity.RESULT_OK, signIn.intent);
        assertFalse(proxy.isSignedIn());
        // A cancelled result keeps the proxy signed out and shows an error dialog. The dialog can
        // only be found after the looper has run the posted work.
        proxy.onActivityResult(entry, signIn.requestCode, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(proxy.isSignedIn());
        assertEquals("12501: ", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Only the matching request code with RESULT_OK signs in and provides a leaderboards
        // client. signOut then also clears GoogleSignIn's last signed-in account.
        proxy.onActivityResult(entry, signIn.requestCode, Activity.RESULT_OK, signIn.intent);
        assertNotNull(proxy.getLeaderboardsClient());
        assertTrue(proxy.isSignedIn());

        proxy.signOut();
        assertFalse(proxy.isSignedIn());
        assertNull(GoogleSignIn.getLastSignedInAccount(entry));
    }
}
