/*
 * Drives Game on small hand-written boards and checks the board, score, taps, selection and
 * outline after each call. A board is written as rows of bubble types, with NULL_BUBBLE for empty
 * cells, and is loaded through initialBubbles into a Game sized from the same array. Modes that
 * bring in new bubbles get a FixedLoopNextColFactory, so the incoming bubbles are the same on
 * every run and the expected boards can be written out in full.
 */
package com.fennovo.bubble.breaker.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennovo.bubble.breaker.model.Game.Game_Level;
import com.fennovo.bubble.breaker.model.Game.Game_Mode;

import org.junit.Test;

/** Game's rules on small fixed boards. */
public class GameTest {
    private static final int N = Game.NULL_BUBBLE;
    /**
     * Each inner array is one incoming column, top row first; in the Continuous case, column 0
     * ends as N, N, 3, 3, which is the first entry.
     */
    private static final int[][] NEXT = {{N, N, 3, 3}, {0, 1, 2, 4}};

    private static Game game(Game_Mode mode, int[][] board) {
        // The board must be non-empty and rectangular: the row count is board.length and the
        // column count is taken from the first row.
        Game game = new Game(board.length, board[0].length, mode, Game_Level.Normal);
        game.initialBubbles(board);
        return game;
    }

    @Test
    public void aTouchSelectsAGroupWithItsOutlineAndASecondTouchScoresIt() {
        Game game = game(Game_Mode.Standard, new int[][]{{0, 1, 2, 0}, {0, 1, 1, 2}, {0, 2, 0, 2}});
        // (0, 3) and (2, 2) are 0s with no same-type neighbour, so a lone bubble is not
        // selectable.
        assertFalse(game.choose(0, 3));
        assertFalse(game.choose(2, 2));
        assertEquals(0, game.getChoosedNum());

        assertTrue(game.choose(0, 0));
        assertEquals(3, game.getChoosedNum());
        // Three bubbles score 6, which fits n * (n - 1); so do the later cases (4 → 12, 6 → 30, 2
        // → 2).
        assertEquals(6, game.getChoosedScore());
        // A vertical run of three has three left edges, three right edges, one top and one bottom:
        // 8. Inner edges, such as the top of (1, 0), are not in the outline.
        assertEquals(8, game.getBorders().size());
        assertTrue(game.containBorder(new Border(0, 0, Direction.Up)));
        assertFalse(game.containBorder(new Border(1, 0, Direction.Up)));

        // Touching another group moves the selection to the 1s at (0, 1), (1, 1) and (1, 2) and
        // drops the old outline without scoring.
        assertTrue(game.choose(1, 1));
        assertEquals(1, game.getChoosedBubbleType());
        assertFalse(game.containBorder(new Border(0, 0, Direction.Up)));
        assertEquals(0, game.getScore());

        // A second touch on any cell of the selected group, not only the one touched first,
        // removes the group.
        assertTrue(game.choose(1, 2));
        assertEquals(6, game.getScore());
        assertEquals(1, game.getTapCount());
        assertEquals(6, game.getLargestSingleScore());
        assertEquals(3, ((BubblesDisappear) game.getMovementSteps().get(0)).getBubbles().size());
        assertEquals(0, game.getChoosedNum());
        assertFalse(game.chooseSelected());
        // (0, 1) is now empty: its column lost both 1s, and the 2 below was already on the bottom
        // row.
        assertFalse(game.choose(0, 1));

        // Column 0 was untouched, so its three 0s are selected again; chooseSelected removes them
        // as a second touch would.
        game.choose(0, 0);
        assertTrue(game.chooseSelected());
        assertEquals(12, game.getScore());
        assertEquals(2, game.getTapCount());
    }

    @Test
    public void everyModeFallsDriftsAndRefillsByItsRules() {
        // The 0 at (2, 2) links through (2, 1) and (2, 3) into column 1: six 0s, scoring 6 * 5 =
        // 30 in every mode.
        int[][] start = {{1, 0, 2, 4}, {3, 0, 3, 2}, {1, 0, 0, 0}, {2, 0, 4, 3}};
        // Standard packs the remaining columns to the right and leaves column 0 empty. Floating
        // also slides the lone 1 in row 0 over to the last column. The continuous modes fill
        // column 0 with NEXT[0], read top-down. Time_Attack moves no column; it fills the six
        // emptied cells top-down, column by column, with the non-empty NEXT values in order: 3, 3,
        // 0, 1 into column 1, 2 into column 2 and 4 into column 3.
        Object[][] cases = {
                {Game_Mode.Standard, new int[][]{{N, 1, N, N}, {N, 3, 2, 4}, {N, 1, 3, 2}, {N, 2, 4, 3}}},
                {Game_Mode.Continuous, new int[][]{{N, 1, N, N}, {N, 3, 2, 4}, {3, 1, 3, 2}, {3, 2, 4, 3}}},
                {Game_Mode.Floating, new int[][]{{N, N, N, 1}, {N, 3, 2, 4}, {N, 1, 3, 2}, {N, 2, 4, 3}}},
                {Game_Mode.Cont_Floating, new int[][]{{N, N, N, 1}, {N, 3, 2, 4}, {3, 1, 3, 2}, {3, 2, 4, 3}}},
                {Game_Mode.Time_Attack, new int[][]{{1, 3, 2, 4}, {3, 3, 2, 4}, {1, 0, 3, 2}, {2, 1, 4, 3}}}};
        for (Object[] c : cases) {
            // Each case gets a fresh copy, so it never sees another case's changes.
            Game game = game((Game_Mode) c[0], Util.deepClone(start));
            game.setNextColFactory(new FixedLoopNextColFactory(NEXT));
            game.choose(2, 2);
            assertEquals(6, game.getChoosedNum());
            game.choose(2, 2);
            assertEquals(30, game.getScore());
            assertArrayEquals(c[0].toString(), (int[][]) c[1], game.getBubbles());
            // Only the two modes that take in no bubbles are left with no matching neighbours; the
            // others gained a 3-3 pair.
            assertEquals(c[0].toString(), c[0] == Game_Mode.Standard || c[0] == Game_Mode.Floating, game.isDead());
        }
    }

    @Test
    public void deadBoardsAndTheAwardForFewLeftovers() {
        // Without initialBubbles, Game fills the board itself, and the test expects the two cells
        // of a 2 x 1 board to match, so there is a move.
        Game random = new Game(2, 1, Game_Mode.Standard, Game_Level.Normal);
        assertFalse(random.isDead());
        assertEquals(random.getBubbles()[0][0], random.getBubbles()[1][0]);

        Game cleared = new Game(2, 2, Game_Mode.Standard, Game_Level.Easy);
        cleared.initialBubbles(new int[][]{{0, 0}, {0, 0}});
        cleared.choose(0, 0);
        cleared.choose(0, 0);
        assertTrue(cleared.isDead());
        // Clearing an Easy 2 x 2 board earns 16 on top of the 12 for the removal, and the bonus
        // adds no tap.
        assertEquals(2 * 2 * 4, cleared.scoreAccordingToLeft());
        assertEquals(12 + 16, cleared.getScore());
        assertEquals(1, cleared.getTapCount());

        // After the 0s go, the lone 1 is already at the bottom right, so nothing moves. One
        // leftover on a Normal 2 x 3 board gives 15.
        Game one = game(Game_Mode.Standard, new int[][]{{N, N, N}, {0, 0, 1}});
        one.choose(1, 0);
        one.choose(1, 0);
        assertArrayEquals(new int[][]{{N, N, N}, {N, N, 1}}, one.getBubbles());
        assertTrue(one.isDead());
        assertEquals(2 * 3 * 5 / 2, one.getAwardScore());
        Game two = game(Game_Mode.Standard, new int[][]{{N, N, N, N}, {0, 0, 1, 2}});
        two.choose(1, 1);
        two.choose(1, 1);
        assertTrue(two.isDead());
        // Two leftovers earn no award.
        assertEquals(0, two.getAwardScore());
    }

    @Test
    public void hintsTakeTheGroupsInReadingOrderAndWrapAround() {
        Game game = game(Game_Mode.Standard, new int[][]{{0, 1, 2, 3}, {0, 4, 4, 1}, {2, 3, 2, 3}});
        // The groups of two or more are the 0s starting at (0, 0) and the 4s starting at (1, 1),
        // found row by row, so the hints select 0, then 4, then wrap back to 0.
        game.hintToChoose();
        assertEquals(0, game.getChoosedBubbleType());
        game.hintToChoose();
        assertEquals(4, game.getChoosedBubbleType());
        game.hintToChoose();
        assertEquals(0, game.getChoosedBubbleType());
        // Touching the 4s makes them the current selection; the next hint moves on from there and
        // wraps to the 0s, and because hints only select, the score stays 0.
        game.choose(1, 2);
        game.hintToChoose();
        assertEquals(0, game.getChoosedBubbleType());
        assertEquals(0, game.getScore());
    }

    @Test
    public void rollBackRestoresBoardScoreAndNextColumnAllTheWayOrOnceInAChallenge() {
        int[][] start = {{0, 0, 1}, {2, 3, 3}};
        // Each pass runs the same moves, first with no limit and then with an undo limit of one.
        for (int limit : new int[]{Integer.MAX_VALUE, 1}) {
            Game game = game(Game_Mode.Continuous, Util.deepClone(start));
            game.setRollBackLimit(limit);
            game.setNextColFactory(new FixedLoopNextColFactory(new int[][]{{N, 4}, {N, 2}}));
            // Before the first removal there is nothing to undo.
            assertFalse(game.isRollBackable());
            game.choose(0, 0);
            game.choose(0, 0);
            int[][] afterFirst = Util.deepClone(game.getBubbles());
            game.choose(1, 1);
            game.choose(1, 1);
            // Each removal takes a pair, worth 2 * 1, so the score goes 2 and then 4.
            assertEquals(4, game.getScore());
            game.rollBack();
            assertEquals(2, game.getScore());
            assertArrayEquals(afterFirst, game.getBubbles());
            // With a limit of one, the single allowed undo is now used up.
            assertEquals(limit == 1, !game.isRollBackable());
            game.rollBack();
            // Under the limit the second call changes nothing, so the score stays at 2.
            assertEquals(limit == 1 ? 2 : 0, game.getScore());
            if (limit != 1) {
                assertArrayEquals(start, game.getBubbles());
                // The second removal emptied a column and took in N, 4; undoing it makes N, 4 the
                // next column again.
                assertArrayEquals(new int[]{N, 4}, game.getNextColBubbles());
            }
        }

        Game last = game(Game_Mode.Standard, new int[][]{{0, 0, 1}, {2, 3, 4}});
        last.choose(0, 0);
        last.choose(0, 0);
        assertTrue(last.isDead());
        // Undo also lifts the dead state that the last removal reached.
        last.rollBack();
        assertFalse(last.isDead());
    }

    @Test
    public void restartRebuildsTheStartingBoardAndItsNextColumns() {
        int[][] start = {{0, 1, 2}, {0, 3, 4}};
        Game game = game(Game_Mode.Continuous, Util.deepClone(start));
        game.setNextColFactory(new FixedLoopNextColFactory(new int[][]{{N, 4}, {N, 2}, {N, 1}}));
        game.choose(0, 0);
        game.choose(0, 0);
        // The emptied column 0 took in N, 4, so the next column is now N, 2.
        assertArrayEquals(new int[]{N, 2}, game.getNextColBubbles());
        assertTrue(game.isRestartable());
        game.restart();
        // Restart goes back to the first board and the first incoming column, with score, taps and
        // undo history cleared.
        assertArrayEquals(start, game.getBubbles());
        assertArrayEquals(new int[]{N, 4}, game.getNextColBubbles());
        assertEquals(0, game.getScore());
        assertEquals(0, game.getTapCount());
        assertFalse(game.isRollBackable());
        game.choose(0, 0);
        game.choose(0, 0);
        // Replaying the same move gives the same board, with column 0 holding N above 4.
        assertArrayEquals(new int[][]{{N, 1, 2}, {4, 3, 4}}, game.getBubbles());
    }

    @Test
    public void chooseNearbyLooksAheadThenShiftsSidewaysWrapsAndReverses() {
        Game game = game(Game_Mode.Standard, new int[][]{{4, 4, 2, 3}, {2, 3, 0, 1}, {0, 1, 2, 3}, {2, 3, 1, 1}});
        // With nothing selected, a step right lands on the 4s in the top row; the board's only
        // other group is the 1s at (3, 2) and (3, 3).
        assertTrue(game.chooseNearby(0, 1));
        assertEquals(4, game.getChoosedBubbleType());
        // From the 4s, nothing matches further right in their row, so the step ends on the 1s.
        assertTrue(game.chooseNearby(0, 1));
        assertEquals(1, game.getChoosedBubbleType());
        // Going down from the 1s on the bottom row wraps round to the 4s at the top.
        assertTrue(game.chooseNearby(1, 0));
        assertEquals(4, game.getChoosedBubbleType());
        // A zero step gives no direction and returns false.
        assertFalse(game.chooseNearby(0, 0));

        Game single = game(Game_Mode.Standard, new int[][]{{0, 0, 1}, {2, 3, 4}});
        single.choose(0, 0);
        // With only one group on the board, there is nowhere to move, so both calls fail and the
        // pair stays selected.
        assertFalse(single.chooseNearby(0, 1));
        assertFalse(single.chooseNearby(-1, 0));
        assertEquals(2, single.getChoosedNum());
    }

    @Test
    public void timeOutScoresTheLargestGroupWithoutTouchingTheBoard() {
        int[][] start = {{0, 0, 1}, {2, 0, 1}, {3, 4, 3}};
        Game game = game(Game_Mode.Time_Attack, Util.deepClone(start));
        // The three 0s beat the two 1s: 3 * 2 = 6 is scored and counted as a tap, yet the board is
        // left as it was.
        assertEquals(6, game.clearLargestConnected());
        assertEquals(6, game.getScore());
        assertEquals(1, game.getTapCount());
        assertArrayEquals(start, game.getBubbles());
        // No two neighbours match, so nothing is scored.
        assertEquals(0, game(Game_Mode.Time_Attack, new int[][]{{0, 1}, {2, 3}}).clearLargestConnected());
        // The empty cells touch each other but form no group, so the 0 pair and the 1 pair each
        // give 2.
        assertEquals(2, game(Game_Mode.Time_Attack, new int[][]{{N, N, N}, {N, N, 1}, {0, 0, 1}}).clearLargestConnected());
    }
}
