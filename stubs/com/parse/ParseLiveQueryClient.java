/*
 * Stand-in for the Parse LiveQuery client for Android, which no registry here serves: only the
 * members that this app calls, speaking parse-server's LiveQuery protocol over OkHttp's WebSocket.
 */
package com.parse;

import java.net.URI;

public interface ParseLiveQueryClient {

    <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query);

    void disconnect();

    class Factory {
        public static ParseLiveQueryClient getClient(URI uri) {
            return new WebSocketLiveQueryClient(uri);
        }
    }
}
