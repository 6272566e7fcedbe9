// Stand-in for Google Play Games' com.google.android.gms.games.PlayersClient.
package com.google.android.gms.games;

public class PlayersClient {
    PlayersClient() {
    }
}
