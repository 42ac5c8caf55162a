/*
 * Drives a lamp's colour-mode screen: the user picks a mode type and a mode from a list and
 * adjusts speed, brightness and, for one client, a meteor interval, and each choice is sent to the
 * lamp through mMainListener.writeData and saved through SpUtil. onCreateView builds the views
 * once, creates the Handler and asks the server for the mode list. The reply comes back through
 * handleMessage, which fills the lists from the reply or from LitePal records, and from XML
 * defaults when those are empty. notice() moves the sliders and the picker to match what the lamp
 * reports. onResume restores the saved values.
 */
package com.valnera.app.lampcontrol.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.app.lampcontrol.adapter.ModeTypeRAdapter;
import com.valnera.app.lampcontrol.database.DBRecorder;
import com.valnera.app.lampcontrol.database.ModeRecord;
import com.valnera.app.lampcontrol.database.ModeTypeRecord;
import com.valnera.app.lampcontrol.database.UrlHelper;
import com.valnera.bt.Convert;
import com.valnera.widget.NumberPickerView;
import com.valnera.widget.UIImageView;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Implements Handler.Callback so that UrlHelper's results, delivered through a Messenger wrapping
 * mHandler, arrive in handleMessage on this fragment's thread.
 */
public class ModeColorFragment extends BaseFragment implements android.os.Handler.Callback{

    /**
     * Argument key whose String value replaces the default mClient in onCreateView.
     */
    public static final String MODE_COLOR_CLIENT = "MODE_COLOR_CLIENT";
    /**
     * Client id. It picks the speed range, the light type, whether the interval row shows and
     * which records are read and deleted.
     */
    private String mClient = "5a444843000001";
    /**
     * Light type, set in onCreateView to "1" for two clients and to "0" for all others. It filters
     * ModeTypeRecord queries and chooses which XML mode list seeds an empty database.
     */
    private String mType = "0";
    /**
     * Mode-list version sent with the server request. A reply whose version differs from it
     * replaces the client's local records.
     */
    private String mVersion = "1";

    private View mRootView;
    private SpUtil mSpUtil;
    private ModeTypeRAdapter mModeTypeRecyclerAdapter;
    private RecyclerView rv_mode_type;
    /**
     * Modes of the selected type, in the same order as the picker's values, so picker index i is
     * mModeRecordList.get(i). It stays null until handleMessage has loaded it.
     */
    private List<ModeRecord> mModeRecordList;
    private NumberPickerView npv_mode;

    /**
     * Created in onCreateView with this fragment as callback. It also runs the delayed slider
     * writes.
     */
    private android.os.Handler mHandler;
    private UrlHelper mUrlHelper;

    private TextView tv_speed;
    private SeekBar sb_speed;
    private UIImageView uiv_sub_speed;
    private UIImageView uiv_add_speed;

    private TextView tv_brightness;
    private SeekBar sb_brightness;
    private UIImageView uiv_sub_brightness;
    private UIImageView uiv_add_brightness;

    private TextView tv_interval;
    private SeekBar sb_interval;
    private UIImageView uiv_sub_interval;
    private UIImageView uiv_add_interval;
    private LinearLayout ll_interval;

    /**
     * The minus and plus buttons send the value one step away from the slider's current position,
     * clamped to the slider's range. The slider is not moved here; it follows the lamp's echo in
     * notice(), because these clicks leave the FromUser flags false.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_sub_speed:
                    byte[] style_speed;
                    if(sb_speed.getProgress()>0) {
                        style_speed = OrderSet.write_style_speed;
                        // Progress is shifted by mSpeedStart into the lamp's range. For example,
                        // with mSpeedStart 1 and progress 3 this sends 3 + 1 - 1 = 3.
                        style_speed[2] = (byte) (sb_speed.getProgress()+mSpeedStart-1);
                        mMainListener.writeData(style_speed);
                    }else{
                        style_speed = OrderSet.write_style_speed;
                        // At progress 0 the lowest lamp value, mSpeedStart itself, is sent again
                        // rather than going below the range.
                        style_speed[2] = (byte) (mSpeedStart);
                        mMainListener.writeData(style_speed);
                    }
                    break;
                case R.id.uiv_add_speed:
                    byte[] style_speed2;
                    // With a maximum of 7 and mSpeedStart 1, progress 3 sends 5, and progress 7
                    // falls to the else branch and sends 7 + 1 = 8.
                    if(sb_speed.getProgress()<sb_speed.getMax()) {
                        style_speed2 = OrderSet.write_style_speed;
                        style_speed2[2] = (byte)(sb_speed.getProgress()+mSpeedStart+1);
                        mMainListener.writeData(style_speed2);
                    }else{
                        style_speed2 = OrderSet.write_style_speed;
                        style_speed2[2] = (byte)(sb_speed.getMax()+mSpeedStart);
                        mMainListener.writeData(style_speed2);
                    }
                    break;
                case R.id.uiv_sub_brightness:
                    byte[] brightness;
                    if(sb_brightness.getProgress()>0) {
                        brightness = OrderSet.write_brightness;
                        // Brightness has no offset: progress equals the lamp value, within 0 to
                        // 100 as set in onCreateView.
                        brightness[2] = (byte) (sb_brightness.getProgress()-1);
                        mMainListener.writeData(brightness);
                    }else{
                        brightness = OrderSet.write_brightness;
                        brightness[2] = (byte) (0);
                        mMainListener.writeData(brightness);
                    }
                    break;
                case R.id.uiv_add_brightness:
                    byte[] brightness2;
                    if(sb_brightness.getProgress()<sb_brightness.getMax()) {
                        brightness2 = OrderSet.write_brightness;
                        brightness2[2] = (byte) (sb_brightness.getProgress()+1);
                        mMainListener.writeData(brightness2);
                    }else{
                        brightness2 = OrderSet.write_brightness;
                        // At the top the fixed value 100 is sent, which equals the maximum given
                        // to sb_brightness.
                        brightness2[2] = (byte) (100);
                        mMainListener.writeData(brightness2);
                    }
                    break;
                case R.id.uiv_sub_interval:
                    byte[] interval;
                    if(sb_interval.getProgress()>0) {
                        interval = OrderSet.write_meteor_interval;
                        // Interval progress 0 to 18 maps to lamp values 2 to 20 through
                        // mIntervalStart. For example, progress 5 sends 6 here and 8 from the plus
                        // button.
                        interval[2] = (byte) (sb_interval.getProgress()+mIntervalStart-1);
                        mMainListener.writeData(interval);
                    }else{
                        interval = OrderSet.write_meteor_interval;
                        interval[2] = (byte) (mIntervalStart);
                        mMainListener.writeData(interval);
                    }
                    break;
                case R.id.uiv_add_interval:
                    byte[] interval2;
                    if(sb_interval.getProgress()<sb_interval.getMax()) {
                        interval2 = OrderSet.write_meteor_interval;
                        interval2[2] = (byte) (sb_interval.getProgress()+mIntervalStart+1);
                        mMainListener.writeData(interval2);
                    }else{
                        interval2 = OrderSet.write_meteor_interval;
                        interval2[2] = (byte) (sb_interval.getMax() + mIntervalStart);
                        mMainListener.writeData(interval2);
                    }
                    break;
            }
        }
    };
    /**
     * Offset added to speed progress to get the lamp value: 1 for client "5a4400e201", otherwise
     * 0. notice() subtracts it again.
     */
    private int mSpeedStart = 0;
    /**
     * The FromUser flags record whether the last progress change came from a touch. notice() uses
     * them to skip one lamp echo after a user change instead of moving the slider.
     */
    private boolean mSpeedFromUser = false;
    /**
     * The Move flags are true while a finger is on the slider. They are cleared 300 ms after
     * release, and lamp reports do not move the slider while they are set.
     */
    private boolean mSpeedMove = false;
    private boolean mBrightnessFromUser = false;
    private boolean mBrightnessMove = false;
    /**
     * Lowest interval value on the lamp, so the label and the command both show progress + 2.
     */
    private int mIntervalStart = 2;
    private boolean mIntervalFromUser = false;
    private boolean mIntervalMove = false;
    /**
     * Handles the three sliders by view id. Each user change schedules a write, and releasing the
     * slider schedules a final write.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()){
                case R.id.sb_speed:
                    // The label is updated for every change, including programmatic ones from
                    // notice() and onResume.
                    tv_speed.setText(String.valueOf(progress));
                    mSpeedFromUser = fromUser;
                    if(fromUser){
                        // Every user change posts its own write after 200 ms. The runnable reads
                        // the slider's progress when it runs, not the progress passed in, so a
                        // burst of drag events sends the latest position each time.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] sp = OrderSet.write_style_speed;
                                // Same mapping as the buttons without the step: lamp value =
                                // progress + mSpeedStart. The progress, not the lamp value, is
                                // what gets saved.
                                sp[2] = (byte) (sb_speed.getProgress() + mSpeedStart);
                                mMainListener.writeData(sp);
                                mSpUtil.setColorSpeed(sb_speed.getProgress());
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_brightness:
                    tv_brightness.setText(String.valueOf(progress));
                    mBrightnessFromUser = fromUser;
                    if(fromUser){
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] br = OrderSet.write_brightness;
                                br[2] = (byte) (sb_brightness.getProgress());
                                mMainListener.writeData(br);
                                mSpUtil.setBrightness(sb_brightness.getProgress());
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_interval:
                    mIntervalFromUser = fromUser;
                    // The label shows the lamp value, for example progress 0 shows 2.
                    tv_interval.setText(String.valueOf(progress + mIntervalStart));
                    if(fromUser){
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] in = OrderSet.write_meteor_interval;
                                in[2] = (byte) (sb_interval.getProgress() + mIntervalStart);
                                mSpUtil.setMeteorInterval(sb_interval.getProgress());
                                mMainListener.writeData(in);
                            }
                        }, 200);
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Marks the slider as being dragged so that notice() leaves its position alone.
            switch (seekBar.getId()){
                case R.id.sb_speed:
                    mSpeedMove = true;
                    break;
                case R.id.sb_brightness:
                    mBrightnessMove = true;
                    break;
                case R.id.sb_interval:
                    mIntervalMove = true;
                    break;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()){
                case R.id.sb_speed:
                    // After release the final position is sent once more after 300 ms, later than
                    // any 200 ms write from the drag, and only then is the Move flag cleared.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSpeedMove = false;
                            byte[] sp = OrderSet.write_style_speed;
                            sp[2] = (byte) (sb_speed.getProgress() + mSpeedStart);
                            mMainListener.writeData(sp);
                            mSpUtil.setColorSpeed(sb_speed.getProgress());
                        }
                    }, 300);
                    break;
                case R.id.sb_brightness:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBrightnessMove = false;
                            byte[] br = OrderSet.write_brightness;
                            br[2] = (byte) (sb_brightness.getProgress());
                            mMainListener.writeData(br);
                            mSpUtil.setBrightness(sb_brightness.getProgress());
                        }
                    }, 300);
                    break;
                case R.id.sb_interval:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIntervalMove = false;
                            byte[] in = OrderSet.write_meteor_interval;
                            in[2] = (byte) (sb_interval.getProgress() + mIntervalStart);
                            mSpUtil.setMeteorInterval(sb_interval.getProgress());
                            mMainListener.writeData(in);
                        }
                    }, 300);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and everything wired to it are built only on the first call. Later calls
        // return the cached mRootView.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_mode_color, null);
            mSpUtil = SpUtil.getInstance(getContext());
            {
                // speed
                tv_speed = mRootView.findViewById(R.id.tv_speed);
                sb_speed = mRootView.findViewById(R.id.sb_speed);
                sb_speed.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
                uiv_sub_speed = mRootView.findViewById(R.id.uiv_sub_speed);
                uiv_sub_speed.setOnClickListener(mOnClickListener);
                uiv_add_speed = mRootView.findViewById(R.id.uiv_add_speed);
                uiv_add_speed.setOnClickListener(mOnClickListener);
            }
            {
                // brightness
                tv_brightness = mRootView.findViewById(R.id.tv_brightness);
                sb_brightness = mRootView.findViewById(R.id.sb_brightness);
                sb_brightness.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
                // Brightness uses 0 to 100. The plus button's clamp value matches this.
                sb_brightness.setMax(100);
                uiv_sub_brightness = mRootView.findViewById(R.id.uiv_sub_brightness);
                uiv_sub_brightness.setOnClickListener(mOnClickListener);
                uiv_add_brightness = mRootView.findViewById(R.id.uiv_add_brightness);
                uiv_add_brightness.setOnClickListener(mOnClickListener);
            }
            {
                // mode
                rv_mode_type = mRootView.findViewById(R.id.rv_mode_type);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                rv_mode_type.setLayoutManager(linearLayoutManager);
                mModeTypeRecyclerAdapter = new ModeTypeRAdapter();
                // Picking a type loads its modes and resets the picker to the first one, following
                // the same steps as initModeDB without changing the type list itself.
                mModeTypeRecyclerAdapter.setOnItemClickListener(new ModeTypeRAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        ModeTypeRecord record = mModeTypeRecyclerAdapter.getItem(position);
                        // record.mode_type_id is passed as the single bound argument of the where
                        // clause.
                        mModeRecordList = LitePal.where("mode_type_id = ?", record.mode_type_id).find(ModeRecord.class);

                        // DB中不存在存储内容时，从xml中重新添加
                        if (mModeRecordList.size() == 0)
                        {
                            if (mType.equals("0"))
                            {
                                mModeRecordList = DBRecorder.insertModeListRecord(getContext(), R.xml.mode_list_color, record.client, record.mode_type_id);
                            } else if (mType.equals("1"))
                            {
                                mModeRecordList = DBRecorder.insertModeListRecord(getContext(), R.xml.mode_list_illusory, record.client, record.mode_type_id);
                            }
                        }

                        // 模式选择
                        if (mModeRecordList.size() > 0)
                        {
                            int size = mModeRecordList.size();
                            String[] mode_list = new String[size];
                            // Labels read "<mode_num> <name>", using mode_name_zh when the default
                            // locale's language is Chinese and mode_name_en otherwise.
                            if (Locale.getDefault().getLanguage().toLowerCase().equals("zh"))
                            {
                                int index = 0;
                                for (ModeRecord mode: mModeRecordList)
                                {
                                    mode_list[index] = mode.mode_num + " " + mode.mode_name_zh;
                                    index++;
                                }
                            } else
                            {
                                int index = 0;
                                for (ModeRecord mode: mModeRecordList)
                                {
                                    mode_list[index] = mode.mode_num + " " + mode.mode_name_en;
                                    index++;
                                }
                            }
                            // Setting the displayed values before the max value keeps the range
                            // from exceeding the labels, for example 12 modes give the range 0 to
                            // 11.
                            npv_mode.setDisplayedValues(mode_list, false);
                            npv_mode.setMaxValue(size - 1);
                            npv_mode.setMinValue(0);
                            npv_mode.setValue(0);
                        }
                    }
                });
                rv_mode_type.setAdapter(mModeTypeRecyclerAdapter);
                npv_mode = mRootView.findViewById(R.id.npv_mode);
                // Turning the picker sends the chosen mode's command to the lamp.
                npv_mode.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                        // The player is paused before the new mode command is written.
                        mMainListener.pausePlayer();
                        ModeRecord modeRecord = mModeRecordList.get(newVal);
                        String order_data= modeRecord.order_data;
                        // order_data holds comma-separated hex, for example "AA,01" becomes "AA01"
                        // and then two bytes.
                        byte[] bytes = Convert.hexStringToBytes(order_data.replace(",", ""));
                        mMainListener.writeData(bytes);
                        // The unmodified order_data string is saved. onResume and notice() compare
                        // saved or reported data against records with toUpperCase.
                        mSpUtil.setColorMode(order_data);
                    }
                });
                npv_mode.setVisibility(View.VISIBLE);
            }
            // Must exist before UrlHelper is created, since UrlHelper reports back through a
            // Messenger wrapping it. The slider runnables also post to it.
            mHandler = new android.os.Handler(this);
            mUrlHelper = new UrlHelper(new Messenger(mHandler));

            {
                // interval
                ll_interval = mRootView.findViewById(R.id.ll_interval);
                tv_interval = mRootView.findViewById(R.id.tv_interval);
                sb_interval = mRootView.findViewById(R.id.sb_interval);
                sb_interval.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
                // Interval progress runs 0 to 18, which is lamp values 2 to 20.
                sb_interval.setMax(18);
                uiv_sub_interval = mRootView.findViewById(R.id.uiv_sub_interval);
                uiv_sub_interval.setOnClickListener(mOnClickListener);
                uiv_add_interval = mRootView.findViewById(R.id.uiv_add_interval);
                uiv_add_interval.setOnClickListener(mOnClickListener);
            }

            Bundle arguments = getArguments();
            if (arguments != null){
                // Without arguments, or without this key, the default client stays.
                mClient = arguments.getString(MODE_COLOR_CLIENT, "5a444843000001");
            }
            // only this client shows the interval setting
            if ("5a4400d9035f64".equals(mClient)){
                ll_interval.setVisibility(View.VISIBLE);
            }else{
                ll_interval.setVisibility(View.GONE);
            }
            // Client "5a4400e201" has speed progress 0 to 7 and lamp values 1 to 8. Every other
            // client has 0 to 100 with no offset.
            switch (mClient){
                case "5a4400e201":
                    mSpeedStart = 1;
                    sb_speed.setMax(7);
                    break;
                default:
                    mSpeedStart = 0;
                    sb_speed.setMax(100);
                    break;
            }

            // light type of the client
            switch (mClient){
                // These two clients use light type "1" and the illusory XML list. The rest use "0"
                // and the colour XML list.
                case "5a444843000001":
                case "5a4400d9035f64":
                    mType = "1";
                    break;
                default:
                    mType = "0";
                    break;
            }
            // The version of the locally stored type record for this client and type is sent with
            // the request. If no record exists, the default "1" is used.
            ModeTypeRecord modeTypeRecord
                    = LitePal.where("client = ? and light_type = ?", mClient, mType).findFirst(ModeTypeRecord.class);
            if (null != modeTypeRecord){
                mVersion = modeTypeRecord.version;
            }
            // The request carries client, type and version as query parameters. The answer arrives
            // later in handleMessage as MESSAGE_OPEN_SUCCESS or MESSAGE_OPEN_FAIL.
            String format = "https://app.lampmaker.example/jeecg-boot/colorful/colorfulLightMode/select?client=%s&type=%s&version=%s";
            String url = String.format(format, mClient, mType, mVersion);
            mUrlHelper.openUrl(url);
        }
        // A cached view may still be attached to an earlier container. It is detached so the
        // caller can add it again.
        ViewGroup vp = (ViewGroup) mRootView.getParent();
        if (vp != null){
            vp.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Selects the first mode type and loads its modes into the picker. The adapter must already
     * hold at least one item, which both callers check first.
     */
    private void initModeDB() {
        // mode type
        mModeTypeRecyclerAdapter.setCurrent(0);
        ModeTypeRecord record = mModeTypeRecyclerAdapter.getItem(0);
        // With a single mode type, the type row is hidden, since there is nothing to choose.
        if (mModeTypeRecyclerAdapter.getItemCount() == 1)
        {
            rv_mode_type.setVisibility(View.GONE);
        }
        // An empty result leads to seeding from XML below. Because mType is only ever "0" or "1",
        // one of the two seeding branches always runs.
        mModeRecordList = LitePal.where("mode_type_id = ?", record.mode_type_id).find(ModeRecord.class);

        // DB中不存在存储内容时，从xml中重新添加
        if (mModeRecordList.size() == 0)
        {
            if (mType.equals("0"))
            {
                mModeRecordList = DBRecorder.insertModeListRecord(getContext(), R.xml.mode_list_color, record.client, record.mode_type_id);
            } else if (mType.equals("1"))
            {
                mModeRecordList = DBRecorder.insertModeListRecord(getContext(), R.xml.mode_list_illusory, record.client, record.mode_type_id);
            }
        }

        // 模式选择
        if (mModeRecordList.size() >= 1)
        {
            int size = mModeRecordList.size();
            String[] mode_list = new String[size];
            if (Locale.getDefault().getLanguage().toLowerCase().equals("zh"))
            {
                int index = 0;
                for (ModeRecord mode: mModeRecordList)
                {
                    mode_list[index] = mode.mode_num + " " + mode.mode_name_zh;
                    index++;
                }
            } else
            {
                int index = 0;
                for (ModeRecord mode: mModeRecordList)
                {
                    mode_list[index] = mode.mode_num + " " + mode.mode_name_en;
                    index++;
                }
            }
            // If no modes exist even after seeding, the picker keeps whatever it showed before.
            npv_mode.setDisplayedValues(mode_list, false);
            npv_mode.setMaxValue(size - 1);
            npv_mode.setMinValue(0);
            npv_mode.setValue(0);
        }
    }

    /**
     * Loads the mode types from the local database, used when the server reply brings no new list.
     * It then loads the modes of the first type.
     */
    public void initModeTypeDB(){
        List<ModeTypeRecord> list = LitePal.where("client = ? and light_type = ?", mClient, mType).find(ModeTypeRecord.class);
        if (list.size() == 0)
        {
            // When nothing is stored for this client and type, defaults are inserted by DBRecorder
            // and their result is used as the list.
            list = DBRecorder.insertModeTypeRecord(getContext(), mClient, mType);
        }
        mModeTypeRecyclerAdapter.setList(list);
        // An empty list stops here, because initModeDB reads item 0.
        if (list.size() >= 1)
        {
            initModeDB();
        }
    }

    @Override
    public void notice(String address, UUID uuid, byte[] data) {
        try {
            // The first 12 hex characters, which are 6 bytes, are skipped. Prefixes and offsets
            // below refer to the remaining text.
            String str_format = Convert.bytesToHexString(data).toUpperCase().substring(12);
            if(str_format.startsWith(OrderSet.notice_brightness)&&str_format.length()>=6){
                // The value is the third byte of the remaining text, characters 4 and 5, for
                // example "...5A" gives 90.
                int iBrightness = Integer.parseInt(str_format.substring(4, 6), 16);
                mSpUtil.setBrightness(iBrightness);
                // If no user change is pending and no drag is active, the slider is moved. If a
                // user change is pending, the first report after the drag only clears the flag and
                // leaves the slider, so the echo of a value the user already set is not reapplied.
                if(!mBrightnessFromUser){
                    if(!mBrightnessMove) {
                        sb_brightness.setProgress(iBrightness);
                    }
                }else{
                    if(!mBrightnessMove) {
                        mBrightnessFromUser = false;
                    }
                }
                return;
            }
            if(str_format.startsWith(OrderSet.notice_style_speed)&&str_format.length()>=6){
                // The offset is removed to get progress, for example lamp value 4 with mSpeedStart
                // 1 gives progress 3.
                int iSpeed = Integer.parseInt(str_format.substring(4, 6), 16) - mSpeedStart;
                mSpUtil.setColorSpeed(iSpeed);
                if(!mSpeedFromUser){
                    if(!mSpeedMove) {
                        sb_speed.setProgress(iSpeed);
                    }
                }else{
                    if(!mSpeedMove) {
                        mSpeedFromUser = false;
                    }
                }
                return;
            }
            if(str_format.startsWith(OrderSet.notice_meteor_interval)&&str_format.length()>=6){
                // This branch does not return, so an interval report also goes through the mode
                // matching below.
                int iInterval = Integer.parseInt(str_format.substring(4, 6), 16) - mIntervalStart;
                mSpUtil.setMeteorInterval(iInterval);
                if(!mIntervalFromUser){
                    if(!mIntervalMove) {
                        sb_interval.setProgress(iInterval);
                    }
                }else{
                    if(!mIntervalMove) {
                        mIntervalFromUser = false;
                    }
                }
            }

            // The hex text is converted with hexStringToOrderData into the form compared against
            // each record's upper-cased order_data.
            str_format = Convert.hexStringToOrderData(str_format);
            // There is no break, so if several records match, the picker ends on the last one.
            // Each match also saves the mode.
            for(int i = 0; i< mModeRecordList.size(); i++){
                if(str_format.equals(mModeRecordList.get(i).order_data.toUpperCase())){
                    npv_mode.setValue(i);
                    mSpUtil.setColorMode(str_format);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The mode list is null until the server's reply (or its failure) has loaded it.
            if (mModeRecordList != null) {
                // The saved mode string is compared with each record's upper-cased order_data, and
                // the first match sets the picker.
                String strColorMode = mSpUtil.getColorMode();
                for(int i = 0; i< mModeRecordList.size(); i++){
                    if(strColorMode.equals(mModeRecordList.get(i).order_data.toUpperCase())){
                        npv_mode.setValue(i);
                        break;
                    }
                }
            }
            // The sliders are restored from the saved progress values. These are programmatic
            // changes, so they update the labels without writing to the lamp.
            sb_brightness.setProgress(mSpUtil.getBrightness());
            sb_speed.setProgress(mSpUtil.getColorSpeed());
            sb_interval.setProgress(mSpUtil.getMeteorInterval());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case UrlHelper.MESSAGE_OPEN_SUCCESS:
                try {
                    // msg.obj is expected to be the response body as a String. A non-JSON body
                    // throws and goes to the catch below.
                    JSONObject jsonObject = new JSONObject((String)msg.obj);
                    if (jsonObject.has("version")){
                        String version = jsonObject.getString("version");
                        // The list is rebuilt only when the version changed and a result array is
                        // present. A reply with the same version keeps the stored records.
                        if (!version.equals(mVersion) && jsonObject.has("result")){
                            mVersion = version;
                            // Both the type records and the mode records of this client are
                            // removed before the new types are added.
                            LitePal.deleteAll(ModeTypeRecord.class, "client = ?", mClient);
                            LitePal.deleteAll(ModeRecord.class, "client = ?", mClient);
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                ModeTypeRecord record = mUrlHelper.jsonToModeTypeRecord(obj);
                                // Each type converted from the reply is appended to the adapter,
                                // and the adapter is refreshed once after the loop.
                                mModeTypeRecyclerAdapter.addItem(record);
                            }
                            mModeTypeRecyclerAdapter.notifyDataSetChanged();
                            int size = mModeTypeRecyclerAdapter.getItemCount();
                            if (size > 0)
                            {
                                initModeDB();
                            }
                        } else {
                            // Same version, or no result array: the types come from the database
                            // or from the defaults.
                            initModeTypeDB();
                        }
                    } else {
                        // A reply without a version, such as an error reply, falls back to the
                        // local records.
                        initModeTypeDB();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After a parse or conversion error, the client's records are cleared, so
                    // initModeTypeDB finds none and reinserts the defaults.
                    LitePal.deleteAll(ModeTypeRecord.class, "client = ?", mClient);
                    LitePal.deleteAll(ModeRecord.class, "client = ?", mClient);
                    initModeTypeDB();
                }
                break;
            case UrlHelper.MESSAGE_OPEN_FAIL:
                initModeTypeDB();
                break;
        }
        return false;
    }
}
