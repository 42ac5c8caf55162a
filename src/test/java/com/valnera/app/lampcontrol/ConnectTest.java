/*
 * Checks the commands a lamp gets on connecting. The synchronise order comes first, written whole
 * as uppercase hex, and 300 ms later a clock command beginning 0602 that is six bytes long.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.valnera.bt.Convert;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectedLampIsSynchronisedAndGetsTheClock() throws Exception {
        Phone.ready();
        Phone.open("5a440090035faf", "AA:BB:CC:DD:EE:01");
        BluetoothGatt gatt = Phone.connect("AA:BB:CC:DD:EE:01");
        // After the notification set-up the app sends synchronise, then 300 ms later the clock.
        assertEquals(OrderSet.write_synchronize.length * 2, Phone.written(gatt).length());
        assertEquals(Convert.bytesToHexString(OrderSet.write_synchronize).toUpperCase(), Phone.written(gatt));
        // The clock write only appears after the looper moves 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String clock = Phone.written(gatt);
        assertTrue(clock, clock.startsWith("0602"));
        assertEquals(12, clock.length());
    }
}
