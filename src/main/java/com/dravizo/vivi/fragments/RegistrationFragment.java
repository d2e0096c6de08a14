/*
 * Shows the first sign-up page: a form for pseudo, password and email, a gender spinner, and a
 * link back to login. One onClick handles both the subscribe button and the login link, told apart
 * by view id. When the fields pass the checks, the values go into AppPreferences and the host Main
 * activity's ViewPager moves to page 1, where the next page reads them back from the session. The
 * login link instead sets the navigator's page count to 3, refreshes it, and jumps to page 2. The
 * host must be Main, because both branches cast the context to it.
 */
package com.dravizo.vivi.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravizo.vivi.R;
import com.dravizo.vivi.activities.Main;
import com.dravizo.vivi.adapters.MainNavigator;
import com.dravizo.vivi.utilities.AppPreferences;

import java.util.ArrayList;

public class RegistrationFragment extends Fragment implements View.OnClickListener {

    private EditText pseudoInput, passwordInput, emailInput;
    private Spinner genderSpinner;
    private Button subscribeButton;
    private Callback callback;
    private Context context;
    private TextView loginLink;
    public AppPreferences session;
    ArrayList entries = new ArrayList();
    ArrayList choices = new ArrayList();
    ArrayList options = new ArrayList();

    public RegistrationFragment() {
        super();
    }

    public interface Callback {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registration, container, false);

        //initialize the widgets
        try {

            Button myButton = (Button)v.findViewById(R.id.subscribe);

            //initialize the widgets
            pseudoInput = (EditText) v.findViewById(R.id.pseudo);
            passwordInput = (EditText) v.findViewById(R.id.password);
            emailInput = (EditText) v.findViewById(R.id.email);
            genderSpinner = (Spinner) v.findViewById(R.id.gender);
            loginLink = (TextView) v.findViewById(R.id.showLogin);

            // The resource is parsed as HTML, so markup in already_have_account is rendered as
            // styled text.
            Spanned linkLabel = Html.fromHtml(getString(R.string.already_have_account));
            loginLink.setText(linkLabel);

            //Listen to login link
            loginLink.setOnClickListener(this);

            //Gender Spinner
            String[] items = getResources().getStringArray(R.array.gender);
            // The selected item uses the white_spinner layout, while the open list uses the
            // platform's default dropdown row.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.white_spinner, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            genderSpinner.setAdapter(adapter);

            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            //  Register click listener
            myButton.setOnClickListener(this);

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so session exists by the time the click handler
        // writes to it.
        context = getActivity();
        session = new AppPreferences(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onClick(View v) {

        // Checks run in order and stop at the first failure, so only one error appears per click.
        // For example, the pseudo "Al" fails the 3-character minimum and the password is not
        // examined. The email only has to be non-empty.
        if (v.getId() == R.id.subscribe) {

            subscribeButton = (Button) v;

            String pseudo = pseudoInput.getText().toString();
            int pseudoLenght = pseudoInput.getText().toString().length();

            //Validate pseudo and password and email
            if (pseudo.isEmpty()) {
                pseudoInput.setError(getString(R.string.empty_string));
            } else if (pseudoLenght < 3) {
                pseudoInput.setError(getString(R.string.invalid_name));
            } else if (passwordInput.getText().toString().isEmpty()) {
                passwordInput.setError(getString(R.string.empty_string));
            } else if (passwordInput.getText().toString().length() < 6) {
                passwordInput.setError(getString(R.string.invalid_password));
            } else if (emailInput.getText().toString().isEmpty()) {
                emailInput.setError(getString(R.string.empty_string));
            } else {

                //hide the keyboard
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                            0);
                }

                //Add personal data to session
                session.setPseudo(pseudo.substring(0, 1).toUpperCase() + pseudo.substring(1));
                session.setEmail(emailInput.getText().toString());
                session.setPassword(passwordInput.getText().toString());

                String gender = genderSpinner.getSelectedItem().toString();
                // Any item whose label starts with a capital "M" is stored as "Homme"; every other
                // item, including one starting with a lowercase "m", becomes "Femme".
                gender = gender.startsWith("M") ? "Homme" : "Femme";
                session.setGender(gender);
                ((Main) context).getViewPager().setCurrentItem(1);

            }
        }

        // This is not an else branch, but the two ids differ, so at most one block runs per click.
        if (v.getId() == R.id.showLogin) {
            // Go back to the login page
            ViewPager viewPager = ((Main) context).getViewPager();
            MainNavigator startAdapter = ((Main) context).getStartAdapter();
            // The count is set and the pages refreshed before moving, because setCurrentItem(2)
            // needs the adapter to report at least three pages.
            startAdapter.setPageCount(3);
            startAdapter.refreshPages();
            viewPager.setCurrentItem(2);
        }
    }
}
