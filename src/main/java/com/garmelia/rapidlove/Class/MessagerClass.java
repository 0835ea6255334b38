/*
 * Maps Parse's Message class, one row per chat message, and gives a typed query over it.
 */
package com.garmelia.rapidlove.Class;

import com.parse.ParseClassName;
import com.parse.ParseQuery;

@ParseClassName("Message")
public class MessagerClass extends MessageFields {

    public static ParseQuery<MessagerClass> getMessageQuery() {
        return ParseQuery.getQuery(MessagerClass.class);
    }
}
