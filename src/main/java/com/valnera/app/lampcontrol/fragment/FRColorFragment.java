/*
 * Drives a device's light from one screen. The power switch, an HSV colour wheel, a cool/warm
 * wheel, a white wheel, a brightness bar, six preset colours and six recent-colour swatches each
 * write values into an OrderSet command array and send it through mMainListener.writeData. Every
 * value is also saved in SpUtil, which onResume reads back into the widgets. notice() parses
 * replies from the device and updates the widgets and the saved values. Paired FromUser/Move flags
 * decide whether a reply may move a widget the user is touching or has just changed. A side flow
 * picks or shoots a photo, crops it and shows it in iv_picture.
 */
package com.valnera.app.lampcontrol.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.app.lampcontrol.activity.ScanActivity;
import com.valnera.bt.Convert;
import com.valnera.crop.Crop;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.widget.ColorCoolWarmWheel;
import com.valnera.widget.ColorHSVWheel;
import com.valnera.widget.ColorWhiteWheel;
import com.valnera.widget.UIImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class FRColorFragment extends BaseFragment {
    /**
     * Argument key read in onCreateView. When arguments are present, its value replaces mClient.
     */
    public static final String COLOR_CLIENT = "COLOR_CLIENT";
    /**
     * Built once on the first onCreateView call and reused on later calls. Every other view field
     * is therefore assigned only once.
     */
    private View mRootView;
    private Switch switch_power;
    private UIImageView uiv_bluetooth;
    private ColorHSVWheel rgb_picker;
    private ColorCoolWarmWheel cct_picker;
    private ColorWhiteWheel light_picker;
    private UIImageView uiv_picture;
    private UIImageView uiv_light;
    private SeekBar bar_brightness;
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
    private SpUtil mSpUtil;
    private LinearLayout ll_picture;
    private ImageView iv_picture;
    private TextView bt_cancel;
    private TextView bt_local_upload;
    private TextView bt_take_photo;
    /**
     * Recent colours shown on the six swatches, newest at index 0. Code that indexes it assumes at
     * least six entries, and onCreateView ensures this before first use.
     */
    private ArrayList<Integer> mCommonColors;

    /**
     * Receives a content URI from the system picker and passes it to the crop step.
     */
    private ActivityResultLauncher<String> mPickLauncher;
    /**
     * Starts the camera. On success it crops the photo the camera wrote to output_image.jpg in the
     * external cache.
     */
    private ActivityResultLauncher<Intent> mTakePhotoLauncher;
    /**
     * Receives the crop result. OK shows the image; cancel reopens the picker.
     */
    private ActivityResultLauncher<Intent> mCropLauncher;

    /**
     * file: URI of cropImage.jpeg in the internal cache. Every crop is told to write its output
     * here.
     */
    private Uri mDestination;

    /**
     * Passed to ScanActivity as the "CLIENT" extra. Replaced by the COLOR_CLIENT argument, or by a
     * different fallback, whenever the fragment has arguments.
     */
    private String mClient = "5a44004a035f55";

    /**
     * Created in onCreateView on the thread that runs it. Used to delay command sends by 200 or
     * 300 ms.
     */
    private Handler mHandler;

    /**
     * Paints swatch n with mCommonColors.get(n - 1), redraws it, and saves the whole list. Each
     * swatch drawable must be a GradientDrawable. Any exception, such as a list shorter than six
     * or another drawable type, is swallowed. Because saving is the last step, such a failure
     * skips persistence.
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
            //nothing.
        }
    }

    /**
     * 是否从用户触摸rgb_picker
     */
    private boolean mRgbFromUser = false;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch on rgb_picker. While it is set,
     * notice() ignores colour reports entirely.
     */
    private boolean mRgbMove = false;
    /**
     * 是否从用户触摸cct_picker
     */
    private boolean mCoolWarmFromUser = false;
    /**
     * True only while cct_picker is being dragged. notice() skips cool/warm reports during that
     * time.
     */
    private boolean mCoolWarmMove = false;
    /**
     * 是否从用户触摸light_picker
     */
    private boolean mWhiteFromUser = false;
    /**
     * True only while light_picker is being dragged. notice() skips white reports during that
     * time.
     */
    private boolean mWhiteMove = false;
    /**
     * 是否从用户触摸bar_brightness
     */
    private boolean mBarFromUser = false;
    /**
     * Set on bar touch and cleared 300 ms after release inside the delayed runnable. While set,
     * brightness reports are saved but do not move the bar.
     */
    private boolean mBarMove = false;

    /**
     * One listener serves every clickable view and dispatches on view ID. Any exception from a
     * branch is printed and the click is dropped.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    // Opens the panel with the cancel, local-upload and take-photo buttons.
                    case R.id.uiv_picture:
                        ll_picture.setVisibility(View.VISIBLE);
                        break;
                    // Cycles the visible picker according to the saved colour type. The drawable
                    // level of uiv_light records the current mode: 0 is the RGB wheel plus
                    // swatches, 1 is the cool/warm wheel, 2 is the white wheel. Example: with type
                    // 4 at level 1, a click moves to level 2 and shows only the white wheel; the
                    // next click returns to level 0.
                    case R.id.uiv_light:
                        // Any shown picture is hidden first, so the picker area is not covered.
                        iv_picture.setVisibility(View.GONE);
                        switch (mSpUtil.getColorType()) {
                            // Type 1 has no other mode, so the click only hides the picture.
                            // notice() also hides this button for type 1.
                            case 1:
                                //RGB
                                break;
                            // Toggles only between levels 0 and 2. cct_picker visibility is left
                            // as it is.
                            case 2:
                                //RGB+W
                                if (uiv_light.getDrawable().getLevel() == 0) {
                                    uiv_light.getDrawable().setLevel(2);
                                    rgb_picker.setVisibility(View.INVISIBLE);
                                    light_picker.setVisibility(View.VISIBLE);

                                    uiv_color1.setVisibility(View.INVISIBLE);
                                    uiv_color2.setVisibility(View.INVISIBLE);
                                    uiv_color3.setVisibility(View.INVISIBLE);
                                    uiv_color4.setVisibility(View.INVISIBLE);
                                    uiv_color5.setVisibility(View.INVISIBLE);
                                    uiv_color6.setVisibility(View.INVISIBLE);
                                } else {
                                    uiv_light.getDrawable().setLevel(0);
                                    rgb_picker.setVisibility(View.VISIBLE);
                                    light_picker.setVisibility(View.INVISIBLE);

                                    uiv_color1.setVisibility(View.VISIBLE);
                                    uiv_color2.setVisibility(View.VISIBLE);
                                    uiv_color3.setVisibility(View.VISIBLE);
                                    uiv_color4.setVisibility(View.VISIBLE);
                                    uiv_color5.setVisibility(View.VISIBLE);
                                    uiv_color6.setVisibility(View.VISIBLE);
                                }
                                break;
                            // Toggles only between levels 0 and 1. light_picker visibility is left
                            // as it is.
                            case 3:
                                //RGB+CW
                                if (uiv_light.getDrawable().getLevel() == 0) {
                                    uiv_light.getDrawable().setLevel(1);
                                    rgb_picker.setVisibility(View.INVISIBLE);
                                    cct_picker.setVisibility(View.VISIBLE);

                                    uiv_color1.setVisibility(View.INVISIBLE);
                                    uiv_color2.setVisibility(View.INVISIBLE);
                                    uiv_color3.setVisibility(View.INVISIBLE);
                                    uiv_color4.setVisibility(View.INVISIBLE);
                                    uiv_color5.setVisibility(View.INVISIBLE);
                                    uiv_color6.setVisibility(View.INVISIBLE);
                                } else {
                                    uiv_light.getDrawable().setLevel(0);
                                    rgb_picker.setVisibility(View.VISIBLE);
                                    cct_picker.setVisibility(View.INVISIBLE);

                                    uiv_color1.setVisibility(View.VISIBLE);
                                    uiv_color2.setVisibility(View.VISIBLE);
                                    uiv_color3.setVisibility(View.VISIBLE);
                                    uiv_color4.setVisibility(View.VISIBLE);
                                    uiv_color5.setVisibility(View.VISIBLE);
                                    uiv_color6.setVisibility(View.VISIBLE);
                                }
                                break;
                            // Three-way cycle 0 → 1 → 2 → 0. Any level other than 0 or 1 falls
                            // through to the reset branch.
                            case 4:
                                //RGB+W+CW
                                if (uiv_light.getDrawable().getLevel() == 0) {
                                    uiv_light.getDrawable().setLevel(1);
                                    rgb_picker.setVisibility(View.INVISIBLE);
                                    cct_picker.setVisibility(View.VISIBLE);
                                    light_picker.setVisibility(View.INVISIBLE);

                                    uiv_color1.setVisibility(View.INVISIBLE);
                                    uiv_color2.setVisibility(View.INVISIBLE);
                                    uiv_color3.setVisibility(View.INVISIBLE);
                                    uiv_color4.setVisibility(View.INVISIBLE);
                                    uiv_color5.setVisibility(View.INVISIBLE);
                                    uiv_color6.setVisibility(View.INVISIBLE);
                                } else if (uiv_light.getDrawable().getLevel() == 1) {
                                    uiv_light.getDrawable().setLevel(2);
                                    rgb_picker.setVisibility(View.INVISIBLE);
                                    cct_picker.setVisibility(View.INVISIBLE);
                                    light_picker.setVisibility(View.VISIBLE);

                                    uiv_color1.setVisibility(View.INVISIBLE);
                                    uiv_color2.setVisibility(View.INVISIBLE);
                                    uiv_color3.setVisibility(View.INVISIBLE);
                                    uiv_color4.setVisibility(View.INVISIBLE);
                                    uiv_color5.setVisibility(View.INVISIBLE);
                                    uiv_color6.setVisibility(View.INVISIBLE);
                                } else {
                                    uiv_light.getDrawable().setLevel(0);
                                    rgb_picker.setVisibility(View.VISIBLE);
                                    cct_picker.setVisibility(View.INVISIBLE);
                                    light_picker.setVisibility(View.INVISIBLE);

                                    uiv_color1.setVisibility(View.VISIBLE);
                                    uiv_color2.setVisibility(View.VISIBLE);
                                    uiv_color3.setVisibility(View.VISIBLE);
                                    uiv_color4.setVisibility(View.VISIBLE);
                                    uiv_color5.setVisibility(View.VISIBLE);
                                    uiv_color6.setVisibility(View.VISIBLE);
                                }
                                break;
                        }
                        break;
                    case R.id.uiv_yellow:
                        // pausePlayer runs before each preset send, as in every colour path in
                        // this listener.
                        mMainListener.pausePlayer();
                        // rgb_yellow refers to the same array as OrderSet.write_rgb_light, not a
                        // copy. Bytes 3 to 5 set here stay in that array until the next colour
                        // command overwrites them. A byte of -1 goes out as 0xFF, the full channel
                        // value.
                        byte[] rgb_yellow = OrderSet.write_rgb_light;
                        rgb_yellow[3] = -1;    //红
                        rgb_yellow[4] = -1;    //绿
                        rgb_yellow[5] = 0;    //蓝
                        rgb_picker.setColor(Color.YELLOW);
                        mMainListener.writeData(rgb_yellow);
                        break;
                    // All three channels are set to -1, so each goes out as 0xFF.
                    case R.id.uiv_white:
                        mMainListener.pausePlayer();
                        byte[] rgb_white = OrderSet.write_rgb_light;
                        rgb_white[3] = rgb_white[4] = rgb_white[5] = -1;
                        rgb_picker.setColor(Color.WHITE);
                        mMainListener.writeData(rgb_white);
                        break;
                    case R.id.uiv_cyan:
                        mMainListener.pausePlayer();
                        byte[] rgb_cyan = OrderSet.write_rgb_light;
                        rgb_cyan[3] = 0;    //红
                        rgb_cyan[4] = -1;    //绿
                        rgb_cyan[5] = -1;    //蓝
                        rgb_picker.setColor(Color.CYAN);
                        mMainListener.writeData(rgb_cyan);
                        break;
                    case R.id.uiv_red:
                        mMainListener.pausePlayer();
                        byte[] rgb_red = OrderSet.write_rgb_light;
                        rgb_red[3] = -1;    //红
                        rgb_red[4] = 0;    //绿
                        rgb_red[5] = 0;    //蓝
                        rgb_picker.setColor(Color.RED);
                        mMainListener.writeData(rgb_red);
                        break;
                    case R.id.uiv_green:
                        mMainListener.pausePlayer();
                        byte[] rgb_green = OrderSet.write_rgb_light;
                        rgb_green[3] = 0;    //红
                        rgb_green[4] = -1;    //绿
                        rgb_green[5] = 0;    //蓝
                        rgb_picker.setColor(Color.GREEN);
                        mMainListener.writeData(rgb_green);
                        break;
                    case R.id.uiv_blue:
                        mMainListener.pausePlayer();
                        byte[] rgb_blue = OrderSet.write_rgb_light;
                        rgb_blue[3] = 0;    //红
                        rgb_blue[4] = 0;    //绿
                        rgb_blue[5] = -1;    //蓝
                        rgb_picker.setColor(Color.BLUE);
                        mMainListener.writeData(rgb_blue);
                        break;
                    // FLAG_ACTIVITY_NEW_TASK is set on the intent, which is started through the
                    // fragment.
                    case R.id.uiv_bluetooth:
                        Intent intent = new Intent(getContext(), ScanActivity.class);
                        intent.putExtra("CLIENT", mClient);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    // Hides both the chooser panel and any cropped picture already shown.
                    case R.id.bt_cancel:
                        ll_picture.setVisibility(View.GONE);
                        iv_picture.setVisibility(View.GONE);
                        break;
                    // If READ_EXTERNAL_STORAGE is missing, checkPickPermission opens
                    // PermissionActivity and returns false. The user then has to tap again after
                    // granting.
                    case R.id.bt_local_upload:
                        if (checkPickPermission()) {
                            //选择图片
                            Crop.pickImage(getContext(), mPickLauncher);
                        }
                        break;
                    // Runs only with CAMERA already granted; otherwise the permission screen opens
                    // and nothing else happens.
                    case R.id.bt_take_photo:
                        if (checkTakePhotoPermission()) {
                            // This path must stay the same as the one rebuilt in the
                            // mTakePhotoLauncher callback, which crops this file after capture.
                            File outputImage = new File(getContext().getExternalCacheDir(), "output_image.jpg");
                            try {
                                // Deleting and recreating the file leaves an empty target for the
                                // camera. An IOException is printed and the capture still starts.
                                if (outputImage.exists()) {
                                    outputImage.delete();
                                }
                                outputImage.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // FileProvider.getUriForFile throws if no provider with this authority
                            // covers the external cache. The outer catch then prints the exception
                            // and the camera is not launched.
                            Uri imageUri = FileProvider.getUriForFile(getContext(), "com.valnera.app.lampcontrol.fileprovider", outputImage);
                            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    imageUri);
                            mTakePhotoLauncher.launch(captureIntent);
                        }
                        break;
                    // Sends the recent colour at index 0. The (byte) cast keeps the low 8 bits, so
                    // a channel of 200 becomes -56 and goes out as 0xC8.
                    case R.id.uiv_color1:
                        mMainListener.pausePlayer();
                        byte[] rgbColor1 = OrderSet.write_rgb_light;
                        rgbColor1[3] = (byte) Color.red(mCommonColors.get(0));
                        rgbColor1[4] = (byte) Color.green(mCommonColors.get(0));
                        rgbColor1[5] = (byte) Color.blue(mCommonColors.get(0));
                        rgb_picker.setColor(mCommonColors.get(0));
                        mMainListener.writeData(rgbColor1);
                        break;
                    case R.id.uiv_color2:
                        mMainListener.pausePlayer();
                        byte[] rgbColor2 = OrderSet.write_rgb_light;
                        rgbColor2[3] = (byte) Color.red(mCommonColors.get(1));
                        rgbColor2[4] = (byte) Color.green(mCommonColors.get(1));
                        rgbColor2[5] = (byte) Color.blue(mCommonColors.get(1));
                        rgb_picker.setColor(mCommonColors.get(1));
                        mMainListener.writeData(rgbColor2);
                        break;
                    case R.id.uiv_color3:
                        mMainListener.pausePlayer();
                        byte[] rgbColor3 = OrderSet.write_rgb_light;
                        rgbColor3[3] = (byte) Color.red(mCommonColors.get(2));
                        rgbColor3[4] = (byte) Color.green(mCommonColors.get(2));
                        rgbColor3[5] = (byte) Color.blue(mCommonColors.get(2));
                        rgb_picker.setColor(mCommonColors.get(2));
                        mMainListener.writeData(rgbColor3);
                        break;
                    case R.id.uiv_color4:
                        mMainListener.pausePlayer();
                        byte[] rgbColor4 = OrderSet.write_rgb_light;
                        rgbColor4[3] = (byte) Color.red(mCommonColors.get(3));
                        rgbColor4[4] = (byte) Color.green(mCommonColors.get(3));
                        rgbColor4[5] = (byte) Color.blue(mCommonColors.get(3));
                        rgb_picker.setColor(mCommonColors.get(3));
                        mMainListener.writeData(rgbColor4);
                        break;
                    case R.id.uiv_color5:
                        mMainListener.pausePlayer();
                        byte[] rgbColor5 = OrderSet.write_rgb_light;
                        rgbColor5[3] = (byte) Color.red(mCommonColors.get(4));
                        rgbColor5[4] = (byte) Color.green(mCommonColors.get(4));
                        rgbColor5[5] = (byte) Color.blue(mCommonColors.get(4));
                        rgb_picker.setColor(mCommonColors.get(4));
                        mMainListener.writeData(rgbColor5);
                        break;
                    case R.id.uiv_color6:
                        mMainListener.pausePlayer();
                        byte[] rgbColor6 = OrderSet.write_rgb_light;
                        rgbColor6[3] = (byte) Color.red(mCommonColors.get(5));
                        rgbColor6[4] = (byte) Color.green(mCommonColors.get(5));
                        rgbColor6[5] = (byte) Color.blue(mCommonColors.get(5));
                        rgb_picker.setColor(mCommonColors.get(5));
                        mMainListener.writeData(rgbColor6);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Inflates and wires everything only when mRootView is null. Later calls, for example after
     * the fragment's view is destroyed and recreated, return the same view tree.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_fr_color, container, false);
            mSpUtil = SpUtil.getInstance(getContext());
            switch_power = (Switch) mRootView.findViewById(R.id.switch_power);
            // Sends the power-on or power-off command and saves the state. Because the platform
            // calls this listener on programmatic setChecked changes too, onResume and notice()
            // can also trigger a send.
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
            uiv_bluetooth = mRootView.findViewById(R.id.uiv_bluetooth);
            uiv_bluetooth.setOnClickListener(mOnClickListener);
            rgb_picker = (ColorHSVWheel) mRootView.findViewById(R.id.rgb_picker);
            // Each user change posts its own runnable for 200 ms later. Earlier runnables are not
            // removed, so a drag yields a stream of sends. Each runnable reads
            // rgb_picker.getColor() when it runs, so it sends the wheel's colour at that moment,
            // not the colour at posting time.
            rgb_picker.setOnChangeListener(new ColorHSVWheel.OnChangeListener() {
                @Override
                public void onChangedColor(ColorHSVWheel view, boolean fromUser) {
                    // Left true after a user change until notice() clears it on the next colour
                    // report. That first report therefore does not move the wheel.
                    mRgbFromUser = fromUser;
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMainListener.pausePlayer();
                                byte[] rgb_data = OrderSet.write_rgb_light;
                                int color = rgb_picker.getColor();
                                rgb_data[3] = (byte) Color.red(color);
                                rgb_data[4] = (byte) Color.green(color);
                                rgb_data[5] = (byte) Color.blue(color);
                                mSpUtil.setRGB(color);
                                mMainListener.writeData(rgb_data);
                            }
                        }, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(ColorHSVWheel view) {
                    mRgbMove = true;
                }

                // On release the colour becomes the newest recent colour, then is saved and sent
                // at once without the delay. Example: [A,B,C,D,E,F] with new colour X becomes
                // [X,A,B,C,D,E]. remove(5) needs at least six entries.
                @Override
                public void onStopTrackingTouch(ColorHSVWheel view) {
                    mRgbMove = false;
                    int color = rgb_picker.getColor();
                    mCommonColors.remove(5);
                    mCommonColors.add(0, color);
                    resetCommonColors();
                    mMainListener.pausePlayer();
                    byte[] rgb_data = OrderSet.write_rgb_light;
                    rgb_data[3] = (byte) Color.red(color);
                    rgb_data[4] = (byte) Color.green(color);
                    rgb_data[5] = (byte) Color.blue(color);
                    mSpUtil.setRGB(color);
                    mMainListener.writeData(rgb_data);
                }
            });
            cct_picker = (ColorCoolWarmWheel) mRootView.findViewById(R.id.cct_picker);
            // The delayed and release paths build the same command. warm is the fraction × 100,
            // truncated. Byte 2 carries warm and byte 3 carries 100 - warm. Example: fraction 0.25
            // gives 25 and 75, and 25 is saved.
            cct_picker.setOnChangeListener(new ColorCoolWarmWheel.OnChangeListener() {
                @Override
                public void onChangedColor(ColorCoolWarmWheel view, boolean fromUser) {
                    mCoolWarmFromUser = fromUser;
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMainListener.pausePlayer();
                                byte[] cool_warm_data = OrderSet.write_warm_cool_light;
                                int warm = (int) (cct_picker.getFraction() * 100.0);
                                cool_warm_data[2] = (byte) warm;
                                cool_warm_data[3] = (byte) (100 - warm);
                                mSpUtil.setCoolWarm((int) (cct_picker.getFraction() * 100.0));
                                mMainListener.writeData(cool_warm_data);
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
                    mCoolWarmMove = false;
                    mMainListener.pausePlayer();
                    byte[] cool_warm_data = OrderSet.write_warm_cool_light;
                    int warm = (int) (cct_picker.getFraction() * 100.0);
                    cool_warm_data[2] = (byte) warm;
                    cool_warm_data[3] = (byte) (100 - warm);
                    mSpUtil.setCoolWarm((int) (cct_picker.getFraction() * 100.0));
                    mMainListener.writeData(cool_warm_data);
                }
            });
            // Starts hidden. It becomes visible only through uiv_light clicks or a colour-type
            // report in notice().
            cct_picker.setVisibility(View.INVISIBLE);
            light_picker = (ColorWhiteWheel) mRootView.findViewById(R.id.light_picker);
            // The command carries the inverted percentage while SpUtil keeps the plain one.
            // Example: fraction 0.25 sends 75 in byte 2 and saves 25.
            light_picker.setOnChangeListener(new ColorWhiteWheel.OnChangeListener() {
                @Override
                public void onChangedColor(ColorWhiteWheel view, boolean fromUser) {
                    mWhiteFromUser = fromUser;
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMainListener.pausePlayer();
                                byte[] white_data = OrderSet.write_white_light;
                                white_data[2] = (byte) (100 - (int) (light_picker.getFraction() * 100.0));
                                mSpUtil.setWhite((int) (light_picker.getFraction() * 100.0));
                                mMainListener.writeData(white_data);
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
                    mWhiteMove = false;
                    mMainListener.pausePlayer();
                    byte[] white_data = OrderSet.write_white_light;
                    white_data[2] = (byte) (100 - (int) (light_picker.getFraction() * 100.0));
                    mSpUtil.setWhite((int) (light_picker.getFraction() * 100.0));
                    mMainListener.writeData(white_data);
                }
            });
            // Starts hidden, like cct_picker.
            light_picker.setVisibility(View.INVISIBLE);
            iv_picture = (ImageView) mRootView.findViewById(R.id.iv_picture);
            uiv_picture = mRootView.findViewById(R.id.uiv_picture);
            uiv_picture.setOnClickListener(mOnClickListener);
            uiv_light = mRootView.findViewById(R.id.uiv_light);
            uiv_light.setOnClickListener(mOnClickListener);
            bar_brightness = (SeekBar) mRootView.findViewById(R.id.bar_brightness);
            // Progress range 0..100. It is sent as progress + 1, so the device receives 1..101.
            bar_brightness.setMax(100);
            bar_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mBarFromUser = fromUser;
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] brightness_data = OrderSet.write_brightness;
                                brightness_data[2] = (byte) (bar_brightness.getProgress() + 1);
                                mMainListener.writeData(brightness_data);
                                mSpUtil.setBrightness(bar_brightness.getProgress());
                            }
                        }, 200);
                    }
                    // Saved on every change, including setProgress from notice() or onResume, so
                    // SpUtil follows the bar whatever moved it.
                    mSpUtil.setBrightness(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mBarMove = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The 300 ms delay is longer than the 200 ms per-change delay. Every change
                    // runnable posted before release is therefore due first, and this final value
                    // is sent last. mBarMove also stays true for that window.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBarMove = false;
                            byte[] brightness_data = OrderSet.write_brightness;
                            brightness_data[2] = (byte) (bar_brightness.getProgress() + 1);
                            mMainListener.writeData(brightness_data);
                            mSpUtil.setBrightness(bar_brightness.getProgress());
                        }
                    }, 300);
                }
            });
            uiv_color1 = mRootView.findViewById(R.id.uiv_color1);
            uiv_color1.setOnClickListener(mOnClickListener);
            uiv_color2 = mRootView.findViewById(R.id.uiv_color2);
            uiv_color2.setOnClickListener(mOnClickListener);
            uiv_color3 = mRootView.findViewById(R.id.uiv_color3);
            uiv_color3.setOnClickListener(mOnClickListener);
            uiv_color4 = mRootView.findViewById(R.id.uiv_color4);
            uiv_color4.setOnClickListener(mOnClickListener);
            uiv_color5 = mRootView.findViewById(R.id.uiv_color5);
            uiv_color5.setOnClickListener(mOnClickListener);
            uiv_color6 = mRootView.findViewById(R.id.uiv_color6);
            uiv_color6.setOnClickListener(mOnClickListener);
            // A saved list with fewer than six entries is discarded whole and replaced by six
            // fixed defaults. This keeps the index 0..5 reads and remove(5) in range.
            mCommonColors = mSpUtil.getCommonColors();
            if (mCommonColors.size() < 6) {
                mCommonColors.clear();
                mCommonColors.add(Color.LTGRAY);
                mCommonColors.add(Color.GRAY);
                mCommonColors.add(Color.DKGRAY);
                mCommonColors.add(Color.RED);
                mCommonColors.add(Color.GREEN);
                mCommonColors.add(Color.BLUE);
            }
            // Paints the swatches and writes the list back, so defaults chosen above are saved at
            // once.
            resetCommonColors();
            uiv_yellow = mRootView.findViewById(R.id.uiv_yellow);
            uiv_yellow.setOnClickListener(mOnClickListener);
            uiv_white = mRootView.findViewById(R.id.uiv_white);
            uiv_white.setOnClickListener(mOnClickListener);
            uiv_cyan = mRootView.findViewById(R.id.uiv_cyan);
            uiv_cyan.setOnClickListener(mOnClickListener);
            uiv_red = mRootView.findViewById(R.id.uiv_red);
            uiv_red.setOnClickListener(mOnClickListener);
            uiv_green = mRootView.findViewById(R.id.uiv_green);
            uiv_green.setOnClickListener(mOnClickListener);
            uiv_blue = mRootView.findViewById(R.id.uiv_blue);
            uiv_blue.setOnClickListener(mOnClickListener);
            ll_picture = (LinearLayout) mRootView.findViewById(R.id.ll_picture);
            bt_cancel = (TextView) mRootView.findViewById(R.id.bt_cancel);
            bt_cancel.setOnClickListener(mOnClickListener);
            bt_local_upload = (TextView) mRootView.findViewById(R.id.bt_local_upload);
            bt_local_upload.setOnClickListener(mOnClickListener);
            bt_take_photo = (TextView) mRootView.findViewById(R.id.bt_take_photo);
            bt_take_photo.setOnClickListener(mOnClickListener);
            // Ensures the crop target and its directory exist. Creation errors are ignored and the
            // URI is still built.
            File outputImage = new File(getContext().getCacheDir(), "cropImage.jpeg");
            if (!outputImage.getParentFile().exists()) {
                outputImage.getParentFile().mkdir();
            }
            if (!outputImage.exists()) {
                try {
                    outputImage.createNewFile();
                } catch (Exception e) {
                    //nothing
                }
            }
            mDestination = Uri.fromFile(outputImage);

            // The androidx result API needs registration before the fragment is started.
            // onCreateView runs before onStart, and the mRootView guard keeps each launcher to one
            // registration.
            mTakePhotoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    //裁剪图片
                    Uri imageUri = Uri
                            .fromFile(new File(getContext().getExternalCacheDir(), "output_image.jpg"));
                    // mCropLauncher is read when this callback runs, after it has been assigned
                    // below.
                    new Crop(imageUri).output(mDestination).start(getContext(), mCropLauncher);
                }
            });

            mPickLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // GetContent yields null when the user backs out of the picker; then no crop
                // starts.
                if (null != uri) {
                    new Crop(uri).output(mDestination).start(getContext(), mCropLauncher);
                }
            });

            mCropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // The crop result must carry an "output" Uri extra. A missing extra throws
                    // here, with no catch in this callback.
                    Uri output = result.getData().getExtras().getParcelable("output");
                    iv_picture.setImageURI(output);
                    iv_picture.setVisibility(View.VISIBLE);
                    ll_picture.setVisibility(View.GONE);
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    // Cancelling a crop reopens the picker, even when the image came from the
                    // camera.
                    Crop.pickImage(getContext(), mPickLauncher);
                }
            });
            // Must exist before any listener fires. Change events only follow view creation, so
            // creating it at the end still precedes first use.
            mHandler = new Handler();
            Bundle bundle = getArguments();
            if (bundle != null) {
                // A bundle without COLOR_CLIENT gives this fallback, not the field's initial
                // value.
                mClient = bundle.getString(COLOR_CLIENT, "5a444843000001");
            }
        }
        // A reused view may still be attached to an earlier container. Returning it with a parent
        // would make the framework throw when it adds the view again.
        ViewGroup p = (ViewGroup) mRootView.getParent();
        if (p != null) {
            p.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Returns true only if READ_EXTERNAL_STORAGE is already granted. Otherwise it starts
     * PermissionActivity with the permission in "PERMISSION_ARRAY" and returns false, so the
     * caller skips its action.
     */
    private boolean checkPickPermission() {
        if (PermissionHelper.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            Intent intent = new Intent(getContext(), PermissionActivity.class);
            intent.putExtra("PERMISSION_ARRAY", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            startActivity(intent);
            return false;
        }
    }

    /**
     * Same pattern for CAMERA, used before the capture intent is built.
     */
    private boolean checkTakePhotoPermission() {
        if (PermissionHelper.checkPermission(getContext(), Manifest.permission.CAMERA)) {
            return true;
        } else {
            Intent intent = new Intent(getContext(), PermissionActivity.class);
            intent.putExtra("PERMISSION_ARRAY", new String[]{Manifest.permission.CAMERA});
            startActivity(intent);
            return false;
        }
    }

    /**
     * Converts the payload to upper-case hex and drops the first 12 characters, the first 6 bytes.
     * It then tests OrderSet prefixes in order, and only the first match is handled. After that
     * cut, hex position 4 of info corresponds to data[8]. A payload under 6 bytes makes substring
     * throw, and the catch prints it.
     */
    @Override
    public void notice(String address, UUID characteristic, byte[] data) {
        try {
            String info = Convert.bytesToHexString(data).toUpperCase();
            info = info.substring(12);
            // setChecked fires the switch listener when the state changes, so this also sends the
            // matching power command.
            if (info.startsWith(OrderSet.notice_power_off)) {
                //关灯
                switch_power.setChecked(false);
                mSpUtil.setLightOnOff(false);
            } else if (info.startsWith(OrderSet.notice_power_on)) {
                //开灯
                switch_power.setChecked(true);
                mSpUtil.setLightOnOff(true);
            } else if (info.startsWith(OrderSet.notice_color) && data.length >= 12 && !mRgbMove) {
                //颜色变化
                int red = data[9] & 0xff;
                int green = data[10] & 0xff;
                int blue = data[11] & 0xff;
                int color = Color.argb(0xff, red, green, blue);
                mSpUtil.setRGB(color);

                // A report following a user change only clears mRgbFromUser. The next report moves
                // the wheel, which here receives the colour with alpha 100.
                if (!mRgbFromUser) {
                    if (!mRgbMove) {
                        rgb_picker.setColor(Color.argb(100, red, green, blue));
                    }
                } else {
                    if (!mRgbMove) {
                        mRgbFromUser = false;
                    }
                }
            } else if (info.startsWith(OrderSet.notice_white_light) && data.length >= 9 && !mWhiteMove) {
                //白光
                int white = data[8] & 0xff;
                mSpUtil.setWhite(white);
                if (!mWhiteFromUser) {
                    if (!mWhiteMove) {
                        light_picker.setFraction(white);
                    }
                } else {
                    if (!mWhiteMove) {
                        mWhiteFromUser = false;
                    }
                }
            } else if (info.startsWith(OrderSet.notice_warm_cool_light) && data.length >= 9 && !mCoolWarmMove) {
                //冷暖
                int coolWarm = data[8] & 0xff;
                mSpUtil.setCoolWarm(coolWarm);
                if (!mCoolWarmFromUser) {
                    if (!mCoolWarmMove) {
                        cct_picker.setFraction(coolWarm);
                    }
                } else {
                    if (!mCoolWarmMove) {
                        mCoolWarmFromUser = false;
                    }
                }
            } else if (info.startsWith(OrderSet.notice_brightness) && data.length >= 9) {
                //亮度
                int brightness = data[8] & 0xFF;
                mSpUtil.setBrightness(brightness);
                if (!mBarFromUser) {
                    if (!mBarMove) {
                        // setProgress triggers onProgressChanged with fromUser false, which saves
                        // the value again but schedules no send.
                        bar_brightness.setProgress(brightness);
                    }
                } else {
                    if (!mBarMove) {
                        mBarFromUser = false;
                    }
                }
            } else if (info.startsWith(OrderSet.notice_light_type_rgb)) {
                //RGB
                mSpUtil.setColorType(1);
                uiv_light.setVisibility(View.INVISIBLE);
                cct_picker.setVisibility(View.INVISIBLE);
                light_picker.setVisibility(View.INVISIBLE);
            } else if (info.startsWith(OrderSet.notice_light_type_rgb_white)) {
                //RGB+W
                mSpUtil.setColorType(2);
                uiv_light.setVisibility(View.VISIBLE);
                uiv_light.getDrawable().setLevel(2);
                cct_picker.setVisibility(View.INVISIBLE);
                light_picker.setVisibility(View.VISIBLE);
            } else if (info.startsWith(OrderSet.notice_light_type_rgb_cool_warm)) {
                //RGB+CW
                mSpUtil.setColorType(3);
                uiv_light.setVisibility(View.VISIBLE);
                uiv_light.getDrawable().setLevel(1);
                cct_picker.setVisibility(View.VISIBLE);
                light_picker.setVisibility(View.INVISIBLE);
            } else if (info.startsWith(OrderSet.notice_light_type_rgb_white_cool_warm)) {
                //RGB+W+CW
                mSpUtil.setColorType(4);
                uiv_light.setVisibility(View.VISIBLE);
                uiv_light.getDrawable().setLevel(0);
                cct_picker.setVisibility(View.INVISIBLE);
                light_picker.setVisibility(View.INVISIBLE);
            }else if (info.startsWith(OrderSet.notice_line_rgb)) {
                //RGB信号线顺序
                mSpUtil.setLineRgb("RGB");
            }else if (info.startsWith(OrderSet.notice_line_rbg)) {
                //rbg信号线顺序
                mSpUtil.setLineRgb("RBG");
            }else if (info.startsWith(OrderSet.notice_line_grb)) {
                //grb信号线顺序
                mSpUtil.setLineRgb("GRB");
            }else if (info.startsWith(OrderSet.notice_line_brg)) {
                //brg信号线顺序
                mSpUtil.setLineRgb("BRG");
            }else if (info.startsWith(OrderSet.notice_line_gbr)) {
                //gbr信号线顺序
                mSpUtil.setLineRgb("GBR");
            }else if (info.startsWith(OrderSet.notice_line_bgr)) {
                //bgr信号线顺序
                mSpUtil.setLineRgb("BGR");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the widgets from SpUtil each time the fragment resumes. If the saved power state
     * differs from the switch, setChecked sends a power command through the switch listener.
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
            // These setters run from code, so the colour, cool/warm and white listeners get
            // fromUser false and schedule no sends.
            rgb_picker.setColor(mSpUtil.getRGB());
            cct_picker.setFraction(mSpUtil.getCoolWarm());
            light_picker.setFraction(mSpUtil.getWhite());
            // The stored value is the bar position, as the bar and the lamp's notice store it.
            bar_brightness.setProgress(mSpUtil.getBrightness());
            // Only type 1 hides the mode button here. For types 2 to 4 its visibility stays as it
            // was last set.
            if (mSpUtil.getColorType() == 1) {
                //RGB
                uiv_light.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
