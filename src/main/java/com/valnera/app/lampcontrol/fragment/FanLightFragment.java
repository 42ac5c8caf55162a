/*
 * Fan-and-light page: a fan switch and a gear seek bar drive a FanBladeView animation, a
 * brightness seek bar sends brightness commands through mMainListener, and a six-column grid shows
 * eleven mode items. onCreateView builds and wires the view on the first call and reuses it
 * afterwards. All seek-bar changes go through one listener keyed by view id, whether they come
 * from the user or from the fan switch setting the progress. Brightness writes are posted 300 ms
 * later on mHandler.
 */
package com.valnera.app.lampcontrol.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.adapter.FanModeItemRAdapter;
import com.valnera.bt.Convert;
import com.valnera.widget.FanBladeView;

import java.util.UUID;

public class FanLightFragment extends BaseFragment {
    private View mRootView;
    private RecyclerView rv_mode;
    private FanModeItemRAdapter mFanModeItemRAdapter;
    private Switch switch_light;
    private Switch switch_fan;
    private SeekBar sb_fan_gear;
    private SeekBar sb_brightness;
    private CheckedTextView ctv_fan;
    private Handler mHandler;
    private FanBladeView view_fan_blade;


    /**
     * ctv_fan, switch_light and switch_fan share this listener, but only switch_fan has a case.
     * Setting the gear progress from code also fires onProgressChanged, which updates the blade
     * animation a second time.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.switch_fan:
                    if(switch_fan.isChecked()){
                        view_fan_blade.startAnimator();
                        // Switching on from gear 0 raises the gear to 1, so the bar never shows 0
                        // while the fan is on. A gear that is already non-zero is kept.
                        if(sb_fan_gear.getProgress()==0){
                            sb_fan_gear.setProgress(1);
                        }
                    }else {
                        sb_fan_gear.setProgress(0);
                        view_fan_blade.stopAnimator();
                    }
                    break;
            }
        }
    };
    /**
     * Keeps the fromUser flag of the latest gear change. mGearMove is true while the gear bar is
     * being dragged.
     */
    private boolean mGearFromUser = false;
    private boolean mGearMove = false;
    private Runnable mGearMoveRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };
    /**
     * Keeps the fromUser flag of the latest brightness change. mBrightnessMove is true while the
     * brightness bar is being dragged.
     */
    private boolean mBrightnessFromUser = false;
    private boolean mBrightnessMove = false;
    private Runnable mBrightnessMoveRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            switch (seekBar.getId()){
                case R.id.sb_fan_gear:
                    mGearFromUser = fromUser;
                    // The blade duration drops by 20 per gear step from 140. Gear 0 gives 140,
                    // though the animation is stopped then; gear 1 gives 120 and gear 3 gives 80.
                    view_fan_blade.setDuration(140-progress*20);
                    if(progress==0){
                        view_fan_blade.stopAnimator();
                    }else {
                        view_fan_blade.startAnimator();
                    }
                    mHandler.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                             }
                                         }
                    ,300);
                    break;
                case R.id.sb_brightness:
                    mBrightnessFromUser = fromUser;
                    // Each change posts its own write. The runnable reads the bar's progress when
                    // it runs, 300 ms later, so during a drag the queued writes carry the latest
                    // value rather than the value that triggered them.
                    mHandler.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 // Byte 2 of the OrderSet.write_brightness array
                                                 // itself is overwritten with the low 8 bits of the
                                                 // progress before the array is sent.
                                                 byte[] b = OrderSet.write_brightness;
                                                 b[2] = (byte)sb_brightness.getProgress();
                                                 mMainListener.writeData(b);
                                             }
                                         }
                            ,300);
                    break;
            }

        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()){
                case R.id.sb_fan_gear:
                    mGearMove = true;
                    break;
                case R.id.sb_brightness:
                    mBrightnessMove = true;
                    break;
            }

        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()){
                case R.id.sb_fan_gear:
                    mGearMove = false;
                    break;
                case R.id.sb_brightness:
                    mBrightnessMove = false;
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created only on the first call; later calls reuse the cached view and its listeners.
        if(mRootView == null){
            mRootView = inflater.inflate(R.layout.fragment_fan_light, container, false);

            ctv_fan = mRootView.findViewById(R.id.ctv_fan);
            ctv_fan.setOnClickListener(mOnClickListener);

            view_fan_blade = mRootView.findViewById(R.id.view_fan_blade);

            rv_mode = mRootView.findViewById(R.id.rv_mode);
            // With six columns and eleven items, the grid shows a full row of six and a second row
            // of five.
            rv_mode.setLayoutManager(new GridLayoutManager(getContext(),6));

            mFanModeItemRAdapter = new FanModeItemRAdapter();
            rv_mode.setAdapter(mFanModeItemRAdapter);
            mFanModeItemRAdapter.setArray(new int[]{1,2,3,4,5,6,7,8,9,10,11});
            mFanModeItemRAdapter.setOnItemClickListener(new FanModeItemRAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                }
            });

            switch_light = mRootView.findViewById(R.id.switch_light);
            switch_light.setOnClickListener(mOnClickListener);

            switch_fan = mRootView.findViewById(R.id.switch_fan);
            switch_fan.setOnClickListener(mOnClickListener);

            sb_fan_gear = mRootView.findViewById(R.id.sb_fan_gear);
            sb_fan_gear.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

            sb_brightness = mRootView.findViewById(R.id.sb_brightness);
            sb_brightness.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

            // A Handler built with no arguments uses the calling thread's looper. Here that is the
            // main thread running onCreateView, so the posted brightness writes run on the UI
            // thread.
            mHandler = new Handler();
        }
        // A view can have only one parent, so the cached view is detached from any previous
        // container before it is returned.
        ViewGroup parent = (ViewGroup)mRootView.getParent();
        if(parent!=null){
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void notice(String address, UUID readUuid, byte[] data) {
        try {
            String s = Convert.bytesToHexString(data).toUpperCase();
        } catch (Exception e) {}
    }
}
