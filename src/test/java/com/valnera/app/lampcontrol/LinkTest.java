/*
 * Drives the lamp screen (MainActivity) and the scan screen (ScanActivity) under Robolectric, with
 * lamps faked through the Phone helper's advertisements, GATT links and notices. Each test calls
 * Phone.ready(), opens a screen, then feeds it scan results through scan() and connection changes
 * through the GATT shadows. It then checks what was written, what was stored in the LitePal
 * HistoryRecord table and which activity was started. Callbacks post their work to the main
 * looper, so most steps idle it before asserting. drain() first empties the started-activity
 * queue, so only intents caused by the step under test are seen.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;


import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.activity.ScanActivity;
import com.valnera.app.lampcontrol.adapter.DeviceItem;
import com.valnera.app.lampcontrol.database.HistoryRecord;
import com.valnera.app.lampcontrol.fragment.KMColorFragment;
import com.valnera.bt.Convert;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** Jobs 6 (connect and talk to lamps, beyond ConnectTest) and 7 (ScanActivity). */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Three made-up device addresses; the tests that use more than one lamp tell the lamps apart
     * by these.
     */
    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";
    private static final String C = "AA:BB:CC:DD:EE:03";

    @Test
    public void commandWithNoLampConnectedOpensScanForTheClient() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", A).get();
        // Clears whatever intents opening the screen already queued, so the next
        // getNextStartedActivity can only return the one the switch causes.
        drain(main);
        // The colour page's power switch is the trigger: with no lamp linked, the click starts
        // ScanActivity and passes the screen's client as the CLIENT extra.
        Switch power = Phone.page(main, KMColorFragment.class).getView().findViewById(R.id.switch_power);
        power.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("5a440090035faf", scan.getStringExtra(ScanActivity.CLIENT));
        // The sound commands are dropped without a prompt.
        assertFalse(main.writeData(Convert.hexStringToBytes("060401")));
        // A null here shows that writeData returned false without queuing a ScanActivity, unlike
        // the power command above.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void lampNoticeReachesThePagesAndTheMenu() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", A).get();
        BluetoothGatt gatt = Phone.connectAndSync(A);
        Switch power = Phone.page(main, KMColorFragment.class).getView().findViewById(R.id.switch_power);
        // Each notice is twelve hex digits of header and then the payload; only the last byte
        // differs between these two, and it turns the switch on and then off.
        Phone.notice(gatt, "000000000000" + "010101");
        assertTrue(power.isChecked());
        Phone.notice(gatt, "000000000000" + "010100");
        assertFalse(power.isChecked());
        // The lamp reports its LED point count; the drawer menu shows and keeps it.
        Phone.notice(gatt, "000000000000" + "0408" + "0300");
        TextView points = main.findViewById(R.id.tv_point_setting);
        assertEquals("300", points.getText().toString());
        // The count also lands in SpUtil, not just in the menu text.
        assertEquals(300, SpUtil.getInstance(main).getPointSet());
    }

    @Test
    public void multiDeviceClientConnectsItsPartnerAndLeavesItOutOfCommands() throws Exception {
        Phone.ready();
        ActivityController<MainActivity> screen = Phone.open("5a44009d035d71", A);
        MainActivity main = screen.get();
        // The client is a multi-device one: the app scans and connects a "...70" partner itself.
        scan(Phone.advert(B, "Meteor", "5a44009d035d7001"));
        // The partner is found by its advertised client and saved as a HistoryRecord before any
        // link exists; last_state "2" is the same value a tapped lamp gets while connecting in the
        // scan-screen test below.
        HistoryRecord partner = LitePal.where("address=?", B).findFirst(HistoryRecord.class);
        assertEquals("5a44009d035d70", partner.client);
        assertEquals("2", partner.last_state);

        BluetoothGatt colour = Phone.connect(A);
        BluetoothGatt meteor = Phone.connect(B);
        // The partner is synchronised on its own FFFE/FFFF pair.
        assertEquals("0103", Phone.written(meteor));
        // Advances the clock 300 ms, so any work the new links posted for up to 300 ms ahead has
        // run before writeData is tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(main.writeData(OrderSet.write_power_on));
        // The colour lamp receives the command as upper-case hex, while the meteor link still
        // shows its sync "0103", so the command skipped it.
        assertEquals(Convert.bytesToHexString(OrderSet.write_power_on).toUpperCase(), Phone.written(colour));
        assertEquals("0103", Phone.written(meteor));

        // With only the meteor lamp left, a command asks for a colour lamp instead.
        drain(main);
        // Drops the colour lamp's link; idling lets the screen handle the disconnect before the
        // next command is tried.
        shadowOf(colour).notifyDisconnection(A);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.writeData(OrderSet.write_power_on));
        assertEquals("0103", Phone.written(meteor));
        Intent scanIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        assertEquals("5a44009d035d71", scanIntent.getStringExtra(ScanActivity.CLIENT));

        // Leaving the screen ends its partner scan, which would otherwise go on connecting lamps.
        assertEquals(1, scanner().getScanCallbacks().size());
        screen.pause().stop().destroy();
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    // Each lamp's disconnect callback unlists it while the screen's close goes through the list.
    @Test
    public void leavingTheLampScreenClosesEveryLink() throws Exception {
        Phone.ready();
        ActivityController<MainActivity> screen = Phone.open("5a44009d035d71", A);
        scan(Phone.advert(B, "Meteor", "5a44009d035d7001"));
        BluetoothGatt colour = Phone.connect(A);
        BluetoothGatt meteor = Phone.connect(B);
        // Both links are checked, so a close loop that stops early, or skips the second lamp after
        // the first one's callback shrinks the list, fails here.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(colour).isClosed());
        assertTrue(shadowOf(meteor).isClosed());
    }

    @Test
    public void scanScreenListsTheClientsLampsAndTapConnectsThenDisconnects() throws Exception {
        Phone.ready();
        ScanActivity activity = openScan("5a440090035faf");
        // The prompt bar is shown while a scan runs; it turns INVISIBLE once the scan stops, as
        // the pair-scan test shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_prompt).getVisibility());
        scan(Phone.advert(A, "Strip", "5a440090035faf01"));
        // This advertisement carries another client, so it is filtered out and the list keeps one
        // row.
        scan(Phone.advert(B, "Other", "5a4400e20101"));
        ListView list = activity.findViewById(R.id.lv_device);
        assertEquals(1, list.getAdapter().getCount());
        DeviceItem item = (DeviceItem) list.getAdapter().getItem(0);

        // The first tap on a disconnected row starts a connection and records last_state "2" and
        // write "1" in HistoryRecord before any link exists.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceItem.Connecting, item.mState);
        HistoryRecord record = LitePal.where("address=?", A).findFirst(HistoryRecord.class);
        assertEquals("2", record.last_state);
        assertEquals("1", record.write);

        // The tap's connectGatt is the newest gatt for the address; announcing its connection
        // moves the row to Connected.
        BluetoothGatt gatt = lastGatt(A);
        shadowOf(gatt).notifyConnection(A);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceItem.Connected, item.mState);

        // A second tap on the connected row closes the gatt at once and sets both stored fields to
        // "0". The row turns to Disconnect only when the disconnect callback arrives.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(gatt).isClosed());
        record = LitePal.where("address=?", A).findFirst(HistoryRecord.class);
        assertEquals("0", record.last_state);
        assertEquals("0", record.write);
        shadowOf(gatt).notifyDisconnection(A);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceItem.Disconnect, item.mState);

        // bt_close finishes the scan screen.
        activity.findViewById(R.id.bt_close).performClick();
        assertTrue(activity.isFinishing());
    }

    // Covered by another screen (the location settings its GPS prompt opens, the home screen),
    // the scan screen stops scanning but still hears GPS_OPEN and the lamp's connection states.
    @Test
    public void scanScreenStillListensAfterItWasCovered() throws Exception {
        Application app = Phone.ready();
        ActivityController<ScanActivity> screen = Robolectric.buildActivity(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra(ScanActivity.CLIENT, "5a440090035faf")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop();
        // Pausing and stopping the screen removes its scan callback.
        assertTrue(scanner().getScanCallbacks().isEmpty());
        // The GPS_OPEN broadcast, sent to this package only, starts one scan again even though the
        // screen is stopped.
        app.sendBroadcast(new Intent("com.valnera.permission.action.GPS_OPEN").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner().getScanCallbacks().size());

        screen.restart().resume();
        scan(Phone.advert(A, "Strip", "5a440090035faf01"));
        ListView list = screen.get().findViewById(R.id.lv_device);
        DeviceItem item = (DeviceItem) list.getAdapter().getItem(0);
        // The tap starts a connection, and the screen is covered and uncovered before the
        // connection report arrives; the row must still reach Connected.
        list.performItemClick(null, 0, 0);
        screen.pause().stop().restart().resume();
        shadowOf(lastGatt(A)).notifyConnection(A);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceItem.Connected, item.mState);
    }

    @Test
    public void pairScanListsTheMeteorPartnerAndStopsAfter25Seconds() throws Exception {
        Phone.ready();
        ScanActivity activity = openScan("5a44009d035d71");
        scan(Phone.advert(A, "Meteor", "5a44009d035d7001"));
        scan(Phone.advert(B, "Colour", "5a44009d035d7101"));
        scan(Phone.advert(C, "Other", "5a440090035faf01"));
        ListView list = activity.findViewById(R.id.lv_device);
        // The meteor and colour adverts of this pair are listed; the third, from another client,
        // is not.
        assertEquals(2, list.getAdapter().getCount());
        // The first row holds the client the screen was opened with.
        assertEquals("5a44009d035d71", ((DeviceItem) list.getAdapter().getItem(0)).mClient);

        // Stopped and started again, the scan runs 25 s from its new start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The first click stops the scan and the second starts it again, 10 s after the first
        // start.
        activity.findViewById(R.id.bt_scan).performClick();
        activity.findViewById(R.id.bt_scan).performClick();
        // Twenty seconds after the restart, which is 30 s after the first start, the scan still
        // runs, so the 25 s limit counts from the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, scanner().getScanCallbacks().size());
        // Five more seconds reach 25 s since the restart: the scan stops, the prompt hides and the
        // button shows scan_device again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bar_prompt).getVisibility());
        assertEquals(activity.getString(R.string.scan_device), ((TextView) activity.findViewById(R.id.bt_scan)).getText().toString());
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    /**
     * Builds and resumes the scan screen for a client, then idles so the work posted during setup
     * has run.
     */
    private static ScanActivity openScan(String client) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
        intent.putExtra(ScanActivity.CLIENT, client);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Shadow of the default adapter's LE scanner; its callback list holds one entry per running
     * scan.
     */
    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** The phone hands the advertisement to every running scan. */
    private static void scan(ScanResult result) {
        // Loops over a copy, so a callback that starts or stops a scan while it handles the result
        // does not change the list being walked.
        for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Runs what the callbacks posted, so list rows and records are in place when the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest gatt opened to the address; with none, get(-1) throws.
     */
    private static BluetoothGatt lastGatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * Pops started-activity intents until the queue is empty, so intents from opening the screen
     * are not mistaken for the one a later step checks.
     */
    private static void drain(MainActivity main) {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // skip what the start already opened
        }
    }
}
