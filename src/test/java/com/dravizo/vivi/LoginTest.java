/*
 * Covers the login form reached from the registration page. It checks the order of field
 * validation, what a successful login writes to AppPreferences and the charm table, that the write
 * still happens after the screen is destroyed, and that a refused login shows the server's message
 * and stores nothing.
 */
package com.dravizo.vivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.activities.Main;
import com.dravizo.vivi.fragments.LoginFragment;
import com.dravizo.vivi.fragments.RegistrationFragment;
import com.dravizo.vivi.pojos.CharmEntry;
import com.dravizo.vivi.utilities.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTest {

    private ActivityController<Main> controller;
    private Main main;
    private View form;

    /**
     * The main looper is idled after showLogin so the fragment switch has run before page() looks
     * up LoginFragment.
     */
    @Before
    public void openLoginPage() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        page(main, RegistrationFragment.class).findViewById(R.id.showLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form = page(main, LoginFragment.class);
    }

    private EditText field(int id) {
        return (EditText) form.findViewById(id);
    }

    /**
     * Errors are cleared before typing, so the assertions after each click see only errors raised
     * by that click.
     */
    private void login(String pseudo, String password) {
        field(R.id.pseudo).setError(null);
        field(R.id.password).setError(null);
        field(R.id.pseudo).setText(pseudo);
        field(R.id.password).setText(password);
        form.findViewById(R.id.login).performClick();
    }

    /**
     * Passes only when the chosen field shows that message and the other field shows none, so the
     * form must flag one field at a time.
     */
    private void assertOnlyError(int fieldId, int messageId) {
        int other = fieldId == R.id.pseudo ? R.id.password : R.id.pseudo;
        assertEquals(main.getString(messageId), String.valueOf(field(fieldId).getError()));
        assertNull(field(other).getError());
    }

    /**
     * Password is checked first: empty gives empty_string, and 5 characters give invalid_password.
     * Six characters pass, and only then is the pseudo checked: empty gives empty_string, and "ab"
     * gives pseudo_invalid.
     */
    @Test
    public void rulesCheckThePasswordFirst() {
        login("", "");
        assertOnlyError(R.id.password, R.string.empty_string);
        login("", "12345");
        assertOnlyError(R.id.password, R.string.invalid_password);
        login("", "123456");
        assertOnlyError(R.id.pseudo, R.string.empty_string);
        login("ab", "123456");
        assertOnlyError(R.id.pseudo, R.string.pseudo_invalid);
    }

    /**
     * The password secret1 is the one the account is registered with. The test waits on the
     * accountCreated flag before following to Home, then checks every value the login reply wrote:
     * identity, gender, email, the 5 and 2 balances, 5 charms, and "..." as title and about.
     */
    @Test
    public void validLoginStoresTheAccountAndOpensHome() throws Exception {
        String name = uniqueName("Login");
        String id = register(name);
        login(name, "secret1");
        AppPreferences preferences = new AppPreferences(main);
        waitFor(() -> preferences.getAccountCreated() == 1);
        follow(main, Home.class);
        assertEquals(id, preferences.getUniqueid());
        assertEquals(name, preferences.getPseudo());
        assertEquals("Femme", preferences.getGender());
        assertEquals(name + "@mail.example", preferences.getEmail());
        assertEquals(5, (int) preferences.getBalanceMessages());
        assertEquals(2, (int) preferences.getBalanceDates());
        assertEquals(5, CharmEntry.count(CharmEntry.class));
        assertEquals("", preferences.getIdentity().trim());
        assertEquals("...", preferences.getTitle());
        assertEquals("...", preferences.getAbout());
    }

    /**
     * The activity is destroyed before the reply is handled, but the account must still be written
     * to preferences.
     */
    @Test
    public void replyAfterTheScreenClosedStillStoresTheAccount() throws Exception {
        String name = uniqueName("Leaver");
        register(name);
        login(name, "secret1");
        controller.pause().stop().destroy();
        AppPreferences preferences = new AppPreferences(main);
        waitFor(() -> preferences.getAccountCreated() == 1);
        assertEquals(name, preferences.getPseudo());
    }

    /**
     * The message shown is the server's own text, and accountCreated stays 0.
     */
    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        String name = uniqueName("Wrong");
        register(name);
        login(name, "not-the-password");
        waitFor(() -> screen(main).contains("Pseudo ou mot de passe incorrect"));
        assertEquals(0, (int) new AppPreferences(main).getAccountCreated());
    }
}
