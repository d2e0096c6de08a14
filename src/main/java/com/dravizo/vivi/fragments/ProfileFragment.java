/*
 * Displays a profile page with an about text, a hobbies grid and six avatar slots, read from
 * AppPreferences when memberUid is empty and from the MemberEntry row matching memberUid
 * otherwise. Tapping a slot stores its number in selectedSlot, prepares currentAvatar and opens a
 * bottom sheet, which for the own profile also offers camera and gallery. Their results arrive in
 * onActivityResult, which fills pickedBitmap and calls uploadAvatar; the reply handler saves the
 * image as Base64 JPEG in that slot's preference and redraws that one view. selectedSlot is kept
 * in the saved instance state so it outlives recreation between the tap and the result, and
 * onCreate must run first to set activity, prefs, self and memberUid.
 */
package com.dravizo.vivi.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cocosw.bottomsheet.BottomSheet;
import com.dravizo.vivi.R;
import com.dravizo.vivi.callbacks.ResultCallbacks;
import com.dravizo.vivi.pojos.MemberEntry;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener, ResultCallbacks.ResultCallback {

    /**
     * Slots 1 to 6 in this order, matching selectedSlot, the getSlotN and setSlotN preferences and
     * the slotN view ids.
     */
    private ImageView avatarSlot1, avatarSlot2, avatarSlot3, avatarSlot4, avatarSlot5, avatarSlot6;
    private LinearLayout detailsContainer;
    /**
     * This fragment, kept so reloadFragment can detach and attach it.
     */
    private ProfileFragment self;
    private TextView aboutText;
    private AppPreferences prefs;
    /**
     * pickedBitmap is the image from the camera or gallery awaiting upload; currentAvatar is what
     * showAvatarDialog displays.
     */
    private Bitmap pickedBitmap, currentAvatar;
    /**
     * memberUid is set from the muid argument in onCreate; an empty value selects the user's own
     * profile.
     */
    private String memberUid, uploadUrl = "https://www.app-server.example/index.php/api/user_addphoto";
    private FragmentActivity activity;
    private List<String> hobbies = new ArrayList<>();
    private List<MemberEntry> members;
    /**
     * Zero until the first slot tap, then 1 to 6; updateSlotImage indexes its arrays with
     * selectedSlot - 1, so a slot must have been tapped before any upload reply arrives.
     */
    private int selectedSlot = 0;
    private GridView hobbiesGrid;
    private Snackbar progressSnackbar;

    public ProfileFragment() {
        // Required empty public constructor
    }

    private void onDetailsLoaded() {

    }

    // Detaches and re-attaches this fragment so its view is rebuilt
    private void reloadFragment() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.detach(self);
        fragmentTransaction.attach(self);
        // commitAllowingStateLoss lets the transaction run even after the state has been saved,
        // where commit would throw IllegalStateException.
        fragmentTransaction.commitAllowingStateLoss();
    }
    private void uploadAvatar() {

        // Encoded once here and captured as a final, so getParams sends this string even if
        // pickedBitmap changes before Volley builds the body.
        final String encodedImage = encodeBitmap(pickedBitmap);
        prefs.getEmail();

        progressSnackbar = AppUtils.showIndefiniteSnackbar(getActivity(), R.string.profil_updating);

        StringRequest uploadRequest = new StringRequest(Request.Method.POST, uploadUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("VolleyProfile", response);

                        try {

                            JSONObject jsonObject = new JSONObject(response);

                            // Both a success and a failure reply store pickedBitmap in the chosen
                            // slot and redraw it; success also shows the updated message.
                            if (jsonObject.getBoolean("success")) {

                                Log.e("Volley", "Avatar uploaded");




                                updateSlotImage();
                                AppUtils.showSnackbarText(getActivity(), getString(R.string.profil_updated));



                            } else {

                                Log.e("Volley", "Avatar not uploaded");

                                progressSnackbar.dismiss();
                                updateSlotImage();

                            }


                        } catch (JSONException err) {

                            // A reply that is not JSON or lacks the success key only dismisses the
                            // snackbar and stores nothing.
                            Log.e("Volley1", err.getMessage());
                            progressSnackbar.dismiss();

                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network or HTTP error leaves the slot and its preference unchanged.
                if (progressSnackbar != null) {

                    progressSnackbar.dismiss();

                }

                Log.e("Volley1", "CHeck your internet");

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // The form carries the stored user id and email, the Base64 JPEG under the key
                // path, and the slot number as text, e.g. "3" after tapping the third slot.
                params.put("id", prefs.getUniqueid());
                params.put("email", prefs.getEmail());
                params.put("path", encodedImage);
                params.put("slot", String.valueOf(selectedSlot));

                return params;
            }

        };

        // The request runs asynchronously; uploadAvatar returns at once and the reply arrives in
        // the listeners above.
        RequestQueue requestQueue = AppUtils.getRequestQueue(getActivity());
        // The reply is never served from Volley's cache, so every upload reaches the server.
        uploadRequest.setShouldCache(false);
        requestQueue.add(uploadRequest);
        Log.e("VolleyApp", uploadRequest.toString());

    }

    private void showProfile() {


        // An about value that begins with "null", such as the text "null" itself, is shown as
        // "---".
        aboutText.setText(prefs.getAbout().startsWith("null") ? "---" : prefs.getAbout());

        if (prefs.getHobbies() != null) {

            String myHobbies = prefs.getHobbies();
            // Hobbies are stored semicolon-separated: "music;chess" gives two grid cells, and
            // because split drops trailing empty strings, "music;" gives one.
            String[] hobbiesToDisplay = myHobbies.split(";");

            hobbies.clear();

            for (int j = 0; j < hobbiesToDisplay.length; j++) {

                hobbies.add(hobbiesToDisplay[j]);

            }

            // Each hobby becomes one cell in the hobby_item layout.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.hobby_item, hobbies);

            hobbiesGrid.setAdapter(adapter);

        }

        // Each slot shows its stored Base64 image when present; otherwise the male placeholder
        // when the stored gender equals radio_male ignoring case, and the female placeholder in
        // every other case, including a null gender.
        if (prefs.getSlot1() != null) {

            String retreivedAvatar = prefs.getSlot1();
            avatarSlot1.setImageBitmap(decodeBitmap(retreivedAvatar));

        } else if (prefs.getGender() != null && prefs.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

            avatarSlot1.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male));

        } else {

            avatarSlot1.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female));

        }

        if (prefs.getSlot2() != null) {

            String retreivedAvatar = prefs.getSlot2();
            avatarSlot2.setImageBitmap(decodeBitmap(retreivedAvatar));

        } else if (prefs.getGender() != null && prefs.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

            avatarSlot2.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male));

        } else {

            avatarSlot2.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female));

        }

        if (prefs.getSlot3() != null) {

            String retreivedAvatar = prefs.getSlot3();
            avatarSlot3.setImageBitmap(decodeBitmap(retreivedAvatar));

        } else if (prefs.getGender() != null && prefs.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

            avatarSlot3.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male));

        } else {

            avatarSlot3.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female));

        }

        if (prefs.getSlot4() != null) {

            String retreivedAvatar = prefs.getSlot4();
            avatarSlot4.setImageBitmap(decodeBitmap(retreivedAvatar));

        } else if (prefs.getGender() != null && prefs.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

            avatarSlot4.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male));

        } else {

            avatarSlot4.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female));

        }

        if (prefs.getSlot5() != null) {

            String retreivedAvatar = prefs.getSlot5();
            avatarSlot5.setImageBitmap(decodeBitmap(retreivedAvatar));

        } else if (prefs.getGender() != null && prefs.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

            avatarSlot5.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male));

        } else {

            avatarSlot5.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female));

        }

        if (prefs.getSlot6() != null) {

            String retreivedAvatar = prefs.getSlot6();
            avatarSlot6.setImageBitmap(decodeBitmap(retreivedAvatar));

        } else if (prefs.getGender() != null && prefs.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

            avatarSlot6.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male));

        } else {

            avatarSlot6.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female));

        }


    }

    /**
     * Passes the member uid under the key muid, which onCreate reads back into memberUid.
     */
    public static ProfileFragment newInstance(String memberUid) {

        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("muid", memberUid);
        fragment.setArguments(args);

        return fragment;

    }

    private void loadMemberDetails() {

        // The own profile is filled from preferences; another member's comes from the local
        // MemberEntry table, and this branch sets only its about text and hobbies.
        if (memberUid.isEmpty()) {

            showProfile();

        } else {

            // Finds rows whose uniqueid equals memberUid; the lines below read the first row, so
            // at least one must exist or get(0) throws.
            members = MemberEntry.find(MemberEntry.class, "uniqueid = ?", memberUid);

            // A null description is shown as "---".
            aboutText.setText(members.get(0).getDescription() == null?"---":members.get(0).getDescription());

            if (members.get(0).getHobbies() != null) {

                String myHobbies = members.get(0).getHobbies();
                String[] hobbiesToDisplay = myHobbies.split(";");

                hobbies.clear();

                for (int j = 0; j < hobbiesToDisplay.length; j++) {

                    hobbies.add(hobbiesToDisplay[j]);

                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.hobby_item, hobbies);

                hobbiesGrid.setAdapter(adapter);

            }


            onDetailsLoaded();

        }

    }

    /**
     * For the own profile the tapped slot's stored image is decoded; for another member the
     * placeholder is always picked from the gender in prefs, and the avatar argument is not read.
     */
    private void loadSelectedAvatar(String avatar) {

        if (memberUid.isEmpty()) {

            if (avatar != null) {

                currentAvatar = decodeBitmap(avatar);

            } else if (prefs.getGender() != null && prefs.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

                currentAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male);

            } else {

                currentAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female);

            }

        } else {

            if (prefs.getGender() != null && prefs.getGender().equalsIgnoreCase(getString(R.string.radio_male))) {

                currentAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male);

            } else {

                currentAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female);

            }

        }

    }

    /**
     * Saves the bitmap to the MediaStore images collection with a fixed title and returns its
     * content Uri, so the caller can read the image back.
     */
    public Uri insertBitmap(Context context, Bitmap bitmap) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Titre", null);

        return Uri.parse(path);

    }

    /**
     * Writes the re-encoded pickedBitmap only to the preference of selectedSlot, then reads all
     * six back and redraws just that view: with selectedSlot 4, setSlot4 is written and
     * avatarSlot4 gets getSlot4 decoded.
     */
    private void updateSlotImage() {

        if (selectedSlot == 1) {

            prefs.setSlot1(encodeBitmap(pickedBitmap));

        }

        if (selectedSlot == 2) {

            prefs.setSlot2(encodeBitmap(pickedBitmap));

        }

        if (selectedSlot == 3) {

            prefs.setSlot3(encodeBitmap(pickedBitmap));

        }

        if (selectedSlot == 4) {

            prefs.setSlot4(encodeBitmap(pickedBitmap));

        }

        if (selectedSlot == 5) {

            prefs.setSlot5(encodeBitmap(pickedBitmap));

        }

        if (selectedSlot == 6) {

            prefs.setSlot6(encodeBitmap(pickedBitmap));

        }

        ImageView[] slotImages = {avatarSlot1, avatarSlot2, avatarSlot3, avatarSlot4, avatarSlot5, avatarSlot6};
        String[] slotContents = {prefs.getSlot1(), prefs.getSlot2(), prefs.getSlot3(), prefs.getSlot4(), prefs.getSlot5(), prefs.getSlot6()};

        // Arrays are indexed from zero, so slot 1 maps to index 0 and slot 6 to index 5.
        slotImages[selectedSlot - 1].setImageBitmap(decodeBitmap(slotContents[selectedSlot - 1]));

    }

    private void showSlotMenu() {

        // The own profile gets camera, gallery and view entries; another member's profile only the
        // view entry, so its slots cannot be replaced from here.
        if (memberUid == null || memberUid.isEmpty()) {

            new BottomSheet.Builder(activity)
                    .title(R.string.what)
                    .sheet(R.menu.menu_avatar)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.action_camera:
                                    openCamera();
                                    break;
                                case R.id.action_gallery:
                                    openGallery();
                                    break;
                                case R.id.action_see:
                                    showAvatarDialog();
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .show();

        } else {

            new BottomSheet.Builder(activity)
                    .title(R.string.what)
                    .sheet(R.menu.menu_avatar_only)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.action_see:
                                    showAvatarDialog();
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .show();

        }

    }

    /**
     * Shows currentAvatar, which the slot tap set just before opening the sheet, in an untitled
     * dialog with a close button.
     */
    private void showAvatarDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setNegativeButton(R.string.lbl_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });


        final AlertDialog dialog = builder.create();
        View customInviteView = activity.getLayoutInflater().inflate(R.layout.dialog_avatar, null);

        dialog.setView(customInviteView);

        // Requested before show, because window features cannot be requested once the dialog's
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageView dialogContainer = (ImageView) customInviteView.findViewById(R.id.dialog_avatar);

        dialogContainer.setImageBitmap(currentAvatar);

        dialog.show();

    }

    private void openCamera() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Request code 1888 selects the camera branch of onActivityResult; with no output Uri, the
        // camera returns only a small bitmap in the data extra.
        startActivityForResult(cameraIntent, 1888);

    }

    private void openGallery() {

        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Request code 100 selects the gallery branch of onActivityResult.
        startActivityForResult(i, 100);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_details, container, false);

        detailsContainer = (LinearLayout) v.findViewById(R.id.details_container);
        hobbiesGrid = (GridView) v.findViewById(R.id.hobbies);

        avatarSlot1 = (ImageView) v.findViewById(R.id.slot1);
        avatarSlot2 = (ImageView) v.findViewById(R.id.slot2);
        avatarSlot3 = (ImageView) v.findViewById(R.id.slot3);
        avatarSlot4 = (ImageView) v.findViewById(R.id.slot4);
        avatarSlot5 = (ImageView) v.findViewById(R.id.slot5);
        avatarSlot6 = (ImageView) v.findViewById(R.id.slot6);

        avatarSlot1.setOnClickListener(this);
        avatarSlot2.setOnClickListener(this);
        avatarSlot3.setOnClickListener(this);
        avatarSlot4.setOnClickListener(this);
        avatarSlot5.setOnClickListener(this);
        avatarSlot6.setOnClickListener(this);

        aboutText = (TextView) v.findViewById(R.id.label_about_value);

        // Online, the details container is shown and loaded for either kind of profile; offline,
        // it stays hidden unless this is the own profile, which is then filled from preferences.
        if (AppUtils.isNetworkAvailable(getActivity())) {

            detailsContainer.setVisibility(View.VISIBLE);
            loadMemberDetails();

        } else {

            detailsContainer.setVisibility(View.GONE);

            if (memberUid == null || memberUid.isEmpty()) {

                detailsContainer.setVisibility(View.VISIBLE);
                showProfile();

            }

        }

        return v;
    }

    /**
     * Compresses to JPEG at quality 100 and Base64-encodes with the DEFAULT flags, which wrap
     * lines; an OutOfMemoryError during encoding retries at quality 50, and any other exception
     * returns the empty string.
     */
    public String encodeBitmap(Bitmap b){

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        String imageEncoded = "";

        try{
            System.gc();
            imageEncoded = Base64.encodeToString(byteArray,Base64.DEFAULT);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        catch(OutOfMemoryError e){
            // Retry with a lower JPEG quality
            stream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG,50, stream);
            byteArray = stream.toByteArray();
            imageEncoded = Base64.encodeToString(byteArray,Base64.DEFAULT);
        }
        return imageEncoded;
    }

    /**
     * Both branches replace pickedBitmap and then upload it to the slot chosen by the last tap. If
     * getBitmap throws IOException, nothing is uploaded and the failure is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Context c = getActivity();

        // The gallery branch runs only on RESULT_OK, so a cancelled pick leaves pickedBitmap and
        // the slot unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 100){

            // The picked image comes back as a content Uri, which getBitmap decodes at full size.
            Uri imageUri = data.getData();
            try {

                pickedBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);

            } catch (IOException e) {

                e.printStackTrace();
                AppUtils.showSnackbar(activity, R.string.operation_failed);
                return;

            }

            uploadAvatar();

        }

        // The camera branch checks the request code first and then RESULT_OK, so a cancelled
        // capture changes nothing.
        if(requestCode == 1888){

            c = this.getActivity();

            if(resultCode == Activity.RESULT_OK){

                // The small bitmap is inserted into MediaStore and read back through its Uri, so
                // both branches load pickedBitmap with getBitmap from a content Uri.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                Uri tempUri = insertBitmap(activity.getApplicationContext(), photo);

                try {

                    pickedBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), tempUri);

                } catch (IOException e) {

                    e.printStackTrace();
                    AppUtils.showSnackbar(activity, R.string.operation_failed);
                    return;

                }

                uploadAvatar();

            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = getActivity();
        prefs = new AppPreferences(activity);
        self = this;
        // The slot tapped before the camera or gallery opened, should the app have been recreated since.
        if (savedInstanceState != null) selectedSlot = savedInstanceState.getInt("slot");

        // Without arguments memberUid stays null.
        if (getArguments() != null) {

            memberUid = getArguments().getString("muid");

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, under the same key, slot.
        outState.putInt("slot", selectedSlot);
    }

    @Override
    public void onResult(int returnCode) {

        // Only return code 1000 rebuilds the view; any other code is ignored.
        if (returnCode == 1000) {

            reloadFragment();

        }

    }

    /**
     * Decodes the Base64 text and then the image bytes; a null string is caught as
     * NullPointerException and gives null, and BitmapFactory also returns null for bytes it cannot
     * decode.
     */
    public Bitmap decodeBitmap(String base64Bitmap) {

        Bitmap decodedByte = null;

        try {

            byte[] decodedString = Base64.decode(base64Bitmap, Base64.DEFAULT);
            decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        } catch (NullPointerException e) {

            e.printStackTrace();
            Log.e("Debug", e.getMessage());

        }

        return decodedByte;

    }

    @Override
    public void onClick(View view) {

        // selectedSlot and currentAvatar are set before showSlotMenu, because the view entry reads
        // currentAvatar and a later upload reads selectedSlot. Ids other than the six slots fall
        // through with no effect.
        switch (view.getId()) {

            case R.id.slot1:

                selectedSlot = 1;

                loadSelectedAvatar(prefs.getSlot1());

                showSlotMenu();

                break;

            case R.id.slot2:

                selectedSlot = 2;

                loadSelectedAvatar(prefs.getSlot2());

                showSlotMenu();

                break;

            case R.id.slot3:

                selectedSlot = 3;

                loadSelectedAvatar(prefs.getSlot3());

                showSlotMenu();

                break;

            case R.id.slot4:

                selectedSlot = 4;

                loadSelectedAvatar(prefs.getSlot4());

                showSlotMenu();

                break;

            case R.id.slot5:

                selectedSlot = 5;

                loadSelectedAvatar(prefs.getSlot5());

                showSlotMenu();

                break;

            case R.id.slot6:

                selectedSlot = 6;

                loadSelectedAvatar(prefs.getSlot6());

                showSlotMenu();

                break;

        }

    }
}
