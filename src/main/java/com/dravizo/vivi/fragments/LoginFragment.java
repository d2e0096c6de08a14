/*
 * Signs a user in from a two-field form: onClick checks the typed identifier and password, then
 * login posts them with a new random installation id through the Volley queue from AppUtils. A
 * reply with success true has its data object copied field by field into AppPreferences and its
 * charms array passed to AppUtils.importCharms, and Home is started if the fragment is still
 * added. Any other reply, a JSON error or a network error ends in a snackbar instead. login and
 * its callbacks rely on onCreate having set context and prefs and on onCreateView having bound the
 * fields.
 */
package com.dravizo.vivi.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dravizo.vivi.R;
import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.pojos.CharmEntry;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener{

    private Context context;
    public AppPreferences prefs;
    private Button loginButton;
    private Snackbar progressSnackbar;
    private EditText pseudoField, passwordField;

    public LoginFragment() {
        // Required empty public constructor
    }

    ArrayList listOne = new ArrayList();
    ArrayList listTwo = new ArrayList();
    ArrayList listThree = new ArrayList();
    /**
     * Form key under which the typed pseudo is sent in getParams.
     */
    private String loginKey = "identifier";
    private List<CharmEntry> charmEntries = new ArrayList<>();

    private void login() {

        // Read into finals at tap time, because getParams runs later, when Volley builds the
        // request body, and the anonymous classes can only capture final locals.
        final String pseudo = pseudoField.getText().toString();
        final String password = passwordField.getText().toString();
        // A fresh UUID on every call, so each login sends a different installation_id; the id
        // stored afterwards is the installation_id from the reply, not this one.
        final String install = UUID.randomUUID().toString();

        progressSnackbar = AppUtils.showIndefiniteSnackbar(getActivity(), R.string.account_authentication);

        // POST sent as a form; its three fields come from the getParams override below.
        StringRequest loginRequest = new StringRequest(Request.Method.POST, "https://www.app-server.example/index.php/api/userauth",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("VolleyApp", "Login response received");

                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            // A missing success key throws JSONException, which ends in the
                            // generic failure snackbar in the catch block.
                            boolean success = jsonObject.getBoolean("success");

                            if (success) {

                                JSONObject datum = jsonObject.getJSONObject("data");

                                progressSnackbar = AppUtils.showIndefiniteSnackbar(context, R.string.data_installation);


                                // Both flags are written before any data field is read, so a
                                // JSONException on a later missing key still leaves them set even
                                // though the later setters never run.
                                prefs.setFirstimeRun(1);

                                prefs.setAccountCreated(1);

                                prefs.setUniqueid(datum.getString("id"));
                                prefs.setAppid(datum.getString("installation_id"));
                                prefs.setPseudo(datum.getString("displayname"));
                                prefs.setBalanceMessages(datum.getInt("solde_msg"));
                                prefs.setBalanceDates(datum.getInt("solde_rdv"));
                                // Joins first and last name with one space and turns JSON null
                                // into an empty part: "Ana" with a null last name gives "Ana ",
                                // and two nulls give " ".
                                String name = "" + (datum.isNull("firstname") ? "" : datum.getString("firstname")) + " ";
                                name += datum.isNull("lastname") ? "" : datum.getString("lastname");
                                prefs.setIdentity(name);
                                prefs.setGender(datum.getString("gender"));
                                // Title and about fall back to "..." when the reply holds JSON
                                // null.
                                prefs.setTitle(datum.isNull("title") ? "..." : datum.getString("title"));
                                prefs.setAbout(datum.isNull("about_me") ? "..." : datum.getString("about_me"));
                                prefs.setEmail(datum.getString("email"));
                                prefs.setDatetype(datum.getString("datetype"));
                                prefs.setObjective(datum.getString("objective"));

                                // getJSONArray throws if charms is absent or not an array, so Home
                                // is not opened and the failure snackbar shows.
                                JSONArray charms = datum.getJSONArray("charms");

                                AppUtils.importCharms(charms);

                                progressSnackbar.dismiss();


                                // A reply that comes after the user has left this screen opens nothing.
                                if (!isAdded()) return;
                                Intent intent = new Intent(getActivity(), Home.class);
                                startActivity(intent);

                            } else {

                                progressSnackbar.dismiss();
                                // Shows the server's own message; if the reply has no message key,
                                // getString throws and the catch block shows the generic failure
                                // text instead.
                                AppUtils.showSnackbarText(context, jsonObject.getString("message"));
                                Log.e("VolleyAppi1", response);

                            }

                        } catch (JSONException e) {

                            e.getMessage();
                            progressSnackbar.dismiss();
                            AppUtils.showSnackbar(context, R.string.operation_failed);
                            Log.e("VolleyAppi2", e.getMessage());

                        }

                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Reached on network failures and HTTP error statuses, where there is no JSON to
                // read.
                progressSnackbar.dismiss();
                AppUtils.showSnackbar(context, R.string.please_try_again);
                Log.e("VolleyAppi3", "response");

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put(loginKey, pseudo);
                params.put("password", password);
                params.put("installation_id", install);


                return params;
            }

        };

        // The request runs asynchronously on the queue returned by AppUtils.getRequestQueue, so
        // login returns at once and the outcome arrives in the listeners above.
        RequestQueue requestQueue = AppUtils.getRequestQueue(context);
        requestQueue.add(loginRequest);
        Log.e("VolleyApp", loginRequest.toString());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        passwordField = (EditText) v.findViewById(R.id.password);
        pseudoField = (EditText) v.findViewById(R.id.pseudo);
        loginButton = (Button) v.findViewById(R.id.login);

        // Keyboard navigation: moving down from the pseudo field goes to the password, and moving
        // up from the password returns to the pseudo.
        pseudoField.setNextFocusDownId(R.id.password);

        passwordField.setNextFocusUpId(R.id.pseudo);
        loginButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Kept from the host activity so the Volley callbacks have a context for their snackbars
        // and AppPreferences has one to read from.
        context = getActivity();
        prefs = new AppPreferences(context);

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.login) {

            // Length taken once here and used only by the last check; the other checks read the
            // text again.
            int pseudoLength = pseudoField.getText().toString().length();

            Log.e("RippleLogin", "" + pseudoLength);

            // Checks run in order and stop at the first failure, so one tap marks at most one
            // field: empty password, password under 6 characters, empty pseudo, pseudo under 3
            // characters. An empty pseudo with a 4-character password flags only the password;
            // "ab" with a valid password gets pseudo_invalid.
            if (passwordField.getText().toString().isEmpty()) {

                passwordField.setError(getString(R.string.empty_string));

            } else if (passwordField.getText().toString().length() < 6) {

                passwordField.setError(getString(R.string.invalid_password));

            } else if (pseudoField.getText().toString().isEmpty()) {

                pseudoField.setError(getString(R.string.empty_string));

            } else if (pseudoLength < 3) {

                pseudoField.setError(getString(R.string.pseudo_invalid));

            } else {

                // Hides the keyboard with the button's window token only when some view holds
                // focus, then starts the request.
                if (getActivity().getCurrentFocus() != null) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }

                login();

            }

        }

    }
}
