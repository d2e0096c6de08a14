/*
 * Shows the user's dates in a RecyclerView, loaded from the local database and updated from the
 * server on pull-to-refresh or the retry button. fetchDates posts the installation id and passes
 * each non-null date in the reply to saveDate. saveDate inserts dates it does not yet store and
 * updates the confirmation of those it has. After the batch, refreshUi clears and reloads the list
 * from the database and installs a new adapter, recreating the fragment once if it was created
 * empty. onCreate must run first, since it sets the activity and preferences that the other
 * methods read.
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
import com.dravizo.vivi.adapters.DateAdapter;
import com.dravizo.vivi.pojos.DateEntry;
import com.dravizo.vivi.pojos.MemberEntry;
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

public class DateListFragment extends Fragment
{
    private FragmentActivity activity;
    private RecyclerView datesList;
    private DateAdapter adapter;
    private Snackbar snackbar;
    /**
     * One list object shared with each DateAdapter. loadDates appends to it, so every reload must
     * clear it first.
     */
    private List<DateEntry> dates = new ArrayList<>();
    private AppPreferences session;
    private Button retryButton;
    private LinearLayout emptyContainer;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set to 1 only when the view is created with no local dates. refreshUi resets it as it runs the
     * transaction block at the end, and the rebuilt view sets it again if the list is still empty.
     */
    private int reloadPending = 0;

    /**
     * Appends every stored DateEntry without clearing. Both callers clear first; without that, 3
     * stored dates loaded twice would show 6 rows.
     */
    private void loadDates()
    {
        List<DateEntry> matchList = DateEntry.listAll(DateEntry.class);

        for (int i = 0; i < matchList.size(); i++) {
            dates.add(matchList.get(i));
        }
    }

    /**
     * Inserts a date the store lacks, or updates the confirmation of one it already has.
     * recipientConfirmed must parse as an int: "-1" gives -1, while non-numeric text throws. The
     * catch then logs the exception, and nothing is saved or changed.
     */
    private void saveDate(String uid, String createdBy, String recipient, String recipientConfirmed)
    {
        Log.e("Volley", "Updating dates in local db:: checking for date existence in local db");

        try {
            List<DateEntry> dts;
            dts = DateEntry.find(DateEntry.class, "uniqueid = ?", uid);

            if( dts.isEmpty()) {
                Log.e("Volley", "Updating dates in local db:: not exist");

                // Add to local database
                DateEntry newDate = new DateEntry();
                newDate.setUniqueid(uid);
                newDate.setConfirmed(Integer.parseInt(recipientConfirmed));

                Log.e("VolleyDates", createdBy + " :: " + recipient);

                // The user's role decides the type and which member comes from the local store. As
                // creator, the date gets type 1, the recipient is looked up, and the author is
                // built from session fields. As receiver, it gets type 2, the creator is looked
                // up, and the recipient is built from the session. Either way, fullname is the
                // other member's identity. A missing local member makes get(0) throw, so the date
                // is not saved.
                if(session.getUniqueid().equals(createdBy)) {
                    Log.e("VolleyDates", "He is a sender");
                    // He is the sender of the date request => recipient to sender
                    List<MemberEntry> convMember;
                    convMember = MemberEntry.find(MemberEntry.class, "uniqueid=?", recipient);
                    newDate.setRecipient(convMember.get(0));
                    newDate.setType(1);
                    newDate.setFullname(convMember.get(0).getIdentity());

                    MemberEntry dateCreator = new MemberEntry();
                    dateCreator.setIdentity(session.getIdentity());
                    dateCreator.setDisplay(session.getPseudo());
                    dateCreator.setUniqueid(session.getUniqueid());
                    newDate.setAuthor(dateCreator);

                    Log.e("VolleyDates", "date entry created for sender");
                } else {
                    Log.e("VolleyDates" , "He is a receiver");
                    // He is the receiver of the date request => creator to receiver
                    List<MemberEntry> convMember;
                    convMember = MemberEntry.find(MemberEntry.class, "uniqueid=?", createdBy);
                    newDate.setAuthor(convMember.get(0));
                    newDate.setType(2);
                    newDate.setFullname(convMember.get(0).getIdentity());

                    MemberEntry receiver = new MemberEntry();
                    receiver.setIdentity(session.getIdentity());
                    receiver.setDisplay(session.getPseudo());
                    receiver.setUniqueid(session.getUniqueid());
                    newDate.setRecipient(receiver);

                    Log.e("VolleyDates", "date entry created for receiver");
                }

                newDate.save();

                Log.e("VolleyDates", "date entry saved");

                Log.e("Volley", "Updating dates in local db:: date saved in local db");

                // Appended for display right away. refreshUi later clears the list and reloads it
                // from the database, so this row does not stay in the list twice.
                dates.add(newDate);

                Log.e("Volley", "Updating dates in local db:: date added to adapter data");

                adapter.notifyDataSetChanged();

                Log.e("Volley", "Updating dates in local db:: adapter is notified");
            } else {
                // Update the confirmation state of the existing date
                DateEntry existingDate = dts.get(0);

                existingDate.getConfirmed();
                // An existing date keeps its members and type. Only the confirmation value from
                // the server is written back.
                existingDate.setConfirmed(Integer.parseInt(recipientConfirmed));
                existingDate.save();
            }
        } catch(Exception e) {
            Log.e("VolleyDates", e.getMessage());
        }
    }

    /**
     * Posts only the installation id. Each date in the reply is matched against stored dates by id
     * in saveDate, which updates known dates rather than inserting copies. The result arrives on
     * the listeners below; on success, the flag decides whether refreshUi stops the spinner.
     */
    private void fetchDates(boolean shoudStopRefreshSwipe) {
        Long datestamp = session.getDatestamp();
        String installationId = session.getAppid();
        final boolean shoudStopRefreshSwipe0 = shoudStopRefreshSwipe;

        Log.e("VolleyApp", installationId);
        Log.e("VolleyApp", String.valueOf(datestamp));

        // post request
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, "https://api.dating-app.example/index.php/api/userdates",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("VolleyAppDates", response);

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean success = jObj.getBoolean("success");

                            if (success) {
                                JSONArray data = jObj.getJSONArray("data");

                                Log.e("Volley", "Fetching dates:: " + data.length() + " match(es) available");

                                Log.e("Volley", "Fetching dates:: updating local database");

                                for (int i = 0; i < data.length(); i++) {
                                    // Skips JSON null elements, whose text is "null"; an object
                                    // element's text begins with a brace instead.
                                    if (!data.getString(i).startsWith("null")) {
                                        // A confirmed value whose text starts with "null" falls
                                        // back to "-1", so saveDate gets parseable text when no
                                        // confirmation is set. For example, null gives -1 and "1"
                                        // gives 1.
                                        String recipientConfirmed = "-1";

                                        if (!data.getJSONObject(i).getString("confirmed").startsWith("null")) {
                                            recipientConfirmed = data.getJSONObject(i).getString("confirmed");
                                        }

                                        // The numeric id becomes the string uid, for example 42
                                        // becomes "42", to match the uniqueid column that saveDate
                                        // searches.
                                        saveDate(
                                            String.valueOf(data.getJSONObject(i).getInt("id")),
                                            data.getJSONObject(i).getString("created_by"),
                                            data.getJSONObject(i).getString("recipient"),
                                                recipientConfirmed
                                        );
                                    }
                                }

                                Log.e("Volley", "Fetching matches:: updating match list ui");

                                // Runs once after the whole batch, so the list is rebuilt from the
                                // database a single time per reply.
                                refreshUi(shoudStopRefreshSwipe0);
                            } else {
                                // success is false: nothing is stored. The spinner stops, and the
                                // list is hidden only when no dates are loaded.
                                Log.e("Volley", "Fetching matches:: no match(es) available");

                                // check if local database is empty
                                swipeRefresh.setRefreshing(false);
                                if(dates.isEmpty())
                                    swipeRefresh.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON shows a generic failure snackbar and
                            // leaves the stored dates as they were.
                            Log.e("Volley", e.getMessage());

                            AppUtils.showSnackbar(activity, R.string.operation_failed);

                            Log.e("Volley", "Fetching dates:: Exception");

                            // check if local database is empty
                            if(dates.isEmpty())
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

                if (dates.isEmpty()) {
                    swipeRefresh.setVisibility(View.GONE);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("installation_id", installationId);
                return params;
            }
        };

        RequestQueue requestQueue = AppUtils.getRequestQueue(activity);

        // Turns off Volley's response cache for this request, so each refresh goes to the network.
        stringRequest.setShouldCache(false    );
        requestQueue.add(stringRequest);

        Log.e("VolleyApp", stringRequest.toString());
    }

    /**
     * Clears and refills the shared list from the database, then attaches a new adapter. The clear
     * keeps rows appended by saveDate from showing up twice.
     */
    private void refreshUi(boolean shoudStopRefreshSwipe)
    {
        // Clear whats behind list
        Log.e("Volley", "Updating matches ui");

        datesList.invalidate();

        dates.clear();
        loadDates();

        adapter = new DateAdapter(activity, dates);

        datesList.setAdapter(adapter);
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
     * Wires retry and pull-to-refresh to fetchDates, then shows either the stored dates with full
     * list setup or the empty message. No fetch starts here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_appointments, container, false);

        datesList = (RecyclerView) rootView.findViewById(R.id.dates_list);

        // UI SWIPE REFRESH
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.date_swipe_refresh_layout);
        // apply custom colors
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        retryButton = (Button) rootView.findViewById(R.id.try_again);

        // The refresh layout may be hidden at this point, so it is shown and set spinning before
        // the fetch.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // make swipe refresh view visible
                swipeRefresh.setVisibility(View.VISIBLE);
                // set refreshing = true
                swipeRefresh.setRefreshing(true);
                // fetch dates from server
                fetchDates(true);
            }
        });

        // set action to be run on pull refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // fetch dates from server
                fetchDates(true);
            }
        });

        emptyContainer = (LinearLayout) rootView.findViewById(R.id.empty_list_container);

        // The clear is required because loadDates appends; otherwise a recreated view would repeat
        // every stored date.
        dates.clear();
        loadDates();

        adapter = new DateAdapter(getActivity(), dates);

        if (dates.isEmpty()) {
            swipeRefresh.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            reloadPending = 1;
        } else {
            swipeRefresh.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            datesList.setAdapter(adapter);

            // add list divider
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
            datesList.addItemDecoration(dividerItemDecoration);
            datesList.setHasFixedSize(true);

            // set recyclerview layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            datesList.setLayoutManager(layoutManager);

            // set item animator
            datesList.setItemAnimator(new DefaultItemAnimator());
        }

        return rootView;
    }

    /**
     * Runs before onCreateView and before any fetch, so activity and session are set for every
     * later method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        session = new AppPreferences(activity);
    }
}
