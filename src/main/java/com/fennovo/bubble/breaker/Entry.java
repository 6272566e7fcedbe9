/*
 * Drives the game's start menu. On creation it sets up shared helpers and works out scale factors
 * from the display size against a 480x320 base. It applies those factors to the title and to each
 * menu button's text size and margins. The buttons start the game screen as a new or continued
 * game, passing the current orientation, or open options, score history, an introduction or
 * upgrade action, and a quit confirmation. onResume re-checks whether a saved game exists for the
 * current orientation and may start a silent Google Play sign-in once per instance, while
 * onRestart counts restarts across instances to decide when to ask for feedback.
 */
package com.fennovo.bubble.breaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.fennovo.android.common.AdViewHelper;
import com.fennovo.android.common.GooglePlayServiceProxy;
import com.fennovo.android.common.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Entry extends Activity {

    private static final Logger logger = LoggerFactory.getLogger(Entry.class);

    /**
     * Ratio of the display's pixel size to a 480x320 base, taken along the long side for the
     * landscape axis and the short side for the other, so both orientations of one device get the
     * same pair.
     */
    private float width_scale;
    private float height_scale;
    private float scale;
    /**
     * Set in onCreate to scale raised to the power 0.36, so text grows much more slowly than
     * margins on large screens.
     */
    private float fontScale;

    private boolean paused;

    /**
     * When true, scale() also makes each view's background partly transparent, at alpha 200 of
     * 255.
     */
    private boolean enableButtonAlpha = false;

    /**
     * Static, so the count survives when the Activity is recreated within the same process; only
     * onRestart reads or changes it.
     */
    private static int restartTime = 0;

    /**
     * Time of the first onRestart in this process, not of onCreate; stays null until the first
     * restart.
     */
    private static Long startTimestamp;

    SharedPreferences sharedPreferences;

    SharedPreferences gameStatusPreferences;

    boolean enableGooglePlay;

    /**
     * Ensures onResume starts the silent Google Play sign-in at most once per Activity instance.
     */
    boolean googleGameHelperStarted = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            // enable network on main thread.
            final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Helper.initial(this);
        Helper.remindUserNewVersionIfHas(this);
        BubbleCreatorManager.initialCreator(this);
        BubbleColorManager.initial(this);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // For a 1080x1920 portrait screen this gives 1080/320 = 3.375, and height_scale below
        // gives 1920/480 = 4.0; scale is then 3.6875 and fontScale about 1.60.
        width_scale = dm.widthPixels / (dm.widthPixels > dm.heightPixels ? 480f : 320);
        height_scale = dm.heightPixels / (dm.widthPixels > dm.heightPixels ? 320f : 480);

        logger.info("width_scale {} height_scale {} ", width_scale, height_scale);
        scale = (width_scale + height_scale) / 2;

        float pow = 0.36f;

        fontScale = (float)Math.pow(scale, pow);

        logger.info("scale {} fontScale {}", scale, fontScale);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.entry);

        sharedPreferences = getSharedPreferences("GameOption", MODE_PRIVATE);

        gameStatusPreferences = getSharedPreferences("GameStatus",
                MODE_PRIVATE);

        Typeface typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/circulat.ttf");

        TextView bigTitle = (TextView) findViewById(R.id.big_title);

        bigTitle.setShadowLayer(1.0f, 0.0f, 0.0f, Color.BLACK);

        scale(bigTitle);

        bigTitle.setTypeface(typeFace);

        Button button_new_game = (Button) findViewById(R.id.button_new_game);

        scale(button_new_game);

        button_new_game.setOnClickListener(clickedView -> selectWhenNewGame());

        Button button_continue_game = (Button) findViewById(R.id.button_continue_game);

        scale(button_continue_game);

        // onResume enables this button only when a save string exists for the current orientation,
        // so the orientation passed here matches the one that was checked.
        button_continue_game.setOnClickListener(clickedView -> {
            Intent intent = new Intent(this, BubbleBreaker.class);
            intent.setAction("Continue");
            intent.putExtra("Orientation", getScreenOrientation());
            startActivity(intent);

        });

        Button button_option = (Button) findViewById(R.id.button_options);

        scale(button_option);

        button_option.setOnClickListener(clickedView -> {

            // Screens at least 1000 pixels wide in their current orientation get PrefsActivity;
            // narrower ones get Options.
            Class clazz = (getWindowManager().getDefaultDisplay().getWidth() >= 1000) ? PrefsActivity.class
                    : Options.class;

            Intent intent = new Intent(Entry.this, clazz);
            startActivity(intent);
        });

        Button button_score = (Button) findViewById(R.id.button_history_score);

        scale(button_score);

        button_score.setOnClickListener(clickedView -> (new HistoryScoreDialog(Entry.this,
                getScreenOrientation())).show());

        // The same button id serves two roles: it shows the introduction text when the condition
        // holds, and otherwise it is relabelled as an upgrade action that calls Helper.goPure.
        if (Helper.amazonCase || Helper.isInPaidMode(this, true)) {
            Button button_intro = (Button) findViewById(R.id.button_introduction);

            scale(button_intro);

            button_intro.setOnClickListener(clickedView -> {
                String text = getResources().getString(R.string.introduction_content);

                text = Helper.replaceReferrences(getResources(), text);

                (new AlertDialog.Builder(Entry.this))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.introduction).setMessage(text)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> {
                                // Do nothing.
                                })

                        .show();

            });
        } else {
            Button button_upgrade = (Button) findViewById(R.id.button_introduction);

            scale(button_upgrade);

            button_upgrade.setText(R.string.upgrade_to_paid);

            button_upgrade.setOnClickListener(clickedView -> {

                Helper.goPure(Entry.this);

            });

        }

        if (!Helper.isInPaidMode(this)) {
            View unpaid_icon = findViewById(R.id.unpaid_icon);

            if (unpaid_icon != null) {
                unpaid_icon.setVisibility(View.VISIBLE);
            }

        }

        Button button_quit = (Button) findViewById(R.id.button_quit_game);

        scale(button_quit);

        button_quit.setVisibility(View.VISIBLE);

        button_quit.setOnClickListener(clickedView -> whetherWantQuit());

        // The Google Play listener and the menu button are wired only when Helper reports Google
        // Play as enabled; otherwise the google_play_button has no click handler.
        enableGooglePlay = Helper.isGooglePlayEnabled(this);
        if(enableGooglePlay) {
            GooglePlayServiceProxy.getInstance().onCreate(this, new GooglePlayServiceProxy.GooglePlayServiceProxyListener() {
                @Override
                public void onConnected(GoogleSignInAccount googleSignInAccount) {
                    logger.info("google play onConnected:{}", googleSignInAccount);
                }
                @Override
                public void onDisconnected() {
                    logger.info("google play onDisconnected");
                }
            });

                ImageButton google_play_button = (ImageButton) findViewById(R.id.google_play_button);
                if (google_play_button != null) {
                    google_play_button.setOnClickListener(view -> {
                        if (view.getId() == R.id.google_play_button) {
                            String[] options = new String[]{getString(R.string.show_achievements),
                                    getString(R.string.show_leaderboards)};
                            new AlertDialog.Builder(Entry.this)
                                    .setItems(options, (dialog, which) -> {
                                        try {
                                            if (GooglePlayServiceProxy.getInstance().isSignedIn()) {

                                                // The item index picks the request: 0 asks for the
                                                // achievements intent and 1 for the leaderboard
                                                // intent. Any other index leaves task null, so
                                                // nothing is launched.
                                                Task task = null;

                                                if (which == 0) {
                                                    task = GooglePlayServiceProxy.getInstance().getAchievementsClient().getAchievementsIntent();
                                                } else if (which == 1) {
                                                    String leaderboardId = "LEADERBOARD_ID_PLACEHOLDER";

                                                    task = GooglePlayServiceProxy.getInstance().getLeaderboardsClient().getLeaderboardIntent(leaderboardId);
                                                }

                                                if (task != null) {

                                                    final int RC_UNUSED = 1234;
                                                    // The intents are fetched asynchronously; the screen
                                                    // is launched only when the task succeeds, and a
                                                    // failure is passed to Util.handleException with the
                                                    // leaderboards error text.
                                                    task.addOnSuccessListener((OnSuccessListener<Intent>) intent -> {
                                                        startActivityForResult(intent,
                                                                RC_UNUSED);
                                                    })
                                                            .addOnFailureListener(
                                                                    (Exception exception) -> Util.handleException(this, exception,
                                                                            getString(R.string.leaderboards_exception)));
                                                }
                                            } else {
                                                // The same toast is shown both when the player is
                                                // not signed in and when any exception is thrown
                                                // while building the request.
                                                Toast.makeText(this, "Google Play not Connected!", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            logger.error("play choice",e);
                                            Toast.makeText(this, "Google Play not Connected!", Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
        }
    }

    /**
     * Scales one view to the screen. The text size is multiplied by fontScale only once per view,
     * while the margins are multiplied by the width and height factors on every call.
     */
    private void scale(TextView view) {

        // The view stores itself as its own tag to mark that its text is already scaled, so
        // calling again does not enlarge the text a second time.
        if (view.getTag() == null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * fontScale);
            view.setTag(view);
        }

        // The view's layout params must be MarginLayoutParams, or the cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();

        // Compound assignment truncates the float product back to int, so a 10 px margin times
        // 3.375 becomes 33.
        margin.leftMargin *= width_scale;
        margin.rightMargin *= width_scale;

        margin.topMargin *= height_scale;
        margin.bottomMargin *= height_scale;

        if (enableButtonAlpha) {
            Drawable background = view.getBackground();
            if (background != null) {
                background.setAlpha(200);
            }
        }
    }

    private void selectWhenNewGame() {
        (new GameStartOptionsDialog(Entry.this, getScreenOrientation())).show();
    }

    /**
     * Orientation is decided only by comparing pixel width and height, and a square display counts
     * as portrait; display.getOrientation() is logged but not used.
     */
    private int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        logger.info("orientation:{}", display.getOrientation());

        return dm.widthPixels > dm.heightPixels ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set here and cleared in onResume; no other code in this class reads it.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (paused) {
            paused = false;
        }

        // The ad view is added on every resume whenever Helper.showAd allows it.
        if (Helper.showAd(this)) {
            AdViewHelper.addAdView(Entry.this,
                    (RelativeLayout) findViewById(R.id.root));
        }

        Button button_continue_game = (Button) findViewById(R.id.button_continue_game);

        // Enables Continue only when the GameStatus preferences hold a non-null string under the
        // save name that BubbleBreaker builds from the current orientation and the options.
        button_continue_game.setEnabled(gameStatusPreferences.getString(BubbleBreaker.getSaveFileName(getScreenOrientation(), sharedPreferences), null) != null);

        // The silent sign-in needs Google Play enabled, the Play Store installed, and at least one
        // of the two UnifiedStructure option flags set to true.
        if (enableGooglePlay && Helper.googlePlayStoreInstalled && !googleGameHelperStarted) {
            boolean google_unified = sharedPreferences.getBoolean("UnifiedStructure", false);
            boolean google_unified2 = sharedPreferences.getBoolean("UnifiedStructure2", false);
            if (google_unified || google_unified2) {
                googleGameHelperStarted = true;

                GooglePlayServiceProxy.getInstance().signInSilently(Entry.this);
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        Helper.onStopActivity(this);
    }

    @Override
    protected void onStart() {

        super.onStart();

        Helper.onStartActivity(this);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // The first restart only records the time. Each later restart increments the counter, so
        // the counter passes 5 on the seventh restart.
        if (startTimestamp == null) {
            startTimestamp = System.currentTimeMillis();
        } else {

            restartTime++;

            if (restartTime > 5) {
                long now = System.currentTimeMillis();

                long millisSpan = now - startTimestamp;

                // 60 * 6 * 1000 ms is six minutes. Once both limits are passed, every later
                // restart asks for feedback again, since neither value is reset.
                if (millisSpan > 60 * 6 * 1000L) {
                    Helper.requireForFeedback(this);
                }
            }
        }
    }

    /**
     * Shows a yes/no dialog; only the positive button finishes this Activity.
     */
    private void whetherWantQuit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(Entry.this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                R.string.quit_game);
        builder.setMessage(R.string.really_quit);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // A null listener on the negative button just dismisses the dialog.
        builder.setNegativeButton(R.string.no, null).show();

    }

}
