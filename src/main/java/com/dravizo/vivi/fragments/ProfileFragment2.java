/*
 * Shows a profile screen, either the signed-in user's own profile (when the hosting Overflow
 * activity supplies no member) or another member's. onCreate reads the session preferences, the
 * viewed member and the stored charms, and onCreateView then picks an avatar, fills the title and
 * town header, wires pull-to-refresh and builds a ViewPager whose position is mirrored by a
 * MaterialTabHost. Options-menu items open dialogs that post Volley requests (profile update, date
 * request, charm, message); each request shows an indefinite snackbar that its response handlers
 * dismiss or follow with another snackbar. A camera or gallery pick returns through
 * onActivityResult, which sets pickedBitmap and uploads it as Base64, and only after the server
 * reports success is the new avatar stored in the session and shown.
 */
package com.dravizo.vivi.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.dravizo.vivi.R;
import com.dravizo.vivi.activities.Overflow;
import com.dravizo.vivi.callbacks.ResultCallbacks;
import com.dravizo.vivi.pojos.CharmEntry;
import com.dravizo.vivi.pojos.MemberEntry;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import it.neokree.materialtabs.MaterialTabHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mabbas007.tagsedittext.TagsEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment2 extends Fragment implements ResultCallbacks.ResultCallback, it.neokree.materialtabs.MaterialTabListener {

    /**
     * Shared endpoint: updateProfile posts the text fields here and uploadAvatar posts the Base64
     * avatar here.
     */
    public String profileUpdateUrl = "https://www.app.example/index.php/api/profileupdate";
    private boolean updating = false;
    /**
     * Bitmap currently shown in avatarView; showAvatarDialog enlarges this same bitmap.
     */
    private Bitmap avatarBitmap;
    private ImageView avatarView;
    private AppPreferences session;
    /**
     * Set by onActivityResult just before uploadAvatar; applyUploadedAvatar reads it again when
     * the response arrives, so a second pick before that response changes what gets saved.
     */
    private Bitmap pickedBitmap;
    private View rootView;
    /**
     * Reference to the latest indefinite request snackbar so response handlers can dismiss it;
     * every request overwrites it, so a handler dismisses whichever snackbar was shown last.
     */
    private Snackbar snackbar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView titleView;
    private TextView stateView;
    /**
     * Null means the signed-in user's own profile. It is set in onCreate and decides menu items,
     * the avatar sheet, the tab count and which id is posted.
     */
    private MemberEntry viewedMember = null;
    private String avatarUrl;
    public String userProfileUrl = "https://www.app.example/index.php/api/userprofile";
    /**
     * POST parameter names shared by requestDate, sendMessage and sendCharm.
     */
    private String createdByKey = "created_by";
    private String senderKey = "sender";
    private String recipientKey = "recipient";
    private MaterialTabHost tabHost;
    private ViewPager pager;
    /**
     * Besides backing the pager, updateProfile uses it to reach page 0 after a successful save.
     */
    private ProfilePagerAdapter pagerAdapter;
    private ProfileFragment2 fragment;
    private FragmentManager fragmentManager;
    /**
     * Filled from stored CharmEntry rows; its order matches the items in the charm dialog, so a
     * tapped index maps straight back to a charm text.
     */
    private List<String> charms = new ArrayList<>();
    /**
     * Cleared each time the charm dialog opens; sendCharm's getParams reads it when Volley builds
     * the body, not when the request is created.
     */
    private String selectedCharm = "";
    private String imagePath;
    private int pendingAction = 0;
    private String uploadsUrl = "https://www.app.example/index.php/uploads/";
    private ArrayList<String> tags = new ArrayList<>();
    /**
     * Host activity cached in onCreate; dialogs, snackbars and the settings intent use it.
     */
    private FragmentActivity activity;

    /**
     * Only checks whether CAMERA is granted and never asks for it; a false result leads the caller
     * to showPermissionSettings instead.
     */
    private boolean hasCameraPermission() {
        int result = getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indefinite snackbar whose action opens this app's system details page so the user can grant
     * permissions by hand. NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS keep that settings screen
     * out of the back stack and the recents list.
     */
    private void showPermissionSettings(){
        // This local snackbar is never stored in the field, so request handlers never dismiss it.
        final Snackbar snackbar = Snackbar
                .make(rootView, R.string.access_permissions, Snackbar.LENGTH_INDEFINITE)
              .setAction(R.string.enable, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      Intent intent = new Intent();
                      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                      Uri uri = Uri.parse("package:" + activity.getPackageName());
                      intent.setData(uri);
                      intent.addCategory(Intent.CATEGORY_DEFAULT);
                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                      intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                      startActivity(intent);

                  }
              });
        snackbar.show();
    }

    /**
     * Shows avatarBitmap enlarged in a titleless dialog that has only a close button.
     */
    private void showAvatarDialog() {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);

        alertDialogBuilder.setNegativeButton(R.string.lbl_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();

        LayoutInflater inflater = activity.getLayoutInflater();
        View alertView = inflater.inflate(R.layout.dialog_avatar, null);
        alert.setView(alertView);
        // Must run before show(), because a window feature cannot be requested once the dialog
        // content has been set.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView imageView = (ImageView) alertView.findViewById(R.id.dialog_avatar);

        imageView.setImageBitmap(avatarBitmap);

        alert.show();

    }

    /**
     * Posts the chosen profile id to userProfileUrl and hands the "data" object to showProfile on
     * success. Every outcome (success flag true or false, malformed JSON, network error) stops the
     * refresh spinner, so it never spins forever.
     */
    private void loadProfile() {

        Log.e("Voll", session.getUniqueid());
        com.android.volley.toolbox.StringRequest profileRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, userProfileUrl, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("VolleyProfile", response);

                try {
                    JSONObject responseObject = new JSONObject(response);
                    // getBoolean throws JSONException when "success" is missing, which falls into
                    // the catch below and still stops the spinner.
                    if (responseObject.getBoolean("success")) {
                        JSONObject theData = responseObject.getJSONObject("data");
                        showProfile(theData);
                    } else {
                        Log.e("Volley", "Fetching matches:: no match(es) available");
                    }

                    swipeRefresh.setRefreshing(false);
                } catch (JSONException e) {
                    Log.e("Volley", e.getMessage());
                    swipeRefresh.setRefreshing(false);
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // The null check covers a profile load made before any other request has set the
                // snackbar.
                if (snackbar != null) snackbar.dismiss();
                swipeRefresh.setRefreshing(false);
            }
        }) {
            // Volley calls this when it builds the POST body. It sends the viewed member's id, or
            // the session's own id for the own profile.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                //if user was retrieve via id
                if (viewedMember != null)
                    params.put("id", viewedMember.getUniqueid());
                else
                    params.put("id", session.getUniqueid());

                return params;
            }
        };
        com.android.volley.RequestQueue requestQueue = AppUtils.getRequestQueue(getActivity());
        // Caching is off so a pull-to-refresh always reaches the server instead of replaying an
        // earlier response.
        profileRequest.setShouldCache(false);
        requestQueue.add(profileRequest);
        Log.e("VolleyApp", profileRequest.toString());

    }

    /**
     * Posts a free-text message from the session user to recipient and reports the outcome through
     * snackbars.
     */
    private void sendMessage(final String recipient, final String content) {

        final String sender = session.getUniqueid();

        Log.e("VolleyConv", recipient + " " + sender);
        // Stored in the field so the JSON-error path below can dismiss it.
        this.snackbar = AppUtils.showIndefiniteSnackbar(activity, R.string.message_request);
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, "https://www.app.example/index.php/api/sendmessage", new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("VolleyApp", response);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        AppUtils.showSnackbar(activity, R.string.message_sent);
                    } else {
                        // On a refusal the server's own "message" text is shown to the user.
                        AppUtils.showSnackbarText(activity, responseObject.getString("message"));
                        Log.e("VolleyAppi1", response);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    snackbar.dismiss();
                    Log.e("VolleyAppi2", response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                AppUtils.showSnackbar(activity, R.string.no_internet);
                Log.e("VolleyAppi3", "response");
            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(senderKey, sender);
                params.put(recipientKey, recipient);
                params.put("content", content);

                return params;
            }
        };
        com.android.volley.RequestQueue requestQueue = AppUtils.getRequestQueue(activity);
        // 2500 ms timeout, zero retries, backoff multiplier 1: the message POST is sent once, so a
        // slow server shows the no-internet snackbar instead of possibly sending the message
        // twice.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(2500, 0, 1f));
        requestQueue.add(request);

        Log.e("VolleyApp", request.toString());
    }

    /**
     * Joins hobbies with ";", for example ["Chess","Golf"] becomes "Chess;Golf" and an empty list
     * becomes "". Then it posts all fields together with the session email. Only a success
     * response copies the values into the session, so the local copy never gets ahead of the
     * server.
     */
    private void updateProfile(final String firstname, final String lastname, final String pseudo, final String jobtile, final String town, final String about, final List<String> hobbies) {

        String hobbyString = "";
        if (!hobbies.isEmpty()) {
            for (int i = 0; i < hobbies.size(); i++) {
                hobbyString += hobbies.get(i);
                if (i < hobbies.size() - 1) hobbyString += ";";
            }
        }

        // Copied into a final local because the anonymous getParams below can only capture final
        // variables.
        final String finalHobbies = hobbyString;
        this.snackbar = AppUtils.showIndefiniteSnackbar(getActivity(), R.string.profil_updating);

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, profileUpdateUrl, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("VolleyProfile", response);
                try {

                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        // The stored identity is both parts joined by a space and trimmed, so an
                        // empty first name and the last name "Lee" store just "Lee".
                        saveProfileLocally((firstname + " " + lastname).trim(), pseudo, jobtile, town, about, hobbies);
                        AppUtils.showSnackbarText(getActivity(), ProfileFragment2.this.getString(R.string.profil_updated));
                        // Page 0 is notified only if the adapter currently holds it; the cast
                        // requires that page to implement ResultCallback.
                        if (pagerAdapter.getPage(0) != null) ((ResultCallbacks.ResultCallback) pagerAdapter.getPage(0)).onResult(1000);

                    } else {
                        Log.e("Volley", "Fetching matches:: no match(es) available");
                        // On a refusal only the progress snackbar is dismissed and nothing is
                        // saved locally.
                        snackbar.dismiss();
                    }

                    swipeRefresh.setRefreshing(false);
                } catch (JSONException e) {
                    Log.e("Volley", e.getMessage());
                    swipeRefresh.setRefreshing(false);
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if (snackbar != null) snackbar.dismiss();
                swipeRefresh.setRefreshing(false);
            }
        }) {
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                //if user was retrieve via id
                if (viewedMember != null)
                    params.put("id", viewedMember.getUniqueid());
                else
                    params.put("id", session.getUniqueid());
                params.put("firstname", firstname);
                params.put("lastname", lastname);
                params.put("email", session.getEmail());
                params.put("displayname", pseudo);
                params.put("title", jobtile);
                params.put("town", town);
                params.put("about_me", about);
                params.put("hobbies", finalHobbies);

                return params;
            }

        };
        com.android.volley.RequestQueue requestQueue = AppUtils.getRequestQueue(getActivity());
        request.setShouldCache(false);
        requestQueue.add(request);

        Log.e("VolleyApp", request.toString());
    }

    /**
     * Writes the server-confirmed fields into AppPreferences so the header and the edit dialog can
     * read them later without a request; hobbies are joined the same way as in updateProfile.
     */
    private void saveProfileLocally(final String identity, final String pseudo, final String jobtile, final String town, final String about, final List<String> hobbies) {

        session.setIdentity(identity);
        session.setPseudo(pseudo);
        session.setTitle(jobtile);
        session.setTown(town);
        session.setAbout(about);

        String hobbyString = "";

        for (int i = 0; i < hobbies.size(); i++) {
            hobbyString += hobbies.get(i);
            if (i < hobbies.size() - 1) hobbyString += ";";
        }

        session.setHobbies(hobbyString);
    }

    /**
     * Fills the header from server JSON. Values whose text starts with "null" (org.json returns
     * "null" for a JSON null) show as "---", and a null locale falls back to the session locale,
     * so town null with locale "fr" gives "---, FR". A missing key throws and leaves the views not
     * yet set unchanged.
     */
    private void showProfile(JSONObject theData) {


        try {

            String theTown = (theData.getString("town").startsWith("null")) ? "---" : theData.getString("town");
            theTown += ", ";
            theTown += (theData.getString("locale").startsWith("null")) ? session.getLocale().toUpperCase() : theData.getString("locale").toUpperCase();


            titleView.setText((theData.getString("title").startsWith("null")) ? "---" : theData.getString("title"));
            stateView.setText(theTown);

            String fullname = theData.getString("firstname") + " " + theData.getString("lastname");
            // Only the own profile writes the fetched name back to the session, and only when
            // neither part came back as null.
            if (viewedMember == null) {

                if (!fullname.contains("null"))
                    session.setIdentity(fullname);

            } else {
                // For a viewed member the avatar value is kept in avatarUrl rather than written to
                // the session.
                avatarUrl = theData.getString("avatar");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Encodes pickedBitmap to Base64 JPEG before the request is built and posts it with the
     * session's own id and email, whatever viewedMember holds. A success response applies the
     * avatar locally; every failure path dismisses the progress snackbar.
     */
    private void uploadAvatar() {

        String encoded = encodeBitmapToBase64(pickedBitmap);
        session.getEmail();
        this.snackbar = AppUtils.showIndefiniteSnackbar(getActivity(), R.string.profil_updating);

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, profileUpdateUrl, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("VolleyProfile", response);
                try {

                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        Log.e("Volley", "Avatar uploaded");
                        applyUploadedAvatar();
                        AppUtils.showSnackbarText(getActivity(), ProfileFragment2.this.getString(R.string.profil_updated));
                    } else {
                        Log.e("Volley", "Avatar not uploaded");
                        snackbar.dismiss();
                    }

                    swipeRefresh.setRefreshing(false);
                } catch (JSONException e) {
                    Log.e("Volley1", e.getMessage());
                    snackbar.dismiss();
                    swipeRefresh.setRefreshing(false);
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if (snackbar != null) snackbar.dismiss();
                swipeRefresh.setRefreshing(false);
            }
        }) {
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("id", session.getUniqueid());
                params.put("email", session.getEmail());
                params.put("avatar", encoded);

                return params;
            }

        };
        com.android.volley.RequestQueue requestQueue = AppUtils.getRequestQueue(getActivity());
        request.setShouldCache(false);
        requestQueue.add(request);

        Log.e("VolleyApp", request.toString());
    }

    /**
     * Re-encodes pickedBitmap for the session so that onCreateView's own-profile branch decodes
     * this avatar on the next visit, then shows it right away.
     */
    private void applyUploadedAvatar() {
        session.setAvatar(encodeBitmapToBase64(pickedBitmap));
        avatarBitmap = pickedBitmap;
        avatarView.setImageBitmap(avatarBitmap);
    }

    /**
     * Appends the content of every stored CharmEntry in the order listAll returns them; it appends
     * to whatever the list already holds.
     */
    private void loadCharms() {
        List charmList = CharmEntry.listAll(CharmEntry.class);
        for (int i = 0; i < charmList.size(); i++) {
            charms.add(((CharmEntry) charmList.get(i)).getContent());
        }
    }

    /**
     * Request code 1888 is matched in onActivityResult. Because no output Uri is given, the camera
     * returns only a small thumbnail in the "data" extra.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 1888);
    }

    /**
     * Request code 100 is matched in onActivityResult, where the picked content Uri is loaded as a
     * full bitmap.
     */
    private void launchGalleryPicker() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,

                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 100);
    }

    /**
     * Gate for the gallery option; like the camera check it only tests the grant and never asks
     * for it.
     */
    private boolean hasStoragePermission() {
        int result = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Single-choice list with no preselection (-1). A tap stores the charm text, and Send with
     * nothing chosen shows a snackbar instead of sending. The dialog closes on either button.
     */
    private void showCharmDialog(final String recipient) {
        selectedCharm = "";

         /*Adding charms*/
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.choose_charm);
        alertDialogBuilder.setSingleChoiceItems(charms.toArray(new String[charms.size()]), -1,

                new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int id) {
                        selectedCharm = charms.get(id);
                    }
                });

        alertDialogBuilder.setPositiveButton(R.string.lbl_send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (selectedCharm.isEmpty()) {
                    AppUtils.showSnackbar(activity, R.string.choose_charm);
                    return;
                }
                sendCharm(recipient);
            }
        });

        final android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Posts created_by and recipient to the date-request endpoint. It keeps Volley's default retry
     * policy, unlike sendMessage.
     */
    private void requestDate(final String recipient) {

        final String mCreatedBy = session.getUniqueid();

        Log.e("VolleyApp", recipient + " " + mCreatedBy);
        this.snackbar = AppUtils.showIndefiniteSnackbar(getActivity(), R.string.date_request);
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, "https://www.app.example/index.php/api/requestdate", new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("VolleyApp", response);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        AppUtils.showSnackbar(getActivity(), R.string.request_successful);
                    } else {
                        AppUtils.showSnackbarText(getActivity(), responseObject.getString("message"));
                        Log.e("VolleyAppi1", response);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON shows a generic failure snackbar instead of leaving the
                    // progress snackbar unexplained.
                    AppUtils.showSnackbar(getActivity(), R.string.operation_failed);
                    Log.e("VolleyAppi2", response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                AppUtils.showSnackbar(getActivity(), R.string.no_internet);
                Log.e("VolleyAppi3", "response");
            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(createdByKey, mCreatedBy);
                params.put(recipientKey, recipient);

                return params;
            }
        };
        com.android.volley.RequestQueue requestQueue = AppUtils.getRequestQueue(getActivity());
        requestQueue.add(request);

        Log.e("VolleyApp", request.toString());
    }

    /**
     * Posts the chosen charm text as "content" from the session user to recipient. selectedCharm
     * is read at send time, and showCharmDialog has already checked it is not empty.
     */
    private void sendCharm(final String recipient) {
        final String mCreatedBy = session.getUniqueid();

        Log.e("VolleyApp", recipient + " " + mCreatedBy);
        this.snackbar = AppUtils.showIndefiniteSnackbar(getActivity(), R.string.charm_request);
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, "https://www.app.example/index.php/api/sendcharm", new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("VolleyApp", response);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        AppUtils.showSnackbar(getActivity(), R.string.charm_sent);
                    } else {
                        AppUtils.showSnackbarText(getActivity(), responseObject.getString("message"));
                        Log.e("VolleyAppi1", response);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showSnackbar(getActivity(), R.string.operation_failed);
                    Log.e("VolleyAppi2", response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                AppUtils.showSnackbar(getActivity(), R.string.operation_failed);
                Log.e("VolleyAppi3", "response");
            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(senderKey, mCreatedBy);
                params.put(recipientKey, recipient);
                params.put("content", selectedCharm);

                return params;
            }
        };
        com.android.volley.RequestQueue requestQueue = AppUtils.getRequestQueue(getActivity());
        requestQueue.add(request);

        Log.e("VolleyApp", request.toString());
    }

    /**
     * Dialog with a single text field. Send posts the trimmed text only when a network is
     * available; empty text is not blocked here.
     */
    private void showMessageDialog(final String recipient) {

        LayoutInflater inflater;

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.label_send_message);

        inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_send_message, null);
        builder.setView(v);

        final EditText messageInput = (EditText) v.findViewById(R.id.message);

        builder.setPositiveButton(R.string.lbl_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (AppUtils.isNetworkAvailable(activity)) {

                    String finalMessage = messageInput.getText().toString().trim();
                    sendMessage(recipient, finalMessage);

                } else {
                    AppUtils.showSnackbar(activity, R.string.no_internet);
                }
            }
        });

        final android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Inserts the bitmap into MediaStore as a new image and returns its content Uri, which
     * onActivityResult reads back for a bitmap and a file path.
     */
    public Uri saveBitmap(Context context, Bitmap bitmap) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Titre", null);
        return Uri.parse(path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so this fragment's onCreateOptionsMenu is called and the profile menu appears.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.profile_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        avatarView = (ImageView) rootView.findViewById(R.id.user_avatar);

        try {
            // Own profile: decode the stored Base64 avatar, or pick a default drawable from the
            // session gender when none is stored.
            if (viewedMember == null) {
                //own profile
                if (session.getAvatar() != null) {
                    byte[] b = Base64.decode(session.getAvatar(), Base64.DEFAULT);

                    // A decoded array that is empty skips decoding and leaves whatever image the
                    // layout defines.
                    if (b.length > 0) {
                        avatarBitmap = decodeBase64Bitmap(session.getAvatar());
                        avatarView.setImageBitmap(avatarBitmap);
                    }

                } else {
                    //if no avatar, use default avatar

                    if (session.getGender() != null && session.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

                        avatarBitmap = BitmapFactory.decodeResource(activity.getResources(),
                                R.drawable.avatar_male);
                        avatarView.setImageBitmap(avatarBitmap);

                    } else {
                        avatarBitmap = BitmapFactory.decodeResource(activity.getResources(),
                                R.drawable.avatar_female);
                        avatarView.setImageBitmap(avatarBitmap);
                    }


                }
            } else {

                // For a viewed member the default drawable is the one opposite to the session
                // user's gender: a male session user sees avatar_female.
                if (session.getGender() != null && session.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

                    avatarBitmap = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.avatar_female);
                    avatarView.setImageBitmap(avatarBitmap);

                } else {
                    avatarBitmap = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.avatar_male);
                    avatarView.setImageBitmap(avatarBitmap);
                }

            }
        } catch (Exception e) {

            // Any failure while decoding or assigning, such as bad Base64, falls back to a default
            // drawable chosen from the session gender.
            Log.e("Huzza", "Avatar error:" + e.getMessage());

            if (session.getGender() != null && session.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

                avatarView.setImageResource(R.drawable.avatar_male);

            } else {
                avatarView.setImageResource(R.drawable.avatar_female);
            }


        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pendingAction = 0;

                // The own profile gets a sheet with camera, gallery and view; another member's
                // profile only offers viewing the avatar.
                if (viewedMember == null) {
                    new com.cocosw.bottomsheet.BottomSheet.Builder(activity)
                            .title(R.string.what)
                            .sheet(R.menu.menu_avatar)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {

                                        case R.id.action_camera:
                                            // Permission is only checked here; when it is missing
                                            // the user is sent to the settings snackbar instead of
                                            // a runtime request.
                                            if ((hasCameraPermission())) {
                                                launchCamera();
                                            } else {
                                                showPermissionSettings();
                                            }
                                            break;

                                        case R.id.action_gallery:
                                            if (hasStoragePermission()) {
                                                launchGalleryPicker();
                                            } else {
                                                showPermissionSettings();
                                            }
                                            break;

                                        case R.id.action_see:
                                            showAvatarDialog();
                                            break;

                                    }
                                }
                            })
                            .show();
                } else {
                    new com.cocosw.bottomsheet.BottomSheet.Builder(activity)
                            .title(R.string.what)
                            .sheet(R.menu.menu_avatar_only)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {

                                        case R.id.action_see:
                                            showAvatarDialog();
                                            break;

                                    }
                                }
                            })
                            .show();
                }
            }
        });
        titleView = (TextView) rootView.findViewById(R.id.titles);
        stateView = (TextView) rootView.findViewById(R.id.userstate);

        //onload profile
        if (viewedMember != null && AppUtils.isNetworkAvailable(getActivity())) {
            loadProfile();
            swipeRefresh.setRefreshing(true);
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads for both own and viewed profiles, without a network
                // check.
                loadProfile();
                swipeRefresh.setRefreshing(true);
            }
        });

        if (viewedMember != null) {
            // The header first shows the locally stored MemberEntry row for the viewed member; a
            // later loadProfile response overwrites it with server values.
            List<MemberEntry> member = MemberEntry.find(MemberEntry.class, "uniqueid = ?", viewedMember.getUniqueid());

            //putting data on views
            titleView.setText(member.get(0).getTitle());
            stateView.setText(member.get(0).getTown() + ", " + member.get(0).getLocale());
        } else {
            titleView.setText(session.getTitle());
            // The own header reads session values; getLocale is upper-cased, as in showProfile.
            stateView.setText(session.getTown() + ", " + session.getLocale().toUpperCase());
        }


        pager = (ViewPager) rootView.findViewById(R.id.pager);
        tabHost = (MaterialTabHost) rootView.findViewById(R.id.materialTabHost);
        // Pages are created through the activity's fragment manager.
        pagerAdapter = new ProfilePagerAdapter(getActivity().getSupportFragmentManager());

        //used for refreshing fragments
        pager.setOffscreenPageLimit(0);
        pager.setAdapter(pagerAdapter);

        // Swiping moves the tab highlight; onTabSelected handles the other direction, so tabs and
        // pages stay in step.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // insert all tabs from pagerAdapter data
        for (int i = 0; i < pagerAdapter.getCount(); i++) {

            // Icons are assigned by position. The own profile has three tabs and a viewed member
            // one, following getCount.
            switch (i) {
                case 0:
                    tabHost.addTab(
                            tabHost.newTab()
                                    .setIcon(getResources().getDrawable(R.drawable.user_tab_icon))
                                    .setTabListener(this)
                    );
                    break;
                case 1:
                    tabHost.addTab(
                            tabHost.newTab()
                                    .setIcon(getResources().getDrawable(R.drawable.dates_tab_icon))
                                    .setTabListener(this)
                    );
                    break;
                case 2:
                    tabHost.addTab(
                            tabHost.newTab()
                                    .setIcon(getResources().getDrawable(R.drawable.user_account))
                                    .setTabListener(this)
                    );
                    break;
                default:
                    tabHost.addTab(
                            tabHost.newTab()
                                    .setIcon(getResources().getDrawable(R.drawable.user_tab_icon))
                    );
                    break;
            }

        }

        return rootView;
    }

    /**
     * Compresses to JPEG at quality 100 and Base64-encodes it. On OutOfMemoryError it retries at
     * quality 50; any other exception returns "". decodeBase64Bitmap reverses the encoding.
     */
    public String encodeBitmapToBase64(Bitmap image) {
        String result = "";

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        byte[] byteArray = bos.toByteArray();

        try {

            // Hints the VM to free memory before allocating the Base64 string, which is about a
            // third larger than the JPEG bytes.
            System.gc();
            result = Base64.encodeToString(byteArray, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();

        } catch (OutOfMemoryError e) {

            bos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            result = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);

        }

        return result;
    }

    /**
     * Reads the DATA column of the first row for uri through the activity's managed query; returns
     * null when the query yields no cursor.
     */
    public String getRealPath(Uri uri) {

        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(uri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        }

        return res;
    }

    /**
     * Gallery (100) and camera (1888) results both end in the same sequence: set pickedBitmap,
     * resolve imagePath, upload. An IOException while loading shows a failure snackbar and skips
     * the upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The resultCode check also keeps a cancelled pick, whose data is null, away from
        // data.getData().
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {

            Uri selectedImage = data.getData();
            try {
                pickedBitmap = MediaStore.Images.Media
                        .getBitmap(activity.getContentResolver(),
                                selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
                AppUtils.showSnackbar(activity, R.string.operation_failed);
                return;
            }

            imagePath = getRealPath(selectedImage);
            uploadAvatar();
        }

        // The camera thumbnail is first saved to MediaStore so it can be reloaded from a content
        // Uri and its path resolved like a gallery pick.
        if (requestCode == 1888) {
            if (resultCode == Activity.RESULT_OK) {

                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                Uri theSavedBitmap = saveBitmap(activity.getApplicationContext(), thumbnail);
                try {
                    pickedBitmap = MediaStore.Images.Media
                            .getBitmap(activity.getContentResolver(),
                                    theSavedBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    AppUtils.showSnackbar(activity, R.string.operation_failed);
                    return;
                }
                imagePath = getImagePath(theSavedBitmap);
                uploadAvatar();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new AppPreferences(getActivity());
        fragmentManager = getActivity().getSupportFragmentManager();
        fragment = this;

        // The cast requires this fragment to be hosted by Overflow; its getMember result decides
        // own versus viewed profile for the whole fragment.
        viewedMember = ((Overflow) getActivity()).getMember();

        activity = getActivity();

        // Runs once per onCreate, so the charm list is ready before any charm dialog opens.
        loadCharms();

    }

    /**
     * Inflates profile_app and hides items that do not apply: edit for a viewed member, and charm,
     * date and message for the own profile.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.profile_app, menu);

        if (viewedMember != null) {
            menu.findItem(R.id.action_edit).setVisible(false);
        } else {
            menu.findItem(R.id.action_charm).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_message).setVisible(false);
        }
    }

    @Override
    public void onResult(final int scrollTo) {



    }

    /**
     * Tab taps move the pager; the page change listener keeps the highlight in step.
     */
    @Override
    public void onTabSelected(it.neokree.materialtabs.MaterialTab tab) {
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(it.neokree.materialtabs.MaterialTab tab) {

    }

    @Override
    public void onTabUnselected(it.neokree.materialtabs.MaterialTab tab) {

    }

    /**
     * Edit opens a dialog prefilled from the session; Save splits the full name and calls
     * updateProfile. The date, charm and message items use the viewed member's id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_edit) {

       /*Adding update profile*/
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.update_profile);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_udate_profile, null);
            builder.setView(v);

            final EditText fullname = (EditText) v.findViewById(R.id.fullname);
            final EditText pseudo = (EditText) v.findViewById(R.id.pseudo);
            final EditText jobtitle = (EditText) v.findViewById(R.id.jobtitle);
            final EditText about = (EditText) v.findViewById(R.id.about);
            final TagsEditText mhobbies = (TagsEditText) v.findViewById(R.id.hobbies);

            final Spinner spinner = (Spinner) v.findViewById(R.id.town);
            String[] towns = getResources().getStringArray(R.array.town);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.white_spinner, towns);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // Session values starting with "null" are shown as empty fields.
            String fname = (session.getIdentity() == null) ? "" : session.getIdentity();

            String lastname = (session.getPseudo().startsWith("null")) ? "" : session.getPseudo();

            fullname.setText(fname);
            pseudo.setText(lastname);
            jobtitle.setText((session.getTitle().startsWith("null")) ? "" : session.getTitle());
            about.setText((session.getAbout().startsWith("null")) ? "" : session.getAbout());

            // Stored hobbies are split on ";", the same separator updateProfile joins with; with
            // none stored, two placeholder tags are shown.
            if (session.getHobbies() != null)
                mhobbies.setTags(session.getHobbies().split(";"));
            else
                mhobbies.setTags(new String[]{"Hobby 1", "Hobby 2"});

            // The spinner selects the last town matching the session town, ignoring case, or index
            // 0 when none matches.
            int indexTown = 0;

            if (session.getTown() != null) {
                for (int i = 0; i < towns.length; i++) {
                    if (towns[i].equalsIgnoreCase(session.getTown()))
                        indexTown = i;
                }
            }

            spinner.setSelection(indexTown);

            builder.setPositiveButton(R.string.lbl_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (AppUtils.isNetworkAvailable(getActivity())) {

                        String lname = "", fname = "";
                        // The last space-separated word becomes the last name and the words before
                        // it the first name: "Ann Marie Lee" gives first "Ann Marie" and last
                        // "Lee", and a single word "Ann" gives last "Ann" and an empty first name.
                        String[] names = fullname.getText().toString().trim().split(" ");

                        lname = names[names.length - 1]; //get last name

                        String fnames = fullname.getText().toString().trim();
                        int last_index = fnames.split(" ").length - 1;
                        for (int i = 0; i < last_index; i++)
                            fname += fullname.getText().toString().trim().split(" ")[i] + " ";

                        updateProfile(fname.trim(), lname, pseudo.getText().toString(), jobtitle.getText().toString(),
                                spinner.getSelectedItem().toString(), about.getText().toString(),
                                mhobbies.getTags());

                    } else {
                        AppUtils.showSnackbar(getActivity(), R.string.no_internet);
                    }
                }
            });

            final android.support.v7.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // These items are only visible for a viewed member, so viewedMember is set whenever they
        // are chosen.
        if (id == R.id.action_date) requestDate(viewedMember.getUniqueid());
        if (id == R.id.action_charm) showCharmDialog(viewedMember.getUniqueid());
        if (id == R.id.action_message) showMessageDialog(viewedMember.getUniqueid());

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inverse of encodeBitmapToBase64; BitmapFactory returns null when the bytes are not a
     * decodable image.
     */
    public Bitmap decodeBase64Bitmap(String image) {
        byte[] imageAsBytes = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }


    /**
     * Same DATA lookup as getRealPath but through the content resolver. It closes its cursor and
     * returns null when the query yields no cursor.
     */
    public String getImagePath(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return null;
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();
        return path;
    }

    /**
     * Pager adapter that also records live page instances by position so the fragment can reach a
     * page, as updateProfile does with page 0.
     */
    private class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds only pages currently instantiated; entries are removed in destroyItem.
         */
        SparseArray<Fragment> mPageReferenceMap = new SparseArray<>();
        private int memberTabCount = 1;
        private int guestTabCount = 3;

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes the pager drop and recreate every page when the adapter is notified
         * of a change.
         */
        @Override
        public int getItemPosition(Object object) {
            // always recreate pages when the adapter is refreshed
            return POSITION_NONE;
        }

        /**
         * Page 0 is a ProfileFragment given the viewed member's id, or "" for the own profile;
         * pages 1 and 2 are the date list and the account screen.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            String mUniqueID = (viewedMember != null) ? viewedMember.getUniqueid() : "";

            if (i == 0) fragment = ProfileFragment.newInstance(mUniqueID);
            else if (i == 1) fragment = new DateListFragment();
            else if (i == 2) fragment = new UserAccountFragment();

            return fragment;
        }

        /**
         * The instance may be one restored by the fragment manager rather than one from getItem,
         * so recording it here gives getPage the fragment actually on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mPageReferenceMap.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mPageReferenceMap.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * A viewed member gets one tab and the own profile three; onCreateView adds tab icons from
         * this same count.
         */
        @Override
        public int getCount() {

            if (viewedMember != null) return memberTabCount;
            else return guestTabCount;
        }

        /**
         * Titles come from the profile_tabs array indexed by position.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String[] titles = ProfileFragment2.this.getResources().getStringArray(R.array.profile_tabs);
            return titles[position];
        }

        /**
         * Returns null when that position has not been instantiated or has been destroyed, so
         * callers check before use.
         */
        public Fragment getPage(int id) {
            return mPageReferenceMap.get(id);
        }
    }

}
