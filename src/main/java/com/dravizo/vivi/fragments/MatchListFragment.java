/*
 * Lists stored members of one type and syncs them with a server list. onCreateView shows what the
 * local store holds, or an empty panel. A pull or the try-again button posts the installation id
 * and the last sync stamp to listUrl, and saveMatch stores each member not yet held for
 * memberType. After a successful fetch, refreshMatchList reloads the store into a new adapter and,
 * if the view was built empty, recreates the view. memberType and listUrl are protected, so a
 * subclass can point this flow at another list.
 */
package com.dravizo.vivi.fragments;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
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
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dravizo.vivi.R;
import com.dravizo.vivi.adapters.MemberAdapter;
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

public class MatchListFragment extends Fragment {
    private RecyclerView matchList;
    private MemberAdapter matchAdapter;
    private FragmentActivity activity;
    private AppPreferences session;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyContainer;
    private Button tryAgainButton;
    /**
     * Rows of the current adapter. loadMatchesFromDb replaces this list, so refreshMatchList
     * builds a new adapter after reloading.
     */
    private List<MemberEntry> matches = new ArrayList<>();
    private int pageIndex = 0;
    private int emptyListFlag=0;
    /**
     * The stored member type and the server list that this tab shows; AdmirersFragment sets its own.
     */
    protected int memberType = 1;
    protected String listUrl = "https://www.service.example/index.php/api/usermatches";

    /**
     * Selects members whose type column equals memberType as text, for example "1". On any query
     * failure the exception is logged and matches keeps its previous list.
     */
    private void loadMatchesFromDb() {
        Log.e("Volley", "Retrieving matches from local db");
        try {
            matches = MemberEntry.find(MemberEntry.class, "type = ?", String.valueOf(memberType));

        }catch(SQLiteException except){
            Log.e("SQLiteException","Sqlite exception");
        }
        catch(Exception ex){
            Log.e("Exception","Generic exception");
        }
        Log.e("Volley", "Retrieved matches from local db:: " + matches.size());
    }

    /**
     * Stores a member only if none with the same uniqueid and memberType exists, so the same id
     * can be held once per type. The new entry is appended to the shown list at once. The sync
     * stamp moves on only when something new was stored.
     */
    private void saveMatch(String uniqueid, String pseudo, String title,String about,String town,String hobbies) {
        Log.e("Volley", "Updating matches in local db:: checking for match existence in local db");
        try {
            List<MemberEntry> existingMatch =MemberEntry.find(MemberEntry.class, "uniqueid = ? and type = ?", uniqueid,String.valueOf(memberType));
            if (existingMatch.isEmpty()) {
                Log.e("Volley", "Updating matches in local db:: not exist");
                MemberEntry matchEntry = new MemberEntry();
                matchEntry.setUniqueid(uniqueid);
                matchEntry.setIdentity(pseudo);
                matchEntry.setTitle(title);
                // The locale is fixed, and an empty about text is stored as "...".
                matchEntry.setLocale("BJ");
                matchEntry.setTown(town);
                matchEntry.setDescription(about.isEmpty()?"...":about);
                matchEntry.setType(memberType);
                matchEntry.setHobbies(hobbies);
                matchEntry.save();
                Log.e("Volley", "Updating matches in local db:: match saved in local db");
                matches.add(matchEntry);
                Log.e("Volley", "Updating matches in local db:: match added to adapter data");
                matchAdapter.notifyDataSetChanged();
                Log.e("Volley", "Updating matches in local db:: adapter is notified");
                session.setMatchstamp(System.currentTimeMillis());
            }
        }catch(SQLiteException except){
            Log.e("SQLiteException","Sqlite exception");
        }
        catch(Exception ex){
            Log.e("Exception","Generic exception");
        }
    }

    /**
     * Uses the same request shape as the conversation sync: the installation id plus a timestamp
     * that is empty while the stamp is 0. refresh is passed on to refreshMatchList to stop the
     * spinner.
     */
    private void fetchMatches( final boolean refresh)
    {
        Log.e("Volley", "Fetching matches:: ");
        final Long matchstamp=session.getMatchstamp();
        final String accountUid=session.getAppid();
        Log.e("VolleyApp",accountUid);
        Log.e("VolleyApp",String.valueOf(matchstamp));
        StringRequest request= new StringRequest(Request.Method.POST, listUrl,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("VolleyAppMatch",response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean("success")) {
                        JSONArray data=jObj.getJSONArray("data");
                        Log.e("Volley", "Fetching matches:: "+data.length()+" match(es) available");
                        Log.e("Volley", "Fetching matches:: updating local database");
                        for(int i=0;i<data.length();i++){
                            // A JSON null element reads back as the string "null" and is skipped.
                            if(!data.getString(i).startsWith("null")) {
                                // A town that reads as "null" falls back to "Cotonou".
                                String town = data.getJSONObject(i).getString("town").startsWith("null")?"Cotonou":data.getJSONObject(i).getString("town");
                                saveMatch(String.valueOf(data.getJSONObject(i).getInt("id")), data.getJSONObject(i).getString("displayname"), data.getJSONObject(i).getString("title"), data.getJSONObject(i).getString("about_me"),town,data.getJSONObject(i).getString("hobbies"));
                            }
                        }
                        Log.e("Volley", "Fetching matches:: updating match list ui");
                        refreshMatchList(refresh);
                    } else {
                        Log.e("Volley", "Fetching matches:: no match(es) available");
                        swipeRefresh.setRefreshing(false);
                        if(matches.isEmpty()) {
                            swipeRefresh.setVisibility(View.GONE);
                        }
                    }


                }catch (JSONException ex){
                    Log.e("Volley", ex.getMessage());
                    // Unlike the conversation sync, an unreadable reply here also shows a failure
                    // snackbar.
                    AppUtils.showSnackbar(activity,R.string.operation_failed);
                    Log.e("Volley", "Fetching matches:: Exception");
                    if(matches.isEmpty()) {
                        swipeRefresh.setVisibility(View.GONE);
                    }
                    swipeRefresh.setRefreshing(false);
                }

            }
        },new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {

                // Every Volley failure shows the no-connection message. The spinner stops, and the
                // list is hidden only if nothing is stored.
                AppUtils.showSnackbar(activity,R.string.no_internet);
                swipeRefresh.setRefreshing(false);
                if(matches.isEmpty()) {
                    swipeRefresh.setVisibility(View.GONE);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params=new HashMap<>();
                params.put("installation_id",accountUid);
                params.put("timestamp",matchstamp==0? "" :String.valueOf(matchstamp));
                return params;
            }
        };
        RequestQueue requestQueue=AppUtils.getRequestQueue(activity);
        // Caching is off, so each fetch reaches the server.
        request.setShouldCache(false);
        requestQueue.add(request);
        Log.e("VolleyApp",request.toString());
    }

    /**
     * invalidate only schedules a redraw. The actual change is the new adapter placed over the
     * reloaded list.
     */
    private void refreshMatchList(boolean refresh) {
        Log.e("Volley","Updating matches ui");
        matchList.invalidate();
        loadMatchesFromDb();
        matchAdapter = new MemberAdapter(activity, matches);
        matchList.setAdapter(matchAdapter);
        matchAdapter.notifyDataSetChanged();
        if (refresh) {
            swipeRefresh.setRefreshing(false);
        }
        // the view was built for an empty list, so rebuild it
        if(emptyListFlag==1){
            emptyListFlag=0;
            // The empty branch of onCreateView sets no layout manager or adapter, so the list
            // cannot show items yet. Detaching and attaching reruns onCreateView, which then takes
            // the non-empty branch.
            FragmentTransaction tmp = activity.getSupportFragmentManager().beginTransaction();
            tmp.detach(this);
            tmp.attach(this);
            tmp.commitAllowingStateLoss();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the view from the local store only. No fetch starts here, so an empty list waits
        // for the try-again button.
        View rootView = inflater.inflate(R.layout.fragment_matches, container, false);
        matchList = (RecyclerView) rootView.findViewById(R.id.match_list);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.match_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        tryAgainButton = (Button) rootView.findViewById(R.id.try_again);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeRefresh.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(true);
                fetchMatches(true);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchMatches(true);
            }
        });
        emptyContainer = (LinearLayout) rootView.findViewById(R.id.empty_list_container);

        Log.e("Volley", "Retrieving matches::"+session.getUniqueid());
        loadMatchesFromDb();
        Log.e("Volley", "Retrieved matches:: "+matches.size());
        matchAdapter = new MemberAdapter(getActivity(), matches);
        // An empty store sets emptyListFlag, so the next successful refresh rebuilds the whole
        // view.
        if(matches.isEmpty()) {
            Log.e("Volley","Executing empty matches block");
            swipeRefresh.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyListFlag=1;
        }else{
            try {
                Log.e("Volley","Executing not empty matches block");
                swipeRefresh.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
                matchList.setAdapter(matchAdapter);
                // Each onCreateView inflates a new RecyclerView, so adding the divider here does
                // not stack decorations across rebuilds.
                matchList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
                matchList.setHasFixedSize(true);
                matchList.setLayoutManager(new LinearLayoutManager(getActivity()));
                matchList.setItemAnimator(new DefaultItemAnimator());

            }catch (NullPointerException exception){
                exception.printStackTrace();
                Log.e("Volley","Executing not empty matches block execption");
            }

        }
        return rootView;
    }

    /**
     * Only caches the activity and preferences; onCreateView relies on session being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity =getActivity();
        session = new AppPreferences(activity);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    /**
     * Nothing extra is saved; the list comes back from the local store in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

}
