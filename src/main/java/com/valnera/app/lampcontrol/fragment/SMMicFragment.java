/*
 * Drives the lamp's sound-reactive mode: the user picks the phone microphone or an external one,
 * and picks one of four external-mic effect modes. Each choice goes to the device through
 * mMainListener.writeData and is saved in SpUtil. While the fragment is resumed, mMicRunnable
 * repeats every 300 ms on mHandler. With the phone mic it samples MediaRecorder loudness and sends
 * it as a percentage; with the external mic it only animates the on-screen meter. Device
 * notifications arriving through notice() update the same checkboxes, seek bar and stored
 * settings. Many OrderSet command arrays are static and patched in place just before each write.
 */
package com.valnera.app.lampcontrol.fragment;

import android.Manifest;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.bt.Convert;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.widget.RingScaleBar;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 @desc 声敏麦克风页面
 */
public class SMMicFragment
        extends BaseFragment {

    /**
     * Preferences store shared by clicks, notifications and onResume. It holds the mic choice (0
     * phone, 1 external), the mode index 0..3 and the sensitivity 0..100.
     */
    private SpUtil mSpUtil;
    private View mRootView;

    private TextView tv_voice;
    private RingScaleBar rsb_voice;
    private CheckedTextView ctv_phone_mic, ctv_external_mic, ctv_energy, ctv_rhythm, ctv_spectrum, ctv_roll;
    private LinearLayout ll_external_mic_mode;
    private SeekBar sb_sensitivity;
    private TextView tv_sensitivity;
    private String mClient = "YOUR_CLIENT_ID";
    /**
     * Set from the fromUser flag of the latest progress change. While it is true, the next
     * sensitivity echo from the device is absorbed rather than moving the bar.
     */
    private boolean mSensitivityFromUser = false;
    /**
     * True from touch-down on the sensitivity bar until 300 ms after release. While it is set,
     * incoming sensitivity notifications never touch the bar, so the thumb does not jump under the
     * finger.
     */
    private boolean mSensitivityMove = false;
    /**
     * Each branch first sends the command, then syncs the checkboxes, then persists the choice.
     * The phone and external mic buttons are exclusive, and so are the four mode buttons.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ctv_phone_mic:
                    mMainListener.writeData(OrderSet.write_phone_mic);

                    ctv_phone_mic.setChecked(true);
                    ctv_external_mic.setChecked(false);
                    // INVISIBLE rather than GONE keeps the mode row's space in the layout, so the
                    // rest of the screen does not shift when the mic changes.
                    ll_external_mic_mode.setVisibility(View.INVISIBLE);
                    // Choosing the phone mic starts recording, so mMicRunnable begins sending live
                    // loudness. Choosing the external mic stops it, and the runnable then only
                    // animates the meter.
                    startVoice();
                    mSpUtil.setMic(0);
                    break;
                case R.id.ctv_external_mic:
                    mMainListener.writeData(OrderSet.write_external_mic);

                    ctv_phone_mic.setChecked(false);
                    ctv_external_mic.setChecked(true);
                    ll_external_mic_mode.setVisibility(View.VISIBLE);
                    stopVoice();
                    mSpUtil.setMic(1);
                    break;
                case R.id.ctv_energy:
                    mMainListener.pausePlayer();
                    // Byte 2 of the shared mode command carries the mode index: 0 energy, 1
                    // rhythm, 2 spectrum, 3 roll. The other three cases patch the same byte before
                    // writing.
                    OrderSet.write_external_mic_mode[2] = 0x00;
                    mMainListener.writeData(OrderSet.write_external_mic_mode);

                    ctv_energy.setChecked(true);
                    ctv_rhythm.setChecked(false);
                    ctv_spectrum.setChecked(false);
                    ctv_roll.setChecked(false);
                    mSpUtil.setVoiceModeSenmu(0);
                    break;
                case R.id.ctv_rhythm:
                    mMainListener.pausePlayer();
                    OrderSet.write_external_mic_mode[2] = 0x01;
                    mMainListener.writeData(OrderSet.write_external_mic_mode);

                    ctv_energy.setChecked(false);
                    ctv_rhythm.setChecked(true);
                    ctv_spectrum.setChecked(false);
                    ctv_roll.setChecked(false);
                    mSpUtil.setVoiceModeSenmu(1);
                    break;
                case R.id.ctv_spectrum:
                    mMainListener.pausePlayer();
                    OrderSet.write_external_mic_mode[2] = 0x02;
                    mMainListener.writeData(OrderSet.write_external_mic_mode);

                    ctv_energy.setChecked(false);
                    ctv_rhythm.setChecked(false);
                    ctv_spectrum.setChecked(true);
                    ctv_roll.setChecked(false);
                    mSpUtil.setVoiceModeSenmu(2);
                    break;
                case R.id.ctv_roll:
                    mMainListener.pausePlayer();
                    OrderSet.write_external_mic_mode[2] = 0x03;
                    mMainListener.writeData(OrderSet.write_external_mic_mode);

                    ctv_energy.setChecked(false);
                    ctv_rhythm.setChecked(false);
                    ctv_spectrum.setChecked(false);
                    ctv_roll.setChecked(true);
                    mSpUtil.setVoiceModeSenmu(3);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and its listeners are built once per fragment instance. Later calls return
        // the cached mRootView, so this setup and its field initialisation do not run again.
        if (mRootView == null) {
            mSpUtil = SpUtil.getInstance(getContext());

            mRootView = inflater.inflate(R.layout.fragment_mic_senmu, container, false);
            tv_voice = (TextView) mRootView.findViewById(R.id.tv_voice);
            rsb_voice = (RingScaleBar) mRootView.findViewById(R.id.rsb_voice);

            ctv_phone_mic = (CheckedTextView) mRootView.findViewById(R.id.ctv_phone_mic);
            ctv_phone_mic.setOnClickListener(mOnClickListener);
            ctv_external_mic = (CheckedTextView) mRootView.findViewById(R.id.ctv_external_mic);
            ctv_external_mic.setOnClickListener(mOnClickListener);
            ll_external_mic_mode = (LinearLayout) mRootView.findViewById(R.id.ll_external_mic_mode);
            ctv_energy = (CheckedTextView) mRootView.findViewById(R.id.ctv_energy);
            ctv_energy.setOnClickListener(mOnClickListener);
            ctv_rhythm = (CheckedTextView) mRootView.findViewById(R.id.ctv_rhythm);
            ctv_rhythm.setOnClickListener(mOnClickListener);
            ctv_spectrum = (CheckedTextView) mRootView.findViewById(R.id.ctv_spectrum);
            ctv_spectrum.setOnClickListener(mOnClickListener);
            ctv_roll = (CheckedTextView) mRootView.findViewById(R.id.ctv_roll);
            ctv_roll.setOnClickListener(mOnClickListener);

            sb_sensitivity = (SeekBar) mRootView.findViewById(R.id.sb_sensitivity);
            tv_sensitivity = (TextView) mRootView.findViewById(R.id.tv_sensitivity);
            sb_sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Recorded on every change, including programmatic setProgress calls from
                    // onResume and notice, which clear it.
                    mSensitivityFromUser = fromUser;
                    tv_sensitivity.setText(String.valueOf(progress));

                    if (fromUser) {
                        // Each user drag step schedules its own write 200 ms later. It reads the
                        // bar's progress at run time, so a fast drag sends the settled value
                        // several times rather than each intermediate one.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Progress is limited to 0..100 by setMax below, so the byte cast
                                // never wraps. For example, 75 is sent as 0x4B.
                                OrderSet.write_sensitivity[2] = (byte) sb_sensitivity.getProgress();
                                mMainListener.writeData(OrderSet.write_sensitivity);

                                mSpUtil.setSensitivity(sb_sensitivity.getProgress());
                            }
                        }, 200);

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mSensitivityMove = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The final write after release is delayed 300 ms, after the 200 ms drag
                    // writes. mSensitivityMove is cleared only then, so notifications echoing
                    // those writes still cannot move the bar.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSensitivityMove = false;
                            OrderSet.write_sensitivity[2] = (byte) sb_sensitivity.getProgress();
                            mMainListener.writeData(OrderSet.write_sensitivity);

                            mSpUtil.setSensitivity(sb_sensitivity.getProgress());
                        }
                    }, 300);
                }
            });
            sb_sensitivity.setMax(100);

            // mHandler is created only here. onResume and onPause use it, so onCreateView must
            // have run before them, which the fragment lifecycle guarantees.
            mHandler = new Handler();

            // Makes sure the app's external cache directory exists before the recorder file path
            // inside it is used.
            File file = getContext().getExternalCacheDir();
            if (!file.exists()) {
                file.mkdir();
            }
            mRecorderFile = getContext().getExternalCacheDir().getPath() + "/test.amr";

            isRecording = false;
        }

        // A View can have only one parent. The cached root is detached from its previous container
        // before being returned for re-attachment.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }

        return mRootView;
    }

    /**
     * Non-null only between a successful start in startVoice and the release in stopVoice.
     */
    private MediaRecorder mMediaRecorder;
    private String mRecorderFile;

    /**
     * Starts phone-mic capture, used only for its loudness. It records when both permissions are
     * granted; otherwise it opens the permission screen and returns without recording.
     */
    public void startVoice() {
        try {
            // checkPermissions returns the permissions still missing from the requested pair, so
            // an empty list means recording may proceed.
            List<String> permissionList = PermissionHelper.checkPermissions(getContext(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE});
            if (permissionList.size() == 0) {
                // Releases any recorder from an earlier call first, so repeated starts do not leak
                // the microphone.
                if (mMediaRecorder != null) {
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
                // MediaRecorder requires this call order: audio source, then output format, then
                // encoder, then output file, then prepare, then start. Reordering throws
                // IllegalStateException, which the outer catch only logs.
                mMediaRecorder = new MediaRecorder();
                // 设置麦克风
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // 设置输出文件的格式
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                // 设置amr格式的编码
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // Deletes the previous recording so each session starts with a fresh file at the
                // same path.
                File file = new File(mRecorderFile);
                if (file.exists()) {
                    file.delete();
                }
                // 设置录音文件的保存位置
                mMediaRecorder.setOutputFile(mRecorderFile);
                mMediaRecorder.prepare();
                mMediaRecorder.start();

                // Set only after start succeeds. If any step throws, isRecording stays false and
                // the runnable never queries the recorder.
                isRecording = true;
            } else {
                // Hands the missing permissions to PermissionActivity. Recording is tried again on
                // the next startVoice call, for example from onResume.
                Intent intent = new Intent(getContext(), PermissionActivity.class);
                intent.putExtra("PERMISSION_ARRAY", permissionList.toArray(new String[permissionList.size()]));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopVoice() {
        try {
            // Cleared first so the meter loop stops reading amplitude before the recorder is
            // released. Both run on the main thread.
            isRecording = false;
            // stop throws right after start, with no audio captured yet; the recorder is released
            // all the same.
            if (mMediaRecorder != null) {
                // 停止录音
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // 释放占用的资源
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles notifications only from the FFF1 characteristic, and reacts to the payload by its
     * hex prefix. Mic changes here mirror the click handlers but send nothing, since the device
     * already reported its state. Any parsing error is caught and logged.
     */
    @Override
    public void notice(String address, UUID uuid, byte[] value) {
        try {
            if (uuid.equals(OrderSet.FFF1)) {
                // The first 12 characters of the upper-cased hex text are skipped. The command
                // prefix and its payload start after them.
                String order = Convert.bytesToHexString(value).toUpperCase().substring(12);
                if (order.startsWith(OrderSet.notice_phone_mic)) {
                    //手机麦克风
                    ctv_phone_mic.setChecked(true);
                    ctv_external_mic.setChecked(false);
                    ll_external_mic_mode.setVisibility(View.INVISIBLE);
                    startVoice();
                    mSpUtil.setMic(0);
                } else if (order.startsWith(OrderSet.notice_external_mic)) {
                    //外接麦克风
                    ctv_external_mic.setChecked(true);
                    ctv_phone_mic.setChecked(false);
                    ll_external_mic_mode.setVisibility(View.VISIBLE);
                    stopVoice();
                    mSpUtil.setMic(1);
                } else if (order.startsWith(OrderSet.notice_external_mic_mode) && order.length() >= 6) {
                    //外接麦克风模式 //00-能量，01-节奏，02-频谱，03-滚屏
                    int mode = Integer.parseInt(order.substring(4, 6), 16);
                    // mode comes from the hex characters at index 4..5 of order, so "02" gives 2.
                    // It is stored even when outside 0..3, and in that case the switch below
                    // leaves the checkboxes unchanged.
                    mSpUtil.setVoiceModeSenmu(mode);
                    switch (mode) {
                        case 0x00:
                            ctv_energy.setChecked(true);
                            ctv_rhythm.setChecked(false);
                            ctv_spectrum.setChecked(false);
                            ctv_roll.setChecked(false);
                            break;
                        case 0x01:
                            ctv_energy.setChecked(false);
                            ctv_rhythm.setChecked(true);
                            ctv_spectrum.setChecked(false);
                            ctv_roll.setChecked(false);
                            break;
                        case 0x02:
                            ctv_energy.setChecked(false);
                            ctv_rhythm.setChecked(false);
                            ctv_spectrum.setChecked(true);
                            ctv_roll.setChecked(false);
                            break;
                        case 0x03:
                            ctv_energy.setChecked(false);
                            ctv_rhythm.setChecked(false);
                            ctv_spectrum.setChecked(false);
                            ctv_roll.setChecked(true);
                            break;
                    }
                } else if (order.startsWith(OrderSet.notice_sensitivity) && order.length() >= 6) {
                    //灵敏度
                    int sensitivity = Integer.parseInt(order.substring(4, 6), 16);
                    // The value is parsed the same way as the mode, so "1E" gives 30. It is always
                    // persisted, while the bar is updated only when the user is neither dragging
                    // nor awaiting an echo.
                    mSpUtil.setSensitivity(sensitivity);

                    //拖动置为1才可更新，避免闪烁
                    if (mSensitivityFromUser) {
                        //move置为0才可更新
                        if (!mSensitivityMove) {
                            // The first echo after a user change is absorbed: it clears the flag
                            // instead of moving the bar, which already shows the user's value.
                            mSensitivityFromUser = false;
                        }
                    } else {
                        //move置为0才可更新
                        if (!mSensitivityMove) {
                            sb_sensitivity.setProgress(sensitivity);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One tick of the meter loop. It reposts itself every 300 ms while isRunnable is true, and
     * onPause clears the flag and removes pending posts.
     */
    private Runnable mMicRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunnable) {
                if (isRecording) {
                    // getMaxAmplitude returns the peak since the previous call, so each tick
                    // measures roughly the last 300 ms.
                    double ampMax = mMediaRecorder.getMaxAmplitude();
                    int amp = 0;
                    // The guard avoids log10 of 0, which is negative infinity and would cast to
                    // Integer.MIN_VALUE. For peak 1000, 20*log10 gives 60; for 32767 it gives
                    // about 90.3, so 90.
                    if (ampMax > 1) {
                        //声敏值
                        amp = (int) (20 * Math.log10(ampMax));
                    }
                    amp = amp > 100 ? 100 : amp;
                    // c is the same array as OrderSet.write_android_mic: byte 5 gets the level and
                    // bytes 2..4 get a color below before the whole array is written.
                    byte[] c = OrderSet.write_android_mic;
                    c[5] = (byte) amp;

                    // nextInt(7) yields 0..6, picking one of seven colors whose red, green and
                    // blue bytes are each 0 or 0xFF.
                    Random random = new Random();
                    int color = random.nextInt(7);
                    switch (color) {
                        case 0:
                            //RED
                            OrderSet.write_android_mic[2] = (byte) 0xFF;
                            OrderSet.write_android_mic[3] = 0;
                            OrderSet.write_android_mic[4] = 0;
                            break;
                        case 1:
                            //GREEN
                            OrderSet.write_android_mic[2] = 0;
                            OrderSet.write_android_mic[3] = (byte) 0xFF;
                            OrderSet.write_android_mic[4] = 0;
                            break;
                        case 2:
                            //BLUE
                            OrderSet.write_android_mic[2] = 0;
                            OrderSet.write_android_mic[3] = 0;
                            OrderSet.write_android_mic[4] = (byte) 0xFF;
                            break;
                        case 3:
                            //YELLOW
                            OrderSet.write_android_mic[2] = (byte) 0xFF;
                            OrderSet.write_android_mic[3] = (byte) 0xFF;
                            OrderSet.write_android_mic[4] = 0;
                            break;
                        case 4:
                            //MAGENTA
                            OrderSet.write_android_mic[2] = (byte) 0xFF;
                            OrderSet.write_android_mic[3] = 0;
                            OrderSet.write_android_mic[4] = (byte) 0xFF;
                            break;
                        case 5:
                            //CYAN
                            OrderSet.write_android_mic[2] = 0;
                            OrderSet.write_android_mic[3] = (byte) 0xFF;
                            OrderSet.write_android_mic[4] = (byte) 0xFF;
                            break;
                        case 6:
                            //WHITE
                            OrderSet.write_android_mic[2] = (byte) 0xFF;
                            OrderSet.write_android_mic[3] = (byte) 0xFF;
                            OrderSet.write_android_mic[4] = (byte) 0xFF;
                            break;
                    }
                    mMainListener.writeData(OrderSet.write_android_mic);

                    tv_voice.setText(amp + "%");
                    rsb_voice.setProgress(amp);
                } else {
                    // Without recording, the meter moves only for the external mic; with the phone
                    // mic unrecorded (for example, permission pending) it stays as it was.
                    if (ctv_external_mic.isChecked()) {
                        Random random = new Random();
                        // nextInt(80) yields 0..79, so the displayed level is 20..99.
                        int a = random.nextInt(80) + 20;

                        tv_voice.setText(a + "%");
                        rsb_voice.setProgress(a);
                    }
                }
                mHandler.postDelayed(mMicRunnable, 300);
            }
        }
    };
    /**
     * True only while mMediaRecorder has been started and not yet stopped; it gates every
     * amplitude read.
     */
    private boolean isRecording = false;
    private Handler mHandler;
    /**
     * Lets a tick already posted stop rescheduling after onPause, even if removeCallbacks ran
     * before it.
     */
    private boolean isRunnable = false;

    @Override
    public void onResume() {
        super.onResume();
        // pausePlayer runs before the meter loop starts.
        mMainListener.pausePlayer();

        // The flag is set before posting so the first tick reschedules itself.
        isRunnable = true;
        mHandler.post(mMicRunnable);

        try {
            // Restoring progress programmatically triggers onProgressChanged with fromUser false,
            // which sends nothing and clears mSensitivityFromUser.
            sb_sensitivity.setProgress(mSpUtil.getSensitivity());

            if (mSpUtil.getMic() == 0) {
                ctv_phone_mic.setChecked(true);
                ctv_external_mic.setChecked(false);
                ll_external_mic_mode.setVisibility(View.INVISIBLE);
                startVoice();
            } else {
                ctv_external_mic.setChecked(true);
                ctv_phone_mic.setChecked(false);
                ll_external_mic_mode.setVisibility(View.VISIBLE);
                stopVoice();

                // The stored mode is reflected only when the external mic is selected, because the
                // mode row is hidden otherwise.
                switch (mSpUtil.getVoiceModeSenmu()) {
                    case 0x00:
                        ctv_energy.setChecked(true);
                        ctv_rhythm.setChecked(false);
                        ctv_spectrum.setChecked(false);
                        ctv_roll.setChecked(false);
                        break;
                    case 0x01:
                        ctv_energy.setChecked(false);
                        ctv_rhythm.setChecked(true);
                        ctv_spectrum.setChecked(false);
                        ctv_roll.setChecked(false);
                        break;
                    case 0x02:
                        ctv_energy.setChecked(false);
                        ctv_rhythm.setChecked(false);
                        ctv_spectrum.setChecked(true);
                        ctv_roll.setChecked(false);
                        break;
                    case 0x03:
                        ctv_energy.setChecked(false);
                        ctv_rhythm.setChecked(false);
                        ctv_spectrum.setChecked(false);
                        ctv_roll.setChecked(true);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public void onPause() {
        super.onPause();
        // Recording stops before the loop is cancelled; a tick that still runs sees isRecording
        // false and does not touch the released recorder.
        stopVoice();
        mHandler.removeCallbacks(mMicRunnable);
        isRunnable = false;
    }
}
