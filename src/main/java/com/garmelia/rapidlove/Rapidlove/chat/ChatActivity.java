/*
 * Shows a one-to-one chat between the logged-in user and the user whose object id arrives in the
 * intent, backed by Parse. onCreate fetches that user, fills the header and then loads the latest
 * messages in both directions into a reversed RecyclerView. setupMessagePosting builds the shared
 * message list and adapter and handles sending. Two LiveQuery subscriptions keep the list current:
 * new incoming messages are inserted at index 0, and updates to the user's own messages trigger a
 * full reload. Sending saves the message, may call a cloud function for a push, and updates or
 * creates the conversation's MessageList row.
 */
package com.garmelia.rapidlove.Rapidlove.chat;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmelia.rapidlove.Adapters.ChatAdapter;
import com.garmelia.rapidlove.Class.MessagerClass;
import com.garmelia.rapidlove.Class.MessagerListClass;
import com.garmelia.rapidlove.Class.User;
import com.garmelia.rapidlove.Push.RapidOnPushReceiveListener;
import com.garmelia.rapidlove.Push.RapidPushReceiver;
import com.garmelia.rapidlove.R;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SubscriptionHandling;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Caps both the first load and every reload to this many messages, counted across both
     * directions and taken newest first by createdAt.
     */
    static final int MAX_CHAT_MESSAGES_TO_SHOW = 50;
    /**
     * Intent extra key holding the object id of the other user; callers must put it, since the
     * user fetch and the incoming-message subscription both depend on it.
     */
    public static String EXTRA_USER_TO_ID = "user_to_id";


    /**
     * The other participant, null until the background fetch in onCreate succeeds; the send button
     * does nothing while it is null.
     */
    User mUser;
    /**
     * The logged-in user cast to User; a logged-in session is required, because queries and new
     * messages reference it directly.
     */
    User CurrentUser;
    String userToId;
    /**
     * Set by the UPDATE subscription just before UpdateMessages runs; when false, the reload plays
     * the seen sound.
     */
    boolean myMessage;

    TextView mName;
    TextView mStatus;
    ImageView mback;
    SwipeRefreshLayout swipeRefrsh;
    CircleImageView mProfile;
    CircleImageView otherProfile;
    RelativeLayout mLoading;
    RelativeLayout mNomessages;
    RecyclerView rvChat;
    /**
     * Backing list shared with mAdapter; index 0 is the newest message, which the reversed layout
     * draws at the bottom.
     */
    ArrayList<MessagerClass> mMessages;
    ImageView btSend;
    boolean mFirstLoad;
    EmojiconEditText etMessage;
    ChatAdapter mAdapter;
    ImageView mMore;
    EmojIconActions emojIcon;
    ImageView emojiImageView;
    View rootView;
    ParseLiveQueryClient parseLiveQueryClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Registers this screen with the static push receiver; onDestroy clears it again so the
        // receiver does not keep a reference to a destroyed activity.
        RapidPushReceiver.setOnPushReceiveListener(new OnPushReceiveListener());
        // Player for the incoming-message sound, started from the CREATE subscription callback.
        final MediaPlayer received = MediaPlayer.create(this,R.raw.received);


        rootView = findViewById(R.id.root_view);

        mName=findViewById(R.id.textView3);
        mStatus=findViewById(R.id.textView5);
        mProfile=findViewById(R.id.ivLogo);
        otherProfile=findViewById(R.id.imageView5);
        mMore=findViewById(R.id.send_private);
        mback=findViewById(R.id.new_post);
        emojiImageView =findViewById(R.id.imageView4);
        etMessage=findViewById(R.id.txt_msg);
        mLoading=findViewById(R.id.prograss_layout);
        mNomessages=findViewById(R.id.no_message_layout);

        // Links the emoji picker to the message field; the icon toggles between the keyboard
        // drawable and the smiley drawable.
        emojIcon = new EmojIconActions(this,rootView,etMessage, emojiImageView);
        emojIcon.ShowEmojIcon();
        emojIcon.setIconsIds(R.drawable.ic_action_keyboard, R.drawable.smiley);

        // The loading overlay stays visible until refreshMessages gets a result, and the
        // empty-state view stays hidden until then.
        mLoading.setVisibility(View.VISIBLE);
        mNomessages.setVisibility(View.GONE);

        CurrentUser = (User) ParseUser.getCurrentUser();

        mback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // userToId comes only from the intent; the user fetch, the message queries and the
        // subscription filter all depend on it.
        Intent mProfileIntent = getIntent();
        userToId = mProfileIntent.getStringExtra(EXTRA_USER_TO_ID);


        ParseQuery<User> getUserTo = User.getUserQuery();
        // With CACHE_THEN_NETWORK the callback can run twice, first with the cached user and then
        // with the network result, so the header is filled and refreshMessages is called once for
        // each.
        getUserTo.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        getUserTo.getInBackground(userToId, (user, e) -> {
            if (e == null) {
                // mUser must be set before refreshMessages runs, because both of its queries
                // filter on it.
                mUser=user;

                mName.setText(mUser.getColFirstName()+" "+mUser.getColLastName());
                // An empty photo URL shows the default drawable directly; otherwise Picasso loads
                // the URL, showing the same drawable while loading and if loading fails.
                if (mUser.getPhotoUrl().isEmpty()){
                    mProfile.setImageResource(R.drawable.profile_default_photo);
                }else{
                    Picasso.with(getApplicationContext()).load(mUser.getPhotoUrl()).fit()
                            .placeholder(R.drawable.profile_default_photo)
                            .error(R.drawable.profile_default_photo)
                            .into(mProfile);
                }

                // Applies the same empty-URL rule to the second avatar view.
                if (mUser.getPhotoUrl().isEmpty()){
                    otherProfile.setImageResource(R.drawable.profile_default_photo);
                }else{
                    Picasso.with(getApplicationContext()).load(mUser.getPhotoUrl()).fit()
                            .placeholder(R.drawable.profile_default_photo)
                            .error(R.drawable.profile_default_photo)
                            .into(otherProfile);
                }

                // With a last-active value the status comes from getOnlineTime: exactly "Online"
                // is shown unchanged, and any other value, such as "5 min ago", becomes "last
                // seen: 5 min ago". Without it, an online status of "online" shows "online" and
                // any other value shows "offline".
                if(mUser.getLastActive() != null) {
                    if(mUser.getOnlineTime().equals("Online")){
                        mStatus.setText(mUser.getOnlineTime());

                    }else{
                        mStatus.setText("last seen: " + mUser.getOnlineTime());
                    }
                }else{
                    if (mUser.getOnlineStatus().equals("online")){
                        mStatus.setText("online");
                    }else{
                        mStatus.setText("offline");
                    }

                }
                // Runs only after a successful user fetch, because the history queries need mUser.
                refreshMessages();
            } else {
                Toast.makeText(this,"Error finding this User!", Toast.LENGTH_SHORT).show();
            }
        });

        // Must run before the subscriptions are registered, because their callbacks use mMessages,
        // mAdapter and rvChat, which are created there.
        setupMessagePosting();

        parseLiveQueryClient = null;
        try {
            // The LiveQuery server URL comes from a string resource; if it is not a valid URI, the
            // exception is only printed and the client stays null.
            parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(new URI(getString(R.string.parse_live_query_url)));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        ParseQuery<MessagerClass> parseQuery = ParseQuery.getQuery(MessagerClass.class);
        // Matches messages sent by the other user to the current user. The sender is built from
        // userToId without a fetch, so this subscription does not wait for mUser.
        parseQuery.whereEqualTo("toUserId",CurrentUser);
        parseQuery.whereEqualTo("fromUserId", ParseObject.createWithoutData(User.class, userToId));

        // Connect to Parse LiveQuery server and listen for new objects
        assert parseLiveQueryClient != null;
        SubscriptionHandling<MessagerClass> subscriptionHandling = parseLiveQueryClient.subscribe(parseQuery);
        // Only CREATE events are handled, so edits or deletions of incoming messages do not reach
        // this list through this subscription.
        subscriptionHandling.handleEvent(SubscriptionHandling.Event.CREATE, new SubscriptionHandling.HandleEventCallback<MessagerClass>() {
            @Override
            public void onEvent(ParseQuery<MessagerClass> query, final MessagerClass message) {

                // LiveQuery events arrive off the main thread, so list and view changes are posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //add your message to list
                        mMessages.add(0, message); //add incoming message to list
                        mAdapter.notifyDataSetChanged(); //make sure you call this to update RecyclerView adapter
                        rvChat.scrollToPosition(0);

                        received.start();
                        mNomessages.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Matches every message the current user has sent, to any recipient.
        ParseQuery<MessagerClass> UpdateQuery = ParseQuery.getQuery(MessagerClass.class);
        UpdateQuery.whereEqualTo("fromUserId",CurrentUser);

        SubscriptionHandling<MessagerClass> subscriptionHandling2 = parseLiveQueryClient.subscribe(UpdateQuery);
        // Only UPDATE events are handled; any change to a sent message, such as its read flag,
        // triggers a full reload of this conversation.
        subscriptionHandling2.handleEvent(SubscriptionHandling.Event.UPDATE, new SubscriptionHandling.HandleEventCallback<MessagerClass>() {
            @Override
            public void onEvent(ParseQuery<MessagerClass> query, final MessagerClass message) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // UpdateMessages only starts a background fetch; its result arrives later
                        // in a callback, so myMessage, set on the next line, is already set when
                        // that callback reads it.
                        UpdateMessages();
                        myMessage = !message.getUserFrom().getObjectId().equals(CurrentUser.getObjectId());

                        mAdapter.notifyDataSetChanged(); //make sure you call this to update RecyclerView adapter
                        rvChat.scrollToPosition(0);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnecting closes the LiveQuery connection so that no subscription callbacks reach
        // this activity after it is destroyed.
        parseLiveQueryClient.disconnect();
        RapidPushReceiver.setOnPushReceiveListener(null);
    }

    private class OnPushReceiveListener implements RapidOnPushReceiveListener {
        @Override
        public void onPushReceive(JSONObject jsonObject) {


        }
    }

    // Setup button event handler which posts the entered message
    void setupMessagePosting() {
        // Player for the sent sound, started after each successful save.
        final MediaPlayer sent = MediaPlayer.create(this,R.raw.send);

        btSend = findViewById(R.id.imageView2);
        rvChat =  findViewById(R.id.rvChat);
        // The list is created once here and only cleared and refilled later, so the adapter keeps
        // the same reference for the life of the screen.
        mMessages = new ArrayList<>();
        mFirstLoad = true;

        // The adapter gets the current user's id, which it can compare with each message's sender.
        final String userId = ParseUser.getCurrentUser().getObjectId();
        mAdapter = new ChatAdapter(ChatActivity.this, userId, mMessages);
        rvChat.setAdapter(mAdapter);


        // associate the LayoutManager with the RecylcerView
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ChatActivity.this);
        rvChat.setLayoutManager(linearLayoutManager);
        // A reversed layout draws index 0 at the bottom, which fits the newest-first order of
        // mMessages.
        linearLayoutManager.setReverseLayout(true);


        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String data = etMessage.getText().toString();

                // Sending needs non-empty text and a loaded mUser. Whitespace-only text still
                // counts as non-empty.
                if (!etMessage.getText().toString().isEmpty() && mUser != null) {

                    final MessagerClass message = new MessagerClass();
                    message.setText(data);
                    message.setFrom(CurrentUser);
                    message.setTo(mUser);
                    // The read flag is stored as the string "false", not as a boolean.
                    message.setRead("false");


                    // The save runs in the background. The message is added to mMessages further
                    // down, before this callback can run, so on failure the remove finds it.
                    message.saveInBackground(e -> {
                        // The push is attempted only when the save succeeded and the other user
                        // has an installation. A user with no installation still gets the
                        // conversation update below.
                        if (e == null && mUser.getInstallation()!= null) {

                            String instalation =  mUser.getInstallation().getObjectId();

                            // Parameters for the sendPush cloud function: the target installation
                            // id, a type of 1, the message text, the sender's full name, and both
                            // user ids.
                            Map<String, Object> params = new HashMap<>();
                            params.put("instalation", instalation);
                            params.put("type", 1);
                            params.put("message", data);
                            params.put("senderName", CurrentUser.getColFirstName() + " " + CurrentUser.getColLastName());
                            params.put("senderId", CurrentUser.getObjectId());
                            params.put("receiverId", mUser.getObjectId());
                            params.put("useMasterKey", true);

                            // The result and any error of the push call are ignored, so a failed
                            // push never affects the saved message or the screen.
                            ParseCloud.callFunctionInBackground("sendPush", params, new FunctionCallback<String>() {
                                @Override
                                public void done(String result, ParseException e) {


                                }
                            });
                        }
                        // The conversation is updated whether or not the other user can get pushes.
                        if (e == null) {

                            // The MessageList row summarises the conversation. The row for current
                            // user to other user is looked up first; if none is found, the reverse
                            // direction is tried, and a new row is created only if neither exists.
                            // Either way the row ends up holding the latest text, this sender,
                            // this recipient and "false" for read.
                            ParseQuery<MessagerListClass> query = ParseQuery.getQuery("MessageList");
                            query.whereEqualTo("fromUserId", CurrentUser);
                            query.whereEqualTo("toUserId", mUser);
                            query.getFirstInBackground(new GetCallback<MessagerListClass>() {
                                @Override
                                public void done(MessagerListClass object, ParseException e) {
                                    if (e == null) {

                                        ParseQuery<MessagerListClass> query2 = ParseQuery.getQuery("MessageList");
                                        // The found row is fetched again by its object id before
                                        // it is overwritten and saved.
                                        query2.getInBackground(object.getObjectId(), new GetCallback<MessagerListClass>() {
                                            @Override
                                            public void done(MessagerListClass object, ParseException e) {
                                                if (e == null) {
                                                    object.setText(data);
                                                    object.setFrom(CurrentUser);
                                                    object.setTo(mUser);
                                                    object.setRead("false");
                                                    object.saveInBackground();
                                                }
                                            }
                                        });

                                    } else {
                                        // The first lookup returned an error, which includes the
                                        // case where no row exists for that direction, so the
                                        // reverse direction is tried here.
                                        ParseQuery<MessagerListClass> query = ParseQuery.getQuery("MessageList");
                                        query.whereEqualTo("toUserId", CurrentUser);
                                        query.whereEqualTo("fromUserId", mUser);
                                        query.getFirstInBackground(new GetCallback<MessagerListClass>() {
                                            @Override
                                            public void done(MessagerListClass object, ParseException e) {
                                                if (e == null) {

                                                    ParseQuery<MessagerListClass> query2 = ParseQuery.getQuery("MessageList");
                                                    query2.getInBackground(object.getObjectId(), new GetCallback<MessagerListClass>() {
                                                        @Override
                                                        public void done(MessagerListClass object, ParseException e) {
                                                            if (e == null) {
                                                                // Overwriting from and to flips a row first created
                                                                // by the other user, so after this save it reads
                                                                // from the current user to the other user.
                                                                object.setText(data);
                                                                object.setFrom(CurrentUser);
                                                                object.setTo(mUser);
                                                                object.setRead("false");
                                                                object.saveInBackground();
                                                            }
                                                        }
                                                    });

                                                } else {

                                                    // No row exists in either direction, so a new
                                                    // summary row is created for this conversation.
                                                    final MessagerListClass messageList = new MessagerListClass();
                                                    messageList.setText(data);
                                                    messageList.setFrom(CurrentUser);
                                                    messageList.setTo(mUser);
                                                    messageList.setRead("false");

                                                    messageList.saveInBackground();
                                                }

                                            }
                                        });

                                    }
                                }
                            });





                            // Runs without waiting for the MessageList update, which continues in
                            // the background.
                            sent.start();
                            mAdapter.notifyDataSetChanged(); //make sure you call this to update RecyclerView adapter
                            rvChat.scrollToPosition(0);

                        } else {
                            // Undoes the entry added before the save finished, so a failed message
                            // does not stay on screen.
                            mMessages.remove(message);
                            mAdapter.notifyDataSetChanged();
                            Toast.makeText(ChatActivity.this, "Error sending this message!", Toast.LENGTH_SHORT).show();
                        }
                    });

                    mNomessages.setVisibility(View.GONE);


                    // The message is shown at once, at index 0, before the save finishes; the save
                    // callback either keeps it or removes it.
                    mMessages.add(0, message); //add outgoing message to list
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mAdapter.notifyDataSetChanged(); //make sure you call this to update RecyclerView adapter
                            rvChat.scrollToPosition(0);

                        }
                    });

                        // Clears the field only after the message object has copied the text into
                        // data.
                        etMessage.setText(null);
                }

            }
        });
    }

    void refreshMessages() {

        // The conversation is the OR of the two directions between the current user and mUser.
        // Both queries use mUser, so this runs only after it is loaded.
        ParseQuery<MessagerClass> messageFromQuery = MessagerClass.getMessageQuery();
        messageFromQuery.whereEqualTo("fromUserId", CurrentUser);
        messageFromQuery.whereEqualTo("toUserId", mUser);

        ParseQuery<MessagerClass> messageToQuery = MessagerClass.getMessageQuery();
        messageToQuery.whereEqualTo("toUserId", CurrentUser);
        messageToQuery.whereEqualTo("fromUserId", mUser);

        List<ParseQuery<MessagerClass>> messageQueries = new ArrayList<>();
        messageQueries.add(messageFromQuery);
        messageQueries.add(messageToQuery);
        ParseQuery<MessagerClass> messageQuery = ParseQuery.or(messageQueries);
        // With CACHE_THEN_NETWORK the callback can run once with cached messages and again with
        // network messages, so the list may fill twice.
        messageQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        // Newest first, matching index 0 at the bottom of the reversed list; with the limit this
        // is the latest 50 messages.
        messageQuery.orderByDescending("createdAt");
        messageQuery.setLimit(MAX_CHAT_MESSAGES_TO_SHOW);
        messageQuery.findInBackground((messages, e) -> {
            if (e == null) {

                // An empty result hides the loader and shows the empty-state view; a non-empty
                // result replaces mMessages with the fetched page and hides both views.
                if(messages.size() == 0){
                    mLoading.setVisibility(View.GONE);
                    mNomessages.setVisibility(View.VISIBLE);
                }

                for (int i=0;i < messages.size();i++){

                    mMessages.clear();
                    mMessages.addAll(messages); //Find and show the most recent 50 messages
                    mAdapter.notifyDataSetChanged(); //update adapter
                    rvChat.scrollToPosition(0);
                    mLoading.setVisibility(View.GONE);
                    mNomessages.setVisibility(View.GONE);
                }
            } else {
                // On error both overlays are hidden, leaving the list as it was.
                mLoading.setVisibility(View.GONE);
                mNomessages.setVisibility(View.GONE);
            }
        });


    }


    void UpdateMessages(){

        // Runs the same OR query as refreshMessages, but without a cache policy, so only network
        // results arrive and the callback runs once.
        ParseQuery<MessagerClass> messageFromQuery = MessagerClass.getMessageQuery();
        messageFromQuery.whereEqualTo("fromUserId", CurrentUser);
        messageFromQuery.whereEqualTo("toUserId", mUser);

        ParseQuery<MessagerClass> messageToQuery = MessagerClass.getMessageQuery();
        messageToQuery.whereEqualTo("toUserId", CurrentUser);
        messageToQuery.whereEqualTo("fromUserId", mUser);

        List<ParseQuery<MessagerClass>> messageQueries = new ArrayList<>();
        messageQueries.add(messageFromQuery);
        messageQueries.add(messageToQuery);
        ParseQuery<MessagerClass> messageQuery = ParseQuery.or(messageQueries);

        messageQuery.orderByDescending("createdAt");
        messageQuery.setLimit(MAX_CHAT_MESSAGES_TO_SHOW);
        messageQuery.findInBackground((messages, e) -> {
            if (e == null) {

                // An empty result leaves the current list unchanged instead of clearing it.
                if(messages.size() > 0){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // myMessage false plays the seen sound before the list is replaced.
                            if (!myMessage){
                                // Each sound gets its own player, released when it has played.
                                final MediaPlayer seen = MediaPlayer.create(ChatActivity.this,R.raw.seen);
                                seen.setOnCompletionListener(MediaPlayer::release);
                                seen.start();
                            }
                            // Clearing and refilling the same list keeps the adapter's reference
                            // valid, so notifyDataSetChanged redraws the fresh page.
                            mMessages.clear();
                            mMessages.addAll(messages);
                            mAdapter.notifyDataSetChanged(); //make sure you call this to update RecyclerView adapter
                            rvChat.scrollToPosition(0);
                        }
                    });


                }
            } else {
                // Errors are only logged; the list keeps its previous contents.
                Log.e("message", "Error Loading Messages" + e);
            }
        });
    }
}
