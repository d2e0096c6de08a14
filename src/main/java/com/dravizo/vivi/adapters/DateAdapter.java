/*
 * Lists date entries and lets the user answer incoming ones from the row itself. Each row shows
 * the participant's name and a status. Entries of type 1 are ones the user created and always show
 * status text (-1 sent, 0 rejected, 1 accepted); other entries show accept and revoke buttons
 * until confirmed is 0 or 1. A button tap calls respondToDate, which posts the two user ids to a
 * confirm or reject URL through the shared Volley queue and shows an indefinite snackbar until the
 * reply arrives. On success it stores the answer on the entry and swaps the row's buttons for
 * status text.
 */
package com.dravizo.vivi.adapters;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.dravizo.vivi.R;
import com.dravizo.vivi.pojos.DateEntry;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;

    private FragmentManager fragmentManager;
    private AppPreferences session;

    private List<DateEntry> dates = Collections.emptyList();

    public DateAdapter() {
    }

    // Constructor for our custom Adapter
    public DateAdapter(Context context, List<DateEntry> list) {
        // Any exception here, such as a context that is not an AppCompatActivity, is only logged.
        // The fields after the failing step then keep their defaults.
        try {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.dates = new ArrayList<>(list);
            this.fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
            session = new AppPreferences(context);
        }catch(Exception e) {
            Log.e("Debug", e.getMessage());
        }
    }

    /**
     * An action of 1 accepts and any other value rejects. position indexes dates, and view is the
     * pressed button, whose parent and grandparent the success handler edits. For type 1 entries
     * the session user is the creator and the entry's recipient is the other party; otherwise the
     * entry's author is the creator and the session user is the recipient.
     */
    private void respondToDate(final int action, int position, final View view) {
        String url;
        final String createdBy, recipient;
        // Only the URL differs between accepting and rejecting; the posted fields are the same.
        if(action == 1) {
            url = "https://www.dating-service.example/index.php/api/confirmdate";
        }else url = "https://www.dating-service.example/index.php/api/rejectdate";
        if(dates.get(position).getType() == 1) {
            createdBy = session.getUniqueid();
            recipient = dates.get(position).getRecipient().getUniqueid();
        }else {
            createdBy = dates.get(position).getAuthor().getUniqueid();
            recipient = session.getUniqueid();
        }
        Log.e("VolleyApp", createdBy);
        Log.e("VolleyApp", recipient);
        // The snackbar stays up until a handler below dismisses it. Every branch does so: success,
        // an unsuccessful reply, an unparseable body and a network error.
        final Snackbar snackbar = AppUtils.showIndefiniteSnackbar(context, R.string.request_in_progress);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("VolleyAppDates", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when success is missing or is not a boolean,
                    // which leads to the catch branch.
                    boolean requestSuccessful = jsonObject.getBoolean("success");
                    if (requestSuccessful) {
                        snackbar.dismiss();
                        // The entry keeps the answer, so a rebound row shows it too.
                        dates.get(position).setConfirmed(action);
                        // The button sits inside the action container, which sits inside the row
                        // layout. Hiding the action container and showing the row's status
                        // container gives the row the same look that onBindViewHolder gives an
                        // entry whose confirmed is 0 or 1.
                        LinearLayout parentContainer = (LinearLayout) view.getParent().getParent();
                        ((LinearLayout) view.getParent()).setVisibility(View.GONE);
                        parentContainer.findViewById(R.id.status_container).setVisibility(View.VISIBLE);
                        // Action 1 shows the accepted text and anything else the rejected text,
                        // matching the value just stored on the entry.
                        if(action == 1) {
                            ((TextView) parentContainer.findViewById(R.id.date_status)).setText(R.string.status_accepted);
                        }else {
                            ((TextView) parentContainer.findViewById(R.id.date_status)).setText(R.string.status_rejected);
                        }
                    }
                    else {
                        // An unsuccessful reply leaves both the entry and the row unchanged, so
                        // the buttons stay available for another try.
                        snackbar.dismiss();
                    }
                } catch (JSONException e) {
                    snackbar.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                snackbar.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body. Both ids are final locals
                // captured when respondToDate ran.
                Map<String, String> params = new HashMap<String, String>();
                params.put("created_by", createdBy);
                params.put("recipient", recipient);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        RequestQueue requestQueue = AppUtils.getRequestQueue(context);
        // With caching off, each answer is sent to the server rather than served from a cached
        // response.
        request.setShouldCache(false);
        requestQueue.add(request);
        Log.e("VolleyApp", request.toString());
    }

    @Override
    public int getItemCount() {
        return dates.size();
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
                View v = inflater.inflate(R.layout.dates_row_item, parent, false);
                viewHolder = new DateViewHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch(getItemViewType(position)) {
            case 0:
                DateViewHolder mViewHolder = (DateViewHolder) holder;
                DateEntry entry = dates.get(position);
                mViewHolder.participantView.setText(entry.getFullname());
                String status = "";
                // Type 1 rows never show buttons; the user only sees how the other side answered.
                // For example, confirmed -1 gives status_sent and 1 gives status_accepted, while a
                // value outside -1..1 leaves the status text empty.
                if(entry.getType() == 1) {
                    mViewHolder.actionContainer.setVisibility(View.GONE);
                    mViewHolder.statusContainer.setVisibility(View.VISIBLE);
                    mViewHolder.contentView.setText(R.string.ask_date_inverse);
                    Log.e("Appoint", String.valueOf(entry.getConfirmed()));
                    if(entry.getConfirmed() == -1) status = context.getString(R.string.status_sent);
                    if(entry.getConfirmed() == 0) status = context.getString(R.string.status_rejected);
                    if(entry.getConfirmed() == 1) status = context.getString(R.string.status_accepted);
                    mViewHolder.statusView.setText(status);
                }else {
                    // For other types, confirmed 1 or 0 shows the stored answer, and any other
                    // value, such as -1, shows the accept and revoke buttons. Every branch sets
                    // the visibility of both containers, because a recycled holder keeps whatever
                    // a previous bind set.
                    if(entry.getConfirmed() == 1) {
                        mViewHolder.actionContainer.setVisibility(View.GONE);
                        mViewHolder.statusContainer.setVisibility(View.VISIBLE);
                        mViewHolder.statusView.setText(context.getString(R.string.status_accepted));
                    }else if(entry.getConfirmed() == 0){
                        mViewHolder.actionContainer.setVisibility(View.GONE);
                        mViewHolder.statusContainer.setVisibility(View.VISIBLE);
                        mViewHolder.statusView.setText(context.getString(R.string.status_rejected));
                    }else {
                        mViewHolder.actionContainer.setVisibility(View.VISIBLE);
                        mViewHolder.statusContainer.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout rowContainer, actionContainer, statusContainer;
        TextView participantView, statusView, contentView;
        FloatingActionButton revokeButton, acceptButton;

        public DateViewHolder(View itemView) {
            super(itemView);
            rowContainer = (LinearLayout) itemView.findViewById(R.id.date_row);
            actionContainer = (LinearLayout) itemView.findViewById(R.id.action_container);
            statusContainer = (LinearLayout) itemView.findViewById(R.id.status_container);
            revokeButton = (FloatingActionButton) itemView.findViewById(R.id.revoke);
            acceptButton = (FloatingActionButton) itemView.findViewById(R.id.accept);
            // The accept button, the revoke button and the row container all report to onClick,
            // which chooses by view id.
            revokeButton.setOnClickListener(this);
            acceptButton.setOnClickListener(this);
            rowContainer.setOnClickListener(this);
            participantView = (TextView) itemView.findViewById(R.id.date_participant);
            statusView = (TextView) itemView.findViewById(R.id.date_status);
            contentView = (TextView) itemView.findViewById(R.id.date_content);
            rowContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The holder's current adapter position is read at click time rather than a position
            // saved at bind time.
            int position = getAdapterPosition();
            if(v.getId() == R.id.date_row);
            // Accept sends action 1 and revoke sends action 0. The pressed button is passed along
            // so the reply handler can reach the row's containers through it.
            if(v.getId() == R.id.accept) {
                respondToDate(1, position, v);
            }
            if(v.getId() == R.id.revoke) {
                respondToDate(0, position, v);
            }
        }
    }
}
