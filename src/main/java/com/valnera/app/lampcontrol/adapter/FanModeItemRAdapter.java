/*
 * Shows one selectable icon per element of an int array. Only the array's length is used, never
 * its values. Each icon's drawable level is set to its position. One position at a time is
 * checked: setCurrent or a tap sets it and redraws every row, and a tap then tells the listener.
 */
package com.valnera.app.lampcontrol.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.R;
import com.valnera.widget.CheckedImageView;

public class FanModeItemRAdapter extends RecyclerView.Adapter<FanModeItemRAdapter.FanModeItemViewHolder> {
    private int[] mArray;

    public FanModeItemRAdapter() {
        mArray = new int[]{};
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a recycled holder is rebound only to its own
        // position.
        return position;
    }

    @Override
    public FanModeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_fan_mode, parent, false);
        return new FanModeItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FanModeItemViewHolder holder, final int position) {
        // The level equals the position, so the third cell uses level 2.
        holder.civ_mode.getDrawable().setLevel(position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current position is set before the redraw, so every row re-evaluates its
                // checked state against it.
                mCurrent = position;
                notifyDataSetChanged();
                mListener.onItemClick(holder.itemView, position);
            }
        });

        if (mCurrent == position) {
            holder.civ_mode.setChecked(true);
        }else {
            holder.civ_mode.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return mArray.length;
    }

    public void setArray(int[] array) {
        // The array is held by reference, and its length alone sets the item count.
        mArray = array;
        notifyDataSetChanged();
    }

    //是否显示选中
    private int mCurrent = -1;
    /**
     * -1 or any position outside the array leaves no row checked.
     */
    public void setCurrent(int position) {
        mCurrent = position;
        notifyDataSetChanged();
    }

    /**
     * 监听
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * A no-op default means taps need no null check before setOnItemClickListener is called.
     */
    private OnItemClickListener mListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

        }
    };

    public void setOnItemClickListener(OnItemClickListener l) {
        mListener = l;
    }

    /**
     * 数据定义
     */
    public class FanModeItemViewHolder extends RecyclerView.ViewHolder {
        public CheckedImageView civ_mode;
        public FanModeItemViewHolder(View itemView) {
            super(itemView);
            civ_mode = itemView.findViewById(R.id.civ_mode);
        }
    }
}
