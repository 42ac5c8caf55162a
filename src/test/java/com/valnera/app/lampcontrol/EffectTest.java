/*
 * Robolectric tests for the meteor, motor and fan light screens. Each lamp test opens the app,
 * connects the lamp and switches to a tab. It then either works the controls and checks the hex
 * command written, or feeds a notice and checks the controls. Private state, such as the star
 * animator and the fan blade's flags, is read by reflection. awaitModeList polls the database with
 * real sleeps until the page has stored its mode list, and the fan test builds FanLightActivity
 * directly with no lamp.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.activity.FanLightActivity;
import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.database.ModeRecord;
import com.valnera.app.lampcontrol.fragment.MeteorFragment;
import com.valnera.app.lampcontrol.fragment.MotorFragment;
import com.valnera.app.lampcontrol.fragment.SMMeteorFragment;
import com.valnera.widget.CheckedImageView;
import com.valnera.widget.NumberPickerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 (meteor pages), 14 (motor page) and 18 (fan light screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a tall phone, so the mode picker gets its share of the page
public class EffectTest {
    /**
     * Client strings for two lamp kinds, passed to Phone.open and also used as the client key of
     * stored mode records.
     */
    private static final String METEOR = "5a4400d9035e89";
    private static final String SM_METEOR = "5a44009d035d70";

    /**
     * Runs the main-looper work already due without moving the clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's exact class and not its superclasses, so the
        // named field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits for the mode server's (failing) answer, after which the page fills its picker from the local list. */
    private static void awaitModeList(String client) throws Exception {
        // At most 100 rounds of 100 ms, about ten seconds of real time, ending as soon as a
        // ModeRecord exists for the client; the sleep gives the background work time and idle
        // delivers its callbacks.
        for (int i = 0; i < 100 && LitePal.where("client = ?", client).find(ModeRecord.class).isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        // A final idle so the page also fills its picker when records already existed and the loop
        // body never ran.
        idle();
    }

    /** A tap on the picker one row below its middle, as a finger picks the next mode. */
    private static void pickNext(View page) {
        NumberPickerView picker = page.findViewById(R.id.npv_meteor);
        float x = picker.getWidth() / 2f;
        // One third of the height below the middle.
        float y = picker.getHeight() / 2f + picker.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so there is no drag movement.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static boolean starsMoving(View page) throws Exception {
        // Reads the StarView's private animator, which start() starts and stop() cancels, so
        // isStarted tells which of the two ran last.
        return ((ValueAnimator) field(page.findViewById(R.id.star_view), "mValueAnimator")).isStarted();
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    @Test
    public void meteorPageSendsPickedModeAndPlaysAndPausesWithTheStars() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open(METEOR, "AA:BB:CC:DD:EE:31").get();
        BluetoothGatt gatt = Phone.connectAndSync("AA:BB:CC:DD:EE:31");
        View page = Phone.tab(main, 3, MeteorFragment.class);
        awaitModeList(METEOR);

        pickNext(page);
        // The command and the saved mode carry the same three bytes, the saved one
        // comma-separated.
        assertEquals("2F0002", Phone.written(gatt));
        assertEquals("2F,00,02", SpUtil.getInstance(main).getMeteorMode());

        // Robolectric plays an endless animator only once, so the stars are checked right at the tap.
        assertFalse(starsMoving(page));
        page.findViewById(R.id.switch_play_pause).performClick();
        assertTrue(starsMoving(page));
        idle();
        assertEquals("2F0201", Phone.written(gatt));
        click(page, R.id.switch_play_pause);
        assertEquals("2F0202", Phone.written(gatt));
        assertFalse(starsMoving(page));
    }

    @Test
    public void meteorIntervalIsReportedAndSentWithItsOffsetOfTwo() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open(METEOR, "AA:BB:CC:DD:EE:32").get();
        BluetoothGatt gatt = Phone.connectAndSync("AA:BB:CC:DD:EE:32");
        View page = Phone.tab(main, 3, MeteorFragment.class);
        Phone.notice(gatt, "5A4400000000" + "2F0307");
        // The reported 7 shows as 7 in the text but 5 on the bar, the offset of two between the
        // bar and the value.
        assertEquals(5, ((SeekBar) page.findViewById(R.id.bar_interval)).getProgress());
        assertEquals("7", ((TextView) page.findViewById(R.id.tv_interval)).getText().toString());
        click(page, R.id.uiv_add_interval);
        // The add button writes 8, one above the reported 7.
        assertEquals("2F0308", Phone.written(gatt));
        click(page, R.id.uiv_sub_interval);
        assertEquals("2F0306", Phone.written(gatt));
    }

    @Test
    public void effectLampRestoresPickedModeAndPlayStateOnItsNextVisit() throws Exception {
        Phone.ready();
        MainActivity first = Phone.open(SM_METEOR, "AA:BB:CC:DD:EE:33").get();
        BluetoothGatt gatt = Phone.connectAndSync("AA:BB:CC:DD:EE:33");
        // The SM_METEOR lamp gets SMMeteorFragment on the same tab index 3.
        View page = Phone.tab(first, 3, SMMeteorFragment.class);
        awaitModeList(SM_METEOR);
        pickNext(page);
        assertEquals("2F0002", Phone.written(gatt));
        page.findViewById(R.id.switch_play_pause).performClick();
        assertTrue(starsMoving(page));
        idle();
        assertEquals("2F0201", Phone.written(gatt));

        // The app opened again: the play state is restored at once; the mode list arrives later and
        // starts on the first mode, and the saved mode is restored when the page is shown again.
        MainActivity second = Phone.open(SM_METEOR, "AA:BB:CC:DD:EE:33").get();
        page = Phone.tab(second, 3, SMMeteorFragment.class);
        // Checked before the mode list is awaited, so the play state returns without waiting for
        // the list.
        assertTrue(((Switch) page.findViewById(R.id.switch_play_pause)).isChecked());
        awaitModeList(SM_METEOR);
        // Leaving for tab 1 and coming back shows the page again; without that the picker would
        // still sit on the first mode.
        Phone.tab(second, 1, Fragment.class);
        Phone.tab(second, 3, SMMeteorFragment.class);
        pickNext(page);
        // The row after the restored mode 02 gives 03, whereas from the first mode the same tap
        // wrote 02.
        assertEquals("2F0003", Phone.written(gatt));
    }

    @Test
    public void effectLampCommandWithoutTheLampScansAndTellsWhenNoneIsFound() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open(SM_METEOR, "AA:BB:CC:DD:EE:34").get();
        // The lamp the app reconnects is gone.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:34")).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection("AA:BB:CC:DD:EE:34");
        idle();
        View page = Phone.tab(main, 3, SMMeteorFragment.class);
        // Asserted before the looper runs: Robolectric plays the star animation through at once,
        // which moves its clock past the scan's 10 s.
        page.findViewById(R.id.switch_play_pause).performClick();
        // The connect panel and the scanning prompt show while the scan runs.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_connect).getVisibility());
        assertEquals(main.getString(R.string.scanning_meteor_effect_lamp),
                ((TextView) page.findViewById(R.id.tv_prompt)).getText().toString());
        // 12 s passes the 10 s scan with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(View.GONE, page.findViewById(R.id.ll_connect).getVisibility());
        assertEquals(main.getString(R.string.no_meteor_effect_lamp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void motorPageSendsModeSpeedAndSensitivity() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open(METEOR, "AA:BB:CC:DD:EE:35").get();
        BluetoothGatt gatt = Phone.connectAndSync("AA:BB:CC:DD:EE:35");
        View page = Phone.tab(main, 4, MotorFragment.class);

        click(page, R.id.tv_region_two);
        assertEquals("2F0602", Phone.written(gatt));

        SeekBar speed = page.findViewById(R.id.sb_speed);
        assertEquals(0, speed.getProgress());
        Phone.step(speed, KeyEvent.KEYCODE_DPAD_RIGHT);
        // One step right from 0 writes 0x0D, which is 13, and the label shows 13s.
        assertEquals("2F070D", Phone.written(gatt));
        assertEquals("13s", ((TextView) page.findViewById(R.id.tv_speed_value)).getText().toString());

        SeekBar sensitivity = page.findViewById(R.id.sb_sensitivity);
        Phone.step(sensitivity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The written byte and the saved sensitivity both equal the bar's new progress.
        assertEquals(String.format("2F05%02X", sensitivity.getProgress()), Phone.written(gatt));
        assertEquals(sensitivity.getProgress(), SpUtil.getInstance(main).getSensitivity());
    }

    @Test
    public void motorReportsMoveTheControlsOnlyForKnownSpeeds() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open(METEOR, "AA:BB:CC:DD:EE:36").get();
        BluetoothGatt gatt = Phone.connectAndSync("AA:BB:CC:DD:EE:36");
        View page = Phone.tab(main, 4, MotorFragment.class);
        SeekBar speed = page.findViewById(R.id.sb_speed);

        Phone.notice(gatt, "5A4400000000" + "2F071A");
        // A reported 0x1A moves the bar to 4; 0x09 then leaves it at 4 because the page does not
        // know that speed.
        assertEquals(4, speed.getProgress());
        Phone.notice(gatt, "5A4400000000" + "2F0709");
        assertEquals(4, speed.getProgress());
        Phone.notice(gatt, "5A4400000000" + "2F0603");
        // The mode drawable's level and the saved motor mode both take the reported 3.
        assertEquals(3, ((android.widget.ImageView) page.findViewById(R.id.iv_motor_mode)).getDrawable().getLevel());
        assertEquals(3, SpUtil.getInstance(main).getMotorMode());
    }

    @Test
    public void fanSwitchAndGearSpinAndStopTheBladeAndOneModeIsPicked() throws Exception {
        // setup() runs create, start and resume in full, with no lamp connection involved.
        ActivityController<FanLightActivity> screen = Robolectric.buildActivity(FanLightActivity.class).setup();
        FanLightActivity fan = screen.get();
        View blade = fan.findViewById(R.id.view_fan_blade);
        SeekBar gear = fan.findViewById(R.id.sb_fan_gear);

        fan.findViewById(R.id.switch_fan).performClick();
        // Switching the fan on sets the gear to 1 and starts the blade.
        assertEquals(1, gear.getProgress());
        assertTrue((Boolean) field(blade, "isAnimator"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of looper time the blade's angle has moved off 0.
        assertNotEquals(0f, ((Number) field(blade, "mDegree")).floatValue(), 0f);
        fan.findViewById(R.id.switch_fan).performClick();
        assertEquals(0, gear.getProgress());
        assertFalse((Boolean) field(blade, "isAnimator"));
        // Switching off resets the gear to 0, stops the blade and puts its angle back to exactly
        // 0.
        assertEquals(0f, ((Number) field(blade, "mDegree")).floatValue(), 0f);

        // The gear bar alone also starts and stops the blade: one step up from 0 starts it, and
        // one step back down stops it.
        Phone.step(gear, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue((Boolean) field(blade, "isAnimator"));
        Phone.step(gear, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse((Boolean) field(blade, "isAnimator"));

        RecyclerView modes = fan.findViewById(R.id.rv_mode);
        assertEquals(11, modes.getAdapter().getItemCount());
        // Eleven modes are listed, and clicking position 3 must leave only that icon checked.
        modes.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        // Every one of the 11 rows must be laid out, because findViewHolderForAdapterPosition
        // gives null for a row that is not.
        for (int i = 0; i < 11; i++) {
            CheckedImageView icon = modes.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.civ_mode);
            assertEquals(i == 3, icon.isChecked());
        }

        // Closed while the fan spins, the screen's blade stops turning.
        fan.findViewById(R.id.switch_fan).performClick();
        screen.pause().stop().destroy();
        assertFalse(((ValueAnimator) field(blade, "mValueAnimator")).isRunning());
    }
}
