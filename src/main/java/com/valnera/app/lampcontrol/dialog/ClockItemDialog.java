/*
 * A dialog that shows a ClockItem in two pickers, seven check boxes and an on/off radio pair, and
 * builds a fresh ClockItem from them when confirm is tapped. The constructor inflates the layout
 * and wires every view at once, so setClockItem can fill the controls before show(). onCreate
 * later attaches that same view and sizes the window. Confirm passes the new item to whatever
 * listener setOnConfirmListener installed, and the dialog stays up until cancel is tapped or the
 * caller calls dismiss().
 */
package com.valnera.app.lampcontrol.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.adapter.ClockItem;

/**
 * Edits one timer: hour, minute, the seven day flags and whether the light turns on or off.
 * Confirm hands a new ClockItem to OnConfirmListener and leaves the dialog open; only cancel
 * dismisses it.
 */
public class ClockItemDialog extends AlertDialog {
    private NumberPicker np_hour;
    private NumberPicker np_minute;
    private CheckBox cb_one;
    private CheckBox cb_two;
    private CheckBox cb_three;
    private CheckBox cb_four;
    private CheckBox cb_five;
    private CheckBox cb_six;
    private CheckBox cb_seven;
    private RadioButton rb_turn_on;
    private RadioButton rb_turn_off;
    private TextView tv_cancel;
    private TextView tv_confirm;

    /**
     * Inflated once in the constructor and given to setContentView in onCreate, so the views found
     * from it are the ones on screen.
     */
    private View mRootView;

    /**
     * The item being edited. Confirm copies its serial and on/off state into a new item, so this
     * one is never changed.
     */
    private ClockItem mClockItem = new ClockItem();

    /**
     * A do-nothing default, so tapping confirm before setOnConfirmListener is called simply
     * discards the result.
     */
    private OnConfirmListener mListener = new OnConfirmListener() {
        @Override
        public void OnConfirm(ClockItem clockItem) {
        }
    };

    public ClockItemDialog(@NonNull Context context) {
        super(context);

        // Inflated with no parent, so the root's own layout_ attributes are ignored; onCreate sets
        // the window's size instead.
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_clock_item, null);

        np_hour = mRootView.findViewById(R.id.np_hour);
        // These ranges bound what confirm can return: hour 0 to 23, minute 0 to 59.
        np_hour.setMinValue(0);
        np_hour.setMaxValue(23);
        np_minute = mRootView.findViewById(R.id.np_minute);
        np_minute.setMinValue(0);
        np_minute.setMaxValue(59);
        cb_one = mRootView.findViewById(R.id.cb_one);
        cb_two = mRootView.findViewById(R.id.cb_two);
        cb_three = mRootView.findViewById(R.id.cb_three);
        cb_four = mRootView.findViewById(R.id.cb_four);
        cb_five = mRootView.findViewById(R.id.cb_five);
        cb_six = mRootView.findViewById(R.id.cb_six);
        cb_seven = mRootView.findViewById(R.id.cb_seven);
        rb_turn_on = mRootView.findViewById(R.id.rb_turn_on);
        rb_turn_off = mRootView.findViewById(R.id.rb_turn_off);
        tv_cancel = mRootView.findViewById(R.id.tv_cancel);
        // Both text buttons share mOnClickListener, which tells them apart by view id. It is a
        // field initializer, so it is already set when this constructor body runs, even though it
        // is declared further down.
        tv_cancel.setOnClickListener(mOnClickListener);
        tv_confirm = mRootView.findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this off, tapping outside the dialog does nothing.
        setCanceledOnTouchOutside(false);
        // The back key does not close the dialog; only tv_cancel does, and confirm leaves it open.
        setCancelable(false);
        // onCreate runs on the first show(), after setClockItem may already have filled these
        // views.
        setContentView(mRootView);

        Window window = getWindow();
        if (window != null) {
            // With a transparent window background, only the layout's own background shows. The
            // dialog is centred, full width, and as tall as its content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_confirm: {
                    // A new object is built, so mClockItem, which the caller may still hold, keeps
                    // its old values until the listener decides what to do with the result.
                    ClockItem tClockItem = new ClockItem();
                    // No control shows the serial or the on/off flag, so they are carried over
                    // from the edited item. Before any setClockItem call they come from a default
                    // ClockItem.
                    tClockItem.mSerial = mClockItem.mSerial;
                    tClockItem.mOnOff = mClockItem.mOnOff;
                    tClockItem.mHour = np_hour.getValue();
                    tClockItem.mMinute = np_minute.getValue();
                    // Each day is stored as 1 when checked and 0 otherwise, matching the == 1 test
                    // in setClockItem.
                    tClockItem.mOne = cb_one.isChecked() ? 1 : 0;
                    tClockItem.mTwo = cb_two.isChecked() ? 1 : 0;
                    tClockItem.mThree = cb_three.isChecked() ? 1 : 0;
                    tClockItem.mFour = cb_four.isChecked() ? 1 : 0;
                    tClockItem.mFive = cb_five.isChecked() ? 1 : 0;
                    tClockItem.mSix = cb_six.isChecked() ? 1 : 0;
                    tClockItem.mSeven = cb_seven.isChecked() ? 1 : 0;
                    // The value is 1 only when the turn-on radio is checked. If neither radio was
                    // ever checked, the result is 0.
                    tClockItem.mLightState = rb_turn_on.isChecked() ? 1 : 0;
                    mListener.OnConfirm(tClockItem);
                    break;
                }
                case R.id.tv_cancel:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Fills the controls from the item. Hour and minute outside the pickers' ranges are clamped.
     */
    public void setClockItem(ClockItem clockItem) {
        // The item is kept so that confirm can copy its serial and on/off state.
        mClockItem = clockItem;
        np_hour.setValue(clockItem.mHour);
        np_minute.setValue(clockItem.mMinute);
        cb_one.setChecked(clockItem.mOne == 1);
        cb_two.setChecked(clockItem.mTwo == 1);
        cb_three.setChecked(clockItem.mThree == 1);
        cb_four.setChecked(clockItem.mFour == 1);
        cb_five.setChecked(clockItem.mFive == 1);
        cb_six.setChecked(clockItem.mSix == 1);
        cb_seven.setChecked(clockItem.mSeven == 1);
        // Any value other than 1, not just 0, selects turn off.
        if (clockItem.mLightState == 1) {
            rb_turn_on.setChecked(true);
        } else {
            rb_turn_off.setChecked(true);
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        mListener = listener;
    }

    public interface OnConfirmListener {
        void OnConfirm(ClockItem clockItem);
    }
}
