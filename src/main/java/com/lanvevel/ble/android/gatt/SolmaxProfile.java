/*
 * Fixed UUIDs for one GATT profile; SERVICE_UUID is the scanner's advertisement filter, and the
 * others name a client configuration descriptor and RX and TX characteristics.
 */
package com.lanvevel.ble.android.gatt;

import java.util.UUID;

@SuppressWarnings("unused")
public interface SolmaxProfile {
    UUID CHARACTERISTIC_CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    UUID CHARACTERISTIC_RX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    UUID CHARACTERISTIC_TX_COMMAND_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
}
