/*
 * Callback that receives a Parse push's data payload, parsed as JSON.
 */
package com.garmelia.rapidlove.Push;

import org.json.JSONObject;

public interface RapidOnPushReceiveListener {
    void onPushReceive(JSONObject jsonObject);
}
