/*
 * Base activity that narrows the requested permissions to those still missing and asks the system
 * only for those. Whether the answer is immediate or comes later, it reaches onPermissionsGranted
 * with the same request code. On a refusal, it shows the message given to the latest request.
 */
package com.dravizo.vivi.utilities;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions not yet granted and calls onPermissionsGranted once all are; a refusal
 * shows the given message.
 */
public abstract class PermissionActivity extends AppCompatActivity {

    /**
     * Overwritten by each requestAppPermissions call, so overlapping requests share it and the
     * newer message wins.
     */
    private int messageId;

    public abstract void onPermissionsGranted(int requestCode);

    public void requestAppPermissions(String[] permissions, int messageId, int requestCode) {
        this.messageId = messageId;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already granted, no dialog appears and the callback runs before
        // requestAppPermissions returns.
        if (missing.isEmpty()) {
            onPermissionsGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starting from length > 0 treats an empty result array, which Android sends when a
        // request is interrupted, as a refusal.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            onPermissionsGranted(requestCode);
        } else {
            AppUtils.showSnackbar(this, messageId);
        }
    }
}
