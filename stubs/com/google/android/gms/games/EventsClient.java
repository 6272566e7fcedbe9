// Stand-in for Google Play Games' com.google.android.gms.games.EventsClient.
package com.google.android.gms.games;

public class EventsClient {
    EventsClient() {
    }
}
