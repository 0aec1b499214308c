/*
 * Checks the scanner screen: which advertisements become rows, the 10 s scan limit, the menu's
 * Scan and Stop items, and the retry after a failed scan. assertScanning compares the scanner's
 * active scans with the menu, so each check needs both to agree.
 */
package com.lanvevel.ble.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvevel.ble.android.gatt.SolmaxProfile;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.UUID;

public class ScanTest extends AppTestBase {

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private void assertScanning(boolean scanning) {
        // Idles first, so that pending menu updates have run.
        idle();
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(scanning ? 1 : 0, scanner().getActiveScans().size());
        assertEquals(scanning, menu.findItem(R.id.stop).isVisible());
        assertEquals(!scanning, menu.findItem(R.id.scan).isVisible());
    }

    @Test
    public void scanListsDevicesWithTheServiceOncePerNameForTenSeconds() {
        grantAll();
        // Five devices: one unnamed, Beta, two named Alpha at different addresses, and one
        // advertising another service.
        advertise("00:00:00:00:00:05", null, SolmaxProfile.SERVICE_UUID);
        advertise("00:00:00:00:00:02", "Beta", SolmaxProfile.SERVICE_UUID);
        advertise("00:00:00:00:00:01", "Alpha", SolmaxProfile.SERVICE_UUID);
        advertise("00:00:00:00:00:03", "Alpha", SolmaxProfile.SERVICE_UUID);
        advertise("00:00:00:00:00:04", "Other", UUID.randomUUID());
        launch();
        final RecyclerView list = laidOutList();
        // Three rows: the other service is left out and Alpha appears once; the rows come sorted
        // by name, the unnamed one first as empty text.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("", text(list.getChildAt(0), R.id.name));
        assertEquals("Alpha", text(list.getChildAt(1), R.id.name));
        assertEquals("Beta", text(list.getChildAt(2), R.id.name));
        assertScanning(true);
        // The scan ends after 10 s of main looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertScanning(false);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void menuSwapsScanAndStop() {
        grantAll();
        launch();
        // The launch started a scan, so Stop is the item shown first.
        shadowOf(activity).clickMenuItem(R.id.stop);
        assertScanning(false);
        shadowOf(activity).clickMenuItem(R.id.scan);
        assertScanning(true);
    }

    @Test
    public void failedScanOffersRetryButAlreadyStartedIsIgnored() {
        grantAll();
        launch();
        final ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        // An already-started failure leaves the scan running.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        assertScanning(true);
        // Any other failure stops the scan and offers a retry in a snackbar, whose action starts
        // it again.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertScanning(false);
        assertEquals("Scan failed", snackbar());
        clickSnackbarAction();
        assertScanning(true);
    }
}
