/*
 * Hosts the lamp control pages for the device group handed over in the launch intent and keeps
 * that group's Bluetooth LE links alive while the screen is open. The first history item's client
 * code decides which pages are built and which devices a scan may join. Once the bound BleService
 * connects, a receiver for its broadcasts is registered and autoConnect restores earlier links.
 * Each link then goes through MTU request, service discovery, notification enabling and a
 * sync-plus-clock write, and later notifications go to every page. Pages send commands back
 * through the MainListener methods, which route them to one, all or no open GATT connections.
 */
package com.valnera.app.lampcontrol.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.hjq.toast.ToastUtils;
import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.app.lampcontrol.adapter.DeviceItem;
import com.valnera.app.lampcontrol.adapter.HistoryItem;
import com.valnera.app.lampcontrol.adapter.TabItemRAdapter;
import com.valnera.app.lampcontrol.database.ClientRecord;
import com.valnera.app.lampcontrol.database.HistoryRecord;
import com.valnera.app.lampcontrol.fragment.BaseFragment;
import com.valnera.app.lampcontrol.fragment.FRColorFragment;
import com.valnera.app.lampcontrol.fragment.FRMusicFragment;
import com.valnera.app.lampcontrol.fragment.FragmentAdapter;
import com.valnera.app.lampcontrol.fragment.KMColorFragment;
import com.valnera.app.lampcontrol.fragment.MainListener;
import com.valnera.app.lampcontrol.fragment.MeteorFragment;
import com.valnera.app.lampcontrol.fragment.MicFragment;
import com.valnera.app.lampcontrol.fragment.ModeColorFragment;
import com.valnera.app.lampcontrol.fragment.MotorFragment;
import com.valnera.app.lampcontrol.fragment.MusicFragment;
import com.valnera.app.lampcontrol.fragment.RightMenuFragment;
import com.valnera.app.lampcontrol.fragment.SMMeteorFragment;
import com.valnera.app.lampcontrol.fragment.SMMicFragment;
import com.valnera.app.lampcontrol.fragment.TimingFragment;
import com.valnera.bt.BleCallback;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.bt.ScanRecordUtil;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.ui.StatusBarUtil;
import com.valnera.widget.UIImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.litepal.LitePal;

/**
 * Fragments reach the Bluetooth service only through the MainListener methods below, and each
 * method returns false or does nothing while the service is not bound.
 */
public class MainActivity extends CrashBaseActivity implements MainListener {
    /**
     * Intent extra key for the ArrayList of HistoryItem that initIntent reads; element 0 decides
     * the client, and the whole list limits which open connections autoConnect keeps.
     */
    public static final String HISTORY_ITEM_LIST = "HISTORY_ITEM_LIST";
    private DrawerLayout dl_main;
    private RightMenuFragment mRightMenuFragment;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private TextView tv_tab;
    private RecyclerView rv_tab;
    private TabItemRAdapter mTabItemRAdapter;
    private ViewPager2 vp_content;
    private UIImageView uiv_about;
    private UIImageView uiv_back;
    /**
     * Holds the same pages, in the same order, as the items added to mTabItemRAdapter, so a tab
     * position is also a ViewPager2 page index.
     */
    private List<BaseFragment> mFragmentList;
    private BleService mBleService;
    private Handler mHandler;
    private SpUtil mSpUtil;
    /**
     * Replaced on each initIntent call. Must hold at least one item, since element 0 is read in
     * several places without a size check.
     */
    private ArrayList<HistoryItem> mHistoryItemList;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both toolbar buttons, told apart by view id.
            switch (v.getId()) {
                case R.id.uiv_about: {
                    // The drawer opens only while the window has focus, as recorded by
                    // onWindowFocusChanged, and a second tap while it is open does nothing.
                    if (mHasFocus && !dl_main.isDrawerOpen(Gravity.RIGHT)) {
                        dl_main.openDrawer(Gravity.RIGHT);
                    }
                }
                break;
                case R.id.uiv_back: {
                    // FLAG_ACTIVITY_CLEAR_TOP brings back an existing StartActivity in this task
                    // and finishes the activities above it, including this one. The hardware back
                    // key does the same.
                    Intent intent = new Intent(MainActivity.this, StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            }
        }
    };

    private ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's own local binder, so the cast only holds while
            // BleService runs in this process.
            BleService.BleBinder binder = (BleService.BleBinder) service;
            mBleService = binder.getService();
            // The receiver is registered before autoConnect starts any connection, so the first
            // state-change broadcast of a new link is not lost.
            initBleCallbackReceiver();
            autoConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The BLE receiver is registered only once the service connects, so it is unregistered
            // here along with the service reference, unless onDestroy has done so already.
            if (mBleService != null) {
                unregisterReceiver(mBleCallbackReceiver);
            }
            mBleService = null;
        }
    };

    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback;
    /**
     * Set by startScanDevice and cleared by stopScanDevice, so a second call during the 25 s scan
     * window returns without starting another scan.
     */
    private boolean mScanning = false;
    private BroadcastReceiver mBleCallbackReceiver;
    /**
     * Tracks window focus so the drawer cannot be opened while a dialog, such as the Bluetooth
     * enable request, covers the screen.
     */
    private boolean mHasFocus = false;
    private BroadcastReceiver mPermissionReceiver;
    /**
     * Registered once in onCreate and unregistered in onDestroy.
     */
    private void initPermissionCallbackReceiver() {
        mPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra carries the permission name; the broadcast action itself is fixed by
                // the filter below.
                String action = intent.getStringExtra("com.valnera.permission.extra.PERMISSION");
                // Once storage-read permission is granted, every music page reloads its play list.
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(action)) {
                    for (BaseFragment fragment : mFragmentList) {
                        if (fragment instanceof FRMusicFragment) {
                            ((FRMusicFragment) fragment).updatePlayList();
                        } else if (fragment instanceof MusicFragment) {
                            ((MusicFragment) fragment).updatePlayList();
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnera.permission.action.PERMISSION_OPEN");
        ContextCompat.registerReceiver(this, mPermissionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Called on every onServiceConnected and unregistered on disconnect or in onDestroy. The
     * branches below drive a link through connected, MTU changed, services discovered and
     * notification enabled, each step started by the broadcast of the one before.
     */
    private void initBleCallbackReceiver() {
        mBleCallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.valnera.bt.action.BLE_STATE_CHANGED".equals(action)) {//连接状态回调
                    int state = intent.getIntExtra("com.valnera.bt.extra.BLE_STATE", 0);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Reached after discoverServices, which the MTU branch below requests. The
                    // matching HistoryRecord is marked connected and writable before notifications
                    // are turned on.
                    if (state == BleCallback.BLE_STATE_DISCOVERY_SERVICE) {
                        HistoryRecord historyRecord = LitePal.where("address = ?", device.getAddress()).findFirst(HistoryRecord.class);
                        if (historyRecord != null) {
                            historyRecord.last_state = String.valueOf(DeviceItem.Connected);
                            historyRecord.write = "1";
                            historyRecord.save();
                            // Records that still carry last_state "2" but belong to another client
                            // group are reset to "0" with write "0". autoConnect will not
                            // reconnect them, and writeData skips them when several links are
                            // open.
                            List<HistoryRecord> historyRecordList = LitePal.where("last_state=?", "2").find(HistoryRecord.class);
                            for (HistoryRecord markedRecord : historyRecordList) {
                                // The two codes 5a44009d035d70 and 5a44009d035d71 count as one
                                // group: if the new device is either, only records outside the
                                // pair are reset. Otherwise only records whose client differs from
                                // the new device's are reset.
                                if ("5a44009d035d71".equals(historyRecord.client) || "5a44009d035d70".equals(historyRecord.client)) {
                                    if (!"5a44009d035d71".equals(markedRecord.client) && !"5a44009d035d70".equals(markedRecord.client))
                                    {
                                        markedRecord.last_state = "0";
                                        markedRecord.write = "0";
                                        markedRecord.save();
                                    }
                                } else if (!markedRecord.client.equals(historyRecord.client)) {
                                    markedRecord.last_state = "0";
                                    markedRecord.write = "0";
                                    markedRecord.save();
                                }
                            }
                            // For client 5a44009d035d70 the SMMeteorFragment pages are told the
                            // link is up and notifications go through FFFE/FFFF. The early return
                            // skips the toast and the FFF0/FFF1 notification used by every other
                            // device.
                            if (historyRecord.client.equals("5a44009d035d70")) {//特殊处理
                                for (BaseFragment fragment : mFragmentList) {
                                    if (fragment instanceof SMMeteorFragment) {
                                        ((SMMeteorFragment) fragment).setBleConnected();
                                    }
                                }
                                mBleService.setCharacteristicNotification(device.getAddress(), OrderSet.FFFE, OrderSet.FFFF, true);
                                return;
                            }
                        }
                        // A device with no HistoryRecord also ends up here, getting the toast and
                        // FFF0/FFF1 notifications without any record change.
                        ToastUtils.show(R.string.device_connected);
                        mBleService.setCharacteristicNotification(device.getAddress(), OrderSet.FFF0, OrderSet.FFF1, true);
                    } else if (state == BleCallback.BLE_STATE_CONNECTED) {
                        // Requesting a 128-byte MTU right after connecting starts the chain: the
                        // BLE_MTU_CHANGED branch then asks for service discovery.
                        mBleService.requestMtu(device.getAddress(), 128);
                    }
                } else if ("com.valnera.bt.action.BLE_NOTIFICATION_CHANGE".equals(action)) {//通知数据回调
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    UUID noticeUUID = (UUID) intent.getSerializableExtra("com.valnera.bt.extra.BLE_NOTICE_UUID");
                    // The UUID tells which notification was just enabled. FFF1 links get a sync
                    // command and, 300 ms later, the clock. FFFF links get only the sync command
                    // on FFFE/FFFF.
                    if (noticeUUID.equals(OrderSet.FFF1)) {
                        String address = device.getAddress();
                        mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_synchronize);
                        // The 300 ms gap separates the sync write from the clock write on the same
                        // characteristic. onDestroy drops this runnable if it is still queued.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // No copy is made, so bytes 2 to 5 of OrderSet.write_set_time
                                // itself are overwritten on every run. All other bytes are sent as
                                // they are.
                                byte[] data = OrderSet.write_set_time;
                                Calendar calendar = Calendar.getInstance();
                                Date date = new Date();
                                calendar.setTime(date);
                                int h = calendar.get(Calendar.HOUR_OF_DAY);
                                int m = calendar.get(Calendar.MINUTE);
                                int s = calendar.get(Calendar.SECOND);
                                // Calendar numbers Sunday 1 to Saturday 7, so subtracting 2 gives
                                // Monday 0; Sunday gives -1 and is moved to 6. At 21:05:09 on a
                                // Sunday, bytes 2 to 5 become 21, 5, 9, 6.
                                int w = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                                if (w < 0) {
                                    w = 6;
                                }
                                data[2] = (byte) h;
                                data[3] = (byte) m;
                                data[4] = (byte) s;
                                data[5] = (byte) w;
                                mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, data);
                            }
                        }, 300L);
                    } else if (noticeUUID.equals(OrderSet.FFFF)) {
                        String address = device.getAddress();
                        mBleService.writeCharacteristic(address, OrderSet.FFFE, OrderSet.FFFF, OrderSet.write_synchronize);
                    }
                } else if ("com.valnera.bt.action.BLE_CHARACTERISTIC_CHANGED".equals(action)) {//数据回调
                    UUID noticeUUID = (UUID) intent.getSerializableExtra("com.valnera.bt.extra.BLE_NOTICE_UUID");
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    byte[] value = intent.getByteArrayExtra("com.valnera.bt.extra.BLE_VALUE");
                    // Every page, and the drawer menu, receives every characteristic change from
                    // every device, so each fragment has to filter by address and UUID itself.
                    for (BaseFragment fragment : mFragmentList) {
                        // The same address, UUID and value go to every page; the menu fragment
                        // gets them last.
                        fragment.notice(device.getAddress(), noticeUUID, value);
                    }
                    mRightMenuFragment.notice(device.getAddress(), noticeUUID, value);
                } else if ("com.valnera.bt.action.BLE_MTU_CHANGED".equals(action)) {//数据长度变化回调
                    // The status extra is read but not used. Service discovery is requested for
                    // the device whatever the MTU outcome.
                    intent.getIntExtra("com.valnera.bt.extra.BLE_STATUS", -1);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    mBleService.discoverServices(device.getAddress());
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits these broadcasts to senders inside this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnera.bt.action.BLE_STATE_CHANGED");
        filter.addAction("com.valnera.bt.action.BLE_NOTIFICATION_CHANGE");
        filter.addAction("com.valnera.bt.action.BLE_CHARACTERISTIC_CHANGED");
        filter.addAction("com.valnera.bt.action.BLE_MTU_CHANGED");
        ContextCompat.registerReceiver(this, mBleCallbackReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Runs when the service connects, after the Bluetooth enable dialog returns and on a new
     * intent. It first drops open GATT links to devices outside the current history list, then
     * reconnects listed devices that were connected before, then may scan for more.
     */
    private void autoConnect() {
        for (BluetoothGatt bluetoothGatt : mBleService.getGattList()) {//关闭未记录的连接
            boolean clearThis = true;
            for (HistoryItem historyItem : mHistoryItemList) {
                if (bluetoothGatt.getDevice().getAddress().equals(historyItem.mAddress)) {
                    clearThis = false;
                    break;
                }
            }
            if (clearThis) {
                // close is called directly on the service's BluetoothGatt object, not through
                // disconnectBle.
                bluetoothGatt.close();
            }
        }
        for (HistoryItem historyItem : mHistoryItemList) {
            if (!TextUtils.isEmpty(historyItem.mAddress)) {
                // Devices the service already tracks are skipped, so running this again does not
                // connect the same address twice.
                if (!mBleService.checkAddress(historyItem.mAddress)) {
                    HistoryRecord historyRecord = LitePal.where("address = ?", historyItem.mAddress).findFirst(HistoryRecord.class);
                    // Only records whose last_state is "2" are reconnected. Records reset to "0"
                    // by the service-discovery branch stay disconnected.
                    if (historyRecord != null && "2".equals(historyRecord.last_state)) {//如果之前为连接状态
                        mBleService.connectBle(historyItem.mAddress);
                    }
                }
            }
        }
        // With exactly one listed device whose client row has connect_all "1", a 25 s scan joins
        // further devices of the same client; the scan callback in onCreate picks them out. The
        // ClientRecord lookup expects a row for that client code.
        if (mHistoryItemList.size() == 1) {//历史记录中有1条，且为多设备才需要扫描
            HistoryItem historyItem = mHistoryItemList.get(0);
            ClientRecord clientRecord = LitePal.where("code=?", historyItem.mClient).findFirst(ClientRecord.class);
            if ("1".equals(clientRecord.connect_all)) {//多设备
                startScanDevice();
            }
        }
    }

    /**
     * Rebuilds every page and tab for the client of the first history item. It runs from onCreate
     * and again from onNewIntent, when a fresh ViewPager2 adapter replaces the old pages.
     */
    private void initIntent(Intent intent) {
        mFragmentList = new ArrayList<>();
        // Emptied first so tabs from an earlier intent do not add to the new set.
        mTabItemRAdapter.clear();
        mHistoryItemList = intent.getParcelableArrayListExtra(HISTORY_ITEM_LIST);
        HistoryItem historyItem = mHistoryItemList.get(0);
        String []tabs = getResources().getStringArray(R.array.tab);
        //所有页面共用同一个参数Bundle
        Bundle bundle = new Bundle();
        // Each case adds pages and tab ids in matching order. A tab id is an index into
        // R.array.tab; for example, 0 is the first colour page and 6 the timing page. Pages that
        // get no setArguments call start without the shared Bundle.
        switch (historyItem.mClient) {
            case "5a440090035faf": {
                KMColorFragment kmColorFragment = new KMColorFragment();
                bundle.putString("KM_COLOR_CLIENT", "5a440090035faf");
                kmColorFragment.setArguments(bundle);
                mFragmentList.add(kmColorFragment);
                mTabItemRAdapter.addItem(0);

                ModeColorFragment modeColorFragment = new ModeColorFragment();
                bundle.putString("MODE_COLOR_CLIENT", "5a440090035faf");
                modeColorFragment.setArguments(bundle);
                mFragmentList.add(modeColorFragment);
                mTabItemRAdapter.addItem(1);

                MicFragment micFragment = new MicFragment();
                bundle.putString("MIC_CLIENT", "5a440090035faf");
                micFragment.setArguments(bundle);
                mFragmentList.add(micFragment);
                mTabItemRAdapter.addItem(2);

                MusicFragment musicFragment = new MusicFragment();
                mFragmentList.add(musicFragment);
                mTabItemRAdapter.addItem(3);

                TimingFragment timingFragment = new TimingFragment();
                mFragmentList.add(timingFragment);
                mTabItemRAdapter.addItem(6);

                // The title shows the first tab, the page ViewPager2 opens on.
                tv_tab.setText(tabs[mTabItemRAdapter.getItem(0)]);
            }
            break;
            case "5a4400e201":
            // 5a4400e201 and 5a44 build the same page set, and both pass "5a4400e201" as the
            // client to the pages that read it.
            case "5a44": {
                KMColorFragment kmColorFragment = new KMColorFragment();
                mFragmentList.add(kmColorFragment);
                mTabItemRAdapter.addItem(0);

                ModeColorFragment modeColorFragment = new ModeColorFragment();
                bundle.putString("MODE_COLOR_CLIENT", "5a4400e201");
                modeColorFragment.setArguments(bundle);
                mFragmentList.add(modeColorFragment);
                mTabItemRAdapter.addItem(1);

                MicFragment micFragment = new MicFragment();
                bundle.putString("MIC_CLIENT", "5a4400e201");
                micFragment.setArguments(bundle);
                mFragmentList.add(micFragment);
                mTabItemRAdapter.addItem(2);

                TimingFragment timingFragment = new TimingFragment();
                mFragmentList.add(timingFragment);
                mTabItemRAdapter.addItem(6);

                MusicFragment musicFragment = new MusicFragment();
                mFragmentList.add(musicFragment);
                mTabItemRAdapter.addItem(3);

                tv_tab.setText(tabs[mTabItemRAdapter.getItem(0)]);
            }
            break;
            case "5a444843000001":
            {
                KMColorFragment kmColorFragment = new KMColorFragment();
                bundle.putString("KM_COLOR_CLIENT", "5a444843000001");
                kmColorFragment.setArguments(bundle);
                mFragmentList.add(kmColorFragment);
                mTabItemRAdapter.addItem(0);

                ModeColorFragment modeColorFragment = new ModeColorFragment();
                bundle.putString("MODE_COLOR_CLIENT", "5a444843000001");
                modeColorFragment.setArguments(bundle);
                mFragmentList.add(modeColorFragment);
                mTabItemRAdapter.addItem(1);

                MusicFragment musicFragment = new MusicFragment();
                mFragmentList.add(musicFragment);
                mTabItemRAdapter.addItem(3);

                MicFragment micFragment = new MicFragment();
                mFragmentList.add(micFragment);
                mTabItemRAdapter.addItem(2);

                TimingFragment timingFragment = new TimingFragment();
                mFragmentList.add(timingFragment);
                mTabItemRAdapter.addItem(6);

                tv_tab.setText(tabs[mTabItemRAdapter.getItem(0)]);
            }
            break;
            // The only group with meteor (tab 4) and motor (tab 5) pages. The motor page gets the
            // same Bundle, whose METEOR_CLIENT key is already set.
            case "5a4400d9035e89": {
                KMColorFragment kmColorFragment = new KMColorFragment();
                bundle.putString("KM_COLOR_CLIENT", "5a4400d9035e89");
                kmColorFragment.setArguments(bundle);
                mFragmentList.add(kmColorFragment);
                mTabItemRAdapter.addItem(0);

                ModeColorFragment modeColorFragment = new ModeColorFragment();
                bundle.putString("MODE_COLOR_CLIENT", "5a4400d9035e89");
                modeColorFragment.setArguments(bundle);
                mFragmentList.add(modeColorFragment);
                mTabItemRAdapter.addItem(1);

                MicFragment micFragment = new MicFragment();
                bundle.putString("MIC_CLIENT", "5a4400d9035e89");
                micFragment.setArguments(bundle);
                mFragmentList.add(micFragment);
                mTabItemRAdapter.addItem(2);

                MeteorFragment meteorFragment = new MeteorFragment();
                bundle.putString(MeteorFragment.METEOR_CLIENT, "5a4400d9035e89");
                meteorFragment.setArguments(bundle);
                mFragmentList.add(meteorFragment);
                mTabItemRAdapter.addItem(4);

                MotorFragment motorFragment = new MotorFragment();
                motorFragment.setArguments(bundle);
                mFragmentList.add(motorFragment);
                mTabItemRAdapter.addItem(5);
                tv_tab.setText(tabs[mTabItemRAdapter.getItem(0)]);
            }
            break;
            case "5a4400d9035f64":
            {
                KMColorFragment kmColorFragment = new KMColorFragment();
                bundle.putString("KM_COLOR_CLIENT", "5a4400d9035f64");
                kmColorFragment.setArguments(bundle);
                mFragmentList.add(kmColorFragment);
                mTabItemRAdapter.addItem(0);

                ModeColorFragment modeColorFragment = new ModeColorFragment();
                bundle.putString("MODE_COLOR_CLIENT", "5a4400d9035f64");
                modeColorFragment.setArguments(bundle);
                mFragmentList.add(modeColorFragment);
                mTabItemRAdapter.addItem(1);

                MusicFragment musicFragment = new MusicFragment();
                mFragmentList.add(musicFragment);
                mTabItemRAdapter.addItem(3);

                MicFragment micFragment = new MicFragment();
                bundle.putString("MIC_CLIENT", "5a4400d9035f64");
                micFragment.setArguments(bundle);
                mFragmentList.add(micFragment);
                mTabItemRAdapter.addItem(2);

                TimingFragment timingFragment = new TimingFragment();
                mFragmentList.add(timingFragment);
                mTabItemRAdapter.addItem(6);

                tv_tab.setText(tabs[mTabItemRAdapter.getItem(0)]);
            }
            break;
            case "5a44004a035f55":
            {
                FRColorFragment frColorFragment = new FRColorFragment();
                mFragmentList.add(frColorFragment);
                mTabItemRAdapter.addItem(0);

                ModeColorFragment modeColorFragment = new ModeColorFragment();
                mFragmentList.add(modeColorFragment);
                mTabItemRAdapter.addItem(1);

                MicFragment micFragment = new MicFragment();
                mFragmentList.add(micFragment);
                mTabItemRAdapter.addItem(2);

                TimingFragment timingFragment = new TimingFragment();
                mFragmentList.add(timingFragment);
                mTabItemRAdapter.addItem(6);

                FRMusicFragment musicFragment = new FRMusicFragment();
                mFragmentList.add(musicFragment);
                mTabItemRAdapter.addItem(3);

                tv_tab.setText(tabs[mTabItemRAdapter.getItem(0)]);
            }
            break;
            case "5a44009d035d70":
            case "5a44009d035d71":
            {
                KMColorFragment kmColorFragment = new KMColorFragment();
                // Both codes of the paired group pass 5a44009d035d71 to their pages, so the pages
                // act the same for either one.
                bundle.putString("KM_COLOR_CLIENT", "5a44009d035d71");
                kmColorFragment.setArguments(bundle);
                mFragmentList.add(kmColorFragment);
                mTabItemRAdapter.addItem(0);

                ModeColorFragment modeColorFragment = new ModeColorFragment();
                bundle.putString("MODE_COLOR_CLIENT", "5a44009d035d71");
                modeColorFragment.setArguments(bundle);
                mFragmentList.add(modeColorFragment);
                mTabItemRAdapter.addItem(1);

                SMMicFragment micFragment = new SMMicFragment();
                mFragmentList.add(micFragment);
                mTabItemRAdapter.addItem(2);

                SMMeteorFragment meteorFragment = new SMMeteorFragment();
                mFragmentList.add(meteorFragment);
                mTabItemRAdapter.addItem(4);

                // The meteor background replaces the stored one only while the saved choice is
                // still R.drawable.bg. SpUtil is not updated here, so a user-chosen background is
                // kept.
                if (mSpUtil.getBackground() == R.drawable.bg) {
                    Drawable drawable = getResources().getDrawable(R.drawable.meteor_bg);
                    if (drawable != null) {
                        vp_content.setBackground(drawable);
                    }
                }
                tv_tab.setText(tabs[mTabItemRAdapter.getItem(0)]);
            }
            break;
        }
        // Marks tab 0 as current to match page 0 of the new adapter. onPageSelected may not fire
        // when the adapter is replaced.
        mTabItemRAdapter.setCurrent(0);
        // One grid column per page, so all tabs fit in one row; the span equals the page count of
        // the chosen case.
        rv_tab.setLayoutManager(new GridLayoutManager(this, mFragmentList.size()));
        rv_tab.setAdapter(mTabItemRAdapter);
        FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), getLifecycle(), mFragmentList);
        vp_content.setAdapter(fragmentAdapter);
    }

    /**
     * Asks to enable Bluetooth when the adapter is off. From Android M on, a failed GPS check
     * opens PermissionActivity and returns without starting a scan.
     */
    private void startScanDevice() {
        if (mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionHelper.checkGPS(this)) {
                    Intent intent = new Intent(this, PermissionActivity.class);
                    intent.putExtra("NEED_GPS", true);//需要GPS权限
                    startActivity(intent);
                    return;
                }
            }

            // mScanning is set only after the adapter and GPS checks pass, so a rejected call can
            // be retried.
            if (mScanning) {
                return;
            }
            mScanning = true;
            //判断当前是否有多余连接
            List<BluetoothDevice> bluetoothDeviceList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for (final BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
                HistoryRecord historyRecord = LitePal.where("address=?", bluetoothDevice.getAddress()).findFirst(HistoryRecord.class);
                if (historyRecord == null) {//成功连接且所有历史列表中有没有此设备，断开
                    mBleService.disconnectBle(bluetoothDevice.getAddress());
                    continue;
                }
                // If the current client is in the 5a44009d035d70/71 pair, any device of another
                // client is dropped, even the other code of the pair. For example, with current
                // 5a44009d035d71, a device recorded as 5a44009d035d70 is disconnected. Otherwise
                // only devices of the pair are dropped, and devices of other plain clients stay
                // connected.
                if (!historyRecord.client.equals(this.mHistoryItemList.get(0).mClient)) {//不属于当前一个客户端，需要关闭
                    if (this.mHistoryItemList.get(0).mClient.equals("5a44009d035d71") || this.mHistoryItemList.get(0).mClient.equals("5a44009d035d70"))//BLE所有客户端互斥
                    {
                        mBleService.disconnectBle(bluetoothDevice.getAddress());
                    } else {
                        if (historyRecord.client.equals("5a44009d035d71") || historyRecord.client.equals("5a44009d035d70")) {//BLE所有客户端互斥
                            mBleService.disconnectBle(bluetoothDevice.getAddress());
                        }
                    }
                }
            }

            // The scanner is looked up again on each start because stopScanDevice fetches its own
            // instance. The same mScanCallback object is used for both calls.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.startScan(mScanCallback);//开始扫描
            // The delayed stop is not cancelled by an earlier stopScanDevice call, so it can also
            // end a later scan started within those 25 s.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanDevice();
                }
            }, 3 * 5000 + 10000);//25秒后停止扫描
        } else {
            onAskOpenBluetooth();
        }
    }

    /**
     * Clears the flag even when Bluetooth is off; stopScan is only called while the adapter is
     * enabled.
     */
    private void stopScanDevice() {
        mScanning = false;
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    private ActivityResultLauncher<Intent> mBtEnableLauncher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(45, 45, 45));
        mSpUtil = SpUtil.getInstance(this);

        dl_main = (DrawerLayout) findViewById(R.id.dl_main);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        this.mRightMenuFragment = new RightMenuFragment();
        transaction.add(R.id.fl_end, mRightMenuFragment, "RightMenuFragment");
        transaction.addToBackStack(null);
        // The drawer content fragment is added once here. commitAllowingStateLoss lets the commit
        // go through even after state has been saved.
        transaction.commitAllowingStateLoss();

        uiv_back = (UIImageView) findViewById(R.id.uiv_back);
        uiv_back.setOnClickListener(mOnClickListener);
        uiv_about = (UIImageView) findViewById(R.id.uiv_about);
        uiv_about.setOnClickListener(mOnClickListener);

        tv_tab = (TextView) findViewById(R.id.tv_tab);

        vp_content = (ViewPager2) findViewById(R.id.vp_content);
        // With two offscreen pages on each side, neighbouring pages keep their views. Swiping is
        // off, so pages change only through tab taps.
        vp_content.setOffscreenPageLimit(2);
        vp_content.setUserInputEnabled(false);//禁止左右滑动切换
        vp_content.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight, the back button and the title in step with the page.
                // The back button shows only on page 0.
                mTabItemRAdapter.setCurrent(position);
                if (position == 0) {
                    uiv_back.setVisibility(View.VISIBLE);
                } else {
                    uiv_back.setVisibility(View.INVISIBLE);
                }
                String []tabs = getResources().getStringArray(R.array.tab);
                int tab = mTabItemRAdapter.getItem(position);
                tv_tab.setText(tabs[tab]);
            }
        });

        rv_tab = (RecyclerView) findViewById(R.id.rv_tab);
        mTabItemRAdapter = new TabItemRAdapter();
        // A tap jumps straight to that page without animation, and onPageSelected then updates the
        // title.
        mTabItemRAdapter.setOnItemClickListener(new TabItemRAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                vp_content.setCurrentItem(position, false);
            }
        });

        // Applies the stored background before initIntent, which may replace it with the meteor
        // background for the paired group.
        setBackground(mSpUtil.getBackground());
        Intent intent = getIntent();
        if (intent != null) {
            initIntent(intent);
        }
        // Registered during onCreate, as registerForActivityResult requires before the activity
        // starts. A cancelled request while Bluetooth stays off closes the screen; any other
        // outcome retries autoConnect if the service is bound.
        mBtEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_CANCELED) {
                if (!mBluetoothAdapter.isEnabled()) {
                    this.finish();
                }
            }
            if (mBleService != null) {
                this.autoConnect();
            }
        });
        // The adapter and manager are set here; autoConnect, scanning and the focus check use them
        // later.
        initPermissionCallbackReceiver();

        this.mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Intent bleIntent = new Intent(this, BleService.class);
        bleIntent.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts BleService if needed. onServiceConnected arrives later on the
        // main thread, so mHandler and mScanCallback below are ready before autoConnect can use
        // them.
        bindService(bleIntent, mBleServiceConnection, BIND_AUTO_CREATE);

        mHandler = new Handler(Looper.getMainLooper());
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Scan results carry no filter, so each advertisement is parsed here. Results
                // without a parsable record or without manufacturer data are ignored.
                ScanRecordUtil scanRecord = ScanRecordUtil.parseFromBytes(result.getScanRecord().getBytes());
                if (scanRecord == null) return;
                SparseArray<byte[]> manufacturerSpecificDataArray = scanRecord.getManufacturerSpecificData();
                if (manufacturerSpecificDataArray == null) return;
                // The first history item's client is read fresh on each result, so it follows any
                // new intent that arrives during a scan.
                final String client = mHistoryItemList.get(0).mClient;
                // Each manufacturer data entry is compared as a lowercase hex string against a
                // client code prefix. A match saves or updates a HistoryRecord marked connected
                // and asks the service to connect.
                for (int i = 0; i < manufacturerSpecificDataArray.size(); i ++) {
                    byte[] manufacturerSpecificData = manufacturerSpecificDataArray.valueAt(i);
                    final String manufacturerSpecificHexString = Convert.bytesToHexString(manufacturerSpecificData);
                    String manufacturerSpecificHexStringLowerCase = manufacturerSpecificHexString.toLowerCase();
                    // Inside the paired group the scan looks for the other code: a 5a44009d035d71
                    // screen joins 5a44009d035d70 devices, and the next branch does the reverse.
                    if (client.equals("5a44009d035d71") && manufacturerSpecificHexStringLowerCase.startsWith("5a44009d035d70")) {
                        String productName = result.getScanRecord().getDeviceName();
                        DeviceItem deviceItem = new DeviceItem(result.getDevice(), productName, DeviceItem.Disconnect, "5a44009d035d70");
                        ClientRecord clientRecord = LitePal.where("code = ?", "5a44009d035d70").findFirst(ClientRecord.class);
                        if (clientRecord != null) {
                            // Any language other than zh gets the English name. If no ClientRecord
                            // exists, the advertised device name is kept.
                            boolean isEN = Locale.getDefault().getLanguage().toLowerCase().equals("zh") ? false : true;
                            if (!isEN) {
                                deviceItem.mProductName = clientRecord.name_zh;
                            } else {
                                deviceItem.mProductName = clientRecord.name_en;
                            }
                        }
                        // A device seen for the first time gets a new record that is writable. An
                        // existing record keeps its write flag but is marked connected before
                        // connecting.
                        HistoryRecord historyRecord = LitePal.where("address=?", deviceItem.mAddress).findFirst(HistoryRecord.class);
                        if (historyRecord == null) {
                            historyRecord = new HistoryRecord(deviceItem);
                            historyRecord.write = "1";
                        }
                        historyRecord.last_state = String.valueOf(DeviceItem.Connected);
                        historyRecord.save();
                        mBleService.connectBle(deviceItem.mAddress);
                    } else if (client.equals("5a44009d035d70") && manufacturerSpecificHexStringLowerCase.startsWith("5a44009d035d71")) {
                        String productName = result.getScanRecord().getDeviceName();
                        DeviceItem deviceItem = new DeviceItem(result.getDevice(), productName, DeviceItem.Disconnect, "5a44009d035d71");
                        ClientRecord clientRecord = LitePal.where("code = ?", "5a44009d035d71").findFirst(ClientRecord.class);
                        if (clientRecord != null) {
                            boolean isEN = Locale.getDefault().getLanguage().toLowerCase().equals("zh") ? false : true;
                            if (!isEN) {
                                deviceItem.mProductName = clientRecord.name_zh;
                            } else {
                                deviceItem.mProductName = clientRecord.name_en;
                            }
                        }
                        HistoryRecord historyRecord = LitePal.where("address=?", deviceItem.mAddress).findFirst(HistoryRecord.class);
                        if (historyRecord == null) {
                            historyRecord = new HistoryRecord(deviceItem);
                            historyRecord.write = "1";
                        }
                        historyRecord.last_state = String.valueOf(DeviceItem.Connected);
                        historyRecord.save();
                        mBleService.connectBle(deviceItem.mAddress);
                    } else {//其他设备
                        // For every other client, only devices advertising the same code prefix as
                        // the current client are joined.
                        if (manufacturerSpecificHexStringLowerCase.startsWith(client)) {
                            String productName = result.getScanRecord().getDeviceName();
                            DeviceItem deviceItem = new DeviceItem(result.getDevice(), productName, DeviceItem.Disconnect, client);
                            ClientRecord clientRecord = LitePal.where("code = ?", client).findFirst(ClientRecord.class);
                            if (clientRecord != null) {
                                boolean isEN = Locale.getDefault().getLanguage().toLowerCase().equals("zh") ? false : true;
                                if (!isEN) {
                                    deviceItem.mProductName = clientRecord.name_zh;
                                } else {
                                    deviceItem.mProductName = clientRecord.name_en;
                                }
                            }
                            HistoryRecord historyRecord = LitePal.where("address=?", deviceItem.mAddress).findFirst(HistoryRecord.class);
                            if (historyRecord == null) {
                                historyRecord = new HistoryRecord(deviceItem);
                                historyRecord.write = "1";
                            }
                            historyRecord.last_state = String.valueOf(DeviceItem.Connected);
                            historyRecord.save();
                            mBleService.connectBle(deviceItem.mAddress);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Pages and tabs are rebuilt for the new device group. If the service is already bound,
        // links are brought in line at once; otherwise onServiceConnected will do it.
        this.initIntent(intent);//重置
        if (mBleService != null) {
            this.autoConnect();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every focus gain with Bluetooth off shows the enable request again.
        mHasFocus = hasFocus;
        if (hasFocus) {
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    onAskOpenBluetooth();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event is handled, so a held key does not start StartActivity
        // repeatedly. Other keys return false without calling the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Exceptions while unregistering or unbinding are ignored, so super.onDestroy() always
        // runs. A partner scan still running is stopped first, with its 25 s stop.
        try {
            // Queued runnables, such as a pending clock write, are dropped before the service is
            // closed.
            mHandler.removeCallbacksAndMessages(null);
            stopScanDevice();
            if (mPermissionReceiver != null) {
                unregisterReceiver(mPermissionReceiver);
            }
            if (mBleService != null) {
                // All GATT connections are closed before unbinding. Unbinding needn't call
                // onServiceDisconnected, so the BLE receiver is unregistered here.
                unregisterReceiver(mBleCallbackReceiver);
                mBleService.closeAllBle();
                unbindService(mBleServiceConnection);
                mBleService = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean writeData(byte[] data) {
        if (mBleService != null) {
            List<BluetoothGatt> bluetoothGattList = mBleService.getGattList();
            if (bluetoothGattList.size() == 0) {//没有连接
                String hexString = Convert.bytesToHexString(data).toLowerCase();
                // Commands starting with the two microphone prefixes are dropped quietly, so
                // sound-driven pages do not open the scan screen while nothing is connected.
                if (!hexString.startsWith(OrderSet.WRITE_ANDROID_MIC) && !hexString.startsWith(OrderSet.WRITE_PHONE_MIC)) {//排除声控
                    Intent intent = new Intent(this, ScanActivity.class);
                    String client = this.mHistoryItemList.get(0).mClient;
                    // The scan screen for either code of the pair is always opened with
                    // 5a44009d035d71.
                    if ("5a44009d035d71".equals(client) || "5a44009d035d70".equals(client))//BLE所有客户端互斥
                    {
                        intent.putExtra("CLIENT", "5a44009d035d71");
                    } else {
                        intent.putExtra("CLIENT", client);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (bluetoothGattList.size() == 1) {//1个连接
                BluetoothGatt bluetoothGatt = bluetoothGattList.get(0);
                HistoryRecord historyRecord = LitePal.where("address=?", bluetoothGatt.getDevice().getAddress()).findFirst(HistoryRecord.class);
                // A single link to a 5a44009d035d70 device is not written through FFF0/FFF1; the
                // scan screen is opened to add the partner device instead.
                if (historyRecord != null && "5a44009d035d70".equals(historyRecord.client)) {
                    Intent intent = new Intent(this, ScanActivity.class);
                    intent.putExtra("CLIENT", "5a44009d035d71");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    return mBleService.writeCharacteristic(bluetoothGatt, OrderSet.FFF0, OrderSet.FFF1, data);
                }
            } else {//多连接
                for (BluetoothGatt bluetoothGatt : bluetoothGattList) {
                    HistoryRecord historyRecord = LitePal.where("address=?", bluetoothGatt.getDevice().getAddress()).findFirst(HistoryRecord.class);
                    // Sends to devices with no record and to devices that are neither
                    // 5a44009d035d70 nor marked write "0". Records reset by the service-discovery
                    // branch are therefore skipped.
                    if (historyRecord == null || (!"5a44009d035d70".equals(historyRecord.client) && !"0".equals(historyRecord.write))) {//跳过5a44009d035d70设备及不可写设备
                        mBleService.writeCharacteristic(bluetoothGatt, OrderSet.FFF0, OrderSet.FFF1, data);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean writeAddressData(String address, UUID service, UUID characteristic, byte[] data) {
        // Writes to one device on any service and characteristic, without the routing rules of
        // writeData.
        if (mBleService != null) {
            return mBleService.writeCharacteristic(address, service, characteristic, data);
        }
        return false;
    }

    @Override
    public void pausePlayer() {
        // Only the music page types have a player to pause; other pages are passed over.
        for (BaseFragment fragment : mFragmentList) {
            if (fragment instanceof FRMusicFragment) {
                ((FRMusicFragment) fragment).pausePlayer();
            } else if (fragment instanceof MusicFragment) {
                ((MusicFragment) fragment).pausePlayer();
            }
        }
    }

    @Override
    public void setBackground(int id) {
        // The resource id is saved only after the drawable is applied, and onCreate reads it back
        // to restore the same background on the next launch.
        Drawable drawable = getResources().getDrawable(id);
        if (drawable != null) {
            vp_content.setBackground(drawable);
            vp_content.invalidate();
            mSpUtil.setBackground(id);
        }
    }

    @Override
    public boolean onConnectBle(String address) {
        // The result is the service's own return value; false means the service is not bound or
        // refused the address.
        if (mBleService != null) {
            return mBleService.connectBle(address);
        }
        return false;
    }

    @Override
    public boolean checkBle(String address) {
        // Asks whether the service already tracks this address; autoConnect uses the same check
        // before reconnecting.
        if (mBleService != null) {
            return mBleService.checkAddress(address);
        }
        return false;
    }

    @Override
    public void onAskOpenBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//系统弹窗
        // The result comes back to mBtEnableLauncher, which finishes the activity if the user
        // declines and Bluetooth is still off.
        mBtEnableLauncher.launch(intent);
    }
}
