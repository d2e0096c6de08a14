/*
 * Collects the second sign-up page's answers from two radio groups and posts them to the
 * registration endpoint through the shared Volley queue, together with the pseudo, password, email
 * and gender saved earlier in AppPreferences. A click on subscribe runs saveChoice for each group,
 * which fills dateType and objective and persists them, and only then calls register. Volley later
 * calls getParams, which reads those fields. On a successful reply the returned ids are stored,
 * the charms array goes to AppUtils.importCharms, and the Home activity starts. Any failure shows
 * a snackbar instead.
 */
package com.dravizo.vivi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dravizo.vivi.R;
import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationDetailsFragment extends Fragment {

    private RadioGroup dateGroup, genderGroup;
    private Button subscribeButton;
    private FragmentActivity activity;
    private Snackbar loadingSnackbar;
    private AppPreferences session;
    private View rootView;
    /**
     * Set by saveChoice to either "fun" or "serieux" and read by getParams, so it must be set
     * before the request body is built.
     */
    private String dateType;
    /**
     * Holds the checked gender button's label text unchanged; it is sent as the objective
     * parameter.
     */
    private String objective;

    /**
     * Builds one POST request from the session's stored account fields and queues it, returning at
     * once; the reply is handled later on the listener callbacks. A new random UUID is made on
     * every call, so each attempt sends a different installation_id.
     */
    private void register() {

        final String username = session.getPseudo();
        final String password = session.getPassword();
        final String email = session.getEmail();
        final String gender = session.getGender();
        final String appid = UUID.randomUUID().toString();

        Log.e("User", username + "/" + email + "/" + gender + "/" + appid + "/" + dateType + "/" + objective);

        String registrationURL = "https://www.dating-app.example/index.php/api/userregister";

        // Disable connection keep-alive
        System.setProperty("http.keepAlive", "false");

        StringRequest registrationRequest= new StringRequest(Request.Method.POST, registrationURL,
            new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        // A reply that is not JSON, or that lacks "success", throws JSONException
                        // and lands in the catch below, which shows the generic failure snackbar.
                        JSONObject jResponse = new JSONObject(response);
                        boolean success = jResponse.getBoolean("success");
                        if (success) {

                            // Progress snackbar shown while the returned data is stored; it is
                            // dismissed once the charms are imported.
                            loadingSnackbar =  AppUtils.showIndefiniteSnackbar(activity, R.string.data_installation);
                            JSONObject pData = jResponse.getJSONObject("data");

                            //Save user data
                            session.setAccountCreated(1);
                            // The account id from data.id becomes the id parameter that
                            // UserAccountFragment later posts when refreshing the profile.
                            session.setUniqueid(pData.getString("id"));
                            // The stored installation id is the one the server returns at the top
                            // level of the reply, not inside data and not the local UUID that was
                            // sent.
                            session.setAppid(jResponse.getString("installation_id"));

                            //Save charms
                            JSONArray cData = pData.getJSONArray("charms");
                            AppUtils.importCharms(cData);

                            loadingSnackbar.dismiss();

                            //Launch home page
                            if (!isAdded()) return;
                            // isAdded is checked just above because the fragment may have been
                            // detached while the request was in flight, and getActivity would then
                            // be null.
                            Intent home = new Intent(RegistrationDetailsFragment.this.getActivity(), Home.class);
                            RegistrationDetailsFragment.this.startActivity(home);

                        } else {
                            // On success=false the server's message text is shown as it is.
                            AppUtils.showSnackbarText(activity, jResponse.getString("message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("User", e.getMessage());
                        AppUtils.showSnackbar(RegistrationDetailsFragment.this.activity, R.string.operation_failed);
                    }

                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("User", "" + error.getMessage());
                    error.printStackTrace();
                    Log.e("User", "" + error.getLocalizedMessage());
                    // Every transport or HTTP error is reported to the user as missing
                    // connectivity.
                    AppUtils.showSnackbar(activity, R.string.no_internet);
                    loadingSnackbar.dismiss();
                }

            }) {

                // Volley calls this when it encodes the request body, so dateType and objective
                // are read at send time, after the click handler's saveChoice calls have set them.
                @Override
                protected Map<String, String> getParams() {
                // Post params to be sent to the server
                    Map<String, String> params = new HashMap<>();
                    params.put("displayname", username);
                    params.put("password", password);
                    params.put("email", email);
                    params.put("gender", gender);
                    params.put("installation_id", appid);
                    params.put("datetype", dateType);
                    params.put("objective", objective);
                    return params;
                }
        };

        Log.e("User", registrationRequest.toString());
        AppUtils.getRequestQueue(activity).add(registrationRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_registration_next, container, false);

        //initialize the widgets
        subscribeButton = (Button) rootView.findViewById(R.id.subscribe);
        dateGroup = (RadioGroup) rootView.findViewById(R.id.radio_date);
        genderGroup = (RadioGroup) rootView.findViewById(R.id.radio_gender);

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: both groups are stored before register because getParams reads
                // the fields they set. saveChoice expects each group to have a checked button.
                saveChoice(dateGroup, 0);
                saveChoice(genderGroup, 1);
                register();
                // This snackbar is shown after the request is queued and is the one the error
                // listener dismisses.
                loadingSnackbar = AppUtils.showIndefiniteSnackbar(activity, R.string.account_creation);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity and AppPreferences are captured once here and reused by the click handler
        // and both Volley callbacks.
        activity = getActivity();
        session = new AppPreferences(activity);
    }

    /**
     * option 0 reads the date group; any other value takes the gender branch. The checked button
     * is found in rootView by the group's checked id.
     */
    private void saveChoice(RadioGroup group, int option) {

        int radioId = group.getCheckedRadioButtonId();
        RadioButton selected = (RadioButton) rootView.findViewById(radioId);

        if (option == 0) {
            //Preferences
            dateType = (selected.getText().toString().equals(getString(R.string.radio_fun))) ? "fun" : "serieux";
            session.setDatetype(dateType);

        } else {
            //Gender
            objective = selected.getText().toString();
            session.setObjective(objective);
        }

    }
}
