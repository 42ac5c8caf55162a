/*
 * Connects a motor-settings screen to a device: two sliders and six mode buttons turn user input
 * into commands whose third byte carries the chosen value, sent through the listener's writeData.
 * In the other direction, notice() parses incoming reports into the sliders, the mode image and
 * SpUtil storage. User changes are written after a short Handler delay, and onResume restores the
 * stored values into the views. The FromUser and Move flags are shared between the slider
 * listeners and notice(), so a device report does not pull a slider back while the user is still
 * adjusting it. Speed is handled as five steps, 0 to 4, each paired with one byte and one seconds
 * label.
 */
package com.valnera.app.lampcontrol.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.bt.Convert;

import java.util.UUID;

public class MotorFragment extends BaseFragment{

    private ImageView iv_motor_mode;

    private SeekBar sb_speed;
    private TextView tv_speed_value;
    private SeekBar sb_sensitivity;
    private TextView tv_sensitivity_value;
    private TextView tv_remark;//备注
    private TextView tv_region_one;//区域一
    private TextView tv_region_two;//区域二
    private TextView tv_region_both;//双区域
    private TextView tv_region_forward;//前进模式
    private TextView tv_music_rhythm;//音乐节奏
    private View mRootView;

    /**
     * Created in onCreateView with the no-argument constructor, so it posts onto the thread that
     * builds the views, the main thread, where the delayed runnables also touch views.
     */
    private Handler mHandler;
    private SpUtil mSpUtil;

    /**
     * Holds the fromUser value of the latest speed change. While it is true, notice() stores a
     * reported speed but leaves the slider alone, and clears the flag on the first report after
     * dragging has ended.
     */
    private boolean mSpeedFromUser = false;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch of the speed slider; notice()
     * skips slider updates while it is set.
     */
    private boolean mSpeedMove = false;
    /**
     * Same roles as the speed pair, except that mSensitivityMove is cleared only inside the
     * delayed write 300 ms after the touch ends.
     */
    private boolean mSensitivityFromUser = false;
    private boolean mSensitivityMove = false;

    // While the speed bar is being dragged, resends the speed command every 200 ms
    private final Runnable mSpeedMoveRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecked on each run, so the repeating post stops by itself once mSpeedMove is
            // false.
            if (mSpeedMove) {
                // No copy is made: assigning speed[2] changes the third byte of the OrderSet array
                // itself, so that byte keeps the last value written by any of the speed paths.
                byte[] speed = OrderSet.write_motor_speed;
                // Progress 0 to 4 maps to 0x08, 0x0D, 0x12, 0x15 or 0x1A. For example, step 3
                // gives 0x15, which is 21, matching the "21s" label for that step. Any other
                // progress leaves the byte as it was.
                switch (sb_speed.getProgress()) {
                    case 0:
                        speed[2] = 0x08;
                        mMainListener.writeData(speed);
                        break;
                    case 1:
                        speed[2] = 0x0D;
                        mMainListener.writeData(speed);
                        break;
                    case 2:
                        speed[2] = 0x12;
                        mMainListener.writeData(speed);
                        break;
                    case 3:
                        speed[2] = 0x15;
                        mMainListener.writeData(speed);
                        break;
                    case 4:
                        speed[2] = 0x1A;
                        mMainListener.writeData(speed);
                        break;
                }
                mMainListener.writeData(speed);
                mHandler.postDelayed(this, 200);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and its listeners are built once and kept in mRootView, so a later
        // onCreateView reuses the same views and their state instead of inflating again.
        if (mRootView == null){
            mSpUtil = SpUtil.getInstance(getContext());
            mRootView = inflater.inflate(R.layout.fragment_motor, container, false);
            iv_motor_mode = mRootView.findViewById(R.id.iv_motor_mode);
            tv_speed_value = mRootView.findViewById(R.id.tv_speed_value);
            tv_sensitivity_value = mRootView.findViewById(R.id.tv_sensitivity_value);
            sb_speed = mRootView.findViewById(R.id.sb_speed);
            sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Recorded before the label changes, so notice() can tell whether the last
                    // change came from a touch or from a setProgress call.
                    mSpeedFromUser = fromUser;
                    // Updates only the label. It reads the slider rather than the progress
                    // argument; both give the same step here.
                    switch (sb_speed.getProgress()) {
                        case 0:
                            tv_speed_value.setText("8s");
                            break;
                        case 1:
                            tv_speed_value.setText("13s");
                            break;
                        case 2:
                            tv_speed_value.setText("18s");
                            break;
                        case 3:
                            tv_speed_value.setText("21s");
                            break;
                        case 4:
                            tv_speed_value.setText("26s");
                            break;
                    }
                    // Only touches schedule a write, so setProgress from notice() or onResume
                    // changes the label without echoing the value back. Each user step posts its
                    // own runnable, so a fast drag across several steps queues one write per step,
                    // each 200 ms after its change.
                    if (fromUser)
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //设置指令
                            byte[] speed = OrderSet.write_motor_speed;
                            //0~4
                            switch (progress) {
                                case 0:
                                    speed[2] = 0x08;
                                    tv_speed_value.setText("8s");
                                    mSpUtil.setMotorSpeed(0x08);
                                    break;
                                case 1:
                                    speed[2] = 0x0D;
                                    tv_speed_value.setText("13s");
                                    mSpUtil.setMotorSpeed(0x0D);
                                    break;
                                case 2:
                                    speed[2] = 0x12;
                                    tv_speed_value.setText("18s");
                                    mSpUtil.setMotorSpeed(0x12);
                                    break;
                                case 3:
                                    speed[2] = 0x15;
                                    tv_speed_value.setText("21s");
                                    mSpUtil.setMotorSpeed(0x15);
                                    break;
                                case 4:
                                    speed[2] = 0x1A;
                                    tv_speed_value.setText("26s");
                                    mSpUtil.setMotorSpeed(0x1A);
                                    break;
                            }
                            // Writes the step captured when the runnable was posted, not the
                            // current slider position, and saves the same byte in SpUtil for
                            // onResume. For example, progress 1 sends 0x0D, shows "13s" and stores
                            // 13.
                            mMainListener.writeData(speed);
                        }
                    }, 200);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mSpeedMove = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A final write 300 ms after release uses the slider's position at that
                    // moment, so the resting step is sent again after the 200 ms per-step writes
                    // have fired.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //设置指令
                            byte[] speed = OrderSet.write_motor_speed;
                            switch (sb_speed.getProgress()) {
                                case 0:
                                    speed[2] = 0x08;
                                    mMainListener.writeData(speed);
                                    break;
                                case 1:
                                    speed[2] = 0x0D;
                                    mMainListener.writeData(speed);
                                    break;
                                case 2:
                                    speed[2] = 0x12;
                                    mMainListener.writeData(speed);
                                    break;
                                case 3:
                                    speed[2] = 0x15;
                                    mMainListener.writeData(speed);
                                    break;
                                case 4:
                                    speed[2] = 0x1A;
                                    mMainListener.writeData(speed);
                                    break;
                            }
                            mMainListener.writeData(speed);
                        }
                    }, 300);
                    // Cleared at once rather than in the delayed runnable, so notice() may move
                    // the speed slider again before the final write is sent.
                    mSpeedMove = false;
                }
            });
            sb_sensitivity = mRootView.findViewById(R.id.sb_sensitivity);
            sb_sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, final boolean fromUser) {
                    // Unlike speed, the label is the raw progress number, with no lookup table.
                    mSensitivityFromUser = fromUser;
                    tv_sensitivity_value.setText(String.valueOf(progress));

                    if (fromUser)
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //设置指令
                            byte[] sensitivity = OrderSet.write_sensitivity;
                            // The cast keeps only the low eight bits. Progress is read when the
                            // runnable runs, so each queued write sends the slider's position at
                            // run time rather than the step that scheduled it.
                            sensitivity[2] = (byte) sb_sensitivity.getProgress();
                            mMainListener.writeData(sensitivity);
                            // update local data
                            mSpUtil.setSensitivity(sb_sensitivity.getProgress());
                        }
                    }, 200);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mSensitivityMove = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the flag here keeps notice() from moving the slider until
                            // the final value has been written.
                            mSensitivityMove = false;
                            //设置指令
                            byte[] sensitivity = OrderSet.write_sensitivity;
                            sensitivity[2] = (byte) sb_sensitivity.getProgress();
                            mMainListener.writeData(sensitivity);
                            // update local data
                            mSpUtil.setSensitivity(sb_sensitivity.getProgress());
                        }
                    }, 300);
                }
            });
            // Created after the listeners are registered; the listeners use mHandler only when a
            // touch event arrives, after onCreateView has returned.
            mHandler = new Handler();


            tv_remark = mRootView.findViewById(R.id.tv_remark);
            tv_remark.setOnClickListener(mOnClickListener);
            tv_region_one = mRootView.findViewById(R.id.tv_region_one);
            tv_region_one.setOnClickListener(mOnClickListener);
            tv_region_two = mRootView.findViewById(R.id.tv_region_two);
            tv_region_two.setOnClickListener(mOnClickListener);
            tv_region_both = mRootView.findViewById(R.id.tv_region_both);
            tv_region_both.setOnClickListener(mOnClickListener);
            tv_region_forward = mRootView.findViewById(R.id.tv_region_forward);
            tv_region_forward.setOnClickListener(mOnClickListener);
            tv_music_rhythm = mRootView.findViewById(R.id.tv_music_rhythm);
            tv_music_rhythm.setOnClickListener(mOnClickListener);
        }

        // A cached root may still be attached to an earlier container, and Android lets a view
        // have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null){
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void notice(String address, UUID uuid, byte[] data) {
        try {
            // Builds upper-case hex text of the whole packet to match the OrderSet prefixes;
            // substring(12) drops the first six bytes, which is twelve hex digits. A packet
            // shorter than six bytes throws here and is caught below.
            String noticeString = Convert.bytesToHexString(data).toUpperCase().substring(12);

            // After the skip, the command prefix is matched and hex digits 4 and 5, the third
            // remaining byte, hold the value. For example, "1A" parses to 26, which selects speed
            // step 4.
            if (noticeString.startsWith(OrderSet.notice_motor_speed) && noticeString.length() >= 6){
                String speed = noticeString.substring(4, 6);
                int value = Integer.parseInt(speed, 16);
                // Stored before the flag checks, so the saved speed follows the device even when
                // the slider is not moved.
                mSpUtil.setMotorSpeed(value);
                // A report that follows a user change is treated as that change's echo. The slider
                // stays put, and the flag resets once dragging is over, so later reports apply
                // again.
                if (mSpeedFromUser){
                    if (!mSpeedMove) mSpeedFromUser = false;
                    return;
                }
                if (mSpeedMove) return;
                // Values outside the five known bytes are stored but leave the slider where it is.
                switch (value){
                    case 0x08:
                        sb_speed.setProgress(0);
                        break;
                    case 0x0D:
                        sb_speed.setProgress(1);
                        break;
                    case 0x12:
                        sb_speed.setProgress(2);
                        break;
                    case 0x15:
                        sb_speed.setProgress(3);
                        break;
                    case 0x1A:
                        sb_speed.setProgress(4);
                        break;
                }
            }else if (noticeString.startsWith(OrderSet.notice_sensitivity) && noticeString.length() >= 6){
                String sensitivity = noticeString.substring(4, 6);
                int value = Integer.parseInt(sensitivity, 16);
                mSpUtil.setSensitivity(value);
                if (mSensitivityFromUser){
                    if (!mSensitivityMove) mSensitivityFromUser = false;
                    return;
                }
                if (mSensitivityMove) return;
                // The parsed byte, 0 to 255, goes straight into setProgress, and SeekBar clamps
                // any value above its maximum.
                sb_sensitivity.setProgress(value);
            }else if (noticeString.startsWith(OrderSet.notice_motor_mode) && noticeString.length() >= 6){
                String md = noticeString.substring(4, 6);
                int value = Integer.parseInt(md, 16);
                // The mode number becomes the drawable's level and is also saved for onResume.
                iv_motor_mode.getDrawable().setLevel(value);
                mSpUtil.setMotorMode(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fragment visible
     */
    @Override
    public void onResume() {
        super.onResume();
        // Any exception is printed and swallowed, so the restores after a failing step are skipped
        // but resuming continues.
        try {
            // Restores values from SpUtil, which notice() and the delayed writes keep up to date.
            // These setProgress calls are not from the user, so nothing is written to the device,
            // and both FromUser flags become false.
            sb_sensitivity.setProgress(mSpUtil.getSensitivity());

            // Uses the same byte-to-step table as notice(); an unknown stored speed leaves the
            // slider unchanged.
            switch (mSpUtil.getMotorSpeed()){
                case 0x08:
                    sb_speed.setProgress(0);
                    break;
                case 0x0D:
                    sb_speed.setProgress(1);
                    break;
                case 0x12:
                    sb_speed.setProgress(2);
                    break;
                case 0x15:
                    sb_speed.setProgress(3);
                    break;
                case 0x1A:
                    sb_speed.setProgress(4);
                    break;
            }
            iv_motor_mode.getDrawable().setLevel(mSpUtil.getMotorMode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The mode byte goes into the OrderSet array without a copy, as with the speed and
            // sensitivity commands.
            byte[] mode = OrderSet.write_motor_mode;
            // Each button sends one mode byte from 0x00 to 0x05. The image and the stored mode are
            // not changed here; they follow only the device's mode notice.
            switch (v.getId()){
                case R.id.tv_remark:
                    //备注
                    mode[2] = 0x00;
                    mMainListener.writeData(mode);
                    break;
                case R.id.tv_region_one:
                    //区域一
                    mode[2] = 0X01;
                    mMainListener.writeData(mode);
                    break;
                case R.id.tv_region_two:
                    //区域二
                    mode[2] = 0x02;
                    mMainListener.writeData(mode);
                    break;
                case R.id.tv_region_both:
                    //双区域
                    mode[2] = 0x03;
                    mMainListener.writeData(mode);
                    break;
                case R.id.tv_region_forward:
                    //前进模式
                    mode[2] = 0x04;
                    mMainListener.writeData(mode);
                    break;
                case R.id.tv_music_rhythm:
                    //音乐节奏
                    mode[2] = 0x05;
                    mMainListener.writeData(mode);
                    break;
            }
        }
    };
}
