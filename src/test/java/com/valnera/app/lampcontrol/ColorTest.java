/*
 * Robolectric tests drive the colour pages and the crop screen through the Phone helper, which
 * opens the app for a lamp, connects it, feeds notices and reads back the hex command written.
 * Each test starts with Phone.ready(). It then either works a page's views and compares the
 * written command, or feeds a notice and checks the views. The picture tests create PNG files in
 * the cache and pass intents between MainActivity and CropActivity by hand. touch and idle advance
 * the main looper so that posted work runs before each assertion.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;


import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.fragment.FRColorFragment;
import com.valnera.app.lampcontrol.fragment.KMColorFragment;
import com.valnera.crop.CropActivity;
import com.valnera.widget.ColorCoolWarmWheel;
import com.valnera.widget.ColorHSVWheel;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;

/** Job 8, the colour page (KMColorFragment, FRColorFragment) and the picture crop (CropActivity). */
@RunWith(RobolectricTestRunner.class)
public class ColorTest {
    /**
     * One lamp address shared by the tests here; each test opens and connects it afresh.
     */
    private static final String LAMP = "AA:BB:CC:DD:EE:08";
    /** The six bytes the lamp's firmware puts before each notice. */
    private static final String HEAD = "5A4400000001";

    @Test
    public void colourPickedOnConnectedLampIsWrittenAndPowerSwitches() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", LAMP).get();
        BluetoothGatt gatt = Phone.connect(LAMP);
        View page = Phone.page(main, KMColorFragment.class).getView();

        page.findViewById(R.id.uiv_red).performClick();
        // The last three bytes are red, green and blue, as in the format built below for the
        // wheel's colour, so the red swatch gives FF0000.
        assertEquals("04011EFF0000", Phone.written(gatt));

        // A drag on the wheel sends the colour under the thumb and makes it common colour 1.
        ColorHSVWheel wheel = page.findViewById(R.id.rgb_picker);
        assertTrue(wheel.getWidth() > 0);
        // One eighth of the width right of centre on the horizontal midline, so the touch lands
        // inside the wheel but away from its centre.
        float x = wheel.getWidth() / 2f + wheel.getWidth() / 8f;
        float y = wheel.getHeight() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_MOVE, x, y + 2);
        touch(wheel, MotionEvent.ACTION_UP, x, y + 2);
        idle();
        // The expected command is built from the colour the wheel reports, so the test does not
        // depend on the wheel's exact colour mapping.
        int c = wheel.getColor();
        String picked = String.format("04011E%02X%02X%02X", Color.red(c), Color.green(c), Color.blue(c));
        assertEquals(picked, Phone.written(gatt));
        page.findViewById(R.id.uiv_blue).performClick();
        page.findViewById(R.id.uiv_color1).performClick();
        idle();
        // Blue is written in between, so seeing the picked colour again after the colour-1 swatch
        // shows that the swatch now holds the wheel's colour.
        assertEquals(picked, Phone.written(gatt));

        Switch power = page.findViewById(R.id.switch_power);
        // The switch may start in either state, so both expectations follow from it: starting on,
        // the first click writes 010100 and the second 010101, and the reverse starting off.
        boolean on = power.isChecked();
        power.performClick();
        idle();
        assertEquals(on ? "010100" : "010101", Phone.written(gatt));
        power.performClick();
        idle();
        assertEquals(on ? "010101" : "010100", Phone.written(gatt));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // so the cool/warm wheel is drawn for real
    public void defaultClientShiftsBrightnessByOneAndLightTypeCyclesThePickers() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a4400e201", LAMP).get();
        BluetoothGatt gatt = Phone.connect(LAMP);
        View page = Phone.page(main, KMColorFragment.class).getView();
        SeekBar bar = page.findViewById(R.id.bar_brightness);

        // The lamp reports brightness 1..100; the bar shows 0..99.
        Phone.notice(gatt, HEAD + "040364");
        assertEquals(99, bar.getMax());
        assertEquals(99, bar.getProgress());
        Phone.notice(gatt, HEAD + "040305");
        assertEquals(4, bar.getProgress());
        // A user step on the bar goes back with the offset added.
        Phone.step(bar, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Whatever the step size, the written byte is the bar's new value plus one.
        assertEquals(String.format("0403%02X", bar.getProgress() + 1), Phone.written(gatt));

        // An RGB + cool/warm lamp shows the light button, which swaps the RGB and cool/warm wheels.
        View light = page.findViewById(R.id.uiv_light);
        View rgb = page.findViewById(R.id.rgb_picker);
        View cct = page.findViewById(R.id.cct_picker);
        // The two notices differ only in their last byte, which decides whether the light button
        // shows.
        Phone.notice(gatt, HEAD + "07010103");
        assertEquals(View.VISIBLE, light.getVisibility());
        light.performClick();
        // INVISIBLE rather than GONE, so the hidden wheel keeps its place in the layout.
        assertEquals(View.INVISIBLE, rgb.getVisibility());
        assertEquals(View.VISIBLE, cct.getVisibility());
        // A drag to the top of the cool/warm wheel picks the blend drawn under the thumb.
        int w = cct.getWidth();
        touch(cct, MotionEvent.ACTION_DOWN, w / 2f, w / 4f);
        touch(cct, MotionEvent.ACTION_UP, w / 2f, w / 4f);
        Bitmap drawn = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        cct.draw(new Canvas(drawn));
        // The view's own drawing is read back at the touch point, and only its blue channel is
        // compared, within 3 levels of the reported colour.
        assertEquals(Color.blue(((ColorCoolWarmWheel) cct).getColor()), Color.blue(drawn.getPixel(w / 2, w / 4)), 3);
        // A plain RGB lamp hides it and shows the RGB wheel again.
        Phone.notice(gatt, HEAD + "07010101");
        assertEquals(View.INVISIBLE, light.getVisibility());
        assertEquals(View.VISIBLE, rgb.getVisibility());
        assertEquals(View.INVISIBLE, cct.getVisibility());
    }

    @Test
    public void brightnessSetOnTheBarStaysWhenThePageResumes() throws Exception {
        Phone.ready();
        // The controller is kept so the activity can be paused and resumed below.
        ActivityController<MainActivity> controller = Phone.open("5a44004a035f55", LAMP);
        SeekBar bar = Phone.page(controller.get(), FRColorFragment.class).getView().findViewById(R.id.bar_brightness);
        // A key step stands in for a user's change instead of setting the progress directly.
        Phone.step(bar, KeyEvent.KEYCODE_DPAD_RIGHT);
        int set = bar.getProgress();
        controller.pause().resume();
        // The value read after resume must match, so resuming must not put the bar back to an
        // older or default value.
        assertEquals(set, bar.getProgress());
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void pictureFromGalleryIsCroppedAndShown() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a44004a035f55", LAMP).get();
        View page = Phone.page(main, FRColorFragment.class).getView();
        ShadowActivity shadow = shadowOf(main);
        // 40 × 20 px, wider than tall, so the crop has something to cut.
        File source = picture(main, "wide.png", 40, 20);

        // The light button hides the picture; a new one shows again.
        page.findViewById(R.id.uiv_light).performClick();
        page.findViewById(R.id.uiv_picture).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_picture).getVisibility());
        page.findViewById(R.id.bt_local_upload).performClick();
        idle();
        // getNextStartedActivity pops the intents the activity started, in order, so the crop
        // request is the next one read.
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery's answer is faked with a file Uri to the picture.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        idle();

        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(source), crop.getData());
        // Built from the very intent the page started, CropActivity has already set its result by
        // the time create returns, as the next line checks.
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropper's own result intent is handed back to the page as the crop's answer.
        shadow.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        idle();

        assertNotNull(((ImageView) page.findViewById(R.id.iv_picture)).getDrawable());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_picture).getVisibility());
        // Once a picture is shown, the picture area collapses to GONE.
        assertEquals(View.GONE, page.findViewById(R.id.ll_picture).getVisibility());
    }

    @Test
    public void cropWritesTheCentredSquareOrCancelsOnAnUnreadableSource() throws Exception {
        // A bare Activity only supplies a cache directory; CropActivity is started directly with
        // an intent built here.
        Activity host = Robolectric.buildActivity(Activity.class).get();
        File output = new File(host.getCacheDir(), "out.jpeg");
        File wide = picture(host, "wide.png", 60, 20);

        // Only the data Uri and the output extra are set, and the cropper must report the same
        // output Uri back.
        Intent request = new Intent(host, CropActivity.class).setData(Uri.fromFile(wide)).putExtra("output", Uri.fromFile(output));
        CropActivity ok = Robolectric.buildActivity(CropActivity.class, request).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertEquals(Uri.fromFile(output), shadowOf(ok).getResultIntent().getParcelableExtra("output"));
        // The cropper finishes itself without any user step.
        assertTrue(ok.isFinishing());
        Bitmap square = BitmapFactory.decodeFile(output.getPath());
        // A 60 × 20 source gives a square of the shorter side, 20 px.
        assertEquals(20, square.getWidth());
        assertEquals(20, square.getHeight());
        // The source is red, green and blue in thirds: the centred square is the green one.
        int p = square.getPixel(10, 10);
        // The limits leave room for JPEG colour loss; the pixel's hex value is the failure
        // message.
        assertTrue(Integer.toHexString(p), Color.green(p) > 200 && Color.red(p) < 60 && Color.blue(p) < 60);

        // Copies the request, keeping its output extra, but points at a file that was never
        // written.
        Intent missing = new Intent(request).setData(Uri.fromFile(new File(host.getCacheDir(), "none.png")));
        CropActivity cancelled = Robolectric.buildActivity(CropActivity.class, missing).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    /**
     * Robolectric's legacy ImageDecoder shadow lacks SDK 35's file-descriptor nCreate (it has a
     * length argument there, and the old one is not implemented), which ImageView.setImageURI uses
     * for a file Uri; this decodes the file through the shadow's stream path instead.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * minSdk 31 makes this replace the native call only on SDK 31 and up; the length argument
         * goes unused.
         */
        @Implementation(minSdk = 31)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
            // Reads from the descriptor's current position through a stream with a 4096-byte
            // buffer, so the shadow's stream decoding handles the file.
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

    /** A PNG picture of the given size in the app's cache. */
    private static File picture(android.content.Context context, String name, int w, int h) throws Exception {
        // Vertical bands: with w = 60, columns 0 to 19 are red, 20 to 39 green and 40 to 59 blue;
        // with w = 40 the cuts fall at 13 and 26.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                b.setPixel(x, y, x < w / 3 ? Color.RED : x < 2 * w / 3 ? Color.GREEN : Color.BLUE);
            }
        }
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the bands read back exactly; the quality value is ignored for
            // PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Recycled once dispatched, since the view has finished with it.
        e.recycle();
        // Advancing the clock 250 ms lets delayed work posted by the event run before the next
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static void idle() {
        // Runs only the work already due on the main looper without moving its clock, unlike
        // touch.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
