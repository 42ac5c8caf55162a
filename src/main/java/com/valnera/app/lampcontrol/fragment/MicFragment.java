/*
 * Lets the user choose the lamp's sound source (phone microphone or external microphone), its
 * sensitivity and, for the external source, an effect mode. Each choice is sent as a packet
 * through mMainListener.writeData and saved through SpUtil. With the phone source, a MediaRecorder
 * captures audio, and a Handler loop every 200 ms turns its peak amplitude into a 0–100 level,
 * sends it, and shows it on a ring gauge. Lamp notifications reaching notice() update the same
 * checks and stored values, so screen, preferences and lamp stay in step. The client id decides
 * both the sensitivity range and whether twelve modes or four are offered.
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
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.bt.Convert;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.widget.RingScaleBar;
import com.valnera.widget.XRadioGroup;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class MicFragment extends BaseFragment {
    /**
     * Argument key for the client id; the id's prefix picks the sensitivity range and the mode
     * layout.
     */
    public static final String MIC_CLIENT = "MIC_CLIENT";

    /**
     * Kept across onCreateView calls, so views and listeners are built only on the first call and
     * reused afterwards.
     */
    private View mRootView;
    private Handler mHandler;
    private SpUtil mSpUtil;
    /**
     * Used when there are no arguments or the key is absent; this default starts with a
     * twelve-mode prefix, so it gets the full grid and the 0..100 range.
     */
    private String mClient = "5a444843000001";

    // region 环境音
    private TextView tv_voice;
    private RingScaleBar rsb_voice;
    // endregion

    // region 灵敏度
    private TextView tv_sensitivity;
    private SeekBar sb_sensitivity;
    /**
     * Added to the bar's progress before it is shown or sent, and subtracted from lamp-reported
     * values in notice(), so the bar and the preferences always hold raw progress.
     */
    private int mSensitivityStart = 0;// 灵敏度开始值，0或1
    // endregion

    //region 音源
    private CheckedTextView ctv_phone_mic, ctv_external_mic;
    private XRadioGroup xrg_external_mic_mode;
    private LinearLayout ll_external_mic_mode2, ll_external_mic_mode3;
    private RadioButton rbt_energy1, rbt_energy2, rbt_energy3, rbt_rhythm1, rbt_rhythm2, rbt_rhythm3, rbt_spectrum1, rbt_spectrum2, rbt_spectrum3, rbt_roll1, rbt_roll2, rbt_roll3;

    private MediaRecorder mMediaRecorder;
    private String mRecorderFile;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates and wires the view; later calls fall through to the detach
        // step and return the cached view.
        if (mRootView == null) {

            mSpUtil = SpUtil.getInstance(getContext());

            mRootView = inflater.inflate(R.layout.fragment_mic, container, false);

            // region 环境音
            tv_voice = mRootView.findViewById(R.id.tv_voice);
            rsb_voice = mRootView.findViewById(R.id.rsb_voice);
            // endregion

            // region 灵敏度
            tv_sensitivity = mRootView.findViewById(R.id.tv_sensitivity);
            sb_sensitivity = mRootView.findViewById(R.id.sb_sensitivity);
            sb_sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Remembered so notice() can tell a lamp echo of a user change from an
                    // independent report.
                    mSensitivityFromUser = fromUser;
                    tv_sensitivity.setText(String.valueOf(progress + mSensitivityStart));

                    if (fromUser) {
                        // Each user step posts a write 200 ms later; the runnable reads
                        // getProgress() when it runs rather than the progress captured now, so
                        // every delayed write carries the latest position. A fast drag can
                        // therefore send several packets.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] bytes = OrderSet.write_sensitivity;
                                // Writes into the OrderSet array itself, so byte 2 keeps the last
                                // value between sends. Example on a 1..8 client: progress 3 plus
                                // offset 1 sends 4.
                                bytes[2] = (byte) (sb_sensitivity.getProgress() + mSensitivityStart);
                                mMainListener.writeData(bytes);

                                // Stored without the offset, matching what notice() stores after
                                // subtracting it.
                                mSpUtil.setSensitivity(sb_sensitivity.getProgress());
                            }
                        }, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Set while the finger is down, so that notice() leaves the thumb alone during
                    // a drag.
                    mSensitivityMove = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // After release, waits 300 ms, then clears the drag flag and sends the final
                    // position once more; this goes out after the 200 ms writes posted during the
                    // drag.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSensitivityMove = false;

                            byte[] bytes = OrderSet.write_sensitivity;
                            bytes[2] = (byte) (sb_sensitivity.getProgress() + mSensitivityStart);
                            mMainListener.writeData(bytes);

                            mSpUtil.setSensitivity(sb_sensitivity.getProgress());
                        }
                    }, 300);
                }
            });
            // endregion

            mHandler = new Handler();

            // Makes sure the cache directory exists before the recorder is pointed at a file
            // inside it.
            File tempDir = getContext().getExternalCacheDir();
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }

            // One fixed file is reused on every start; startVoice() deletes any earlier copy
            // first.
            mRecorderFile = getContext().getExternalCacheDir().getPath() + "/test.amr";

            //region 音源
            ctv_phone_mic = mRootView.findViewById(R.id.ctv_phone_mic);
            ctv_phone_mic.setOnClickListener(mOnClickListener);

            ctv_external_mic = mRootView.findViewById(R.id.ctv_external_mic);
            ctv_external_mic.setOnClickListener(mOnClickListener);

            ll_external_mic_mode2 = mRootView.findViewById(R.id.ll_external_mic_mode2);
            ll_external_mic_mode3 = mRootView.findViewById(R.id.ll_external_mic_mode3);

            rbt_energy1 = mRootView.findViewById(R.id.rbt_energy1);
            rbt_energy2 = mRootView.findViewById(R.id.rbt_energy2);
            rbt_energy3 = mRootView.findViewById(R.id.rbt_energy3);
            rbt_rhythm1 = mRootView.findViewById(R.id.rbt_rhythm1);
            rbt_rhythm2 = mRootView.findViewById(R.id.rbt_rhythm2);
            rbt_rhythm3 = mRootView.findViewById(R.id.rbt_rhythm3);
            rbt_spectrum1 = mRootView.findViewById(R.id.rbt_spectrum1);
            rbt_spectrum2 = mRootView.findViewById(R.id.rbt_spectrum2);
            rbt_spectrum3 = mRootView.findViewById(R.id.rbt_spectrum3);
            rbt_roll1 = mRootView.findViewById(R.id.rbt_roll1);
            rbt_roll2 = mRootView.findViewById(R.id.rbt_roll2);
            rbt_roll3 = mRootView.findViewById(R.id.rbt_roll3);

            xrg_external_mic_mode = mRootView.findViewById(R.id.xrg_external_mic_mode);
            xrg_external_mic_mode.setOnCheckedChangeListener(new XRadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(XRadioGroup group, int checkedId) {
                    // Mode packets and stored modes change only while the external source is
                    // checked.
                    if (ctv_external_mic.isChecked()) {
                        switch (checkedId) {
                            case R.id.rbt_energy1:
                                mMainListener.writeData(OrderSet.write_ch_external_mic_energy1);

                                // The stored mode is the button's position in the 12-button grid,
                                // 0..11 (except rhythm on the four-mode row, below), read back in
                                // onResume() and notice().
                                mSpUtil.setExternalMicMode(0);
                                break;
                            case R.id.rbt_energy2:
                                mMainListener.writeData(OrderSet.write_ch_external_mic_energy2);

                                mSpUtil.setExternalMicMode(1);
                                break;
                            case R.id.rbt_energy3:
                                mMainListener.writeData(OrderSet.write_ch_external_mic_energy3);

                                mSpUtil.setExternalMicMode(2);
                                break;
                            case R.id.rbt_rhythm1:
                                // The twelve-mode grid sends the ch packet; the four-mode row
                                // sends the ty packet. This applies to the first button of the
                                // rhythm, spectrum and roll groups.
                                if (showsTwelveModes())
                                    mMainListener.writeData(OrderSet.write_ch_external_mic_rhythm1);
                                else
                                    mMainListener.writeData(OrderSet.write_ty_external_mic_rhythm1);

                                // On the four-mode row rhythm is stored as the lamp reports it, 1,
                                // since onResume() and notice() read 3 there as roll.
                                mSpUtil.setExternalMicMode(showsTwelveModes() ? 3 : 1);
                                break;
                            case R.id.rbt_rhythm2:
                                mMainListener.writeData(OrderSet.write_ch_external_mic_rhythm2);

                                mSpUtil.setExternalMicMode(4);
                                break;
                            case R.id.rbt_rhythm3:
                                mMainListener.writeData(OrderSet.write_ch_external_mic_rhythm3);

                                mSpUtil.setExternalMicMode(5);
                                break;
                            case R.id.rbt_spectrum1:
                                if (showsTwelveModes())
                                    mMainListener.writeData(OrderSet.write_ch_external_mic_spectrum1);
                                else
                                    mMainListener.writeData(OrderSet.write_ty_external_mic_spectrum1);

                                // Stored as 6 on either layout; case 6 in onResume() and notice()
                                // checks this button whatever the layout, so it is restored
                                // correctly.
                                mSpUtil.setExternalMicMode(6);
                                break;
                            case R.id.rbt_spectrum2:
                                mMainListener.writeData(OrderSet.write_ch_external_mic_spectrum2);

                                mSpUtil.setExternalMicMode(7);
                                break;
                            case R.id.rbt_spectrum3:
                                mMainListener.writeData(OrderSet.write_ch_external_mic_spectrum3);

                                mSpUtil.setExternalMicMode(8);
                                break;
                            case R.id.rbt_roll1:
                                if (showsTwelveModes())
                                    mMainListener.writeData(OrderSet.write_ch_external_mic_roll1);
                                else
                                    mMainListener.writeData(OrderSet.write_ty_external_mic_roll1);

                                // Likewise stored as 9 on both layouts, which case 9 maps back to
                                // this button.
                                mSpUtil.setExternalMicMode(9);
                                break;
                            case R.id.rbt_roll2:
                                mMainListener.writeData(OrderSet.write_ch_external_mic_roll2);

                                mSpUtil.setExternalMicMode(10);
                                break;
                            case R.id.rbt_roll3:
                                mMainListener.writeData(OrderSet.write_ch_external_mic_roll3);

                                mSpUtil.setExternalMicMode(11);
                                break;
                        }
                    }
                }
            });
            //endregion

            Bundle bundle = getArguments();
            if (bundle != null) {
                // A bundle without the key keeps the same default.
                mClient = bundle.getString(MIC_CLIENT, "5a444843000001");
            }

            // Example: for an id with this prefix, max 7 with offset 1 shows and sends 1..8; for
            // any other id, max 100 with offset 0 gives 0..100.
            if (mClient.startsWith("5a4400e201")) {
                mSensitivityStart = 1;
                sb_sensitivity.setMax(7);
            } else {
                mSensitivityStart = 0;
                sb_sensitivity.setMax(100);
            }

            // On the four-mode layout the second and third rows are hidden with INVISIBLE, which
            // keeps their space in the layout. The four first-of-group buttons that stay visible
            // are given plain mode names.
            if (!showsTwelveModes()) {
                ll_external_mic_mode2.setVisibility(View.INVISIBLE);
                ll_external_mic_mode3.setVisibility(View.INVISIBLE);

                rbt_energy1.setText(R.string.energy);
                rbt_rhythm1.setText(R.string.rhythm);
                rbt_spectrum1.setText(R.string.spectrum);
                rbt_roll1.setText(R.string.roll);
            }
        }


        // The cached view may still belong to the previous container; returning it while still
        // attached would make the framework throw an IllegalStateException when it adds the view
        // again.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }

        return mRootView;
    }

    /**
     * Shared by both source buttons. Each branch sends the source packet, updates both checks and
     * the mode group's visibility, starts or stops recording, and stores the source: 0 for phone,
     * 1 for external.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ctv_phone_mic:
                    mMainListener.writeData(OrderSet.write_phone_mic);

                    // 音源状态
                    ctv_phone_mic.setChecked(true);
                    ctv_external_mic.setChecked(false);
                    xrg_external_mic_mode.setVisibility(View.INVISIBLE);

                    startVoice();
                    mSpUtil.setMic(0);
                    break;
                case R.id.ctv_external_mic:
                    mMainListener.writeData(OrderSet.write_external_mic);

                    // 音源状态
                    ctv_phone_mic.setChecked(false);
                    ctv_external_mic.setChecked(true);
                    xrg_external_mic_mode.setVisibility(View.VISIBLE);

                    stopVoice();
                    mSpUtil.setMic(1);
                    break;
            }
        }
    };

    public void startVoice() {
        try {
            // The returned list is treated as the permissions still lacking. An empty list lets
            // recording start; any other list is passed to PermissionActivity. When that activity
            // closes, onResume() runs again and, with stored source 0, calls this method anew.
            List<String> permissions = PermissionHelper.checkPermissions(getContext(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE});
            if (permissions.size() == 0) {
                // Releases any earlier recorder first, so back-to-back calls from onResume() and
                // notice() do not leave a second one holding the microphone.
                if (mMediaRecorder != null) {
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }

                mMediaRecorder = new MediaRecorder();

                // MediaRecorder needs source, output format, encoder, output file, prepare() and
                // start() in this order; calling them out of order throws an
                // IllegalStateException.
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                // Deleting any earlier file means each session writes a fresh one.
                File file = new File(mRecorderFile);
                if (file.exists()) {
                    file.delete();
                }
                mMediaRecorder.setOutputFile(mRecorderFile);

                mMediaRecorder.prepare();
                mMediaRecorder.start();

                // Set only after start() returns. If prepare() or start() throws, the catch below
                // leaves the flag false, so the metering loop does not read amplitude.
                isRecording = true;
            } else {
                Intent permissionIntent = new Intent(getContext(), PermissionActivity.class);
                permissionIntent.putExtra("PERMISSION_ARRAY", permissions.toArray(new String[permissions.size()]));
                startActivity(permissionIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopVoice() {
        try {
            // Cleared before stop(), so the metering loop stops reading amplitude even when stop()
            // throws, as it does when no audio was captured yet; the recorder is released all the
            // same.
            isRecording = false;

            // Null when recording never started or was already stopped, so repeated calls from
            // onPause(), clicks and notice() do nothing extra.
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // Released even when stop() threw, so the microphone is freed either way.
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True after a user change to the bar until notice() sees a lamp report arrive while no drag
     * is in progress.
     */
    private boolean mSensitivityFromUser = false;
    /**
     * True from touch start until 300 ms after touch end.
     */
    private boolean mSensitivityMove = false;
    /**
     * True only between a successful start() and the next stopVoice(); it gates every
     * getMaxAmplitude() call.
     */
    private boolean isRecording = false;


    /**
     * Set by onResume() and cleared by onPause(); run() reschedules itself only while it is true,
     * which ends the chain once the fragment pauses.
     */
    private boolean isRunnable = false;
    /**
     * Runs every 200 ms while resumed. With the phone source it meters and sends the level; with
     * the external source it only animates the gauge.
     */
    private Runnable mMicRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunnable) {
                if (isRecording) {
                    int db = 0;// 分贝

                    // getMaxAmplitude() returns the peak since its previous call, so each tick
                    // measures roughly the last 200 ms, on a scale up to 32767.
                    double ratio = mMediaRecorder.getMaxAmplitude();
                    // A reading of 0 or 1 keeps db at 0 instead of taking log10(0).
                    if (ratio > 1) {
                        // Example: peak 1000 gives 20 × 3 = 60; peak 32767 gives 90.
                        db = (int) (20 * Math.log10(ratio));
                    }

                    // Maps 35..98 dB onto 0..100. Example: 60 gives 25 × 100 / 63 = 39; 90 gives
                    // 87; any value below 35 is clamped to 0.
                    int percent = (int) ((double) (db - 35) * 100 / 63);
                    if (percent < 0) {
                        percent = 0;
                    } else if (percent > 100) {
                        percent = 100;
                    }

                    // Fills the shared OrderSet array in place: byte 5 carries the level, and
                    // bytes 2–4 are set to one of the seven patterns of 0xff and 0x00 that are not
                    // all 0x00, picked uniformly.
                    byte[] bytes = OrderSet.write_android_mic;
                    bytes[5] = (byte) percent;

                    Random random = new Random();
                    switch (random.nextInt(7)) {
                        case 0:
                            bytes[2] = (byte) 0xff;
                            bytes[3] = (byte) 0x00;
                            bytes[4] = (byte) 0x00;
                            break;
                        case 1:
                            bytes[2] = (byte) 0x00;
                            bytes[3] = (byte) 0xff;
                            bytes[4] = (byte) 0x00;
                            break;
                        case 2:
                            bytes[2] = (byte) 0x00;
                            bytes[3] = (byte) 0x00;
                            bytes[4] = (byte) 0xff;
                            break;
                        case 3:
                            bytes[2] = (byte) 0xff;
                            bytes[3] = (byte) 0xff;
                            bytes[4] = (byte) 0x00;
                            break;
                        case 4:
                            bytes[2] = (byte) 0xff;
                            bytes[3] = (byte) 0x00;
                            bytes[4] = (byte) 0xff;
                            break;
                        case 5:
                            bytes[2] = (byte) 0x00;
                            bytes[3] = (byte) 0xff;
                            bytes[4] = (byte) 0xff;
                            break;
                        case 6:
                            bytes[2] = (byte) 0xff;
                            bytes[3] = (byte) 0xff;
                            bytes[4] = (byte) 0xff;
                            break;
                    }

                    // Sent on every tick while recording, even when the level is 0.
                    mMainListener.writeData(bytes);

                    tv_voice.setText(percent + "%");
                    rsb_voice.setProgress(percent);
                } else if (ctv_external_mic.isChecked()) {
                    Random random = new Random();
                    int percent = random.nextInt(80) + 20;

                    tv_voice.setText(percent + "%");
                    rsb_voice.setProgress(percent);
                }

                // Rescheduled on every tick while running, even when neither branch applies, so
                // the loop resumes metering as soon as recording starts.
                mHandler.postDelayed(this, 200);
            }
        }
    };


    // The twelve-mode grid shows for these clients; the others show one row of four modes.
    private boolean showsTwelveModes() {
        // Prefix match, so any longer id beginning with either value also gets the grid.
        return mClient.startsWith("5a444843000001") || mClient.startsWith("5a4400d9035f64");
    }

    @Override
    public void onResume() {
        super.onResume();

        mMainListener.pausePlayer();

        isRunnable = true;
        // Starts the loop at once rather than after the first delay.
        mHandler.post(mMicRunnable);

        try {
            // setProgress() from code reaches onProgressChanged with fromUser false, so only the
            // label updates and nothing is sent.
            sb_sensitivity.setProgress(mSpUtil.getSensitivity());

            // Source 0 is the phone microphone; any other stored value is handled as external.
            if (mSpUtil.getMic() == 0) {
                ctv_external_mic.setChecked(false);
                ctv_phone_mic.setChecked(true);
                xrg_external_mic_mode.setVisibility(View.INVISIBLE);

                startVoice();
            } else {
                ctv_external_mic.setChecked(true);
                ctv_phone_mic.setChecked(false);
                xrg_external_mic_mode.setVisibility(View.VISIBLE);

                stopVoice();
    
                // Same mapping as in notice(); a stored value outside 0..11 leaves every mode
                // button as it was.
                switch (mSpUtil.getExternalMicMode()) {
                    case 0:
                        rbt_energy1.setChecked(true);
                        break;
                    case 1:
                        // On the four-mode row, modes 1..3 check the first button of the rhythm,
                        // spectrum and roll groups.
                        if (showsTwelveModes())
                            rbt_energy2.setChecked(true);
                        else
                            rbt_rhythm1.setChecked(true);
                        break;
                    case 2:
                        if (showsTwelveModes())
                            rbt_energy3.setChecked(true);
                        else
                            rbt_spectrum1.setChecked(true);
                        break;
                    case 3:
                        if (showsTwelveModes())
                            rbt_rhythm1.setChecked(true);
                        else
                            rbt_roll1.setChecked(true);
                        break;
                    case 4:
                        rbt_rhythm2.setChecked(true);
                        break;
                    case 5:
                        rbt_rhythm3.setChecked(true);
                        break;
                    case 6:
                        rbt_spectrum1.setChecked(true);
                        break;
                    case 7:
                        rbt_spectrum2.setChecked(true);
                        break;
                    case 8:
                        rbt_spectrum3.setChecked(true);
                        break;
                    case 9:
                        rbt_roll1.setChecked(true);
                        break;
                    case 10:
                        rbt_roll2.setChecked(true);
                        break;
                    case 11:
                        rbt_roll3.setChecked(true);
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
        // Stops recording before the loop is removed; clearing isRecording first means any tick
        // that still runs does not read amplitude.
        stopVoice();
        // Drops the pending tick; clearing isRunnable below also stops a tick already running from
        // rescheduling.
        mHandler.removeCallbacks(mMicRunnable);

        isRunnable = false;
    }

    @Override
    public void notice(String address, UUID uuid, byte[] bytes) {
        try {
            String data = Convert.bytesToHexString(bytes).toUpperCase().substring(12);

            // Mirrors the phone-source click but sends nothing back to the lamp.
            if (data.startsWith(OrderSet.notice_phone_mic)) {
                ctv_external_mic.setChecked(false);
                ctv_phone_mic.setChecked(true);
                xrg_external_mic_mode.setVisibility(View.INVISIBLE);

                mSpUtil.setMic(0);

                startVoice();
            }
            else if (data.startsWith(OrderSet.notice_external_mic)) {
                ctv_external_mic.setChecked(true);
                ctv_phone_mic.setChecked(false);
                xrg_external_mic_mode.setVisibility(View.VISIBLE);

                mSpUtil.setMic(1);

                stopVoice();
            }
            else if (data.startsWith(OrderSet.notice_external_mic_mode) && bytes.length >= 9) {
                int mode = Integer.parseInt(data.substring(4, 6), 16);
    
                // Stored as reported. A four-mode lamp's 1..3 is kept as is, which the switch
                // below and onResume() map to the first rhythm, spectrum and roll buttons.
                mSpUtil.setExternalMicMode(mode);
    
                switch (mode) {
                    case 0:
                        rbt_energy1.setChecked(true);
                        break;
                    case 1:
                        if (showsTwelveModes())
                            rbt_energy2.setChecked(true);
                        else
                            rbt_rhythm1.setChecked(true);
                        break;
                    case 2:
                        if (showsTwelveModes())
                            rbt_energy3.setChecked(true);
                        else
                            rbt_spectrum1.setChecked(true);
                        break;
                    case 3:
                        if (showsTwelveModes())
                            rbt_rhythm1.setChecked(true);
                        else
                            rbt_roll1.setChecked(true);
                        break;
                    case 4:
                        rbt_rhythm2.setChecked(true);
                        break;
                    case 5:
                        rbt_rhythm3.setChecked(true);
                        break;
                    case 6:
                        rbt_spectrum1.setChecked(true);
                        break;
                    case 7:
                        rbt_spectrum2.setChecked(true);
                        break;
                    case 8:
                        rbt_spectrum3.setChecked(true);
                        break;
                    case 9:
                        rbt_roll1.setChecked(true);
                        break;
                    case 10:
                        rbt_roll2.setChecked(true);
                        break;
                    case 11:
                        rbt_roll3.setChecked(true);
                        break;
                }
            }
            else if (data.startsWith(OrderSet.notice_sensitivity) && data.length() >= 6) {
                // Converted back to progress units. Example on a 1..8 client: a report of 05
                // stores 4, which the bar shows as 5.
                int sensitivity = Integer.parseInt(data.substring(4, 6), 16) - mSensitivityStart;
    
                mSpUtil.setSensitivity(sensitivity);
    
                // An echo of the user's own change never moves the thumb. Once the finger is up,
                // the flag is cleared, so the next report moves it. During a drag, reports are
                // stored but not shown.
                if (mSensitivityFromUser) {
                    if (!mSensitivityMove)
                        mSensitivityFromUser = false;
                } else {
                    if (!mSensitivityMove)
                        sb_sensitivity.setProgress(sensitivity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
