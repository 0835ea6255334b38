/*
 * Shows the current user's recent messages in a RecyclerView and keeps them current through Parse
 * queries and live-query subscriptions. onCreateView sets up the toolbar and views, starts a first
 * full load, then subscribes to messages created for the user and to updates on messages the user
 * sent; pull-to-refresh repeats the full load. Each full load ORs a "sent by me" query with a
 * "sent to me" query, sorts newest first by updatedAt and caps the result, then replaces the
 * contents of mMessages, the list handed to the adapter, and toggles the loading and empty
 * layouts. The live client opened in onCreateView is disconnected in onDestroyView.
 */
package com.garmelia.rapidlove.Rapidlove.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.garmelia.rapidlove.Adapters.ChatListAdapter;
import com.garmelia.rapidlove.Class.MessagerListClass;
import com.garmelia.rapidlove.Class.User;
import com.garmelia.rapidlove.R;
import com.parse.ParseException;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SubscriptionHandling;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ChatListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ChatListFragment extends Fragment {

    /**
     * Upper bound passed to setLimit in every full load, counting both directions together; e.g.
     * 40 sent plus 30 received messages yields only the 50 most recently updated.
     */
    static final int MAX_CHAT_MESSAGES_TO_SHOW = 50;

    // Keep track of initial load to scroll to the newest message
    boolean mFirstLoad;

    //Swipe layout
    SwipeRefreshLayout swipeRefrsh;

    // The main RecyclerView which displays the chat Messages
    RecyclerView rvChat;

    // RelativeLayout
    RelativeLayout mLoading, mNomessages;

    // Create an ArrayList of Messages
    ArrayList<MessagerListClass> mMessages;

    // Adapter for the chat list
    ChatListAdapter mAdapter;

    /**
     * Set by the UPDATE handler just after it calls UpdateMessages; that method's callback runs
     * later, after its background query, and plays the seen sound only while this is false.
     */
    boolean myMessage;

    // Create a instance of the User
    User CurrentUser;

    // Live client of this view's subscriptions
    ParseLiveQueryClient parseLiveQueryClient;

    /**
     * Host activity, cast in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public ChatListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        ButterKnife.bind(this,view);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The cast requires the host to be an AppCompatActivity; any other activity throws
        // ClassCastException here.
        AppCompatActivity activty = (AppCompatActivity) getActivity();
        activty.setSupportActionBar(toolbar);
        activty.getSupportActionBar().setTitle("Messages");
        activty.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // One player for the incoming-message sound, created once per view and captured by the
        // CREATE handler below, which starts it for every new message.
        final MediaPlayer received = MediaPlayer.create(getActivity(),R.raw.received);
        mLoading = view.findViewById(R.id.prograss_layout);
        mNomessages = view.findViewById(R.id.no_message_layout);
        // Link the rvChat
        rvChat = view.findViewById(R.id.rvChat);
        swipeRefrsh = view.findViewById(R.id.swiperefreshlayout);
        //Show the refresh indicator
        swipeRefrsh.setRefreshing(true);
        // Show loading, hide the empty view
        mLoading.setVisibility(View.VISIBLE);
        mNomessages.setVisibility(View.GONE);
        //Current User
        CurrentUser = (User) User.getCurrentUser();
        //Refresh Messages
        refreshMessages();
        //Array List
        mMessages = new ArrayList<>();
        // Read only by the pull-to-refresh listener, so only its first successful load scrolls to
        // the top.
        mFirstLoad = true;
        //Current Id
        final String CurrentId = ParseUser.getCurrentUser().getObjectId();
        //Adapter
        mAdapter = new ChatListAdapter(getActivity(), CurrentId, mMessages);
        // Later changes edit mMessages in place and then call notifyDataSetChanged, relying on the
        // adapter reading this same list.
        rvChat.setAdapter(mAdapter);
        //Layout Management
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvChat.setLayoutManager(linearLayoutManager);
        //Live Client
        parseLiveQueryClient = null;
        try {
            // The endpoint comes from a string resource; if it is not a valid URI the exception is
            // only printed and the client stays null.
            parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(new URI(getString(R.string.parse_live_query_url)));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        //Query
        ParseQuery<MessagerListClass> parseQuery = ParseQuery.getQuery(MessagerListClass.class);

        // Matches messages whose toUserId is the current user, so the handler below fires for each
        // newly created message addressed to them.
        parseQuery.whereEqualTo("toUserId", CurrentUser);

        assert parseLiveQueryClient != null;
        SubscriptionHandling<MessagerListClass> subscriptionHandling = parseLiveQueryClient.subscribe(parseQuery);

        // Only CREATE events are handled on this subscription; other events on received messages
        // get no handler.
        subscriptionHandling.handleEvent(SubscriptionHandling.Event.CREATE, new SubscriptionHandling.HandleEventCallback<MessagerListClass>() {
            @Override
            public void onEvent(ParseQuery<MessagerListClass> query, final MessagerListClass object) {
                // Index 0 holds the newest message, matching the descending updatedAt order of the
                // full queries, so the view scrolls to position 0. The list is changed on the UI
                // thread, where the adapter reads it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMessages.add(0,object);
                        mAdapter.notifyDataSetChanged();
                        rvChat.scrollToPosition(0);
                        received.start();
                        // The list now holds at least one entry, so the empty view is hidden.
                        mNomessages.setVisibility(View.GONE);
                    }
                });

            }
        });

        ParseQuery<MessagerListClass> UpdateQuery = ParseQuery.getQuery(MessagerListClass.class);

        // Messages the current user sent; the handler below reacts when one of them is saved again
        // on the server.
        UpdateQuery.whereEqualTo("fromUserId", CurrentUser);

        SubscriptionHandling<MessagerListClass> subscriptionHandling2 = parseLiveQueryClient.subscribe(UpdateQuery);


        subscriptionHandling2.handleEvent(SubscriptionHandling.Event.UPDATE, new SubscriptionHandling.HandleEventCallback<MessagerListClass>() {
            @Override
            public void onEvent(ParseQuery<MessagerListClass> query, final MessagerListClass message) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts a fresh full load in the background; the list is replaced in that
                        // query's callback, not here.
                        UpdateMessages();
                        // Compares the updated message's sender id with the current user's id;
                        // e.g. equal ids give false, which lets the seen sound play in
                        // UpdateMessages.
                        myMessage = !message.getUserFrom().getObjectId().equals(CurrentUser.getObjectId());
                        // Notifies with the list as it is now, before the reload started above has
                        // returned.
                        mAdapter.notifyDataSetChanged();
                        rvChat.scrollToPosition(0);
                    }
                });
            }
        });




        // Pull-to-refresh repeats the same OR query as refreshMessages, but scrolls to the top
        // only on the first successful load, as tracked by mFirstLoad.
        swipeRefrsh.setOnRefreshListener(() -> {
            //Messages sent by me
            final ParseQuery<MessagerListClass> messageFromQuery = MessagerListClass.getMessageQuery();
            messageFromQuery.whereEqualTo("fromUserId", CurrentUser);
            //Messages sent to me
            final ParseQuery<MessagerListClass> messageToQuery = MessagerListClass.getMessageQuery();
            messageToQuery.whereEqualTo("toUserId", CurrentUser);
            //Messages to query
            List<ParseQuery<MessagerListClass>> messageQueries = new ArrayList<ParseQuery<MessagerListClass>>();
            messageQueries.add(messageFromQuery);
            messageQueries.add(messageToQuery);
            //Get


            final ParseQuery<MessagerListClass> messageQuery = ParseQuery.or(messageQueries);
            // Newest first, so index 0 is the most recently updated message, the same position
            // where live inserts go.
            messageQuery.orderByDescending("updatedAt");
            messageQuery.setLimit(MAX_CHAT_MESSAGES_TO_SHOW);
            messageQuery.findInBackground((List<MessagerListClass> messages,ParseException e) -> {
                if (e == null) {
                    // Make Messages Visible
                    if (messages.size() == 0){
                        mLoading.setVisibility(View.GONE);
                        mNomessages.setVisibility(View.VISIBLE);
                        swipeRefrsh.setRefreshing(false);
                    }
                    // The body runs only when the result is non-empty; it replaces mMessages with
                    // the whole result, notifies the adapter and hides both status layouts.
                    for (int i = 0; i < messages.size(); i++) {
                        mMessages.clear();
                        mMessages.addAll(messages);
                        mAdapter.notifyDataSetChanged();

                        if (mFirstLoad) {
                            rvChat.scrollToPosition(0);
                            mFirstLoad = false;
                        }
                        mLoading.setVisibility(View.GONE);
                        mNomessages.setVisibility(View.GONE);
                        swipeRefrsh.setRefreshing(false);
                    }
                } else {
                    // On failure both status layouts are hidden and the indicator stops, so the
                    // list keeps whatever it held before.
                    Log.e("message", "Error Loading Messages" + e);
                    // Make messages Gone
                    mLoading.setVisibility(View.GONE);
                    mNomessages.setVisibility(View.GONE);
                    swipeRefrsh.setRefreshing(false);
                }
            });

        });


        return view;
    }

    /**
     * Initial full load, started from onCreateView; same query as pull-to-refresh, but every
     * success here scrolls to position 0 rather than only the first.
     */
    void refreshMessages() {
        //Messages sent by me
        final ParseQuery<MessagerListClass> messageFromQuery = MessagerListClass.getMessageQuery();
        messageFromQuery.whereEqualTo("fromUserId", CurrentUser);
        //Messages sent to me
        final ParseQuery<MessagerListClass> messageToQuery = MessagerListClass.getMessageQuery();
        messageToQuery.whereEqualTo("toUserId", CurrentUser);
        //Messages to query
        List<ParseQuery<MessagerListClass>> messageQueries = new ArrayList<ParseQuery<MessagerListClass>>();
        messageQueries.add(messageFromQuery);
        messageQueries.add(messageToQuery);
        //Get
        final ParseQuery<MessagerListClass> messageQuery = ParseQuery.or(messageQueries);
        messageQuery.orderByDescending("updatedAt");
        messageQuery.setLimit(MAX_CHAT_MESSAGES_TO_SHOW);
        messageQuery.findInBackground((List<MessagerListClass> messages,ParseException e) -> {
            if (e == null) {
                // Make Messages Visible
                if (messages.size() == 0){
                    mLoading.setVisibility(View.GONE);
                    mNomessages.setVisibility(View.VISIBLE);
                    swipeRefrsh.setRefreshing(false);
                }
                // Runs only for a non-empty result; its body swaps in the whole result and clears
                // the loading, empty and refreshing states.
                for (int i = 0; i < messages.size(); i++) {
                    mMessages.clear();
                    mMessages.addAll(messages);
                    mAdapter.notifyDataSetChanged();
                    rvChat.scrollToPosition(0);
                    mLoading.setVisibility(View.GONE);
                    mNomessages.setVisibility(View.GONE);
                    swipeRefrsh.setRefreshing(false);
                }
            } else {
                // Errors are logged and both status layouts hidden, so the screen shows the prior
                // list, or nothing, without a message.
                Log.e("message", "Error Loading Messages" + e);
                // Make messages Gone
                mLoading.setVisibility(View.GONE);
                mNomessages.setVisibility(View.GONE);
                swipeRefrsh.setRefreshing(false);
            }
        });
    }

    /**
     * Reload used after a sent message changes: on a non-empty result it replaces mMessages and
     * plays the seen sound when myMessage is false. An empty result or an error leaves the list
     * untouched, and errors are only logged, with no change to the status layouts.
     */
    void UpdateMessages() {
        //Messages sent by me
        final ParseQuery<MessagerListClass> messageFromQuery = MessagerListClass.getMessageQuery();
        messageFromQuery.whereEqualTo("fromUserId", CurrentUser);
        //Messages sent to me
        final ParseQuery<MessagerListClass> messageToQuery = MessagerListClass.getMessageQuery();
        messageToQuery.whereEqualTo("toUserId", CurrentUser);
        //Messages to query
        List<ParseQuery<MessagerListClass>> messageQueries = new ArrayList<ParseQuery<MessagerListClass>>();
        messageQueries.add(messageFromQuery);
        messageQueries.add(messageToQuery);
        //Get
        final ParseQuery<MessagerListClass> messageQuery = ParseQuery.or(messageQueries);
        messageQuery.orderByDescending("updatedAt");
        messageQuery.setLimit(MAX_CHAT_MESSAGES_TO_SHOW);
        messageQuery.findInBackground((List<MessagerListClass> messages, ParseException e) -> {
            if (e == null) {
                if (messages.size() > 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!myMessage) {
                                // Each sound gets its own player, released when it has played.
                                final MediaPlayer seen = MediaPlayer.create(getActivity(),R.raw.seen);
                                seen.setOnCompletionListener(MediaPlayer::release);
                                seen.start();
                            }
                            mAdapter.notifyDataSetChanged();
                            rvChat.scrollToPosition(0);
                        }
                    });
                    // Make Messages Visible
                    mMessages.clear();
                    // Replaces the shared list with the full result, at most
                    // MAX_CHAT_MESSAGES_TO_SHOW messages, newest first.
                    mMessages.addAll(messages);
                    mAdapter.notifyDataSetChanged();
                    rvChat.scrollToPosition(0);
                }
            } else {
                Log.e("message", "Error Loading Messages" + e);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The subscriptions belong to this view: a new view subscribes again.
        parseLiveQueryClient.disconnect();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; any other context throws at once and the
        // attach fails.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer holds the activity.
        mListener = null;
    }

    public OnFragmentInteractionListener getmListener() {
        return mListener;
    }

    /**
     * Replaces the listener directly, without the instanceof check that onAttach applies.
     */
    public void setmListener(OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
