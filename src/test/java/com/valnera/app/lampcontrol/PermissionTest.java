/*
 * Tests the permission screen, PermissionActivity, and StartActivity's reactions to it under
 * Robolectric. StartActivity starts PermissionActivity with the missing permissions in
 * PERMISSION_ARRAY or with NEED_GPS. The screen lists them and asks the system on Apply, sends
 * refused permissions to the app's settings and the GPS case to location settings, and finishes
 * with RESULT_OK once nothing is missing or with RESULT_CANCELED on Cancel. The activities are
 * built apart, so each test carries intents and results between them itself with next,
 * receiveResult and onRequestPermissionsResult.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.activity.StartActivity;
import com.valnera.app.lampcontrol.database.HistoryRecord;
import com.valnera.permission.PermissionActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 2 (Permissions), reached the way the app reaches it: from StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /**
     * Order matters: the asserts compare arrays element by element, and the list's first row is
     * the first entry.
     */
    private static final String[] MISSING = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Runs tasks due within the next 50 ms, so short delayed posts also run, which a plain idle
     * would leave waiting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next started
     * activity; if none was started, the null fails here.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Job 2: the missing permissions are listed with their labels, Apply asks for them, the grants
    // are broadcast, StartActivity goes on (reopens the last lamp) and the permission screen closes.
    @Test
    public void missingPermissionsAreListedAskedForAndReported() {
        // An app with none of the permissions granted, so StartActivity finds all five missing.
        Application app = Phone.withoutPermissions();
        // The saved history record gives StartActivity a last lamp to reopen once the permissions
        // are granted.
        HistoryRecord last = new HistoryRecord("5a440090035faf", "Lamp", "AA:BB:CC:DD:EE:01", "LAMP");
        last.last_state = "2";
        last.save();
        // setup runs create, start and resume, and StartActivity's check starts PermissionActivity
        // at once.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent ask = next(start, PermissionActivity.class);
        assertArrayEquals(MISSING, ask.getStringArrayExtra(PermissionActivity.PERMISSION_ARRAY));

        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        ListView list = perm.findViewById(R.id.lv_permission);
        assertEquals(5, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.perm_fn_bluetooth_connect), text(first, R.id.tv_function));
        assertEquals(app.getString(R.string.perm_bluetooth_connect), text(first, R.id.tv_permission));
        // Without NEED_GPS the GPS prompt stays hidden.
        assertEquals(View.GONE, perm.findViewById(R.id.tv_gps).getVisibility());

        perm.findViewById(R.id.bt_apply).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(perm).getLastRequestedPermission();
        assertArrayEquals(MISSING, request.requestedPermissions);
        // The system's permission dialog comes next, not MainActivity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(perm).getNextStartedActivity().getAction());

        // The grants go to the shadow app before the callback, so a later check of each permission
        // finds it granted.
        shadowOf(app).grantPermissions(MISSING);
        int[] granted = new int[MISSING.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The callback is called directly, as no system dialog runs here.
        perm.onRequestPermissionsResult(request.requestCode, MISSING, granted);
        idle();
        assertTrue(perm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(perm).getResultCode());
        // The lamp is reopened once, though each of the five grants is reported on its own.
        next(start, MainActivity.class);
        // A second MainActivity start would fail here.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    // A refused permission sends the user to the app's settings page; coming back with it granted
    // reports it and closes the screen.
    @Test
    public void refusedPermissionGoesToSettingsAndIsRecheckedOnReturn() {
        Application app = Phone.withoutPermissions();
        // Built by hand with one permission, so refusing it is the only case.
        Intent ask = new Intent(app, PermissionActivity.class)
                .putExtra(PermissionActivity.PERMISSION_ARRAY, new String[]{Manifest.permission.RECORD_AUDIO});
        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        perm.findViewById(R.id.bt_apply).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(perm).getLastRequestedPermission();
        perm.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // Started for a result, so the screen can check again when settings returns.
        Intent settings = shadowOf(perm).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(app.getString(R.string.allow_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(!perm.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Settings returns RESULT_CANCELED; the screen checks again anyway and finds nothing
        // missing.
        shadowOf(perm).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, ((ListView) perm.findViewById(R.id.lv_permission)).getAdapter().getCount());
        assertTrue(perm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(perm).getResultCode());
    }

    // Cancel returns RESULT_CANCELED, and StartActivity, which cannot work without them, ends.
    @Test
    public void cancelEndsThePermissionScreenAndTheStart() {
        Phone.withoutPermissions();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent ask = next(start, PermissionActivity.class);
        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Cancel finishes the screen without asking for anything.
        perm.findViewById(R.id.bt_cancel).performClick();
        assertTrue(perm.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(perm).getResultCode());

        // The result is handed back by hand, as the two activities were built apart.
        shadowOf(start).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
    }

    // Search with location off: the GPS prompt opens the location settings; once location is on,
    // the GPS_OPEN broadcast makes StartActivity scan.
    @Test
    public void gpsPromptOpensLocationSettingsAndTheSearchResumes() throws Exception {
        Application app = Phone.ready();
        // Phone.ready leaves the permissions in place and GPS is turned off, so location is the
        // only thing missing.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.utv_search_device).performClick();
        Intent ask = next(start, PermissionActivity.class);
        // The search needs location, so the screen is asked for the GPS prompt and no scan starts
        // yet.
        assertTrue(ask.getBooleanExtra(PermissionActivity.NEED_GPS, false));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        assertEquals(View.VISIBLE, perm.findViewById(R.id.tv_gps).getVisibility());
        assertEquals(View.GONE, perm.findViewById(R.id.lv_permission).getVisibility());
        // With NEED_GPS, Apply opens location settings instead of asking for permissions.
        perm.findViewById(R.id.bt_apply).performClick();
        Intent settings = shadowOf(perm).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location is on before the return, so the screen's check finds it and the screen
        // finishes.
        shadowOf(perm).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(perm.isFinishing());
        // Exactly one scan callback: the search starts once after the return.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        // bar_prompt must be visible once the search has resumed.
        assertEquals(View.VISIBLE, start.findViewById(R.id.bar_prompt).getVisibility());
    }
}
