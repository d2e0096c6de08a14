/*
 * Secondary screen whose content is chosen by the integer "key" extra: 0 adds a profile fragment,
 * 1 adds a conversation fragment, 2 only sets an about title, and 3 hides the toolbar. For keys 0
 * and 1 it looks up a MemberEntry by "muid" (and, for 1, a ConversationEntry by "cuid"), keeps
 * them for getMember and getConversation, and writes the member's identity into the toolbar's
 * custom title view. If a lookup fails, the title falls back to the stored identity, or else the
 * pseudo. A single transaction begun in onCreate is committed by whichever show method runs.
 */
package com.dravizo.vivi.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dravizo.vivi.R;
import com.dravizo.vivi.callbacks.ResultCallbacks;
import com.dravizo.vivi.fragments.ConversationFragment;
import com.dravizo.vivi.fragments.ProfileFragment2;
import com.dravizo.vivi.pojos.ConversationEntry;
import com.dravizo.vivi.pojos.MemberEntry;
import com.dravizo.vivi.utilities.AppPreferences;

import java.util.List;

public class Overflow extends AppCompatActivity implements ResultCallbacks.ResultCallback{

    private Toolbar toolbar;
    private AppPreferences preferences;
    private FragmentManager fragmentManager;
    /**
     * Begun once in onCreate, and a FragmentTransaction can be committed only once, so only one
     * show method may run per creation.
     */
    private FragmentTransaction transaction;
    private TextView titleView;

    private MemberEntry member;
    private ConversationEntry conversation;

    /**
     * The tag "profileFragment" is the name under which this fragment can be found with
     * findFragmentByTag.
     */
    private void showProfileFragment(){
        ProfileFragment2 profileFragment = new ProfileFragment2();
        transaction.add(R.id.activity_overflow, profileFragment, "profileFragment");
        transaction.commit();

    }

    /**
     * The tag is "messagesFragmant", spelled exactly that way, for findFragmentByTag.
     */
    private void showMessagesFragment(){
        ConversationFragment conversationFragment = new ConversationFragment();
        transaction.add(R.id.activity_overflow, conversationFragment, "messagesFragmant");
        transaction.commit();
    }

    @Override
    public void onResult(int code) {
    }

    /**
     * Stays null for keys 2 and 3, or when the member lookup failed.
     */
    public MemberEntry getMember() {
        return member;
    }

    public ConversationEntry getConversation() {
        return conversation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overflow);

        preferences = new AppPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.app_bar);

        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.showOverflowMenu();

        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        Bundle bundle = getIntent().getExtras();
        // Without extras, key stays 0 and bundle is null, so bundle.getString below throws
        // NullPointerException inside the try and the title falls back to the preferences.
        int key = 0;
        if(bundle != null)
            key = bundle.getInt("key");

        switch (key){
            case 0:
                getSupportActionBar().setTitle("");
                try {
                    List<MemberEntry> memberEntries = MemberEntry.find(MemberEntry.class, "uniqueid = ?", bundle.getString("muid"));
                    // Capitalises only the first letter, e.g. "alex" becomes "Alex"; an empty
                    // identity makes substring(0, 1) throw IndexOutOfBoundsException, which is
                    // caught below.
                    titleView.setText(memberEntries.get(0).getIdentity().substring(0, 1).toUpperCase() + memberEntries.get(0).getIdentity().substring(1));
                    this.member = memberEntries.get(0);
                }catch (NullPointerException | IllegalArgumentException | IndexOutOfBoundsException e){
                    if(preferences.getIdentity() != null && !preferences.getIdentity().isEmpty())
                        titleView.setText(preferences.getIdentity().substring(0, 1).toUpperCase() + preferences.getIdentity().substring(1));
                    else
                        titleView.setText(preferences.getPseudo().substring(0, 1).toUpperCase() + preferences.getPseudo().substring(1));
                }
                showProfileFragment();
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                break;

            case 1:
                getSupportActionBar().setTitle("");
                // Unlike key 0, the title here is set without capitalising.
                try {
                    List<MemberEntry> memberEntries = MemberEntry.find(MemberEntry.class, "uniqueid = ?", bundle.getString("muid"));
                    titleView.setText(memberEntries.get(0).getIdentity());
                    this.member = memberEntries.get(0);

                    List<ConversationEntry> conversationEntries = ConversationEntry.find(ConversationEntry.class, "uniqueid = ?", bundle.getString("cuid"));
                    // The member is assigned before the conversation lookup, so if that lookup
                    // fails the member stays set while conversation remains null.
                    this.conversation = conversationEntries.get(0);
                }catch (NullPointerException | IllegalArgumentException e){
                    if(preferences.getIdentity() != null && !preferences.getIdentity().isEmpty())
                        titleView.setText(preferences.getIdentity());
                    else
                        titleView.setText(preferences.getPseudo());
                }
                showMessagesFragment();
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                break;

            case 2:
                getSupportActionBar().setTitle(getString(R.string.a_propos));
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                break;

            case 3:
                getSupportActionBar().setTitle(getString(R.string.label_profil));
                // Keys 2 and 3 add no fragment, so the transaction begun in onCreate is left
                // uncommitted.
                toolbar.setVisibility(View.GONE);
                break;

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            // Moves up to the parent activity in this task, records home state 0, and finishes
            // this screen.
            NavUtils.navigateUpFromSameTask(this);
            preferences.setHomestate(0);
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }
}
