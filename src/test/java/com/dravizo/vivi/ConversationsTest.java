/*
 * Tests the conversations tab and the conversation screen end to end against the server. Before
 * each test a fresh user signs in, exchanges one message each way with a newly registered member,
 * and Home opens on its third tab. Tests then fetch through the retry button or a pull to refresh,
 * and check both the stored Sugar rows and what the list rows show. They also read the sender's
 * message balance back from the server.
 */
package com.dravizo.vivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.activities.Overflow;
import com.dravizo.vivi.fragments.ConversationFragment;
import com.dravizo.vivi.fragments.ConversationListFragment;
import com.dravizo.vivi.pojos.ConversationEntry;
import com.dravizo.vivi.pojos.MessageEntry;

import org.junit.Before;
import org.junit.Test;

public class ConversationsTest extends AppTest {

    /**
     * Server ids of the signed-in user and the other member, plus the other member's display name.
     */
    private String me, otherName, other;
    private Home home;

    @Before
    public void openConversationsTab() throws Exception {
        me = signIn(uniqueName("Talker"));
        otherName = uniqueName("Friend");
        other = register(otherName);
        // Messages are posted straight to the server, so the app's first fetch finds one
        // conversation holding two messages.
        post("sendmessage", "sender", me, "recipient", other, "content", "Bonjour");
        post("sendmessage", "sender", other, "recipient", me, "content", "Coucou");
        home = homeWithMatches();
        ((TabLayout) home.findViewById(R.id.app_tab)).getTabAt(2).select();
        // The tab at index 2, the third, was just selected; settle lets the switch finish before
        // the list is looked up.
        settle(home);
    }

    private View conversations() {
        return page(home, ConversationListFragment.class);
    }

    private void fetchConversations() {
        conversations().findViewById(R.id.try_again).performClick();
        // Exactly one row is expected, since only one other member has written.
        waitFor(() -> HomeTest.rows(conversations(), R.id.conversation_list) == 1);
    }

    private Overflow openConversation() {
        fetchConversations();
        RecyclerView list = conversations().findViewById(R.id.conversation_list);
        // Tapping the first row starts Overflow, and follow builds that activity from the recorded
        // intent.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return follow(home, Overflow.class);
    }

    /** The rows of the conversation screen: 0 for the user's own layout, 1 for the other's. */
    private String rows(Overflow screen) {
        RecyclerView list = page(screen, ConversationFragment.class).findViewById(R.id.message_list);
        StringBuilder rows = new StringBuilder();
        // Rows are scrolled into view one at a time because the RecyclerView binds only visible
        // positions, and an unbound position has no holder.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Every row must show a non-empty time text.
            assertTrue(((TextView) row.findViewById(R.id.duration)).getText().length() > 0);
            // Each row becomes type:content, so the user's message followed by a reply reads
            // 0:Bonjour 1:Coucou.
            rows.append(list.getAdapter().getItemViewType(i)).append(':')
                    .append(((TextView) row.findViewById(R.id.content)).getText()).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void tabFetchesStoresAndListsConversations() throws Exception {
        // Before any fetch the list is empty and its empty-state container is visible.
        assertEquals(View.VISIBLE, conversations().findViewById(R.id.empty_list_container).getVisibility());
        fetchConversations();
        assertTrue(screen(home).contains(otherName));
        assertTrue(screen(home).contains("Coucou"));
        // Two messages are stored after the first fetch: the one sent and the one received.
        assertEquals(2, MessageEntry.count(MessageEntry.class));

        post("sendmessage", "sender", other, "recipient", me, "content", "Tu es là ?");
        HomeTest.pullToRefresh(conversations().findViewById(R.id.conversation_list));
        waitFor(() -> screen(home).contains("Tu es là ?"));
        // The refresh reuses the same conversation row instead of adding one, while the message
        // count grows to three.
        assertEquals(1, ConversationEntry.count(ConversationEntry.class));
        assertEquals(3, MessageEntry.count(MessageEntry.class));
        // The new message came from the other member, so it is stored with type 2.
        assertEquals(2, MessageEntry.find(MessageEntry.class, "content = ?", "Tu es là ?").get(0).getType());
    }

    @Test
    public void conversationScreenShowsBothSidesAndFetchesNewMessages() throws Exception {
        Overflow screen = openConversation();
        assertEquals(otherName, ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("0:Bonjour 1:Coucou", rows(screen));

        post("sendmessage", "sender", other, "recipient", me, "content", "Et toi ?");
        HomeTest.pullToRefresh(page(screen, ConversationFragment.class).findViewById(R.id.message_list));
        // Waits first for the new row in the store, then for the list to rebind, since the second
        // can lag behind the first.
        waitFor(() -> MessageEntry.count(MessageEntry.class) == 3);
        waitFor(() -> rows(screen).equals("0:Bonjour 1:Coucou 1:Et toi ?"));
    }

    @Test
    public void sendingPostsTheTextClearsTheInputAndShowsIt() throws Exception {
        Overflow screen = openConversation();
        // An empty send must not charge: the balance still reads 4, while the real send below
        // lowers it by one to 3.
        page(screen, ConversationFragment.class).findViewById(R.id.submit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, post("userprofile", "id", me).getJSONObject("data").getInt("solde_msg"));

        ((EditText) page(screen, ConversationFragment.class).findViewById(R.id.message)).setText("Ça va bien");
        // The text set just above is what gets sent; the reply must add it as the user's own row.
        page(screen, ConversationFragment.class).findViewById(R.id.submit_btn).performClick();
        waitFor(() -> rows(screen).equals("0:Bonjour 1:Coucou 0:Ça va bien"));
        // A successful send clears the input field.
        assertEquals("", ((EditText) page(screen, ConversationFragment.class).findViewById(R.id.message)).getText().toString());
        assertEquals(3, post("userprofile", "id", me).getJSONObject("data").getInt("solde_msg"));
    }
}
