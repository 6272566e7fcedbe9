/*
 * Robolectric tests that run Entry and the dialogs and activities it opens through clicks and
 * lifecycle calls, checking the intents started, the values written to the "GameOption" and
 * "GameStatus" preferences and the text shown. AppStatics is reset around each test, and statics
 * such as HistoryScoreManager.instance, Entry.startTimestamp and GameStartOptionsDialog.firstGame
 * are set by reflection to reach states that clicks alone do not. start has to run before any
 * helper that uses entry, and dialogs are read as the latest one shown, so each step reads
 * whatever the previous click opened. assertReadable is shared with BubbleLookTest.
 */
package com.fennovo.bubble.breaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovo.bubble.breaker.model.Game;
import com.fennovo.bubble.breaker.model.Game.Game_Level;
import com.fennovo.bubble.breaker.model.Game.Game_Mode;
import com.fennovo.bubble.breaker.model.HistoryScoreData;
import com.fennovo.bubble.breaker.model.HistoryScoreData2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The start screen's jobs, run from Entry as a player clicks them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryTest {

    /**
     * Kept so tests can replay lifecycle steps such as pause, stop, restart and resume on the same
     * Entry.
     */
    private ActivityController<Entry> controller;
    private Entry entry;

    @Before
    @After
    public void resetStatics() throws Exception {
        AppStatics.reset();
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Replaces both controller and entry, so calling it after setQualifiers starts a new Entry
     * under the new configuration.
     */
    private void start() {
        controller = Robolectric.buildActivity(Entry.class).setup();
        entry = controller.get();
    }

    /**
     * Idling after the click lets posted dialogs, delayed refreshes and started intents show up
     * before the test checks them.
     */
    private static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void click(Dialog d, int id) {
        click(d.findViewById(id));
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void button(AlertDialog d, int which) {
        click(d.getButton(which));
    }

    /**
     * If the click shows no dialog, this returns whatever dialog was shown last.
     */
    private Dialog open(int buttonId) {
        click(entry.findViewById(buttonId));
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog shows its title, and every text in it gets at least its own width. */
    static void assertReadable(Dialog d, int title) {
        // Idling lets the dialog lay out first, so views have real widths.
        ShadowLooper.idleMainLooper();
        View decor = d.getWindow().getDecorView();
        TextView titleView = decor.findViewById(android.R.id.title);
        assertTrue("title shown", titleView != null && titleView.isShown());
        assertEquals(d.getContext().getString(title), titleView.getText().toString());
        for (TextView tv : BubbleLookTest.find(decor, TextView.class, new ArrayList<>())) {
            if (!tv.isShown()) continue;
            String text = tv.getText().toString();
            // The width left for text excludes the compound padding. Measuring the whole text on
            // one line means a label that would be cut off or wrapped fails.
            int width = tv.getWidth() - tv.getTotalPaddingLeft() - tv.getTotalPaddingRight();
            assertTrue("'" + text + "' gets " + width + " px", width >= tv.getPaint().measureText(text));
        }
    }

    /** Steps a label through all its values, back to where it was, checking the dialog each time. */
    private static void assertReadableThrough(Dialog d, int title, int rightButton, int values) {
        for (int i = 0; i < values; i++) {
            click(d, rightButton);
            assertReadable(d, title);
        }
    }

    /** Waits for the start dialog's delayed refresh, which draws the saved challenge's text and bar. */
    private static ImageView awaitChallengeBar(Dialog d) throws InterruptedException {
        // The refresh is posted with a delay, so this sleeps 10 ms and idles the looper until a
        // drawable is set. It gives up after 3 s of real time and returns the bar anyway, and the
        // caller's later checks then fail.
        ImageView bar = d.findViewById(R.id.challengeProgressView);
        long until = System.nanoTime() + 3_000_000_000L;
        while (bar.getDrawable() == null && System.nanoTime() < until) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return bar;
    }

    private Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private SharedPreferences options() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GameOption", 0);
    }

    /** Finds the preference with this key in Options' list or PrefsActivity's fragment list; taps it if asked. */
    private static Preference pref(Activity a, String key, boolean tap) {
        // PrefsActivity shows its preferences in a fragment placed in the content view, while
        // Options has the list in its own window. An unknown key throws AssertionError.
        android.app.Fragment f = a.getFragmentManager().findFragmentById(android.R.id.content);
        ListView lv = (f != null ? f.getView() : a.getWindow().getDecorView()).findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Preference p = (Preference) lv.getAdapter().getItem(i);
            if (key.equals(p.getKey())) {
                if (tap) {
                    // The row view is built by the adapter so the click reaches the preference as
                    // a real tap would.
                    lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
                    ShadowLooper.idleMainLooper();
                }
                return p;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void tap(Activity a, String key) {
        pref(a, key, true);
    }

    /**
     * Throws ClassCastException if the key belongs to a preference that is not a checkbox.
     */
    private static boolean checked(Activity a, String key) {
        return ((CheckBoxPreference) pref(a, key, false)).isChecked();
    }

    // ---- one test per job ----

    @Test
    public void newGame_goStoresChoicesAndStartsChallenge_afterIntroductionOnFirstLaunch() {
        // From the defaults, one right click each gives Continuous, Hard, landscape and the daily
        // challenge (index 1).
        start();
        Dialog d = open(R.id.button_new_game);
        assertTrue(d instanceof GameStartOptionsDialog);
        click(d, R.id.gameModeRightButton);
        click(d, R.id.gameLevelRightButton);
        click(d, R.id.gameOrientationRightButton);
        click(d, R.id.gameChallengeRightButton);
        // On a first launch Go shows the introduction instead of starting the game; only its
        // positive button starts it.
        click(d, R.id.goButton);
        assertNull(nextStarted(entry));
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(entry.getString(R.string.introduction), shadowOf(intro).getTitle().toString());
        button(intro, DialogInterface.BUTTON_POSITIVE);
        Intent intent = nextStarted(entry);
        assertEquals(BubbleBreaker.class.getName(), intent.getComponent().getClassName());
        assertEquals("new", intent.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, intent.getIntExtra("Orientation", 0));
        assertEquals("Daily", intent.getStringExtra("ChallengeTimeType"));
        // The challenge extra is today's date as a GMT day, whatever the device's zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(day.format(new Date()), intent.getStringExtra("ChallengeTime"));
        assertEquals(Game_Mode.Continuous.getID(), options().getInt("GameMode", -1));
        assertEquals(Game_Level.Hard.getID(), options().getInt("GameLevel", -1));
        assertEquals(1, options().getInt("Saved_ChallengeType_Index", -1));
    }

    @Test
    public void continue_enabledOnlyWithSave_opensSavedBoardAndScore() {
        start();
        // With no saved game, Continue starts disabled.
        View cont = entry.findViewById(R.id.button_continue_game);
        assertFalse(cont.isEnabled());

        // A game is played and left with Back, which saves it through the game's own save path.
        Intent newGame = new Intent(entry, BubbleBreaker.class).setAction("new")
                .putExtra("Orientation", Configuration.ORIENTATION_PORTRAIT);
        BubbleBreaker played = Robolectric.buildActivity(BubbleBreaker.class, newGame).setup().get();
        Game game = ((BubbleBreakerView) played.findViewById(R.id.breaker)).getGame();
        // Clearing a group changes the board and the score, so a loaded game can be told apart
        // from a new one.
        assertTrue(game.clearLargestConnected() > 0);
        // Back saves the game.
        played.onBackPressed();
        ShadowLooper.idleMainLooper();

        // Replaying the lifecycle makes Entry check for a save again on restart and resume.
        controller.pause().stop().restart().resume();
        assertTrue(cont.isEnabled());
        click(cont);
        Intent intent = nextStarted(entry);
        assertEquals(BubbleBreaker.class.getName(), intent.getComponent().getClassName());
        assertEquals("Continue", intent.getAction());

        // Building the game with the "Continue" intent loads the save; its board and score must
        // equal the ones left behind.
        BubbleBreaker resumed = Robolectric.buildActivity(BubbleBreaker.class, intent).setup().get();
        Game loaded = ((BubbleBreakerView) resumed.findViewById(R.id.breaker)).getGame();
        // The board is a nested array, so deepEquals compares its contents rather than references.
        assertTrue(Arrays.deepEquals(game.getBubbles(), loaded.getBubbles()));
        assertEquals(game.getScore(), loaded.getScore());
        assertEquals(String.valueOf(game.getScore()),
                ((TextView) resumed.findViewById(R.id.content_score)).getText().toString());
    }

    @Test
    public void options_narrowScreenOpensOptions_wideOpensPrefsActivity_bothStoreChanges() {
        start();
        click(entry.findViewById(R.id.button_options));
        Intent intent = nextStarted(entry);
        assertEquals(Options.class.getName(), intent.getComponent().getClassName());
        // Under the default narrow qualifiers, Entry opens Options.
        Options narrow = Robolectric.buildActivity(Options.class, intent).setup().get();
        tap(narrow, "sound_effect_preference");
        assertFalse(options().getBoolean("SoundEffect", true));
        tap(narrow, "game_level_list_preference");
        // The list item index is taken to equal the level's ID.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Game_Level.Easy.getID());
        ShadowLooper.idleMainLooper();
        assertEquals(Game_Level.Easy.getID(), options().getInt("GameLevel", -1));
        tap(narrow, "customize_bubble_preference");
        assertTrue(ShadowDialog.getLatestDialog() instanceof BubbleColorCustomizeDialog);

        // At a width of 1100dp, Entry opens PrefsActivity instead.
        RuntimeEnvironment.setQualifiers("w1100dp-h600dp");
        start();
        click(entry.findViewById(R.id.button_options));
        intent = nextStarted(entry);
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
        PrefsActivity wide = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The sound setting turned off in Options shows as unchecked here, since both activities
        // read the same preferences.
        assertFalse(checked(wide, "sound_effect_preference"));
        tap(wide, "auto_eliminate_preference");
        assertTrue(options().getBoolean("AutoEliminate", false));
        tap(wide, "game_mode_list_preference");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Game_Mode.Time_Attack.getID());
        ShadowLooper.idleMainLooper();
        assertEquals(Game_Mode.Time_Attack.getID(), options().getInt("GameMode", -1));
    }

    @Test
    public void historyScore_stepsThroughCells_andClearEmptiesBothOrientations() throws Exception {
        // Scores are added to the singleton before Entry starts, so the dialog shows them.
        HistoryScoreManager m = HistoryScoreManager.getInstance(RuntimeEnvironment.getApplication());
        m.getHistoryScoreData(Configuration.ORIENTATION_LANDSCAPE).addScore(Game_Level.Normal, Game_Mode.Standard, 100);
        m.getHistoryScoreData(Configuration.ORIENTATION_LANDSCAPE).addScore(Game_Level.Normal, Game_Mode.Standard, 201);
        m.getHistoryScoreData(Configuration.ORIENTATION_PORTRAIT).addScore(Game_Level.Hard, Game_Mode.Continuous, 300);
        start();
        Dialog d = open(R.id.button_history_score);
        assertTrue(d instanceof HistoryScoreDialog);
        // Steps through every mode and back to the first, checking that each label is readable.
        assertReadableThrough(d, R.string.history_score, R.id.gameModeRightButton, Game_Mode.values().length);
        // The first cell shows no games.
        assertEquals("0", text(d, R.id.play_count));
        click(d, R.id.gameOrientationRightButton);
        assertEquals("2", text(d, R.id.play_count));
        // The landscape Normal/Standard cell holds 100 and 201; their mean 150.5 is shown as
        // "150".
        assertEquals("150", text(d, R.id.average_score));
        assertEquals("201", text(d, R.id.highest_score));
        // Mode goes to Continuous, level to Hard and orientation back to portrait, reaching the
        // one game with 300.
        click(d, R.id.gameModeRightButton);
        click(d, R.id.gameLevelRightButton);
        click(d, R.id.gameOrientationLeftButton);
        assertEquals("1", text(d, R.id.play_count));
        assertEquals("300", text(d, R.id.highest_score));
        // Right after a change the numbers are hidden; after 300 ms of looper time they show and
        // the progress bar is hidden.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.play_count).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, d.findViewById(R.id.play_count).getVisibility());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.progressBar).getVisibility());

        // Clear asks first; confirming it closes the history dialog.
        click(d, R.id.clearButton);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        button(ask, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        set(HistoryScoreManager.class, "instance", null);
        // With the singleton nulled, a new manager reads from storage, which proves the clear was
        // saved for both orientations.
        m = HistoryScoreManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, m.getHistoryScoreData(Configuration.ORIENTATION_PORTRAIT).getCount(Game_Level.Hard, Game_Mode.Continuous));
        assertEquals(0, m.getHistoryScoreData(Configuration.ORIENTATION_LANDSCAPE).getCount(Game_Level.Normal, Game_Mode.Standard));

        // In landscape the dialog is checked again across all modes and both orientations.
        RuntimeEnvironment.setQualifiers("land");
        start();
        d = open(R.id.button_history_score);
        assertReadableThrough(d, R.string.history_score, R.id.gameModeRightButton, Game_Mode.values().length);
        assertReadableThrough(d, R.string.history_score, R.id.gameOrientationRightButton, 2);
    }

    @Test
    public void upgrade_inFreeMode_opensPaidKeyMarketPage() {
        // In free mode, Introduction opens the paid key's web store page.
        start();
        click(entry.findViewById(R.id.button_introduction));
        Intent web = nextStarted(entry);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + Helper.PAID_KEY_PACKAGE_NAME), web.getData());

        // Registering a resolver for the market URI lets Entry choose the store app, so the second
        // intent uses the market scheme and names that package.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        store.activityInfo.packageName = "com.android.vending";
        Uri market = Uri.parse("market://details?id=" + Helper.PAID_KEY_PACKAGE_NAME);
        shadowOf(entry.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        click(entry.findViewById(R.id.button_introduction));
        Intent viaStore = nextStarted(entry);
        assertEquals(market, viaStore.getData());
        assertEquals("com.android.vending", viaStore.getComponent().getPackageName());
    }

    @Test
    public void introduction_inPaidMode_showsTextWithReferencesExpanded() {
        // With the paid key installed, Introduction shows a dialog instead of starting an
        // activity.
        AppStatics.installPaidKey();
        start();
        click(entry.findViewById(R.id.button_introduction));
        assertNull(nextStarted(entry));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(entry.getString(R.string.introduction), shadowOf(d).getTitle().toString());
        String message = shadowOf(d).getMessage().toString();
        // The message must have its string references expanded into text.
        assertFalse(message, message.contains("[@string/"));
        assertTrue(message, message.contains("Mode: Standard, Continuous,"));
        assertTrue(message, message.contains("Time Attack."));
    }

    @Test
    public void quit_asks_noKeepsEntry_yesFinishesIt() {
        start();
        click(entry.findViewById(R.id.button_quit_game));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(entry.getString(R.string.really_quit), shadowOf(ask).getMessage().toString());
        button(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(entry.isFinishing());
        click(entry.findViewById(R.id.button_quit_game));
        button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void rateRequest_afterSixRestartsOverSixMinutes_showsOnce_andRateOpensMarket() throws Exception {
        start();
        // Seven quick restarts happen within six minutes of the first, so no rating request
        // appears.
        for (int i = 0; i < 7; i++) {
            controller.pause().stop().restart().resume();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Entry reads the wall clock, so the first restart is moved seven minutes back instead.
        set(Entry.class, "startTimestamp", System.currentTimeMillis() - 7 * 60 * 1000L);
        // With the first restart now seven minutes back, this restart shows the rating request.
        controller.pause().stop().restart().resume();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(entry.getString(R.string.require_rate), shadowOf(rate).getTitle().toString());
        button(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=" + Helper.CURRENT_APP_PACKAGE), nextStarted(entry).getData());
        controller.pause().stop().restart().resume();
        // A later restart shows no new dialog, so the latest one is still the request already
        // answered.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void balanceMaster_marketPageAndEverInstalledIsRemembered() {
        start();
        // Opens the market page of the other app by its package name.
        Helper.tryBMOfMarket(entry);
        assertEquals(Uri.parse("market://details?id=com.lanrilix.balancemaster.play"), nextStarted(entry).getData());
        assertFalse(Helper.isBMEverInstalled(entry));
        ShadowPackageManager pm = shadowOf(entry.getPackageManager());
        PackageInfo bm = new PackageInfo();
        bm.packageName = "com.lanrilix.balancemaster";
        pm.installPackage(bm);
        // Once seen installed, the package is remembered, so removing it keeps the answer true.
        assertTrue(Helper.isBMEverInstalled(entry));
        pm.removePackage("com.lanrilix.balancemaster");
        assertTrue(Helper.isBMEverInstalled(entry));

        // Without any market app the player is told so instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an unresolved intent fail, so Entry shows a toast
        // instead.
        Helper.tryBMOfMarket(entry);
        assertEquals(entry.getString(R.string.android_market_not_install), ShadowToast.getTextOfLatestToast());
    }

    // ---- rules ----

    @Test
    public void startOptions_arrowsWrapAtBothEnds_withDotsEachSide_andChallengeBar() throws Exception {
        // Index 3 is the monthly challenge, as the text checked below shows.
        options().edit().putInt("Saved_ChallengeType_Index", 3).commit();
        start();
        Dialog d = open(R.id.button_new_game);
        // Ends back on the first mode after one full turn.
        assertReadableThrough(d, R.string.game_start_options, R.id.gameModeRightButton, Game_Mode.values().length);
        // The dots count the values on each side of the current one: Standard is first, with four
        // after it. Going left from the first wraps to the last.
        assertEquals("  Mode : Standard  ....", text(d, R.id.gameModeText));
        click(d, R.id.gameModeLeftButton);
        assertEquals("....  Mode : Time Attack  ", text(d, R.id.gameModeText));
        click(d, R.id.gameModeRightButton);
        assertEquals("  Mode : Standard  ....", text(d, R.id.gameModeText));
        // Normal has one level on each side; two right clicks wrap from Hard to Easy, the first.
        assertEquals(".  Level : Normal  .", text(d, R.id.gameLevelText));
        click(d, R.id.gameLevelRightButton);
        click(d, R.id.gameLevelRightButton);
        assertEquals("  Level : Easy  ..", text(d, R.id.gameLevelText));
        assertEquals(".  Orientation : Portrait  ", text(d, R.id.gameOrientationText));
        click(d, R.id.gameOrientationRightButton);
        // Right from Portrait, the last of the two orientations, wraps to Landscape.
        assertEquals("  Orientation : Landscape  .", text(d, R.id.gameOrientationText));
        assertReadable(d, R.string.game_start_options);

        // The saved challenge (monthly) is drawn with its dots and bar by the delayed refresh.
        View bar = awaitChallengeBar(d);
        // Monthly is last of four challenges, and random (index 0) follows it on wrapping; the bar
        // is gone for random.
        assertEquals("...  Monthly challenge  ", text(d, R.id.gameChallengeText));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertReadable(d, R.string.game_start_options);
        click(d, R.id.gameChallengeRightButton);
        assertEquals("  Random game  ...", text(d, R.id.gameChallengeText));
        assertEquals(View.GONE, bar.getVisibility());
        click(d, R.id.gameChallengeLeftButton);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Without a first launch the game starts at once, without challenge extras for "random".
        set(GameStartOptionsDialog.class, "firstGame", false);
        // With the intro skipped, Go starts the game at once; random has no challenge extras and
        // saves index 0.
        click(d, R.id.gameChallengeRightButton);
        click(d, R.id.goButton);
        Intent intent = nextStarted(entry);
        assertEquals("new", intent.getAction());
        assertFalse(intent.hasExtra("ChallengeTimeType"));
        assertEquals(0, options().getInt("Saved_ChallengeType_Index", -1));
    }

    @Test
    public void challengePeriods_areGmtDaysAndSundayWeeks_whateverTheDevicesZoneOrWeekStart() throws Exception {
        // The suite runs in a zone far from GMT (see pom.xml), so local days are not GMT days.
        Date lastHalfHour = new Date(Date.UTC(126, 11, 31, 23, 30, 0));
        // Date.UTC counts years from 1900 with months from 0, so the two instants lie half an hour
        // either side of a GMT year end. The formatters must give the GMT day and month regardless
        // of the local zone.
        Date firstHalfHour = new Date(Date.UTC(127, 0, 1, 0, 30, 0));
        assertEquals("2026-12-31", GameStartOptionsDialog.dailyDateFormat.format(lastHalfHour));
        assertEquals("2027-01-01", GameStartOptionsDialog.dailyDateFormat.format(firstHalfHour));
        assertEquals("2026-12M", GameStartOptionsDialog.monthlyDateFormat.format(lastHalfHour));

        Locale locale = Locale.getDefault();
        // In the German locale weeks start on Monday, so a locale-based week would fill the bar
        // differently from the Sunday week expected here.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Index 2 is the weekly challenge.
            options().edit().putInt("Saved_ChallengeType_Index", 2).commit();
            start();
            ImageView bar = awaitChallengeBar(open(R.id.button_new_game));
            Bitmap drawn = ((BitmapDrawable) bar.getDrawable()).getBitmap();
            int filled = 0;
            for (int x = 0; x < drawn.getWidth(); x++) {
                // Counts the bar's fill-colour pixels along its middle row.
                if (drawn.getPixel(x, drawn.getHeight() / 2) == 0xFFFF8D42) filled++;
            }
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Expected fraction of the week: days since Sunday plus hours over 24, all over 7.
            // Example: Wednesday 12:00 GMT gives (4 - 1 + 0.5) / 7 = 0.5. The tolerance is 3% of
            // the width.
            double week = (now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + now.get(Calendar.HOUR_OF_DAY) / 24.0) / 7;
            assertEquals(week, filled / (double) drawn.getWidth(), 0.03);
        } finally {
            // The default locale is JVM-wide, so it is restored even if an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void options_motionDisappearCoupling_andBubbleSizeStylesExcludeEachOther() {
        RuntimeEnvironment.setQualifiers("hdpi");
        Options o = Robolectric.buildActivity(Options.class).setup().get();
        SharedPreferences p = options();
        // Turning motion off also turns disappearing off; turning disappearing on turns motion
        // back on.
        tap(o, "show_bubble_motion_preference");
        assertFalse(checked(o, "show_bubble_disappear_preference"));
        assertFalse(p.getBoolean("BubbleMotion", true));
        assertFalse(p.getBoolean("BubbleDisappear", true));
        tap(o, "show_bubble_disappear_preference");
        assertTrue(checked(o, "show_bubble_motion_preference"));
        assertTrue(p.getBoolean("BubbleMotion", false));
        assertTrue(p.getBoolean("BubbleDisappear", false));

        String[] prefs = {"use_tiny_bubble_preference", "use_small_bubble_preference",
                "unified_structure_preference", "unified_structure_preference2"};
        String[] keys = {"UseTinyBubble", "UseSmallBubble", "UnifiedStructure", "UnifiedStructure2"};
        // Checking any one of the four size or style options unchecks the other three, both on
        // screen and in preferences.
        for (int on = 0; on < 4; on++) {
            tap(o, prefs[on]);
            for (int i = 0; i < 4; i++) {
                assertEquals(prefs[i], i == on, checked(o, prefs[i]));
                assertEquals(keys[i], i == on, p.getBoolean(keys[i], false));
            }
        }
        // Tapping the checked option again leaves all four off.
        tap(o, prefs[3]);
        for (int i = 0; i < 4; i++) {
            assertFalse(keys[i], p.getBoolean(keys[i], true));
        }
    }

    @Test
    public void history_runningAverageAndRecord_surviveReload_andOldFormatIsConverted() throws Exception {
        // addScore returns true for a new record: 10 and then 11 are records, 6 is not. The
        // average is (10 + 11 + 6) / 3 = 9.
        HistoryScoreData2 d = new HistoryScoreData2();
        assertTrue(d.addScore(Game_Level.Easy, Game_Mode.Floating, 10));
        assertTrue(d.addScore(Game_Level.Easy, Game_Mode.Floating, 10 + 1));
        assertFalse(d.addScore(Game_Level.Easy, Game_Mode.Floating, 6));
        assertEquals(9.0, d.getAverageScore(Game_Level.Easy, Game_Mode.Floating), 1e-9);
        assertEquals(11, d.getHighestScore(Game_Level.Easy, Game_Mode.Floating));
        assertEquals(3, d.getCount(Game_Level.Easy, Game_Mode.Floating));

        // An old-format file: portrait in HistoryScoreData, landscape already in the new format.
        HistoryScoreData old = new HistoryScoreData();
        // The old file layout is an orientation int followed by that orientation's data object.
        // The manager converts the old portrait object and keeps the landscape one as it is.
        old.addScore(Game_Level.Hard, Game_Mode.Cont_Floating, 50);
        old.addScore(Game_Level.Hard, Game_Mode.Cont_Floating, 71);
        Activity a = Robolectric.buildActivity(Activity.class).get();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(a.getFileStreamPath("history.save")))) {
            out.writeInt(Configuration.ORIENTATION_PORTRAIT);
            out.writeObject(old);
            out.writeInt(Configuration.ORIENTATION_LANDSCAPE);
            out.writeObject(d);
        }
        HistoryScoreManager m = HistoryScoreManager.getInstance(a);
        HistoryScoreData2 portrait = m.getHistoryScoreData(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(2, portrait.getCount(Game_Level.Hard, Game_Mode.Cont_Floating));
        // (50 + 71) / 2 = 60.5.
        assertEquals(60.5, portrait.getAverageScore(Game_Level.Hard, Game_Mode.Cont_Floating), 1e-6);
        assertEquals(71, portrait.getHighestScore(Game_Level.Hard, Game_Mode.Cont_Floating));
        assertEquals(11, m.getHistoryScoreData(Configuration.ORIENTATION_LANDSCAPE).getHighestScore(Game_Level.Easy, Game_Mode.Floating));

        // A new score is saved in the new format and read back by a fresh manager.
        portrait.addScore(Game_Level.Hard, Game_Mode.Time_Attack, 40);
        // Saving writes both orientations in the new format.
        m.saveHistoryScore();
        set(HistoryScoreManager.class, "instance", null);
        // A new manager has to read back both the converted scores and the new one from the saved
        // file.
        m = HistoryScoreManager.getInstance(a);
        portrait = m.getHistoryScoreData(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(40, portrait.getHighestScore(Game_Level.Hard, Game_Mode.Time_Attack));
        assertEquals(71, portrait.getHighestScore(Game_Level.Hard, Game_Mode.Cont_Floating));
        assertEquals(3, m.getHistoryScoreData(Configuration.ORIENTATION_LANDSCAPE).getCount(Game_Level.Easy, Game_Mode.Floating));
    }

    @Test
    public void saveSlotNames_followBubbleStyle_andContinueFollowsTheSlot() {
        SharedPreferences p = options();
        int o = Configuration.ORIENTATION_PORTRAIT;
        // The slot suffix follows the style options with precedence UnifiedStructure, then
        // UnifiedStructure2, then UseSmallBubble, then UseTinyBubble. Each option is set on top of
        // the earlier ones, so the last result shows the highest.
        assertEquals("game.save_", BubbleBreaker.getSaveFileName(o, p));
        p.edit().putBoolean("UseTinyBubble", true).commit();
        assertEquals("game.save_tb", BubbleBreaker.getSaveFileName(o, p));
        p.edit().putBoolean("UseSmallBubble", true).commit();
        assertEquals("game.save_sb", BubbleBreaker.getSaveFileName(o, p));
        p.edit().putBoolean("UnifiedStructure2", true).commit();
        assertEquals("game.save_us2", BubbleBreaker.getSaveFileName(o, p));
        p.edit().putBoolean("UnifiedStructure", true).commit();
        assertEquals("game.save_us", BubbleBreaker.getSaveFileName(o, p));

        // A "GameStatus" entry under the slot's name counts as a save, so Continue is enabled for
        // the "us" slot.
        RuntimeEnvironment.getApplication().getSharedPreferences("GameStatus", 0).edit()
                .putString("game.save_us", "saved").commit();
        start();
        View cont = entry.findViewById(R.id.button_continue_game);
        assertTrue(cont.isEnabled());
        p.edit().putBoolean("UnifiedStructure", false).commit();
        // Resuming checks again; the slot is now "game.save_us2", which has no save, so Continue
        // is disabled.
        controller.pause().resume();
        assertFalse(cont.isEnabled());
    }
}
