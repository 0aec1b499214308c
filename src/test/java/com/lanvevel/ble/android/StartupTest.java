/*
 * Checks the app's start-up chain under Robolectric: the Bluetooth scan, Bluetooth connect and
 * notification permissions are asked one at a time in that order, then Bluetooth must be on, and
 * only then is a screen shown. That screen is the scanner, or the device screen when the service
 * already holds a device. Each test sets permissions and adapter state through shadows before
 * launch, so the chain meets them on start. answerAsked plays the system permission dialog and
 * declineRationale drives the explanation dialog shown before a request. Each refusal ends in a
 * snackbar notice whose action retries that step.
 */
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

    /**
     * The three permissions in the order the activity asks for them, compared with the first
     * requested name of each request.
     */
    private static final String SCAN = "android.permission.BLUETOOTH_SCAN";
    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";

    @Test
    public void startWithPermissionsAndBluetoothShowsScanner() {
        // Everything is granted before launch, so no permission request stops the chain before
        // Bluetooth is checked.
        grantAll();
        launch();
        assertTrue(shown() instanceof BLEScannerFragment);
        // The activity must be bound to the same service object the test base holds.
        assertEquals(service, activity.getService());
    }

    /** Answers the permission asked last, as the user does in the system dialog. */
    private String answerAsked(int result) {
        // Each step of the chain asks for one permission, so the last request's first name is the
        // one being answered.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only a grant changes the application's permissions; a denial leaves the permission
        // missing when the activity checks again after the result.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(request.requestedPermissions);
        // The system's part: the request is over when its result comes.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // The result array has one entry, matching the single permission in the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        // Lets posted work run, so the next request, dialog or screen exists before the caller
        // asserts.
        idle();
        return request.requestedPermissions[0];
    }

    private String grantAsked() {
        return answerAsked(PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void permissionsAreAskedInTurnThenScannerShows() {
        // Nothing is granted, so no fragment may appear until all three requests are granted in
        // turn.
        launch();
        assertNull(shown());
        assertEquals(SCAN, grantAsked());
        assertEquals(CONNECT, grantAsked());
        assertEquals(NOTIFY, grantAsked());
        assertTrue(shown() instanceof BLEScannerFragment);
    }

    @Test
    public void deniedPermissionShowsItsRationaleOrWhenFinalItsNotice() {
        launch();
        // With a rationale due, the denial shows the explanation dialog, and its positive button
        // asks for the permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SCAN, true);
        answerAsked(PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With no rationale due, the next denial counts as final, so a snackbar notice appears
        // instead of a dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SCAN, false);
        assertEquals(SCAN, answerAsked(PackageManager.PERMISSION_DENIED));
        assertEquals("Bluetooth scan permission required", snackbar());
        clickSnackbarAction();
        // After the retry grants the scan permission, the chain moves on; the connect request is
        // only read, not answered.
        assertEquals(SCAN, grantAsked());
        assertEquals(CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Shows the rationale for the permission, declines it and returns the notice. */
    private String declineRationale(String permission, String title) {
        // Set before launch, so the activity shows this permission's dialog instead of requesting
        // it at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        launch();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog title shows which permission's rationale is open.
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button declines without asking, which leads to the snackbar notice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return snackbar();
    }

    @Test
    public void declinedRationalesShowTheirNoticeAndRetryAsksAgain() {
        assertEquals("Bluetooth scan permission required", declineRationale(SCAN, "Bluetooth scan permission"));
        // The scan permission is granted and the activity torn down, so the next launch starts
        // over and stops at the connect rationale.
        shadowOf(app).grantPermissions(SCAN);
        controller.pause().stop().destroy();
        assertEquals("Bluetooth connect permission required", declineRationale(CONNECT, "Bluetooth connect permission"));
        shadowOf(app).grantPermissions(CONNECT);
        controller.pause().stop().destroy();
        assertEquals("Notification permission required", declineRationale(NOTIFY, "Notification permission"));
        // The retry action brings the notification rationale back, and its positive button finally
        // issues the request.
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
        // Permissions are all granted but the adapter is off, so the chain stops at the request to
        // enable Bluetooth.
        shadowOf(adapter).setEnabled(false);
        launch();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        // A cancelled result acts as the user refusing to switch Bluetooth on.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Bluetooth services required", snackbar());
        // The retry action starts the enable request again; the adapter is switched on before the
        // OK result so the activity finds it enabled.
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
        // The adapter is switched off after start-up, and the broadcast the system would send is
        // delivered by hand.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void bluetoothSwitchedOffWhileStoppedAsksAgainOnReturn() {
        grantAll();
        launch();
        // The settings screen is opened before stopping; the later check shows the scanner again
        // after the return.
        shadowOf(activity).clickMenuItem(R.id.settings);
        idle();
        controller.pause().stop();
        shadowOf(adapter).setEnabled(false);
        // BLE scanning without the adapter is disabled as well, so nothing lets scanning go on
        // while the adapter is off.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        // The state change arrived while stopped, so the enable request must come on return.
        controller.restart().resume();
        idle();
        assertTrue(shown() instanceof BLEScannerFragment);
        final Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        // Exactly one active scan after enabling, so scanning is started once, not twice.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void serviceHoldingADeviceShowsTheDeviceScreen() {
        grantAll();
        // The service holds a device before launch, which is what sends start-up to the device
        // screen.
        service.connect(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        launch();
        assertTrue(shown() instanceof BLEDeviceFragment);
    }
}
