/*
 * Pager adapter for the sign-up flow. The page count defaults to 2 and can be changed. Position 0
 * gives a registration fragment, 1 registration details, 2 login, and any other position
 * registration. Because getItemPosition returns POSITION_NONE, calling refreshPages after
 * setPageCount rebuilds every page; for example, setPageCount(3) then refreshPages makes the login
 * page reachable at position 2.
 */
package com.dravizo.vivi.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dravizo.vivi.fragments.LoginFragment;
import com.dravizo.vivi.fragments.RegistrationDetailsFragment;
import com.dravizo.vivi.fragments.RegistrationFragment;

public class MainNavigator extends FragmentStatePagerAdapter {

    private int pageCount = 2;
    /**
     * Set by getItem for positions 0..2 only; the default branch leaves it unchanged.
     */
    private int currentPosition=0;


    public MainNavigator(FragmentManager fm) {
        super(fm);
    }


    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // All three fragments are built on every call and only one is returned. Login is the
        // starting value, so case 2 returns it without reassigning.
        RegistrationFragment registrationFragment = new RegistrationFragment();
        Fragment fragment = new LoginFragment();
        RegistrationDetailsFragment detailsFragment = new RegistrationDetailsFragment();
        switch (position){
            case 0:
                currentPosition = 0;
                fragment = registrationFragment;
                break;

            case 1:
                currentPosition = 1;
                fragment = detailsFragment;
                break;

            case 2:
                currentPosition = 2;
                break;

            default:
                fragment = registrationFragment;
                break;

        }

        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }



    /**
     * Takes effect only once refreshPages notifies the pager, which needs to be told when getCount
     * changes.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void refreshPages() {
        notifyDataSetChanged();
    }


}
