/*
 * Shows the user's conversations in a RecyclerView, filled first from the local database and
 * updated from the server on pull-to-refresh or the retry button. fetchConversations posts the
 * installation id and the last sync time. It passes each non-null conversation in the reply to
 * saveConversation, which inserts missing conversations and messages into the local store and
 * moves the stored sync time forward. After the whole batch, refreshUi reloads the list from the
 * database and installs a fresh adapter, recreating the fragment once if it started empty.
 * onCreate must run before onCreateView and any fetch, because it sets the activity and
 * preferences that the other methods read.
 */
package com.dravizo.vivi.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.dravizo.vivi.R;
import com.dravizo.vivi.adapters.ConversationAdapter;
import com.dravizo.vivi.pojos.ConversationEntry;
import com.dravizo.vivi.pojos.MemberEntry;
import com.dravizo.vivi.pojos.MessageEntry;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;
import com.dravizo.vivi.utilities.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListFragment extends Fragment
{
    private FragmentActivity activity;
    private RecyclerView conversationList;
    private ConversationAdapter adapter;
    private Snackbar snackbar;
    /**
     * Backing list for the adapter. loadConversations replaces this reference rather than filling
     * it, so an adapter built on the old list no longer sees later changes until a new adapter is
     * made, as refreshUi does.
     */
    private List<ConversationEntry> conversations = new ArrayList<>();
    private AppPreferences session;
    private Button retryButton;
    private LinearLayout emptyContainer;
    private int pendingFlag = 0;
    /**
     * Set to 1 when the view is built with no stored conversations. refreshUi then recreates the
     * view once and resets it.
     */
    private int reloadPending = 0;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Swaps conversations for a new list holding every stored ConversationEntry. Callers must
     * create or re-point the adapter afterwards, as onCreateView and refreshUi do.
     */
    private void loadConversations()
    {
        Log.e("Volley", "Retrieving convs from local db");

        conversations = ConversationEntry.listAll(ConversationEntry.class);

        Log.e("Volley", "Retrieved convs from local db:: " + conversations.size());
    }

    /**
     * Stores one server conversation. It looks up the conversation by uid and the member by
     * lastMessageSender, creates the conversation if it is missing, then inserts each message
     * whose id is not yet stored. A message is type 1 when its author equals the session's unique
     * id and type 2 otherwise; for example, author "u7" with session id "u7" gives 1. Any
     * exception is logged by the outer catch and skips the rest of the method, including the
     * sync-time update.
     */
    private void saveConversation(String uid, String lastMessageSender, JSONArray messages, String createdAt)
    {
        try {
            Log.e("Volley", "Updating convs in local db:: checking for conv existence in local db");

            List<ConversationEntry> convs;
            convs = ConversationEntry.find(ConversationEntry.class, "uniqueid = ?", uid);

            List<MemberEntry> convMember;
            convMember = MemberEntry.find(MemberEntry.class, "uniqueid = ?", lastMessageSender);

            // New conversation: its pseudo and recipient come from the first matching member. That
            // member must already be stored locally, or get(0) throws before anything is saved.
            if (convs.isEmpty()) {
                // non existing conversation in local db
                Log.e("Volley", "Updating matches in local db:: not exist");

                // Add to local database
                ConversationEntry conv = new ConversationEntry();
                conv.setUniqueid(uid);
                conv.setPseudo(convMember.get(0).getIdentity());
                conv.setRecipient(convMember.get(0));
                conv.setCreatedAt(createdAt);

                // The conversation is saved before its messages, each of which points back to it
                // through setConversation.
                conv.save();

                // save message if any is provided from server
                if (messages.length() > 0) {
                    for (int i = 0; i < messages.length(); i++) {
                        try {
                            List<MessageEntry> msgs;
                            // The lookup by message id keeps messages that are already stored, for
                            // example from an earlier fetch, from being inserted twice.
                            msgs = MessageEntry.find(MessageEntry.class, "uniqueid = ?", messages.getJSONObject(i).getString("id"));

                            if( msgs.isEmpty()) {
                                MessageEntry newMessage = new MessageEntry();
                                newMessage.setContent(messages.getJSONObject(i).getString("content"));
                                newMessage.setConversation(conv);
                                newMessage.setCuid(uid);
                                newMessage.setUniqueid(messages.getJSONObject(i).getString("id"));

                                if (messages.getJSONObject(i).getString("author").equals(session.getUniqueid())) {
                                    newMessage.setType(1);
                                } else {
                                    newMessage.setType(2);
                                }

                                newMessage.setCreatedAt(messages.getJSONObject(i).getString("created_at"));
                                newMessage.save();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.e("Volley", "Updating convs in local db:: match saved in local db");
                conversations.add(conv);
            } else {
                // update existing conversations with new messages
                ConversationEntry conv = convs.get(0);

                // save message if any is provided from server
                if (messages.length() > 0) {
                    for (int i = 0; i < messages.length(); i++) {
                        try {
                            List<MessageEntry> msgs;
                            msgs = MessageEntry.find(MessageEntry.class, "uniqueid = ?", messages.getJSONObject(i).getString("id"));

                            if( msgs.isEmpty()) {
                                MessageEntry newMessage = new MessageEntry();
                                newMessage.setContent(messages.getJSONObject(i).getString("content"));
                                newMessage.setConversation(conv);
                                newMessage.setCuid(conv.getUniqueid());
                                newMessage.setUniqueid(messages.getJSONObject(i).getString("id"));

                                if (!messages.getJSONObject(i).getString("author").equals(session.getUniqueid())) {
                                    newMessage.setType(2);
                                } else {
                                    newMessage.setType(1);
                                }

                                newMessage.setCreatedAt(messages.getJSONObject(i).getString("created_at"));
                                newMessage.save();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.e("Volley", "Updating convs in local db:: match saved in local db");
                conversations.add(conv);
            }

            Log.e("Volley", "Updating convs in local db:: match added to adapter data");

            // Notifies the adapter that is attached now. refreshUi later replaces both the list
            // and the adapter once every conversation in the reply has been saved.
            adapter.notifyDataSetChanged();

            Log.e("Volley", "Updating convs in local db:: adapter is notified");

            // The sync time advances after each conversation that saves without error, and
            // fetchConversations posts it, so the next request carries the time of the last
            // successful save.
            session.setConvstamp(System.currentTimeMillis());
        } catch (Exception e) {
            Log.e("Volley", e.getMessage());
        }
    }

    /**
     * Posts the installation id and sync time through the shared Volley queue, and the reply is
     * handled later on the listeners below. The flag is copied to a final local so the anonymous
     * listener can read it. On success it decides whether refreshUi stops the spinner, while every
     * failure path stops the spinner anyway.
     */
    private void fetchConversations(boolean shoudStopRefreshSwipe)
    {
        Log.e("Volley", "Fetching matches:: ");

        Long convstamp  = session.getConvstamp();
        String installationId = session.getAppid();
        final boolean shoudStopRefreshSwipe0 = shoudStopRefreshSwipe;

        Log.e("VolleyApp", installationId);
        Log.e("VolleyApp", String.valueOf(convstamp));

        // post request
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, "https://api.dating-app.example/index.php/api/userconversations",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("VolleyConv", response);

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean success = jObj.getBoolean("success");

                            if (success) {
                                JSONArray data = jObj.getJSONArray("data");

                                Log.e("Volley", "Fetching convs:: " + data.length() + " conv(es) available");
                                // save conversation to local database if not already exists
                                Log.e("Volley", "Fetching convs:: updating local database");

                                for (int i = 0; i < data.length(); i++) {
                                    // Elements whose text starts with "null" are JSON nulls and
                                    // are skipped. For an object element, getString returns its
                                    // JSON text, which begins with a brace instead.
                                    if (!data.getString(i).startsWith("null")) {
                                        JSONArray messages;

                                        // check if messages array is not null
                                        if( !data.getJSONObject(i).isNull("messages")) {
                                            messages = data.getJSONObject(i).getJSONArray("messages");
                                        } else {
                                            messages = new JSONArray();
                                        }

                                        // The numeric id becomes the string uid, for example 42
                                        // becomes "42", to match the uniqueid column used in the
                                        // lookups.
                                        saveConversation(
                                                String.valueOf(data.getJSONObject(i).getInt("id")),
                                                data.getJSONObject(i).getString("recipient"),
                                                messages, // array of messages
                                                data.getJSONObject(i).getString("created_at")
                                        );
                                    }
                                }

                                Log.e("Volley", "Fetching convs:: updating conv list ui");

                                // Runs once after the whole batch, so the list is rebuilt from the
                                // database a single time per reply.
                                refreshUi(shoudStopRefreshSwipe0);
                            } else {
                                // success is false: nothing is stored. The spinner stops, and the
                                // list is hidden only when no conversations are loaded locally.
                                Log.e("Volley", "Fetching convs:: no conv(es) available");

                                // check if local database is empty
                                swipeRefresh.setRefreshing(false);
                                if(conversations.isEmpty())
                                    swipeRefresh.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON shows a generic failure snackbar and
                            // leaves the local data as it was.
                            Log.e("Volley", e.getMessage());

                            AppUtils.showSnackbar(activity, R.string.operation_failed);

                            Log.e("Volley", "Fetching matches:: Exception");

                            // check if local database is empty
                            if(conversations.isEmpty())
                                swipeRefresh.setVisibility(View.GONE);

                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors show no message of their own. They only stop the
                // spinner and hide the list when it has no entries.
                if (snackbar != null) {
                    snackbar.dismiss();
                }

                // close refresh view
                swipeRefresh.setRefreshing(false);

                if (conversations.isEmpty()) {
                    swipeRefresh.setVisibility(View.GONE);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("installation_id", installationId);
                // A sync time of 0 means no earlier sync and is sent as an empty string; any other
                // value is sent as its decimal text, for example 5000 becomes "5000".
                params.put("timestamp", String.valueOf(convstamp == 0 ? "" : convstamp));
                return params;
            }
        };

        RequestQueue requestQueue = AppUtils.getRequestQueue(activity);

        // adding the request to request queue
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);

        Log.e("VolleyApp", stringRequest.toString());
    }

    /**
     * Rebuilds the list from the local database, not from the entries saveConversation appended,
     * then attaches a new adapter bound to that new list.
     */
    private void refreshUi(boolean shoudStopRefreshSwipe)
    {
        Log.e("Volley", "Updating convs ui");

        conversationList.invalidate();

        loadConversations();

        adapter = new ConversationAdapter(activity, conversations);

        conversationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (shoudStopRefreshSwipe) {
            swipeRefresh.setRefreshing(false);
        }

        // recreate the fragment when the list was empty on creation
        if (reloadPending == 1) {
            reloadPending = 0;
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(this);
            ft.attach(this);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Inflates the layout and wires the retry button and pull-to-refresh to fetchConversations. It
     * then shows either the stored list or the empty message. No fetch starts here; the server is
     * reached only through those two triggers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversations, container, false);
        conversationList = (RecyclerView) rootView.findViewById(R.id.conversation_list);
        // UI SWIPE REFRESH
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.conversation_swipe_refresh_layout);
        // apply custom colors
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        retryButton = (Button) rootView.findViewById(R.id.try_again);

        // The refresh layout may be hidden at this point, so it is made visible and set spinning
        // before the fetch begins.
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // make swipe refresh view visible
                swipeRefresh.setVisibility(View.VISIBLE);
                // set refreshing = true
                swipeRefresh.setRefreshing(true);
                // fetch conversations from server
                fetchConversations(true);
            }
        });

        // set action to be run on pull refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // fetch conversations from server
                fetchConversations(true);
            }
        });

        emptyContainer = (LinearLayout) rootView.findViewById(R.id.empty_list_container);

        // loadConversations replaces the list in any case. Clearing first empties the old list
        // object that any earlier adapter still holds.
        conversations.clear();
        loadConversations();

        adapter = new ConversationAdapter(getActivity(), conversations);

        if (conversations.isEmpty()) {
            // Hide swipeRefresh container and show empty list message
            swipeRefresh.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            // Marks that this view lacks its list setup, so that refreshUi recreates it once data
            // arrives.
            reloadPending = 1;
        } else {
            try {
                swipeRefresh.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
                conversationList.setAdapter(adapter);

                // add list divider
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
                conversationList.addItemDecoration(dividerItemDecoration);
                conversationList.setHasFixedSize(true);

                // set recyclerview layout manager
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                conversationList.setLayoutManager(layoutManager);

                // set item animator
                conversationList.setItemAnimator(new DefaultItemAnimator());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }

    /**
     * Runs before onCreateView and before any fetch, so activity and session are set for every
     * later method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        session = new AppPreferences(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Nothing is put in the bundle. A recreated fragment reloads its list from the local database
     * in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
