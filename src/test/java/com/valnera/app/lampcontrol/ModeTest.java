/*
 * Tests the mode page (ModeColorFragment) under Robolectric. Tests ready the app with Phone, open
 * MainActivity for a client id and the lamp address, and reach tab 1. The lamp tests also connect
 * a gatt, then tap views or feed lamp notices through Phone.notice, and check what Phone.written
 * returns next to LitePal rows and SpUtil values. Server replies are not fetched: they are built
 * by reply and handed to ModeColorFragment.handleMessage as string messages with what 0. After
 * every tap or wait the main looper is idled, so the page's posted work runs before the asserts.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.database.ModeRecord;
import com.valnera.app.lampcontrol.database.ModeTypeRecord;
import com.valnera.app.lampcontrol.fragment.ModeColorFragment;
import com.valnera.widget.NumberPickerView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

/** Job 9, the mode page (ModeColorFragment) with the local mode lists. */
@RunWith(RobolectricTestRunner.class)
public class ModeTest {
    /**
     * Lamp address used by every test here; Phone.open and Phone.connect both take it, so the page
     * writes to the gatt that connect returns.
     */
    private static final String LAMP = "AA:BB:CC:DD:EE:09";
    /**
     * Prefix put before each notice payload fed to the page; the asserted writes carry no such
     * prefix, only the order bytes.
     */
    private static final String HEAD = "5A4400000001";

    @Test
    public void modePickedFromTheLocalListSendsItsOrder() throws Exception {
        Phone.ready();
        // The client id decides which local lists load: the asserts below expect one colour type
        // and the eight modes of type 101 for it.
        MainActivity main = Phone.open("5a440090035faf", LAMP).get();
        BluetoothGatt gatt = Phone.connect(LAMP);
        View page = modePage(main);

        // The mode server can't be reached: the colour type and its modes come from res/xml.
        assertEquals(1, LitePal.where("client = ? and light_type = ?", "5a440090035faf", "0").find(ModeTypeRecord.class).size());
        assertEquals(8, LitePal.where("mode_type_id = ?", "101").find(ModeRecord.class).size());
        // With just this one type loaded for the client, the test expects the type strip to be
        // hidden.
        assertEquals(View.GONE, page.findViewById(R.id.rv_mode_type).getVisibility());

        // A tap on the row below the middle picks the second mode, "Colour fade".
        NumberPickerView picker = page.findViewById(R.id.npv_mode);
        // The tap below is placed at a fraction of the height, so the picker must be laid out
        // first; at height zero it would land on the top edge.
        assertTrue(picker.getHeight() > 0);
        // 5/6 of the height lies below the centre row; tap idles the main looper, so the picked
        // mode's order is written before the assert.
        tap(picker, picker.getHeight() * 5f / 6f);
        assertEquals("040201", Phone.written(gatt));
        // The same order is saved in SpUtil as comma-separated byte pairs: 040201 becomes
        // 04,02,01.
        assertEquals("04,02,01", SpUtil.getInstance(main).getColorMode());

        // The steps send the next speed and brightness.
        SeekBar speed = page.findViewById(R.id.sb_speed);
        page.findViewById(R.id.uiv_add_speed).performClick();
        // The expected write is built from the bar, not fixed: with progress 10 a step up must
        // send 04040B, one above, as two hex digits.
        assertEquals(String.format("0404%02X", speed.getProgress() + 1), Phone.written(gatt));
        SeekBar brightness = page.findViewById(R.id.sb_brightness);
        page.findViewById(R.id.uiv_sub_brightness).performClick();
        // Same pattern downward: with brightness progress 20 a step down must send 040313.
        assertEquals(String.format("0403%02X", brightness.getProgress() - 1), Phone.written(gatt));
        // This client's lamp shows no interval strip, unlike the one in the next test.
        assertEquals(View.GONE, page.findViewById(R.id.ll_interval).getVisibility());
    }

    @Test
    public void lampReportsMoveThePageAndIntervalKeepsItsOffset() throws Exception {
        Phone.ready();
        // Another client id: its mode type is 202, and the page shows the interval strip for it.
        MainActivity main = Phone.open("5a4400d9035f64", LAMP).get();
        BluetoothGatt gatt = Phone.connect(LAMP);
        View page = modePage(main);
        assertEquals(8, LitePal.where("mode_type_id = ?", "202").find(ModeRecord.class).size());

        // A mode order reported by the lamp selects that mode (the fourth illusory mode).
        NumberPickerView picker = page.findViewById(R.id.npv_mode);
        // A mode report ends in the three order bytes; the page stores them as the current mode,
        // as a tap does.
        Phone.notice(gatt, HEAD + "040213");
        assertEquals("04,02,13", SpUtil.getInstance(main).getColorMode());
        // The picker now stands on it: the row below is the fifth mode.
        tap(picker, picker.getHeight() * 5f / 6f);
        // 040214 is one above the reported 040213 in its last byte, so the tap counts from the
        // mode the report selected, not from the first row.
        assertEquals("040214", Phone.written(gatt));

        // Interval: this strip shows it, 2..20 on the lamp, 0..18 on the bar.
        SeekBar interval = page.findViewById(R.id.sb_interval);
        TextView label = page.findViewById(R.id.tv_interval);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_interval).getVisibility());
        // Lamp value 0x08 = 8: the bar holds 8 − 2 = 6, and the label shows the lamp value, 8.
        Phone.notice(gatt, HEAD + "2F0308");
        assertEquals(6, interval.getProgress());
        assertEquals("8", label.getText().toString());
        page.findViewById(R.id.uiv_add_interval).performClick();
        assertEquals("2F0309", Phone.written(gatt));
        // The step down sends 07, one below the reported 8 and not below the 09 just sent, so the
        // test expects each step to count from the last reported value.
        page.findViewById(R.id.uiv_sub_interval).performClick();
        assertEquals("2F0307", Phone.written(gatt));
        // 0x14 = 20, the top of the lamp range, puts the bar at its maximum, 18.
        Phone.notice(gatt, HEAD + "2F0314");
        assertEquals(18, interval.getProgress());
        page.findViewById(R.id.uiv_add_interval).performClick();
        // A step up at the top sends 20 again rather than 21.
        assertEquals("2F0314", Phone.written(gatt));

        // A speed report of a 0..100 lamp is taken as it is.
        Phone.notice(gatt, HEAD + "040432");
        assertEquals(50, ((SeekBar) page.findViewById(R.id.sb_speed)).getProgress());
    }

    @Test
    public void speedStepsKeepTheOffsetOfAOneToEightLamp() throws Exception {
        Phone.ready();
        // This client id picks a lamp whose speed runs 1..8.
        MainActivity main = Phone.open("5a4400e201", LAMP).get();
        BluetoothGatt gatt = Phone.connect(LAMP);
        View page = modePage(main);
        // Speed is 1..8 on the lamp and 0..7 on the bar: a report of 5 puts the bar at 4.
        Phone.notice(gatt, HEAD + "040405");
        assertEquals(4, ((SeekBar) page.findViewById(R.id.sb_speed)).getProgress());
        // Steps send lamp values counted from the report: from 5, up sends 6 and down sends 4, as
        // with the interval.
        page.findViewById(R.id.uiv_add_speed).performClick();
        assertEquals("040406", Phone.written(gatt));
        page.findViewById(R.id.uiv_sub_speed).performClick();
        assertEquals("040404", Phone.written(gatt));
        // Report 8 is the top of the range, so the step up that follows sends 8 again.
        Phone.notice(gatt, HEAD + "040408");
        page.findViewById(R.id.uiv_add_speed).performClick();
        assertEquals("040408", Phone.written(gatt));
    }

    // The mode server's replies, handed to the page as UrlHelper hands them: a new version
    // replaces the cached server modes instead of adding to them.
    @Test
    public void newServerVersionReplacesTheCachedModes() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", LAMP).get();
        modePage(main);
        ModeColorFragment page = Phone.page(main, ModeColorFragment.class);
        // Version 7 stores three modes under type id 9, the id that reply always writes.
        page.handleMessage(Message.obtain(null, 0, reply("7", "Sunset glow", "Ocean wave", "Forest")));
        // Version 8 brings two modes; if they were added instead of replacing, five rows would be
        // found under type 9.
        page.handleMessage(Message.obtain(null, 0, reply("8", "Sunrise", "Aurora")));
        List<String> names = new ArrayList<>();
        // The names are compared as an ordered list, so the rows must come back with mode 1 first.
        for (ModeRecord mode : LitePal.where("mode_type_id = ?", "9").find(ModeRecord.class)) {
            names.add(mode.mode_num + " " + mode.mode_name_en);
        }
        assertEquals(Arrays.asList("1 Sunrise", "2 Aurora"), names);
    }

    // The mode server is slow: the user opens the page before its reply, which then comes
    // without a version, as an error reply does.
    @Test
    public void pageOpenedBeforeASlowServerRestoresItsBarsAndFallsBackOnAReplyWithoutVersion() throws Exception {
        // The default selector is kept so the finally block can put it back; later tests in the
        // same JVM would otherwise route through this one.
        ProxySelector phone = ProxySelector.getDefault();
        // Port 0 binds any free port; the socket is never accepted from, so a request routed to it
        // gets no answer and the page keeps waiting for the server.
        try (ServerSocket slow = new ServerSocket(0)) {
            ProxySelector.setDefault(new ProxySelector() {
                @Override public List<Proxy> select(URI uri) {
                    // Only the mode server's host goes through the silent socket; every other URI
                    // connects directly.
                    return Arrays.asList("app.lampmaker.example".equals(uri.getHost())
                            ? new Proxy(Proxy.Type.HTTP, slow.getLocalSocketAddress()) : Proxy.NO_PROXY);
                }
                @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            // Brightness 30 is saved before the app opens, so the bar can show 30 only if the page
            // restores it without waiting for the server.
            SpUtil.getInstance(Phone.ready()).setBrightness(30);
            MainActivity main = Phone.open("5a440090035faf", LAMP).get();
            // Phone.tab is used instead of modePage, which would wait for a mode list that this
            // silent server holds back.
            View page = Phone.tab(main, 1, ModeColorFragment.class);
            assertEquals(30, ((SeekBar) page.findViewById(R.id.sb_brightness)).getProgress());
            // A reply with no version field, like an error reply, is handed in directly, and the
            // page must then fall back to the local lists.
            Phone.page(main, ModeColorFragment.class).handleMessage(Message.obtain(null, 0, "{\"success\":false}"));
            // One item is the single colour type from the local lists.
            assertEquals(1, ((RecyclerView) page.findViewById(R.id.rv_mode_type)).getAdapter().getItemCount());
        } finally {
            ProxySelector.setDefault(phone);
        }
    }

    /**
     * Builds a server reply holding one colour type, id 9, for the first test's client; mode i
     * gets number i+1 and order 0402 followed by i, so reply("8", "Sunrise", "Aurora") lists 1
     * Sunrise with 04020 and 2 Aurora with 04021.
     */
    private static String reply(String version, String... names) throws Exception {
        JSONArray modes = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            modes.put(new JSONObject().put("modeNum", "" + (i + 1)).put("modeNameEnUs", names[i]).put("orderData", "0402" + i));
        }
        JSONObject type = new JSONObject().put("client", "5a440090035faf").put("id", "9").put("lightType", "0")
                .put("lightVersion", version).put("colorfulModeListList", modes);
        // The version is written both on the reply and on the type, as lightVersion.
        return new JSONObject().put("version", version).put("result", new JSONArray().put(type)).toString();
    }

    /** Opens the mode tab and waits for the mode server's failure, after which the local lists load. */
    private static View modePage(MainActivity main) throws Exception {
        View page = Phone.tab(main, 1, ModeColorFragment.class);
        RecyclerView types = page.findViewById(R.id.rv_mode_type);
        // At most 200 rounds of 50 ms, about 10 s: each sleep gives background work time, and each
        // idle runs what it posted to the main looper.
        for (int i = 0; i < 200 && types.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails here, at the wait, if no types loaded within that time.
        assertTrue(types.getAdapter().getItemCount() > 0);
        return page;
    }

    /**
     * Taps at height y across the middle of the view: a down and an up at the same point, 50 ms
     * apart.
     */
    private static void tap(View v, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        // The obtained events go back to the pool after dispatch.
        down.recycle();
        up.recycle();
        idle();
    }

    /**
     * Runs everything due now on the main looper, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
