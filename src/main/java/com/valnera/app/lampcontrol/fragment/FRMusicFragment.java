/*
 * Music page that binds to MusicService, mirrors the service's playback state in its controls, and
 * turns captured audio data into lamp commands. onCreateView builds the view once and binds the
 * service, passing a Messenger around mHandler so that the service's messages reach handleMessage.
 * Buttons and the play-list popup reach the service only after it has connected, and the playback
 * actions only run when storage and audio permissions are granted. Audio captures become a
 * brightness and colour command sent through mMainListener, and device notices with certain values
 * in byte 8 pause playback.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.dialog.MusicListDialog;
import com.valnera.app.lampcontrol.dialog.MusicListPopupWindow;
import com.valnera.bt.Convert;
import com.valnera.music.MusicInfo;
import com.valnera.music.MusicService;
import com.valnera.music.MusicUtil;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.widget.MarqueeTextView;
import com.valnera.widget.UIImageView;

import java.util.List;
import java.util.Random;
import java.util.UUID;

public class FRMusicFragment extends BaseFragment implements Handler.Callback{
    private MarqueeTextView tv_music_title;
    private UIImageView uiv_play_mode;
    private UIImageView uiv_last_song;
    private UIImageView uiv_play_pause;
    private UIImageView uiv_next_song;
    private UIImageView uiv_music_list;
    private View mRootView;
    private Handler mHandler;
    private MusicListPopupWindow mMusicListPopupWindow;

    /**
     * Routes the five control buttons by view id. Each action that reaches the service does
     * nothing before the service connects.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.uiv_play_mode:
                    if(mMusicService!=null){
                        mMusicService.changePlayMode();
                    }
                    break;
                case R.id.uiv_last_song:
                    playPrevious();
                    break;
                case R.id.uiv_play_pause:
                    // Only handleMessage sets this level: 1 while the service reports playing and
                    // 0 otherwise, which is also a drawable's default. A click at level 0 resumes
                    // playback; any other level pauses it.
                    if(uiv_play_pause.getDrawable().getLevel()==0){
                        playMusic();
                    }else {
                        pausePlayer();
                    }
                    break;
                case R.id.uiv_next_song:
                    playNext();
                    break;
                case R.id.uiv_music_list:
                    // Before the service has connected there is no list to show. The popup shows
                    // the service's current play list.
                    if(mMusicService==null)break;
                    mMusicListPopupWindow.setMusicList(mMusicService.getPlayList());
                    mMusicListPopupWindow.setCurrentMusic(mMusicService.getCurrentMusic());
                    mMusicListPopupWindow.showAtLocation(mRootView, Gravity.BOTTOM|Gravity.RIGHT,0,0);
                    break;
            }
        }
    };

    /**
     * Returns true only when both permissions are already granted. Otherwise it launches
     * PermissionActivity with just the missing ones under "PERMISSION_ARRAY" and returns false, so
     * the caller drops its action and the user must try again after granting.
     */
    private boolean checkMusicPermission(){
        List<String> permissions = PermissionHelper.checkPermissions(getContext(), new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
        });
        if(permissions.size()==0)return true;
        Intent intent = new Intent(getContext(),PermissionActivity.class);
        intent.putExtra("PERMISSION_ARRAY",permissions.toArray(new String[permissions.size()]));
        startActivity(intent);
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view, its listeners, the handler, the popup and the service binding are created only
        // on the first call. Later calls reuse the cached view, so the service is bound a single
        // time per fragment instance.
        if(mRootView==null){
            mRootView = inflater.inflate(R.layout.fragment_fr_music, container, false);

            tv_music_title = mRootView.findViewById(R.id.tv_music_title);

            uiv_play_mode = mRootView.findViewById(R.id.uiv_play_mode);
            uiv_play_mode.setOnClickListener(mOnClickListener);

            uiv_last_song = mRootView.findViewById(R.id.uiv_last_song);
            uiv_last_song.setOnClickListener(mOnClickListener);

            uiv_play_pause = mRootView.findViewById(R.id.uiv_play_pause);
            uiv_play_pause.setOnClickListener(mOnClickListener);

            uiv_next_song = mRootView.findViewById(R.id.uiv_next_song);
            uiv_next_song.setOnClickListener(mOnClickListener);

            uiv_music_list = mRootView.findViewById(R.id.uiv_music_list);
            uiv_music_list.setOnClickListener(mOnClickListener);

            mHandler = new Handler(this);

            mMusicListPopupWindow = new MusicListPopupWindow(getContext());
            mMusicListPopupWindow.setOnMusicListListener(new MusicListDialog.OnMusicListListener() {
                @Override
                public void onMusicClick(int position) {
                    if(mMusicService==null)return;
                    // A tap on a list entry acts only once the service is connected and the
                    // permissions are granted.
                    if(checkMusicPermission())mMusicService.playMusicInfo(position,0);
                }
            });

            Intent intent = new Intent(getContext(),MusicService.class);
            // The Messenger wraps mHandler, which is how the service's MESSAGE_* updates arrive in
            // handleMessage on this fragment.
            intent.putExtra("Messenger",new Messenger(mHandler));
            // Restricts the intent to this app's own package.
            intent.setPackage(getContext().getPackageName());
            getActivity().bindService(intent,mMusicServiceConnection, Context.BIND_AUTO_CREATE);

        }
        // A cached view can still be attached to the previous container. A view can have only one
        // parent, so it is detached here before the caller adds it again.
        ViewGroup parent = (ViewGroup)mRootView.getParent();
        if(parent!=null){
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so missing permissions are requested again each time the page
        // returns to the foreground.
        checkMusicPermission();
    }
    @Override
    public void onDestroy() {
        try {
            // The service is bound once, with the view, so it is unbound when the page goes away.
            // Unbinding is attempted only after the service has connected. Failures are printed,
            // not thrown.
            if(mMusicService!=null){
                getActivity().unbindService(mMusicServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. The click handler and
     * the public actions check it before calling the service.
     */
    private MusicService mMusicService;
    private ServiceConnection mMusicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicService = ((MusicService.MusicBinder)service).getService();
            // The service starts in the play mode saved last time; the button shows it.
            uiv_play_mode.getDrawable().setLevel(mMusicService.getPlayMode());
            // The play list is loaded only when the permissions are present. updatePlayList can
            // load it later.
            if(checkMusicPermission())mMusicService.addPlayList();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMusicService = null;
        }
    };

    /**
     * Refreshed from the service each time the current track changes.
     */
    private int mCurrentPosition = 0;
    private int mDuration = 0;
    /**
     * Mirrors the playing state the service last reported. mPlayRunnable stops rescheduling itself
     * once it is false.
     */
    private boolean mPlayState;

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Any exception here, including a null service or listener, is printed and the message
        // is reported as not handled.
        try {
            switch (msg.what){
                // current track changed
                case MusicUtil.MESSAGE_CURRENT_MUSIC_CHANGED:
                    // The title changes only when track info exists. msg.arg1 is passed to the
                    // popup as the current entry.
                    MusicInfo info = mMusicService.getCurrentMusicInfo();
                    if(info!=null)tv_music_title.setText(info.mTitle);
                    mDuration = mMusicService.getDuration();
                    mCurrentPosition = mMusicService.getCurrentPosition();
                    mMusicListPopupWindow.setCurrentMusic(msg.arg1);
                    break;
                // play state changed
                case MusicUtil.MESSAGE_PLAY_STATE_CHANGED:
                    mPlayState = mMusicService.getPlaying();
                    // Playing sets level 1 and starts the once-a-second mPlayRunnable. Stopping
                    // sets level 0 and cancels any pending run.
                    if(mPlayState){
                        uiv_play_pause.getDrawable().setLevel(1);
                        mHandler.post(mPlayRunnable);
                    }else {
                        uiv_play_pause.getDrawable().setLevel(0);
                        mHandler.removeCallbacks(mPlayRunnable);
                    }
                    break;
                // play mode changed
                case MusicUtil.MESSAGE_PLAY_MODE_CHANGED:
                    uiv_play_mode.getDrawable().setLevel(mMusicService.getPlayMode());
                    break;
                // captured audio data, turned into a colour/brightness command
                case MusicUtil.MESSAGE_FFT_DATA_CAPTURE:
                    byte[] bytes = msg.getData().getByteArray("com.valnera.music.extra.DATA_CAPTURE");
                    // Byte 0 is the absolute value of capture byte 1. Bytes 1 to 8 are the
                    // magnitudes of the eight pairs at capture indices 2 to 17, so the capture
                    // needs at least 18 bytes. Bytes 9 and 10 stay zero. The sum reads each byte
                    // unsigned, so a magnitude above 127 adds as it is.
                    byte[] b = new byte[11];
                    b[0] = (byte)Math.abs(bytes[1]);
                    for(int i=2,j=1;i<18;i+=2){
                        b[j++] = (byte) Math.hypot(bytes[i], bytes[i+1]);
                    }
                    int d = 0;
                    for(int k=0;k<b.length;k++){
                        d += b[k] & 0xff;
                    }
                    // Maps the sum to a level starting at 35. For d = 0 the result is 35, and for
                    // d = 90 it is 20 + 35 = 55. From d = 297 on, 29700 / 450 = 66 plus 35 gives
                    // 101, which passes 100 and is capped at 100 below.
                    int mv = (int)(Math.abs(d) * 100.0f / 450.0f)+35;
                    // Bytes 2 to 5 are written into the OrderSet.write_android_mic array itself,
                    // since no copy is made, and then that array is sent.
                    byte[] w = OrderSet.write_android_mic;
                    if(mv>100){
                        w[5] = 100;
                    }else {
                        w[5] = (byte)mv;
                    }
                    // Each capture draws one of seven settings for bytes 2 to 4. Every setting has
                    // at least one of the three bytes at 0xff and none is all zero.
                    switch (new Random().nextInt(7)){
                        case 0:w[2]=(byte)0xff;w[3]=0;w[4]=0;break;
                        case 1:w[2]=0x00;w[3]=(byte)0xff;w[4]=0;break;
                        case 2:w[2]=0x00;w[3]=0x00;w[4]=(byte)0xff;break;
                        case 3:w[2]=(byte)0xff;w[3]=(byte)0xff;w[4]=0x00;break;
                        case 4:w[2]=(byte)0xff;w[3]=0x00;w[4]=(byte)0xff;break;
                        case 5:w[2]=0x00;w[3]=(byte)0xff;w[4]=(byte)0xff;break;
                        case 6:w[2]=(byte)0xff;w[3]=(byte)0xff;w[4]=(byte)0xff;break;
                    }
                    mMainListener.writeData(w);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Every path returns false, including messages that were handled without error.
        return false;
    }

    /**
     * Reloads the service's play list. Does nothing before the service connects.
     */
    public void updatePlayList(){
        if(mMusicService!=null)mMusicService.addPlayList();
    }

    /**
     * Resumes playback only when the service is connected and the permissions are granted. Without
     * permission, PermissionActivity is launched and the request is dropped.
     */
    public void playMusic(){
        if(mMusicService==null)return;
        if(checkMusicPermission())mMusicService.resumePlayer();
    }
    /**
     * Pausing needs no permission check.
     */
    public void pausePlayer(){
        if(mMusicService != null){
            mMusicService.pausePlayer();
        }
    }
    public void playPrevious(){
        if(mMusicService != null){
            if(checkMusicPermission())mMusicService.playLast();
        }
    }
    public void playNext(){
        if(mMusicService != null){
            if(checkMusicPermission())mMusicService.playNext();
        }
    }

    @Override
    public void notice(String address, UUID readUuid, byte[] data) {
        try {
            String s = Convert.bytesToHexString(data).toUpperCase();
            // The notice is handled only when characters 12 to 15 of the upper-case hex text begin
            // with OrderSet.notice_style. Text too short for that range throws, and the exception
            // is caught below.
            if(!s.substring(12,16).startsWith(OrderSet.notice_style))return;
            // Byte 8, read unsigned, decides. Values 0 to 28, 30, 33 and 34 pause playback; for
            // example 29, 31, 32 and anything from 35 up leave it alone. Data shorter than 9 bytes
            // throws here and is caught.
            int v = data[8] & 0xff;
            if(v<=28
                    || v==30
                    || v==33
                    || v==34){
                pausePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While playing, it reposts itself every 1000 ms. Once mPlayState is false, the next run
     * returns without rescheduling, and handleMessage also removes pending runs when playback
     * stops.
     */
    private Runnable mPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if(!mPlayState)return;
            mMusicService.getCurrentPosition();
            mHandler.postDelayed(this,1000);
        }
    };
}
