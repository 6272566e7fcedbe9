// Stand-in for Google Play Games' com.google.android.gms.games.leaderboard.ScoreSubmissionData.
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
}
