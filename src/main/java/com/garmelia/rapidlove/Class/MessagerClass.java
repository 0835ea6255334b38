package com.garmelia.rapidlove.Class;

import com.parse.ParseClassName;
import com.parse.ParseQuery;

@ParseClassName("Message")
public class MessagerClass extends Message {

    public static ParseQuery<MessagerClass> getMessageQuery() {
        return ParseQuery.getQuery(MessagerClass.class);
    }
}
