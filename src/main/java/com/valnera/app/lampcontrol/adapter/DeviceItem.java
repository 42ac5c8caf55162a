/*
 * Describes a Bluetooth device for the device lists: its display name, address, connection state
 * (one of the three constants), a write flag and an optional client string. Both constructors use
 * productName as the name when it is non-empty, and fall back to the device's own name otherwise.
 */
package com.valnera.app.lampcontrol.adapter;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

public class DeviceItem {
    public static final int Disconnect = 0;
    public static final int Connecting = 1;
    public static final int Connected = 2;

    public String mProductName;
    public String mName;
    public String mAddress;
    /**
     * Stays empty unless the four-argument constructor is used. DeviceItemRAdapter.getItem(String)
     * matches against this field.
     */
    public String mClient = "";
    public int mState = 0;
    public int mWrite = 0;

    public DeviceItem(BluetoothDevice device, String productName, int state) {
        if (TextUtils.isEmpty(productName)) {
            mName = device.getName();
        }else {
            mName = productName;
        }
        mAddress = device.getAddress();
        mState = state;
    }

    public DeviceItem(BluetoothDevice device, String productName, int state, String client) {
        if (TextUtils.isEmpty(productName)) {
            mName = device.getName();
        }else {
            mName = productName;
        }
        mAddress = device.getAddress();
        mState = state;
        mClient = client;
    }
}
