/*
 * Tests the lamp screen's sound page under Robolectric for several clients: the choice between the
 * phone's and the lamp's microphone, the lamp's mic-mode buttons and the sensitivity bar. Each
 * test opens MainActivity through Phone, moves to the sound tab and links a fake lamp. It then
 * compares Phone.written with the hex the page should send, or feeds Phone.notice messages
 * prefixed with HEAD and checks which button ends up checked. assertOnlyChecked walks all twelve
 * MODES buttons, so a check left over in another row fails it.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.fragment.KMColorFragment;
import com.valnera.app.lampcontrol.fragment.MicFragment;
import com.valnera.app.lampcontrol.fragment.SMMicFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10, the sound page (MicFragment, SMMicFragment) and the XRadioGroup of lamp mic modes. */
@RunWith(RobolectricTestRunner.class)
public class MicTest {
    private static final String LAMP = "AA:BB:CC:DD:EE:10";
    /**
     * Twelve hex digits placed in front of each payload passed to Phone.notice.
     */
    private static final String HEAD = "5A4400000001";
    /**
     * The mode buttons row by row, each row holding energy, rhythm, spectrum and roll;
     * assertOnlyChecked expects only the named one to be checked.
     */
    private static final int[] MODES = {R.id.rbt_energy1, R.id.rbt_rhythm1, R.id.rbt_spectrum1, R.id.rbt_roll1,
            R.id.rbt_energy2, R.id.rbt_rhythm2, R.id.rbt_spectrum2, R.id.rbt_roll2,
            R.id.rbt_energy3, R.id.rbt_rhythm3, R.id.rbt_spectrum3, R.id.rbt_roll3};

    @Test
    public void phoneLevelOrLampMicModeAndSensitivityGoToTheLamp() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", LAMP).get();
        View page = Phone.tab(main, 2, MicFragment.class);
        BluetoothGatt gatt = Phone.connectAndSync(LAMP);

        // Phone microphone: the page sends the source, then the measured level every 200 ms.
        page.findViewById(R.id.ctv_phone_mic).performClick();
        assertEquals("060700", Phone.written(gatt));
        // 250 ms covers one 200 ms period, so a level write has gone out: 0604 plus two more
        // bytes, twelve hex digits in all.
        later(250);
        String level = Phone.written(gatt);
        assertTrue(level, level.startsWith("0604") && level.length() == 12);

        // Lamp microphone: its modes show, one row for this lamp, and a mode sends its order.
        page.findViewById(R.id.ctv_external_mic).performClick();
        assertEquals("060701", Phone.written(gatt));
        assertEquals(View.VISIBLE, page.findViewById(R.id.xrg_external_mic_mode).getVisibility());
        // Only the first row of modes is shown for this client; the second stays INVISIBLE.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.ll_external_mic_mode2).getVisibility());
        page.findViewById(R.id.rbt_roll1).performClick();
        idle();
        assertEquals("060603", Phone.written(gatt));
        // Rhythm, chosen before the user leaves the page, is still chosen on return.
        page.findViewById(R.id.rbt_rhythm1).performClick();
        // Switching to tab 0 and back must keep rhythm checked and leave its order, 060601, as the
        // last write.
        Phone.tab(main, 0, KMColorFragment.class);
        Phone.tab(main, 2, MicFragment.class);
        assertTrue(((RadioButton) page.findViewById(R.id.rbt_rhythm1)).isChecked());
        assertEquals("060601", Phone.written(gatt));

        SeekBar sensitivity = page.findViewById(R.id.sb_sensitivity);
        // One right-arrow key step raises the bar; the write is 2F05 plus the new progress as two
        // upper-case hex digits.
        Phone.step(sensitivity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(String.format("2F05%02X", sensitivity.getProgress()), Phone.written(gatt));
    }

    @Test
    public void lampMicModesAreOneCheckedAcrossRows() throws Exception {
        View page = soundPage("5a444843000001", 3, MicFragment.class);
        BluetoothGatt gatt = Phone.connect(LAMP);
        page.findViewById(R.id.ctv_external_mic).performClick();
        // This client shows the third row too, so all three rows can be tapped.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_external_mic_mode3).getVisibility());

        page.findViewById(R.id.rbt_rhythm1).performClick();
        assertEquals("060603", Phone.written(gatt));
        assertOnlyChecked(page, R.id.rbt_rhythm1);
        page.findViewById(R.id.rbt_spectrum2).performClick();
        assertEquals("060607", Phone.written(gatt));
        assertOnlyChecked(page, R.id.rbt_spectrum2);
        page.findViewById(R.id.rbt_roll3).performClick();
        assertEquals("06060B", Phone.written(gatt));
        assertOnlyChecked(page, R.id.rbt_roll3);

        // A mode the lamp reports is checked the same way; one out of range checks nothing new.
        Phone.notice(gatt, HEAD + "060604");
        assertOnlyChecked(page, R.id.rbt_rhythm2);
        Phone.notice(gatt, HEAD + "06060C");
        assertOnlyChecked(page, R.id.rbt_rhythm2);

        // With the phone microphone chosen, a mode tap sends nothing.
        page.findViewById(R.id.ctv_phone_mic).performClick();
        page.findViewById(R.id.rbt_energy1).performClick();
        // Only the start of the last write is checked: it must not be a 0606 mode order.
        assertFalse(Phone.written(gatt).startsWith("0606"));
    }

    // The illusory strip shows the twelve-mode grid too: the first rhythm, spectrum and roll
    // buttons send its codes, and a reported mode checks (and sends) its own button.
    @Test
    public void stripGridSendsAndChecksTheTwelveModeCodes() throws Exception {
        View page = soundPage("5a4400d9035f64", 3, MicFragment.class);
        BluetoothGatt gatt = Phone.connect(LAMP);
        page.findViewById(R.id.ctv_external_mic).performClick();
        page.findViewById(R.id.rbt_rhythm1).performClick();
        assertEquals("060603", Phone.written(gatt));
        Phone.notice(gatt, HEAD + "060606");
        // The reported 060606 checks spectrum1 and is also written back, so Phone.written shows
        // the same order.
        assertOnlyChecked(page, R.id.rbt_spectrum1);
        assertEquals("060606", Phone.written(gatt));
    }

    @Test
    public void senmuPageSendsModesAndFollowsTheLamp() throws Exception {
        View page = soundPage("5a44009d035d71", 2, SMMicFragment.class);
        BluetoothGatt gatt = Phone.connect(LAMP);
        CheckedTextView energy = page.findViewById(R.id.ctv_energy);
        CheckedTextView spectrum = page.findViewById(R.id.ctv_spectrum);

        page.findViewById(R.id.ctv_external_mic).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_external_mic_mode).getVisibility());
        page.findViewById(R.id.ctv_spectrum).performClick();
        assertEquals("060602", Phone.written(gatt));
        assertTrue(spectrum.isChecked());
        page.findViewById(R.id.ctv_energy).performClick();
        assertEquals("060600", Phone.written(gatt));
        assertTrue(energy.isChecked());
        assertFalse(spectrum.isChecked());

        Phone.notice(gatt, HEAD + "060603");
        assertTrue(((CheckedTextView) page.findViewById(R.id.ctv_roll)).isChecked());
        assertFalse(energy.isChecked());
        SeekBar sensitivity = page.findViewById(R.id.sb_sensitivity);
        // 0x28 in the notice is 40, the progress the bar then shows.
        Phone.notice(gatt, HEAD + "2F0528");
        assertEquals(40, sensitivity.getProgress());
        Phone.step(sensitivity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("2F05" + String.format("%02X", sensitivity.getProgress()), Phone.written(gatt));
    }

    private static void assertOnlyChecked(View page, int id) {
        for (int mode : MODES) {
            assertEquals(page.getResources().getResourceEntryName(mode), mode == id,
                    ((RadioButton) page.findViewById(mode)).isChecked());
        }
    }

    /** Opens the lamp and its sound tab. */
    private static View soundPage(String client, int tab, Class<? extends Fragment> type) throws Exception {
        Phone.ready();
        MainActivity main = Phone.open(client, LAMP).get();
        return Phone.tab(main, tab, type);
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, which is how the
     * 200 ms level timer is reached.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the tasks already due without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
