/*
 * Four directions used to key and describe bubble movements.
 */
package com.fennovo.bubble.breaker.model;

public enum Direction {
    Up, Down, Left, Right;
}
