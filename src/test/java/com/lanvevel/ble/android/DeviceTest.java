/*
 * Drives the device screen through openConnectedDevice and the fake GATT link, checking link
 * status, how RX text is buffered and read, the signal bands, sending codes, the command queue's
 * timing, spark alerts and the controls that end or restart the link. Each test answers as the
 * device with reply and watches TX with awaitWrite. The app's polling thread runs in real time,
 * while the main looper only advances when a test idles it.
 */
package com.lanvevel.ble.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.lanvevel.ble.android.enums.SparkState;
import com.lanvevel.ble.android.fragments.BLEDeviceFragment;
import com.lanvevel.ble.android.fragments.BLEScannerFragment;
import com.lanvevel.ble.android.gatt.SolmaxProfile;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DeviceTest extends AppTestBase {

    /**
     * 16 characters, the only length that enables a send button.
     */
    private static final String CODE = "0123456789ABCDEF";

    @Test
    public void tappingDeviceOpensItAndConnects() throws InterruptedException {
        openConnectedDevice();
        assertTrue(shown() instanceof BLEDeviceFragment);
        assertEquals("Detector", activity.getSupportActionBar().getSubtitle());
        assertEquals("Connected", text(R.id.connection_status));
        // The app wrote the enable value into RX's client configuration descriptor, so
        // notifications reach it.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                rx.getDescriptor(SolmaxProfile.CHARACTERISTIC_CLIENT_CONFIGURATION_UUID).getValue());
        // The first status poll.
        awaitWrite("getcode\n");
    }

    @Test
    public void statusRepliesShowActivationRemainingTimeAndSignal() throws InterruptedException {
        openConnectedDevice();
        awaitWrite("getcode\n");
        assertEquals("Good", text(R.id.signal_strength));
        // With the second field 1 the screen shows Activated, and a time of 01:02:05, which is
        // 3725 seconds.
        reply("CODEINFO,1,1000,4725,0\n");
        assertEquals("Activated", text(R.id.activation_status));
        assertEquals("01:02:05", text(R.id.identifier));
        // All zeros show that activation is required, with a zero time.
        reply("CODEINFO,0,0,0,0\n");
        assertEquals("Activation required", text(R.id.activation_status));
        assertEquals("00:00:00", text(R.id.identifier));
    }

    @Test
    public void repliesAreJoinedUntilNewlineAndParsedByRule() {
        openConnectedDevice();
        // Without a newline the text stays buffered, so the time keeps its placeholder.
        reply("CODEIN");
        assertEquals("--:--:--", text(R.id.identifier));
        // The rest completes the line, and the trailing \r does not stop it from parsing.
        reply("FO,1,0,3599,1\r\n");
        assertEquals("01:00:00", text(R.id.identifier));
        // A line that matches no rule leaves the activation state as it was.
        reply("something else\n");
        assertEquals("Activated", text(R.id.activation_status));
        reply("please enter activation code\n");
        assertEquals("Activation required", text(R.id.activation_status));
        // A non-numeric activation field gives a zero time rather than 00:01:00.
        reply("CODEINFO,yes,0,60,0\n");
        assertEquals("00:00:00", text(R.id.identifier));
        // An empty and then a non-numeric number field; the valid line after them must still be
        // read, so they leave the parser working.
        reply("CODEINFO,1,,60,0\n");
        reply("CODEINFO,1,0,soon,0\n");
        reply("CODEINFO,1,0,60,0\n");
        assertEquals("00:01:00", text(R.id.identifier));
    }

    @Test
    public void signalBands() {
        openConnectedDevice();
        final BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Excellent above -50, Good from -50 down to -73, Poor at -74 and below, and 0 shows "-".
        final int[] rssi = {-49, -50, -73, -74, 0};
        final String[] shown = {"Excellent", "Good", "Good", "Poor", "-"};
        for (int i = 0; i < rssi.length; i++) {
            callback.onReadRemoteRssi(gatt, rssi[i], BluetoothGatt.GATT_SUCCESS);
            idle();
            assertEquals(shown[i], text(R.id.signal_strength));
        }
        // A failed read shows "-" whatever the value.
        callback.onReadRemoteRssi(gatt, -80, BluetoothGatt.GATT_FAILURE);
        idle();
        assertEquals("-", text(R.id.signal_strength));
    }

    @Test
    public void activationCodeIsSentAndItsAnswerShown() throws InterruptedException {
        openConnectedDevice();
        final EditText field = activity.findViewById(R.id.activation_code);
        field.setText(CODE);
        // A send writes the command and then the code as two writes; awaitWrite sees only the
        // latest, so they are awaited in that order.
        activity.findViewById(R.id.send_activation_code).performClick();
        awaitWrite("activate\n");
        awaitWrite(CODE + "\n");
        assertAnswerShownAndFieldCleared("activated\n", "Activation code applied", R.id.activation_code);
        // The previous answer emptied the field, so it is filled again before the second answer.
        field.setText(CODE);
        assertAnswerShownAndFieldCleared("invalid code\n", "Invalid activation code", R.id.activation_code);
    }

    /** The device's answer to a code shows as the status and empties the code's field. */
    private void assertAnswerShownAndFieldCleared(String answer, String shown, int fieldId) {
        reply(answer);
        assertEquals(shown, text(R.id.activation_status));
        assertEquals("", text(fieldId));
    }

    @Test
    public void timeCodeIsSentWithEnterAndItsAnswerShown() throws InterruptedException {
        openConnectedDevice();
        final EditText field = activity.findViewById(R.id.time_code);
        field.setText(CODE);
        // The keyboard's send action works as the button does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        awaitWrite("set time\n");
        awaitWrite(CODE + "\n");
        assertAnswerShownAndFieldCleared("time code applied\n", "Time code applied", R.id.time_code);
        field.setText(CODE);
        assertAnswerShownAndFieldCleared("invalid time code\n", "Invalid time code", R.id.time_code);
    }

    @Test
    public void sendIsEnabledAtExactlySixteenCharacters() {
        openConnectedDevice();
        final int[][] pairs = {{R.id.activation_code, R.id.send_activation_code}, {R.id.time_code, R.id.send_time_code}};
        for (int[] pair : pairs) {
            final EditText field = activity.findViewById(pair[0]);
            assertFalse(activity.findViewById(pair[1]).isEnabled());
            // 15 characters leave it off, 16 turn it on and 17 turn it off again.
            field.setText(CODE.substring(1));
            assertFalse(activity.findViewById(pair[1]).isEnabled());
            field.setText(CODE);
            assertTrue(activity.findViewById(pair[1]).isEnabled());
            field.setText(CODE + "0");
            assertFalse(activity.findViewById(pair[1]).isEnabled());
        }
    }

    @Test
    public void pollingSendsOneQueuedCommandPerTickThenStatusAfterIdleTicks() throws InterruptedException {
        openConnectedDevice();
        awaitWrite("getcode\n");
        ((EditText) activity.findViewById(R.id.activation_code)).setText(CODE);
        ((EditText) activity.findViewById(R.id.time_code)).setText("FEDCBA9876543210");
        // Two sends queue two commands and two codes behind the status poll that was just written.
        activity.findViewById(R.id.send_activation_code).performClick();
        activity.findViewById(R.id.send_time_code).performClick();
        final List<String> writes = new ArrayList<>();
        long codeWritten = 0;
        long pollWritten = 0;
        // Up to about 6 s of real time, stopping at the first status poll after the codes.
        for (int i = 0; i < 600 && pollWritten == 0; i++) {
            idle();
            final String written = new String(shadowOf(gatt).getLatestWrittenBytes(), UTF_8);
            // A write counts as new only when it differs from the last one recorded, starting from
            // the first poll; two equal writes in a row would count once.
            if (!written.equals(writes.isEmpty() ? "getcode\n" : writes.get(writes.size() - 1))) {
                writes.add(written);
                if (written.equals("FEDCBA9876543210\n")) codeWritten = System.nanoTime();
                if (written.equals("getcode\n")) pollWritten = System.nanoTime();
            }
            Thread.sleep(10);
        }
        // Both commands go out before either code, one write per tick, and polling resumes only
        // after all four.
        assertEquals(List.of("activate\n", "set time\n", CODE + "\n", "FEDCBA9876543210\n", "getcode\n"), writes);
        // At least 1.5 s passes between the last code and the next poll, the idle ticks the queue
        // waits.
        assertTrue(pollWritten - codeWritten >= 1_500_000_000L);
    }

    @Test
    public void sparkWhileActivatedShowsAndPlaysForTheSetDuration() {
        // Registered before connecting, so every tone is caught.
        final List<AudioTrack> tones = recordTones();
        openConnectedDevice();
        // Activated first, since the spark alerts depend on it.
        reply("CODEINFO,1,0,60,0\n");
        reply("spark\n");
        assertEquals("Spark detected", text(R.id.spark));
        assertEquals(1, tones.size());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tones.get(0).getPlayState());
        // The default length of 4 tenths ends the tone at 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tones.get(0).getPlayState());
        // By 1.5 s after the spark its text is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("", text(R.id.spark));
    }

    @Test
    public void sparkRulesFollowActivationAndSettings() {
        final List<AudioTrack> tones = recordTones();
        openConnectedDevice();
        // Before any activation status, a spark shows and plays nothing.
        reply("spark\n");
        assertEquals("", text(R.id.spark));
        assertTrue(tones.isEmpty());

        reply("CODEINFO,1,0,60,0\n");
        // 10 tenths, one second; commit writes at once, so the next spark reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notify_sound_duration", 10).commit();
        reply("spark\n");
        // A second spark while the tone plays starts no new track.
        reply("spark\n");
        assertEquals(1, tones.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tones.get(0).getPlayState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tones.get(0).getPlayState());

        // With sound off the spark still shows but plays nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify_on_spark", false).commit();
        reply("spark\n");
        assertEquals("Spark detected", text(R.id.spark));
        assertEquals(1, tones.size());
    }

    @Test
    public void disconnectBackAndConnectControlTheLink() {
        openConnectedDevice();
        // Disconnect returns to the scanner, ends the link and closes the GATT client.
        activity.findViewById(R.id.disconnect).performClick();
        idle();
        assertTrue(shown() instanceof BLEScannerFragment);
        assertEquals(SparkState.DISCONNECTED, service.getState());
        assertTrue(shadowOf(gatt).isClosed());

        // A tap opens a second client; Back from the device screen also ends the link.
        tapRow(0);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shown() instanceof BLEScannerFragment);
        assertEquals(SparkState.DISCONNECTED, service.getState());

        tapRow(0);
        // The third tap's client, at index 2.
        gatt = shadowOf(device).getBluetoothGatts().get(2);
        // A failed link shows Disconnected, and Connect then shows Connecting and opens a fourth
        // client.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("Disconnected", text(R.id.connection_status));
        activity.findViewById(R.id.connect).performClick();
        idle();
        assertEquals("Connecting", text(R.id.connection_status));
        assertEquals(4, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void failedServiceDiscoveryDisconnects() {
        openConnectedDevice();
        // A failed discovery ends the link, says why and enables Connect.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        idle();
        assertEquals(SparkState.DISCONNECTED, service.getState());
        assertEquals("Service discovery failed", text(R.id.activation_status));
        assertEquals("Disconnected", text(R.id.connection_status));
        assertTrue(activity.findViewById(R.id.connect).isEnabled());
    }
}
