/*
 * Shows a bottom-anchored numeric keypad dialog for entering a whole number, typing digits at the
 * cursor of an EditText. Confirm checks that the text is present, parses as an int and lies within
 * the range from setRange, both ends included, and shows an error prompt otherwise. A valid value
 * has its two low bytes stored at indexes 2 and 3 of OrderSet.write_light_belt_length, which is
 * sent through MainListener.writeData; only when writeData returns true is the OnConfirmListener
 * told the value. The dialog stays open after confirm and closes on cancel.
 */
package com.valnera.app.lampcontrol.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.fragment.MainListener;
import com.valnera.bt.Convert;

public class SetPointDialog extends AlertDialog {
    private TextView tv_prompt;
    private EditText et_value;
    private TextView bt_one;
    private TextView bt_two;
    private TextView bt_three;
    private TextView bt_four;
    private TextView bt_five;
    private TextView bt_six;
    private TextView bt_seven;
    private TextView bt_eight;
    private TextView bt_nine;
    private TextView bt_zero;
    private TextView bt_clear;
    private TextView bt_backspace;
    private TextView bt_cancel;
    private TextView bt_confirm;
    private TextView tv_min;
    private TextView tv_max;

    private View mRootView;

    /**
     * Defaults used until setRange is called; confirm accepts values from mMin to mMax, both ends
     * included.
     */
    private int mMin = 10;
    private int mMax = 2048;

    /**
     * A no-op listener by default, so confirm can call it even when setOnConfirmListener was never
     * called.
     */
    private OnConfirmListener mListener = new OnConfirmListener() {
        @Override
        public void OnConfirm(int max) {
        }
    };
    private MainListener mMainListener;

    public SetPointDialog(@NonNull Context context, MainListener listener) {
        super(context);

        mMainListener = listener;

        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_number_input, null);

        tv_prompt = mRootView.findViewById(R.id.tv_prompt);
        et_value = mRootView.findViewById(R.id.et_value);
        bt_one       = mRootView.findViewById(R.id.bt_one);
        // Every key is wired to one click listener that switches on the view id.
        bt_one.setOnClickListener(mOnClickListener);
        bt_two       = mRootView.findViewById(R.id.bt_two);
        bt_two.setOnClickListener(mOnClickListener);
        bt_three     = mRootView.findViewById(R.id.bt_three);
        bt_three.setOnClickListener(mOnClickListener);
        bt_four      = mRootView.findViewById(R.id.bt_four);
        bt_four.setOnClickListener(mOnClickListener);
        bt_five      = mRootView.findViewById(R.id.bt_five);
        bt_five.setOnClickListener(mOnClickListener);
        bt_six       = mRootView.findViewById(R.id.bt_six);
        bt_six.setOnClickListener(mOnClickListener);
        bt_seven     = mRootView.findViewById(R.id.bt_seven);
        bt_seven.setOnClickListener(mOnClickListener);
        bt_eight     = mRootView.findViewById(R.id.bt_eight);
        bt_eight.setOnClickListener(mOnClickListener);
        bt_nine      = mRootView.findViewById(R.id.bt_nine);
        bt_nine.setOnClickListener(mOnClickListener);
        bt_zero      = mRootView.findViewById(R.id.bt_zero);
        bt_zero.setOnClickListener(mOnClickListener);
        bt_clear     = mRootView.findViewById(R.id.bt_clear);
        bt_clear.setOnClickListener(mOnClickListener);
        bt_backspace = mRootView.findViewById(R.id.bt_backspace);
        bt_backspace.setOnClickListener(mOnClickListener);
        bt_cancel    = mRootView.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(mOnClickListener);
        bt_confirm   = mRootView.findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(mOnClickListener);

        tv_min = mRootView.findViewById(R.id.tv_min);
        tv_max = mRootView.findViewById(R.id.tv_max);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside and the back key do not close the dialog; the cancel key calls dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(mRootView);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Transparent background, full width, anchored to the bottom of the screen with height
            // fitting the keypad.
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Read before each key action: digits are inserted and backspace deletes at this
            // cursor position, so editing in the middle of the text works.
            int selectionStart = et_value.getSelectionStart();
            Editable text = et_value.getText();
            switch (v.getId()) {
                case R.id.bt_one:
                    text.insert(selectionStart,"1");
                    break;
                case R.id.bt_two:
                    text.insert(selectionStart,"2");
                    break;
                case R.id.bt_three:
                    text.insert(selectionStart,"3");
                    break;
                case R.id.bt_four:
                    text.insert(selectionStart,"4");
                    break;
                case R.id.bt_five:
                    text.insert(selectionStart,"5");
                    break;
                case R.id.bt_six:
                    text.insert(selectionStart,"6");
                    break;
                case R.id.bt_seven:
                    text.insert(selectionStart,"7");
                    break;
                case R.id.bt_eight:
                    text.insert(selectionStart,"8");
                    break;
                case R.id.bt_nine:
                    text.insert(selectionStart,"9");
                    break;
                case R.id.bt_zero:
                    text.insert(selectionStart,"0");
                    break;
                case R.id.bt_backspace:
                    // At position 0 there is no character before the cursor, and -1 means no
                    // cursor, so nothing is deleted.
                    if (selectionStart < 1) break;
                    text.delete(selectionStart - 1, selectionStart);
                    break;
                case R.id.bt_clear:
                    text.clear();
                    break;
                case R.id.bt_confirm:
                    if (TextUtils.isEmpty(et_value.getText())) {
                        tv_prompt.setText(R.string.can_not_be_null);
                        break;
                    }
                    // With keypad digits alone, parsing fails only when the number is too large
                    // for an int, for example 99999999999; that and any other unparseable text
                    // from setValue are reported as out of range.
                    int max;
                    try {
                        max = Integer.valueOf(et_value.getText().toString());
                    } catch (NumberFormatException e) {
                        tv_prompt.setText(R.string.out_of_range);
                        break;
                    }
                    // Example with the defaults: 9 is rejected, 10 and 2048 pass, 2049 is
                    // rejected.
                    if (max < mMin) {
                        tv_prompt.setText(R.string.out_of_range);
                        break;
                    }
                    if (max > mMax) {
                        tv_prompt.setText(R.string.out_of_range);
                        break;
                    }
                    // A valid value resets the prompt from any earlier error back to the input
                    // hint before sending.
                    tv_prompt.setText(R.string.input_value);

                    // The two low bytes of the big-endian value go into bytes 2 and 3 of the command
                    byte[] bytes = Convert.intToBytes4Big(max);
                    // Example: 300 is 0x012C, so byte 2 becomes 0x01 and byte 3 becomes 0x2C; only
                    // values up to 65535 fit in the two stored bytes. The OrderSet array is filled
                    // in place.
                    byte[] write_light_belt_length = OrderSet.write_light_belt_length;
                    write_light_belt_length[2] = bytes[2];
                    write_light_belt_length[3] = bytes[3];
                    // The listener hears the value only if writeData reports success; on failure
                    // neither the listener nor the prompt shows it.
                    if (mMainListener.writeData(write_light_belt_length)) {
                        mListener.OnConfirm(max);
                    }
                    break;
                case R.id.bt_cancel:
                    dismiss();
                    break;
            }

        }
    };


    /**
     * Replaces the field text, for example with the current setting; confirm still validates
     * whatever is there.
     */
    public void setValue(String value) {
        et_value.setText(value);
    }

    /**
     * Sets the bounds confirm checks and the labels drawn as "min~" and "~max"; the visibility
     * flag only shows or hides those labels and leaves the range check in force.
     */
    public void setRange(int min, int max, boolean visibility) {
        mMin = min;
        mMax = max;
        tv_min.setText(min + "~");
        tv_max.setText("~" + max);
        if (visibility) {
            tv_min.setVisibility(View.VISIBLE);
            tv_max.setVisibility(View.VISIBLE);
        } else {
            tv_min.setVisibility(View.GONE);
            tv_max.setVisibility(View.GONE);
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        mListener = listener;
    }

    /**
     * Receives the confirmed value after a successful write; the dialog does not dismiss itself,
     * so the receiver can decide whether to close it.
     */
    public interface OnConfirmListener {
        void OnConfirm(int max);
    }
}
