/*
 * Supplies columns of bubble values; reset restarts an implementation's sequence.
 */
package com.fennovo.bubble.breaker.model;

import java.io.Serializable;

public interface NextColFactory extends Serializable {
    int[] createNextColBubbles(int colLength, int bubbleTypes);
    void reset();
}
