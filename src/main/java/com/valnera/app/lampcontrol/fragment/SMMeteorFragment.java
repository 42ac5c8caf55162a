/*
 * Drives a lamp's meteor effect over Bluetooth LE and keeps the screen in step with the lamp. A
 * mode picker, three seek bars with minus and plus buttons, and a play/pause switch each build a
 * command and pass it to writeMeteorData. writeMeteorData sends it to the first connected lamp
 * recorded for mClient; if none is connected, it scans for one, records it in the history table
 * and asks the host to connect. Mode lists come from local LitePal tables, refreshed by a
 * UrlHelper request whose reply reaches handleMessage and then fills the picker. Lamp
 * notifications arriving in notice() update the controls and the values saved in SpUtil, which
 * onResume restores.
 */
package com.valnera.app.lampcontrol.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.app.lampcontrol.adapter.DeviceItem;
import com.valnera.app.lampcontrol.database.ClientRecord;
import com.valnera.app.lampcontrol.database.DBRecorder;
import com.valnera.app.lampcontrol.database.HistoryRecord;
import com.valnera.app.lampcontrol.database.ModeRecord;
import com.valnera.app.lampcontrol.database.ModeTypeRecord;
import com.valnera.app.lampcontrol.database.UrlHelper;
import com.valnera.bt.Convert;
import com.valnera.bt.ScanRecordUtil;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.widget.NumberPickerView;
import com.valnera.widget.ProgressView;
import com.valnera.widget.UIImageView;
import com.valnera.widget.star.StarView;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Acts as the Handler.Callback for mHandler, so UrlHelper replies posted through the Messenger
 * arrive in handleMessage on the thread that built the view.
 */
public class SMMeteorFragment extends BaseFragment implements Handler.Callback{
    private View mRootView;
    private UrlHelper mUrlHelper;
    private Handler mHandler;
    private SpUtil mSpUtil;
    private List<ModeRecord> mModeRecordList;
    private StarView star_view;
    private NumberPickerView npv_meteor;
    private SeekBar sb_speed,sb_interval,sb_sensitivity;
    private UIImageView uiv_sub_speed,uiv_add_speed,uiv_sub_interval,uiv_add_interval,uiv_sub_sensitivity,uiv_add_sensitivity;
    private TextView tv_speed,tv_interval,tv_sensitivity;
    private Switch switch_play_pause;
    /**
     * Used both as the hex prefix a scanned device's manufacturer data must start with and as the
     * client key in every database query here.
     */
    private String mClient ="5a44009d035d70";
    /**
     * Starts as "1" and is replaced by the stored ModeTypeRecord version when one exists. It is
     * sent with the mode request, and handleMessage compares the reply's version with it to decide
     * whether to rebuild the tables.
     */
    private String mVersion ="1";

    private LinearLayout ll_connect;
    private TextView tv_prompt;
    private ProgressView pv_prompt;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    public static final String METEOR_CLIENT="METEOR_CLIENT";
    private ScanCallback mScanCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the first call inflates and wires the view; later calls reuse the cached view, so
        // listeners, the scan callback and the mode request are each set up once.
        if(mRootView==null){
            mRootView=inflater.inflate(R.layout.fragment_meteor_senmu, container,
                    false);//关联布局文件
            mSpUtil=SpUtil.getInstance(getContext());

            star_view=mRootView.findViewById(R.id.star_view);
            //选择模式
            npv_meteor=mRootView.findViewById(R.id.npv_meteor);
            // newVal indexes mModeRecordList directly, so the picker range set in initModeTypeDB
            // must match the list size. The host player is paused before the mode command is sent.
            npv_meteor.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                    mMainListener.pausePlayer();

                    String orderData=mModeRecordList.get(newVal).order_data;
                    // order_data is stored with commas between hex pairs, which are removed before
                    // conversion, e.g. "A1,B2" becomes "A1B2" and then two bytes. The comma form
                    // is what gets saved, so onResume can compare it with order_data again.
                    byte[] order_data= Convert.hexStringToBytes(orderData.replace(",",""));
                    writeMeteorData(order_data);

                    mSpUtil.setMeteorMode(orderData);
                }
            });

            //速度
            tv_speed=mRootView.findViewById(R.id.tv_speed);
            uiv_sub_speed=mRootView.findViewById(R.id.uiv_sub_speed);
            uiv_sub_speed.setOnClickListener(mOnClickListener);
            sb_speed=mRootView.findViewById(R.id.sb_speed);
            sb_speed.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            // Speed runs 0 to 100, and the progress is sent unchanged as the command's value byte.
            sb_speed.setMax(100);
            uiv_add_speed=mRootView.findViewById(R.id.uiv_add_speed);
            uiv_add_speed.setOnClickListener(mOnClickListener);
            //间隔
            tv_interval=mRootView.findViewById(R.id.tv_interval);
            uiv_sub_interval=mRootView.findViewById(R.id.uiv_sub_interval);
            uiv_sub_interval.setOnClickListener(mOnClickListener);
            sb_interval=mRootView.findViewById(R.id.sb_interval);
            sb_interval.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            uiv_add_interval=mRootView.findViewById(R.id.uiv_add_interval);
            uiv_add_interval.setOnClickListener(mOnClickListener);
            // Interval progress runs 0 to 18, but the lamp value is progress plus mIntervalStart,
            // so with 2 the lamp sees 2 to 20.
            sb_interval.setMax(18);
            //敏感度
            tv_sensitivity=mRootView.findViewById(R.id.tv_sensitivity);
            uiv_sub_sensitivity=mRootView.findViewById(R.id.uiv_sub_sensitivity);
            uiv_sub_sensitivity.setOnClickListener(mOnClickListener);
            sb_sensitivity=mRootView.findViewById(R.id.sb_sensitivity);
            sb_sensitivity.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            sb_sensitivity.setMax(100);
            uiv_add_sensitivity=mRootView.findViewById(R.id.uiv_add_sensitivity);
            uiv_add_sensitivity.setOnClickListener(mOnClickListener);

            //开启、关闭
            switch_play_pause=mRootView.findViewById(R.id.switch_play_pause);
            // Fires whenever the checked state changes, including setChecked calls from onResume
            // and notice, so those also start or stop the animation, send a play/pause command and
            // save the state.
            switch_play_pause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(switch_play_pause.isChecked()){
                        star_view.start();

                        writeMeteorData(OrderSet.write_meteor_play);
                    }else{
                        star_view.stop();

                        writeMeteorData(OrderSet.write_meteor_pause);
                    }
                    mSpUtil.setMeteorOnOff(switch_play_pause.isChecked());
                }
            });

            ll_connect=mRootView.findViewById(R.id.ll_connect);
            tv_prompt=mRootView.findViewById(R.id.tv_prompt);
            pv_prompt=mRootView.findViewById(R.id.pv_prompt);
            // The connect prompt stays hidden until startScanDevice or connectBle shows it.
            ll_connect.setVisibility(View.GONE);

            //蓝牙
            mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();

            // Parses the raw advertisement bytes itself and checks each manufacturer-data entry as
            // hex against the mClient prefix. A match stops the scan, builds a DeviceItem with
            // rssi 0, and writes or updates the history row marked Connected before connectBle.
            // The loop keeps going after a match, but connectBle returns early while mConnecting
            // is set.
            mScanCallback=new ScanCallback(){
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    ScanRecordUtil scanRecord=ScanRecordUtil.parseFromBytes(result.getScanRecord().getBytes());
                    if(scanRecord==null){
                        return;
                    }
                    SparseArray<byte[]> manufacturerData=scanRecord.getManufacturerSpecificData();
                    if(manufacturerData==null){
                        return;
                    }

                    for(int i=0;i<manufacturerData.size();i++){
                        byte[] data=manufacturerData.valueAt(i);
                        String manufacturerDataStr= Convert.bytesToHexString(data);
                        if(manufacturerDataStr.startsWith(mClient)){
                            //停止扫描
                            stopScanDevice();

                            //自动连接
                            String name=result.getScanRecord().getDeviceName();
                            int rssi=0;
                            DeviceItem meteorItem=new DeviceItem(result.getDevice(),name,rssi,mClient);
                            //设置产品名字
                            ClientRecord clientRecord= LitePal
                                    .where("code = ?",mClient)
                                    .findFirst(ClientRecord.class);
                            if (clientRecord!=null) {
                                //查询当前语言名称
                                if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {
                                    meteorItem.mProductName = clientRecord.name_zh;
                                } else {
                                    meteorItem.mProductName = clientRecord.name_en;
                                }
                            }

                            HistoryRecord historyRecord = LitePal
                                    .where("address=?", meteorItem.mAddress)
                                    .findFirst(HistoryRecord.class);
                            // An existing row for the same address is reused, so repeated scans
                            // don't add duplicate rows for one lamp.
                            if (historyRecord == null) {
                                historyRecord=new HistoryRecord(meteorItem);
                            }
                            historyRecord.last_state=String.valueOf(DeviceItem.Connected);
                            historyRecord.save();

                            connectBle(meteorItem.mAddress);
                        }
                    }

                }
            };

            // Created on the thread running onCreateView, so it uses that thread's looper for the
            // delayed sends, timeouts and UrlHelper replies.
            mHandler=new Handler(this);

            //流星
            mUrlHelper=new UrlHelper(new Messenger(mHandler));
            //已有版本
            ModeTypeRecord modeTypeRecord= LitePal
                    .where("client = ? and light_type = ?",mClient, "2")
                    .findFirst(ModeTypeRecord.class);
            // The stored version goes into the request, so the reply can tell whether newer mode
            // data exists.
            if(modeTypeRecord!=null){
                mVersion =modeTypeRecord.version;
            }
            String url=String.format("https://app.lamp-vendor.example/jeecg-boot/colorful/colorfulLightMode/select?client=%s&type=%s&version=%s",
                    mClient, "2", mVersion);
            // The reply comes back as a message to mHandler and is handled in handleMessage, which
            // then builds the picker with initModeTypeDB.
            mUrlHelper.openUrl(url);

        }else{
            //缓存的view需要判断是否已经被加过parent，
            //如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //还原状态
        try{
            // If the saved play state differs from the switch, setChecked triggers the switch
            // listener, which sends a play/pause command. setProgress calls arrive with fromUser
            // false, so they only update the labels and send nothing.
            boolean meteor_play_state= mSpUtil.getMeteorOnOff();
            if(meteor_play_state){
                star_view.start();
                switch_play_pause.setChecked(true);
            }else{
                star_view.stop();
                switch_play_pause.setChecked(false);
            }
            sb_speed.setProgress(mSpUtil.getMeteorSpeed());
            sb_interval.setProgress(mSpUtil.getMeteorInterval());
            sb_sensitivity.setProgress(mSpUtil.getMeteorSensitivity());
            String meteor_mode= mSpUtil.getMeteorMode();
            // Any exception here is caught below, for example when mModeRecordList is still unset
            // because handleMessage has not run yet; the switch and bars have already been
            // restored by then.
            for(int i=0;i<mModeRecordList.size();i++){
                if(meteor_mode.equals(mModeRecordList.get(i).order_data)){
                    npv_meteor.setValue(i);
                    mSpUtil.setMeteorMode(meteor_mode);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // The animation stops while the screen is hidden; onResume restarts it only if the saved
        // state is on.
        star_view.stop();
    }

    /**
     * The minus and plus buttons don't move the bars. They send the current progress one step down
     * or up, clamped to the bar's range, in byte 2 of the command. The bar moves later when the
     * lamp's notification reaches notice. For example, speed 0 with minus sends 0, and speed 100
     * with plus sends 100.
     */
    private View.OnClickListener mOnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.uiv_sub_speed:
                    if(sb_speed.getProgress()>0){
                        byte[] data= OrderSet.write_meteor_speed;
                        data[2]=(byte)(sb_speed.getProgress()-1);
                        writeMeteorData(data);
                    }else{
                        byte[] data= OrderSet.write_meteor_speed;
                        data[2]=(byte)(0);
                        writeMeteorData(data);
                    }
                    break;
                case R.id.uiv_add_speed:
                    if(sb_speed.getProgress()<sb_speed.getMax()){
                        byte[] data= OrderSet.write_meteor_speed;
                        data[2]=(byte)(sb_speed.getProgress()+1);
                        writeMeteorData(data);
                    }else{
                        byte[] data= OrderSet.write_meteor_speed;
                        data[2]=(byte)(sb_speed.getMax());
                        writeMeteorData(data);
                    }
                    break;
                case R.id.uiv_sub_interval:
                    if(sb_interval.getProgress()>0){
                        byte[] data= OrderSet.write_meteor_interval;
                        // Adds the offset as the bars' own sends do: progress 5 with minus sends
                        // 5+2-1=6, progress 0 sends 2, and progress 18 with plus sends 20.
                        data[2]=(byte)(sb_interval.getProgress()+mIntervalStart-1);
                        writeMeteorData(data);
                    }else{
                        byte[] data= OrderSet.write_meteor_interval;
                        data[2]=(byte)(mIntervalStart);
                        writeMeteorData(data);
                    }
                    break;
                case R.id.uiv_add_interval:
                    if(sb_interval.getProgress()<sb_interval.getMax()){
                        byte[] data= OrderSet.write_meteor_interval;
                        data[2]=(byte)(sb_interval.getProgress()+mIntervalStart+1);
                        writeMeteorData(data);
                    }else{
                        byte[] data= OrderSet.write_meteor_interval;
                        data[2]=(byte)(sb_interval.getMax()+mIntervalStart);
                        writeMeteorData(data);
                    }
                    break;
                case R.id.uiv_sub_sensitivity:
                    if(sb_sensitivity.getProgress()>0){
                        byte[] data= OrderSet.write_sensitivity;
                        data[2]=(byte)(sb_sensitivity.getProgress()-1);
                        writeMeteorData(data);
                    }else{
                        byte[] data= OrderSet.write_sensitivity;
                        data[2]=(byte)(0);
                        writeMeteorData(data);
                    }
                    break;
                case R.id.uiv_add_sensitivity:
                    if(sb_sensitivity.getProgress()<sb_sensitivity.getMax()){
                        byte[] data= OrderSet.write_sensitivity;
                        data[2]=(byte)(sb_sensitivity.getProgress()+1);
                        writeMeteorData(data);
                    }else{
                        byte[] data= OrderSet.write_sensitivity;
                        data[2]=(byte)(sb_sensitivity.getMax());
                        writeMeteorData(data);
                    }
                    break;
            }
        }
    };

    /**
     * FromUser records whether the last progress change came from touch; Move is true from
     * touch-down until 300 ms after release. notice reads both so that a lamp echo doesn't snap a
     * bar the user is handling.
     */
    private boolean mSpeedFromUser=false;
    private boolean mSpeedMove=false;
    /**
     * Offset between interval bar progress and the lamp's interval value; it is added on send and
     * display and subtracted on notification.
     */
    private int mIntervalStart=2;
    private boolean mIntervalFromUser=false;
    private boolean mIntervalMove=false;
    private boolean mSensitivityFromUser=false;
    private boolean mSensitivityMove=false;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()){
                case R.id.sb_speed:
                    tv_speed.setText(String.valueOf(progress));

                    // Each touch-driven change posts a send 200 ms later that reads the bar at
                    // that moment, so a quick drag queues several sends, each carrying the
                    // progress current when it runs, and each also saves it.
                    mSpeedFromUser=fromUser;
                    if(fromUser){
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] data= OrderSet.write_meteor_speed;
                                data[2]=(byte)(sb_speed.getProgress());
                                writeMeteorData(data);
                                mSpUtil.setMeteorSpeed(sb_speed.getProgress());
                            }
                        },200);
                    }
                    break;
                case R.id.sb_interval:
                    // The label shows the lamp value, not the progress: progress 0 shows "2".
                    tv_interval.setText(String.valueOf(progress+mIntervalStart));

                    mIntervalFromUser=fromUser;
                    if(fromUser){
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] data= OrderSet.write_meteor_interval;
                                data[2]=(byte)(sb_interval.getProgress()+mIntervalStart);
                                writeMeteorData(data);
                                // Saves the raw progress, not the offset value, because onResume
                                // feeds it straight back into setProgress.
                                mSpUtil.setMeteorInterval(sb_interval.getProgress());
                            }
                        },200);
                    }
                    break;
                case R.id.sb_sensitivity:
                    tv_sensitivity.setText(String.valueOf(progress));

                    mSensitivityFromUser=fromUser;
                    if(fromUser){
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] data= OrderSet.write_sensitivity;
                                data[2]=(byte)(sb_sensitivity.getProgress());
                                writeMeteorData(data);
                                mSpUtil.setMeteorSensitivity(sb_sensitivity.getProgress());
                            }
                        },200);
                    }
                    break;
            }
        }

        // Marks a bar as being dragged, so notice leaves its progress alone until the release
        // runnable clears the flag.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()){
                case R.id.sb_speed:
                    mSpeedMove=true;
                    break;
                case R.id.sb_interval:
                    mIntervalMove=true;
                    break;
                case R.id.sb_sensitivity:
                    mSensitivityMove=true;
                    break;
            }
        }

        // On release, 300 ms later, the flag is cleared and the final value is sent and saved.
        // That is later than the 200 ms sends queued by the last move, so the lamp ends on the
        // released value.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()){
                case R.id.sb_speed:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSpeedMove=false;
                            byte[] data= OrderSet.write_meteor_speed;
                            data[2]=(byte)(sb_speed.getProgress());
                            writeMeteorData(data);
                            mSpUtil.setMeteorSpeed(sb_speed.getProgress());
                        }
                    },300);
                    break;
                case R.id.sb_interval:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIntervalMove=false;
                            byte[] data= OrderSet.write_meteor_interval;
                            data[2]=(byte)(sb_interval.getProgress()+mIntervalStart);
                            writeMeteorData(data);
                            mSpUtil.setMeteorInterval(sb_interval.getProgress());
                        }
                    },300);
                    break;
                case R.id.sb_sensitivity:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSensitivityMove=false;
                            byte[] data= OrderSet.write_sensitivity;
                            data[2]=(byte)(sb_sensitivity.getProgress());
                            writeMeteorData(data);
                            mSpUtil.setMeteorSensitivity(sb_sensitivity.getProgress());

                        }
                    },300);
                    break;
            }
        }
    };
    /*
            流星 写入数据
         */
    private void writeMeteorData(byte[] data){
        //所有流星类型的灯
        List<HistoryRecord> historyRecordList= LitePal
                .where("client =?",mClient)
                .find(HistoryRecord.class);
        // Loads every history row for mClient and sends only to the first address the host's
        // checkBle accepts, through the host's writeAddressData with OrderSet.FFFE and
        // OrderSet.FFFF.
        boolean checkedExist=false;
        for(HistoryRecord historyRecord:historyRecordList){
            if(mMainListener.checkBle(historyRecord.address)){
                checkedExist=true;
                //发送指令
                mMainListener.writeAddressData(historyRecord.address,OrderSet.FFFE,OrderSet.FFFF,data);
                //仅发给一个
                break;
            }
        }
        // With no connected lamp the command is not kept for later; a scan starts instead, and the
        // user must repeat the action once a lamp connects.
        if(!checkedExist){
            startScanDevice();
        }
    }

    /**
     * mScanning prevents overlapping scans. mConnecting blocks a second connectBle and tells the
     * scan timeout whether to leave the prompt to connectBle's own timeout.
     */
    private boolean mScanning=false;
    private boolean mConnecting=false;
    //扫描设备
    private void startScanDevice(){
        // With Bluetooth off nothing is scanned; the host is asked to prompt the user to turn it
        // on.
        if(mBluetoothAdapter.isEnabled()){
            //检查权限
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                if(!PermissionHelper.checkGPS(getContext())){
                    Intent intent=new Intent(getContext(), PermissionActivity.class);
                    intent.putExtra("NEED_GPS",true);
                    startActivity(intent);
                    return;
                }
            }

            // Checked after the permission step, so a missing permission opens PermissionActivity
            // even while a scan is running.
            if(mScanning) return;

            // The scan is stopped 10 s after its start; an earlier scan's timeout is dropped. If a
            // connection is in progress, the prompt is left for connectBle's own timeout to close.
            // Otherwise the toast appears only if no lamp of this client is connected by then.
            mHandler.removeCallbacksAndMessages(mScanCallback);
            // The token mScanCallback ties this runnable to the removeCallbacksAndMessages call
            // above. The time is on the uptime clock that postAtTime expects, so it runs 10000 ms
            // from now.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    stopScanDevice();
                    if(!mConnecting) {
                        pv_prompt.stop();
                        ll_connect.setVisibility(View.GONE);

                        List<HistoryRecord> historyRecordList = LitePal
                                .where("client =?", mClient)
                                .find(HistoryRecord.class);
                        boolean checkedExist=false;
                        for(HistoryRecord historyRecord:historyRecordList) {
                            if(mMainListener.checkBle(historyRecord.address)){
                                checkedExist=true;
                                break;
                            }
                        }
                        if(!checkedExist){
                            ToastUtils.delayedShow(R.string.no_meteor_effect_lamp,1000);

                        }
                    }
                }
            },mScanCallback,SystemClock.uptimeMillis()+10000);

            // Fetched from the adapter on each start. The scan uses no filter, so every
            // advertisement reaches mScanCallback, which does the matching.
            mBluetoothLeScanner=mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.startScan(mScanCallback);

            tv_prompt.setText(R.string.scanning_meteor_effect_lamp);

            // The flag and prompt are set only after startScan, so the permission and
            // Bluetooth-off paths leave the prompt hidden.
            mScanning=true;
            pv_prompt.start();
            ll_connect.setVisibility(View.VISIBLE);
        }else{
            mMainListener.onAskOpenBluetooth();
        }
    }
    //停止扫描
    private void stopScanDevice(){
        // stopScan is called only while the adapter is on, but mScanning is always cleared, so a
        // scan can start again after Bluetooth was switched off and on.
        if(mBluetoothAdapter.isEnabled()){
            mBluetoothLeScanner=mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
        mScanning=false;
    }

    //连接设备
    private void connectBle(String address) {
        // mConnecting is cleared only by the runnable below, so connectBle calls within 10 s of
        // this one return early even when the connection already succeeded.
        if(mConnecting) return;

        mConnecting=true;
        mMainListener.onConnectBle(address);

        // After 10 s the prompt is hidden, and a toast appears one second later if checkBle
        // accepts no recorded lamp of this client.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //已经在连接了
                if (mConnecting) {
                    mConnecting=false;
                    pv_prompt.stop();
                    ll_connect.setVisibility(View.GONE);

                    List<HistoryRecord> historyRecordList = LitePal
                            .where("client =?", mClient)
                            .find(HistoryRecord.class);
                    boolean checkedExist=false;
                    for(HistoryRecord historyRecord:historyRecordList) {
                        if(mMainListener.checkBle(historyRecord.address)){
                            checkedExist=true;
                            break;
                        }
                    }
                    if(!checkedExist){
                        ToastUtils.delayedShow(R.string.no_meteor_effect_lamp,1000);

                    }
                }
            }
        },10000);

        // Replaces the scanning text shown by startScanDevice, since the scan was stopped just
        // before this call.
        tv_prompt.setText(R.string.device_connecting);
        pv_prompt.start();
        ll_connect.setVisibility(View.VISIBLE);
    }

    //设置NumberPickerView
    private void initModeTypeDB() {
        // Uses the stored mode type for this client, or seeds default records through DBRecorder
        // when none exists, then loads that type's modes and seeds them from
        // R.xml.mode_list_meteor when the list is empty.
        ModeTypeRecord modeTypeRecord = LitePal
                .where("client = ? and light_type = ?", mClient, "2")
                .findFirst(ModeTypeRecord.class);
        //建立默认数据表
        if(modeTypeRecord==null) {
            List<ModeTypeRecord> modeTypeRecordList = DBRecorder
                    .insertModeTypeRecord(getContext(), mClient, "2");
            // Only the first returned record is used; its mode_type_id selects the mode rows
            // below.
            modeTypeRecord=modeTypeRecordList.get(0);
        }
        mModeRecordList=LitePal
                .where("mode_type_id = ?",modeTypeRecord.mode_type_id)
                .find(ModeRecord.class);

        //建立默认数据
        if(mModeRecordList.size()==0) {
            mModeRecordList = DBRecorder
                    .insertModeListRecord(getContext(), R.xml.mode_list_meteor,
                            modeTypeRecord.client,
                            modeTypeRecord.mode_type_id);
        }
        //设置文本数据
        if (mModeRecordList.size() > 0) {
            // Each title is the mode number, a space and the localized name, e.g. mode_num 3 named
            // "Rain" gives "3 Rain".
            String[] mode_titles = new String[mModeRecordList.size()];

            //获取当前语言
            String local_language = Locale.getDefault().getLanguage().toLowerCase();
            if (local_language.equals("zh")) {
                //转为中文模式

                int i = 0;
                for (ModeRecord modeRecord : mModeRecordList) {
                    mode_titles[i] = modeRecord.mode_num+" " + modeRecord.mode_name_zh;
                    i++;
                }
            } else {
                //转为英文模式

                int i = 0;
                for (ModeRecord modeRecord : mModeRecordList) {
                    mode_titles[i] = modeRecord.mode_num+" " + modeRecord.mode_name_en;
                    i++;
                }
            }
            npv_meteor.setDisplayedValues(mode_titles,false);
            // The range 0 to length-1 matches the mModeRecordList indexes used by the picker
            // listener and notice; each rebuild also resets the selection to 0.
            npv_meteor.setMaxValue(mode_titles.length-1);
            npv_meteor.setMinValue(0);
            npv_meteor.setValue(0);
        }
    }
   //更新线程
    @Override
    public boolean handleMessage(Message msg) {
        // Both branches end in initModeTypeDB, so the picker is built from local tables whether
        // the request succeeds or fails.
        switch (msg.what) {
            case UrlHelper.MESSAGE_OPEN_SUCCESS:
                //联网获取数据数据

                try{
                    JSONObject jsonObject=new JSONObject((String)msg.obj);
                    if(jsonObject.has("version")){
                        String version=jsonObject.getString("version");
                        //跟新数据
                        if(!version.equals(mVersion) && jsonObject.has("result")){
                            mVersion =version;

                            //清空表格
                            LitePal.deleteAll(ModeTypeRecord.class,"client = ?",mClient);
                            // Both tables are cleared for this client before the rows are rebuilt,
                            // so stale modes don't remain beside new ones; each array element is
                            // turned into records by jsonToModeTypeRecord.
                            LitePal.deleteAll(ModeRecord.class,"client = ?",mClient);

                            JSONArray array=jsonObject.getJSONArray("result");
                            for(int i=0;i<array.length();i++){
                                JSONObject typeObject=array.getJSONObject(i);
                                mUrlHelper.jsonToModeTypeRecord(typeObject);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();

                    //清空表格
                    LitePal.deleteAll(ModeTypeRecord.class,"client = ?",mClient);
                    // Clearing on any parse error makes initModeTypeDB rebuild the default records
                    // rather than keep a half-written set.
                    LitePal.deleteAll(ModeRecord.class,"client = ?",mClient);
                }

                //更新UI
                initModeTypeDB();
                break;
            case UrlHelper.MESSAGE_OPEN_FAIL:
                initModeTypeDB();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well; for a plain Handler
        // that does nothing.
        return false;
    }

    /*
    蓝牙通知
     */
    @Override
    public void notice(String address,UUID charUUID, byte[] data) {
        try{
            // Only notifications from OrderSet.FFFF are read. The data becomes uppercase hex, and
            // its first 12 hex characters, six bytes, are dropped before prefix matching.
            if (charUUID.equals(OrderSet.FFFF)){
                String str_data=Convert.bytesToHexString(data);
                str_data=str_data.toUpperCase().substring(12);

                if(str_data.startsWith(OrderSet.notice_meteor_play)){
                    // setChecked fires the switch listener when the state changes, so the
                    // animation follows the lamp, and a play or pause command is also written
                    // back.
                    switch_play_pause.setChecked(true);
                    mSpUtil.setMeteorOnOff(true);
                }else if(str_data.startsWith(OrderSet.notice_meteor_pause)){
                    switch_play_pause.setChecked(false);
                    mSpUtil.setMeteorOnOff(false);
                }else if(str_data.startsWith(OrderSet.notice_meteor_speed) && str_data.length()>=6){
                    //速度
                    String hexString=str_data.substring(4,6);
                    int progress=Integer.parseInt(hexString,16);

                    mSpUtil.setMeteorSpeed(progress);

                    // The lamp value is always saved. While the last change came from touch, the
                    // bar is not set, and the flag clears once the drag has ended; otherwise the
                    // bar follows the lamp unless it is being dragged.
                    if(mSpeedFromUser){
                        if(!mSpeedMove){
                            mSpeedFromUser=false;
                        }
                    }else{
                        if(!mSpeedMove){
                            sb_speed.setProgress(progress);
                        }
                    }
                }else if(str_data.startsWith(OrderSet.notice_meteor_interval) && str_data.length()>=6){
                    //间隔
                    String hexString=str_data.substring(4,6);
                    // The offset is removed before saving, matching how progress is saved on send;
                    // for example 0x0A gives 10-2=8.
                    int progress=Integer.parseInt(hexString,16)-mIntervalStart;

                    mSpUtil.setMeteorInterval(progress);

                    if(mIntervalFromUser){
                        if(!mIntervalMove){
                            mIntervalFromUser=false;
                        }
                    }else{
                        if(!mIntervalMove){
                            sb_interval.setProgress(progress);
                        }
                    }
                }else if(str_data.startsWith(OrderSet.notice_sensitivity) && str_data.length()>=6){
                    //敏感度
                    String hexString=str_data.substring(4,6);
                    int progress=Integer.parseInt(hexString,16);

                    mSpUtil.setMeteorSensitivity(progress);
                    if(mSensitivityFromUser){
                        if(!mSensitivityMove){
                            mSensitivityFromUser=false;
                        }
                    }else{
                        if(!mSensitivityMove){
                            sb_sensitivity.setProgress(progress);
                        }
                    }
                }else{
                    //效果
                    String orderData=Convert.hexStringToOrderData(str_data);
                    // Any notification that matches none of the other prefixes is treated as a
                    // mode. The picker moves only when it equals a stored order_data in uppercase,
                    // and the stored mode then becomes that order_data, as a pick stores it, so
                    // onResume finds it again.
                    for(int i=0;i<mModeRecordList.size();i++){
                        if(orderData.equals(mModeRecordList.get(i).order_data.toUpperCase())){
                            npv_meteor.setValue(i);
                            mSpUtil.setMeteorMode(mModeRecordList.get(i).order_data);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any parse or index failure, for example data shorter than 12 hex characters, is only
            // logged, and the notification is dropped.
            e.printStackTrace();
        }
    }

    //设置连接成功
    public void setBleConnected(){
        // Called from outside once a connection is made; before the view exists there is no prompt
        // to hide. mConnecting stays set until connectBle's timeout.
        if(mRootView!=null){
            pv_prompt.stop();
            ll_connect.setVisibility(View.GONE);
        }
    }
}
