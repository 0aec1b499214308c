/*
 * Callbacks for Spark device events: connection and service discovery progress, activation and
 * time-code results, countdown, signal strength, spark detection and command write outcomes;
 * BluetoothCommService posts each call onto the main thread.
 */
package com.lanvevel.ble.android.interfaces;

import com.lanvevel.ble.android.enums.SparkCommand;

public interface SparkDeviceListener {

	void onActivated();

	void onActivationCodeApplied();

	void onActivationRequired();

	void onConnected();

	void onConnecting();

	void onCountdown(long hours, long minutes, long seconds);

	void onDisconnected();

	void onDiscoveringServices();

	void onInvalidActivationCode();

	void onInvalidTimeCode();

	void onRssiReceived(int rssi);

	void onServiceDiscoveryFailed();

	void onSparkDetected();

	void onTimeCodeApplied();

	void onWriteStatus(SparkCommand command, boolean success);
}
