/*
 * Shows a three-page ViewPager of match list, admirers and conversation list fragments and keeps
 * it in step with a TabLayout both ways: swiping a page selects its tab, and tapping a tab sets
 * the pager item. The toolbar's profile menu item opens Overflow with key 0. The current page
 * index is written to the saved state bundle and applied again after the activity is recreated.
 * The material-tab callbacks only move the pager, and the search callbacks return false.
 */
package com.dravizo.vivi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dravizo.vivi.R;
import com.dravizo.vivi.fragments.AdmirersFragment;
import com.dravizo.vivi.fragments.ConversationListFragment;
import com.dravizo.vivi.fragments.MatchListFragment;

public class Home extends AppCompatActivity implements SearchView.OnQueryTextListener, it.neokree.materialtabs.MaterialTabListener {

    private Toolbar toolbar;    //Déclaration de la toolbar
    private ViewPager pager;

    private TabsPagerAdapter tabsAdapter;
    private TabLayout tabLayout;


    /**
     * Overflow reads the integer under "key" to pick which screen it builds, and 0 makes it show
     * the profile fragment.
     */
    private void openOverflow(int key){
        Intent intent = new Intent(Home.this, Overflow.class);
        Bundle bundle = new Bundle();
        bundle.putInt("key", key);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    @Override
    public void onTabSelected(it.neokree.materialtabs.MaterialTab tab) {
        // The material tab's position is used directly as the pager index, so tab order must match
        // page order.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(it.neokree.materialtabs.MaterialTab tab) {

    }

    @Override
    public void onTabUnselected(it.neokree.materialtabs.MaterialTab tab) {

    }

    /**
     * Serves exactly three pages in a fixed order; selectedIndex records the position of the page
     * most recently created, which can be an offscreen neighbour rather than the visible page.
     */
    private class TabsPagerAdapter extends FragmentStatePagerAdapter{

        private int selectedIndex = 0;

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE marks every existing fragment as stale on
            // notifyDataSetChanged, so all pages are destroyed and rebuilt instead of being kept.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Any position outside 0..2 would return null; getCount keeps the pager inside that
            // range.
            if(position == 0){
                selectedIndex = 0;
                fragment = new MatchListFragment();
            }
            if(position == 1){
                selectedIndex = 1;
                fragment = new AdmirersFragment();
            }
            if(position == 2){
                selectedIndex = 2;
                fragment = new ConversationListFragment();
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses a saved or existing fragment for the position or calls
            // getItem. The casts below only check its type and throw ClassCastException on a
            // mismatch; the same object is returned either way.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    fragment = (MatchListFragment) fragment;
                    break;

                case 1:
                    fragment = (AdmirersFragment) fragment;
                    break;

                case 2:
                    fragment = (ConversationListFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // This count must match the length of R.array.tabs, because getPageTitle and the tab
            // loop in onCreate index that array.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // If the string array is shorter than getCount, this throws
            // ArrayIndexOutOfBoundsException.
            return getResources().getStringArray(R.array.tabs)[position];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        toolbar = (Toolbar) findViewById(R.id.app_bar);

        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.showOverflowMenu();

        pager = (ViewPager) findViewById(R.id.pager);

        tabLayout = (TabLayout) findViewById(R.id.app_tab);

        tabsAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        // A limit of 4 is more than the three pages, so once created, all three fragments stay
        // alive instead of being destroyed off screen.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(tabsAdapter);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // A tab exists for every adapter position, because the loop below adds one tab per
                // page, so getTabAt does not return null for positions 0..2.
                tabLayout.getTabAt(position).select();
            }
        });




        // Adds one tab per adapter page in page order, so a tab's index equals its pager index;
        // the titles come from getPageTitle.
        for (int i = 0; i < tabsAdapter.getCount(); i++) {

            if(i==3){

                TabLayout.Tab tab = tabLayout.newTab();
                tab.setCustomView(R.layout.blog_tab_item);
                tabLayout.addTab(tab);
            }
            else {
                tabLayout.addTab(tabLayout.newTab().setText(tabsAdapter.getPageTitle(i)));
            }
        }


        // Tapping a tab sets the pager item. The page listener then selects that same tab again,
        // and that call lands in the empty onTabReselected.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_app, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the profile item is handled here; every item, this one included, is still passed to
        // super, and super's result is returned.
        if(item.getItemId() == R.id.action_profil)
            openOverflow(0);

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the SearchView's default handling of the query in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }


    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        Log.e("StateCC","OnSaveInstance is called");
        // The "appPagerPosition" key is read back in onRestoreInstanceState.
        saveState.putInt("appPagerPosition", pager.getCurrentItem());
        Log.e("StateCC", pager.getCurrentItem() + "is saved");
    }

    @Override
    public void onRestoreInstanceState(Bundle restoreState) {
        super.onRestoreInstanceState(restoreState);
        Log.e("StateCC","OnRestoreInstance is called");
        // getInt returns 0 when the key is absent, which selects the first page. The pager and its
        // adapter already exist because onCreate runs before this callback.
        int position = restoreState.getInt("appPagerPosition");
        pager.setCurrentItem(position);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("StateCC","OnResume is called");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("StateCC","OnStop is called");
    }
}
