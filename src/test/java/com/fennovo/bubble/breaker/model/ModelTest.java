/*
 * Checks model pieces on their own: array copies must share no inner arrays, and Border and
 * BubbleState must work as hash-set keys when a lookup key is changed in place. A Game holding a
 * selection must come back intact through Java serialization, the bubble creators must draw
 * bitmaps of the size and colour expected, and a new score store must read zero. The Robolectric
 * runner supplies the Android classes and the app assets that the bitmap test reads.
 */
package com.fennovo.bubble.breaker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanrilix.bubble.creator.GrayRoundBubbleCreator;
import com.lanrilix.bubble.creator.SVGBubbleCreator;
import com.lanrilix.common.data.SecureNumberStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void deepCloneIsIndependentOfItsOriginal() {
        int[][] board = {{1, 2}, {3, 4}};
        int[][] copy = Util.deepClone(board);
        copy[0][0] = 9;
        assertEquals(1, board[0][0]);
        // The inner rows are new arrays, so a write to the copy leaves the original untouched.
        assertNotSame(board[1], copy[1]);

        int[] col = {5, 6};
        Util.deepClone(col)[0] = 0;
        assertEquals(5, col[0]);

        // The boolean[][] copy must be deep as well.
        boolean[][] selected = {{true}, {false}};
        Util.deepClone(selected)[1][0] = true;
        assertFalse(selected[1][0]);
    }

    @Test
    public void bordersAndBubbleStatesAreFoundThroughAReusedKey() {
        HashSet<Border> borders = new HashSet<>();
        borders.add(new Border(2, 3, Direction.Left));
        // A single key is reused by changing it in place, so hashCode and equals must use row,
        // column and direction as they stand at lookup; a key matching only row and column misses.
        // Only the lookup key changes, never an element already in the set.
        Border key = new Border(0, 0, Direction.Up);
        assertFalse(borders.contains(key));
        key.setRowNo(2);
        key.setColNo(3);
        assertFalse(borders.contains(key));
        key.setDirection(Direction.Left);
        assertTrue(borders.contains(key));

        HashSet<BubbleState> moving = new HashSet<>();
        moving.add(new BubbleState(4, 1, 2));
        // A BubbleState built with two arguments and moved to (4, 1) must find the one stored at
        // (4, 1) with three arguments.
        BubbleState lookup = new BubbleState(0, 0);
        lookup.setRowNo(4);
        lookup.setColNo(1);
        assertTrue(moving.contains(lookup));
    }

    @Test
    public void aGameWithASelectionSurvivesTheSaveFormat() throws Exception {
        Game game = new Game(3, 3, Game.Game_Mode.Standard, Game.Game_Level.Easy);
        game.initialBubbles(new int[][]{{0, 0, 1}, {2, 1, 2}, {1, 2, 1}});
        assertTrue(game.choose(0, 0));
        // The 0s at (0, 0) and (0, 1) are selected.
        assertEquals(2, game.getChoosedNum());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The whole object graph is written, including the outline and the selection; any
            // field that is not Serializable makes this throw NotSerializableException.
            out.writeObject(game);
        }
        Game read = (Game) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The outline read back equals the original, and the left edge of (0, 0) is part of it.
        assertEquals(game.getBorders(), read.getBorders());
        assertTrue(read.containBorder(new Border(0, 0, Direction.Left)));
        assertEquals(game.getChoosedNum(), read.getChoosedNum());
        assertEquals(1, read.getBubbles()[0][2]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anSvgAssetRendersAtTheAskedSizeInItsColourAndTheGrayCreatorInGray() {
        // The SVG files come from the bubbles2_svg folder in the app's assets.
        SVGBubbleCreator creator = new SVGBubbleCreator(
                RuntimeEnvironment.getApplication().getAssets(), "bubbles2_svg");
        Bitmap bubble = creator.createBubble(40, 0, 0);
        assertEquals(40, bubble.getWidth());
        assertEquals(40, bubble.getHeight());
        // The centre of the 40 px bubble must be exactly #e02020, and the corner outside the round
        // shape must stay transparent.
        assertEquals(Color.parseColor("#e02020"), bubble.getPixel(20, 20));
        assertEquals(Color.TRANSPARENT, bubble.getPixel(0, 0));

        // Below the highlight the gray creator's circle has no colour left.
        int gray = new GrayRoundBubbleCreator().createBubble(40, Color.RED, 0).getPixel(20, 34);
        // Equal red, green and blue means gray, even though Color.RED was passed.
        assertEquals(Color.red(gray), Color.green(gray));
        assertEquals(Color.red(gray), Color.blue(gray));
    }

    @Test
    public void aScoreStoreStartsAtZero() {
        // A new store reads 0 before any value is set.
        assertEquals(0, new SecureNumberStore().getValue());
    }
}
