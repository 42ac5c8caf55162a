/*
 * Lists ModeTypeRecord names in a RecyclerView. The Chinese name shows when the device language is
 * Chinese and the English name otherwise. One row at a time is checked. A tap records its position
 * in mCurrent, rebinds every row so only that row shows checked, and then tells the listener.
 * setCurrent moves the check from outside, and -1 checks no row.
 */
package com.valnera.app.lampcontrol.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.database.ModeTypeRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ModeTypeRAdapter extends RecyclerView.Adapter<ModeTypeRAdapter.ModeTypeViewHolder> {

	private List<ModeTypeRecord> mList = new ArrayList<>();

	private int mCurrent = -1;

	private OnItemClickListener mListener = new OnItemClickListener() {

		@Override
		public void onItemClick(View view, int index) {

		}
	};

	@Override
	public ModeTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mode_type, parent, false);
		return new ModeTypeViewHolder(view);
	}

	@Override
	public int getItemViewType(int position) {
		// Each position gets its own view type, so RecyclerView never hands a holder bound at one
		// position to another. onCreateViewHolder ignores the type and inflates the same layout
		// every time.
		return position;
	}

	@Override
	public void onBindViewHolder(ModeTypeViewHolder holder, final int position) {
		final ModeTypeRecord record = mList.get(position);
		// Only the language code is compared, so both zh-CN and zh-TW pick name_zh.
		if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {
			holder.ctv_mode_type.setText(record.name_zh);
		} else {
			holder.ctv_mode_type.setText(record.name_en);
		}
		final ModeTypeViewHolder finalHolder = holder;
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked row is updated before the listener runs, so a listener that calls
				// setCurrent overrides the tapped choice.
				mCurrent = position;
				notifyDataSetChanged();
				mListener.onItemClick(finalHolder.itemView, position);
			}
		});
		if (position == mCurrent) {
			holder.ctv_mode_type.setChecked(true);
		} else {
			holder.ctv_mode_type.setChecked(false);
		}
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	public void setList(List<ModeTypeRecord> list) {
		// Keeps the caller's list object itself, so addItem, delItem and clear change that same
		// list.
		this.mList = list;
		notifyDataSetChanged();
	}

	public List<ModeTypeRecord> getList() {
		return this.mList;
	}

	public void setCurrent(int current) {
		this.mCurrent = current;
		notifyDataSetChanged();
	}

	public ModeTypeRecord getItem(int position) {
		return this.mList.get(position);
	}

	public void addItem(ModeTypeRecord record) {
		this.mList.add(record);
		// Announces only the appended last row, so rows already bound are not redrawn.
		notifyItemInserted(mList.size() - 1);
	}

	public void delItem(ModeTypeRecord record) {
		// Matching uses the record's equals method. The first equal record is removed, and an
		// absent record changes nothing.
		if (mList.contains(record)) {
			this.mList.remove(record);
			notifyDataSetChanged();
		}
	}

	public void clear() {
		this.mList.clear();
		notifyDataSetChanged();
	}

	// - listener

	public interface OnItemClickListener {

		void onItemClick(View view, int index);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mListener = listener;
	}

	// - view holder

	public class ModeTypeViewHolder extends RecyclerView.ViewHolder {

		public CheckedTextView ctv_mode_type;

		public ModeTypeViewHolder(View itemView) {
			super(itemView);
			this.ctv_mode_type = itemView.findViewById(R.id.ctv_mode_type);
		}
	}

}
