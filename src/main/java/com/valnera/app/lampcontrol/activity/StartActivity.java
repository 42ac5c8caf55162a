/*
 * Serves as the launch screen of a Bluetooth LE lamp controller. It checks the Android version and
 * BLE support, gathers runtime permissions, binds BleService, lists saved history records and runs
 * timed LE scans whose results are matched by manufacturer data against client codes from the
 * database. onCreate builds the views and then either calls initPermission directly or opens
 * PermissionActivity. Grants from PermissionActivity come back as broadcasts, and the last one
 * calls initPermission. initPermission must run before any scan, because it sets mBluetoothAdapter
 * and mScanCallback. Tapping a history or scan item marks that HistoryRecord's last_state as
 * connected and opens MainActivity with a one-item list, and such records also reopen MainActivity
 * on the next launch.
 */
package com.valnera.app.lampcontrol.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.adapter.DeviceItem;
import com.valnera.app.lampcontrol.adapter.DeviceItemRAdapter;
import com.valnera.app.lampcontrol.adapter.HistoryItem;
import com.valnera.app.lampcontrol.adapter.HistoryItemRAdapter;
import com.valnera.app.lampcontrol.database.ClientRecord;
import com.valnera.app.lampcontrol.database.DBRecorder;
import com.valnera.app.lampcontrol.database.HistoryRecord;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.bt.ScanRecordUtil;
import com.valnera.crash.CrashActivity;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.ui.StatusBarUtil;
import com.valnera.update.UpdateActivity;
import com.valnera.widget.UIImageView;
import com.valnera.widget.UITextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

/**
 * mCrashApplication and checkUpdate are not declared here, so both come from the UpdateActivity
 * superclass chain.
 */
public class StartActivity extends UpdateActivity {
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Fetched again from the adapter in both startScanDevice and stopScanDevice, so each call uses
     * the adapter's scanner at that moment.
     */
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Created in initPermission. The same instance must be passed to startScan and stopScan so the
     * system can match the stop to the running scan.
     */
    private ScanCallback mScanCallback;
    /**
     * Null until the binding in initPermission completes, and null again after
     * onServiceDisconnected. startScanDevice uses it to disconnect connected devices that have no
     * history record.
     */
    private BleService mBleService;
    /**
     * Permissions still awaited from PermissionActivity. The receiver removes each one as its
     * grant broadcast arrives.
     */
    private List<String> mPermissionList;
    private BroadcastReceiver mPermissionReceiver;
    private RecyclerView rv_history;
    private HistoryItemRAdapter mHistoryItemRAdapter;
    private UIImageView uiv_back;
    private TextView bt_finish;
    private UIImageView uiv_edit;
    private UITextView utv_delete;
    private LinearLayout ll_search;
    private ProgressBar bar_prompt;
    private UITextView utv_search_device;
    private RecyclerView rv_search;
    private DeviceItemRAdapter mDeviceItemRAdapter;
    private UIImageView uiv_close;
    /**
     * Carries only the delayed scan stop, which is why stopScanDevice may clear every callback and
     * message it holds.
     */
    private Handler mHandler;
    /**
     * Client codes with localized product names, loaded in onCreate. Each scan result's
     * manufacturer data is prefix-matched against these codes.
     */
    private List<ClientRecord> mClientRecordList;

    /**
     * Registered in onCreate, before the activity starts, as registerForActivityResult requires.
     * startScanDevice and onWindowFocusChanged both use it to ask the user to turn Bluetooth on.
     */
    private ActivityResultLauncher<Intent> mBtEnableLauncher;

    // 权利设置回调广播
    private void initPermissionCallbackReceiver() {
        // Handles two actions from PermissionActivity. GPS_OPEN means location services are now on
        // and resumes the scan that was waiting for them. PERMISSION_OPEN reports one granted
        // permission in its extra.
        mPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.valnera.permission.action.GPS_OPEN".equals(action)) {
                    startScanDevice();
                } else if ("com.valnera.permission.action.PERMISSION_OPEN".equals(action)) {
                    String mPermission = intent.getStringExtra("com.valnera.permission.extra.PERMISSION");
                    // Below S only location is ever requested, so its grant alone finishes setup.
                    // From S on, the missing Bluetooth permissions, internet and location are all
                    // tracked in mPermissionList.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // onCreate skips the update check when internet is missing, so the
                            // check runs here as soon as that grant arrives, without waiting for
                            // the rest.
                            if (Manifest.permission.INTERNET.equals(mPermission)) {
                                checkUpdate();
                            }
                            // Each grant arrives as its own broadcast. mPermissionList holds the
                            // permissions that onCreate asked for, so initPermission runs once,
                            // when the last of them arrives.
                            if (mPermissionList.remove(mPermission) && mPermissionList.size() == 0) {
                                initPermission();
                            }
                        } else {
                            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(mPermission)) {
                                initPermission();
                            }
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnera.permission.action.PERMISSION_OPEN");
        filter.addAction("com.valnera.permission.action.GPS_OPEN");

        // Registered in onCreate and unregistered in onDestroy, so grant broadcasts are handled
        // only while this activity exists.
        registerReceiver(mPermissionReceiver, filter);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_finish:
                case R.id.uiv_back:
                    // Leaves delete mode. The history adapter returns to its default operate
                    // state, the delete-mode buttons hide, and edit and search show again.
                    mHistoryItemRAdapter.setOperate(HistoryItemRAdapter.operate_default);
                    uiv_back.setVisibility(View.GONE);
                    bt_finish.setVisibility(View.GONE);
                    utv_delete.setVisibility(View.GONE);
                    uiv_edit.setVisibility(View.VISIBLE);
                    utv_search_device.setVisibility(View.VISIBLE);
                case R.id.utv_delete:  // 删除按钮响应函数
                    // Iterator.remove drops items during the walk, which a for-each loop would
                    // reject with ConcurrentModificationException. deleteAll matches by address,
                    // so every HistoryRecord with that address is removed, not just one.
                    Iterator<HistoryItem> iterator = mHistoryItemRAdapter.getItemList().iterator();
                    while (iterator.hasNext()) {
                        HistoryItem mHistoryItem = iterator.next();
                        if (mHistoryItem.mSelect) {
                            // 从数据库中删除
                            LitePal.deleteAll(HistoryRecord.class,
                                    "address = ?", mHistoryItem.mAddress);
                            // 从 RecyclerView 中删除
                            iterator.remove();
                        }
                    }
                    // A full refresh is used because the removed items can be scattered anywhere
                    // in the list.
                    mHistoryItemRAdapter.notifyDataSetChanged();
                    break;
                case R.id.uiv_edit:  // 编辑按钮响应函数
                    // In delete mode, history taps toggle selection instead of opening
                    // MainActivity (see the history click listener), and search is hidden
                    // meanwhile.
                    mHistoryItemRAdapter.setOperate(HistoryItemRAdapter.operate_delete);
                    uiv_back.setVisibility(View.VISIBLE);
                    bt_finish.setVisibility(View.VISIBLE);
                    utv_delete.setVisibility(View.VISIBLE);
                    uiv_edit.setVisibility(View.GONE);
                    utv_search_device.setVisibility(View.GONE);
                    break;
                case R.id.utv_search_device:  // 搜索设备
                    // The panel stays visible even when startScanDevice redirects to the Bluetooth
                    // or location prompts instead of scanning.
                    ll_search.setVisibility(View.VISIBLE);
                    // 开始搜索设备
                    startScanDevice();
                    break;
                case R.id.uiv_close:
                    stopScanDevice(); // 停止扫描并隐藏根布局
                    // INVISIBLE rather than GONE keeps the panel's layout space reserved.
                    ll_search.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    // 扫描状态
    private boolean mScanning = false;

    /**
     * 开始扫描设备
     */
    private void startScanDevice() {
        // With Bluetooth off, the user is asked to enable it instead. No scan starts afterwards on
        // its own, so the user must tap search again.
        if (mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From M on, LE scans need location services. If they are off, PermissionActivity
                // opens with NEED_GPS, and its GPS_OPEN broadcast calls this method again.
                if (!PermissionHelper.checkGPS(StartActivity.this)) {
                    // 开始扫设备要跳转位置
                    Intent intent = new Intent(StartActivity.this, PermissionActivity.class);
                    intent.putExtra("NEED_GPS", true);
                    StartActivity.this.startActivity(intent);
                    return;
                }
            }
            if (!mScanning) {// 保证同一时刻只有一个扫描在工作中
                mScanning = true;
                bar_prompt.setVisibility(View.VISIBLE);
                // Clearing first keeps results from an earlier scan out of this one.
                mDeviceItemRAdapter.clear();//清空 RecyclerView
                // 获取所有连接上的设备，过滤掉不是历史记录的设备
                List<BluetoothDevice> mBluetoothDeviceList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                for (BluetoothDevice mBluetoothDevice : mBluetoothDeviceList) {
                    // The saved record supplies client, product name and, when needed, the device
                    // name. A connected device with no record is disconnected through mBleService
                    // instead of being listed.
                    HistoryRecord mHistoryRecord = LitePal.where("address=?", mBluetoothDevice.getAddress()).findFirst(HistoryRecord.class);
                    if (mHistoryRecord != null) {
                        if (mHistoryRecord.client.equals("5a44009d035d70")) {
                            // Client 码是 5a44009d035d70 时，若历史记录中有 5a44009d035d71 就跳过
                            HistoryRecord mPartnerRecord = LitePal.where("client=?", "5a44009d035d71").findFirst(HistoryRecord.class);
                            if (mPartnerRecord != null)
                                continue;
                        }
                        DeviceItem mDeviceItem = new DeviceItem(mBluetoothDevice, "", DeviceItem.Connected);
                        String mName = mDeviceItem.mName;
                        // An empty live name falls back to the stored one. For example, a device
                        // that reports "" shows the device_name saved when it was first picked.
                        if (TextUtils.isEmpty(mName)) {
                            mName = mHistoryRecord.device_name;
                        }
                        mDeviceItem.mName = mName;
                        mDeviceItem.mClient = mHistoryRecord.client;
                        mDeviceItem.mProductName = mHistoryRecord.product_name;
                        mDeviceItemRAdapter.addItem(mDeviceItem);
                    } else {
                        mBleService.disconnectBle(mBluetoothDevice.getAddress());
                    }

                }

                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Results arrive in mScanCallback, so initPermission must already have run.
                mBluetoothLeScanner.startScan(mScanCallback);
                // 一段时间后停止搜索
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScanDevice(); // 停止扫描
                    }
                }, 25000L);
            }
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mBtEnableLauncher.launch(intent);
        }
    }

    /**
     * 停止扫描设备
     */
    private void stopScanDevice() {
        // Can be called whether or not a scan is running. stopScan is issued only while the
        // adapter is on, because getBluetoothLeScanner returns null when Bluetooth is off.
        mScanning = false;
        mHandler.removeCallbacksAndMessages(null); // drops this scan's 25 s stop, so it can't end a later scan
        bar_prompt.setVisibility(View.INVISIBLE);
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    /**
     * 权限获取后初始化蓝牙服务和扫描回调
     */
    @SuppressLint("NewApi")
    private void initPermission() {
        // Runs once the needed permissions are granted. From here on mBluetoothAdapter is set, and
        // onWindowFocusChanged checks for that before prompting.
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        Intent gattService = new Intent(this, BleService.class);
        gattService.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts BleService if it is not running. mBleService is filled
        // asynchronously by mBleServiceConnection, so it can still be null right after this call.
        bindService(gattService, mBleServiceConnection, BIND_AUTO_CREATE);

        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                //取出匹配
                ScanRecordUtil mScanRecordUtil = ScanRecordUtil.parseFromBytes(result.getScanRecord().getBytes());
                if (mScanRecordUtil == null) {
                    return;
                }
                SparseArray<byte[]> manufacturerSpecificData = mScanRecordUtil.getManufacturerSpecificData();
                if (manufacturerSpecificData == null) {
                    return;
                }
                // Each manufacturer entry becomes a lowercase hex string. It must start with
                // OrderSet.mManufactureData and also with a client code, and the first client that
                // matches wins.
                for (int i = 0; i < manufacturerSpecificData.size(); i++) {
                    String key = Convert.bytesToHexString(manufacturerSpecificData.valueAt(i)).toLowerCase();
                    if (key.startsWith(OrderSet.mManufactureData)) {
                        for (ClientRecord clientRecord : mClientRecordList) {
                            if (key.startsWith(clientRecord.code)) {
                                String name = result.getScanRecord().getDeviceName();
                                // The item keeps the matched client code. The product name depends
                                // on the language: zh gets name_zh, and every other language gets
                                // name_en.
                                DeviceItem mDeviceItem = new DeviceItem(result.getDevice(), name, DeviceItem.Disconnect, clientRecord.code);
                                // 区分语言
                                String locale = Locale.getDefault().getLanguage().toLowerCase();
                                if (locale.equals("zh")) {
                                    mDeviceItem.mProductName = clientRecord.name_zh;
                                } else {
                                    mDeviceItem.mProductName = clientRecord.name_en;
                                }
                                mDeviceItemRAdapter.addItem(mDeviceItem);

                                break;
                            }
                        }
                    }
                }
            }
        };
        // Records with last_state "2" are the ones saved by the item click handlers. They reopen
        // MainActivity straight away on launch, so the string must match
        // String.valueOf(DeviceItem.Connected) used there.
        List<HistoryRecord> mHistoryRecordList = LitePal.where("last_state =?", "2").find(HistoryRecord.class);
        // If any such record exists, MainActivity opens with all of them at once.
        if (mHistoryRecordList.size() > 0) {
            ArrayList<HistoryItem> mItemList = new ArrayList<>();
            for (HistoryRecord mHistoryRecord : mHistoryRecordList) {
                HistoryItem mHistoryItem = new HistoryItem(mHistoryRecord);
                mItemList.add(mHistoryItem);
            }
            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            intent.putExtra("HISTORY_ITEM_LIST", mItemList);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Only stores or clears the service reference. No scan or connection work starts from here.
     */
    private ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.BleBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // 状态栏沉浸式
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(45, 45, 45));

        // 系统版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent crashIntent = new Intent(this, CrashActivity.class);
            crashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            crashIntent.putExtra("AUTO_SEND", false);
            crashIntent.putExtra("CRASH", getString(R.string.system_version_too_low));
            startActivity(crashIntent);
            return;
        }
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without BLE hardware or a Bluetooth manager, CrashActivity reports the problem and this
        // activity finishes. That keeps the code below from running with a null manager.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || mBluetoothManager == null) {
            Intent crashIntent = new Intent(this, CrashActivity.class);
            crashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            crashIntent.putExtra("AUTO_SEND", false);
            crashIntent.putExtra("CRASH", getString(R.string.app_needs_bluetooth_ble_support));
            startActivity(crashIntent);
            finish();
            return;
        }

        // 历史纪录
        rv_history = findViewById(R.id.rv_history);
        // History shows two items per row, and search results show three (see rv_search).
        rv_history.setLayoutManager(new GridLayoutManager(this, 2));
        mHistoryItemRAdapter = new HistoryItemRAdapter();
        mHistoryItemRAdapter.setOnItemClickListener(new HistoryItemRAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In default mode, a tap opens MainActivity for this device alone, after saving
                // its record as connected so the next launch reopens it. In delete mode, the tap
                // only toggles the item's selection for utv_delete.
                HistoryItem mHistoryItem = mHistoryItemRAdapter.getItem(position);
                if (mHistoryItemRAdapter.getOperate() == HistoryItemRAdapter.operate_default) {
                    // 直接传入需要操作的设备
                    ArrayList<HistoryItem> mItemList = new ArrayList<>();
                    mItemList.add(mHistoryItem);
                    // 保存上一次连接的状态
                    if (!TextUtils.isEmpty(mHistoryItem.mAddress)) {
                        HistoryRecord mHistoryRecord = LitePal.where("address=?", mHistoryItem.mAddress).findFirst(HistoryRecord.class);
                        if (mHistoryRecord != null) {
                            mHistoryRecord.last_state = String.valueOf(DeviceItem.Connected);
                            mHistoryRecord.save();
                        }
                    }
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    intent.putExtra("HISTORY_ITEM_LIST", mItemList);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    if (mHistoryItem.mSelect) {
                        mHistoryItem.mSelect = false;
                    } else {
                        mHistoryItem.mSelect = true;
                    }
                    mHistoryItemRAdapter.notifyItemChanged(position);
                }
            }
        });
        rv_history.setAdapter(mHistoryItemRAdapter);

        // 编辑模式
        uiv_back = findViewById(R.id.uiv_back);
        uiv_back.setOnClickListener(mOnClickListener);
        uiv_back.setVisibility(View.GONE);// 先隐藏

        bt_finish = findViewById(R.id.bt_finish);
        bt_finish.setOnClickListener(mOnClickListener);
        bt_finish.setVisibility(View.GONE);// 先隐藏

        uiv_edit = findViewById(R.id.uiv_edit);
        uiv_edit.setOnClickListener(mOnClickListener);

        utv_delete = findViewById(R.id.utv_delete);
        utv_delete.setOnClickListener(mOnClickListener);
        utv_delete.setVisibility(View.GONE);// 先隐藏

        // 搜索设备
        ll_search = findViewById(R.id.ll_search);
        bar_prompt = findViewById(R.id.bar_prompt);
        utv_search_device = findViewById(R.id.utv_search_device);
        utv_search_device.setOnClickListener(mOnClickListener);

        rv_search = findViewById(R.id.rv_search);
        rv_search.setLayoutManager(new GridLayoutManager(this, 3));
        mDeviceItemRAdapter = new DeviceItemRAdapter();
        mDeviceItemRAdapter.setOnItemClickListener(new DeviceItemRAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DeviceItem mDeviceItem = mDeviceItemRAdapter.getItem(position);
                // A scanned device with no stored record gets a new HistoryRecord built from the
                // item. Either way, the record is saved as connected with write set to "1" before
                // MainActivity opens.
                HistoryRecord mHistoryRecord = LitePal.where("address=?", mDeviceItem.mAddress).findFirst(HistoryRecord.class);
                if (mHistoryRecord == null) {
                    mHistoryRecord = new HistoryRecord(mDeviceItem);
                }
                // 保存上一次连接的状态
                mHistoryRecord.last_state = String.valueOf(DeviceItem.Connected);
                mHistoryRecord.write = "1";
                mHistoryRecord.save();
                HistoryItem mHistoryItem = new HistoryItem(mHistoryRecord);
                ArrayList<HistoryItem> mItemList = new ArrayList<>();
                mItemList.add(mHistoryItem);
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                intent.putExtra("HISTORY_ITEM_LIST", mItemList);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        rv_search.setAdapter(mDeviceItemRAdapter);

        uiv_close = findViewById(R.id.uiv_close);
        uiv_close.setOnClickListener(mOnClickListener);

        // Uses the main looper, so the delayed stop runs on the UI thread, where bar_prompt can be
        // changed.
        mHandler = new Handler(Looper.getMainLooper());

        // Loaded before any scan can start, because mScanCallback walks this list for every
        // result.
        mClientRecordList = DBRecorder.insertClientRecord(this);

        /*
         * 蓝牙开启状况
         */
        mBtEnableLauncher = StartActivity.this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a cancel that leaves Bluetooth still off closes the activity. A cancel
                    // after Bluetooth came on anyway is ignored.
                    if (result.getResultCode() == RESULT_CANCELED && !mBluetoothAdapter.isEnabled()) {
                        finish();
                    }
                });
        // 权限开启状况
        initPermissionCallbackReceiver();
        // The list is non-null from here on, so the receiver never meets a null list.
        mPermissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Backing out of PermissionActivity closes this activity. Grants are reported by
            // broadcast, not through this result.
            ActivityResultLauncher<Intent> mActivityResultLauncher = StartActivity.this.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_CANCELED) {
                            finish();
                        }
                    });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String[] bluetoothPermissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN};
                // The returned list becomes the first contents of mPermissionList, which is later
                // sent as PERMISSION_ARRAY.
                mPermissionList = PermissionHelper.checkPermissions(this, bluetoothPermissions);
                boolean hasInternet = PermissionHelper.checkPermission(this, Manifest.permission.INTERNET);
                if (hasInternet) {
                    checkUpdate();// 已经有联网权限了就检查
                } else {
                    mPermissionList.add(Manifest.permission.INTERNET);
                }
            } else {
                checkUpdate();
            }
            // Location is checked on every version from M on, so below S it is the only possible
            // entry.
            boolean hasLocation = PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (!hasLocation) {
                mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // If nothing is missing, setup finishes at once. Otherwise initPermission waits for
            // the grant broadcasts.
            if (mPermissionList.size() > 0) {
                Intent intent = new Intent(this, PermissionActivity.class);
                intent.putExtra("PERMISSION_ARRAY", mPermissionList.toArray(new String[mPermissionList.size()]));
                mActivityResultLauncher.launch(intent);
            } else {
                initPermission();
            }
        } else {
            // Before M, permissions are granted at install time, so the update check and setup run
            // immediately.
            checkUpdate();
            initPermission();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every time the window regains focus with Bluetooth off, the enable prompt is shown
        // again. The null check skips this until initPermission has set the adapter.
        if (hasFocus) {
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mBtEnableLauncher.launch(enableBtIntent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Errors during teardown are printed and swallowed so that super.onDestroy still runs.
        try {
            if (mPermissionReceiver != null) {
                unregisterReceiver(mPermissionReceiver);
            }
            if (mBleService != null) {
                // Connections are closed through the service while the binding is still held, then
                // the binding is released.
                mBleService.closeAllBle();
                unbindService(mBleServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 刷新显示
        mHistoryItemRAdapter.clear();
        List<HistoryRecord> mHistoryRecordList = LitePal.findAll(HistoryRecord.class);
        for (HistoryRecord mHistoryRecord : mHistoryRecordList) {
            HistoryItem mHistoryItem = new HistoryItem(mHistoryRecord);
            mHistoryItemRAdapter.addItem(mHistoryItem);
        }
    }

    @Override
    protected void canUpdate() {
        super.canUpdate();
    }

    @Override
    public void onBackPressed() {
        // 清除所有 Activity
        mCrashApplication.clearAllActivity();
        // 程序自己结束自己
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives the same exit on the first back press. Repeat events from holding the key are
        // ignored, and other keys return false so they are reported as not handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 清除所有 Activity
            mCrashApplication.clearAllActivity();
            // 程序自己结束自己
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return false;
    }
}
