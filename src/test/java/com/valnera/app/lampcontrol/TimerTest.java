/*
 * Drives the timer page through the test helper Phone: ready, open MainActivity for a lamp
 * address, connect, then read back what the app wrote to the lamp. editFirstTimer is shared by two
 * tests, which split on whether a lamp is connected when the dialog is confirmed: with one, the
 * timer is sent and the dialog closes; without one, the dialog stays open and ScanActivity starts.
 * The third test goes the other way, feeding a lamp report in and checking the saved string and
 * the row it redraws.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;


import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.activity.ScanActivity;
import com.valnera.app.lampcontrol.dialog.ClockItemDialog;
import com.valnera.app.lampcontrol.fragment.TimingFragment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: the timer page (TimingFragment, ClockItemDialog). */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * Every test opens MainActivity with this same client value and a lamp address of its own,
     * ending 21, 22 or 23.
     */
    private static final String CLIENT = "5a440090035faf";

    /** Connects the lamp and lets the app send its clock (300 ms after connecting). */
    private static BluetoothGatt connect(String address) throws Exception {
        BluetoothGatt gatt = Phone.connectAndSync(address);
        // The connection is returned only after the first write reported for it starts with 0602,
        // so later asserts start from a known write.
        assertTrue(Phone.written(gatt).startsWith("0602"));
        return gatt;
    }

    private static ListView timerPage(MainActivity main) {
        // Tab 4 is expected to hold a TimingFragment; its lv_clock list has one row per timer
        // slot.
        return Phone.tab(main, 4, TimingFragment.class).findViewById(R.id.lv_clock);
    }

    /** Taps a timer row and sets 07:30, Monday, light on in the dialog that opens; returns the dialog. */
    private static Dialog editFirstTimer(ListView timers) {
        // Row 0 exists only after the list has laid out its children, so the page must already be
        // shown.
        timers.performItemClick(timers.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails here if the tap opened some other dialog or none.
        assertTrue(dialog instanceof ClockItemDialog);
        ((NumberPicker) dialog.findViewById(R.id.np_hour)).setValue(7);
        ((NumberPicker) dialog.findViewById(R.id.np_minute)).setValue(30);
        ((CheckBox) dialog.findViewById(R.id.cb_one)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.rb_turn_on)).setChecked(true);
        dialog.findViewById(R.id.tv_confirm).performClick();
        // Runs the work posted by the confirm tap so its result can be checked right after the
        // call.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void timerEditedIsSentAndSwitchedOnAndOff() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open(CLIENT, "AA:BB:CC:DD:EE:21").get();
        BluetoothGatt gatt = connect("AA:BB:CC:DD:EE:21");
        ListView timers = timerPage(main);
        // Three rows, matching the three slots the tests touch: 0, and through the saved values, 1
        // and 2.
        assertEquals(3, timers.getAdapter().getCount());

        Dialog dialog = editFirstTimer(timers);
        // 05, slot 0, 07:30, switched off, light on + Monday.
        assertEquals("0500071E0081", Phone.written(gatt));
        // The dialog closes only once the timer was sent; the no-lamp test checks the opposite.
        assertFalse(dialog.isShowing());
        View row = timers.getChildAt(0);
        // The row shows the hour without a leading zero; the report test shows that 13:05 is
        // displayed as 1:05.
        assertEquals("7:30", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());

        row.findViewById(R.id.switch_clock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap resends the whole timer with only the switched byte changed, so a second tap
        // must restore the first write exactly.
        assertEquals("0500071E8081", Phone.written(gatt));
        // The row is looked up again instead of reusing row, since the list may rebind its views
        // after the change.
        timers.getChildAt(0).findViewById(R.id.switch_clock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0500071E0081", Phone.written(gatt));
    }

    @Test
    public void timerConfirmedWithoutALampKeepsTheDialogOpenAndAsksForOne() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open(CLIENT, "AA:BB:CC:DD:EE:22").get();
        Dialog dialog = editFirstTimer(timerPage(main));
        assertTrue(dialog.isShowing());
        // Confirming without a connected lamp starts ScanActivity as the next activity.
        assertEquals(ScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lampTimerReportUpdatesItsRowAndIsSaved() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open(CLIENT, "AA:BB:CC:DD:EE:23").get();
        BluetoothGatt gatt = connect("AA:BB:CC:DD:EE:23");
        ListView timers = timerPage(main);
        // Header, then slot 2 at 13:05, switched on, light off, Monday to Sunday.
        Phone.notice(gatt, "5A4400000000" + "05020D05807F");
        // The timer part of the report is saved unchanged as the slot 2 string.
        assertEquals("05020D05807F", SpUtil.getInstance(main).getClock2());
        View row = timers.getChildAt(2);
        assertEquals("1:05", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(main.getString(R.string.turn_off_light), ((TextView) row.findViewById(R.id.tv_light_state)).getText().toString());
        assertTrue(((android.widget.Switch) row.findViewById(R.id.switch_clock)).isChecked());
        // A report too short to hold a timer changes nothing.
        Phone.notice(gatt, "5A4400000000" + "0501");
        // Slot 1 keeps its stored value, so the short report was neither parsed nor saved.
        assertEquals("050100000000", SpUtil.getInstance(main).getClock1());
    }
}
