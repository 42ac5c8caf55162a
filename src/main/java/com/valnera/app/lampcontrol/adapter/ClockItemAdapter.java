/*
 * Lists alarms in a ListView. Each row shows the light on/off text, a 12-hour time with a morning
 * or afternoon label, the selected weekdays and an on/off switch. addItem merges by serial: a
 * matching item has its other fields overwritten in place, otherwise the new item is appended.
 * Toggling a row's switch reports that row's ClockItem and the checked state to the listener set
 * with setListener.
 */
package com.valnera.app.lampcontrol.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.valnera.app.lampcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class ClockItemAdapter extends BaseAdapter {
	private List<ClockItem> mList;

	public ClockItemAdapter(){
		mList = new ArrayList<>();
	}

	/**
	 * Only mSerial is compared. The first match is updated and the search stops, so items added
	 * only through addItem stay unique per serial.
	 */
	public void addItem(ClockItem it){
		boolean bExsit = false;
		for(ClockItem item : mList) {
		    if(item.mSerial == it.mSerial) {
		        bExsit = true;

                item.mHour = it.mHour;
                item.mMinute = it.mMinute;
                item.mOnOff = it.mOnOff;

                item.mOne = it.mOne;
                item.mTwo = it.mTwo;
                item.mThree = it.mThree;
                item.mFour = it.mFour;
                item.mFive = it.mFive;
                item.mSix = it.mSix;
                item.mSeven = it.mSeven;

                item.mLightState = it.mLightState;

                notifyDataSetChanged();
		        break;
            }
		}
		
		if(false == bExsit)
		{
			mList.add(it);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for positions at or past the end of the list.
		if (mList.size() > position)
		{
			return mList.get(position);
		}else
		{
			return null;
		}
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClockView holder;
		// A reused row gets its holder back from the view tag, so findViewById runs once per
		// inflated view.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clock, null);
			holder = new ClockView(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ClockView)convertView.getTag();
		}
		
		final ClockItem tClockItem = mList.get(position);
		if (0 == tClockItem.mLightState) {
            holder.tv_light_state.setText(R.string.turn_off_light);
        }else {
            holder.tv_light_state.setText(R.string.turn_on_light);
        }

        String  strMinute;
		// 12-hour display. Hour 13, minute 5 shows "1:05" with the afternoon label, hour 12 shows
		// "12:05" with it, and hour 9 shows "9:05" with the morning label.
		if(tClockItem.mHour >= 12)
		{
			holder.tv_time_slot.setText(R.string.afternoon);

			// Minutes below 10 get a leading zero, so 5 becomes "05".
			strMinute = String.valueOf(tClockItem.mMinute);
			if(tClockItem.mMinute < 10)
			{
				strMinute = "0" + strMinute;
			}
			holder.tv_time.setText((tClockItem.mHour == 12 ? 12 : tClockItem.mHour - 12) + ":" + strMinute);
		}
		else
		{
			holder.tv_time_slot.setText(R.string.morning);

			strMinute = String.valueOf(tClockItem.mMinute);
			if(tClockItem.mMinute < 10)
			{
				strMinute = "0" + strMinute;
			}
			// Hour 0 goes through this branch and shows as "0:05" with the morning label.
			holder.tv_time.setText(tClockItem.mHour + ":" + strMinute);
		}

		// Only a flag equal to 1 adds a day. Days are appended Monday through Sunday, each
		// followed by a space, so mOne and mFive give the Monday and Friday names. If no day is
		// set, the row shows the not-set text.
		String dayString = "";
		if(1 == tClockItem.mOne) {
		    dayString += parent.getContext().getResources().getString(R.string.monday) + " ";
        }

        if(1 == tClockItem.mTwo) {
            dayString += parent.getContext().getResources().getString(R.string.tuesday) + " ";
        }

        if(1 == tClockItem.mThree) {
            dayString += parent.getContext().getResources().getString(R.string.wednesday) + " ";
        }

        if(1 == tClockItem.mFour) {
            dayString += parent.getContext().getResources().getString(R.string.thursday) + " ";
        }

        if(1 == tClockItem.mFive) {
            dayString += parent.getContext().getResources().getString(R.string.friday) + " ";
        }

        if(1 == tClockItem.mSix) {
            dayString += parent.getContext().getResources().getString(R.string.saturday) + " ";
        }

        if(1 == tClockItem.mSeven) {
            dayString += parent.getContext().getResources().getString(R.string.sunday) + " ";
        }

        if (TextUtils.isEmpty(dayString)) {
            holder.tv_reset.setText(R.string.not_set);
        }else {
            holder.tv_reset.setText(dayString);
        }

		// The listener is attached before setChecked below. So whenever a recycled switch's state
		// differs from this item's, binding the row itself calls onSwitch for this item.
		holder.switch_clock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mListener.onSwitch(tClockItem, isChecked);
			}
		});
		
		// An mOnOff value other than 0 or 1 leaves the switch in whatever state the previous row
		// bound to this view left it.
		if (0 == tClockItem.mOnOff)
		{
			holder.switch_clock.setChecked(false);	
		}else if (1 == tClockItem.mOnOff)
		{
			holder.switch_clock.setChecked(true);
		}
		
		return convertView;
	}

	class ClockView {
		TextView tv_time_slot;
		TextView tv_reset;
		Switch switch_clock;
        TextView tv_time;
        TextView tv_light_state;

		public ClockView(View convertView) {
            tv_time_slot = convertView.findViewById(R.id.tv_time_slot);
            tv_reset = convertView.findViewById(R.id.tv_reset);
            switch_clock = convertView.findViewById(R.id.switch_clock);
            tv_time = convertView.findViewById(R.id.tv_time);
            tv_light_state = convertView.findViewById(R.id.tv_light_state);
        }
	}
	
	/**
	 * 监听设置
	 *
	 */
	public interface OnInnerItemClickListener {
		public void onSwitch(ClockItem item, boolean isChecked);									// 闹钟开关的点击事件
	}             

	/**
	 * A no-op default means switch toggles need no null check before setListener is called.
	 */
	private OnInnerItemClickListener mListener = new OnInnerItemClickListener() {
		@Override
		public void onSwitch(ClockItem item, boolean isChecked) {
		}
	};	
	
	public void setListener(OnInnerItemClickListener listener) {
			mListener = listener;
	}
}
