/*
 * Drives the registration pages of Main under Robolectric. Each test builds and sets up a fresh
 * Main, takes the view of the RegistrationFragment page, types a pseudo, password and email, and
 * clicks subscribe. It then checks one of four things: the field errors, what lands in
 * AppPreferences, the pager position, or the account the backend reports through post. The helpers
 * field, fill and assertOnlyError all read the shared form view that launch sets, so they only
 * work after launch has run. Tests that submit the second page poll with waitFor, because the
 * reply arrives asynchronously.
 */
package com.dravizo.vivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.activities.Main;
import com.dravizo.vivi.fragments.LoginFragment;
import com.dravizo.vivi.fragments.RegistrationDetailsFragment;
import com.dravizo.vivi.fragments.RegistrationFragment;
import com.dravizo.vivi.pojos.CharmEntry;
import com.dravizo.vivi.utilities.AppPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegistrationTest extends AppTest {

    /**
     * Kept beside main so a test can drive the activity lifecycle, as the closed-screen test does
     * with pause, stop and destroy.
     */
    private ActivityController<Main> controller;
    private Main main;
    private View form;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        form = page(main, RegistrationFragment.class);
    }

    private EditText field(int id) {
        return (EditText) form.findViewById(id);
    }

    private void fill(String pseudo, String password, String email) {
        field(R.id.pseudo).setText(pseudo);
        field(R.id.password).setText(password);
        field(R.id.email).setText(email);
        // Every fill submits once, so calling it again runs the validation again on the new
        // values.
        form.findViewById(R.id.subscribe).performClick();
    }

    /**
     * Asserts that the named field shows the given message and the other two show none. It clears
     * every error as it goes so that leftovers from one submit cannot leak into the next check.
     */
    private void assertOnlyError(int fieldId, int messageId) {
        for (int id : new int[]{R.id.pseudo, R.id.password, R.id.email}) {
            CharSequence error = field(id).getError();
            // String.valueOf turns a missing error into "null", so an absent message fails the
            // equality instead of throwing.
            if (id == fieldId) assertEquals(main.getString(messageId), String.valueOf(error));
            else assertNull(error);
            field(id).setError(null);
        }
    }

    /**
     * The cases show validation stops at the first broken rule in field order. "ab" fails while
     * "abc" passes the pseudo, "12345" fails while "123456" passes the password, and only then is
     * the empty email flagged.
     */
    @Test
    public void firstPageFlagsTheFirstFailingRule() {
        fill("", "", "");
        assertOnlyError(R.id.pseudo, R.string.empty_string);
        fill("ab", "", "");
        assertOnlyError(R.id.pseudo, R.string.invalid_name);
        fill("abc", "", "");
        assertOnlyError(R.id.password, R.string.empty_string);
        fill("abc", "12345", "");
        assertOnlyError(R.id.password, R.string.invalid_password);
        fill("abc", "123456", "");
        assertOnlyError(R.id.email, R.string.empty_string);
        // After every failed submit the pager must still be on the first page (0).
        assertEquals(0, main.getViewPager().getCurrentItem());
    }

    @Test
    public void validFirstPageIsStoredAndMovesOn() {
        ((Spinner) form.findViewById(R.id.gender)).setSelection(1);
        // Gender spinner position 1 is expected to be stored as "Femme". The pseudo "alice" is
        // expected back as "Alice" with its first letter capitalized, while the email is kept
        // exactly as typed.
        fill("alice", "secret1", "alice@mail.example");
        AppPreferences preferences = new AppPreferences(main);
        assertEquals("Alice", preferences.getPseudo());
        assertEquals("Femme", preferences.getGender());
        assertEquals("alice@mail.example", preferences.getEmail());
        assertEquals(1, main.getViewPager().getCurrentItem());
    }

    @Test
    public void loginLinkShowsTheLoginPage() {
        form.findViewById(R.id.showLogin).performClick();
        // Idling the main looper runs the work the click posted before the pager is inspected;
        // after it the adapter holds 3 pages and the login page is item 2.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, main.getStartAdapter().getCount());
        assertEquals(2, main.getViewPager().getCurrentItem());
        assertTrue(page(main, LoginFragment.class).isShown());
    }

    @Test
    public void subscribeCreatesTheAccountAndOpensHome() throws Exception {
        // A fresh name per run keeps this sign-up from colliding with accounts left by other
        // tests.
        String name = uniqueName("reg");
        fill(name, "secret1", name + "@mail.example");
        View details = page(main, RegistrationDetailsFragment.class);
        details.findViewById(R.id.radio_serious).performClick();
        details.findViewById(R.id.radio_female).performClick();
        details.findViewById(R.id.subscribe).performClick();
        AppPreferences preferences = new AppPreferences(main);
        // The unique id appears in preferences only once the server's reply has been handled, so
        // its presence marks the end of the sign-up.
        waitFor(() -> preferences.getUniqueid() != null);
        follow(main, Home.class);
        assertEquals(5, CharmEntry.count(CharmEntry.class));

        // Mirrors the capitalization seen with "alice" becoming "Alice", since the stored
        // displayname is expected with a capital first letter.
        String capitalized = name.substring(0, 1).toUpperCase() + name.substring(1);
        JSONObject account = post("userauth", "identifier", name, "password", "secret1", "installation_id", preferences.getAppid())
                .getJSONObject("data");
        assertEquals(preferences.getUniqueid(), account.getString("id"));
        assertEquals(capitalized, account.getString("displayname"));
        assertEquals("serieux", account.getString("datetype"));
        assertEquals("Femme", account.getString("objective"));
    }

    @Test
    public void replyAfterTheScreenClosedStillStoresTheAccount() throws Exception {
        String name = uniqueName("gone");
        fill(name, "secret1", name + "@mail.example");
        page(main, RegistrationDetailsFragment.class).findViewById(R.id.subscribe).performClick();
        // Destroying the activity right after submitting checks that the pending reply is still
        // written to preferences when no screen is left to show it.
        controller.pause().stop().destroy();
        AppPreferences preferences = new AppPreferences(main);
        waitFor(() -> preferences.getUniqueid() != null);
    }

    @Test
    public void takenNameShowsTheServersMessage() throws Exception {
        String name = uniqueName("Taken");
        register(name);
        fill(name, "secret1", "taken@mail.example");
        page(main, RegistrationDetailsFragment.class).findViewById(R.id.subscribe).performClick();
        // The name is already in use, so the server's refusal text is expected on screen. No
        // unique id may be stored, and the pager stays on the details page (1).
        waitFor(() -> screen(main).contains("Ce pseudo est déjà pris"));
        assertNull(new AppPreferences(main).getUniqueid());
        assertEquals(1, main.getViewPager().getCurrentItem());
    }
}
