/*
 * Collects each cell flagged true in the disappear grid as a BubbleState with its row, column and
 * value from bubbleMatrix, alongside the inherited board and next column.
 */
package com.fennovo.bubble.breaker.model;

import java.util.ArrayList;
import java.util.List;

public class BubblesDisappear extends BubblesMovementsAtOneTime {

    private List<BubbleState> bubbles = new ArrayList<BubbleState>();

    public BubblesDisappear(int[][] bubbleMatrix, int[] nextColBubbles,
            boolean[][] disappear) {
        super(bubbleMatrix, nextColBubbles);

        // Walked row by row, so the list is row-major; each disappear row must not be longer than
        // the matching bubbleMatrix row.
        for (int i = 0; i < disappear.length; i++) {
            boolean[] row = disappear[i];
            for (int j = 0; j < row.length; j++) {
                if (disappear[i][j]) {
                    bubbles.add(new BubbleState(i, j, bubbleMatrix[i][j]));
                }
            }
        }
    }

    public List<BubbleState> getBubbles() {
        return bubbles;
    }

}
