package com.lanvevel.ble.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvevel.ble.android.fragments.BLEScannerFragment;

import org.junit.Test;

public class StartupTest extends AppTestBase {

    @Test
    public void startWithPermissionsAndBluetoothShowsScanner() {
        grantAll();
        launch();
        assertTrue(shown() instanceof BLEScannerFragment);
        assertEquals(service, activity.getService());
    }
}
