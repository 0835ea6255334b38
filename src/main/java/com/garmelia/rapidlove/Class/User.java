/*
 * Typed view of the Parse user, with the profile and presence columns that the chat screens show.
 * Presence comes from two columns: getOnlineTime turns lastActive into "Online" or a relative time
 * span, and getOnlineStatus reads the onlineStatus flag.
 */
package com.garmelia.rapidlove.Class;

import android.text.format.DateUtils;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("_User")
public class User extends ParseUser {

    /** A user active within this time is shown as online. */
    static final long ONLINE_WINDOW = 5 * DateUtils.MINUTE_IN_MILLIS;

    public String getColFirstName() {
        return getString("firstName");
    }

    public String getColLastName() {
        return getString("lastName");
    }

    public String getPhotoUrl() {
        // Returns "" rather than null when the column is absent, so callers test isEmpty().
        return has("photoUrl") ? getString("photoUrl") : "";
    }

    public Date getLastActive() {
        return getDate("lastActive");
    }

    public String getOnlineTime() {
        // Requires lastActive to be set.
        long lastActive = getLastActive().getTime();
        long now = System.currentTimeMillis();
        if (now - lastActive < ONLINE_WINDOW) {
            return "Online";
        }
        // Example: activity seven minutes ago gives "7 minutes ago", and two hours ago gives "2
        // hours ago".
        return DateUtils.getRelativeTimeSpanString(lastActive, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public String getOnlineStatus() {
        // Any value other than exactly "online", including a missing one, reads as offline.
        return "online".equals(getString("onlineStatus")) ? "online" : "offline";
    }

    public ParseObject getInstallation() {
        return getParseObject("installation");
    }

    public static ParseQuery<User> getUserQuery() {
        return ParseQuery.getQuery(User.class);
    }
}
