/*
 * Exercises the music pages and MusicService under Robolectric, with a fake media store (Songs)
 * and media player durations set up by phoneWithSongs. The UI tests open MainActivity for a client
 * id, switch tabs with page and read player state from drawable levels: on uiv_play_pause 1 is
 * playing and 0 is paused, and on uiv_play_mode the levels 0, 1 and 2 are the play modes. The
 * service, its player, visualizer and media session, and the song popup are reached through
 * private fields with ReflectionHelpers, so renaming those fields breaks these tests. Play mode,
 * current song and position persist in the LocalMusic preferences. The last test checks
 * MusicMethod's routes on AudioManager alone.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.fragment.FRMusicFragment;
import com.valnera.app.lampcontrol.fragment.KMColorFragment;
import com.valnera.app.lampcontrol.fragment.MusicFragment;
import com.valnera.music.MusicMethod;
import com.valnera.music.MusicService;
import com.valnera.widget.UIImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11 (music page, MusicService) and 20 (audio routing). */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /** The phone's media store: two songs and one clip too small to list. */
    public static class Songs extends ContentProvider {
        /**
         * Returning true marks the provider as started.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort: every query gets the same three rows in this
         * order, which fixes the list order Song A, Song B.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE});
            c.addRow(new Object[]{1, "Song A", "Album", "Ann", "/sdcard/Music/a.mp3", 200000, 3000000L});
            // The Ring row, 3 s and 800 KiB, is the one the list must drop: the pages expect two
            // songs.
            c.addRow(new Object[]{2, "Ring", "Album", "Sys", "/sdcard/Music/ring.mp3", 3000, 800 * 1024L});
            c.addRow(new Object[]{3, "Song B", "Album", "Bob", "/sdcard/Music/b.mp3", 95000, 2000000L});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone with songs on it. */
    private static Application phoneWithSongs() throws Exception {
        Application app = Phone.ready();
        // Registered under the media store authority, so the app's MediaStore queries reach Songs.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Songs());
        // ShadowMediaPlayer prepares only sources it has info for; the durations, 200000 and 95000
        // ms, match the rows and show as 03:20 and 01:35.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/a.mp3"), new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/b.mp3"), new ShadowMediaPlayer.MediaInfo(95000, 0));
        return app;
    }

    /**
     * Clicks the tab at that adapter position, idles so the switch runs, and returns the view of
     * the first fragment holding a play button; the tab's holder must already be laid out, or
     * findViewHolderForAdapterPosition returns null.
     */
    private static View page(MainActivity main, int tab) {
        RecyclerView tabs = main.findViewById(R.id.rv_tab);
        tabs.findViewHolderForAdapterPosition(tab).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && f.getView().findViewById(R.id.uiv_play_pause) != null)
                .findFirst().get().getView();
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The drawable level is how these buttons show their state.
     */
    private static int level(View page, int id) {
        return ((UIImageView) page.findViewById(id)).getDrawable().getLevel();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Robolectric's Visualizer lacks the two static natives MusicService asks for; a phone answers them. */
    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // A fixed capture size range that MusicService can pick from.
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Android gives this rate in milliHertz, so 20000 is 20 captures per second.
            return 20000;
        }
    }

    /**
     * Installs PhoneVisualizer for this test, which plays and uses the visualizer.
     */
    @Test
    @Config(shadows = PhoneVisualizer.class)
    public void musicPageListsLocalSongsAndPlaysPausesAndSkips() throws Exception {
        phoneWithSongs();
        // The controller is kept so the test can drive the lifecycle later.
        ActivityController<MainActivity> controller = Phone.open("5a440090035faf", "AA:BB:CC:DD:EE:11");
        MainActivity main = controller.get();
        BluetoothGatt gatt = Phone.connect("AA:BB:CC:DD:EE:11");
        // Tab 3 for this client holds the MusicFragment read back below through Phone.page.
        View page = page(main, 3);

        ListView list = page.findViewById(R.id.lv_music);
        // Two rows, Song A and Song B: the Ring clip is left out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Song A", text(page, R.id.tv_music_title));
        assertEquals("03:20", text(page, R.id.tv_duration));

        MusicFragment music = Phone.page(main, MusicFragment.class);
        MusicService service = ReflectionHelpers.getField(music, "mMusicService");
        // The player the service holds before play is kept, to check that it gets released.
        MediaPlayer loaded = ReflectionHelpers.getField(service, "mMediaPlayer");
        click(page, R.id.uiv_play_pause);
        assertEquals(1, level(page, R.id.uiv_play_pause));
        // Play loads the song anew; the player that held it at start is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loaded).getState());
        // The lamp follows the music: a frame of the song's spectrum (here silence) becomes a level, 35.
        Visualizer visualizer = ReflectionHelpers.getField(service, "mVisualizer");
        ((ShadowVisualizer) Shadow.extract(visualizer)).triggerDataCapture();
        shadowOf(Looper.getMainLooper()).idle();
        // The three middle bytes may each be FF or 00, and the last, 0x23, is 35; Phone.written
        // doubles as the failure message, so a mismatch shows what was sent.
        assertTrue(Phone.written(gatt), Phone.written(gatt).matches("0604(FF|00){3}23"));
        // Next moves to the list's next row, from A at 03:20 to B at 01:35.
        click(page, R.id.uiv_next_song);
        assertEquals("Song B", text(page, R.id.tv_music_title));
        assertEquals("01:35", text(page, R.id.tv_duration));
        // Loop mode wraps past the last song back to the first.
        click(page, R.id.uiv_next_song);
        assertEquals("Song A", text(page, R.id.tv_music_title));
        click(page, R.id.uiv_play_pause);
        assertEquals(0, level(page, R.id.uiv_play_pause));
        // A colour picked on the Colour page pauses the music, so the lamp keeps that colour.
        click(page, R.id.uiv_play_pause);
        assertEquals(1, level(page, R.id.uiv_play_pause));
        // The colour page is found by class, and a click on its first colour button must turn the
        // music button to 0.
        click(Phone.page(main, KMColorFragment.class).getView(), R.id.uiv_color1);
        assertEquals(0, level(page, R.id.uiv_play_pause));
        // The user leaves the app and comes back: play still plays.
        controller.pause().stop().restart().resume();
        click(page, R.id.uiv_play_pause);
        assertEquals(1, level(page, R.id.uiv_play_pause));
    }

    @Test
    public void playModeReachesThePageIsSavedAndSingleModeRepeatsTheSong() throws Exception {
        Application app = phoneWithSongs();
        // Random mode was picked last time: the page shows it, and the button cycles on from it.
        app.getSharedPreferences("LocalMusic", Context.MODE_PRIVATE).edit().putInt(MusicService.PLAY_MODE, 2).commit();
        ActivityController<MainActivity> controller = Phone.open("5a44004a035f55", "AA:BB:CC:DD:EE:12");
        MainActivity main = controller.get();
        // This client's music page sits on tab 4 and is the FRMusicFragment used below.
        View page = page(main, 4);
        assertEquals("Song A", text(page, R.id.tv_music_title));
        assertEquals(2, level(page, R.id.uiv_play_mode));

        click(page, R.id.uiv_play_mode);
        // From 2 the button wraps to 0, then goes to 1, so the modes cycle 0, 1, 2.
        assertEquals(0, level(page, R.id.uiv_play_mode));
        click(page, R.id.uiv_play_mode);
        assertEquals(1, level(page, R.id.uiv_play_mode));
        // The new mode is saved at once; the -1 default would show that it is missing.
        assertEquals(1, app.getSharedPreferences("LocalMusic", Context.MODE_PRIVATE).getInt(MusicService.PLAY_MODE, -1));
        // In single mode, next replays Song A and leaves the player playing.
        click(page, R.id.uiv_next_song);
        assertEquals("Song A", text(page, R.id.tv_music_title));
        assertEquals(1, level(page, R.id.uiv_play_pause));

        // Unplugging the headset pauses the music, also after the user left the app and came back.
        controller.pause().stop().restart().resume();
        // Sent through the app, so a receiver registered again after the restart still gets it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, level(page, R.id.uiv_play_pause));
        // A press of the headset's button reaches the media session (handed on here as the phone
        // would, since Robolectric's session doesn't deliver keys) and plays again.
        MusicService service = ReflectionHelpers.getField(Phone.page(main, FRMusicFragment.class), "mMusicService");
        // The callback sits inside the session's mImpl and is read with its getCallback method,
        // both reached by reflection.
        MediaSessionCompat.Callback session = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mMediaSessionCompat"), "mImpl"), "getCallback");
        // Both key actions are sent, because a press delivers a down and then an up.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, level(page, R.id.uiv_play_pause));

        // The song list popup lists the play list; a tap on a song plays it.
        click(page, R.id.uiv_music_list);
        PopupWindow popup = ReflectionHelpers.getField(Phone.page(main, FRMusicFragment.class), "mMusicListPopupWindow");
        assertTrue(popup.isShowing());
        ListView songs = popup.getContentView().findViewById(R.id.lv_music);
        assertEquals(2, songs.getAdapter().getCount());
        // Position 1 in the popup is Song B.
        songs.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song B", text(page, R.id.tv_music_title));

        // Paused, then closed: the song and where it stood are kept for the next start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(page, R.id.uiv_play_pause);
        // destroy ends the activity; the song index and position are expected in the preferences
        // after it.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences saved = app.getSharedPreferences("LocalMusic", Context.MODE_PRIVATE);
        // Index 1 is Song B in the two-song list.
        assertEquals(1, saved.getInt(MusicService.CURRENT_MUSIC, -1));
        assertTrue(saved.getInt(MusicService.CURRENT_POSITION, -1) >= 3000);
    }

    @Test
    public void audioRoutesSetTheAudioManager() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // MusicMethod works on the context's AudioManager; Robolectric's shadow keeps mode, SCO
        // and speaker state for the asserts.
        MusicMethod method = new MusicMethod(context);

        method.changeToA2dp();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        // changeToSpeaker(false) undoes the A2DP route: normal mode, SCO off, speaker on.
        method.changeToSpeaker(false);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());

        // The headset route leaves SCO and speaker both off in communication mode.
        method.changeToHeadset();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());

        // The receiver route is checked only for mode and speaker, not SCO.
        method.changeToReceiver();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
