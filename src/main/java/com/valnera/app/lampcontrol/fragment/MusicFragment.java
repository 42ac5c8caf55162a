/*
 * Drives a music player page backed by a bound MusicService and turns playback FFT samples into
 * lamp control frames. onCreateView builds the cached view once and binds the service, passing a
 * Messenger around mHandler so that messages sent through it reach handleMessage on the main
 * thread. Play-state messages set the play button's drawable level and start or stop a
 * once-per-second position poll, and song-change messages refresh the title, artist, duration and
 * seek bar. FFT messages are reduced to one amplitude, which onAmplitude writes with a random
 * on/off pattern in bytes 2 to 4 into the shared OrderSet.write_android_mic array before handing
 * it to mMainListener.writeData. Every playback action except pause first checks both storage and
 * microphone permissions.
 */
package com.valnera.app.lampcontrol.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.bt.Convert;
import com.valnera.music.MusicInfo;
import com.valnera.music.MusicInfoAdapter;
import com.valnera.music.MusicService;
import com.valnera.music.MusicUtil;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.widget.MarqueeTextView;
import com.valnera.widget.UIImageView;

import java.util.List;
import java.util.Random;

public class MusicFragment extends BaseFragment implements Handler.Callback {

    private View mRootView;
    private MarqueeTextView tv_music_title;
    private TextView tv_music_artist;
    private ImageView iv_music_flash;
    private UIImageView uiv_last_song;
    private UIImageView uiv_play_pause;
    private UIImageView uiv_next_song;
    private TextView tv_current_position;
    private TextView tv_duration;
    private SeekBar sb_current_position;
    private ListView lv_music;

    /**
     * Last position and duration in milliseconds, read from the service only on a song change; the
     * one-second poll updates the views directly without touching mCurrentPosition.
     */
    private int mCurrentPosition = 0;
    private int mDuration = 0;
    /**
     * 歌曲选择列表的适配器
     */
    private MusicInfoAdapter mMusicInfoAdapter;
    /**
     * 音乐服务
     */
    private MusicService mMusicService;

    /**
     * Play/pause decides by the button drawable's level, which handleMessage sets to 1 while the
     * service reports playing and 0 otherwise, so a tap while the level is still 0 tries to
     * resume.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.uiv_last_song:
                    playPrevious();
                    break;
                case R.id.uiv_play_pause:
                    //判断是否播放，然后播放和暂停
                    if (uiv_play_pause.getDrawable().getLevel() == 0) {
                        playMusic();
                    } else {
                        pausePlayer();
                    }
                    break;
                case R.id.uiv_next_song:
                    playNext();
                    break;
            }
        }
    };

    /**
     * Once connected, keeps the service reference and loads its playlist into the adapter; without
     * both permissions the list stays empty and checkMusicPermission opens the permission screen
     * instead. The reference is null before connection and after disconnection, and the action
     * methods check for that.
     */
    private ServiceConnection mMusicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mMusicService = ((MusicService.MusicBinder) iBinder).getService();
            if (checkMusicPermission()) {
                mMusicService.addPlayList();
                mMusicInfoAdapter.setList(mMusicService.getPlayList());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mMusicService = null;
        }
    };
    /**
     * Created in onCreateView with this fragment as its callback; it receives the service's
     * messages and runs mPlayRunnable.
     */
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built, listeners set and the service bound only on the first call; later
        // calls reuse the cached view, so the service is bound once per fragment instance.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_music, container, false);
            tv_music_title = mRootView.findViewById(R.id.tv_music_title);
            tv_music_artist = mRootView.findViewById(R.id.tv_music_artist);
            iv_music_flash = mRootView.findViewById(R.id.iv_music_flash);
            uiv_last_song = mRootView.findViewById(R.id.uiv_last_song);
            uiv_last_song.setOnClickListener(mOnClickListener);
            uiv_play_pause = mRootView.findViewById(R.id.uiv_play_pause);
            uiv_play_pause.setOnClickListener(mOnClickListener);
            uiv_next_song = mRootView.findViewById(R.id.uiv_next_song);
            uiv_next_song.setOnClickListener(mOnClickListener);

            tv_current_position = mRootView.findViewById(R.id.tv_current_position);
            tv_duration = mRootView.findViewById(R.id.tv_duration);

            sb_current_position = mRootView.findViewById(R.id.sb_current_position);
            // Disabled so the user cannot drag it; progress is set only from service positions, in
            // whole seconds.
            sb_current_position.setEnabled(false);

            lv_music = mRootView.findViewById(R.id.lv_music);
            mMusicInfoAdapter = new MusicInfoAdapter();
            lv_music.setAdapter(mMusicInfoAdapter);
            // The clicked row index goes straight to the service, which matches because the
            // adapter was filled from mMusicService.getPlayList().
            lv_music.setOnItemClickListener((adapterView, view, position, id) -> {
                if (mMusicService != null && checkMusicPermission()) {
                    mMusicService.playMusicInfo(position, 0);
                }
            });
            mHandler = new Handler(this);
            //启动音乐服务
            Intent intent = new Intent(getContext(), MusicService.class);
            // mHandler must exist before this line, since the Messenger wraps it.
            intent.putExtra("Messenger", new Messenger(mHandler));
            // 显式指定包名
            intent.setPackage(getContext().getPackageName());
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected fires later, so
            // mMusicService stays null until then and clicks before that do nothing.
            getActivity().bindService(intent, mMusicServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A reused view may still be attached to the previous container; adding a view that still
        // has a parent throws IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Returns true only when both storage read and audio record permissions are granted. Otherwise
     * it starts PermissionActivity with the missing ones in PERMISSION_ARRAY and returns false, so
     * any call can open that screen as a side effect.
     */
    private boolean checkMusicPermission() {
        List<String> permissionList = PermissionHelper.checkPermissions(getContext(), new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        });
        if (permissionList.size() == 0) {
            return true;
        } else {
            //跳转到权限申请界面
            Intent intent = new Intent(getContext(), PermissionActivity.class);
            intent.putExtra("PERMISSION_ARRAY", permissionList.toArray(new String[permissionList.size()]));
            startActivity(intent);
            return false;
        }
    }

    @Override
    public void onResume() {
        // The permission check below runs only for its side effect of opening the permission
        // screen; its result is ignored.
        super.onResume();
        //查看权限
        checkMusicPermission();
    }

    /**
     * 更新歌曲列表
     */
    public void updatePlayList() {
        // Does nothing until the service is bound; then reloads the service playlist and hands it
        // to the adapter as onServiceConnected does, but without the permission check.
        if (mMusicService != null) {
            mMusicService.addPlayList();
            if (mMusicInfoAdapter != null) {
                mMusicInfoAdapter.setList(mMusicService.getPlayList());
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The service is bound once, with the cached view, so it is unbound when the page goes
            // away. unbindService throws IllegalArgumentException for a connection that is not
            // bound; the catch lets super.onDestroy still run.
            if (mMusicService != null) {
                getActivity().unbindService(mMusicServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 播放音频
     */
    public void playMusic() {
        // Gated on permissions like the other playback calls; pausePlayer below skips that check,
        // so pausing works even with permissions missing.
        if (mMusicService != null && checkMusicPermission()) {
            mMusicService.resumePlayer();
        }
    }

    /**
     * 暂停音频
     */
    public void pausePlayer() {
        if (mMusicService != null) {
            mMusicService.pausePlayer();
        }
    }

    /**
     * 播放上一首
     */
    public void playPrevious() {
        if (mMusicService != null && checkMusicPermission()) {
            mMusicService.playLast();
        }
    }

    /**
     * 播放下一首
     */
    public void playNext() {
        if (mMusicService != null && checkMusicPermission()) {
            mMusicService.playNext();
        }
    }

    /**
     * 是否正在播放
     */
    private boolean mPlayState = false;

    /**
     * Handler调度更新播放状态
     */
    private Runnable mPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // While mPlayState holds, shows the service position in seconds and reposts itself one
            // second later, so the chain ends on the first run after mPlayState turns false or
            // when handleMessage removes it. Example: 65400 ms gives progress 65.
            if (mPlayState) {
                int currentPosition = mMusicService.getCurrentPosition();
                tv_current_position.setText(MusicInfo.second2MMSS(currentPosition / 1000));
                sb_current_position.setProgress(currentPosition / 1000);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 发送颜色字节控制数据
     *
     * @param amplitude 平均音频能量
     */
    public void onAmplitude(int amplitude) {
        // The local name refers to the array held by OrderSet and nothing is copied, so values
        // stay between calls and RhythmFragment fills the same array.
        byte[] write_android_mic = OrderSet.write_android_mic;
        // Byte 5 is capped at 100; handleMessage passes 35 or more, so a byte sum of 450 gives 135
        // and is sent as 100.
        if (amplitude > 100) {
            write_android_mic[5] = 100;
        } else {
            write_android_mic[5] = (byte) amplitude;
        }
        // Each of the seven cases sets a different non-empty set of bytes 2, 3 and 4 to 0xFF (-1)
        // and the rest to 0, so all three are never 0 together; a new Random is made on each call.
        switch (new Random().nextInt(7)) {
            case 0:
                write_android_mic[2] = -1;
                write_android_mic[3] = 0;
                write_android_mic[4] = 0;
                break;
            case 1:
                write_android_mic[2] = 0;
                write_android_mic[3] = -1;
                write_android_mic[4] = 0;
                break;
            case 2:
                write_android_mic[2] = 0;
                write_android_mic[3] = 0;
                write_android_mic[4] = -1;
                break;
            case 3:
                write_android_mic[2] = -1;
                write_android_mic[3] = -1;
                write_android_mic[4] = 0;
                break;
            case 4:
                write_android_mic[2] = -1;
                write_android_mic[3] = 0;
                write_android_mic[4] = -1;
                break;
            case 5:
                write_android_mic[2] = 0;
                write_android_mic[3] = -1;
                write_android_mic[4] = -1;
                break;
            case 6:
                write_android_mic[2] = -1;
                write_android_mic[3] = -1;
                write_android_mic[4] = -1;
                break;
        }
        // mMainListener comes from BaseFragment; the whole array is passed, its other bytes left
        // as OrderSet holds them.
        mMainListener.writeData(write_android_mic);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                // 播放状态变化
                case MusicUtil.MESSAGE_PLAY_STATE_CHANGED:
                    // The assignment both records the state for mPlayRunnable and picks the
                    // branch; level 1 makes the click listener choose pause, and post starts the
                    // position poll at once.
                    if (mPlayState = mMusicService.getPlaying()) {
                        uiv_play_pause.getDrawable().setLevel(1);
                        mHandler.post(mPlayRunnable);
                    } else {
                        uiv_play_pause.getDrawable().setLevel(0);
                        // Removing the queued poll stops it even before it next reads mPlayState.
                        mHandler.removeCallbacks(mPlayRunnable);
                    }
                    break;
                // 选中歌曲变化
                case MusicUtil.MESSAGE_CURRENT_MUSIC_CHANGED:
                    // msg.arg1 is passed to the adapter as its current item.
                    mMusicInfoAdapter.setCurrent(msg.arg1);
                    MusicInfo currentMusicInfo = mMusicService.getCurrentMusicInfo();
                    if (currentMusicInfo != null) {
                        tv_music_title.setText(currentMusicInfo.mTitle);
                        tv_music_artist.setText(currentMusicInfo.mArtist);
                    }
                    // Duration and position arrive in milliseconds and are shown in whole seconds;
                    // the seek bar max uses the same unit so the poll's progress values line up.
                    // Example: 215000 ms gives a max of 215.
                    mDuration = mMusicService.getDuration();
                    tv_duration.setText(MusicInfo.second2MMSS(mDuration / 1000));
                    sb_current_position.setMax(mDuration / 1000);
                    mCurrentPosition = mMusicService.getCurrentPosition();
                    sb_current_position.setProgress(mCurrentPosition / 1000);
                    tv_current_position.setText(MusicInfo.second2MMSS(mCurrentPosition / 1000));
                    break;
                // 音频采样数据
                case MusicUtil.MESSAGE_FFT_DATA_CAPTURE: {
                    // Needs at least 18 bytes; a shorter or missing array throws and the catch
                    // drops the message. Byte 1 goes to wave[0], and pairs (2,3) through (16,17)
                    // give eight magnitudes in wave[1..8]; wave[9] and wave[10] stay 0. The byte
                    // casts wrap above 127, so hypot(-128,-128)=181 becomes -75; the sum reads
                    // each byte unsigned, so it adds 181.
                    byte[] fftData = msg.getData().getByteArray("com.valnera.music.extra.DATA_CAPTURE");
                    byte[] wave = new byte[11];
                    wave[0] = (byte) Math.abs(fftData[1]);
                    int k = 1;
                    for (int j = 2; j < 18; j += 2) {
                        wave[k] = (byte) Math.hypot(fftData[j], fftData[j + 1]);
                        k++;
                    }
                    int amplitude = 0;
                    for (int i = 0; i < wave.length; i++) {
                        amplitude += wave[i] & 0xff;
                    }
                    amplitude = Math.abs(amplitude);
                    // The unsigned sum is at most 2295 (nine bytes of 255); it is scaled by
                    // 100/450 and raised by 35, so silence gives 35 and a sum of 90 gives 20 + 35
                    // = 55.
                    onAmplitude((int) (amplitude * 100f / 450) + 35);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false lets the Handler also run its own handleMessage, which a plain Handler
        // leaves empty.
        return false;
    }

}
