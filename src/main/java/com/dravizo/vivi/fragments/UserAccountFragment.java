package com.dravizo.vivi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.b.m;
import android.support.v4.b.r;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.a.a.a.i;
import com.a.a.l;
import com.dravizo.vivi.R;
import com.dravizo.vivi.payment.PaymentDialogFragment;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountFragment extends m {

    private Context context;
    private Snackbar updateSnackbar;
    private AppPreferences session;
    public String profileUrl = "https://www.dating-app.example/index.php/api/userprofile";
    private r fragmentManager;
    private TextView balanceMessage;
    private TextView balanceDates;

    public UserAccountFragment() {
        super();
    }

    private void refreshProfile() {

        //Show loading
        updateSnackbar = AppUtils.showIndefiniteSnackbar(j(), R.string.profil_updating);

        i jsObjRequest = new i(1, profileUrl,
            new com.a.a.m.b_2<String>() {
                @Override
                public void a(String response) {

                    Log.e("VolleyProfile", response);

                    try {

                        JSONObject jResponse = new JSONObject(response);
                        boolean success = jResponse.getBoolean("success");

                        if (success) {

                            //Save data
                            JSONObject pData = jResponse.getJSONObject("data");

                            //Save data in session
                            session.setBalanceMessages(pData.getInt("solde_msg"));
                            session.setBalanceDates(pData.getInt("solde_rdv"));

                            //Update UI
                            balanceMessage.setText(String.valueOf(session.getBalanceMessages()));
                            balanceDates.setText(String.valueOf(session.getBalanceDates()));

                            updateSnackbar.e(R.string.label_update_done);
                            updateSnackbar.c();

                        } else {
                            updateSnackbar.c();
                        }

                    } catch (JSONException e) {
                        Log.e("Volley", e.getMessage());
                        updateSnackbar.c();
                    }

                }
            }, new com.a.a.m.a_2() {

                @Override
                public void a(com.a.a.r error) {

                    if (updateSnackbar != null)
                        updateSnackbar.c();

                }

            }) {

                @Override
                protected Map<String, String> l() {

                    Map<String, String> params = new HashMap<>();
                    // Posting parameters to profile url
                    params.put("id", session.getUniqueid());

                    return params;
                }
            };

        // Adding request to request queue
        l requestQueue = com.a.a.a.j.a(j());

        jsObjRequest.a(false);

        requestQueue.a(jsObjRequest);
        Log.e("VolleyApp", jsObjRequest.toString());

    }

    private void showPaymentDialog () {
        PaymentDialogFragment paymentDialog = new PaymentDialogFragment();
        paymentDialog.a(fragmentManager, "PaymentDialog");
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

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

        fragmentManager = j().e();
        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        context = j();
        session = new AppPreferences(context);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
    }
}
