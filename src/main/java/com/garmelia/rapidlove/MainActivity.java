/*
 * Launcher activity that hosts the conversation list fragment directly in its content view. It
 * accepts the fragment's interaction callbacks and takes no action on them.
 */
package com.garmelia.rapidlove;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garmelia.rapidlove.Rapidlove.chat.ChatListFragment;

/** The launcher: the signed-in user's conversations. */
public class MainActivity extends AppCompatActivity implements ChatListFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ChatListFragment())
                    .commit();
        }
    }

    /**
     * The host must implement the listener, because the fragment refuses a host that does not.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
