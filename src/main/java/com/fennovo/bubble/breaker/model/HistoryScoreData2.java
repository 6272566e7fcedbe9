/*
 * Keeps per level and mode statistics in a map keyed by "level_mode" strings, with each entry
 * created on first access. addScore updates the count, running average and highest score. The
 * getters and setters all go through getData, so even a read adds a zeroed entry. changed is set
 * only by addScore and clear and is reset by stored; the setters leave it untouched.
 */
package com.fennovo.bubble.breaker.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HistoryScoreData2 implements Serializable {

    private static final long serialVersionUID = -2441364849183618601L;

    private transient boolean changed = false;

    private static class Data implements Serializable {
        private static final long serialVersionUID = 3131633042346647610L;
        int count;
        double average;
        int highest;

        @Override
        public String toString() {
            return "Data [count=" + count + ", average=" + average
                    + ", highest=" + highest + "]";
        }
    }

    private Map<String, Data> dataMap = new HashMap<String, Data>();

    public boolean isChanged() {
        return changed;
    }

    @Override
    public String toString() {
        return "HistoryScoreData2 [dataMap=" + dataMap + "]";
    }

    public boolean addScore(Game.Game_Level level, Game.Game_Mode mode,
            int score) {
        changed = true;

        Data data = getData(level, mode);

        data.count++;

        // count is already incremented, so count - 1 is the previous game count: an average of 50
        // over 3 games plus a score of 90 gives (150 + 90) / 4 = 60.
        data.average = (data.average * (data.count - 1) + score) / data.count;

        // Ties are not a new high, so a first score of 0 returns false.
        if (score > data.highest) {
            data.highest = score;
            return true;
        } else {
            return false;
        }
    }

    protected Data getData(Game.Game_Level level, Game.Game_Mode mode) {
        String key = level.toString() + "_" + mode.toString();

        Data data = dataMap.get(key);
        if (data == null) {
            data = new Data();
            dataMap.put(key, data);
        }

        return data;
    }

    /**
     * Reading a pair that was never seen inserts a zeroed entry and returns 0.
     */
    public int getHighestScore(Game.Game_Level level, Game.Game_Mode mode) {
        return getData(level, mode).highest;
    }

    public double getAverageScore(Game.Game_Level level, Game.Game_Mode mode) {
        return getData(level, mode).average;
    }

    public int getCount(Game.Game_Level level, Game.Game_Mode mode) {
        return getData(level, mode).count;
    }

    public void setHighestScore(Game.Game_Level level, Game.Game_Mode mode,
            int highestScore) {
        getData(level, mode).highest = highestScore;
    }

    public void setAverageScore(Game.Game_Level level, Game.Game_Mode mode,
            double average) {
        getData(level, mode).average = average;
    }

    public void setCount(Game.Game_Level level, Game.Game_Mode mode, int count) {
        getData(level, mode).count = count;
    }

    public void clear() {
        this.dataMap.clear();
        changed = true;
    }

    public void stored() {
        changed = false;
    }
}
