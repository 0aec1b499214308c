/*
 * Checks that an in-app update found on start-up ends in a snackbar notice and leaves the rest of
 * the start-up chain running. Both tests announce a flexible update on the test-driven update
 * manager held in updates before launch, so its confirmation dialog is up at once. The first test
 * walks acceptance, download and completion through to an "Update ready" notice whose action
 * starts the install. The second returns a failing result through the activity's own update
 * launcher and expects an "Update failed" notice, while Bluetooth enabling is still asked.
 */
package com.lanvevel.ble.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.play.core.install.model.AppUpdateType;
import com.lanvevel.ble.android.fragments.BLEScannerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends AppTestBase {

    @Test
    public void downloadedUpdateOffersInstallAndStartGoesOn() {
        grantAll();
        updates.setUpdateAvailable(8, AppUpdateType.FLEXIBLE);
        launch();
        assertTrue(updates.isConfirmationDialogVisible());
        updates.userAcceptsUpdate();
        updates.downloadStarts();
        // The download completing is what makes the activity post the "Update ready" notice.
        updates.downloadCompletes();
        idle();
        assertEquals("Update ready", snackbar());
        // The notice's action completes the update, seen as the install splash, and the scanner
        // stays shown.
        clickSnackbarAction();
        assertTrue(updates.isInstallSplashScreenVisible());
        assertTrue(shown() instanceof BLEScannerFragment);
    }

    @Test
    public void failedUpdateOffersRetryAndStartGoesOn() {
        grantAll();
        // Bluetooth is off, so the chain still has its enable step pending when the update result
        // arrives.
        shadowOf(adapter).setEnabled(false);
        updates.setUpdateAvailable(8, AppUpdateType.FLEXIBLE);
        launch();
        assertTrue(updates.isConfirmationDialogVisible());
        // Drops the enable request started on launch, so the one checked after the failure must be
        // a new one.
        shadowOf(activity).getNextStartedActivityForResult();
        // Play's part: its flow comes back through the launcher the app handed it, with code 1.
        final PendingIntent flow = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // The launcher is read from the activity by reflection; launching it records an intent
        // sender request on the shadow.
        ReflectionHelpers.<ActivityResultLauncher<IntentSenderRequest>>getField(activity, "mStartUpdateForResult")
                .launch(new IntentSenderRequest.Builder(flow).build());
        final ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // dispatchResult hands the code to the callback the activity registered, as if the flow
        // had returned.
        activity.getActivityResultRegistry().dispatchResult(request.requestCode, 1, null);
        idle();
        assertEquals("Update failed", snackbar());
        // The start-up chain goes on: Bluetooth is still off, so enabling it is asked again.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The retry action starts the update flow again, so its confirmation dialog is up once
        // more.
        clickSnackbarAction();
        assertTrue(updates.isConfirmationDialogVisible());
    }
}
