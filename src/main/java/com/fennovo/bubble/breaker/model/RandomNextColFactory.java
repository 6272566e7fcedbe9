package com.fennovo.bubble.breaker.model;

import java.util.Random;

public class RandomNextColFactory implements NextColFactory {
    
    private static final long serialVersionUID = 6704421217181746304L;
    private static Random random = new Random();
    
    @Override
    public int[] createNextColBubbles(int colMax, int mapNo) {
        int[] nextColBubbles = new int[colMax];

        // fill a random number of cells from the end, the rest stay empty
        int colBubblesNumber = random.nextInt(colMax - 1) + 1;
        // With colMax 5, nextInt(4)+1 fills 1 to 4 trailing cells and never the whole column.
        // colMax must be at least 2.
        for (int colNumber = colMax - 1; colNumber >= 0; colNumber--) {
            if (colBubblesNumber > 0) {
                // Colors range from 0 to mapNo - 1, so mapNo must be positive.
                nextColBubbles[colNumber] = random.nextInt(mapNo);
                colBubblesNumber--;
            } else {
                nextColBubbles[colNumber] = Game.NULL_BUBBLE;
            }
        }

        return nextColBubbles;
    }

    @Override
    public void reset() {
    }
}
