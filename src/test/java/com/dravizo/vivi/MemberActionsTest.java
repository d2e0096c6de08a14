/*
 * Drives the actions offered on a matched member: opening their profile, requesting a date,
 * sending a message and sending a charm. They are reached from the row's options menu on the home
 * screen and from the menu of the member's profile screen. Each outcome is checked both on screen
 * and on the server through post. The tests also show the server refusing a date or a message once
 * the balance is spent.
 */
package com.dravizo.vivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.activities.Overflow;
import com.dravizo.vivi.fragments.MatchListFragment;
import com.dravizo.vivi.pojos.CharmEntry;
import com.dravizo.vivi.pojos.MemberEntry;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class MemberActionsTest extends AppTest {

    private String me, memberName, member;
    private Home home;

    /**
     * homeWithMatches runs after register, so the new member is one of the matches the home screen
     * shows.
     */
    @Before
    public void openMatches() throws Exception {
        me = signIn(uniqueName("Actor"));
        memberName = uniqueName("Member");
        member = register(memberName);
        home = homeWithMatches();
    }

    /** The member's row, scrolled into the matches list. */
    private View memberRow() {
        List<MemberEntry> matches = MemberEntry.find(MemberEntry.class, "type = ?", "1");
        int position = 0;
        while (!matches.get(position).getUniqueid().equals(member)) position++;
        RecyclerView list = page(home, MatchListFragment.class).findViewById(R.id.match_list);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(memberName, ((TextView) row.findViewById(R.id.identity)).getText().toString());
        return row;
    }

    /**
     * The action is picked from the options menu by its shown text.
     */
    private void choose(String action) {
        memberRow().findViewById(R.id.options_action).performClick();
        tap(home, action);
    }

    /**
     * Counts the member's dates on the server, queried with memberName as installation_id.
     */
    private int dates() throws Exception {
        return post("userdates", "installation_id", memberName).getJSONArray("data").length();
    }

    @Test
    public void rowAndProfileItemOpenTheMembersProfile() {
        // A row click and the Profil menu item both start Overflow with the member's id in the
        // muid extra.
        memberRow().performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(Overflow.class.getName(), profile.getComponent().getClassName());
        assertEquals(member, profile.getStringExtra("muid"));
        choose("Profil");
        assertEquals(member, shadowOf(home).getNextStartedActivity().getStringExtra("muid"));
    }

    @Test
    public void dateRequestsShowTheServersAnswerUntilTheBalanceIsSpent() throws Exception {
        // The second request is checked through the server count and not the message, because
        // "Demande envoyée" is already on screen from the first. The third request fails with the
        // exhausted-balance message and the count stays at 2, which matches a balance of 2 dates.
        choose("Demander un rendez-vous");
        waitFor(() -> screen(home).contains("Demande envoyée"));
        choose("Demander un rendez-vous");
        waitFor(() -> {
            try {
                return dates() == 2;
            } catch (Exception e) {
                // Rethrown unchecked so the checked exception from dates() fits inside the wait
                // condition.
                throw new RuntimeException(e);
            }
        });
        choose("Demander un rendez-vous");
        waitFor(() -> screen(home).contains("Solde de rendez-vous épuisé"));
        assertEquals(2, dates());
    }

    /**
     * Counts live Volley NetworkDispatcher threads across the whole JVM.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void messageTypedInTheDialogGoesToTheServer() throws Exception {
        // The count is taken before any send and compared at the end, so sending messages must
        // leave no extra dispatcher threads running.
        long threads = volleyThreads();
        choose("Envoyer un message");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.message)).setText("Salut !");
        tap(home, "Envoyer");
        waitFor(() -> screen(home).contains("Message envoyé"));
        JSONArray conversations = post("userconversations", "installation_id", memberName).getJSONArray("data");
        assertEquals("Salut !", conversations.getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("content"));

        // One message from the dialog plus these four spend the balance of 5, so the next send
        // shows "Solde de messages épuisé".
        for (int i = 0; i < 4; i++) post("sendmessage", "sender", me, "recipient", member, "content", "encore");
        choose("Envoyer un message");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.message)).setText("Trop tard");
        tap(home, "Envoyer");
        waitFor(() -> screen(home).contains("Solde de messages épuisé"));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void charmIsChosenFromTheImportedOnesAndSent() throws Exception {
        // The charm is chosen by the text of the first stored CharmEntry. A second send with none
        // selected is refused with "Choisissez un charme", so the member ends up with exactly one
        // admirer, me.
        String charm = CharmEntry.first(CharmEntry.class).getContent();
        choose("Envoyer un charme");
        tap(home, charm);
        tap(home, "Envoyer");
        waitFor(() -> screen(home).contains("Charme envoyé"));
        choose("Envoyer un charme");
        tap(home, "Envoyer");
        waitFor(() -> screen(home).contains("Choisissez un charme"));
        JSONArray admirers = post("useradmirers", "installation_id", memberName).getJSONArray("data");
        assertEquals(me, admirers.getJSONObject(0).getString("id"));
        assertTrue(admirers.length() == 1);
    }

    @Test
    public void membersProfileShowsTheServersProfileAndSendsActions() throws Exception {
        // The title and town are set on the server first, so the profile screen must show what it
        // fetches: the name with its first letter uppercased, "Parakou, US" and the title. Another
        // member's profile has a single tab and hides the edit item.
        post("profileupdate", "id", member, "title", "Chef", "town", "Parakou");
        memberRow().performClick();
        Overflow profile = follow(home, Overflow.class);
        assertEquals(memberName.substring(0, 1).toUpperCase() + memberName.substring(1),
                ((TextView) profile.findViewById(R.id.toolbar_title)).getText().toString());
        waitFor(() -> "Parakou, US".equals(((TextView) profile.findViewById(R.id.userstate)).getText().toString()));
        assertEquals("Chef", ((TextView) profile.findViewById(R.id.titles)).getText().toString());
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.materialTabHost)).getChildCount());
        Menu menu = shadowOf(profile).getOptionsMenu();
        assertFalse(menu.findItem(R.id.action_edit).isVisible());

        // The same three actions are sent from the profile screen's menu, each confirmed by its
        // message and then on the server.
        shadowOf(profile).clickMenuItem(R.id.action_date);
        waitFor(() -> screen(profile).contains("Demande envoyée"));
        assertEquals(1, dates());
        shadowOf(profile).clickMenuItem(R.id.action_message);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.message)).setText("Joli profil");
        tap(profile, "Envoyer");
        waitFor(() -> screen(profile).contains("Message envoyé"));
        shadowOf(profile).clickMenuItem(R.id.action_charm);
        tap(profile, CharmEntry.first(CharmEntry.class).getContent());
        tap(profile, "Envoyer");
        waitFor(() -> screen(profile).contains("Charme envoyé"));
        assertEquals(me, post("useradmirers", "installation_id", memberName).getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals("Joli profil", post("userconversations", "installation_id", memberName).getJSONArray("data")
                .getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("content"));
    }
}
