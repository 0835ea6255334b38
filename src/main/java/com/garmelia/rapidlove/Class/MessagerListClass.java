/*
 * Maps Parse's MessageList class onto the shared message columns and gives a typed query over a
 * user's conversation rows.
 */
package com.garmelia.rapidlove.Class;

import com.parse.ParseClassName;
import com.parse.ParseQuery;

/** One row per pair of users, holding their last message. */
@ParseClassName("MessageList")
public class MessagerListClass extends MessageFields {

    public static ParseQuery<MessagerListClass> getMessageQuery() {
        return ParseQuery.getQuery(MessagerListClass.class);
    }
}
