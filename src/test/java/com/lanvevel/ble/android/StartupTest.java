package com.lanvevel.ble.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvevel.ble.android.fragments.BLEDeviceFragment;
import com.lanvevel.ble.android.fragments.BLEScannerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartupTest extends AppTestBase {

    private static final String SCAN = "android.permission.BLUETOOTH_SCAN";
    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";

    @Test
    public void startWithPermissionsAndBluetoothShowsScanner() {
        grantAll();
        launch();
        assertTrue(shown() instanceof BLEScannerFragment);
        assertEquals(service, activity.getService());
    }

    /** Grants the permission asked last, as the user does in the system dialog. */
    private String grantAsked() {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The system's part: the request is over when its result comes.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        return request.requestedPermissions[0];
    }

    @Test
    public void permissionsAreAskedInTurnThenScannerShows() {
        launch();
        assertNull(shown());
        assertEquals(SCAN, grantAsked());
        assertEquals(CONNECT, grantAsked());
        assertEquals(NOTIFY, grantAsked());
        assertTrue(shown() instanceof BLEScannerFragment);
    }

    /** Shows the rationale for the permission, declines it and returns the notice. */
    private String declineRationale(String permission, String title) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        launch();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return snackbar();
    }

    @Test
    public void declinedRationalesShowTheirNoticeAndRetryAsksAgain() {
        assertEquals("Bluetooth scan permission required", declineRationale(SCAN, "Bluetooth scan permission"));
        shadowOf(app).grantPermissions(SCAN);
        controller.pause().stop().destroy();
        assertEquals("Bluetooth connect permission required", declineRationale(CONNECT, "Bluetooth connect permission"));
        shadowOf(app).grantPermissions(CONNECT);
        controller.pause().stop().destroy();
        assertEquals("Notification permission required", declineRationale(NOTIFY, "Notification permission"));
        clickSnackbarAction();
        final Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        ((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(NOTIFY, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalOffersRetry() {
        grantAll();
        shadowOf(adapter).setEnabled(false);
        launch();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Bluetooth services required", snackbar());
        clickSnackbarAction();
        asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        assertTrue(shown() instanceof BLEScannerFragment);
    }

    @Test
    public void bluetoothSwitchedOffWhileOpenAsksAgain() {
        grantAll();
        launch();
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void serviceHoldingADeviceShowsTheDeviceScreen() {
        grantAll();
        service.connect(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        launch();
        assertTrue(shown() instanceof BLEDeviceFragment);
    }
}
