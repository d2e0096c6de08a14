/*
 * Covers the user's own profile on the Overflow screen: what it shows from stored preferences,
 * editing it, and changing the avatar and photo slots. Results from the camera and the gallery are
 * delivered through Robolectric's activity shadow. Gallery images live in MediaStoreProvider and
 * are read back by the PhoneMedia shadow, so an image written with galleryPick decodes to its real
 * pixels. Colors are compared through near because stored images are re-encoded.
 */
package com.dravizo.vivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.activities.Overflow;
import com.dravizo.vivi.fragments.ProfileFragment;
import com.dravizo.vivi.fragments.ProfileFragment2;
import com.dravizo.vivi.utilities.AppPreferences;

import mabbas007.tagsedittext.TagsEditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Applies the PhoneMedia shadow to every test in this class.
 */
@Config(shadows = ProfileTest.PhoneMedia.class)
public class ProfileTest extends AppTest {

    /** The phone's getBitmap, which reads the image: Robolectric's own gives a blank one. */
    @Implements(MediaStore.Images.Media.class)
    public static class PhoneMedia {
        /**
         * Reads the image through the resolver, which with MediaStoreProvider means the cache file
         * behind the uri. A uri with no file fails in openInputStream, and unreadable bytes make
         * decodeStream return null.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private String name, id;
    private AppPreferences preferences;

    /**
     * The provider is registered before anything else, so gallery uris resolve. The stored profile
     * values are set before any screen opens, because the screens read them when created.
     */
    @Before
    public void signInWithAStoredProfile() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        name = uniqueName("owner");
        id = signIn(name);
        preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setIdentity("ana diaz");
        preferences.setTitle("Cheffe");
        preferences.setTown("Parakou");
        preferences.setAbout("J'aime lire");
        preferences.setHobbies("lecture;danse");
    }

    /**
     * Key 0 with no muid extra opens the signed-in user's own profile.
     */
    private Overflow openOwnProfile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Overflow.class).putExtra("key", 0);
        Overflow overflow = Robolectric.buildActivity(Overflow.class, intent).setup().get();
        settle(overflow);
        return overflow;
    }

    /**
     * Reads only the top-left pixel. The view must hold a BitmapDrawable, or the cast fails.
     */
    static int color(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * A solid 40 by 40 image, so any pixel read gives the same color.
     */
    static Bitmap image(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Answers the camera or gallery that the screen started, as that other app would. */
    static void answer(Activity activity, String action, Intent result) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        if (action.equals(Intent.ACTION_PICK)) assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /** An image in the phone's gallery, as a gallery app picks it. */
    static Intent galleryPick(int color) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            image(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(uri);
    }

    /**
     * Alpha is ignored, and each color channel may differ by at most 7: a red of 255 against 248
     * passes, but against 247 it fails.
     */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 8 && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
    }

    @Test
    public void ownProfileShowsTheStoredAccount() {
        Overflow overflow = openOwnProfile();
        // The stored identity "ana diaz" shows with only its first letter uppercased. With no
        // avatar stored, the avatar shows the default color.
        assertEquals("Ana diaz", ((TextView) overflow.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Cheffe", ((TextView) overflow.findViewById(R.id.titles)).getText().toString());
        assertEquals("Parakou, US", ((TextView) overflow.findViewById(R.id.userstate)).getText().toString());
        assertEquals(Color.rgb(30, 136, 229), color(overflow.findViewById(R.id.user_avatar)));

        ViewGroup tabs = overflow.findViewById(R.id.materialTabHost);
        // The own profile has three tabs. The balances page is tab 2 and the details with the
        // about text are tab 0.
        assertEquals(3, tabs.getChildCount());
        tabs.getChildAt(2).performClick();
        settle(overflow);
        assertEquals(2, ((ViewPager) overflow.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(screen(overflow).contains("Messages restants"));
        tabs.getChildAt(0).performClick();
        settle(overflow);
        assertTrue(screen(overflow).contains("J'aime lire"));

        // An unknown muid falls back to the own profile.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), Overflow.class).putExtra("key", 0).putExtra("muid", "404");
        Overflow fallback = Robolectric.buildActivity(Overflow.class, unknown).setup().get();
        assertEquals("Ana diaz", ((TextView) fallback.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void storedAvatarShows() {
        // The avatar is stored as the base64 text produced by ProfileFragment2's encoder, which
        // the screen decodes on open.
        preferences.setAvatar(new ProfileFragment2().encodeBitmapToBase64(image(Color.GREEN)));
        assertTrue(near(Color.GREEN, color(openOwnProfile().findViewById(R.id.user_avatar))));
    }

    @Test
    public void editingSendsStoresAndShowsTheProfile() throws Exception {
        Overflow overflow = openOwnProfile();
        shadowOf(overflow).clickMenuItem(R.id.action_edit);
        // The edit dialog is prefilled from preferences. The stored hobbies "lecture;danse" become
        // two tags.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.fullname).getRootView();
        assertEquals("ana diaz", ((EditText) dialog.findViewById(R.id.fullname)).getText().toString());
        assertEquals("J'aime lire", ((EditText) dialog.findViewById(R.id.about)).getText().toString());
        assertEquals(2, ((TagsEditText) dialog.findViewById(R.id.hobbies)).getTags().size());
        ((EditText) dialog.findViewById(R.id.about)).setText("J'aime courir");
        ((TagsEditText) dialog.findViewById(R.id.hobbies)).setText("course, cuisine, voyage");
        tap(overflow, "Enregistrer");
        // The comma-separated tags typed in are stored joined by semicolons, which is the signal
        // that the save has finished.
        waitFor(() -> "course;cuisine;voyage".equals(preferences.getHobbies()));
        settle(overflow);
        assertEquals("J'aime courir", preferences.getAbout());
        assertTrue(screen(overflow).contains("J'aime courir"));
        assertTrue(screen(overflow).contains("cuisine"));
        // Logging in again fetches the server's copy of the account: the full name is split into
        // firstname and lastname, and the new about text is there.
        JSONObject account = post("userauth", "identifier", name, "password", "secret1", "installation_id", preferences.getAppid())
                .getJSONObject("data");
        assertEquals("J'aime courir", account.getString("about_me"));
        assertEquals("ana", account.getString("firstname").trim());
        assertEquals("diaz", account.getString("lastname"));

        ((ViewGroup) overflow.findViewById(R.id.materialTabHost)).getChildAt(2).performClick();
        settle(overflow);
        settle(overflow);
        shadowOf(overflow).clickMenuItem(R.id.action_edit);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.about)).setText("J'aime nager");
        tap(overflow, "Enregistrer");
        waitFor(() -> "J'aime nager".equals(preferences.getAbout()));
        waitFor(() -> screen(overflow).contains("Profil mis à jour"));

        // With no active network, saving shows the no-connection message and does not try to send.
        shadowOf((ConnectivityManager) overflow.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(overflow).clickMenuItem(R.id.action_edit);
        tap(overflow, "Enregistrer");
        waitFor(() -> screen(overflow).contains("Pas de connexion internet"));
    }

    @Test
    public void avatarFromTheCameraIsSentStoredAndShown() throws Exception {
        // Both permissions are granted so the camera option starts the capture directly. The
        // camera returns its picture as the data extra, and the stored avatar must equal the one
        // the server holds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Overflow overflow = openOwnProfile();
        overflow.findViewById(R.id.user_avatar).performClick();
        tap(overflow, "Caméra");
        answer(overflow, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", image(Color.RED)));
        waitFor(() -> preferences.getAvatar() != null);
        assertTrue(near(Color.RED, color(overflow.findViewById(R.id.user_avatar))));
        assertEquals(preferences.getAvatar(), post("userprofile", "id", id).getJSONObject("data").getString("avatar"));

        overflow.findViewById(R.id.user_avatar).performClick();
        tap(overflow, "Galerie");
        answer(overflow, Intent.ACTION_PICK, galleryPick(Color.YELLOW));
        waitFor(() -> near(Color.YELLOW, color(overflow.findViewById(R.id.user_avatar))));

        overflow.findViewById(R.id.user_avatar).performClick();
        tap(overflow, "Galerie");
        // A gallery uri with no file behind it shows operation_failed and leaves the yellow avatar
        // in place.
        answer(overflow, Intent.ACTION_PICK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "404")));
        waitFor(() -> screen(overflow).contains(overflow.getString(R.string.operation_failed)));
        assertTrue(near(Color.YELLOW, color(overflow.findViewById(R.id.user_avatar))));

        overflow.findViewById(R.id.user_avatar).performClick();
        // Voir shows the current avatar in a dialog.
        tap(overflow, "Voir");
        assertTrue(near(Color.YELLOW, color(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_avatar))));
    }

    @Test
    public void withoutPermissionTheMessageLeadsToTheSettings() {
        Overflow overflow = openOwnProfile();
        overflow.findViewById(R.id.user_avatar).performClick();
        tap(overflow, "Caméra");
        assertTrue(screen(overflow).contains(overflow.getString(R.string.access_permissions)));
        tap(overflow, "Activer");
        Intent settings = shadowOf(overflow).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dravizo.vivi", settings.getDataString());
    }

    @Test
    public void detailsSlotTakesAPickedPhoto() throws Exception {
        Overflow overflow = openOwnProfile();
        View details = page(overflow, ProfileFragment.class);
        assertEquals(2, ((GridView) details.findViewById(R.id.hobbies)).getAdapter().getCount());
        assertEquals(Color.rgb(30, 136, 229), color(details.findViewById(R.id.slot3)));
        details.findViewById(R.id.slot3).performClick();
        tap(overflow, "Galerie");
        answer(overflow, Intent.ACTION_PICK, galleryPick(Color.MAGENTA));
        waitFor(() -> preferences.getSlot3() != null);
        assertTrue(near(Color.MAGENTA, color(page(overflow, ProfileFragment.class).findViewById(R.id.slot3))));
        assertFalse(near(Color.MAGENTA, color(page(overflow, ProfileFragment.class).findViewById(R.id.slot2))));
    }

    @Test
    public void slotPickedWhileTheScreenIsRecreatedGoesToThatSlot() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Overflow.class).putExtra("key", 0);
        ActivityController<Overflow> controller = Robolectric.buildActivity(Overflow.class, intent).setup();
        settle(controller.get());
        page(controller.get(), ProfileFragment.class).findViewById(R.id.slot3).performClick();
        tap(controller.get(), "Galerie");
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(started.requestCode, Activity.RESULT_OK, galleryPick(Color.MAGENTA));
        waitFor(() -> preferences.getSlot3() != null);
        assertEquals(null, preferences.getSlot1());
    }

    @Test
    public void aboutAndLabelScreensAndTheUpArrow() {
        Intent about = new Intent(RuntimeEnvironment.getApplication(), Overflow.class).putExtra("key", 2);
        Overflow screen = Robolectric.buildActivity(Overflow.class, about).setup().get();
        assertEquals("À propos", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_bar).getVisibility());
        Intent label = new Intent(RuntimeEnvironment.getApplication(), Overflow.class).putExtra("key", 3);
        Overflow labelScreen = Robolectric.buildActivity(Overflow.class, label).setup().get();
        assertEquals("Profil", String.valueOf(labelScreen.getSupportActionBar().getTitle()));
        assertEquals(View.GONE, labelScreen.findViewById(R.id.app_bar).getVisibility());

        Overflow profile = openOwnProfile();
        // The up arrow finishes the profile screen, and the parent intent declared for it points
        // to Home.
        shadowOf(profile).clickMenuItem(android.R.id.home);
        assertTrue(profile.isFinishing());
        assertEquals(Home.class.getName(), NavUtils.getParentActivityIntent(profile).getComponent().getClassName());
    }
}
