/*
 * Lists MusicInfo tracks in a list view and highlights one row as the current track. A caller
 * fills the adapter with setList, addMusicInfo or clear, and moves the highlight with setCurrent.
 * Each of these calls notifyDataSetChanged so the list view redraws. getView reads the shared list
 * and the mCurrent index to fill each row.
 */
package com.valnera.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.valnera.app.lampcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class MusicInfoAdapter extends BaseAdapter {

	/**
	 * setList replaces this reference with the caller's own list, so later changes the caller
	 * makes to that list appear on the next redraw.
	 */
	private List<MusicInfo> mLstMusicInfo = new ArrayList<MusicInfo>();
	private int mCurrent;

	public List<MusicInfo> getList() {
		return mLstMusicInfo;
	}

	public void setList(List<MusicInfo> lstMusicInfo) {
		mLstMusicInfo = lstMusicInfo;
		// A new list always starts with its first row highlighted.
		mCurrent = 0;
		notifyDataSetChanged();
	}

	public void setCurrent(int i) {
		if (mLstMusicInfo.size() < i) {
			return;
		}
		mCurrent = i;
		notifyDataSetChanged();
	}

	public void addMusicInfo(MusicInfo info) {
		mLstMusicInfo.add(info);
		notifyDataSetChanged();
	}

	public void clear() {
		mLstMusicInfo.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mLstMusicInfo.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < mLstMusicInfo.size())
			return mLstMusicInfo.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds one row's three text views so that a recycled row skips the findViewById lookups.
	 */
	public class MusicInfoView {
		public CheckedTextView ctv_music_title;
		public CheckedTextView ctv_music_artist;
		public CheckedTextView ctv_music_duration;

		public MusicInfoView(View view) {
			ctv_music_title = (CheckedTextView) view.findViewById(R.id.ctv_music_title);
			ctv_music_artist = (CheckedTextView) view.findViewById(R.id.ctv_music_artist);
			ctv_music_duration = (CheckedTextView) view.findViewById(R.id.ctv_music_duration);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MusicInfoView item = null;
		// Rows are inflated only when no recycled view is given; the holder rides on the view's
		// tag and is read back on reuse.
		if (convertView == null) {
			convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, null);
			item = new MusicInfoView(convertView);
			
			convertView.setTag(item);
		} else {
			item = (MusicInfoView) convertView.getTag();
		}
		
		MusicInfo m=mLstMusicInfo.get(position);
		item.ctv_music_title.setText(m.mTitle);
		item.ctv_music_artist.setText(m.mArtist);
		// The stored duration is in milliseconds. For example, 215000 ms becomes 215 s and is
		// shown as "03:35".
		item.ctv_music_duration.setText(MusicInfo.second2MMSS((int)m.mDuration/1000));

		// Both branches set the checked state because a recycled row keeps the checked state of
		// the track it showed before.
		if (position == mCurrent) { // current play info
			item.ctv_music_title.setChecked(true);
			item.ctv_music_artist.setChecked(true);
			item.ctv_music_duration.setChecked(true);
		} else {
			item.ctv_music_title.setChecked(false);
			item.ctv_music_artist.setChecked(false);
			item.ctv_music_duration.setChecked(false);
		}
		
		return convertView;
	}
}
