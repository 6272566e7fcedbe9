package com.fennovo.bubble.breaker;

/**
 * Callbacks from a game to its host about board size, scores and game over.
 */
public interface GameListener {
    void size(int rows, int cols);
    void scored(int newScore, int gainedPoints);
    void gameover();
}
