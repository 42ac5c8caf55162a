/*
 * Shows a growing list of drawables, one ImageView per row, in the order addItem receives them.
 * The code offers no way to remove or clear entries.
 */
package com.valnera.app.lampcontrol.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valnera.app.lampcontrol.R;

import java.util.ArrayList;

public class OperateAdapter extends BaseAdapter {

	private ArrayList<Drawable> mLst = new ArrayList<>();

	public OperateAdapter() {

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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		OperateViewHolder operateView;
		// Recycled rows reuse the holder stored in the view's tag. The drawable is set again on
		// every call, so a reused row never keeps an old image.
		if (convertView == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_operate, null);
			operateView = new OperateViewHolder(view);
			view.setTag(operateView);
		} else {
			view = convertView;
			operateView = (OperateViewHolder) view.getTag();
		}
		Drawable drawable = mLst.get(position);
		operateView.iv_operate.setImageDrawable(drawable);
		return view;
	}
	
	public void addItem(Drawable drawable) {
		// Each add triggers a full refresh of the attached view.
		mLst.add(drawable);
		notifyDataSetChanged();
	}

	public class OperateViewHolder {

		public ImageView iv_operate;

		public OperateViewHolder(View view) {
			this.iv_operate = view.findViewById(R.id.iv_operate);
		}
	}
}
