package com.fennovo.bubble.breaker.model;

/**
 * A challenge board as the challenge server sends it, read by Gson from
 * {"grids": [[...]], "waitingCols": [[...]]}.
 */
public class SharedGame {

    /**
     * rows x cols board of bubble types
     */
    private int[][] grids;

    /**
     * next columns, used in turn and from the first again after the last
     */
    private int[][] waitingCols;

    public int[][] getGrids() {
        return grids;
    }

    public int[][] getWaitingCols() {
        return waitingCols;
    }
}
