/*
 * Turns input from a power switch, three color wheels, a brightness bar and swatch buttons into
 * byte orders sent through mMainListener.writeData, and reads the lamp's replies in notice to move
 * the same widgets back. Each control keeps a fromUser flag and a drag flag. notice checks both,
 * so a reply never moves a control the user is holding, and the first reply after a user change is
 * absorbed. Values are saved to SpUtil on both paths, and onResume reloads them into the widgets.
 * onCreateView must run before the listeners, notice or onResume touch any view field.
 */
package com.valnera.app.lampcontrol.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.app.lampcontrol.activity.ScanActivity;
import com.valnera.bt.Convert;
import com.valnera.widget.ColorCoolWarmWheel;
import com.valnera.widget.ColorHSVWheel;
import com.valnera.widget.ColorWhiteWheel;
import com.valnera.widget.UIImageView;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements Handler.Callback only so mHandler can be built with this fragment as its callback;
 * every view field below is assigned in onCreateView.
 */
public class KMColorFragment extends BaseFragment implements Handler.Callback {
    /**
     * Argument key read in onCreateView to choose mClient; when it is absent the default below is
     * kept.
     */
    public static final String KM_COLOR_CLIENT = "KM_COLOR_CLIENT";
    /**
     * Passed to ScanActivity as the CLIENT extra and picks the brightness range in onCreateView:
     * the default value gives lamp values 1..100, any other value 0..100.
     */
    private String mClient = "5a4400e201";
    private Switch switch_power;
    private UIImageView uiv_bluetooth;
    private UIImageView uiv_light;
    private UIImageView uiv_color1;
    private UIImageView uiv_color2;
    private UIImageView uiv_color3;
    private UIImageView uiv_color4;
    private UIImageView uiv_color5;
    private UIImageView uiv_color6;
    private UIImageView uiv_yellow;
    private UIImageView uiv_white;
    private UIImageView uiv_cyan;
    private UIImageView uiv_red;
    private UIImageView uiv_green;
    private UIImageView uiv_blue;
    /**
     * Six swatch colors, newest first; loaded from SpUtil in onCreateView, replaced by defaults
     * when fewer than six are stored, and shifted each time the RGB wheel is released.
     */
    private ArrayList<Integer> mCommonColors;
    private ColorHSVWheel rgb_picker;
    private ColorCoolWarmWheel cct_picker;
    private ColorWhiteWheel light_picker;
    private SeekBar bar_brightness;
    private SpUtil mSpUtil;
    private View mRootView;
    private Handler mHandler;
    /**
     * One listener serves every swatch, the cycle button and the Bluetooth button, dispatched by
     * view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                byte[] order;
                switch (v.getId()) {
                    // Swatch case: pause the player, write the swatch's red, green and blue into
                    // bytes 3..5 of the write_rgb_light array, move the RGB wheel to match, then
                    // send. The array is assigned by reference, so the edit lands in the OrderSet
                    // field itself. Cases color2 to color6 differ only in the list index.
                    case R.id.uiv_color1:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) Color.red(mCommonColors.get(0));
                        order[4] = (byte) Color.green(mCommonColors.get(0));
                        order[5] = (byte) Color.blue(mCommonColors.get(0));
                        rgb_picker.setColor(mCommonColors.get(0));
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_color2:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) Color.red(mCommonColors.get(1));
                        order[4] = (byte) Color.green(mCommonColors.get(1));
                        order[5] = (byte) Color.blue(mCommonColors.get(1));
                        rgb_picker.setColor(mCommonColors.get(1));
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_color3:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) Color.red(mCommonColors.get(2));
                        order[4] = (byte) Color.green(mCommonColors.get(2));
                        order[5] = (byte) Color.blue(mCommonColors.get(2));
                        rgb_picker.setColor(mCommonColors.get(2));
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_color4:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) Color.red(mCommonColors.get(3));
                        order[4] = (byte) Color.green(mCommonColors.get(3));
                        order[5] = (byte) Color.blue(mCommonColors.get(3));
                        rgb_picker.setColor(mCommonColors.get(3));
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_color5:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) Color.red(mCommonColors.get(4));
                        order[4] = (byte) Color.green(mCommonColors.get(4));
                        order[5] = (byte) Color.blue(mCommonColors.get(4));
                        rgb_picker.setColor(mCommonColors.get(4));
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_color6:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) Color.red(mCommonColors.get(5));
                        order[4] = (byte) Color.green(mCommonColors.get(5));
                        order[5] = (byte) Color.blue(mCommonColors.get(5));
                        rgb_picker.setColor(mCommonColors.get(5));
                        mMainListener.writeData(order);
                        break;
                    // The fixed-color cases put full-scale 0xff or 0x00 channels into the same
                    // bytes; yellow, for example, sends 0xff, 0xff, 0x00 and sets the wheel to
                    // Color.YELLOW.
                    case R.id.uiv_yellow:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) 0xff;
                        order[4] = (byte) 0xff;
                        order[5] = (byte) 0x00;
                        rgb_picker.setColor(Color.YELLOW);
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_white:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) 0xff;
                        order[4] = (byte) 0xff;
                        order[5] = (byte) 0xff;
                        rgb_picker.setColor(Color.WHITE);
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_cyan:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) 0x00;
                        order[4] = (byte) 0xff;
                        order[5] = (byte) 0xff;
                        rgb_picker.setColor(Color.CYAN);
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_red:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) 0xff;
                        order[4] = (byte) 0x00;
                        order[5] = (byte) 0x00;
                        rgb_picker.setColor(Color.RED);
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_green:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) 0x00;
                        order[4] = (byte) 0xff;
                        order[5] = (byte) 0x00;
                        rgb_picker.setColor(Color.GREEN);
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_blue:
                        mMainListener.pausePlayer();
                        order = OrderSet.write_rgb_light;
                        order[3] = (byte) 0x00;
                        order[4] = (byte) 0x00;
                        order[5] = (byte) 0xff;
                        rgb_picker.setColor(Color.BLUE);
                        mMainListener.writeData(order);
                        break;
                    case R.id.uiv_light:
                        // Cycle through the pickers available for the lamp's color type
                        switch (mSpUtil.getColorType()) {
                            // Type 1 has only the RGB wheel, so the button does nothing; notice
                            // and onResume also hide the button for this type.
                            case 1:
                                break;
                            // Type 2 toggles between level 0 (RGB wheel) and level 2 (white
                            // wheel).
                            case 2:
                                if (uiv_light.getDrawable().getLevel() == 0) {
                                    uiv_light.getDrawable().setLevel(2);
                                    rgb_picker.setVisibility(View.INVISIBLE);
                                    light_picker.setVisibility(View.VISIBLE);
                                } else {
                                    uiv_light.getDrawable().setLevel(0);
                                    rgb_picker.setVisibility(View.VISIBLE);
                                    light_picker.setVisibility(View.INVISIBLE);
                                }
                                break;
                            // Type 3 toggles between level 0 (RGB wheel) and level 1 (cool-warm
                            // wheel).
                            case 3:
                                if (uiv_light.getDrawable().getLevel() == 0) {
                                    uiv_light.getDrawable().setLevel(1);
                                    rgb_picker.setVisibility(View.INVISIBLE);
                                    cct_picker.setVisibility(View.VISIBLE);
                                } else {
                                    uiv_light.getDrawable().setLevel(0);
                                    rgb_picker.setVisibility(View.VISIBLE);
                                    cct_picker.setVisibility(View.INVISIBLE);
                                }
                                break;
                            // Type 4 steps from level 0 to 1 to 2 and back to 0: RGB, then
                            // cool-warm, then white. Any level other than 0 or 1 takes the last
                            // branch and returns to RGB.
                            case 4:
                                if (uiv_light.getDrawable().getLevel() == 0) {
                                    uiv_light.getDrawable().setLevel(1);
                                    rgb_picker.setVisibility(View.INVISIBLE);
                                    cct_picker.setVisibility(View.VISIBLE);
                                    light_picker.setVisibility(View.INVISIBLE);
                                } else if (uiv_light.getDrawable().getLevel() == 1) {
                                    uiv_light.getDrawable().setLevel(2);
                                    rgb_picker.setVisibility(View.INVISIBLE);
                                    cct_picker.setVisibility(View.INVISIBLE);
                                    light_picker.setVisibility(View.VISIBLE);
                                } else {
                                    uiv_light.getDrawable().setLevel(0);
                                    rgb_picker.setVisibility(View.VISIBLE);
                                    cct_picker.setVisibility(View.INVISIBLE);
                                    light_picker.setVisibility(View.INVISIBLE);
                                }
                                break;
                        }
                        break;
                    case R.id.uiv_bluetooth:
                        // Opens the scan screen in a new task and passes it the client value this
                        // fragment uses.
                        Intent intentScan = new Intent(getContext(), ScanActivity.class);
                        intentScan.putExtra("CLIENT", mClient);
                        intentScan.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentScan);
                        break;
                }
            } catch (Exception e) {
                // Any failure in a case, such as an index error on mCommonColors, is printed and
                // the click is dropped.
                e.printStackTrace();
            }
        }
    };
    /**
     * Each control keeps a pair of flags. FromUser is set by every change event and cleared by
     * notice when the lamp answers while no drag is in progress. Move is true between the start
     * and the stop of a drag.
     */
    private boolean mRgbFromUser = false;
    private boolean mRgbMove = false;
    private boolean mCoolWarmFromUser = false;
    private boolean mCoolWarmMove = false;
    private boolean mWhiteFromUser = false;
    private boolean mWhiteMove = false;
    /**
     * Offset added to the bar progress before sending and subtracted from replies; onCreateView
     * sets it to 1 or 0 from mClient.
     */
    private int mBrightnessStart = 0;
    private boolean mBrightnessMove = false;
    private boolean mBrightnessFromUser = false;

    /**
     * Paints the first six list entries into the swatch drawables and then saves the list; the
     * casts require each swatch drawable to be a GradientDrawable. A list shorter than six throws
     * at the missing index, leaving the earlier swatches painted and the save skipped.
     */
    private void resetCommonColors() {
        try {
            ((GradientDrawable) uiv_color1.getDrawable()).setColor(mCommonColors.get(0));
            uiv_color1.invalidate();
            ((GradientDrawable) uiv_color2.getDrawable()).setColor(mCommonColors.get(1));
            uiv_color2.invalidate();
            ((GradientDrawable) uiv_color3.getDrawable()).setColor(mCommonColors.get(2));
            uiv_color3.invalidate();
            ((GradientDrawable) uiv_color4.getDrawable()).setColor(mCommonColors.get(3));
            uiv_color4.invalidate();
            ((GradientDrawable) uiv_color5.getDrawable()).setColor(mCommonColors.get(4));
            uiv_color5.invalidate();
            ((GradientDrawable) uiv_color6.getDrawable()).setColor(mCommonColors.get(5));
            uiv_color6.invalidate();
            mSpUtil.setCommonColors(mCommonColors);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and its listeners are built only on the first call; later calls return the
        // same tree with its widget state kept.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_km_color, container, false);
            mSpUtil = SpUtil.getInstance(getContext());
            switch_power = (Switch) mRootView.findViewById(R.id.switch_power);
            // Sends the power order for the new state and saves it. setChecked calls in onResume
            // and notice also reach this listener when they change the state, so they send a power
            // order as well.
            switch_power.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (switch_power.isChecked()) {
                        mMainListener.writeData(OrderSet.write_power_on);
                    } else {
                        mMainListener.writeData(OrderSet.write_power_off);
                    }
                    mSpUtil.setLightOnOff(switch_power.isChecked());
                }
            });
            uiv_bluetooth = (UIImageView) mRootView.findViewById(R.id.uiv_bluetooth);
            uiv_bluetooth.setOnClickListener(mOnClickListener);
            uiv_light = (UIImageView) mRootView.findViewById(R.id.uiv_light);
            uiv_light.setOnClickListener(mOnClickListener);
            rgb_picker = (ColorHSVWheel) mRootView.findViewById(R.id.rgb_picker);
            rgb_picker.setOnChangeListener(new ColorHSVWheel.OnChangeListener() {
                @Override
                public void onChangedColor(ColorHSVWheel view, final boolean fromUser) {
                    mRgbFromUser = fromUser;
                    // Each change event posts its own runnable and none is removed, so a drag
                    // yields one write per event. Each runnable reads the wheel's color when it
                    // runs, 200 ms later, not the color at the time of the event.
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMainListener.pausePlayer();
                                byte[] order = OrderSet.write_rgb_light;
                                int color = rgb_picker.getColor();
                                int r = Color.red(color);
                                int g = Color.green(color);
                                int b = Color.blue(color);
                                order[3] = (byte) r;
                                order[4] = (byte) g;
                                order[5] = (byte) b;
                                mMainListener.writeData(order);
                                // Only the delayed path saves the color; the release path below
                                // sends without saving.
                                mSpUtil.setRGB(color);
                            }
                        }, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(ColorHSVWheel view) {
                    mRgbMove = true;
                }

                @Override
                public void onStopTrackingTouch(ColorHSVWheel view) {
                    // On release the color is sent at once and pushed onto the swatch list: index
                    // 5 is dropped and the color is inserted at 0, so the list stays at six
                    // entries with the newest first.
                    mRgbMove = false;
                    int color = rgb_picker.getColor();
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    mCommonColors.remove(5);
                    mCommonColors.add(0, color);
                    resetCommonColors();
                    mMainListener.pausePlayer();
                    byte[] order = OrderSet.write_rgb_light;
                    order[3] = (byte) r;
                    order[4] = (byte) g;
                    order[5] = (byte) b;
                    mMainListener.writeData(order);
                }
            });
            cct_picker = (ColorCoolWarmWheel) mRootView.findViewById(R.id.cct_picker);
            cct_picker.setOnChangeListener(new ColorCoolWarmWheel.OnChangeListener() {
                @Override
                public void onChangedColor(ColorCoolWarmWheel view, final boolean fromUser) {
                    mCoolWarmFromUser = fromUser;
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMainListener.pausePlayer();
                                byte[] order = OrderSet.write_warm_cool_light;
                                // The fraction is scaled to 0..100 and truncated, and cool is its
                                // complement, so warm and cool always sum to 100. For fraction
                                // 0.25, warm is 25 and cool 75; they go into bytes 2 and 3.
                                int warm = (int) (cct_picker.getFraction() * 100.0);
                                int cool = 100 - warm;
                                order[2] = (byte) warm;
                                order[3] = (byte) cool;
                                mMainListener.writeData(order);
                                // The warm percent is saved, and onResume passes it back to
                                // setFraction.
                                mSpUtil.setCoolWarm((int) (cct_picker.getFraction() * 100.0));
                            }
                        }, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(ColorCoolWarmWheel view) {
                    mCoolWarmMove = true;
                }

                @Override
                public void onStopTrackingTouch(ColorCoolWarmWheel view) {
                    // Release sends the final cool-warm order without the delay and without
                    // saving.
                    mCoolWarmMove = false;
                    mMainListener.pausePlayer();
                    byte[] order = OrderSet.write_warm_cool_light;
                    int warm = (int) (cct_picker.getFraction() * 100.0);
                    int cool = 100 - warm;
                    order[2] = (byte) warm;
                    order[3] = (byte) cool;
                    mMainListener.writeData(order);
                }
            });
            cct_picker.setVisibility(View.INVISIBLE);
            light_picker = (ColorWhiteWheel) mRootView.findViewById(R.id.light_picker);
            light_picker.setOnChangeListener(new ColorWhiteWheel.OnChangeListener() {
                @Override
                public void onChangedColor(ColorWhiteWheel view, final boolean fromUser) {
                    mWhiteFromUser = fromUser;
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMainListener.pausePlayer();
                                byte[] order = OrderSet.write_white_light;
                                // The byte sent is the inverse of the wheel position: fraction 0.3
                                // gives white 30, and 70 is sent. notice applies the same
                                // inversion to replies.
                                int white = (int) (light_picker.getFraction() * 100.0);
                                order[2] = (byte) (100 - white);
                                mMainListener.writeData(order);
                                mSpUtil.setWhite((int) (light_picker.getFraction() * 100.0));
                            }
                        }, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(ColorWhiteWheel view) {
                    mWhiteMove = true;
                }

                @Override
                public void onStopTrackingTouch(ColorWhiteWheel view) {
                    // Release sends the final white order at once; the saved value stays whatever
                    // the last delayed runnable stored.
                    mWhiteMove = false;
                    mMainListener.pausePlayer();
                    byte[] order = OrderSet.write_white_light;
                    int white = (int) (light_picker.getFraction() * 100.0);
                    order[2] = (byte) (100 - white);
                    mMainListener.writeData(order);
                }
            });
            light_picker.setVisibility(View.INVISIBLE);
            bar_brightness = (SeekBar) mRootView.findViewById(R.id.bar_brightness);
            bar_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, final boolean fromUser) {
                    mBrightnessFromUser = fromUser;
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] order = OrderSet.write_brightness;
                                // Adding mBrightnessStart to the progress gives the lamp value.
                                // With the default client the bar runs 0..99, so progress 49 sends
                                // 50 and the sent range is 1..100. The saved value is the raw
                                // progress.
                                order[2] = (byte) (bar_brightness.getProgress() + mBrightnessStart);
                                mMainListener.writeData(order);
                                mSpUtil.setBrightness(bar_brightness.getProgress());
                            }
                        }, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mBrightnessMove = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Release waits 300 ms, longer than the 200 ms change runnables, before
                    // sending the final value. Only then does it clear mBrightnessMove, so replies
                    // that arrive in that gap still leave the bar alone.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBrightnessMove = false;
                            byte[] order = OrderSet.write_brightness;
                            order[2] = (byte) (bar_brightness.getProgress() + mBrightnessStart);
                            mMainListener.writeData(order);
                            mSpUtil.setBrightness(bar_brightness.getProgress());
                        }
                    }, 300);
                }
            });
            uiv_color1 = (UIImageView) mRootView.findViewById(R.id.uiv_color1);
            uiv_color1.setOnClickListener(mOnClickListener);
            uiv_color2 = (UIImageView) mRootView.findViewById(R.id.uiv_color2);
            uiv_color2.setOnClickListener(mOnClickListener);
            uiv_color3 = (UIImageView) mRootView.findViewById(R.id.uiv_color3);
            uiv_color3.setOnClickListener(mOnClickListener);
            uiv_color4 = (UIImageView) mRootView.findViewById(R.id.uiv_color4);
            uiv_color4.setOnClickListener(mOnClickListener);
            uiv_color5 = (UIImageView) mRootView.findViewById(R.id.uiv_color5);
            uiv_color5.setOnClickListener(mOnClickListener);
            uiv_color6 = (UIImageView) mRootView.findViewById(R.id.uiv_color6);
            uiv_color6.setOnClickListener(mOnClickListener);
            uiv_yellow = (UIImageView) mRootView.findViewById(R.id.uiv_yellow);
            uiv_yellow.setOnClickListener(mOnClickListener);
            uiv_white = (UIImageView) mRootView.findViewById(R.id.uiv_white);
            uiv_white.setOnClickListener(mOnClickListener);
            uiv_cyan = (UIImageView) mRootView.findViewById(R.id.uiv_cyan);
            uiv_cyan.setOnClickListener(mOnClickListener);
            uiv_red = (UIImageView) mRootView.findViewById(R.id.uiv_red);
            uiv_red.setOnClickListener(mOnClickListener);
            uiv_green = (UIImageView) mRootView.findViewById(R.id.uiv_green);
            uiv_green.setOnClickListener(mOnClickListener);
            uiv_blue = (UIImageView) mRootView.findViewById(R.id.uiv_blue);
            uiv_blue.setOnClickListener(mOnClickListener);
            // Every wheel and bar runnable posts through this handler.
            mHandler = new Handler(this);
            mCommonColors = mSpUtil.getCommonColors();
            // A stored list with fewer than six colors is replaced by six defaults. A longer list
            // is kept, and only its first six entries are shown.
            if (mCommonColors.size() < 6) {
                mCommonColors.clear();
                mCommonColors.add(Color.LTGRAY);
                mCommonColors.add(Color.GRAY);
                mCommonColors.add(Color.DKGRAY);
                mCommonColors.add(Color.RED);
                mCommonColors.add(Color.GREEN);
                mCommonColors.add(Color.BLUE);
            }
            resetCommonColors();

            Bundle args = getArguments();
            if (args != null) {
                // A missing or null entry yields the same default, so mClient keeps its value in
                // that case.
                mClient = args.getString(KM_COLOR_CLIENT, "5a4400e201");
            }

            // The default client maps bar 0..99 onto lamp values 1..100; any other client sends
            // the bar's 0..100 unchanged.
            switch (mClient) {
                case "5a4400e201":
                    mBrightnessStart = 1;
                    bar_brightness.setMax(99);
                    break;
                default:
                    mBrightnessStart = 0;
                    bar_brightness.setMax(100);
                    break;
            }
        }

        // A retained root may still be attached to the container from an earlier call. A view can
        // have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (null != parent) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Handles replies on characteristic FFF1 only. The hex string is uppercased and its first 12
     * characters (six bytes) are dropped. The rest is matched by prefix against the OrderSet
     * notice codes in the order below, and the first match decides. Errors thrown while parsing
     * are printed and the reply is ignored.
     */
    @Override
    public void notice(String address, UUID characteristic, byte[] value) {
        if (characteristic.equals(OrderSet.FFF1)) {
            try {
                String hex = Convert.bytesToHexString(value);
                // A reply shorter than six bytes makes substring throw, and the catch below
                // absorbs it.
                hex = hex.toUpperCase().substring(12);
                if (hex.startsWith(OrderSet.notice_power_off)) {
                    switch_power.setChecked(false);
                    mSpUtil.setLightOnOff(false);
                } else if (hex.startsWith(OrderSet.notice_power_on)) {
                    switch_power.setChecked(true);
                    mSpUtil.setLightOnOff(true);
                } else if (hex.startsWith(OrderSet.notice_color) && value.length >= 12) {
                    // Bytes 9..11 of the raw reply are read as red, green and blue; the & 0xff
                    // mask turns the signed bytes into 0..255, so byte -1 becomes 255.
                    int red = value[9] & 0xff;
                    int green = value[10] & 0xff;
                    int blue = value[11] & 0xff;
                    int color = Color.argb(255, red, green, blue);
                    mSpUtil.setRGB(color);
                    // The color is always saved. If the last wheel change came from the user, the
                    // reply only clears the flag, and only once the drag has ended. Otherwise the
                    // wheel is moved unless a drag is in progress.
                    if (mRgbFromUser) {
                        if (!mRgbMove) {
                            mRgbFromUser = false;
                        }
                    } else {
                        if (!mRgbMove) {
                            rgb_picker.setColor(Color.rgb(red, green, blue));
                        }
                    }
                } else if (hex.startsWith(OrderSet.notice_white_light) && hex.length() >= 6) {
                    // Characters 4..6 of the trimmed hex hold the byte at index 8 of the reply. It
                    // is inverted like the value sent, so 0x46 (70) gives white 30.
                    int white = Integer.parseInt(hex.substring(4, 6), 16);
                    white = 100 - white;
                    mSpUtil.setWhite(white);
                    if (mWhiteFromUser) {
                        if (!mWhiteMove) {
                            mWhiteFromUser = false;
                        }
                    } else {
                        if (!mWhiteMove) {
                            light_picker.setFraction(white);
                        }
                    }
                } else if (hex.startsWith(OrderSet.notice_warm_cool_light) && value.length >= 9) {
                    // The byte at index 8 is saved and given to setFraction unchanged, following
                    // the same flag rules as the color reply.
                    int cool_warm = value[8] & 0xff;
                    mSpUtil.setCoolWarm(cool_warm);
                    if (mCoolWarmFromUser) {
                        if (!mCoolWarmMove) {
                            mCoolWarmFromUser = false;
                        }
                    } else {
                        if (!mCoolWarmMove) {
                            cct_picker.setFraction(cool_warm);
                        }
                    }
                } else if (hex.startsWith(OrderSet.notice_brightness) && hex.length() >= 6) {
                    // Same byte position as the white reply. Subtracting mBrightnessStart reverses
                    // the send offset, so lamp value 50 becomes progress 49 for the default
                    // client.
                    int brightness = Integer.parseInt(hex.substring(4, 6), 16);
                    brightness -= mBrightnessStart;
                    mSpUtil.setBrightness(brightness);
                    if (mBrightnessFromUser) {
                        if (!mBrightnessMove) {
                            mBrightnessFromUser = false;
                        }
                    } else {
                        if (!mBrightnessMove) {
                            bar_brightness.setProgress(brightness);
                        }
                    }
                } else if (hex.startsWith(OrderSet.notice_light_type_rgb)) {
                    // Each light type sets the cycle button back to level 0, which shows the RGB
                    // wheel alone.
                    mSpUtil.setColorType(1);
                    uiv_light.getDrawable().setLevel(0);
                    uiv_light.setVisibility(View.INVISIBLE);
                    rgb_picker.setVisibility(View.VISIBLE);
                    cct_picker.setVisibility(View.INVISIBLE);
                    light_picker.setVisibility(View.INVISIBLE);
                } else if (hex.startsWith(OrderSet.notice_light_type_rgb_white)) {
                    // The stored type decides how a click on uiv_light cycles; types 2 to 4 show
                    // that button, and type 1 hides it.
                    mSpUtil.setColorType(2);
                    uiv_light.getDrawable().setLevel(0);
                    uiv_light.setVisibility(View.VISIBLE);
                    rgb_picker.setVisibility(View.VISIBLE);
                    cct_picker.setVisibility(View.INVISIBLE);
                    light_picker.setVisibility(View.INVISIBLE);
                } else if (hex.startsWith(OrderSet.notice_light_type_rgb_cool_warm)) {
                    mSpUtil.setColorType(3);
                    uiv_light.getDrawable().setLevel(0);
                    uiv_light.setVisibility(View.VISIBLE);
                    rgb_picker.setVisibility(View.VISIBLE);
                    cct_picker.setVisibility(View.INVISIBLE);
                    light_picker.setVisibility(View.INVISIBLE);
                } else if (hex.startsWith(OrderSet.notice_light_type_rgb_white_cool_warm)) {
                    mSpUtil.setColorType(4);
                    uiv_light.getDrawable().setLevel(0);
                    uiv_light.setVisibility(View.VISIBLE);
                    rgb_picker.setVisibility(View.VISIBLE);
                    cct_picker.setVisibility(View.INVISIBLE);
                    light_picker.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the saved power state, wheel values, bar progress and color type into the widgets
     * each time the fragment resumes. The setChecked call can send a power order through the
     * switch listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mSpUtil.getLightOnOff()) {
                switch_power.setChecked(true);
            } else {
                switch_power.setChecked(false);
            }
            rgb_picker.setColor(mSpUtil.getRGB());
            cct_picker.setFraction(mSpUtil.getCoolWarm());
            light_picker.setFraction(mSpUtil.getWhite());
            bar_brightness.setProgress(mSpUtil.getBrightness());

            // Only type 1 changes visibility here, hiding the cycle button; other types keep
            // whatever visibility the button already has.
            switch (mSpUtil.getColorType()) {
                case 1:
                    uiv_light.setVisibility(View.INVISIBLE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages sent to mHandler are left unhandled, because the handler is used only for posted
     * runnables.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
