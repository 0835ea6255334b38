/*
 * Keeps one listener for the whole process in a static field. Each push first gets Parse's default
 * handling, then its data payload is parsed and passed to that listener.
 */
package com.garmelia.rapidlove.Push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's Parse push receiver: hands each push's data to the registered listener. */
public class RapidPushReceiver extends ParsePushBroadcastReceiver {

    /**
     * Static, so it outlives any screen that registers it; setting another replaces it, and
     * setting null turns forwarding off.
     */
    private static RapidOnPushReceiveListener listener;

    public static void setOnPushReceiveListener(RapidOnPushReceiveListener onPushReceiveListener) {
        listener = onPushReceiveListener;
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);
        if (listener == null) {
            return;
        }
        try {
            listener.onPushReceive(new JSONObject(intent.getStringExtra(KEY_PUSH_DATA)));
        } catch (JSONException e) {
            Log.e("RapidPushReceiver", "Unexpected JSON in push data", e);
        }
    }
}
