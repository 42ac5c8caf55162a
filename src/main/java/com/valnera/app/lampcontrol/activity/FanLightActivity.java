/*
 * Runs a ceiling fan light control screen with a spinning blade view, a mode grid filled with the
 * values 1 to 11, light and fan switches, and brightness and fan-gear seek bars. The gear bar
 * drives the blade view: each progress change resets its duration, and the animation stops at gear
 * 0 and runs at any other gear. The fan switch and the gear bar stay in step, because the switch
 * sets the gear with setProgress, and that change comes back through the same seek bar listener.
 * Touching either bar sets a moving flag and posts a runnable on a main-looper handler, and
 * releasing it clears the flag and removes that runnable.
 */
package com.valnera.app.lampcontrol.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.adapter.FanModeItemRAdapter;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.widget.FanBladeView;

/**
 * 吊扇灯界面
 */
public class FanLightActivity extends CrashBaseActivity {

    /**
     * Blade animation whose duration and running state follow the fan gear bar and the fan switch.
     */
    private FanBladeView view_fan_blade;
    private RecyclerView rv_mode;
    private FanModeItemRAdapter mFanModeItemRAdapter;
    private Switch switch_light;
    private Switch switch_fan;

    /**
     * One listener is shared by both seek bars, and each callback picks the bar by its view id.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()){
                case R.id.sb_brightness:
                    // fromUser is false when the change comes from setProgress, so this records
                    // whether the latest brightness change came from a touch.
                    mBrightnessFromUser = fromUser;
                    break;
                case R.id.sb_fan_gear:
                    mGearFromUser = fromUser;
                    // Each gear step takes 20 off the duration: progress 1 gives 120 and progress
                    // 3 gives 80, so a higher gear gives a smaller duration.
                    view_fan_blade.setDuration(140-progress*20);
                    // setProgress(0) from the fan switch also arrives here with fromUser false, so
                    // gear 0 stops the animation whether the user or the switch set it.
                    if(progress==0){
                        view_fan_blade.stopAnimator();
                    }else{
                        view_fan_blade.startAnimator();
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()){
                case R.id.sb_brightness:
                    mBrightnessMove = true;
                    // The runnable runs once on the main thread; removeCallbacks in
                    // onStopTrackingTouch drops it if it has not run yet.
                    mHandler.post(mBrightnessMoveRunnable);
                    break;
                case R.id.sb_fan_gear:
                    mGearMove = true;
                    mHandler.post(mGearMoveRunnable);
                    break;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()){
                case R.id.sb_brightness:
                    mBrightnessMove = false;
                    mHandler.removeCallbacks(mBrightnessMoveRunnable);
                    break;
                case R.id.sb_fan_gear:
                    mGearMove = false;
                    mHandler.removeCallbacks(mGearMoveRunnable);
                    break;
            }
        }
    };
    private SeekBar sb_brightness;
    private SeekBar sb_fan_gear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_fan_light);

        view_fan_blade = findViewById(R.id.view_fan_blade);
        rv_mode = findViewById(R.id.rv_mode);
        // With six columns, the eleven mode values fill one row of six and a second row of five.
        rv_mode.setLayoutManager(new GridLayoutManager(this, 6));
        mFanModeItemRAdapter = new FanModeItemRAdapter();
        rv_mode.setAdapter(mFanModeItemRAdapter);
        mFanModeItemRAdapter.setArray(new int[]{1,2,3,4,5,6,7,8,9,10,11});
        mFanModeItemRAdapter.setOnItemClickListener(new FanModeItemRAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        });
        switch_light = findViewById(R.id.switch_light);
        switch_light.setOnClickListener(mOnClickListener);
        switch_fan = findViewById(R.id.switch_fan);
        switch_fan.setOnClickListener(mOnClickListener);
        sb_fan_gear = findViewById(R.id.sb_fan_gear);
        sb_fan_gear.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        sb_brightness = findViewById(R.id.sb_brightness);
        sb_brightness.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // The handler is created here, after the seek bar listeners are attached; touch callbacks
        // only arrive once onCreate has returned.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private boolean mGearFromUser = false; //风扇档位是否用户调整
    private boolean mGearMove = false; //风扇档位是否用户移动
    private Runnable mGearMoveRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private boolean mBrightnessFromUser = false; //亮度是否用户调整
    private boolean mBrightnessMove = false; //亮度是否用户移动
    private Runnable mBrightnessMoveRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };



    /**
     * Only the fan switch has a case here, so clicks on the light switch do nothing in this
     * listener.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.switch_fan:
                    if(switch_fan.isChecked()){
                        view_fan_blade.startAnimator();
                        // Turning the fan on at gear 0 moves the bar to 1, and through
                        // onProgressChanged this sets the duration to 120 and starts the
                        // animation.
                        if(sb_fan_gear.getProgress()==0){
                            sb_fan_gear.setProgress(1);
                        }
                    }else{
                        // Setting gear 0 already stops the animation through onProgressChanged;
                        // the explicit stop that follows leaves it stopped.
                        sb_fan_gear.setProgress(0);
                        view_fan_blade.stopAnimator();
                    }
                    break;
            }
        }
    };

    private Handler mHandler;
}
