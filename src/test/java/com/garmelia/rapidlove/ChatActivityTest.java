/*
 * Drives ChatActivity against the backend through Robolectric. Each test signs up the
 * participants, with the viewing user last so that user is current, then opens the chat with the
 * other user's id and polls until the screen shows the expected state. The tests cover the
 * header's name and presence text, history order, sending, live arrival, read receipts with their
 * sound, the emoji panel and push forwarding. Opening again replaces the controller, activity and
 * list fields, so a test that still needs the earlier screen first keeps its own reference to it.
 */
package com.garmelia.rapidlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmelia.rapidlove.Class.MessagerClass;
import com.garmelia.rapidlove.Class.MessagerListClass;
import com.garmelia.rapidlove.Class.User;
import com.garmelia.rapidlove.Push.RapidPushReceiver;
import com.garmelia.rapidlove.Rapidlove.chat.ChatActivity;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends BackendTest {

    ActivityController<ChatActivity> controller;
    ChatActivity chat;
    RecyclerView messages;

    ChatActivity open(String userToId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_USER_TO_ID, userToId);
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chat = controller.get();
        messages = chat.findViewById(R.id.rvChat);
        return chat;
    }

    void waitForMessages(int count) throws InterruptedException {
        // The count can change before layout binds the row, so the last row's text must also be
        // present.
        waitFor(count + " messages", () -> messages.getAdapter().getItemCount() == count
                && text(messages, count - 1, R.id.tvBody) != null);
    }

    String status(User user) throws InterruptedException {
        // The presence line fills in only after the user is fetched, so the wait is on it; the
        // header name is checked along the way.
        TextView status = open(user.getObjectId()).findViewById(R.id.textView5);
        waitFor("the status", () -> status.length() > 0);
        assertEquals(user.getColFirstName() + " Test", ((TextView) chat.findViewById(R.id.textView3)).getText());
        return status.getText().toString();
    }

    static int icon(ImageView view) {
        // The resource id the shown drawable was created from, used to tell icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static List<MessagerListClass> conversations(User from, User to) throws ParseException {
        // Counts only rows in this one direction; the reverse pair needs its own query.
        return MessagerListClass.getMessageQuery().whereEqualTo("fromUserId", from).whereEqualTo("toUserId", to).find();
    }

    @Test
    public void theHeaderShowsTheOtherUser() throws Exception {
        // The other users get presence columns before sign-up: a fresh lastActive, a lastActive
        // two hours old, and an onlineStatus flag. Never gets none of these.
        User active = new User();
        active.put("lastActive", new Date());
        User away = new User();
        away.put("lastActive", new Date(System.currentTimeMillis() - 2 * DateUtils.HOUR_IN_MILLIS));
        User online = new User();
        online.put("onlineStatus", "online");
        for (User user : new User[] {active, away, online}) {
            signUp(user, "Other");
        }
        User never = signUp("Never");
        // Signed up last, so Me is the current user and views the others.
        signUp("Me");
        // Expected text in each case: active within five minutes gives "Online", two hours ago
        // reads "last seen: 2 hours ago", and without lastActive the onlineStatus flag decides,
        // with a missing flag giving "offline".
        assertEquals("Online", status(active));
        assertEquals("last seen: 2 hours ago", status(away));
        assertEquals("online", status(online));
        assertEquals("offline", status(never));
        // None of these users has a photoUrl, so both header images fall back to the default
        // photo.
        assertEquals(R.drawable.profile_default_photo, icon(chat.findViewById(R.id.ivLogo)));
        assertEquals(R.drawable.profile_default_photo, icon(chat.findViewById(R.id.imageView5)));
        // The new_post view closes the chat.
        chat.findViewById(R.id.new_post).performClick();
        assertTrue(chat.isFinishing());

        // The empty query cache answers first, with the same toast.
        int toasts = ShadowToast.shownToastCount();
        open("noSuchUser");
        // The count was taken before opening, so exactly two new toasts are expected, and the
        // header name stays empty.
        waitFor("the answer of the server", () -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Error finding this User!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((TextView) chat.findViewById(R.id.textView3)).length());
    }

    @Test
    public void theHistoryShowsTheLastMessagesOfThePairNewestAtTheBottom() throws Exception {
        User other = signUp("Other");
        User third = signUp("Third");
        User me = signUp("Me");
        message(other, me, "hello");
        message(me, other, "hi back");
        // Third's message to Me must not appear, because only the pair's messages are loaded.
        message(third, me, "elsewhere");
        open(other.getObjectId());
        waitForMessages(2);
        View newest = messages.findViewHolderForAdapterPosition(0).itemView;
        View older = messages.findViewHolderForAdapterPosition(1).itemView;
        // Position 0 holds the newest message but is drawn lowest, so the list fills from the
        // bottom up.
        assertEquals("hi back", text(messages, 0, R.id.tvBody));
        assertEquals("hello", text(messages, 1, R.id.tvBody));
        assertTrue(newest.getY() > older.getY());
        // Me's reply sits further right because ChatAdapter gives the user's own messages END
        // gravity.
        assertTrue(newest.findViewById(R.id.tvBody).getX() > older.findViewById(R.id.tvBody).getX());
        assertEquals(View.GONE, chat.findViewById(R.id.no_message_layout).getVisibility());
    }

    @Test
    public void sendingSavesTheMessageAndTheConversation() throws Exception {
        User other = signUp("Other");
        // Even without an installation on Other, the sends below must still save both kinds of
        // row.
        other.remove("installation");
        other.save();
        User me = signUp("Me");
        // Until the other user is known, sending keeps the message in the field.
        open("noSuchUser");
        ((EditText) chat.findViewById(R.id.txt_msg)).setText("too soon");
        chat.findViewById(R.id.imageView2).performClick();
        // While the chat's user is unknown, the send is ignored and the text stays in the field.
        assertEquals(0, messages.getAdapter().getItemCount());
        assertEquals("too soon", ((EditText) chat.findViewById(R.id.txt_msg)).getText().toString());

        open(other.getObjectId());
        View noMessages = chat.findViewById(R.id.no_message_layout);
        waitFor("the no messages view", () -> noMessages.getVisibility() == View.VISIBLE);
        EditText field = chat.findViewById(R.id.txt_msg);
        View send = chat.findViewById(R.id.imageView2);
        // Sending with an empty field adds nothing.
        send.performClick();
        assertEquals(0, messages.getAdapter().getItemCount());

        field.setText("hello");
        send.performClick();
        // The message shows at once, before the backend confirms it, and the field is cleared.
        assertEquals(1, messages.getAdapter().getItemCount());
        assertEquals(0, field.length());
        assertEquals(View.GONE, noMessages.getVisibility());
        // The first send creates the pair's MessageList row.
        waitFor("the new conversation", () -> query(() -> conversations(me, other).size() == 1));
        assertTrue(played(R.raw.send));

        field.setText("again");
        send.performClick();
        // A second send updates that row's text instead of adding another, while each send adds
        // its own Message row, two in all.
        waitFor("the updated conversation", () -> query(() -> "again".equals(conversations(me, other).get(0).getText())));
        assertEquals(1, conversations(me, other).size());
        assertEquals(2, MessagerClass.getMessageQuery().whereEqualTo("fromUserId", me).count());
    }

    @Test
    public void aReplyTakesOverTheConversationTheOtherUserStarted() throws Exception {
        User other = signUp("Other");
        User me = signUp("Me");
        // Other started the conversation, so its row runs from Other to Me.
        conversation(other, me, "hello");
        open(other.getObjectId());
        // The presence line appears once Other is loaded, which is when sending can work.
        waitFor("the other user", () -> ((TextView) chat.findViewById(R.id.textView5)).length() > 0);
        ((EditText) chat.findViewById(R.id.txt_msg)).setText("hi back");
        chat.findViewById(R.id.imageView2).performClick();
        waitFor("the reply in the conversation", () -> query(() -> conversations(me, other).size() == 1));
        // After the reply, exactly one row runs from Me to Other and none from Other to Me, so the
        // pair still has a single row.
        assertEquals("hi back", conversations(me, other).get(0).getText());
        assertEquals(0, conversations(other, me).size());
    }

    @Test
    public void aMessageForTheUserAppearsLive() throws Exception {
        User other = signUp("Other");
        User third = signUp("Third");
        User me = signUp("Me");
        open(other.getObjectId());
        // Both subscriptions must be live before saving, or the create events would be missed.
        waitForSubscriptions(2);
        // Third's message to Me belongs to another chat and must not appear.
        message(third, me, "elsewhere");
        message(other, me, "are you there?");
        waitForMessages(1);
        assertEquals("are you there?", text(messages, 0, R.id.tvBody));
        assertEquals(1, messages.getAdapter().getItemCount());
        // An arriving message plays the received sound.
        assertTrue(played(R.raw.received));

        // A closed chat takes no more messages: only the one opened after it does.
        RecyclerView closed = messages;
        // The earlier list is held in closed, because reopening replaces the field.
        controller.pause().stop().destroy();
        open(other.getObjectId());
        waitForMessages(1);
        // Four in all, since the log still holds the destroyed screen's two.
        waitForSubscriptions(4);
        message(other, me, "still there?");
        waitForMessages(2);
        // The destroyed screen's list stays at one message.
        assertEquals(1, closed.getAdapter().getItemCount());
    }

    @Test
    public void theSenderHearsWhenTheOtherUserSawTheMessage() throws Exception {
        User other = signUp("Other");
        User me = signUp("Me");
        // Me's message starts out unread.
        MessagerClass sent = message(me, other, "see this?");
        open(other.getObjectId());
        RecyclerView mine = messages;
        waitForMessages(1);
        waitForSubscriptions(2);
        // Nothing has been seen yet, so the seen sound has not played.
        assertFalse(played(R.raw.seen));
        // Saved straight to the backend, so this chat does not show it until something reloads the
        // chat.
        message(me, other, "and this, from my other phone");

        // Logs in as Other in the same process, while Me's chat stays open.
        ParseUser.logIn(other.getUsername(), PASSWORD);
        // Showing Me's unread messages makes ChatAdapter mark them read and save them, and Me's
        // chat receives that save as an update.
        open(me.getObjectId());
        waitFor("the seen sound", () -> played(R.raw.seen));
        sent.fetch();
        assertEquals("true", sent.getRead());
        // The update reloads the sender's chat.
        waitFor("the reloaded chat", () -> mine.getAdapter().getItemCount() == 2);
        // The seen player is released once it finishes playing.
        assertTrue(releasedAfterPlaying(R.raw.seen));
    }

    @Test
    public void theEmojiButtonTogglesAPanelThatWritesIntoTheField() throws Exception {
        signUp("Me");
        open("noSuchUser");
        ImageView button = chat.findViewById(R.id.imageView4);
        EditText field = chat.findViewById(R.id.txt_msg);
        // imageView4 is the emoji button, which starts with the smiley icon.
        assertEquals(R.drawable.smiley, icon(button));
        field.setText("hi ");
        // The cursor sits after "hi ", where the emoji is expected to go.
        field.setSelection(3);
        button.performClick();
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        // While the panel shows, the button offers the keyboard icon instead.
        assertEquals(R.drawable.ic_action_keyboard, icon(button));
        TextView emoji = (TextView) ((ViewGroup) panel.getContentView()).getChildAt(0);
        emoji.performClick();
        assertEquals("hi " + emoji.getText(), field.getText().toString());
        button.performClick();
        assertFalse(panel.isShowing());
        assertEquals(R.drawable.smiley, icon(button));
    }

    @Test
    public void aParsePushReachesTheRegisteredListener() throws Exception {
        JSONObject[] received = new JSONObject[1];
        // The static listener stores the parsed payload.
        RapidPushReceiver.setOnPushReceiveListener(data -> received[0] = data);
        // Uses the action and data extra that the Parse receiver reads; setting the package
        // delivers the broadcast to the app's own receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage("com.garmelia.rapidlove")
                .putExtra("com.parse.Data", "{\"alert\":\"New message\",\"senderId\":\"abc\"}"));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", received[0].getString("senderId"));
    }
}
