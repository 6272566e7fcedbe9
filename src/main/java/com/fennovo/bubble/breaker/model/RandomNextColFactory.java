package com.fennovo.bubble.breaker.model;

import java.util.Random;

public class RandomNextColFactory implements NextColFactory {
    
    private static final long serialVersionUID = 6704421217181746304L;
    private static Random random = new Random();
    
    @Override
    public int[] createNextColBubbles(int colMax, int bubbleTypes) {
        int[] nextColBubbles = new int[colMax];

        // fill a random number of cells from the end, the rest stay empty
        int colBubblesNumber = random.nextInt(colMax - 1) + 1;
        // With colMax 5, nextInt(4)+1 fills 1 to 4 trailing cells and never the whole column.
        // colMax must be at least 2.
        for (int row = colMax - 1; row >= 0; row--) {
            if (colBubblesNumber > 0) {
                // Colors range from 0 to bubbleTypes - 1, so bubbleTypes must be positive.
                nextColBubbles[row] = random.nextInt(bubbleTypes);
                colBubblesNumber--;
            } else {
                nextColBubbles[row] = Game.NULL_BUBBLE;
            }
        }

        return nextColBubbles;
    }

    @Override
    public void reset() {
    }
}
