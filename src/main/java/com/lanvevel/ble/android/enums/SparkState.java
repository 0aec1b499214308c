/*
 * Lists the connection, service-discovery, activation and time-code states that the device screen
 * reacts to.
 */
package com.lanvevel.ble.android.enums;

public enum SparkState {
    ACTIVATED,
    ACTIVATION_CODE_APPLIED,
    ACTIVATION_REQUIRED,
    CONNECTED,
    CONNECTING,
    DISCOVERING_SERVICES,
    DISCONNECTED,
    INVALID_ACTIVATION_CODE,
    INVALID_TIME_CODE,
    SERVICE_DISCOVERY_FAILED,
    TIME_CODE_APPLIED,
}
