/*
 * Turns microphone loudness into lamp control frames while the page is visible. onResume asks
 * mMainListener to pause music and starts a MediaRecorder writing to a cache file; mRecordRunnable
 * then polls the recorder's peak amplitude every mSpeed milliseconds, converts it to a decibel
 * value and writes it, with a random on/off pattern in bytes 2 to 4, into the shared
 * OrderSet.write_android_mic array sent through mMainListener.writeData. isRecording keeps that
 * polling loop alive: stopVoice clears it and releases the recorder, and it runs from onPause or
 * when a device notice reports certain style values.
 */
package com.valnera.app.lampcontrol.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.bt.Convert;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class RhythmFragment extends BaseFragment {

    private View mRootView;
    private ImageView iv_mic_flash;
    /**
     * Taken from the image's drawable, so the layout must give iv_mic_flash an animation-list
     * drawable or the cast throws.
     */
    private AnimationDrawable mAnimationDrawable;
    /**
     * Created in onCreateView on the main thread, so the polling runnable runs there too.
     */
    private Handler mHandler;
    /**
     * 录音控制逻辑
     */
    private MediaRecorder mMediaRecorder;
    /**
     * 录音文件
     */
    private String mRecorderFile;

    /**
     * 录音敏感度设置
     */
    private int mSensibility = 0;
    /**
     * 录音分析间隔（毫秒）
     */
    private int mSpeed = 150;

    /**
     * 是否正在录音
     */
    private boolean isRecording = false;
    /**
     * 更新录音能量，发送对应指令
     */
    private Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling stops as soon as isRecording is false.
            if (isRecording) {
                // getMaxAmplitude returns the peak since its previous call, up to 32767. In the dB
                // step, ratio 1000 gives 20*log10(1000) = 60, 32767 gives 90, and 0 or 1 gives 0,
                // which also avoids log10(0); with mSensibility at 0 the value stays within 0..90
                // and fits the byte.
                double ratio = mMediaRecorder.getMaxAmplitude();
                // 换算为分贝值
                int db = ratio > 1 ? mSensibility + (int) (20 * Math.log10(ratio)) : 0;
                // Same shared array as MusicFragment.onAmplitude; byte 5 here gets the dB value as
                // is.
                byte[] write_android_mic = OrderSet.write_android_mic;
                write_android_mic[5] = (byte) db;
                // Each of the seven cases turns on a different non-empty set of bytes 2 to 4.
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
                mMainListener.writeData(write_android_mic);
                // Reposts with the current mSpeed, 150 ms by default, so a change to mSpeed
                // applies from the next tick.
                mHandler.postDelayed(this, mSpeed);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_rhythm, container, false);
            iv_mic_flash = mRootView.findViewById(R.id.iv_mic_flash);
            mAnimationDrawable = (AnimationDrawable) iv_mic_flash.getDrawable();
            mHandler = new Handler();
            //录音文件
            File cacheDir = getContext().getExternalCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            mRecorderFile = getContext().getExternalCacheDir().getPath() + "/test.amr";
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * 启动录音
     */
    public void startVoice() {
        try {
            // Records only when both permissions are granted; otherwise opens PermissionActivity
            // with the missing ones and leaves isRecording false.
            List<String> permissionList = PermissionHelper.checkPermissions(getContext(), new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE});
            if (permissionList.size() == 0) {
                // Releases any earlier recorder so a repeated call does not leave one holding the
                // microphone.
                if (mMediaRecorder != null) {
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
                mMediaRecorder = new MediaRecorder();
                // MediaRecorder needs this order: source, format, encoder, output file, then
                // prepare and start. A failure such as prepare throwing lands in the outer catch
                // before isRecording is set, so no polling starts.
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // 如果存在录音文件，清除录音文件
                File file = new File(mRecorderFile);
                if (file.exists()) {
                    file.delete();
                }
                mMediaRecorder.setOutputFile(mRecorderFile);
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                // Set only after start succeeds; mRecordRunnable reads it on every tick.
                isRecording = true;
                if (!mAnimationDrawable.isRunning()) {
                    mAnimationDrawable.start();
                }
                //调度任务
                mHandler.post(mRecordRunnable);
            } else {
                //跳转到权限申请界面
                Intent intent = new Intent(getContext(), PermissionActivity.class);
                intent.putExtra("PERMISSION_ARRAY", permissionList.toArray(new String[permissionList.size()]));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停录音
     */
    public void stopVoice() {
        try {
            // Cleared first so an already queued run stops rescheduling even if stop() throws.
            // stop() throws a RuntimeException when no audio was captured yet; the recorder is
            // released all the same.
            isRecording = false;
            if (mAnimationDrawable.isRunning()) {
                mAnimationDrawable.stop();
            }
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            //释放资源
            mHandler.removeCallbacks(mRecordRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is asked to pause music before the microphone starts.
        mMainListener.pausePlayer();
        startVoice();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here releases the microphone whenever the page leaves the foreground; onResume
        // starts a fresh recording.
        stopVoice();
    }

    /**
     * 收到模式通知时，若切换到其他模式则停止录音
     *
     * @param address   当前设备的地址
     * @param serviceId 服务的UUID
     * @param data      数据
     */
    @Override
    public void notice(String address, UUID serviceId, byte[] data) {
        try {
            // Hex characters 12 to 15 are bytes 6 and 7; data shorter than 8 bytes makes substring
            // throw and the notice is ignored.
            String substring = Convert.bytesToHexString(data).toUpperCase().substring(12, 16);
            if (substring.startsWith(OrderSet.notice_style)) {
                // Byte 8 is read unsigned. Values 0..28, 30, 33 and 34 stop recording, while 29,
                // 31, 32 and 35 or more leave it running; nothing here restarts it.
                int style = data[8] & 0xff;
                if (style <= 28 || style == 30 || style == 33 || style == 34) {
                    stopVoice();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
