/*
 * Stand-in for the Parse LiveQuery client's subscription (see ParseLiveQueryClient): hands the
 * server's create and update events to the callbacks registered for them.
 */
package com.parse;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

public class SubscriptionHandling<T extends ParseObject> {

    /**
     * Only CREATE and UPDATE exist here, while the library's enum also has ENTER, LEAVE and
     * DELETE.
     */
    public enum Event { CREATE, UPDATE }

    public interface HandleEventCallback<T extends ParseObject> {
        void onEvent(ParseQuery<T> query, T object);
    }

    private final ParseQuery<T> query;
    private final Map<Event, HandleEventCallback<T>> callbacks = new EnumMap<>(Event.class);

    SubscriptionHandling(ParseQuery<T> query) {
        this.query = query;
    }

    public synchronized SubscriptionHandling<T> handleEvent(Event event, HandleEventCallback<T> callback) {
        callbacks.put(event, callback);
        return this;
    }

    synchronized void onEvent(Event event, JSONObject object) {
        HandleEventCallback<T> callback = callbacks.get(event);
        if (callback != null) {
            String className = query.getBuilder().build().className();
            callback.onEvent(query, ParseObject.<T>fromJSON(object, className, ParseDecoder.get()));
        }
    }
}
