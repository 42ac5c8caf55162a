/*
 * Bound Android service that keeps GATT connections to BLE devices, at most one listed per device
 * address, and reports connection changes, MTU results and incoming notifications as broadcasts
 * limited to the app's own package, keyed by the constants in BleCallback. onCreate builds the
 * shared list and one GATT callback used by every connection, then reattaches devices the system
 * already reports as GATT-connected. Clients get the service through BleBinder, start a link with
 * connectBle, and then call discoverServices, requestMtu, setCharacteristicNotification and
 * writeCharacteristic by address. Those lookups go through mGattList, which only gains a gatt when
 * the callback reports a successful connection, so they return false until then.
 */
package com.valnera.bt;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.valnera.permission.PermissionHelper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleService extends Service {

    protected  BluetoothManager mBluetoothManager;
    private BluetoothGattCallback mGattCallback = null;
    private BleBinder mBinder = new BleBinder();
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Open connections found by device address; addGatt fills it on a successful connect, and
     * removeGatt, disconnectBle and closeAllBle shrink it.
     */
    protected List<BluetoothGatt> mGattList;
    // Client characteristic configuration descriptor, which switches notifications on and off.
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A gatt whose address is already listed is not added, so lookups by address find one entry.
     * Being synchronized keeps the check and the add atomic against removeGatt.
     */
    private synchronized void addGatt(BluetoothGatt gatt){
        for (BluetoothGatt g:mGattList) {
            if (g.getDevice().getAddress().equals(gatt.getDevice().getAddress())) return;
        }
        mGattList.add(gatt);
    }

    /**
     * Removes by address match, not by object identity, so a different gatt for the same device
     * still removes the listed one; only the first match goes.
     */
    private synchronized void removeGatt(BluetoothGatt gatt){
        for (BluetoothGatt g:mGattList) {
            if (g.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                mGattList.remove(g);
                return;
            }
        }
    }

    /**
     * One callback serves all connections, so each handler tells devices apart only through
     * gatt.getDevice().
     */
    private void initBluetoothGattCallback(){
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Status 133 drops, refreshes and closes the gatt and broadcasts code 1, whatever
                // newState is. Unlike other failing statuses below, no reconnect is started.
                if (status == 133) {
                    removeGatt(gatt);
                    refreshGatt(gatt);
                    gatt.close();
                    Intent tIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                    tIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_CONNECT_ERROR);
                    tIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                    tIntent.setPackage(getPackageName());
                    BleService.this.sendBroadcast(tIntent);
                } else {
                    // With a successful status only CONNECTED and DISCONNECTED are handled; other
                    // states such as connecting send nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            addGatt(gatt);
                            Intent tIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                            tIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_CONNECTED);
                            tIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                            tIntent.setPackage(getPackageName());
                            BleService.this.sendBroadcast(tIntent);
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // The gatt leaves the list before the broadcast, so a receiver calling
                            // checkAddress for this device already gets false.
                            removeGatt(gatt);
                            Intent tIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                            tIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCONNECTED);
                            tIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                            tIntent.setPackage(getPackageName());
                            BleService.this.sendBroadcast(tIntent);
                            refreshGatt(gatt);
                            gatt.close();
                        }
                    } else {
                        // A failing status other than 133 is acted on only when newState is
                        // DISCONNECTED. The address is read before close, because connectBle needs
                        // it afterwards. Receivers see a plain disconnect (code 0), not an error.
                        // If the new attempt fails the same way, this branch runs again, so
                        // attempts repeat until a connect succeeds, status 133 arrives or
                        // connectBle returns false.
                        String address;
                        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            removeGatt(gatt);
                            address = gatt.getDevice().getAddress();
                            Intent tIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                            tIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCONNECTED);
                            tIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                            tIntent.setPackage(getPackageName());
                            BleService.this.sendBroadcast(tIntent);
                            refreshGatt(gatt);
                            gatt.close();
                            // 异常断开后重新连接
                            connectBle(address);
                        }
                    }
                }

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // On failure the link is disconnected, and that change comes back through
                // onConnectionStateChange.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Intent tIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                    tIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCOVERY_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        gatt.getDevice().getAlias();
                        gatt.getDevice().getName();
                    } else {
                        gatt.getDevice().getName();
                    }
                    tIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                    tIntent.setPackage(getPackageName());
                    BleService.this.sendBroadcast(tIntent);
                } else {
                    gatt.disconnect();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // The value and UUID are always sent, but the characteristic object itself is
                // added only on API 24 and above.
                Intent tIntent = new Intent(BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED);
                tIntent.putExtra(BleCallback.EXTRA_BLE_NOTICE_UUID, characteristic.getUuid());
                tIntent.putExtra(BleCallback.EXTRA_BLE_VALUE, characteristic.getValue());
                tIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tIntent.putExtra(BleCallback.EXTRA_BLE_CHARACTERISTIC, characteristic);
                }
                tIntent.setPackage(getPackageName());
                BleService.this.sendBroadcast(tIntent);
            }

            // Read, write, descriptor, RSSI and reliable-write results go to the base class only,
            // so no broadcast is sent for them.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                Intent tIntent = new Intent(BleCallback.ACTION_BLE_MTU_CHANGED);
                tIntent.putExtra(BleCallback.EXTRA_BLE_MTU, mtu);
                // Status travels with mtu, so a receiver can check for GATT_SUCCESS before using
                // the size.
                tIntent.putExtra(BleCallback.EXTRA_BLE_STATUS, status);
                tIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                tIntent.setPackage(getPackageName());
                BleService.this.sendBroadcast(tIntent);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
            }
        };
    }

    // 通过反射调用隐藏的 refresh 方法清除 GATT 缓存
    private boolean refreshGatt(BluetoothGatt gatt) {
        // Returns false for a null gatt or when the lookup or the call throws, for example
        // NoSuchMethodException; otherwise it returns the hidden method's own result.
        try {
            if (gatt != null) {
                Method refresh = gatt.getClass().getMethod("refresh");
                if(refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True means only that a connection attempt was started; the returned gatt is not kept here
     * and joins mGattList only when the callback reports success. Needs the adapter that onCreate
     * sets when Bluetooth exists. The attempt is direct (autoConnect false). LE transport with the
     * 1M PHY is asked for on API 26 and up, LE transport alone on API 23 to 25, and the default
     * transport below that.
     */
    public boolean connectBle(String sAddress) {
        if (!mBluetoothAdapter.isEnabled()) return false;
        // checkBluetoothAddress takes only upper-case hex in the "AA:BB:CC:DD:EE:FF" form, so
        // "aa:bb:cc:dd:ee:ff" makes this return false.
        if (!BluetoothAdapter.checkBluetoothAddress(sAddress)) return false;

        BluetoothDevice tDevice = mBluetoothAdapter.getRemoteDevice(sAddress);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            tDevice.connectGatt(BleService.this, false, mGattCallback,BluetoothDevice.TRANSPORT_LE,BluetoothDevice.PHY_LE_1M_MASK);
        } else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                tDevice.connectGatt(BleService.this, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
            }else{
                tDevice.connectGatt(BleService.this, false, mGattCallback);
            }
        }
        return true;
    }

    // 断开连接
    public void disconnectBle(String sAddress) {
        // Only the first listed gatt for the address is disconnected and closed. A closed gatt gets
        // no more callbacks, so its entry is removed from mGattList here.
        for(BluetoothGatt gatt:mGattList){
            // Matching uses String.equals, so the address must have the same case as the one the
            // device reports.
            if (gatt.getDevice().getAddress().equals(sAddress)){
                gatt.disconnect();
                gatt.close();
                removeGatt(gatt);
                return;
            }
        }

        // For an unlisted address, a gatt is opened with the same callback and transport settings
        // as connectBle and then disconnected and closed at once.
        if (!mBluetoothAdapter.isEnabled()) return;
        if (!BluetoothAdapter.checkBluetoothAddress(sAddress)) return;

        BluetoothDevice tDevice = mBluetoothAdapter.getRemoteDevice(sAddress);
        BluetoothGatt gatt;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            gatt = tDevice.connectGatt(BleService.this, false, mGattCallback,BluetoothDevice.TRANSPORT_LE,BluetoothDevice.PHY_LE_1M_MASK);
        } else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                gatt = tDevice.connectGatt(BleService.this, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
            }else{
                gatt = tDevice.connectGatt(BleService.this, false, mGattCallback);
            }
        }
        // connectGatt can return null, and only a gatt that was opened is closed.
        if(gatt!=null){
            gatt.disconnect();
            gatt.close();
        }
    }

    // 关闭所有的链接
    public void closeAllBle() {
        // Every listed gatt is closed, and mGattList is cleared.
        for(BluetoothGatt gatt:mGattList){
            gatt.disconnect();
            gatt.close();
        }
        // The list is cleared once after the loop instead of per gatt, because the closed gatts
        // get no disconnect callback to remove them.
        mGattList.clear();
    }

    /**
     * Returns the live list itself, so callers see later changes, and anything they add or remove
     * changes what the address lookups find.
     */
    public List<BluetoothGatt> getGattList(){
        return mGattList;
    }

    /**
     * False below API 21 or when the address is not listed. True means the request was sent; the
     * agreed size arrives later as ACTION_BLE_MTU_CHANGED.
     */
    public  boolean requestMtu(String sAddress, int mtu){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (BluetoothGatt gatt : mGattList) {
                if (gatt.getDevice().getAddress().equals(sAddress)) {
                    return gatt.requestMtu(mtu);
                }
            }
        }
        return false;
    }

    /**
     * The outcome arrives through onServicesDiscovered, as code 3 on success or as a disconnect on
     * failure.
     */
    public boolean discoverServices(String sAddress){
        for (BluetoothGatt gatt:mGattList){
            if (gatt.getDevice().getAddress().equals(sAddress)){
                return gatt.discoverServices();
            }
        }
        return false;
    }

    /**
     * The result intent is built before any GATT call, so it carries the request details even when
     * a step throws.
     */
    public boolean setCharacteristicNotification(BluetoothGatt gatt, UUID serviceID, UUID noticeID, boolean enable){
        final Intent tNotification = new Intent(BleCallback.ACTION_BLE_NOTIFICATION_SET);
        tNotification.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
        tNotification.putExtra(BleCallback.EXTRA_BLE_SERVICE_UUID, serviceID);
        tNotification.putExtra(BleCallback.EXTRA_BLE_NOTICE_UUID, noticeID);
        tNotification.putExtra(BleCallback.EXTRA_BLE_NOTIFICATION_STATE, enable);
        tNotification.setPackage(BleService.this.getPackageName());
        boolean result = false;
        try {
            //获取服务和特征值
            BluetoothGattService mNotifyService = gatt.getService(serviceID);
            // A missing service leaves mNotifyService null, and the NullPointerException goes to
            // the catch below, which reports false.
            BluetoothGattCharacteristic mNotifyCharacteristic = mNotifyService.getCharacteristic(noticeID);

            // Result reflects only the local notification switch. Whether the descriptor writes
            // below were queued does not change it.
            result = gatt.setCharacteristicNotification(mNotifyCharacteristic, enable);

            if (result) {
                List<BluetoothGattDescriptor> descriptors = mNotifyCharacteristic.getDescriptors();
                if (descriptors != null && descriptors.size() > 0) {
                    // Only the configuration descriptor is written. Disabling writes the disable
                    // value. Enabling writes the notify value if NOTIFY is set, else the indicate
                    // value; with neither property, the descriptor's current value is written.
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        if (!CLIENT_CONFIG.equals(descriptor.getUuid())) continue;
                        int charaProp = mNotifyCharacteristic.getProperties();
                        if (!enable) {
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
            tNotification.putExtra(BleCallback.EXTRA_BLE_NOTIFICATION_SET_RESULT, result);
        } catch (Exception e) {
            // Each call sends exactly one result broadcast: the catch path sends false and returns
            // before the normal send below is reached.
            tNotification.putExtra(BleCallback.EXTRA_BLE_NOTIFICATION_SET_RESULT, false);
            // The broadcast goes out from a new thread after 3000 ms, so the method returns before
            // receivers hear the result.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try{
                        Thread.sleep(3000);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    BleService.this.sendBroadcast(tNotification);
                }
            }.start();
            return false;
        }

        // 延迟 3 秒后发送通知设置结果
        new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    Thread.sleep(3000);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                BleService.this.sendBroadcast(tNotification);
            }
        }.start();
        // Returns right away with the local result, while the matching broadcast is still waiting
        // on its delay thread.
        return result;
    }

    /**
     * The first listed gatt with this address is used. An unlisted address returns false and sends
     * no result broadcast.
     */
    public boolean setCharacteristicNotification(String sAddress, UUID serviceID, UUID noticeID, boolean enable){
        for(BluetoothGatt gatt:mGattList){
            if(gatt.getDevice().getAddress().equals(sAddress))
                return setCharacteristicNotification(gatt, serviceID, noticeID, enable);
        }
        return false;
    }

    public boolean writeCharacteristic(BluetoothGatt gatt, UUID serviceID, UUID characteristicID, byte[] data){
        try{
            // A missing service or characteristic throws here and comes back as false. True from
            // writeCharacteristic means only that the write was queued.
            BluetoothGattCharacteristic tWriteCharacteristic = gatt.getService(serviceID).getCharacteristic(characteristicID);
            tWriteCharacteristic.setValue(data);
            return gatt.writeCharacteristic(tWriteCharacteristic);
        } catch (Exception e){
            return false;
        }
    }

    /**
     * The first listed gatt with this address is used; an unlisted address returns false.
     */
    public boolean writeCharacteristic(String sAddress, UUID serviceID, UUID characteristicID, byte[] data){
        for(BluetoothGatt gatt:mGattList){
            if(gatt.getDevice().getAddress().equals(sAddress))
                return writeCharacteristic(gatt, serviceID, characteristicID, data);
        }
        return false;
    }

    /**
     * True only for devices whose connect succeeded and that have not since been removed.
     */
    public boolean checkAddress(String sAddress){
        for(BluetoothGatt gatt:mGattList){
            if(gatt.getDevice().getAddress().equals(sAddress)){
                return true;
            }
        }
        return false;
    }

    public class BleBinder extends Binder {

        /**
         * Hands bound clients the outer service instance, so they call its methods directly.
         */
        public BleService getService(){
            return BleService.this;
        }

    }

    public void initConnectGatt(){
        // On API 31 and up, without BLUETOOTH_CONNECT, nothing is reattached.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(!PermissionHelper.checkPermission(BleService.this, Manifest.permission.BLUETOOTH_CONNECT)){

                return;
            }
        }
        List<BluetoothDevice> mBluetoothDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if(mBluetoothDevices != null && mBluetoothDevices.size() > 0){
            for (BluetoothDevice device:mBluetoothDevices){
                // These attempts use the default transport on every API level. Each device joins
                // mGattList only when its callback reports success.
                device.connectGatt(BleService.this, false, mGattCallback);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mGattList is created before any check, so lookups work without Bluetooth. It is
        // copy-on-write, so a loop over it goes on safely while a callback adds or removes a gatt.
        // mBluetoothAdapter and mGattCallback stay null when there is no manager or adapter, and
        // the connect methods need both.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mGattList = new CopyOnWriteArrayList<>();

        if(mBluetoothManager!= null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {

                // Must run before initConnectGatt, which passes mGattCallback to connectGatt.
                initBluetoothGattCallback();

                // 初始化已连接的设备列表
                initConnectGatt();
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, so all clients share one service instance.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // When the last client unbinds, the links still listed are closed with the service.
        closeAllBle();
        super.onDestroy();
    }
}
