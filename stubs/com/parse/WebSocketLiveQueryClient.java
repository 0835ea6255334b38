/*
 * Stand-in for the Parse LiveQuery client (see ParseLiveQueryClient): one WebSocket to the
 * LiveQuery server, signed in as the current user; handlers run on OkHttp's thread.
 */
package com.parse;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class WebSocketLiveQueryClient extends WebSocketListener implements ParseLiveQueryClient {

    private static final String TAG = "ParseLiveQueryClient";

    /** A subscription's request id is its place in this list, counted from 1. */
    private final List<SubscriptionHandling<?>> subscriptions = new CopyOnWriteArrayList<>();
    private final String sessionToken = ParseUser.getCurrentSessionToken();
    private final WebSocket socket;
    private volatile boolean disconnected;

    WebSocketLiveQueryClient(URI uri) {
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url(uri.toString()).build(), this);
        ParsePlugins plugins = ParsePlugins.get();
        send("connect", "applicationId", plugins.applicationId(), "clientKey", plugins.clientKey());
    }

    @Override
    public synchronized <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(query);
        subscriptions.add(handling);
        ParseQuery.State<T> state = query.getBuilder().build();
        try {
            JSONObject liveQuery = new JSONObject().put("className", state.className())
                    .put("where", PointerEncoder.get().encode(state.constraints()));
            send("subscribe", "requestId", subscriptions.size(), "query", liveQuery);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return handling;
    }

    /** Closes the connection; no handler runs after this, even for frames already on their way. */
    @Override
    public void disconnect() {
        disconnected = true;
        socket.close(1000, null);
    }

    /** Sends one frame: the op, then its fields as name and value pairs, then the session. */
    private void send(String op, Object... fields) {
        try {
            JSONObject frame = new JSONObject().put("op", op);
            for (int i = 0; i < fields.length; i += 2) {
                frame.put((String) fields[i], fields[i + 1]);
            }
            socket.send(frame.put("sessionToken", sessionToken).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Log.d(TAG, text);
        if (disconnected) {
            return;
        }
        try {
            JSONObject frame = new JSONObject(text);
            String op = frame.getString("op");
            // Only create and update frames reach a handler, and every other op, errors included,
            // is silently dropped; the library also dispatches enter, leave and delete events.
            for (SubscriptionHandling.Event event : SubscriptionHandling.Event.values()) {
                if (event.name().equalsIgnoreCase(op)) {
                    subscriptions.get(frame.getInt("requestId") - 1).onEvent(event, frame.getJSONObject("object"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected frame: " + text, e);
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
        // The failure is only logged here, with nothing telling subscribers, whereas the library
        // reports socket errors to client callbacks registered with it.
        Log.e(TAG, "LiveQuery connection failed", t);
    }
}
