/*
 * ListView adapter for devices, keyed by Bluetooth address in update and getItem. update either
 * refreshes the state and write flag of the entry with the same address or appends the item. A row
 * shows its name checked when connected, a state text while connecting, and a write toggle only
 * when connected. Tapping the toggle flips the item's write flag and icon level, and also flips
 * the write field of the HistoryRecord stored in LitePal for that address.
 */
package com.valnera.app.lampcontrol.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.database.HistoryRecord;
import com.valnera.widget.UIImageView;

import java.util.ArrayList;

import org.litepal.LitePal;

public class DeviceItemAdapter extends BaseAdapter {
	private ArrayList<DeviceItem> mLst;

	public DeviceItemAdapter() {
		mLst = new ArrayList<>();
	}

	public void delItem(DeviceItem item) {
		// contains and remove use DeviceItem equality, which DeviceItem does not override. Only
		// the same instance matches, not another item with the same address.
		if(mLst.contains(item))
		{
			mLst.remove(item);
			notifyDataSetChanged();
		}
	}

	public void update(DeviceItem item) {
		for(DeviceItem deviceItem : mLst) {
			// Only mState and mWrite are copied. The existing entry keeps its own name and client.
			if(deviceItem.mAddress.equals(item.mAddress))
			{
				deviceItem.mState = item.mState;
				deviceItem.mWrite = item.mWrite;
				notifyDataSetChanged();
				return;
			}
		}

		mLst.add(item);
		notifyDataSetChanged();
	}
	
	public DeviceItem getItem(String address)
	{
		for(DeviceItem deviceItem : mLst) {
			if(deviceItem.mAddress.equals(address))
			{
				return deviceItem;
			}
		}
		
		return null;
	}

	public void clear() {
		mLst.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mLst.size();
	}

	@Override
	public Object getItem(int position) {
		return mLst.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        DeviceView holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, null);

            holder = new DeviceView(convertView);

            convertView.setTag(holder);
		} else {
			holder = (DeviceView)convertView.getTag();
		}

		DeviceItem tItem = mLst.get(position);
		holder.ctv_name.setText(tItem.mName);

		// Connected means checked name, hidden state text and visible write icon. Connecting means
		// unchecked name, visible state text and hidden icon. Any other state hides both.
		if(DeviceItem.Connected == tItem.mState)
		{
			holder.ctv_name.setChecked(true);

			holder.tv_state.setVisibility(View.INVISIBLE);
			holder.uiv_write.setVisibility(View.VISIBLE);
		}
		else if(DeviceItem.Connecting == tItem.mState)
		{
			holder.ctv_name.setChecked(false);

			holder.tv_state.setVisibility(View.VISIBLE);
			holder.uiv_write.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.ctv_name.setChecked(false);

			holder.tv_state.setVisibility(View.INVISIBLE);
			holder.uiv_write.setVisibility(View.INVISIBLE);
		}

        // A write flag of 1 shows icon level 1, and any other value shows level 0.
        if(1==tItem.mWrite)
        {
            holder.uiv_write.getDrawable().setLevel(1);
        }
        else
        {
            holder.uiv_write.getDrawable().setLevel(0);
        }
        final DeviceView finalHolder = holder;
        holder.uiv_write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is looked up by address on every tap. If none exists, only the
                // in-memory flag and the icon change.
                HistoryRecord record = LitePal.where("address=?", tItem.mAddress).findFirst(HistoryRecord.class);

                // 1 flips to 0 and any other value flips to 1. The record stores the result as the
                // string "0" or "1".
                if(1==tItem.mWrite)
                {
                    tItem.mWrite = 0;
					finalHolder.uiv_write.getDrawable().setLevel(0);
                    if (null != record) {
                        record.write = "0";
                        record.save();
                    }
                }
                else
                {
                    tItem.mWrite = 1;
					finalHolder.uiv_write.getDrawable().setLevel(1);
                    if (null != record) {
                        record.write = "1";
                        record.save();
                    }
                }
            }
        });

		return convertView;
	}

	class DeviceView {
        public CheckedTextView ctv_name;
        public TextView tv_state;
        public UIImageView uiv_write;

        public DeviceView(View view) {
            ctv_name = view.findViewById(R.id.ctv_name);
            tv_state = view.findViewById(R.id.tv_state);
            uiv_write = view.findViewById(R.id.uiv_write);
        }
    }
}
