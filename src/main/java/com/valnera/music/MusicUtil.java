/*
 * Constants shared by MusicService and its client: Message.what codes, Bundle keys, play-mode
 * values and action codes.
 */
package com.valnera.music;

public class MusicUtil {
    /**
     * Key of the Messenger extra that onBind reads from the bind intent.
     */
    public static final String EXTRA_MESSENGER = "Messenger";
    public static final int MESSAGE_CURRENT_MUSIC_CHANGED = 1;
    public static final int MESSAGE_PLAY_STATE_CHANGED = 2;
    public static final int MESSAGE_PLAY_MODE_CHANGED = 3;
    public static final int MESSAGE_FFT_DATA_CAPTURE = 4;
    public static final int MESSAGE_WAVE_FORM_DATA_CAPTURE = 5;

    public static final String EXTRA_PLAY_STATE = "com.valnera.music.extra.PLAY_STATE";
    public static final String EXTRA_DATA_CAPTURE = "com.valnera.music.extra.DATA_CAPTURE";
    public static final String EXTRA_SAMPLING_RATE = "com.valnera.music.extra.SAMPLING_RATE";

    /**
     * Play modes stored under PLAY_MODE and cycled in this order by changePlayMode.
     */
    public static final int MODE_LOOP = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_RANDOM = 2;

    public static final int ACTION_NO = 0;
    public static final int ACTION_PLAY = 1;
    public static final int ACTION_PLAY_LAST = 2;
    public static final int ACTION_PLAY_NEXT = 3;
}
