/*
 * Declares two commands a Spark device accepts, each taking a code string.
 */
package com.lanvevel.ble.android.interfaces;

public interface SparkDeviceCommander {

	void activate(String activationCode);
	
	void setTime(String timeCode);
}
