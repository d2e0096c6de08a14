/*
 * Exercises the dates and account tabs of the profile screen against the server. Each test first
 * changes server state through post, with one signed-in member and one registered partner. It then
 * drives the screen and reads it back through rows, or reads the balance fields. The checks cover
 * what is stored locally as DateEntry rows, what survives the screen being stopped or destroyed
 * mid-fetch, and what answering a date changes on both sides.
 */
package com.dravizo.vivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.activities.Overflow;
import com.dravizo.vivi.fragments.DateListFragment;
import com.dravizo.vivi.fragments.UserAccountFragment;
import com.dravizo.vivi.pojos.DateEntry;
import com.dravizo.vivi.utilities.AppPreferences;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DatesAndAccountTest extends AppTest {

    private String me, myName, other, otherName;
    private Home home;

    /**
     * signIn comes before register, so me is the signed-in account the screens act for. otherName
     * is kept apart from other because the userdates endpoint is later queried with it as
     * installation_id.
     */
    @Before
    public void storeTheMembers() throws Exception {
        myName = uniqueName("Dater");
        me = signIn(myName);
        otherName = uniqueName("Partner");
        other = register(otherName);
        home = homeWithMatches();
    }

    /**
     * Tab indexes follow the children of materialTabHost: the tests use 1 for the dates list and 2
     * for the account page. settle runs before returning so the pager has switched before page()
     * looks the fragment up.
     */
    private Overflow openProfileTab(int tab) {
        shadowOf(home).clickMenuItem(R.id.action_profil);
        Overflow profile = follow(home, Overflow.class);
        ((ViewGroup) profile.findViewById(R.id.materialTabHost)).getChildAt(tab).performClick();
        settle(profile);
        return profile;
    }

    /** Each row of the dates list: who, then its status, or "buttons" where it can be answered. */
    private String rows(Overflow profile) {
        RecyclerView list = page(profile, DateListFragment.class).findViewById(R.id.dates_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.append(((TextView) row.findViewById(R.id.date_participant)).getText()).append(':');
            // The status text is read only when the answer buttons are hidden, so a row that can
            // still be answered reads as "buttons" whatever its status view holds.
            rows.append(row.findViewById(R.id.action_container).getVisibility() == View.VISIBLE ? "buttons"
                    : ((TextView) row.findViewById(R.id.date_status)).getText()).append(' ');
        }
        // trim drops the trailing space left after the last row.
        return rows.toString().trim();
    }

    /**
     * Gives the row view at a position so a test can click its accept or revoke button. Like rows,
     * it needs that row to be bound.
     */
    private View row(Overflow profile, int position) {
        return ((RecyclerView) page(profile, DateListFragment.class).findViewById(R.id.dates_list))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    private void refresh(Overflow profile) {
        HomeTest.pullToRefresh(page(profile, DateListFragment.class).findViewById(R.id.dates_list));
    }

    /**
     * Reads the partner's side of every date and joins the confirmed values in reply order, for
     * example "0 1" for one refused date followed by one accepted date.
     */
    private String othersConfirmations() throws Exception {
        JSONArray dates = post("userdates", "installation_id", otherName).getJSONArray("data");
        StringBuilder confirmed = new StringBuilder();
        for (int i = 0; i < dates.length(); i++) confirmed.append(dates.getJSONObject(i).get("confirmed")).append(' ');
        return confirmed.toString().trim();
    }

    @Test
    public void datesAreFetchedStoredAndShowTheirStatus() throws Exception {
        Overflow profile = openProfileTab(1);
        // Before any date exists, the tab opens on its empty state.
        assertEquals(View.VISIBLE, page(profile, DateListFragment.class).findViewById(R.id.empty_list_container).getVisibility());
        // One date sent by me and one received from other. After try_again, the sent one reads
        // Envoyée and the received one shows buttons, in that order.
        post("requestdate", "created_by", me, "recipient", other);
        post("requestdate", "created_by", other, "recipient", me);
        page(profile, DateListFragment.class).findViewById(R.id.try_again).performClick();
        waitFor(() -> rows(profile).equals(otherName + ":Envoyée " + otherName + ":buttons"));

        // Confirming changes the first row to Acceptée. A third date, requested and then rejected,
        // is appended and reads Refusée, so three DateEntry rows end up stored.
        post("confirmdate", "created_by", me, "recipient", other);
        refresh(profile);
        waitFor(() -> rows(profile).startsWith(otherName + ":Acceptée "));
        post("requestdate", "created_by", me, "recipient", other);
        post("rejectdate", "created_by", me, "recipient", other);
        refresh(profile);
        waitFor(() -> rows(profile).endsWith(otherName + ":Refusée"));
        assertEquals(3, DateEntry.count(DateEntry.class));

        // Checked without waiting: a freshly opened tab must show all three rows, with their
        // statuses, as soon as it settles.
        Overflow again = openProfileTab(1);
        assertEquals(otherName + ":Acceptée " + otherName + ":buttons " + otherName + ":Refusée", rows(again));
    }

    @Test
    public void datesArrivingAfterTheProfileIsLeftAreStored() throws Exception {
        // The Overflow is built through its own controller, not through follow, so the test can
        // pause, stop and destroy it while a fetch is in flight.
        shadowOf(home).clickMenuItem(R.id.action_profil);
        Intent next = shadowOf(home).getNextStartedActivity();
        ActivityController<Overflow> controller = Robolectric.buildActivity(Overflow.class, next).setup();
        Overflow profile = controller.get();
        ((ViewGroup) profile.findViewById(R.id.materialTabHost)).getChildAt(1).performClick();
        settle(profile);
        post("requestdate", "created_by", other, "recipient", me);
        page(profile, DateListFragment.class).findViewById(R.id.try_again).performClick();
        // The activity is stopped before the reply arrives. Reaching a count of 1 shows the reply
        // is still stored, and resuming then shows the stored row.
        controller.pause().stop();
        waitFor(() -> DateEntry.count(DateEntry.class) == 1);
        controller.start().resume();
        settle(profile);
        assertEquals(otherName + ":buttons", rows(profile));

        // Storage is emptied so the second screen's fetch is the only source of a row. That screen
        // is destroyed before the reply, and the entry must still appear.
        DateEntry.deleteAll(DateEntry.class);
        ActivityController<Overflow> again = Robolectric.buildActivity(Overflow.class, next).setup();
        ((ViewGroup) again.get().findViewById(R.id.materialTabHost)).getChildAt(1).performClick();
        settle(again.get());
        page(again.get(), DateListFragment.class).findViewById(R.id.try_again).performClick();
        again.pause().stop().destroy();
        waitFor(() -> DateEntry.count(DateEntry.class) == 1);
    }

    @Test
    public void answeringAReceivedDateReachesBothSides() throws Exception {
        // Two received dates, so both rows show buttons until answered.
        post("requestdate", "created_by", other, "recipient", me);
        post("requestdate", "created_by", other, "recipient", me);
        Overflow profile = openProfileTab(1);
        page(profile, DateListFragment.class).findViewById(R.id.try_again).performClick();
        waitFor(() -> rows(profile).equals(otherName + ":buttons " + otherName + ":buttons"));

        // Accepting row 1 and revoking row 0 gives "Refusée Acceptée". notifyDataSetChanged
        // rebinds every row, which shows the statuses come from the adapter's data and not from
        // views changed in place.
        row(profile, 1).findViewById(R.id.accept).performClick();
        waitFor(() -> rows(profile).equals(otherName + ":buttons " + otherName + ":Acceptée"));
        row(profile, 0).findViewById(R.id.revoke).performClick();
        waitFor(() -> rows(profile).equals(otherName + ":Refusée " + otherName + ":Acceptée"));
        ((RecyclerView) page(profile, DateListFragment.class).findViewById(R.id.dates_list)).getAdapter().notifyDataSetChanged();
        settle(profile);
        assertEquals(otherName + ":Refusée " + otherName + ":Acceptée", rows(profile));
        // The partner's side sees the same answers in the same order, 0 for the revoked date and 1
        // for the accepted one.
        assertEquals("0 1", othersConfirmations());

        refresh(profile);
        // After a refresh, exactly one stored entry has confirmed = 1, and a reopened tab shows
        // the same two statuses.
        waitFor(() -> DateEntry.count(DateEntry.class, "confirmed = 1", null) == 1);
        assertEquals(otherName + ":Refusée " + otherName + ":Acceptée", rows(openProfileTab(1)));
    }

    @Test
    public void accountShowsFetchesBalancesAndRechargePaysNothing() throws Exception {
        // Balances written to preferences before the tab opens are what it first shows, here 5 and
        // 2.
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setBalanceMessages(5);
        preferences.setBalanceDates(2);
        Overflow profile = openProfileTab(2);
        View account = page(profile, UserAccountFragment.class);
        assertEquals("5", ((TextView) account.findViewById(R.id.balanc_message)).getText().toString());
        assertEquals("2", ((TextView) account.findViewById(R.id.balanc_dates)).getText().toString());

        // Five messages and one date are spent through the server. update_balance then shows 0
        // messages and 1 date: 5 - 5 and 2 - 1, from the starting balances LoginTest sees after
        // login. It also writes the new values back to preferences.
        for (int i = 0; i < 5; i++) post("sendmessage", "sender", me, "recipient", other, "content", "message " + i);
        post("requestdate", "created_by", me, "recipient", other);
        account.findViewById(R.id.update_balance).performClick();
        waitFor(() -> "0".equals(((TextView) account.findViewById(R.id.balanc_message)).getText().toString()));
        assertEquals("1", ((TextView) account.findViewById(R.id.balanc_dates)).getText().toString());
        assertEquals(0, (int) preferences.getBalanceMessages());

        // Recharge only opens a dialog containing payment_info. After it is closed, both the
        // server's solde_msg and the stored balance are still 0.
        account.findViewById(R.id.recharge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(profile.getString(R.string.payment_info)));
        tap(profile, "Fermer");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, post("userprofile", "id", me).getJSONObject("data").getInt("solde_msg"));
        assertEquals(0, (int) preferences.getBalanceMessages());
    }
}
