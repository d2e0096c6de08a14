/*
 * Shows the user's message and date balances and lets the user refresh them from the server or
 * open a payment dialog. The values cached in AppPreferences are shown as soon as the view is
 * created. refreshProfile posts the stored unique id to the profile endpoint and, on success,
 * writes the new counts to the session before copying them into the two TextViews. A progress
 * snackbar stays up during the request and is dismissed on every outcome. The fragment manager
 * used for the payment dialog is captured when the view is created.
 */
package com.dravizo.vivi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dravizo.vivi.R;
import com.dravizo.vivi.payment.PaymentDialogFragment;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountFragment extends Fragment {

    private Context context;
    private Snackbar updateSnackbar;
    private AppPreferences session;
    /**
     * Public and non-final, so other code can change the endpoint before a refresh is triggered.
     */
    public String profileUrl = "https://www.dating-app.example/index.php/api/userprofile";
    private FragmentManager fragmentManager;
    private TextView balanceMessage;
    private TextView balanceDates;

    public UserAccountFragment() {
        super();
    }

    /**
     * Returns right after queuing; the balances and snackbar are updated later, on the listener
     * callbacks.
     */
    private void refreshProfile() {

        //Show loading
        updateSnackbar = AppUtils.showIndefiniteSnackbar(getActivity(), R.string.profil_updating);

        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, profileUrl,
            new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.e("VolleyProfile", response);

                    try {

                        JSONObject jResponse = new JSONObject(response);
                        boolean success = jResponse.getBoolean("success");

                        // On success=false the old balances stay on screen and only the progress
                        // snackbar is removed.
                        if (success) {

                            //Save data
                            JSONObject pData = jResponse.getJSONObject("data");

                            //Save data in session
                            session.setBalanceMessages(pData.getInt("solde_msg"));
                            session.setBalanceDates(pData.getInt("solde_rdv"));

                            //Update UI
                            balanceMessage.setText(String.valueOf(session.getBalanceMessages()));
                            balanceDates.setText(String.valueOf(session.getBalanceDates()));

                            updateSnackbar.setText(R.string.label_update_done);
                            updateSnackbar.dismiss();

                        } else {
                            updateSnackbar.dismiss();
                        }

                    } catch (JSONException e) {
                        Log.e("Volley", e.getMessage());
                        updateSnackbar.dismiss();
                    }

                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {

                    // The error path shows no message; it only removes the progress indicator.
                    if (updateSnackbar != null)
                        updateSnackbar.dismiss();

                }

            }) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    // Posting parameters to profile url
                    params.put("id", session.getUniqueid());

                    return params;
                }
            };

        // Adding request to request queue
        RequestQueue requestQueue = AppUtils.getRequestQueue(getActivity());

        // Caching is turned off, so every refresh reaches the server instead of being answered
        // from an earlier stored reply.
        jsObjRequest.setShouldCache(false);

        requestQueue.add(jsObjRequest);
        Log.e("VolleyApp", jsObjRequest.toString());

    }

    private void showPaymentDialog () {
        PaymentDialogFragment paymentDialog = new PaymentDialogFragment();
        // Relies on fragmentManager, which is set in onCreateView; it is called only from the
        // recharge button, so the view already exists.
        paymentDialog.show(fragmentManager, "PaymentDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_account, container, false);

        Button recharge = (Button) rootView.findViewById(R.id.recharge);
        Button updateBalance = (Button) rootView.findViewById(R.id.update_balance);
        balanceMessage = (TextView) rootView.findViewById(R.id.balanc_message);
        balanceDates = (TextView) rootView.findViewById(R.id.balanc_dates);

        //Set user current balance
        balanceMessage.setText(String.valueOf(session.getBalanceMessages()));
        balanceDates.setText(String.valueOf(session.getBalanceDates()));

        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentDialog();

            }
        });

        updateBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshProfile();
            }
        });

        // Kept for showPaymentDialog, which runs later from the recharge button.
        fragmentManager = getActivity().getSupportFragmentManager();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session is created here, before onCreateView reads the cached balances from it.
        context = getActivity();
        session = new AppPreferences(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
