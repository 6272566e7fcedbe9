// Stand-in for Google Play Games' LeaderboardsClient: submissions are logged, intents name the board shown.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    public static final String EXTRA_TIME_SPAN = "timeSpan";

    LeaderboardsClient() {
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Task.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan) {
        return Task.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId).putExtra(EXTRA_TIME_SPAN, timeSpan));
    }

    /**
     * Only logs and succeeds at once; the library sends the score to Play Games servers.
     */
    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        Log.i("LeaderboardsClient", "submitScoreImmediate " + leaderboardId + " " + score);
        return Task.forResult(new ScoreSubmissionData());
    }
}
