// Stand-in for Google Play Games' AchievementsClient: unlocked ids are logged and kept in UNLOCKED.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AchievementsClient {
    public static final Set<String> UNLOCKED = new CopyOnWriteArraySet<>();

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        Log.i("AchievementsClient", "unlock " + id);
        UNLOCKED.add(id);
    }
}
