/*
 * Plays a list of audio tracks with one MediaPlayer and reports each change to a client through
 * the Messenger passed in at bind time. The list comes either from a MediaStore scan or from the
 * client. setCurrentMusicPosition rebuilds the player for a track, and playMusicInfo adds audio
 * focus and start. pausePlayer releases the player, so resuming goes back through playMusicInfo
 * with the saved index and position. Media buttons, audio focus changes and noisy-output
 * broadcasts all lead into those same pause, resume, next and previous methods. Track index,
 * position and play mode are restored from SharedPreferences in onCreate and written back on
 * destroy or on a mode change.
 */
package com.valnera.music;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.valnera.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Clients reach the public methods through MusicBinder and get updates as Messages on mMessenger;
 * onStartCommand only forwards media-button intents to the session.
 */
public class MusicService extends Service implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Keys in the "LocalMusic" preferences file: CURRENT_MUSIC holds a playlist index,
     * CURRENT_POSITION a position in milliseconds, PLAY_MODE a MusicUtil mode value.
     */
    public static final String CURRENT_MUSIC = "CURRENT_MUSIC";
    public static final String CURRENT_POSITION = "CURRENT_POSITION";
    public static final String PLAY_MODE = "PLAY_MODE";

    /**
     * getService on this binder hands the client this service instance directly.
     */
    private MusicBinder mBinder = new MusicBinder();
    /**
     * Created in onPrepared only when RECORD_AUDIO is granted; released whenever the player is
     * paused, replaced or destroyed.
     */
    private Visualizer mVisualizer;
    /**
     * Null before the first load and after pausePlayer; getPlaying, getDuration and resumePlayer
     * treat null as not playing.
     */
    private MediaPlayer mMediaPlayer;
    private List<MusicInfo> mPlayList;

    private SharedPreferences mSharedPreferences;
    /**
     * Set in onBind from the bind intent; every status message this service sends goes to it.
     */
    private Messenger mMessenger;
    private AudioManager mAudioManager;

    /**
     * Index into mPlayList, restored in onCreate and then changed only by a successful
     * setCurrentMusicPosition or by setPlayList's reset to 0.
     */
    private int mCurrentMusic = 0;
    /**
     * Resume position in milliseconds; refreshed by pausePlayer and getCurrentPosition, not by
     * loading a track.
     */
    private int mCurrentPosition = 0;
    /**
     * One of MusicUtil.MODE_LOOP, MODE_SINGLE or MODE_RANDOM (0, 1, 2); selects the branch taken
     * in playNext and playLast.
     */
    private int mPlayMode = 0;

    private BroadcastReceiver mNoisyReceiver;
    private MediaSessionCompat mMediaSessionCompat;

    @Override
    public IBinder onBind(Intent intent) {
        // The bind intent must carry extras with a Messenger under MusicUtil.EXTRA_MESSENGER.
        mMessenger = (Messenger) intent.getExtras().get(MusicUtil.EXTRA_MESSENGER);
        return mBinder;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ducking drops the volume to 0.3, so regaining focus sets it back to 1.0; a permanent
        // loss also abandons focus, so playing again needs the fresh request in playMusicInfo.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // After a transient loss the player was released by pausePlayer, so this reloads
                // and restarts it; after a duck it is still playing and only the volume changes.
                resumePlayer();
                // resume playback
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time; keep playing at a lower volume
                if (mMediaPlayer != null)
                    mMediaPlayer.setVolume(0.3f, 0.3f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // lost audio focus.
                pausePlayer();
                mAudioManager.abandonAudioFocus(this);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayer();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The end of a track advances by play mode, so in MODE_SINGLE the same track replays from
        // 0.
        playNext();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Visualizer capture needs RECORD_AUDIO; without it no visualizer is made and playback
        // goes on unchanged.
        if (PermissionHelper.checkPermission(MusicService.this, Manifest.permission.RECORD_AUDIO)) {
            try {
                mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
                // Index 1 of getCaptureSizeRange is the largest capture size.
                mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                // Only FFT data is requested (waveform false, fft true), at half the maximum
                // capture rate; each FFT frame is forwarded as MESSAGE_FFT_DATA_CAPTURE with its
                // bytes and sampling rate in a Bundle.
                mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }

                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                        try {
                            Message message = Message.obtain();
                            message.what = MusicUtil.MESSAGE_FFT_DATA_CAPTURE;
                            Bundle bundle = new Bundle();
                            bundle.putByteArray(MusicUtil.EXTRA_DATA_CAPTURE, bytes);
                            bundle.putInt(MusicUtil.EXTRA_SAMPLING_RATE, samplingRate);
                            message.setData(bundle);
                            mMessenger.send(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, Visualizer.getMaxCaptureRate() / 2, false, true);
                // Enabled only if the player is already playing; otherwise it stays disabled until
                // it is released.
                if (mMediaPlayer.isPlaying()) {
                    mVisualizer.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback with the screen off.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Both callbacks route back into this service: completion into playNext, prepared into the
        // Visualizer setup.
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
    }

    private void saveCurrentMusicPosition() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(CURRENT_MUSIC, mCurrentMusic);
        editor.putInt(CURRENT_POSITION, mCurrentPosition);
        // commit writes synchronously, so the values are stored before onDestroy goes on.
        editor.commit();
    }

    /**
     * Noisy output and headset plug broadcasts both pause without reading any extras; media-button
     * broadcasts map key codes onto next, previous, toggle and stop.
     */
    private void initNoisyReceiver() {
        mNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)
                        || Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    pausePlayer();
                } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null) {
                        switch (keyEvent.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                playNext();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                playLast();
                                break;
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                                    pausePlayer();
                                } else {
                                    // Pausing released the player, so play/pause reloads the saved
                                    // track at the saved position.
                                    playMusicInfo(mCurrentMusic, mCurrentPosition);
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                pausePlayer();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        registerReceiver(mNoisyReceiver, intentFilter);
    }

    private void setMediaPlaybackState(int state) {
        // Does nothing before Lollipop, because onCreate only creates mMediaSessionCompat from
        // Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        // The advertised actions follow the state: playing allows pause, any other state allows
        // play, and both allow the toggle.
        if (state == PlaybackStateCompat.STATE_PLAYING)
            playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        else
            playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        // Position is reported as unknown, with playback speed 0.
        playbackStateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSessionCompat.setPlaybackState(playbackStateBuilder.build());
    }

    /**
     * Refills the existing list in place with device audio from MediaStore in the default sort
     * order, then reloads the saved track without starting it.
     */
    public void addPlayList() {
        mPlayList.clear();
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                    // skip files of 800 KB or less
                    if (size > 800 * 1024) {
                        MusicInfo musicInfo = new MusicInfo(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                        musicInfo.mTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        musicInfo.mAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        musicInfo.mArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        musicInfo.mUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        musicInfo.mDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        musicInfo.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                        // size() is read before add, so mSerial equals the entry's index in
                        // mPlayList.
                        musicInfo.mSerial = mPlayList.size();
                        mPlayList.add(musicInfo);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // If the saved index is now past the end of the list, this returns false and nothing is
        // loaded.
        setCurrentMusicPosition(mCurrentMusic, mCurrentPosition);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initNoisyReceiver();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The same component name serves the pre-Lollipop AudioManager registration and the
        // session's media-button receiver.
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // Mutable broadcast for ACTION_MEDIA_BUTTON, handed to the session as its media-button
            // PendingIntent.
            PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            mMediaSessionCompat = new MediaSessionCompat(this, "mbr", mediaButtonReceiver, broadcast);
            // Only onMediaButtonEvent has its own logic; the other overrides defer to super.
            mMediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                }

                @Override
                public void onPause() {
                    super.onPause();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    if (!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }

                    KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Key-down events go to super, so each press acts once, on release.
                    if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_UP) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }

                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        int keyCode = keyEvent.getKeyCode();
                        if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
                            pausePlayer();
                        } else if (KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
                            resumePlayer();
                        } else if (KeyEvent.KEYCODE_MEDIA_NEXT == keyCode) {
                            playNext();
                        } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) {
                            playLast();
                        } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode || KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
                            if (getPlaying()) {
                                pausePlayer();
                            } else {
                                resumePlayer();
                            }
                        }
                    }
                    // Returns true for every ACTION_UP key, including codes that match no branch.
                    return true;
                }

                @Override
                public void onPlayFromUri(Uri uri, Bundle extras) {
                    super.onPlayFromUri(uri, extras);
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                }
            });
            // Declares that the session takes both media buttons and transport controls.
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            if (!mMediaSessionCompat.isActive())
                mMediaSessionCompat.setActive(true);
        }

        // Empty until addPlayList or setPlayList fills it.
        mPlayList = new ArrayList<>();
        mSharedPreferences = getSharedPreferences("LocalMusic", MODE_PRIVATE);
        // Defaults of 0 mean, on first run, MODE_LOOP, the first track, from the start.
        mPlayMode = mSharedPreferences.getInt(PLAY_MODE, 0);
        mCurrentMusic = mSharedPreferences.getInt(CURRENT_MUSIC, 0);
        mCurrentPosition = mSharedPreferences.getInt(CURRENT_POSITION, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // handleIntent passes a media-button key event in the start intent on to the session
            // callback.
            MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            // Undoes onCreate's registrations in the branch that matches the one onCreate took for
            // this SDK level.
            unregisterReceiver(mNoisyReceiver);
            mAudioManager.abandonAudioFocus(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ComponentName mediaButtonReceiver = new
                        ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
                mAudioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            } else {
                mMediaSessionCompat.release();
            }

            // The Visualizer is released before the player because it is attached to the player's
            // audio session.
            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
                mVisualizer = null;
            }
            // After a pause the player is already released and null.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            // Saves the index and the last recorded position; mCurrentPosition is not re-read from
            // the player here, so it holds the value from the last pause or getCurrentPosition
            // call.
            saveCurrentMusicPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try, so the base cleanup happens even if a step above threw.
        super.onDestroy();
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    public void setPlayList(List<MusicInfo> playList) {
        // Keeps the caller's list reference, so later changes the caller makes to it show up here;
        // with 3 tracks and a saved index of 5, the index falls back to 0.
        mPlayList = playList;
        if (mPlayList.size() <= mCurrentMusic) {
            mCurrentMusic = 0;
        }
        setCurrentMusicPosition(mCurrentMusic, mCurrentPosition);
    }

    public List<MusicInfo> getPlayList() {
        return mPlayList;
    }

    /**
     * Loads and seeks the given track but does not start it. Returns false for an index outside
     * the list (as -1, previous in loop mode on an empty list) or on any exception.
     */
    public boolean setCurrentMusicPosition(int currentMusic, int msec) {
        if (currentMusic < 0 || mPlayList.size() <= currentMusic) {
            return false;
        }
        // The current player, playing or not, is torn down before a new one is built. The
        // Visualizer goes first because it is tied to that player's session.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
                mVisualizer = null;
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        try {
            // A new player for each load, since any previous one was released above.
            initMediaPlayer();
            MusicInfo musicInfo = mPlayList.get(currentMusic);
            // Asset entries are read through an AssetFileDescriptor with offset and length; all
            // other entries play from mUrl.
            if (musicInfo.mPathType == MusicInfo.PATH_ASSETS) {
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(musicInfo.mFileName);
                mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            } else {
                mMediaPlayer.setDataSource(musicInfo.mUrl);
            }

            // prepare blocks the calling thread until the source is ready; if it throws,
            // mCurrentMusic keeps its old value.
            mMediaPlayer.prepare();
            mCurrentMusic = currentMusic;
            // A position past the end restarts the track: with a duration of 180000 ms, msec
            // 200000 seeks to 0 and msec 60000 seeks to 60000.
            if (msec > mMediaPlayer.getDuration())
                mMediaPlayer.seekTo(0);
            else
                mMediaPlayer.seekTo(msec);

            Message message = Message.obtain();
            message.what = MusicUtil.MESSAGE_CURRENT_MUSIC_CHANGED;
            message.arg1 = mCurrentMusic;
            // arg2 is the player's actual position after the seek, which may differ from msec.
            message.arg2 = mMediaPlayer.getCurrentPosition();
            message.obj = musicInfo;
            // If send throws, the catch returns false even though the new track is loaded and
            // seeked.
            mMessenger.send(message);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public MusicInfo getCurrentMusicInfo() {
        // Null when the index is past the end, for example an empty list with index 0.
        if (mPlayList.size() > mCurrentMusic) {
            return mPlayList.get(mCurrentMusic);
        } else {
            return null;
        }
    }

    public int getCurrentMusic() {
        return mCurrentMusic;
    }

    public int getDuration() {
        // Returns 0 while the player is released, that is when paused or not yet loaded.
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        if (mMediaPlayer != null) {
            // Side effect: caches the position, so a later resume or save uses it.
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            return mMediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Synchronized on this, like pausePlayer and resumePlayer, so a state check cannot interleave
     * with a pause that releases the player.
     */
    public synchronized boolean getPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void playMusicInfo(int currentMusic, int msec) {
        if (setCurrentMusicPosition(currentMusic, msec)) {
            // Starts only if focus is granted; otherwise the track stays prepared and paused at
            // msec.
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mMediaPlayer.start();
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                try {
                    Message message = Message.obtain();
                    message.what = MusicUtil.MESSAGE_PLAY_STATE_CHANGED;
                    Bundle bundle = new Bundle();
                    // Reports isPlaying right after start.
                    bundle.putBoolean(MusicUtil.EXTRA_PLAY_STATE, mMediaPlayer.isPlaying());
                    message.setData(bundle);
                    mMessenger.send(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void pausePlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            // The position is read before release, while the player still holds it.
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            try {
                Message message = Message.obtain();
                message.what = MusicUtil.MESSAGE_PLAY_STATE_CHANGED;
                Bundle bundle = new Bundle();
                bundle.putBoolean(MusicUtil.EXTRA_PLAY_STATE, mMediaPlayer.isPlaying());
                message.setData(bundle);
                mMessenger.send(message);
            } catch (Exception e) {
            }
            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
                mVisualizer = null;
            }
            // Releasing on pause frees the player's resources; resumePlayer rebuilds it from
            // mCurrentMusic and mCurrentPosition.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public synchronized void resumePlayer() {
        // Covers both a released player and a loaded but stopped one; either way the track is
        // reloaded at the saved position.
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            playMusicInfo(mCurrentMusic, mCurrentPosition);
        }
    }

    /**
     * Picks uniformly over the whole list, so it can choose the current track again; an empty list
     * gives 0, which setCurrentMusicPosition then rejects.
     */
    private int getRandomPosition() {
        if (mPlayList.size() == 0)
            return 0;

        Random random = new Random();
        return random.nextInt(mPlayList.size());
    }

    public void playNext() {
        // A mode value outside 0 to 2 matches no case, and nothing plays.
        switch (mPlayMode) {
            case MusicUtil.MODE_LOOP:
                // Wraps at the end: with 5 tracks at index 4, the next index is 0.
                if (mCurrentMusic + 1 == mPlayList.size()) {
                    playMusicInfo(0, 0);
                } else {
                    playMusicInfo(mCurrentMusic + 1, 0);
                }
                break;
            case MusicUtil.MODE_SINGLE:
                // Single mode restarts the current track from 0.
                playMusicInfo(mCurrentMusic, 0);
                break;
            case MusicUtil.MODE_RANDOM:
                playMusicInfo(getRandomPosition(), 0);
                break;
        }
    }

    public void playLast() {
        switch (mPlayMode) {
            case MusicUtil.MODE_LOOP:
                // From index 0, loop mode wraps to the last track: with 5 tracks that is index 4.
                if (mCurrentMusic - 1 < 0) {
                    playMusicInfo(mPlayList.size() - 1, 0);
                } else {
                    playMusicInfo(mCurrentMusic - 1, 0);
                }
                break;
            case MusicUtil.MODE_SINGLE:
                playMusicInfo(mCurrentMusic, 0);
                break;
            case MusicUtil.MODE_RANDOM:
                playMusicInfo(getRandomPosition(), 0);
                break;
        }
    }

    public void changePlayMode() {
        // Cycles 0 → 1 → 2 → 0, that is LOOP, SINGLE, RANDOM; any value above 2 also resets to 0.
        if (mPlayMode < 2) {
            mPlayMode += 1;
        } else {
            mPlayMode = 0;
        }
        mSharedPreferences.edit().putInt(PLAY_MODE, mPlayMode).commit();
        try {
            // The message carries no mode; the receiver reads it with getPlayMode.
            mMessenger.send(Message.obtain(null, MusicUtil.MESSAGE_PLAY_MODE_CHANGED));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPlayMode() {
        return mPlayMode;
    }
}
