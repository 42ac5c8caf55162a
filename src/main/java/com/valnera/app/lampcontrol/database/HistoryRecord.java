/*
 * LitePal table row remembering a device: its client, product name, address and name, plus its
 * last state and write value stored as text. It can be built from the four identity strings or
 * copied from a DeviceItem.
 */
package com.valnera.app.lampcontrol.database;

import com.valnera.app.lampcontrol.adapter.DeviceItem;

import org.litepal.crud.LitePalSupport;

public class HistoryRecord extends LitePalSupport {

    public String client;
    public String product_name;
    public String address;
    public String device_name;
    public String last_state;
    public String write;

    public HistoryRecord() {
    }

    public HistoryRecord(String client, String product_name, String address, String device_name) {
        this.client = client;
        this.product_name = product_name;
        this.address = address;
        this.device_name = device_name;
    }

    /**
     * The state and write values are turned into text with String.valueOf; the four-string
     * constructor leaves both null.
     */
    public HistoryRecord(DeviceItem device_item){
        this.client = device_item.mClient;
        this.product_name = device_item.mProductName;
        this.address = device_item.mAddress;
        this.device_name = device_item.mName;
        this.last_state = String.valueOf(device_item.mState);
        this.write = String.valueOf(device_item.mWrite);
    }

}
