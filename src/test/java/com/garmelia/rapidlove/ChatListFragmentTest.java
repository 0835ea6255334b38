/*
 * Drives the conversation list as MainActivity hosts it, against the backend. Each test signs up
 * users, saves MessageList rows among them, starts the activity and waits for rows. A row's name
 * fills in only after its user is fetched. The tests check the empty state, ordering and
 * filtering, swipe refresh, live inserts and updates with their sounds, opening a chat by tap, and
 * that the fragment refuses a host that is not its listener.
 */
package com.garmelia.rapidlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.garmelia.rapidlove.Class.MessagerListClass;
import com.garmelia.rapidlove.Class.User;
import com.garmelia.rapidlove.Rapidlove.chat.ChatActivity;
import com.garmelia.rapidlove.Rapidlove.chat.ChatListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest extends BackendTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecyclerView list;

    void start() {
        // setup() brings MainActivity to the resumed state, which adds the list fragment.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.rvChat);
    }

    void waitForRows(String firstName, int count) throws InterruptedException {
        // Row 0's name must show as well, since a row can be counted before its user is fetched
        // and drawn.
        waitFor(count + " conversations", () -> list.getAdapter().getItemCount() == count
                && (firstName + " Test").equals(text(list, 0, R.id.tvName)));
    }

    @Test
    public void startShowsTheSignedInUsersEmptyConversationList() throws Exception {
        signUp("Me");
        start();
        View noMessages = activity.findViewById(R.id.no_message_layout);
        waitFor("the no messages view", () -> noMessages.getVisibility() == View.VISIBLE);
        // The progress view is hidden once loading ends.
        assertEquals(View.GONE, activity.findViewById(R.id.prograss_layout).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void listsTheUsersConversationsNewestFirstWithTheOtherUser() throws Exception {
        User ann = signUp("Ann");
        User bob = signUp("Bob");
        User cid = signUp("Cid");
        User me = signUp("Me");
        conversation(ann, me, "from Ann");
        conversation(me, bob, "to Bob");
        // Cid's row does not involve Me in either direction, so it must be left out.
        conversation(ann, cid, "not mine");
        start();
        // Bob's row is newer, so it sits on top.
        waitForRows("Bob", 2);
        assertEquals("to Bob", text(list, 0, R.id.tvLastMessage));
        // Ann's name may arrive after Bob's, so it gets its own wait.
        waitFor("Ann's row", () -> "Ann Test".equals(text(list, 1, R.id.tvName)));
        assertEquals("from Ann", text(list, 1, R.id.tvLastMessage));
        assertEquals(View.GONE, activity.findViewById(R.id.prograss_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_message_layout).getVisibility());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swiperefreshlayout)).isRefreshing());
    }

    @Test
    public void swipeToRefreshLoadsNewConversations() throws Exception {
        User ann = signUp("Ann");
        User bob = signUp("Bob");
        User me = signUp("Me");
        conversation(ann, me, "from Ann");
        start();
        waitForRows("Ann", 1);
        // Saved after the first load, so only a refresh can pick it up.
        conversation(me, bob, "to Bob");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefreshlayout);
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called the way a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitForRows("Bob", 2);
        // When loading finishes, the spinner turns off.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aNewConversationWithTheUserAppearsLiveOnTop() throws Exception {
        User ann = signUp("Ann");
        User bob = signUp("Bob");
        User me = signUp("Me");
        conversation(me, ann, "to Ann");
        start();
        waitForRows("Ann", 1);
        // Both subscriptions must be live before the row is saved, or its create event is missed.
        waitForSubscriptions(2);
        // A row that Bob started with Me arrives live, goes to the top and plays the received
        // sound.
        conversation(bob, me, "from Bob");
        waitForRows("Bob", 2);
        assertEquals("from Bob", text(list, 0, R.id.tvLastMessage));
        assertTrue(played(R.raw.received));

        // A destroyed list takes no more rows: only the new one does, and nothing fails.
        controller.pause().stop().destroy();
        // The log's subscription count now also includes the destroyed list's two.
        start();
        waitForSubscriptions(4);
        conversation(ann, me, "from Ann");
        // Three rows: the two saved before plus Ann's new one.
        waitForRows("Ann", 3);
        // The destroyed list's subscription ended without the live client logging an error.
        assertTrue(ShadowLog.getLogsForTag("ParseLiveQueryClient").stream().noneMatch(log -> log.type == Log.ERROR));
    }

    @Test
    public void anUpdateOfAConversationTheUserSentReloadsTheList() throws Exception {
        User ann = signUp("Ann");
        User me = signUp("Me");
        MessagerListClass row = conversation(me, ann, "hello");
        start();
        waitForRows("Ann", 1);
        waitForSubscriptions(2);
        // Changing a row that Me sent fires an update, which reloads the list and plays the seen
        // sound.
        row.put("text", "hello again");
        row.save();
        waitFor("the reloaded row", () -> "hello again".equals(text(list, 0, R.id.tvLastMessage)));
        assertTrue(played(R.raw.seen));
        assertTrue(releasedAfterPlaying(R.raw.seen));
    }

    @Test
    public void tappingAConversationOpensTheChatWithTheOtherUser() throws Exception {
        User ann = signUp("Ann");
        User me = signUp("Me");
        conversation(me, ann, "hello");
        start();
        waitForRows("Ann", 1);
        // Tapping opens ChatActivity with Ann, the row's other user, because Me is the sender.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann.getObjectId(), chat.getStringExtra(ChatActivity.EXTRA_USER_TO_ID));
    }

    @Test
    public void aHostThatIsNotItsListenerIsRefused() {
        // A bare FragmentActivity does not implement the listener.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its check throws inside assertThrows.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> host.getSupportFragmentManager()
                .beginTransaction().add(new ChatListFragment(), null).commitNow());
        assertTrue(refused.getMessage().endsWith("must implement OnFragmentInteractionListener"));
    }
}
