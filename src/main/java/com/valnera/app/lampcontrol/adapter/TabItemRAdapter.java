/*
 * Shows tabs in a RecyclerView, where each entry is an index that picks both the title from the
 * tab string array and the level of the tab icon drawable. mCurrent is a row position, not a tab
 * index, and the matching row gets both its icon and its title checked. A tap only reports the
 * position to the listener, so the highlight moves only when a caller calls setCurrent.
 */
package com.valnera.app.lampcontrol.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.R;
import com.valnera.widget.CheckedImageView;

import java.util.ArrayList;
import java.util.List;

public class TabItemRAdapter extends RecyclerView.Adapter<TabItemRAdapter.TabItemViewHolder> {

    private List<Integer> mList = new ArrayList<>();

    private int mCurrent = -1;

    private OnItemClickListener mListener = new OnItemClickListener() {

        @Override
        public void onItemClick(View view, int index) {

        }
    };

    @Override
    public TabItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
        return new TabItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TabItemViewHolder holder, final int position) {
        // For example, an entry of 2 shows tabTitleArray[2] and sets the icon level to 2. The
        // index must lie within the bounds of the array.
        int tabIndex = mList.get(position);
        String[] tabTitleArray = holder.itemView.getContext().getResources().getStringArray(R.array.tab);
        holder.ctv_tab.setText(tabTitleArray[tabIndex]);
        holder.civ_tab.getDrawable().setLevel(tabIndex);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(holder.itemView, position);
            }
        });
        if (position == mCurrent) {
            holder.civ_tab.setChecked(true);
            holder.ctv_tab.setChecked(true);
        } else {
            holder.civ_tab.setChecked(false);
            holder.ctv_tab.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so holders are never reused across positions;
        // onCreateViewHolder ignores the type.
        return position;
    }

    public void clear() {
        this.mList.clear();
        notifyDataSetChanged();
    }

    public void addItem(Integer tabIndex) {
        this.mList.add(tabIndex);
        // Announces just the appended row and leaves rows already bound untouched.
        notifyItemInserted(mList.size() - 1);
    }

    public int getItem(int position) {
        // Unboxes the stored Integer into an int.
        return this.mList.get(position);
    }

    public void setCurrent(int index) {
        // Takes a row position, where -1, the starting value, checks no row. Every row is rebound
        // so that the old highlight clears.
        mCurrent = index;
        notifyDataSetChanged();
    }

    public int getCurrent() {
        return this.mCurrent;
    }

    public class TabItemViewHolder extends RecyclerView.ViewHolder {

        public CheckedImageView civ_tab;

        public CheckedTextView ctv_tab;

        public TabItemViewHolder(View itemView) {
            super(itemView);
            this.civ_tab = itemView.findViewById(R.id.civ_tab);
            this.ctv_tab = itemView.findViewById(R.id.ctv_tab);
        }
    }

    public interface OnItemClickListener {

        void onItemClick(View view, int index);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }
}
