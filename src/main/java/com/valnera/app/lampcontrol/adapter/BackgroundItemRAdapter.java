/*
 * Shows drawable resource IDs as pictures in a grid. Each cell's picture is sized to an equal
 * share of the grid manager's height. One selected position is tracked, and its cell background
 * gets drawable level 1. setList replaces the ID list. setCurrent or a tap moves the selection and
 * redraws every cell, and a tap then reports the view and position to the listener. getItem
 * returns the resource ID, or -1 at or past the end.
 */
package com.valnera.app.lampcontrol.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class BackgroundItemRAdapter extends RecyclerView.Adapter<BackgroundItemRAdapter.BackgroundItemViewHolder> {
    private List<Integer> mList;

    private GridLayoutManager mGridLayoutManager;

    public BackgroundItemRAdapter(GridLayoutManager manager) {
        mList = new ArrayList<>();

        mGridLayoutManager = manager;
    }

    @Override
    public int getItemViewType(int position) {
        // Holders are pooled by view type, so using the position as the type means a recycled
        // holder is rebound only to the position it was created for.
        return position;
    }

    @Override
    public BackgroundItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_background, parent, false);
        return new BackgroundItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BackgroundItemViewHolder holder, int position) {
        // A failure while loading the drawable or sizing the cell is caught and logged. The click
        // listener and the selection level below are still applied.
        try {
            Context context = holder.itemView.getContext();
            Drawable drawable = context.getResources().getDrawable(mList.get(position));
            holder.iv_picture.setImageDrawable(drawable);

            // The cell height is the grid height divided by the span count: a 900 px grid with 3
            // spans gives 300 px. The value is written into the existing params object in place.
            int height = mGridLayoutManager.getHeight()/ mGridLayoutManager.getSpanCount();
            ViewGroup.LayoutParams params = holder.iv_picture.getLayoutParams();
            params.height = height;
        }catch (Exception e) {
            e.printStackTrace();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current position is stored before the redraw, so the previously selected
                // cell goes back to level 0 when it is rebound.
                mCurrent = position;
                notifyDataSetChanged();
                mListener.onItemClick(holder.itemView, position);
            }
        });

        // Selection is shown through the item background's drawable level, so the item layout must
        // have a background.
        if (mCurrent == position) {
            holder.itemView.getBackground().setLevel(1);
        }else {
            holder.itemView.getBackground().setLevel(0);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public int getItem(int position) {
        if (position < mList.size()) {
            return mList.get(position);
        }else {
            return -1;
        }
    }

    public void setList(List<Integer> list) {
        // The caller's list is kept by reference and is not copied.
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * -1 matches no position, so no cell is selected until setCurrent is called or a cell is
     * tapped.
     */
    private int mCurrent = -1;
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

    public void setOnItemClickListener(BackgroundItemRAdapter.OnItemClickListener l) {
        mListener = l;
    }

    /**
     * 数据定义
     */
    public class BackgroundItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_picture;
        public BackgroundItemViewHolder(View itemView) {
            super(itemView);
            iv_picture = itemView.findViewById(R.id.iv_picture);
        }
    }
}
