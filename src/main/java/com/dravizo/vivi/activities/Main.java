/*
 * Entry activity that branches on stored preferences. If the account-created flag is 1 it starts
 * Home; otherwise it shows a sign-up pager driven by MainNavigator. After that, if the stored
 * grant flag is null or 0, it requests storage and camera permissions on Android M and above, or
 * records the grant directly on older versions. onPermissionsGranted stores 1 and shows a
 * snackbar. Any exception during this setup is caught and printed.
 */
package com.dravizo.vivi.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.dravizo.vivi.R;
import com.dravizo.vivi.adapters.MainNavigator;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;
import com.dravizo.vivi.utilities.PermissionActivity;

public class Main extends PermissionActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    private AppPreferences preferences;

    private MainNavigator startAdapter;


    /**
     * Handles the first-run flag: a null value resets the preferences, and 0 is stored as 1.
     */
    private void setupStartScreen(){
        Integer firstimeRun = preferences.getFirstimeRun();
        if(firstimeRun == null) preferences.reset();
        if(firstimeRun == 0) preferences.setFirstimeRun(1);


        if(preferences.getAccountCreated() == 1)
        {
            startActivity(new Intent(Main.this, Home.class));
        }
        else
        {
            // The pager gets a MainNavigator and this activity as its page listener, whose
            // callbacks do nothing. When Home is started instead, viewPager and startAdapter stay
            // null.
            setContentView(R.layout.activity_main);
            viewPager = (ViewPager) findViewById(R.id.start_view_pager);
            startAdapter = new MainNavigator(getSupportFragmentManager());
            viewPager.setAdapter(startAdapter);
            viewPager.setOnPageChangeListener(this);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        preferences.setGranted(1);
        AppUtils.showSnackbar(this, R.string.permission_granted);
    }

    /**
     * Returns null when the account-created branch started Home instead of building the pager.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    public MainNavigator getStartAdapter() {
        return startAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            preferences = new AppPreferences(this);

            setupStartScreen();

            // Null and 0 both count as not yet granted; onPermissionsGranted stores 1, so later
            // launches skip the request.
            if(preferences.getGranted() == null || preferences.getGranted() == 0){
                //check permissions grant for android m
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 10 and the message resource are handed to
                    // requestAppPermissions, and the same code reaches onPermissionsGranted.
                    this.requestAppPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA},
                            R.string.permission_msg, 10);
                } else {
                    // Below Android M the permissions come with install, so the grant is
                    // recorded.
                    onPermissionsGranted(10);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
