/*
 * Shows a dialog with red, green and blue seek bars plus one-step minus and plus buttons, and
 * sends the chosen color by filling bytes 3 to 5 of OrderSet.write_rgb_light and passing it to
 * MainListener.writeData. Outside code feeds device readings back through updateRGB, which
 * refreshes the value labels and moves each bar unless the user is dragging it or has just changed
 * it. Per-color flags shared between the seek bar listener and updateRGB carry that state:
 * onStartTrackingTouch sets the move flag, onProgressChanged records whether a change came from
 * the user, and a delayed runnable after release clears the move flag and sends the final values.
 * Views are looked up in the constructor, so updateRGB can be called before the dialog is shown.
 */
package com.valnera.app.lampcontrol.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.fragment.MainListener;

public class RgbDialog extends AlertDialog {
    private ImageView iv_red_down;
    private ImageView iv_red_add;
    private ImageView iv_green_down;
    private ImageView iv_green_add;
    private ImageView iv_blue_down;
    private ImageView iv_blue_add;
    private SeekBar sb_rgb_red;
    private SeekBar sb_rgb_green;
    private SeekBar sb_rgb_blue;
    private TextView tv_cancel;
    private TextView tv_confirm;
    private TextView tv_rgb_blue_value;
    private TextView tv_rgb_red_value;
    private TextView tv_rgb_green_value;

    private View mRootView;
    private MainListener mMainListener;
    private Handler mHandler;
    /**
     * Each FromUser flag is true when the last progress change of that bar came from a touch; each
     * Move flag is true from the start of a drag until 300 ms after release. updateRGB reads both
     * to decide whether a device value may move the bar.
     */
    private boolean mRedBarFromUser = false;
    private boolean mRedBarMove = false;
    private boolean mGreenBarFromUser = false;
    private boolean mGreenBarMove = false;
    private boolean mBlueBarFromUser = false;
    private boolean mBlueBarMove = false;

    public RgbDialog(@NonNull Context context, MainListener listener) {
        super(context);
        mMainListener = listener;

        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // every delayed send below runs on that thread and reads the seek bars there.
        mHandler = new Handler();

        // Inflated with no parent and kept until onCreate hands it to setContentView; all views
        // below are found in this tree, not in the dialog window.
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_rgb, null);

        iv_red_down  = mRootView.findViewById(R.id.iv_red_down);
        iv_red_add   = mRootView.findViewById(R.id.iv_red_add);
        iv_green_down= mRootView.findViewById(R.id.iv_green_down);
        iv_green_add = mRootView.findViewById(R.id.iv_green_add);
        iv_blue_down = mRootView.findViewById(R.id.iv_blue_down);
        iv_blue_add  = mRootView.findViewById(R.id.iv_blue_add);
        sb_rgb_red   = mRootView.findViewById(R.id.sb_rgb_red);
        sb_rgb_green = mRootView.findViewById(R.id.sb_rgb_green);
        sb_rgb_blue  = mRootView.findViewById(R.id.sb_rgb_blue);
        tv_confirm   = mRootView.findViewById(R.id.tv_confirm);
        tv_cancel    = mRootView.findViewById(R.id.tv_cancel);
        tv_rgb_blue_value = mRootView.findViewById(R.id.tv_rgb_blue_value);
        tv_rgb_red_value = mRootView.findViewById(R.id.tv_rgb_red_value);
        tv_rgb_green_value = mRootView.findViewById(R.id.tv_rgb_green_value);

        // Both text buttons and all six step buttons share one click listener that switches on the
        // view id.
        tv_cancel.setOnClickListener(mOnClickListener);
        tv_confirm.setOnClickListener(mOnClickListener);

        iv_red_down.setOnClickListener(mOnClickListener);
        iv_red_add.setOnClickListener(mOnClickListener);
        iv_blue_add.setOnClickListener(mOnClickListener);
        iv_blue_down.setOnClickListener(mOnClickListener);
        iv_green_add.setOnClickListener(mOnClickListener);
        iv_green_down.setOnClickListener(mOnClickListener);

        sb_rgb_red.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        sb_rgb_green.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        sb_rgb_blue.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither a touch outside nor the back key closes the dialog; it closes through dismiss,
        // which the confirm and cancel buttons call.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(mRootView);

        Window window = getWindow();
        if (window != null) {
            // The transparent window background lets the layout draw its own background, and the
            // attributes center the dialog at full screen width with height fitting the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

    }

    /**
     * Labels always take the new numbers, but a bar is moved only when neither its Move flag nor
     * its FromUser flag is set; the first call after a user change skips that bar and clears its
     * FromUser flag if the drag has ended, so the next call moves it again. Any exception is
     * printed and swallowed.
     */
    public void updateRGB(int red, int green, int blue) {
        try {
            tv_rgb_red_value.setText("" + red);
            tv_rgb_green_value.setText("" + green);
            tv_rgb_blue_value.setText("" + blue);

            // Bars the user is dragging or has just changed are not overwritten by device values
            if (mRedBarFromUser) {
                // Example: the user drags red to 120 and releases; 300 ms later the Move flag
                // clears. The next call with red 118 leaves the bar at 120 and clears FromUser; a
                // following call with 118 sets the bar to 118.
                if (!mRedBarMove) {
                    mRedBarFromUser = false;
                }
            } else {
                if (!mRedBarMove) {
                    // setProgress here raises onProgressChanged with fromUser false when the value
                    // changes, which keeps the flag false and posts no send, so device readings
                    // are not echoed back to the device.
                    sb_rgb_red.setProgress(red);
                }
            }
            if (mGreenBarFromUser) {
                if (!mGreenBarMove) {
                    mGreenBarFromUser = false;
                }
            } else {
                if (!mGreenBarMove) {
                    sb_rgb_green.setProgress(green);
                }
            }
            // Blue uses a combined form with the same effect as red and green: no move while the
            // flag or the drag is set, and the flag is cleared once no drag is active.
            if (!mBlueBarFromUser && !mBlueBarMove) {
                sb_rgb_blue.setProgress(blue);
            }
            if (!mBlueBarMove) {
                mBlueBarFromUser = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each step button sends the current bar values with one channel moved by one, but does not
     * change the bar or its label here; they follow only when updateRGB later reports the device
     * value. The guards keep the stepped value within 0 to 255.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Bytes 3, 4 and 5 of the command carry red, green and blue
            switch (v.getId()) {
                case R.id.iv_red_down:
                    if (sb_rgb_red.getProgress() > 0) {
                        // The array from OrderSet is filled in place, so every send in this class
                        // reuses the same buffer. The byte cast keeps the low eight bits, so 255
                        // is stored as -1, bit pattern 0xFF.
                        byte[] write_rgb_light = OrderSet.write_rgb_light;
                        write_rgb_light[3] = (byte) (sb_rgb_red.getProgress() - 1);
                        write_rgb_light[4] = (byte) (sb_rgb_green.getProgress());
                        write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress());
                        mMainListener.writeData(write_rgb_light);
                    }
                    break;
                case R.id.iv_red_add:
                    if (sb_rgb_red.getProgress() < 255) {
                        byte[] write_rgb_light = OrderSet.write_rgb_light;
                        write_rgb_light[3] = (byte) (sb_rgb_red.getProgress() + 1);
                        write_rgb_light[4] = (byte) (sb_rgb_green.getProgress());
                        write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress());
                        mMainListener.writeData(write_rgb_light);
                    }
                    break;
                case R.id.iv_green_add:
                    if (sb_rgb_green.getProgress() < 255) {
                        byte[] write_rgb_light = OrderSet.write_rgb_light;
                        write_rgb_light[3] = (byte) (sb_rgb_red.getProgress());
                        write_rgb_light[4] = (byte) (sb_rgb_green.getProgress() + 1);
                        write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress());
                        mMainListener.writeData(write_rgb_light);
                    }
                    break;
                case R.id.iv_green_down:
                    if (sb_rgb_green.getProgress() > 0) {
                        byte[] write_rgb_light = OrderSet.write_rgb_light;
                        write_rgb_light[3] = (byte) (sb_rgb_red.getProgress());
                        write_rgb_light[4] = (byte) (sb_rgb_green.getProgress() - 1);
                        write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress());
                        mMainListener.writeData(write_rgb_light);
                    }
                    break;
                case R.id.iv_blue_add:
                    if (sb_rgb_blue.getProgress() < 255) {
                        byte[] write_rgb_light = OrderSet.write_rgb_light;
                        write_rgb_light[3] = (byte) (sb_rgb_red.getProgress());
                        write_rgb_light[4] = (byte) (sb_rgb_green.getProgress());
                        write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress() + 1);
                        mMainListener.writeData(write_rgb_light);
                    }
                    break;
                case R.id.iv_blue_down:
                    if (sb_rgb_blue.getProgress() > 0) {
                        byte[] write_rgb_light = OrderSet.write_rgb_light;
                        write_rgb_light[3] = (byte) (sb_rgb_red.getProgress());
                        write_rgb_light[4] = (byte) (sb_rgb_green.getProgress());
                        write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress() - 1);
                        mMainListener.writeData(write_rgb_light);
                    }
                    break;
                // Confirm sends nothing of its own; like cancel it only closes the dialog.
                case R.id.tv_confirm:
                case R.id.tv_cancel:
                    dismiss();
                    break;
            }

        }
    };

    /**
     * Shared by all three bars; the switch on the bar id picks which label and which flags to
     * update.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.sb_rgb_red:
                    tv_rgb_red_value.setText(String.valueOf(progress));
                    mRedBarFromUser = fromUser;
                    break;
                case R.id.sb_rgb_green:
                    tv_rgb_green_value.setText(String.valueOf(progress));
                    mGreenBarFromUser = fromUser;
                    break;
                case R.id.sb_rgb_blue:
                    tv_rgb_blue_value.setText(String.valueOf(progress));
                    mBlueBarFromUser = fromUser;
                    break;
            }
            // Each user change posts its own send 200 ms later and earlier posts are not
            // cancelled, so a drag sends once per progress event. The runnable reads all three
            // bars when it runs, not the progress passed here. Example: three red events from 10
            // to 13 within 200 ms give three sends, each carrying red 13.
            if (fromUser) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] write_rgb_light = OrderSet.write_rgb_light;
                        write_rgb_light[3] = (byte) (sb_rgb_red.getProgress());
                        write_rgb_light[4] = (byte) (sb_rgb_green.getProgress());
                        write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress());
                        mMainListener.writeData(write_rgb_light);
                    }
                }, 200);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            // Marks the bar as being dragged so updateRGB leaves it alone until the release
            // runnable clears the flag.
            switch (seekBar.getId()) {
                case R.id.sb_rgb_red:
                    mRedBarMove = true;
                    break;
                case R.id.sb_rgb_green:
                    mGreenBarMove = true;
                    break;
                case R.id.sb_rgb_blue:
                    mBlueBarMove = true;
                    break;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // On release the Move flag stays set for 300 ms more, then clears and the final values
            // of all three bars are sent, so device readings that arrive during that window cannot
            // pull the bar back.
            switch (seekBar.getId()) {
                case R.id.sb_rgb_red:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRedBarMove = false;
                            byte[] write_rgb_light = OrderSet.write_rgb_light;
                            write_rgb_light[3] = (byte) (sb_rgb_red.getProgress());
                            write_rgb_light[4] = (byte) (sb_rgb_green.getProgress());
                            write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress());
                            mMainListener.writeData(write_rgb_light);
                        }
                    }, 300);
                    break;
                case R.id.sb_rgb_green:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mGreenBarMove = false;
                            byte[] write_rgb_light = OrderSet.write_rgb_light;
                            write_rgb_light[3] = (byte) (sb_rgb_red.getProgress());
                            write_rgb_light[4] = (byte) (sb_rgb_green.getProgress());
                            write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress());
                            mMainListener.writeData(write_rgb_light);
                        }
                    }, 300);
                    break;
                case R.id.sb_rgb_blue:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBlueBarMove = false;
                            byte[] write_rgb_light = OrderSet.write_rgb_light;
                            write_rgb_light[3] = (byte) (sb_rgb_red.getProgress());
                            write_rgb_light[4] = (byte) (sb_rgb_green.getProgress());
                            write_rgb_light[5] = (byte) (sb_rgb_blue.getProgress());
                            mMainListener.writeData(write_rgb_light);
                        }
                    }, 300);
                    break;

            }
        }
    };

}
