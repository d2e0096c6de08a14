/*
 * Fills a RecyclerView with conversation rows from a copied list of ConversationEntry objects,
 * showing each recipient's identity, the last stored message and an avatar. The avatar is decoded
 * from the recipient's stored image bytes, or else a stock drawable is chosen from the gender
 * saved in AppPreferences. Tapping a row's container stores home state 2 in the preferences and
 * starts Overflow with the member and conversation ids; avatar taps go to onAvatarClick. The
 * constructor must receive an AppCompatActivity, because it takes that activity's support fragment
 * manager.
 */
package com.dravizo.vivi.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravizo.vivi.R;
import com.dravizo.vivi.activities.Overflow;
import com.dravizo.vivi.pojos.ConversationEntry;
import com.dravizo.vivi.pojos.MessageEntry;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;

    private FragmentManager fragmentManager;
    private AppPreferences session;

    private List<ConversationEntry> conversations = Collections.emptyList();

    public ConversationAdapter() {
    }

    // Constructor for our custom Adapter
    public ConversationAdapter(Context context, List<ConversationEntry> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The list is copied, so later changes to the caller's list do not reach this adapter.
        this.conversations = new ArrayList<>(list);
        // Throws ClassCastException when context is not an AppCompatActivity.
        this.fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
        session = new AppPreferences(context);
    }

    /**
     * Queries the stored MessageEntry rows whose cuid equals uniqueid and returns the content of
     * the last one, in the order the query returns them. With no rows the result is an empty
     * string. This runs on every bind of a row.
     */
    private String getLastMessage(String uniqueid) {
        String res = "";
        List<MessageEntry> messages = MessageEntry.find(MessageEntry.class, "cuid=?", uniqueid);
        if(!messages.isEmpty()) res = messages.get(messages.size() - 1).getContent();
        return res;
    }

    /**
     * Home state 2 is stored before the launch. The extras carry muid (the recipient's id), cuid
     * (the conversation id) and key as the int 1.
     */
    private void openConversation(String muid, String cuid) {
        session.setHomestate(2);
        Intent intent = new Intent(this.context, Overflow.class);
        Bundle extras = new Bundle();
        extras.putString("muid", muid);
        Log.e("Debug", "cuid sent from conversation adapter" + cuid);
        extras.putString("cuid", cuid);
        extras.putInt("key", 1);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    private void onAvatarClick() {

    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    // Only one row type is used
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch(viewType) {
            case 0:
                View v = inflater.inflate(R.layout.conversation_row, parent, false);
                viewHolder = new ConversationViewHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch(getItemViewType(position)) {
            case 0:
                // Any NullPointerException during binding, such as one from an entry without a
                // recipient, is caught and ignored, so the row keeps the fields set before it was
                // thrown.
                try {
                    ConversationViewHolder mViewHolder = (ConversationViewHolder) holder;
                    ConversationEntry entry = conversations.get(position);
                    mViewHolder.recipientView.setText(entry.getRecipient().getIdentity());
                    mViewHolder.lastMessageView.setText(getLastMessage(entry.getUniqueid()));
                    // Only a non-null, non-empty byte array is decoded; otherwise a stock drawable
                    // is used.
                    if (entry.getRecipient().getAvatar() != null && entry.getRecipient().getAvatar().length > 0) {
                        mViewHolder.avatarView.setImageBitmap(AppUtils.decodeBitmap(entry.getRecipient().getAvatar()));
                    } else {
                        // When the saved gender equals the male string the female drawable is
                        // shown, and for any other value the male one.
                        if(session.getGender().equals(context.getString(R.string.male))) mViewHolder.avatarView.setImageResource(R.drawable.avatar_female);
                        else mViewHolder.avatarView.setImageResource(R.drawable.avatar_male);
                    }
                }catch(NullPointerException e) {}
                break;
        }
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout container;
        TextView recipientView;
        TextView lastMessageView;
        ImageView avatarView;


        public ConversationViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.conversation_container);
            recipientView = (TextView) itemView.findViewById(R.id.recipient);
            lastMessageView = (TextView) itemView.findViewById(R.id.last_message);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar);

            // Both the avatar and the container send their clicks to onClick, which tells them
            // apart by view id.
            avatarView.setOnClickListener(this);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.conversation_container) {
                // The holder's current adapter position is read at click time and used as the
                // index into conversations.
                int position = getAdapterPosition();
                String muid = conversations.get(position).getRecipient().getUniqueid();
                String cuid = conversations.get(position).getUniqueid();
                openConversation(muid, cuid);
            }
            if(v.getId() == R.id.avatar) onAvatarClick();

        }
    }
}
