package com.valnera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Radio group over RadioButtons nested at any depth, e.g. in rows of a grid. Checking one, by the
 * user or in code, unchecks the one checked before and reports the new button's id.
 */
public class XRadioGroup extends LinearLayout {

    /* 当前选中的按钮 */
    private CompoundButton mCheckedButton;

    /* 监听 */
    private OnCheckedChangeListener mListener;

    private CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking the previous button below comes back here with false and is ignored.
            if (!isChecked) {
                return;
            }
            CompoundButton previous = mCheckedButton;
            mCheckedButton = buttonView;
            if (previous != null && previous != buttonView) {
                previous.setChecked(false);
            }
            if (mListener != null) {
                mListener.onCheckedChanged(XRadioGroup.this, buttonView.getId());
            }
        }
    };

    public XRadioGroup(Context context) {
        this(context, null);
    }

    public XRadioGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Inflation adds each row after its own children, so the buttons inside are found here.
        hookRadioButtons(child);
    }

    private void hookRadioButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            if (button.isChecked()) {
                if (mCheckedButton != null) {
                    mCheckedButton.setChecked(false);
                }
                mCheckedButton = button;
            }
            button.setOnCheckedChangeListener(mChildListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hookRadioButtons(group.getChildAt(i));
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(XRadioGroup group, int checkedId);
    }
}
