/*
 * Exercises the game's online features under Robolectric against a local game server that is
 * started once on port 80 for the whole class: result-panel score submission, top-score pages and
 * their period spinner, daily and weekly challenge boards, Google Play sign-in, leaderboards and
 * achievements, banner and interstitial ads, and the new-version offer. Tests that simulate an
 * outage stop the shared server and restart it in a finally block, so later tests find it running.
 * Each test launches activities through the small helpers at the bottom and idles the main looper
 * so that posted UI work finishes before anything is asserted.
 */
package com.fennovo.bubble.breaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennovo.android.common.AdViewHelper;
import com.fennovo.android.common.AdViewHelperWithGoogleMediation;
import com.fennovo.android.common.GooglePlayServiceProxy;
import com.fennovo.bubble.breaker.model.Game;
import com.fennovo.bubble.breaker.model.Game.Game_Level;
import com.fennovo.bubble.breaker.model.Game.Game_Mode;
import com.fennovo.bubble.breaker.model.HistoryScoreData2;
import com.fennovo.bubble.breaker.model.SharedGame;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.GameServer;

/** Online jobs (score submission, top scores, challenges, Google Play, ads, new version) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * Newest version the server reports; the version test expects this exact string to be cached
     * and offered.
     */
    private static final String VERSION = "1.1";
    /**
     * Shared by every test; any test that stops it must assign a freshly started server back to
     * this field.
     */
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 80 matches the port expected in the top-scores URI test.
        server = GameServer.start(80, VERSION);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Also run after each test, so the statics set here do not reach other test classes. */
    @Before
    @After
    public void resetStatics() {
        AppStatics.reset();
        // a second launch, so the game end shows ads; AsyncTasks run at once on the calling thread
        userPrefs().edit().putInt("launch_times", 1).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void submitShowsRankRetriesWhenServerDownAndBetterGameRanksAbove() throws Exception {
        BubbleBreaker bb = newGame();
        Game game = game(bb);
        AlertDialog panel = giveUp(bb);
        Button submit = panel.findViewById(R.id.submit_score_button);
        TextView place = panel.findViewById(R.id.place_info);
        ((EditText) panel.findViewById(R.id.player_name_edit)).setText("Alice");
        // Submit starts disabled and only becomes usable once the panel's one-second guard has
        // passed.
        assertFalse(submit.isEnabled());
        afterGuard();
        assertTrue(submit.isEnabled());
        // With the server stopped the first submission must fail. Restarting in finally keeps a
        // failed assertion from leaving the server down for the remaining tests.
        server.stop();
        try {
            submit.performClick();
            idle();
        } finally {
            server = GameServer.start(80, VERSION);
        }
        // A failed submission leaves the button enabled so the player can retry.
        assertEquals(bb.getString(R.string.failed_to_connect), place.getText().toString());
        assertTrue(submit.isEnabled());
        submit.performClick();
        idle();
        String rank = bb.getString(R.string.current_score_ranking_no);
        // The only score on this board ranks first, so the text is the ranking label followed
        // directly by 1.
        assertEquals(rank + 1, place.getText().toString());
        // A successful submission hides the button, so the same game cannot be sent twice.
        assertEquals(View.GONE, submit.getVisibility());

        // The positive button starts another round, and the test keeps using the Game object it
        // captured earlier.
        panel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        clearAGroup(game);
        AlertDialog panel2 = giveUp(bb);
        EditText name = panel2.findViewById(R.id.player_name_edit);
        // The name field is prefilled with the name submitted last time.
        assertEquals("Alice", name.getText().toString());
        name.setText("Bob");
        afterGuard();
        panel2.findViewById(R.id.submit_score_button).performClick();
        idle();
        // The second game scores above zero, so it also ranks first and pushes the earlier zero
        // score down.
        assertEquals(rank + 1, ((TextView) panel2.findViewById(R.id.place_info)).getText().toString());
        String page = Helper.viewTopest("Standard", game.getRows(), game.getCols(), game.getBubbleTotalTypes(), null);
        int bob = page.indexOf("<td>Bob</td><td>" + game.getScore() + "</td>");
        // The page is passed as the message so that the HTML appears on failure. The higher
        // score's row must come before the zero-score row.
        assertTrue(page, bob >= 0 && bob < page.indexOf("<td>Alice</td><td>0</td>"));
    }

    @Test
    public void timeAttackOver130SecondsKeepsSubmitOff() {
        // The game mode is read from the GameOption preferences when a game starts.
        prefs().edit().putInt("GameMode", Game_Mode.Time_Attack.getID()).commit();
        // the real time since the game started is added too, so the allowed game stays clear of the limit
        for (int seconds : new int[]{125, 131}) {
            BubbleBreaker bb = newGame();
            game(bb).increaseConsumedTime(seconds);
            Button submit = giveUp(bb).findViewById(R.id.submit_score_button);
            afterGuard();
            // 125 s plus the little real time used stays within 130, so submit is enabled; 131 s
            // is over the limit.
            assertEquals(seconds <= 130, submit.isEnabled());
        }
        // The toast comes from the 131-second round.
        assertTrue(ShadowToast.showedToast("Seems spend too long in time attack mode, disable submit button!"));
    }

    @Test
    public void topScoresFromPanelPodiumAndStartDialogLeaderboard() throws Exception {
        // Floating mode, so every URI and page below carries that mode name.
        prefs().edit().putInt("GameMode", Game_Mode.Floating.getID()).commit();
        BubbleBreaker bb = newGame();
        Game game = game(bb);
        AlertDialog panel = giveUp(bb);
        ((EditText) panel.findViewById(R.id.player_name_edit)).setText("Carol");
        afterGuard();
        panel.findViewById(R.id.submit_score_button).performClick();
        idle();
        panel.findViewById(R.id.want_view_top_scores_button).performClick();
        // Asking for top scores finishes the game activity and starts ViewTopScoresActivity
        // instead.
        assertTrue(bb.isFinishing());
        Intent top = shadowOf(bb).getNextStartedActivity();
        assertEquals(ViewTopScoresActivity.class.getName(), top.getComponent().getClassName());
        ViewTopScoresActivity scores = Robolectric.buildActivity(ViewTopScoresActivity.class, top).setup().get();
        int rows = game.getRows(), cols = game.getCols(), types = game.getBubbleTotalTypes();
        // Without a challenge day, the web view loads the plain top-scores URI for the game's
        // grid.
        assertEquals(Helper.getTopestURI("Floating", rows, cols, types, null).toString(), loadedUrl(scores));
        // The period spinner's container is hidden when the page is not a challenge board.
        assertEquals(View.GONE, ((View) scores.findViewById(R.id.challengeSpinner).getParent()).getVisibility());
        // The given-up game scored zero, so its row reads rank 1 and a score of 0.
        assertTrue(Helper.viewTopest("Floating", rows, cols, types, null).contains("<td>1</td><td>Carol</td><td>0</td>"));

        // Two presses to the right select the weekly challenge, so the leaderboard intent carries
        // the current week.
        Intent leaderBoard = fromStartDialog(2, R.id.leaderboardButton);
        assertEquals(BubbleBreaker.ACTION_LEADERBOARD, leaderBoard.getAction());
        String week = GameStartOptionsDialog.weeklyDateFormat.format(new Date());
        assertEquals(week, leaderBoard.getStringExtra("ChallengeTime"));
        // A game launched with the leaderboard action finishes at once and forwards to the
        // top-scores page for that week.
        BubbleBreaker jump = start(leaderBoard);
        assertTrue(jump.isFinishing());
        Intent weekly = shadowOf(jump).getNextStartedActivity();
        ViewTopScoresActivity weeklyScores = Robolectric.buildActivity(ViewTopScoresActivity.class, weekly).setup().get();
        assertEquals(Helper.getTopestURI("Floating", rows, cols, types, week).toString(), loadedUrl(weeklyScores));
        Spinner periods = weeklyScores.findViewById(R.id.challengeSpinner);
        // The weekly spinner offers 8 periods, with the current week first.
        assertEquals(8, periods.getCount());
        assertEquals(week, periods.getItemAtPosition(0));
        periods.setSelection(2);
        // Changing the selection reloads the page only after posted work runs, so the looper is
        // advanced by 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String older = (String) periods.getItemAtPosition(2);
        assertEquals(Helper.getTopestURI("Floating", rows, cols, types, older).toString(), loadedUrl(weeklyScores));
    }

    @Test
    public void challengeSpinnerListsThirtyDaysOrThreeMonths() {
        Robolectric.buildActivity(Entry.class).setup();
        for (String day : new String[]{GameStartOptionsDialog.dailyDateFormat.format(new Date()),
                GameStartOptionsDialog.monthlyDateFormat.format(new Date())}) {
            Intent intent = new Intent(app(), ViewTopScoresActivity.class)
                    .putExtra("mode", "Standard").putExtra("challengeDay", day);
            Spinner periods = Robolectric.buildActivity(ViewTopScoresActivity.class, intent).setup().get()
                    .findViewById(R.id.challengeSpinner);
            // Only the monthly format ends in "M". That suffix selects the expected count: 3
            // months for the monthly day, 30 days for the daily one.
            assertEquals(day.endsWith("M") ? 3 : 30, periods.getCount());
            // The spinner starts on the day passed in the intent.
            assertEquals(day, periods.getSelectedItem());
        }
    }

    @Test
    public void challengeFromStartDialogPlaysServerBoardWithOneRollback() throws Exception {
        // One press to the right selects the daily challenge.
        Intent go = fromStartDialog(1, R.id.goButton);
        assertEquals("Daily", go.getStringExtra("ChallengeTimeType"));
        String day = go.getStringExtra("ChallengeTime");
        assertEquals(GameStartOptionsDialog.dailyDateFormat.format(new Date()), day);

        Game first = game(start(go));
        assertEquals(day, first.getChallengeTime());
        // The board is fetched straight from the server so the game's grid and its first waiting
        // column can be compared with it.
        SharedGame served = served(day, first);
        assertArrayEquals(served.getGrids(), first.getBubbles());
        assertArrayEquals(served.getWaitingCols()[0], first.getNextColBubbles());
        // A second launch for the same day must get the identical board.
        Game second = game(start(go));
        assertArrayEquals(first.getBubbles(), second.getBubbles());
        clearAGroup(second);
        clearAGroup(second);
        // After two clears a single rollback is allowed and no more, so the game reports it can no
        // longer roll back.
        second.rollBack();
        assertFalse(second.isRollBackable());
    }

    @Test
    public void challengeFallsBackToRandomBoardWhenServerDown() throws Exception {
        BubbleBreaker bb;
        // The server is stopped only while the game launches, so the challenge download fails.
        server.stop();
        try {
            bb = startGame("new", "Weekly", GameStartOptionsDialog.weeklyDateFormat.format(new Date()));
        } finally {
            server = GameServer.start(80, VERSION);
        }
        // Idling after the restart lets both toasts posted during the failed launch appear.
        idle();
        assertTrue(ShadowToast.showedToast(bb.getString(R.string.failed_download_challenge)));
        assertTrue(ShadowToast.showedToast(bb.getString(R.string.random_game)));
        // A null challenge time shows the game fell back to a random board.
        assertNull(game(bb).getChallengeTime());
    }

    @Test
    public void entryGooglePlayButtonOpensAchievementsAndLeaderboardsOnlyWhenSignedIn() {
        Entry entry = entry();
        View button = entry.findViewById(R.id.google_play_button);
        button.performClick();
        // The Google Play button opens a two-item choice: achievements, then leaderboards.
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[]{entry.getString(R.string.show_achievements), entry.getString(R.string.show_leaderboards)},
                choice.getItems());
        choice.clickOnItem(0);
        // While signed out, choosing an item only shows a toast and starts nothing.
        assertTrue(ShadowToast.showedToast("Google Play not Connected!"));
        assertNull(shadowOf(entry).getNextStartedActivity());
        // After a silent sign-in, each item starts a result-returning activity with the matching
        // action.
        GoogleSignIn.getClient(entry, null).silentSignIn();
        String[] shown = {"com.google.android.gms.games.SHOW_ACHIEVEMENTS", LeaderboardsClient.ACTION_SHOW_LEADERBOARD};
        for (int which = 0; which < 2; which++) {
            button.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            assertEquals(shown[which], shadowOf(entry).getNextStartedActivityForResult().intent.getAction());
        }
    }

    @Test
    public void entryResumeSignsInSilentlyOnceWithUnifiedGrid() {
        // The proxy is a shared singleton, so its sign-in state carries across the two Entry
        // launches.
        GooglePlayServiceProxy proxy = GooglePlayServiceProxy.getInstance();
        Robolectric.buildActivity(Entry.class).setup();
        // Without the UnifiedStructure flag, a launch does not sign in.
        assertFalse(proxy.isSignedIn());
        prefs().edit().putBoolean("UnifiedStructure", true).commit();
        ActivityController<Entry> entry = Robolectric.buildActivity(Entry.class).setup();
        assertTrue(proxy.isSignedIn());
        proxy.signOut();
        // After an explicit sign-out, pausing and resuming does not sign in again, so the silent
        // sign-in happens once.
        entry.pause().resume();
        assertFalse(proxy.isSignedIn());
    }

    @Test
    public void unifiedGamePanelSubmitsToAndShowsGridLeaderboard() {
        // With UnifiedStructure2 set, scores go to the Google Play leaderboard for the grid rather
        // than to the game server.
        prefs().edit().putBoolean("UnifiedStructure2", true).commit();
        Robolectric.buildActivity(Entry.class).setup();
        BubbleBreaker bb = newGame();
        String id = BubbleBreaker.getLeaderBoardId(game(bb), bb);
        // The default portrait new game maps to the 24x13x5 standard leaderboard resource.
        assertEquals(bb.getString(R.string.leaderboard_24x13x5_standard), id);
        AlertDialog panel = giveUp(bb);
        // No player name is asked for, because the leaderboard identifies the player.
        assertEquals(View.GONE, panel.findViewById(R.id.player_name_edit).getVisibility());
        afterGuard();
        panel.findViewById(R.id.submit_score_button).performClick();
        // The first log under the LeaderboardsClient tag records an immediate submission of the
        // zero score to that board.
        assertEquals("submitScoreImmediate " + id + " 0", ShadowLog.getLogsForTag("LeaderboardsClient").get(0).msg);
        // Each path that shows the board uses its own request code and finishes its activity.
        assertLeaderboardShown(bb, 9237, id);

        BubbleBreaker bb2 = newGame();
        AlertDialog panel2 = giveUp(bb2);
        afterGuard();
        panel2.findViewById(R.id.want_view_top_scores_button).performClick();
        assertLeaderboardShown(bb2, 8534, id);

        // A game launched with the leaderboard action opens the same board directly.
        assertLeaderboardShown(startGame(BubbleBreaker.ACTION_LEADERBOARD, null, null), 2938, id);
    }

    @Test
    public void hundredthGameOfModeUnlocksMasterAchievement() {
        Entry entry = entry();
        GoogleSignIn.getClient(entry, null).silentSignIn();
        // Play counts are kept per level and mode. 60 easy plus 38 hard standard games make 98, so
        // the next two games are the 99th and the 100th.
        HistoryScoreData2 history = HistoryScoreManager.getInstance(entry).getHistoryScoreData(Configuration.ORIENTATION_PORTRAIT);
        history.setCount(Game_Level.Easy, Game_Mode.Standard, 60);
        history.setCount(Game_Level.Hard, Game_Mode.Standard, 38);
        String master = entry.getString(R.string.achievement_master_of_standard_mode);
        giveUp(newGame());
        // The 99th game does not unlock the achievement; the 100th does.
        assertFalse(AchievementsClient.UNLOCKED.contains(master));
        giveUp(newGame());
        assertTrue(AchievementsClient.UNLOCKED.contains(master));
    }

    @Test
    public void bannerInEntryGameEndAndTopScores() {
        Entry entry = entry();
        View banner = banner(entry);
        BubbleBreaker bb = newGame();
        // No banner is shown while a game is being played.
        assertNull(banner(bb));
        AlertDialog panel = giveUp(bb);
        // When the result panel opens, the very banner view shown in Entry appears in the game's
        // root.
        assertSame(banner, banner(bb));
        afterGuard();
        panel.findViewById(R.id.want_view_top_scores_button).performClick();
        Intent top = shadowOf(bb).getNextStartedActivity();
        // The same banner instance is then shown on the top-scores page.
        assertSame(banner, banner(Robolectric.buildActivity(ViewTopScoresActivity.class, top).setup().get()));
    }

    @Test
    public void interstitialAfterPanelClosesAtMostOnceInFourMinutes() {
        // A one-element array lets the anonymous helper below count calls.
        int[] asks = {0};
        // seconds since the interstitial was last asked for (never, 3m50s, 4m10s) and the asks expected
        long[] secondsAgo = {-1, 230, 250};
        int[] expected = {1, 1, 2};
        for (int i = 0; i < secondsAgo.length; i++) {
            BubbleBreaker bb = newGame();
            if (secondsAgo[i] >= 0) {
                // Sets the time of the last interstitial request through reflection so that each
                // round sees the wanted gap.
                ReflectionHelpers.setStaticField(BubbleBreaker.class, "lastShowFullAdTimestamp",
                        System.currentTimeMillis() - secondsAgo[i] * 1000);
            }
            // The ad helper is replaced in every round by one that counts requests before
            // delegating.
            AdViewHelper.setInstance(new AdViewHelperWithGoogleMediation() {
                @Override
                public boolean showFullScreenAd() {
                    asks[0]++;
                    return super.showFullScreenAd();
                }
            });
            AlertDialog panel = giveUp(bb);
            // Opening the panel asks for no interstitial, so the count still equals the previous
            // round's total.
            assertEquals(i == 0 ? 0 : expected[i - 1], asks[0]);
            afterGuard();
            panel.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            assertTrue(bb.isFinishing());
            // Trace: never asked gives 1; 230 s ago is under four minutes, so it stays 1; 250 s
            // ago is over, so it becomes 2.
            assertEquals(expected[i], asks[0]);
        }
    }

    @Test
    public void paidModeAddsNoBanner() {
        // With the paid key installed, neither Entry nor the game end adds a banner.
        AppStatics.installPaidKey();
        Entry entry = entry();
        assertNull(banner(entry));
        BubbleBreaker bb = newGame();
        giveUp(bb);
        assertNull(banner(bb));
    }

    @Test
    public void newVersionIsOfferedOnceKnownAndAtMostOnceAWeek() throws Exception {
        // The first launch offers nothing; its check, 10 s later, caches the server's newer version.
        entry();
        // On the first launch nothing is cached yet, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        awaitVersionCheck();
        assertEquals(VERSION, userPrefs().getString("cachedNewestVersionName", null));

        Entry entry = entry();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer's title is formatted with the cached version name.
        assertEquals(entry.getString(R.string.new_version_want_update_, VERSION), shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the offer opens the app's market page.
        assertEquals("market://details?id=" + Helper.CURRENT_APP_PACKAGE,
                shadowOf(entry).getNextStartedActivity().getDataString());
        // the offer was made 6 days ago, then 8 days ago
        userPrefs().edit().putLong("lastRemindTime", System.currentTimeMillis() - 6 * DateUtils.DAY_IN_MILLIS).commit();
        entry();
        // Six days is within a week, so no new dialog is shown and the latest dialog is still the
        // earlier offer.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        userPrefs().edit().putLong("lastRemindTime", System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS).commit();
        entry();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Eight days is over a week, so a new offer dialog is built.
        assertNotSame(offer, again);

        // With the server down the check finds nothing, and nothing is offered.
        userPrefs().edit().remove("cachedNewestVersionName").remove("lastCheckTime").commit();
        // Removing the last check time lets this launch run a fresh check while the server is
        // down.
        server.stop();
        try {
            entry();
            awaitVersionCheck();
        } finally {
            server = GameServer.start(80, VERSION);
        }
        // The failed check leaves no cached version behind.
        assertNull(userPrefs().getString("cachedNewestVersionName", null));
        entry();
        // With nothing cached, the next launch offers nothing new.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionComparisonIsNumericPerPart() {
        // With no cached version nothing counts as newer.
        assertFalse(Helper.newVersionAvailable(app()));
        Helper.versionName = "1.9";
        // Parts compare as numbers: 1.10 beats 1.9 since 10 > 9, 1.9.1 beats 1.9 by its extra
        // part, and 1.8.12 loses because 8 < 9 at the first part that differs.
        String[] newer = {"1.10", "1.9.1", "2.0"};
        String[] notNewer = {"1.9", "1.8.12", "0.10"};
        for (String v : newer) {
            userPrefs().edit().putString("cachedNewestVersionName", v).commit();
            assertTrue(v, Helper.newVersionAvailable(app()));
        }
        for (String v : notNewer) {
            userPrefs().edit().putString("cachedNewestVersionName", v).commit();
            assertFalse(v, Helper.newVersionAvailable(app()));
        }
    }

    @Test
    public void submitPostsOnlyScoresTheTapsCanReach() throws Exception {
        // score, tapCount, largestSingleScore, awardScore: above taps x largest, below largest, award taken off first
        assertEquals("100001", Helper.submitScore("Eve", "Continuous", 9, 9, 4, 1, 100, 50, 10, null, 0));
        // 30 is below the largest single score of 50, so it is rejected as well.
        assertEquals("100001", Helper.submitScore("Eve", "Continuous", 9, 9, 4, 2, 30, 50, 10, null, 0));
        // 590 minus the 500 award leaves 90, which lies between 50 and 2 x 50 = 100, so the score
        // is accepted.
        assertEquals("1", Helper.submitScore("Eve", "Continuous", 9, 9, 4, 2, 590, 50, 10, null, 500));
        String page = Helper.viewTopest("Continuous", 9, 9, 4, null);
        assertTrue(page.contains("<td>590</td>"));
        // Rejected scores never reach the ranking page.
        assertFalse(page.contains("<td>100</td>") || page.contains("<td>30</td>"));
    }

    @Test
    public void topestUriCarriesGameParametersAndChallengeDayOnlyWhenGiven() {
        String uri = Helper.getTopestURI("Time_Attack", 16, 9, 4, "2026-12-17").toString();
        // Parameters come in a fixed order: game id, challenge day, mode, rows, columns, types,
        // then user id.
        assertTrue(uri, uri.startsWith("http://scores.example:80/gameranking/viewTopest?gameID=10123"
                + "&challengeDay=2026-12-17&mode=Time_Attack&rows=16&cols=9&types=4&user_id"));
        // Without a challenge day the parameter is left out entirely.
        assertFalse(Helper.getTopestURI("Standard", 16, 9, 4, null).toString().contains("challengeDay"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Entry entry() {
        return Robolectric.buildActivity(Entry.class).setup().get();
    }

    /**
     * The "new" action with no challenge extras starts a fresh random game.
     */
    private static BubbleBreaker newGame() {
        return startGame("new", null, null);
    }

    private static SharedPreferences prefs() {
        // Game options such as mode and layout flags live in this preferences file.
        return app().getSharedPreferences("GameOption", 0);
    }

    private static SharedPreferences userPrefs() {
        // User-related data such as the launch count, the cached version and reminder times live
        // here.
        return app().getSharedPreferences(Helper.SHARED_FILE_USER_RELATED, 0);
    }

    /** Waits for the new-version checks that launches have started (each sleeps 10 s first). */
    private static void awaitVersionCheck() throws InterruptedException {
        // The pool is swapped first so that later launches queue their checks on a new pool
        // instead of the one being shut down.
        ExecutorService background = MyApplication.executorService;
        MyApplication.executorService = Executors.newCachedThreadPool();
        background.shutdown();
        // Shutdown lets queued checks finish. The 20-second wait exceeds each check's 10-second
        // delay.
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The result panel's one-second guard. */
    private static void afterGuard() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the start dialog from Entry, moves the challenge right that many times and presses the button. */
    private static Intent fromStartDialog(int challengeClicks, int button) {
        Entry entry = entry();
        entry.findViewById(R.id.button_new_game).performClick();
        Dialog start = ShadowDialog.getLatestDialog();
        for (int i = 0; i < challengeClicks; i++) start.findViewById(R.id.gameChallengeRightButton).performClick();
        start.findViewById(button).performClick();
        return shadowOf(entry).getNextStartedActivity();
    }

    private static BubbleBreaker startGame(String action, String challengeType, String challengeTime) {
        Intent intent = new Intent(app(), BubbleBreaker.class).setAction(action)
                .putExtra("Orientation", Configuration.ORIENTATION_PORTRAIT);
        if (challengeTime != null) {
            // Challenge extras are added only when a challenge time is given, so a null time
            // starts a normal game.
            intent.putExtra("ChallengeTimeType", challengeType).putExtra("ChallengeTime", challengeTime);
        }
        return start(intent);
    }

    private static BubbleBreaker start(Intent intent) {
        // setup() takes the activity through create, start and resume, and idling then runs work
        // it posted.
        BubbleBreaker bb = Robolectric.buildActivity(BubbleBreaker.class, intent).setup().get();
        idle();
        return bb;
    }

    private static Game game(BubbleBreaker bb) {
        return ((BubbleBreakerView) bb.findViewById(R.id.breaker)).getGame();
    }

    /** Gives up through the menu and returns the result panel. */
    private static AlertDialog giveUp(BubbleBreaker bb) {
        // Giving up opens a confirmation dialog first. Its positive button ends the game, and the
        // result panel becomes the latest dialog.
        shadowOf(bb).clickMenuItem(R.id.action_giveup);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clearAGroup(Game game) {
        int[][] bubbles = game.getBubbles();
        for (int i = 0; i < game.getRows(); i++) {
            // Scans for the first pair of equal, non-empty bubbles side by side in a row. The j +
            // 1 bound keeps the right neighbour inside the grid.
            for (int j = 0; j + 1 < game.getCols(); j++) {
                if (bubbles[i][j] != Game.NULL_BUBBLE && bubbles[i][j] == bubbles[i][j + 1]) {
                    // The first choose selects the group and the second on the same cell clears
                    // it.
                    game.choose(i, j);
                    game.choose(i, j);
                    return;
                }
            }
        }
        // Reached only when no row holds an adjacent matching pair.
        fail("no pair to clear");
    }

    private static SharedGame served(String day, Game game) throws Exception {
        // The query repeats the game's mode and grid so the server returns the same board it
        // served to the game.
        URL url = new URL("http://" + Helper.HOST + Helper.CHALLENGE_URL + "?challengeDay=" + day + "&mode=" + game.getGameMode()
                + "&rows=" + game.getRows() + "&cols=" + game.getCols() + "&types=" + game.getBubbleTotalTypes());
        try (InputStream in = url.openStream()) {
            // The JSON reply is decoded into the same SharedGame type, so its grids can be
            // compared with the game's bubbles.
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), SharedGame.class);
        }
    }

    private static String loadedUrl(ViewTopScoresActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.top_scores_view)).getLastLoadedUrl();
    }

    private static void assertLeaderboardShown(Activity activity, int requestCode, String id) {
        // Takes the most recent started-for-result intent and checks its request code and
        // leaderboard id.
        IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, shown.requestCode);
        assertEquals(id, shown.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        assertTrue(activity.isFinishing());
    }

    /** The ad stand-in's banner in the activity's root, if any. */
    private static View banner(Activity activity) {
        ViewGroup root = activity.findViewById(R.id.root);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The banner is the root child whose first child is an AdManagerAdView; null means the
            // activity has none.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof AdManagerAdView) return child;
        }
        return null;
    }
}
