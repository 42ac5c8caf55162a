/*
 * Drives RgbDialog shown over a MainActivity opened for one lamp, and checks what each bar key
 * step and each plus or minus tap sends, through the Bluetooth shadow's last written bytes. In the
 * expected hex the last three bytes follow red, green and blue: updateRGB(16, 32, 48) shows up as
 * 10, 20, 30. The tests also check that taps leave the bars where they are, that taps at 0 or 255
 * send nothing, and how lamp reports are handled after a user move.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.dialog.RgbDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19, the RGB dialog: bars and steps send the colour to the connected lamp. */
@RunWith(RobolectricTestRunner.class)
public class RgbTest {
    /**
     * Both open() and connect() use this address, so connect() finds the GATT connection that the
     * opened MainActivity started.
     */
    private static final String LAMP = "AA:BB:CC:DD:EE:19";

    @Test
    public void barsAndStepsSendTheColour() throws Exception {
        RgbDialog dialog = dialog();
        BluetoothGatt gatt = gatt();
        SeekBar red = dialog.findViewById(R.id.sb_rgb_red);
        SeekBar green = dialog.findViewById(R.id.sb_rgb_green);
        SeekBar blue = dialog.findViewById(R.id.sb_rgb_blue);
        // Sets the bars as a lamp report would; green's 32 appears as 0x20 in the sent bytes.
        dialog.updateRGB(16, 32, 48);
        assertEquals(32, green.getProgress());

        // The key step moves green by the bar's own key increment, so the expected byte is read
        // back from the bar rather than fixed.
        Phone.step(green, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(String.format("04011E10%02X30", green.getProgress()), Phone.written(gatt));
        int g = green.getProgress();
        dialog.findViewById(R.id.iv_red_add).performClick();
        // Red goes from 16 to 17 (0x11), and green keeps its stepped value.
        assertEquals(String.format("04011E11%02X30", g), Phone.written(gatt));
        dialog.findViewById(R.id.iv_blue_down).performClick();
        // Blue 48 minus one is 47 (0x2F); red is 0x10 again because the plus tap did not move the
        // red bar.
        assertEquals(String.format("04011E10%02X2F", g), Phone.written(gatt));
        // A step sends the colour but leaves the bar where the lamp will report it.
        assertEquals(16, red.getProgress());
        assertEquals(48, blue.getProgress());

        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void stepsStopAtTheEndsAndLampReportsSpareAUserMove() throws Exception {
        RgbDialog dialog = dialog();
        BluetoothGatt gatt = gatt();
        SeekBar red = dialog.findViewById(R.id.sb_rgb_red);
        SeekBar blue = dialog.findViewById(R.id.sb_rgb_blue);

        dialog.updateRGB(0, 0, 255);
        dialog.findViewById(R.id.iv_green_add).performClick();
        // Green 0 plus one gives 01; red 00 and blue FF come from the report.
        assertEquals("04011E0001FF", Phone.written(gatt));
        dialog.findViewById(R.id.iv_red_down).performClick();
        dialog.findViewById(R.id.iv_blue_add).performClick();
        // The red minus tap at 0 and the blue plus tap at 255 write nothing, so the last write is
        // still the green one.
        assertEquals("04011E0001FF", Phone.written(gatt));

        // After a user move the first report only clears the mark; the next one moves the bar.
        Phone.step(red, KeyEvent.KEYCODE_DPAD_RIGHT);
        Phone.step(blue, KeyEvent.KEYCODE_DPAD_LEFT);
        int r = red.getProgress();
        int b = blue.getProgress();
        // Both steps moved their bars, so the report values 7 and 9 differ from the bars.
        assertTrue(r > 0 && b < 255);
        dialog.updateRGB(7, 0, 9);
        assertEquals(r, red.getProgress());
        assertEquals(b, blue.getProgress());
        dialog.updateRGB(7, 0, 9);
        assertEquals(7, red.getProgress());
        assertEquals(9, blue.getProgress());
    }

    /** The dialog shown over the lamp's MainActivity, which it sends through. */
    private static RgbDialog dialog() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", LAMP).get();
        RgbDialog dialog = new RgbDialog(main, main);
        dialog.show();
        idle();
        return dialog;
    }

    /**
     * Must run after dialog(), because connect() answers the most recent GATT the app opened for
     * LAMP.
     */
    private static BluetoothGatt gatt() throws Exception {
        return Phone.connect(LAMP);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
