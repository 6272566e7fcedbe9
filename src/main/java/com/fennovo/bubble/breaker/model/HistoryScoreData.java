/*
 * Keeps the highest score, running average and game count for every level and mode pair, in three
 * grids indexed by the level and mode IDs. addScore updates all three and clear zeroes them. Both
 * set the changed flag, and nothing here resets it.
 */
package com.fennovo.bubble.breaker.model;

import java.io.Serializable;
import java.util.Arrays;

public class HistoryScoreData implements Serializable {

    public static final int rowNum = Game.Game_Level.values().length;

    public static final int colNum = 4;

    private static final long serialVersionUID = -3506467186569437738L;

    private int[][] highestScore;

    private double[][] averageScore;

    private int[][] count;

    /**
     * Transient, so it is not serialized, and a deserialized object has it false.
     */
    private transient boolean changed = false;

    public HistoryScoreData() {
        initial();
    }

    public boolean isChanged() {
        return changed;
    }

    public int[][] getHighestScore() {
        return highestScore;
    }

    public double[][] getAverageScore() {
        return averageScore;
    }

    public int[][] getCount() {
        return count;
    }

    private void initial() {
        highestScore = new int[rowNum][];
        for (int i = 0; i < rowNum; i++) {
            highestScore[i] = new int[colNum];
        }

        averageScore = new double[rowNum][];
        for (int i = 0; i < rowNum; i++) {
            averageScore[i] = new double[colNum];
        }

        count = new int[rowNum][];
        for (int i = 0; i < rowNum; i++) {
            count[i] = new int[colNum];
        }
    }

    public void clear() {
        for (int i = 0; i < rowNum; i++) {
            Arrays.fill(highestScore[i], 0);
            Arrays.fill(averageScore[i], 0);
            Arrays.fill(count[i], 0);
        }
        changed = true;
    }

    public boolean addScore(Game.Game_Level level, Game.Game_Mode mode,
            int score) {
        changed = true;
        // The IDs are used directly as indexes, so they must be below rowNum and colNum.
        int rowNo = level.getID();
        int colNo = mode.getID();

        int countTemp = count[rowNo][colNo] + 1;
        count[rowNo][colNo] = countTemp;
        // Running average: after two games averaging 100, a score of 160 gives (100 * 2 + 160) / 3
        // = 120.
        averageScore[rowNo][colNo] = (averageScore[rowNo][colNo]
                * (countTemp - 1) + score) / ((double) countTemp);

        // Only a strictly greater score counts, so a tie, or a first score of 0, returns false.
        if (score > highestScore[rowNo][colNo]) {
            highestScore[rowNo][colNo] = score;
            return true;
        } else {
            return false;
        }
    }

}
