package com.dravizo.vivi.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.b.r;
import android.support.v7.app.b;
import android.support.v7.app.c;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ay;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.a.a.i;
import com.a.a.a.j;
import com.a.a.d;
import com.a.a.l;
import com.a.a.m;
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

public class MemberAdapter extends RecyclerView.a<RecyclerView.w> {

    private LayoutInflater inflater;
    private Context context;

    private r fragmentManager;

    private List<MemberEntry> members = Collections.emptyList();
    private List<String> charms = new ArrayList<>();
    private String selectedCharm = "";

    private Snackbar progressSnackbar;

    private String senderKey = "sender";
    private String recipientKey = "recipient";
    public String contentKey = "content";
    private String createdByKey = "created_by";

    private final AppPreferences session;

    private int selectedPosition;

    public MemberAdapter() {
        this.session = new AppPreferences(context);
    }

    // Constructor for our custom Adapter
    public MemberAdapter(Context context, List<MemberEntry> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.members = new ArrayList<>(list);
        this.fragmentManager = ((c)context).e();
        session = new AppPreferences(context);
        loadCharms();
    }

    private void showPopupMenu(View view) {
        ay popup = new ay(context, view);
        popup.a(new ay.b() {
            @Override
            public boolean a(MenuItem item) {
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
        popup.a(R.menu.menu_member);
        popup.b();
    }

    private void showMessageDialog(final String uniqueid) {
        b.a builder = new b.a(context);
        builder.a(R.string.label_send_message);
        final View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_send_message, null);
        builder.b(layout);
        final EditText messageInput = (EditText)layout.findViewById(R.id.message);
        builder.a(R.string.lbl_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppUtils.isNetworkAvailable(context)) {
                    String message = messageInput.getText().toString().trim();
                    sendMessage(uniqueid, message);
                } else {
                    AppUtils.showSnackbar(context, R.string.no_internet);
                }
            }
        });
        builder.b().show();
    }

    private void sendMessage(final String recipientId, final String content) {
        final String senderId = session.getUniqueid();
        Log.e("VolleyConv", recipientId + " " + senderId);
        progressSnackbar = AppUtils.showIndefiniteSnackbar(context, R.string.message_request);
        i request = new i(1, "http://www.dating-service.example/index.php/api/sendmessage", new m.b<String>() {
            @Override
            public void a(String response) {
                Log.e("VolleyApp", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean requestSuccessful = jsonObject.getBoolean("success");
                    if (requestSuccessful) {
                        AppUtils.showSnackbar(context, R.string.message_sent);
                    } else {
                        AppUtils.showSnackbar(context, jsonObject.getString("message"));
                        Log.e("VolleyAppi1", response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressSnackbar.c();
                    Log.e("VolleyAppi2", response);
                }
            }
        }, new m.a() {
            @Override
            public void a(com.a.a.r error) {
                AppUtils.showSnackbar(context, R.string.no_internet);
                Log.e("VolleyAppi3", "response");
            }
        }) {
            @Override
            protected Map<String, String> l() {
                Map<String, String> params = new HashMap<>();
                params.put(senderKey, senderId);
                params.put(recipientKey, recipientId);
                params.put(contentKey, content);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        l requestQueue = j.a(context);
        request.a(new d(2500, 0, 1f));
        requestQueue.a(request);
        Log.e("VolleyApp", request.toString());
    }

    private void showCharmDialog(final String uniqueid) {
        b.a builder = new b.a(context);
        builder.a(R.string.choose_charm);
        builder.a(charms.toArray(new String[charms.size()]), -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCharm = charms.get(which);
            }
        });
        builder.a(R.string.lbl_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppUtils.isNetworkAvailable(context)) {
                    sendCharm(uniqueid);
                } else {
                    AppUtils.showSnackbar(context, R.string.no_internet);
                }
            }
        });
        builder.b().show();
    }

    private void requestDate(final String recipient) {
        final String senderId = session.getUniqueid();
        Log.e("VolleyApp", recipient + " " + senderId);
        progressSnackbar = AppUtils.showIndefiniteSnackbar(context, R.string.date_request);
        i request = new i(1, "http://www.dating-service.example/index.php/api/requestdate", new m.b<String>() {
            @Override
            public void a(String response) {
                Log.e("VolleyApp", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean requestSuccessful = jsonObject.getBoolean("success");
                    if (requestSuccessful) {
                        AppUtils.showSnackbar(context, R.string.request_successful);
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
        }, new m.a() {
            @Override
            public void a(com.a.a.r error) {
                AppUtils.showSnackbar(context, R.string.operation_failed);
                Log.e("VolleyAppi3", "response");
            }
        }) {
            @Override
            protected Map<String, String> l() {
                Map<String, String> params = new HashMap<>();
                params.put(createdByKey, senderId);
                params.put(recipientKey, recipient);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        l requestQueue = j.a(context);
        request.a(new d(2500, 0, 1f));
        requestQueue.a(request);
        Log.e("VolleyApp", request.toString());
    }

    private void loadCharms() {
        List<CharmEntry> charmList = CharmEntry.listAll(CharmEntry.class);
        for(int i = 0; i<charmList.size(); i++) {
            charms.add(charmList.get(i).getContent());
        }
    }

    private void sendCharm(final String recipient) {
        final String senderId = session.getUniqueid();
        Log.e("VolleyApp", recipient + " " + senderId);
        progressSnackbar = AppUtils.showIndefiniteSnackbar(context, R.string.charm_request);
        i request = new i(1, "http://www.dating-service.example/index.php/api/sendcharm", new m.b<String>() {
            @Override
            public void a(String response) {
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
        }, new m.a() {
            @Override
            public void a(com.a.a.r error) {
                AppUtils.showSnackbar(context, R.string.operation_failed);
                Log.e("VolleyAppi3", "response");
            }
        }) {
            @Override
            protected Map<String, String> l() {
                Map<String, String> params = new HashMap<>();
                params.put(senderKey, senderId);
                params.put(recipientKey, recipient);
                params.put(contentKey, selectedCharm);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        l requestQueue = j.a(context);
        request.a(new d(2500, 0, 1f));
        requestQueue.a(request);
        Log.e("VolleyApp", request.toString());
    }

    private void openProfile(String uniqueid) {
        Intent intent = new Intent(context, Overflow.class);
        Bundle extras = new Bundle();
        extras.putString("muid", uniqueid);
        extras.putString("key", String.valueOf(0));
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    @Override
    public int a() {
        return members.size();
    }

    // Only one row type is used
    @Override
    public int a(int position) {
        return 0;
    }

    @Override
    public RecyclerView.w a(ViewGroup parent, int viewType) {
        RecyclerView.w viewHolder = null;
        switch(viewType) {
            case 0:
                View v = inflater.inflate(R.layout.member_row, parent, false);
                viewHolder = new MemberViewHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void a(RecyclerView.w holder, int position) {
        switch(a(position)) {
            case 0:
                MemberViewHolder mViewHolder = (MemberViewHolder) holder;
                MemberEntry entry = members.get(position);
                mViewHolder.identityView.setText(entry.getIdentity());
                mViewHolder.descriptionView.setText(entry.getDescription());
                mViewHolder.avatarView.setImageResource(R.drawable.avatar_female);
                break;
        }
    }

    class MemberViewHolder extends RecyclerView.w implements View.OnClickListener {
        LinearLayout container;
        TextView identityView, descriptionView;
        ImageView avatarView, optionsView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.member_container);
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
                selectedPosition = e();
                openProfile(members.get(selectedPosition).getUniqueid());
            }
            if(v.getId() == R.id.avatar) {
            }
            if(v.getId() == R.id.options_action) {
                selectedPosition = e();
                showPopupMenu(v);
            }
        }
    }
}
