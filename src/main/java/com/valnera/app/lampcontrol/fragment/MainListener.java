/*
 * Callbacks a fragment reaches through BaseFragment.mMainListener: checking and connecting
 * devices, writing command bytes, choosing a background, pausing music and asking to turn
 * Bluetooth on.
 */
package com.valnera.app.lampcontrol.fragment;

import java.util.UUID;

public interface MainListener {
    //蓝牙检测
    boolean checkBle(String address);
    //连接蓝牙
    boolean onConnectBle(String address);
    //写入蓝牙数据
    boolean writeData(byte[] data);
    //写入蓝牙数据
    boolean writeAddressData(String address,UUID serviceUuid,UUID readUuid,byte[] data);
    //设置背景
    void setBackground(int backgroundIndex);
    //暂停音乐播放
    void pausePlayer();
    //请求打开蓝牙
    void onAskOpenBluetooth();
}
