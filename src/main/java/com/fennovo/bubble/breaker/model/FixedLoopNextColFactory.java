/*
 * Hands out a fixed list of columns in a repeating cycle, ignoring the requested length and type
 * count; reset starts again at the first column.
 */
package com.fennovo.bubble.breaker.model;

public class FixedLoopNextColFactory implements NextColFactory {

    private static final long serialVersionUID = 821488209686087702L;

    private int index = 0;

    private final int[][] nextCols;

    public FixedLoopNextColFactory(int[][] nextCols) {
        super();
        this.nextCols = nextCols;
    }

    @Override
    public int[] createNextColBubbles(int colLength, int bubbleTypes) {

        // With three columns, successive calls return columns 0, 1, 2, 0 and so on; the stored
        // array itself is returned, not a copy.
        int[] nextCol = nextCols[index++];

        // wrap around to the first column
        if (index == nextCols.length) {
            index = 0;
        }

        return nextCol;
    }
    
    @Override
    public void reset()
    {
        index = 0;
    }

}
