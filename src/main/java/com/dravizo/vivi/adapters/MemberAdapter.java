/*
 * Shows a list of members and offers actions on each: opening a profile, asking for a date,
 * sending a charm and sending a message. A tap on the row opens the profile. A tap on the options
 * icon stores the row in selectedPosition and opens a popup menu, whose items read that shared
 * index to pick the member. Charm and message choices go through dialogs. Every action that
 * reaches the server posts form fields to its own URL through the shared Volley queue, without
 * retries, and reports the outcome in a snackbar. Charm names are read once from the local
 * CharmEntry table when the adapter is built.
 */
package com.dravizo.vivi.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.dravizo.vivi.R;
import com.dravizo.vivi.activities.Overflow;
import com.dravizo.vivi.pojos.CharmEntry;
import com.dravizo.vivi.pojos.MemberEntry;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;

    private FragmentManager fragmentManager;

    /**
     * The full constructor replaces this with a copy of the caller's list.
     */
    private List<MemberEntry> members = Collections.emptyList();
    /**
     * Filled once by loadCharms; the index of each name is the index of the matching item in the
     * charm dialog.
     */
    private List<String> charms = new ArrayList<>();
    /**
     * Holds the charm picked in the open charm dialog; an empty string means nothing has been
     * picked. sendCharm's request reads this field when its body is built.
     */
    private String selectedCharm = "";

    /**
     * Holds the indefinite progress snackbar of the latest request; each new request replaces it.
     */
    private Snackbar progressSnackbar;

    /**
     * Form field names. senderKey and contentKey are used by messages and charms, createdByKey
     * only by date requests, and recipientKey by all three.
     */
    private String senderKey = "sender";
    private String recipientKey = "recipient";
    public String contentKey = "content";
    private String createdByKey = "created_by";

    private final AppPreferences session;

    /**
     * Index of the last clicked member row. MemberViewHolder.onClick sets it before calling
     * openProfile or showPopupMenu, and the popup menu items read it.
     */
    private int selectedPosition;

    public MemberAdapter() {
        this.session = new AppPreferences(context);
    }

    // Constructor for our custom Adapter
    public MemberAdapter(Context context, List<MemberEntry> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.members = new ArrayList<>(list);
        this.fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
        session = new AppPreferences(context);
        // Charms are loaded only at construction, so charms added to the table later appear only
        // in a new adapter.
        loadCharms();
    }

    /**
     * Each menu item acts on the member at selectedPosition, so this must be called after
     * selectedPosition is set for the clicked row. It returns true only for the four known items,
     * which tells the menu that the click was handled.
     */
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean success = false;
                switch(item.getItemId()) {
                    case R.id.action_profil:
                        openProfile(String.valueOf(members.get(selectedPosition).getUniqueid()));
                        success = true;
                        break;
                    case R.id.action_date:
                        requestDate(String.valueOf(members.get(selectedPosition).getUniqueid()));
                        success = true;
                        break;
                    case R.id.action_charm:
                        showCharmDialog(String.valueOf(members.get(selectedPosition).getUniqueid()));
                        success = true;
                        break;
                    case R.id.action_message:
                        showMessageDialog(String.valueOf(members.get(selectedPosition).getUniqueid()));
                        success = true;
                        break;
                }
                return success;
            }
        });
        popup.inflate(R.menu.menu_member);
        popup.show();
    }

    private void showMessageDialog(final String uniqueid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_send_message);
        // context is cast to Activity to use its inflater. The layout is inflated without a parent
        // because the dialog holds it.
        final View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_send_message, null);
        builder.setView(layout);
        final EditText messageInput = (EditText)layout.findViewById(R.id.message);
        builder.setPositiveButton(R.string.lbl_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Network availability is checked when Send is pressed. With no network the text
                // is not sent and a snackbar says so; otherwise the trimmed text goes to
                // sendMessage.
                if (AppUtils.isNetworkAvailable(context)) {
                    String message = messageInput.getText().toString().trim();
                    sendMessage(uniqueid, message);
                } else {
                    AppUtils.showSnackbar(context, R.string.no_internet);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Posts the session id as sender, along with the recipient and the content. Success shows
     * message_sent, a false success shows the server's message field, an unparseable reply shows
     * operation_failed, and a network error shows no_internet.
     */
    private void sendMessage(final String recipientId, final String content) {
        final String senderId = session.getUniqueid();
        Log.e("VolleyConv", recipientId + " " + senderId);
        progressSnackbar = AppUtils.showIndefiniteSnackbar(context, R.string.message_request);
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.dating-service.example/index.php/api/sendmessage", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("VolleyApp", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean requestSuccessful = jsonObject.getBoolean("success");
                    if (requestSuccessful) {
                        AppUtils.showSnackbar(context, R.string.message_sent);
                    } else {
                        // getString throws JSONException when message is missing, which sends
                        // control to the catch below.
                        AppUtils.showSnackbar(context, jsonObject.getString("message"));
                        Log.e("VolleyAppi1", response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressSnackbar.dismiss();
                    AppUtils.showSnackbar(context, R.string.operation_failed);
                    Log.e("VolleyAppi2", response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                AppUtils.showSnackbar(context, R.string.no_internet);
                Log.e("VolleyAppi3", "response");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(senderKey, senderId);
                params.put(recipientKey, recipientId);
                params.put(contentKey, content);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        RequestQueue requestQueue = AppUtils.getRequestQueue(context);
        // Sets a 2500 ms timeout, 0 retries and a backoff multiplier of 1. A request that times
        // out goes straight to the error listener instead of being posted again.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1f));
        requestQueue.add(request);
        Log.e("VolleyApp", request.toString());
    }

    private void showCharmDialog(final String uniqueid) {
        // Cleared each time the dialog opens, so a pick from an earlier dialog is not sent again.
        selectedCharm = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_charm);
        // -1 starts the dialog with no item checked. Each tap stores the chosen charm text, so the
        // last tap before Send is the one sent.
        builder.setSingleChoiceItems(charms.toArray(new String[charms.size()]), -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCharm = charms.get(which);
            }
        });
        builder.setPositiveButton(R.string.lbl_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is sent until a charm is picked in this dialog.
                if (selectedCharm.isEmpty()) {
                    AppUtils.showSnackbar(context, R.string.choose_charm);
                    return;
                }
                // The network is checked only after a charm has been picked.
                if (AppUtils.isNetworkAvailable(context)) {
                    sendCharm(uniqueid);
                } else {
                    AppUtils.showSnackbar(context, R.string.no_internet);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Posts the session id as created_by, along with the recipient, to the date request URL.
     * Success shows request_successful and a false success shows the server's message; parse
     * failures and network errors both show operation_failed.
     */
    private void requestDate(final String recipient) {
        final String senderId = session.getUniqueid();
        Log.e("VolleyApp", recipient + " " + senderId);
        progressSnackbar = AppUtils.showIndefiniteSnackbar(context, R.string.date_request);
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.dating-service.example/index.php/api/requestdate", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("VolleyApp", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean requestSuccessful = jsonObject.getBoolean("success");
                    if (requestSuccessful) {
                        AppUtils.showSnackbar(context, R.string.request_successful);
                    } else {
                        // getString throws JSONException when message is missing, which leads to
                        // the operation_failed branch.
                        AppUtils.showSnackbar(context, jsonObject.getString("message"));
                        Log.e("VolleyAppi1", response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showSnackbar(context, R.string.operation_failed);
                    Log.e("VolleyAppi2", response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                AppUtils.showSnackbar(context, R.string.operation_failed);
                Log.e("VolleyAppi3", "response");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(createdByKey, senderId);
                params.put(recipientKey, recipient);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        RequestQueue requestQueue = AppUtils.getRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1f));
        requestQueue.add(request);
        Log.e("VolleyApp", request.toString());
    }

    /**
     * Copies each stored charm's content in the order listAll returns it. An empty table leaves
     * the dialog with no items, so Send can only show the choose_charm snackbar.
     */
    private void loadCharms() {
        List<CharmEntry> charmList = CharmEntry.listAll(CharmEntry.class);
        for(int i = 0; i<charmList.size(); i++) {
            charms.add(charmList.get(i).getContent());
        }
    }

    /**
     * Follows the same flow as requestDate, posting sender, recipient and the picked charm as
     * content; success shows charm_sent.
     */
    private void sendCharm(final String recipient) {
        final String senderId = session.getUniqueid();
        Log.e("VolleyApp", recipient + " " + senderId);
        progressSnackbar = AppUtils.showIndefiniteSnackbar(context, R.string.charm_request);
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.dating-service.example/index.php/api/sendcharm", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("VolleyApp", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean requestSuccessful = jsonObject.getBoolean("success");
                    if (requestSuccessful) {
                        AppUtils.showSnackbar(context, R.string.charm_sent);
                    } else {
                        AppUtils.showSnackbar(context, jsonObject.getString("message"));
                        Log.e("VolleyAppi1", response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showSnackbar(context, R.string.operation_failed);
                    Log.e("VolleyAppi2", response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                AppUtils.showSnackbar(context, R.string.operation_failed);
                Log.e("VolleyAppi3", "response");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(senderKey, senderId);
                params.put(recipientKey, recipient);
                // selectedCharm is read when Volley builds the body, not when sendCharm ran.
                params.put(contentKey, selectedCharm);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        RequestQueue requestQueue = AppUtils.getRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1f));
        requestQueue.add(request);
        Log.e("VolleyApp", request.toString());
    }

    /**
     * Starts Overflow with muid and key. Here key is put as the String "0", while
     * ConversationAdapter puts key as the int 1.
     */
    private void openProfile(String uniqueid) {
        Intent intent = new Intent(context, Overflow.class);
        Bundle extras = new Bundle();
        extras.putString("muid", uniqueid);
        extras.putString("key", String.valueOf(0));
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return members.size();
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
                View v = inflater.inflate(R.layout.member_row, parent, false);
                viewHolder = new MemberViewHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch(getItemViewType(position)) {
            case 0:
                MemberViewHolder mViewHolder = (MemberViewHolder) holder;
                MemberEntry entry = members.get(position);
                mViewHolder.identityView.setText(entry.getIdentity());
                mViewHolder.descriptionView.setText(entry.getDescription());
                // Every member row shows the female stock avatar; no member image is used.
                mViewHolder.avatarView.setImageResource(R.drawable.avatar_female);
                break;
        }
    }

    class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout container;
        TextView identityView, descriptionView;
        ImageView avatarView, optionsView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.member_container);
            // The container, avatar and options icon all report to onClick, which chooses the
            // action by view id.
            container.setOnClickListener(this);
            identityView = (TextView) itemView.findViewById(R.id.identity);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            optionsView = (ImageView) itemView.findViewById(R.id.options_action);
            avatarView.setOnClickListener(this);
            optionsView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.member_container) {
                // Both the row tap and the options tap store the position first, because
                // openProfile here and the popup menu items index members with it.
                selectedPosition = getAdapterPosition();
                openProfile(members.get(selectedPosition).getUniqueid());
            }
            if(v.getId() == R.id.avatar) {
            }
            if(v.getId() == R.id.options_action) {
                selectedPosition = getAdapterPosition();
                showPopupMenu(v);
            }
        }
    }
}
