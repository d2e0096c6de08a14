/*
 * RecyclerView adapter over a copy of the message list given at construction. Messages of type 1
 * use view type 0 and the message_row_item layout; all others use view type 1 and the incoming
 * layout. Both kinds bind the content text and a time-ago string built from createdAt. The
 * no-argument constructor leaves an empty list with a null context and inflater.
 */
package com.dravizo.vivi.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravizo.vivi.R;
import com.dravizo.vivi.pojos.MessageEntry;
import com.dravizo.vivi.utilities.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private LayoutInflater inflater;

    private List<MessageEntry> messages = Collections.emptyList();

    private FragmentManager fragmentManager;


    public MessageAdapter() {
    }

    /**
     * The context must be an AppCompatActivity, or the cast that fetches the fragment manager
     * throws ClassCastException.
     */
    public MessageAdapter(Context context, List<MessageEntry> messageEntries) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Copies the list, so later changes to the caller's list are not seen without a new
        // adapter.
        this.messages = new ArrayList<>(messageEntries);
        fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, getType 1 maps to view type 0 (message_row_item), and getType 2 maps to
        // view type 1 (incoming_message_row_item).
        return messages.get(position).getType() == 1 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only yields 0 or 1, so one of the cases always assigns a holder.
        MessageViewHolder holder = null;
        View view;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.message_row_item, parent, false);
                holder = new MessageViewHolder(view);
                break;

            case 1:
                view = inflater.inflate(R.layout.incoming_message_row_item, parent, false);
                holder = new MessageViewHolder(view);
                break;

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                MessageViewHolder holder1 = (MessageViewHolder) holder;
                MessageEntry current = messages.get(position);
                holder1.contentText.setText(current.getContent());
                // createdAt is parsed to milliseconds and then formatted as relative time by
                // TimeUtils, using the context for both steps.
                holder1.durationText.setText(TimeUtils.formatTimeAgo(TimeUtils.parseToMillis(current.getCreatedAt(), context), context));
                break;

            case 1:
                MessageViewHolder holder2 = (MessageViewHolder) holder;
                MessageEntry current1 = messages.get(position);
                holder2.contentText.setText(current1.getContent());
                holder2.durationText.setText(TimeUtils.formatTimeAgo(TimeUtils.parseToMillis(current1.getCreatedAt(), context), context));
                break;
        }


    }

    /**
     * Both row layouts must contain the message_row, content and duration ids, and message_row
     * must be a RelativeLayout for the cast to succeed.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout messageRow;
        TextView contentText, durationText;


        public MessageViewHolder(final View itemView) {
            super(itemView);

            messageRow = (RelativeLayout) itemView.findViewById(R.id.message_row);
            contentText = (TextView) itemView.findViewById(R.id.content);
            durationText = (TextView) itemView.findViewById(R.id.duration);

            messageRow.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.message_row:
                    getAdapterPosition();
                    break;

            }
        }
    }


}
