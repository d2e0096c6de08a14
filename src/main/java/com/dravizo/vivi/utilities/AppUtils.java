/*
 * Static helpers built around one shared Volley queue. Snackbars are anchored to an activity's
 * content view, connectivity comes from ConnectivityManager, and the soft keyboard is hidden from
 * the focused or root view. The server's charm list is copied into CharmEntry rows, and stored
 * image bytes are decoded into bitmaps.
 */
package com.dravizo.vivi.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dravizo.vivi.pojos.CharmEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages on the screen of the given activity, the network state, the keyboard, charms,
 * images and the request queue.
 */
public class AppUtils {

    /**
     * Created on the first getRequestQueue call and reused for the rest of the process.
     */
    private static RequestQueue requestQueue;

    /** The app's one request queue, started on first use, whose threads every request shares. */
    public static RequestQueue getRequestQueue(Context context) {
        // Using the application context keeps the queue from holding on to whichever activity
        // asked for it first.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * The context must be an Activity, since the snackbar attaches to its android.R.id.content
     * view.
     */
    private static Snackbar show(Context context, CharSequence message, int duration) {
        View root = ((Activity) context).findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(root, message, duration);
        snackbar.show();
        return snackbar;
    }

    public static void showSnackbar(Context context, int messageId) {
        show(context, context.getString(messageId), Snackbar.LENGTH_LONG);
    }

    public static void showSnackbar(Context context, String message) {
        show(context, message, Snackbar.LENGTH_LONG);
    }

    public static void showSnackbarText(Context context, String message) {
        show(context, message, Snackbar.LENGTH_LONG);
    }

    /**
     * Returned so the caller can dismiss it, since an indefinite snackbar stays until it is
     * dismissed or replaced.
     */
    public static Snackbar showIndefiniteSnackbar(Context context, int messageId) {
        return show(context, context.getString(messageId), Snackbar.LENGTH_INDEFINITE);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network gives null and counts as offline; a network that exists but is
        // not yet connected also counts as offline.
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token, so the keyboard is
        // hidden anyway.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Stores each charm of the server's list as a CharmEntry, unless one with its id is stored.
     */
    public static void importCharms(JSONArray charms) throws JSONException {
        // Each charm object needs id and content strings. A missing key throws JSONException and
        // stops the import, but charms saved before it remain.
        for (int i = 0; i < charms.length(); i++) {
            JSONObject charm = charms.getJSONObject(i);
            String uniqueid = charm.getString("id");
            // The lookup makes repeated imports save each charm only once, but the text of an
            // existing charm is never updated.
            if (CharmEntry.find(CharmEntry.class, "uniqueid = ?", uniqueid).isEmpty()) {
                CharmEntry entry = new CharmEntry();
                entry.setUniqueid(uniqueid);
                entry.setContent(charm.getString("content"));
                entry.save();
            }
        }
    }

    public static Bitmap decodeBitmap(byte[] bytes) {
        // Returns null when the bytes are not a decodable image; the array itself must not be
        // null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
