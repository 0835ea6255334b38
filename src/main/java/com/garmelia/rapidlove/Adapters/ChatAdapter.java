/*
 * Binds chat messages into item_chat rows, putting the signed-in user's own messages at the end
 * side on one background and the other user's at the start side on another. The user id passed in
 * decides the side by comparison with each sender's object id. Binding also serves as the read
 * receipt: an unread message from the other user is flagged read and saved when its row is shown.
 * The list is kept by reference, so its owner calls the notify methods after changing it.
 */
package com.garmelia.rapidlove.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmelia.rapidlove.Class.MessagerClass;
import com.garmelia.rapidlove.R;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    static final int MY_COLOR = Color.parseColor("#C8E6C9");
    static final int OTHER_COLOR = Color.parseColor("#E0E0E0");

    private final Context mContext;
    private final String mUserId;
    private final List<MessagerClass> mMessages;

    public ChatAdapter(Context context, String userId, List<MessagerClass> messages) {
        mContext = context;
        mUserId = userId;
        mMessages = messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MessagerClass message = mMessages.get(position);
        boolean isMe = mUserId.equals(message.getUserFrom().getObjectId());
        ((LinearLayout) holder.itemView).setGravity(isMe ? Gravity.END : Gravity.START);
        holder.body.setBackgroundColor(isMe ? MY_COLOR : OTHER_COLOR);
        holder.body.setText(message.getText());
        // Showing the other user's message tells its sender that it was seen.
        if (!isMe && "false".equals(message.getRead())) {
            // Only the exact string "false" triggers this, so a missing read value is left alone.
            // Setting the flag locally first means a later rebind of the same row finds "true" and
            // does not save again.
            message.setRead("true");
            message.saveInBackground();
        }
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView body;

        ViewHolder(View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.tvBody);
        }
    }
}
