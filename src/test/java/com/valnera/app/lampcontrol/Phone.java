package com.valnera.app.lampcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.activity.StartActivity;
import com.valnera.app.lampcontrol.database.HistoryRecord;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.update.UpdateHelper;
import com.valnera.update.UpdateSp;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: puts the phone in the state the app's users have it in, and plays the lamps through
 * Robolectric's Bluetooth shadows.
 */
public final class Phone {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Phone() {
    }

    /** Bluetooth LE present and on, location on, and every permission of the manifest granted. */
    public static Application ready() throws Exception {
        Application app = withoutPermissions();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        return app;
    }

    /** Bluetooth LE present and on and location on, but none of the app's permissions granted yet. */
    public static Application withoutPermissions() {
        // The app's settings singletons would otherwise keep an earlier test's Application.
        ReflectionHelpers.setStaticField(SpUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(UpdateSp.class, "instance", null);
        ReflectionHelpers.setStaticField(UpdateHelper.class, "helper", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Services are bound as the system binds them (created, then onBind with the caller's
        // intent); BleService's one instance is handed to each screen that binds it.
        System.setProperty("robolectric.bindRealServices", "true");
        BleService ble = Robolectric.setupService(BleService.class);
        Intent bind = new Intent(app, BleService.class);
        for (Intent intent : new Intent[] {bind, new Intent(bind).setPackage(app.getPackageName())}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, bind.getComponent(), ble.onBind(intent));
        }
        return app;
    }

    /** An advertisement of a lamp: flags, its name, and manufacturer data (id 0x0001, then payload). */
    public static ScanResult advert(String address, String name, String payloadHex) {
        byte[] n = name.getBytes();
        byte[] p = Convert.hexStringToBytes(payloadHex);
        byte[] b = new byte[3 + 2 + n.length + 4 + p.length];
        int i = 0;
        b[i++] = 2; b[i++] = 0x01; b[i++] = 0x06;
        b[i++] = (byte) (n.length + 1); b[i++] = 0x09;
        System.arraycopy(n, 0, b, i, n.length); i += n.length;
        b[i++] = (byte) (p.length + 3); b[i++] = (byte) 0xFF; b[i++] = 0x01; b[i++] = 0x00;
        System.arraycopy(p, 0, b, i, p.length);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, ScanRecord.parseFromBytes(b), -50, System.nanoTime());
    }

    /**
     * Saves the lamp as last connected, as a tap on it does, then starts the app from StartActivity,
     * which loads the client list and reopens MainActivity for that lamp.
     */
    public static ActivityController<MainActivity> open(String client, String address) {
        HistoryRecord record = new HistoryRecord(client, "Lamp", address, "LAMP");
        record.last_state = "2";
        record.write = "1";
        record.save();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        while (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(start).getNextStartedActivity();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Lets the lamp at the address answer the app's connect: it offers its FFF0/FFF1 and FFFE/FFFF
     * services and reports connected. Runs the app's MTU, discovery and notification steps.
     */
    public static BluetoothGatt connect(String address) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt lamp = shadowOf(gatt);
        lamp.addDiscoverableService(service(OrderSet.FFF0, OrderSet.FFF1));
        lamp.addDiscoverableService(service(OrderSet.FFFE, OrderSet.FFFF));
        lamp.notifyConnection(address);
        shadowOf(Looper.getMainLooper()).idle();
        // BleService reports the notification set-up from its own thread after 3 s.
        Thread.sleep(3300);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    /** connect, then the 300 ms after which the app has sent the lamp its clock as well. */
    public static BluetoothGatt connectAndSync(String address) throws Exception {
        BluetoothGatt gatt = connect(address);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return gatt;
    }

    private static BluetoothGattService service(UUID serviceId, UUID characteristicId) {
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicId,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    /** The page (fragment) of the given type that the screen holds. */
    public static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Taps MainActivity's tab at the position and returns the view of its page of the given type. */
    public static View tab(MainActivity main, int position, Class<? extends Fragment> type) {
        RecyclerView tabs = main.findViewById(R.id.rv_tab);
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A few frames, so the page is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return page(main, type).getView();
    }

    /** A user's key step on a bar (fromUser); the app sends it 200 ms later. */
    public static void step(SeekBar bar, int keyCode) {
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** The lamp sends a notice on FFF1 (hex, as the lamp's firmware writes it). */
    public static void notice(BluetoothGatt gatt, String hex) {
        BluetoothGattCharacteristic c = gatt.getService(OrderSet.FFF0).getCharacteristic(OrderSet.FFF1);
        c.setValue(Convert.hexStringToBytes(hex));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last bytes the app wrote to the lamp, as upper-case hex. */
    public static String written(BluetoothGatt gatt) {
        byte[] b = shadowOf(gatt).getLatestWrittenBytes();
        return b == null ? null : Convert.bytesToHexString(b).toUpperCase();
    }
}
