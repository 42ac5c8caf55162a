/*
 * Constants shared by BleService and the receivers of its broadcasts: the intent actions the
 * service sends, the extra keys that carry the device, UUIDs, values, MTU and status, and the
 * integer codes sent under EXTRA_BLE_STATE.
 */
package com.valnera.bt;

public class BleCallback {


    public static final String ACTION_BLE_STATE_CHANGED = "com.valnera.bt.action.BLE_STATE_CHANGED";
    public static final String ACTION_BLE_MTU_CHANGED = "com.valnera.bt.action.BLE_MTU_CHANGED";
    public static final String ACTION_BLE_CHARACTERISTIC_CHANGED = "com.valnera.bt.action.BLE_CHARACTERISTIC_CHANGED";
    public static final String ACTION_BLE_CHARACTERISTIC_READ = "com.valnera.bt.action.BLE_CHARACTERISTIC_READ";
    public static  final String ACTION_BLE_CHARACTERISTIC_WRITE = "com.valnera.bt.action.BLE_CHARACTERISTIC_WRITE";
    public static final String ACTION_BLE_DESCRIPTOR_WRITE = "com.valnera.bt.action.BLE_NOTIFICATION_STATUS_CHANGED";
    public static final String ACTION_BLE_NOTIFICATION_SET = "com.valnera.bt.action.BLE_NOTIFICATION_CHANGE";

    public static final String EXTRA_BLE_STATE = "com.valnera.bt.extra.BLE_STATE";
    public static final String EXTRA_BLE_CHARACTERISTIC = "com.valnera.bt.extra.BLE_CHARACTERISTIC";
    public static final String EXTRA_BLE_MTU = "com.valnera.bt.extra.BLE_MTU";
    public static final String EXTRA_BLE_STATUS = "com.valnera.bt.extra.BLE_STATUS";
    /**
     * EXTRA_BLE_NOTICE_UUID is used twice: it holds the characteristic UUID both in
     * characteristic-changed broadcasts and in notification-set results.
     */
    public static final String EXTRA_BLE_NOTICE_UUID = "com.valnera.bt.extra.BLE_NOTICE_UUID";
    public static final String EXTRA_BLE_VALUE = "com.valnera.bt.extra.BLE_VALUE";
    public static final String EXTRA_BLE_SERVICE_UUID = "com.valnera.bt.extra.BLE_SERVICE_UUID";
    public static final String EXTRA_BLE_NOTIFICATION_STATE = "com.valnera.bt.extra.BLE_NOTIFICATION_STATE";
    public static final String EXTRA_BLE_NOTIFICATION_SET_RESULT = "com.valnera.bt.extra.BLE_NOTIFICATION_SET_RESULT";


    // 连接错误后的 133 错误
    public static final int BLE_STATE_CONNECT_ERROR = 1;

    /**
     * Codes carried in EXTRA_BLE_STATE of ACTION_BLE_STATE_CHANGED: 0 for a disconnect, 1 for a
     * connect error, 2 for a connection and 3 for services found. Receivers should compare against
     * these constants rather than assume an order.
     */
    public static final int BLE_STATE_DISCONNECTED = 0;
    public static final int BLE_STATE_CONNECTED = 2;
    public static final int BLE_STATE_DISCOVERY_SERVICE = 3;
}
