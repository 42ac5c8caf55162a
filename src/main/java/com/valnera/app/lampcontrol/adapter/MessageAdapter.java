/*
 * Keeps a bounded list of text messages with the newest at index 0 and shows each one in a
 * single-TextView row of an AdapterView.
 */
package com.valnera.app.lampcontrol.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnera.app.lampcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private List<String> mLst;

	public MessageAdapter() {
		this.mLst = new ArrayList<>();
	}

	public void addItem(String message) {
		// Holds at most 51 entries. Once 51 are held, each add removes the oldest (the last index)
		// first, so the size stays at 51.
		if (mLst.size() > 50) {
			mLst.remove(mLst.size() - 1);
		}
		// Inserting at index 0 puts the newest message at the top, and each add shifts every older
		// message down one position.
		mLst.add(0, message);
		notifyDataSetChanged();
	}

	public void clear() {
		this.mLst.clear();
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
		// The id is just the position, so a message's id changes as newer messages push it down.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		MessageView messageView;
		if (convertView == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, null);
			messageView = new MessageView(view);
			view.setTag(messageView);
		} else {
			view = convertView;
			messageView = (MessageView) view.getTag();
		}
		String item = mLst.get(position);
		// A null message leaves whatever text the recycled view already showed.
		if (item != null) {
			messageView.tv_message.setText(item);
		}
		return view;
	}

	class MessageView {

		public TextView tv_message;

		public MessageView(View view) {
			this.tv_message = view.findViewById(R.id.tv_message);
		}
	}
}
