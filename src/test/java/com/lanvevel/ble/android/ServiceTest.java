/*
 * Checks BluetoothCommService beyond the screens: the foreground notification it posts when the
 * app goes to the background with a link up, that notification's Stop action, how a missing status
 * channel or no link changes this, and the connect and disconnect intents. onStop and
 * onStartCommand are called directly where no screen drives them.
 */
package com.lanvevel.ble.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.lanvevel.ble.android.enums.SparkState;
import com.lanvevel.ble.android.fragments.BLEDeviceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;

public class ServiceTest extends AppTestBase {

    @Test
    public void backgroundWithLinkShowsNotificationWhoseStopEndsTheService() {
        // The host's part: Android starts the app's providers, and with them ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solmax.sparky.android.androidx-startup");
        openConnectedDevice();
        controller.pause().stop();
        // ProcessLifecycleOwner reports the process stopping only after a short delay, so the
        // clock moves on a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title.toString());

        controller.start().resume();
        idle();
        // Back in front, the service leaves the foreground while the device screen stays.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shown() instanceof BLEDeviceFragment);

        final Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // The Stop action's saved intent, delivered as Android would deliver it, ends the link and
        // stops the service.
        service.onStartCommand(stop, 0, 2);
        assertEquals(SparkState.DISCONNECTED, service.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backgroundRulesFollowTheChannelAndTheLink() {
        openConnectedDevice();
        app.getSystemService(NotificationManager.class).deleteNotificationChannel(app.getString(R.string.notif_channel_id_status));
        // With the status channel gone no notification is posted, and the service keeps running
        // while linked.
        service.onStop(ProcessLifecycleOwner.get());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.disconnect();
        // Without a link, going to the background stops the service.
        service.onStop(ProcessLifecycleOwner.get());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceIntentsConnectAndDisconnect() {
        grantAll();
        launch();
        final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        // Action and extra strings as the service reads them; connecting records the device and
        // opens one GATT client.
        service.onStartCommand(new Intent("action_connect").putExtra("extra_device", device), 0, 1);
        assertEquals(device, service.getDevice());
        assertEquals(SparkState.CONNECTING, service.getState());
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        service.onStartCommand(new Intent("action_disconnect"), 0, 2);
        assertEquals(SparkState.DISCONNECTED, service.getState());
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }
}
