/*
 * Nulls Parse's private static eventuallyQueue by reflection before Parse.destroy runs; if that
 * field is renamed or removed, reset throws instead.
 */
package com.parse;

import java.lang.reflect.Field;

/** Parse keeps its first Application in static state: each test's Application starts it anew. */
public final class ParseReset {

    public static void reset() throws ReflectiveOperationException {
        // Without the network state permission its command cache listens to nothing, and can't stop.
        Field eventuallyQueue = Parse.class.getDeclaredField("eventuallyQueue");
        eventuallyQueue.setAccessible(true);
        eventuallyQueue.set(null, null);
        Parse.destroy();
    }
}
