// Stand-in for Google Play Games' com.google.android.gms.games.leaderboard.LeaderboardVariant.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int TIME_SPAN_WEEKLY = 1;
}
