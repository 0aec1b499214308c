/*
 * Builds the host side for app tests before each one: Bluetooth is enabled, a BluetoothCommService
 * is created and its binder registered so that the app's bind reaches that same instance, and an
 * update fake is ready for launch to inject. Tests call grantAll, advertise and launch in that
 * order, since a device is found only if it is advertised before the scan starts.
 * openConnectedDevice chains these steps, taps the row and plays the device's side of the
 * connection. reply and awaitWrite then carry text each way over the RX and TX characteristics.
 */
package com.lanvevel.ble.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.lanvevel.ble.android.activities.MainActivity;
import com.lanvevel.ble.android.gatt.SolmaxProfile;
import com.lanvevel.ble.android.services.BluetoothCommService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the host: Bluetooth on, the service created and bound as Android binds it, and Google Play
 * through FakeAppUpdateManager. Tests launch MainActivity as a user starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected BluetoothAdapter adapter;
    /**
     * The one service instance the activity binds to, so tests read its state directly.
     */
    protected BluetoothCommService service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected FakeAppUpdateManager updates;
    /**
     * device, gatt, tx and rx are set only by openConnectedDevice and stay null in other tests.
     */
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic tx;
    protected BluetoothGattCharacteristic rx;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        updates = new FakeAppUpdateManager(app);
        // Built directly, so the test holds the instance the app will talk to.
        service = Robolectric.buildService(BluetoothCommService.class).create().get();
        // Any bindService to this component now gets the binder of the instance above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothCommService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDownHost() {
        // Closes the screen too: AppCompat applies night mode changes to every open one.
        if (controller != null) controller.close();
        // Drops any link a test left open on the shared service.
        service.disconnect();
    }

    protected void grantAll() {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // Set after buildActivity and before setup, so the lifecycle callbacks that setup runs
        // already find the fake.
        ReflectionHelpers.setField(activity, "mAppUpdateMan", updates);
        controller.setup();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs the main-thread tasks due now without moving the clock; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    protected String text(int id) {
        final TextView view = activity.findViewById(id);
        // Null when the screen has no such view, as when no snackbar is shown.
        return view == null ? null : String.valueOf(view.getText());
    }

    /** The text of the snackbar in view, or null. */
    protected String snackbar() {
        return text(com.google.android.material.R.id.snackbar_text);
    }

    protected void clickSnackbarAction() {
        final View action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        action.performClick();
        idle();
    }

    /** A device in range, advertising the service; the next scan that starts finds it. */
    protected ScanResult advertise(String address, String name, UUID serviceUuid) {
        final BluetoothDevice found = ShadowBluetoothDevice.newInstance(address);
        shadowOf(found).setName(name);
        // 18 bytes: the length 17 covers the type byte and the 16 UUID bytes, type 0x07 is a
        // complete list of 128-bit service UUIDs, and the UUID goes little-endian with its low 64
        // bits first.
        final ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        // RSSI -50, timestamp 0.
        final ScanResult result = new ScanResult(found, ScanRecord.parseFromBytes(record.array()), -50, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        return result;
    }

    /** The scanner's list, laid out so that its rows exist. */
    protected RecyclerView laidOutList() {
        final RecyclerView list = activity.findViewById(android.R.id.list);
        // Measuring and laying out in a 480 by 800 box binds the rows, so
        // findViewHolderForAdapterPosition and getChildAt can return them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps the scanner's row at the position. */
    protected void tapRow(int position) {
        laidOutList().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Starts the app, taps a scanned detector and answers as the device: it connects, offers the
     * service with TX and RX, and lets notifications be enabled.
     */
    protected void openConnectedDevice() {
        grantAll();
        device = advertise("00:11:22:33:44:55", "Detector", SolmaxProfile.SERVICE_UUID).getDevice();
        launch();
        tapRow(0);
        // The tap made the app open a GATT client; the shadow keeps them in order, so index 0 is
        // this first one.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A service with write-only TX and notifying RX, with RX carrying the client configuration
        // descriptor that the app writes to turn notifications on.
        final BluetoothGattService gattService = new BluetoothGattService(SolmaxProfile.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(SolmaxProfile.CHARACTERISTIC_TX_COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(SolmaxProfile.CHARACTERISTIC_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(SolmaxProfile.CHARACTERISTIC_CLIENT_CONFIGURATION_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(tx);
        gattService.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(gatt).allowCharacteristicNotification(rx);
        // -60 lies in the band that DeviceTest expects to show as Good.
        shadowOf(gatt).setRssi(-60);
        // Reports the link up to the app's callback; idle then runs what the app queues in
        // response, including service discovery against the service above.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    /** A notification on RX, as the device sends it. */
    protected void reply(String text) {
        final byte[] value = text.getBytes(UTF_8);
        // Sets the value too, for code that reads it from the characteristic rather than from the
        // callback's argument.
        rx.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, value);
        idle();
    }

    /** Each track that starts playing audio from now on, in order. */
    protected static List<AudioTrack> recordTones() {
        final List<AudioTrack> tones = new ArrayList<>();
        // Registers a Robolectric listener that adds the track whenever it writes audio data.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones.add(track));
        return tones;
    }

    /** Waits for the polling thread to write the text to TX. */
    protected void awaitWrite(String text) throws InterruptedException {
        // The polling thread runs in real time, so this waits up to about 5 s: 500 rounds of a 10
        // ms sleep, idling the main looper each round.
        for (int i = 0; i < 500; i++) {
            idle();
            // Only the latest write is visible, so a text that a later write replaces between two
            // checks is missed.
            final byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            if (written != null && text.equals(new String(written, UTF_8))) {
                return;
            }
            Thread.sleep(10);
        }
        fail("not written to TX: " + text);
    }
}
