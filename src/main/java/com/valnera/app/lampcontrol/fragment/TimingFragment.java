/*
 * Shows three lamp timer slots in a list and keeps them in step with the device and SpUtil. On
 * creation each slot is built from its stored hex string. Tapping a slot opens ClockItemDialog;
 * confirming sends the edited clock's value and adds it to the adapter only when writeData reports
 * success. Toggling a slot's switch resends it with the new on/off byte. notice() receives clock
 * reports, stores them by the slot index in the payload and refreshes the matching list item.
 */
package com.valnera.app.lampcontrol.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.app.lampcontrol.adapter.ClockItem;
import com.valnera.app.lampcontrol.adapter.ClockItemAdapter;
import com.valnera.app.lampcontrol.dialog.ClockItemDialog;
import com.valnera.bt.Convert;

import java.util.UUID;

public class TimingFragment extends BaseFragment {

    private SpUtil mSpUtil;
    private View mRootView;
    private ListView lv_clock;
    private ClockItemAdapter mClockItemAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once per fragment instance; later calls reuse the cached view and adapter.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_timing, container, false);
            lv_clock = (ListView) mRootView.findViewById(R.id.lv_clock);
            mClockItemAdapter = new ClockItemAdapter();
            lv_clock.setAdapter(mClockItemAdapter);
            lv_clock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //调取弹窗
                    final ClockItem tClockItem = (ClockItem) mClockItemAdapter.getItem(position);
                    // A new dialog is created per tap and edits the tapped item's data.
                    final ClockItemDialog tClockItemDialog = new ClockItemDialog(getContext());
                    tClockItemDialog.setClockItem(tClockItem);
                    tClockItemDialog.setOnConfirmListener(new ClockItemDialog.OnConfirmListener() {
                        @Override
                        public void OnConfirm(ClockItem clockItem) {
                            // The dialog edits time fields only; the on/off state is carried over
                            // from the tapped item so confirming does not change it.
                            clockItem.mOnOff = tClockItem.mOnOff;
                            // The item is added and the dialog closed only when the write reports
                            // success; on failure the dialog stays open for another try.
                            if (mMainListener.writeData(clockItem.toValue())) {
                                mClockItemAdapter.addItem(clockItem);
                                tClockItemDialog.dismiss();
                            }
                        }
                    });
                    tClockItemDialog.show();
                }
            });
            mClockItemAdapter.setListener(new ClockItemAdapter.OnInnerItemClickListener() {
                @Override
                public void onSwitch(ClockItem clockItem, boolean isChecked) {
                    // A command is sent only when the switch actually changes the stored state
                    // (0x01 on, 0x00 off), so redundant callbacks, such as those from rebinding
                    // rows, send nothing.
                    if (clockItem.mOnOff == 0x01 && !isChecked) {
                        clockItem.mOnOff = 0x00;
                        mMainListener.writeData(clockItem.toValue());
                    } else if (clockItem.mOnOff == 0x00 && isChecked) {
                        clockItem.mOnOff = 0x01;
                        mMainListener.writeData(clockItem.toValue());
                    }
                }
            });

            // The three slots are added in order 0, 1, 2, matching the slot indices used in
            // notice().
            mSpUtil = SpUtil.getInstance(getContext());
            ClockItem tClockItem = new ClockItem();
            tClockItem.update(mSpUtil.getClock());
            mClockItemAdapter.addItem(tClockItem);
            tClockItem = new ClockItem();
            tClockItem.update(mSpUtil.getClock1());
            mClockItemAdapter.addItem(tClockItem);
            tClockItem = new ClockItem();
            tClockItem.update(mSpUtil.getClock2());
            mClockItemAdapter.addItem(tClockItem);
        }

        // The cached root is detached from its previous container, since a View can have only one
        // parent.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }

        return mRootView;
    }

    /**
     * Notifications are not filtered by characteristic; any payload whose hex, after its first 12
     * characters, starts with the clock prefix and which is at least 12 bytes long is treated as a
     * clock report.
     */
    @Override
    public void notice(String address, UUID uuid, byte[] value) {
        try {
            String order = Convert.bytesToHexString(value).toUpperCase().substring(12);
            if (order.startsWith(OrderSet.notice_clock) && value.length >= 12) {
                //存在数据才更新
                int position = value[7] & 0x00FF;
                // Byte 7 holds the slot index, masked to 0..255. Only 0..2 are persisted; other
                // indices still reach the adapter lookup.
                switch (position) {
                    case 0:
                        mSpUtil.setClock(order);
                        break;
                    case 1:
                        mSpUtil.setClock1(order);
                        break;
                    case 2:
                        mSpUtil.setClock2(order);
                        break;
                }
                ClockItem tClockItem = (ClockItem) mClockItemAdapter.getItem(position);
                // When the adapter has no item at this position, a fresh item is updated but not
                // added to the list.
                if (tClockItem == null) {
                    tClockItem = new ClockItem();
                }
                tClockItem.update(order);
                // Items are updated in place, so the list must be told to redraw.
                mClockItemAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
