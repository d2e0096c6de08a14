/*
 * Shows one conversation's messages from the local store and keeps them in step with the server.
 * onCreate takes the conversation from the hosting activity, and onCreateView loads its stored
 * messages into a list that fills from the bottom, or shows an empty panel. A send posts the typed
 * text and, on success, fetches the conversation list. fetchConversations passes each conversation
 * to saveConversation, which stores unseen messages and moves the sync stamp on; the view is then
 * rebuilt by detaching and reattaching the fragment. The messages list is shared by the adapter
 * and the save code, so it must always be the list the current adapter holds.
 */
package com.dravizo.vivi.fragments;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dravizo.vivi.R;
import com.dravizo.vivi.activities.Overflow;
import com.dravizo.vivi.adapters.MessageAdapter;
import com.dravizo.vivi.pojos.ConversationEntry;
import com.dravizo.vivi.pojos.MemberEntry;
import com.dravizo.vivi.pojos.MessageEntry;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends Fragment {
    private FloatingActionButton sendButton;
    private MessageAdapter messageAdapter;
    private RecyclerView messageList;
    /**
     * Rows shown by the current adapter. loadMessagesFromDb replaces this list with a new one, so
     * any adapter built on the old list stops seeing later changes.
     */
    private List<MessageEntry> messages = new ArrayList<>();
    private LinearLayout emptyContainer;
    private FragmentActivity activity;
    private AppPreferences session;
    private int offset = 0;
    private ConversationEntry conversation;
    private int emptyListFlag = 0;
    private Button tryAgainButton;
    /**
     * Form field names used by the send request that getParams in sendMessage builds.
     */
    private String senderParam = "sender";
    private String recipientParam = "recipient";
    public String contentParam = "content";
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Progress snackbar of the latest send. It stays null until the first send.
     */
    private Snackbar pendingSnackbar;
    private EditText messageInput;

    /**
     * Detaching and reattaching destroys and recreates this fragment's view, so onCreateView runs
     * again and reloads the messages from the local store. commitAllowingStateLoss lets the commit
     * go through even after the activity has saved its state, where a plain commit would throw.
     */
    private void refreshFragment() {
        Log.e("Volley", "UI is refreshing");
        FragmentTransaction tmp = activity.getSupportFragmentManager().beginTransaction();
        tmp.detach(this);
        tmp.attach(this);
        tmp.commitAllowingStateLoss();
    }

    /**
     * The recipient, sender and text are read now and captured for getParams, so later edits to
     * the input do not change what is posted. The reply is JSON with a boolean success and, on
     * refusal, a message that is shown to the user.
     */
    private void sendMessage() {
        final String recipient = conversation.getRecipient().getUniqueid();
        final String sender = session.getUniqueid();
        final String contentMsg = messageInput.getText().toString();
        AppUtils.hideKeyboard(activity);
        Log.e("VolleyConv", recipient + " " + sender);
        // The indefinite snackbar stays until dismissed. In this method the success branch and an
        // unreadable reply dismiss it; the error listener in fetchConversations also dismisses it
        // when it is set.
        pendingSnackbar=AppUtils.showIndefiniteSnackbar(activity, R.string.message_request);
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.service.example/index.php/api/sendmessage", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("VolleyApp", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        pendingSnackbar.dismiss();
                        messageInput.setText("");
                        // The fetch runs asynchronously while the list is reset and the view
                        // rebuilt at once from what is already stored. When the fetch returns,
                        // refreshConversationUi resets and rebuilds again with any new messages.
                        fetchConversations(true);
                        resetMessageList();
                        refreshFragment();
                    } else {
                        // A refused send leaves the typed text in the input, so the user can
                        // retry.
                        AppUtils.showSnackbarText(activity, jsonObject.getString("message"));
                        Log.e("VolleyAppi1",response);

                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    pendingSnackbar.dismiss();
                    AppUtils.showSnackbar(activity, R.string.operation_failed);
                    Log.e("VolleyAppi2",response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including the 2500 ms timeout, lands here. The typed text
                // stays in the input.
                AppUtils.showSnackbar(activity, R.string.no_internet);
                Log.e("VolleyAppi3","response");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(senderParam, sender);
                params.put(recipientParam, recipient);
                params.put(contentParam, contentMsg);
                return params;
            }
        };
        RequestQueue requestQueue = AppUtils.getRequestQueue(activity);
        // A 2500 ms timeout with zero retries and a multiplier of 1.0 means each send makes a
        // single attempt. A slow reply is reported as an error instead of the message being posted
        // again.
        request.setRetryPolicy(new DefaultRetryPolicy(2500,
                0,
                1.0f));
        requestQueue.add(request);
        Log.e("VolleyApp", request.toString());

    }

    /**
     * Stores one server conversation and its unseen messages, adding each new message to the
     * shared list and notifying the adapter. by is the member id of the other party. When the
     * conversation is new, that member must already be stored, because the first match supplies
     * the name and recipient. If the member is missing, matches.get(0) throws, and the catch at
     * the end skips the whole conversation without moving the sync stamp.
     */
    private void saveConversation(String uniqueid, String by, JSONArray content, String creationDate) {
        try {
            Log.e("Volley", "Updating convs in local db:: checking for conv existence in local db");
            List<ConversationEntry> existingMatch = ConversationEntry.find(ConversationEntry.class, "uniqueid = ?", uniqueid);
            List<MemberEntry> matches = MemberEntry.find(MemberEntry.class, "uniqueid = ?", by);

            if (existingMatch.isEmpty()) {
                Log.e("Volley", "Updating convs in local db:: not exist");
                ConversationEntry conversationEntry = new ConversationEntry();
                conversationEntry.setUniqueid(uniqueid);
                conversationEntry.setPseudo(matches.get(0).getIdentity());
                conversationEntry.setRecipient(matches.get(0));
                conversationEntry.setCreatedAt(creationDate);
                // The conversation is saved before its messages, so each message can reference a
                // stored conversation.
                conversationEntry.save();
                if (content.length() > 0) {
                    List<MessageEntry> existingContentMessages;
                    for (int i = 0; i < content.length(); i++) {
                        try {
                            // A message whose id is already stored is skipped, so fetching the
                            // same data twice adds no duplicates.
                            existingContentMessages = MessageEntry.find(MessageEntry.class, "uniqueid = ?", content.getJSONObject(i).getString("id"));
                            if (existingContentMessages.isEmpty()) {
                                MessageEntry messageEntry = new MessageEntry();
                                messageEntry.setContent(content.getJSONObject(i).getString("content"));
                                messageEntry.setConversation(conversationEntry);
                                messageEntry.setCuid(uniqueid);
                                messageEntry.setUniqueid(content.getJSONObject(i).getString("id"));
                                // Type 2 marks a message from the other party, 1 the user's own.
                                if (!content.getJSONObject(i).getString("author").equals(session.getUniqueid())) {
                                    messageEntry.setType(2);
                                } else {
                                    messageEntry.setType(1);
                                }
                                messageEntry.setCreatedAt(content.getJSONObject(i).getString("created_at"));
                                messageEntry.save();
                                Log.e("Volley", "Updating convs in local db:: match saved in local db");
                                messages.add(messageEntry);
                            }
                        } catch (JSONException ex) {
                            // Every field is read before save, so an item missing a field is not
                            // stored at all. Only that item is skipped, and the loop goes on with
                            // the next one.
                            ex.printStackTrace();
                        }
                    }
                    Log.e("Volley", "Updating convs in local db:: match added to adapter data");
                    messageAdapter.notifyDataSetChanged();
                    Log.e("Volley", "Updating convs in local db:: adapter is notified");
                }
                // The stamp moves to the current time after every conversation, even one with no
                // new messages. fetchConversations sends it as the timestamp on the next request.
                session.setConvstamp(System.currentTimeMillis());


            } else {
                // existingMatch is non-empty here, so get(0) cannot throw. The member lookup is
                // not used in this branch.
                ConversationEntry conversationEntry = existingMatch.get(0);
                if (content.length() > 0) {
                    List<MessageEntry> existingContentMessages;
                    for (int i = 0; i < content.length(); i++) {
                        try {
                            existingContentMessages = MessageEntry.find(MessageEntry.class, "uniqueid = ?", content.getJSONObject(i).getString("id"));
                            if(existingContentMessages.isEmpty()) {
                                MessageEntry messageEntry = new MessageEntry();
                                messageEntry.setContent(content.getJSONObject(i).getString("content"));
                                messageEntry.setConversation(conversationEntry);
                                // cuid comes from the stored conversation, which has the same
                                // uniqueid it was found by.
                                messageEntry.setCuid(conversationEntry.getUniqueid());
                                messageEntry.setUniqueid(content.getJSONObject(i).getString("id"));
                                // Same author rule as the new-conversation branch: 2 for the other
                                // party, 1 for the user.
                                if (!content.getJSONObject(i).getString("author").equals(session.getUniqueid())) {
                                    messageEntry.setType(2);
                                } else {
                                    messageEntry.setType(1);
                                }
                                messageEntry.setCreatedAt(content.getJSONObject(i).getString("created_at"));
                                messageEntry.save();
                                Log.e("Volley", "Updating convs in local db:: match saved in local db");
                                messages.add(messageEntry);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    Log.e("Volley", "Updating convs in local db:: match added to adapter data");
                    messageAdapter.notifyDataSetChanged();
                    Log.e("Volley", "Updating convs in local db:: adapter is notified");
                }
                session.setConvstamp(System.currentTimeMillis());
            }
        } catch(IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    /**
     * Requests the conversation list and syncs it into the local store. refresh tells
     * refreshConversationUi whether to stop the pull-to-refresh spinner. The stamp and
     * installation id are read once here and captured for getParams.
     */
    private void fetchConversations(final boolean refresh) {
        Log.e("Volley", "Fetching matches:: ");
        final Long convstamp = session.getConvstamp();
        final String myId = session.getAppid();
        Log.e("VolleyApp", myId);
        Log.e("VolleyApp", String.valueOf(convstamp));
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.service.example/index.php/api/userconversations", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("VolleyConv", response);
                try {

                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean("success")) {
                        JSONArray dataArray = jObj.getJSONArray("data");
                        Log.e("Volley", "Fetching convs:: " + dataArray.length() + " conv(es) available");
                        Log.e("Volley", "Fetching convs:: updating local database");
                        for (int i = 0; i < dataArray.length(); i++) {
                            // A JSON null element reads back as the string "null", so such
                            // elements are skipped instead of failing in getJSONObject.
                            if (!dataArray.getString(i).startsWith("null")) {
                                // A null messages field becomes an empty array, so the
                                // conversation itself is still stored.
                                JSONArray content= !dataArray.getJSONObject(i).isNull("messages")?dataArray.getJSONObject(i).getJSONArray("messages"):new JSONArray();
                                saveConversation(String.valueOf(dataArray.getJSONObject(i).getInt("id")), dataArray.getJSONObject(i).getString("recipient"), content, dataArray.getJSONObject(i).getString("created_at"));
                            }
                        }
                        Log.e("Volley", "Fetching convs:: updating conv list ui");
                        refreshConversationUi(refresh);
                    } else {
                        Log.e("Volley", "Fetching convs:: no conv(es) available");
                        // With no conversations the spinner stops, and the list is hidden only
                        // when nothing stored is left to show.
                        swipeRefresh.setRefreshing(false);
                        if (messages.isEmpty()) {
                            swipeRefresh.setVisibility(View.GONE);
                        }
                    }


                } catch (JSONException ex) {
                    Log.e("Volley", ex.getMessage());
                    Log.e("Volley", "Fetching matches:: Exception");
                    if (messages.isEmpty()) {
                        swipeRefresh.setVisibility(View.GONE);
                    }
                    swipeRefresh.setRefreshing(false);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // pendingSnackbar is null until the first send, hence the check.
                if(pendingSnackbar!=null){
                   pendingSnackbar.dismiss();
                }
                swipeRefresh.setRefreshing(false);
                if (messages.isEmpty()) {
                    swipeRefresh.setVisibility(View.GONE);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("installation_id", myId);
                // A stamp of 0, as before any sync, is sent as an empty string. Otherwise the
                // millisecond value is sent as text, so 1234 becomes "1234".
                params.put("timestamp", convstamp == 0 ? "" : String.valueOf(convstamp));
                return params;
            }
        };
        RequestQueue requestQueue = AppUtils.getRequestQueue(activity);
        // Caching is off, so every fetch goes to the server.
        request.setShouldCache(false);
        requestQueue.add(request);
        Log.e("VolleyApp", request.toString());
    }

    /**
     * Assigns a new list that holds this conversation's stored messages, matched by cuid. Adapters
     * built before the call keep the old list, so callers must build a new adapter afterwards.
     */
    private void loadMessagesFromDb() {
        Log.e("Volley", "Retrieving convs from local db");
        messages = MessageEntry.find(MessageEntry.class, "cuid = ?", conversation.getUniqueid());
        Log.e("Volley", "Retrieved convs from local db:: " + messages.size());

    }

    /**
     * Runs after a successful fetch. The list is rebuilt from the store, the spinner stops only
     * for refresh calls, and the view is then recreated.
     */
    private void refreshConversationUi(boolean refresh) {
        Log.e("Volley", "Updating convs ui");
        resetMessageList();
        if (refresh) {
            swipeRefresh.setRefreshing(false);
        }
        refreshFragment();
    }

    /**
     * Clearing first empties the list the old adapter still holds. The reload then assigns a new
     * list, which is why a new adapter is made and attached.
     */
    private void resetMessageList() {
        messageList.invalidate();
        messages.clear();
        loadMessagesFromDb();
        messageAdapter = new MessageAdapter(activity, messages);
        messageList.setAdapter(messageAdapter);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after onCreate, which must already have set conversation and session. Each run,
     * including the one after refreshFragment, rebuilds the list from the local store. No fetch
     * starts here, so only a send, the try-again button or a pull starts one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // Items fill the list from its bottom edge, as in a chat.
        llm.setStackFromEnd(true);
        Log.e("VollConv", conversation.getUniqueid());
        Log.e("VollConv", conversation.getRecipient().getUniqueid() + " " + session.getUniqueid());
        messageInput = (EditText) rootView.findViewById(R.id.message);
        sendButton = (FloatingActionButton) rootView.findViewById(R.id.submit_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty input is ignored; text made only of spaces is still sent.
                if (!messageInput.getText().toString().isEmpty()) {
                    sendMessage();
                }
            }
        });
        messageList = (RecyclerView) rootView.findViewById(R.id.message_list);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.message_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        tryAgainButton = (Button) rootView.findViewById(R.id.try_again);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh area is made visible first because the empty and error paths hide
                // it.
                swipeRefresh.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(true);
                fetchConversations(true);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchConversations(true);
            }
        });
        emptyContainer = (LinearLayout) rootView.findViewById(R.id.empty_list_container);
        messages.clear();
        loadMessagesFromDb();
        messageAdapter = new MessageAdapter(getActivity(), messages);
        // The non-empty branch below keeps llm, which stacks the messages from the bottom.
        messageList.setLayoutManager(llm);

        // With no messages, no adapter is attached and the empty panel shows instead.
        if (messages.isEmpty()) {

            swipeRefresh.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyListFlag = 1;
        } else {
            try {
                swipeRefresh.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
                messageList.setAdapter(messageAdapter);
                messageList.setHasFixedSize(true);
                messageList.setLayoutManager(llm);
                messageList.setItemAnimator(new DefaultItemAnimator());
                // Scrolls to the last index, for example position 4 when there are 5 messages.
                messageList.scrollToPosition(messages.size() - 1);

            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }

        }
        return rootView;
    }

    /**
     * The conversation comes from the hosting activity, which must be an Overflow or the cast
     * throws a ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        session = new AppPreferences(activity);
        conversation = ((Overflow) getActivity()).getConversation();
    }

}
