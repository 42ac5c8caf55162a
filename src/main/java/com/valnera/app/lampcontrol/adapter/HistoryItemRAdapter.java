/*
 * Shows HistoryItem entries in a RecyclerView, each row with a client icon, a product name and a
 * device name. A mode value switches between plain display and a selection mode. In selection mode
 * each row shows an image whose drawable level reflects the item's mSelect flag. Row taps go to
 * one replaceable listener along with the bound position. Apart from setOperate clearing the
 * flags, the adapter never writes mSelect, so callers toggle it themselves and then notify the
 * adapter.
 */
package com.valnera.app.lampcontrol.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryItemRAdapter extends RecyclerView.Adapter<HistoryItemRAdapter.HistoryViewHolder> {

	/**
	 * Mode values for setOperate. onBindViewHolder treats any value other than operate_default
	 * like operate_delete.
	 */
	public static int operate_default = 0;

	public static int operate_delete = 1;

	private int mOperate = operate_default;

	/**
	 * This no-op default means a tap before setOnItemClickListener is called does nothing.
	 */
	private OnItemClickListener mListener = new OnItemClickListener() {

		@Override
		public void onItemClick(View view, int index) {

		}
	};

	private List<HistoryItem> mList = new ArrayList<>();

	@Override
	public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
		return new HistoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final HistoryViewHolder holder, final int position) {
		HistoryItem item = mList.get(position);
		holder.iv_light_type.setImageDrawable(HistoryItem.clientToIcon(holder.itemView.getContext(), item.mClient));
		holder.tv_product_name.setText(item.mProductName);
		holder.tv_device_name.setText(item.mDeviceName);
		// In plain mode the select image is GONE, so it takes no space in the row.
		if (mOperate == operate_default) {
			holder.iv_select.setVisibility(View.GONE);
		} else {
			holder.iv_select.setVisibility(View.VISIBLE);
			// Level 1 of the select drawable marks a selected item and level 0 an unselected one.
			if (item.mSelect) {
				holder.iv_select.getDrawable().setLevel(1);
			} else {
				holder.iv_select.getDrawable().setLevel(0);
			}
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onItemClick(holder.itemView, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	/**
	 * Keeps the caller's list object itself, so later addItem or clear calls also change that
	 * list.
	 */
	public void setList(List<HistoryItem> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy, so changes made through it show on the next rebind.
	 */
	public List<HistoryItem> getItemList() {
		return this.mList;
	}

	public void addItem(HistoryItem item) {
		this.mList.add(item);
		notifyDataSetChanged();
	}

	public HistoryItem getItem(int position) {
		return this.mList.get(position);
	}

	/**
	 * Linear search by address that returns the first match, or null when no item has that
	 * address.
	 */
	public HistoryItem getItem(String deviceAddress) {
		for (HistoryItem item : mList) {
			if (item.mAddress.equals(deviceAddress)) {
				return item;
			}
		}
		return null;
	}

	public void clear() {
		this.mList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returning to plain mode first clears every mSelect flag, so re-entering selection mode
	 * starts with nothing selected. The full rebind then hides or shows the select images.
	 */
	public void setOperate(int operate) {
		if (operate == operate_default) {
			for (HistoryItem item : mList) {
				item.mSelect = false;
			}
		}
		this.mOperate = operate;
		notifyDataSetChanged();
	}

	public int getOperate() {
		return this.mOperate;
	}

	public class HistoryViewHolder extends RecyclerView.ViewHolder {

		public ImageView iv_select;

		public ImageView iv_light_type;

		public TextView tv_product_name;

		public TextView tv_device_name;

		public HistoryViewHolder(View itemView) {
			super(itemView);
			this.iv_select = itemView.findViewById(R.id.iv_select);
			this.iv_light_type = itemView.findViewById(R.id.iv_light_type);
			this.tv_product_name = itemView.findViewById(R.id.tv_product_name);
			this.tv_device_name = itemView.findViewById(R.id.tv_device_name);
		}
	}

	public interface OnItemClickListener {

		void onItemClick(View view, int index);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mListener = listener;
	}
}
