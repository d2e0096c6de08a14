/*
 * Checks what Main does on start. It must show the registration page and ask for two permissions
 * once, and record the grant or refusal in AppPreferences with a message on screen. It must open
 * Home when an account is already recorded. Each test builds its own Main, so only preferences and
 * the permissions granted to the shadow application carry over between builds.
 */
package com.dravizo.vivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.activities.Main;
import com.dravizo.vivi.fragments.RegistrationFragment;
import com.dravizo.vivi.utilities.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void firstLaunchShowsRegistrationAndAsksForPermissionsOnce() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.getStartAdapter().getItem(main.getViewPager().getCurrentItem()) instanceof RegistrationFragment);
        assertTrue(screen(main).contains("Pseudo"));
        // Robolectric's shadow keeps the last requestPermissions call, and exactly two permissions
        // are expected in it.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);

        // Granting in the shadow application makes later permission checks see both as held, which
        // is what lets the second launch skip the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(10, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> screen(main).contains(main.getString(R.string.permission_granted)));
        assertEquals(1, (int) new AppPreferences(main).getGranted());

        // A second Main built after the grant must make no request at all, so its shadow records
        // none.
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void refusedPermissionShowsTheReason() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // One refusal among the two results is enough for the reason message to show and for 0 to
        // be stored.
        main.onRequestPermissionsResult(10, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> screen(main).contains(main.getString(R.string.permission_msg)));
        assertEquals(0, (int) new AppPreferences(main).getGranted());
    }

    @Test
    public void recordedAccountOpensHome() {
        // The account flag is written before Main is built, so the very first start must lead to
        // Home.
        new AppPreferences(RuntimeEnvironment.getApplication()).setAccountCreated(1);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        follow(main, Home.class);
    }
}
