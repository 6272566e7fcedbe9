package com.fennovo.bubble.breaker.model;

/**
 * Array copies for the board snapshots. Every row is copied, so a copy shares nothing with its
 * original and play may change either one in place. A null array gives null.
 */
public class Util {

    public static int[][] deepClone(int[][] array) {
        if (array == null) {
            return null;
        }
        int[][] copy = new int[array.length][];
        for (int i = 0; i < array.length; i++) {
            copy[i] = deepClone(array[i]);
        }
        return copy;
    }

    public static int[] deepClone(int[] array) {
        return array == null ? null : array.clone();
    }

    public static boolean[][] deepClone(boolean[][] array) {
        if (array == null) {
            return null;
        }
        boolean[][] copy = new boolean[array.length][];
        for (int i = 0; i < array.length; i++) {
            copy[i] = array[i] == null ? null : array[i].clone();
        }
        return copy;
    }
}
