/*
 * Scans for BLE lamps whose manufacturer data starts with a client code taken from the CLIENT
 * extra, or a default, and lists them, connecting or disconnecting a tapped device through a bound
 * BleService. Binding the service starts the first scan. Each scan first lists GATT-connected
 * devices that have a HistoryRecord, then runs an LE scan that stops itself after 25 seconds. A
 * broadcast receiver updates rows from connection-state broadcasts and starts the scan again once
 * GPS or location permission is granted. HistoryRecord rows stored with LitePal keep the last
 * state and write flag for each address, and with Bluetooth off the screen asks to enable it.
 */
package com.valnera.app.lampcontrol.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.hjq.toast.ToastUtils;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.adapter.DeviceItem;
import com.valnera.app.lampcontrol.adapter.DeviceItemAdapter;
import com.valnera.app.lampcontrol.database.ClientRecord;
import com.valnera.app.lampcontrol.database.HistoryRecord;
import com.valnera.bt.BleCallback;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.bt.ScanRecordUtil;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.update.AskUpdateActivity;

import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

/**
 * 扫描设备界面
 */
public class ScanActivity extends CrashBaseActivity {

    //分类码
    public static final String CLIENT = "CLIENT";

    private BluetoothManager mBluetoothManager; //蓝牙管理器
    private BluetoothAdapter mBluetoothAdapter; //蓝牙适配器
    private BluetoothLeScanner mBluetoothLeScanner; // 蓝牙扫描器
    private Handler mHandler; //延迟处理
    private BleService mBleService; //蓝牙服务

    private ListView lv_device; //设备列表
    private DeviceItemAdapter mDeviceItemAdapter; //设备列表适配器
    private TextView bt_scan; //扫描按钮
    private TextView bt_close; //关闭按钮
    private ProgressBar bar_prompt; //提示进度条
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Lets startScanDevice return early while a scan is running; stopScanDevice clears it.
     */
    private boolean mScanning = false; //是否扫描中
    /**
     * Each scan result and each connected device is matched against this code; it is set once in
     * onCreate.
     */
    private String mClient; //当前搜索匹配的分类码
    private ActivityResultLauncher<Intent> mBtEnableLauncher; //打开蓝牙回调

    /**
     * The scan button toggles, stopping a running scan or starting a new one.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_scan:
                    if(mScanning){
                        stopScanDevice();
                    }else{
                        startScanDevice();
                    }
                    break;
                case R.id.bt_close:
                    finish();
                    break;
            }
        }
    };

    //蓝牙服务连接
    private ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service must be set before the scan starts, because startScanDevice calls
            // disconnectBle and checkAddress on it.
            mBleService = ((BleService.BleBinder)service).getService();
            startScanDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    private ScanCallback mScanCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);
        Intent intent = getIntent();
        if(intent != null){
            // getStringExtra gives null when the extra is missing, and TextUtils.isEmpty treats
            // null and "" alike, so both fall back to the default code.
            mClient = intent.getStringExtra(CLIENT);
            if(TextUtils.isEmpty(mClient)){
                mClient = "5a44";
            }
        }
        mBluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        //注册打开蓝牙监听器
        mBtEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The process is killed only when the user cancels and Bluetooth is still
                        // off; any other result reaches startScanDevice, which either scans or
                        // asks again.
                        if(result.getResultCode()==RESULT_CANCELED) {
                            if(!mBluetoothAdapter.isEnabled()){ //用户点击取消且蓝牙关闭时关闭应用
                                mCrashApplication.clearAllActivity();
                                Process.killProcess(Process.myPid());
                            }
                        }
                        startScanDevice();
                    }
                });
        initBleCallbackReceiver();
        //绑定蓝牙服务
        bindService(new Intent(this, BleService.class), mBleServiceConnection, Context.BIND_AUTO_CREATE);

        lv_device = findViewById(R.id.lv_device);
        mDeviceItemAdapter = new DeviceItemAdapter();
        bar_prompt = findViewById(R.id.bar_prompt);
        bar_prompt.setVisibility(View.GONE);
        lv_device.setAdapter(mDeviceItemAdapter);
        lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceItem item = (DeviceItem) mDeviceItemAdapter.getItem(position);
                // Scanning stops before any connect or disconnect request goes to the service.
                stopScanDevice();
                if(item.mState == DeviceItem.Connected){ //设备已连接，需要断开连接
                    mBleService.disconnectBle(item.mAddress);
                    // When disconnecting, an existing record is marked Disconnect with write "0";
                    // a device with no record gets none created.
                    HistoryRecord historyRecord = LitePal.where("address=?",item.mAddress)
                            .findFirst(HistoryRecord.class);
                    if(historyRecord != null){
                        historyRecord.last_state = String.valueOf(DeviceItem.Disconnect);
                        historyRecord.write = "0";
                        historyRecord.save();
                    }
                }else{
                    // The row shows Connecting until a BLE_STATE_CHANGED broadcast sets it to
                    // Connected or Disconnect.
                    item.mState = DeviceItem.Connecting;
                    mDeviceItemAdapter.update(item);
                    mBleService.connectBle(item.mAddress);
                    HistoryRecord historyRecord = LitePal.where("address=?",item.mAddress)
                            .findFirst(HistoryRecord.class);
                    // The first connection creates the record from the row. Its last state is
                    // saved as Connected as soon as the request is sent, before the outcome is
                    // known.
                    if(historyRecord==null)
                        historyRecord = new HistoryRecord(item);
                    historyRecord.last_state = String.valueOf(DeviceItem.Connected);
                    historyRecord.write = "1";
                    historyRecord.save();
                }
            }
        });
        bt_scan = findViewById(R.id.bt_scan);
        bt_scan.setOnClickListener(mOnClickListener);
        bt_close = findViewById(R.id.bt_close);
        bt_close.setOnClickListener(mOnClickListener);
        mHandler = new Handler(Looper.getMainLooper());
        // Each result's raw scan record is parsed, and its manufacturer entries are checked in
        // order against the client code.
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Results without parseable data or without manufacturer data are skipped.
                ScanRecordUtil data = ScanRecordUtil.parseFromBytes(result.getScanRecord().getBytes());
                if(data==null) //没有数据
                    return;
                SparseArray<byte[]> manufacturerData = data.getManufacturerSpecificData();
                if(manufacturerData==null) //没有厂商数据
                    return;
                for(int i=0;i<manufacturerData.size();i++){
                    // The bytes become lower-case hex, so they compare directly with the
                    // lower-case codes used here.
                    String dataStr = Convert.bytesToHexString(manufacturerData.valueAt(i)).toLowerCase();
                    // When the searched code is one particular value, devices whose data starts
                    // with the other code listed here are shown as well, tagged with mClient. This
                    // branch has no return, so later entries are still checked.
                    if(dataStr.startsWith("5a44009d035d70")&&mClient.equals("5a44009d035d71")){
                        String name = result.getScanRecord().getDeviceName();
                        DeviceItem item = new DeviceItem(result.getDevice(), name, DeviceItem.Disconnect, mClient);

                        // The product name comes from the ClientRecord for the code: the Chinese
                        // name when the default locale language is zh, the English name otherwise.
                        // Without a record, the name stays as the constructor set it.
                        ClientRecord clientRecord = LitePal.where("code = ?",mClient).findFirst(ClientRecord.class);
                        if(clientRecord != null){
                            //更新语言
                            if(Locale.getDefault().getLanguage().toLowerCase().equals("zh")){ //中文
                                item.mProductName = clientRecord.name_zh;
                            }else{ //英文或者其他
                                item.mProductName = clientRecord.name_en;
                            }
                        }
                        mDeviceItemAdapter.update(item);
                    }else if(dataStr.startsWith(mClient)){ //匹配成功
                        String name = result.getScanRecord().getDeviceName();
                        DeviceItem item = new DeviceItem(result.getDevice(), name, DeviceItem.Disconnect, mClient);
                        //更新分类语言信息
                        ClientRecord clientRecord = LitePal.where("code = ?",mClient).findFirst(ClientRecord.class);
                        if(clientRecord != null){
                            //更新语言
                            if(Locale.getDefault().getLanguage().toLowerCase().equals("zh")){ //中文
                                item.mProductName = clientRecord.name_zh;
                            }else{ //英文或者其他
                                item.mProductName = clientRecord.name_en;
                            }
                        }
                        mDeviceItemAdapter.update(item);
                        // Stops at the first matching entry, so one scan result adds its device
                        // only once in this branch.
                        return;
                    }
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Whenever mCrashApplication reports AskUpdateActivity as existing, it is opened again
        // each time this screen starts.
        if(mCrashApplication.isExist(AskUpdateActivity.class)){
            Intent intent = new Intent(ScanActivity.this, AskUpdateActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 创建广播接收器
     */
    private void initBleCallbackReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if("com.valnera.bt.action.BLE_STATE_CHANGED".equals(action)){ //蓝牙状态改变
                    // A missing state extra reads as 0.
                    int state = intent.getIntExtra("com.valnera.bt.extra.BLE_STATE",0);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(state == BleCallback.BLE_STATE_DISCONNECTED){ //连接中断
                        // The row is found by address; a device not listed gets a new row with an
                        // empty name.
                        DeviceItem item = mDeviceItemAdapter.getItem(device.getAddress());
                        if(item!=null){
                            item.mState = DeviceItem.Disconnect;
                        }else{
                            item = new DeviceItem(device,"",DeviceItem.Disconnect);
                        }
                        mDeviceItemAdapter.update(item);
                    }else if(state == BleCallback.BLE_STATE_CONNECTED){ //设备连接成功
                        DeviceItem item = mDeviceItemAdapter.getItem(device.getAddress());
                        if(item!=null){
                            item.mState = DeviceItem.Connected;
                            // A connected device is marked writable (mWrite 1), matching the write
                            // "1" saved on connect.
                            item.mWrite = 1;
                        }else{
                            item = new DeviceItem(device,"",DeviceItem.Connected);
                            item.mWrite = 1;
                        }
                        mDeviceItemAdapter.update(item);
                    }else if(state == BleCallback.BLE_STATE_CONNECT_ERROR){
                        // A connect error only shows a toast; the row keeps whatever state it had.
                        ToastUtils.show(R.string.device_connect_error);
                    }
                }else if("com.valnera.permission.action.GPS_OPEN".equals(action)){
                    // Scanning resumes here after the GPS prompt that startScanDevice asked
                    // PermissionActivity for.
                    startScanDevice();
                }else if("com.valnera.permission.action.PERMISSION_OPEN".equals(action)){ //请求权利
                    String permission = intent.getStringExtra("com.valnera.permission.extra.PERMISSION");
                    // Only a fine-location grant restarts the scan; other granted permissions are
                    // ignored.
                    if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)){ //位置授权
                        startScanDevice();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnera.bt.action.BLE_STATE_CHANGED");
        filter.addAction("com.valnera.permission.action.PERMISSION_OPEN");
        filter.addAction("com.valnera.permission.action.GPS_OPEN");
        registerReceiver(mBroadcastReceiver,filter);
    }

    @Override
    protected void onStop() {
        // Scanning stops whenever the screen is hidden, and onStart does not resume it; the scan
        // button starts it again.
        stopScanDevice();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver and the service were set up in onCreate, so they are released here.
        try{
            // Both calls share one try block, so an exception in either is printed and the
            // activity still finishes destroying.
            unregisterReceiver(mBroadcastReceiver);
            unbindService(mBleServiceConnection);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 关闭界面
     */
    @Override
    public void finish() {
        super.finish();
        // Every close of this screen, whether from the close button or elsewhere, uses the fade
        // animations.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * 开始扫描设备
     */
    private void startScanDevice(){
        // With Bluetooth off, the enable request goes through mBtEnableLauncher, whose result
        // callback calls this method again.
        if(mBluetoothAdapter.isEnabled()){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                // Without GPS, this opens PermissionActivity and returns; the GPS_OPEN
                // broadcast restarts the scan.
                if(!PermissionHelper.checkGPS(this)){ //GPS权利
                    Intent intent = new Intent(ScanActivity.this, PermissionActivity.class);
                    intent.putExtra("NEED_GPS", true);
                    startActivity(intent);
                    return;
                }
            }
            // The progress bar and button text are set before the mScanning check, so a repeated
            // call only refreshes the UI.
            bar_prompt.setVisibility(View.VISIBLE);
            bt_scan.setText(R.string.stop_scan);
            if(mScanning) //正在扫描
                return;
            mScanning = true;
            //先清空所有数据
            mDeviceItemAdapter.clear();
            // Each GATT-connected device is listed only if it has a HistoryRecord; without one, it
            // is disconnected. A record whose client differs is dropped and disconnected only when
            // mClient is the special code and the record is not its paired code; in all other
            // cases it is still listed.
            List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for(BluetoothDevice device : devices){
                HistoryRecord historyRecord = LitePal.where("address=?",device.getAddress())
                        .findFirst(HistoryRecord.class);
                if(historyRecord==null) {
                    mBleService.disconnectBle(device.getAddress());
                }else { //找到纪录
                    //分类码不一致
                    if (!historyRecord.client.equals(mClient) ){
                        if (mClient.equals("5a44009d035d71") && !historyRecord.client.equals("5a44009d035d70") ){
                            mBleService.disconnectBle(device.getAddress());
                            continue;
                        }
                    }
                    DeviceItem item = new DeviceItem(device, "", DeviceItem.Disconnect);
                    // A row is shown as Connected only if the service confirms the address through
                    // checkAddress; otherwise it stays Disconnect.
                    if (mBleService.checkAddress(device.getAddress())){
                        item.mState = DeviceItem.Connected;
                    }
                    //更新设备名称
                    if(TextUtils.isEmpty(item.mName)){
                        item.mName = historyRecord.device_name;
                    }
                    //分类码
                    item.mClient = historyRecord.client;
                    //产品名称
                    item.mProductName = historyRecord.product_name;
                    //读写
                    item.mWrite = Integer.parseInt(historyRecord.write);
                    // The write flag is parsed from the stored string, which the item click sets
                    // to "0" or "1".
                    mDeviceItemAdapter.update(item);
                }
            }
            // The scanner is fetched again on every start instead of being kept from an earlier
            // one.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.startScan(mScanCallback);
            //25秒后自动关闭搜索
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanDevice();
                }
            }, 25000);
        }else{
            // The system dialog asks the user to turn on Bluetooth, and the launcher callback
            // handles the answer.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mBtEnableLauncher.launch(intent);
        }
    }

    /**
     * 停止扫描
     */
    private void stopScanDevice(){
        // Also called when no scan is running: it still resets the flag, the pending stop and the
        // UI.
        mScanning = false;
        mHandler.removeCallbacksAndMessages(null); // drops this scan's 25 s stop, so it can't end a later scan
        bar_prompt.setVisibility(View.INVISIBLE);
        bt_scan.setText(R.string.scan_device);
        // getBluetoothLeScanner returns null while Bluetooth is off, so stopScan is only called
        // while the adapter is enabled.
        if(mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

}
