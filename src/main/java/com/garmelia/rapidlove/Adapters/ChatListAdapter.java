/*
 * Binds one row per conversation: the other participant's name and photo, the conversation's last
 * message text, and a tap that opens the chat with that participant. The other participant is
 * whichever of sender and recipient is not the signed-in user id. A row whose user is only a
 * pointer is shown without a name while that user is fetched in the background. Once the fetch
 * succeeds the whole list is redrawn, and the normal branch fills the row in.
 */
package com.garmelia.rapidlove.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmelia.rapidlove.Class.MessagerListClass;
import com.garmelia.rapidlove.Class.User;
import com.garmelia.rapidlove.R;
import com.garmelia.rapidlove.Rapidlove.chat.ChatActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    private final Context mContext;
    private final String mUserId;
    private final List<MessagerListClass> mMessages;

    public ChatListAdapter(Context context, String userId, List<MessagerListClass> messages) {
        mContext = context;
        mUserId = userId;
        mMessages = messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MessagerListClass conversation = mMessages.get(position);
        // Example: with mUserId "A", a row from A to B yields B, and a row from B to A also yields
        // B.
        User other = mUserId.equals(conversation.getUserFrom().getObjectId())
                ? conversation.getUserTo() : conversation.getUserFrom();
        holder.lastMessage.setText(conversation.getText());
        // Set before the early return, so a row can be opened while its user is still loading;
        // only the object id is needed.
        holder.itemView.setOnClickListener(v -> mContext.startActivity(new Intent(mContext, ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_USER_TO_ID, other.getObjectId())));
        // Rows that arrive live carry the other user as a bare pointer.
        if (!other.isDataAvailable()) {
            // Cleared because a recycled holder would otherwise still show the previous row's
            // name.
            holder.name.setText(null);
            other.fetchIfNeededInBackground((user, e) -> {
                if (e == null) {
                    // Rebinds every row. The fetched user now reports its data as available, so
                    // the next bind takes the full branch. On failure the name stays blank until
                    // something else rebinds it.
                    notifyDataSetChanged();
                }
            });
            return;
        }
        holder.name.setText(other.getColFirstName() + " " + other.getColLastName());
        // getPhotoUrl returns an empty string, never null, when the column is absent, so this
        // catches users with no photo.
        if (other.getPhotoUrl().isEmpty()) {
            holder.photo.setImageResource(R.drawable.profile_default_photo);
        } else {
            // fit() scales the image to the ImageView; the default photo covers both the loading
            // state and a failed download.
            Picasso.with(mContext).load(other.getPhotoUrl()).fit()
                    .placeholder(R.drawable.profile_default_photo)
                    .error(R.drawable.profile_default_photo)
                    .into(holder.photo);
        }
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView lastMessage;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.ivPhoto);
            name = itemView.findViewById(R.id.tvName);
            lastMessage = itemView.findViewById(R.id.tvLastMessage);
        }
    }
}
