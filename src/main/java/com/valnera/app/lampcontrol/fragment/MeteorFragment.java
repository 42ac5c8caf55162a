/*
 * Drives a lamp's meteor effect screen: a play/pause switch with a star animation, a mode picker,
 * and speed, interval and sensitivity bars with minus and plus buttons, each of which sends a byte
 * command through mMainListener.writeData. The mode list lives in the LitePal database and is
 * refreshed by a web request whose reply reaches handleMessage through a Messenger on mHandler,
 * which then calls initModeTypeDB to fill the picker. Device reports arrive in notice, which
 * updates the switch, bars and picker and saves each value to SpUtil, and onResume puts the saved
 * values back into the controls. Commands are built by writing the value into byte 2 of static
 * OrderSet arrays shared by every caller, and per-bar flags keep device reports from moving a bar
 * the user is dragging.
 */
package com.valnera.app.lampcontrol.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.app.lampcontrol.database.DBRecorder;
import com.valnera.app.lampcontrol.database.ModeRecord;
import com.valnera.app.lampcontrol.database.ModeTypeRecord;
import com.valnera.app.lampcontrol.database.UrlHelper;
import com.valnera.bt.Convert;
import com.valnera.widget.NumberPickerView;
import com.valnera.widget.UIImageView;
import com.valnera.widget.star.StarView;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Implements Handler.Callback so that mHandler, built with this instance, delivers UrlHelper
 * replies to handleMessage on the looper of the thread that runs onCreateView, the same looper
 * that runs the delayed bar writes.
 */
public class MeteorFragment extends BaseFragment implements Handler.Callback {
    /**
     * Argument key for the client id; onCreateView reads it and keeps mClient's default when the
     * key is absent.
     */
    public static final String METEOR_CLIENT = "METEOR_CLIENT";

    private Handler mHandler;
    private View mRootView;
    private SpUtil mSpUtil;
    private StarView star_view;
    private UrlHelper mUrlHelper;
    private List<ModeRecord> mModeRecordList;
    private String mClient = "YOUR_CLIENT_ID";
    /**
     * Mode list version sent with the request; it stays "1" unless a stored ModeTypeRecord for
     * this client and light type 2 has one, and handleMessage replaces it when the server reports
     * a different version together with a result.
     */
    private String mVersion = "1";

    private Switch switch_play_pause;
    private NumberPickerView npv_meteor;

    private TextView tv_speed;
    private UIImageView uiv_sub_speed;
    private SeekBar bar_speed;
    private UIImageView uiv_add_speed;

    private TextView tv_interval;
    private UIImageView uiv_sub_interval;
    private SeekBar bar_interval;
    private UIImageView uiv_add_interval;

    private TextView tv_sensitivity;
    private UIImageView uiv_sub_sensitivity;
    private SeekBar bar_sensitivity;
    private UIImageView uiv_add_sensitivity;

    /**
     * Each minus or plus button computes the neighbour of the bar's current value and writes it,
     * without moving the bar or saving to SpUtil; the bar follows only when notice later reports
     * that value. At either end the boundary value is written again, so every press sends a
     * command.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_sub_speed:
                    if (bar_speed.getProgress() > 0) {
                        // Byte 2 of the shared OrderSet array carries the value and the array is
                        // changed in place, so it keeps the last value written. Example: progress
                        // 40 sends 39.
                        OrderSet.write_meteor_speed[2] = (byte) (bar_speed.getProgress() - 1);
                        mMainListener.writeData(OrderSet.write_meteor_speed);
                    } else {
                        OrderSet.write_meteor_speed[2] = 0;
                        mMainListener.writeData(OrderSet.write_meteor_speed);
                    }
                    break;
                case R.id.uiv_add_speed:
                    if (bar_speed.getProgress() < bar_speed.getMax()) {
                        OrderSet.write_meteor_speed[2] = (byte) (bar_speed.getProgress() + 1);
                        mMainListener.writeData(OrderSet.write_meteor_speed);
                    } else {
                        OrderSet.write_meteor_speed[2] = 100;
                        mMainListener.writeData(OrderSet.write_meteor_speed);
                    }
                    break;
                case R.id.uiv_sub_interval:
                    if (bar_interval.getProgress() > 0) {
                        // The device interval equals progress plus mIntervalStart. Example:
                        // progress 18 is device 20, so this press sends 19; at progress 0 the else
                        // branch sends 2.
                        OrderSet.write_meteor_interval[2] = (byte) (bar_interval.getProgress() + mIntervalStart - 1);
                        mMainListener.writeData(OrderSet.write_meteor_interval);
                    } else {
                        OrderSet.write_meteor_interval[2] = (byte) mIntervalStart;
                        mMainListener.writeData(OrderSet.write_meteor_interval);
                    }
                    break;
                case R.id.uiv_add_interval:
                    if (bar_interval.getProgress() < bar_interval.getMax()) {
                        OrderSet.write_meteor_interval[2] = (byte) (bar_interval.getProgress() + mIntervalStart + 1);
                        mMainListener.writeData(OrderSet.write_meteor_interval);
                    } else {
                        // At the end, max plus the offset is sent, the same value a drag to the
                        // end would send.
                        OrderSet.write_meteor_interval[2] = (byte) (bar_interval.getMax() + mIntervalStart);
                        mMainListener.writeData(OrderSet.write_meteor_interval);
                    }
                    break;
                case R.id.uiv_sub_sensitivity:
                    if (bar_sensitivity.getProgress() > 0) {
                        OrderSet.write_sensitivity[2] = (byte) (bar_sensitivity.getProgress() - 1);
                        mMainListener.writeData(OrderSet.write_sensitivity);
                    } else {
                        OrderSet.write_sensitivity[2] = 0;
                        mMainListener.writeData(OrderSet.write_sensitivity);
                    }
                    break;
                case R.id.uiv_add_sensitivity:
                    if (bar_sensitivity.getProgress() < bar_sensitivity.getMax()) {
                        OrderSet.write_sensitivity[2] = (byte) (bar_sensitivity.getProgress() + 1);
                        mMainListener.writeData(OrderSet.write_sensitivity);
                    } else {
                        OrderSet.write_sensitivity[2] = (byte) (bar_sensitivity.getMax());
                        mMainListener.writeData(OrderSet.write_sensitivity);
                    }
                    break;
            }
        }
    };

    /**
     * FromUser records whether the latest progress change came from a touch, and Move is true from
     * the start of a drag until the delayed write after it ends. notice reads both to decide
     * whether a device report may move the bar.
     */
    private boolean mSpeedFromUser = false;
    private boolean mSpeedMove = false;
    /**
     * Offset between interval bar progress and the device value, so progress 0 means device
     * interval 2; SpUtil stores the progress, not the device value.
     */
    private int mIntervalStart = 2;
    private boolean mIntervalFromUser = false;
    private boolean mIntervalMove = false;
    private boolean mSensitivityFromUser = false;
    private boolean mSensitivityMove = false;

    /**
     * One listener serves all three bars, told apart by view id. Each case updates its label at
     * once and, for touch changes, posts a write that reads the bar when it runs.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.bar_speed:
                    // A change made by setProgress from notice or onResume arrives with fromUser
                    // false, so it only refreshes the label and clears this flag, and no command
                    // is echoed back to the device.
                    mSpeedFromUser = fromUser;
                    tv_speed.setText(String.valueOf(progress));

                    if (fromUser) {
                        // One write is posted per touch change and none is cancelled, so a quick
                        // drag queues several writes 200 ms later; each reads the bar's progress
                        // when it runs, not this progress, so all of them send the latest
                        // position.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_meteor_speed[2] = (byte) (bar_speed.getProgress());
                                mSpUtil.setMeteorSpeed(bar_speed.getProgress());
                                mMainListener.writeData(OrderSet.write_meteor_speed);
                            }
                        }, 200);
                    }
                    break;
                case R.id.bar_interval:
                    mIntervalFromUser = fromUser;
                    // The label shows the device value, not the progress: progress 18 reads 20.
                    tv_interval.setText(String.valueOf(progress + mIntervalStart));

                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Saves the progress but sends progress plus the offset, matching
                                // what notice stores after subtracting it.
                                OrderSet.write_meteor_interval[2] = (byte) (bar_interval.getProgress() + mIntervalStart);
                                mSpUtil.setMeteorInterval(bar_interval.getProgress());
                                mMainListener.writeData(OrderSet.write_meteor_interval);
                            }
                        }, 200);
                    }
                    break;
                case R.id.bar_sensitivity:
                    mSensitivityFromUser = fromUser;
                    tv_sensitivity.setText(String.valueOf(progress));

                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_sensitivity[2] = (byte) (bar_sensitivity.getProgress());
                                mSpUtil.setSensitivity(bar_sensitivity.getProgress());
                                mMainListener.writeData(OrderSet.write_sensitivity);
                            }
                        }, 200);
                    }
                    break;
            }
        }

        // Marks a drag in progress so that notice leaves the bar alone while the finger is down.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()) {
                case R.id.bar_speed:
                    mSpeedMove = true;
                    break;
                case R.id.bar_interval:
                    mIntervalMove = true;
                    break;
                case R.id.bar_sensitivity:
                    mSensitivityMove = true;
                    break;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()) {
                case R.id.bar_speed:
                    // After 300 ms, later than the 200 ms move writes, this clears the drag flag
                    // and sends and saves the final position once more, so the device ends on the
                    // place where the finger lifted.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSpeedMove = false;
                            OrderSet.write_meteor_speed[2] = (byte) (bar_speed.getProgress());
                            mSpUtil.setMeteorSpeed(bar_speed.getProgress());
                            mMainListener.writeData(OrderSet.write_meteor_speed);
                        }
                    }, 300);
                    break;
                case R.id.bar_interval:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIntervalMove = false;
                            OrderSet.write_meteor_interval[2] = (byte) (bar_interval.getProgress() + mIntervalStart);
                            mSpUtil.setMeteorInterval(bar_interval.getProgress());
                            mMainListener.writeData(OrderSet.write_meteor_interval);
                        }
                    }, 300);
                    break;
                case R.id.bar_sensitivity:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSensitivityMove = false;
                            OrderSet.write_sensitivity[2] = (byte) (bar_sensitivity.getProgress());
                            mSpUtil.setSensitivity(bar_sensitivity.getProgress());
                            mMainListener.writeData(OrderSet.write_sensitivity);
                        }
                    }, 300);
                    break;
            }
        }
    };

    /**
     * Views are built only once per fragment instance and mRootView is reused on later calls, so
     * listeners, the handler and the request are set up a single time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_meteor, container, false);

            mSpUtil = SpUtil.getInstance(getContext());

            star_view = mRootView.findViewById(R.id.star_view);
            npv_meteor = mRootView.findViewById(R.id.npv_meteor);
            // Picking a mode pauses the player, strips the commas from the record's order_data,
            // converts it with Convert.hexStringToBytes and writes the bytes; the order_data
            // string itself is saved so that onResume can find the same record.
            npv_meteor.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                    mMainListener.pausePlayer();

                    // newVal indexes mModeRecordList directly, because initModeTypeDB sets the
                    // picker range to 0 through size minus 1 in list order.
                    String orderData = mModeRecordList.get(newVal).order_data;
                    byte[] data = Convert.hexStringToBytes(orderData.replace(",", ""));
                    mMainListener.writeData(data);

                    mSpUtil.setMeteorMode(orderData);
                }
            });

            tv_speed = mRootView.findViewById(R.id.tv_speed);
            uiv_sub_speed = mRootView.findViewById(R.id.uiv_sub_speed);
            uiv_sub_speed.setOnClickListener(mOnClickListener);
            bar_speed = mRootView.findViewById(R.id.bar_speed);
            bar_speed.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            bar_speed.setMax(100);
            uiv_add_speed = mRootView.findViewById(R.id.uiv_add_speed);
            uiv_add_speed.setOnClickListener(mOnClickListener);

            tv_interval = mRootView.findViewById(R.id.tv_interval);
            uiv_sub_interval = mRootView.findViewById(R.id.uiv_sub_interval);
            uiv_sub_interval.setOnClickListener(mOnClickListener);
            bar_interval = mRootView.findViewById(R.id.bar_interval);
            bar_interval.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            // Starts the interval at progress 18, device value 20, until onResume sets the stored
            // value; tv_interval is already found, so the listener can set its label here.
            bar_interval.setProgress(18);
            uiv_add_interval = mRootView.findViewById(R.id.uiv_add_interval);
            uiv_add_interval.setOnClickListener(mOnClickListener);

            tv_sensitivity = mRootView.findViewById(R.id.tv_sensitivity);
            uiv_sub_sensitivity = mRootView.findViewById(R.id.uiv_sub_sensitivity);
            uiv_sub_sensitivity.setOnClickListener(mOnClickListener);
            bar_sensitivity = mRootView.findViewById(R.id.bar_sensitivity);
            bar_sensitivity.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            bar_sensitivity.setMax(100);
            uiv_add_sensitivity = mRootView.findViewById(R.id.uiv_add_sensitivity);
            uiv_add_sensitivity.setOnClickListener(mOnClickListener);

            switch_play_pause = mRootView.findViewById(R.id.switch_play_pause);
            switch_play_pause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked from onResume or notice also fires this listener when the state
                    // changes, so restoring the state sends play or pause as well. The on/off
                    // value is saved only in notice, not here.
                    if (switch_play_pause.isChecked()) {
                        star_view.start();

                        mMainListener.writeData(OrderSet.write_meteor_play);
                    } else {
                        star_view.stop();

                        mMainListener.writeData(OrderSet.write_meteor_pause);
                    }
                }
            });

            Bundle bundle = getArguments();
            if (bundle != null) {
                // Without arguments, or without this key, mClient keeps its default.
                mClient = bundle.getString(METEOR_CLIENT, mClient);
            }

            // Created on the thread running onCreateView, so handleMessage and the posted bar
            // writes run there; the Messenger lets UrlHelper send its result to this handler.
            mHandler = new Handler(this);
            mUrlHelper = new UrlHelper(new Messenger(mHandler));

            // The locally cached version for this client's type 2 record goes into the request, so
            // the reply can show whether the list changed.
            ModeTypeRecord modeTypeRecord = LitePal.where("client = ? and light_type = ?", mClient, "2").findFirst(ModeTypeRecord.class);
            if (modeTypeRecord != null) {
                mVersion = modeTypeRecord.version;
            }
            String url = String.format("https://app.lamp-vendor.example/jeecg-boot/colorful/colorfulLightMode/select?client=%s&type=%s&version=%s",
                    mClient, "2", mVersion);
            // Only starts the request; mModeRecordList stays null until handleMessage calls
            // initModeTypeDB, which it does on both success and failure.
            mUrlHelper.openUrl(url);
        }

        // 移除已有的 rootView
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        // A reused view can still be attached to the previous container, and Android throws
        // IllegalStateException when a view that has a parent is added again.
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // All restore steps share one try: mModeRecordList is null until the first reply
            // reaches handleMessage, and an exception at any step ends the rest of the restore and
            // is only printed.
            if (mSpUtil.getMeteorOnOff()) {
                star_view.start();
                switch_play_pause.setChecked(true);
            } else {
                star_view.stop();
                switch_play_pause.setChecked(false);
            }

            // These setProgress calls arrive with fromUser false, so they refresh labels without
            // writing to the device.
            bar_speed.setProgress(mSpUtil.getMeteorSpeed());

            bar_interval.setProgress(mSpUtil.getMeteorInterval());

            bar_sensitivity.setProgress(mSpUtil.getSensitivity());

            // Selects the picker entry whose order_data equals the saved string exactly; with
            // duplicates the last match wins.
            String colorMode = mSpUtil.getMeteorMode();
            for (int i = 0; i < mModeRecordList.size(); i++) {
                if (colorMode.equals(mModeRecordList.get(i).order_data)) {
                    npv_meteor.setValue(i);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the star animation while the screen is paused; onResume restarts it if the saved
        // state is on.
        star_view.stop();
    }

    @Override
    public void notice(String mac, UUID characteristic_uuid, byte[] data) {
        try {
            // Drops the first 12 hex characters, the first six bytes, and matches the rest against
            // OrderSet's notice prefixes in order, so the first matching prefix decides the
            // branch.
            String hexString = Convert.bytesToHexString(data).toUpperCase();
            hexString = hexString.substring(12);

            // Play and pause reports set the switch and save the state; through the switch
            // listener they also start or stop the animation and write the play or pause command
            // when the state changes.
            if (hexString.startsWith(OrderSet.notice_meteor_play)) {
                switch_play_pause.setChecked(true);
                mSpUtil.setMeteorOnOff(true);
            } else if (hexString.startsWith(OrderSet.notice_meteor_pause)) {
                switch_play_pause.setChecked(false);
                mSpUtil.setMeteorOnOff(false);
            } else if (hexString.startsWith(OrderSet.notice_meteor_speed) && hexString.length() >= 6) {
                // The value is the third byte of the remaining text, characters 4 to 6 read as
                // hex. Example: 32 gives speed 50.
                int speed = Integer.parseInt(hexString.substring(4, 6), 16);
                mSpUtil.setMeteorSpeed(speed);

                // The bar follows the device only when neither a touch change nor a drag is
                // active. After a drag, the first report that comes in once the finger is lifted
                // only clears the touch flag, and later reports move the bar again.
                if (!mSpeedFromUser) {
                    if (!mSpeedMove) {
                        bar_speed.setProgress(speed);
                    }
                } else {
                    if (!mSpeedMove) {
                        mSpeedFromUser = false;
                    }
                }
            } else if (hexString.startsWith(OrderSet.notice_meteor_interval) && hexString.length() >= 6) {
                // Removes the offset, so the stored value is in progress form: device byte 14 hex,
                // which is 20, becomes progress 18.
                int interval = Integer.parseInt(hexString.substring(4, 6), 16) - mIntervalStart;
                mSpUtil.setMeteorInterval(interval);

                if (!mIntervalFromUser) {
                    if (!mIntervalMove) {
                        bar_interval.setProgress(interval);
                    }
                } else {
                    if (!mIntervalMove) {
                        mIntervalFromUser = false;
                    }
                }
            } else if (hexString.startsWith(OrderSet.notice_sensitivity) && hexString.length() >= 6) {
                int sensitivity = Integer.parseInt(hexString.substring(4, 6), 16);
                mSpUtil.setSensitivity(sensitivity);

                if (!mSensitivityFromUser) {
                    if (!mSensitivityMove) {
                        bar_sensitivity.setProgress(sensitivity);
                    }
                } else {
                    if (!mSensitivityMove) {
                        mSensitivityFromUser = false;
                    }
                }
            } else {
                // Any notice that matches no control prefix is treated as a mode report and
                // compared case-insensitively with each record's order_data. A match stores that
                // order_data, as a pick does, so onResume finds it again. There is no break, so
                // the last match wins.
                hexString = Convert.hexStringToOrderData(hexString);
                for (int i = 0; i < mModeRecordList.size(); i++) {
                    if (hexString.equals(mModeRecordList.get(i).order_data.toUpperCase())) {
                        npv_meteor.setValue(i);
                        mSpUtil.setMeteorMode(mModeRecordList.get(i).order_data);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the UrlHelper reply; returning false lets the Handler's own handleMessage run as
     * well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case UrlHelper.MESSAGE_OPEN_SUCCESS:
                try {
                    // msg.obj carries the response body as a String.
                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                    if (jsonObject.has("version")) {
                        String version = jsonObject.getString("version");
                        // A matching version leaves the stored records in place; only a different
                        // version that comes with a result array replaces them.
                        if (!version.equals(mVersion)) {
                            if (jsonObject.has("result")) {
                                mVersion = version;
                                // 删除旧的数据
                                LitePal.deleteAll(ModeTypeRecord.class, "client = ?", mClient);
                                // Both deletes match on client alone, so rows of every light type
                                // for this client are removed, not only type 2.
                                LitePal.deleteAll(ModeRecord.class, "client = ?", mClient);

                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                JSONObject itemObject;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    itemObject = jsonArray.getJSONObject(i);
                                    // Items are passed to jsonToModeTypeRecord one at a time in
                                    // array order, all before initModeTypeDB reads the database.
                                    mUrlHelper.jsonToModeTypeRecord(itemObject);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // A parse or database error clears this client's records, so initModeTypeDB
                    // has to insert a fresh type record and seed its list.
                    LitePal.deleteAll(ModeTypeRecord.class, "client = ?", mClient);
                    LitePal.deleteAll(ModeRecord.class, "client = ?", mClient);
                }
                // Runs after every successful reply, changed or not, as well as on failure, so the
                // picker is filled from the database either way.
                initModeTypeDB();
                break;
            case UrlHelper.MESSAGE_OPEN_FAIL:
                initModeTypeDB();
                break;
        }
        return false;
    }

    private void initModeTypeDB() {
        // 查询当前 client 的 modeTypeRecord
        ModeTypeRecord modeTypeRecord = LitePal.where("client = ? and light_type = ?", mClient, "2").findFirst(ModeTypeRecord.class);
        // With no stored type 2 record for this client, one is inserted and the first element of
        // the returned list is used.
        if (modeTypeRecord == null) {
            modeTypeRecord = DBRecorder.insertModeTypeRecord(getContext(), mClient, "2").get(0);
        }

        // 查询当前 modeTypeRecord 的 modeList
        mModeRecordList = LitePal.where("mode_type_id = ?", modeTypeRecord.mode_type_id).find(ModeRecord.class);
        // An empty list for this type is seeded from the mode_list_meteor XML resource.
        if (mModeRecordList.size() == 0) {
            mModeRecordList = DBRecorder.insertModeListRecord(getContext(), R.xml.mode_list_meteor, modeTypeRecord.client, modeTypeRecord.mode_type_id);
        }

        // 初始化 npv_meteor
        if (mModeRecordList.size() > 0) {
            // If the list is still empty after seeding, the picker keeps its previous contents.
            int size = mModeRecordList.size();

            String[] displayValues = new String[size];
            // Each label is mode_num, a space, then the Chinese name when the default locale
            // language is zh, or the English name otherwise.
            if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {
                int i = 0;
                for (ModeRecord modeRecord : mModeRecordList) {
                    displayValues[i++] = modeRecord.mode_num + " " + modeRecord.mode_name_zh;
                }
            } else {
                int i = 0;
                for (ModeRecord modeRecord : mModeRecordList) {
                    displayValues[i++] = modeRecord.mode_num + " " + modeRecord.mode_name_en;
                }
            }
            // The range 0 to size minus 1 lines each picker index up with the list index that
            // onValueChange and notice use.
            npv_meteor.setDisplayedValues(displayValues, false);
            npv_meteor.setMaxValue(size - 1);
            npv_meteor.setMinValue(0);
            // Selects the first mode; a later onResume or mode report can move the picker to the
            // stored one.
            npv_meteor.setValue(0);
        }
    }
}
