/*
 * Registers the app's Parse subclasses at process start and connects Parse to the server named in
 * string resources.
 */
package com.garmelia.rapidlove;

import android.app.Application;

import com.garmelia.rapidlove.Class.MessagerClass;
import com.garmelia.rapidlove.Class.MessagerListClass;
import com.garmelia.rapidlove.Class.User;
import com.parse.Parse;
import com.parse.ParseObject;

public class RapidLoveApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration must come before initialize so that objects the SDK builds, including the
        // current user, are created as these subclasses; the casts to User depend on it.
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(MessagerClass.class);
        ParseObject.registerSubclass(MessagerListClass.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
