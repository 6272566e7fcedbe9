package com.fennovo.bubble.breaker;

/**
 * Callbacks from a game to its host about scores, countdown and game over.
 */
public interface GameListener {
    void size(int score, int countdown);
    void scored(int score, int total);
    void gameover();
}
