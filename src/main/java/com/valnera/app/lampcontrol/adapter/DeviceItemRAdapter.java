/*
 * RecyclerView list of discovered devices showing product name and device name. addItem skips any
 * item whose address is already present and appends new ones. A tap reports the row view and its
 * bound position to the listener. getItem(String) searches by client string, and getList hands out
 * the backing list itself.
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

public class DeviceItemRAdapter extends RecyclerView.Adapter<DeviceItemRAdapter.DeviceViewHolder> {
    private List<DeviceItem> mList;

    public DeviceItemRAdapter() {
        mList = new ArrayList<>();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_search_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        DeviceItem item = mList.get(position);
        holder.tv_product_name.setText(item.mProductName);
        holder.tv_device_name.setText(item.mName);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time. Because addItem only appends at the end,
                // earlier rows keep valid positions without rebinding.
                mListener.onItemClick(holder.itemView, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public DeviceItem getItem(int position) {
        return mList.get(position);
    }

    public DeviceItem getItem(String client) {
        for (DeviceItem item : mList) {
            // Returns the first item whose client string equals the argument, or null if none
            // does.
            if (item.mClient.equals(client)) {
                return item;
            }
        }

        return null;
    }

    public List<DeviceItem> getList() {
        // Returns the live list: changes made through it are not announced to the RecyclerView.
        return mList;
    }

    /**
     * 监听
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    private OnItemClickListener mListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
        }
    };

    public void setOnItemClickListener(OnItemClickListener l) {
        mListener = l;
    }

    public void clear() {
        mList.clear();

        notifyDataSetChanged();
    }

    public void addItem(DeviceItem item) {
        for (DeviceItem deviceItem : mList) {
            if (deviceItem.mAddress.equals(item.mAddress)) {
                return;
            }
        }

        mList.add(item);
        // Only the new last row is announced, so existing rows are not rebound.
        notifyItemInserted(mList.size() - 1);
    }

    /**
     * 数据定义
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_light_type;
        public TextView tv_product_name;
        public TextView tv_device_name;

        public DeviceViewHolder(View view) {
            super(view);

            iv_light_type = view.findViewById(R.id.iv_light_type);
            tv_product_name = view.findViewById(R.id.tv_product_name);
            tv_device_name = view.findViewById(R.id.tv_device_name);
        }
    }
}
