/*
 * Plays BubbleBreaker through its UI under Robolectric. start writes the game mode into the
 * GameOption preferences and launches the activity with an action and an orientation extra. attach
 * keeps the activity, its board view and its Game, and board replaces the dealt bubbles with a
 * known grid. Touches go to cell centres computed from the view's own layout fields. idle advances
 * the clock task by task, so animations, holds and the countdown run. Saved games are read from
 * the GameStatus preferences under the name BubbleBreaker derives for portrait.
 */
package com.fennovo.bubble.breaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovo.bubble.breaker.model.FixedLoopNextColFactory;
import com.fennovo.bubble.breaker.model.Game;
import com.fennovo.bubble.breaker.model.Game.Game_Level;
import com.fennovo.bubble.breaker.model.Game.Game_Mode;
import com.fennovo.bubble.breaker.model.HistoryScoreData2;
import com.fennovo.bubble.breaker.model.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The game screen as a player uses it: BubbleBreaker started as the start dialog starts it, its
 * board view touched at cell positions, keys, menu items and Back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fennovo.bubble.breaker")
public class BubbleBreakerTest {
    private static final int PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
    private ActivityController<BubbleBreaker> controller;
    private BubbleBreaker act;
    private BubbleBreakerView view;
    private Game game;

    /**
     * AppStatics does not reset BubbleBreaker's two hint flags, so they are set here too, giving
     * every test the same hint state whatever an earlier test left.
     */
    @Before
    public void resetStatics() {
        AppStatics.reset();
        ReflectionHelpers.setStaticField(BubbleBreaker.class, "showGameHint", true);
        ReflectionHelpers.setStaticField(BubbleBreaker.class, "showChangeColor", true);
    }

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * The game mode goes through the GameOption preferences rather than the intent. The action,
     * "new" or "Continue" in these tests, picks a fresh game or the saved one.
     */
    private void start(String action, int mode, int orientation) {
        prefs("GameOption").edit().putInt("GameMode", mode).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BubbleBreaker.class)
                .setAction(action).putExtra("Orientation", orientation);
        attach(Robolectric.buildActivity(BubbleBreaker.class, intent).setup());
    }

    /**
     * Called again after each start or recreate, so act, view and game follow the current
     * activity. A first frame is drawn before any touch.
     */
    private void attach(ActivityController<BubbleBreaker> c) {
        controller = c;
        act = c.get();
        view = act.findViewById(R.id.breaker);
        game = view.getGame();
        draw();
    }

    /** Draws a frame, as the screen does before the first touch; touches are mapped through it. */
    private void draw() {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A board of the laid-out size without any pair ((row + 2 col) % 3), with the given {row, col, type} cells. */
    private int[][] board(int[]... cells) {
        int[][] b = new int[game.getRows()][game.getCols()];
        // No two neighbours match here: a step right adds 2 mod 3 and a step down adds 1 mod 3. So
        // row 0 reads 0 2 1 0 and row 1 reads 1 0 2 1. The given cells use types 3 and 4, which
        // never join this background, so only they form groups.
        for (int i = 0; i < b.length; i++)
            for (int j = 0; j < b[i].length; j++) b[i][j] = (i + 2 * j) % 3;
        for (int[] c : cells) b[c[0]][c[1]] = c[2];
        game.initialBubbles(b);
        return game.getBubbles();
    }

    private int field(String name) {
        return ReflectionHelpers.getField(view, name);
    }

    /**
     * Aims at a cell's centre. With a tile of 40, mainPanelStartX 20 and col 2, x is 20 + 80 + 20
     * = 120. Column -1 lands just left of the board.
     */
    private void touch(int action, int row, int col) {
        int tile = field("tileSize");
        float x = field("mainPanelStartX") + col * tile + tile / 2f, y = field("mYOffset") + row * tile + tile / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(int row, int col) {
        touch(MotionEvent.ACTION_DOWN, row, col);
        touch(MotionEvent.ACTION_UP, row, col);
    }

    /**
     * Runs the main looper for ms of clock time. The app reads System.currentTimeMillis (the
     * Robolectric clock, as its package is instrumented); each task run at its due time costs 1 ms,
     * as on a device, so handlers that re-post until time has passed come to an end.
     */
    private void idle(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        // A zero next-task time means nothing is queued. Tasks due by end run one at a time. When
        // a task is already due, the clock is first pushed 1 ms, so a handler that re-posts until
        // time has moved does finish. Afterwards the clock is carried on to end even if the queue
        // emptied early.
        for (long next; !main.getNextScheduledTaskTime().isZero() && (next = main.getNextScheduledTaskTime().toMillis()) <= end; ) {
            if (next <= SystemClock.uptimeMillis()) ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
            main.runOneTask();
        }
        if (end > SystemClock.uptimeMillis()) ShadowSystemClock.advanceBy(end - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private void key(int code) {
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Returns null until the game has saved. The key is the save name BubbleBreaker gives a
     * portrait game under the current options.
     */
    private String save() {
        return prefs("GameStatus").getString(BubbleBreaker.getSaveFileName(PORTRAIT, prefs("GameOption")), null);
    }

    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling 100 ms lets the work a button posts run before the test checks its effect.
     */
    private void click(int button) {
        latestAlert().getButton(button).performClick();
        idle(100);
    }

    @Test
    public void layoutFollowsOrientationAndBubbleSizeOption() {
        // Each bubble-size option gives fixed rows x cols per orientation; for example,
        // UseSmallBubble gives 21 x 16 in portrait and 15 x 31 in landscape. The first option is
        // null, so its key is the string "null" and no real option is set. The tile must match the
        // bubble bitmaps and the board must fit in the view. Once set, the landscape qualifier
        // stays for all later starts.
        String[] options = {null, "UseSmallBubble", "UseTinyBubble", "UnifiedStructure", "UnifiedStructure2"};
        int[][] portrait = {{14, 11}, {21, 16}, {27, 22}, {16, 9}, {24, 13}};
        int[][] landscape = {{11, 22}, {15, 31}, {20, 40}, {9, 17}, {13, 25}};
        for (int o = 0; o < 2; o++) {
            if (o == 1) RuntimeEnvironment.setQualifiers("land");
            for (int i = 0; i < options.length; i++) {
                prefs("GameOption").edit().clear().putBoolean(String.valueOf(options[i]), true).commit();
                start("new", 0, o == 0 ? PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
                int[] expected = (o == 0 ? portrait : landscape)[i];
                assertArrayEquals(options[i], expected, new int[]{game.getRows(), game.getCols()});
                int tile = field("tileSize");
                assertEquals(tile, ((Bitmap[]) ReflectionHelpers.getField(view, "bubbleTypes"))[0].getWidth());
                assertTrue(field("mainPanelStartX") + game.getCols() * tile <= view.getWidth());
                assertTrue(field("mYOffset") + game.getRows() * tile <= view.getHeight());
                controller.destroy();
            }
        }
    }

    @Test
    public void touchSelectsThenClearsAGroupScoresAndBubblesFallAndDrift() {
        start("new", Game_Mode.Standard.getID(), PORTRAIT);
        int rows = game.getRows();
        // Column 5 is all type 3 and one more type 3 sits beside its bottom cell, a group of rows
        // + 1. A group of n scores n(n - 1), so with 14 rows, 15 bubbles give 210. The first tap
        // only selects; the second clears, showing "+210" beside a total still at "0" until the
        // animation ends. Afterwards, columns to the left have drifted right, so column 4 is now
        // column 5 and column 0 is empty. Column 6 lost its bottom cell and has dropped one row.
        int[][] b = new int[rows + 1][];
        for (int i = 0; i < rows; i++) b[i] = new int[]{i, 5, 3};
        b[rows] = new int[]{rows - 1, 6, 3};
        int[][] before = Util.deepClone(board(b));

        tap(0, 5);
        assertEquals(rows + 1, game.getChoosedNum());
        assertEquals((rows + 1) * rows, game.getChoosedScore());
        assertFalse(game.getBorders().isEmpty());
        draw();
        tap(0, 5);
        int points = (rows + 1) * rows;
        assertEquals(points, game.getScore());
        assertEquals("+" + points, text(R.id.content_score_add));
        assertEquals("0", text(R.id.content_score));
        idle(5000);
        assertEquals(String.valueOf(points), text(R.id.content_score));
        assertEquals("", text(R.id.content_score_add));
        int[][] now = game.getBubbles();
        for (int i = 0; i < rows; i++) {
            assertEquals(Game.NULL_BUBBLE, now[i][0]);
            assertEquals(before[i][4], now[i][5]);
            assertEquals(i == 0 ? Game.NULL_BUBBLE : before[i - 1][6], now[i][6]);
        }
        assertFalse(game.isDead());
    }

    @Test
    public void continuousModeRefillsFromThePendingColumnWhichIsNotTouchable() {
        start("new", Game_Mode.Continuous.getID(), PORTRAIT);
        int rows = game.getRows();
        // Column 0 is all type 3, so clearing it scores rows(rows - 1). The pending column then
        // refills it, each pending type landing in the same row. Tapping column -1, where the
        // pending column sits, only brings a toast.
        int[][] b = new int[rows][];
        for (int i = 0; i < rows; i++) b[i] = new int[]{i, 0, 3};
        board(b);
        int[] pending = game.getNextColBubbles().clone();
        tap(0, -1);
        assertEquals("The waiting bubbles cannot be touched yet.", ShadowToast.getTextOfLatestToast());
        tap(3, 0);
        tap(3, 0);
        assertEquals(rows * (rows - 1), game.getScore());
        for (int i = 0; i < rows; i++) assertEquals(pending[i], game.getBubbles()[i][0]);
    }

    @Test
    public void arrowKeysMoveTheSelectionAndCentreOrSpaceClearsIt() {
        start("new", Game_Mode.Standard.getID(), PORTRAIT);
        // Two vertical pairs, type 3 in column 1 and type 4 in column 6. Right steps from group to
        // group and wraps from the last back to the first. Centre clears the selection for 2
        // points, after which Up reaches the type 4 pair, which Space clears.
        board(new int[]{0, 1, 3}, new int[]{1, 1, 3}, new int[]{0, 6, 4}, new int[]{1, 6, 4});
        assertTrue(view.hasFocus());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3, game.getChoosedBubbleType());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(4, game.getChoosedBubbleType());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3, game.getChoosedBubbleType());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, game.getScore());
        assertEquals("+2", text(R.id.content_score_add));
        idle(5000);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(4, game.getChoosedBubbleType());
        key(KeyEvent.KEYCODE_SPACE);
        assertEquals(4, game.getScore());
    }

    @Test
    public void holdingAGroupClearsItAfter300msAndAutoEliminateClearsItByItself() {
        start("new", Game_Mode.Standard.getID(), PORTRAIT);
        // A held touch clears its group only after 300 ms. A move at 200 ms does nothing; one at
        // 350 ms clears. With AutoEliminate on, the group clears within 360 ms with no further
        // touch.
        board(new int[]{0, 1, 3}, new int[]{0, 2, 3});
        touch(MotionEvent.ACTION_DOWN, 0, 1);
        idle(200);
        touch(MotionEvent.ACTION_MOVE, 0, 1);
        assertEquals(0, game.getScore());
        idle(150);
        touch(MotionEvent.ACTION_MOVE, 0, 1);
        assertEquals(2, game.getScore());

        prefs("GameOption").edit().putBoolean("AutoEliminate", true).commit();
        start("new", Game_Mode.Standard.getID(), PORTRAIT);
        board(new int[]{0, 1, 3}, new int[]{0, 2, 3});
        touch(MotionEvent.ACTION_DOWN, 0, 2);
        touch(MotionEvent.ACTION_MOVE, 0, 2);
        assertEquals(0, game.getScore());
        idle(360);
        assertEquals(2, game.getScore());
    }

    @Test
    public void hintStepsThroughGroupsAndRollbackGoesAllTheWayBack() {
        start("new", Game_Mode.Standard.getID(), PORTRAIT);
        int last = game.getRows() - 1;
        // Two bottom-row pairs, type 3 then type 4. Hint selects the type 3 pair, hint2 the type 4
        // pair, and hint again returns to type 3. The next tap clears the already selected type 3
        // pair, and two taps clear the type 4 pair, for a score of 4. One rollback undoes one
        // clear; rollback2 goes back to the starting board and leaves nothing to undo.
        int[][] start = Util.deepClone(board(new int[]{last, 1, 3}, new int[]{last, 2, 3}, new int[]{last, 6, 4}, new int[]{last, 7, 4}));
        shadowOf(act).clickMenuItem(R.id.action_hint);
        assertEquals(3, game.getChoosedBubbleType());
        shadowOf(act).clickMenuItem(R.id.action_hint2);
        assertEquals(4, game.getChoosedBubbleType());
        shadowOf(act).clickMenuItem(R.id.action_hint);
        assertEquals(3, game.getChoosedBubbleType());

        tap(last, 1);
        idle(5000);
        tap(last, 7);
        tap(last, 7);
        idle(5000);
        assertEquals(4, game.getScore());
        shadowOf(act).clickMenuItem(R.id.action_rollback);
        assertEquals(2, game.getScore());
        assertEquals("2", text(R.id.content_score));
        shadowOf(act).clickMenuItem(R.id.action_rollback2);
        assertEquals(0, game.getScore());
        assertArrayEquals(start, game.getBubbles());
        assertFalse(game.isRollBackable());
    }

    @Test
    public void menuShowsStatisticIntroductionAndAsksBeforeGivingUpOrRestarting() {
        start("new", Game_Mode.Standard.getID(), PORTRAIT);
        shadowOf(act).clickMenuItem(R.id.action_statistic);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BubbleStatisticDialog);

        // Introduction shows two dialogs, the picture last and the text just before it. The text
        // must have its string references filled in.
        shadowOf(act).clickMenuItem(R.id.action_intro);
        AlertDialog picture = latestAlert();
        assertTrue(shadowOf(picture).getView() instanceof ImageView);
        AlertDialog intro = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        String message = shadowOf(intro).getMessage().toString();
        assertTrue(message, message.contains("Mode: Standard, Continuous") && !message.contains("[@string"));

        int[][] start = Util.deepClone(board(new int[]{0, 1, 3}, new int[]{0, 2, 3}));
        tap(0, 1);
        tap(0, 1);
        idle(5000);
        // Restart and give up each ask first. Restart's OK brings back the starting board and a
        // zero score.
        shadowOf(act).clickMenuItem(R.id.action_restart);
        assertEquals("Restart this game?", shadowOf(latestAlert()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, game.getScore());
        assertEquals("0", text(R.id.content_score));
        assertArrayEquals(start, game.getBubbles());

        shadowOf(act).clickMenuItem(R.id.action_giveup);
        assertEquals("Give up this game?", shadowOf(latestAlert()).getMessage().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(game.isDead());
        shadowOf(act).clickMenuItem(R.id.action_giveup);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.isDead());
        assertEquals("Game Over", shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void timeAttackCountsDownWarnsOnceAndAtTimeOutClearsTheLargestGroup() {
        start("new", Game_Mode.Time_Attack.getID(), PORTRAIT);
        // A fixed next-column loop makes the refills known, and after a clear the board is full
        // again. The countdown shows 118 after 1.5 s and warns once at 009, with no further toast.
        // At time out the largest group is cleared: the three type 4 bubbles at (5,1), (5,2) and
        // (6,1), worth 3 × 2 = 6. The score goes from 2 to 8 while the display still reads "2" and
        // "+6".
        board(new int[]{0, 1, 3}, new int[]{0, 2, 3}, new int[]{5, 1, 4}, new int[]{5, 2, 4}, new int[]{6, 1, 4});
        game.setNextColFactory(new FixedLoopNextColFactory(new int[][]{{1, 3}}));
        idle(1500);
        assertEquals("118", text(R.id.left_time));
        tap(0, 1);
        tap(0, 1);
        idle(3000);
        assertEquals(2, game.getScore());
        assertEquals(game.getRows() * game.getCols(), game.getLeftBubbleNum());

        for (int s = 0; s < 120 && !text(R.id.left_time).equals("009"); s++) idle(1000);
        assertEquals("Hurry up!", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        for (int s = 0; s < 10 && !text(R.id.left_time).equals("001"); s++) idle(1000);
        assertEquals("001", text(R.id.left_time));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(game.isDead());
        idle(3000);
        assertTrue(game.isDead());
        assertEquals("000", text(R.id.left_time));
        assertEquals(8, game.getScore());
        assertEquals("2", text(R.id.content_score));
        assertEquals("+6", text(R.id.content_score_add));
        assertEquals("Game Over", shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void clearedBoardEarnsAwardIsRecordedAndReportedWithRestartAndOk() {
        start("new", Game_Mode.Standard.getID(), PORTRAIT);
        int rows = game.getRows(), cols = game.getCols(), n = rows * cols;
        // An all-zero board is one group of all n = rows × cols cells. Clearing it scores n(n - 1)
        // plus an award of 5n; with 14 × 11, n is 154, giving 23562 + 770 = 24332. That is a new
        // record and one counted game. OK on the report starts a new game. Giving that game up
        // counts a second game but keeps the record, and the neutral button closes the screen.
        game.initialBubbles(new int[rows][cols]);
        tap(2, 2);
        tap(2, 2);
        idle(5000);
        int award = n * 5, total = n * (n - 1) + award;
        assertTrue(game.isDead());
        assertEquals(total, game.getScore());
        assertTrue(ShadowToast.showedToast("Great! award score:" + award));
        assertEquals("New record:" + total, ShadowToast.getTextOfLatestToast());
        HistoryScoreData2 history = HistoryScoreManager.getInstance(act).getHistoryScoreData(PORTRAIT);
        assertEquals(total, history.getHighestScore(Game_Level.Normal, Game_Mode.Standard));
        assertEquals(1, history.getCount(Game_Level.Normal, Game_Mode.Standard));

        AlertDialog result = latestAlert();
        String report = ((TextView) result.findViewById(R.id.game_report)).getText().toString();
        assertTrue(report, report.startsWith("Random game\nRows*Cols*Types: " + rows + "*" + cols + "*5\nMode: Standard\nFinal score: "
                + total + "\nTaps=1\nLargest single score: " + n * (n - 1) + "\nTime (s): "));
        assertEquals(String.valueOf(total), text(R.id.content_score));
        idle(1000);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, game.getScore());
        assertEquals(n, game.getLeftBubbleNum());

        shadowOf(act).clickMenuItem(R.id.action_giveup);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Game over", ShadowToast.getTextOfLatestToast());
        assertEquals(2, history.getCount(Game_Level.Normal, Game_Mode.Standard));
        assertEquals(total, history.getHighestScore(Game_Level.Normal, Game_Mode.Standard));
        idle(1000);
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(act.isFinishing());
    }

    @Test
    public void everyFifthScoringTapBackAndRecreationSaveAndContinueRestoresAFinishedGameLeavesNone() {
        start("new", Game_Mode.Floating.getID(), PORTRAIT);
        // Five vertical pairs in Floating mode, and the save appears only after the fifth scoring
        // tap. Back writes a save again and finishes. Continue restores mode, score and board even
        // though the preferences now name Standard. Recreating the activity restores them with the
        // saved entry cleared. Giving up that game leaves no save.
        int[][] pairs = new int[10][];
        for (int k = 0; k < 5; k++) {
            pairs[2 * k] = new int[]{0, 2 * k, 3};
            pairs[2 * k + 1] = new int[]{1, 2 * k, 3};
        }
        board(pairs);
        for (int k = 0; k < 5; k++) {
            assertNull(save());
            tap(0, 2 * k);
            tap(0, 2 * k);
            idle(5000);
        }
        assertNotNull(save());
        int[][] played = Util.deepClone(game.getBubbles());

        prefs("GameStatus").edit().clear().commit();
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(act.isFinishing());
        assertNotNull(save());
        start("Continue", Game_Mode.Standard.getID(), PORTRAIT);
        assertEquals(Game_Mode.Floating, game.getGameMode());
        assertEquals(10, game.getScore());
        assertEquals("10", text(R.id.content_score));
        assertArrayEquals(played, game.getBubbles());

        prefs("GameStatus").edit().clear().commit();
        attach(controller.recreate());
        assertEquals(Game_Mode.Floating, game.getGameMode());
        assertArrayEquals(played, game.getBubbles());

        shadowOf(act).clickMenuItem(R.id.action_giveup);
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(save());
    }
}
