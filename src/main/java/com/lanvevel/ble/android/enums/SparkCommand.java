/*
 * Names the commands sent to the device, each with a mutable text value; ACTIVATION_CODE and
 * SET_TIME_CODE start null and are filled in later.
 */
package com.lanvevel.ble.android.enums;

public enum SparkCommand {
    ACTIVATE                ("activate"),
    ACTIVATION_CODE         (null),
    GET_CODE                ("getcode"),
    SET_TIME                ("set time"),
    SET_TIME_CODE           (null);

    /**
     * Not final, so setValue changes the value on the one shared constant, and every user of that
     * constant sees the latest value.
     */
    private String mValue;

    SparkCommand(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
