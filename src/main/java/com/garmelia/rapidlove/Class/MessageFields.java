/*
 * Typed accessors over a Parse object's text, sender, recipient and read columns. Both the Message
 * and MessageList classes inherit them, so the adapters and tests read the two alike. The read
 * flag is stored as the string "true" or "false", not as a boolean.
 */
package com.garmelia.rapidlove.Class;

import com.parse.ParseObject;

/** The columns that a chat message and a conversation's last message share. */
abstract class MessageFields extends ParseObject {

    public String getText() {
        return getString("text");
    }

    public void setText(String text) {
        put("text", text);
    }

    public User getUserFrom() {
        // The cast holds because User is registered as the subclass for Parse users.
        return (User) getParseUser("fromUserId");
    }

    public void setFrom(User user) {
        put("fromUserId", user);
    }

    public User getUserTo() {
        return (User) getParseUser("toUserId");
    }

    public void setTo(User user) {
        put("toUserId", user);
    }

    public String getRead() {
        return getString("read");
    }

    public void setRead(String read) {
        put("read", read);
    }
}
