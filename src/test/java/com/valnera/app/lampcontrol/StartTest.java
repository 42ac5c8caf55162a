/*
 * Runs StartActivity through start, search, open and history editing on a Robolectric phone, and
 * checks the views, the LitePal rows and the intent sent to MainActivity. Most tests call
 * Phone.ready() first, so BLE, location and permissions are in place, then build StartActivity and
 * click its views. A search is fed by calling the app's ScanCallback, taken from the shadow LE
 * scanner, directly with adverts built by Phone.advert. Each read of the next started activity
 * consumes it, so a test that opens MainActivity twice reads it twice.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.activity.StartActivity;
import com.valnera.app.lampcontrol.adapter.DeviceItem;
import com.valnera.app.lampcontrol.adapter.DeviceItemRAdapter;
import com.valnera.app.lampcontrol.adapter.HistoryItem;
import com.valnera.app.lampcontrol.adapter.HistoryItemRAdapter;
import com.valnera.app.lampcontrol.database.ClientRecord;
import com.valnera.app.lampcontrol.database.HistoryRecord;
import com.valnera.app.lampcontrol.fragment.FRColorFragment;
import com.valnera.crash.CrashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 (Start), 3 (Search for lamps), 4 (Open a lamp), 5 (Edit history), and their rules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Advances the main looper 50 ms so posted UI work runs, which stays well short of the 25 s
     * scan stop.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * setup() runs create, start and resume, so the client list load and the history display
     * happen before the idle.
     */
    private static StartActivity start() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        return start;
    }

    /**
     * Saves a history row as a tap would leave it; with lastState "2" it is the lamp StartActivity
     * reopens, as the first test shows.
     */
    private static HistoryRecord history(String client, String address, String name, String lastState) {
        HistoryRecord record = new HistoryRecord(client, "Lamp", address, name);
        record.last_state = lastState;
        record.save();
        return record;
    }

    /**
     * Fails if the row is not bound yet, since findViewHolderForAdapterPosition then returns null;
     * callers idle first.
     */
    private static View row(StartActivity start, int recyclerId, int position) {
        RecyclerView rv = start.findViewById(recyclerId);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the resource id the row's type icon drawable was created from, for comparison with
     * R.drawable ids.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iv_light_type)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks the search button and returns the scan callback the app registered. */
    private static ScanCallback search(StartActivity start) {
        start.findViewById(R.id.utv_search_device).performClick();
        idle();
        List<ScanCallback> callbacks = new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        // More than one callback would mean the app had registered the scan twice.
        assertEquals(1, callbacks.size());
        return callbacks.get(0);
    }

    private static void found(ScanCallback callback, String address, String name, String payload) {
        // Delivers the advert as a live scan hit; the payload hex begins with the client code the
        // app matches.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Phone.advert(address, name, payload));
        idle();
    }

    private static ArrayList<HistoryItem> mainItems(StartActivity start) {
        // Consumes the next started intent, which must target MainActivity; its extra carries the
        // lamps to open.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableArrayListExtra(MainActivity.HISTORY_ITEM_LIST);
    }

    // Job 1: the client list is loaded, the whole history shown, the last connected lamp reopened.
    @Test
    public void startLoadsClientsShowsHistoryAndReopensLastLamp() throws Exception {
        Phone.ready();
        history("5a440090035faf", "AA:BB:CC:DD:EE:01", "LAMP1", "2");
        // With a null last_state the lamp is listed in the history but not reopened.
        history("5a44009d035d70", "AA:BB:CC:DD:EE:02", "LAMP2", null);
        StartActivity start = start();

        // Loading the list again keeps eight rows, as RecordTest checks.
        assertEquals(8, LitePal.findAll(ClientRecord.class).size());
        RecyclerView rv = start.findViewById(R.id.rv_history);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("LAMP2", ((TextView) row(start, R.id.rv_history, 1).findViewById(R.id.tv_device_name)).getText().toString());
        // Each entry shows the icon of its kind of lamp.
        assertEquals(R.drawable.type_lamp, icon(row(start, R.id.rv_history, 0)));
        assertEquals(R.drawable.type_meteor_lamp, icon(row(start, R.id.rv_history, 1)));

        ArrayList<HistoryItem> items = mainItems(start);
        // Only LAMP1, the record with last_state "2", is handed on to MainActivity.
        assertEquals(1, items.size());
        assertEquals("AA:BB:CC:DD:EE:01", items.get(0).mAddress);
        assertEquals("5a440090035faf", items.get(0).mClient);
    }

    // Job 1, no BLE: CrashActivity shows the message, StartActivity ends; close ends every screen.
    @Test
    public void withoutBleCrashActivityShowsTheMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // Turning the LE feature off is all this path needs; Phone.ready is not called.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // finish() in onCreate: the system goes straight on to onDestroy, without onStart/onResume.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), next.getComponent().getClassName());

        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.app_needs_bluetooth_ble_support),
                ((TextView) crash.findViewById(R.id.tv_crash)).getText().toString());
        crash.findViewById(R.id.bt_close).performClick();
        assertTrue(crash.isFinishing());
        // Closing starts no other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Job 3: only adverts starting with a known client code are listed, named in English; 25 s stops.
    @Test
    public void searchListsKnownLampsAndStopsAfter25Seconds() throws Exception {
        Phone.ready();
        StartActivity start = start();
        ScanCallback callback = search(start);
        assertEquals(View.VISIBLE, start.findViewById(R.id.ll_search).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.bar_prompt).getVisibility());

        // Four hits: a known client code with extra bytes after it, a foreign prefix, the right
        // prefix with an unknown code, and a repeat of the first address.
        found(callback, "AA:BB:CC:DD:EE:11", "Strip", "5a440090035faf0102");
        found(callback, "AA:BB:CC:DD:EE:12", "Foreign", "12340090035faf");
        found(callback, "AA:BB:CC:DD:EE:13", "Unknown", "5a4400000000");
        found(callback, "AA:BB:CC:DD:EE:11", "Strip", "5a440090035faf0102");

        RecyclerView rv = start.findViewById(R.id.rv_search);
        // Only the first hit makes a row; the repeat of the same address is not added a second
        // time.
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = row(start, R.id.rv_search, 0);
        assertEquals("Colour Light Strip", ((TextView) row.findViewById(R.id.tv_product_name)).getText().toString());
        assertEquals("Strip", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());

        // Advancing 25 s on the looper clock fires the scan stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(View.INVISIBLE, start.findViewById(R.id.bar_prompt).getVisibility());
    }

    // Job 3 rules: in Chinese the lamp gets its Chinese name; close stops the scan and hides the panel.
    @Test
    public void searchNamesLampsByLocaleAndCloseStopsIt() throws Exception {
        Locale before = Locale.getDefault();
        try {
            // Set before the app starts so it picks Chinese names; the finally block restores it
            // so later tests in the same JVM keep the old default.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            Phone.ready();
            StartActivity start = start();
            ScanCallback callback = search(start);
            found(callback, "AA:BB:CC:DD:EE:21", "Meteor", "5a44009d035d70ff");
            DeviceItem item = ((DeviceItemRAdapter) ((RecyclerView) start.findViewById(R.id.rv_search)).getAdapter()).getItem(0);
            assertEquals("流星效果灯", item.mProductName);
            // The client is the matched code alone, without the trailing ff.
            assertEquals("5a44009d035d70", item.mClient);

            start.findViewById(R.id.uiv_close).performClick();
            idle();
            assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
            assertEquals(View.INVISIBLE, start.findViewById(R.id.ll_search).getVisibility());
            assertEquals(View.INVISIBLE, start.findViewById(R.id.bar_prompt).getVisibility());
        } finally {
            Locale.setDefault(before);
        }
    }

    // Job 4: tapping a found lamp saves it as last connected and opens MainActivity with its pages.
    @Test
    public void tapFoundLampSavesItAndOpensItsPages() throws Exception {
        Phone.ready();
        StartActivity start = start();
        // Client 5a44004a035f55 followed by one extra byte, 00.
        found(search(start), "AA:BB:CC:DD:EE:31", "Picture", "5a44004a035f5500");
        row(start, R.id.rv_search, 0).performClick();

        List<HistoryRecord> rows = LitePal.findAll(HistoryRecord.class);
        assertEquals(1, rows.size());
        HistoryRecord saved = rows.get(0);
        assertEquals("AA:BB:CC:DD:EE:31", saved.address);
        assertEquals("5a44004a035f55", saved.client);
        assertEquals("Picture Colour Lamp", saved.product_name);
        assertEquals("Picture", saved.device_name);
        // Saved as the last connected lamp, which is the state StartActivity reopens on its next
        // start.
        assertEquals("2", saved.last_state);
        assertEquals("1", saved.write);

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        // This client gets five tabs, and an FRColorFragment among its pages.
        assertEquals(5, ((RecyclerView) main.findViewById(R.id.rv_tab)).getAdapter().getItemCount());
        List<Fragment> pages = main.getSupportFragmentManager().getFragments();
        boolean frColour = false;
        for (Fragment page : pages) {
            frColour |= page instanceof FRColorFragment;
        }
        // On failure the message lists the pages found.
        assertTrue(String.valueOf(pages), frColour);
    }

    // Job 4 rule: tapping a lamp already in the history updates its record instead of adding one.
    @Test
    public void tappingAKnownLampUpdatesItsRecord() throws Exception {
        Phone.ready();
        // With last_state "0" the lamp is not reopened at start, hence no MainActivity intent.
        history("5a4400e201", "AA:BB:CC:DD:EE:41", "LAMP", "0");
        StartActivity start = start();
        assertNull(shadowOf(start).getNextStartedActivity());

        // The tap on the history entry updates that same row to last_state "2".
        row(start, R.id.rv_history, 0).performClick();
        List<HistoryRecord> rows = LitePal.findAll(HistoryRecord.class);
        assertEquals(1, rows.size());
        assertEquals("2", rows.get(0).last_state);
        assertEquals("AA:BB:CC:DD:EE:41", mainItems(start).get(0).mAddress);

        // The same address is found by search with client 5a4400e201 and one extra byte.
        found(search(start), "AA:BB:CC:DD:EE:41", "LAMP", "5a4400e20100");
        row(start, R.id.rv_search, 0).performClick();
        rows = LitePal.findAll(HistoryRecord.class);
        assertEquals(1, rows.size());
        // Still one row, now with write "1", and MainActivity gets the ten-digit client code.
        assertEquals("1", rows.get(0).write);
        assertEquals("5a4400e201", mainItems(start).get(0).mClient);
    }

    // Job 5: edit mode selects entries; delete removes them from the list and the database.
    @Test
    public void editModeDeletesSelectedEntries() throws Exception {
        Phone.ready();
        history("5a4400e201", "AA:BB:CC:DD:EE:51", "KEEP", null);
        history("5a4400e201", "AA:BB:CC:DD:EE:52", "DROP", null);
        StartActivity start = start();

        // Edit mode swaps the search button for delete.
        start.findViewById(R.id.uiv_edit).performClick();
        idle();
        assertEquals(View.VISIBLE, start.findViewById(R.id.utv_delete).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.utv_search_device).getVisibility());
        // In edit mode a tap only selects the row; it does not open the lamp.
        row(start, R.id.rv_history, 1).performClick();
        idle();
        assertNull(shadowOf(start).getNextStartedActivity());
        HistoryItemRAdapter adapter = (HistoryItemRAdapter) ((RecyclerView) start.findViewById(R.id.rv_history)).getAdapter();
        assertTrue(adapter.getItem(1).mSelect);
        assertFalse(adapter.getItem(0).mSelect);

        // Delete removes the selected DROP entry from both the adapter and the database.
        start.findViewById(R.id.utv_delete).performClick();
        idle();
        assertEquals(1, adapter.getItemCount());
        assertEquals("KEEP", adapter.getItem(0).mDeviceName);
        List<HistoryRecord> rows = LitePal.findAll(HistoryRecord.class);
        assertEquals(1, rows.size());
        assertEquals("AA:BB:CC:DD:EE:51", rows.get(0).address);
    }
}
