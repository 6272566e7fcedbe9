/*
 * Groups the bubbles that share one direction and distance; BubblesMovementsAtOneTime creates one
 * per such pair and appends bubbles to it.
 */
package com.fennovo.bubble.breaker.model;

import java.util.ArrayList;
import java.util.List;

public class BubblesMovement {
    /**
     * Kept in insertion order and returned as the live list, not a copy.
     */
    private List<BubbleState> bubbles = new ArrayList<BubbleState>();
    private Direction direction;
    private int distance;

    public BubblesMovement(Direction direction, int distance) {
        this.direction = direction;
        this.distance = distance;
    }

    public void addBubble(BubbleState bubble) {
        this.bubbles.add(bubble);
    }

    public List<BubbleState> getBubbles() {
        return bubbles;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getDistance() {
        return distance;
    }
}
