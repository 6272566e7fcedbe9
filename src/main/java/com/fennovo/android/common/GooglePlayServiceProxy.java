/*
 * Wraps Google Sign-In and the Play Games clients in one process-wide instance. onCreate must run
 * first: it stores the activity and listener, builds the sign-in client and, when an account is
 * already signed in, creates the games clients. Sign-in then goes either through signInSilently,
 * or through startSignInIntent with the activity forwarding its result to onActivityResult; on
 * success both store the account, create the clients and report to the listener. isSignedIn also
 * picks up an account signed in elsewhere, and signOut clears the account and reports a
 * disconnect.
 */
package com.fennovo.android.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;
import com.fennovo.bubble.breaker.R;

public class GooglePlayServiceProxy
{

    // Client variables
    private AchievementsClient mAchievementsClient;
    private EventsClient mEventsClient;
    private LeaderboardsClient mLeaderboardsClient;
    private PlayersClient mPlayersClient;
    private Activity activity;
    private static final GooglePlayServiceProxy instance = new GooglePlayServiceProxy();
    private GoogleSignInAccount account;
    private GooglePlayServiceProxyListener listener;
    private GoogleSignInClient mGoogleSignInClient;
    // Request code used to invoke sign in user interactions.
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "GooglePlayServiceProxy";

    private GooglePlayServiceProxy()
    {
    }

    public static GooglePlayServiceProxy getInstance() {
        return instance;
    }

    /**
     * Null until an account is known and initClients has run; isSignedIn can be called first to
     * pick up an existing account.
     */
    public AchievementsClient getAchievementsClient()
    {
        return mAchievementsClient;
    }

    public LeaderboardsClient getLeaderboardsClient()
    {
        return mLeaderboardsClient;
    }

    /**
     * call when activity create
     *
     * @param activity
     */
    public void onCreate(Activity activity, GooglePlayServiceProxyListener listener)
    {
        this.activity = activity;
        this.listener = listener;
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();

        mGoogleSignInClient = GoogleSignIn.getClient(activity, signInOptions);
        // Picks up an account from an earlier session, so the clients exist without a new sign-in.
        account = GoogleSignIn.getLastSignedInAccount(this.activity);
        if (account != null) {
            initClients();
        }
    }

    public boolean isSignedIn()
    {
        if (activity == null)
        {
            return false;
        }
        // An account signed in since onCreate is adopted here and the clients created, so this
        // check can change state.
        if (account == null)
        {
            GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(activity);
            if (lastAccount != null)
            {
                account = lastAccount;
                initClients();
            }
        }

        return account != null;
    }

    private void initClients()
    {
        try
        {
            // Each client is bound to the current activity and account; an error goes to
            // Util.handleException and leaves the fields not yet assigned as they were.
            mAchievementsClient = Games.getAchievementsClient(this.activity, account);
            mLeaderboardsClient = Games.getLeaderboardsClient(this.activity, account);
            mEventsClient = Games.getEventsClient(this.activity, account);
            mPlayersClient = Games.getPlayersClient(this.activity, account);
        }
        catch (Exception e)
        {
            Util.handleException(activity, e, "get clients");
        }
    }

    public void signInSilently(Activity activity)
    {
        Log.d(TAG, "signInSilently()");
        // Returns without calling the listener when already signed in; otherwise the listener gets
        // onConnected or onDisconnected once the task completes on the given activity.
        if (isSignedIn())
        {
            Log.d(TAG, "signInSilently() - already signed in");
            return;
        }
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(activity,
                (Task<GoogleSignInAccount> task) ->
                {
                    if (task.isSuccessful())
                    {
                        Log.d(TAG, "signInSilently(): success");
                        account = task.getResult();
                        initClients();
                        listener.onConnected(account);
                    }
                    else
                    {
                        Log.d(TAG, "signInSilently(): failure", task.getException());
                        listener.onDisconnected();
                    }

                });
    }

    /**
     * Use this to explicitly start sign in
     */
    public void startSignInIntent(Activity activity)
    {
        Intent intent = mGoogleSignInClient.getSignInIntent();
        // The result arrives in the activity, which must pass it to onActivityResult along with
        // this RC_SIGN_IN code.
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // Results with other request codes are ignored, so the activity can forward all of them
        // here.
        if (requestCode == RC_SIGN_IN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try
            {
                // Account and clients are set before the listener is notified, as in signInSilently.
                account = task.getResult(ApiException.class);
                initClients();
                listener.onConnected(account);
            }
            catch (ApiException apiException)
            {
                String message = apiException.getMessage();
                // Falls back to the app's generic sign-in error text when the exception carries no
                // message.
                if (message == null || message.isEmpty())
                {
                    message = activity.getString(R.string.signin_other_error);
                }
                listener.onDisconnected();
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    public void signOut()
    {
        Log.d(TAG, "signOut()");

        if (!isSignedIn()) {
            Log.w(TAG, "signOut() called, but was not signed in!");
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(activity,
                task -> {
                    // The account is cleared and onDisconnected sent whether or not sign-out
                    // succeeded; the games clients are kept.
                    boolean successful = task.isSuccessful();
                    Log.d(TAG, "signOut(): " + (successful ? "success" : "failed"));
                    account = null;
                    listener.onDisconnected();
                });
    }

    public GoogleSignInAccount getAccount()
    {
        return account;
    }

    /**
     * Both callbacks default to doing nothing, so a listener overrides only the events it needs.
     */
    public interface GooglePlayServiceProxyListener
    {
        /**
         * Called when we are connected to the Play Games Services.
         */
        default void onConnected(GoogleSignInAccount googleSignInAccount) {
        }

        /**
         * Called when we are disconnected from the Play Games Services.
         */
        default void onDisconnected() {
        }
    }

}
