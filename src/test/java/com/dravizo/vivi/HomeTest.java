/*
 * Covers the home screen: its toolbar, its three tabs kept in step with the pager, and page 1 kept
 * across recreation. It also covers the matches list, first from stored MemberEntry rows and then
 * after a refresh, and the admirers list going from its empty state to a row once a charm arrives.
 * pullToRefresh and rows are shared with other tests to trigger a refresh and to count list rows.
 */
package com.dravizo.vivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.activities.Overflow;
import com.dravizo.vivi.fragments.AdmirersFragment;
import com.dravizo.vivi.fragments.MatchListFragment;
import com.dravizo.vivi.pojos.MemberEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTest {

    /**
     * Fires a refresh without a swipe gesture. It needs the list's direct parent to be a
     * SwipeRefreshLayout, reads that layout's private mListener by reflection and calls onRefresh
     * on it directly.
     */
    static void pullToRefresh(View list) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        listener.onRefresh();
    }

    /**
     * A list whose adapter was never set counts as 0 rows.
     */
    static int rows(View page, int listId) {
        RecyclerView list = page.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void tabsFollowThePagerAndSurviveRecreation() throws Exception {
        signIn(uniqueName("Tabs"));
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        assertEquals("Vivi", String.valueOf(((Toolbar) home.findViewById(R.id.app_bar)).getTitle()));
        TabLayout tabs = home.findViewById(R.id.app_tab);
        ViewPager pager = home.findViewById(R.id.pager);
        String[] names = home.getResources().getStringArray(R.array.tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) assertEquals(names[i], String.valueOf(tabs.getTabAt(i).getText()));

        // Selecting a tab moves the pager, and moving the pager selects the tab, so the link is
        // checked both ways.
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());

        // After recreate the fresh activity still shows page 1, so the pager position is restored.
        controller.recreate();
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());

        // The profile menu item starts Overflow with key 0, which ProfileTest uses to open the
        // user's own profile.
        shadowOf(controller.get()).clickMenuItem(R.id.action_profil);
        assertEquals(0, follow(controller.get(), Overflow.class).getIntent().getIntExtra("key", -1));
    }

    @Test
    public void storedMatchesShowAndRefreshStoresNewOnes() throws Exception {
        signIn(uniqueName("Matcher"));
        // A type 1 entry saved before Home opens must be its single row, shown before any fetch
        // has run.
        MemberEntry stored = new MemberEntry();
        stored.setUniqueid("9999");
        stored.setIdentity("Stored match");
        stored.setType(1);
        stored.save();
        String other = uniqueName("Other");
        String otherId = register(other);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View page = page(home, MatchListFragment.class);
        assertEquals(1, rows(page, R.id.match_list));
        assertTrue(screen(home).contains("Stored match"));

        // A refresh must store the newly registered member as a type 1 entry. Only then does the
        // list grow past the one stored row.
        pullToRefresh(page.findViewById(R.id.match_list));
        waitFor(() -> !MemberEntry.find(MemberEntry.class, "uniqueid = ? and type = 1", otherId).isEmpty());
        waitFor(() -> rows(page(home, MatchListFragment.class), R.id.match_list) > 1);
    }

    @Test
    public void admirersShowTheEmptyStateThenWhoSentACharm() throws Exception {
        String me = signIn(uniqueName("Admired"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View page = page(home, AdmirersFragment.class);
        // No admirers yet, so the empty state is shown on open.
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_list_container).getVisibility());

        page.findViewById(R.id.try_again).performClick();
        // Waiting for the spinner to stop as well ensures the fetch has finished. A check of the
        // empty state alone would pass before any reply came.
        waitFor(() -> page(home, AdmirersFragment.class).findViewById(R.id.empty_list_container).getVisibility() == View.VISIBLE
                && !((SwipeRefreshLayout) page(home, AdmirersFragment.class).findViewById(R.id.match_swipe_refresh_layout)).isRefreshing());
        assertEquals(0, MemberEntry.count(MemberEntry.class, "type = 2", null));

        String admirer = register(uniqueName("Admirer"));
        // After one charm is sent, the sender is stored once as a type 2 entry and becomes the
        // list's only row, which hides the empty state.
        post("sendcharm", "sender", admirer, "recipient", me, "content", "Bonjour");
        page(home, AdmirersFragment.class).findViewById(R.id.try_again).performClick();
        waitFor(() -> rows(page(home, AdmirersFragment.class), R.id.match_list) == 1);
        assertEquals(1, MemberEntry.find(MemberEntry.class, "uniqueid = ? and type = 2", admirer).size());
        assertEquals(View.GONE, page(home, AdmirersFragment.class).findViewById(R.id.empty_list_container).getVisibility());
    }
}
