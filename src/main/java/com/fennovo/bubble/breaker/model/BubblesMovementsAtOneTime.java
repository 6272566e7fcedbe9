/*
 * Collects the bubble moves of one step, grouping them into one BubblesMovement per direction and
 * distance pair, and keeps the board matrix and incoming column it was built from. The constructor
 * counts the incoming column's values per color. movingFromOutside and maxDuration are plain
 * values that callers set and read back.
 */
package com.fennovo.bubble.breaker.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BubblesMovementsAtOneTime {

    private boolean movingFromOutside;

    private int maxDuration;

    /**
     * Keyed by direction name plus distance, so Up and 2 give "Up2"; it is a HashMap, so
     * getMovements returns the groups in no set order.
     */
    private Map<String, BubblesMovement> movements = new HashMap<String, BubblesMovement>();

    private int[][] bubbleMatrix;

    private int[] nextColBubbles;

    private int[] nextAddBubbles;

    public BubblesMovementsAtOneTime(int[][] bubbleMatrix, int[] nextColBubbles) {
        // Both arrays are stored as given, not copied.
        this.bubbleMatrix = bubbleMatrix;
        this.nextColBubbles = nextColBubbles;

        // count of incoming bubbles per color
        nextAddBubbles = new int[6];
        // A null column leaves every count at zero and negative entries are skipped, so {-1, 0, 2,
        // 2} gives counts {1, 0, 2, 0, 0, 0}.
        if (nextColBubbles != null) {
            for (int nextBubble : nextColBubbles) {
                if (nextBubble >= 0) {
                    nextAddBubbles[nextBubble]++;
                }
            }
        }
    }

    public int[] getNextAddBubbles() {
        return nextAddBubbles;
    }

    public void addBubbleMovement(BubbleState bubble, Direction direction,
            int distance) {
        String key = direction.toString() + distance;
        BubblesMovement movement = movements.get(key);
        if (movement == null) {
            movement = new BubblesMovement(direction, distance);
            movements.put(key, movement);
        }

        movement.addBubble(bubble);
    }

    public boolean isEmpty() {
        return movements.isEmpty();
    }

    public Collection<BubblesMovement> getMovements() {
        return movements.values();
    }

    public int[][] getBubbleMatrix() {
        return bubbleMatrix;
    }

    public int[] getNextColBubbles() {
        return nextColBubbles;
    }

    public boolean isMovingFromOutside() {
        return movingFromOutside;
    }

    public void setMovingFromOutside(boolean movingFromOutside) {
        this.movingFromOutside = movingFromOutside;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }
}
