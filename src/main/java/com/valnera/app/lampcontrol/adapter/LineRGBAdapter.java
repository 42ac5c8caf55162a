/*
 * Feeds an AdapterView with rows that each show three coloured line images, one per letter of an
 * order string such as "RGB". The row count is three times the number of orders, and positions
 * wrap with a modulo, so orders A and B appear as A, B, A, B, A, B. mCurrent picks one order, and
 * all rows of that order get all three images checked. setCurrent stores it and redraws.
 */
package com.valnera.app.lampcontrol.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valnera.app.lampcontrol.R;
import com.valnera.widget.CheckedImageView;

import java.util.ArrayList;
import java.util.List;

public class LineRGBAdapter extends BaseAdapter {

	private List<String> mList = new ArrayList<>();

	private int mCurrent = -1;

	public LineRGBAdapter() {

	}

	public void addItem(String order) {
		mList.add(order);
		notifyDataSetChanged();
	}

	public List<String> getList() {
		return mList;
	}

	public void clear() {
		this.mList.clear();
		notifyDataSetChanged();
	}

	// Each entry is shown three times in a row
	@Override
	public int getCount() {
		return mList != null ? mList.size() * 3 : 0;
	}

	@Override
	public Object getItem(int position) {
		// Wraps the row position to an order. For example, position 4 with three orders gives 4 %
		// 3 = 1, the second order. getItemId uses the same index, so the repeated rows of one
		// order share an id.
		return mList.get(position % mList.size());
	}

	@Override
	public long getItemId(int position) {
		return position % mList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		LineRGBView lineRGBView;
		// A recycled row brings its LineRGBView in the tag, which saves repeating the findViewById
		// lookups.
		if (convertView == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line_rgb, null);
			lineRGBView = new LineRGBView(view);
			view.setTag(lineRGBView);
		} else {
			view = convertView;
			lineRGBView = (LineRGBView) convertView.getTag();
		}
		try {
			String order = mList.get(position % mList.size());
			// Splitting on the empty string yields one-letter strings, so "GBR" sets levels 1, 2
			// and 0 on the three images (R=0, G=1, B=2). A letter other than R, G or B leaves that
			// image at the level from the row's previous use.
			String[] rgbArray = order.split("");
			switch (rgbArray[0]) {
			case "R":
				lineRGBView.civ_line_one.getDrawable().setLevel(0);
				break;
			case "G":
				lineRGBView.civ_line_one.getDrawable().setLevel(1);
				break;
			case "B":
				lineRGBView.civ_line_one.getDrawable().setLevel(2);
			}
			switch (rgbArray[1]) {
			case "R":
				lineRGBView.civ_line_two.getDrawable().setLevel(0);
				break;
			case "G":
				lineRGBView.civ_line_two.getDrawable().setLevel(1);
				break;
			case "B":
				lineRGBView.civ_line_two.getDrawable().setLevel(2);
			}
			switch (rgbArray[2]) {
			case "R":
				lineRGBView.civ_line_three.getDrawable().setLevel(0);
				break;
			case "G":
				lineRGBView.civ_line_three.getDrawable().setLevel(1);
				break;
			case "B":
				lineRGBView.civ_line_three.getDrawable().setLevel(2);
			}
		} catch (Exception e) {
			// Reached when an order has fewer than three letters and an array index is out of
			// bounds. The trace is logged, and the checked state below is still applied.
			e.printStackTrace();
		}
		// mCurrent is an entry index or a row index (a tap passes the row). -1 checks nothing.
		if (position % mList.size() == mCurrent % mList.size()) {
			lineRGBView.civ_line_one.setChecked(true);
			lineRGBView.civ_line_two.setChecked(true);
			lineRGBView.civ_line_three.setChecked(true);
		} else {
			lineRGBView.civ_line_one.setChecked(false);
			lineRGBView.civ_line_two.setChecked(false);
			lineRGBView.civ_line_three.setChecked(false);
		}
		return view;
	}

	/**
	 * 设置当前点击对象
	 * 
	 * @param current
	 */
	public void setCurrent(int current) {
		// Stored as given without wrapping; the modulo comparison in getView maps it to an order.
		this.mCurrent = current;
		this.notifyDataSetChanged();
	}

	class LineRGBView {

		public CheckedImageView civ_line_one;

		public CheckedImageView civ_line_two;

		public CheckedImageView civ_line_three;

		public LineRGBView(View view) {
			this.civ_line_one = view.findViewById(R.id.civ_line_one);
			this.civ_line_two = view.findViewById(R.id.civ_line_two);
			this.civ_line_three = view.findViewById(R.id.civ_line_three);
		}
	}
}
